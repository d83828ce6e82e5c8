/*
 * Drives each main-menu item with keys and checks the resulting screens, fields, music state and
 * saved records. menu() brings the game back to the main menu, phase 3, from whatever a previous
 * test left. Private fields such as phase, tick and pageTimer are read through Emulator.field.
 * key() sends keys through the host's display access so they also reach the payment dialog. The
 * one test that writes a save deletes it again in a finally block.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Issue: the main menu's jobs, each driven from the menu as a user would. */
public class MenuTest {
    // Main menu item ids (IntroScene): 0 continue, 1 new game, 2 help, 3 duel, 4 settings, 5 support, 6 exit.

    /** Brings the game to the main menu: screens above it are closed, the last one with "back to the menu". */
    private static IntroScene menu() {
        GameCanvas canvas = Emulator.start();
        // Each round closes one screen or moves the intro one phase on; 200 rounds without
        // reaching phase 3 fail the test.
        for (int i = 0; i < 200; i++) {
            Panel top = canvas.currentScreen;
            if (!(top instanceof IntroScene)) {
                // A screen straight over the intro and a deeper one take different ids; the wait
                // stops the next round from acting on a closing screen.
                canvas.setScreenById(top.parent instanceof IntroScene ? 91000 : 1, true);
                Emulator.waitFor("a screen to close", () -> canvas.currentScreen != top);
            } else if (phase((IntroScene) top) == 2) {
                Emulator.press(-5);
            } else if (phase((IntroScene) top) == 3) {
                return (IntroScene) top;
            } else if (phase((IntroScene) top) == 4) {
                Emulator.press(35); // the opening of a test that failed
            } else {
                // Other phases are waited out in 50 ms steps.
                Emulator.sleep(50);
            }
        }
        throw new AssertionError("the main menu did not come back");
    }

    private static int phase(IntroScene intro) {
        return Emulator.<Integer>field(intro, "phase");
    }

    /** The frame at which the text page on show turns by itself (frames drawn + frames left). */
    private static int nextTurn(IntroScene intro) {
        // tick counts frames drawn and pageTimer the frames left on the page. Their sum stays
        // fixed while a page shows and grows by the page length at each automatic turn.
        return Emulator.<Integer>field(intro, "tick") + Emulator.<Integer>field(intro, "pageTimer");
    }

    private static int playerState(int track) {
        Player[] players = Emulator.field(MusicPlayer.instance, "players");
        // -1 stands for a track that has no player.
        return players[track] == null ? -1 : players[track].getState();
    }

    /** A key as the user presses it: it goes to whatever the display shows, the payment dialog too. */
    private static void key(int code) {
        // Sent through the host's display access so whatever Displayable is current receives it;
        // then 300 ms are allowed for the reaction.
        MIDletBridge.getMIDletAccess(MainMIDlet.instance).getDisplayAccess().keyPressed(code);
        Emulator.sleep(300);
    }

    private static Object shown() {
        return Display.getDisplay(MainMIDlet.instance).getCurrent();
    }

    /** From the menu, new game without a save: '#' skips the opening, '#' the chapters, "no" to the tutorial. */
    private static GameScene startPlainGame() {
        Emulator.newGame(false);
        // Returns the scene under the loading screen before any payment, so the caller decides
        // when to pay.
        Emulator.waitFor("the loading screen", () -> Emulator.screen() instanceof ProgressScreen);
        return (GameScene) Emulator.screen().parent;
    }

