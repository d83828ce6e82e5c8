/*
 * Plays each campaign-map job through the keys as a user would. The @Before closes every screen
 * back to the main menu and removes the save, and plainMap then starts an untutored new game and
 * waits for the map after the payment step. Helpers open the city menu, end a turn, run an attack
 * from target choice into battle, win it, and turn text boxes and menu items into strings for
 * comparison. The static map field holds the scene the helpers compare against, and each test that
 * starts a game replaces it.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/**
 * Issue "The campaign map": each job from the main menu's new game ("tutorial?" no, or yes where
 * the first-use help appears); the paid answer is sent as 50000 once a loading screen is done.
 */
public class MapTest {
    /**
     * Set by plainMap or by a test's own start; the helpers compare the top screen against it.
     */
    private static GameScene map;

    private static City city(int i) {
        return City.cities[i];
    }

    @Before
    public void atTheMainMenuWithoutASave() {
        Emulator.start();
        // At most 200 rounds; each closes one screen or moves the intro on, until the intro
        // reaches phase 3, the main menu.
        for (int i = 0; i < 200; i++) {
            Panel top = Emulator.screen();
            if (!(top instanceof IntroScene)) {
                // A screen straight over the intro and a deeper one are closed by different ids.
                // Waiting for the top to change keeps the next round from acting on the screen
                // that is closing.
                Emulator.canvas.setScreenById(top.parent instanceof IntroScene ? 91000 : 1, true);
                Emulator.waitFor("a screen to close", () -> Emulator.screen() != top);
            } else if (phase() == 3) {
                break;
            } else {
                // Phase 2 takes select, which leads on to the menu; other intro phases take '#' to
                // skip ahead.
                Emulator.press(phase() == 2 ? -5 : 35);
            }
        }
        try {
            // Every test starts without a save; a missing store throws, and that is ignored.
            RecordStore.deleteRecordStore("savefile");
        } catch (Exception e) {
            // no save yet
        }
    }

    private static int phase() {
        return Emulator.<Integer>field(Emulator.screen(), "phase");
    }

    private static GameScene plainMap() {
        Emulator.newGame(false);
        // paid returns the screen that follows the loading screen's payment; here that is the map
        // scene.
        map = (GameScene) Emulator.paid();
        Emulator.waitFor("the map", () -> Emulator.screen() == map && map.initialized);
        map.defenseChance = 0; // no random defence unless a test asks for one
        return map;
    }

    private static void closeTexts() {
        // Backs out of up to 20 texts, then requires the map on top.
        for (int i = 0; i < 20 && Emulator.screen() != map; i++) {
            Emulator.press(-7);
        }
        assertSame(map, Emulator.screen());
    }

    private static CityScreen cityMenu() {
        Emulator.press(-5);
        Emulator.waitFor("the city menu", () -> Emulator.screen() instanceof CityScreen);
        return (CityScreen) Emulator.screen();
    }

    private static String items(ItemMenu menu) {
        StringBuilder s = new StringBuilder();
        for (Event e = menu.head; e != null; e = e.next) {
            // Locked items get the L suffix from bit 1 of their flags; for example, demolish
            // without buildings shows as 4L.
            s.append(e.id).append((e.flags & 1) != 0 ? "L " : " ");
        }
        return s.toString().trim();
    }

    static String lines(TextBox box) {
        StringBuilder s = new StringBuilder();
        // Nodes sharing one text array are wrapped parts of the same source line. So '|' is
        // written only where the next node reads another array or the list ends: "a|b|" is two
        // source lines.
        for (LineNode n = Emulator.field(box, "head"); n != null; n = n.next) {
            s.append(n.text, n.start, n.start + n.length);
            if (n.next == null || n.next.text != n.text) {
                s.append('|');
            }
        }
        return s.toString();
    }

    private static String message() {
        return ((MessageScreen) Emulator.screen()).text;
    }

    static HelpScreen summary() {
        // Only the turn summary carries closeAction 60001; the wait also holds until its timer
        // countdown is zero.
        Emulator.waitFor("the turn summary", () -> Emulator.screen() instanceof HelpScreen && ((HelpScreen) Emulator.screen()).closeAction == 60001
                && ((HelpScreen) Emulator.screen()).timer.countdown == 0);
        return (HelpScreen) Emulator.screen();
    }

    private static HelpScreen endTurn() {
        // Item 5 of the city menu ends the turn.
        Emulator.choose(cityMenu(), 5);
        return summary();
    }

