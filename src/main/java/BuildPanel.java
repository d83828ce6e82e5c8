/**
 * The build menu of the selected city: one button per building, items 0..4 for the flags 1, 2,
 * 4, 8 and 16. Choosing one queues it and pays its cost from the gold in hand.
 */
public final class BuildPanel extends ItemMenu {
    /**
     * The city screen whose game supplies the selected city, the treasury and the icons.
     */
    public CityScreen host;
    /**
     * Counts draws since the selection last changed; the highlight shows when frame % 4 is 0 or 1,
     * so it blinks two frames on, two off.
     */
    public int frame;

    public BuildPanel(CityScreen host) {
        this.host = host;
    }

    public final void onDraw() {
        frame++;
        int fontHeight = GameCanvas.graphics.getFont().getHeight();
        GameScene game = host.game;
        Painter.setTheme(2);
        if (selected != null) {
            // Cost and build turns of the selected building, drawn as ExpandDialog draws its own.
            int flag = 1 << selected.id;
            Painter.drawIconText(null, selected.label, centerX, 36, 80, fontHeight + 12, 3, GameCanvas.graphics);
            GameCanvas.graphics.drawImage(game.costIcon, centerX - 22, 36 + fontHeight + 5, 20);
            NumberRenderer.instance.drawNumber(GameCanvas.graphics, centerX - 11, 36 + fontHeight + 6, 1, City.getBuildCost(flag));
            GameCanvas.graphics.drawImage(game.turnsIcon, centerX + 5, 36 + fontHeight + 5, 20);
            NumberRenderer.instance.drawNumber(GameCanvas.graphics, centerX + 16, 36 + fontHeight + 6, 1, City.getBuildTurns(flag));
        }
        int btnW = CommonImages.buttonImage.getWidth();
        // Centres the row of buttons; for example, 5 buttons 20 wide on a width of 176 start at x
        // 38.
        int x = (width - count * btnW) / 2;
        // Puts the row 2 pixels under the label box above, whose content height is the font plus
        // 12.
        int y = 36 + Painter.paddedSize(fontHeight + 12) + 2;
        for (Event entry = head; entry != null; entry = entry.next) {
            GameCanvas.graphics.drawImage(CommonImages.buttonImage, x, y, 20);
            // The building icons are 16x20 cells in the order of their flag bits.
            GameCanvas.drawImageClipped(GameCanvas.graphics, x + 2, y + 3, game.buildingIconStrip, entry.id * 16, 0, 16, 20);
            if ((entry.flags & 1) != 0) {
                GameCanvas.graphics.drawImage(game.buttonLockIcon, x + 1, y + 1, 20);
            }
            if (active && (entry == selected) && (frame % 4 <= 1)) {
                GameCanvas.graphics.drawImage(CommonImages.highlightImage, x, y, 20);
            }
            x += btnW;
        }
    }

    public final void onSelectionChanged(Event entry) {
        frame = 0;
    }

    public final void onItemAction(Event entry, int id) {
        City city = City.cities[host.game.selCity];
        Stats treasury = host.game.treasury;
        int flag = 1 << id;
        int cost = City.getBuildCost(flag);
        String reason;
        // The checks run in this order, so a locked building reports its lock even when the city
        // is also full or gold is short; each failed check picks its own message.
        if ((entry.flags & 1) != 0) {
            reason = "\u5c1a\u672a\u638c\u63e1\u5efa\u9020\u6280\u672f";
        } else if (city.isFull()) {
            reason = "\u6ca1\u6709\u7a7a\u5730";
        } else if (city.hasFlag(flag)) {
            reason = "\u5df2\u6709\u6b64\u5efa\u7b51";
        } else if (treasury.goldInHand < cost) {
            reason = "\u9ec4\u91d1\u4e0d\u8db3";
        } else {
            // On success the building is added to the city, its cost is paid and the menu closes
            // with id 0, as back does, instead of showing a message.
            city.addSlot(flag, 0);
            treasury.goldInHand -= cost;
            navigateToId(0, true);
            return;
        }
        // The message sits 15 above the vertical centre and leaves this menu visible under it.
        MessageScreen message = new MessageScreen(reason, centerY - 15);
        message.hidesParent = false;
        navigateTo(message, true);
    }

    /**
     * Any secondary press, whatever the entry, opens the same help text from its first line.
     */
    public final void onItemSecondaryAction(Event entry, int id) {
        HelpScreen help = new HelpScreen(height);
        help.loadText("hmh3");
        help.scrollTo(0);
        navigateTo(help, true);
    }

    public final void onBack() {
        navigateToId(0, true);
    }
}
