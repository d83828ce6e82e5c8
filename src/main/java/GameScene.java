/*
 * Runs the campaign map between battles: it holds the selected city, a camera over a prebuilt 280
 * by 144 map image and a treasury shared with every battle scene it starts, and turns key presses
 * into city menus, target choice and battles. Control moves through numbered events in
 * onEnterById. A finished battle arrives as 92000, which applies ownership and gold, then
 * showLoadingScreen reloads the images and the following 50000 settles income and builds, saves,
 * and runs advanceTurn, which may roll an enemy attack. Queued text keys in portraitKey and
 * dialogKey are shown one screen at a time as later events arrive. City.cities is the shared state
 * read and written throughout, and saveGame and loadGame must keep the same field order.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene extends Panel {

    /**
     * Per decoration, which of the three decoration images buildBaseMap draws; loadMapDeco fills
     * it with decoX and decoY at the same length.
     */
    private byte[] decoImageIndex;

    /**
     * Decoration positions in map image pixels, not screen pixels, because they are painted once
     * into mapImg.
     */
    private short[] decoX;

    private short[] decoY;

    /**
     * Frame index into the 17-pixel-wide element strip; decoElemX and decoElemY hold the matching
     * map image positions.
     */
    private byte[] decoElemFrame;

    private short[] decoElemX;

    private short[] decoElemY;

    public MainMIDlet midlet;

    /**
     * Only read in this class: 2 counts as a won battle (tech buff, victory text, capture) and 3
     * as a lost one.
     */
    public int battleResult;

    /**
     * Replaces treasury.goldInHand outright when 92000 arrives, rather than being added to it.
     */
    public int resultGold;

    public long battleSeconds;

    /**
     * Gates drawing and releaseImages; showLoadingScreen only pushes the progress screen while
     * this is false. Cleared by onEnter and releaseImages.
     */
    public boolean initialized;

    /**
     * fromCity is the owned side in both kinds of battle: the attacking city chosen in
     * startTargetChoice, or the owned target picked in advanceTurn, where toCity then holds the
     * attacker.
     */
    public int fromCity;

    public int toCity;

    /**
     * 0 for an attack chosen by the player, 1 for a defence, 2 after resetState; passed to
     * GameMain and checked at 92000 to decide which city changes owner.
     */
    public int selAction;

    /**
     * Must index a non-null city, because updateViewLayout and drawScene read City.cities[selCity]
     * without a check.
     */
    public int selCity;

    /**
     * 1 lets the cursor roam over moveTargets; 2 limits it to attack neighbours of fromCity while
     * a target is chosen.
     */
    public int selectStep;

    public boolean demoMode;

    /**
     * Raised when a demo battle ends; the next 20000 event with phase 1 queues the "fbe" text and
     * sets it back to 0.
     */
    private int phase;

    private boolean needsLoad;

    /**
     * Set at 92000 so the 50000 event after reloading runs settle and saveGame exactly once.
     */
    private boolean needsSettle;

    /**
     * Two generators: attackerRand picks the attacker and text variants, selectRand only makes the
     * defence roll.
     */
    private Random attackerRand;

    private Random selectRand;

    /**
     * The same object is handed to each GameMain created here, so gold spent or earned in battle
     * is seen back on the map.
     */
    public Stats treasury;

    /**
     * viewW, viewH, halfW, halfH and bottomBarH are set only by updateViewLayout; viewH plus
     * bottomBarH is 168 in both layouts.
     */
    public int viewW;
    
    public int viewH;
    
    public int halfW;
    
    public int halfH;
    
    public int bottomBarH;
    
    /**
     * Off-screen map of tiles and decorations; drawScene copies the viewW by viewH window at camX,
     * camY from it.
     */
    public Image mapImg;

    public int camX;
    
    public int camY;

    /**
     * Counts drawn frames; frameCounter % 4 / 2 gives 0, 0, 1, 1, so two-frame animations change
     * every second frame.
     */
    public int frameCounter;

    /**
     * Nonzero while an enemy attack is queued; openBattle then keeps toCity instead of taking the
     * cursor city.
     */
    public int pendingDefense;

    /**
     * Percent chance of a defence, stepping 5, 10, 17, 35, 80 on turns without one.
     */
    public int defenseChance;

    /**
     * Set to 11 by startAttack and cleared at 92000; while nonzero, a 20000 event with no text
     * left opens the battle.
     */
    public int pendingAttack;

    /**
     * Base of numbered text files; portraitPart counts which part was shown last, starting from 0.
     */
    public String portraitKey;

    public int portraitPart;

    public String dialogKey;

    /**
     * Tile rows read by buildBaseMap, nine rows of fourteen tile indices.
     */
    public MapData map;

    /**
     * The images from here to turnsIcon are drawn by drawScene and drawPlotPanel and all set to
     * null together by releaseImages.
     */
    public Image cursorSprite;

    public Image selMarker;

    public Image hudSprite;

    public Image cityIconL3;

    public Image cityIconL2;

    public Image cityIconL1;

    public Image cityLabelL3;

    public Image cityLabelL2;

    public Image cityLabelL1;

    public Image upgradeImageL2;

    public Image upgradeImageL1;

    public Image ownedOverlayL3;

    public Image ownedOverlayL2;

    public Image ownedOverlayL1;

    public Image ownerFlagL3;

    public Image ownerFlag;

    public Image slotIcon;

    public Image slotLockIcon;

    public Image buildingIconStrip;

    public Image notifyIcon;

    public Image constructionIcons;

    public Image upgradingSprite;

    public Image buttonLockIcon;

    public Image yesNoButtons;

    public Image cityNameStrip;

    public Image actionIcons;

    public Image costIcon;

    public Image refundIcon;

    public Image turnsIcon;

    /**
     * needsLoad is set only when no demo is requested, so a plain game loads its save on the first
     * 50000 event. allowDemo false turns demo off but leaves needsLoad as computed.
     */
    public GameScene(MainMIDlet midlet, boolean demo, boolean allowDemo) {
        super();
        this.midlet = midlet;
        this.demoMode = demo;
        this.needsLoad = !demo;
        if (!allowDemo) {
            this.demoMode = false;
        }

        // Separate generators keep the defence roll and the attacker choice on independent
        // sequences.
        this.attackerRand = new Random();
        this.selectRand = new Random();
    }

    /**
     * Starts every entry with fresh state and a new treasury; a demo goes straight into a battle
     * between cities 0 and 1, otherwise the progress screen leads to the 50000 event that loads
     * the save.
     */
    public final void onEnter() {
        this.initialized = false;
        this.resetState();
        this.treasury = new Stats();
        this.treasury.reset();
        // This holds only when demo was requested but not allowed, i.e. demoMode false with
        // needsLoad false.
        if (!this.demoMode && !this.needsLoad) {
            // Sets all eight low bits of helpShownMask.
            this.treasury.helpShownMask = 255;
        }

        MusicPlayer.instance.releaseAll();
        if (this.demoMode) {
            this.fromCity = 0;
            this.toCity = 1;
            GameMain scene;
            (scene = new GameMain(this.midlet, false, 0, 0, 1, 1, true)).treasury = this.treasury;
            this.navigateTo(scene, true);
        } else {
            this.showLoadingScreen();
        }
    }

    /**
     * An owned (owner 0) city needs the taller bottom bar for the 25-pixel slot row under the
     * 13-pixel strip. Any other city gets the shorter bar and a larger view, 153 + 13 against 128
     * + 40.
     */
    private void updateViewLayout() {
        this.viewW = this.width;
        if (City.cities[this.selCity].owner == 0) {
            this.viewH = 128;
            this.bottomBarH = 40;
        } else {
            this.viewH = 153;
            this.bottomBarH = 13;
        }
        this.halfW = this.viewW / 2;
        this.halfH = this.viewH / 2;
    }

    /**
     * Default state before a save is read; loadGame calls this first, so any field missing from a
     * failed read keeps these values.
     */
    public final void resetState() {
        this.camX = 0;
        this.camY = 40;
        this.frameCounter = 0;
        this.fromCity = 0;
        this.toCity = 1;
        this.selCity = 0;
        // selAction 2 is neither attack (0) nor defence (1); defenseChance 5 is the lowest step of
        // the escalation.
        this.selAction = 2;
        this.selectStep = 1;
        this.needsSettle = false;
        this.pendingDefense = 0;
        this.defenseChance = 5;
        this.pendingAttack = 0;
    }

    /**
     * Each call tries the next numbered part; with portraitKey "v_3" the first call opens
     * "/text/v_3_1.txt", the next "/text/v_3_2.txt", and the first missing part clears the key and
     * returns false. A true result means a screen was pushed and the caller must stop.
     */
    public final boolean showPendingText() {
        if (this.portraitKey != null) {
            ++this.portraitPart;
            String path = new StringBuffer("/text/").append(this.portraitKey).append("_").append(this.portraitPart).append(".txt").toString();
            if (Assets.instance.hasResource(path)) {
                PortraitDialog dialog;
                (dialog = new PortraitDialog()).loadPortrait(path);
                this.navigateTo(dialog, true);
                return true;
            }

            this.portraitKey = null;
            this.portraitPart = 0;
        }

        return false;
    }

    /**
     * One-shot: the key is cleared before the lookup, so a missing file is not tried again and a
     * shown dialog is not repeated.
     */
    public final boolean showPendingDialog() {
        if (this.dialogKey != null) {
            String key = this.dialogKey;
            this.dialogKey = null;
            if (Assets.instance.hasResource(new StringBuffer("/text/").append(key).append(".txt").toString())) {
                HelpScreen screen;
                (screen = new HelpScreen(this.height)).loadText(key);
                screen.scrollTo(0);
                this.navigateTo(screen, true);
                return true;
            }
        }

        return false;
    }

    /**
     * In an attack toCity takes the cursor city chosen at selectStep 2; in a defence advanceTurn
     * has already set it to the attacker.
     */
    public final void openBattle() {
        if (this.pendingDefense == 0) {
            this.toCity = this.selCity;
        }

        // Gold above the cap is cut off here before the battle, which is what the warning prefix
        // in buildConfirmText announces.
        if (this.treasury.goldInHand > this.treasury.goldCap) {
            this.treasury.goldInHand = this.treasury.goldCap;
        }

        GameMain scene;
        (scene = new GameMain(this.midlet, false, 0, this.fromCity, this.toCity, this.selAction, this.demoMode)).treasury = this.treasury;
        this.navigateTo(scene, false);
        // The map images are dropped once the battle scene is up; showLoadingScreen loads them
        // again because initialized becomes false.
        this.releaseImages();
    }

    /**
     * Counts owner 0 cities among the 13 entries, skipping null ones, so the result is 0..13.
     */
    public final int countOwnedPlots() {
        int count = 0;

        for(int i = 0; i < 13; ++i) {
            if (City.cities[i] != null && City.cities[i].owner == 0) {
                ++count;
            }
        }

        return count;
    }

    /**
     * Ends a turn in a fixed order: collect a won buff or roll for a defence, raise the defence
     * chance if none came, then pick the attacker or queue end-of-demo or battle result text.
     * afterBattle is true only when called from the 50000 settlement.
     */
    public final void advanceTurn(boolean afterBattle) {
        City city = City.cities[this.selCity];
        int buff = city.techBuff;
        this.pendingDefense = 0;
        // A city's tech buff is only collected after a won battle (battleResult 2). The bits go
        // into treasury.unlockedBuildings and the city is cleared, so each buff is taken once.
        // When several bits are set, the text for bit 1 wins over 2, and 2 over 4.
        if (this.battleResult == 2 && afterBattle && buff != 0) {
            this.treasury.unlockedBuildings |= buff;
            city.techBuff = 0;
            if((buff & 1) != 0) {
                this.dialogKey = "sefa";
                this.portraitKey = "sefe";
            } else if((buff & 2) != 0) {
                this.dialogKey = "sema";
                this.portraitKey = "seme";
            } else if((buff & 4) != 0) {
                this.dialogKey = "seca";
                this.portraitKey = "sece";
            }
        } else {
            // defenseChance is the chance in percent that a turn brings a defence: a roll of 0..99
            // below defenseChance, e.g. 7 < 10, sets pendingDefense. The chance drops back to 5
            // when it fires. Demo mode never rolls.
            if (!this.demoMode && MainMIDlet.randomPositive(this.selectRand) % 100 < this.defenseChance) {
                this.pendingDefense = 1;
                this.defenseChance = 5;
            }
        }

        // With no defence this turn the chance climbs one step, e.g. 5 to 10 to 17; at 80 it stays
        // until a defence fires. A roll that fires but finds no target in the loop below has
        // already reset the chance to 5.
        if (this.pendingDefense == 0 && !this.demoMode) {
            if (this.defenseChance == 5) {
                this.defenseChance = 10;
            } else if (this.defenseChance == 10) {
                this.defenseChance = 17;
            } else if (this.defenseChance == 17) {
                this.defenseChance = 35;
            } else if (this.defenseChance == 35) {
                this.defenseChance = 80;
            }
        }

        if (this.pendingDefense != 0) {
            // each entry holds the attacking city in the high byte and the owned target in the low byte
            int[] candidates = new int[30];
            int count = 0;

            for(int i = 0; i < 13; ++i) {
                City attacker;
                if ((attacker = City.cities[i]).owner != 0) {
                    for(int dir = 0; dir < 4; ++dir) {
                        if (attacker.attackNeighbors[dir] != -1 && City.cities[attacker.attackNeighbors[dir]].owner == 0) {
                            candidates[count] = i << 8 | attacker.attackNeighbors[dir];
                            ++count;
                        }
                    }
                }
            }

            // With no owned city next to another city there is nothing to defend, so the rolled
            // defence is cancelled for this turn.
            if (count <= 0) {
                this.pendingDefense = 0;
            } else {
                int owned;
                // Every pair is equally likely, so an attacker bordering two owned cities is twice
                // as likely to be chosen. A pair value of 3 << 8 | 2 gives toCity 3 and fromCity
                // 2.
                int pick = MainMIDlet.randomPositive(this.attackerRand) % count;
                this.toCity = candidates[pick] >> 8;
                this.fromCity = candidates[pick] & 255;
                this.selAction = 1;
                this.selCity = this.fromCity;
                this.updateViewLayout();
                // The dialog is keyed by the owned target, e.g. "de2" for city 2.
                this.dialogKey = new StringBuffer("de").append(this.fromCity).toString();
                if (this.pendingDefense == 1) {
                    // The portrait set grows with the realm: 0 to 4 owned cities use dd1, 5 to 9
                    // dd2, 10 or more dd3, each with a variant 1 to 3.
                    owned = this.countOwnedPlots();
                    if (owned <= 4) {
                        this.portraitKey = new StringBuffer("dd1_").append(MainMIDlet.randomPositive(this.attackerRand) % 3 + 1).toString();
                    } else if (owned <= 9) {
                        this.portraitKey = new StringBuffer("dd2_").append(MainMIDlet.randomPositive(this.attackerRand) % 3 + 1).toString();
                    } else {
                        this.portraitKey = new StringBuffer("dd3_").append(MainMIDlet.randomPositive(this.attackerRand) % 3 + 1).toString();
                    }
                }
            }
        } else if (this.demoMode) {
            if (this.battleResult == 2) {
                this.portraitKey = "fv";
            } else if (this.battleResult == 3) {
                this.portraitKey = "fd";
            }

            this.demoMode = false;
            ++this.phase;
        } else if (afterBattle) {
            if (this.battleResult == 2 && buff == 0) {
                this.portraitKey = new StringBuffer("v_").append(MainMIDlet.randomPositive(this.attackerRand) % 6 + 1).toString();
            } else if (this.battleResult == 3) {
                this.portraitKey = new StringBuffer("d_").append(MainMIDlet.randomPositive(this.attackerRand) % 6 + 1).toString();
            }
        }

    }

    /**
     * Dispatches numbered events to the steps of a turn; some cases fall through or return early
     * on purpose.
     */
    public final void onEnterById(int id) {
        switch(id) {
        case 10000:
            this.startAttack();
            break;
        // 20001 drops any queued text and the phase, then falls into 20000.
        case 20001:
            this.portraitKey = null;
            this.portraitPart = 0;
            this.phase = 0;
        // While text parts remain the next one is shown; only when none is left are the demo
        // ending, the all-cities win and a pending attack checked, in that order.
        case 20000:
            if (!this.showPendingText()) {
                if (this.phase == 1) {
                    this.portraitKey = "fbe";
                    this.showPendingText();
                    this.phase = 0;
                    return;
                }

                // When every one of the 13 cities is owner 0, the game leaves for 91001 instead of
                // continuing the turn.
                if (this.countOwnedPlots() >= 13) {
                    this.navigateToId(91001, true);
                    return;
                }

                if (this.pendingAttack != 0) {
                    this.openBattle();
                    return;
                }
            }
            break;
        // Arrives after the progress screen; the save is read only on the first one, and
        // settlement only after a battle.
        case 50000:
            if (this.needsLoad) {
                this.loadGame();
                this.needsLoad = false;
            }

            this.updateViewLayout();
            if (this.needsSettle) {
                if (this.countOwnedPlots() >= 13) {
                    this.portraitKey = "end";
                    this.showPendingText();
                    return;
                }

                // At five or more owned cities the profile flag is set and saved immediately,
                // apart from the game save.
                if (this.countOwnedPlots() >= 5) {
                    PlayerProfile.instance.duelUnlocked = true;
                    PlayerProfile.instance.save();
                }

                // settle pushes the summary and runs advanceTurn, then the state after that turn
                // is saved.
                this.settle(true);
                this.saveGame();
                this.needsSettle = false;
                return;
            }
            break;
        case 60000:
            this.showPendingText();
            return;
        // 60001 is the summary's close action: the dialog goes first, and when it is pushed the
        // portrait text waits for a later event.
        case 60001:
            if (!this.showPendingDialog()) {
                this.showPendingText();
                return;
            }
            break;
        // If a defence was rolled it is fought now; otherwise the turn is settled without a battle
        // and saved.
        case 70001:
            if (this.pendingDefense != 0) {
                this.openBattle();
                return;
            }

            this.settle(false);
            this.saveGame();
            return;
        case 90001:
        case 92001:
            this.navigateToId(91000, true);
            return;
        // battleResult 2 with action 0 hands the target the attacker's owner. battleResult 3 with
        // action 1 hands the defended city the other city's owner and wipes its buildings, items
        // and build queue.
        case 92000: {
            // battle finished: apply the outcome to both cities
            City from = City.cities[this.fromCity];
            City to = City.cities[this.toCity];
            // Both cities get full walls back whatever the result.
            from.wallHp = from.getMaxWallHp();
            to.wallHp = to.getMaxWallHp();
            switch(this.battleResult) {
            case 2:
                if (this.selAction == 0) {
                    to.owner = from.owner;
                }
                break;
            case 3:
                if (this.selAction == 1) {
                    from.owner = to.owner;
                    from.buildingFlags = 0;
                    from.granaryCount = 0;
                    from.slotFlags = 0;
                    from.slotCount = 0;

                    // Each node is unlinked one by one, and lastSlot is cleared after, leaving the
                    // queue empty.
                    while(from.firstSlot != null) {
                        City.SlotEntry next = from.firstSlot.next;
                        from.firstSlot.next = null;
                        from.firstSlot = next;
                    }

                    from.lastSlot = null;
                }
                break;
            default:
                break;
            }

            // The gold cap is 2000 per owned city, e.g. 6 cities give 12000, and is recounted
            // after the owner change above.
            int capacity = this.countOwnedPlots() * 2000;
            this.treasury.goldCap = capacity;
            // resultGold replaces the gold in hand, so it must already include what the player
            // held before the battle.
            this.treasury.goldInHand = this.resultGold;
            // Demo mode never leaves the player with less than 1800 gold.
            if (this.demoMode && this.treasury.goldInHand < 1800) {
                this.treasury.goldInHand = 1800;
            }

            this.treasury.secondsPlayed += this.battleSeconds;
            this.selectStep = 1;
            this.pendingDefense = 0;
            this.pendingAttack = 0;
            // Settlement and saving wait for the 50000 event that follows showLoadingScreen,
            // because they need the scene and images loaded again.
            this.needsSettle = true;
            this.showLoadingScreen();
            return;
        }
        default:
            break;
        }

    }

    /**
     * Does nothing unless the scene was loaded, so it may be called twice, e.g. from openBattle
     * and then onExit.
     */
    public final void releaseImages() {
        if (this.initialized) {
            MusicPlayer.instance.releaseAll();
            this.mapImg = null;
            this.map = null;
            this.cursorSprite = null;
            this.selMarker = null;
            this.hudSprite = null;
            this.cityIconL3 = null;
            this.cityIconL2 = null;
            this.cityIconL1 = null;
            this.cityLabelL3 = null;
            this.cityLabelL2 = null;
            this.cityLabelL1 = null;
            this.upgradeImageL2 = null;
            this.upgradeImageL1 = null;
            this.ownedOverlayL3 = null;
            this.ownedOverlayL2 = null;
            this.ownedOverlayL1 = null;
            this.ownerFlagL3 = null;
            this.ownerFlag = null;
            this.slotIcon = null;
            this.slotLockIcon = null;
            this.buildingIconStrip = null;
            this.notifyIcon = null;
            this.constructionIcons = null;
            this.upgradingSprite = null;
            this.buttonLockIcon = null;
            this.yesNoButtons = null;
            this.cityNameStrip = null;
            this.actionIcons = null;
            this.costIcon = null;
            this.refundIcon = null;
            this.turnsIcon = null;
            this.decoX = null;
            this.decoY = null;
            this.decoElemFrame = null;
            this.decoElemX = null;
            this.decoElemY = null;
            // Asks for collection once all references above are dropped, before the next scene
            // allocates its images.
            System.gc();
            this.initialized = false;
        }

    }

    /**
     * Makes the blank 280 by 144 image buildBaseMap paints into, the same bounds updateCamera
     * clamps to; if creation throws, mapImg keeps its previous value.
     */
    public final void loadMapImage() {
        try {
            this.mapImg = Image.createImage(280, 144);
        } catch (IllegalArgumentException e) {
        }

    }

    /**
     * Does nothing while the images are loaded, so calling it again has no effect.
     */
    public final void showLoadingScreen() {
        if (!this.initialized) {
            this.navigateTo(new ProgressScreen(this, 1), true);
        }

    }

    /**
     * Each section adds a heading line then a value line; built and expanded appear only when
     * positive. With income 500 and upkeep 120 the lines read "+500", "-120" and "+380"; a total
     * of 0 shows "0", and a negative total carries its own minus.
     */
    private void showBuildSummary(TextBox box, int built, int expanded, int income, int upkeep) {
        if (built > 0) {
            String line = new StringBuffer(String.valueOf(built)).append("座建设完成").toString();
            box.addLine("建筑物", 258);
            box.addLine(line, 2);
        }

        if (expanded > 0) {
            String line = new StringBuffer(String.valueOf(expanded)).append("座扩张完成").toString();
            box.addLine("城", 258);
            box.addLine(line, 2);
        }

        String incomeLine = new StringBuffer("+").append(income).append("  黄金").toString();
        box.addLine("城收益", 258);
        box.addLine(incomeLine, 2);
        int cost = -upkeep;
        String upkeepLine = new StringBuffer(String.valueOf(cost)).append(" 黄金").toString();
        box.addLine("建筑物维持费", 258);
        box.addLine(upkeepLine, 2);
        int total;
        String sign;
        if ((total = income + cost) > 0) {
            sign = "+";
        } else {
            sign = "";
        }

        String totalLine = new StringBuffer(String.valueOf(sign)).append(total).append(" 黄金").toString();
        box.addLine("总收益", 258);
        box.addLine(totalLine, 2);
    }

    /**
     * The prefix is added when gold exceeds the cap; the question depends on whether a defence is
     * pending, a target is being chosen, or neither.
     */
    public final String buildConfirmText() {
        String prefix = "";
        if (this.treasury.goldInHand > this.treasury.goldCap) {
            prefix = new StringBuffer(String.valueOf(prefix)).append("超过限定数量的黄金自动流失.").toString();
        }

        String text;
        if (this.pendingDefense != 0) {
            text = new StringBuffer(String.valueOf(prefix)).append("守城吗?").toString();
        } else if (this.selectStep == 2) {
            text = new StringBuffer(String.valueOf(prefix)).append("攻城吗?").toString();
        } else {
            text = new StringBuffer(String.valueOf(prefix)).append("要实行吗?").toString();
        }

        return text;
    }

    /**
     * Upkeep is taken before income is added and the result clamped to the cap. Every non-null
     * city is ticked, not only owned ones, so enemy cities build too. advanceTurn runs after the
     * summary is pushed, so its text keys are ready when the summary closes with 60001.
     */
    public final void settle(boolean afterBattle) {
        int built = 0;
        int expanded = 0;
        int income = 0;
        int upkeep = 0;

        for(int i = 0; i < 13; ++i) {
            City city;
            if ((city = City.cities[i]) != null && city.owner == 0) {
                income += city.getIncome();
                upkeep += city.getUpkeep();
            }
        }

        this.treasury.goldInHand -= upkeep;
        this.treasury.addGold(income);
        if (this.treasury.goldInHand > this.treasury.goldCap) {
            this.treasury.goldInHand = this.treasury.goldCap;
        }

        for(int i = 0; i < 13; ++i) {
            City city;
            if ((city = City.cities[i]) != null) {
                // The number built is the increase in countBuilt from one tick. A city is
                // counted as expanded when upgrading goes from true to false during that tick.
                int before = city.countBuilt();
                boolean upgrading = city.upgrading;
                city.tick();
                // E.g. countBuilt 2 before the tick and 3 after adds 1 to built.
                built += city.countBuilt() - before;
                if (upgrading && !city.upgrading) {
                    ++expanded;
                }
            }
        }

        HelpScreen summary = new HelpScreen(this.height);
        this.showBuildSummary(summary.textBox, built, expanded, income, upkeep);
        summary.closeAction = 60001;
        summary.timer.countdown = 4;
        this.navigateTo(summary, true);
        this.advanceTurn(afterBattle);
    }

    /**
     * Targets a point 6 pixels above the selected city, clamped so the view stays inside 280 by
     * 144, then moves half the gap. With camX 0, viewW 176 and target 150 the centre is 88, so
     * camX grows by 31; integer division stops the motion within a pixel of the target.
     */
    public final void updateCamera() {
        ++this.frameCounter;
        City city;
        int targetX = (city = City.cities[this.selCity]).mapX;
        int targetY = city.mapY - 6;
        if (city.mapX < this.halfW - 1) {
            targetX = this.halfW - 1;
        } else if (city.mapX >= 280 - this.halfW) {
            targetX = 280 - this.halfW;
        }

        if (city.mapY < this.halfH - 1) {
            targetY = this.halfH - 1;
        } else if (city.mapY >= 144 - this.halfH) {
            targetY = 144 - this.halfH;
        }

        // move halfway towards the target each frame
        this.camX += (targetX - (this.camX + this.viewW / 2)) / 2;
        this.camY += (targetY - (this.camY + this.viewH / 2)) / 2;
        // Only the lower edge is clamped here; the target clamps keep the other edges in range
        // once the camera settles.
        if (this.camY > 144 - this.viewH) {
            this.camY = 144 - this.viewH;
        }

    }

    /**
     * At selectStep 1 an owned city opens its city screen over the map; at selectStep 2 the
     * confirm screen asks with buildConfirmText.
     */
    private void onSelect() {
        City city = City.cities[this.selCity];
        
        if (this.selectStep == 1) {
            if (city.owner == 0) {
                CityScreen screen;
                (screen = new CityScreen(this)).hidesParent = false;
                screen.refreshMenu();
                this.navigateTo(screen, true);
            } else {
                // Selecting a city whose owner is not 0 at selectStep 1 sends the cursor back to
                // city 0.
                this.selCity = 0;
                this.updateViewLayout();
            }
        } else if (this.selectStep == 2) {
            ConfirmScreen confirm;
            (confirm = new ConfirmScreen(this.buildConfirmText())).hidesParent = false;
            this.navigateTo(confirm, true);
        }

    }

    /**
     * Marks an attack with pendingAttack, then either shows the target's buff text first, leaving
     * a later 20000 event to open the battle, or opens it at once. Bit 1 text wins over 2, and 2
     * over 4.
     */
    public final void startAttack() {
        City city = City.cities[this.selCity];
        this.pendingAttack = 11;
        if (city.techBuff != 0) {
            if((city.techBuff & 1) != 0) {
                this.portraitKey = "sefs";
            } else if((city.techBuff & 2) != 0) {
                this.portraitKey = "sems";
            } else if((city.techBuff & 4) != 0) {
                this.portraitKey = "secs";
            }

            this.showPendingText();
        } else {
            this.openBattle();
        }

    }

    /**
     * The selection moves to the last direction whose neighbour's owner is not 0. If there is none,
     * it stays on fromCity.
     */
    public final void startTargetChoice() {
        this.fromCity = this.selCity;
        this.selAction = 0;
        this.selectStep = 2;
        City city = City.cities[this.fromCity];

        for(int dir = 0; dir < 4; ++dir) {
            int target;
            if ((target = city.attackNeighbors[dir]) != -1 && City.cities[target].owner != 0) {
                this.selCity = target;
            }
        }

        this.updateViewLayout();
    }

    /**
     * dir 0 is left, 1 right, 2 up and 3 down, as the four move methods below pass it; a -1 entry
     * means no neighbour that way and the cursor stays.
     */
    private void moveSelection(int dir) {
        int target;
        
        // At selectStep 1 any map neighbour can be chosen. At selectStep 2 only neighbours of
        // fromCity whose owner is not 0 can be chosen.
        if (this.selectStep == 1) {
            if ((target = City.cities[this.selCity].moveTargets[dir]) != -1) {
                this.selCity = target;
            }
        } else if ((target = City.cities[this.fromCity].attackNeighbors[dir]) != -1 && City.cities[target].owner != 0) {
            this.selCity = target;
        }

        this.updateViewLayout();
    }

    private void moveLeft() {
        this.moveSelection(0);
    }

    private void moveRight() {
        this.moveSelection(1);
    }

    private void moveUp() {
        this.moveSelection(2);
    }

    private void moveDown() {
        this.moveSelection(3);
    }

    /**
     * Opens page 1 of the help screen.
     */
    private void openInfo() {
        HelpScreen screen;
        (screen = new HelpScreen(this.height)).showPage(1);
        this.navigateTo(screen, true);
    }

    /**
     * At selectStep 2 this leaves target choice and returns the cursor to the source city. At
     * selectStep 1 it opens the pause menu.
     */
    private void goBack() {
        if (this.selectStep == 2) {
            this.selectStep = 1;
            this.selCity = this.fromCity;
            this.updateViewLayout();
        } else {
            PauseMenu menu;
            (menu = new PauseMenu(2)).hidesParent = false;
            this.navigateTo(menu, true);
        }

    }

    /**
     * Writes the treasury, all cities, then eight ints in the order loadGame reads them; any
     * IOException skips the write, leaving the last saved record.
     */
    public final void saveGame() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            this.treasury.save(out);
            City.writeAll(out);
            out.writeInt(this.camX);
            out.writeInt(this.camY);
            out.writeInt(this.pendingDefense);
            out.writeInt(this.defenseChance);
            out.writeInt(this.fromCity);
            out.writeInt(this.toCity);
            out.writeInt(this.selCity);
            out.writeInt(this.selAction);
            byte[] data = bytes.toByteArray();
            out.close();
            Assets.instance.saveRecord("savefile", data);
        } catch (IOException e) {
        }
    }

    /**
     * Rebuilds the default city table for all 13 entries, then overlays the save when one exists;
     * with no record the game starts from those defaults and resetState.
     */
    public final void loadGame() {
        this.resetState();
        City.clearAll();

        for(int i = 0; i < 13; ++i) {
            City.loadCity(i);
        }

        DataInputStream in;
        if ((in = Assets.instance.openRecord("savefile")) != null) {
            try {
                this.treasury.load(in);
                City.readAll(in);
                this.camX = in.readInt();
                this.camY = in.readInt();
                this.pendingDefense = in.readInt();
                this.defenseChance = in.readInt();
                this.fromCity = in.readInt();
                this.toCity = in.readInt();
                this.selCity = in.readInt();
                this.selAction = in.readInt();
            } catch (IOException e) {
            }

            Assets.instance.close(in);
        }

    }

    /**
     * The strip shows the selected city's name frame at 49 pixels per city. The slot row is only
     * drawn for owner 0 cities.
     */
    public final void drawPlotPanel() {
        City city = City.cities[this.selCity];
        int panelY = this.viewH;
        GameCanvas.graphics.setColor(74, 109, 173);
        GameCanvas.graphics.fillRect(0, panelY, this.width, 13);
        GameCanvas.drawImageClipped(GameCanvas.graphics, 8, panelY, this.cityNameStrip, this.selCity * 49, 0, 49, 13);
        if (city.owner == 0) {
            GameCanvas.graphics.setColor(24, 59, 123);
            GameCanvas.graphics.fillRect(0, panelY + 13, this.width, 25);
            // One slot step is the slot icon width plus a 7-pixel gap; slot icons start at x 7,
            // building icons at x 13 on the same step.
            int step = this.slotIcon.getWidth() + 7;
            for(int i = 0; i < 5; ++i) {
                GameCanvas.graphics.drawImage(this.slotIcon, 7 + i * step, panelY + 14, 20);
                // Slots at or past the city's limit get the lock; with a limit of 3, slots 3 and 4
                // are locked.
                if (i >= city.getMaxSlots()) {
                    GameCanvas.graphics.drawImage(this.slotLockIcon, 7 + i * step, panelY + 14, 20);
                }
            }

            // Icons are laid out in bit order 1, 2, 4, 8, then one icon per granary, then one per
            // queued build, each one step further right.
            int x = 13;
            int y = panelY + 15;
            if ((city.buildingFlags & 1) != 0) {
                this.drawBuildingIcon(1, 13, y, true);
                x += step;
            }

            if ((city.buildingFlags & 2) != 0) {
                this.drawBuildingIcon(2, x, y, true);
                x += step;
            }

            if ((city.buildingFlags & 4) != 0) {
                this.drawBuildingIcon(4, x, y, true);
                x += step;
            }

            if ((city.buildingFlags & 8) != 0) {
                this.drawBuildingIcon(8, x, y, true);
                x += step;
            }

            if ((city.buildingFlags & 16) != 0) {
                for(int i = 0; i < city.granaryCount; ++i) {
                    this.drawBuildingIcon(16, x, y, true);
                    x += step;
                }
            }

            for(City.SlotEntry node = city.firstSlot; node != null; node = node.next) {
                // The frame depends on how far the entry's timer is below its build turns: 0 picks
                // the first frame, 1 or 2 the second, and any other gap draws none.
                switch(City.getBuildTurns(node.flag) - node.timer) {
                case 0:
                    GameCanvas.drawImageClipped(GameCanvas.graphics, x, y, this.constructionIcons, 0, 0, 18, 21);
                    break;
                case 1:
                case 2:
                    GameCanvas.drawImageClipped(GameCanvas.graphics, x, y, this.constructionIcons, 18, 0, 18, 21);
                    break;
                default:
                    break;
                }

                // Each queued build shows its remaining timer just right of where the turns icon
                // would sit.
                NumberRenderer.instance.drawNumber(GameCanvas.graphics, x + this.turnsIcon.getWidth() + 1, y, 1, node.timer);
                x += step;
            }

        }
    }

    /**
     * Reads two record lists, each an int count followed by records of a byte and two big-endian
     * shorts. If a read fails partway, the arrays keep their length with zeros in unread entries.
     */
    public final void loadMapDeco() {
        DataInputStream in;
        if ((in = Assets.instance.openResource("/data/mapdeco.dat")) != null) {
            try {
                int count = in.readInt();
                this.decoImageIndex = new byte[count];
                this.decoX = new short[count];
                this.decoY = new short[count];

                for(int i = 0; i < count; ++i) {
                    this.decoImageIndex[i] = in.readByte();
                    this.decoX[i] = in.readShort();
                    this.decoY[i] = in.readShort();
                }

                int elemCount = in.readInt();
                this.decoElemFrame = new byte[elemCount];
                this.decoElemX = new short[elemCount];
                this.decoElemY = new short[elemCount];

                for(int i = 0; i < elemCount; ++i) {
                    this.decoElemFrame[i] = in.readByte();
                    this.decoElemX[i] = in.readShort();
                    this.decoElemY[i] = in.readShort();
                }
            } catch (IOException e) {
            }

            Assets.instance.close(in);
        }

    }

    /**
     * E.g. flag 8 gives index 3 and source x 48; a mixed value such as 5 uses its highest bit, 4,
     * and index 2.
     */
    private void drawBuildingIcon(int flag, int x, int y, boolean withNotify) {
        // frame index is the position of the highest set bit
        int index = 0;

        while(flag > 1) {
            flag >>= 1;
            ++index;
        }

        GameCanvas.drawImageClipped(GameCanvas.graphics, x, y, this.buildingIconStrip, index * 16, 0, 16, 20);
        if (withNotify) {
            GameCanvas.graphics.drawImage(this.notifyIcon, x + 10, y + 13, 20);
        }

    }

    /**
     * Paints nine rows of fourteen 20 by 16 tiles, which fill the 280 by 144 mapImg exactly, then
     * the decorations on top. mapImg, map and both decoration lists must be loaded first.
     */
    public final void buildBaseMap() {
        int row = 0;
        int col = 0;
        int y = 0;
        int x = 0;
        Image tiles = MainMIDlet.loadImage(122);
        Image[] decoImages;
        (decoImages = new Image[3])[0] = MainMIDlet.loadImage(183);
        decoImages[1] = MainMIDlet.loadImage(184);
        decoImages[2] = MainMIDlet.loadImage(185);
        Image elemImage = MainMIDlet.loadImage(15);
        Graphics g = this.mapImg.getGraphics();

        for(int i = 0; i < 9 && row < 9; ++i) {
            for(int k = 0; k < 14 && col < 14; ++k) {
                // A tile value v takes the 20-pixel column at v times 20 in the tile strip.
                GameCanvas.drawImageClipped(g, x, y, tiles, this.map.rows[row][col] * 20, 0, 20, 16);
                ++col;
                x += 20;
            }

            ++row;
            col = 0;
            y += 16;
            x = 0;
        }

        for(int i = 0; i < this.decoImageIndex.length; ++i) {
            // decoImageIndex must be 0..2 to index the three decoration images.
            GameCanvas.drawImageClipped(g, this.decoX[i], this.decoY[i], decoImages[this.decoImageIndex[i]], 0, 0, 5, 5);
        }

        for(int i = 0; i < this.decoElemFrame.length; ++i) {
            // An element frame f takes the 17-pixel column at 17 times f.
            GameCanvas.drawImageClipped(g, this.decoElemX[i], this.decoElemY[i], elemImage, 17 * this.decoElemFrame[i], 0, 17, 24);
        }

    }

    /**
     * Draws the map window, visible cities with flags, labels and upgrade marks, battle markers,
     * the cursor, then the HUD and the bottom panel. The first clip keeps the map out of the
     * bottom bar.
     */
    public final void drawScene() {
        City current = City.cities[this.selCity];
        GameCanvas.setClipRect(0, 0, this.width - 1, this.height - this.bottomBarH - 1);
        GameCanvas.drawImageClipped(GameCanvas.graphics, 0, 0, this.mapImg, this.camX, this.camY, this.viewW, this.viewH);
        int buffX = 0;
        int buffY = 0;
        int halfL1 = this.cityIconL1.getWidth() / 2;
        int halfL2 = this.cityIconL2.getWidth() / 2;
        int halfL3 = this.cityIconL3.getWidth() / 2;

        for(int i = 0; i < 13; ++i) {
            City city;
            // A city is drawn only when its map point lies within a margin around the view: 20
            // pixels either side, 10 above and 30 below.
            if ((city = City.cities[i]) != null && city.mapX - this.camX >= -20 && city.mapX - this.camX <= this.viewW + 20 && city.mapY - this.camY >= -10 && city.mapY - this.camY <= this.viewH + 30) {
                int frame = this.frameCounter % 4 / 2;
                if (city.level == 1) {
                    int x = city.mapX - this.camX - halfL1 + 1;
                    int y = city.mapY - this.camY - 17;
                    // buffX and buffY place the tech buff icon to the right of the city sprite;
                    // the offsets differ per level.
                    buffX = city.mapX - this.camX + halfL1;
                    buffY = city.mapY - this.camY - 14;
                    GameCanvas.drawImageClipped(GameCanvas.graphics, x, y, this.cityIconL1, 0, 0, 30, 35);
                    if (city.owner == 0) {
                        GameCanvas.graphics.drawImage(this.ownedOverlayL1, x + 5, y + 4, 20);
                        GameCanvas.drawImageClipped(GameCanvas.graphics, x + 11, y, this.ownerFlag, 5 * frame, 0, 5, 5);
                    } else {
                        // Cities that are not owner 0 use the frames 10 pixels further along the
                        // same strip.
                        GameCanvas.drawImageClipped(GameCanvas.graphics, x + 11, y, this.ownerFlag, 5 * frame + 10, 0, 5, 5);
                    }

                    GameCanvas.graphics.drawImage(this.cityLabelL1, x + 11, y + 14, 20);
                    if (city.upgrading) {
                        GameCanvas.graphics.drawImage(this.upgradeImageL1, x - 2, y, 20);
                        GameCanvas.drawImageClipped(GameCanvas.graphics, x - 4, y, this.upgradingSprite, 28 * (this.frameCounter % 4 / 2), 0, 28, 13);
                    }
                } else if (city.level == 2) {
                    int x = city.mapX - this.camX - halfL2 + 1;
                    int y = city.mapY - this.camY - 25;
                    buffX = city.mapX - this.camX + halfL2 + 1;
                    buffY = city.mapY - this.camY - 13;
                    GameCanvas.graphics.drawImage(this.cityIconL2, x, y, 20);
                    if (city.owner == 0) {
                        GameCanvas.graphics.drawImage(this.ownedOverlayL2, x + 7, y + 5, 20);
                        GameCanvas.drawImageClipped(GameCanvas.graphics, x + 13, y, this.ownerFlag, 5 * frame, 0, 5, 5);
                    } else {
                        GameCanvas.drawImageClipped(GameCanvas.graphics, x + 13, y, this.ownerFlag, 5 * frame + 10, 0, 5, 5);
                    }

                    GameCanvas.graphics.drawImage(this.cityLabelL2, x + 15, y + 22, 20);
                    if (city.upgrading) {
                        GameCanvas.graphics.drawImage(this.upgradeImageL2, x - 4, y - 3, 20);
                        GameCanvas.drawImageClipped(GameCanvas.graphics, x - 2, y, this.upgradingSprite, 28 * (this.frameCounter % 4 / 2), 0, 28, 13);
                    }
                } else if (city.level == 3) {
                    int x = city.mapX - this.camX - halfL3 + 1;
                    int y = city.mapY - this.camY - 28;
                    buffX = city.mapX - this.camX + halfL3 + 1;
                    buffY = city.mapY - this.camY - 13;
                    GameCanvas.graphics.drawImage(this.cityIconL3, x, y, 20);
                    if (city.owner == 0) {
                        GameCanvas.graphics.drawImage(this.ownedOverlayL3, x + 7, y + 6, 20);
                        // Level 3 flags are 13 by 10, so cities not owned by 0 start 26 pixels
                        // along instead of 10.
                        GameCanvas.drawImageClipped(GameCanvas.graphics, x + 13, y, this.ownerFlagL3, 13 * frame, 0, 13, 10);
                    } else {
                        GameCanvas.drawImageClipped(GameCanvas.graphics, x + 13, y, this.ownerFlagL3, 13 * frame + 26, 0, 13, 10);
                    }

                    GameCanvas.graphics.drawImage(this.cityLabelL3, x + 16, y + 23, 20);
                }

                int buff;
                if ((buff = city.techBuff) != 0) {
                    this.drawBuildingIcon(buff, buffX, buffY, true);
                }
            }
        }

        // During a pending defence both cities of the fight carry the animated marker, even when
        // the cursor is elsewhere.
        if (this.pendingDefense != 0) {
            GameCanvas.drawImageClipped(GameCanvas.graphics, City.cities[this.fromCity].mapX - this.camX - 8, City.cities[this.fromCity].mapY - this.camY - 22, this.selMarker, this.frameCounter % 4 / 2 * 19, 0, 19, 15);
            GameCanvas.drawImageClipped(GameCanvas.graphics, City.cities[this.toCity].mapX - this.camX - 8, City.cities[this.toCity].mapY - this.camY - 22, this.selMarker, this.frameCounter % 4 / 2 * 19, 0, 19, 15);
        }

        // The cursor is drawn only while this panel is active.
        if (this.active) {
            if (this.selectStep == 1) {
                GameCanvas.graphics.drawImage(this.cursorSprite, current.mapX - this.camX + 5, current.mapY - this.camY - 2, 20);
            } else if (this.selectStep == 2) {
                GameCanvas.drawImageClipped(GameCanvas.graphics, current.mapX - this.camX - 8, current.mapY - this.camY - 22, this.selMarker, this.frameCounter % 4 / 2 * 19, 0, 19, 15);
            }
        }

        // The HUD draws over the whole 176 by 208 screen, showing gold as "inHand/cap" and the
        // owned-city count.
        GameCanvas.graphics.setClip(0, 0, 176, 208);
        GameCanvas.graphics.drawImage(this.hudSprite, 0, 0, 20);
        NumberRenderer.instance.drawText(GameCanvas.graphics, 38, 3, 1, new StringBuffer(String.valueOf(this.treasury.goldInHand)).append("/").append(this.treasury.goldCap).toString());
        NumberRenderer.instance.drawNumber(GameCanvas.graphics, 145, 3, 2, this.countOwnedPlots());
        // Opens the clip to the full panel so the bottom bar below viewH can be drawn.
        GameCanvas.setClipRect(0, 0, this.width - 1, this.height - 1);
        this.drawPlotPanel();
        GameCanvas.drawImageClipped(GameCanvas.graphics, 2, this.height - this.bottomBarH - 15, CommonImages.badgeImage, 60, 0, 35, 13);
    }

    /**
     * The camera moves once per drawn frame, so its speed follows the draw rate; nothing is drawn
     * before the images are loaded.
     */
    public final void onDraw() {
        if (this.initialized) {
            this.updateCamera();
            this.drawScene();
        }
    }

    /**
     * Clears the shared city table as well as the images, so a new entry must load cities again.
     */
    public final void onExit() {
        City.clearAll();
        this.releaseImages();
    }

    /**
     * Key codes -3 and -4 move left and right, -1 and -2 up and down, -5 selects and -7 goes back;
     * '*' opens help and is checked after the switch.
     */
    public final void onKey(int key) {
        switch(key) {
        case -7:
            this.goBack();
            break;
        case -5:
            this.onSelect();
            break;
        case -4:
            this.moveRight();
            break;
        case -3:
            this.moveLeft();
            break;
        case -2:
            this.moveDown();
            break;
        case -1:
            this.moveUp();
            break;
        default:
            break;
        }

        if (key == '*') {
            this.openInfo();
        }

    }
}
