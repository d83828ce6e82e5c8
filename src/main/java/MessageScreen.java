/**
 * A short message in a label box over the menu that opened it. Any key closes it with 30000, an
 * id that BuildSelector, BuildPanel, ExpandDialog and CityScreen take as no action of theirs.
 */
public final class MessageScreen extends Panel {
    public String text;
    public int top;

    public MessageScreen(String text, int y) {
        this.text = text;
        this.top = y;
    }

    public final void onDraw() {
        Painter.setTheme(2);
        Painter.drawCenteredText(text, centerX, top, 3, GameCanvas.graphics);
    }

    public final void onKey(int key) {
        navigateToId(30000, true);
    }
}
