/*
 * Simulates one lane combatant one tick at a time. Units sit in a doubly linked lane list through
 * prevUnit and nextUnit, with session.laneFirst and laneLast as its ends; side 0 looks ahead along
 * nextUnit and moves toward higher x, and side 1 looks along prevUnit and moves toward lower x.
 * Each unit also keeps a second doubly linked list of timed effects, whose types are mirrored as
 * bits in effectFlags. setup must run before update, which ticks effects and then runs a state
 * machine (0 idle, 1 walking, 2 skill attack, 3 stunned, 4 dying) that picks targets and applies
 * skills through applyDamage, which also damages castles and can end the round.
 */
import java.util.Random;

public final class Unit
{
    public GameSession session;
    public Unit prevUnit;
    public Unit nextUnit;
    public UnitType type;
    /**
     * Parallel to type.skills, one entry per skill, where 0 means ready. It stays null for a type
     * without skills; state 2 reads it without a check, but that state is only entered by choosing
     * a skill.
     */
    public int[] cooldowns;
    public int side;
    /**
     * Derived from y in setPosition; indexes session.laneFirst, laneLast, slots and mapData.slotX.
     */
    public int lane;
    public int x;
    public int y;
    public int drawY;
    public boolean dead;
    /**
     * Set when the death animation ends; from then on update returns at once.
     */
    public boolean finished;
    public boolean enteredSlot;
    public boolean tagVisible;
    public int state;
    /**
     * Ticks since the last state change. States 2 and 4 divide it by a sprite's frameTicks to find
     * the current frame, so every state change resets it to 0.
     */
    public int stateTime;
    public int stunTicks;
    /**
     * Index into type.skills of the skill playing in state 2; it is set only when an attack
     * starts.
     */
    public int skillIndex;
    public boolean attacksCastle;
    /**
     * Fixed 5-slot target buffer: area scans stop at 5 and single-target skills use slot 0.
     * targetCount, not null entries, tells how many slots are live.
     */
    public Unit[] targets;
    public int targetCount;
    public int hp;
    /**
     * Ends of the effect list. effectCursor is the effect currently shown, and it steps backward
     * through the list as cursorTicks runs out.
     */
    public Effect2 effectHead;
    public Effect2 effectTail;
    public Effect2 effectCursor;
    /**
     * The OR of the types of the effects in the list; addEffect checks it to keep at most one
     * effect per flag.
     */
    public int effectFlags;
    public int cursorTicks;
    public Random random;

    /**
     * The Random is per unit and, in the shown code, serves only type 10's skill swap in update.
     */
    public Unit(GameSession session)
    {
        this.session = session;
        this.tagVisible = true;
        this.state = 0;
        this.cursorTicks = 5;
        this.random = new Random();
    }

    /**
     * Must run before update. Cooldowns start at 0, so every skill is ready on the first idle
     * tick, and hp starts full. The target buffer is sized 5 to match the area-scan cap. Always
     * returns true.
     */
    public final boolean setup(int side, UnitType type)
    {
        this.type = type;
        if (this.type.skills != null)
        {
            this.cooldowns = new int[this.type.skills.length];
        }
        this.targets = new Unit[5];
        this.side = side;
        this.hp = type.maxHp;
        return true;
    }

    /**
     * removeAllEffects still works after the fields are nulled, because it only touches the effect
     * list.
     */
    public final void release()
    {
        this.session = null;
        this.prevUnit = (this.nextUnit = null);
        this.cooldowns = null;
        this.type = null;
        this.targets = null;
        this.removeAllEffects();
    }

    /**
     * Adds at most one effect per flag: if the flag is already set, the existing effect stays as
     * it is and its timer is not restarted. A new effect is appended at the tail, becomes the
     * shown cursor and gets a fresh 5-tick display timer.
     */
    public final void addEffect(int flag)
    {
        if ((this.effectFlags & flag) != 0)
        {
            return;
        }
        Effect2 effect = new Effect2(flag);
        if (this.effectTail != null)
        {
            effect.previous = this.effectTail;
            this.effectTail.next = effect;
            this.effectTail = effect;
        }
        else
        {
            this.effectHead = (this.effectTail = effect);
        }
        this.effectCursor = effect;
        this.effectFlags |= flag;
        this.cursorTicks = 5;
    }

