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
    private static GameCanvas canvas;

    @BeforeClass
    public static void toMainMenu() {
        canvas = Emulator.start();
        Emulator.press(-5);
        PlayerProfile.instance.musicEnabled = true;
        PlayerProfile.instance.save();
    }

    private static Panel screen() {
        return Emulator.screen();
    }

    private static void press(int... keys) {
        Emulator.press(keys);
    }

    private static void waitFor(String what, java.util.function.BooleanSupplier condition) {
        Emulator.waitFor(what, condition);
    }

    /** New game, '#' over the pages and the chapters, "tutorial?" yes, then the loading screen. */
    private static GameMain tutorialBattle() {
        ((IntroScene) screen()).selectById(1);
        press(-5);
        if (screen() instanceof ConfirmScreen) {
            press(-5);
        }
        press(35);
        waitFor("the chapters", () -> screen() instanceof PortraitDialog);
        press(35);
        waitFor("the tutorial question", () -> screen() instanceof ConfirmScreen);
        press(-5);
        return paid();
    }

    /** The duel screen's side item, then start. */
    private static GameMain duelBattle(boolean rightSide) {
        ((IntroScene) screen()).selectById(3);
        press(-5);
        waitFor("the duel screen", () -> screen() instanceof DuelScene && ((DuelScene) screen()).count == 4);
        DuelScene duel = (DuelScene) screen();
        if (rightSide) {
            duel.selectById(1);
            press(-5);
        }
        duel.selectById(2);
        press(-5);
        GameMain game = paid();
        press(-7);
        waitFor("play", () -> screen() == game && game.session.state == 1);
        return game;
    }

    private static GameMain paid() {
        waitFor("the loading screen", () -> screen() instanceof ProgressScreen);
        ProgressScreen loading = (ProgressScreen) screen();
        waitFor("loading done", () -> Emulator.<Boolean>field(loading, "complete"));
        canvas.setScreenById(50000, true);
        waitFor("the md help", () -> screen() instanceof HelpScreen);
        return (GameMain) loading.parent;
    }

    /** Closes texts and hints until the battle itself has the keys. */
    private static void closeTexts(GameMain game) {
        for (int i = 0; i < 30 && screen() != game; i++) {
            press(-7);
        }
        assertSame(game, screen());
    }

    /** Presses the key until it has acted, closing a hint that pops up in between. */
    private static void act(GameMain game, int key, java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 10 && !done.getAsBoolean(); i++) {
            press(screen() == game ? key : -7);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Plays the tutorial: each step's texts and hint, then its action; the AI waits throughout. */
    private static void finishTutorial(GameMain game) {
        press(-7);
        GameSession s = game.session;
        for (int step = 0; step < 3; step++) {
            final int n = step;
            waitFor("step " + step + " texts", () -> game.tutorialStep == n && screen() instanceof PortraitDialog);
            assertFalse(s.ai.enabled);
            closeTexts(game);
            waitFor("a hint", () -> screen() instanceof HelpScreen);
            assertTrue(((HelpScreen) screen()).textBox.lineCount > 0);
            closeTexts(game);
            if (step == 0) {
                act(game, -5, () -> s.mySide.attackState.phase == 4);
                act(game, -5, () -> s.mySide.attackState.phase != 4);
            } else if (step == 1) {
                act(game, 48, () -> game.tutorialStep == 2);
            } else {
                act(game, 49, () -> s.mySide.unitIds[2] != 0 || game.tutorialStep == 3);
            }
        }
        waitFor("step 3 texts", () -> game.tutorialStep == 3 && screen() instanceof PortraitDialog);
        assertFalse(s.ai.enabled);
        for (int i = 0; i < 100 && game.tutorialStep != -1; i++) {
            if (screen() != game) {
                press(-7);
            } else {
                Emulator.sleep(100);
            }
        }
        waitFor("the last step", () -> game.tutorialStep == -1 && screen() == game);
    }

    private static void quit() {
        for (int i = 0; i < 30 && !(screen() instanceof IntroScene); i++) {
            if (screen() instanceof PauseMenu) {
                ((PauseMenu) screen()).selectById(5);
                press(-5);
            } else {
                press(-7);
            }
        }
        waitFor("the main menu", () -> screen() instanceof IntroScene);
    }

    @Before
    public void atTheMainMenu() {
        quit();
    }

    @Test
    public void a_theBattleOpensWithTheMdHelpAndClosingItStartsTheClock() {
        GameMain game = tutorialBattle();
        HelpScreen md = (HelpScreen) screen();
        assertSame(game, md.parent);
        assertTrue(md.textBox.lineCount > 0);
        assertEquals(0, game.session.state);
        long before = System.currentTimeMillis();
        press(-7);
        waitFor("the clock", () -> game.session.state == 1);
        assertTrue(game.session.startTimeMs >= before);
        assertEquals(0L, game.session.elapsedMs);
    }

    @Test
    public void b_tutorialStepsWithTextsAndHintsWhileTheAiWaits() {
        GameMain game = tutorialBattle();
        finishTutorial(game);
        assertTrue(game.session.ai.enabled);
        assertEquals(2, game.session.phase);
    }

    @Test
    public void c_productionLanesUnitKeysRefusalsCancelAndEntry() {
        GameMain game = tutorialBattle();
        finishTutorial(game);
        GameSession s = game.session;
        press(-2);
        assertEquals(3, s.cursorSlot);
        int gold = s.mySide.gold;
        press(50);
        assertEquals("\u9700\u8981\u5efa\u7b51\u7269", s.screen.message);
        assertEquals(0, s.mySide.unitIds[3]);
        press(49);
        assertEquals(1, s.mySide.unitIds[3]);
        assertEquals(gold - 50, s.mySide.gold);
        press(51);
        assertEquals("\u751f\u4ea7\u4e2d", s.screen.message);
        press(57);
        assertEquals(0, s.mySide.unitIds[3]);
        assertEquals(gold, s.mySide.gold);
        press(-1);
        assertEquals(2, s.cursorSlot);
        press(49);
        waitFor("the unit enters", () -> s.mySide.unitIds[2] == 0 && s.buildQueues[2] != null
                && s.buildQueues[2].side == 0 && s.buildQueues[2].x < 700);
    }

    @Test
    public void d_zeroSwitchesAndTheCatapultAimsChargesAndThrows() {
        GameMain game = duelBattle(false);
        AttackState catapult = game.session.mySide.attackState;
        assertEquals(2, game.session.phase);
        press(48);
        assertEquals(1, game.session.phase);
        press(-2);
        waitFor("aimed a lane down", () -> catapult.hoverTimer == 15 && catapult.phase == 1);
        press(-1);
        waitFor("aimed back up", () -> catapult.hoverTimer == 10 && catapult.phase == 1);
        press(-5);
        assertEquals(4, catapult.phase);
        assertTrue(catapult.lift > 0);
        press(-5);
        waitFor("the shot lands", () -> catapult.finished);
        assertEquals(2, catapult.stage);
        press(48);
        assertEquals(2, game.session.phase);
    }

    @Test
    public void e_unitsWalkAndCaptureTheSlotOnTheirLane() {
        GameMain game = tutorialBattle();
        finishTutorial(game);
        GameSession s = game.session;
        press(-1, 49);
        waitFor("the unit enters", () -> s.buildQueues[1] != null);
        Unit unit = s.buildQueues[1];
        waitFor("it walks", () -> unit.x > 500);
        waitFor("the slot taken", () -> s.slots[1][0].owner == 0);
        waitFor("the unit stays in the slot", () -> s.buildQueues[1] == null);
        int amount = s.slots[1][0].amount;
        waitFor("the slot pays", () -> s.slots[1][0].amount == amount - 8);
    }

    @Test
    public void f_scrollStarHelpAndThePauseMenu() {
        GameMain game = duelBattle(false);
        GameSession s = game.session;
        press(-4);
        assertEquals(620, game.screenState.scrollX);
        press(-3);
        assertEquals(0, game.screenState.scrollX);
        press(42);
        assertEquals(1, ((HelpScreen) screen()).page);
        assertTrue(s.paused);
        press(-7);
        assertSame(game, screen());
        assertFalse(s.paused);

        press(-7);
        PauseMenu menu = (PauseMenu) screen();
        assertEquals(5, menu.count);
        assertTrue(s.paused);
        boolean sound = MainMIDlet.soundEnabled;
        menu.selectById(2);
        press(-5);
        assertEquals(!sound, MainMIDlet.soundEnabled);
        press(-5);
        menu.selectById(1);
        press(-5);
        assertTrue(screen() instanceof HelpScreen);
        press(-7);
        assertSame(menu, screen());
        menu.selectById(0);
        press(-5);
        assertTrue(screen() instanceof ConfirmScreen);
        assertFalse(menu.visible);
        press(-2, -5);
        assertSame(menu, screen());
        assertTrue(menu.visible);
        menu.selectById(4);
        press(-5);
        assertSame(game, screen());
        assertFalse(s.paused);
        assertEquals(1, s.state);
        quit();
        assertEquals("quitting gives the battle up", 3, s.state);
    }

    @Test
    public void g_theEnemyAiPlaysTheOtherSide() {
        GameMain game = duelBattle(true);
        GameSession s = game.session;
        assertTrue(s.ai.enabled);
        assertEquals(0, s.enemySide.side);
        waitFor("enemy production", () -> s.enemySide.unitCount > 0);
        waitFor("an enemy unit on the field", () -> {
            for (int lane = 0; lane < 5; lane++) {
                if (s.buildQueues[lane] != null && s.buildQueues[lane].side == 0) {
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
        int losses = PlayerProfile.instance.stone;
        press(-7);
        ((PauseMenu) screen()).selectById(0);
        press(-5, -5);
        waitFor("the result", () -> game.screenState.resultImage != null);
        assertEquals(3, s.state);
        assertEquals(46, game.screenState.resultOffset);
        waitFor("the losing music", () -> (int) Emulator.<Integer>field(MusicPlayer.instance, "lastTrack") == 4);
        waitFor("the status view", () -> screen() instanceof BattleStatusView);
        assertEquals(losses + 1, PlayerProfile.instance.stone);
        press(-5);
        waitFor("the duel screen", () -> screen() instanceof DuelScene && ((DuelScene) screen()).count == 4);
        press(-7);
        waitFor("the main menu", () -> screen() instanceof IntroScene);
    }

    @Test
    public void z_theEndReturnsToTheMapWithTheOutcome() {
        GameMain game = tutorialBattle();
        press(-7);
        closeTexts(game);
        press(-7);
        ((PauseMenu) screen()).selectById(0);
        press(-5, -5);
        waitFor("the status view", () -> screen() instanceof BattleStatusView);
        GameScene map = (GameScene) game.parent;
        int gold = game.session.sides[0].gold;
        press(-5);
        waitFor("the map's loading screen", () -> screen() instanceof ProgressScreen && screen().parent == map);
        assertEquals(3, map.mode);
        assertEquals(gold, map.resultGold);
        assertEquals(Math.max(gold, 1800), map.treasury.score);
    }
}
