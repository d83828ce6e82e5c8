/*
 * Checks the battle rules of GameSession, Unit, AttackState and EnemyAi by building a real session
 * through battle(), placing units with unit() and stepping it with ticks() or tick(). Each test
 * starts from fresh sessions with the AI switched off, unless it turns it on, so only the units it
 * places act. Expected values are the worked numbers of the rules: costs and refunds, percentage
 * damage, effect durations, slot payouts and rating changes. PlayerProfile.instance is shared by
 * all sessions, so rating checks that follow each other depend on their order.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Issue "Battles": the rules under the battle jobs, on sessions set up the way GameMain, its
 * loading screen and the paid answer (50000) set them up, ticked as GameMain.onDraw ticks them.
 */
public class BattleRulesTest {
    @BeforeClass
    public static void startGame() {
        // Runs once for the class, before the first session is built.
        Emulator.start();
    }

    /** Campaign: the player (side 0) attacks city 1 from city 0 in the field; duel: both in castles. */
    private static GameSession battle(boolean duel) {
        GameMain main = duel ? new GameMain(MainMIDlet.instance, true, 0, 0, 12, 2, false)
                : new GameMain(MainMIDlet.instance, false, 0, 0, 1, 0, false);
        // A fresh treasury per session, reset before setUp reads it.
        main.treasury = new Stats();
        main.treasury.reset();
        main.gameScreen = new GameScreen(main);
        main.session = new GameSession(main);
        main.gameScreen.session = main.session;
        main.session.screen = main.gameScreen;
        main.gameScreen.screenWidth = main.width;
        UnitStats.init();
        City.loadCity(main.leftCity);
        City.loadCity(main.rightCity);
        // Clears the player's buildings and granaries, so production checks start from a city with
        // none; tests that need building 1 set its bit themselves.
        City.cities[0].buildingFlags = 0;
        City.cities[0].granaryCount = 0;
        main.gameScreen.configure(main.playerSide, main.leftCity, main.rightCity, main.attackerSide);
        main.loaded = true;
        main.session.setUp(main.duel, main.playerSide, main.leftCity, main.rightCity, main.attackerSide, main.treasury);
        main.session.startTimer();
        // With the AI off, only the units a test places or orders take part.
        main.session.ai.enabled = false;
        return main.session;
    }

    private static Unit unit(GameSession s, int id, int side, int lane, int x) {
        assertTrue(s.trySpawnUnit(id, side, lane));
        // A new side-0 unit is read from the lane's head and a side-1 unit from its tail.
        Unit u = side == 0 ? s.laneFirst[lane] : s.laneLast[lane];
        u.setPosition(x, lane * 200 + 100);
        s.sides[side].unitCount++;
        return u;
    }

    private static void ticks(GameSession s, int n) {
        // Stops early once state leaves 1, so a battle that has ended is not ticked past its
        // outcome.
        for (int i = 0; i < n && s.state == 1; i++) {
            s.tick();
        }
    }

    @Test
    public void productionChecksInOrderWithTheirMessagesThenCancelAndEntry() {
        GameSession s = battle(false);
        GameSession.SideState me = s.mySide;
        // Unit 1 costs 50 of the 1800 starting gold and one population.
        assertTrue(s.startProduction(1, 0, 2));
        assertEquals(1800 - 50, me.gold);
        assertEquals(1, me.population);
        // A second order in lane 2 is refused while the first is still in production there.
        assertFalse(s.startProduction(3, 0, 2));
        assertEquals("\u751f\u4ea7\u4e2d", s.screen.message);
        assertFalse("heavy infantry needs building 1", s.startProduction(2, 0, 1));
        assertEquals("\u9700\u8981\u5efa\u7b51\u7269", s.screen.message);
        City.cities[0].buildingFlags = 1;
        me.population = 28;
        assertFalse("29 is the cap without workshops", s.startProduction(2, 0, 1));
        assertEquals("\u4eba\u53e3\u8d85\u6807", s.screen.message);
        me.population = 1;
        // 119 gold is refused, so unit 2 costs more than that.
        me.gold = 119;
        assertFalse(s.startProduction(2, 0, 1));
        assertEquals("\u9ec4\u91d1\u4e0d\u8db3", s.screen.message);
        // The enemy side is checked against its own city's buildings, not the player's.
        assertFalse("the enemy city lacks the building bits of unit 10", s.startProduction(10, 1, 0));
        assertTrue(s.startProduction(8, 1, 0));
        me.gold = 500;
        // Cancelling gives back the 50 paid (500 to 550) and the population, and goldSpent stays
        // 0.
        assertTrue(s.cancelProduction(0, 2));
        assertEquals(550, me.gold);
        assertEquals(0, me.population);
        assertEquals(0, s.goldSpent);

        assertTrue(s.startProduction(1, 0, 2));
        Unit blocker = unit(s, 1, 0, 2, 500);
        // Effect 128 keeps a unit where it is, as the x checks further down show; here it holds
        // the blocker on the spawn.
        blocker.addEffect(128);
        // After 31 ticks the ordered unit still waits in unitIds for room.
        ticks(s, 31);
        assertEquals("blocked by the unit at the spawn", 1, me.unitIds[2]);
        blocker.x = 700;
        ticks(s, 1);
        assertEquals("enters once the spawn has room", 0, me.unitIds[2]);
        assertTrue(s.laneFirst[2] != blocker && s.laneFirst[2].x <= 462 && s.laneFirst[2].lane == 2);

        GameSession d = battle(true);
        // Unit 7 is accepted with no buildings because this session is a duel.
        assertTrue("the duel needs no buildings", d.startProduction(7, 0, 0));
    }

