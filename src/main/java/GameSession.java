/**
 * Simulates a battle between two sides. setUp builds the side states, the per-lane lists and the
 * resource slots, and GameMain ticks the session each frame once the round is running. A tick
 * advances production, both attack states, dying units, field units, missiles and slot payouts,
 * then checks for a draw or a win. Each of the five lanes keeps doubly linked lists threaded
 * through Unit prevUnit/nextUnit and MoveState prevNode/nextNode, with their heads in the lane
 * arrays, and the add and remove methods here keep those heads correct. state is 1 while running
 * and becomes 2, 3 or 4 through winRound, loseRound or drawRound, all of which lead to
 * finishRound. phase 1 steers the own side's attackState, and phase 2 moves the lane cursor and
 * queues production.
 */
public final class GameSession {
    public GameMain owner;
    public GameScreen screen;
    public SideState[] sides;           // indexed by side
    public SideState mySide;            // player's own side
    public SideState enemySide;         // enemy side
    /**
     * True exactly when leftCity's index is greater than rightCity's.
     */
    public boolean swapped;

    public EnemyAi ai;

    public Unit[] laneFirst;          // per lane front unit
    public Unit[] laneLast;      // per lane rear unit
    public Unit[] laneDying;           // per lane dying units
    public MoveState[] laneMissiles;     // per lane missiles

    public boolean duelMode;
    public int playerSide;
    public int attackerSide;

    public PathData mapData;

    /**
     * elapsedMs holds only unpaused time. startTimeMs marks the start of the current unpaused
     * span, and nowMs is the last reading taken by accumulateTime.
     */
    public long elapsedMs;
    public long startTimeMs;
    public long nowMs;

    public int unitsLost;              // own units lost
    public int unitsKilled;              // enemy units killed
    /**
     * Counts only the player side's spending, net of cancelled production.
     */
    public int goldSpent;
    public int tickCount;
    /**
     * In this class it is only read, by getGoldTotal.
     */
    public int catapultGold;
    /**
     * Gold paid to the player side by slots. It feeds getGoldTotal and also computeReward, at one
     * point per 1000.
     */
    public int slotIncome;
    public int killBounty;

    /**
     * Indexed [lane][slot]. A lane without slots keeps a null row. Owner 2 marks a neutral slot.
     */
    public SlotState[][] slots;

    /**
     * Stays 0 until startTimer sets 2, after which toggleMode switches between 1 and 2.
     */
    public int phase;
    /**
     * Lane index from 0 to 4 that the player queues into in phase 2.
     */
    public int cursorLane;
    public int state;

    public boolean surrendered;
    public boolean paused;
    /**
     * Set by finishRound so that the next tick shows the result once and clears it.
     */
    public boolean dirty;

    public GameSession(GameMain p) {
        owner = p;
    }

