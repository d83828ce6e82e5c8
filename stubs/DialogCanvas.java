// A plain stand-in for the billing service's payment dialog, which is not part of this project.
// It takes no payment: any key answers "unpaid" (4). Only test code sets paid, and then any key
// answers "paid" (3).
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class DialogCanvas extends Canvas {
    public static boolean paid = false;

    private static byte kind;
    private static String title = "";
    private static String text;
    private static String options;

    /**
     * The stand-in never shows more than one dialog, so it is never busy.
     */
    public static boolean isBusy() {
        return false;
    }

    /**
     * Stores what the dialog is asked to show; text and options name the service's own resources
     * and are not read here.
     */
    public static void configure(byte dialogKind, String dialogTitle, String dialogText, String dialogOptions) {
        kind = dialogKind;
        title = dialogTitle;
        text = dialogText;
        options = dialogOptions;
    }

    public DialogCanvas() {
        setFullScreenMode(true);
    }

    protected void paint(Graphics g) {
        Font font = Font.getDefaultFont();
        g.setFont(font);
        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xffffff);
        g.drawString(title, getWidth() / 2, getHeight() / 2 - font.getHeight() - 2, Graphics.TOP | Graphics.HCENTER);
        g.drawString(paid ? "已付费,按任意键继续" : "付费服务不可用,按任意键返回", getWidth() / 2, getHeight() / 2 + 2,
                Graphics.TOP | Graphics.HCENTER);
    }

    protected void keyPressed(int keyCode) {
        Dialog.setResult(paid ? 3 : 4);
        Dialog.close();
        Dialog.notifyWaiters();
    }
}
