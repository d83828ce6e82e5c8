"""Resources loaded by the battle core: unit types (/data/unit_N.dat), shots (/data/mis_N.dat),
their sprite sheets (/img/unitMis), battle field paths (/data/path/N.dat), the duel pairs
(/data/duelmap.dat) and the battle help and tutorial texts.

Reads the campaign pairs written by make_map.py (city indexes, one pair a line, both orders)
from map-pairs.txt beside this script.
"""
import os
import random
from res import text, png, Out

LEFT, CENTER, HEAD = 1, 2, 256 | 2
ADVISOR = 1

# --- sprites ---------------------------------------------------------------------------------
# GameData.readSprite: cache slot (1..177, one per picture), picture number (/img/unitMis/N.png),
# frame width, height, frame count, frame index list, ticks per frame, draw offsets x and y
# (the sprite's anchor: feet centre for units), hit frame (skill animations).
# A unit sheet holds 8 frames: 0-1 walk, 2-3 strike, 4-5 cast, 6 hurt, 7 fallen.


def sprite(out, slot, pic, w, h, count, frames, ticks, dx, dy, hit=0):
    out.int(slot, pic)
    if slot <= 0:
        return
    out.int(w, h, count, len(frames), *frames)
    out.int(ticks, dx, dy, hit)


# --- skills ----------------------------------------------------------------------------------
# action: 1 strike the unit ahead (or the castle), 2 shoot a shot (spawn = mis id), 3 heal
# allies, 4 haste allies, 5 raise allies' damage (side 1), 6 weaken enemies (side 1),
# 7 fire / 8 thunder / 11 blast on enemies around (11 also roots), 10 stun the unit ahead.
# effect: the sound played (battle tracks 7, 8, 9).
def skill(action, power, rng, cooldown, retry, spawn=0, effect=7):
    return (power, rng, cooldown, retry, action, spawn, effect)


MELEE = lambda p, cd=12: skill(1, p, 20, cd, 3)

# id, name, cost, speed, labelOffset (100/110 side 0, 120/130 side 1), headOffset, category
# (damageTable row/column 0..6), radius, buildTime, hit points, captures slots, required flags
# (side 0: city buildings 1..16; side 1: enemy city food bits 16..22), population, 3 skills,
# frame size, walk ticks, skill animation kinds ("s" strike, "c" cast).
UNITS = [
    (1, "民兵", 50, 12, 100, 22, 0, 60, 30, 60, True, 0, 1,
     [MELEE(8), MELEE(8), MELEE(8)], (20, 20), "sss"),
    (2, "重步兵", 120, 8, 110, 22, 1, 80, 50, 160, False, 1, 2,
     [MELEE(16, 15), MELEE(12), MELEE(12)], (20, 20), "sss"),
    (3, "弓手", 90, 10, 100, 22, 2, 60, 40, 60, False, 0, 1,
     [skill(2, 10, 500, 20, 4, 1, 8), MELEE(5), MELEE(5)], (20, 20), "sss"),
    (4, "道士", 150, 9, 100, 22, 3, 60, 60, 80, False, 2, 2,
     [skill(7, 12, 300, 40, 6, effect=9), skill(4, 0, 400, 60, 10, effect=9), MELEE(6)],
     (20, 20), "ccs"),
    (5, "医者", 120, 9, 100, 22, 4, 60, 50, 70, False, 4, 2,
     [skill(3, 0, 400, 30, 8, effect=9), MELEE(6), MELEE(6)], (20, 20), "css"),
    (6, "投石车", 200, 6, 110, 22, 6, 100, 80, 120, False, 8, 3,
     [skill(2, 20, 900, 45, 4, 2, 8), MELEE(8), MELEE(8)], (24, 20), "sss"),
    # Kind 7: throws thunder at the enemies around, a bolt when nothing is ahead (skill 2).
    (7, "雷师", 260, 8, 110, 22, 3, 70, 90, 110, False, 2 | 8, 3,
     [skill(8, 22, 400, 50, 6, effect=9), skill(11, 14, 300, 60, 6, effect=9),
      skill(2, 14, 500, 25, 3, 5, 8)], (20, 20), "ccc"),
    (8, "贼兵", 50, 12, 120, 22, 0, 60, 30, 60, True, 1 << 16, 1,
     [MELEE(8), MELEE(8), MELEE(8)], (20, 20), "sss"),
    # Kind 9: bursts when it falls, hurting side 0 units close by.
    (9, "火药兵", 100, 11, 120, 22, 5, 60, 40, 50, False, 1 << 17, 1,
     [MELEE(6), MELEE(6), MELEE(6)], (20, 20), "sss"),
    # Kind 10: now and then stuns the unit ahead instead of striking (skill 1).
    (10, "蛮将", 150, 9, 130, 22, 1, 80, 55, 170, False, 1 << 18, 2,
     [MELEE(15, 14), skill(10, 8, 20, 40, 5), MELEE(12)], (20, 20), "scs"),
    (11, "弩手", 100, 10, 120, 22, 2, 60, 40, 60, False, 1 << 19, 1,
     [skill(2, 9, 500, 22, 4, 3, 8), MELEE(5), MELEE(5)], (20, 20), "sss"),
    (12, "妖人", 160, 9, 120, 22, 3, 60, 60, 80, False, 1 << 20, 2,
     [skill(6, 0, 400, 60, 10, effect=9), skill(11, 14, 300, 45, 6, effect=9), MELEE(6)],
     (20, 20), "ccs"),
    (13, "巫师", 130, 9, 120, 22, 4, 60, 50, 70, False, 1 << 21, 2,
     [skill(5, 0, 400, 60, 10, effect=9), MELEE(6), skill(2, 8, 450, 30, 4, 6, 8)],
     (20, 20), "csc"),
    (14, "冲车", 220, 6, 130, 22, 6, 100, 80, 150, False, 1 << 22, 3,
     [skill(2, 18, 900, 45, 4, 4, 8), MELEE(8), MELEE(8)], (24, 20), "sss"),
]