    /**
     * Needs screen set beforehand, because it reads screen.mapData. It replaces every lane list,
     * so units from an earlier setUp are dropped.
     */
    public final void setUp(boolean duel, int ownSide, int leftCity,
                     int rightCity, int attacker, Stats config) {
        laneFirst = new Unit[5];
        laneLast = new Unit[5];
        laneDying = new Unit[5];
        laneMissiles = new MoveState[5];
        
        boolean leftAttacks = false, rightAttacks = false;
        // Attacker 0 marks the first side as the attacker and 1 the second; any other value (2, a
        // duel) marks neither.
        if (attacker == 0) {
            leftAttacks = true;
        } else if (attacker == 1) {
            rightAttacks = true;
        }

        sides = new SideState[2];
        sides[0] = new SideState(leftCity, 0, leftAttacks);
        sides[1] = new SideState(rightCity, 1, rightAttacks);

        // Any ownSide other than 0 makes side 1 the player's own side.
        if (ownSide == 0) {
            mySide = sides[0];
            enemySide = sides[1];
        } else {
            mySide = sides[1];
            enemySide = sides[0];
        }

        duelMode = duel;
        playerSide = ownSide;
        attackerSide = attacker;
        swapped = false;

        if (attacker == 1) {
            // Both branches test the same ordering, so swapped is true exactly when leftCity is
            // greater than rightCity.
            if (rightCity < leftCity) {
                swapped = true;
            }
        } else {
            if (leftCity > rightCity) {
                swapped = true;
            }
        }

        mapData = screen.mapData;

        phase = 0;
        // Starts the cursor on the middle of the five lanes.
        cursorLane = 2;
        state = 0;
        surrendered = false;
        paused = false;
        dirty = false;

        mySide.gold = config.goldInHand;
        // The player starts with the treasury's gold in hand, and the enemy with its city's
        // enemyStartGold.
        enemySide.gold = City.cities[enemySide.cityIndex].enemyStartGold;

        slots = new SlotState[5][];
        for (int i = 0; i < 5; i++) {
            // Lanes with null or empty slotX arrays keep a null slot row, which tick skips.
            // slotGold must match the shape of slotX.
            if (mapData.slotX[i] != null) {
                int count = mapData.slotX[i].length;
                if (count > 0) {
                    slots[i] = new SlotState[count];
                    for (int j = 0; j < count; j++) {
                        slots[i][j] = new SlotState();
                        slots[i][j].owner = 2;
                        slots[i][j].timer = 0;
                        slots[i][j].amount = mapData.slotGold[i][j];
                    }
                }
            }
        }

        unitsLost = 0;
        unitsKilled = 0;
        goldSpent = 0;
        tickCount = 0;
        catapultGold = 0;
        slotIncome = 0;
        killBounty = 0;

        // The AI is built last, after the sides, lanes and slots exist.
        ai = new EnemyAi(this);
    }

    /**
     * The visible window is 1760 wide, widened by margin on both sides. With scrollX 800 and
     * margin 100, x must lie in [700, 2660).
     */
    public final void playTrackIfVisible(int x, int margin, int track, boolean restart, boolean loop) {
        // only when x lies near the visible part of the field
        if (x >= screen.scrollX - margin && x < screen.scrollX + 1760 + margin) {
            MusicPlayer.instance.requestTrack(track, restart, loop);
        }
    }

    /**
     * Unlinks the unit from its lane's field list and moves a head or tail pointer off it. Its
     * links are cleared before it can be pushed onto the dying list, so the dying list never
     * inherits neighbours from the field list.
     */
    public final void removeFromField(Unit unit, boolean destroyed) {
        if (unit.nextUnit != null) unit.nextUnit.prevUnit = unit.prevUnit;
        if (unit.prevUnit != null) unit.prevUnit.nextUnit = unit.nextUnit;
        if (laneFirst[unit.lane] == unit) laneFirst[unit.lane] = unit.nextUnit;
        if (laneLast[unit.lane] == unit) laneLast[unit.lane] = unit.prevUnit;
        unit.prevUnit = null;
        unit.nextUnit = null;

        // A destroyed unit is pushed onto the head of its lane's dying list, so it keeps updating
        // until finished. A unit that entered a slot is only unlinked and is kept in neither list
        // here. Both cases give back population and unit count.
        if (destroyed) {
            if (laneDying[unit.lane] != null) {
                laneDying[unit.lane].prevUnit = unit;
                unit.nextUnit = laneDying[unit.lane];
                laneDying[unit.lane] = unit;
            } else {
                laneDying[unit.lane] = unit;
            }
        }

        SideState sideState = sides[unit.side];
        sideState.population -= unit.type.population;
        sideState.unitCount--;

        if (playerSide == unit.side) {
            // HUD bit 4 is flagged whenever the player's unit count changes.
            screen.hudMask |= 4;
        }

        if (destroyed) {
            if (unit.side == playerSide) {
                unitsLost++;
            } else {
                unitsKilled++;
                // Each enemy kill adds half the unit's cost to killBounty; for example, cost 120
                // adds 60. computeWinBonus scales this later.
                killBounty += unit.type.cost * 50 / 100;
            }
        }
    }

    /**
     * For units in the dying list: unlinks the unit, moves the dying head off it and then releases
     * it, so the caller must read nextUnit first.
     */
    public final void removeUnit(Unit unit) {
        if (unit.nextUnit != null) unit.nextUnit.prevUnit = unit.prevUnit;
        if (unit.prevUnit != null) unit.prevUnit.nextUnit = unit.nextUnit;
        // Only valid for units already in the dying list, since the field list heads are not
        // checked.
        if (laneDying[unit.lane] == unit) laneDying[unit.lane] = unit.nextUnit;
        unit.release();
    }

