import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Shared text/debug utility helpers.
// Provides outlined text drawing, debug logging, resource text loading,
// text wrapping for dialogs/articles, and simple string replacement.
public final class TextUtils {
    /**
     * 0, 0 and 8 are FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL.
     */
    public static Font font = Font.getFont(0, 0, 8);

    /**
     * The outline is drawn first at the four 1-pixel neighbours, then the fill on top. anchor is
     * an index 0..2 into the anchors table, and 0 there means TOP|LEFT in MIDP.
     */
    public static final void drawOutlinedText(Graphics gfx, String text, int x, int y, int outlineColor, int fillColor, int anchor) {
        gfx.setColor(outlineColor);
        byte[] anchors = {0, Graphics.TOP | Graphics.HCENTER, Graphics.TOP | Graphics.RIGHT};
        gfx.drawSubstring(text, 0, text.length(), x - 1, y, anchors[anchor]);
        gfx.drawSubstring(text, 0, text.length(), x + 1, y, anchors[anchor]);
        gfx.drawSubstring(text, 0, text.length(), x, y - 1, anchors[anchor]);
        gfx.drawSubstring(text, 0, text.length(), x, y + 1, anchors[anchor]);
        gfx.setColor(fillColor);
        gfx.drawSubstring(text, 0, text.length(), x, y, anchors[anchor]);
    }

    public static final void debugLog(String msg) {
        System.out.println("[debug1]:" + msg);
    }

    public static final String readResourceText(String path) {
        // The path must be absolute, since a class is only used as the lookup root. A missing
        // resource yields "".
        InputStream is = "".getClass().getResourceAsStream(path);
        if (is == null) {
            return "";
        }
        try {
            // The buffer is sized from available() and filled until it is full.
            byte[] bytes = new byte[is.available()];
            new DataInputStream(is).readFully(bytes);
            is.close();
            return new String(bytes, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return "";
        }
    }

    /**
     * Splits at each '\n' and at the end of the text, drops one leading space per line and a BOM
     * on the first line, then breaks each line into pieces that fit maxWidth. Returns null if any
     * exception is thrown before the array is built.
     */
    public static final String[] wrapText(String text, int maxWidth, Font font) {
        Vector lines = new Vector();
        int startIdx, endIdx;
        String wrappedLines[] = null;
        startIdx = 0;
        endIdx = text.length();
        int lineNumber = 0;
        // The width of one full-width glyph is the unit both for the overflow tolerance and for
        // shrinking.
        int glyphWidth = font.stringWidth("长");
        try {
            for (int i = 0; i < text.length(); i++) {
                // Skip a carriage return so the line break is found at the '\n'
                if (text.charAt(i) == '\r') {
                    i++;
                }
                if (text.charAt(i) == '\n' || i == endIdx - 1) {
                    if (text.charAt(startIdx) == ' ') {
                        startIdx++;
                    }

                    lineNumber++;
                    if (lineNumber == 1 && text.charAt(0) == '\uFEFF') {
                        startIdx++;
                    }
                    // At a '\n' the end index is i, or i - 1 to leave out the '\r' of a CRLF
                    // pair; at the end of the text it is i + 1.
                    String lineText = text.substring(startIdx, text.charAt(i) != '\n' ? i + 1
                            : i > startIdx && text.charAt(i - 1) == '\r' ? i - 1 : i);
                    int lineLength = lineText.length();

                    while (!lineText.equals("")) {
                        int lineWidth = font.substringWidth(lineText, 0, lineLength);
                        // A piece may overflow by up to half a glyph. For example, with maxWidth
                        // 100 and a 12 px glyph, widths up to 106 are accepted.
                        if (lineWidth <= maxWidth
                                || lineWidth - glyphWidth / 2 <= maxWidth) {
                            // Add the part that fits as a line
                            lines.addElement(lineText.substring(0, lineLength));
                            // Prepare for next round
                            lineText = lineText.substring(lineLength, lineText.length());
                            lineLength = lineText.length();
                            continue;
                        }
                        // Shorten the line until it fits into maxWidth
                        int excessGlyphs = (lineWidth - maxWidth) / glyphWidth;
                        if (excessGlyphs > 0) {
                            lineLength -= excessGlyphs;
                        } else {
                            lineLength--;
                        }
                    }
                    startIdx = i + 1;
                }
            }
            /*
             * Copy Lines To A Stringarray
             */
            wrappedLines = new String[lines.size()];
            for (int i = 0; i < wrappedLines.length; i++) {
                wrappedLines[i] = (String) lines.elementAt(i);
            }
        } catch (Exception ex) {
            System.out.println("Load_cutMoreLines error.........." + ex);
        }
        return wrappedLines;
    }

    /**
     * Replaces all occurrences of oldPat in text with newPat.
     */
    public static final String replaceAll(String text, String oldPat, String newPat) {
        // Matches are replaced left to right without overlap. With no match the same text object
        // is returned.
        int index = text.indexOf(oldPat);
        if (index == -1) {
            return text;
        }

        StringBuffer buffer = new StringBuffer();
        int start = 0;

        do {
            buffer.append(text.substring(start, index));
            buffer.append(newPat);
            start = index + oldPat.length();
        } while ((index = text.indexOf(oldPat, start)) != -1);

        buffer.append(text.substring(start));

        return buffer.toString();
    }
}
