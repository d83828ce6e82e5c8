/**
 * Base for screens hosted by GameCanvas: each panel covers a 176 by 167 area centred on the
 * screen. The final enter, enterById and draw methods translate the shared graphics to the panel's
 * origin, clip to it, call the matching overridable hook and undo the translation. Panels form a
 * stack through parent, which GameCanvas sets on push, and leave walks up that chain.
 */
public abstract class Panel {
	public GameCanvas canvas;
	public Panel parent;
	public int x;
	public int y;
	public int width;
	public int height;
	// center
	public int centerX;
	public int centerY;
	public int marginX;
	public int marginY;
	public boolean visible = true;
	public boolean active;
	public boolean hidesParent = true;

	public Panel() {
		centerPanel();
	}

	public final void enter() {
		GameCanvas.graphics.translate(x, y);
		GameCanvas.setClipRect(0, 0, width, height - 1);
		onEnter();
		GameCanvas.graphics.translate(-x, -y);
	}

	public final void enterById(final int screenId) {
		GameCanvas.graphics.translate(x, y);
		GameCanvas.setClipRect(0, 0, this.width, height - 1);
		onEnterById(screenId);
		GameCanvas.graphics.translate(-x, -y);
	}

	public final void centerPanel() {
		width = 176;
		height = 167;
		centerX = width / 2;
		centerY = height / 2;
		x = (GameCanvas.screenWidth - width) / 2;
		y = (GameCanvas.screenHeight - height) / 2;
	}

	/**
	 * canvas is set by GameCanvas only when this panel is pushed, so these calls work after that
	 * point.
	 */
	public final void navigateTo(final Panel screen, final boolean allowUpdates) {
		canvas.setScreen(screen, allowUpdates);
	}

	public final void navigateToId(final int screenId, final boolean allowUpdates) {
		canvas.setScreenById(screenId, allowUpdates);
	}

	public final void draw() {
		// With hidesParent false, the parent chain draws first, underneath this panel.
		if (!hidesParent && parent != null) {
			parent.draw();
		}
		if (visible) {
			GameCanvas.graphics.translate(x, y);
			GameCanvas.setClipRect(0, 0, width, height - 1);
			onDraw();
			GameCanvas.graphics.translate(-x, -y);
		}

	}

	public final void leave() {
		onLeave();
		if (parent != null)
			parent.leave();
	}

	public void onKey(final int key) {
	}

	public void onEnterById(final int screenId) {
	}

	public void onEnter() {
	}

	public void onExit() {
	}

	public void onLeave() {
	}

	public void onDraw() {
	}

	public void onResume() {
	}

	public void onPause() {
	}
}
