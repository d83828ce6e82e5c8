import javax.microedition.lcdui.Image;

/**
 * Shared images stay null until loadImages runs.
 */
public final class CommonImages {
	public static Image buttonImage = null;
	public static Image panelImage = null;
	public static Image iconImage = null;

	public static Image frameImage = null;
	public static Image barImage = null;

	public static Image cursorImage = null;
	public static Image badgeImage = null;

	/**
	 * Each image is loaded once into a static field and reused by every screen.
	 */
	public static final void loadImages() {
		buttonImage = Assets.loadImage("/img/comImg/00005.png");
		panelImage = Assets.loadImage("/img/comImg/00004.png");
		iconImage = Assets.loadImage("/img/comImg/00003.png");

		frameImage = Assets.loadImage("/img/comImg/00002.png");
		barImage = Assets.loadImage("/img/comImg/00007.png");

		cursorImage = Assets.loadImage("/img/comImg/00006.png");
		badgeImage = Assets.loadImage("/img/comImg/00001.png");
	}
}
