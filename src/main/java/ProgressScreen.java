/*
 * Shows a loading screen while a background thread fills in resources of its owner panel. The
 * first onDraw picks a random tip text, draws the frame and starts the thread. run loads map
 * resources into a GameScene in mode 1, or sets up a GameMain's GameScreen in mode 2, raising done
 * after each step. onDraw shows done against total as a bar. At 100 percent it blinks an icon and
 * sets complete, after which any key starts a PaymentThread.
 */
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class ProgressScreen extends Panel implements Runnable {
    private Panel owner;
    private Thread thread;
    /**
     * 1 loads into a GameScene owner and 2 into a GameMain owner; any other value loads nothing.
     */
    private int mode;
    /**
     * Starting at 1 keeps the percent division in onDraw from dividing by zero before run sets the
     * real total.
     */
    private int total;
    private int done;
    private PanelFrame frame;
    private TextBox tipText;
    /**
     * True until the first onDraw, which loads a tip and starts the thread exactly once.
     */
    private boolean needsStart;
    private boolean complete;
    /**
     * Forces the frame and tip to be redrawn. It is set by the first draw and by onResume, and
     * cleared after each redraw.
     */
    private boolean repaintNeeded;
    private int blinkTick;
    private Image icon;

    public ProgressScreen(Panel owner, int mode) {
        this.owner = owner;
        this.mode = mode;
        this.total = 1;
        this.needsStart = true;
    }

    /**
     * onDraw needs frame, tipText and icon, so onEnter must run first.
     */
    public final void onEnter() {
        icon = MainMIDlet.loadImage(67);

        frame = new PanelFrame(width, height);
        tipText = new TextBox(width - 10, height - 20, GameCanvas.graphics.getFont(), true);
        tipText.setColor(100, 50, 0);
        tipText.alignment = 32;

        GameCanvas.graphics.setColor(0, 0, 0);
        GameCanvas.graphics.fillRect(0, 0, width, height);
    }

    // Loads resources in the background, bumping the counter after each step
    public final void run() {
        if (mode == 1) {
            GameScene scene;
            // A scene already marked initialized is not loaded again.
            if (!(scene = (GameScene)owner).initialized) {
                scene.map = new MapData();
                // 46 equals the done++ steps below, counting one per city for the 13 cities.
                // Changing the steps without this number leaves the bar short of or past 100
                // percent.
                total = 46;
                MusicPlayer.instance.loadSceneTracks(2);
                done++;
                scene.loadMapImage();
                done++;
                scene.loadMapDeco();
                done++;
                scene.cursorSprite = MainMIDlet.loadImage(160);
                done++;
                scene.selMarker = MainMIDlet.loadImage(157);
                done++;
                scene.hudSprite = MainMIDlet.loadImage(165);
                done++;
                scene.cityIconL3 = MainMIDlet.loadImage(77);
                done++;
                scene.cityIconL2 = MainMIDlet.loadImage(84);
                done++;
                scene.cityIconL1 = MainMIDlet.loadImage(88);
                done++;
                scene.cityLabelL3 = MainMIDlet.loadImage(83);
                done++;
                scene.cityLabelL2 = MainMIDlet.loadImage(87);
                done++;
                for (int i = 0; i < 13; i++) {
                    City.loadCity(i);
                    done++;
                }
                scene.cityLabelL1 = MainMIDlet.loadImage(91);
                done++;
                scene.upgradeImageL2 = MainMIDlet.loadImage(86);
                done++;
                scene.upgradeImageL1 = MainMIDlet.loadImage(90);
                done++;
                scene.ownedOverlayL3 = MainMIDlet.loadImage(80);
                done++;
                scene.ownedOverlayL2 = MainMIDlet.loadImage(85);
                done++;
                scene.ownedOverlayL1 = MainMIDlet.loadImage(89);
                done++;
                scene.ownerFlagL3 = MainMIDlet.loadImage(78);
                done++;
                scene.ownerFlag = MainMIDlet.loadImage(92);
                done++;
                scene.slotIcon = MainMIDlet.loadImage(163);
                done++;
                scene.slotLockIcon = MainMIDlet.loadImage(164);
                done++;
                scene.buildingIconStrip = MainMIDlet.loadImage(125);
                done++;
                scene.notifyIcon = MainMIDlet.loadImage(133);
                done++;
                scene.constructionIcons = MainMIDlet.loadImage(126);
                done++;
                scene.upgradingSprite = MainMIDlet.loadImage(75);
                done++;
                scene.buttonLockIcon = MainMIDlet.loadImage(144);
                done++;
                scene.yesNoButtons = MainMIDlet.loadImage(145);
                done++;
                scene.cityNameStrip = MainMIDlet.loadImage(159);
                done++;
                scene.actionIcons = MainMIDlet.loadImage(170);
                done++;
                scene.costIcon = MainMIDlet.loadImage(153);
                done++;
                scene.refundIcon = MainMIDlet.loadImage(154);
                done++;
                scene.turnsIcon = MainMIDlet.loadImage(155);
                done++;
                scene.buildBaseMap();
                done++;
                scene.initialized = true;
                return;
            }
        } else if (mode == 2) {
            GameMain main;
            GameScreen screen = (main = (GameMain)owner).gameScreen;
            if (!main.loaded) {
                // 8 equals the done++ steps below. configure and loadSprites share one step.
                total = 8;
                MusicPlayer.instance.loadSceneTracks(3);
                done++;
                UnitStats.init();
                done++;
                City.loadCity(0);
                done++;
                City.loadCity(1);
                done++;
                screen.configure(main.playerSide, main.leftCity, main.rightCity, main.attackerSide);
                screen.loadSprites();
                done++;
                screen.loadHud();
                done++;
                screen.drawBackground();
                done++;
                UnitStats.init();
                done++;
                main.loaded = true;
            }
        }
    }

    public final void onKey(int key) {
        // Keys are ignored until a draw has shown 100 percent.
        if (complete) {
            new PaymentThread();
        }
    }

    public final void onResume() {
        repaintNeeded = true;
    }

    public final void onDraw() {
        if (needsStart) {
            // % 14 + 1 maps a non-negative random value to tips 1 to 14.
            int tipIndex = MainMIDlet.randomPositive(new Random()) % 14 + 1;
            String path = new StringBuffer("/text/tip_").append(tipIndex).append(".txt").toString();
            tipText.loadFromResource(path);
            repaintNeeded = true;
        }

        // done 23 of 46 gives 50.
        int percent = done * 100 / total;

        if (repaintNeeded || percent >= 100) {
            frame.draw(GameCanvas.graphics, 0, 0);
            tipText.paint(GameCanvas.graphics, 5, 5);
            repaintNeeded = false;
        }

        if (percent >= 100) {
            GameCanvas.graphics.setColor(0);
            complete = true;
            // Blinking "continue" prompt
            if (blinkTick / 2 % 2 == 0) {
                GameCanvas.graphics.drawImage(icon, (width - icon.getWidth()) / 2, height - 15, 20);
            }
            blinkTick++;
        } else {
            // The bar is 154 pixels wide, centred, with a 1-pixel border. done 23 of 46 fills 77
            // pixels.
            int barLeft = (width - 154) / 2;
            GameCanvas.graphics.setColor(73, 73, 85);
            GameCanvas.graphics.fillRect(barLeft - 1, height - 10, 156, 7);
            GameCanvas.graphics.setColor(255, 0, 0);
            GameCanvas.graphics.fillRect(barLeft, height - 9, done * 154 / total, 5);
        }

        // The thread starts once, at the end of the first draw, after the tip and empty bar are
        // painted.
        if (needsStart) {
            thread = new Thread(this);
            thread.start();
            needsStart = false;
        }
    }
}
