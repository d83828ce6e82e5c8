/**
 * The city build/attack menu panel.
 */
public final class CityScreen extends ItemMenu {
    /**
     * Scene that supplies the selected and source city ids, the pending-defense flag, the
     * treasury, the action icon sheet and the lock icon.
     */
    public GameScene game;
    /**
     * Action id held back while its first-time help screen is open, or -1 for none; onItemAction
     * sets it and onEnterById replays and clears it.
     */
    public int pendingAction;
    /**
     * Counts drawButtons calls to drive the highlight blink. onSelectionChanged resets it to 0, so
     * the highlight shows on draws 1, 4, 5, 8 and 9 after a change.
     */
    public int frame;

    public CityScreen(GameScene gameScene) {
        game = gameScene;
        pendingAction = -1;
    }

    /**
     * Rebuilds the item list from game state. The second addItem argument is the flags, where 1
     * marks a locked item, and the third is the action id. Ids 0 to 4 are always added in one of
     * the two branches, and id 5 is always added last.
     */
    public void refreshMenu() {
        // An id of 0 counts as no earlier selection, so a selected item 0 is not restored after
        // the rebuild.
        int previousId = (selected != null) ? selected.id : 0;
        clear();
        City city = City.cities[game.selCity];
        // When the selected city is the source city and a defense is pending, only id 6 is
        // unlocked and the other city actions are added locked.
        if ((game.fromCity == game.selCity) && (game.pendingDefense != 0)) {
            addItem("\u5b88\u57ce", 0, 6);
            if (city.upgrading) {
                addItem("\u53d6\u6d88\u6269\u5f20", 1, 2);
            } else {
                addItem("\u6269\u5f20", 1, 1);
            }
            addItem("\u5efa\u8bbe", 1, 3);
            addItem("\u62c6\u9664", 1, 4);
        } else {
            // Action 0 is enabled only with no pending event and at least one of the four
            // attackNeighbors holding a city whose owner is nonzero (not the player). An entry of
            // -1 means no neighbor.
            boolean hasEnemyNeighbor = false;
            if (game.pendingDefense == 0) {
                int i = 0;
                while (true) {
                    if (i < 4) {
                        int neighborId = city.attackNeighbors[i];
                        if ((neighborId != -1) && (City.cities[neighborId].owner != 0)) {
                            hasEnemyNeighbor = true;
                            break;
                        }
                        i++;
                    } else {
                        break;
                    }
                }
            }
            if (hasEnemyNeighbor) {
                addItem("\u653b\u57ce", 0, 0);
            } else {
                addItem("\u653b\u57ce", 1, 0);
            }
            // Expansion stays open only below level 3. While an upgrade runs, id 2 takes the place
            // of id 1, so the player can cancel but not start another.
            if (city.level < 3) {
                if (city.upgrading) {
                    addItem("\u53d6\u6d88\u6269\u5f20", 0, 2);
                } else {
                    addItem("\u6269\u5f20", 0, 1);
                }
            } else {
                addItem("\u6269\u5f20", 1, 1);
            }
            if (!city.isFull()) {
                addItem("\u5efa\u8bbe", 0, 3);
            } else {
                addItem("\u5efa\u8bbe", 1, 3);
            }
            if (!city.isEmpty()) {
                addItem("\u62c6\u9664", 0, 4);
            } else {
                addItem("\u62c6\u9664", 1, 4);
            }
        }
        // The item with id 5 is locked while a defense is pending, so that event has to be handled
        // first.
        if (game.pendingDefense != 0) {
            addItem("\u56de\u5408\u7ed3\u675f", 1, 5);
        } else {
            addItem("\u56de\u5408\u7ed3\u675f", 0, 5);
        }
        if (previousId != 0) {
            selectById(previousId);
        }
    }

    public void drawButtons() {
        frame++;
        int btnW = CommonImages.buttonImage.getWidth();
        int btnH = CommonImages.buttonImage.getHeight();
        // Buttons sit side by side, centred as a row. For example, width 176, six items and 24 px
        // buttons give a start x of (176 - 144) / 2 = 16.
        int x = (width - count * btnW) / 2;
        int y = (height - btnH) / 2 - 2;
        if (selected != null) {
            Painter.setTheme(2);
            // The selected item's label is drawn centred above the row, one padded font height
            // plus 2 px higher.
            Painter.drawCenteredText(selected.label, centerX, y - Painter.paddedSize((GameCanvas.graphics.getFont()).getHeight()) - 2, 3, GameCanvas.graphics);
        }
        Event entry = head;
        while (entry != null) {
            GameCanvas.graphics.drawImage(CommonImages.buttonImage, x, y, 20);
            // The icon cell for an item is 20x26 px at x = id * 20 in the action icon sheet.
            GameCanvas.drawImageClipped(GameCanvas.graphics, x, y, game.actionIcons, entry.id * 20, 0, 20, 26);
            // A set bit 1 in the flags draws the lock overlay, and onItemAction ignores the press.
            if ((entry.flags & 1) != 0) {
                GameCanvas.graphics.drawImage(game.buttonLockIcon, x + 1, y + 1, 20);
            }
            if (active && (entry == selected) && (frame % 4 <= 1)) {
                GameCanvas.graphics.drawImage(CommonImages.highlightImage, x, y, 20);
            }
            x += btnW;
            entry = entry.next;
        }
    }

