/*
 * Renders an animated battle summary inside a framed panel: a centered pair of bars comparing
 * session.unitsLost against session.unitsKilled, a signed gold or reward amount with an icon, and
 * the elapsed time as minutes and seconds. onEnter must run before the first onDraw, because it
 * creates the frame and loads both image sheets that onDraw draws from. Each onDraw call advances
 * tickCount, which lengthens the bars and counters and reveals the amount after 2 calls and the
 * time after 4.
 */
import javax.microedition.lcdui.Image;

public final class BattleStatusView extends Panel
{
    private PanelFrame panel;
    private Image iconImage;
    private Image captionSheet;
    /**
     * Counts onDraw calls and is only ever incremented, so the reveal animation plays once per
     * view instance.
     */
    private int tickCount = 0;
    private GameSession session;

    public BattleStatusView(GameSession session)
    {
        this.session = session;
    }

    public final void onEnter()
    {
        this.panel = new PanelFrame(this.width, this.height);
        this.panel.flags = 4;
        this.iconImage = MainMIDlet.loadImage(195);
        this.captionSheet = MainMIDlet.loadImage(198);
    }

    public final void onKey(int key)
    {
        if (key == -5 || key == -7)
        {
            this.navigateToId(94000, false);
        }
    }

    public final void onDraw()
    {
        this.tickCount++;
        this.panel.draw(GameCanvas.graphics, 0, 0);
        int centerX = this.width / 2;
        // Centers a 97-pixel-high block vertically, then shifts it down 9. Example: height 160
        // gives (160 - 97) / 2 = 31, so top becomes 40.
        int top = (this.height - 16 - 81) / 2;
        top += 3;
        top += 6;
        GameCanvas.graphics.setColor(16758016);
        GameCanvas.graphics.setClip(centerX - 54, top, 108, 25);
        GameCanvas.graphics.fillRoundRect(centerX - 54, top, 108, 25, 10, 5);
        GameCanvas.graphics.setColor(7031378);
        GameCanvas.graphics.fillRect(centerX - 53, top + 8, 106, 7);
        GameCanvas.graphics.setColor(7012434);
        GameCanvas.graphics.fillRect(centerX - 35, top + 9, 34, 5);
        GameCanvas.graphics.setColor(8621);
        GameCanvas.graphics.fillRect(centerX + 1, top + 9, 34, 5);
        int losses = this.session.unitsLost;
        int kills = this.session.unitsKilled;
        int raw;
        // Bar length grows by 7 per call and caps at 34: 7, 14, 21, 28, then 34 from the fifth
        // call on.
        int barWidth = (raw = this.tickCount * 7) < 34 ? raw : 34;
        int maxCount;
        // Both bars are scaled against the larger count, so the larger bar fills barWidth; with
        // both counts zero the block is skipped, which avoids a division by zero. Example: losses
        // 3, kills 6 and barWidth 34 give lengths 17 and 34.
        if ((maxCount = ((kills > losses) ? kills : losses)) > 0)
        {
            int lossLength = barWidth * losses / maxCount;
            GameCanvas.graphics.setColor(255, 0, 0);
            GameCanvas.graphics.fillRect(centerX - 1 - lossLength, top + 9, lossLength, 5);
            int killLength = barWidth * kills / maxCount;
            GameCanvas.graphics.setColor(0, 0, 255);
            GameCanvas.graphics.fillRect(centerX + 1, top + 9, killLength, 5);
        }
        // The shown counters rise with barWidth and reach the true values once it hits 34.
        // Example: kills 10 at barWidth 7 shows 2.
        int shownLosses = losses * barWidth / 34;
        NumberRenderer.instance.drawNumber(GameCanvas.graphics, centerX - 2, top + 16, 2, shownLosses);
        int shownKills = kills * barWidth / 34;
        NumberRenderer.instance.drawNumber(GameCanvas.graphics, centerX + 1, top + 16, 1, shownKills);
        GameCanvas.drawImageClipped(GameCanvas.graphics, centerX - 20, top - 7, this.captionSheet, 0, 0, 39, 13);
        int amount;
        if (this.session.duelMode)
        {
            amount = this.session.computeReward();
        }
        else
        {
            amount = this.session.getGoldTotal();
        }
        top += 33;
        GameCanvas.graphics.setColor(16758016);
        GameCanvas.graphics.fillRoundRect(centerX - 54, top, 108, 17, 8, 4);
        if (this.tickCount > 2)
        {
            int absAmount; String text;
            // The width allows 4 pixels per digit plus 9 for the icon, so amount -250 gives 3
            // digits and width 21, centered on the screen width.
            int textWidth = (text = String.valueOf(absAmount = (amount > 0) ? amount : (-amount))).length() * 4 + 9;
            int startX = (this.width - textWidth) / 2;
            NumberRenderer.instance.drawNumber(GameCanvas.graphics, startX + 9, top + 7, 1, absAmount);
            // The icon frame at x 7 marks a negative amount, since only the magnitude is drawn as
            // digits.
            int iconFrame = (amount < 0) ? 7 : 0;
            GameCanvas.drawImageClipped(GameCanvas.graphics, startX, top + 8, this.iconImage, iconFrame, 0, 7, 7);
        }
        int frameOffset = (this.session.duelMode) ? 76 : 38;
        GameCanvas.drawImageClipped(GameCanvas.graphics, centerX - 20, top - 7, this.captionSheet, frameOffset, 0, 39, 13);
        top += 25;
        if (this.tickCount > 4)
        {
            int seconds;
            // Example: 125000 ms gives 125 seconds, shown as minutes 2 and seconds 5.
            int minutes = (seconds = (int) this.session.elapsedMs / 1000) / 60;
            int secs = seconds % 60;
            NumberRenderer.instance.drawNumber(GameCanvas.graphics, centerX - 9, top + 7, 2, minutes);
            GameCanvas.drawImageClipped(GameCanvas.graphics, centerX - 4, top + 7, CommonImages.separatorImage, 0, 0, 39, 13);
            NumberRenderer.instance.drawNumber(GameCanvas.graphics, centerX + 9, top + 7, 2, secs);
        }
        GameCanvas.drawImageClipped(GameCanvas.graphics, centerX - 20, top - 7, this.captionSheet, 114, 0, 39, 13);
    }
}
