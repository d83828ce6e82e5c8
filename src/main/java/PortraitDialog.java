/*
 * Shows a text box with a portrait above it in a frame at the bottom of the screen. loadPortrait
 * reads a type number and text lines from a resource, picks the portrait image by type and
 * requests music track 10. onKey scrolls the text. It moves to screen 20000 on key -7, or when key
 * -5 can scroll no further, and to 20001 on key 35.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class PortraitDialog extends Panel {
    public PanelFrame frame;
    public TextBox text;
    public int portraitType;
    public Image portrait;
    public int frameHeight;

    public PortraitDialog() {
        Font font = GameCanvas.graphics.getFont();
        frame = new PanelFrame(width, height);
        frame.flags = 12;
        text = new TextBox(width - 10, height - 20, font, true);
        // The frame fits three text lines plus 20 pixels of border, so a 14-pixel line height
        // gives 62.
        frameHeight = text.getLineHeight() * 3 + 20;
        frame.height = frameHeight;
        text.height = frameHeight - 20;
        text.setColor(100, 50, 0);
    }

    public final void loadPortrait(String path) {
        DataInputStream stream;
        if ((stream = Assets.instance.openResource(path)) != null) {
            try {
                int type = stream.readInt();
                text.readLines(stream);
                int index = 0;
                portraitType = type;
                // Portrait type selects the image file number
                if (type == 1) {
                    index = 0;
                } else if (type == 2) {
                    index = 1;
                } else if (type == 3) {
                    index = 2;
                }
                // Types 1 to 3 load portrait files 00001 to 00003, and any other type falls back
                // to 00001.
                portrait = Assets.loadImage(new StringBuffer("/img/portrait/0000").append(index + 1).append(".png").toString());
            } catch (IOException e) {}
            Assets.instance.close(stream);
        }
        MusicPlayer.instance.requestTrack(10, true, true);
    }

    public final void onDraw() {
        int left = 0;
        int top = height - frameHeight;
        // Types 2 and 3 draw the portrait on the right side
        if (portraitType == 2 || portraitType == 3) {
            left = width - portrait.getWidth();
        }
        if (portrait != null) {
            GameCanvas.graphics.drawImage(portrait, left, top - portrait.getHeight(), 20);
        }
        frame.draw(GameCanvas.graphics, 0, top);
        text.paint(GameCanvas.graphics, 5, top + 5);
    }

    public final void onKey(int key) {
        switch (key) {
            case -7:
                navigateToId(20000, true);
                return;
            case -5:
                // Key -5 scrolls first and leaves only when scrollDown returns 0.
                if (text.scrollDown(1) == 0) {
                    navigateToId(20000, true);
                    return;
                }
                break;
            case -4:
            case -2:
                text.scrollDown(1);
                return;
            case -3:
            case -1:
                text.scrollUp(1);
                return;
            case 35:
                navigateToId(20001, true);
                break;
            default:
                break;
        }
    }
}