for (uid, name, cost, speed, label, head, cat, radius, build, hp, capture, flags, pop,
     skills, (fw, fh), anims) in UNITS:
    out = Out().int(uid, speed, cost, label, head, cat, radius, build, hp).bool(capture)
    out.int(flags, pop)
    for power, rng, cooldown, retry, action, spawn, effect in skills:
        out.int(power, rng, cooldown, retry, action, spawn, 0, effect)
    sprite(out, uid, uid, fw, fh, 2, [0, 1], 3, fw // 2, fh)
    # Hurt and fallen frames; kind 9 holds its hurt frame while it bursts.
    if uid == 9:
        sprite(out, uid, uid, fw, fh, 2, [6, 6, 7], 4, fw // 2, fh)
    else:
        sprite(out, uid, uid, fw, fh, 2, [6, 7], 5, fw // 2, fh)
    for kind in anims:
        if kind == "s":
            sprite(out, uid, uid, fw, fh, 3, [2, 3, 3], 2, fw // 2, fh, 1)
        else:
            sprite(out, uid, uid, fw, fh, 4, [4, 5, 5, 4], 3, fw // 2, fh, 2)
    out.save("/data/unit_%d.dat" % (uid - 1))
    png("/img/unitMis/%d.png" % uid, fw * 8, fh)

# --- shots -----------------------------------------------------------------------------------
# id, name, hit mode (3 slows, 4 poisons, 5 goes on through the line and stuns, else one hit),
# reach, speed, ticks of flight, flight frames (w, h), end frames (w, h, count) or None.
MISSIONS = [
    (1, "箭", 0, 20, 40, 30, (12, 5), None),
    (2, "石块", 5, 40, 30, 60, (10, 10), (16, 16, 3)),
    (3, "毒箭", 4, 20, 40, 30, (12, 5), None),
    (4, "火罐", 3, 40, 30, 60, (10, 10), (16, 16, 3)),
    (5, "雷球", 0, 30, 35, 40, (12, 12), (16, 16, 3)),
    (6, "咒符", 3, 30, 35, 40, (10, 10), (16, 16, 3)),
]
for mid, name, mode, reach, speed, ticks, (fw, fh), end in MISSIONS:
    out = Out().int(mode, reach, speed, ticks)
    sprite(out, 20 + mid, 20 + mid, fw, fh, 2, [], 2, fw // 2, 14 + fh // 2)
    png("/img/unitMis/%d.png" % (20 + mid), fw * 2, fh)
    if end is None:
        sprite(out, 0, 0, 0, 0, 0, [], 0, 0, 0)
    else:
        ew, eh, count = end
        sprite(out, 30 + mid, 30 + mid, ew, eh, count, [], 2, ew // 2, 14 + eh // 2)
        png("/img/unitMis/%d.png" % (30 + mid), ew * count, eh)
    out.save("/data/mis_%d.dat" % (mid - 1))

# --- duel pairs (DuelScene: 12 pairs of city indexes, left then right) -------------------------
DUELS = [(0, 12), (1, 11), (2, 10), (3, 9), (4, 8), (5, 7), (6, 12), (7, 0), (8, 1), (9, 2),
         (10, 3), (11, 6)]
out = Out()
for a, b in DUELS:
    out.int(a, b)
out.save("/data/duelmap.dat")

# --- battle field paths ------------------------------------------------------------------------
# /data/path/<first*13+second>.dat: terrain version (1..3), ground seed, then per lane (5) the
# scenery x positions (world tenths; odd x draws a tree, even a marker stone), then per lane the
# resource slots as (x, gold held). Castles stand at 400 and 3190, units spawn at 450 / 3149.
pairs = set()
for line in open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "map-pairs.txt")):
    if line.split():
        a, b = map(int, line.split())
        pairs.add((a, b))
for a, b in DUELS + [(0, 1)]:
    pairs.add((a, b))
pairs |= {(b, a) for a, b in pairs}

for a, b in sorted(pairs):
    rnd = random.Random(min(a, b) * 13 + max(a, b))
    out = Out().int(1 + (a + b) % 3, rnd.randint(1, 99999))
    for lane in range(5):
        deco = sorted(rnd.randint(550, 3050) for _ in range(rnd.randint(1, 3)))
        out.bool(True).int(len(deco), *deco)
    for lane in range(5):
        count = rnd.choice((1, 1, 2)) if lane != 2 else 2
        xs = sorted(rnd.randint(9, 27) * 100 + rnd.randint(0, 60) for _ in range(count))
        out.bool(True).int(count)
        for x in xs:
            out.int(x, rnd.randint(16, 40) * 10)
    out.save("/data/path/%d.dat" % (a * 13 + b))

# --- texts -----------------------------------------------------------------------------------
text("md", [
    (HEAD, "战斗说明"),
    (LEFT, "摧毁敌方城墙即获胜,我方城墙被毁则失败。"),
    (LEFT, "按0键在投石车与部队之间切换。"),
    (LEFT, "部队:上下键选择路线,1到7键生产兵种,9键取消生产。"),
    (LEFT, "投石车:上下键瞄准路线,确认键举起,再按确认键投出,举得越高投得越远。"),
    (LEFT, "民兵与贼兵走到资源点即可占领,占领后每隔一段时间获得黄金。"),
    (LEFT, "双方都无兵可出时战斗以平局结束。按*键查看帮助。"),
])

TUTORIAL = {
    0: [["欢迎来到教学模式。我来教你如何作战。"],
        ["现在是投石车模式。用上下键选择要攻击的路线。"],
        ["按确认键举起投石车,力量会来回摆动,再按一次确认键投出石块。"]],
    1: [["很好!石块能打伤落点附近的敌兵。"],
        ["接下来按0键切换到部队模式。"]],
    2: [["这是部队模式。用上下键选择路线。"],
        ["按1到7键生产对应的兵种,生产需要黄金和时间。按9键可以取消。"]],
    3: [["部队出发了!士兵会沿路线前进,遇到敌人就会交战。"],
        ["民兵走到路上的资源点就能占领它,为我方带来黄金。"]],
    4: [["教学到此结束。敌军开始进攻了!"],
        ["攻破敌方城墙就能取得胜利。祝你武运昌隆!"]],
}
HINTS = {
    0: ("切换到部队模式之前,先试试投石车:确认键举起,再按确认键投出。",
        "用上下键选择路线,按确认键举起投石车,再按一次投出。"),
    1: ("按0键可以在投石车和部队之间切换。", "请按0键切换到部队模式。"),
    2: ("用上下键选择路线,再按1到7键生产部队。", "按0键回到部队模式,然后生产部队。"),
    3: ("等待部队出发,注意资源点和敌人的动向。", "也可以用投石车支援前线的部队。"),
    4: ("敌军来了,准备迎战!", "敌军来了,准备迎战!"),
}
for step, parts in TUTORIAL.items():
    for n, lines in enumerate(parts, 1):
        text("tut_%d_s_%d" % (step, n), [(LEFT, s) for s in lines], portrait=ADVISOR)
    sm, cm = HINTS[step]
    text("tut_%d_sm" % step, [(HEAD, "提示"), (LEFT, sm)])
    text("tut_%d_cm" % step, [(HEAD, "提示"), (LEFT, cm)])
