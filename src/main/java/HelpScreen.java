import java.io.DataInputStream;

/**
 * Scrolling text in a frame of the given height, centred on the game area: the help pages, hints
 * and the turn summary. Up and down scroll; fire scrolls too and closes at the end, back closes at
 * once. It closes with closeAction.
 */
public final class HelpScreen extends Panel {
    /**
     * Frames left before keys are taken, so presses queued just before the screen opened do not
     * close it at once.
     */
    public static final class Timer {
        public int countdown;
    }

    public PanelFrame frame;
    public TextBox textBox;
    public int closeAction = 60000;
    public Timer timer = new Timer();
    // The help page on show, 0 for a single text. Left and right turn the pages.
    public int page;
    private int frameHeight;

    public HelpScreen(int height) {
        frameHeight = height;
        frame = new PanelFrame(width, height);
        // Bit 1 is the back badge.
        frame.flags = 1;
        textBox = new TextBox(width - 10, height - 20, GameCanvas.graphics.getFont(), true);
        textBox.setColor(100, 50, 0);
    }

    /**
     * Replaces the text with /text/KEY.txt.
     */
    public final void loadText(String key) {
        textBox.clear();
        textBox.loadFromResource(new StringBuffer("/text/").append(key).append(".txt").toString());
    }

    public final void scrollTo(int line) {
        textBox.scrollUp(textBox.topIndex);
        textBox.scrollDown(line);
    }

    /**
     * Opens the help pages at the given page, /text/help_PAGE.txt.
     */
    public final void showPage(int page) {
        openPage(page);
    }

    // Shows a help page only when its file exists, so turning past the last page does nothing.
    private boolean openPage(int number) {
        DataInputStream in;
        if ((in = Assets.instance.openResource(new StringBuffer("/text/help_").append(number).append(".txt").toString())) == null) {
            return false;
        }
        textBox.clear();
        textBox.readLines(in);
        Assets.instance.close(in);
        page = number;
        return true;
    }

    public final void onKey(int key) {
        if (timer.countdown > 0) {
            return;
        }
        switch (key) {
            case -7:
                navigateToId(closeAction, true);
                return;
            case -5:
                if (textBox.scrollDown(1) == 0) {
                    navigateToId(closeAction, true);
                }
                return;
            case -2:
                textBox.scrollDown(1);
                return;
            case -1:
                textBox.scrollUp(1);
                return;
            case -3:
                if (page > 1) {
                    openPage(page - 1);
                }
                return;
            case -4:
                if (page > 0) {
                    openPage(page + 1);
                }
                return;
            default:
                return;
        }
    }

    public final void onDraw() {
        if (timer.countdown > 0) {
            timer.countdown--;
        }
        int top = (height - frameHeight) / 2;
        frame.draw(GameCanvas.graphics, 0, top);
        textBox.paint(GameCanvas.graphics, 5, top + 5);
    }
}
