/*
 * Runs the whole game on one background thread, started from the MIDlet lifecycle. run() goes
 * through a sound prompt, two splash logos, the intro, the title animation, and then loops over
 * the main menu, handing each choice to story play, a self-playing training run, text pages, the
 * high-score list, name entry or exit. Each sequence sets MainCanvas.screenState and requests
 * frames with a matching number, and the static paint methods here draw only from static fields
 * that the loop methods change between frames. suspendGame and resumeGame save and restore the
 * GameData sound flags and react to the current mode.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * As a MIDlet it receives startApp, pauseApp and destroyApp from the platform, and as a Runnable
 * its run() is the body of the single game thread.
 */
public class Game extends MIDlet implements Runnable {
    /**
     * Number of text pages shown in each of the four training stages in playStage. The running
     * sums 0, 6, 10 and 15 are the start indices that playStage uses into GameData.strings.
     */
    public static final byte[] stageCounts = { 6, 4, 5, 4 };
    /**
     * Set by the first startApp, so a later startApp counts as a resume and not a second start;
     * destroyApp clears it.
     */
    public static Game instance = null;
    private Thread gameThread;
    /**
     * True when the menu picked entry 8. The stage loop then ends after one stage, and extra
     * lives, high-score messages, level unlocks and name entry are all skipped.
     */
    public static boolean continued;
    /**
     * Loaded on demand in the menu loop and stopped and dropped whenever the menu is left for
     * play, training or exit.
     */
    public static MusicPlayer titleSong = null;
    public static MusicPlayer introSong = null;
    /**
     * Progress through the three-key sequence in checkSecretCode. playIntro also sets it to 3 to
     * mark a skip, which it then tests after its loop.
     */
    private static byte comboStep;
    /**
     * Read by paintFrame: from 1000 up it is a full-screen grey fill. runScoreTally also stores
     * the current tally row below 1000, and paintFrame only compares that value with the 1000
     * threshold.
     */
    private static int fadeLevel;
    /**
     * Slide position of the tally text. paintFrame itself subtracts 20 after drawing the label, so
     * runScoreTally sets it again before every frame.
     */
    private static int textX;
    /**
     * Button sprite that paintFrame draws in the lower-left corner; null hides it, which is how
     * runScoreTally makes it blink.
     */
    private static SpriteSheet buttonSprite;
    /**
     * Screen whose backdrop and borders paintStage and paintLevelScreen draw; set by slideScreen
     * and runTransition.
     */
    private static MenuScreen currentScreen;
    /**
     * Name-entry grid of 4 rows by 12 columns. '#' cells cannot be selected, '{' deletes the last
     * letter and '}' saves the name.
     */
    private static final String[] keyboardRows = { "ABCDEFGHIJKL", "MNOPQRSTUVWX", "YZ0123456789", "{##########}" };
    private static int lineHeight;
    private static int charSpacing = 10;
    private static int lineSpacing = 14;
    /**
     * Top-left of the name-entry grid. runNameEntry centres the 12 columns, so a 176-pixel screen
     * gives (176 - 10 * 12) / 2 = 28.
     */
    private static int gridX;
    private static int gridY;
    /**
     * Name being typed, limited to 8 characters by runNameEntry.
     */
    private static String typedName = "";
    /**
     * Frame counter for name entry. It drives the caret blink and the background scroll offset.
     */
    private static byte blinkTick = 0;
    /**
     * Drawn position of the selection box. It eases toward the target cell each frame instead of
     * jumping.
     */
    private static int cursorX;
    private static int cursorY;
    /**
     * Shared by two sequences: the splash logo x that playSplash animates and paintSplash draws,
     * and the centred title x that showTitle computes.
     */
    private static int logoX;
    /**
     * Title y and logo x animated by showTitle and drawn by paintLoading.
     */
    private static int titleY;
    private static int logoSlideX;
    private static int slideOffset;
    /**
     * 0 while the intro disc rolls in, 1 during the scripted sequence that follows; paintIntro
     * branches on it.
     */
    private static int introPhase;
    private static int circleX;
    private static int circleY;
    private static int circleRadius;
    /**
     * Stage of the second intro part, from 0 to 4; 4 ends it.
     */
    private static int introState;
    /**
     * Index of the current waypoint while the disc rolls, and afterwards a per-state frame
     * counter.
     */
    private static int introTimer;
    private static int circleSize;
    private static SpriteSheet hugoSprite;
    private static SpriteSheet knockSprite;
    private static SpriteSheet circleSprite;
    private static SpriteSheet splashSprite = null;

    /**
     * Only the first call creates the random source and starts the game thread; later calls go
     * through resumeGame. paused is cleared on both paths.
     */
    public void startApp() throws MIDletStateChangeException {
        if (instance == null) {
            instance = this;
            GameData.random = new Random();
            gameThread = new Thread(this);
            gameThread.start();
            // Priority is set after start(), so the thread may already be running at its default
            // priority for a short time.
            gameThread.setPriority(Thread.NORM_PRIORITY);
        } else {
            resumeGame();
        }
        GameData.paused = false;
    }

    /**
     * Stops sound and marks the game paused; a second call while paused returns at once, so the
     * saved settings are never overwritten by the silenced ones.
     */
    public static void suspendGame() {
        if (GameData.paused) {
            return;
        }
        // resumeGame copies the saved settings back. Anything else that writes those two fields
        // during a pause changes what comes back.
        GameData.savedMusicOn = GameData.musicOn;
        GameData.savedSfxOn = GameData.sfxOn;
        GameData.musicOn = false;
        GameData.sfxOn = false;
        // Menu mode stops the title song, a running stage (phase 0) is moved to phase 6 with
        // transitionOffset 32, and the intro stops its song; any other mode only loses its sound
        // flags.
        if (GameData.currentMode == GameData.modeMenu) {
            if (titleSong != null) {
                titleSong.stop();
            }
        } else if (GameData.currentMode == GameData.modePlaying) {
            if (RoadStage.phase == 0) {
                RoadStage.phase = 6;
                RoadStage.transitionOffset = 32;
            }
        } else if (GameData.currentMode == GameData.modeIntro && introSong != null) {
            introSong.stop();
        }
        GameData.paused = true;
    }

    /**
     * Reverses suspendGame; it does nothing unless paused.
     */
    public static void resumeGame() {
        if (!GameData.paused) {
            return;
        }
        GameData.musicOn = GameData.savedMusicOn;
        GameData.sfxOn = GameData.savedSfxOn;
        // Clears keys latched before or during the pause, so they don't act on the first frame
        // after the resume.
        MainCanvas.keyMask = 0;
        if (GameData.currentMode == GameData.modeMenu) {
            // Only the title song is restarted, and only if music was on before the pause; the
            // intro song stays stopped.
            if (titleSong != null && GameData.musicOn) {
                titleSong.play(false, (byte) 1, 0);
            }
        } else if (GameData.currentMode == GameData.modePlaying && RoadStage.phase == 0) {
            RoadStage.phase = 6;
            RoadStage.transitionOffset = 32;
        }
        GameData.paused = false;
    }

    public void pauseApp() {
        suspendGame();
    }

    /**
     * Clears the singleton so a later startApp would start again from scratch, removes the display
     * and tells the platform the MIDlet has ended.
     */
    public void destroyApp(boolean unconditional) {
        instance = null;
        gameThread = null;
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
    }