    /** Attack from the city under the cursor: the keys move the target cursor, then yes. */
    private static GameMain attack(int... keys) {
        Emulator.choose(cityMenu(), 0);
        // selectStep 2 is the target choice on the map; back from it returns to step 1, as test f
        // shows.
        Emulator.waitFor("the target choice", () -> Emulator.screen() == map && map.selectStep == 2);
        Emulator.press(keys);
        Emulator.press(-5);
        assertEquals("攻城吗?|", lines(((ConfirmScreen) Emulator.screen()).text));
        Emulator.press(-5);
        // Any portrait dialogs that follow the confirm are backed through before the paid step
        // yields the battle.
        while (Emulator.screen() instanceof PortraitDialog) {
            Emulator.press(-7);
        }
        GameMain game = (GameMain) Emulator.paid();
        Emulator.waitFor("the md help", () -> Emulator.screen() instanceof HelpScreen && Emulator.screen().parent == game);
        Emulator.press(-7);
        // The battle is ready once its help is closed and session.state reaches 1.
        Emulator.waitFor("the clock", () -> Emulator.screen() == game && game.session.state == 1);
        return game;
    }

    /** The enemy castle falls; the result views close with keys; the map loads again. */
    private static void win(GameMain game) {
        // winRound(false) ends the round as a win without playing it; one select past the status
        // view brings the map back through payment.
        game.session.winRound(false);
        Emulator.waitFor("the status view", () -> Emulator.screen() instanceof BattleStatusView);
        Emulator.press(-5);
        assertSame(map, Emulator.paid());
    }