    /**
     * The new missile is pushed at the head of its lane's list and placed at the launching unit's
     * x. Its y is the lane centre, lane*200+100, which is 500 for lane 2.
     */
    public final void launchMissile(Unit unit, int missileId, int side, int skillIndex,
                             int lane, boolean targetsCastle, Unit target) {
        MoveState entry = new MoveState(this);
        PlayerState mission = GameData.getMissile(missileId);
        entry.setup(unit, side, skillIndex, mission, targetsCastle, target);

        if (laneMissiles[lane] != null) {
            laneMissiles[lane].prevNode = entry;
            entry.nextNode = laneMissiles[lane];
            laneMissiles[lane] = entry;
        } else {
            laneMissiles[lane] = entry;
        }

        entry.setPosition(unit.x, lane * 200 + 100);
    }

    public final void removeMissile(MoveState node) {
        if (node.nextNode != null) node.nextNode.prevNode = node.prevNode;
        if (node.prevNode != null) node.prevNode.nextNode = node.nextNode;
        // The list head is found by node.lane, so that field must hold the lane the missile was
        // launched on.
        if (laneMissiles[node.lane] == node) laneMissiles[node.lane] = node.nextNode;
        node.reset();
    }

    /**
     * Starts the round: phase 2 (production mode), state 1 and an empty clock.
     */
    public final void startTimer() {
        phase = 2;
        state = 1;
        elapsedMs = 0L;
        startTimeMs = System.currentTimeMillis();
    }

    /**
     * Adds the span since startTimeMs but does not reset it, so a later resume must set a new
     * start or the same span would be counted twice.
     */
    public final void accumulateTime() {
        nowMs = System.currentTimeMillis();
        elapsedMs += nowMs - startTimeMs;
    }

    public final void pause() {
        // The guard stops a second pause from adding the same span twice.
        if (!paused) {
            accumulateTime();
            paused = true;
        }
    }

    public final void resume() {
        if (paused) {
            startTimeMs = System.currentTimeMillis();
            paused = false;
        }
        // Marks all seven HUD bits for redraw, whether or not the session was paused.
        screen.hudMask = 127;
    }

    /**
     * Example: slotIncome 300, catapultGold 0, goldSpent 200 gives 100 while running. After a win
     * it also adds the unit value and the win bonus.
     */
    public final int getGoldTotal() {
        int total = slotIncome + catapultGold;
        if (state == 2) {
            total += sumUnitValue();
            total += computeWinBonus();
        }
        return total - goldSpent;
    }

    public final void finishRound() {
        // Pause followed by resume adds the running span to elapsedMs and starts a new span,
        // without leaving the session paused.
        pause();
        resume();

        // Negative castle hit points are clamped to 0 for the result display.
        if (sides[0].castle.hitPoints < 0) sides[0].castle.hitPoints = 0;
        if (sides[1].castle.hitPoints < 0) sides[1].castle.hitPoints = 0;

        // Win, loss and draw counters and rating change only in a duel, but the profile is saved
        // in every case.
        if (duelMode) {
            PlayerProfile profile = PlayerProfile.instance;
            if (state == 2) {
                if (playerSide == 0) {
                    profile.leftWins++;
                } else if (playerSide == 1) {
                    profile.rightWins++;
                }
            } else if (state == 3) {
                if (playerSide == 0) {
                    profile.leftLosses++;
                } else if (playerSide == 1) {
                    profile.rightLosses++;
                }
            } else if (state == 4) {
                if (playerSide == 0) {
                    profile.leftDraws++;
                } else if (playerSide == 1) {
                    profile.rightDraws++;
                }
            }
            profile.rating += computeReward();
        }

        PlayerProfile.instance.save();
        screen.frame = 0;
        dirty = true;
    }

    /**
     * Acts only in state 1, so a round ends once and later calls do nothing. loseRound and
     * drawRound follow the same rule.
     */
    public final void winRound(boolean surrender) {
        if (state == 1) {
            surrendered = surrender;
            state = 2;
            finishRound();
        }
    }