    /**
     * Requests one frame in state 2 and yields. Sequences call it as a single frame between one
     * screen and the next.
     */
    public static void waitFrame() {
        MainCanvas mc = MainCanvas.getInstance();
        mc.repaintWithState(2);
        Thread.yield();
    }

    /**
     * Self-playing training run: the four training stages play with text pages on top while this
     * loop builds the key mask itself each frame. The 0x400 key stops the whole run.
     */
    public final void playStage() {
        MainCanvas mc = MainCanvas.getInstance();
        MainCanvas.screenState = 3;
        MainCanvas.setScene(new RoadStage());
        RoadStage.initPlayer();
        RoadStage.loadCommonAssets();
        for (int i = 0; i < 4; i++) {
            System.gc();
            RoadStage.startStage(i, true);
            System.gc();
            MainCanvas.keyMask = 0;
            RoadStage.startCountdown = 0;
            int textCount = -1;
            // Setting 3 makes the first pass of the loop load the first page of this stage.
            MenuScreen.wrapPhase = 3;
            while (RoadStage.phase == 0) {
                if ((MainCanvas.keyMask & 0x400) != 0) {
                    RoadStage.phase = 4;
                    break;
                }
                // wrapPhase 1 waits for key 0x100 or 0x200 to move to the next page; wrapPhase 3
                // loads that page or, after stageCounts[i] pages, ends the stage with phase 1.
                if (MenuScreen.wrapPhase == 1) {
                    if ((MainCanvas.keyMask & 0x200) != 0 || (MainCanvas.keyMask & 0x100) != 0) {
                        MenuScreen.wrapPhase = 2;
                    }
                } else if (MenuScreen.wrapPhase == 3) {
                    textCount++;
                    if (textCount >= stageCounts[i]) {
                        RoadStage.phase = 1;
                        break;
                    }
                    // Example: stage 2 with textCount 3 reads GameData.strings[10 + 3] =
                    // strings[13].
                    MenuScreen.wrapSource[8] = GameData.strings[(i == 0 ? 0 : (i == 1 ? 6 : (i == 2 ? 10 : 15))) + textCount];
                    MenuScreen.initText((byte) 8, (short) 7, (short) 7, (short) (MainCanvas.screenWidth - 14), (short) 13);
                }
                // Simulated key input derived from the upcoming track and the nearest object
                MainCanvas.keyMask = 0;
                // old starts as the current x; target ends up as a planned x in 10-bit fixed
                // point.
                int old = HugoPlayer.posX;
                for (int k = 0; k < 5; k++) {
                    byte type = RoadStage.tileTypes[(HugoPlayer.trackIndex + k) % RoadStage.segmentCount];
                    // collisionTable holds four lane entries per tile type, so the index is type *
                    // 4 + lane. A 99 anywhere in the next five tiles of the current lane presses
                    // the jump key.
                    if (RoadStage.collisionTable[type * 4 + HugoPlayer.lane] == 99) {
                        MainCanvas.keyMask |= HugoPlayer.KEY_JUMP;
                    }
                }
                // Scans the next five tiles in all four lanes. The last tile and lane holding 4 or
                // 5 sets the planned x to (lane * 24 - 36) << 10, so lanes 0 to 3 map to -36, -12,
                // 12 and 36 units; lane 2 gives 12 << 10 = 12288.
                if (old == HugoPlayer.posX) {
                    for (int k = 0; k < 5; k++) {
                        byte type = RoadStage.tileTypes[(HugoPlayer.trackIndex + k) % RoadStage.segmentCount];
                        for (int l = 0; l < 4; l++) {
                            byte v;
                            if ((v = RoadStage.collisionTable[type * 4 + l]) == 4 || v == 5) {
                                old = (l * 24 - 36) << 10;
                            }
                        }
                    }
                }
                int target = old;
                // Only the newest scene object, the last in the array, can override the planned x.
                int idx = RoadStage.objectCount - 1;
                if (idx >= 0) {
                    old = RoadStage.sceneObjects[idx].worldX;
                    int altitude = RoadStage.sceneObjects[idx].altitude;
                    int depth = RoadStage.sceneObjects[idx].depth;
                    // The health field picks the reaction. For 0, 2 and 3 the plan is 16 units
                    // from the object toward the road centre, and key 2048 is pressed when it is
                    // within 256 units ahead (3 also jumps). For 1 and 5 the plan is the object
                    // itself, with a jump within 160 units when altitude > 0.
                    switch (RoadStage.sceneObjects[idx].health) {
                        case 0:
                        case 2:
                        case 3:
                            target = old + (16 << 10) * (old < 0 ? 1 : -1);
                            if (depth < HugoPlayer.distance + (256 << 10)) {
                                MainCanvas.keyMask |= 2048 | (RoadStage.sceneObjects[idx].health == 3 ? HugoPlayer.KEY_JUMP : 0);
                            }
                            break;
                        case 1:
                        case 5:
                            target = old;
                            if (depth < HugoPlayer.distance + (160 << 10) && altitude > 0) {
                                MainCanvas.keyMask |= HugoPlayer.KEY_JUMP;
                            }
                            break;
                        case 6:
                            // A DisarmPickup counts only while bombs drop: the one whose colour
                            // matches the current step of the drop pattern is taken head-on, and
                            // the others are passed 24 units to the side.
                            if (!RoadStage.bombDropping) {
                                break;
                            }
                            if (((DisarmPickup) RoadStage.sceneObjects[idx]).colorIndex == RoadStage.bombDropPatterns[RoadStage.dropPatternIndex][RoadStage.dropStep]) {
                                target = old;
                                if (depth < HugoPlayer.distance + (160 << 10) && altitude > 0) {
                                    MainCanvas.keyMask |= HugoPlayer.KEY_JUMP;
                                }
                            } else {
                                target = old + (24 << 10) * (old < 0 ? 1 : -1);
                            }
                            break;
                    }
                }
                // Steers only when off by more than 2 units (2048) and not already turning faster
                // than a quarter of the gap. Example: posX 0, target -12288 gives speed 3072, so
                // key 4 is pressed while turnSpeed > -3072.
                int speed = GameData.abs(HugoPlayer.posX - target) / 4;
                if (target < HugoPlayer.posX - 2048 && HugoPlayer.turnSpeed > -speed) {
                    MainCanvas.keyMask |= 4;
                } else if (target > HugoPlayer.posX + 2048 && HugoPlayer.turnSpeed < speed) {
                    MainCanvas.keyMask |= 32;
                }
                RoadStage.updateStage();
                // Cleared after updateStage has used the made-up keys, so the 0x400 test on the
                // next pass sees only real keys pressed since then.
                MainCanvas.keyMask = 0;
                mc.repaintWithState(3);
                try {
                    Thread.sleep(40L);
                } catch (Exception e) {
                }
            }
            // Drops the wrapped text of this stage before releasing it; phase 4 means aborted and
            // skips the remaining stages.
            MenuScreen.lineOffsets = null;
            MenuScreen.lines = null;
            RoadStage.releaseStage(false);
            System.gc();
            if (RoadStage.phase == 4) {
                break;
            }
        }
        waitFrame();
    }

