/*
 * Builds a horizontal row of icon buttons for the pause overlay and acts on the one chosen. The
 * constructor adds items according to the mode, and onDraw lays them out centered with the
 * selected item's label above. onItemAction dispatches on the item id; sound and speed changes are
 * written straight to MainMIDlet and saved with saveSettings. onEnterById handles three incoming
 * ids.
 */
import javax.microedition.lcdui.Image;

// Pause overlay shown during gameplay.
// The menu options depend on the mode passed to the constructor.
// Options include: surrender (mode 3), help, sound toggle, game speed (mode 1),
// continue and quit.
public final class PauseMenu extends ItemMenu {
    private Image speedImage;
    private int mode;
    public int frameCounter;

    /**
     * The order of addItem is the order on screen, left to right. Each item id is also its icon
     * column in onDraw (id * 20). Mode 1 shows only sound, speed and continue.
     */
    public PauseMenu(int menuMode) {
        this.mode = menuMode;

        // Mode 3 yields five items, and every other mode except 1 yields four: help, sound,
        // continue and quit.
        if (menuMode == 3) {
            addItem("投降", 0, 0);
        }
        if (menuMode != 1) {
            addItem("帮助", 0, 1);
        }

        addItem("声音", 0, 2);
        if (menuMode == 1) {
            addItem("速度", 0, 6);
            // speedImage is loaded only in mode 1, which is also the only mode that has the id 6
            // item onDraw draws it for.
            speedImage = MainMIDlet.loadImage(147);
        }

        addItem("继续游戏", 0, 4);
        if (menuMode != 1) {
            addItem("退出游戏", 0, 5);
        }
    }

    public final void onSelectionChanged(Event event) {
        frameCounter = 0;
    }

    public final void onEnterById(int id) {
        switch (id) {
            case 10000:
                navigateToId(90002, true);
                break;
            case 10001:
                // Brings back the menu that action 0 hid when it opened the surrender confirm.
                visible = true;
                break;
            case 60000:
                if (mode == 3) {
                    // In mode 3 the parent must be a GameMain or this cast throws; 127 sets the
                    // seven low bits of hudMask.
                    GameMain gameMain = (GameMain) parent;
                    gameMain.gameScreen.hudMask = 127;
                }
                break;
        }
    }

    public final void onItemAction(Event event, int actionId) {
        switch (actionId) {
            case 0:
                // 投降
                ConfirmScreen confirmDialog = new ConfirmScreen("要投降吗?");
                confirmDialog.hidesParent = false;
                navigateTo(confirmDialog, true);
                visible = false;
                return;
            case 1:
                HelpScreen helpScreen = new HelpScreen(height);
                helpScreen.showPage(1);
                navigateTo(helpScreen, true);
                return;
            case 2:
                // 声音
                MainMIDlet.soundEnabled = !MainMIDlet.soundEnabled;
                MainMIDlet.saveSettings();
                // Muting stops the current track at once; turning sound back on starts nothing
                // here.
                if (!MainMIDlet.soundEnabled) {
                    MusicPlayer.instance.stopTrack();
                }
                break;
            case 4:
                // 继续游戏
                navigateToId(90000, true);
                break;
            case 5:
                // 退出游戏
                navigateToId(90001, false);
                return;
            case 6:
                // 速度
                MainMIDlet.gameSpeed--;
                if (MainMIDlet.gameSpeed < 0) {
                    MainMIDlet.gameSpeed = 2;
                }
                MainMIDlet.saveSettings();
                GameCanvas.gameSpeed = MainMIDlet.gameSpeed + 3;
                break;
        }
    }

    public final void onBack() {
        // Back acts the same as continue.
        navigateToId(90000, true);
    }

    public final void onDraw() {
        frameCounter++;
        int itemWidth = CommonImages.buttonImage.getWidth();
        int itemHeight = CommonImages.buttonImage.getHeight();
        // The row is centered: with a width of 176 and four 24 px buttons, startX is marginX + 40.
        int startX = marginX + (width - count * itemWidth) / 2;
        int startY = marginY + (height - itemHeight) / 2 - 2;
        if (selected != null) {
            Painter.setTheme(2);
            // The selected item's label sits one padded text line plus 2 px above the row.
            Painter.drawCenteredText(selected.label, centerX,
                    startY - Painter.paddedSize(GameCanvas.graphics.getFont().getHeight()) - 2, 3, GameCanvas.graphics);
        }
        for (Event item = head; item != null; item = item.next) {
            GameCanvas.graphics.drawImage(CommonImages.buttonImage, startX, startY, 20);
            if (item.id == 6) {
                // The speed icon column follows gameSpeed, so the button shows the current
                // setting.
                GameCanvas.drawImageClipped(GameCanvas.graphics, startX, startY, speedImage, MainMIDlet.gameSpeed * 20, 0, 20, 26);
            } else {
                GameCanvas.drawImageClipped(GameCanvas.graphics, startX, startY, CommonImages.iconImage, item.id * 20, 0, 20, 26);
            }
            if (item.id == 2 && !MainMIDlet.soundEnabled) {
                GameCanvas.graphics.drawImage(CommonImages.mutedImage, startX + 1, startY + 4, 20);
            }
            // The highlight blinks 2 frames on, 2 off. onSelectionChanged resets frameCounter so the
            // new choice shows lit at once.
            if (item == selected && frameCounter % 4 <= 1) {
                GameCanvas.graphics.drawImage(CommonImages.highlightImage, startX, startY, 20);
            }
            startX += itemWidth;
        }
    }
}