    public void onSelectionChanged(Event entry) {
        frame = 0;
    }

    /**
     * Runs only for unlocked entries. The first press of each action shows its help, and later
     * presses open the action's own screen or event.
     */
    public void onItemAction(Event entry, int actionId) {
        if ((entry.flags & 1) != 0) {
            return;
        }
        Stats stats = game.treasury;
        // Each bit in treasury.helpShownMask marks an action whose help was already shown. The
        // first use opens help, and onEnterById replays the action afterwards.
        int mask = 1 << actionId;
        if ((stats.helpShownMask & mask) == 0) {
            onItemSecondaryAction(entry, actionId);
            stats.helpShownMask |= mask;
            pendingAction = actionId;
            // The menu is hidden while help is open. onEnterById makes it visible again, or
            // replays the action, when the menu is entered again.
            visible = false;
            return;
        }
        switch (actionId) {
            case 0: {
                // Below 200 a message is shown instead of starting target selection.
                if (game.treasury.goldInHand < 200) {
                    MessageScreen msg = new MessageScreen("200G \u4ee5\u4e0a\u5fc5\u9700", centerY - 15);
                    msg.hidesParent = false;
                    navigateTo(msg, true);
                } else {
                    game.startTargetChoice();
                    // Goes to the same event as onBack once target selection has started.
                    navigateToId(0, true);
                }
                return;
            }
            case 1: {
                ItemMenu expand = new ExpandDialog(this, false);
                expand.hidesParent = false;
                expand.addItem(null, 0, 1000);
                expand.addItem(null, 0, 2000);
                navigateTo(expand, true);
                // Each sub-dialog is shown over this menu, since hidesParent is false. Clearing
                // visible hides the button row until onEnterById runs again.
                visible = false;
                return;
            }
            case 2: {
                ItemMenu cancel = new ExpandDialog(this, true);
                cancel.hidesParent = false;
                cancel.addItem(null, 0, 1000);
                cancel.addItem(null, 0, 2000);
                navigateTo(cancel, true);
                visible = false;
                return;
            }
            case 3: {
                ItemMenu build = new BuildPanel(this);
                build.hidesParent = false;
                // A set bit in unlockedBuildings enables the matching building option; a clear bit
                // locks it.
                int buildMask = game.treasury.unlockedBuildings;
                build.addItem("\u91cd\u5175\u8425", (buildMask & 1) != 0 ? 0 : 1, 0);
                build.addItem("\u9053\u89c2", (buildMask & 2) != 0 ? 0 : 1, 1);
                build.addItem("\u533b\u89c2", (buildMask & 4) != 0 ? 0 : 1, 2);
                build.addItem("\u94f8\u9020\u573a", (buildMask & 8) != 0 ? 0 : 1, 3);
                build.addItem("\u7cae\u4ed3", (buildMask & 16) != 0 ? 0 : 1, 4);
                navigateTo(build, true);
                visible = false;
                return;
            }
            case 4: {
                BuildSelector selector = new BuildSelector(this);
                selector.hidesParent = false;
                navigateTo(selector, true);
                visible = false;
                return;
            }
            case 5:
            case 6: {
                // Action 6 always asks for confirmation. Action 5 asks only when the gold in hand
                // exceeds the cap; otherwise it goes straight to event 70001.
                if ((actionId == 6) || (stats.goldInHand > stats.goldCap)) {
                    ConfirmScreen confirm = new ConfirmScreen(game.buildConfirmText());
                    confirm.hidesParent = false;
                    navigateTo(confirm, true);
                    visible = false;
                } else {
                    navigateToId(70001, true);
                }
                return;
            }
            default: {
                return;
            }
        }
    }

    public void onItemSecondaryAction(Event entry, int actionId) {
        HelpScreen help = new HelpScreen(height);
        // The help key is "hmh" followed by the action id, so action 3 loads "hmh3".
        help.loadText(new StringBuffer("hmh").append(actionId).toString());
        help.scrollTo(0);
        navigateTo(help, true);
    }

    public void onBack() {
        navigateToId(0, true);
    }

    /**
     * ConfirmScreen raises 10000 for Yes, and that is forwarded to event 70001. Any other id,
     * including its No value 10001 or a return from help, rebuilds the menu first.
     */
    public void onEnterById(int eventId) {
        switch (eventId) {
            default: {
                refreshMenu();
                if (pendingAction != -1) {
                    // The help bit for this action is now set in helpShownMask, so the call runs
                    // the real action on the restored selection. pendingAction is cleared only
                    // after that call.
                    onItemAction(selected, pendingAction);
                    pendingAction = -1;
                } else {
                    visible = true;
                }
                return;
            }
            case 10000: {
                navigateToId(70001, true);
                return;
            }
        }
    }

    /**
     * No setup is needed on entry, because items are built by refreshMenu.
     */
    public void onEnter() {
    }

    public void onDraw() {
        // The button row is the whole of this menu's drawing, and each call moves the blink frame
        // forward.
        drawButtons();
    }
}