    /**
     * Draws the score tally. The label is placed at screenWidth - textX and the number at textX -
     * 20, so when textX moves away from the centre they slide apart in opposite directions; at
     * textX = screenWidth / 2 the label is centred.
     */
    public static void paintFrame(Graphics g) {
        // Values from 1000 up stand for a grey fade level
        if (fadeLevel >= 1000) {
            int c1 = fadeLevel - 1000;
            g.setColor(c1, c1, c1);
            g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            return;
        }
        // Pending messages, such as the extra-life notice, advance here once per painted frame.
        if (RoadStage.messageState != -1) {
            RoadStage.updateMessage();
        }
        int sy = MainCanvas.screenHeight * 7 / 10 - 7;
        String txt = GameData.strings[19];
        RoadStage.drawText(g, txt, MainCanvas.screenWidth - textX - RoadStage.textWidth(txt) / 2, sy);
        textX -= 20;
        RoadStage.drawBigNumber(g, textX, sy + 16, HugoPlayer.score, 5);
        // Mode 4 resets textX to the centre and draws three icons with their counts at the centre
        // - 50, the centre and the centre + 50.
        if (RoadStage.gameMode == 4) {
            textX = MainCanvas.screenWidth / 2;
            int cy = RoadStage.fuelHudY + 38;
            Miniwok.walkFrames.drawFrame(g, textX - Miniwok.walkFrames.defaultOffsets[2] / 2 - 50, cy - Miniwok.walkFrames.defaultOffsets[3] / 2, 6, false);
            Helicopter.bodySprite.drawFrame(g, textX - Helicopter.bodySprite.defaultOffsets[2] / 2, cy - Helicopter.bodySprite.defaultOffsets[3] / 2 + 3, 6, false);
            ScorpionEnemy.bodySprite.drawFrame(g, textX - ScorpionEnemy.bodySprite.defaultOffsets[2] / 2 + 50, cy - ScorpionEnemy.bodySprite.defaultOffsets[3] / 2 - 5, 6, false);
            RoadStage.drawBigNumber(g, textX - 50 - 8, cy + 20, HugoPlayer.coinCount, 2);
            RoadStage.drawBigNumber(g, textX - 8, cy + 20, HugoPlayer.crystalCount, 2);
            RoadStage.drawBigNumber(g, textX + 50 - 8, cy + 20, HugoPlayer.gemCount, 2);
        }
        if (buttonSprite != null) {
            buttonSprite.drawFrame(g, 2, MainCanvas.screenHeight - 2 - buttonSprite.defaultOffsets[3], 3, false);
        }
    }

    /**
     * One score-tally frame in state 4, followed by a 40 ms pause; every frame of runScoreTally
     * goes through it.
     */
    public static void idleFrame() {
        MainCanvas mc = MainCanvas.getInstance();
        mc.repaintWithState(4);
        try {
            Thread.sleep(40L);
        } catch (Exception e) {
        }
    }

    /**
     * Turns the counts left at the end of a stage into points, one row at a time, then waits for a
     * key, slides out and fades. Example for mode 0 with 7 collected: drain 2 and rate 350 give 7
     * → 5 → 3 → 1 → -1; the last step adds 700, removes 350 for the overshoot and clamps to 0, for
     * 2450 points in total.
     */
    public final void runScoreTally() {
        try {
            new ResourceLoader();
            MenuScreen.menuButtons = ResourceLoader.loadSpriteSheet("/menu_buttons.s2");
        } catch (IOException e) {
        }
        int[] amounts = new int[3];
        int[] drain = new int[3];
        int[] rate = new int[3];
        // Row 0 depends on the game mode; rows 1 and 2, crystals and gems, are only tallied in
        // mode 4.
        amounts[0] = RoadStage.gameMode == 1 ? RoadStage.targetCounter : (RoadStage.gameMode == 2 ? RoadStage.modeTimer : (RoadStage.gameMode == 4 ? HugoPlayer.coinCount : (RoadStage.gameMode == 0 ? HugoPlayer.collected : -1)));
        amounts[1] = HugoPlayer.crystalCount;
        amounts[2] = HugoPlayer.gemCount;
        drain[0] = RoadStage.gameMode == 1 ? 45 : 2;
        drain[1] = 2;
        drain[2] = 2;
        rate[0] = RoadStage.gameMode == 1 ? 1 : (RoadStage.gameMode == 2 ? 75 : (RoadStage.gameMode == 4 ? 150 : (RoadStage.gameMode == 0 ? 350 : -1)));
        rate[1] = 250;
        rate[2] = 500;
        // Mode 4 tallies three rows; every other mode tallies one.
        int count = RoadStage.gameMode == 4 ? 3 : 1;
        MainCanvas.screenState = 4;
        // Slide in: ox shrinks by 4/5 each frame; with integer division it reaches 0 (for example
        // 4, 3, 2, 1, 0), so the loop always ends.
        int ox = MainCanvas.screenWidth;
        while (ox > 0) {
            fadeLevel = 0;
            textX = MainCanvas.screenWidth / 2 + ox;
            buttonSprite = null;
            idleFrame();
            ox = ox * 4 / 5;
        }
        for (int t = 0; t < count; t++) {
            long startTime = System.currentTimeMillis();
            // Holds each row on screen for one second before it starts to drain.
            while (System.currentTimeMillis() < startTime + 1000L) {
                fadeLevel = t;
                textX = MainCanvas.screenWidth / 2;
                buttonSprite = null;
                idleFrame();
            }
            int cycle = 0;
            while (amounts[t] > 0) {
                cycle++;
                // A drain of 1 only counts down on every second frame
                if ((cycle % 2 == 0 && drain[t] == 1) || drain[t] > 1) {
                    int v = HugoPlayer.score;
                    amounts[t] -= drain[t];
                    HugoPlayer.score += drain[t] * rate[t];
                    if (amounts[t] < 0) {
                        HugoPlayer.score += amounts[t] * rate[t];
                        amounts[t] = 0;
                    }
                    // An extra life is given when the score passes a multiple of 5000, detected by
                    // the remainder dropping: from 4900 to 5600, 600 < 4900. Lives stop at 9, and
                    // blinkTimer and the message make it visible.
                    if (!continued && RoadStage.phase != 3 && HugoPlayer.score % 5000 < v % 5000 && HugoPlayer.lives < 9) {
                        HugoPlayer.lives++;
                        RoadStage.blinkTimer = 50;
                        RoadStage.showMessage(GameData.strings[99]);
                    }
                    // Each frame the score can pass at most one more table entry,
                    // highscoreScores[highscoreRank - 1], counting highscoreRank down one step. The
                    // message appears only when no other message is showing.
                    if (!continued && HugoPlayer.highscoreRank > 0 && GameData.highscoreScores[HugoPlayer.highscoreRank - 1] <= HugoPlayer.score) {
                        HugoPlayer.highscoreRank--;
                        if (RoadStage.messageState == -1) {
                            RoadStage.showMessage(GameData.strings[22]);
                        }
                    }
                    // Writes the draining amount back into the game's own counters, so the HUD
                    // shows them counting down.
                    if (RoadStage.gameMode == 1) {
                        RoadStage.targetCounter = (short) amounts[t];
                        RoadStage.counter = RoadStage.targetCounter;
                    } else if (RoadStage.gameMode == 2) {
                        RoadStage.modeTimer = (byte) amounts[t];
                        RoadStage.blinkCounter = 5;
                    } else if (RoadStage.gameMode == 4) {
                        HugoPlayer.coinCount = (byte) amounts[0];
                        HugoPlayer.crystalCount = (byte) amounts[1];
                        HugoPlayer.gemCount = (byte) amounts[2];
                    } else if (RoadStage.gameMode == 0) {
                        HugoPlayer.collected = (byte) amounts[t];
                    }
                }
                fadeLevel = 0;
                textX = MainCanvas.screenWidth / 2;
                buttonSprite = null;
                idleFrame();
            }
        }
        if (!continued) {
            // Finishing a stage beyond the highest reached one unlocks the next level. The stored
            // table is loaded first so that the save writes the new level together with the
            // current scores.
            if (RoadStage.stageNumber + 1 > GameData.playerLevel && RoadStage.phase == 1) {
                GameData.playerLevel = (byte) (RoadStage.stageNumber + 1);
                RoadStage.showMessage(GameData.strings[100] + " " + GameData.playerLevel + " " + GameData.strings[101]);
                GameData.loadHighscores(false);
                GameData.saveHighscores();
            }
        }
        int cycle = 0;
        while ((MainCanvas.keyMask & 0x200) == 0 && (MainCanvas.keyMask & 0x100) == 0) {
            fadeLevel = count - 1;
            textX = MainCanvas.screenWidth / 2;
            // The button shows for 6 frames and hides for 6 while waiting for key 0x100 or 0x200.
            buttonSprite = cycle % 12 < 6 ? MenuScreen.menuButtons : null;
            idleFrame();
            cycle++;
        }
        // Slide out starts at 4 because ox * 5 / 4 would stay at 0; from 4 it grows 5, 6, 7, 8, 10
        // and on.
        ox = 4;
        while (ox < MainCanvas.screenWidth) {
            fadeLevel = count - 1;
            textX = MainCanvas.screenWidth / 2 - ox;
            buttonSprite = null;
            idleFrame();
            ox = ox * 5 / 4;
        }
        try {
            Thread.sleep(500L);
        } catch (Exception e) {
        }
        // Grey fade-out through levels 128, 104, 80, 56, 32 and 8, one frame each.
        for (int i = 128; i > 0; i -= 24) {
            fadeLevel = 1000 + i;
            idleFrame();
        }
    }

