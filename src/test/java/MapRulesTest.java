/*
 * Checks the map's turn rules directly on city and treasury fields, using one new game started
 * once for the whole class. Before each test the map is left under its '*' help, random defence is
 * switched off and all thirteen cities go to owner 1. own then hands single cities to the player.
 * Settlement runs on the frame thread through onFrame, and the summary it opens is read and closed
 * again before the test goes on.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the map jobs, on a plain new game's map, kept under its '*' help meanwhile. */
public class MapRulesTest {
    private static GameScene map;

    @BeforeClass
    public static void toTheMap() {
        Emulator.start();
        Emulator.press(-5);
        Emulator.newGame(false);
        map = (GameScene) Emulator.paid();
        Emulator.waitFor("the map", () -> Emulator.screen() == map && map.initialized);
    }

    @Before
    public void underTheHelp() {
        // When the map itself is on top, '*' opens its help; otherwise the help is expected to be
        // open already.
        if (Emulator.screen() == map) {
            Emulator.press(42);
        }
        assertSame(map, Emulator.screen().parent);
        map.defenseChance = 0;
        // With all thirteen cities reset to the other owner, only cities passed through own count
        // for the player.
        for (int i = 0; i < 13; i++) {
            City.cities[i].owner = 1;
        }
    }

    private static City own(int i, int level, int flags, int workshops) {
        City c = City.cities[i];
        // Owner 0 is the player; emptying the queue and stopping any expansion keeps an earlier
        // test's state out of this city.
        c.owner = 0;
        c.level = level;
        c.buildingFlags = flags;
        c.granaryCount = workshops;
        c.firstSlot = c.lastSlot = null;
        c.slotCount = c.slotFlags = 0;
        c.upgrading = false;
        return c;
    }

    /** Runs the step on the frame thread, where screens can be built. */
    private static void onFrame(Runnable step) {
        // The flag is set only after the step returns, so waitFor also waits out the whole step.
        java.util.concurrent.atomic.AtomicBoolean done = new java.util.concurrent.atomic.AtomicBoolean();
        // A throwaway panel whose onEnter runs the step when the canvas enters it.
        Emulator.canvas.setScreen(new Panel() {
            public void onEnter() {
                step.run();
                done.set(true);
            }
        }, true);
        Emulator.waitFor("the step", done::get);
    }

    private static String settle(int score) {
        map.treasury.goldInHand = score;
        onFrame(() -> map.settle(false));
        String text = MapTest.lines(MapTest.summary().textBox);
        Emulator.press(-7);
        // Back closes the summary; screen id 1 is then set, and the wait holds until the top
        // screen again sits directly over the map.
        Emulator.canvas.setScreenById(1, true);
        Emulator.waitFor("the help again", () -> Emulator.screen().parent == map);
        return text;
    }

