/*
 * Draws a framed panel of the given size. It draws an outer outline, an inset body and a filled
 * bar along the bottom 16 pixels, then badge cutouts from CommonImages.badgeImage in that bar
 * according to flags.
 */
import javax.microedition.lcdui.Graphics;

public final class PanelFrame {
    public int width;
    public int height;
    /**
     * Value 2 draws the left badge, and values 1 and 8 draw the two right ones. PortraitDialog
     * sets 12, which among these bits draws only the 8 badge.
     */
    public int flags;

    public PanelFrame(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final void draw(Graphics graphics, int x, int y) {
        graphics.setColor(16777179);
        graphics.drawRect(x, y, width - 1, height - 1);
        graphics.drawRect(x + 2, y + 2, width - 5, height - 19);
        graphics.setColor(10987383);
        graphics.drawRect(x + 1, y + 1, width - 3, height - 17);
        graphics.fillRect(x + 1, y + height - 16, width - 2, 15);
        graphics.setColor(13619117);
        graphics.fillRect(x + 3, y + 3, width - 6, height - 20);
        // Soft-key badges along the bottom bar, chosen by flag bits
        int barY = y + height - CommonImages.badgeImage.getHeight() - 2;
        if ((flags & 2) != 0) {
            GameCanvas.drawImageClipped(graphics, x + 2, barY, CommonImages.badgeImage, 0, 0, 30, 13);
        }
        if ((flags & 1) != 0) {
            GameCanvas.drawImageClipped(graphics, x + width - 33, barY, CommonImages.badgeImage, 30, 0, 30, 13);
        }
        if ((flags & 8) != 0) {
            GameCanvas.drawImageClipped(graphics, x + width - 38, barY, CommonImages.badgeImage, 95, 0, 35, 13);
        }
    }
}
