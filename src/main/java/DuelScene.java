import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * Duel setup screen. playerSide 0 or 1 picks which of the two duel cities the player controls, and
 * the menu always offers the switch to the other side.
 */
public final class DuelScene extends ItemMenu {
    public MainMIDlet midlet;
    private boolean loaded;
    private Stats stats;
    private int playerSide;
    private Image sprites;
    private Image leftUnitImage;
    private Image rightUnitImage;
    private int leftCityId;
    private int rightCityId;

    // Picks one of the 12 entries from /data/duelmap.dat at random and stores
    // the left/right city ids used for the duel. The file is two ints per
    // entry (left, right).
    public final void loadDuelMap() {
        DataInputStream stream;
        // When the file is missing, leftCityId and rightCityId keep their previous values, which
        // start at 0.
        if ((stream = Assets.instance.openResource("/data/duelmap.dat")) != null) {
            try {
                int[] leftIds = new int[12];
                int[] rightIds = new int[12];
                // Both ids are assigned only after all 24 ints are read, so a short file leaves
                // the previous pair in place.
                for (int i = 0; i < leftIds.length; i++) {
                    leftIds[i] = stream.readInt();
                    rightIds[i] = stream.readInt();
                }
                int index = MainMIDlet.randomPositive(new Random())
                        % leftIds.length;
                leftCityId = leftIds[index];
                rightCityId = rightIds[index];
            } catch (IOException e) {
            }
            // Also runs after a read failure, because the IOException is swallowed above.
            Assets.instance.close(stream);
        }
    }

    public DuelScene(MainMIDlet midlet) {
        this.midlet = midlet;
        this.playerSide = 0;
    }

    /**
     * The loaded flag keeps repeated entries from reloading images or restarting music. The
     * players of the previous scene are released before the scene 1 set is loaded.
     */
    public final void load() {
        if (!loaded) {
            sprites = MainMIDlet.loadImage(60);
            leftUnitImage = Assets.loadImage("/img/unitMis/10911.png");
            rightUnitImage = Assets.loadImage("/img/unitMis/1239.png");
            MusicPlayer.instance.releaseAll();
            MusicPlayer.instance.loadSceneTracks(1);
            buildMenu();
            loaded = true;
        }
    }

    /**
     * Dropping the image references before System.gc lets the images be collected while the battle
     * runs.
     */
    public final void unload() {
        if (loaded) {
            sprites = null;
            leftUnitImage = null;
            rightUnitImage = null;
            clear();
            System.gc();
            loaded = false;
        }
    }

    public final void onEnter() {
        // A fresh Stats on each entry, so values set by an earlier battle never carry over.
        stats = new Stats();
        stats.reset();
        load();
    }

    /**
     * Rebuilds the menu and reselects the previous item by id, defaulting to 1. playerSide 0 shows
     * item 1 and playerSide 1 shows item 0, and onItemAction maps each of them to the other side.
     */
    public final void buildMenu() {
        int selectedId = 1;
        if (selected != null)
            selectedId = selected.id;
        clear();
        if (playerSide == 0)
            addItem(null, 0, 1);
        else
            addItem(null, 0, 0);
        addItem(null, 0, 2);
        addItem(null, 0, 4);
        addItem(null, 0, 5);
        selectById(selectedId);
    }

    public final void onExit() {
        City.clearAll();
        stats = null;
    }

    public final void onEnterById(int id) {
        switch (id) {
            // 10000 also resets the profile, then shares the reload and background fill with the
            // other return ids.
            case 10000:
                PlayerProfile.instance.reset();
                // fall through
            case 10001:
            case 60000:
            case 92000:
                load();
                GameCanvas.graphics.setColor(219, 219, 170);
                GameCanvas.graphics.fillRect(0, 0, width, height);
                return;
            case 19001:
                return;
            case 90001:
            case 92001:
                navigateToId(93000, true);
                return;
        }
    }

