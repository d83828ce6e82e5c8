/*
 * Runs the title, main menu and story text screens, switching on phase. From the blinking title
 * (2), any key opens the menu (3), whose items continue a saved game, start a new one, or open
 * help, settings, duel, support or exit. A new game pages through the opening text (4) and then
 * shows chapter dialogs (6), whose answers return through onEnterById before startGame. Pages
 * advance either by the 15-frame pageTimer in onDraw or by keys in canHandle, and both go through
 * loadNextText and the shared groupIndex and pageIndex. Id 91001 runs the ending text (5) the same
 * way and then returns to the menu, and onDraw paints nothing until load has set ready.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class IntroScene extends ItemMenu {
    private MainMIDlet midlet;
    private int phase; // 2 title, 3 main menu, 4 opening text, 5 ending text, 6 chapter text
    private int tick;
    private boolean ready;
    private Image backgroundImage;
    private Image titleImage;
    private Image startImage;
    private Image itemImage;
    private Image panelImage;
    /**
     * Top of the title layout, computed in load. The title is drawn 10 px above it and the start
     * prompt below it.
     */
    private int titleY;
    private Image sceneImage;
    private TextBox textBox;
    private int groupIndex; // index of the current opening/ending text file group
    private int pageIndex;
    private int pageTimer; // frames left before the next text page
    /**
     * Number of the last chapter page shown. showChapter increments it before building the path,
     * so the first page read is new_1.
     */
    private int chapter;
    /**
     * Set while a dialog covers the menu in phase 3, so onDraw paints only the background.
     */
    private boolean menuHidden;

    public IntroScene(MainMIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Every entry restarts at the title phase and requests track 0 with force and allowSame, so it
     * replaces whatever played last.
     */
    public final void onEnter() {
        PlayerProfile.instance.load();
        CommonImages.loadImages();
        load();
        phase = 2;
        MusicPlayer.instance.requestTrack(0, true, true);
    }

    public final void load() {
        // The ready flag makes repeated calls cheap. unload clears it, so the next call rebuilds
        // the images, text box and menu.
        if (ready)
            return;
        // The text box is 20 px narrower and shorter than the screen and is painted at x 10 in
        // onDraw, which leaves a 10 px margin on each side.
        textBox = new TextBox(width - 20, height - 20,
                GameCanvas.graphics.getFont(), false);
        textBox.setColor(255, 255, 219);
        backgroundImage = MainMIDlet.loadImage(66);
        titleImage = MainMIDlet.loadImage(74);
        startImage = MainMIDlet.loadImage(67);
        itemImage = MainMIDlet.loadImage(68);
        panelImage = MainMIDlet.loadImage(199);
        // Reselects the item that was current before clear, defaulting to id 1.
        int selectionId = 1;
        if (selected != null)
            selectionId = selected.id;
        clear();
        // Item 0 exists only when a save record exists. When present, it overrides the reselection
        // below, so the menu opens on it.
        if (hasSaveFile())
            addItem(null, 0, 0);
        addItem(null, 0, 1);
        addItem(null, 0, 2);
        addItem(null, 0, 3);
        addItem(null, 0, 4);
        addItem(null, 0, 5);
        addItem(null, 0, 6);
        selectById(selectionId);
        if (hasSaveFile())
            selectById(0);
        // Splits the height left after the title and 59 px into thirds. With height 208 and a 40
        // px title, titleY is (208 - 40 - 59) / 3 = 36.
        titleY = (height - titleImage.getHeight() - 59) / 3;
        MusicPlayer.instance.loadSceneTracks(1);
        ready = true;
    }

    public final void onResume() {
        // Restarts the music of the current phase after a pause. The chapter phase 6 requests
        // none.
        switch (phase) {
        case 2: // fall through
        case 3:
            MusicPlayer.instance.requestTrack(0, true, true);
            return;
        case 4:
            MusicPlayer.instance.requestTrack(1, true, true);
            return;
        case 5:
            MusicPlayer.instance.requestTrack(2, true, true);
            return;
        default:
            return;
        }
    }

    /**
     * Unlike load, this runs even when not ready. Dropping every image lets them be collected, and
     * clearing ready forces a full reload on the next load.
     */
    public final void unload() {
        backgroundImage = null;
        titleImage = null;
        startImage = null;
        itemImage = null;
        panelImage = null;
        sceneImage = null;
        textBox = null;
        clear();
        System.gc();
        ready = false;
    }

    /**
     * In phase 2 any key switches to the menu. In the text phases key 35 skips the rest of the
     * text and any other key shows the next page at once, and pageTimer is reset to 15 so the new
     * page stays a full 15 frames. Phases other than 1, 2, 4 and 5 reach the final true.
     */
    public final boolean canHandle(int key) {
        if (phase == 1)
            return false;
        if (phase == 2) {
            phase = 3;
            return false;
        }
        if (phase == 4) {
            if (key == 35) {
                beginStory();
            } else if (!loadNextText(1000, "open")) {
                beginStory();
            }
            pageTimer = 15;
            return false;
        }
        if (phase == 5) {
            if (key == 35) {
                showMainMenu();
            } else if (!loadNextText(2000, "end")) {
                showMainMenu();
            }
            pageTimer = 15;
            return false;
        }
        return true;
    }

    /**
     * 10000 means a new game from the menu, or tutorial on from the chapter screens, and 10001
     * means tutorial off. 20000 shows the next chapter page until chapter 9, then asks about the
     * tutorial. menuHidden is cleared at the end so the menu panel is drawn again after any dialog.
     */
    public final void onEnterById(int id) {
        switch (id) {
        case 10000:
            if (phase == 3) {
                startNewGame();
            } else if (phase == 6) {
                startGame(true);
            }
            break;
        case 10001:
            if (phase == 6)
                startGame(false);
            break;
        case 20000:
            if (chapter >= 9) {
                confirmTutorial();
            } else {
                showChapter();
            }
            break;
        case 20001:
            confirmTutorial();
            break;
        case 90000:
            // Sent without force, so it is dropped while a track counts as playing.
            MusicPlayer.instance.requestTrack(0, false, false);
            break;
        // Both ids reload the scene, because leaving for a game or the duel screen calls unload.
        // DuelScene.onBack navigates here with 93000.
        case 91000: // fall through
        case 93000:
            load();
            showMainMenu();
            break;
        case 91001:
            load();
            startEpilogue();
            break;
        }
        menuHidden = false;
    }

    public final void onItemAction(Event event, int action) {
        // Items act only in the menu phase.
        if (phase == 3)
            switch (action) {
            // New game: confirm overwriting an existing save first.
            case 1:
                if (hasSaveFile()) {
                    // menuHidden keeps the menu panel from drawing under the confirm dialog, which
                    // sits 30 px lower. onEnterById clears it again.
                    menuHidden = true;
                    Panel dialog;
                    (dialog = new ConfirmScreen("将删除游戏存档.要实行吗?")).hidesParent = false;
                    dialog.marginY += 30;
                    navigateTo(dialog, true);
                } else {
                    startNewGame();
                }
                break;
            case 2:
                HelpScreen help;
                (help = new HelpScreen(height)).showPage(1);
                navigateTo(help, true);
                break;
            case 3:
                openDuelOrInfo();
                break;
            case 4:
                openSettings();
                break;
            case 5:
                openSupport();
                break;
            // Exit MIDlet.
            case 6:
                // Music is stopped before the MIDlet destroys itself.
                MusicPlayer.instance.stopTrack();
                midlet.destroyApp(false);
                midlet.notifyDestroyed();
                break;
            // Only offered when a save file exists.
            case 0:
                // Continuing builds GameScene with both flags false, where startGame passes true.
                // This scene is unloaded after the navigation to free its images.
                navigateTo(new GameScene(midlet, false, false), false);
                unload();
                break;
            }
    }

    public final void onBack() {
        // Back in the menu returns to the blinking title. Other phases ignore it.
        if (phase == 3)
            phase = 2;
    }

    // Loads the next text page; when a file group runs out, moves on to the
    // next group and its scene image. Returns false when no text is left.
    private boolean loadNextText(int baseId, String prefix) {
        // Each pass moves to the next page and tries /text/<prefix><group><page>.txt. From group 0
        // page 0, the first call tries open01. If that file is absent, the call moves to group 1,
        // loads scene image 00005 and tries open11.
        do {
            pageIndex++;
            String path = new StringBuffer().append("/text/").append(prefix)
                    .append(groupIndex).append(pageIndex).append(".txt")
                    .toString();
            if (Assets.instance.hasResource(path)) {
                textBox.clear();
                textBox.loadFromResource(path);
                return true;
            }
            // Group 0 may be empty, so it always advances. In a later group, a missing later page
            // moves on to the next group, but a missing first page ends the text.
            if (groupIndex == 0 || pageIndex != 1) {
                groupIndex++;
                pageIndex = 0;
                int sceneIndex = 0;
                // Maps baseId plus group to a scene image. Ids not listed keep sceneIndex 0, the
                // same image as 2001. The file name adds 1, so sceneIndex 4 loads
                // /img/scene/00005.png.
                switch (baseId + groupIndex) {
                case 1001:
                    sceneIndex = 4;
                    break;
                case 1002:
                    sceneIndex = 3;
                    break;
                case 1003:
                    sceneIndex = 2;
                    break;
                case 1004:
                    sceneIndex = 1;
                    break;
                case 2001:
                    sceneIndex = 0;
                    break;
                case 2002:
                    sceneIndex = 8;
                    break;
                case 2003:
                    sceneIndex = 7;
                    break;
                case 2004:
                    sceneIndex = 6;
                    break;
                case 2005:
                    sceneIndex = 5;
                    break;
                }
                // The image is replaced even when this group turns out empty and the method
                // returns false.
                sceneImage = Assets.loadImage(new StringBuffer().append(
                        "/img/scene/0000").append(sceneIndex + 1).append(
                        ".png").toString());

            } else {
                return false;
            }
        } while (true);

    }

    private void drawBackground() {
        // Anchor 20 is the MIDP TOP | LEFT. The title is centred horizontally, 10 px above titleY.
        GameCanvas.graphics.drawImage(backgroundImage, 0, 0, 20);
        GameCanvas.graphics.drawImage(titleImage,
                (width - titleImage.getWidth()) / 2, titleY - 10, 20);
    }

    public final void onDraw() {
        if (!ready)
            return;

        // tick counts painted frames and drives the blinking below.
        tick++;
        switch (phase) {
        case 2:
            drawBackground();
            // Shows the start prompt for 10 of every 20 frames, centred for its 73 px width. With
            // titleY 36 and a 40 px title it sits at y 36 * 2 + 40 + 45 = 157.
            if (tick % 20 < 10) {
                int drawY = titleY * 2 + titleImage.getHeight() + 45;
                GameCanvas.graphics.drawImage(startImage,
                        (width - 73) / 2, drawY, 20);
            }
            return;
        case 3:
            drawBackground();
            if (menuHidden)
                return;
            int dlgWidth = panelImage.getWidth();
            int dlgHeight = panelImage.getHeight();
            // Shift binds after subtraction, so this is (height - dlgHeight) / 2, which centres
            // the panel.
            int dlgY = height - dlgHeight >> 1;
            int dlgX = width - dlgWidth >> 1;
            GameCanvas.graphics.setClip(dlgX, dlgY, dlgWidth, dlgHeight);
            GameCanvas.drawImageClipped(GameCanvas.graphics, dlgX, dlgY,
                    panelImage, 0, 0, dlgWidth, dlgHeight);

            // Centres count rows of 14 px inside the panel. A 100 px panel with 7 items starts
            // them (100 + 6 - 98) >> 1 = 4 px below its top.
            dlgY += (dlgHeight + 6 - 14 * count >> 1);
            int itemX = width - 47 >> 1;
            for (Event item = head; item != null; item = item.next) {
                int offset = 0;
                // Each item id owns two 47 px frames in itemImage, plain then selected, so the
                // selected frame of an item starts at id * 94 + 47. The selected row also gets an
                // underline that blinks 5 of every 10 frames, 2 px above the next row.
                if (item == selected) {
                    offset = 47;
                    if (tick % 10 < 5) {
                        GameCanvas.graphics.setColor(14323721);
                        GameCanvas.graphics.drawLine(itemX - 2, dlgY + 14 - 2,
                                itemX + 47 + 1, dlgY + 14 - 2);
                    }
                }
                GameCanvas.drawImageClipped(GameCanvas.graphics, itemX, dlgY,
                        itemImage, item.id * 47 * 2 + offset, 0, 47, 11);
                dlgY += 14;
            }
            return;
        case 4: // fall through
        case 5:
            // The opening and the ending share this code and differ only in base id, file prefix,
            // and what runs when the text runs out.
            int baseId = 1000;
            String prefix = "open";
            if (phase == 5) {
                baseId = 2000;
                prefix = "end";
            }
            // Ending groups 2 and 3 advance on every frame.
            if (phase == 5 && groupIndex >= 2 && groupIndex <= 3
                    && pageTimer > 1) {
                pageTimer = 1;
            }
            // Each page stays 15 frames. When loadNextText finds no more text, this frame ends
            // without painting after handing over to the chapter screens or the menu.
            if (--pageTimer <= 0) {
                if (!loadNextText(baseId, prefix)) {
                    if (phase == 4) {
                        beginStory();
                    } else if (phase == 5) {
                        showMainMenu();
                    }
                    return;
                }
                pageTimer = 15;
            }
            GameCanvas.graphics.setColor(0, 0, 0);
            GameCanvas.graphics.fillRect(0, 0, width, height);
            // Frame lines, scene and text are drawn only after a group change has loaded a scene
            // image.
            if (sceneImage != null) {
                GameCanvas.graphics.setColor(16777179);
                GameCanvas.graphics.fillRect(0, 17, width, 1);
                GameCanvas.graphics.fillRect(0, 75, width, 1);
                GameCanvas.graphics.drawImage(sceneImage,
                        (width - sceneImage.getWidth()) / 2, 23, 20);
                textBox.paint(GameCanvas.graphics, 10, 85);
            }

            // Badge in the bottom-right corner, 3 px from the right edge.
            GameCanvas.drawImageClipped(GameCanvas.graphics, width - 38, height - 16,
                    CommonImages.badgeImage, 95, 0, 35, 13);
            return;
        case 6:
            // In the chapter phase, onDraw only clears the screen to black.
            GameCanvas.graphics.setColor(0, 0, 0);
            GameCanvas.graphics.fillRect(0, 0, width, height);
            break;
        }

    }

    /**
     * Resets the text cursor to group 0 page 0 and loads the first page at once, so phase 4 opens
     * with text already shown.
     */
    private void startNewGame() {
        phase = 4;
        groupIndex = 0;
        pageIndex = 0;
        pageTimer = 15;
        loadNextText(1000, "open");
        MusicPlayer.instance.stopTrack();
        MusicPlayer.instance.requestTrack(1, true, true);
    }

    private void beginStory() {
        phase = 6;
        // Reset to 0 so showChapter opens new_1.
        chapter = 0;
        showChapter();
    }

    private void showChapter() {
        chapter++;
        String path = new StringBuffer().append("/text/new_").append(chapter)
                .append(".txt").toString();
        // Each chapter page is a dialog over this scene. onEnterById calls this method again for
        // id 20000 until chapter reaches 9.
        PortraitDialog dialog = new PortraitDialog();
        dialog.loadPortrait(path);
        dialog.hidesParent = false;
        navigateTo(dialog, true);
    }

    private void confirmTutorial() {
        // onEnterById maps ids 10000 and 10001 in phase 6 to startGame with the tutorial on or
        // off.
        ConfirmScreen confirm;
        (confirm = new ConfirmScreen("要进入教学模式吗?")).hidesParent = false;
        navigateTo(confirm, true);
    }

    private void startGame(boolean tutorialOn) {
        // The new GameScene replaces this scene, which is then unloaded, so coming back needs load
        // again.
        navigateTo(new GameScene(midlet, true, tutorialOn), false);
        unload();
    }

    private void startEpilogue() {
        // Same setup as startNewGame, using the end files and track 2.
        phase = 5;
        groupIndex = 0;
        pageIndex = 0;
        pageTimer = 15;
        loadNextText(2000, "end");
        MusicPlayer.instance.stopTrack();
        MusicPlayer.instance.requestTrack(2, true, true);
    }

    private void showMainMenu() {
        phase = 3;
        // Forces track 0 to restart after the opening or ending music.
        MusicPlayer.instance.stopTrack();
        MusicPlayer.instance.requestTrack(0, true, true);
    }

    private void openDuelOrInfo() {
        // The duel screen opens only when duelUnlocked is set. Otherwise the duelinfo help text is
        // shown.
        if (!PlayerProfile.instance.duelUnlocked) {
            HelpScreen help;
            (help = new HelpScreen(height)).loadText("duelinfo");
            navigateTo(help, true);
            return;
        } else {
            // The duel screen replaces this scene, which is unloaded. DuelScene comes back through
            // id 93000.
            navigateTo(new DuelScene(midlet), true);
            unload();
        }
    }

    private void openSupport() {
        HelpScreen help;
        (help = new HelpScreen(height)).loadText("support");
        navigateTo(help, true);
    }

    private void openSettings() {
        // Uses the same pattern as the new-game confirmation: the menu is hidden and the dialog
        // sits 30 px lower.
        menuHidden = true;
        Panel dialog;
        (dialog = new PauseMenu(1)).hidesParent = false;
        dialog.marginY += 30;
        navigateTo(dialog, true);
    }

    private boolean hasSaveFile() {
        DataInputStream stream;
        // A save counts as present when the savefile record opens. The stream is closed at once,
        // since only its existence matters.
        if ((stream = Assets.instance.openRecord("savefile")) != null) {
            Assets.instance.close(stream);
            return true;
        }
        return false;
    }
}