    public final void loseRound(boolean surrender) {
        if (state == 1) {
            surrendered = surrender;
            state = 3;
            finishRound();
        }
    }

    public final void drawRound() {
        if (state == 1) {
            state = 4;
            finishRound();
        }
    }

    /**
     * A neutral slot is claimed by newOwner and first pays after 10 ticks. A slot held by the
     * other side becomes neutral again with timer 0. A slot already held by newOwner is unchanged.
     */
    public final void setSlotState(int newOwner, int lane, int slot) {
        if (slots[lane][slot].owner == 2) {
            slots[lane][slot].owner = newOwner;
            slots[lane][slot].timer = 10;
        } else if (slots[lane][slot].owner != newOwner) {
            slots[lane][slot].owner = 2;
            slots[lane][slot].timer = 0;
        }
    }

    /**
     * Counts 70% of the cost of each living own unit on the field, plus the unit queued in each
     * own lane. Queued units count because startProduction has already paid for them. A cost of 15
     * gives 10 after integer division.
     */
    public final int sumUnitValue() {
        int total = 0;
        for (int i = 0; i < 5; i++) {
            Unit unit = laneFirst[i];
            while (unit != null) {
                if (unit.side == playerSide && !unit.dead) {
                    total += unit.type.cost * 70 / 100;
                }
                unit = unit.nextUnit;
            }
            if (mySide.unitIds[i] != 0) {
                UnitType type = GameData.getUnit(mySide.unitIds[i]);
                total += type.cost * 70 / 100;
            }
        }
        return total;
    }

    public final int computeReward() {
        int diff = 0;
        if (state == 3 || state == 4) {
            diff = unitsLost * 2 - unitsKilled;
        } else {
            diff = unitsKilled * 2 - unitsLost;
        }
        if (diff < 0) {
            diff = 0;
        }
        // Win example (state 2): 6 kills and 2 losses give 6*2-2 = 10. Halved, that is 5; adding
        // slotIncome 3000/1000 = 3 gives 8, which is raised to the minimum of 10. State 3 example:
        // 4 losses and 2 kills give 6, halved to 3, so it returns -(3/2+5) = -6.
        diff = diff / 2 + slotIncome / 1000;
        if (state == 3) {
            return -(diff / 2 + 5);
        } else if (state == 4) {
            return -(diff / 3 + 3);
        } else {
            if (diff < 10) {
                diff = 10;
            }
            return diff;
        }
    }

    public final int computeWinBonus() {
        // City level must stay below 6, because at 6 the divisor is zero. Example: killBounty 300
        // at level 3 gives 300/3 = 100.
        int result = killBounty / (6 - City.cities[mySide.cityIndex].level);
        return result + unitsKilled + unitsLost;
    }