    @Test
    public void newGameOpeningPagesByKeyAndTimerThenChaptersThenPlainMap() {
        IntroScene intro = menu();
        Emulator.choose(intro, 1);
        // Without a save, new game goes straight to the story, phase 4, at group 1.
        assertEquals("no save: the story starts at once", 4, phase(intro));
        assertEquals(1, (int) Emulator.<Integer>field(intro, "groupIndex"));
        assertNotNull("each group has its scene picture", Emulator.field(intro, "sceneImage"));
        Emulator.press(-5);
        assertEquals("a key turns the page", 2, (int) Emulator.<Integer>field(intro, "groupIndex"));
        // Waiting until pageTimer runs again avoids reading the sum in the middle of a page
        // change.
        Emulator.waitFor("the next page", () -> Emulator.<Integer>field(intro, "groupIndex") == 3
                && Emulator.<Integer>field(intro, "pageTimer") > 0);
        int due = nextTurn(intro);
        Emulator.waitFor("the next page", () -> Emulator.<Integer>field(intro, "groupIndex") == 4
                && Emulator.<Integer>field(intro, "pageTimer") > 0);
        // Two automatic turns apart, the sums differ by one page length; 14 to 16 allows for
        // sampling a frame early or late.
        int frames = nextTurn(intro) - due;
        assertTrue("pages turn by themselves every 15 frames, took " + frames, frames >= 14 && frames <= 16);
        Emulator.press(-5);
        // Select inside group 4 goes to its second page instead of the next group.
        assertEquals("group 4 has a second page", 2, (int) Emulator.<Integer>field(intro, "pageIndex"));
        assertEquals(4, (int) Emulator.<Integer>field(intro, "groupIndex"));
        Emulator.press(-5);
        // Phase 6 shows nine chapter dialogs in turn, each with text and a portrait type from 1 to
        // 3.
        for (int chapter = 1; chapter <= 9; chapter++) {
            assertEquals(6, phase(intro));
            PortraitDialog page = (PortraitDialog) Emulator.screen();
            assertTrue("new_" + chapter + " read", page.text.lineCount > 0);
            assertTrue(page.portraitType >= 1 && page.portraitType <= 3 && page.portrait != null);
            Emulator.press(-5);
        }
        assertTrue(Emulator.screen() instanceof ConfirmScreen);
        // Down then select answers no to the tutorial question.
        Emulator.press(-2, -5);
        Emulator.waitFor("the loading screen", () -> Emulator.screen() instanceof ProgressScreen);
        GameScene scene = (GameScene) Emulator.screen().parent;
        assertFalse("no tutorial: the plain map scene", scene.demoMode);
    }

    @Test
    public void hashSkipsChaptersAndYesStartsTheTutorialBattle() {
        IntroScene intro = menu();
        Emulator.choose(intro, 1);
        // The first '#' ends the story pages at the chapters; the second skips the chapters to the
        // question.
        Emulator.press(35);
        assertTrue(Emulator.screen() instanceof PortraitDialog);
        Emulator.press(35);
        assertTrue("'#' skips to the tutorial question", Emulator.screen() instanceof ConfirmScreen);
        Emulator.press(-5);
        Emulator.waitFor("the loading screen", () -> Emulator.screen() instanceof ProgressScreen);
        // Yes builds a battle whose parent is the map scene in demo mode; the battle stays under
        // the loading screen until payment.
        GameMain battle = (GameMain) Emulator.screen().parent;
        assertTrue("the map scene starts with the battle", battle.parent instanceof GameScene && ((GameScene) battle.parent).demoMode);
        Emulator.paid();
        Emulator.waitFor("the battle's opening help", () -> Emulator.screen() instanceof HelpScreen);
        Emulator.press(-7);
        Emulator.waitFor("the tutorial's first text", () -> battle.tutorialStep == 0 && Emulator.screen() instanceof PortraitDialog);
    }

    @Test
    public void helpPagesScrollTurnAndBackReturnsToTheMenu() {
        IntroScene intro = menu();
        Emulator.choose(intro, 2);
        HelpScreen help = (HelpScreen) Emulator.screen();
        assertEquals(1, help.page);
        // The box holds more lines than its height over the line height can show, so the page can
        // scroll.
        assertTrue("the page is longer than its box", help.textBox.lineCount > help.textBox.height / help.textBox.getLineHeight());
        Emulator.press(-2, -2);
        // Down twice scrolls two lines, and up moves one back.
        assertEquals(2, help.textBox.topIndex);
        Emulator.press(-1);
        assertEquals(1, help.textBox.topIndex);
        Emulator.press(-4);
        assertEquals("right turns to the next page", 2, help.page);
        assertEquals(0, help.textBox.topIndex);
        int lines = help.textBox.lineCount;
        // An empty string added as a line still counts.
        help.textBox.addLine("", 2);
        assertEquals("an empty text line is a line", lines + 1, help.textBox.lineCount);
        Emulator.press(-7);
        assertSame(intro, Emulator.screen());
        assertEquals(3, phase(intro));
    }