    /**
     * Menu background frame: backdrop, background scrolled by twice MenuScreen.counter, then the
     * borders on top.
     */
    public static void paintStage(Graphics g) {
        currentScreen.drawBackdrop(g);
        RoadStage.drawBackground(g, MenuScreen.counter * 2);
        currentScreen.drawBorders(g);
    }

    /**
     * Moves the screen panel 6 pixels per frame, up to y = 2 when outgoing, down to the vertical
     * centre otherwise, clamping at the end so the loop condition becomes false exactly there.
     */
    public static void slideScreen(MenuScreen screen, boolean outgoing) {
        MainCanvas mc = MainCanvas.getInstance();
        currentScreen = screen;
        int centerY = (MainCanvas.screenHeight - MenuScreen.menuGreen.defaultOffsets[3]) / 2;
        MainCanvas.screenState = 5;
        while ((screen.scrollY > 2 && outgoing) || (screen.scrollY < centerY && !outgoing)) {
            mc.repaintWithState(5);
            MenuScreen.counter++;
            try {
                Thread.sleep(40L);
            } catch (Exception e) {
            }
            if (outgoing) {
                screen.scrollY -= 6;
                if (screen.scrollY < 2) {
                    screen.scrollY = 2;
                }
            } else {
                screen.scrollY += 6;
                if (screen.scrollY > centerY) {
                    screen.scrollY = centerY;
                }
            }
        }
    }

    /**
     * Text-page frame. The left button appears only while a page waits for the player (wrapPhase
     * 1); the right button is always drawn.
     */
    public static void paintLevelScreen(Graphics g) {
        currentScreen.drawBackdrop(g);
        RoadStage.drawBackground(g, MenuScreen.counter * 2);
        MenuScreen.drawText(g);
        currentScreen.drawBorders(g);
        if (MenuScreen.wrapPhase == 1) {
            MenuScreen.menuButtons.drawFrame(g, 2, MainCanvas.screenHeight - 2 - MenuScreen.menuButtons.defaultOffsets[3], 3, false);
        }
        MenuScreen.menuButtons.drawFrame(g, MainCanvas.screenWidth - 2 - MenuScreen.menuButtons.defaultOffsets[2], MainCanvas.screenHeight - 2 - MenuScreen.menuButtons.defaultOffsets[3], 2, false);
        // Sleeps 40 ms after drawing, so every frame drawn here takes at least that long.
        try {
            Thread.sleep(40L);
        } catch (Exception e) {
        }
    }

    /**
     * Shows count text pages, starting at wrapSource index textIdx, on a panel that slides to the
     * top first and back to the centre after. scrollY is set to the centre first so the slide
     * starts from there.
     */
    public static void runTransition(MenuScreen screen, int textIdx, int count, boolean wrap) {
        MainCanvas mc = MainCanvas.getInstance();
        currentScreen = screen;
        screen.scrollY = (MainCanvas.screenHeight - MenuScreen.menuGreen.defaultOffsets[3]) / 2;
        slideScreen(screen, true);
        boolean cancelled = false;
        MainCanvas.screenState = 6;
        for (int i = 0; i < count; i++) {
            MenuScreen.initText((byte) (textIdx + i), (short) 7, (short) 25, (short) (MainCanvas.screenWidth - 14), (short) (MainCanvas.screenHeight - 50));
            // initText starts the page, and the loop runs until wrapPhase 3 marks it finished. Key
            // 0x400 cancels all remaining pages.
            while (MenuScreen.wrapPhase != 3) {
                if ((MainCanvas.keyMask & 0x400) != 0) {
                    cancelled = true;
                    break;
                }
                if ((MainCanvas.keyMask & 0x200) != 0 || (MainCanvas.keyMask & 0x100) != 0) {
                    // On a waiting page the key moves on; while text is still appearing it raises
                    // charLimit by 5 to show more at once.
                    if (MenuScreen.wrapPhase == 1) MenuScreen.wrapPhase = 2; else MenuScreen.charLimit += 5;
                }
                mc.repaintWithState(6);
            }
            MenuScreen.lineOffsets = null;
            MenuScreen.lines = null;
            if (cancelled) break;
        }
        slideScreen(screen, false);
    }

    /**
     * Builds the high-score text: a heading, then one line per non-zero score, padded to 8
     * characters before the name; "1200" gets 4 spaces. If the top score is 0 the table counts as
     * empty and strings[21] is shown instead.
     */
    public static void showHighScores(MenuScreen screen) {
        GameData.loadHighscores(false);
        String scores = GameData.strings[20] + "\n";
        if (GameData.highscoreScores[0] == 0) {
            scores += "\n" + GameData.strings[21];
        } else {
            for (int i = 0; i < 10; i++) {
                if (GameData.highscoreScores[i] == 0) continue;
                String s = String.valueOf(GameData.highscoreScores[i]);
                String line = scores + "\n" + s;
                for (int j = 8 - s.length(); j > 0; j--) {
                    line += " ";
                }
                scores = line + GameData.highscoreNames[i];
            }
        }
        MenuScreen.wrapSource[6] = scores;
        runTransition(screen, 6, 1, false);
        // The names are dropped after showing; later readers call loadHighscores again before
        // using the table.
        GameData.highscoreNames = null;
    }

