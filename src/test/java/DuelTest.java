/*
 * Tests the duel screen end to end: the records and rating it draws, its item order and side
 * switch, reset with confirm, starting a duel on a city pair, quitting, the opponent set up from
 * the rating, and how each outcome changes the records. openDuel writes the profile values a test
 * needs and opens the screen from the main menu. shot draws the screen once on the game thread,
 * using solid-colour images for the digits and portraits, and shown reads the numbers back from
 * pixel colours. saved loads a fresh profile from the record store to check what was written.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Issue: duel mode. With the duel flag in the "profile" record, the main menu's duel item opens
 * the duel screen: records and rating, reset, start a duel, back. Records as drawn: the left
 * side's wins, losses, draws, then the right side's, and the rating.
 */
public class DuelTest {
    /**
     * Digit d is drawn in GLYPH + d. Because GLYPH's low byte is 0, XOR with GLYPH gives d back,
     * and any other colour gives 10 or more. ONE and TWO fill the two portraits.
     */
    private static final int GLYPH = 0x00FF00, ONE = 0xFF0000, TWO = 0x0000FF;

    @Test
    public void screenShowsChosenSideRecordsAndRatingAndMovesThroughItems() throws Exception {
        // The record is 1 2 3 on the left and 40 50 60 on the right, with rating 1234. The top row
        // shows the sums 41 52 63. Pixel (32, 49) samples the portrait on the side item.
        DuelScene duel = openDuel(1, 2, 3, 40, 50, 60, 1234);
        int[] px = shot(duel);
        assertEquals("side 0's portrait", ONE, px[49 * 176 + 32]);
        assertEquals("41 52 63 | 1 2 3 | 40 50 60 | 1234", shown(px));
        assertEquals(1, duel.selected.id);
        int[] ids = new int[5];
        // Four downs and one up give ids 2, 4, 5, 1, 5: the list wraps from 5 back to 1, and up
        // from 1 goes to 5.
        for (int i = 0; i < 4; i++) {
            Emulator.press(-2);
            ids[i] = duel.selected.id;
        }
        Emulator.press(-1);
        ids[4] = duel.selected.id;
        assertEquals("down: start, reset, back, then around; up goes back", "[2, 4, 5, 1, 5]",
                java.util.Arrays.toString(ids));
        // Down and fire on the side item switches to side 1. The portrait turns TWO and the item's
        // id becomes 0, the side it now offers, while the records stay as drawn. Fire again
        // returns to side 0, id 1.
        Emulator.press(-2, -5);
        px = shot(duel);
        assertEquals("the side item switches to side 1", TWO, px[49 * 176 + 32]);
        assertEquals("it now offers side 0", 0, duel.selected.id);
        assertEquals("41 52 63 | 1 2 3 | 40 50 60 | 1234", shown(px));
        Emulator.press(-5);
        assertEquals(ONE, shot(duel)[49 * 176 + 32]);
        assertEquals(1, duel.selected.id);
    }

    @Test
    public void resetAsksThenYesClearsAndSavesAndNoKeeps() throws Exception {
        // Reset is item 4. Down and then fire answers no and keeps the values. Fire alone answers
        // yes: it zeroes all six counts, sets the rating to 1000, and saves with the duel flag
        // kept.
        DuelScene duel = openDuel(1, 2, 3, 4, 5, 6, 1300);
        Emulator.choose(duel, 4);
        Emulator.waitFor("the confirm", () -> Emulator.screen() instanceof ConfirmScreen);
        Emulator.press(-2, -5);
        Emulator.waitFor("the duel screen", () -> Emulator.screen() == duel);
        assertEquals("no keeps", "1 2 3 4 5 6 1300", text(PlayerProfile.instance));
        Emulator.choose(duel, 4);
        Emulator.waitFor("the confirm", () -> Emulator.screen() instanceof ConfirmScreen);
        Emulator.press(-5);
        Emulator.waitFor("the duel screen", () -> Emulator.screen() == duel);
        assertEquals("yes clears", "0 0 0 0 0 0 1000", text(PlayerProfile.instance));
        assertEquals("and saves", "0 0 0 0 0 0 1000", text(saved()));
        assertTrue("the duel flag stays", saved().duelUnlocked);
        assertEquals("0 0 0 | 0 0 0 | 0 0 0 | 1000", shown(shot(duel)));
    }

