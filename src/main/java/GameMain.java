/*
 * Runs one battle and the tutorial around it. The constructor stores the setup values and turns
 * playerSide 2 into a random 0 or 1. onEnter builds a GameScreen and a GameSession that point at
 * each other. onEnterById then reacts to ids as child screens return: 50000 runs session.setUp,
 * other ids start the round clock, end the round or fill the parent's result fields. Each onDraw
 * frame first advances the tutorial, then ticks the session and the screen. Tutorial text is a
 * chain of numbered resources shown one after another by loadNextTutorial until the next one is
 * missing.
 */
import java.util.Random;

/**
 * Battle panel.
 * <p>
 * Owns the battle screen and session, shows the tutorial texts,
 * and drives rendering and input through {@link #onDraw} and {@link #onKey}.
 */
public final class GameMain extends Panel {
    /**
     * Non-null while a chain of tutorial dialogs is being shown; onDraw's help-screen logic waits
     * until it is null again.
     */
    private String tutorialPrefix;
    private int tutorialIndex;
    public GameScreen gameScreen;
    public GameSession session;
    public boolean loaded;
    public boolean duel;
    public int playerSide;
    public int leftCity;
    public int rightCity;
    public int attackerSide;
    public boolean tutorialPending;
    /**
     * Must be assigned before id 50000 reaches onEnterById, because session.setUp reads goldInHand
     * from it.
     */
    public Stats treasury;
    /**
     * Is -1 when no tutorial runs. startTutorial adds to it, so the first startTutorial(1) gives
     * step 0, and onDraw ends the tutorial at step 4.
     */
    public int tutorialStep;
    /**
     * Frame countdown before onDraw reopens the help screen; it is reset to 25 after each showing.
     */
    public int tutorialDelay;
    /**
     * While true, onDraw stops counting tutorialDelay down; the session sets it after a unit is
     * queued in tutorial step 2.
     */
    public boolean tutorialShown;

    public GameMain(MainMIDlet app, boolean duel, int playerSide, int leftCity, int rightCity, int attackerSide, boolean tutorialPending) {
        this.duel = duel;
        this.playerSide = playerSide;
        this.leftCity = leftCity;
        this.rightCity = rightCity;
        this.attackerSide = attackerSide;
        this.tutorialPending = tutorialPending;

        tutorialStep = -1;
        if (playerSide == 2) {
            Random rng = new Random();
            // nextInt()%2 is -1, 0 or 1, and negating makes it 0 or 1, so playerSide 2 becomes a
            // random 0 or 1.
            int coin = rng.nextInt() % 2;
            if (coin < 0) {
                coin = -coin;
            }
            if (coin == 0) {
                this.playerSide = 0;
                return;
            }
            this.playerSide = 1;
        }
    }

    /**
     * Moves to the next numbered file and opens it in a portrait dialog. With prefix "tut_0_s" and
     * index 0, the first call looks for "/text/tut_0_s_1.txt". When the file is absent, the prefix
     * and index are cleared and false is returned, which ends the chain.
     */
    public final boolean loadNextTutorial() {
        if (tutorialPrefix != null) {
            tutorialIndex++;
            String tutorialFile = "/text/" + tutorialPrefix + "_" + tutorialIndex + ".txt";
            if (Assets.instance.hasResource(tutorialFile)) {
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
        // setUp reads screen.mapData, so the screen has to exist and be linked before id 50000
        // arrives.
        gameScreen = new GameScreen(this);
        session = new GameSession(this);
        gameScreen.session = session;
        session.screen = gameScreen;
        gameScreen.screenWidth = width;
        gameScreen.screenHeight = height;

        MusicPlayer.instance.releaseAll();
        navigateTo(new ProgressScreen(this, 2), true);
    }

    public final void onLeave() {
        if (session.state == 1) {
            session.loseRound(true);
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
        if (gameScreen != null) {
            // Exceptions from key handling are printed and swallowed, so they do not leave onKey.
            try {
                gameScreen.handleKey(key);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The step is added, not assigned. From -1, startTutorial(1) gives step 0 and prefix
     * "tut_0_s", and the first dialog of that chain opens at once.
     */
    public final void startTutorial(int step) {
        tutorialStep += step;
        tutorialDelay = 0;
        tutorialShown = false;
        tutorialPrefix = "tut_" + tutorialStep + "_s";
        tutorialIndex = 0;
        loadNextTutorial();
    }

    public final void onDraw() {
        try {
            // The tutorial logic runs only while no dialog chain is open and the round is running
            // unpaused.
            if (tutorialStep != -1 && tutorialPrefix == null && session.state == 1 && !session.paused) {
                if (tutorialStep == 4) {
                    tutorialStep = -1;
                    session.ai.enabled = true;
                } else if (tutorialDelay == 25 && tutorialStep == 3) {
                    startTutorial(1);
                } else {
                    // In the other steps the help screen reappears every 25 frames, unless
                    // tutorialShown holds the countdown.
                    if (!tutorialShown) {
                        tutorialDelay--;
                    }
                    if (tutorialDelay <= 0) {
                        HelpScreen screen = new HelpScreen(height);
                        // Phase 2 loads the "_sm" text and phase 1 the "_cm" text; any other phase
                        // leaves the screen without text.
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
                // The session is ticked before the screen, so each render shows the state after
                // this frame's update.
                session.tick();
            }
            if (gameScreen == null) {
                return;
            } else {
                gameScreen.tick();
                gameScreen.render();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public final void onEnterById(int id) {
        // Every id resumes the session first, which restarts the timing span and marks the whole
        // HUD for redraw.
        session.resume();
        switch (id) {
            case 20000:
            case 60000:
                break;
            case 20001:
                // Also drops the rest of the current tutorial chain before the HUD refresh.
                tutorialPrefix = null;
                tutorialIndex = 0;
                break;
            case 50000:
                // Arguments map by position: playerSide becomes ownSide, attackerSide attacker and
                // treasury config; the other names match.
                session.setUp(duel, playerSide, leftCity, rightCity, attackerSide, treasury);
                return;
            case 90001:
                // A running round is ended as a surrendered loss before the id is passed on.
                if (session.state == 1) {
                    session.loseRound(true);
                }
                navigateToId(id, false);
                return;
            case 90002:
                session.loseRound(true);
                return;
            case 94000:
                if (!duel) {
                    GameScene scene;
                    (scene = (GameScene) parent).battleResult = session.state;
                    scene.resultGold = session.sides[0].gold;
                    // Result gold is side 0's gold, plus the win bonus and field value after a win.
                    // battleSeconds holds whole seconds played.
                    if (session.state == 2) {
                        scene.resultGold += session.computeWinBonus();
                        scene.resultGold += session.sumUnitValue();
                    }
                    scene.battleSeconds = session.elapsedMs / 1000L;
                    navigateToId(92000, false);
                    return;
                }

                // Duel play falls through to the default return, skipping the HUD refresh below.
                navigateToId(92000, true);
            default:
                return;
        }
        // Sets all seven HUD bits, the same value resume writes.
        gameScreen.hudMask |= 0x7f;
        // Only the first return with state 0 starts the clock; later ones leave the running round
        // alone.
        if (session.state == 0) {
            session.startTimer();
        }
        // A tutorialPending game begins in phase 1 with the AI off and the tutorial started.
        if (tutorialPending) {
            session.ai.enabled = false;
            session.phase = 1;
            startTutorial(1);
            tutorialPending = false;
            return;
        }
        // Without a pending tutorial, this continues the current dialog chain, if there is one.
        loadNextTutorial();
    }
}
