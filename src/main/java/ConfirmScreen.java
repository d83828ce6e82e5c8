import javax.microedition.lcdui.Image;

/**
 * Yes/No confirmation dialog. Displays a message box centered on screen with animated Yes/No buttons.
 * <p>
 * The events raised by the two buttons are {@link #confirmId} and {@link #cancelId}.
 */
public final class ConfirmScreen extends ItemMenu {
    /** Dialog frame background. */
    public PanelFrame banner = new PanelFrame(width - 10, height);

    /** Message text displayed in the dialog. */
    public TextBox text = new TextBox(width - 20, height, GameCanvas.graphics.getFont(), false);

    /** Yes/No button sprite sheet (31px wide per button cell). */
    public Image icon;

    /** Animation frame counter. */
    public int frame;

    /** Event ID activated by the Yes option. */
    public int confirmId;

    /** Event ID activated by the No option. */
    public int cancelId;

    /**
     * @param message the prompt text to display
     */
    public ConfirmScreen(String message) {
        text.setColor(100, 50, 0);
        text.alignment = 32;
        text.addLine(message, 2);
        int contentHeight;
        // Text height is clamped to the screen less 20 px. The banner adds 30 px around it, so
        // three 14 px lines give 42 and a 72 px banner.
        if ((contentHeight = text.lineCount * text.getLineHeight()) > height - 20) {
            contentHeight = height - 20;
        }
        banner.height = contentHeight + 30;
        text.height = contentHeight;
        // The sheet holds Yes at x 0 and No at x 62. The highlighted frame of each is the 31 px
        // cell right after it.
        icon = MainMIDlet.loadImage(145);
        confirmId = 10000;
        cancelId = 10001;
    }

    public void onEnter() {
        addItem(null, 0, 10000);
        addItem(null, 0, 10001);
    }

    public void onDraw() {
        frame++;
        int dialogTop = (height - banner.height) / 2;
        banner.draw(GameCanvas.graphics, 5, dialogTop);
        text.paint(GameCanvas.graphics, 10, dialogTop + 5);
        // The two 31 px buttons are 35 px apart, so the row spans 66 px starting 34 px left of
        // center.
        int btnX = centerX - 34;
        int btnY = dialogTop + banner.height - 16;
        for (Event entry = head; entry != null; entry = entry.next) {
            int srcX = 0;
            if ((entry == selected) && (frame % 4 <= 1)) {
                srcX = 31;
            }
            switch (entry.id) {
                case 10000:
                    GameCanvas.drawImageClipped(GameCanvas.graphics, btnX, btnY, icon, srcX, 0, 31, 15);
                    break;
                case 10001:
                    GameCanvas.drawImageClipped(GameCanvas.graphics, btnX, btnY, icon, 62 + srcX, 0, 31, 15);
                    break;
            }
            btnX += 35;
        }
    }

    public void onSelectionChanged(Event entry) {
        frame = 0;
    }

    public void onItemAction(Event entry, int actionId) {
        // Item ids are fixed, but the events raised are whatever confirmId and cancelId hold when
        // chosen.
        if (actionId == 10000) {
            navigateToId(confirmId, true);
        } else {
            navigateToId(cancelId, true);
        }
    }

    public void onBack() {
        // Back acts the same as No.
        navigateToId(cancelId, true);
    }
}
