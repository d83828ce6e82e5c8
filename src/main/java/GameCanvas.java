/*
 * A full-screen canvas that first plays a two-image logo sequence and then hosts a stack of Panel
 * screens. keyPressed stores mapped key codes in a three-slot ring, and paint drains them.
 * setScreen and setScreenById only record a request, which the next paint applies before passing
 * the keys to the current panel and drawing it. Each paint also computes frameDelay from gameSpeed
 * and the time the frame took.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas {
	/**
	 * Set at the start of paint and cleared at its end, so setClipRect and the Panel drawing
	 * methods work only while a paint runs.
	 */
	public static Graphics graphics;
	public static int screenWidth;
	public static int screenHeight;
	public boolean needsRedraw;
	public long frameDelay;
	public Panel currentScreen;
	private Panel nextScreen;
	private boolean switchById;
	private int pendingScreenId;
	private boolean updateAllowed;
	private boolean pendingUpdateAllowed;
	public static long gameSpeed;
	/**
	 * Ring of pending keys: queueHead and queueTail only grow and are used modulo 3, and queueTail
	 * - queueHead is the number waiting. eventBuffer receives them for one frame.
	 */
	private int[] keyQueue;
	private int queueHead;
	private int queueTail;
	private int[] eventBuffer;
	private int eventCount;
	// 图片类
	private Image[] logoImages;
	private boolean showingLogo = false;
	public static int logoFrame;
	public MainMIDlet midlet;
	private Image overlayImage = null;

	// 屏幕绘图位置偏移
	private int offsetX = 32;

	/**
	 * paint translates by these offsets before any drawing, and drawOverlay undoes the translation
	 * to draw at the canvas origin.
	 */
	private int offsetY = 56;

	public GameCanvas(final MainMIDlet midlet) {
		this.setFullScreenMode(true);
		this.midlet = midlet;
		updateAllowed = true;
		pendingUpdateAllowed = true;
		keyQueue = new int[3];
		queueHead = 1;
		queueTail = 1;
		eventBuffer = new int[3];

		GameCanvas.screenWidth = 176;
		GameCanvas.screenHeight = 208;

		gameSpeed = MainMIDlet.gameSpeed + 3;
		showingLogo = true;
		loadLogos();
	}

	public final void setScreen(final Panel screen, final boolean allowUpdates) {
		nextScreen = screen;
		switchById = false;
		pendingUpdateAllowed = allowUpdates;
		eventCount = 0;
	}

	public final void setScreenById(final int id, final boolean allowUpdates) {
		switchById = true;
		pendingScreenId = id;
		nextScreen = null;
		pendingUpdateAllowed = allowUpdates;
		eventCount = 0;
	}

	public static final void setClipRect(final int x, final int y,
			final int width, final int height) {
		graphics.setClip(x, y, width, height);
	}

	private void loadLogos() {
		logoImages = new Image[2];
		for (int index = 0; index < 2; ++index) {
			logoImages[index] = Assets
					.loadImage((new StringBuffer()).append("/img/logo")
							.append(index + 1).append(".png").toString());
		}

		overlayImage = MainMIDlet.loadImage(200);
		MusicPlayer.instance.loadSceneTracks(1);
	}

	/**
	 * logoFrame rises once per paint. Frame 1 is blank, frames 2 to 20 show the first logo and 21
	 * to 39 the second; at 39 the images are released and IntroScene is queued.
	 */
	private void drawLogoSequence() {
		graphics.setColor(0xffffff);
		graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		repaint(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		if (logoFrame == 1) {
			graphics.setColor(0xffffff);
			graphics.fillRect(0, 0, GameCanvas.screenWidth,
					GameCanvas.screenHeight);
		} else if (logoFrame > 1 && logoFrame <= 20) {
			graphics.drawImage(logoImages[0], GameCanvas.screenWidth / 2,
					GameCanvas.screenHeight / 2, 3);
		} else if (logoFrame > 20 && logoFrame < 40) {
			graphics.setColor(0xffffff);
			graphics.fillRect(0, 0, GameCanvas.screenWidth,
					GameCanvas.screenHeight);
			graphics.drawImage(logoImages[1], GameCanvas.screenWidth / 2,
					GameCanvas.screenHeight / 2, 3);
			if (logoFrame == 39) {
				releaseLogos();
				showingLogo = false;
				needsRedraw = true;
				setScreen(new IntroScene(midlet), true);
			}
		}
	}

	public final void releaseLogos() {
		for (int index = 0; index < 2; ++index) {
			logoImages[index] = null;
		}

	}

	private void drawTiledBackground() {
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		repaint(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		final Image tile = MainMIDlet.loadImage(192);
		// With the 176 by 208 screen, left is 0 and top is 41 / 2 + 1 = 21. Tiles start half a
		// tile left of the area. They use anchor 36 (bottom-left) above the area and anchor 20
		// (top-left) from top + 167 below it.
		final int left = (GameCanvas.screenWidth - 176) / 2;
		int top = (GameCanvas.screenHeight - 167) / 2 + 1;
		graphics.setClip(left, top - tile.getHeight(), 176,
				tile.getHeight() - 1);
		for (int x = left - tile.getWidth() / 2; x <= left + 176; x += tile
				.getWidth()) {
			graphics.drawImage(tile, x, top, 36);
		}
		repaint(left, top - tile.getHeight(), 176, 167);
		graphics.setClip(left, top += 167, 176, tile.getHeight() - 1);
		for (int x = left - tile.getWidth() / 2; x <= left + 176; x += tile
				.getWidth()) {
			graphics.drawImage(tile, x, top, 20);
		}
		repaint(left, top, 176, 167);
	}

	private final void drawOverlay() {
		graphics.translate(-offsetX, -offsetY);
		graphics.setClip(0, 0, getWidth(), getHeight());
		graphics.drawImage(overlayImage, 0, 0, 0);
		repaint(0, 0, getWidth(), getHeight());
		graphics.translate(offsetX, offsetY);
	}

	public final void repaintGameArea() {
		// With the 176 by 208 screen this repaints from (0 + 32, 20 + 56) = (32, 76), the game
		// area after the paint offset.
		repaint((screenWidth - 176 >> 1) + offsetX,
				(screenHeight - 167 >> 1) + offsetY, 176, 167);
	}

	public final void paint(final Graphics canvasGraphics) {
		graphics = canvasGraphics;
		graphics.setFont(TextUtils.font);
		graphics.translate(offsetX, offsetY);
		if (showingLogo) {
			++logoFrame;
			drawLogoSequence();
		}
		if (needsRedraw) {
			drawTiledBackground();
			needsRedraw = false;
		}
		final long startTime = System.currentTimeMillis();
		while (queueHead < queueTail) {
			eventBuffer[eventCount] = keyQueue[queueHead % 3];
			++queueHead;
			++eventCount;
		}
		// Pops the current panel: it runs onExit, then its parent becomes current and gets
		// enterById. With no current panel the request stays pending.
		if (switchById) {
			if (currentScreen != null) {
				final Panel exiting = currentScreen;
				currentScreen = currentScreen.parent;
				switchById = false;
				updateAllowed = pendingUpdateAllowed;
				exiting.onExit();
				if (currentScreen != null) {
					currentScreen.enterById(pendingScreenId);
					currentScreen.active = true;
				}
				eventCount = 0;
			}
		} else if (nextScreen != null) {
			nextScreen.parent = currentScreen;
			nextScreen.canvas = this;
			if (currentScreen != null) {
				currentScreen.active = false;
			}
			(currentScreen = nextScreen).active = true;
			nextScreen = null;
			updateAllowed = pendingUpdateAllowed;
			currentScreen.enter();
			eventCount = 0;
		}
		if (updateAllowed && currentScreen != null) {
			for (int i = 0; i < eventCount; ++i) {
				final int key = eventBuffer[i];
				currentScreen.onKey(key);
			}
			currentScreen.draw();
		}
		eventCount = 0;
		if (!showingLogo) {
			drawOverlay();
		}

		final long endTime = System.currentTimeMillis();
		long delay;
		// Target frame time minus the work time, for example gameSpeed 5 gives 1000 / 21 = 47 ms.
		// The delay is never below 1 ms, and is exactly 1 ms while updates are held.
		if ((delay = 1000L / (gameSpeed * 3L + 6L)
				- (endTime - startTime)) < 1L || !updateAllowed) {
			delay = 1L;
		}
		frameDelay = delay;
		graphics = null;
	}

	public final void keyPressed(final int keyCode) {
		// When three keys are already waiting, further presses are dropped.
		if (queueTail - queueHead < 3) {
			keyQueue[queueTail % 3] = mapKeyCode(keyCode);
			++queueTail;
		}
	}

	/**
	 * Codes -6 and -5 both become -5, so panels test a single value for either key.
	 */
	public static final int mapKeyCode(final int keyCode) {
		switch (keyCode) {
		case -6:
		case -5:
			return -5;
		}
		return keyCode;
	}

	/**
	 * Shows the width by height region at (srcX, srcY) of the image at (clipX, clipY) by shifting
	 * the image and clipping. The clip is then set to the 176 by 167 area, not back to its earlier
	 * value.
	 */
	public static final void drawImageClipped(final Graphics graphics,
			final int clipX, final int clipY, final Image image,
			final int srcX, final int srcY, final int width, final int height) {
		graphics.setClip(clipX, clipY, width, height);
		graphics.drawImage(image, clipX - srcX, clipY - srcY, 20);
		graphics.setClip(0, 0, 176, 167);
	}

	public final void pause() {
		if (updateAllowed && currentScreen != null) {
			currentScreen.onPause();
		}
	}

	public final void resume() {
		MusicPlayer.instance.stopTrack();
		needsRedraw = true;
		if (updateAllowed && currentScreen != null) {
			currentScreen.onResume();
		}
	}

	public final void leaveScreens() {
		if (currentScreen != null) {
			currentScreen.leave();
		}
	}
}
