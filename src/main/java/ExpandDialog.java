/*
 * Draws the expand-or-cancel confirmation and carries out the choice. onDraw rebuilds the whole
 * picture each frame from City.cities[game.selCity], with a frame counter that drives both the
 * arrow animation and the blinking selection. onItemAction acts on the confirm item (1000) or
 * closes the dialog on item 2000. In expand mode the gold check, the upgrade start and the
 * deduction all happen in one action; in cancel mode the refund is paid and the upgrade is
 * cancelled.
 */
import javax.microedition.lcdui.Image;

/**
 * Confirm dialog for the selected city: expand when cancelling is false, cancel the expansion when
 * it is true.
 */
public final class ExpandDialog extends ItemMenu {
    public CityScreen host;
    public boolean cancelling;
    public Image arrowImage;
    public int frame;

    public ExpandDialog(CityScreen host, boolean cancelling) {
        this.host = host;
        this.cancelling = cancelling;
        this.arrowImage = MainMIDlet.loadImage(151);
    }

    public final void onDraw() {
        frame++;
        int textHeight = GameCanvas.graphics.getFont().getHeight();
        GameScene game = host.game;
        City city = City.cities[game.selCity];

        Painter.setTheme(2);
        int startX;
        int startY;
        int blinkShift;

        if (!cancelling) {
            // Expand: upgrade the city
            Painter.drawIconText(null, "扩张", centerX, 16, 80, textHeight + 35 + 15 + 1, 3, GameCanvas.graphics);
            // Only levels 1 and 2 draw the current and next city icons; any other level leaves
            // that space empty.
            switch (city.level) {
                case 1:
                    GameCanvas.graphics.drawImage(game.cityIconL1, centerX - 30, 16 + textHeight + 13, 20);
                    GameCanvas.graphics.drawImage(game.cityIconL2, centerX + 9, 16 + textHeight + 6, 20);
                    break;

                case 2:
                    GameCanvas.graphics.drawImage(game.cityIconL2, centerX - 35, 16 + textHeight + 8, 20);
                    GameCanvas.graphics.drawImage(game.cityIconL3, centerX + 8, 16 + textHeight + 6, 20);
                    break;
            }
            // The arrow switches between two 7x7 cells every 3 frames: frame % 6 / 3 is 0 for
            // frames 0 to 2 and 1 for frames 3 to 5, which gives source x 0 or 7.
            GameCanvas.drawImageClipped(GameCanvas.graphics, centerX - 3, textHeight + 36, arrowImage, 7 * (frame % 6 / 3), 0, 7, 7);
            GameCanvas.graphics.drawImage(game.costIcon, centerX - 22, 16 + textHeight + 44, 20);
            NumberRenderer.instance.drawNumber(GameCanvas.graphics, centerX - 11, 16 + textHeight + 45, 1, city.getUpgradeCost());
            GameCanvas.graphics.drawImage(game.turnsIcon, centerX + 5, 16 + textHeight + 44, 20);
            NumberRenderer.instance.drawNumber(GameCanvas.graphics, centerX + 16, 16 + textHeight + 45, 1, city.getUpgradeTurns());

            startY = textHeight + 15 + 36;
            // Two 31 px buttons placed 35 px apart span 66 px, so starting at centerX - 33 centers
            // the pair on centerX.
            startX = centerX - 18 - 15;
            // startY is 16 plus the padded height of the title and cost block plus 2, so the
            // buttons sit just under that block; the cancel branch does the same from 36.
            startY = 16 + Painter.paddedSize(startY);
            startY += 2;
        } else {
            // Cancel the expansion
            Painter.drawIconText(null, "取消扩张", centerX, 36, 80, textHeight + 12, 3, GameCanvas.graphics);
            GameCanvas.graphics.drawImage(game.refundIcon, centerX - 14, 36 + textHeight + 5, 20);
            NumberRenderer.instance.drawNumber(GameCanvas.graphics, centerX + 2, 36 + textHeight + 6, 1, city.getUpgradeRefund());
            startY = textHeight + 10 + 2;
            startX = centerX - 18 - 15;
            startY = 36 + Painter.paddedSize(startY);
            startY += 2;
        }

        for (Event item = head; item != null; item = item.next) {
            blinkShift = 0;
            // For 2 of every 4 frames the selected button uses the cell 31 px to its left. Item
            // 1000 therefore blinks between source x 31 and 0, and item 2000 between 93 and 62.
            if (item == selected && frame % 4 <= 1) {
                blinkShift = -31;
            }

            // Draw button
            switch (item.id) {
                case 1000:
                    GameCanvas.drawImageClipped(GameCanvas.graphics, startX, startY, game.yesNoButtons, 31 + blinkShift, 0, 31, 15);
                    break;

                case 2000:
                    GameCanvas.drawImageClipped(GameCanvas.graphics, startX, startY, game.yesNoButtons, 31 * 3 + blinkShift, 0, 31, 15);
                    break;
            }

            startX += 35;
        }
    }

    public final void onSelectionChanged(Event menuEvent) {
        // Resetting frame to 0 makes the next onDraw, which raises it to 1, show the new selection
        // lit at once; it also restarts the arrow cycle.
        frame = 0;
    }

    public final void onEnterById(int id) {
    }

    public final void onItemAction(Event menuEvent, int action) {
        switch (action) {
            case 1000:
                City city = City.cities[host.game.selCity];
                Stats treasury = host.game.treasury;
                if (!cancelling) {
                    // The gold in hand must cover the full cost before the upgrade starts, and
                    // exactly that cost is then deducted. A shortfall opens a message instead and
                    // leaves the state unchanged.
                    if (city.getUpgradeCost() <= treasury.goldInHand) {
                        MusicPlayer.instance.requestTrack(11, true, true);
                        city.startUpgrade();
                        treasury.goldInHand -= city.getUpgradeCost();
                        navigateToId(0, true);
                    } else {
                        MessageScreen messageDialog = new MessageScreen("黄金不足", centerY - 15);
                        messageDialog.hidesParent = false;
                        navigateTo(messageDialog, true);
                    }
                } else {
                    // The refund is read and paid before cancelUpgrade runs on the city.
                    treasury.addGold(city.getUpgradeRefund());
                    city.cancelUpgrade();
                    navigateToId(0, true);
                }
                return;
            case 2000:
                navigateToId(0, true);
                return;
        }
    }

    public final void onBack() {
        // Back does the same as choosing item 2000.
        navigateToId(0, true);
    }
}