    @Test
    public void walkingStoppingFightingAndTheCastle() {
        GameSession s = battle(false);
        Unit front = unit(s, 2, 0, 1, 1000);
        Unit rear = unit(s, 2, 0, 1, 700);
        // The front unit is held, so the rear one walks up and must stop at least 160 behind it.
        front.addEffect(128);
        ticks(s, 25);
        assertEquals(1000, front.x);
        assertTrue("walks, then stops behind its friend", rear.x <= 1000 - 160 && rear.x > 800 && rear.state == 0);

        Unit enemy = unit(s, 8, 1, 1, 1200);
        // 200 ticks let the two friends kill the lone unit 8 without losing either.
        ticks(s, 200);
        assertTrue(enemy.dead);
        assertEquals(1, s.unitsKilled);
        assertEquals(0, s.unitsLost);
        // 25 is half of unit 8's cost of 50.
        assertEquals("half the cost of a kill is carried", 25, s.killBounty);
        assertTrue("both fought", front.hp < 160 && !front.dead);

        GameSession c = battle(false);
        // Unit 3 starts at 2650, close to the right castle.
        unit(c, 3, 0, 3, 2650);
        ticks(c, 80);
        assertTrue("the castle's bar falls", c.sides[1].castle.hitPoints < 1000);
        // With 1 hit point left, the next blow ends the battle.
        c.sides[1].castle.hitPoints = 1;
        ticks(c, 80);
        assertEquals("castle at 0: the player wins", 2, c.state);
        assertFalse(c.surrendered);

        // Type 10's stun (skill 1, 10% when a unit is queued before it) aimed at the castle.
        GameSession k = battle(false);
        unit(k, 8, 1, 2, 320).addEffect(128);
        Unit brute = unit(k, 10, 1, 2, 490);
        // A Random whose nextInt always returns 5 makes the chance roll come out the same way each
        // run.
        brute.random = new java.util.Random() {
            public int nextInt() {
                return 5;
            }
        };
        ticks(k, 40);
        assertEquals("the stun on the castle passes", 1, brute.skillIndex);
    }

    @Test
    public void damageTableAndEffects() {
        GameSession s = battle(false);
        Unit a = unit(s, 2, 0, 0, 1000);
        Unit b = unit(s, 3, 1, 4, 2000);
        // Type 2 hits type 3 for 40 at 100%, taking its 60 hp to 20.
        a.applyDamage(40, true, b, 0);
        assertEquals("category 1 on 2 is 100%", 20, b.hp);
        // Effect 32 adds 20%: 10 becomes 12, leaving 8, and the last argument 7 stuns for 7 ticks,
        // so state 3 holds for 6 ticks and ends on the 7th.
        a.addEffect(32);
        a.applyDamage(10, true, b, 7);
        assertEquals("+20% while strengthened", 8, b.hp);
        assertEquals(3, b.state);
        ticks(s, 6);
        assertEquals(3, b.state);
        ticks(s, 1);
        assertEquals("the stun ends", 0, b.state);
        // With effect 16 added, a hit of 100 on the castle gives 100 * 80% = 80, * 120% = 96, *
        // 75% = 72.
        a.addEffect(16);
        int castle = s.sides[1].castle.hitPoints;
        a.applyDamage(100, true, null, 0);
        assertEquals("castle column 80%, +20% then -25%", castle - 72, s.sides[1].castle.hitPoints);

        Unit p = unit(s, 2, 0, 2, 800);
        p.addEffect(128);
        // Poison takes 2 every 6 ticks, five times, so 160 drops to 150 and bit 1 clears.
        p.addEffect(1);
        ticks(s, 6 * 5);
        assertEquals("poison drains 2 five times", 150, p.hp);
        assertEquals(128, p.effectFlags);
        // Twelve ticks later effect 128 has run out too.
        ticks(s, 12);
        assertEquals(0, p.effectFlags);
        p.hp = 20;
        Unit healer = unit(s, 5, 0, 2, 650);
        healer.addEffect(128);
        ticks(s, 12);
        // 30% of 160 is 48, capped at 40, so 20 becomes 60; bit 4 marks the heal.
        assertEquals("heals 30% of 160, at most 40", 60, p.hp);
        assertTrue((p.effectFlags & 4) != 0);

        Unit fast = unit(s, 1, 0, 3, 500);
        // With effects 2 and 8, unit 1 moves 12 * 60% + 3, about 10 per tick, so 20 in two ticks.
        fast.addEffect(2);
        fast.addEffect(8);
        ticks(s, 2);
        assertEquals("12 * 60% + 3 per tick", 500 + 20, fast.x);
        // Effect 64 stuns, and the unit stays at 520.
        fast.addEffect(64);
        ticks(s, 5);
        assertEquals("stunned units stand", 520, fast.x);
    }