    private static String slots(City c) {
        StringBuilder s = new StringBuilder();
        // Reads indices 0 to getMaxSlots inclusive, so the asserted strings hold six entries:
        // built buildings first, queued ones next, zeros for empty slots.
        for (int i = 0; i <= c.getMaxSlots(); i++) {
            s.append(c.getSlotType(i)).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    public void settlementTakesUpkeepThenAddsIncomeOfOwnedCitiesThenCapsAndAdvancesBuilds() {
        // Worked numbers used below: incomes are 70, 100 and 140 for levels 1 to 3; upkeep is 37
        // for flag 1, 42 for 2, 40 for 4, 35 for 8 and 23 per granary.
        map.treasury.goldCap = 4000;
        City first = own(0, 3, 1 | 16, 2);
        first.addSlot(16, 1);
        first.addSlot(4, 2);
        own(4, 2, 8, 0).startUpgrade();
        City.cities[4].upgradeTimer = 1;
        City.cities[5].buildingFlags = 2;
        // Upkeep is 37 + 2 x 23 + 35 = 118, taken on what is built before the granary finishes.
        // Income is 140 + 100 = 240, with city 4 still counted at level 2. So 1000 + 240 - 118 =
        // 1122.
        assertEquals("建筑物|1座建设完成|城|1座扩张完成|城收益|+240  黄金|建筑物维持费|-118 黄金|总收益|+122 黄金|",
                settle(1000));
        assertEquals(1122, map.treasury.goldInHand);
        // Then the builds advance: the granary completes, the flag 4 slot drops from two turns to
        // one, and city 4 reaches level 3 with its 1800 wall.
        assertEquals(3, first.granaryCount);
        assertEquals(1, first.firstSlot.timer);
        assertEquals(3, City.cities[4].level);
        assertEquals(1800, City.cities[4].wallHp);

        City.cities[4].owner = 1;
        own(0, 1, 1, 0);
        settle(3990);
        assertEquals("3990 - 37 + 70 cut to the cap", 4000, map.treasury.goldInHand);

        own(0, 3, 31, 1);
        // Level 3 with all five flags and one granary: upkeep 37 + 42 + 40 + 35 + 23 = 177 against
        // income 140 gives -37, and 10 - 37 = -27, so gold may go negative.
        assertTrue(settle(10).endsWith("建筑物维持费|-177 黄金|总收益|-37 黄金|"));
        assertEquals("upkeep above income", -27, map.treasury.goldInHand);
    }

    @Test
    public void theQueueHoldsOneOfEachButGranariesWithinTheLevelsSlotsAndBuildsInTurns() {
        City c = new City();
        c.level = 1;
        // At level 1 the queue takes two entries, one of each type except the granary (16), which
        // may repeat once the level has room.
        assertTrue(c.addSlot(8, 0));
        assertFalse("one foundry", c.addSlot(8, 0));
        assertTrue(c.addSlot(16, 0));
        assertFalse("two slots at level 1", c.addSlot(16, 0));
        c.level = 2;
        assertTrue("granaries repeat", c.addSlot(16, 0));
        assertFalse(c.addSlot(4, 0));
        c.level = 3;
        assertTrue(c.addSlot(4, 0));
        // Removal is by index: the queue 8 16 16 4 loses the 4 at index 3; after adding 2, index 1
        // drops one granary.
        c.removeSlot(3);
        assertTrue(c.addSlot(2, 0));
        c.removeSlot(1);
        assertEquals("8 16 2 0 0 0", slots(c));
        c.tick();
        assertEquals("built ones first", "16 8 2 0 0 0", slots(c));
        assertEquals(1, c.granaryCount);
        c.tick();
        c.tick();
        assertEquals(2 | 8 | 16, c.buildingFlags);
        assertNull(c.lastSlot);
        assertTrue(c.addSlot(1, 0));
        assertSame(c.firstSlot, c.lastSlot);
        assertEquals("upkeep of what is built", 42 + 35 + 23, c.getUpkeep());
        // setFlag raises the granary count to two, so one clearFlag keeps the bit and only the
        // second removes it.
        c.setFlag(16);
        c.clearFlag(16);
        assertEquals(16, c.buildingFlags & 16);
        c.clearFlag(16);
        assertEquals("the last granary goes", 0, c.buildingFlags & 16);
    }

    @Test
    public void anExpansionTakesItsTurnsRaisesTheLevelAndStopsAtThree() {
        // Three ticks take level 1 to 2; the expansion from level 2 needs four, and a cancel stops
        // it without raising the level.
        City c = new City();
        c.level = 1;
        c.startUpgrade();
        c.tick();
        c.tick();
        assertEquals(1, c.level);
        c.tick();
        assertEquals(2, c.level);
        assertFalse(c.upgrading);
        assertEquals("the new level's walls", 1300, c.wallHp);
        c.startUpgrade();
        assertEquals(4, c.upgradeTimer);
        c.cancelUpgrade();
        for (int i = 0; i < 4; i++) {
            c.tick();
        }
        assertEquals("cancelled", 2, c.level);
        c.level = 3;
        c.startUpgrade();
        assertFalse(c.upgrading);
    }

    @Test
    public void theSaveHoldsTreasuryCitiesAndTheTurnAndLoadsBackAsItWas() throws Exception {
        Stats t = map.treasury;
        t.goldCap = 6000;
        t.goldInHand = 1234;
        t.unlockedBuildings = 26;
        t.helpShownMask = 9;
        t.secondsPlayed = 77;
        City c = own(0, 3, 16, 2);
        c.addSlot(16, 1);
        c.addSlot(4, 2);
        own(5, 2, 8, 0).startUpgrade();
        City.cities[8].techBuff = 0;
        map.camX = 12;
        map.pendingDefense = 1;
        map.defenseChance = 17;
        map.fromCity = 5;
        map.toCity = 8;
        map.selCity = 5;
        map.selAction = 1;
        map.saveGame();
        byte[] saved = MapTest.saved();
        t.goldInHand = t.unlockedBuildings = t.helpShownMask = 0;
        own(0, 1, 0, 0);
        map.loadGame();
        assertEquals(1234, t.goldInHand);
        assertEquals(9, t.helpShownMask);
        // Two built granaries list first, then the queued granary and flag 4.
        assertEquals("16 16 16 4 0 0", slots(City.cities[0]));
        assertEquals(2, City.cities[0].lastSlot.timer);
        assertTrue(City.cities[5].upgrading);
        assertEquals(0, City.cities[5].owner + City.cities[8].techBuff);
        assertEquals(5, map.selCity);
        // Saving again right after loading must give the same bytes, so load restores everything
        // save wrote.
        map.saveGame();
        assertArrayEquals(saved, MapTest.saved());

        // With the store gone, loadGame starts a fresh game: empty queues, city 8's techBuff at 4,
        // and selection and pending defence at 0.
        RecordStore.deleteRecordStore("savefile");
        map.loadGame();
        assertEquals("no save: a fresh game", 0, City.cities[0].slotCount);
        assertEquals(4, City.cities[8].techBuff);
        assertEquals(0, map.selCity);
        assertEquals(0, map.pendingDefense);
    }

    @Test
    public void everyTextTheMapBuildsAKeyForIsThere() throws Exception {
        java.util.List<String> keys = new java.util.ArrayList<>();
        for (int i = 0; i < 13; i++) {
            keys.add("de" + i);
        }
        for (int i = 1; i <= 6; i++) {
            keys.add("v_" + i + "_1");
            keys.add("d_" + i + "_1");
            keys.add("hmh" + (i - 1));
        }
        for (int i = 1; i <= 9; i++) {
            // i from 1 to 9 gives dd1_1_1, dd1_2_1, dd1_3_1, then at i = 4 (4 + 2) / 3 = 2 and 3 %
            // 3 + 1 = 1 for dd2_1_1, up to dd3_3_1.
            keys.add("dd" + ((i + 2) / 3) + "_" + ((i - 1) % 3 + 1) + "_1");
        }
        for (String k : new String[] {"f", "m", "c"}) {
            keys.add("se" + k + "a");
            keys.add("se" + k + "e_1");
            keys.add("se" + k + "s_1");
        }
        keys.addAll(java.util.Arrays.asList("hmh6", "fv_1", "fd_1", "fbe_1", "end_1"));
        for (String key : keys) {
            java.io.DataInputStream in = Assets.instance.openResource("/text/" + key + ".txt");
            assertNotNull(key, in);
            // Keys with '_' other than the hmh ones begin with an int portrait number that must
            // lie in 1..3; the rest are given 1.
            int portrait = key.contains("_") && !key.startsWith("hmh") ? in.readInt() : 1;
            TextBox box = new TextBox(166, 147, javax.microedition.lcdui.Font.getDefaultFont(), true);
            box.readLines(in);
            assertTrue(key, box.lineCount > 0 && portrait >= 1 && portrait <= 3);
        }
    }
}
