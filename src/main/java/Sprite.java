import javax.microedition.lcdui.Image;

public final class Sprite {
    public int left;
    public int top;
    public Image image;
    public int frameWidth;
    public int frameHeight;
    public int frameCount;
    public int[] frameIndexes;
    public int hitPoints;
    public int attack;
    public int defense;
    public int range;
}