    /**
     * Unlinks the effect from both neighbours and patches head and tail when it was an end. The
     * removed node keeps its own next and previous, which lets the tick loop in update carry on
     * past it. If it was the shown effect, the cursor moves to the next effect, else to the
     * previous one, else to null once the list is empty. Its type bits are then cleared, so the
     * same flag can be added again.
     */
    public final void removeEffect(Effect2 effect)
    {
        if (effect.next != null)
        {
            effect.next.previous = effect.previous;
        }
        if (effect.previous != null)
        {
            effect.previous.next = effect.next;
        }
        if (this.effectHead == effect)
        {
            this.effectHead = effect.next;
        }
        if (this.effectTail == effect)
        {
            this.effectTail = effect.previous;
        }
        if (this.effectCursor == effect)
        {
            this.effectCursor = effect.next;
            if (this.effectCursor == null)
            {
                this.effectCursor = effect.previous;
            }
            this.cursorTicks = 5;
        }
        this.effectFlags &= ~effect.type;
    }

    /**
     * Each removal makes the old second node the head, so the loop ends when the list is empty.
     */
    public final void removeAllEffects()
    {
        while (this.effectHead != null)
        {
            this.removeEffect(this.effectHead);
        }
    }

    /**
     * Deals damage from this unit to target, or to the opposing castle when target is null.
     * Scaling comes first, then this attacker's own 0x20 and 0x10 modifiers, each with integer
     * truncation. Example: 60 with both flags gives 60 + 12 = 72, then 72 - 18 = 54. A stunTime
     * above 0 stuns a surviving unit target and has no effect on a castle.
     */
    public final void applyDamage(int damage, boolean scaled, Unit target, int stunTime)
    {
        if (scaled)
        {
            int index = 8;
            if (target != null)
            {
                index = target.type.category;
            }
            // The damageTable entry is a percentage indexed by attacker category and target
            // category, with column 8 used for a castle. Example: damage 40 at 150 gives 60.
            damage = damage * UnitStats.damageTable[this.type.category][index] / 100;
        }
        if ((this.effectFlags & 0x20) != 0)
        {
            damage += damage * 20 / 100;
        }
        if ((this.effectFlags & 0x10) != 0)
        {
            damage -= damage * 25 / 100;
        }
        if (target != null)
        {
            target.hp -= damage;
            // The death check runs before the stun, so a killed target never enters state 3. Its
            // switch to state 4 happens at the end of its own update.
            if (target.hp <= 0)
            {
                target.dead = true;
                return;
            }
            // The stun overwrites any state, so a unit in the middle of an attack loses that
            // attack; stateTime restarts for the stun.
            if (stunTime > 0)
            {
                target.state = 3;
                target.stateTime = 0;
                target.stunTicks = stunTime;
                return;
            }
        }
        else
        {
            // no unit target: damage the opposing castle
            AttackInfo info;
            // Side 0 attacks side 1's castle, and side 1 attacks side 0's.
            if (this.side == 0)
            {
                info = this.session.sides[1].castle;
            }
            else
            {
                info = this.session.sides[0].castle;
            }
            // This AttackInfo's hitPoints field holds its current hit points. It keeps dropping below
            // zero on later hits, but the outcome calls are made only while session.state is 1.
            info.hitPoints -= damage;
            if (info.hitPoints <= 0)
            {
                if (this.session.state == 1)
                {
                    // Destroying a castle not owned by the player wins the round; destroying the
                    // player's own castle loses it.
                    if (this.session.playerSide != info.side)
                    {
                        this.session.winRound(false);
                    }
                    else
                    {
                        this.session.loseRound(false);
                    }
                }
            }
            // Marks for the HUD which castle was hit: bit 32 for side 0's castle, bit 64 for side
            // 1's.
            if (info.side == 0)
            {
                this.session.screen.hudMask |= 32;
                return;
            }
            this.session.screen.hudMask |= 64;
            return;
        }
    }