    @Test
    public void startPlaysARandomPairOnTheChosenSideAndItsResultIsRecorded() throws Exception {
        // The city ids come from the screen's private fields and must match one of the 12 pairs in
        // the data file. Side 0 plays the left city. Surrendering is a left loss, so leftLosses
        // goes from 2 to 3, the rating from 1100 to 1095, and the losses sum to 3 + 5 = 8.
        DuelScene duel = openDuel(1, 2, 3, 4, 5, 6, 1100);
        GameMain game = loadDuel(duel);
        int left = Emulator.<Integer>field(duel, "leftCityId"), right = Emulator.<Integer>field(duel, "rightCityId");
        assertTrue(left + "/" + right + " is a pair of /data/duelmap.dat", pairs().contains(left + "/" + right));
        assertNotNull(City.cities[left]);
        assertNotNull(City.cities[right]);
        GameSession s = game.session;
        assertTrue("a duel", s.duelMode);
        assertEquals("side 0 plays the left city", left, s.mySide.cityIndex);
        assertEquals(0, s.playerSide);
        surrender(game);
        assertSame("back on the duel screen", duel, Emulator.screen());
        assertEquals("a left loss, rating -5", "1 3 3 4 5 6 1095", text(PlayerProfile.instance));
        assertEquals("1 3 3 4 5 6 1095", text(saved()));
        assertEquals("5 8 9 | 1 3 3 | 4 5 6 | 1095", shown(shot(duel)));
    }

    @Test
    public void backKeyAndBackItemReturnToTheMainMenu() {
        // Both the back key and item 5 return to the main menu in phase 3. Quitting a running duel
        // through pause item 5 is saved as a left loss, with rating 1000 - 5 = 995.
        DuelScene duel = openDuel(0, 0, 0, 0, 0, 0, 1000);
        Emulator.press(-7);
        Emulator.waitFor("the main menu", () -> Emulator.screen() instanceof IntroScene);
        assertEquals(3, (int) Emulator.<Integer>field(Emulator.screen(), "phase"));
        duel = openDuel(0, 0, 0, 0, 0, 0, 1000);
        Emulator.choose(duel, 5);
        Emulator.waitFor("the main menu", () -> Emulator.screen() instanceof IntroScene);
        assertEquals(3, (int) Emulator.<Integer>field(Emulator.screen(), "phase"));
        GameMain game = loadDuel(openDuel(0, 0, 0, 0, 0, 0, 1000));
        closeHelp(game);
        Emulator.press(-7);
        Emulator.waitFor("the pause menu", () -> Emulator.screen() instanceof PauseMenu);
        Emulator.choose((ItemMenu) Emulator.screen(), 5);
        Emulator.waitFor("the main menu", () -> Emulator.screen() instanceof IntroScene);
        Emulator.sleep(300);
        assertEquals(3, (int) Emulator.<Integer>field(Emulator.screen(), "phase"));
        assertEquals("quitting the duel counts as a left loss", "0 1 0 0 0 0 995", text(saved()));
    }

    /** The rating sets up the opponent's city: its gold (its wood) and its pace; the player keeps 900. */
    @Test
    public void ratingSetsUpTheOpponentsCityWithFloors() throws Exception {
        // At rating 1200 the opponent city has 1000 wood, 27 iron, 25 gold and 25 stone. The AI's
        // production timer takes the iron value and its shot timer the gold value. The opponent
        // starts with the wood as gold, and the player with 900.
        DuelScene duel = openDuel(0, 0, 0, 0, 0, 0, 1200);
        GameMain game = loadDuel(duel);
        GameSession s = game.session;
        assertEquals("side 0's opponent is the right city", (int) Emulator.<Integer>field(duel, "rightCityId"),
                s.enemySide.cityIndex);
        assertEquals("wood iron gold stone", "1000 27 25 25", city(City.cities[s.enemySide.cityIndex]));
        assertEquals(900, s.mySide.gold);
        assertEquals(1000, s.enemySide.gold);
        assertEquals("production every iron ticks", 27, s.ai.productionTimer);
        assertEquals("a shot every gold ticks", 25, s.ai.shotTimer);
        surrender(game);

        // At rating 3000 the wood is 1900, while iron and gold stop at 0 and stone at 1. The
        // player still gets 900.
        duel = openDuel(0, 0, 0, 0, 0, 0, 3000);
        game = loadDuel(duel);
        s = game.session;
        assertEquals("iron and gold floor at 0, stone at 1", "1900 0 0 1", city(City.cities[s.enemySide.cityIndex]));
        assertEquals(900, s.mySide.gold);
        assertEquals(1900, s.enemySide.gold);
        surrender(game);
    }

