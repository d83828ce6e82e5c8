/*
 * Holds shared interface images in static fields. loadImages fills all seven from fixed resource
 * paths through Assets.loadImage, and each field stays null until it has been called.
 */
import javax.microedition.lcdui.Image;

public final class CommonImages {
	public static Image buttonImage = null;
	public static Image highlightImage = null;
	public static Image iconImage = null;

	public static Image mutedImage = null;
	public static Image digitImage = null;

	public static Image separatorImage = null;
	public static Image badgeImage = null;

	public static final void loadImages() {
		buttonImage = Assets.loadImage("/img/comImg/00005.png");
		highlightImage = Assets.loadImage("/img/comImg/00004.png");
		iconImage = Assets.loadImage("/img/comImg/00003.png");

		mutedImage = Assets.loadImage("/img/comImg/00002.png");
		digitImage = Assets.loadImage("/img/comImg/00007.png");

		separatorImage = Assets.loadImage("/img/comImg/00006.png");
		badgeImage = Assets.loadImage("/img/comImg/00001.png");
	}
}
