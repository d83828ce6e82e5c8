import java.io.DataInputStream;
import java.util.Random;

/**
 * Battle panel.
 * <p>
 * Owns the battle screen and session, shows the tutorial texts,
 * and drives rendering and input through {@link #onDraw} and {@link #onKey}.
 */
public final class GameMain extends Panel {
    private String tutorialPrefix;
    private int tutorialIndex;
    public GameScreen screenState;
    public GameSession session;
    public boolean tutorialOn;
    public boolean online;
    public int difficulty;
    public int playerCount;
    public int mapId;
    public int level;
    public boolean autoStart;
    public Stats config;
    public int tutorialStep;
    public int tutorialDelay;
    public boolean tutorialShown;

    public GameMain(MainMIDlet app, boolean online, int difficulty, int playerCount, int mapId, int level, boolean autoStart) {
        this.online = online;
        this.difficulty = difficulty;
        this.playerCount = playerCount;
        this.mapId = mapId;
        this.level = level;
        this.autoStart = autoStart;

        tutorialStep = -1;
        if (difficulty == 2) {
            Random rng = new Random();
            // nextInt()%2 is -1, 0 or 1, and negating makes it 0 or 1, so difficulty 2 becomes a
            // random 0 or 1.
            int run = rng.nextInt() % 2;
            if (run < 0) {
                run = -run;
            }
            if (run == 0) {
                this.difficulty = 0;
                return;
            }
            this.difficulty = 1;
        }
    }

    public final boolean loadNextTutorial() {
        if (tutorialPrefix != null) {
            tutorialIndex++;
            // Example: prefix tut_2_s reads /text/tut_2_s_1.txt, then _2 and so on, until a
            // missing file ends the sequence.
            String tutorialFile = "/text/" + tutorialPrefix + "_" + tutorialIndex + ".txt";
            DataInputStream probe = Assets.instance.openResource(tutorialFile);
            Assets.instance.close(probe);
            if (probe != null) {
                PortraitDialog dialog;
                (dialog = new PortraitDialog()).loadPortrait(tutorialFile);
                navigateTo(dialog, true);
                return true;
            }
            tutorialPrefix = null;
            tutorialIndex = 0;
        }
        return false;
    }

    public final void onEnter() {
        screenState = new GameScreen(this);
        session = new GameSession(this);
        screenState.state = session;
        session.screen = screenState;
        screenState.screenWidth = width;
        screenState.screenHeight = height;

        MusicPlayer.instance.releaseAll();
        navigateTo(new ProgressScreen(this, 2), true);
    }

    public final void onLeave() {
        if (session.state == 1) {
            // Leaving mid-round records the round as state 3.
            session.startRetreat(true);
        }
    }

    public final void onResume() {
        session.resume();
    }

    public final void onPause() {
        session.pause();
    }

    public final void onExit() {
        GameData.clearCache();
    }

    public final void onKey(int key) {
        if (screenState != null) {
            try {
                // Exceptions from input are printed and not passed on to the caller, as in onDraw.
                screenState.handleKey(key);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void startTutorial(int step) {
        // The step is relative, so startTutorial(1) from the initial -1 gives step 0.
        tutorialStep += step;
        tutorialDelay = 0;
        tutorialShown = false;
        tutorialPrefix = "tut_" + tutorialStep + "_s";
        tutorialIndex = 0;
        loadNextTutorial();
    }

    public final void onDraw() {
        try {
            // Hints appear only between text sequences, during play, and when not paused.
            if (tutorialStep != -1 && tutorialPrefix == null && session.state == 1 && !session.paused) {
                if (tutorialStep == 4) {
                    tutorialStep = -1;
                    session.ai.enabled = true;
                } else if (tutorialDelay == 25 && tutorialStep == 3) {
                    startTutorial(1);
                } else {
                    if (!tutorialShown) {
                        // The delay counts down only while tutorialShown is false, and a hint
                        // returns every 25 draws.
                        tutorialDelay--;
                    }
                    if (tutorialDelay <= 0) {
                        HelpScreen screen = new HelpScreen(height);
                        if (session.phase == 2) {
                            screen.loadText("tut_" + tutorialStep + "_sm");
                        } else if (session.phase == 1) {
                            screen.loadText("tut_" + tutorialStep + "_cm");
                        }
                        screen.scrollTo(0);
                        navigateTo(screen, true);
                        tutorialDelay = 25;
                    }
                }
            }
            if (session != null) {
                session.tick();
            }
            if (screenState == null) {
                return;
            } else {
                screenState.tick();
                screenState.render();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public final void onEnterById(int id) {
        session.resume();
        switch (id) {
            case 20000:
            case 60000:
                break;
            case 20001:
                tutorialPrefix = null;
                tutorialIndex = 0;
                break;
            case 50000:
                // Arguments map by position: online becomes aiOn, difficulty the player side,
                // playerCount toCity, mapId fromCity, and level the side.
                session.setUp(online, difficulty, playerCount, mapId, level, config);
                return;
            case 90001:
                if (session.state == 1) {
                    session.startRetreat(true);
                }
                navigateToId(id, false);
                return;
            case 90002:
                session.startRetreat(true);
                return;
            case 94000:
                if (!online) {
                    GameScene scene;
                    (scene = (GameScene) parent).mode = session.state;
                    scene.resultGold = session.sides[0].gold;
                    // Result gold is side 0's gold, plus upkeep and field value after a win. tick
                    // holds whole seconds played.
                    if (session.state == 2) {
                        scene.resultGold += session.computeUpkeep();
                        scene.resultGold += session.sumUnitValue();
                    }
                    scene.lastTurn = session.elapsedMs / 1000L;
                    navigateToId(92000, false);
                    return;
                }

                // Online play falls through to the default return, skipping the HUD refresh below.
                navigateToId(92000, true);
            default:
                return;
        }
        // Only ids 20000, 20001 and 60000 reach this point. 0x7f sets all seven HUD bits.
        screenState.hudMask |= 0x7f;
        if (session.state == 0) {
            session.startTimer();
        }
        // An autoStart game begins in phase 1 with the AI off and the tutorial started.
        if (autoStart) {
            session.ai.enabled = false;
            session.phase = 1;
            startTutorial(1);
            autoStart = false;
            return;
        }
        loadNextTutorial();
    }
}
