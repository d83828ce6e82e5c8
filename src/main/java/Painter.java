import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Label boxes drawn over the menus in the colours of the current theme. The horizontal bits of
 * anchor place the box on x (HCENTER centres it, RIGHT ends it there, otherwise it starts there);
 * y is always the top of the box.
 */
public final class Painter {
    // Space between the box edge and its content on every side; the outer pixel is the border.
    private static final int PADDING = 3;
    // Per theme: border, fill, text outline and text colour.
    private static final int[][] THEMES = {
        {0xffffdb, 0x000000, 0x000000, 0xffffff},
        {0x6d6d55, 0xdbdbaa, 0xffffdb, 0x000000},
        {0xa7a777, 0xcfcfad, 0xffffdb, 0x643200},
    };
    private static int[] colors = THEMES[0];

    public static final void setTheme(int theme) {
        colors = THEMES[theme];
    }

    /**
     * The size of a box whose content is size pixels across, on either axis.
     */
    public static final int paddedSize(int size) {
        return size + PADDING * 2;
    }

    /**
     * A box just large enough for one line of text.
     */
    public static final void drawCenteredText(String text, int x, int y, int anchor, Graphics g) {
        Font font = g.getFont();
        drawIconText(null, text, x, y, font.stringWidth(text), font.getHeight(), anchor, g);
    }

    /**
     * A box with a content area of w x h. The text, after the icon when there is one, is centred
     * on the top line of the content area; callers draw the rest of the content below it.
     */
    public static final void drawIconText(Image icon, String text, int x, int y, int w, int h, int anchor, Graphics g) {
        int boxWidth = paddedSize(w);
        int boxHeight = paddedSize(h);
        int left = x;
        if ((anchor & Graphics.HCENTER) != 0) {
            left = x - boxWidth / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            left = x - boxWidth;
        }
        g.setColor(colors[0]);
        g.drawRect(left, y, boxWidth - 1, boxHeight - 1);
        g.setColor(colors[1]);
        g.fillRect(left + 1, y + 1, boxWidth - 2, boxHeight - 2);

        int textX = left + boxWidth / 2;
        if (icon != null) {
            // The icon and the text are centred together, 2 pixels apart.
            int rowWidth = icon.getWidth() + 2 + g.getFont().stringWidth(text);
            int iconX = left + (boxWidth - rowWidth) / 2;
            g.drawImage(icon, iconX, y + PADDING, Graphics.TOP | Graphics.LEFT);
            textX = iconX + icon.getWidth() + 2 + g.getFont().stringWidth(text) / 2;
        }
        TextUtils.drawOutlinedText(g, text, textX, y + PADDING, colors[2], colors[3], 1);
    }
}