    public final void tick() {
        // The whole tick is skipped while owner.loaded is false, including the post-round
        // screen.showResult.
        if (!owner.loaded) {
            return;
        }
        if (paused) {
            return;
        }

        // Only a running round is simulated; after the round ends, only the one-time result
        // display below runs.
        if (state == 1) {
            tickCount++;
            ai.update();

            // Update production for both sides
            for (int sideIdx = 0; sideIdx < 2; sideIdx++) {
                SideState side = sides[sideIdx];
                for (int lane = 0; lane < 5; lane++) {
                    if (side.unitIds[lane] != 0) {
                        // A finished build calls completeProduction on every tick until
                        // trySpawnUnit finds room, and only a successful spawn clears the lane.
                        if (side.unitTimers[lane] <= 0) {
                            // Production complete
                            completeProduction(side.unitIds[lane], side.side, lane);
                        } else {
                            side.unitTimers[lane]--;
                            // Update UI timer display
                            if (phase == 2 && cursorLane == lane && playerSide == side.side) {
                                screen.hudMask |= 16;
                            }
                        }
                    }
                }
            }

            // Update both sides' attack state
            sides[0].attackState.update();
            sides[1].attackState.update();

            // Update units on map
            Unit unit = null;
            Unit next = null;
            MoveState missile = null;

            // Each lane is updated in this order: dying units, field units, then missiles. A unit
            // moved to the dying list here is first updated on the next tick.
            for (int lane = 0; lane < 5; lane++) {
                // Update dying units
                unit = laneDying[lane];
                while (unit != null) {
                    if (unit.finished) {
                        // The successor is read before removeUnit, which releases the unit. The
                        // same pattern is needed in the loops below because removeFromField clears
                        // both links.
                        next = unit.nextUnit;
                        removeUnit(unit);
                        unit = next;
                    } else {
                        unit.update();
                        unit = unit.nextUnit;
                    }
                }

                // Update moving units
                unit = laneFirst[lane];
                while (unit != null) {
                    // A unit that entered a slot leaves the field without counting as a loss or a
                    // kill.
                    if (unit.enteredSlot) {
                        next = unit.nextUnit;
                        removeFromField(unit, false);
                        unit = next;
                    } else if (unit.dead) {
                        next = unit.nextUnit;
                        removeFromField(unit, true);
                        unit = next;
                    } else {
                        unit.update();
                        unit = unit.nextUnit;
                    }
                }

                // Update missiles
                missile = laneMissiles[lane];
                while (missile != null) {
                    if (missile.finished) {
                        MoveState nextMissile = missile.nextNode;
                        removeMissile(missile);
                        missile = nextMissile;
                    } else {
                        missile.update();
                        missile = missile.nextNode;
                    }
                }
            }

            // Update resource slots
            boolean enemyHoldsNoSlot = true;

            for (int i = 0; i < 5; i++) {
                if (slots[i] != null) {
                    for (int j = 0; j < slots[i].length; j++) {
                        int slotOwner = slots[i][j].owner;
                        if (slotOwner == enemySide.side) {
                            enemyHoldsNoSlot = false;
                        }
                        if (slotOwner != 2) {
                            slots[i][j].timer--;
                            if (slots[i][j].timer <= 0) {
                                // A payout is at most 8 gold, or the remainder if less. With 5
                                // left, the slot pays 5, reaches 0 and turns neutral.
                                int amount = 8;
                                if (slots[i][j].amount < 8) {
                                    amount = slots[i][j].amount;
                                }
                                if (duelMode && slotOwner != playerSide) {
                                    PlayerProfile profile = PlayerProfile.instance;
                                    // Handicap for the non-player side in a duel. A profile
                                    // rating of 1500 adds (1500-1000)/250 = 2 per payout, and a
                                    // rating of 500 subtracts 2.
                                    amount += (profile.rating - 1000) / 250;
                                }
                                sides[slotOwner].gold += amount;
                                slots[i][j].amount -= amount;
                                if (playerSide == slotOwner) {
                                    slotIncome += amount;
                                    screen.hudMask |= 2;
                                }
                                // A slot that still holds gold pays again after 10 ticks.
                                if (slots[i][j].amount <= 0) {
                                    slots[i][j].owner = 2;
                                } else {
                                    slots[i][j].timer = 10;
                                }
                            }
                        }
                    }
                }
            }

            // Neither side can fight on
            if (mySide.unitCount == 0 && enemySide.unitCount == 0 &&
                mySide.gold < 100 && enemySide.gold < 100) {
                drawRound();
            }

            // Outside a duel, the player wins once the enemy holds no slot, has under 150
            // gold and no units, while the player still has units.
            if (!duelMode && enemyHoldsNoSlot) {
                if (enemySide.gold < 150) {
                    if (enemySide.unitCount <= 0) {
                        if (mySide.unitCount > 0) {
                            winRound(true);
                        }
                    }
                }
            }
        } else if (dirty) {
            screen.showResult();
            dirty = false;
        }
    }

    public final boolean cancelProduction(int side, int lane) {
        SideState sideState;
        // Refunds the full cost and undoes the goldSpent entry made by startProduction.
        if ((sideState = this.sides[side]).unitIds[lane] != 0) {
            UnitType type = GameData.getUnit(sideState.unitIds[lane]);
            sideState.population -= type.population;
            sideState.gold += type.cost;
            // unitCount includes queued units, so cancelling lowers it as well.
            sideState.unitCount--;
            sideState.unitIds[lane] = 0;
            if (this.playerSide == side) {
                this.goldSpent -= type.cost;
                this.screen.hudMask |= 1;
                this.screen.hudMask |= 16;
                this.screen.hudMask |= 2;
                this.screen.hudMask |= 4;
            }

            return true;
        } else {
            return false;
        }
    }