    /**
     * One simulation tick. Effects are ticked first, then the effect cursor, then exactly one
     * state branch runs, and a unit marked dead during the tick enters state 4 at the end. It
     * returns early only when the unit is finished or when effect type 1 kills it.
     */
    public final void update()
    {
        if (this.finished)
        {
            return;
        }
        GameSession.SideState side0 = this.session.sides[0];
        GameSession.SideState side1 = this.session.sides[1];
        if (!this.dead)
        {
            // Skipped once dead, so effect timers freeze during the death animation. After
            // remaining is reset to period, the next expiry comes period + 1 ticks later because
            // the test is below 0: period 2 counts 2, 1, 0, -1.
            for (Effect2 effect = this.effectHead; effect != null; effect = effect.next)
            {
                effect.remaining--;
                // The remaining field counts ticks in the current period, and repeatsLeft counts
                // the periods left. Type 1 drains 2 hp at the end of each period.
                if (effect.remaining < 0)
                {
                    effect.repeatsLeft--;
                    if (effect.type == 1)
                    {
                        // A kill here goes straight to state 4 and returns, skipping the state
                        // machine for this tick.
                        this.hp -= 2;
                        if (this.hp <= 0)
                        {
                            this.dead = true;
                            this.state = 4;
                            this.stateTime = 0;
                            return;
                        }
                    }
                    if (effect.repeatsLeft < 0)
                    {
                        this.removeEffect(effect);
                    }
                    else
                    {
                        effect.remaining = effect.period;
                    }
                }
            }
        }
        // Rotates the shown effect backward every 6 ticks (cursorTicks runs 5 down to -1),
        // wrapping from the head to the tail.
        if (this.effectCursor != null)
        {
            this.cursorTicks--;
            if (this.cursorTicks < 0)
            {
                if (this.effectCursor.previous != null)
                {
                    this.effectCursor = this.effectCursor.previous;
                }
                else
                {
                    this.effectCursor = this.effectTail;
                }
                this.cursorTicks = 5;
            }
        }
        // Death animation; its length in frames comes from frameIndexes when present, else from
        // frameCount.
        if (this.state == 4)
        {
            this.stateTime++;
            int length;
            if (this.type.deathSprite.frameIndexes != null)
            {
                length = this.type.deathSprite.frameIndexes.length;
            }
            else
            {
                length = this.type.deathSprite.frameCount;
            }
            // Type 9 triggers a blast on the first tick of its last death frame and finishes one
            // tick before the animation ends. Example: 6 frames of 2 ticks blast at stateTime 10
            // and finish at 11. Other types finish after 40 ticks.
            if (this.type.id == 9)
            {
                if (this.stateTime == (length - 1) * this.type.deathSprite.frameTicks)
                {
                    // Walks the lane from its last unit back through prevUnit and hits each
                    // non-dying unit whose side is not 1 with 25 unscaled damage and a 5-tick
                    // stun. It stops at the first such unit whose distance exceeds that unit's
                    // radius plus 300.
                    for (Unit u = this.session.laneLast[this.lane];
                         u != null; u = u.prevUnit)
                    {
                        if (u.side != 1 && u.state != 4)
                        {
                            int dx;
                            int dist = (dx = this.x - u.x) < 0 ? -dx : dx;
                            if (dist - (u.type.radius + 300) > 0)
                            {
                                break;
                            }
                            this.applyDamage(25, false, u, 5);
                        }
                    }
                }
                else if (this.stateTime == length * this.type.deathSprite.frameTicks - 1)
                {
                    this.finished = true;
                }
            }
            else if (this.stateTime == 40)
            {
                this.finished = true;
            }
        }
        else if (this.state == 3)
        {
            // A stun of n ticks lasts n updates, after which the unit drops back to idle.
            this.stateTime++;
            this.stunTicks--;
            if (this.stunTicks <= 0)
            {
                this.state = 0;
                this.stateTime = 0;
            }
        }
        else if (this.state == 2)
        {
            // skill attack state
            if ((this.targetCount > 0 || this.attacksCastle) && this.type.skillSprites[this.skillIndex].hitFrame == this.stateTime / this.type.skillSprites[this.skillIndex].frameTicks)
            {
                // The hit fires when the frame index stateTime / frameTicks equals hitFrame. That
                // index stays equal for frameTicks ticks, so clearing targetCount and
                // attacksCastle after the hit keeps it from firing again within the same attack.
                UnitSkill skill = this.type.skills[this.skillIndex];
                this.session.playTrackIfVisible(this.x, this.type.radius, skill.soundId, false, false);
                if (skill.action == 1)
                {
                    // Melee: a target that died or entered a slot since it was chosen takes no
                    // damage, but the cooldown is still set below.
                    if (!this.attacksCastle)
                    {
                        if (!this.targets[0].dead && !this.targets[0].enteredSlot)
                        {
                            this.applyDamage(skill.power, true, this.targets[0], 0);
                        }
                    }
                    else
                    {
                        this.applyDamage(skill.power, true, null, 0);
                    }
                }
                else if (skill.action == 2)
                {
                    this.session.launchMissile(this, skill.spawnId, this.side, this.skillIndex, this.lane, this.attacksCastle, this.targets[0]);
                }
                else if (skill.action == 3)
                {
                    // Heal: each target is tagged with effect 4 and regains 30% of its maxHp,
                    // capped at 40 and at maxHp. Example: maxHp 100 heals 30, while maxHp 200
                    // heals 40.
                    for (int i = 0; i < this.targetCount; i++)
                    {
                        this.targets[i].addEffect(4);
                        int maxHp = this.targets[i].type.maxHp;
                        int healed;
                        if ((healed = maxHp * 30 / 100) > 40)
                        {
                            healed = 40;
                        }
                        this.targets[i].hp += healed;
                        if (this.targets[i].hp > maxHp)
                        {
                            this.targets[i].hp = maxHp;
                        }
                    }
                }
                else if (skill.action == 4)
                {
                    // Actions 4, 5 and 6 only tag every target, with flags 2, 32 and 16
                    // respectively.
                    for (int i = 0; i < this.targetCount; i++)
                    {
                        this.targets[i].addEffect(2);
                    }
                }
                else if (skill.action == 5)
                {
                    for (int i = 0; i < this.targetCount; i++)
                    {
                        this.targets[i].addEffect(32);
                    }
                }
                else if (skill.action == 6)
                {
                    for (int i = 0; i < this.targetCount; i++)
                    {
                        this.targets[i].addEffect(16);
                    }
                }
                else if (skill.action == 10 && !this.attacksCastle)
                {
                    // Flag 64 makes the target skip the whole idle and walk branch below, so it
                    // neither picks skills nor moves while it lasts.
                    this.targets[0].addEffect(64);
                }
                else if (skill.action == 7 || skill.action == 11 || skill.action == 8)
                {
                    // Area damage with a 5-tick stun on survivors; each action also spawns screen
                    // effect 1, 3 or 2 at the target's position.
                    for (int i = 0; i < this.targetCount; i++)
                    {
                        if (!this.targets[i].dead && !this.targets[i].enteredSlot)
                        {
                            this.applyDamage(skill.power, true, this.targets[i], 5);
                            if (skill.action == 11)
                            {
                                // Flag 128 stops walking, flag 2 adds speed, flag 32 raises dealt
                                // damage and flag 16 lowers it (applyDamage).
                                this.targets[i].addEffect(128);
                            }
                            if (skill.action == 7)
                            {
                                this.session.screen.addEffect(1, this.targets[i].x, this.targets[i].lane);
                            }
                            else if (skill.action == 11)
                            {
                                this.session.screen.addEffect(3, this.targets[i].x, this.targets[i].lane);
                            }
                            else if (skill.action == 8)
                            {
                                this.session.screen.addEffect(2, this.targets[i].x, this.targets[i].lane);
                            }
                        }
                    }
                }
                // Clearing these ends the hit and drops the target references before the next
                // choice; the used skill then starts its full cooldown.
                this.targetCount = 0;
                this.targets[0] = null;
                this.attacksCastle = false;
                this.cooldowns[this.skillIndex] = skill.cooldown;
            }
            this.stateTime++;
            // During an attack, every skill except the one in use keeps cooling down. The used
            // skill's cooldown was just set above.
            for (int i = 0; i < this.type.skills.length; i++)
            {
                if (i != this.skillIndex && this.cooldowns[i] > 0)
                {
                    this.cooldowns[i]--;
                }
            }
            int length;
            if (this.type.skillSprites[this.skillIndex].frameIndexes != null)
            {
                length = this.type.skillSprites[this.skillIndex].frameIndexes.length;
            }
            else
            {
                length = this.type.skillSprites[this.skillIndex].frameCount;
            }
            // The attack ends once the frame index reaches the animation length. Example: 4 frames
            // of 3 ticks return to idle after 12 updates in state 2.
            if (length == this.stateTime / this.type.skillSprites[this.skillIndex].frameTicks)
            {
                this.state = 0;
                this.stateTime = 0;
            }
        }
        else
        {
            // idle or walking: pick a ready skill or advance
            if ((this.effectFlags & 64) == 0)
            {
                this.stateTime++;
                int useSkill = -1;
                if (this.type.skills != null)
                {
                    // Picks the first skill whose cooldown was already 0 while counting the others
                    // down. A skill that reaches 0 in this loop is picked on a later tick, since
                    // its check comes before its decrement.
                    for (int i = 0; i < this.type.skills.length; i++)
                    {
                        if (this.cooldowns[i] == 0)
                        {
                            if (useSkill == -1)
                            {
                                useSkill = i;
                            }
                        }
                        else if (this.cooldowns[i] > 0)
                        {
                            this.cooldowns[i]--;
                        }
                    }
                }
                if (useSkill != -1)
                {
                    this.targetCount = 0;
                    this.targets[0] = null;
                    this.attacksCastle = false;
                    UnitSkill skill = this.type.skills[useSkill];
                    // Type 10 swaps a melee pick for skill 1 when it has a prevUnit and a roll
                    // modulo 100 falls below 10; type 7 swaps an action 8 pick for skill 2 when it
                    // has no nextUnit. Neither swap checks the substitute's cooldown, and type 10
                    // needs at least 2 skills, type 7 at least 3.
                    if (this.type.id == 10)
                    {
                        if (skill.action == 1 && this.prevUnit != null && MainMIDlet.randomPositive(this.random) % 100 < 10)
                        {
                            skill = this.type.skills[useSkill = 1];
                        }
                    }
                    else if (this.type.id == 7 && skill.action == 8 && this.nextUnit == null)
                    {
                        skill = this.type.skills[useSkill = 2];
                    }
                    // Single-target search: walks the units ahead until it finds an enemy in
                    // range, an out-of-range enemy that starts a walk, or the end of the lane.
                    // Only the nearest ally ahead is checked: if it is within both radii plus this
                    // unit's speed, the unit halts and meleeBlocked keeps it from walking, though
                    // it may still attack an enemy past that ally.
                    if (skill.action == 1 || skill.action == 2 || skill.action == 10)
                    {
                        boolean checkGap = true;
                        boolean meleeBlocked = false;
                        Unit search = this;
                        while (true)
                        {
                            if (this.side == 0)
                            {
                                search = search.nextUnit;
                            }
                            else
                            {
                                search = search.prevUnit;
                            }
                            if (search == null)
                            {
                                // no enemy unit ahead: target the opposing castle
                                int castleGap;
                                if (this.side != 0)
                                {
                                    castleGap = this.x - side0.castle.x;
                                }
                                else
                                {
                                    castleGap = side1.castle.x - this.x;
                                }
                                // With no enemy unit ahead, the unit attacks the castle once it
                                // lies within size + range. attacksCastle marks the castle as the
                                // target.
                                if (castleGap - (this.type.radius + skill.range) <= 0)
                                {
                                    this.attacksCastle = true;
                                    this.targetCount = 0;
                                    this.state = 2;
                                    this.stateTime = 0;
                                    break;
                                }
                                if (this.state != 1 && !meleeBlocked)
                                {
                                    this.state = 1;
                                    this.stateTime = 0;
                                }
                                break;
                            }
                            if (search.side == this.side)
                            {
                                if (checkGap)
                                {
                                    int frontGap;
                                    if (this.side != 0)
                                    {
                                        frontGap = this.x - search.x;
                                    }
                                    else
                                    {
                                        frontGap = search.x - this.x;
                                    }
                                    frontGap -= search.type.radius + this.type.radius + this.type.speed;
                                    if (frontGap <= 0)
                                    {
                                        if (this.state != 0)
                                        {
                                            this.state = 0;
                                            this.stateTime = 0;
                                        }
                                        meleeBlocked = true;
                                    }
                                    checkGap = false;
                                }
                                continue;
                            }
                            // Example: a side 0 unit at x 100 facing an enemy at 180, with radii
                            // 20 and 20 and range 30, gets 80 - 70 = 10 and is out of range; at x
                            // 115, 65 - 70 = -5 starts the attack.
                            int gap;
                            if (this.side != 0)
                            {
                                gap = this.x - search.x;
                            }
                            else
                            {
                                gap = search.x - this.x;
                            }
                            gap -= search.type.radius + this.type.radius + skill.range;
                            if (gap <= 0)
                            {
                                this.attacksCastle = false;
                                this.targets[0] = search;
                                this.targetCount = 1;
                                this.state = 2;
                                this.stateTime = 0;
                                break;
                            }
                            // When the unit is already walking or blocked, the search goes on to
                            // units further ahead instead of stopping at this enemy.
                            if (this.state != 1 && !meleeBlocked)
                            {
                                this.state = 1;
                                this.stateTime = 0;
                                break;
                            }
                        }
                    }
                    else if (skill.action == 3 || skill.action == 4 || skill.action == 7 || skill.action == 8 || skill.action == 5 || skill.action == 6 || skill.action == 11)
                    {
                        // Area search over this lane and its two neighbours, clipped to lanes 0 to
                        // 4, collecting up to 5 targets in list order starting from this side's
                        // end of each lane.
                        for (int li = this.lane - 1; li <= this.lane + 1; li++)
                        {
                            if (li < 0 || li >= 5)
                            {
                                continue;
                            }
                            Unit scanUnit;
                            if (this.side == 0)
                            {
                                scanUnit = this.session.laneFirst[li];
                            }
                            else
                            {
                                scanUnit = this.session.laneLast[li];
                            }
                            // For actions 3 and 4 a lane scan stops at its first side 1 unit, and
                            // for action 5 at its first side 0 unit; other actions scan the whole
                            // lane.
                            while (scanUnit != null && (skill.action != 3 && skill.action != 4 ? skill.action != 5 || scanUnit.side != 0 : scanUnit.side != 1))
                            {
                                boolean valid = true;
                                // Filters: action 3 takes only units below maxHp; 7, 8 and 11 take
                                // units of other sides; 6 takes units of other sides at or below
                                // this unit's x; 4 and 5 take every unit reached.
                                if (skill.action == 3)
                                {
                                    if (scanUnit.hp >= scanUnit.type.maxHp)
                                    {
                                        valid = false;
                                    }
                                }
                                else if (skill.action != 7 && skill.action != 11 && skill.action != 8)
                                {
                                    if (skill.action == 6)
                                    {
                                        if (scanUnit.side == this.side)
                                        {
                                            valid = false;
                                        }
                                        if (this.x - scanUnit.x < 0)
                                        {
                                            valid = false;
                                        }
                                    }
                                }
                                else if (scanUnit.side == this.side)
                                {
                                    valid = false;
                                }
                                if (valid)
                                {
                                    // Range uses the squared 2D distance against the squared sum
                                    // of both radii and the range, which avoids a square root.
                                    // Example: a reach of 50 accepts a unit 30 across and 30 up,
                                    // since 1800 < 2500.
                                    int distSq = (this.x - scanUnit.x) * (this.x - scanUnit.x) + (this.y - scanUnit.y) * (this.y - scanUnit.y);
                                    if (distSq < (this.type.radius + skill.range + scanUnit.type.radius) * (this.type.radius + skill.range + scanUnit.type.radius))
                                    {
                                        if (this.targetCount >= 5)
                                        {
                                            break;
                                        }
                                        this.targets[this.targetCount] = scanUnit;
                                        this.targetCount++;
                                    }
                                }
                                if (this.side == 0)
                                {
                                    scanUnit = scanUnit.nextUnit;
                                }
                                else
                                {
                                    scanUnit = scanUnit.prevUnit;
                                }
                            }
                            if (this.targetCount >= 5)
                            {
                                break;
                            }
                        }
                        if (this.targetCount > 0)
                        {
                            this.attacksCastle = false;
                            this.state = 2;
                            this.stateTime = 0;
                        }
                    }
                    // A skill that found nothing gets retryDelay instead of its cooldown, so the
                    // search is not repeated every tick; a started attack records its skill for
                    // state 2.
                    if (this.state != 2)
                    {
                        this.cooldowns[useSkill] = skill.retryDelay;
                    }
                    else
                    {
                        this.skillIndex = useSkill;
                    }
                }
                else
                {
                    // No skill is ready: the unit walks unless the next unit ahead, of any side,
                    // or the enemy castle is within reach of one more step.
                    Unit neighbor = this;
                    if (this.side == 0)
                    {
                        neighbor = neighbor.nextUnit;
                    }
                    else
                    {
                        neighbor = neighbor.prevUnit;
                    }
                    if (neighbor != null)
                    {
                        int gapToFront;
                        if (this.side != 0)
                        {
                            gapToFront = this.x - neighbor.x;
                        }
                        else
                        {
                            gapToFront = neighbor.x - this.x;
                        }
                        gapToFront -= neighbor.type.radius + this.type.radius + this.type.speed;
                        if (gapToFront <= 0)
                        {
                            if (this.state != 0)
                            {
                                this.state = 0;
                                this.stateTime = 0;
                            }
                        }
                        else if (this.state != 1)
                        {
                            this.state = 1;
                            this.stateTime = 0;
                        }
                    }
                    else
                    {
                        int gapToFront;
                        if (this.side != 0)
                        {
                            gapToFront = this.x - side0.castle.x;
                        }
                        else
                        {
                            gapToFront = side1.castle.x - this.x;
                        }
                        if (gapToFront - (this.type.radius + this.type.speed) <= 0)
                        {
                            if (this.state != 0)
                            {
                                this.state = 0;
                                this.stateTime = 0;
                            }
                        }
                        else if (this.state != 1)
                        {
                            this.state = 1;
                            this.stateTime = 0;
                        }
                    }
                }
                if (this.state == 1)
                {
                    // Flag 128 cancels the walk on every tick, holding the unit idle.
                    if ((this.effectFlags & 128) != 0)
                    {
                        this.state = 0;
                        this.stateTime = 0;
                    }
                    else
                    {
                        // Flag 8 cuts speed to 60%, then flag 2 adds 3. Example: speed 5 with both
                        // flags gives 3 + 3 = 6.
                        int speed = this.type.speed;
                        if ((this.effectFlags & 8) != 0)
                        {
                            speed = speed * 60 / 100;
                        }
                        if ((this.effectFlags & 2) != 0)
                        {
                            speed += 3;
                        }
                        if (this.side == 0)
                        {
                            this.x += speed;
                        }
                        else
                        {
                            this.x -= speed;
                        }
                        // capture enemy slots passed on this lane
                        if (this.type.canCapture && !this.dead)
                        {
                            int[] slotPositions = this.session.mapData.slotX[this.lane];
                            GameSession.SlotState[] slots;
                            if ((slots = this.session.slots[this.lane]) != null)
                            {
                                for (int s = 0; s < slots.length; s++)
                                {
                                    int slotX;
                                    if (!this.session.swapped)
                                    {
                                        slotX = slotPositions[s];
                                    }
                                    else
                                    {
                                        // The mirrored side measures slot positions from 3600. A
                                        // zero position is skipped below only when not mirrored.
                                        slotX = 3600 - slotPositions[s];
                                    }
                                    int dist;
                                    int distX;
                                    // Only slots holding a positive amount and owned by another
                                    // side can be taken, once the unit is within its radius plus 1
                                    // of the slot.
                                    if (slotX > 0)
                                    {
                                        if (slots[s].amount > 0 && slots[s].owner != this.side)
                                        {
                                            dist = (distX = slotX - this.x) < 0 ? -distX : distX;
                                            if (dist - this.type.radius < 2)
                                            {
                                                this.session.setSlotState(this.side, this.lane, s);
                                                // Units that entered a slot are passed over as
                                                // targets by actions 1, 7, 8 and 11.
                                                this.enteredSlot = true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Damage from other units only sets dead, so the death state is entered here, at the end
        // of this unit's own update.
        if (this.state != 4 && this.dead)
        {
            this.state = 4;
            this.stateTime = 0;
        }
    }

    public final void setPosition(int x, int y)
    {
        this.x = x;
        this.y = y;
        // Example: y 450 gives drawY 66 and lane 2. The five lanes scanned in update need y in
        // 0-999.
        this.drawY = this.y * 8 / 100 + 30;
        this.lane = this.y / 200;
    }
}