    /** Win, loss and draw count on the player's side (left for side 0, right for side 1), and move the rating. */
    @Test
    public void recordsFollowOutcomeAndSide() throws Exception {
        // Fire on the side item picks side 1 before the start item is chosen.
        DuelScene duel = openDuel(0, 0, 0, 0, 0, 0, 1000);
        Emulator.press(-5);
        GameMain game = loadDuel(duel);
        GameSession s = game.session;
        assertEquals("the side item chose side 1", 1, s.playerSide);
        closeHelp(game);
        List<String> after = new ArrayList<>();
        // Runs on the game thread, so all six round ends happen between frames. For each side it
        // forces state 1, ends the round as a win, a loss or a draw, and records the profile after
        // each.
        onGameThread(() -> {
            for (int side = 0; side < 2; side++) {
                for (int outcome = 2; outcome <= 4; outcome++) {
                    s.playerSide = side;
                    s.state = 1;
                    if (outcome == 2) {
                        s.winRound(false);
                    } else if (outcome == 3) {
                        s.loseRound(false);
                    } else {
                        s.drawRound();
                    }
                    after.add(text(PlayerProfile.instance));
                }
            }
            s.playerSide = 1;
        });
        // A win adds 10 to the rating, a loss takes 5 and a draw takes 3: 1000, 1010, 1005, 1002,
        // then 1012, 1007, 1004. Each count goes to the side set in playerSide.
        assertEquals("[1 0 0 0 0 0 1010, 1 1 0 0 0 0 1005, 1 1 1 0 0 0 1002,"
                + " 1 1 1 1 0 0 1012, 1 1 1 1 1 0 1007, 1 1 1 1 1 1 1004]", after.toString());
        assertEquals("1 1 1 1 1 1 1004", text(saved()));
        // The result views close back to the duel screen, whose sums row then reads 2 2 2.
        closeResults();
        assertEquals("2 2 2 | 1 1 1 | 1 1 1 | 1004", shown(shot(duel)));
    }

    // ---- helpers ----

    /** Writes the profile record with the duel flag, then opens the duel screen from the main menu. */
    private static DuelScene openDuel(int... r) {
        // Reuses the running emulator. If the duel screen is current, back returns to the main
        // menu. Phase 2 is the title, where fire moves on. The values in r are left wins, losses
        // and draws, then right wins, losses and draws, then the rating. They are saved before
        // duel item 3 opens the screen, which is returned once its loaded flag is set.
        Emulator.start();
        if (Emulator.screen() instanceof DuelScene) {
            Emulator.press(-7);
        }
        Emulator.waitFor("the title or the main menu", () -> Emulator.screen() instanceof IntroScene
                && Emulator.<Integer>field(Emulator.screen(), "phase") >= 2);
        IntroScene intro = (IntroScene) Emulator.screen();
        if (Emulator.<Integer>field(intro, "phase") == 2) {
            Emulator.press(-5);
        }
        PlayerProfile p = PlayerProfile.instance;
        p.leftWins = r[0]; p.leftLosses = r[1]; p.leftDraws = r[2]; p.rightWins = r[3]; p.rightLosses = r[4]; p.rightDraws = r[5];
        p.rating = r[6];
        p.duelUnlocked = true;
        p.save();
        Emulator.choose(intro, 3);
        Emulator.waitFor("the duel screen", () -> Emulator.screen() instanceof DuelScene
                && Emulator.<Boolean>field(Emulator.screen(), "loaded"));
        return (DuelScene) Emulator.screen();
    }

    /** The start item, then the loading screen; the paid answer sets the battle up (its opening help is up). */
    private static GameMain loadDuel(DuelScene duel) {
        // Item 2 starts the duel. Emulator.paid returns the loading screen's parent, which is the
        // battle.
        Emulator.choose(duel, 2);
        GameMain game = (GameMain) Emulator.paid();
        Emulator.waitFor("the battle's opening help", () -> Emulator.screen() instanceof HelpScreen);
        return game;
    }

    private static void closeHelp(GameMain game) {
        // Fires at any HelpScreen and polls every 100 ms until the session leaves state 0.
        while (game.session.state == 0) {
            if (Emulator.screen() instanceof HelpScreen) {
                Emulator.press(-5);
            }
            Emulator.sleep(100);
        }
    }

    /** Pause menu, surrender, yes; then the result views close back to the duel screen. */
    private static void surrender(GameMain game) {
        // choose fires pause item 0, and the extra fire answers yes.
        closeHelp(game);
        Emulator.press(-7);
        Emulator.waitFor("the pause menu", () -> Emulator.screen() instanceof PauseMenu);
        Emulator.choose((ItemMenu) Emulator.screen(), 0);
        Emulator.press(-5);
        closeResults();
    }

    private static void closeResults() {
        // Each poll fires at any status view on top, until the duel screen is back and loaded.
        Emulator.waitFor("the duel screen", () -> {
            if (Emulator.screen() instanceof BattleStatusView) {
                Emulator.press(-5);
            }
            return Emulator.screen() instanceof DuelScene && Emulator.<Boolean>field(Emulator.screen(), "loaded");
        });
    }

    private static PlayerProfile saved() {
        PlayerProfile p = new PlayerProfile();
        // Starting the rating at -1 makes the checks fail unless load() sets it from the record.
        p.rating = -1;
        p.load();
        return p;
    }

