/*
 * Drives whole battles through MainMIDlet in the emulator by key codes and checks the session
 * state each key changes: the opening help and clock, the tutorial steps, production lanes, the
 * catapult, unit capture, scrolling and the pause menu, the enemy AI, surrender and the return to
 * the map. Battles are reached either by a new game with the tutorial or through the duel screen,
 * and both routes pass through paid(), which hands back the battle once its opening help is up.
 * Every test starts at the main menu, which the @Before hook reaches by backing out of whatever
 * the previous test left open. Tests run in name order, so z_ runs last.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue "Battles behind the payment": each job through MainMIDlet, reached the shortest ways the
 * program offers: a new game with the tutorial, or the duel. The paid answer is sent as 50000.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    /**
     * Runs once for the class. It starts or reuses the emulator, fires past the title screen, and
     * saves the profile with the duel flag set so that duelBattle can use the main menu's duel
     * item.
     */
    @BeforeClass
    public static void toMainMenu() {
        Emulator.start();
        Emulator.press(-5);
        PlayerProfile.instance.duelUnlocked = true;
        PlayerProfile.instance.save();
    }

    /** New game, '#' over the pages and the chapters, "tutorial?" yes, then the loading screen. */
    private static GameMain tutorialBattle() {
        // True answers yes to the tutorial question, so tutorialStep advances during the battle.
        Emulator.newGame(true);
        return paid();
    }

    /** The duel screen's side item, then start. */
    private static GameMain duelBattle(boolean rightSide) {
        ((IntroScene) Emulator.screen()).selectById(3);
        // Fires main menu item 3, the same duel item that DuelTest's openDuel chooses. It then
        // waits until the duel screen is current and its menu holds 4 items.
        Emulator.press(-5);
        Emulator.waitFor("the duel screen", () -> Emulator.screen() instanceof DuelScene && ((DuelScene) Emulator.screen()).count == 4);
        DuelScene duel = (DuelScene) Emulator.screen();
        // Item 1 is the side item, and firing it moves the player to side 1. g_ and h_ rely on
        // this: the enemy plays side 0, and losses count under rightLosses.
        if (rightSide) {
            duel.selectById(1);
            Emulator.press(-5);
        }
        duel.selectById(2);
        Emulator.press(-5);
        GameMain game = paid();
        // Back closes the opening help. The wait needs both the battle on top and session.state 1,
        // which a_ shows to be the running clock.
        Emulator.press(-7);
        Emulator.waitFor("play", () -> Emulator.screen() == game && game.session.state == 1);
        return game;
    }

    /**
     * Emulator.paid returns the loading screen's parent, cast here to the battle. The wait keeps
     * callers from pressing keys before the battle's opening HelpScreen is on top.
     */
    private static GameMain paid() {
        GameMain game = (GameMain) Emulator.paid();
        Emulator.waitFor("the md help", () -> Emulator.screen() instanceof HelpScreen);
        return game;
    }

    /** Closes texts and hints until the battle itself has the keys. */
    private static void closeTexts(GameMain game) {
        // Presses back at most 30 times and stops as soon as the battle screen has the keys. The
        // assertion fails if some text is still open after 30 presses.
        for (int i = 0; i < 30 && Emulator.screen() != game; i++) {
            Emulator.press(-7);
        }
        assertSame(game, Emulator.screen());
    }

    /** Presses the key until it has acted, closing a hint that pops up in between. */
    private static void act(GameMain game, int key, java.util.function.BooleanSupplier done) {
        // Makes at most 10 presses, and done is rechecked before each one, so the key is never
        // sent again once it has acted. While a hint covers the battle, back is pressed instead of
        // the key.
        for (int i = 0; i < 10 && !done.getAsBoolean(); i++) {
            Emulator.press(Emulator.screen() == game ? key : -7);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Plays the tutorial: each step's texts and hint, then its action; the AI waits throughout. */
    private static void finishTutorial(GameMain game) {
        // Closes the opening help so that step 0's portrait texts can appear.
        Emulator.press(-7);
        GameSession s = game.session;
        // Steps 0 to 2 each show portrait texts and then a hint before their action. The AI stays
        // disabled throughout, as every round asserts.
        for (int step = 0; step < 3; step++) {
            final int n = step;
            Emulator.waitFor("step " + step + " texts", () -> game.tutorialStep == n && Emulator.screen() instanceof PortraitDialog);
            assertFalse(s.ai.enabled);
            closeTexts(game);
            Emulator.waitFor("a hint", () -> Emulator.screen() instanceof HelpScreen);
            assertTrue(((HelpScreen) Emulator.screen()).textBox.lineCount > 0);
            closeTexts(game);
            if (step == 0) {
                // At step 0, fire brings the catapult to phase 4 and a second fire moves it out of
                // phase 4, the same aim, charge and throw that d_ checks.
                act(game, -5, () -> s.mySide.attackState.phase == 4);
                act(game, -5, () -> s.mySide.attackState.phase != 4);
            } else if (step == 1) {
                // At step 1, key '0' (code 48) is pressed, which d_ shows toggles session.phase.
                // The wait is for tutorialStep to become 2.
                act(game, 48, () -> game.tutorialStep == 2);
            } else {
                // At step 2, key '1' queues a unit on lane 2. Either the queued id or the step
                // change ends the loop, because the tutorial may move on before the queue is read.
                act(game, 49, () -> s.mySide.unitIds[2] != 0 || game.tutorialStep == 3);
            }
        }
        Emulator.waitFor("step 3 texts", () -> game.tutorialStep == 3 && Emulator.screen() instanceof PortraitDialog);
        assertFalse(s.ai.enabled);
        // Step 3 has no action. In each of up to 100 rounds, back closes whatever covers the
        // battle, or the test sleeps 100 ms, until tutorialStep becomes -1.
        for (int i = 0; i < 100 && game.tutorialStep != -1; i++) {
            if (Emulator.screen() != game) {
                Emulator.press(-7);
            } else {
                Emulator.sleep(100);
            }
        }
        Emulator.waitFor("the last step", () -> game.tutorialStep == -1 && Emulator.screen() == game);
    }

    /**
     * Backs out to the main menu. On the pause menu it fires item 5, which f_ shows gives the
     * battle up; on any other screen it presses back. It stops after 30 rounds, and the final wait
     * fails if the menu never appears.
     */
    private static void quit() {
        for (int i = 0; i < 30 && !(Emulator.screen() instanceof IntroScene); i++) {
            if (Emulator.screen() instanceof PauseMenu) {
                ((PauseMenu) Emulator.screen()).selectById(5);
                Emulator.press(-5);
            } else {
                Emulator.press(-7);
            }
        }
        Emulator.waitFor("the main menu", () -> Emulator.screen() instanceof IntroScene);
    }

    @Before
    public void atTheMainMenu() {
        quit();
    }

    @Test
    public void a_theBattleOpensWithTheMdHelpAndClosingItStartsTheClock() {
        // Right after paid(), the help's parent is the battle and state is still 0. Closing the
        // help sets state 1, stamps startTimeMs no earlier than before, and leaves elapsedMs at 0.
        GameMain game = tutorialBattle();
        HelpScreen md = (HelpScreen) Emulator.screen();
        assertSame(game, md.parent);
        assertTrue(md.textBox.lineCount > 0);
        assertEquals(0, game.session.state);
        long before = System.currentTimeMillis();
        Emulator.press(-7);
        Emulator.waitFor("the clock", () -> game.session.state == 1);
        assertTrue(game.session.startTimeMs >= before);
        assertEquals(0L, game.session.elapsedMs);
    }

    @Test
    public void b_tutorialStepsWithTextsAndHintsWhileTheAiWaits() {
        GameMain game = tutorialBattle();
        // Once the tutorial ends, the AI is enabled and phase is 2, the same phase a duel starts
        // in (d_).
        finishTutorial(game);
        assertTrue(game.session.ai.enabled);
        assertEquals(2, game.session.phase);
    }

    @Test
    public void c_productionLanesUnitKeysRefusalsCancelAndEntry() {
        GameMain game = tutorialBattle();
        finishTutorial(game);
        GameSession s = game.session;
        // One down press puts the cursor on lane 3, and the later up press brings it back to lane
        // 2.
        Emulator.press(-2);
        assertEquals(3, s.cursorLane);
        int gold = s.mySide.gold;
        // Key '2' is refused on this lane with a message and nothing queued. Key '1' then queues
        // unit 1 and takes 50 gold.
        Emulator.press(50);
        assertEquals("\u9700\u8981\u5efa\u7b51\u7269", s.screen.message);
        assertEquals(0, s.mySide.unitIds[3]);
        Emulator.press(49);
        assertEquals(1, s.mySide.unitIds[3]);
        assertEquals(gold - 50, s.mySide.gold);
        // Key '3' while the lane is busy shows a different message. Key '9' cancels, which empties
        // the lane and refunds the 50 gold.
        Emulator.press(51);
        assertEquals("\u751f\u4ea7\u4e2d", s.screen.message);
        Emulator.press(57);
        assertEquals(0, s.mySide.unitIds[3]);
        assertEquals(gold, s.mySide.gold);
        Emulator.press(-1);
        assertEquals(2, s.cursorLane);
        // Unit 1 is queued on lane 2. The wait passes once the queue empties and the lane's first
        // unit belongs to side 0 with x below 700.
        Emulator.press(49);
        Emulator.waitFor("the unit enters", () -> s.mySide.unitIds[2] == 0 && s.laneFirst[2] != null
                && s.laneFirst[2].side == 0 && s.laneFirst[2].x < 700);
    }

    @Test
    public void d_zeroSwitchesAndTheCatapultAimsChargesAndThrows() {
        // In a side-0 duel, key '0' switches phase 2 to 1. Down moves aimStep from 10 to 15 and up
        // brings it back to 10, so one lane is 5 aim steps. Fire charges (phase 4, lift above 0),
        // a second fire throws, and the shot lands on lane 2.
        GameMain game = duelBattle(false);
        AttackState catapult = game.session.mySide.attackState;
        assertEquals(2, game.session.phase);
        Emulator.press(48);
        assertEquals(1, game.session.phase);
        Emulator.press(-2);
        Emulator.waitFor("aimed a lane down", () -> catapult.aimStep == 15 && catapult.phase == 1);
        Emulator.press(-1);
        Emulator.waitFor("aimed back up", () -> catapult.aimStep == 10 && catapult.phase == 1);
        Emulator.press(-5);
        assertEquals(4, catapult.phase);
        assertTrue(catapult.lift > 0);
        Emulator.press(-5);
        Emulator.waitFor("the shot lands", () -> catapult.finished);
        assertEquals(2, catapult.lane);
        Emulator.press(48);
        assertEquals(2, game.session.phase);
    }

    @Test
    public void e_unitsWalkAndCaptureTheSlotOnTheirLane() {
        GameMain game = tutorialBattle();
        finishTutorial(game);
        GameSession s = game.session;
        // Up and then '1' are pressed 300 ms apart, queueing a unit on lane 1.
        Emulator.press(-1, 49);
        Emulator.waitFor("the unit enters", () -> s.laneFirst[1] != null);
        // The unit walks past x 500 and takes slot [1][0] for side 0. It then leaves the lane list
        // while it stays in the slot. After that, the slot's amount falls by 8 from the value read
        // below.
        Unit unit = s.laneFirst[1];
        Emulator.waitFor("it walks", () -> unit.x > 500);
        Emulator.waitFor("the slot taken", () -> s.slots[1][0].owner == 0);
        Emulator.waitFor("the unit stays in the slot", () -> s.laneFirst[1] == null);
        int amount = s.slots[1][0].amount;
        Emulator.waitFor("the slot pays", () -> s.slots[1][0].amount == amount - 8);
    }

    @Test
    public void f_scrollStarHelpAndThePauseMenu() {
        GameMain game = duelBattle(false);
        GameSession s = game.session;
        // Right scrolls the view to 620 and left scrolls it back to 0. '*' opens help page 1 and
        // pauses the session, and back resumes it.
        Emulator.press(-4);
        assertEquals(620, game.gameScreen.scrollX);
        Emulator.press(-3);
        assertEquals(0, game.gameScreen.scrollX);
        Emulator.press(42);
        assertEquals(1, ((HelpScreen) Emulator.screen()).page);
        assertTrue(s.paused);
        Emulator.press(-7);
        assertSame(game, Emulator.screen());
        assertFalse(s.paused);

        // Back opens the pause menu with 5 items. Item 2 toggles sound, item 1 opens help (back
        // returns to the menu), and item 0 hides the menu behind a confirm. Down and fire then
        // answer no and bring the menu back, and item 4 resumes the battle.
        Emulator.press(-7);
        PauseMenu menu = (PauseMenu) Emulator.screen();
        assertEquals(5, menu.count);
        assertTrue(s.paused);
        boolean sound = MainMIDlet.soundEnabled;
        menu.selectById(2);
        Emulator.press(-5);
        assertEquals(!sound, MainMIDlet.soundEnabled);
        // Fires the sound item a second time, restoring the setting that the toggle check changed.
        Emulator.press(-5);
        menu.selectById(1);
        Emulator.press(-5);
        assertTrue(Emulator.screen() instanceof HelpScreen);
        Emulator.press(-7);
        assertSame(menu, Emulator.screen());
        menu.selectById(0);
        Emulator.press(-5);
        assertTrue(Emulator.screen() instanceof ConfirmScreen);
        assertFalse(menu.visible);
        Emulator.press(-2, -5);
        assertSame(menu, Emulator.screen());
        assertTrue(menu.visible);
        menu.selectById(4);
        Emulator.press(-5);
        assertSame(game, Emulator.screen());
        assertFalse(s.paused);
        assertEquals(1, s.state);
        // quit() picks item 5, which ends the battle in state 3, the same state that surrender
        // reaches in h_.
        quit();
        assertEquals("quitting gives the battle up", 3, s.state);
    }

    @Test
    public void g_theEnemyAiPlaysTheOtherSide() {
        // With the player on side 1, the AI plays side 0. It first produces, then has a side-0
        // unit first on one of the 5 lanes.
        GameMain game = duelBattle(true);
        GameSession s = game.session;
        assertTrue(s.ai.enabled);
        assertEquals(0, s.enemySide.side);
        Emulator.waitFor("enemy production", () -> s.enemySide.unitCount > 0);
        Emulator.waitFor("an enemy unit on the field", () -> {
            for (int lane = 0; lane < 5; lane++) {
                if (s.laneFirst[lane] != null && s.laneFirst[lane].side == 0) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void h_surrenderShowsTheResultThenTheStatusThenTheDuelScreen() {
        GameMain game = duelBattle(true);
        GameSession s = game.session;
        // Surrender is pause item 0 followed by two fires (the item, then yes). After that come
        // state 3, the result image at offset 46, music track 4 (read by reflection), and the
        // status view with one more right-side loss.
        int losses = PlayerProfile.instance.rightLosses;
        Emulator.press(-7);
        ((PauseMenu) Emulator.screen()).selectById(0);
        Emulator.press(-5, -5);
        Emulator.waitFor("the result", () -> game.gameScreen.resultImage != null);
        assertEquals(3, s.state);
        assertEquals(46, game.gameScreen.resultOffset);
        Emulator.waitFor("the losing music", () -> (int) Emulator.<Integer>field(MusicPlayer.instance, "lastTrack") == 4);
        Emulator.waitFor("the status view", () -> Emulator.screen() instanceof BattleStatusView);
        assertEquals(losses + 1, PlayerProfile.instance.rightLosses);
        // Fire on the status view returns to the duel screen, and back then leaves it for the main
        // menu.
        Emulator.press(-5);
        Emulator.waitFor("the duel screen", () -> Emulator.screen() instanceof DuelScene && ((DuelScene) Emulator.screen()).count == 4);
        Emulator.press(-7);
        Emulator.waitFor("the main menu", () -> Emulator.screen() instanceof IntroScene);
    }

    @Test
    public void z_theEndReturnsToTheMapWithTheOutcome() {
        // A new tutorial battle is given up at once, after closing its help and first texts. Fire
        // on the status view hands the outcome to the map, which is the battle's parent: result 3,
        // side 0's gold, and gold in hand equal to the larger of that gold and 1800 (500 gives
        // 1800, 2000 gives 2000).
        GameMain game = tutorialBattle();
        Emulator.press(-7);
        closeTexts(game);
        Emulator.press(-7);
        ((PauseMenu) Emulator.screen()).selectById(0);
        Emulator.press(-5, -5);
        Emulator.waitFor("the status view", () -> Emulator.screen() instanceof BattleStatusView);
        GameScene map = (GameScene) game.parent;
        int gold = game.session.sides[0].gold;
        Emulator.press(-5);
        Emulator.waitFor("the map's loading screen", () -> Emulator.screen() instanceof ProgressScreen && Emulator.screen().parent == map);
        assertEquals(3, map.battleResult);
        assertEquals(gold, map.resultGold);
        assertEquals(Math.max(gold, 1800), map.treasury.goldInHand);
    }
}