    @Test
    public void shotsPoisonAndStonesGoThroughTheLine() {
        GameSession s = battle(false);
        Unit heavy = unit(s, 2, 0, 0, 1500);
        // Unit 11 at 1900 across the lane shoots the held heavy unit for 9 and sets poison bit 1.
        unit(s, 11, 1, 0, 1900).addEffect(128);
        heavy.addEffect(128);
        ticks(s, 12);
        assertEquals("a poisoned arrow", 160 - 9, heavy.hp);
        assertTrue((heavy.effectFlags & 1) != 0);

        Unit thrower = unit(s, 6, 0, 3, 1000);
        Unit first = unit(s, 2, 1, 3, 1600);
        Unit second = unit(s, 2, 1, 3, 1800);
        thrower.addEffect(128);
        first.addEffect(128);
        second.addEffect(128);
        boolean stunned = false;
        // Ticks one at a time so the short stun on the second unit is seen while it lasts.
        for (int i = 0; i < 35; i++) {
            s.tick();
            stunned |= second.state == 3;
        }
        // The stone does 20 * 80% = 16 to the first unit and goes on to the one behind it.
        assertEquals("20 * 80%, then the next unit", 160 - 16, first.hp);
        assertEquals(160 - 16, second.hp);
        assertTrue(stunned);
    }

    @Test
    public void slotsAreCapturedAndPayEveryTenTicksUntilEmpty() {
        GameSession s = battle(false);
        GameSession.SlotState slot = s.slots[1][0];
        // Owner 2 is neutral; 0 and 1 are the sides.
        assertEquals(2, slot.owner);
        Unit worker = unit(s, 1, 0, 1, 870);
        s.sides[0].population = 1;
        int gold = s.sides[0].gold;
        ticks(s, 1);
        assertEquals("neutral slot taken", 0, slot.owner);
        assertTrue(worker.enteredSlot);
        // One tick later the worker has left the lane and its population is given back.
        ticks(s, 1);
        assertNull("the worker stays in the slot", s.laneFirst[1]);
        assertEquals(0, s.sides[0].population);
        ticks(s, 8);
        // 8 gold after ten ticks, taken from the slot's 360.
        assertEquals(gold + 8, s.sides[0].gold);
        assertEquals(352, slot.amount);
        // 360 is 45 payouts of 8; after 44 more the slot is empty, all 360 are paid and it turns
        // neutral.
        ticks(s, 10 * 44);
        assertEquals(gold + 360, s.sides[0].gold);
        assertEquals("emptied slots turn neutral", 2, slot.owner);
        assertEquals(360, s.slotIncome);

        GameSession.SlotState other = s.slots[3][0];
        other.owner = 1;
        // An enemy-held slot: the first worker only frees it, and the second captures it.
        other.timer = 10;
        unit(s, 1, 0, 3, 900);
        ticks(s, 2);
        assertEquals("an enemy slot is only freed", 2, other.owner);
        unit(s, 1, 0, 3, 900);
        ticks(s, 1);
        assertEquals(0, other.owner);

        GameSession d = battle(true);
        // Rating 1500 gives the enemy (1500 - 1000) / 250 = 2 more per payout in a duel, so 8
        // becomes 10.
        PlayerProfile.instance.rating = 1500;
        d.slots[2][0].owner = 1;
        d.slots[2][0].timer = 1;
        int enemyGold = d.sides[1].gold;
        ticks(d, 1);
        assertEquals("the duel handicap adds (1500-1000)/250", enemyGold + 10, d.sides[1].gold);
    }