    /**
     * Loading screen: the progress bar fills the width when ResourceLoader.loadProgress reaches
     * 400 (200 fills half), and the title and logo are drawn at the positions showTitle animates.
     */
    public static void paintLoading(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        g.setColor(4210752);
        g.fillRect(0, MainCanvas.screenHeight - 5, MainCanvas.screenWidth, 5);
        g.setColor(16777215);
        g.fillRect(0, MainCanvas.screenHeight - 4, MainCanvas.screenWidth * ResourceLoader.loadProgress / 400, 4);
        int start = (MainCanvas.screenWidth - MenuScreen.titleSprite.defaultOffsets[2]) / 2;
        MenuScreen.titleSprite.drawFrame(g, start, titleY, 1, false);
        int end = start + MenuScreen.titleSprite.defaultOffsets[2] - 4;
        MenuScreen.logoSprite.drawFrame(g, logoSlideX, end - 11, 1, false);
    }

    /**
     * Title animation in three phases. Phase 0 drops the title and then slides the logo in, phase
     * 1 moves both back out, and phase 2 ends the loop. screen.enter(0) runs when the logo stops,
     * before it leaves again.
     */
    public final void showTitle(MenuScreen screen) {
        MainCanvas mc = MainCanvas.getInstance();
        try {
            MenuScreen.titleSprite = ResourceLoader.loadSpriteSheet("/title.s2");
            MenuScreen.logoSprite = ResourceLoader.loadSpriteSheet("/roborumble.s2");
        } catch (IOException e) {
        }
        titleY = -MenuScreen.titleSprite.defaultOffsets[3] - 10;
        logoSlideX = -MenuScreen.logoSprite.defaultOffsets[2] - 10;
        int phase = 0;
        MainCanvas.screenState = 8;
        while (phase != 2) {
            mc.repaintWithState(8);
            try {
                Thread.sleep(40L);
            } catch (Exception e) {
            }
            logoX = (MainCanvas.screenWidth - MenuScreen.titleSprite.defaultOffsets[2]) / 2;
            slideOffset = logoX + MenuScreen.titleSprite.defaultOffsets[2] - 9;
            if (phase == 0) {
                slideOffset = (logoX - 11 - titleY) / 2;
                // Each step covers half the remaining distance, at most 15 pixels, so the motion
                // slows down near the target.
                titleY += GameData.min(slideOffset, 15);
                if (titleY + 50 > logoX) {
                    int rightTarget = (MainCanvas.screenWidth - MenuScreen.logoSprite.defaultOffsets[2]) / 2;
                    slideOffset = (rightTarget - logoSlideX) / 2;
                    logoSlideX += GameData.min(slideOffset, 15);
                    // The halved distance becomes 0 once the logo is within 1 pixel of its centred
                    // x, which counts as arrived.
                    if (slideOffset == 0) {
                        screen.enter(0);
                        phase = 1;
                    }
                }
            } else if (phase == 1) {
                int rightTarget = (MainCanvas.screenWidth - MenuScreen.logoSprite.defaultOffsets[2]) / 2;
                slideOffset = (rightTarget - logoSlideX) / 2;
                // On the way out every step is at least 2 pixels, so the exit never stalls even
                // where the halved distance is small.
                logoSlideX -= GameData.max(GameData.min(slideOffset, 15), 2);
                if (logoSlideX + 50 < rightTarget) {
                    slideOffset = (logoX - titleY) / 2;
                    titleY -= GameData.max(GameData.min(slideOffset, 15), 2);
                    if (titleY < -MenuScreen.titleSprite.defaultOffsets[3] - 30) {
                        phase = 2;
                    }
                }
            }
        }
        waitFrame();
    }

    /**
     * Black screen with the current splash logo centred vertically at logoX.
     */
    public static void paintSplash(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        int centerY = (MainCanvas.screenHeight - splashSprite.defaultOffsets[3]) / 2;
        splashSprite.drawFrame(g, logoX, centerY, 1, false);
    }

    /**
     * Two splash logos, one after the other; each slides in from the right, holds, then leaves to
     * the left.
     */
    public final void playSplash() {
        MainCanvas mc = MainCanvas.getInstance();
        for (int s = 0; s < 2; s++) {
            new ResourceLoader();
            String path = s == 0 ? "/splash_ite.s2" : "/splash_kiloo.s2";
            try {
                splashSprite = ResourceLoader.loadSpriteSheet(path);
            } catch (IOException e) {
            }
            // Example: 176-pixel screen and 96-pixel logo give centerX = 40; the logo starts at
            // 181 and first steps by 20, the upper clamp, since (181 - 40) / 2 = 70.
            int centerX = (MainCanvas.screenWidth - splashSprite.defaultOffsets[2]) / 2;
            logoX = MainCanvas.screenWidth + 5;
            int phase = 0;
            MainCanvas.screenState = 9;
            while (phase != 2) {
                mc.repaintWithState(9);
                try {
                    Thread.sleep(40L);
                } catch (Exception e) {
                }
                if (phase == 0) {
                    int step = (logoX - centerX) / 2;
                    logoX -= GameData.max(GameData.min(step, 20), 2);
                    // The logo keeps moving while right of centre; an overshoot is snapped back to
                    // centerX before the hold phase starts.
                    if (logoX > centerX) continue;
                    logoX = centerX;
                    phase = 3;
                } else if (phase == 1) {
                    // Here logoX is left of centerX, so step is positive and grows as the logo
                    // moves away; the logo speeds up to 20 pixels per frame and stops once more
                    // than 1.5 widths off the left edge.
                    int step = (centerX - logoX) / 2;
                    logoX -= GameData.max(GameData.min(step, 20), 2);
                    if (logoX < -splashSprite.defaultOffsets[2] * 3 / 2) phase = 2;
                } else if (phase > 2) {
                    // Phases above 2 count the pause before sliding out
                    phase++;
                    // Phases 3 to 20 give 18 frames of hold before the slide out.
                    if (phase > 20) phase = 1;
                }
            }
        }
        waitFrame();
    }

    /**
     * Counts the key sequence 0x800, 0x800, 0x1000 over successive calls; a call with any other
     * key state resets it. Callers pass only the first frame of each press, so holding a key
     * cannot count twice.
     */
    public static boolean checkSecretCode(MenuScreen screen) {
        byte[] enc = { -81, -47, -31, -14, 4 };
        if ((comboStep == 0 && (MainCanvas.keyMask & 0x800) != 0)
                || (comboStep == 1 && (MainCanvas.keyMask & 0x800) != 0)
                || (comboStep == 2 && (MainCanvas.keyMask & 0x1000) != 0)) {
            comboStep++;
            if (comboStep < 3) return false;
            // In the intro a completed sequence only returns true with comboStep still 3, which
            // playIntro then handles as a skip.
            if (GameData.currentMode == GameData.modeIntro) return true;
            // Completed key combo: decode the hidden message and show it
            MenuScreen.wrapSource[10] = "";
            for (int i = 0; i < enc.length; i++) {
                MenuScreen.wrapSource[10] += (char) (byte) ((enc[i] * 241 - 123 - i) % 256);
            }
            // The page built into wrapSource[10] is shown with the normal text-page transition,
            // then the menu state is restored.
            runTransition(screen, 10, 1, false);
            MainCanvas.screenState = 0;
        }
        comboStep = 0;
        return false;
    }

