"""Resources loaded by the map files: the 280x144 campaign map, its 13 cities, the map and menu
images, and the texts the map builds keys for (help, defence, battle results, buffs, ending)."""
import itertools
import os
from res import text, png, Out

LEFT, CENTER, HEAD = 1, 2, 256 | 2
ADVISOR, MESSENGER = 1, 2

# --- cities ----------------------------------------------------------------------------------
# name, map point (x, y on the 280x144 map), level, owner (0 the player, 1 the enemy),
# buff (techBuff: a building bit that capturing the city unlocks; only level 1-2 cities,
# the map draws buff icons beside those), enemy building mask (enemyBuildingFlags: side 1 units'
# required flags, bits 16..22), enemy starting gold (enemyStartGold), enemy AI pace (productionDelay,
# shotDelay, aimSpread: as the duel's, lower is faster).
CITIES = [
    ("益州", 40, 120, 1, 0, 0, 0x030000, 300, 40, 35, 35),
    ("荆州", 85, 110, 1, 1, 0, 0x030000, 350, 40, 35, 35),
    ("凉州", 40, 75, 1, 1, 0, 0x070000, 400, 38, 34, 34),
    ("交州", 130, 125, 1, 1, 0, 0x070000, 450, 38, 33, 33),
    ("司隶", 95, 70, 2, 1, 1, 0x0f0000, 550, 36, 32, 32),
    ("并州", 45, 35, 1, 1, 0, 0x0f0000, 550, 36, 31, 31),
    ("扬州", 175, 110, 2, 1, 2, 0x1f0000, 650, 34, 30, 30),
    ("豫州", 140, 80, 2, 1, 0, 0x1f0000, 700, 33, 29, 29),
    ("冀州", 100, 35, 2, 1, 4, 0x1f0000, 750, 32, 28, 28),
    ("徐州", 220, 125, 2, 1, 0, 0x3f0000, 800, 30, 26, 26),
    ("兖州", 185, 60, 3, 1, 0, 0x3f0000, 850, 28, 25, 25),
    ("幽州", 150, 30, 3, 1, 0, 0x7f0000, 900, 26, 24, 24),
    ("青州", 245, 50, 3, 1, 0, 0x7f0000, 1000, 24, 22, 22),
]
# Cities that can attack each other (attackNeighbors, at most 4 each; both directions).
EDGES = [(0, 1), (0, 2), (1, 3), (1, 4), (2, 4), (2, 5), (3, 6), (3, 7), (4, 7), (4, 8), (5, 8),
         (6, 9), (6, 10), (7, 10), (7, 11), (8, 11), (9, 12), (10, 12), (11, 12)]
STOCK = {1: 1000, 2: 1300, 3: 1800}  # City.getMaxWallHp: the wall's hit points
DIRS = ((-1, 0), (1, 0), (0, -1), (0, 1))  # left, right, up, down: the keys' order in GameScene

attack = [[] for _ in CITIES]
for a, b in EDGES:
    attack[a].append(b)
    attack[b].append(a)
assert all(len(n) <= 4 for n in attack)


def by_direction(i):
    """troopCounts: the attack neighbours placed in the slots of the keys that point at them."""
    slots = attack[i] + [-1] * (4 - len(attack[i]))

    def fit(order):
        total = 0
        for d, j in zip(DIRS, order):
            if j != -1:
                dx, dy = CITIES[j][1] - CITIES[i][1], CITIES[j][2] - CITIES[i][2]
                total += (dx * d[0] + dy * d[1]) / (dx * dx + dy * dy) ** 0.5
        return total
    return list(max(itertools.permutations(slots), key=fit))


def cursor_targets(i):
    """troopLimits: the city the cursor moves to for left, right, up, down (-1 none)."""
    _, x, y = CITIES[i][:3]
    out = []
    for dx, dy in DIRS:
        best, best_d = -1, None
        for j, c in enumerate(CITIES):
            if j == i:
                continue
            ox, oy = c[1] - x, c[2] - y
            along = ox * dx + oy * dy
            across = abs(ox * dy + oy * dx)
            if along <= 0 or across > along * 2:
                continue
            d = along + across * 2
            if best_d is None or d < best_d:
                best, best_d = j, d
        out.append(best)
    return out


moves = [cursor_targets(i) for i in range(len(CITIES))]
# Every city must be reachable with the cursor from city 0.
seen, todo = {0}, [0]
while todo:
    for j in moves[todo.pop()]:
        if j != -1 and j not in seen:
            seen.add(j)
            todo.append(j)
assert len(seen) == len(CITIES), seen