    public final void onDraw() {
        if (!loaded)
            return;

        GameCanvas.graphics.setColor(7171413);
        GameCanvas.graphics.fillRect(0, 0, width, height - 2);
        GameCanvas.graphics.setColor(14408618);
        GameCanvas.graphics.fillRect(1, 1, width - 2, height - 4);
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.fillRect(3, 3, width - 6, height - 8);

        GameCanvas.graphics.setColor(7171413);
        GameCanvas.graphics.fillRect(20, 15, 40, 56);
        GameCanvas.graphics.fillRect(80, 15, 76, 136);
        GameCanvas.graphics.setColor(14408618);
        GameCanvas.graphics.fillRect(21, 16, 38, 54);
        GameCanvas.graphics.fillRect(81, 16, 74, 134);
        GameCanvas.graphics.setColor(7162197);
        GameCanvas.graphics.fillRect(23, 18, 34, 50);
        GameCanvas.graphics.fillRect(83, 18, 70, 130);
        GameCanvas.graphics.setColor(14408618);
        GameCanvas.graphics.fillRect(21, 55, 37, 2);

        GameCanvas.graphics.setColor(11889920);
        GameCanvas.graphics.fillRect(20, 80, 40, 71);
        GameCanvas.graphics.setColor(16767829);
        GameCanvas.graphics.fillRect(21, 81, 38, 70);
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.fillRect(23, 83, 34, 66);

        // Centers a 126 pixel panel: a 176 pixel wide screen gives 25.
        int panelX = (width - 126) / 2;
        int columnX = panelX + 2;
        if (playerSide == 0)
            GameCanvas.drawImageClipped(GameCanvas.graphics, columnX, 24,
                    leftUnitImage, 0, 0, 26, 27);
        else
            GameCanvas.drawImageClipped(GameCanvas.graphics, columnX, 23,
                    rightUnitImage, 0, 0, 28, 28);

        // Rating.
        NumberRenderer.instance.drawNumber(GameCanvas.graphics, panelX + 14, 59,
                3, PlayerProfile.instance.rating);

        // columnX is now panelX + 90, the column for the win, loss and draw counts.
        columnX += 88;
        GameCanvas.graphics.setColor(16767829);
        GameCanvas.drawImageClipped(GameCanvas.graphics, columnX - 10, 20,
                sprites, 50, 0, 25, 11);
        GameCanvas.drawImageClipped(GameCanvas.graphics, columnX - 10, 63,
                sprites, 0, 0, 25, 11);
        GameCanvas.drawImageClipped(GameCanvas.graphics, columnX - 10, 106,
                sprites, 300, 0, 25, 11);

        // Three icons per group at 43 * group - 8 plus 0, 9 and 18. For group 1 that is 35, 44 and
        // 53, one pixel below the numbers drawn at 34, 43 and 52.
        int group = 1;
        while (group < 4) {
            GameCanvas.drawImageClipped(GameCanvas.graphics, columnX - 15,
                    group * 43 - 8, sprites, 325, 0, 6, 11);
            GameCanvas.drawImageClipped(GameCanvas.graphics, columnX - 15,
                    group * 43 + 9 - 8, sprites, 331, 0, 6, 11);
            GameCanvas.drawImageClipped(GameCanvas.graphics, columnX - 15, group
                    * 43 + 18 - 8, sprites, 337, 0, 6, 11);
            group++;
        }

        // The top group shows pairwise sums, and the two lower groups show the six values singly.
        NumberRenderer.instance.drawNumber(GameCanvas.graphics, columnX, 34, 1,
                PlayerProfile.instance.leftWins + PlayerProfile.instance.rightWins);
        NumberRenderer.instance.drawNumber(GameCanvas.graphics, columnX, 43, 1,
                PlayerProfile.instance.leftLosses + PlayerProfile.instance.rightLosses);
        NumberRenderer.instance.drawNumber(GameCanvas.graphics, columnX, 52, 1,
                PlayerProfile.instance.leftDraws + PlayerProfile.instance.rightDraws);
        NumberRenderer.instance.drawNumber(GameCanvas.graphics, columnX, 77, 1,
                PlayerProfile.instance.leftWins);
        NumberRenderer.instance.drawNumber(GameCanvas.graphics, columnX, 86, 1,
                PlayerProfile.instance.leftLosses);
        NumberRenderer.instance.drawNumber(GameCanvas.graphics, columnX, 95, 1,
                PlayerProfile.instance.leftDraws);
        NumberRenderer.instance.drawNumber(GameCanvas.graphics, columnX, 120, 1,
                PlayerProfile.instance.rightWins);
        NumberRenderer.instance.drawNumber(GameCanvas.graphics, columnX, 129, 1,
                PlayerProfile.instance.rightLosses);
        NumberRenderer.instance.drawNumber(GameCanvas.graphics, columnX, 138, 1,
                PlayerProfile.instance.rightDraws);

        // Items are 13 pixels apart. Each id owns a 50 pixel slice of the sprite strip, with the
        // normal frame first and the 25 pixel highlighted frame after it.
        int rowY = 87;
        for (Event item = head; item != null; item = item.next) {
            int offset = 0;
            if (item == selected)
                offset += 25;
            GameCanvas.drawImageClipped(GameCanvas.graphics, panelX + 2,
                    rowY - 2, sprites, item.id * 50 + offset, 0, 25, 11);
            rowY += 13;
        }
    }