    private static String text(PlayerProfile p) {
        // Gives the six counts and then the rating in openDuel's argument order, so expected
        // values read the same as the calls.
        return p.leftWins + " " + p.leftLosses + " " + p.leftDraws + " " + p.rightWins + " " + p.rightLosses + " " + p.rightDraws + " " + p.rating;
    }

    private static String city(City c) {
        // Gives these four City fields in the order that ratingSetsUpTheOpponentsCityWithFloors
        // labels wood, iron, gold and stone.
        return c.enemyStartGold + " " + c.productionDelay + " " + c.shotDelay + " " + c.aimSpread;
    }

    private static List<String> pairs() throws Exception {
        List<String> pairs = new ArrayList<>();
        // Reads 12 pairs of ints, the left city id and then the right one, from the start of the
        // resource.
        DataInputStream in = Assets.instance.openResource("/data/duelmap.dat");
        for (int i = 0; i < 12; i++) {
            pairs.add(in.readInt() + "/" + in.readInt());
        }
        return pairs;
    }

    private static void onGameThread(Runnable work) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // Queues the work on the display's serial queue and waits up to 10 seconds. Counting down
        // in finally releases the wait even if the work throws. The assertion fails on a timeout.
        Display.getDisplay(MainMIDlet.instance).callSerially(() -> {
            try {
                work.run();
            } finally {
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /**
     * Draws the duel screen once into a picture, between the game's frames, with stand-in pictures
     * whose colours tell what was drawn: digit d in colour GLYPH + d, the portraits in ONE and TWO.
     */
    private static int[] shot(DuelScene duel) throws Exception {
        // The 50-pixel-wide glyph strip holds 10 digits of 5 px each. Digit d fills columns 5d to
        // 5d + 4 in GLYPH + d, so 7 covers 35 to 39.
        Image glyphs = Image.createImage(50, 8), one = Image.createImage(26, 27), two = Image.createImage(28, 28);
        Image shot = Image.createImage(176, 208);
        for (int d = 0; d < 10; d++) {
            fill(glyphs, 5 * d, 5, GLYPH + d);
        }
        fill(one, 0, 26, ONE);
        fill(two, 0, 28, TWO);
        onGameThread(() -> {
            // The current digit image and portraits are kept, swapped out, drawn into shot through
            // GameCanvas.graphics, and then restored. All of this happens in one game-thread task,
            // so no frame in between sees the swapped images.
            Image bar = CommonImages.digitImage, a = Emulator.field(duel, "leftUnitImage"), b = Emulator.field(duel, "rightUnitImage");
            CommonImages.digitImage = glyphs;
            set(duel, "leftUnitImage", one);
            set(duel, "rightUnitImage", two);
            GameCanvas.graphics = shot.getGraphics();
            duel.draw();
            GameCanvas.graphics = null;
            CommonImages.digitImage = bar;
            set(duel, "leftUnitImage", a);
            set(duel, "rightUnitImage", b);
        });
        int[] px = new int[176 * 208];
        shot.getRGB(px, 0, 176, 0, 0, 176, 208);
        for (int i = 0; i < px.length; i++) {
            // Drops the alpha byte so that colours compare with the 24-bit constants.
            px[i] &= 0xFFFFFF;
        }
        return px;
    }

    /** The sums, the left side's, the right side's records, then the rating (centred under the portrait). */
    private static String shown(int[] px) {
        StringBuilder s = new StringBuilder();
        // Reads nine rows at x 115, three per group: the sums, the left record and the right
        // record. The rating is read at x 31, row 59, and shows as '?' unless it has exactly 4
        // digits.
        int[] rows = {34, 43, 52, 77, 86, 95, 120, 129, 138};
        for (int i = 0; i < rows.length; i++) {
            s.append(number(px, 115, rows[i])).append(i % 3 == 2 ? " | " : " ");
        }
        String rating = number(px, 39 - 8, 59);
        return s.append(rating.length() == 4 ? rating : "?").toString();
    }

    /** Glyphs are 4 px apart; the game area's top is 20 px down the picture. */
    private static String number(int[] px, int x, int y) {
        StringBuilder s = new StringBuilder();
        // Samples row y + 24 at x + 2 + 4k for the k-th digit and stops at the first pixel whose
        // XOR with GLYPH is 10 or more. For example, a pixel in GLYPH + 6 adds '6'.
        for (int c; (c = px[(y + 24) * 176 + x + 2 + 4 * s.length()] ^ GLYPH) < 10;) {
            s.append(c);
        }
        return s.toString();
    }

    private static void fill(Image image, int x, int w, int color) {
        Graphics g = image.getGraphics();
        g.setColor(color);
        // Fills a full-height band w px wide starting at column x.
        g.fillRect(x, 0, w, image.getHeight());
    }

    private static void set(Object owner, String name, Object value) {
        try {
            // Writes a private field declared on the owner's own class. Reflection failures become
            // assertion errors.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
