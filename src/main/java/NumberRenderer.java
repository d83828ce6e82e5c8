/*
 * Draws decimal numbers and digit strings from a digit strip image, one 5x8 cell per character.
 */
import javax.microedition.lcdui.Graphics;

public final class NumberRenderer {
    public static NumberRenderer instance = new NumberRenderer();

    public final void drawNumber(Graphics g, int x, int y, int align, int number) {
        drawText(g, x, y, align, String.valueOf(number));
    }

    public final void drawText(Graphics g, int x, int y, int align, String text) {
        int offset = 0;
        // Glyphs advance 4 px, so the 5 px cells overlap by 1. align 2 ends the text at x, align 3
        // centers it ("123" starts at x - 6), and any other value starts at x.
        if (align == 2) {
            offset = 0 - text.length() * 4;
        } else if (align == 3) {
            offset = 0 - text.length() * 4 / 2;
        }

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '/') {
                GameCanvas.drawImageClipped(GameCanvas.graphics, x + offset, y, CommonImages.separatorImage, 0, 0, 5, 8);
            } else {
                int digit = c - '0';
                GameCanvas.drawImageClipped(GameCanvas.graphics, x + offset, y, CommonImages.digitImage, 5 * digit, 0, 5, 8);
            }
            offset += 4;
        }
    }
}
