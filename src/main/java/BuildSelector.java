/*
 * Lets the player step through the building slots of the city chosen by host.game.selCity, shows
 * the slot's building name and demolish refund, and asks to demolish it. Keys -4 and -3 move the
 * slot index within the city's slot count. Key -5 opens a ConfirmScreen for an occupied slot and
 * hides this panel, or opens a MessageScreen for an empty one. When the panel is entered with id
 * 10000, onEnterById demolishes the current slot, credits the refund and makes the panel visible
 * again.
 */
import javax.microedition.lcdui.Image;

public final class BuildSelector extends Panel {
    public CityScreen host;
    public Image cursorImage;
    /**
     * Index of the slot under the cursor, kept by onKey between 0 and getMaxSlots() - 1.
     */
    public int slot;
    /**
     * Draw counter that drives the cursor blink in onDraw.
     */
    public int frame;

    public BuildSelector(CityScreen host) {
        this.host = host;
        cursorImage = MainMIDlet.loadImage(128);
    }

    /**
     * Only id 10000 demolishes, and only if the slot is occupied. Every id makes the panel visible
     * again, undoing the hide done by onKey before the confirmation opened.
     */
    public final void onEnterById(int id) {
        if (id == 10000) {
            City city = City.cities[host.game.selCity];
            Stats treasury = host.game.treasury;
            int buildingId;
            if ((buildingId = city.getSlotType(slot)) != 0) {
                // Slots below countBuilt are built buildings. Higher slots index the build queue
                // from zero: with 3 built, slot 5 removes entry 2. Either way the demolish refund
                // is first credited to the treasury.
                if (slot < city.countBuilt()) {
                    treasury.addGold(City.getDemolishRefund(buildingId));
                    city.clearFlag(buildingId);
                } else {
                    treasury.addGold(City.getDemolishRefund(buildingId));
                    city.removeSlot(slot - city.countBuilt());
                }
            }
        }
        visible = true;
    }

    public final void onDraw() {
        frame++;

        int fontHeight = GameCanvas.graphics.getFont().getHeight();
        City city;
        int buildingId;
        String label;
        if ((buildingId = (city = City.cities[host.game.selCity]).getSlotType(slot)) == 0) {
            label = "\u7a7a\u5730";
        } else {
            label = City.getBuildingName(buildingId);
        }

        Painter.setTheme(2);
        Painter.drawIconText(null, label, centerX, 60, 80, fontHeight + 12, 3, GameCanvas.graphics);
        GameCanvas.graphics.drawImage(host.game.refundIcon, centerX - 14, 60 + fontHeight + 5, 20);
        // For an empty slot, buildingId 0 is still passed to getDemolishRefund.
        NumberRenderer.instance.drawNumber(GameCanvas.graphics, centerX + 2, 60 + fontHeight + 6, 1, City.getDemolishRefund(buildingId));

        if (active) {
            // Slots sit 34 pixels apart from x 7, so slot 2 puts the cursor at x 75.
            int cursorX = 7 + slot * 34;
            int cursorY = height - 25;
            // The cursor shows while frame % 4 is 0 or 1, so it is on for two draws and off for
            // two.
            if (frame % 4 < 2) {
                GameCanvas.graphics.drawImage(cursorImage, cursorX, cursorY, 20);
            }
        }
    }

    public final void onKey(int key) {
        City city = City.cities[host.game.selCity];
        switch (key) {
            case -7:
                navigateToId(0, true);
                break;
            case -5: {
                int buildingId;
                if ((buildingId = city.getSlotType(slot)) != 0) {
                    String name = City.getBuildingName(buildingId);
                    ConfirmScreen confirm;
                    (confirm = new ConfirmScreen(new StringBuffer(String.valueOf(name)).append(" \u62c6\u9664").toString())).hidesParent = false;
                    navigateTo(confirm, true);
                    // Hidden while the confirmation is on screen; onEnterById sets it visible
                    // again.
                    visible = false;
                    return;
                }
                int messageY = centerY - 15;
                MessageScreen message;
                (message = new MessageScreen("\u6ca1\u6709\u5efa\u7b51\u7269", messageY)).hidesParent = false;
                navigateTo(message, true);
                return;
            }
            case -4:
                // At the last slot, or at slot 0 for key -3, the key falls through to break and
                // the slot does not change.
                if (slot < city.getMaxSlots() - 1) {
                    slot++;
                    return;
                }
                break;
            case -3:
                if (slot > 0) {
                    slot--;
                    return;
                }
                break;
            // Key 42 opens help text loaded from resource "hmh4", scrolled to the top.
            case 42: {
                HelpScreen help;
                (help = new HelpScreen(height)).loadText("hmh4");
                help.scrollTo(0);
                navigateTo(help, true);
                return;
            }
            default:
                break;
        }
    }
}