    static byte[] saved() throws Exception {
        RecordStore store = RecordStore.openRecordStore("savefile", false);
        // The save is the first record of the savefile store; callers compare its bytes exactly.
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    @Test
    public void a_theMapDrawsAndTheArrowsMoveTheCursorWithTheView() {
        plainMap();
        assertEquals(280 * 144, map.mapImg.getWidth() * map.mapImg.getHeight());
        assertEquals(0, city(0).owner);
        assertEquals("the player starts with one city", 1, map.countOwnedPlots());
        assertEquals(0, map.selCity);
        // Right moves along cities 0, 1, 3, 6, 9, and the view scrolls after the cursor to the
        // right edge, 280 minus the view width.
        Emulator.press(-4, -4, -4, -4);
        assertEquals("right: 0, 1, 3, 6, 9", 9, map.selCity);
        Emulator.waitFor("the view to the right edge", () -> map.camX >= 280 - map.viewW - 1);
        Emulator.press(-3, -1);
        assertEquals("left to 6, up to 10", 10, map.selCity);
        Emulator.press(-2, -3, -3, -3, -2);
        assertEquals("down 6, left 3, 1, 0, down none", 0, map.selCity);
        Emulator.waitFor("the view back at the left", () -> map.camX <= 0);
    }

    @Test
    public void b_eachCityActionFirstShowsItsHelpInTheTutorialGameAndStarShowsIt() {
        // The tutorial start goes straight into a battle. Backing out reaches its pause menu, and
        // item 0 there plus a select lead to the status view and, through payment, to the map's
        // turn summary.
        Emulator.newGame(true);
        GameMain game = (GameMain) Emulator.paid();
        map = (GameScene) game.parent;
        for (int i = 0; i < 20 && !(Emulator.screen() instanceof PauseMenu); i++) {
            Emulator.press(-7);
        }
        Emulator.choose((PauseMenu) Emulator.screen(), 0);
        Emulator.press(-5);
        Emulator.waitFor("the status view", () -> Emulator.screen() instanceof BattleStatusView);
        Emulator.press(-5);
        Emulator.paid();
        summary();
        closeTexts();
        // helpShownMask records which help texts were shown; the build help sets it to 8.
        assertEquals("no help shown yet", 0, map.treasury.helpShownMask);
        CityScreen menu = cityMenu();
        assertEquals("0 1 3 4L 5", items(menu));
        Emulator.choose(menu, 3);
        assertTrue(lines(((HelpScreen) Emulator.screen()).textBox).startsWith("建设|"));
        Emulator.press(-7);
        assertTrue("then the build runs", Emulator.screen() instanceof BuildPanel);
        assertEquals(8, map.treasury.helpShownMask);
        Emulator.press(-7);
        Emulator.choose(menu, 3);
        assertTrue("no help the second time", Emulator.screen() instanceof BuildPanel);
        // Back leaves the build panel; '*' on the city menu shows the build help again even though
        // its bit is set.
        Emulator.press(-7, 42);
        assertTrue("'*' shows it", lines(((HelpScreen) Emulator.screen()).textBox).startsWith("建设|"));
        Emulator.press(-7);
        assertTrue(Emulator.screen() == menu && menu.visible);
    }

    @Test
    public void c_buildQueuesPaysRefusesAndFinishesAfterItsTurns() {
        plainMap();
        // Level 2 gives three queue slots; the new game starts with 1800 gold and only build items
        // 3 and 4 are open.
        city(0).level = 2;
        CityScreen menu = cityMenu();
        Emulator.choose(menu, 3);
        BuildPanel build = (BuildPanel) Emulator.screen();
        assertEquals("foundry and granary known", "0L 1L 2L 3 4", items(build));
        // Select on the locked first item gives a message instead of a build; a further key
        // returns to the panel.
        Emulator.press(-5);
        assertEquals("尚未掌握建造技术", message());
        Emulator.press(-4);
        assertSame(build, Emulator.screen());
        Emulator.choose(build, 3);
        assertSame(menu, Emulator.screen());
        // Item 3 queues flag 8, the foundry, for 350.
        assertEquals(1800 - 350, map.treasury.goldInHand);
        assertEquals(8, city(0).firstSlot.flag);
        Emulator.choose(menu, 3);
        Emulator.choose(build = (BuildPanel) Emulator.screen(), 3);
        assertEquals("no second foundry", "已有此建筑", message());
        Emulator.press(-5);
        map.treasury.goldInHand = 229;
        Emulator.choose(build, 4);
        assertEquals("黄金不足", message());
        Emulator.press(-5);
        map.treasury.goldInHand = 1450;
        Emulator.choose(build, 4);
        Emulator.choose(menu, 3);
        Emulator.choose((BuildPanel) Emulator.screen(), 4);
        assertEquals("the granary repeats", 3, city(0).slotCount);
        // Two granaries at 230 each: 1450 - 460.
        assertEquals(1450 - 2 * 230, map.treasury.goldInHand);
        // With all three slots filled at level 2, build (3) is locked.
        assertEquals("3 slots at level 2", "0 1 3L 4 5", items(menu));
        Emulator.press(-7);
        // One turn builds both granaries; the foundry needs a second turn.
        assertTrue(lines(endTurn().textBox).startsWith("建筑物|2座建设完成|"));
        closeTexts();
        assertEquals(2, city(0).granaryCount);
        assertEquals(1, city(0).slotCount);
        endTurn();
        closeTexts();
        assertEquals(8 | 16, city(0).buildingFlags);
        assertNull(city(0).firstSlot);
    }

    @Test
    public void d_demolishChoosesASlotConfirmsRemovesAndRefunds() {
        plainMap();
        CityScreen menu = cityMenu();
        assertEquals("no buildings: demolish locked", "0 1 3 4L 5", items(menu));
        Emulator.choose(menu, 3);
        // Queue a granary, then a foundry; after one turn only the granary is built.
        Emulator.choose((BuildPanel) Emulator.screen(), 4);
        Emulator.choose(menu, 3);
        Emulator.choose((BuildPanel) Emulator.screen(), 3);
        Emulator.press(-7);
        endTurn();
        closeTexts();
        assertEquals(1, city(0).granaryCount);
        int gold = map.treasury.goldInHand;
        Emulator.choose(cityMenu(), 4);
        BuildSelector selector = (BuildSelector) Emulator.screen();
        // Right twice stops at slot 1, since level 1 has only slots 0 and 1.
        Emulator.press(-4, -4);
        assertEquals("two slots at level 1", 1, selector.slot);
        Emulator.press(-5);
        assertEquals("铸造场 拆除|", lines(((ConfirmScreen) Emulator.screen()).text));
        Emulator.press(-5);
        assertSame(selector, Emulator.screen());
        assertEquals(0, city(0).slotCount);
        // Demolishing the queued foundry refunds 70, a fifth of its 350 price; the built granary
        // later gives 46, a fifth of 230.
        assertEquals(gold + 70, map.treasury.goldInHand);
        Emulator.press(-5);
        assertEquals("没有建筑物", message());
        // Close the empty-slot message, go left to the granary and select, then down and select
        // answer no.
        Emulator.press(-5, -3, -5, -2, -5);
        assertEquals("no keeps it", 1, city(0).granaryCount);
        // Select and yes remove the granary, clearing its flag as the last one goes.
        Emulator.press(-5, -5);
        assertEquals(0, city(0).buildingFlags);
        assertEquals(gold + 70 + 46, map.treasury.goldInHand);
        Emulator.press(-5);
        assertEquals("没有建筑物", message());
    }

    @Test
    public void e_expandStartsWhenTheGoldSufficesCancelRefundsAndTheLevelRises() {
        plainMap();
        CityScreen menu = cityMenu();
        map.treasury.goldInHand = 599;
        // Expansion (1) needs 600: 599 is refused, and 1800 becomes 1200.
        Emulator.choose(menu, 1);
        Emulator.press(-5);
        assertEquals("黄金不足", message());
        Emulator.press(-5);
        assertFalse(city(0).upgrading);
        Emulator.press(-7);
        map.treasury.goldInHand = 1800;
        Emulator.choose(menu, 1);
        Emulator.press(-5);
        assertTrue(city(0).upgrading);
        assertEquals(1200, map.treasury.goldInHand);
        // While an expansion runs, cancel (2) replaces expand (1) in the menu.
        assertEquals("0 2 3 4L 5", items(menu));
        Emulator.choose(menu, 2);
        Emulator.press(-5);
        assertFalse(city(0).upgrading);
        // Cancelling refunds 200 of the 600.
        assertEquals(1400, map.treasury.goldInHand);
        Emulator.choose(menu, 1);
        // Start the expansion again and go back to the map; the level rises in the third turn's
        // summary.
        Emulator.press(-5, -7);
        for (int turn = 1; turn <= 3; turn++) {
            assertEquals(1, city(0).level);
            String text = lines(endTurn().textBox);
            assertEquals(turn == 3, text.startsWith("城|1座扩张完成|"));
            closeTexts();
        }
        assertEquals(2, city(0).level);
    }

    @Test
    public void f_attackPicksANeighbourWinsTakesTheCityRecountsSettlesAndSaves() throws Exception {
        plainMap();
        city(1).owner = 0;
        city(2).owner = 0;
        // Attack (0) is locked when both neighbours, cities 1 and 2, already belong to the player.
        assertEquals("no neighbour of another owner", "0L 1 3 4L 5", items(cityMenu()));
        Emulator.press(-7);
        city(1).owner = 1;
        city(2).owner = 1;
        map.treasury.goldInHand = 199;
        Emulator.choose(cityMenu(), 0);
        // Attacking needs at least 200 gold, so 199 gets the message.
        assertEquals("200G 以上必需", message());
        Emulator.press(-5, -7);
        map.treasury.goldInHand = 1800;
        Emulator.choose(cityMenu(), 0);
        // The target cursor starts on the neighbour above, city 2; right reaches city 1, and left
        // from there finds no target.
        assertEquals("the neighbour above", 2, map.selCity);
        Emulator.press(-4, -3);
        assertEquals("right to 1, none to the left", 1, map.selCity);
        Emulator.press(-7);
        assertEquals("back leaves the choice", 0, map.selCity);
        assertEquals(1, map.selectStep);
        GameMain game = attack(-4);
        assertEquals(0, map.fromCity);
        assertEquals(1, map.toCity);
        win(game);
        HelpScreen sum = summary();
        assertEquals(0, city(1).owner);
        // The cap is 2000 per owned city. Two level-1 cities earn 2 x 70 = 140 on top of the
        // battle's resultGold, cut to the cap.
        assertEquals("the cap: 2000 a city", 4000, map.treasury.goldCap);
        assertEquals(Math.min(4000, map.resultGold + 140), map.treasury.goldInHand);
        assertTrue(lines(sum.textBox).contains("+140  黄金"));
        Stats saved = new Stats();
        // The settlement saved the stats; a fresh Stats reads them back from the record.
        saved.load(Assets.instance.openRecord("savefile"));
        assertEquals(4000, saved.goldCap);
        assertEquals(map.treasury.goldInHand, saved.goldInHand);
        Emulator.press(-7);
        assertTrue("then a victory text", ((PortraitDialog) Emulator.screen()).text.lineCount > 0);
    }

    @Test
    public void g_endOfTurnSettlesThenADefenceIsMarkedSavedContinuedAndFought() throws Exception {
        plainMap();
        // One granary means upkeep 23 against 70 income; 2500 is above the 2000 cap, so ending the
        // turn asks first.
        city(0).setFlag(16);
        map.treasury.goldInHand = 2500;
        map.defenseChance = 100; // this turn brings a defence
        Emulator.choose(cityMenu(), 5);
        assertEquals("超过限定数量的黄金自动流失.要实行吗?|", lines(((ConfirmScreen) Emulator.screen()).text));
        Emulator.press(-5);
        assertEquals("城收益|+70  黄金|建筑物维持费|-23 黄金|总收益|+47 黄金|", lines(summary().textBox));
        // 2500 + 47 = 2547, cut to 2000.
        assertEquals("cut to the cap", 2000, map.treasury.goldInHand);
        Emulator.press(-7);
        assertEquals("敌军来袭|益州遭到敌军攻击!|", lines(((HelpScreen) Emulator.screen()).textBox));
        Emulator.press(-7);
        assertTrue("the dd texts", ((PortraitDialog) Emulator.screen()).text.lineCount > 0);
        closeTexts();
        // The defence is pending and already saved: the player's city 0 against neighbour 1 or 2.
        assertEquals(1, map.pendingDefense);
        assertEquals(0, map.fromCity + map.selCity);
        assertTrue(map.toCity == 1 || map.toCity == 2);
        byte[] saved = saved();
        Emulator.press(-7);
        // Pause menu item 5 leaves for the main menu, where continue now comes first because a
        // save exists.
        Emulator.choose((PauseMenu) Emulator.screen(), 5);
        Emulator.waitFor("the main menu", () -> Emulator.screen() instanceof IntroScene && phase() == 3);
        IntroScene intro = (IntroScene) Emulator.screen();
        assertEquals("continue is first", 0, intro.selected.id);
        Emulator.press(-5);
        GameScene before = map;
        map = (GameScene) Emulator.paid();
        assertNotSame(before, map);
        Emulator.waitFor("the saved map", () -> Emulator.screen() == map && map.initialized);
        // Saving the continued game must reproduce the bytes saved before leaving.
        map.saveGame();
        assertArrayEquals("restored as it was", saved, saved());
        CityScreen menu = cityMenu();
        // With a defence pending, only defend (6) is open.
        assertEquals("defend, the rest locked", "6 1L 3L 4L 5L", items(menu));
        Emulator.press(-5);
        assertEquals("守城吗?|", lines(((ConfirmScreen) Emulator.screen()).text));
        Emulator.press(-5);
        GameMain game = (GameMain) Emulator.paid();
        assertEquals(1, map.selAction);
        Emulator.waitFor("the defence battle", () -> Emulator.screen() instanceof HelpScreen && Emulator.screen().parent == game);
        // The defence battle puts the player's city 0 on the left and the attacking neighbour on
        // the right.
        assertEquals(0, game.leftCity);
        assertEquals(map.toCity, game.rightCity);
    }

    @Test
    public void h_fiveCitiesSetTheDuelFlagInTheProfile() {
        plainMap();
        // With cities 1 to 3 the player holds four; taking a fifth sets the duel flag.
        for (int i = 1; i <= 3; i++) {
            city(i).owner = 0;
        }
        PlayerProfile.instance.duelUnlocked = false;
        PlayerProfile.instance.save();
        // Right twice moves the cursor 0, 1, 3; inside the attack, right picks city 6.
        Emulator.press(-4, -4);
        GameMain game = attack(-4);
        assertEquals(6, map.toCity);
        win(game);
        summary();
        PlayerProfile profile = new PlayerProfile();
        profile.load();
        assertTrue(profile.duelUnlocked);
        // 24 is the two buildings known from the start (8 | 16); taking city 6 adds 2.
        assertEquals("city 6 teaches building 2", 24 | 2, map.treasury.unlockedBuildings);
        Emulator.press(-7);
        assertEquals("学会新设施|现在可以建造道观了。|", lines(((HelpScreen) Emulator.screen()).textBox));
        closeTexts();
    }

    @Test
    public void i_thirteenCitiesShowTheEndingThenTheEpilogueToTheMainMenu() {
        plainMap();
        // Cities 0 to 11 become the player's. Since attacks only target other owners, the attack's
        // default target is city 12, the last one.
        for (int i = 1; i < 12; i++) {
            city(i).owner = 0;
        }
        // Right, right, up, up brings the cursor to city 11.
        Emulator.press(-4, -4, -1, -1);
        assertEquals(11, map.selCity);
        win(attack());
        Emulator.waitFor("the ending", () -> Emulator.screen() instanceof PortraitDialog);
        assertEquals("十三座城池尽归主公所有!|天下平定了!|", lines(((PortraitDialog) Emulator.screen()).text));
        Emulator.press(-7);
        assertEquals("恭喜主公,|成就一统大业。|", lines(((PortraitDialog) Emulator.screen()).text));
        Emulator.press(-7);
        Emulator.waitFor("the epilogue", () -> Emulator.screen() instanceof IntroScene && phase() == 5);
        // Phase 5 is the epilogue; select pages through it until the intro leaves that phase.
        for (int i = 0; i < 20 && phase() == 5; i++) {
            Emulator.press(-5);
        }
        assertEquals("back to the main menu", 3, phase());
    }
}
