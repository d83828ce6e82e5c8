"""Resources loaded by the front-end files (title, menus, story texts, help, dialogs, music)."""
from res import text, png, midi

LEFT, CENTER, HEAD = 1, 2, 256 | 2

# --- images ---------------------------------------------------------------------------------
# GameCanvas: the phone frame drawn over the whole 240x320 canvas, the tile of the strips above
# and below the 167-pixel game area (21 pixels each), and the two start logos.
png("/img/200.png", 240, 320)
png("/img/192.png", 16, 22)
png("/img/logo1.png", 120, 60)
png("/img/logo2.png", 120, 60)
# IntroScene: background, 50-pixel title, 73-pixel "press a key" prompt, menu strip (ids 0..6,
# 94 pixels each: 47x11 normal then highlighted), menu panel (120 high for 7 rows of 14).
png("/img/66.png", 176, 167)
png("/img/74.png", 150, 50)
png("/img/67.png", 73, 12)
png("/img/68.png", 7 * 94, 11)
png("/img/199.png", 100, 120)
# Story scenes between the rules at y 17 and 75, drawn from y 23.
for i in range(1, 10):
    png("/img/scene/%05d.png" % i, 150, 51)
# Portraits standing on the 3-line dialog frame.
for i in range(1, 4):
    png("/img/portrait/%05d.png" % i, 60, 80)
# DuelScene: label strip (cells up to 337 + 6, 11 high) and the two unit pictures.
png("/img/60.png", 343, 11)
png("/img/unitMis/10911.png", 26, 27)
png("/img/unitMis/1239.png", 28, 28)
# ConfirmScreen: Yes / lit Yes / No / lit No, 31x15 each. PauseMenu: speed icons 3 x 20x26.
png("/img/145.png", 124, 15)
png("/img/147.png", 60, 26)
# TextBox: scroll arrows, up and down, 7x6 each.
png("/img/172.png", 14, 6)
# CommonImages: 1 soft-key badges (30, 30, gap, 35 wide, 13 high), 2 mute mark, 3 menu icons
# (ids 0..6, 20x26), 4 button highlight, 5 button, 6 '/' glyph, 7 digits 0..9 (5x8).
png("/img/comImg/00001.png", 130, 13)
png("/img/comImg/00002.png", 18, 18)
png("/img/comImg/00003.png", 140, 26)
png("/img/comImg/00004.png", 20, 26)
png("/img/comImg/00005.png", 20, 26)
png("/img/comImg/00006.png", 5, 8)
png("/img/comImg/00007.png", 50, 8)

# --- music ----------------------------------------------------------------------------------
for i in range(13):
    midi("/snd/%d.mid" % i)

# --- loading tips (ProgressScreen) -----------------------------------------------------------
# Lines of at most 13 characters fit the 156-pixel text width of the boxes without wrapping.
tips = [
    ["城池越多,", "每回合的收入越多。"],
    ["黄金超过上限的部分,", "会在回合结束时流失。"],
    ["在城池中建造设施,", "需要花费黄金和若干回合。"],
    ["扩张城池,", "可以提高城池的等级。"],
    ["按*键可以随时查看帮助。"],
    ["战斗中按0键,", "在投石车和部队之间切换。"],
    ["战斗中按1到7键,", "在所选路线上生产部队。"],
    ["战斗中按9键可以取消生产。"],
    ["投石车举起后,", "再按确认键即可投出石块。"],
    ["占领中立的资源点,", "可以获得额外的黄金。"],
    ["守住城池,", "与攻下城池同样重要。"],
    ["占领五座城池后,", "将开启无限模式。"],
    ["统一全部十三座城池,", "即可平定天下。"],
    ["按右软键可以打开暂停菜单。"],
]
for i, tip in enumerate(tips, 1):
    text("tip_%d" % i, [(HEAD, "提示")] + [(CENTER, s) for s in tip])

# --- opening (groups 1..4) and ending (groups 1..5): /text/<open|end><group><page> --------------
opening = [
    ["东汉末年,朝政腐败,", "黄巾四起,天下大乱。"],
    ["群雄割据一方,", "各自招兵买马。"],
    ["中原十三座城池,", "成为诸侯争夺的目标。"],
    ["你本是一方小诸侯,", "手中只有一座城池。"],
]
opening_pages = [[opening[0]], [opening[1]], [opening[2]], [opening[3], ["统一天下的征程,", "就此开始。"]]]
for group, pages in enumerate(opening_pages, 1):
    for page, lines in enumerate(pages, 1):
        text("open%d%d" % (group, page), [(LEFT, s) for s in lines])