    public final boolean startProduction(int unitId, int side, int lane) {
        SideState sideState = sides[side];
        UnitType type = GameData.getUnit(unitId);
        City city = City.cities[sideState.cityIndex];
        // Checks run in order: lane free, required flags, population cap, then gold. Flags apply
        // only outside a duel, with side 0 checked against buildingFlags and side 1 against
        // enemyBuildingFlags. Cost and population are taken now, not on completion.
        if (sideState.unitIds[lane] == 0) {
            if (!duelMode) {
                if (side == 0) {
                    if ((city.buildingFlags & type.requiredFlags) != type.requiredFlags) {
                        if (side == playerSide) {
                            screen.message = "\u9700\u8981\u5efa\u7b51\u7269";
                            screen.messageTimer = 10;
                        }
                        return false;
                    }
                } else {
                    if ((city.enemyBuildingFlags & type.requiredFlags) != type.requiredFlags) {
                        return false;
                    }
                }
            }
            if (sideState.population + type.population > city.getPopulationCap(duelMode)) {
                if (side == playerSide) {
                    screen.message = "\u4eba\u53e3\u8d85\u6807";
                    screen.messageTimer = 10;
                }
                return false;
            }
            if (sideState.gold < type.cost) {
                if (side == playerSide) {
                    screen.message = "\u9ec4\u91d1\u4e0d\u8db3";
                    screen.messageTimer = 10;
                }
                return false;
            }
            sideState.population += type.population;
            sideState.gold -= type.cost;
            // Queued units count toward unitCount, so the draw and win checks in tick treat them
            // as present.
            sideState.unitCount++;
            if (playerSide == side) {
                goldSpent += type.cost;
                screen.hudMask |= 2;
                screen.hudMask |= 4;
            }
            sideState.unitIds[lane] = unitId;
            // tick lowers the timer once per tick and completes the build on the tick after it
            // reaches 0. A buildTime of 3 completes on the 4th tick.
            sideState.unitTimers[lane] = type.buildTime;
            if (phase == 2 && lane == cursorLane && playerSide == side) {
                screen.hudMask |= 1;
            }
            return true;
        }
        if (side == playerSide) {
            screen.message = "\u751f\u4ea7\u4e2d";
            screen.messageTimer = 10;
        }
        return false;
    }

    /**
     * The lane is freed only when the unit actually spawns; otherwise tick retries on later ticks.
     */
    public final void completeProduction(int unitId, int side, int lane) {
        if (this.trySpawnUnit(unitId, side, lane)) {
            this.sides[side].unitIds[lane] = 0;
            if (this.phase == 2) {
                if (lane == this.cursorLane) {
                    if (this.playerSide == side) {
                        this.screen.hudMask |= 1;
                        this.screen.hudMask |= 16;
                    }
                }
            }

            if (this.playerSide == side) {
                // The track is requested only when the view sits exactly at the player's own end:
                // scrollX 0 for side 0 and 1840 for side 1.
                if (side == 0) {
                    if (this.screen.scrollX == 0) {
                        MusicPlayer.instance.requestTrack(5, true, true);
                    }
                } else {
                    if (this.screen.scrollX == 1840) {
                        MusicPlayer.instance.requestTrack(5, true, true);
                    }
                }
            }

            // The first spawn in tutorial step 2 moves the tutorial to step 3.
            if (this.owner.tutorialStep == 2) {
                this.owner.startTutorial(1);
            }
        }
    }