    // Sets up both cities of a random duel map pair, scales the opponent
    // city's settings by the rating and starts the battle.
    public final void startBattle() {
        stats.goldInHand = 900;
        stats.goldCap = 99999;
        loadDuelMap();
        City.clearAll();
        City.loadCity(leftCityId);
        City.loadCity(rightCityId);
        // Cities are indexed by city id, so loadDuelMap and both loadCity calls must run first.
        City leftCity = City.cities[leftCityId];
        City rightCity = City.cities[rightCityId];
        // Side 0 plays the left city, so the rating sets up the right one, the opponent's.
        City opponentCity = playerSide == 0 ? rightCity : leftCity;
        leftCity.level = 1;
        leftCity.wallHp = leftCity.getMaxWallHp();
        leftCity.buildingFlags = 31;
        rightCity.level = 1;
        rightCity.wallHp = rightCity.getMaxWallHp();
        rightCity.enemyBuildingFlags = 8323072;
        // Scaled around rating 1000 with integer division. At rating 1000 this gives enemyStartGold
        // 900, productionDelay 35, shotDelay 30 and aimSpread 30; at rating 1200 it gives 1000, 27,
        // 25 and 25.
        opponentCity.enemyStartGold = 900 + (PlayerProfile.instance.rating - 1000) / 2;
        opponentCity.productionDelay = 35 - (PlayerProfile.instance.rating - 1000) / 25;
        // productionDelay and shotDelay are floored at 0 and aimSpread at 1. productionDelay
        // reaches 0 from rating 1875 on.
        if (opponentCity.productionDelay < 0)
            opponentCity.productionDelay = 0;
        opponentCity.shotDelay = 30 - (PlayerProfile.instance.rating - 1000) / 35;
        if (opponentCity.shotDelay < 0)
            opponentCity.shotDelay = 0;
        opponentCity.aimSpread = 30 - (PlayerProfile.instance.rating - 1000) / 40;
        if (opponentCity.aimSpread <= 0)
            opponentCity.aimSpread = 1;
        GameMain game;
        (game = new GameMain(midlet, true, playerSide, leftCityId, rightCityId, 2, false)).treasury = stats;
        navigateTo(game, true);
        // Unloaded only after the game has been navigated to.
        unload();
    }

    public final void onItemAction(Event event, int action) {
        switch (action) {
            case 0:
                playerSide = 0;
                buildMenu();
                break;
            case 1:
                playerSide = 1;
                buildMenu();
                break;
            case 4:
                ConfirmScreen confirm;
                (confirm = new ConfirmScreen("无限模式信息与排名信息要进行初期化吗?")).hidesParent = false;
                navigateTo(confirm, true);
                break;
            case 5:
                navigateToId(93000, true);
                break;
            case 2:
                startBattle();
                break;
        }
    }

    public final void onBack() {
        // Back leaves through id 93000, the same target as item 5.
        navigateToId(93000, true);
    }
}