    /**
     * Phase 0 draws a white disc of diameter circleRadius. Phase 1 draws a disc of circleSize, the
     * character and the knock frames, and masks everything below and to the right of the circle
     * with black.
     */
    public static void paintIntro(Graphics g) {
        if (introPhase == 0) {
            g.setColor(0);
            g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            g.setColor(16777215);
            g.fillArc(circleX - circleRadius / 2, circleY - circleRadius / 2, circleRadius, circleRadius, 0, 360);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            g.setColor(16777215);
            if (introState != 3) {
                g.fillArc(circleX - circleSize / 2, circleY - circleSize / 2, circleSize, circleSize, 0, 360);
            } else if (introTimer > 0) {
                // In state 3 the disc shrinks once introTimer falls below circleSize, and
                // disappears at 0.
                int sz = GameData.min(introTimer, circleSize);
                g.fillArc(circleX - sz / 2, circleY - sz / 2, sz, sz, 0, 360);
            }
            if (introState == 0 || introState == 2) {
                // The character is offset by introTimer * 8 and * 10 from the centre, so in state
                // 0 it moves in as the timer falls and in state 2 it moves out as the timer rises.
                hugoSprite.drawFrame(g, circleX - 16 + introTimer * 8, circleY - 16 + introTimer * 10, 1, false);
            } else if (introState == 1) {
                hugoSprite.drawFrame(g, circleX - 16, circleY - 16, 1, false);
            }
            if (introState == 1 && introTimer < 8) {
                // The knock frames alternate between 1 and 2 every two ticks for the first 8 ticks
                // of state 1; the 30 ms sleep inside paint slows those frames down.
                knockSprite.drawFrame(g, circleX - 16, circleY - 16, introTimer / 2 % 2 + 1, false);
                try {
                    Thread.sleep(30L);
                } catch (Exception e) {
                }
            }
            if (introState != 3) {
                circleSprite.drawFrame(g, circleX - circleSize / 2, circleY - circleSize / 2, 1, false);
                g.setColor(0);
                g.fillRect(0, circleY + circleSize / 2, MainCanvas.screenWidth, MainCanvas.screenHeight);
                g.fillRect(circleX + circleSize / 2, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            }
        }
    }

    /**
     * Drops the intro sprite references once the intro is over, so their memory can be reclaimed.
     */
    public static void releaseIntro() {
        circleSprite = null;
        hugoSprite = null;
        knockSprite = null;
    }

    /**
     * Two-part intro timed against the intro song. The disc rolls through the waypoints in units,
     * then a scripted sequence runs, with waits that hold each part until a fixed time after the
     * music started. Key 0x100 or 0x200 skips it.
     */
    public final void playIntro() {
        MainCanvas mc = MainCanvas.getInstance();
        MainCanvas.screenState = 12;
        introSong = null;
        new ResourceLoader();
        try {
            circleSprite = ResourceLoader.loadSpriteSheet("/intro_circle.s2");
            hugoSprite = ResourceLoader.loadSpriteSheet("/intro_hugo.s2");
            knockSprite = ResourceLoader.loadSpriteSheet("/intro_knock.s2");
            introSong = ResourceLoader.loadBytes("/melody_intro.mid", 561, 1);
        } catch (IOException e) {
        }
        int lx = MainCanvas.screenWidth / 2;
        int[] sizes = { 48, 96, 96, 96, 96, 96, 96 };
        // Waypoints: first past the right edge at diameter 48, then back to the centre with
        // overshoots of ±6, ±4 and ±2 at diameter 96, ending exactly at the centre.
        int[] units = { MainCanvas.screenWidth + 48 + 4, lx - 6, lx + 6, lx - 4, lx + 2, lx - 2, lx };
        circleX = -48;
        circleY = MainCanvas.screenHeight / 2;
        introTimer = 0;
        if (GameData.musicOn) {
            introSong.play(false, (byte) 1, 0);
        }
        boolean keyHeld = false;
        comboStep = 0;
        long musicStart = System.currentTimeMillis();
        MainCanvas.screenState = 10;
        boolean skipped = false;
        outer: while (true) {
            if (MainCanvas.keyMask != 0) {
                // skipped holds whether a key was down on the last frame, so the secret code is
                // checked only on the first frame of a press.
                if (!skipped && checkSecretCode(null)) {
                    break outer;
                }
                if ((MainCanvas.keyMask & 0x100) != 0 || (MainCanvas.keyMask & 0x200) != 0) {
                    comboStep = 3;
                    break outer;
                }
                keyHeld = true;
            } else {
                keyHeld = false;
            }
            skipped = keyHeld;
            // An exact match is needed to advance. This works because the step never exceeds the
            // distance: at distance 1 the halved value 0 is raised to 1.
            if (circleX == units[introTimer]) {
                introTimer++;
                if (introTimer == sizes.length) break outer;
                // After the first waypoint the loop waits until 7 seconds after the music started,
                // so the rest follows the song.
                if (introTimer == 1 && System.currentTimeMillis() - musicStart < 7000L) {
                    try { Thread.sleep(7000L - (System.currentTimeMillis() - musicStart)); } catch (Exception e) {}
                }
            }
            // The step is at most 2 and at least 1. It is also small next to the start at -48, so
            // the first move from -48 is 1 pixel.
            int step = GameData.max(GameData.min(GameData.min(GameData.abs(units[introTimer] - circleX) / 2, 2), GameData.min(GameData.abs(circleX - -48) / 2, 2)), 1);
            circleX = circleX < units[introTimer] ? circleX + step : circleX - step;
            circleRadius = sizes[introTimer];
            introPhase = 0;
            circleSize = 96;
            mc.repaintWithState(10);
            try { Thread.sleep(40L); } catch (Exception e) {}
        }
        // A skip ends the intro here, and like the end below it stops the song before dropping it.
        if (comboStep == 3) {
            waitFrame();
            releaseIntro();
            introSong.stop();
            introSong = null;
            return;
        }
        // State 0 runs for 7 frames as introTimer counts 6 down to 0, then state 1 begins.
        introState = 0;
        introTimer = 6;
        while (introState != 4) {
            if (introState == 0 && introTimer-- <= 0) { introState = 1; introTimer = 0; }
            if (introState == 1) {
                if (introTimer == 0) {
                    // State 1 first waits until 13 seconds after the music started, then lasts
                    // about 32 frames until the post-increment check passes 30.
                    while (System.currentTimeMillis() - musicStart < 13000L) {
                        try { Thread.sleep(50L); } catch (Exception e) {}
                    }
                }
                if (introTimer++ > 30) { introState = 2; introTimer = 0; }
            }
            // State 2 lasts 7 frames, then state 3 starts from 192 and loses 10 per frame; it ends
            // at -8, after 20 steps.
            if (introState == 2 && introTimer++ >= 6) { introState = 3; introTimer = 192; }
            if (introState == 3) {
                introTimer -= 10;
                if (introTimer <= 0) {
                    introState = 4;
                    break;
                }
            }
            introPhase = 1;
            circleSize = 96;
            mc.repaintWithState(10);
            try { Thread.sleep(40L); } catch (Exception e) {}
        }
        waitFrame();
        releaseIntro();
        introSong.stop();
        introSong = null;
    }

    /**
     * Centred strings[24] on black with both button sprites in the bottom corners.
     */
    public static void paintCredits(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        String txt = GameData.strings[24];
        RoadStage.drawText(g, txt, (MainCanvas.screenWidth - RoadStage.textWidth(txt)) / 2, (MainCanvas.screenHeight - 14) / 2);
        MenuScreen.menuButtons.drawFrame(g, 2, MainCanvas.screenHeight - 2 - MenuScreen.menuButtons.defaultOffsets[3], 3, false);
        MenuScreen.menuButtons.drawFrame(g, MainCanvas.screenWidth - 2 - MenuScreen.menuButtons.defaultOffsets[2], MainCanvas.screenHeight - 2 - MenuScreen.menuButtons.defaultOffsets[3], 2, false);
    }

    /**
     * First prompt: key 0x100 or 0x200 turns music on and 0x400 turns it off.
     */
    public final void waitForKey() {
        MainCanvas mc = MainCanvas.getInstance();
        new ResourceLoader();
        try {
            MenuScreen.menuButtons = ResourceLoader.loadSpriteSheet("/menu_buttons.s2");
        } catch (IOException e) {
        }
        MainCanvas.screenState = 11;
        mc.repaintWithState(11);
        do {
            try {
                Thread.sleep(40L);
            } catch (Exception e) {
            }
            if ((MainCanvas.keyMask & 0x200) != 0 || (MainCanvas.keyMask & 0x100) != 0) { GameData.musicOn = true; break; }
            if ((MainCanvas.keyMask & 0x400) != 0) { GameData.musicOn = false; break; }
        } while (true);
        waitFrame();
        // Waits until every key is released, so the answering press cannot reach playIntro, which
        // treats 0x100 and 0x200 as skip.
        while (MainCanvas.keyMask != 0) {
            try {
                Thread.sleep(40L);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Game thread body. It sets up the display, then goes through the prompt, splash, intro and
     * title, and loops over the menu forever; only exit from the menu returns.
     */
    public void run() {
        GameData.currentMode = GameData.modeNone;
        MainCanvas.screenState = 12;
        continued = false;
        GameData.init();
        MainCanvas mainCanvas = MainCanvas.getInstance();
        mainCanvas.setFullScreenMode(true);
        Display.getDisplay(this).setCurrent(mainCanvas);
        MainCanvas.init();
        GameData.currentMode = GameData.modeIntro;
        RoadStage.loadFonts();
        MainCanvas.init();
        waitForKey();
        titleSong = null;
        playSplash();
        playIntro();
        GameData.currentMode = GameData.modeTitle;
        MainCanvas.screenState = 12;
        MenuScreen menu = null;
        MainCanvas.setScene(menu = new MenuScreen());
        menu.loader = new ResourceLoader();
        // Starts loading right before the title animation; paintLoading draws
        // ResourceLoader.loadProgress as a bar.
        ResourceLoader.beginLoad(8875);
        showTitle(menu);
        do {
            GameData.currentMode = GameData.modeMenu;
            MainCanvas.screenState = 0;
            if (titleSong == null) {
                try {
                    new ResourceLoader();
                    titleSong = ResourceLoader.loadBytes("/melody_title.mid", 7013, 1);
                } catch (IOException e) {
                }
            }
            if (GameData.musicOn && titleSong.player.getState() != Player.STARTED) {
                titleSong.play(false, (byte) 1, 0);
            }
            if (menu == null) {
                MainCanvas.setScene(menu = new MenuScreen());
                menu.enter(continued ? 1 : 0);
            }
            continued = false;
            boolean postSecret = false;
            comboStep = 0;
            // Menu ids 0, 1, 2 and 9 keep the player in the menu. Any other id leaves this loop
            // and picks what happens next.
            while (menu.menuId == 0 || menu.menuId == 1 || menu.menuId == 2 || menu.menuId == 9) {
                if (GameData.musicOn && titleSong.player.getState() != Player.STARTED) {
                    titleSong.play(false, (byte) 1, 0);
                }
                // Like in the intro, the secret code is checked only on the frame a key goes down.
                if (MainCanvas.keyMask != 0) {
                    if (!postSecret) {
                        checkSecretCode(menu);
                    }
                    postSecret = true;
                } else {
                    postSecret = false;
                }
                MainCanvas.init();
                // menu.update may toggle music, and the song is stopped or started to match
                // whichever way the flag changed.
                boolean soundBefore = GameData.musicOn;
                menu.update();
                if (!GameData.musicOn && soundBefore) {
                    titleSong.stop();
                }
                if (GameData.musicOn && !soundBefore) {
                    titleSong.play(false, (byte) 1, 0);
                }
                mainCanvas.repaint();
                try {
                    Thread.sleep(40L);
                } catch (Exception e) {
                }
            }
            // Id 6 shows text page 5, id 4 the high scores, id 5 the training run and id 7 exits.
            // Every other id starts play, with the menu rebuilt on the next pass.
            if (menu.menuId == 6) {
                runTransition(menu, 5, 1, false);
                menu = null;
            } else if (menu.menuId == 4) {
                showHighScores(menu);
                menu = null;
            } else {
                waitFrame();
                titleSong.stop();
                titleSong = null;
                if (menu.menuId == 5) {
                    GameData.currentMode = GameData.modeTraining;
                    MainCanvas.screenState = 3;
                    playStage();
                    menu = null;
                } else if (menu.menuId == 7) {
                    destroyApp(true);
                    return;
                } else {
                    GameData.currentMode = GameData.modePlaying;
                    MainCanvas.screenState = 0;
                    continued = menu.menuId == 8;
                    // Id 3 is a new game from stage 0 after intro pages 0 to 4. Id 8 continues
                    // from the selected stage. Any other id resumes the saved stage with the saved
                    // lives.
                    boolean first = !continued && menu.menuId != 3;
                    if (menu.menuId == 3) {
                        runTransition(menu, 0, 5, true);
                    }
                    waitFrame();
                    int cur = continued ? menu.selectedItem : (first ? GameData.playerStage : 0);
                    menu = null;
                    MainCanvas.setScene(new RoadStage());
                    MainCanvas.screenState = 1;
                    RoadStage.initPlayer();
                    RoadStage.loadCommonAssets();
                    if (first) {
                        HugoPlayer.lives = GameData.playerLives;
                    }
                    do {
                        System.gc();
                        RoadStage.startStage(cur, false);
                        System.gc();
                        MainCanvas.screenState = 0;
                        // Progress is saved before each stage, so a quit later resumes at this
                        // stage with the lives carried in.
                        GameData.loadHighscores(false);
                        GameData.playerStage = (byte) cur;
                        GameData.playerLives = HugoPlayer.lives;
                        GameData.saveHighscores();
                        // Phase 0 and phases 5 and up are the running ones; key 0x400 leaves play
                        // at once.
                        while (RoadStage.phase == 0 || RoadStage.phase >= 5) {
                            RoadStage.updateStage();
                            mainCanvas.repaint();
                            try { Thread.sleep(40L); } catch (Exception e) {}
                        }
                        if ((MainCanvas.keyMask & 0x400) != 0) break;
                        // updateStage counts startCountdown up from -60 to 0, giving the stage end
                        // 60 more frames on screen.
                        RoadStage.startCountdown = -60;
                        while (RoadStage.startCountdown < 0) {
                            RoadStage.updateStage();
                            mainCanvas.repaint();
                            try { Thread.sleep(40L); } catch (Exception e) {}
                        }
                        // Phases 4 and 2 skip the tally, and only phase 1 advances to the next
                        // stage.
                        if (RoadStage.phase != 4 && RoadStage.phase != 2) runScoreTally();
                        waitFrame();
                        if (RoadStage.phase == 1) cur++;
                        RoadStage.releaseStage(false);
                        System.gc();
                    } while (cur < 15 && !continued && RoadStage.phase != 4 && RoadStage.phase != 3);
                    RoadStage.releaseStage(true);
                    // Finishing all 15 stages shows the ending text, page 9.
                    if (!continued && cur == 15) {
                        MenuScreen closing;
                        MainCanvas.setScene(closing = new MenuScreen());
                        closing.enter(0);
                        runTransition(closing, 9, 1, true);
                        menu = null;
                    }
                    // Name entry is offered only when the score reaches the tenth table entry.
                    if (!continued && HugoPlayer.score > 0 && HugoPlayer.score >= GameData.highscoreScores[9]) {
                        runNameEntry();
                    }
                }
            }
        } while (true);
    }

    /**
     * Name entry on the letter grid; it returns only after '}' saves the name and the table has
     * been shown. Moves are taken only when the box is within a quarter cell of its target, so
     * holding a direction steps one cell at a time.
     */
    public final void runNameEntry() {
        lineHeight = MainCanvas.screenHeight / 8;
        MainCanvas mc = MainCanvas.getInstance();
        charSpacing = 10;
        lineSpacing = 14;
        gridX = (MainCanvas.screenWidth - charSpacing * 12) / 2;
        gridY = MainCanvas.screenHeight - lineSpacing * 4;
        typedName = "";
        blinkTick = 0;
        int gridCol = 0;
        int gridRow = 0;
        int targetX = gridX - 4;
        int targetY = gridY - 7;
        cursorX = targetX;
        cursorY = targetY;
        boolean captured = false;
        MainCanvas.screenState = 7;
        do {
            mc.repaintWithState(7);
            try {
                Thread.sleep(40L);
            } catch (Exception e) {
            }
            int lastCol = gridCol;
            int lastRow = gridRow;
            int lastX = targetX;
            int lastY = targetY;
            if (GameData.abs(cursorX - targetX) < charSpacing / 4) {
                if ((MainCanvas.keyMask & 4) != 0 && gridCol > 0) {
                    gridCol--;
                    targetX -= charSpacing;
                }
                if ((MainCanvas.keyMask & 0x20) != 0 && gridCol < 11) {
                    gridCol++;
                    targetX += charSpacing;
                }
            }
            if (GameData.abs(cursorY - targetY) < lineSpacing / 4) {
                if ((MainCanvas.keyMask & 2) != 0 && gridRow > 0) {
                    gridRow--;
                    targetY -= lineSpacing;
                }
                if ((MainCanvas.keyMask & 0x40) != 0 && gridRow < 3) {
                    gridRow++;
                    targetY += lineSpacing;
                }
            }
            char ch = keyboardRows[gridRow].charAt(gridCol);
            // Blocked '#' cells undo this frame's move, so the box never rests on them.
            if (ch == '#') {
                gridCol = lastCol;
                gridRow = lastRow;
                targetX = lastX;
                targetY = lastY;
            }
            // captured is true while the select key stays down, so a press adds or deletes only
            // one letter.
            if ((MainCanvas.keyMask & 0x100) != 0 || (MainCanvas.keyMask & 0x200) != 0) {
                if (ch == '}') {
                    waitFrame();
                    // An empty name is saved as strings[98].
                    if (typedName.equals("")) typedName = GameData.strings[98];
                    GameData.loadHighscores(false);
                    GameData.addHighscore(HugoPlayer.score, typedName);
                    GameData.saveHighscores();
                    MenuScreen screen;
                    MainCanvas.setScene(screen = new MenuScreen());
                    screen.enter(0);
                    showHighScores(screen);
                    return;
                }
                if (ch == '{') {
                    if (!captured && typedName.length() > 0) {
                        typedName = typedName.substring(0, typedName.length() - 1);
                    }
                } else if (!captured && typedName.length() < 8) {
                    typedName += keyboardRows[gridRow].substring(gridCol, gridCol + 1);
                }
                captured = true;
            } else {
                captured = false;
            }
            // The box moves halfway to the target each frame. A 1-pixel gap is snapped shut, since
            // halving would stop short: at 10 with target 11, (10 + 11) / 2 = 10 forever.
            cursorX = (cursorX + targetX) / 2;
            if (cursorX == targetX - 1 || cursorX == targetX + 1) cursorX = targetX;
            cursorY = (cursorY + targetY) / 2;
            if (cursorY == targetY - 1 || cursorY == targetY + 1) cursorY = targetY;
            blinkTick++;
        } while (true);
    }

    /**
     * Name-entry frame: a scrolling background, two centred headings, the typed name with a
     * blinking caret, the grid with each letter centred on its column, and the white selection
     * box.
     */
    public static void paintNameEntry(Graphics g) {
        g.setColor(9552131);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        RoadStage.drawBackground(g, blinkTick * 2);
        String h = GameData.strings[22];
        RoadStage.drawText(g, h, (MainCanvas.screenWidth - RoadStage.textWidth(h)) / 2, lineHeight / 2);
        String p = GameData.strings[23];
        RoadStage.drawText(g, p, (MainCanvas.screenWidth - RoadStage.textWidth(p)) / 2, lineHeight * 2);
        int nx = (MainCanvas.screenWidth - RoadStage.textWidth(typedName)) / 2;
        int ny = lineHeight * 3;
        RoadStage.drawText(g, typedName, nx, ny);
        // The caret is visible 4 frames out of 8 and is drawn as a 10 × 14 clipped window into the
        // font sheet right after the name; the clip is then reset to the full screen.
        if (blinkTick % 8 < 4) {
            int tx = nx + RoadStage.textWidth(typedName);
            g.setClip(tx, ny, 10, 14);
            RoadStage.textFont.drawFrame(g, tx, ny - (14 * 80), 1, false);
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        }
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 12; c++) {
                String ch = keyboardRows[r].substring(c, c + 1);
                RoadStage.drawText(g, ch, gridX + charSpacing * c - RoadStage.textWidth(ch) / 2, gridY + lineSpacing * r - 7);
            }
        }
        g.setColor(16777215);
        // The 12 × 16 box starts 2 pixels above and left of the cursor point, around one grid
        // cell.
        g.drawRect(cursorX - 2, cursorY - 2, 12, 16);
    }
}