    /**
     * Side 0 spawns at x 450 and side 1 at 3149. The unit is refused when it would overlap the
     * nearest unit already on the lane. Side 1 example: a tail at x 3000 with radius 50 leaves
     * 3149-3000-50 = 99, so radius 100 is refused.
     */
    public final boolean trySpawnUnit(int unitId, int side, int lane) {
        UnitType type = GameData.getUnit(unitId);
        int spawnPos;
        if (side == 0) {
            spawnPos = 450;
        } else {
            spawnPos = 3149;
        }

        switch (side) {
            case 0:
                if (laneFirst[lane] != null) {
                    // Side 0 units are pushed at the head and side 1 units are appended at the
                    // tail, so the head is the unit nearest side 0's spawn point. Example: a head
                    // at x 600 with radius 40 leaves a gap of 600 - 450 - 40 = 110, so a type of
                    // radius 120 is refused.
                    int gap = laneFirst[lane].x - spawnPos - laneFirst[lane].type.radius;
                    if (gap - type.radius < 0) {
                        return false;
                    }
                }
                break;
            case 1:
                if (laneLast[lane] != null) {
                    int gap = spawnPos - laneLast[lane].x - laneLast[lane].type.radius;
                    if (gap - type.radius < 0) {
                        return false;
                    }
                }
        }

        Unit unit = new Unit(this);
        unit.setup(side, type);

        // The lists are kept ordered along x: side 0 units join the head and side 1 units the
        // tail, which matches the spawn checks above.
        switch (side) {
            case 0:
                if (laneFirst[lane] != null) {
                    laneFirst[lane].prevUnit = unit;
                    unit.nextUnit = laneFirst[lane];
                    laneFirst[lane] = unit;
                } else {
                    laneFirst[lane] = unit;
                    laneLast[lane] = unit;
                }
                break;
            case 1:
                if (laneLast[lane] != null) {
                    laneLast[lane].nextUnit = unit;
                    unit.prevUnit = laneLast[lane];
                    laneLast[lane] = unit;
                } else {
                    laneFirst[lane] = unit;
                    laneLast[lane] = unit;
                }
        }
        // Same lane centre as missiles, lane*200+100.
        unit.setPosition(spawnPos, lane * 200 + 100);
        return true;
    }

    /**
     * Keys '1' to '7' give ids 1 to 7 for side 0 and 8 to 14 for side 1, so key '3' gives 3 or 10.
     */
    private void handleUnitKey(int key) {
        if (phase == 2) {
            int unitId;
            if (playerSide == 0) {
                unitId = key - '1' + 1;
            } else {
                unitId = key - '1' + 8;
            }
            if (unitId >= 1 && unitId <= 14 && startProduction(unitId, playerSide, cursorLane)) {
                // In tutorial step 2, a successful queue stops GameMain's help countdown.
                if (owner.tutorialStep == 2) {
                    owner.tutorialShown = true;
                }
            }
        }
    }

    /**
     * In phase 2 it cancels the cursor lane's production, and in tutorial step 2 a successful
     * cancel starts the help countdown again. In phase 1 it returns an attack state in phase 4 to
     * phase 1.
     */
    private void handleCancelKey() {
        if (phase == 2) {
            if (cancelProduction(playerSide, cursorLane)) {
                if (owner.tutorialStep == 2) {
                    owner.tutorialShown = false;
                    return;
                }
            }
        } else if (phase == 1) {
            if (mySide.attackState.phase == 4) {
                mySide.attackState.phase = 1;
                mySide.attackState.stateTimer = 0;
                mySide.attackState.lift = 0;
                screen.hudMask |= 16;
            }
        }
    }

    /**
     * In tutorial step 0 the key only zeroes tutorialDelay, so the next onDraw frame reopens the
     * help screen. In step 1 it moves the tutorial on before switching. Phase 0 is never switched.
     */
    private void toggleMode() {
        if (owner.tutorialStep == 0) {
            owner.tutorialDelay = 0;
        } else {
            if (owner.tutorialStep == 1) {
                owner.startTutorial(1);
            }
            if (phase != 0) {
                if (phase == 1) {
                    // An attack state in phase 4 is reset before leaving phase 1.
                    if (mySide.attackState.phase == 4) {
                        mySide.attackState.phase = 1;
                        mySide.attackState.stateTimer = 0;
                        mySide.attackState.lift = 0;
                    }
                    phase = 2;
                } else {
                    phase = 1;
                }
                screen.hudMask |= 1;
                screen.hudMask |= 16;
            }
        }
    }

