/**
 * Models one moving hit fired by a unit. setup binds the shooter, target and PlayerState spec,
 * setPosition places it, and update runs once per tick. In phase 1 it advances pos by spec.speed
 * toward the opposing side and applies the shooter's skill power when within reach of its target
 * unit or of the opposing castle. In phase 2 it counts ticks until the end sprite's animation has
 * played, then sets finished. reset drops all object references and the owner.
 */
public final class MoveState {
    public GameSession owner;
    public MoveState prevNode;
    public MoveState nextNode;
    public Unit shooter;
    public PlayerState spec;
    public int phase;
    public int side;
    public int skillIndex;
    public int lane;
    public int pos;
    public int y;
    public int screenY;
    /**
     * Remaining flight ticks copied from spec.flightTicks by setup; -1 means no countdown.
     */
    public int timer;
    public boolean finished;
    /**
     * Tick counter, set to 0 on entering phase 2 and then compared with the end animation length.
     */
    public int elapsed;
    public boolean targetsCastle;
    public Unit target;

    public MoveState(GameSession owner) {
        this.owner = owner;
        phase = 1;
        timer = -1;
    }

    public final boolean setup(Unit shooter, int side, int skillIndex, PlayerState spec, boolean targetsCastle, Unit target) {
        this.shooter = shooter;
        this.spec = spec;
        this.side = side;
        this.skillIndex = skillIndex;
        this.targetsCastle = targetsCastle;
        this.target = target;
        timer = spec.flightTicks;
        return true;
    }

    public final void reset() {
        owner = null;
        nextNode = null;
        prevNode = null;
        shooter = null;
        spec = null;
        target = null;
    }

    public final void update() {
        if (finished) {
            return;
        }
        // If the owning unit enters a slot or finishes, this move goes straight to its ending
        // phase.
        if (shooter.enteredSlot || shooter.finished) {
            phase = 2;
            elapsed = 0;
            target = null;
            return;
        }

        if (target != null && (target.enteredSlot || target.finished)) {
            phase = 2;
            elapsed = 0;
            target = null;
            return;
        }

        // The end animation length in frames comes from frameIndexes when present, else from
        // frameCount.
        int length;
        if (spec.endSprite.frameIndexes != null) {
            length = spec.endSprite.frameIndexes.length;
        } else {
            length = spec.endSprite.frameCount;
        }

        // Phase 2: play out the remaining animation, then finish
        if (phase == 2) {
            // With no end image the move finishes on its first phase-2 tick. Otherwise 4 frames of
            // 3 ticks finish when elapsed reaches 12, on the 13th phase-2 tick.
            if (spec.endSprite.image == null) {
                finished = true;
            } else if (elapsed >= length * spec.endSprite.frameTicks) {
                finished = true;
            }
            elapsed++;
            return;
        }

        // Phase 1: travel towards the target and hit it when in range
        if (phase == 1) {
            if (timer != -1) {
                timer--;
                // A timer of 1 ends the flight on the next tick, before any hit test.
                if (timer <= 0) {
                    phase = 2;
                    elapsed = 0;
                    target = null;
                    return;
                }
            }

            if (!targetsCastle) {
                // Side 0 moves toward larger x. For example, target.x 100, pos 80, radius 10
                // and reach 12 gives 20-22, so it hits.
                if ((side == 0?target.x - pos:pos - target.x) - (target.type.radius + spec.reach) <= 0) {
                    // A dead target takes no damage but still counts as reached, so the move still
                    // passes on or ends.
                    if (!target.dead) {
                        UnitSkill attack = shooter.type.skills[skillIndex];
                        int hitMode = 0;
                        // Only hit mode 5 is passed on to applyDamage. Modes 4 and 3 instead add
                        // effect 1 or 8 to the target after the damage.
                        if (spec.hitMode == 5) {
                            hitMode = 5;
                        }
                        shooter.applyDamage(attack.power, true, target, hitMode);
                        if (spec.hitMode == 4) {
                            target.addEffect(1);
                        } else if (spec.hitMode == 3) {
                            target.addEffect(8);
                        }
                    }
                    // Hit mode 5 passes through, moving on to the unit ahead. After the last unit
                    // it switches to targetsCastle. Any other hit mode ends after one hit.
                    if (spec.hitMode == 5) {
                        target = side == 0 ? target.nextUnit : target.prevUnit;
                        if (target == null) {
                            targetsCastle = true;
                        }
                    } else {
                        phase = 2;
                        elapsed = 0;
                        target = null;
                    }
                }
            } else {
                AttackInfo castle;
                // Side 0 watches sides[1], and side 1 watches sides[0].
                if (side == 0) {
                    castle = owner.sides[1].castle;
                } else {
                    castle = owner.sides[0].castle;
                }
                // Castle reach uses only spec.reach, with no radius. With a null castle there is
                // no hit and the move keeps flying.
                if (castle != null && (side == 0?castle.x - pos:pos - castle.x) - spec.reach <= 0) {
                    UnitSkill attack;
                    attack = shooter.type.skills[skillIndex];
                    shooter.applyDamage(attack.power, true, null, 0);
                    phase = 2;
                    elapsed = 0;
                }
            }
            // Movement runs after the hit test even on the tick that switched to phase 2, so pos
            // moves one step past the hit point.
            if (side == 0) {
                pos += spec.speed;
            } else {
                pos -= spec.speed;
            }
            elapsed++;
        }
    }

    public final void setPosition(int pos, int y) {
        this.pos = pos;
        this.y = y;
        // A y of 500 gives screenY 70 and lane 2.
        screenY = this.y * 8 / 100 + 30;
        lane = this.y / 200;
    }
}
