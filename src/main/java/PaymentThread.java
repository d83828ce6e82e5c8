/*
 * Runs Dialog.show on a thread the constructor starts, so the caller does not wait for it. Result
 * 3 switches the game canvas to screen 50000, and result 4 only logs. The canvas is then flagged
 * and repainted at once.
 */
import javax.microedition.lcdui.Canvas;

public final class PaymentThread implements Runnable {
    public PaymentThread() {
        new Thread(this).start();
    }

    public final void run() {
        MainMIDlet.instance.gameCanvas.needsRedraw = true;
        byte result;
        if ((result = Dialog.show(MainMIDlet.instance, MainMIDlet.instance.gameCanvas, (byte)0, "\u4e09\u56fd\u5fd7", "/index.class_", "/pay_one.txt")) == 3) {
            System.out.println("\u53d1\u9001\u6210\u529f!");
            MainMIDlet.instance.gameCanvas.setScreenById(50000, true);
        } else if (result == 4) {
            System.out.println("\u53d1\u9001\u5931\u8d25!");
        }
        MainMIDlet.instance.gameCanvas.needsRedraw = true;
        ((Canvas)MainMIDlet.instance.gameCanvas).repaint();
        ((Canvas)MainMIDlet.instance.gameCanvas).serviceRepaints();
    }
}