    /**
     * In phase 1 it moves an idle attack state (phase 1) to phase 2. In phase 2 it moves the
     * cursor one lane down, stopping at 0. increaseStep mirrors it with attack phase 3 and upper
     * lane 4.
     */
    private void decreaseStep() {
        if (phase == 1) {
            // Lowering needs aimStep above 0, and raising needs it below 20.
            if (mySide.attackState.phase == 1 && mySide.attackState.aimStep > 0) {
                mySide.attackState.phase = 2;
                screen.hudMask |= 1;
            }
        } else if (phase == 2) {
            if (cursorLane > 0) {
                screen.hudMask |= 1;
                screen.hudMask |= 16;
                cursorLane--;
            }
        }
    }

    private void increaseStep() {
        if (phase == 1) {
            if (mySide.attackState.phase == 1 && mySide.attackState.aimStep < 20) {
                mySide.attackState.phase = 3;
                screen.hudMask |= 1;
            }
        } else if (phase == 2) {
            if (cursorLane < 4) {
                screen.hudMask |= 1;
                screen.hudMask |= 16;
                cursorLane++;
            }
        }
    }

    /**
     * Acts only in phase 1: an idle, inactive attack state starts lifting, and one in phase 4
     * starts falling.
     */
    private void handleFireKey() {
        if (phase == 1) {
            if (mySide.attackState.phase == 1 && !mySide.attackState.active) {
                mySide.attackState.startLift();
            } else if (mySide.attackState.phase == 4) {
                mySide.attackState.startFall();
            }
        }
    }

    /**
     * The menu is drawn over the battle because hidesParent is false, and the session is paused.
     * GameMain.onEnterById resumes the session for each id it receives.
     */
    public final void openMenu() {
        PauseMenu menu = new PauseMenu(3);
        menu.hidesParent = false;
        owner.navigateTo(menu, true);
        pause();
    }

    /**
     * Keys are ignored unless the round is running. '*' opens help page 1 and pauses the session.
     * The digit '8' and any other key does nothing.
     */
    public final void handleKey(int key) {
        if (state != 1) {
            return;
        }
        switch (key) {
            case -7:
                openMenu();
                break;
            case -5:
                handleFireKey();
                break;
            case -2:
                increaseStep();
                break;
            case -1:
                decreaseStep();
                break;
            case 42: // '*'
                HelpScreen help = new HelpScreen(this.owner.height);
                help.showPage(1);
                this.owner.navigateTo(help, true);
                this.pause();
                break;
            case 48: // '0'
                toggleMode();
                break;
            case 49: // '1'
            case 50: // '2'
            case 51: // '3'
            case 52: // '4'
            case 53: // '5'
            case 54: // '6'
            case 55: // '7'
                handleUnitKey(key);
                break;
            case 57: // '9'
                handleCancelKey();
                break;
            default:
                break;
        }

    }

    /**
     * Resource slot state.
     */
    public static final class SlotState {
        /**
         * 0 or 1 for the side that holds the slot, 2 for neutral.
         */
        public int owner;
        /**
         * Ticks left until the next payout; it counts down only while the slot has an owner.
         */
        public int timer;
        /**
         * Gold left in the slot, starting from mapData.slotGold.
         */
        public int amount;
    }

    /**
     * One army side in the battle.
     */
    public final class SideState {
        public int cityIndex;
        public int side;
        public int gold;
        public int population;
        public int unitCount;
        /**
         * Unit id queued in each lane, or 0 when the lane is idle.
         */
        public int[] unitIds;
        public int[] unitTimers;
        public AttackInfo castle;
        public AttackState attackState;

        SideState(int cityIndex, int side, boolean attacker) {
            this.cityIndex = cityIndex;
            this.side = side;
            population = 0;
            gold = 0;
            unitCount = 0;
            // GameSession.this passes the enclosing session, since SideState is an inner class and
            // exists only inside a session.
            castle = new AttackInfo(GameSession.this);
            attackState = new AttackState(GameSession.this);
            castle.setup(this.side, attacker, this.cityIndex);
            attackState.init(this.side, attacker);
            unitIds = new int[5];
            unitTimers = new int[5];
            for (int i = 0; i < 5; i++) {
                unitIds[i] = 0;
                unitTimers[i] = 0;
            }
        }
    }
}