for i, (name, x, y, level, owner, buff, food, wood, iron, gold, stone) in enumerate(CITIES):
    out = Out().int(x, y, level, owner)
    out.int(*by_direction(i))
    out.int(*moves[i])
    out.int(buff, STOCK[level], food, wood, iron, gold, stone)
    out.save("/data/c/%d.dat" % i)

# The pairs of cities that can meet in battle (both orders), for make_battle.py (the paths).
with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "map-pairs.txt"), "w") as f:
    for a, b in EDGES:
        f.write("%d %d\n%d %d\n" % (a, b, b, a))

# --- map: 9 rows of 14 tiles (0 grass, 1 water, 2 hills, 3 sand), 20x16 each -------------------
ROWS = [
    "00022000000111",
    "00220000000011",
    "02200000000001",
    "00000111000001",
    "00001100000000",
    "00011000000000",
    "00110000003300",
    "00100000333300",
    "11100003333330",
]
out = Out()
for row in ROWS:
    out.byte(*[int(c) for c in row])
out.save("/data/map.dat")
png("/img/122.png", 4 * 20, 16)

# Decorations: small marks (image 183..185, 5x5) and scenery (image 15, 17x24 frames 0..2:
# trees, hills, houses), drawn into the map picture.
MARKS = [(0, 20, 100), (1, 70, 60), (2, 120, 100), (0, 200, 90), (1, 260, 100), (2, 160, 55),
         (0, 230, 20), (1, 60, 10)]
SCENERY = [(0, 10, 50), (1, 60, 2), (0, 115, 5), (2, 200, 95), (1, 255, 80), (0, 160, 105)]
out = Out().int(len(MARKS))
for idx, x, y in MARKS:
    out.byte(idx).short(x, y)
out.int(len(SCENERY))
for frame, x, y in SCENERY:
    out.byte(frame).short(x, y)
out.save("/data/mapdeco.dat")
for n in (183, 184, 185):
    png("/img/%d.png" % n, 5, 5)
png("/img/15.png", 3 * 17, 24)

# --- map images (GameScene's 29, loaded by ProgressScreen) -------------------------------------
IMAGES = {
    160: (11, 13),       # cursorSprite: cursor beside the city
    157: (2 * 19, 15),   # selMarker: 2 frames 19x15 over a target
    165: (176, 14),      # hudSprite: top bar, gold at 38 and city count at 145
    77: (32, 31),        # cityIconL3
    84: (30, 28),        # cityIconL2
    88: (30, 35),        # cityIconL1: drawn 30x35
    83: (8, 8),          # cityLabelL3
    87: (8, 8),          # cityLabelL2
    91: (8, 8),          # cityLabelL1
    86: (34, 31),        # upgradeImageL2: over a level-2 city while it expands
    90: (32, 35),        # upgradeImageL1
    80: (18, 20),        # ownedOverlayL3: the player's mark on his cities
    85: (16, 18),        # ownedOverlayL2
    89: (20, 24),        # ownedOverlayL1
    78: (4 * 13, 10),    # ownerFlagL3: 2 frames for the player, 2 for the enemy
    92: (4 * 5, 5),      # ownerFlag: the same for level 1-2 cities
    163: (27, 24),       # slotIcon: 5 slots 34 apart
    164: (27, 24),       # slotLockIcon
    125: (5 * 16, 20),   # buildingIconStrip: one 16x20 icon per building bit
    133: (7, 7),         # notifyIcon
    126: (2 * 18, 21),   # constructionIcons: building under way, 2 frames
    75: (2 * 28, 13),    # upgradingSprite: 2 frames 28x13
    144: (18, 24),       # buttonLockIcon: lock over a 20x26 menu button (CityScreen, BuildPanel)
    145: (4 * 31, 15),   # yesNoButtons: Yes/No buttons 31x15 (ExpandDialog)
    159: (13 * 49, 13),  # cityNameStrip: each city's name, 49x13
    170: (7 * 20, 26),   # actionIcons: city menu icons, actions 0..6, 20x26
    153: (10, 10),       # costIcon: gold cost icon
    154: (10, 10),       # refundIcon: gold refund icon
    155: (10, 10),       # turnsIcon: turns icon
    128: (27, 24),       # BuildSelector: cursor over a slot
    151: (2 * 7, 7),     # ExpandDialog: arrow, 2 frames 7x7
}
for n, (w, h) in IMAGES.items():
    png("/img/%d.png" % n, w, h)

# --- city menu help (CityScreen hmh<action>, BuildSelector/BuildPanel on '*') ---------------
text("hmh0", [(HEAD, "攻城"), (LEFT, "选择相邻的敌方城池出兵攻打。"),
              (LEFT, "需要200黄金以上。方向键选择目标,确认键出兵。")])
