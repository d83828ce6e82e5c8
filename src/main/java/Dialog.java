import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class Dialog {
	private static MIDlet midlet = null;

	private static Displayable returnDisplayable = null;

	private static DialogCanvas dialogCanvas = new DialogCanvas();
	
	private static Dialog lock = new Dialog();
	
	private static byte result = -1;

	/**
	 * Blocks until another thread calls setResult and then notifyWaiters. Returns 3 if a dialog is
	 * already showing, and -1 if interrupted.
	 */
	public static final byte show(final MIDlet midlet,
			final Displayable returnTo, final byte kind, final String title,
			final String text, final String options) {
		if (DialogCanvas.isBusy()) {
			return 3;
		} else {
			result = -1;
			DialogCanvas.configure(kind, title, text, options);
			Dialog.midlet = midlet;
			returnDisplayable = returnTo;
			Display.getDisplay(midlet).setCurrent(dialogCanvas);

			try {
				// result is checked under the lock that notifyWaiters takes, so an answer given
				// before the wait is seen, and a wakeup that comes before setResult simply waits again.
				synchronized (lock) {
					while (result == -1) {
						lock.wait();
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return result;
		}
	}

	public static final void setResult(final int dialogResult) {
		result = (byte) dialogResult;
	}

	public static final void close() {
		Display.getDisplay(midlet).setCurrent(returnDisplayable);
		// After close, the stored return target is the dialog canvas itself.
		returnDisplayable = dialogCanvas;
	}

	public static final void notifyWaiters() {
		synchronized (lock) {
			lock.notifyAll();
		}
	}
}