    @Test
    public void theShotHurtsEnemiesNearItAndAKillPays() {
        GameSession s = battle(false);
        AttackState shot = s.mySide.attackState;
        Unit near = unit(s, 3, 1, 1, 1300);
        Unit farther = unit(s, 2, 1, 0, 1300);
        Unit away = unit(s, 9, 1, 1, 2200);
        Unit own = unit(s, 1, 0, 1, 1250);
        Unit weak = unit(s, 8, 1, 2, 1400);
        weak.hp = 5;
        // aimStep 5 is lane 1, at 5 aim steps per lane.
        shot.aimStep = 5;
        shot.startLift();
        // Lift is updated until it passes 54; it arrives at 56.
        while (shot.lift < 54) {
            shot.update();
        }
        assertEquals(56, shot.lift);
        shot.startFall();
        int gold = s.mySide.gold;
        // The fall gets at most 14 updates to land.
        for (int i = 0; i < 14 && !shot.finished; i++) {
            shot.update();
        }
        assertTrue(shot.finished);
        assertEquals(1, shot.lane);
        assertTrue(Math.abs(shot.x - 1300) < 100);
        // Type 3 at the impact loses 18 and is stunned.
        assertEquals(60 - 18, near.hp);
        assertEquals(3, near.state);
        assertEquals("the lane beside it too, 18 * 100%", 160 - 18, farther.hp);
        // A unit 900 away and the player's own unit are left untouched.
        assertEquals(50, away.hp);
        assertEquals(60, own.hp);
        // The weak unit with 5 hp dies; its 25 gold goes to the player and is counted in
        // catapultGold.
        assertTrue(weak.dead);
        assertEquals(gold + 25, s.mySide.gold);
        assertEquals(25, s.catapultGold);
    }

    @Test
    public void theEnemyAiProducesAndAimsItsCatapult() {
        GameSession s = battle(false);
        s.ai.enabled = true;
        Unit target = unit(s, 2, 0, 4, 1900);
        target.addEffect(128);
        AttackState cat = s.enemySide.attackState;
        boolean lifted = false;
        boolean thrown = false;
        for (int i = 0; i < 150; i++) {
            s.tick();
            // Lane 4 is aim step 20; the flags record that the enemy catapult charged at that step
            // and then flew in lane 4.
            lifted |= cat.phase == 4 && cat.aimStep == 20;
            thrown |= cat.active && cat.lane == 4;
        }
        assertTrue("aims at the unit's lane, charges and throws", lifted && thrown);
        assertTrue(s.enemySide.unitCount > 0);
        s.ai.enabled = false;
        int units = s.enemySide.unitCount;
        ticks(s, 100);
        // With the AI off again, no new enemy units appear in 100 ticks.
        assertTrue(s.enemySide.unitCount <= units);
    }

    @Test
    public void outcomesAndTheirCounters() {
        GameSession s = battle(true);
        PlayerProfile p = PlayerProfile.instance;
        // The rating is set here and then followed through all three outcomes, since they share
        // PlayerProfile.instance.
        p.rating = 1000;
        int draws = p.leftDraws;
        // With 99 and 20 gold neither side can go on; the draw costs 3 rating.
        s.sides[0].gold = 99;
        s.sides[1].gold = 20;
        ticks(s, 1);
        assertEquals("neither side can go on: a draw", 4, s.state);
        assertEquals(draws + 1, p.leftDraws);
        assertEquals(1000 - 3, p.rating);
        s.owner.loaded = false;
        s.screen.showResult();
        assertEquals("the draw banner", 92, s.screen.resultOffset);
        assertNotNull(s.screen.resultImage);

        GameSession w = battle(true);
        int wins = p.leftWins;
        w.unitsKilled = 6;
        w.unitsLost = 2;
        w.slotIncome = 3000;
        w.sides[1].castle.hitPoints = 5;
        // A blow of 50 on a castle with 5 hp ends the duel at once; hit points stop at 0 and the
        // rating goes from 997 to 1007.
        unit(w, 2, 0, 0, 3100).applyDamage(50, true, null, 0);
        assertEquals(2, w.state);
        assertEquals(wins + 1, p.leftWins);
        assertEquals(0, w.sides[1].castle.hitPoints);
        assertEquals(1000 - 3 + 10, p.rating);
        int losses = p.leftLosses;
        GameSession l = battle(true);
        l.unitsLost = 4;
        l.unitsKilled = 2;
        // loseRound(true) counts a loss and takes 6, from 1007 to 1001.
        l.loseRound(true);
        assertEquals(losses + 1, p.leftLosses);
        assertEquals(1007 - 6, p.rating);

        GameSession c = battle(false);
        // With 149 gold and nothing else left, the enemy gives up after one tick.
        c.sides[1].gold = 149;
        unit(c, 1, 0, 0, 500);
        c.catapultGold = 100;
        c.slotIncome = 40;
        c.killBounty = 300;
        c.unitsKilled = 2;
        c.goldSpent = 50;
        ticks(c, 1);
        assertEquals("the enemy has nothing left", 2, c.state);
        assertTrue(c.surrendered);
        // The terms add to 187: 100 + 40 + 35 + 60 + 2 - 50.
        assertEquals(100 + 40 + 35 + 300 / 5 + 2 - 50, c.getGoldTotal());
    }
}
