"""Resources loaded by the battle screen (GameScreen) and its status view (BattleStatusView).

Image sizes follow the regions the drawing code reads from each picture.
"""
from res import png

# MainMIDlet.loadImage(N) -> /img/N.png: (width, height)
IMAGES = {
    4: (40, 28),     # small side pillar, two 20x28 frames
    5: (188, 43),    # catapult panel: 25x33 frames from x 0 and 75, read from y 10; 19x21 at 150, 169
    7: (76, 11),     # cursor sheet: 7x7 arrows at 0..21, 12x11 lane cursors at 28, 40, 52, 64
    8: (24, 14),     # castle lane icons, two 12x14 frames
    9: (48, 19),     # blast effect, two 24x19 frames
    10: (45, 21),    # fire effect, three 15x21 frames
    11: (72, 8),     # status icons, eight 9x8 columns
    12: (13, 14),    # status bubble around a 9x8 icon, drawn bottom-centred
    13: (36, 8),     # lightning foot, two 18x8 frames
    15: (102, 24),   # ground decoration, six 17x24 frames
    17: (20, 9),     # slot owner flags, two 10x9 frames
    18: (44, 17),    # resource slot, two 22x17 frames
    20: (81, 7),     # unit tags and shot shadow, three 27x7 frames
    26: (39, 13),    # flying shot, three 13x13 frames
    27: (68, 14),    # shot impact, two 34x14 frames
    32: (65, 95),    # castle, two 32x95 frames (second at x 33)
    122: (340, 16),  # ground tiles, 20x16, up to index 16
    134: (21, 24),   # empty production box
    136: (91, 13),   # side 0 unit buttons, seven 13x13 icons
    138: (176, 30),  # bottom HUD strip
    139: (15, 17),   # one production menu button
    140: (91, 13),   # side 1 unit buttons, seven 13x13 icons
    141: (14, 13),   # top bar piece between the two castle bars
    191: (138, 22),  # result banner, three 46x22 frames
    195: (14, 7),    # gold sign icon, two 7x7 frames
    198: (153, 13),  # status view labels, 39x13 at 0, 38, 76, 114
}

for number, (w, h) in sorted(IMAGES.items()):
    png("/img/%d.png" % number, w, h)

# Result pictures, centred in the 176x124 band between the top bar and the bottom strip.
for index in range(1, 4):
    png("/img/result/%05d.png" % index, 176, 124)