text("hmh1", [(HEAD, "扩张"), (LEFT, "花费黄金和若干回合提高城池等级。"),
              (LEFT, "等级越高,收入越多,可建造的设施也越多。")])
text("hmh2", [(HEAD, "取消扩张"), (LEFT, "停止正在进行的扩张,"),
              (LEFT, "退还一部分黄金。")])
text("hmh3", [(HEAD, "建设"), (LEFT, "花费黄金在空地上建造设施,需要若干回合完成。"),
              (LEFT, "同一种设施只能建一座,粮仓除外。"),
              (LEFT, "攻占特定的城池可以学会新的设施。")])
text("hmh4", [(HEAD, "拆除"), (LEFT, "左右键选择设施,确认键拆除。"),
              (LEFT, "拆除后退还一部分黄金。")])
text("hmh5", [(HEAD, "回合结束"), (LEFT, "结算收入与维持费,"),
              (LEFT, "建设与扩张前进一回合。")])
text("hmh6", [(HEAD, "守城"), (LEFT, "敌军来袭,出兵迎战。"),
              (LEFT, "战败则城池失守。")])

# --- defence: de<city> (HelpScreen) then dd<1..3>_<1..3>_<part> (PortraitDialog) ------------
for i, c in enumerate(CITIES):
    text("de%d" % i, [(HEAD, "敌军来袭"), (CENTER, "%s遭到敌军攻击!" % c[0])])
DD = {
    1: ["邻近的诸侯趁我势弱,", "派兵前来攻城。"],
    2: ["敌军见我势力渐大,", "集结大军前来进犯。"],
    3: ["各路诸侯联合起来,", "倾巢而出要与我决战。"],
}
for tier, first in DD.items():
    for k in range(1, 4):
        text("dd%d_%d_1" % (tier, k), [(LEFT, s) for s in first], portrait=MESSENGER)
        text("dd%d_%d_2" % (tier, k), [(LEFT, ["主公,请速速出兵守城!", "不可让敌军得逞!", "守住城池,就是守住根本!"][k - 1])],
             portrait=ADVISOR)

# --- battle results: v_<n>_<part> won, d_<n>_<part> lost ------------------------------------
WIN = ["大获全胜!", "敌军溃不成军!", "此战威震四方!", "将士们辛苦了!", "城池又多了一座!", "胜利属于我们!"]
LOSE = ["胜败乃兵家常事。", "重整旗鼓,再来一战。", "敌军太强了……", "损失惨重,需要休整。", "下次一定能赢。", "暂且退兵吧。"]
for n in range(1, 7):
    text("v_%d_1" % n, [(LEFT, WIN[n - 1]), (LEFT, "主公英明。")], portrait=ADVISOR)
    text("d_%d_1" % n, [(LEFT, LOSE[n - 1])], portrait=ADVISOR)

# --- buildings learnt by capturing a city: se<f|m|c><s|a|e> ---------------------------------
BUFF = {"f": ("重兵营", "司隶"), "m": ("道观", "扬州"), "c": ("医观", "冀州")}
for k, (building, city) in BUFF.items():
    text("se%ss_1" % k, [(LEFT, "听说%s有建造%s的工匠。" % (city, building)),
                         (LEFT, "攻下此城就能学会。")], portrait=ADVISOR)
    text("se%sa" % k, [(HEAD, "学会新设施"), (CENTER, "现在可以建造%s了。" % building)])
    text("se%se_1" % k, [(LEFT, "城中的工匠愿意为我们效力,"), (LEFT, "以后可以建造%s了。" % building)],
         portrait=ADVISOR)

# --- the tutorial battle: fv won, fd lost, then fbe ------------------------------------------
text("fv_1", [(LEFT, "初战告捷!"), (LEFT, "主公用兵如神。")], portrait=ADVISOR)
text("fd_1", [(LEFT, "初战失利,"), (LEFT, "不过也学到了打仗的方法。")], portrait=ADVISOR)
text("fbe_1", [(LEFT, "接下来在地图上治理城池,"), (LEFT, "按确认键打开城池菜单。")], portrait=ADVISOR)
text("fbe_2", [(LEFT, "建造设施,扩张城池,"), (LEFT, "再出兵攻打相邻的城池吧。")], portrait=ADVISOR)

# --- all 13 cities held ----------------------------------------------------------------------
text("end_1", [(LEFT, "十三座城池尽归主公所有!"), (LEFT, "天下平定了!")], portrait=ADVISOR)
text("end_2", [(LEFT, "恭喜主公,"), (LEFT, "成就一统大业。")], portrait=ADVISOR)
