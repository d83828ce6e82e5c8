/**
 * A launched shot. phase 1 is idle; phases 2 and 3 move aimStep to the next lane; phase 4
 * charges lift, swinging between 0 and 100; phase 5 launches. In flight x moves linearly, z drops
 * on a parabola, and impact damages nearby enemies.
 */
public final class AttackState {
    public boolean active;
    public boolean finished;
    public int side;
    public int tick;
    public int lane;
    public int x, y, z;
    public boolean attacker;
    public int launchHeight;
    public int phase;
    public int stateTimer;
    public int aimStep;
    public int lift;
    public boolean rising;
    private GameSession owner;

    public AttackState(GameSession session) {
        this.owner = session;
        this.phase = 1;
        this.aimStep = 10;
    }

    public final boolean init(int attackSide, boolean attacker) {
        this.side = attackSide;
        this.attacker = attacker;
        if (attacker) {
            // launchHeight is the starting height z: 450 for the attacker, else 800.
            this.launchHeight = 450;
        } else {
            this.launchHeight = 800;
        }

        return true;
    }

    public final void startLift() {
        stateTimer = 0;
        this.phase = 4;
        lift = 0;
        rising = true;
        if (owner.owner.tutorialStep == 0) {
            owner.owner.tutorialShown = true;
        }
    }

    public final void startFall() {
        stateTimer = 0;
        this.phase = 5;
        owner.screen.hudMask |= 1;
    }

    public final void update() {
        if (finished) {
            tick++;
            if (tick >= 2) {
                this.finished = false;
                this.active = false;
            }
        } else if (active) {
            tick++;
            // Flight: x moves linearly, z follows a parabola
            int dx = lift * 350 / 1000 + 7;
            if (side == 0) {
                // Side 0 starts at 280 and moves right; side 1 starts at 3319 and moves left, 4*dx
                // per tick.
                x = dx * tick * 4 + 280;
            } else if (side == 1) {
                x = 3319 - dx * tick * 4;
            }
            // With t = tick*4 this is z = dx*t - t*t + launchHeight. For example, lift 0 from 450
            // gives 462 at tick 1 and -138 at tick 7, which is the impact.
            z = dx * tick * 4 - 2 * (tick * 4 * (tick * 4)) / 2 + launchHeight;
            if (z <= 0) {
                if (owner.owner.tutorialStep == 0) {
                    owner.owner.startTutorial(1);
                }
                owner.playTrackIfVisible(x, 150, 6, true, true);
                z = 0;
                // The shot stays finished for 2 more ticks before it turns inactive.
                this.finished = true;
                tick = 0;
                lift = 0;
                owner.screen.hudMask |= 0x10;
                // Damage enemy units near the impact point
                for (int i = 0; i < 5; i++) {
                    Unit unit = owner.laneFirst[i];
                    while (unit != null) {
                        if (unit.side != side && !unit.dead && !unit.enteredSlot) {
                            int reachSquared = (unit.type.radius + 200) * (unit.type.radius + 200);
                            if ((x - unit.x) * (x - unit.x) + (y - unit.y) * (y - unit.y) < reachSquared) {
                                // Base damage 18 scaled by the percent in row 7 for the unit's
                                // armor; for example, armor 3 gives 18*130/100 = 23.
                                int damage = 18 * UnitStats.damageTable[7][unit.type.category] / 100;
                                unit.hp -= damage;
                                if (unit.hp <= 0) {
                                    unit.dead = true;
                                    GameSession.SideState shooterSide = owner.sides[side];
                                    // A kill pays half the unit's cost to the shooter's side. Only
                                    // mySide also gains catapultGold and sets flag 2.
                                    int reward = unit.type.cost * 50 / 100;
                                    shooterSide.gold += reward;
                                    if (side == owner.playerSide) {
                                        owner.catapultGold += reward;
                                        owner.screen.hudMask |= 2;
                                    }
                                } else {
                                    unit.state = 3;
                                    unit.stateTime = 0;
                                    unit.stunTicks = 5;
                                }
                            }

                        }
                        unit = unit.nextUnit;
                    }
                }
            }

        }

        if (phase != 1) {
            if (phase != 2 && phase != 3) {
                if (phase == 4) {
                    if (rising) {
                        stateTimer++;
                        // lift = s*s/4 + 5s: s = 12 gives 96 and s = 13 gives 107, clamped to 100.
                        // stateTimer then counts down until lift reaches 0.
                        lift = stateTimer * stateTimer * 25 / 100 + 5 * stateTimer;
                        if (lift > 100) {
                            lift = 100;
                            rising = false;
                        }
                    } else {
                        stateTimer--;
                        lift = stateTimer * stateTimer * 25 / 100 + 5 * stateTimer;
                        if (lift <= 0) {
                            lift = 0;
                            rising = true;
                        }
                    }
                    owner.screen.hudMask |= 0x10;
                } else if (phase == 5) {
                    stateTimer++;
                    // Launches on the first tick of phase 5. The lane comes from aimStep: the
                    // starting value 10 gives y = 500 and lane 2. The phase ends after 7 ticks.
                    if (stateTimer == 1) {
                        this.active = true;
                        this.finished = false;
                        if (side == 0) {
                            x = 280;
                        } else if (side == 1) {
                            x = 3319;
                        }
                        y = aimStep / 5 * 200 + 100;
                        z = launchHeight;
                        tick = 0;
                        this.lane = y / 200;
                    } else if (stateTimer >= 7) {
                        this.phase = 1;
                        stateTimer = 0;
                    }
                    owner.screen.hudMask |= 1;
                }
            } else {
                // Phase 2 steps down and phase 3 steps up until aimStep is a multiple of 5, so
                // a lane shift takes 5 ticks.
                aimStep += phase == 2 ? -1 : 1;
                if (aimStep % 5 == 0) {
                    this.phase = 1;
                    stateTimer = 0;
                    owner.screen.hudMask |= 1;
                } else {
                    stateTimer++;
                }
            }
        }
    }
}
