import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Application entry point.
// Creates the display and runs the GameCanvas update loop on a separate thread.
// Also holds static helper methods used across the game:
//   - loading images from resources
//   - saving/loading user settings (sound, vibration, speed, difficulty) under the "config" key
//   - random number generation
public class MainMIDlet extends MIDlet implements Runnable {
    public static boolean soundEnabled = true;
    public static boolean vibrationEnabled = true;
    public static int gameSpeed = 2;    // 0..2, the canvas speed is this value + 3
    public static int difficulty = 3;

    public Display display;
    public GameCanvas gameCanvas;
    public Thread gameThread;
    public static MainMIDlet instance = null;

    /**
     * Builds "/img/<number>.png"; on an IOException the trace is printed and null is returned,
     * so callers get null for a missing image.
     */
    public static final Image loadImage(int number) {
        Image image = null;
        try {
            image = Image.createImage("/img/" + number + ".png");
        } catch (IOException error) {
            error.printStackTrace();
        }
        return image;
    }

    /**
     * Record layout is sound, vibration, speed, difficulty: two 1-byte booleans then two 4-byte
     * ints, 10 bytes. loadSettings reads in this same order. A failed write is silently dropped.
     */
    public static final void saveSettings() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(out);
            dout.writeBoolean(soundEnabled);
            dout.writeBoolean(vibrationEnabled);
            dout.writeInt(gameSpeed);
            dout.writeInt(difficulty);
            byte[] data = out.toByteArray();
            dout.close();
            Assets.instance.saveRecord("config", data);
        } catch (IOException error) {
        }
    }

    /**
     * With no "config" record the defaults stay. If a read fails partway, the fields already read
     * keep their new values and the rest keep their old ones.
     */
    public static final void loadSettings() {
        DataInputStream din = Assets.instance.openRecord("config");
        if (din == null) {
            return;
        }

        try {
            soundEnabled = din.readBoolean();
            vibrationEnabled = din.readBoolean();
            gameSpeed = din.readInt();
            difficulty = din.readInt();
        } catch (IOException error) {
        }
        Assets.instance.close(din);
    }

    public static final int randomPositive(Random rng) {
        int num = rng.nextInt();
        return num < 0 ? -num & Integer.MAX_VALUE : num;
    }

    /**
     * Runs on first start and again after every pause. Settings are reloaded each time, but the
     * canvas and thread are only created once.
     */
    public final void startApp() {
        loadSettings();
        display = Display.getDisplay(this);
        if (gameCanvas == null) {
            instance = this;
            gameCanvas = new GameCanvas(this);
            gameThread = new Thread(this);
            gameThread.start();
            display.setCurrent(gameCanvas);
        } else {
            gameCanvas.resume();
        }
        gameCanvas.repaint();
    }

    public final void pauseApp() {
        if (gameCanvas != null) {
            gameCanvas.pause();
        }
    }

    public final void destroyApp(boolean unconditional) {
        if (gameCanvas != null) {
            gameCanvas.leaveScreens();
        }
    }

    /**
     * One frame per call. The first pass runs on gameThread; callSerially then queues the next
     * pass on the display event thread, so the loop keeps going without an explicit while.
     */
    public final void run() {
        try {
            Thread.sleep(gameCanvas.frameDelay);
        } catch (InterruptedException error) {
        }
        gameCanvas.repaintGameArea();
        display.callSerially(this);
    }
}
