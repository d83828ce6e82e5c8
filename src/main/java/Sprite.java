/*
 * A plain holder of fields with no methods; UnitType keeps one for its main look, one for its
 * death and one per skill.
 */
import javax.microedition.lcdui.Image;

public final class Sprite {
    public int imageSlot;
    public int imageId;
    public Image image;
    public int frameWidth;
    public int frameHeight;
    public int frameCount;
    public int[] frameIndexes;
    public int frameTicks;
    public int anchorX;
    public int anchorY;
    public int hitFrame;
}
