import java.util.Random;

/**
 * Plays the side opposite the player. Its pace comes from its city: productionDelay is the ticks
 * between production tries, shotDelay the ticks between catapult shots, and aimSpread (at least
 * 1) the spread of its aim in lift points.
 */
public final class EnemyAi {
    public GameSession session;
    public boolean enabled;
    public int side;
    public int productionTimer;
    public int shotTimer;
    public int aimLane;
    public int aimLift;
    public int flightTicks;
    public Random random;

    public EnemyAi(GameSession session) {
        this.session = session;
        enabled = true;
        side = session.enemySide.side;
        City city = City.cities[session.enemySide.cityIndex];
        productionTimer = city.productionDelay;
        shotTimer = city.shotDelay;
        aimLane = -1;
        random = new Random();
    }

    public final void update() {
        if (!enabled) {
            return;
        }
        City city = City.cities[session.enemySide.cityIndex];
        if (productionTimer > 0) {
            productionTimer--;
        } else {
            productionTimer = city.productionDelay;
            produce();
        }

        AttackState attack = session.enemySide.attackState;
        if (attack.phase == 1 && !attack.active) {
            if (aimLane == -1) {
                if (shotTimer > 0) {
                    shotTimer--;
                    return;
                }
                aim(attack, city.aimSpread);
                if (aimLane == -1) {
                    return;
                }
            }
            // Steps one lane per move, as the player's up and down keys do; a lane is 5 aim steps.
            if (attack.aimStep > aimLane * 5) {
                attack.phase = 2;
            } else if (attack.aimStep < aimLane * 5) {
                attack.phase = 3;
            } else {
                attack.startLift();
            }
        } else if (attack.phase == 4) {
            // Throws once the swinging lift reaches the aim, or at the top of the swing.
            if (attack.lift >= aimLift || !attack.rising) {
                attack.startFall();
                aimLane = -1;
                shotTimer = city.shotDelay;
            }
        }
    }

    /**
     * Picks the free lane under the most pressure: enemy units on it count 2, own units -1, and
     * each slot the side does not hold 1. Then tries the unit ids from a random one on.
     */
    private void produce() {
        GameSession.SideState me = session.enemySide;
        int lane = -1;
        int best = -100;
        for (int i = 0; i < 5; i++) {
            if (me.unitIds[i] != 0) {
                continue;
            }
            int score = MainMIDlet.randomPositive(random) % 3;
            for (Unit unit = session.laneFirst[i]; unit != null; unit = unit.nextUnit) {
                if (unit.side != side) {
                    score += 2;
                } else {
                    score--;
                }
            }
            if (session.slots[i] != null) {
                for (int j = 0; j < session.slots[i].length; j++) {
                    if (session.slots[i][j].owner != side && session.slots[i][j].amount > 0) {
                        score++;
                    }
                }
            }
            if (score > best) {
                best = score;
                lane = i;
            }
        }
        if (lane == -1) {
            return;
        }
        int firstId = side == 0 ? 1 : 8;
        int start = MainMIDlet.randomPositive(random) % 7;
        for (int i = 0; i < 7; i++) {
            if (session.startProduction(firstId + (start + i) % 7, side, lane)) {
                return;
            }
        }
    }

    /**
     * Aims at the enemy unit nearest its own castle that a throw can reach, choosing among the
     * lifts the swing passes through the one landing closest, then shifted by up to spread.
     */
    private void aim(AttackState attack, int spread) {
        Unit target = null;
        for (int i = 0; i < 5; i++) {
            for (Unit unit = session.laneFirst[i]; unit != null; unit = unit.nextUnit) {
                if (unit.side == side || unit.dead || unit.enteredSlot) {
                    continue;
                }
                if (target == null || (side == 0 ? unit.x < target.x : unit.x > target.x)) {
                    target = unit;
                }
            }
        }
        if (target == null) {
            return;
        }
        int bestLift = -1;
        int bestMiss = 0;
        int moveTicks = attack.aimStep - target.lane * 5;
        if (moveTicks < 0) {
            moveTicks = -moveTicks;
        }
        for (int step = 1; ; step++) {
            int lift = step * step * 25 / 100 + 5 * step;
            if (lift > 100) {
                lift = 100;
            }
            int landing = landingX(lift, attack.launchHeight);
            // A walking target is led by the ticks it walks until the stone lands.
            int targetX = target.x;
            if (target.state == 1) {
                int lead = target.type.speed * (moveTicks + step + flightTicks);
                targetX += target.side == 0 ? lead : -lead;
            }
            int miss = landing - targetX;
            if (miss < 0) {
                miss = -miss;
            }
            if (bestLift == -1 || miss < bestMiss) {
                bestLift = lift;
                bestMiss = miss;
            }
            if (lift == 100) {
                break;
            }
        }
        // Out of reach: a hit needs the landing within the unit's radius plus 200.
        if (bestMiss >= target.type.radius + 200) {
            return;
        }
        aimLane = target.lane;
        aimLift = bestLift + MainMIDlet.randomPositive(random) % spread - spread / 2;
    }

    /** Where a throw with this lift lands, worked out as AttackState flies it. */
    private int landingX(int lift, int height) {
        int dx = lift * 350 / 1000 + 7;
        int tick = 0;
        int z;
        do {
            tick++;
            z = dx * tick * 4 - 2 * (tick * 4 * (tick * 4)) / 2 + height;
        } while (z > 0);
        flightTicks = tick;
        if (side == 0) {
            return dx * tick * 4 + 280;
        }
        return 3319 - dx * tick * 4;
    }
}