    @Test
    public void supportShowsItsTextAndBackReturns() {
        IntroScene intro = menu();
        Emulator.choose(intro, 5);
        HelpScreen support = (HelpScreen) Emulator.screen();
        assertTrue(support.textBox.lineCount >= 3);
        Emulator.press(-7);
        assertSame(intro, Emulator.screen());
    }

    @Test
    public void duelWhileLockedShowsDuelInfo() {
        IntroScene intro = menu();
        assertFalse(PlayerProfile.instance.duelUnlocked);
        Emulator.choose(intro, 3);
        HelpScreen info = (HelpScreen) Emulator.screen();
        // On back, closeAction 60000 returns to the main menu.
        assertEquals("closes back to the menu", 60000, info.closeAction);
        assertTrue(info.textBox.lineCount >= 3);
        Emulator.press(-7);
        assertSame(intro, Emulator.screen());
    }

    @Test
    public void settingsSoundAndSpeedAreSavedAndReadBackAtTheNextStart() throws Exception {
        IntroScene intro = menu();
        // GameCanvas.gameSpeed is the stored setting plus 3; for example, setting 1 runs at 4.
        assertEquals("the canvas speed is the setting + 3", MainMIDlet.gameSpeed + 3, GameCanvas.gameSpeed);
        Emulator.waitFor("the title music", () -> playerState(0) == Player.STARTED);
        Emulator.choose(intro, 4);
        PauseMenu settings = (PauseMenu) Emulator.screen();
        // The items are sound, speed and continue; select on sound turns it off and stops the
        // title track.
        assertEquals("sound, speed, continue", 3, settings.count);
        Emulator.press(-5);
        assertFalse(MainMIDlet.soundEnabled);
        assertTrue("music stops", playerState(0) != Player.STARTED);
        // The cursor stays on the chosen item, so down reaches speed. Each select steps speed 2 to
        // 1, then 0, then back to 2.
        Emulator.press(-2, -5);
        assertEquals(1, MainMIDlet.gameSpeed);
        assertEquals(4, GameCanvas.gameSpeed);
        Emulator.press(-5, -5);
        assertEquals("speed runs 2, 1, 0, then 2 again", 2, MainMIDlet.gameSpeed);
        // A fourth select takes 2 back to 1.
        Emulator.press(-5);
        Emulator.press(-2, -5); // speed 1 kept; continue
        assertSame("continue returns to the menu", intro, Emulator.screen());
        Emulator.sleep(300);
        assertTrue("no music while the sound is off", playerState(0) != Player.STARTED);

        // The next start reads the "config" record back over the defaults.
        MainMIDlet.soundEnabled = true;
        MainMIDlet.gameSpeed = 2;
        // loadSettings overwrites both fields from the config record, so the saved off and 1 come
        // back.
        MainMIDlet.loadSettings();
        assertFalse(MainMIDlet.soundEnabled);
        assertEquals(1, MainMIDlet.gameSpeed);

        Emulator.choose(intro, 4);
        // Select turns sound on; up from the first item wraps to continue, which returns to the
        // menu.
        Emulator.press(-5, -1, -5);
        assertTrue(MainMIDlet.soundEnabled);
        Emulator.waitFor("the music back on", () -> playerState(0) == Player.STARTED);
        assertSame(intro, Emulator.screen());
    }