ending_pages = [
    [["十三座城池尽归麾下,", "天下终于平定。"]],
    [["战火熄灭。"]],
    [["百姓重归故里。"]],
    [["你励精图治,", "四方安宁。"]],
    [["一个新的时代,", "从此开始。"], ["全剧终"]],
]
for group, pages in enumerate(ending_pages, 1):
    for page, lines in enumerate(pages, 1):
        text("end%d%d" % (group, page), [(LEFT, s) for s in lines])

# --- chapters new_1..new_9 (PortraitDialog: portrait 1 on the left, 2 and 3 on the right) -----
chapters = [
    (1, ["主公,城中粮草已经备齐,", "可以着手治理城池了。"]),
    (2, ["启禀主公,邻近的诸侯", "正在集结兵马。"]),
    (1, ["先在城中建造设施,", "积蓄黄金与兵力。"]),
    (3, ["城池扩张之后,", "可以建造更多的设施。"]),
    (2, ["黄金有上限,多余的部分", "会流失,请及早使用。"]),
    (1, ["兵力充足时,", "就出兵攻打相邻的城池。"]),
    (3, ["战场上有五条路线,", "投石车可以攻击敌方城墙。"]),
    (2, ["敌军也会前来攻城,", "请务必守住城池。"]),
    (1, ["好!", "就让我们一统天下吧!"]),
]
for i, (portrait, lines) in enumerate(chapters, 1):
    text("new_%d" % i, [(LEFT, s) for s in lines], portrait=portrait)

# --- help (HelpScreen.showPage: /text/help_N.txt; up/down scroll, left/right turn the pages) ---
# Each page is longer than the 147-pixel box, so up and down have something to scroll.
TURN = [(CENTER, "上下键滚动,"), (CENTER, "左右键翻页,"), (CENTER, "右软键返回。")]
text("help_1", [(HEAD, "游戏目的"),
                (LEFT, "你是一方小诸侯,"),
                (LEFT, "开始时只有一座城池。"),
                (LEFT, "治理城池,积蓄黄金与兵力,"),
                (LEFT, "攻占相邻的城池,"),
                (LEFT, "统一全部十三座城池,"),
                (LEFT, "即可平定天下。"),
                (LEFT, "占领五座城池后,"),
                (LEFT, "开启无限模式。"),
                (LEFT, "每回合结束时自动存档,"),
                (LEFT, "在主菜单选择继续游戏,"),
                (LEFT, "即可读取存档。")] + TURN)
text("help_2", [(HEAD, "地图"),
                (LEFT, "方向键:选择城池"),
                (LEFT, "确认键:打开城池菜单"),
                (LEFT, "*键:帮助"),
                (LEFT, "右软键:返回或暂停菜单"),
                (LEFT, "城池菜单中可以攻城、"),
                (LEFT, "扩张、建设、拆除,"),
                (LEFT, "以及结束回合。"),
                (LEFT, "建设和扩张需要花费黄金,"),
                (LEFT, "并经过若干回合。"),
                (LEFT, "黄金超过上限的部分,"),
                (LEFT, "会在回合结束时流失。")] + TURN)
text("help_3", [(HEAD, "战斗"),
                (LEFT, "0键:切换投石车与部队"),
                (LEFT, "部队:"),
                (LEFT, "上下键选择路线,"),
                (LEFT, "1到7键生产部队,"),
                (LEFT, "9键取消生产。"),
                (LEFT, "投石车:"),
                (LEFT, "上下键调整,确认键举起,"),
                (LEFT, "再按一次投出,9键放下。"),
                (LEFT, "占领中立的资源点,"),
                (LEFT, "可以获得额外的黄金。"),
                (LEFT, "攻破敌方城墙即获胜。")] + TURN)
text("help_4", [(HEAD, "其他"),
                (LEFT, "右软键打开暂停菜单,"),
                (LEFT, "可以查看帮助、设置声音,"),
                (LEFT, "或投降、退出游戏。"),
                (LEFT, "主菜单的设置中,"),
                (LEFT, "可以打开或关闭声音,"),
                (LEFT, "并选择游戏速度。"),
                (LEFT, "设置会被保存,"),
                (LEFT, "下次启动时依然有效。")] + TURN)

# --- main menu texts -------------------------------------------------------------------------
text("duelinfo", [(HEAD, "无限模式"),
                  (LEFT, "在剧情模式中,"),
                  (LEFT, "占领五座城池后,"),
                  (LEFT, "即可开启无限模式。"),
                  (LEFT, "在无限模式中,"),
                  (LEFT, "可以反复挑战随机的对战。")])
text("support", [(HEAD, "客服"),
                 (LEFT, "游戏中遇到问题时,"),
                 (LEFT, "请联系游戏的提供商。")])