    @Test
    public void loadingScreenTipBarPromptAndUnpaidPaymentReturnsToIt() {
        IntroScene intro = menu();
        startPlainGame();
        ProgressScreen loading = (ProgressScreen) Emulator.screen();
        TextBox tip = Emulator.field(loading, "tipText");
        assertTrue("a tip is shown", tip.lineCount > 0);
        // complete marks the bar at 100%, when done equals total.
        Emulator.waitFor("the bar at 100%", () -> Emulator.<Boolean>field(loading, "complete"));
        assertEquals(Emulator.<Integer>field(loading, "total"), Emulator.<Integer>field(loading, "done"));
        // blinkTick keeps counting after completion and drives the blinking prompt.
        int blink = Emulator.<Integer>field(loading, "blinkTick");
        Emulator.sleep(300);
        assertTrue("the prompt blinks", Emulator.<Integer>field(loading, "blinkTick") > blink);
        // Select and '#' both open the payment dialog; back declines, which puts the canvas back
        // with the loading screen still on top.
        for (int code : new int[] {-5, 35}) {
            key(code);
            assertTrue("a key opens the payment dialog", shown() instanceof DialogCanvas);
            key(-7);
            assertSame("unpaid: back to the loading screen", Emulator.canvas, shown());
            assertSame(loading, Emulator.screen());
        }
        Emulator.sleep(300);
        // Declining twice has not let the loading screen pass on to the game.
        assertSame("nothing passed the payment", loading, Emulator.screen());
    }

    @Test
    public void continueIsListedFirstOnlyWithASaveAndOpensTheSavedGame() throws Exception {
        IntroScene intro = menu();
        // head is the first menu item; without a save it is new game (1).
        assertEquals("no save: new game comes first", 1, intro.head.id);
        GameScene scene = startPlainGame();
        Emulator.paid();
        Emulator.waitFor("the map", () -> Emulator.screen() == scene && scene.initialized);
        // A distinct gold value marks the saved game, so the continued one can be told apart.
        scene.treasury.goldInHand = 4321;
        scene.saveGame();
        try {
            // The pause menu's help comes back to the pause menu; its last item leaves for the main menu.
            Emulator.press(-7);
            PauseMenu pause = (PauseMenu) Emulator.screen();
            Emulator.press(-5);
            assertTrue(Emulator.screen() instanceof HelpScreen);
            Emulator.press(-7);
            assertSame(pause, Emulator.screen());
            // Up from the first pause item wraps to its last, which leaves for the main menu.
            Emulator.press(-1, -5);
            Emulator.waitFor("the main menu", () -> Emulator.screen() == intro && phase(intro) == 3);
            assertEquals("continue is listed", 0, intro.head.id);
            assertSame("and selected first", intro.head, intro.selected);

            // New game over a save asks first; no keeps the menu.
            Emulator.choose(intro, 1);
            assertTrue(Emulator.screen() instanceof ConfirmScreen);
            // Down then select answer no, keeping the save and the menu.
            Emulator.press(-2, -5);
            assertSame(intro, Emulator.screen());
            assertEquals(3, phase(intro));

            Emulator.choose(intro, 0);
            Emulator.waitFor("the loading screen", () -> Emulator.screen() instanceof ProgressScreen);
            GameScene saved = (GameScene) Emulator.screen().parent;
            // Continue builds a new scene loaded from the save instead of reusing the old one.
            assertFalse(saved == scene);
            Emulator.paid();
            Emulator.waitFor("the saved map", () -> Emulator.screen() == saved && saved.initialized);
            assertEquals(4321, saved.treasury.goldInHand);
        } finally {
            // The save is removed so later tests see no save.
            RecordStore.deleteRecordStore("savefile");
        }
    }

    @Test
    public void pauseAndResumeBringBackTheScreenWithItsMusic() throws Exception {
        IntroScene intro = menu();
        Emulator.waitFor("the title music", () -> playerState(0) == Player.STARTED);
        MIDletAccess host = MIDletBridge.getMIDletAccess(MainMIDlet.instance);
        // Calls pauseApp then startApp as the host would; the screen and the title music must both
        // come back.
        host.pauseApp();
        host.startApp();
        assertSame(intro, Emulator.screen());
        Emulator.waitFor("the music again", () -> playerState(0) == Player.STARTED);
        assertEquals(3, phase(intro));
    }
}
