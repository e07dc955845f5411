/*
 * Runs one pseudo-3D road stage: startStage reads the stage's track, tile and event tables from
 * /stages.stg and loads the sprites for its world and mode, updateStage advances one frame, and
 * paint draws it. All state lives in static fields, with positions in fixed point where pos >> 10
 * is a track unit and 32 units make a segment. updateStage removes passed actors, spawns scheduled
 * events, runs the mode rules, updates and depth-sorts pooled actors and handles one collision. It
 * ends with updateTrack, which fills the per-row tables that drawRoad reads when paint renders the
 * road into an 80-row buffer. releaseStage drops the stage's references.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static and shared by the static methods; the instance methods paint and paintFrame
 * only read and advance that state, and the constructor clears MainCanvas.keyMask so keys pressed
 * earlier do not carry into the stage.
 */
public final class RoadStage implements Renderable {

    /**
     * Indexed by gameMode; loadStageData passes the entry, plus 2000 for short stages, to
     * ResourceLoader.beginLoad.
     */
    public static final int[] stageOffsets;
    /**
     * Each loading method stores a new ResourceLoader here at its start and sets it back to null
     * when done; the loads themselves go through static ResourceLoader methods.
     */
    public static ResourceLoader stageLoader;
    /**
     * True from loadCommonAssets until loadStageData clears it; while true, paintFrame draws the
     * plain colour ramp instead of the stage title screen.
     */
    public static boolean loadingCommon;
    /**
     * Byte offsets of each stage's record in /stages.stg, indexed by stage number for full stages
     * and by stage number plus 15 for short ones; short stage 2, for example, reads entry 17 and
     * skips 29499 bytes.
     */
    public static final int[] stageSkipOffsets;
    /**
     * Off-screen image, screen wide and 80 rows tall, that drawRoad fills each frame before paint
     * copies it to the bottom of the screen.
     */
    public static Image frameBuffer;
    public static Graphics bufferGraphics;
    public static byte stageNumber;
    /**
     * Read from the stage record; selects the colour entries, the backdrop and the world life
     * sprite, so it must stay in 0 to 2 to match the three-entry colour tables.
     */
    public static byte worldIndex;
    /**
     * Read from the stage record; the code handles modes 0, 1, 2 and 4, each with its own rules in
     * updateMode, its own HUD in paint and its own sprite set in startStage.
     */
    public static byte gameMode;
    /**
     * Per-mode timer: in mode 2 it is the remaining time shown on the HUD, while in modes 0 and 4
     * a nonzero value makes the HUD count blink.
     */
    public static byte modeTimer;
    /**
     * Mode 2 sub-counter: runs from 40 down to -1, and each wrap takes one off modeTimer, so one
     * tick of the timer lasts 42 updates.
     */
    public static byte blinkCounter;
    public static byte laps;
    public static byte lapsDone;
    public static byte savedModeTimer;
    public static boolean shortMode;
    /**
     * Stage flow: 0 while racing, 5 for the pre-start banner and 6 for the pause banner (both run
     * by handleMenuInput), 2 once the mode's goal or timer ends, 4 after confirming the second
     * banner entry, and 1 after pressing keys 1024 and 2048 together during a banner.
     */
    public static byte phase;
    /**
     * Start sequence: begins at 80 and is counted down by updateCountdown; updateMode runs only
     * once it is 0, and a negative value counts back up to 0 first.
     */
    public static short startCountdown;
    /**
     * Each of these colour tables has one entry per world and is indexed by worldIndex.
     */
    public static final int[] skyColors;
    public static final int[] groundColors;
    public static final int[] roadColorDark;
    public static final int[] roadColorLight;
    public static final int[] backgroundColors;
    /**
     * 32 road shades per world, one for each unit row within a segment, read at tileRow +
     * worldIndex * 32.
     */
    public static final int[] shadeColors;
    /**
     * Four colours per world for the nested rectangles of a jump pad, read from worldIndex * 4;
     * boostColors follows the same layout.
     */
    public static final int[] jumpPadColors;
    /**
     * Four widths per segment row (32 rows), drawn as nested rectangles from widest to narrowest;
     * a 0 ends the row early, so row 0 draws only the outer 32-wide rectangle.
     */
    public static final byte[] jumpPadPattern;
    public static final int[] boostColors;
    public static final byte[] boostPattern;
    private static SpriteSheet worldBackground;
    /**
     * Lateral camera shift: five sixths of HugoPlayer.posX, dividing by 6 before multiplying by 5.
     */
    public static int scrollOffset;
    public static int cameraOffset;
    /**
     * Player distance along the track in fixed point; playerPos >> 10 is the distance in units,
     * and that divided by 32 is the segment.
     */
    public static int playerPos;
    /**
     * Backdrop scroll from the curve ahead: four times roadWidthDelta, added to the backdrop x in
     * paint.
     */
    public static int skyScroll;
    public static int horizonY;
    /**
     * Topmost buffer row that received road data this frame; paint splits the screen at this row
     * between the road buffer and the backdrop.
     */
    public static int clipTop;
    /**
     * These per-row tables are indexed by buffer row, 0 at the top of the 80-row buffer;
     * updateTrack writes them and drawRoad reads them. Depth holds the sample index shifted left
     * by 10, offset the sample's distance ahead divided by 128, and width the spacing entry used
     * to scale the lateral shift.
     */
    public static int[] segmentDepths;
    public static int[] segmentOffsets;
    public static int[] segmentWidths;
    /**
     * Road edges in screen pixels per buffer row, written by drawRoad for rows whose surface class
     * is not 1; class-1 rows keep their previous value, which starts at 0 and screenWidth.
     */
    public static short[] segmentLeftX;
    public static short[] segmentRightX;
    /**
     * Left edge at the look-ahead point, subtracted in drawRoad so each row curves relative to
     * that point.
     */
    public static int baseLeft;
    /**
     * Change of the left edge over the 32 units past the look-ahead point, used in drawRoad to
     * bend rows by distance.
     */
    public static int roadWidthDelta;
    /**
     * Track height change per unit at the look-ahead point, averaged over 8 units; updateTrack
     * uses it to tilt the projection with the slope.
     */
    public static int curveSlope;
    /**
     * Reference height for projection: track height at the look-ahead point plus a third of
     * HugoPlayer.posY and cameraOffset.
     */
    public static int baseHeight;
    /**
     * Number of 32-unit segments in the track; positions past the end wrap back by one track
     * length in the lookup helpers.
     */
    public static short segmentCount;
    /**
     * Track length in fixed point, segmentCount * 32 << 10; 100 segments give 3276800.
     */
    public static int roadLength;
    /**
     * Smallest buffer row reached so far by updateTrack's near-to-far walk; a farther sample is
     * drawn only if it projects at or above this row, so hills hide what lies behind them.
     */
    public static int drawLimit;
    /**
     * Left edge at the start of each segment, accumulated from the stage deltas; leftEdgeStep
     * holds the change per unit inside the segment, and heightBase with heightStep follow the same
     * layout for height.
     */
    private static int[] leftEdgeBase;
    private static short[] leftEdgeStep;
    private static int[] heightBase;
    private static short[] heightStep;
    /**
     * Tile type of each segment, decoded from run-length pairs; indexes collisionTable and
     * surfaceTypes.
     */
    public static byte[] tileTypes;
    /**
     * Active actors, at most 32, kept sorted farthest first so the last entry is nearest the
     * player.
     */
    public static Actor[] sceneObjects;
    /**
     * Each pool holds 16 preallocated actors reused through their active flag; spawnObject takes
     * the first inactive entry and removeObject clears the flag again.
     */
    private static Miniwok[] miniwokPool;
    private static CreditsSprite[] creditsPool;
    private static ScorpionEnemy[] scorpionPool;
    private static Helicopter[] helicopterPool;
    private static Fence[] fencePool;
    public static BombSprite[] effectPool;
    private static DisarmPickup[] disarmPool;
    private static BackdropSprite[] backdropPool;
    /**
     * Number of live entries at the front of sceneObjects; entries from this index on are null.
     */
    public static int objectCount;
    private static int eventCount;
    /**
     * Index of the one event updateStage checks each frame, so events must be stored in distance
     * order; it wraps to 0 after the last.
     */
    private static int nextEventIndex;
    /**
     * Parallel arrays, one entry per event: spawn type, lateral x, y position and distance in
     * units.
     */
    private static byte[] eventTypes;
    private static byte[] eventLanes;
    private static byte[] eventPositions;
    private static short[] eventDistances;
    /**
     * Track offset and buffer row of each crest updateTrack found this frame; the first crestCount
     * entries are valid.
     */
    public static int[] crestPositions;
    public static byte[] crestRows;
    public static int crestCount;
    /**
     * Indexed by dropPatternIndex; each row gives the light sprite shown in each of the three
     * slots.
     */
    public static final byte[][] bombDropPatterns;
    /**
     * While true, updateMode calls dropBomb each frame, which counts bombCooldown down and then
     * sets off the bomb.
     */
    public static boolean bombDropping;
    /**
     * Frames left before the bomb goes off while bombDropping; drawBombDrops shows it divided by
     * 32.
     */
    public static short bombCooldown;
    public static short dropDelay;
    /**
     * dropPatternIndex picks the light order from bombDropPatterns, and dropStep is how many of
     * the three slots drawBombDrops shows as done.
     */
    public static byte dropPatternIndex;
    public static byte dropStep;
    /**
     * While positive, paint draws only BombSprite.drawFlash and skips the road and HUD.
     */
    public static byte overlayTimer;
    /**
     * Mode 1 score: counter climbs toward targetCounter by 5 per update, and the HUD shows
     * counter.
     */
    public static short targetCounter;
    public static short counter;
    /**
     * Credit-run state in mode 1: 0 idle, 1 armed by a type-1 event with negative y, 2 while
     * credits are spawning.
     */
    public static byte bonusState;
    /**
     * Segment indexes bounding the credit run; bonusStart also advances by 3 for each credit
     * spawned.
     */
    public static short bonusStart;
    public static short bonusEnd;
    /**
     * True when a value-8 actor was within collision range in the previous update; the mode 2
     * message for it shows only while this is false, so once per approach.
     */
    public static boolean gateOpen;
    /**
     * Scrolling message state: -1 none, 0 sliding in, 2 holding, 1 sliding out.
     */
    public static short messageState;
    public static short messageX;
    /**
     * Pixel offset while sliding and a frame count while holding.
     */
    public static short messageSpeed;
    public static short messageWidth;
    public static String messageText;
    /**
     * One-slot queue: a message shown while another is on screen replaces any earlier pending one
     * and appears after the current one slides out; empty means none.
     */
    public static String pendingMessage;
    public static SpriteSheet bigDigitFont;
    public static SpriteSheet textFont;
    public static SpriteSheet lifeSprite;
    public static SpriteSheet worldLifeSprite;
    public static SpriteSheet bombCountSprite;
    private static SpriteSheet[] lightSprites;
    private static SpriteSheet lightOkSprite;
    private static SpriteSheet speedometerSprite;
    private static SpriteSheet readySprite;
    private static SpriteSheet menuBarSprite;
    private static SpriteSheet menuButtonsSprite;
    /**
     * HUD anchor positions in pixels, set in startStage from the screen width.
     */
    public static short hudY;
    public static short hudX;
    private static short bombHudX;
    private static short messageY;
    private static short speedHudX;
    private static short speedHudY;
    public static short fuelHudX;
    public static short fuelHudY;
    private static short dropX;
    private static short dropY;
    /**
     * While positive, the life icon blinks, visible for 3 frames out of every 6.
     */
    public static short blinkTimer;
    /**
     * Animation phase from 0 to 511, advanced by 10 per menu update; drives the brightness of the
     * selected banner row.
     */
    public static short wavePhase;
    public static byte menuSelection;
    /**
     * Banner animation: 32 means closed and opening, each menu update moves it 4 toward 0 (fully
     * open), and a negative value means closing, which ends at -32 or lower.
     */
    public static byte transitionOffset;
    /**
     * Four lane codes per tile type, read at tileType * 4 + lane; 99 is a blocked lane drawn in
     * the road colour instead of the row shade, 5 and 4 add jump pad and boost marks, and other
     * values draw plain shaded lanes.
     */
    public static final byte[] collisionTable;
    /**
     * Nonzero classes accumulate runLength in drawRoad, which switches blocked lanes to the dark
     * road colour; class 1 also draws full-width bands, skips road-coloured spans and leaves the
     * edge tables unchanged.
     */
    public static final byte[] surfaceTypes;
    /**
     * Indexed by sample number, with 0 to 6 unused (-1); updateTrack divides segmentSpacing[i] by
     * i to get the sample's distance and divides by segmentDecay[i] to turn height into a buffer
     * row.
     */
    public static final int[] segmentSpacing;
    public static final int[] segmentDecay;
    /**
     * Glyph widths indexed by charIndex; each glyph advances one pixel less than its width.
     */
    public static final int[] glyphWidths;

    static {
        // Perspective tables indexed by screen row
        segmentSpacing = new int[]{-1, -1, -1, -1, -1, -1, -1, 185599, 94226, 69479, 57562, 50492, 45798, 42449, 39936, 37983,
                36419, 35137, 34071, 33169, 32394, 31722, 31134, 30614, 30151, 29738, 29367, 29031, 28723, 28444, 28189,
                27953, 27734, 27531, 27344, 27171, 27008, 26855, 26712, 26578, 26452, 26333, 26221, 26114, 26013, 25918,
                25826, 25740, 25658, 25580, 25503, 25432, 25364, 25297, 25235, 25175, 25117, 25061, 25007, 24956, 24907,
                24857, 24811, 24767, 24725, 24684, 24643, 24604, 24567, 24531, 24495, 24461, 24429, 24396, 24366, 24335,
                24305, 24276, 24249, 24222, 24194, 24169, 24145, 24121, 24097, 24074, 24051, 24029, 24007, 23987, 23966,
                23946, 23927, 23908, 23890, 23871, 23853, 23836, 23819, 23802, 23786, 23771, 23754, 23739, 23725, 23710,
                23695, 23681, 23667, 23654, 23640, 23627, 23614, 23603, 23589, 23577, 23565, 23553, 23543, 23531, 23519,
                23509, 23499, 23489, 23478, 23468, 23458, 23448, 23438, 23429, 23421, 23410, 23402, 23393, 23383, 23375,
                23366, 23358, 23351, 23342, 23334, 23327, 23319, 23310, 23303, 23297, 23290, 23283, 23274, 23266, 23259,
                23252, 23246, 23239, 23234, 23229, 23222, 23215, 23208, 23201
        };

        segmentDecay = new int[]{-1, -1, -1, -1, -1, -1, -1, 3266554, 1439088, 944150, 705810, 564404, 470530, 403550, 353298,
                314232, 282952, 257316, 235998, 217944, 202440, 189010, 177246, 166842, 157594, 149332, 141920, 135188,
                129034, 123458, 118358, 113632, 109246, 105200, 101460, 97992, 94728, 91668, 88812, 86126, 83610, 81230,
                78986, 76844, 74838, 72934, 71098, 69364, 67732, 66168, 64638, 63210, 61850, 60524, 59266, 58076, 56920,
                55798, 54710, 53690, 52704, 51718, 50800, 49916, 49066, 48250, 47434, 46652, 45904, 45190, 44476, 43796,
                43150, 42504, 41892, 41280, 40668, 40090, 39546, 39002, 38458, 37948, 37472, 36996, 36520, 36044, 35602,
                35160, 34718, 34310, 33902, 33494, 33120, 32746, 32372, 31998, 31624, 31284, 30944, 30604, 30298, 29992,
                29652, 29346, 29074, 28768, 28462, 28190, 27918, 27646, 27374, 27102, 26864, 26626, 26354, 26116, 25878,
                25640, 25436, 25198, 24960, 24756, 24552, 24348, 24144, 23940, 23736, 23532, 23328, 23158, 22988, 22784,
                22614, 22444, 22240, 22070, 21900, 21730, 21594, 21424, 21254, 21118, 20948, 20778, 20642, 20506, 20370,
                20234, 20064, 19894, 19758, 19622, 19486, 19350, 19248, 19146, 19010, 18874, 18738, 18602
        };

        stageOffsets = new int[]{16161, 10987, 10449, 0, 19941};
        stageSkipOffsets = new int[]{0, 1297, 2466, 4729, 7366, 8516, 10399, 12700, 14084, 15719, 17626, 19038, 20953, 23337, 25007, 27149, 28354, 29499, 30611};
        stageLoader = null;
        skyColors = new int[]{12182527, 146024, 11135999};
        groundColors = new int[]{13601907, 10655633, 11908653};
        roadColorDark = new int[]{7554861, 5326396, 7492664};
        roadColorLight = new int[]{10053445, 9471096, 10581340};
        backgroundColors = new int[]{12422244, 12103593, 12624762};
        shadeColors = new int[]{11892330, 11498591, 11498591, 11498591, 11498591, 11498591, 11498591, 11498591, 11498591,
                11498591, 11498591, 11498591, 11498591, 11498591, 11498591, 11498591, 11892330, 12220527, 12220527,
                12220527, 12220527, 12220527, 12220527, 12220527, 12220527, 12220527, 12220527, 12220527, 12220527,
                12220527, 12220527, 12220527, 8028034, 7567227, 7567227, 7567227, 7567227, 7567227, 7567227, 7567227,
                7567227, 7567227, 7567227, 7567227, 7567227, 7567227, 7567227, 7567227, 8028034, 8291206, 8291206,
                8291206, 8291206, 8291206, 8291206, 8291206, 8291206, 8291206, 8291206, 8291206, 8291206, 8291206,
                8291206, 8291206, 8429744, 7837098, 7837098, 7837098, 7837098, 7837098, 7837098, 7837098, 7837098,
                7837098, 7837098, 7837098, 7837098, 7837098, 7837098, 7837098, 8429744, 8693685, 8693685, 8693685,
                8693685, 8693685, 8693685, 8693685, 8693685, 8693685, 8693685, 8693685, 8693685, 8693685, 8693685,
                8693685};
        jumpPadColors = new int[]{14067584, 15255204, 16571709, 15221283, 14270106, 15258550, 16638017, 15288612, 14270106, 15390393, 16638017, 15287844};
        jumpPadPattern = new byte[]{
                32, 0, 0, 0, 32, 30, 0, 0, 32, 30, 0, 0, 32, 30, 10, 0,
                32, 30, 12, 7, 32, 30, 16, 12, 32, 30, 18, 14, 32, 30, 19, 16,
                32, 30, 21, 17, 32, 30, 22, 19, 32, 30, 23, 21, 32, 30, 23, 21,
                32, 30, 25, 22, 32, 30, 25, 23, 32, 30, 25, 23, 32, 30, 25, 23,
                32, 30, 25, 23, 32, 30, 25, 23, 32, 30, 25, 23, 32, 30, 25, 22,
                32, 30, 23, 21, 32, 30, 23, 21, 32, 30, 22, 19, 32, 30, 21, 17,
                32, 30, 19, 16, 32, 30, 18, 14, 32, 30, 16, 12, 32, 30, 12, 7,
                32, 30, 10, 0, 32, 30, 0, 0, 32, 30, 0, 0, 32, 0, 0, 0
        };
        boostColors = new int[]{14265477, 15188894, 14978914, 16772714, 14204314, 15192757, 15375478, 16772714, 14204314, 15192757, 15375478, 16772714};
        boostPattern = new byte[]{
                32, 0, 0, 0, 32, 30, 0, 0, 32, 30, 25, 0, 32, 30, 25, 23,
                32, 30, 23, 21, 32, 30, 21, 19, 32, 30, 19, 17, 32, 30, 17, 15,
                32, 30, 15, 13, 32, 30, 13, 11, 32, 30, 11, 9, 32, 30, 9, 7,
                32, 30, 7, 5, 32, 30, 5, 3, 32, 30, 3, 1, 32, 30, 1, 0,
                32, 30, 25, 0, 32, 30, 25, 23, 32, 30, 23, 21, 32, 30, 21, 19,
                32, 30, 19, 17, 32, 30, 17, 15, 32, 30, 15, 13, 32, 30, 13, 11,
                32, 30, 11, 9, 32, 30, 9, 7, 32, 30, 7, 5, 32, 30, 5, 3,
                32, 30, 3, 1, 32, 30, 1, 0, 32, 30, 0, 0, 32, 0, 0, 0
        };

        // Order of the three coloured lights for each pattern
        bombDropPatterns = new byte[][]{
                {0, 1, 2},
                {0, 2, 1},
                {1, 0, 2},
                {1, 2, 0},
                {2, 0, 1},
                {2, 1, 0},
        };

        bombDropping = false;
        bombCooldown = 0;

        // Lane layout per tile type: [tileType * 4 + lane]; 99 marks a blocked lane
        collisionTable = new byte[]{
                0, 1, 2, 3, 99, 1, 2, 3, 0, 99, 2, 3, 0, 1, 99, 3,
                0, 1, 2, 99, 6, 99, 99, 99, 99, 6, 99, 99, 99, 99, 6, 99,
                99, 99, 99, 6, 99, 99, 99, 99, 99, 1, 2, 99, 99, 0, 3, 99,
                4, 1, 2, 3, 0, 4, 2, 3, 0, 1, 4, 3, 0, 1, 2, 4,
                0, 4, 4, 3, 5, 1, 2, 3, 0, 5, 2, 3, 0, 1, 5, 3,
                0, 1, 2, 5, 0, 99, 99, 3, 0, 4, 4, 3, 0, 99, 99, 3,
                4, 99, 99, 99, 99, 4, 99, 99, 99, 99, 4, 99, 99, 99, 99, 4,
                5, 99, 99, 99, 99, 5, 99, 99, 99, 99, 5, 99, 99, 99, 99, 5,
                99, 5, 2, 99, 99, 1, 99, 3, 0, 99, 2, 99, 0, 99, 2, 4,
                4, 1, 99, 3, 6, 99, 99, 6, 0, 1, 2, 3, 0, 4, 4, 3
        };

        // Surface class per tile type
        surfaceTypes = new byte[]{0, 2, 2, 2, 2, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                2, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 1, 1, 1
        };

        // Glyph advance widths, indexed by font frame
        glyphWidths = new int[]{7, 7, 7, 7, 7, 7, 7, 7, 7, 4,
                7, 7, 7, 10, 7, 7, 7, 7, 7, 7,
                8, 7, 7, 10, 7, 7, 7, 7, 7, 7,
                7, 7, 7, 7, 7, 7, 7, 4, 4, 7,
                4, 10, 7, 4, 4, 8, 7, 4, 7, 7,
                7, 7, 7, 7, 7, 7, 7, 7, 7, 7,
                7, 7, 7, 7, 7, 7, 7, 7, 7, 7,
                7, 7, 5, 7, 7, 7, 7, 7, 7, 7,
                7, 10, 10, 10
        };
    }

    public RoadStage() {
        MainCanvas.keyMask = 0;
    }

    /**
     * Loads the two fonts used by drawText, drawSmallNumber and drawBigNumber; a failed load is
     * ignored and leaves the field as it was.
     */
    public static void loadFonts() {
        stageLoader = new ResourceLoader();
        try {
            bigDigitFont = ResourceLoader.loadSpriteSheet("/big_digits.s2");
            textFont = ResourceLoader.loadSpriteSheet("/font.s2");
        } catch (IOException ex) {
        }
        stageLoader = null;
    }

    /**
     * Loads assets shared by every stage: the life and start-light sprites and Fence resources.
     * loadingCommon stays true until loadStageData runs, so paintFrame shows the plain loading
     * ramp meanwhile.
     */
    public static void loadCommonAssets() {
        loadingCommon = true;
        stageLoader = new ResourceLoader();
        ResourceLoader.beginLoad(7079);
        try {
            lifeSprite = ResourceLoader.loadSpriteSheet("/life.s2");
            readySprite = ResourceLoader.loadSpriteSheet("/get_ready_light.s2");
        } catch (IOException ex) {
        }
        Fence.loadResources();
        stageLoader = null;
    }

    public static void initPlayer() {
        HugoPlayer.newGame();
    }

    /**
     * Sets up a stage: reads its record, loads sprites for its world and mode, allocates actor
     * pools and row tables, and resets HUD positions, timers and message state. worldIndex and
     * gameMode are reset first and then overwritten by loadStageData, so the sprite choices that
     * follow depend on the record.
     */
    public static void startStage(int stageIndex, boolean isShort) {
        stageNumber = (byte) stageIndex;
        shortMode = isShort;
        laps = -1;
        gameMode = -1;
        worldIndex = 0;
        HugoPlayer.levelGoal = -1;
        menuSelection = 0;
        wavePhase = 0;
        stageLoader = new ResourceLoader();
        try {
            loadStageData(stageIndex, isShort);
        } catch (IOException ex) {
        }
        MainCanvas.getInstance();
        try {
            // The menu bar sprites are loaded only for short stages, and drawHud draws with them,
            // so drawHud needs a stage started with isShort.
            menuBarSprite = isShort ? ResourceLoader.loadSpriteSheet("/menu_black.s2") : null;
            menuButtonsSprite = isShort ? ResourceLoader.loadSpriteSheet("/menu_buttons.s2") : null;
            // The bomb count and the three light sprites are only for mode 0; the speedometer
            // sheet serves as mode 2's speed gauge and mode 4's fuel gauge.
            bombCountSprite = (gameMode == 0) ? ResourceLoader.loadSpriteSheet("/bomb_count.s2") : null;
            lightSprites = new SpriteSheet[3];
            lightSprites[0] = (gameMode == 0) ? ResourceLoader.loadSpriteSheet("/light_red.s2") : null;
            lightSprites[1] = (gameMode == 0) ? ResourceLoader.loadSpriteSheet("/light_green.s2") : null;
            lightSprites[2] = (gameMode == 0) ? ResourceLoader.loadSpriteSheet("/light_blue.s2") : null;
            lightOkSprite = (gameMode == 0) ? ResourceLoader.loadSpriteSheet("/light_ok.s2") : null;
            speedometerSprite = (gameMode == 2) ? ResourceLoader.loadSpriteSheet("/speedometer_a.s2") : (gameMode == 4) ? ResourceLoader.loadSpriteSheet("/speedometer_b.s2") : null;
            String path;
            // The backdrop and the world-tinted life sprite come from the world read in the
            // record.
            switch (worldIndex) {
                case 0:
                    worldBackground = ResourceLoader.loadSpriteSheet("/desert.s2");
                    path = "/life_desert.s2";
                    worldLifeSprite = ResourceLoader.loadSpriteSheet(path);
                    break;
                case 1:
                    worldBackground = ResourceLoader.loadSpriteSheet("/space.s2");
                    path = "/life_space.s2";
                    worldLifeSprite = ResourceLoader.loadSpriteSheet(path);
                    break;
                case 2:
                    worldBackground = ResourceLoader.loadSpriteSheet("/city.s2");
                    path = "/life_city.s2";
                    worldLifeSprite = ResourceLoader.loadSpriteSheet(path);
                    break;
                default:
                    break;
            }
        } catch (IOException ignored) {
        }
        // Actor sprite sets per mode; modes 2 and 3 load none here.
        switch (gameMode) {
            case 0:
                BombSprite.loadResources();
                DisarmPickup.loadResources();
                break;
            case 1:
                CreditsSprite.loadResources();
                break;
            case 2:
            default:
                break;
            case 4:
                BombSprite.loadResources();
                Miniwok.loadResources();
                ScorpionEnemy.loadResources();
                Helicopter.loadSprites();
                break;
        }
        objectCount = 0;
        // The arrays are created and every pool filled with fresh actors whatever the mode, so
        // spawnObject can take any type.
        sceneObjects = new Actor[32];
        miniwokPool = new Miniwok[16];
        creditsPool = new CreditsSprite[16];
        scorpionPool = new ScorpionEnemy[16];
        helicopterPool = new Helicopter[16];
        fencePool = new Fence[16];
        effectPool = new BombSprite[16];
        disarmPool = new DisarmPickup[16];
        backdropPool = new BackdropSprite[1];
        for (int i = 0; i < 32; i++) {
            sceneObjects[i] = null;
        }
        for (int i = 0; i < 16; i++) {
            miniwokPool[i] = new Miniwok();
            creditsPool[i] = new CreditsSprite();
            scorpionPool[i] = new ScorpionEnemy();
            helicopterPool[i] = new Helicopter();
            fencePool[i] = new Fence();
            effectPool[i] = new BombSprite();
            disarmPool[i] = new DisarmPickup();
        }
        backdropPool[0] = new BackdropSprite();
        crestPositions = new int[32];
        crestRows = new byte[32];
        segmentDepths = new int[100];
        segmentOffsets = new int[100];
        segmentWidths = new int[100];
        segmentLeftX = new short[100];
        segmentRightX = new short[100];
        // Edges start as the full screen width until drawRoad computes them.
        for (int i = 0; i < 100; i++) {
            segmentLeftX[i] = 0;
            segmentRightX[i] = (short) MainCanvas.screenWidth;
        }
        // Camera values are taken from the player before HugoPlayer.reset; updateStage recomputes
        // them each frame.
        scrollOffset = (HugoPlayer.posX / 6) * 5;
        cameraOffset = 0;
        playerPos = HugoPlayer.distance;
        HugoPlayer.reset();
        hudY = 2;
        hudX = hudY;
        // bombHudX leaves 33 pixels plus the margin at the right edge, 141 on a 176-pixel screen;
        // speedHudX centres a 32-pixel gauge, 72 on that screen.
        bombHudX = (short) (((MainCanvas.screenWidth - 33) - hudY));
        messageY = 15;
        speedHudX = (short) ((MainCanvas.screenWidth - 32) / 2);
        speedHudY = 15;
        fuelHudX = speedHudX;
        fuelHudY = 8;
        // On a 176-pixel screen dropX is 88 - 27 = 61; drawBombDrops places three slots 19 pixels
        // apart from here.
        dropX = (short) ((MainCanvas.screenWidth / 2) - 27);
        dropY = 15;
        phase = 0;
        lapsDone = 0;
        bombDropping = false;
        dropDelay = 0;
        overlayTimer = 0;
        // startCountdown at 80 makes the first updateCountdown call open the pre-start banner.
        blinkCounter = 40;
        startCountdown = 80;
        blinkTimer = 0;
        targetCounter = 0;
        counter = 0;
        bonusState = 0;
        messageState = -1;
        roadWidthDelta = 0;
        curveSlope = -128;
        baseHeight = 0;
        baseLeft = 0;
        skyScroll = 0;
        horizonY = 0;
        clipTop = 100;
        // The road is drawn into this 80-row buffer. paint places it at the bottom of the screen.
        frameBuffer = Image.createImage(MainCanvas.screenWidth, 80);
        bufferGraphics = frameBuffer.getGraphics();
        stageLoader = null;
    }

    /**
     * Drops the stage's references so they can be collected. It writes into lightSprites, which
     * only startStage creates, so it must follow a startStage call. Every actor type's resources
     * are released whatever the mode.
     */
    public static void releaseStage(boolean releaseCommon) {
        sceneObjects = null;
        miniwokPool = null;
        creditsPool = null;
        scorpionPool = null;
        helicopterPool = null;
        fencePool = null;
        effectPool = null;
        disarmPool = null;
        backdropPool = null;
        crestPositions = null;
        crestRows = null;
        segmentDepths = null;
        segmentOffsets = null;
        segmentWidths = null;
        segmentLeftX = null;
        segmentRightX = null;
        worldBackground = null;
        worldLifeSprite = null;
        bombCountSprite = null;
        lightSprites[0] = null;
        lightSprites[1] = null;
        lightSprites[2] = null;
        lightOkSprite = null;
        speedometerSprite = null;
        menuBarSprite = null;
        menuButtonsSprite = null;
        // The flag also frees the sprites and Fence resources that loadCommonAssets loaded.
        if (releaseCommon) {
            lifeSprite = null;
            readySprite = null;
        }
        HugoPlayer.releaseSprites();
        Miniwok.unloadResources();
        ScorpionEnemy.unloadResources();
        Helicopter.unloadSprites();
        DisarmPickup.unloadResources();
        CreditsSprite.unloadResources();
        BombSprite.unloadResources();
        if (releaseCommon) {
            Fence.unloadResources();
        }
    }

    /**
     * Reads a stage record in this order: segment count (int), world, mode, one mode parameter
     * byte, laps, run-length tile pairs, segmentCount - 1 left-edge deltas and as many height
     * deltas (shorts), the event count, then the event columns.
     */
    private static void loadStageData(int stageIndex, boolean isShort) throws IOException {
        modeTimer = 0;
        String path = "/stages.stg";
        int offsetIndex = !isShort ? stageIndex : stageIndex + 15;
        InputStream stream = null;
        try {
            // The String only supplies a Class for getResourceAsStream; the skip moves the stream
            // to this stage's record.
            stream = path.getClass().getResourceAsStream("/stages.stg");
            stream.skip(stageSkipOffsets[offsetIndex]);
        } catch (Exception ignored) {
        }
        segmentCount = (short) ResourceLoader.readInt(stream);
        roadLength = (segmentCount * 32) << 10;
        worldIndex = (byte) ResourceLoader.readByte(stream);
        gameMode = (byte) ResourceLoader.readByte(stream);
        // The byte after the mode is the level goal in modes 0 and 4, the starting timer in mode
        // 2, and is read and discarded otherwise.
        switch (gameMode) {
            case 0:
            case 4:
                HugoPlayer.levelGoal = (byte) ResourceLoader.readByte(stream);
                break;
            case 2:
                modeTimer = (byte) ResourceLoader.readByte(stream);
                savedModeTimer = modeTimer;
                break;
            default:
                ResourceLoader.readByte(stream);
                break;
        }
        laps = (byte) ResourceLoader.readByte(stream);
        loadingCommon = false;
        ResourceLoader.beginLoad(stageOffsets[gameMode] + (isShort ? 2000 : 0));
        tileTypes = new byte[segmentCount];
        leftEdgeBase = new int[segmentCount];
        leftEdgeStep = new short[segmentCount];
        heightBase = new int[segmentCount];
        heightStep = new short[segmentCount];
        int i = 0;
        // Tile types come as (type, run length) byte pairs whose runs must add up to exactly
        // segmentCount, because a run is written in full even past the end; pairs (3, 10) and (0,
        // 90) fill 100 segments.
        while (i < segmentCount) {
            short tileType = (short) ResourceLoader.readByte(stream);
            for (int tileRun = ResourceLoader.readByte(stream); tileRun-- > 0; i++) {
                tileTypes[i] = (byte) tileType;
            }
        }
        leftEdgeBase[0] = 0;
        heightBase[0] = 0;
        // Full-stage deltas are multiplied by 4 (shift 2); short-stage deltas are used as stored.
        int shift = isShort ? 0 : 2;
        for (i = 1; i < segmentCount; i++) {
            leftEdgeBase[i] = leftEdgeBase[i - 1] + ((short) ResourceLoader.readShort(stream) << shift);
        }
        // The last segment's base is replaced by half of the one before it, overriding the value
        // just read; the height table gets the same treatment below.
        leftEdgeBase[segmentCount - 1] = leftEdgeBase[segmentCount - 2] / 2;
        for (i = 1; i < segmentCount; i++) {
            heightBase[i] = heightBase[i - 1] + ((short) ResourceLoader.readShort(stream) << shift);
        }
        heightBase[segmentCount - 1] = heightBase[segmentCount - 2] / 2;
        // The per-unit step is the difference to the next base over the 32 units of a segment, and
        // the last segment keeps a step of 0; bases 400 and 720 give a step of 10, so getLeftEdge
        // at unit 5 of that segment returns 450.
        for (i = 0; i < segmentCount - 1; i++) {
            leftEdgeStep[i] = (short) ((leftEdgeBase[i + 1] - leftEdgeBase[i]) / 32);
            heightStep[i] = (short) ((heightBase[i + 1] - heightBase[i]) / 32);
        }
        // Event fields are stored column by column: all types, then all lanes, then all y
        // positions, then all distances, which are read as ints and kept as shorts.
        eventCount = ResourceLoader.readByte(stream);
        nextEventIndex = 0;
        eventTypes = new byte[eventCount];
        eventLanes = new byte[eventCount];
        eventPositions = new byte[eventCount];
        eventDistances = new short[eventCount];
        for (i = 0; i < eventCount; i++) {
            eventTypes[i] = (byte) ResourceLoader.readByte(stream);
        }
        for (i = 0; i < eventCount; i++) {
            eventLanes[i] = (byte) ResourceLoader.readByte(stream);
        }
        for (i = 0; i < eventCount; i++) {
            eventPositions[i] = (byte) ResourceLoader.readByte(stream);
        }
        for (i = 0; i < eventCount; i++) {
            eventDistances[i] = (short) ResourceLoader.readInt(stream);
        }
        stream.close();
    }

    /**
     * Takes the first inactive actor from the pool for the type, appends it to sceneObjects and
     * calls its spawn with the fixed-point position. The caller must leave room: objectCount below
     * 32 and a free entry in the chosen pool. Type 1 with negative y arms a credit run instead of
     * spawning and returns -1.
     */
    public static int spawnObject(int type, int x, int y, int z) {
        int index;
        index = 0;
        switch (type) {
            case 0:
                while (miniwokPool[index].active) {
                    index++;
                }
                sceneObjects[objectCount] = miniwokPool[index];
                break;
            case 1:
                // Example: z = 327680 (320 units) gives bonusStart 10, and y = -2048 adds (2048 *
                // 10) >> 10 = 20 segments, so bonusEnd is 30.
                if (y < 0) {
                    bonusState = 1;
                    bonusStart = (short) ((z / 32) >> 10);
                    bonusEnd = (short) (bonusStart + (((-y) * 10) >> 10));
                    return -1;
                } else {
                    while (creditsPool[index].active) {
                        index++;
                    }
                    sceneObjects[objectCount] = creditsPool[index];
                }
                break;
            case 2:
                while (scorpionPool[index].active) {
                    index++;
                }
                sceneObjects[objectCount] = scorpionPool[index];
                break;
            case 3:
                while (helicopterPool[index].active) {
                    index++;
                }
                sceneObjects[objectCount] = helicopterPool[index];
                break;
            case 4:
                while (fencePool[index].active) {
                    index++;
                }
                sceneObjects[objectCount] = fencePool[index];
                break;
            // Types 5 and 7 share effectPool and differ only in the phase set before spawn.
            case 5:
                while (effectPool[index].active) {
                    index++;
                }
                sceneObjects[objectCount] = effectPool[index];
                effectPool[index].phase = 0;
                break;
            case 6:
                while (disarmPool[index].active) {
                    index++;
                }
                sceneObjects[objectCount] = disarmPool[index];
                break;
            case 7:
                while (effectPool[index].active) {
                    index++;
                }
                sceneObjects[objectCount] = effectPool[index];
                effectPool[index].phase = 1;
                break;
            case 8:
                // Type 8 always uses the single entry in backdropPool, and the method returns 0
                // for it.
                sceneObjects[objectCount] = backdropPool[0];
                break;
        }
        // The new actor goes to the nearest end of the list, and updateStage's sort moves it to
        // its depth place.
        sceneObjects[objectCount].spawn(x, y, z);
        objectCount++;
        // Returns the index in the pool, not in sceneObjects. updateMode uses it to reach
        // creditsPool directly.
        return index;
    }

    /**
     * Frees the actor at a sceneObjects index back to its pool and shifts the later entries down
     * one place, keeping the farthest-first order; the index is a scene index, not a pool index.
     */
    public static void removeObject(int index) {
        sceneObjects[index].active = false;
        for (int i = index + 1; i < objectCount; i++) {
            sceneObjects[i - 1] = sceneObjects[i];
        }
        sceneObjects[objectCount - 1] = null;
        objectCount--;
    }

    /**
     * Per-frame mode rules, run by updateStage only after the start countdown reaches 0.
     */
    private static void updateMode() {
        if (blinkTimer > 0) {
            blinkTimer--;
        }
        switch (gameMode) {
            case 0:
                if (bombDropping) {
                    dropBomb();
                }
                if (modeTimer > 0) {
                    modeTimer--;
                }
                // dropDelay spaces out disarm pickups: while it is positive nothing spawns.
                if (dropDelay > 0) {
                    dropDelay--;
                    return;
                }
                // Picks a lateral position in steps of 23 units offset by -58, a height of 0 or 36
                // units, and a depth 1024 units (32 segments) ahead; a random value of 2 gives x =
                // 46 - 58 = -12 units.
                int laneX = (GameData.randomInt(6) * 23) - 58;
                laneX <<= 10;
                int laneY = GameData.randomInt(2) * 36;
                laneY <<= 10;
                int spawnDepth = playerPos + 1048576;
                // A blocked lane sets dropDelay to 1, so the next call only counts it down and the
                // spawn is tried again on the call after that.
                if (isBlockedAt(laneX, spawnDepth)) {
                    dropDelay = 1;
                    return;
                }
                // Type 6 takes an actor from disarmPool.
                spawnObject(6, laneX, laneY, spawnDepth);
                dropDelay = (short) (30 + GameData.randomInt(50));
                return;
            case 1:
                if (counter < targetCounter) {
                    counter += 5;
                    if (counter > targetCounter) {
                        counter = targetCounter;
                    }
                }
                if (modeTimer > 0) {
                    modeTimer--;
                    // Any value that reaches a multiple of 32 snaps to 0, so a start of 40 reaches
                    // 0 on the 8th update.
                    if (modeTimer % 32 == 0) {
                        modeTimer = 0;
                    }
                }
                // While the player is within 14 segments of bonusStart, one credit spawns every
                // frame, 3 segments further on each time. The run ends once the player passes
                // bonusEnd.
                if (bonusState == 0 || HugoPlayer.trackIndex + 14 <= bonusStart) {
                    return;
                }
                if (bonusState == 1) {
                    bonusState = 2;
                }
                bonusStart += 3;
                if (HugoPlayer.trackIndex + 14 > bonusEnd) {
                    bonusState = 0;
                }
                // The credit's x is a product of a cosine and a sine of bonusStart scaled by 74,
                // so successive credits land at varying lateral positions, 60 units high at the
                // start of segment bonusStart.
                int index = spawnObject(1, GameData.mulFixed(GameData.cos(bonusStart * 180), GameData.sin(bonusStart * 135)) * 74, 61440, bonusStart * 32 << 10);
                // spawnObject returns the pool index, so the flag is set on the credit just
                // spawned.
                creditsPool[index].falling = true;
                return;
            case 2:
                if (blinkCounter < 0) {
                    blinkCounter = 40;
                    modeTimer--;
                    // Running out of time in phase 0 ends the stage with message 60, the same
                    // message updateStage shows when the mode 4 goal is met.
                    if (modeTimer <= 0 && phase == 0) {
                        phase = 2;
                        showMessage(GameData.strings[60]);
                        return;
                    }
                    return;
                }
                blinkCounter--;
                return;
            case 3:
            default:
                return;
            case 4:
                // In mode 4 modeTimer only counts down; updateStage sets it to 30 whenever it
                // removes a live actor, which blinks the HUD count.
                if (modeTimer > 0) {
                    modeTimer--;
                    return;
                }
                return;
        }
    }

    /**
     * One stage frame, in an order the later steps depend on: camera values from the player,
     * passed actors removed, at most one event spawned, countdown or mode rules, actor updates and
     * re-sort, one collision, then the message, the player and finally updateTrack, whose row
     * tables paint uses.
     */
    public static void updateStage() {
        switch (phase) {
            case 0:
                // Key 1024 opens the pause banner, which starts closed at 32 and opens over 8
                // updates.
                if ((MainCanvas.keyMask & 1024) != 0 && phase == 0) {
                    phase = 6;
                    transitionOffset = 32;
                }
                break;
            // With a banner up nothing else advances: no actors, player or track.
            case 5:
            case 6:
                handleMenuInput();
                return;
            default:
                break;
        }
        // While landingTimer is positive the stage is frozen; paint's drawFadeIn advances it.
        if (HugoPlayer.landingTimer > 0) {
            return;
        }
        scrollOffset = (HugoPlayer.posX / 6) * 5;
        cameraOffset = 0;
        playerPos = HugoPlayer.distance;
        int playerTicks = playerPos >> 10;
        // Walks from the nearest actor and removes each one at most 10 units ahead, including any
        // behind; the walk stops at the first farther actor, relying on the sort. In mode 4 each
        // live actor removed here takes one off levelGoal, and reaching 0 in phase 0 ends the
        // stage.
        for (int i = objectCount - 1; i >= 0 && sceneObjects[i].depth <= playerPos + 10240; i--) {
            if (gameMode == 4 && sceneObjects[i].alive) {
                HugoPlayer.levelGoal--;
                modeTimer = 30;
                if (HugoPlayer.levelGoal <= 0 && phase == 0) {
                    phase = 2;
                    showMessage(GameData.strings[60]);
                }
            }
            removeObject(i);
        }
        // Only the next event is checked: it spawns once its distance lies strictly between the
        // player's unit distance and 1024 units further; with the player at unit 500, an event at
        // 1200 spawns now and one at 1600 waits.
        if (eventDistances[nextEventIndex] > playerTicks && eventDistances[nextEventIndex] < playerTicks + 1024) {
            spawnObject(eventTypes[nextEventIndex], eventLanes[nextEventIndex] << 10, eventPositions[nextEventIndex] << 10, eventDistances[nextEventIndex] << 10);
            nextEventIndex++;
            if (nextEventIndex >= eventCount) {
                nextEventIndex = 0;
            }
        }
        if (startCountdown == 0) {
            updateMode();
        } else if (startCountdown > 0) {
            updateCountdown();
        } else {
            startCountdown++;
        }
        for (int i = 0; i < objectCount; i++) {
            sceneObjects[i].update();
        }
        // This sort walks toward the front and steps back one place after each swap, restoring
        // farthest-first order after the updates have moved depths. paint draws in this order, so
        // nearer objects paint over farther ones.
        int j = objectCount - 1;
        while (j > 0) {
            if (sceneObjects[j].depth > sceneObjects[j - 1].depth) {
                Actor swap = sceneObjects[j];
                sceneObjects[j] = sceneObjects[j - 1];
                sceneObjects[j - 1] = swap;
                if (j < objectCount - 1) {
                    j++;
                }
            } else {
                j--;
            }
        }
        // gateSeen collects whether any value-8 actor is in range this frame and becomes gateOpen
        // at the end.
        boolean gateSeen = false;
        int playerShadowX = HugoPlayer.shadowX;
        int playerShadowY = HugoPlayer.shadowY;
        int playerDistance = HugoPlayer.distance;
        int i = objectCount - 1;
        // Only the first object hit in a frame is handled
        while (i >= 0 && sceneObjects[i].depth < playerPos + 40960) {
            int hit = i;
            i--;
            switch (sceneObjects[hit].health) {
                case 4:
                    // A value-4 actor, a Fence, hits only when wired and the player's shadow is at
                    // most 5 units high.
                    if (!((Fence) sceneObjects[hit]).wired || playerShadowY > 5120) {
                        continue;
                    }
                    break;
                case 8:
                    // Value 8 never hits and is never removed here; it only marks the gate as seen
                    // and, in mode 2 when it was not seen last frame, shows a random player
                    // message.
                    gateSeen = true;
                    if (gateOpen || gameMode != 2) {
                        continue;
                    }
                    HugoPlayer.showRandomMessage();
                    continue;
                default:
                    // Default test: shadow x within baseHeight of the actor's worldX (10240 with
                    // baseHeight 5120 hits from 5120 to 15360), shadow y from 16 units below to 3
                    // units above the actor's altitude, and the actor at most 4 units behind the
                    // player.
                    int objX = sceneObjects[hit].worldX;
                    int halfWidth = sceneObjects[hit].baseHeight;
                    if (playerShadowX < objX - halfWidth || playerShadowX > objX + halfWidth) {
                        continue;
                    }
                    int objAltitude = sceneObjects[hit].altitude;
                    if (playerShadowY < objAltitude - 16384 || playerShadowY > objAltitude + 3072 || playerDistance - 4096 > sceneObjects[hit].depth) {
                        continue;
                    }
                    break;
            }
            // triggerAction gets the scene index before removeObject shifts the array.
            HugoPlayer.triggerAction(sceneObjects[hit].health, hit);
            removeObject(hit);
            break;
        }
        gateOpen = gateSeen;
        if (messageState != -1) {
            updateMessage();
        }
        // The player updates after collisions, and updateTrack runs last so the row tables use
        // this frame's playerPos and the updated posY.
        HugoPlayer.update();
        updateTrack();
    }

    /**
     * Counts bombCooldown down; at 0 it forces out any current message, shows message 62, sets off
     * a bomb 48 units ahead at the player's shadow position, marks the player hit and reports
     * action 0 with -1 in place of a scene index.
     */
    private static void dropBomb() {
        if (bombCooldown > 0) {
            bombCooldown--;
            return;
        }
        messageState = -1;
        showMessage(GameData.strings[62]);
        BombSprite.triggerBomb(HugoPlayer.shadowX, HugoPlayer.shadowY, HugoPlayer.distance + 49152, true, true);
        bombDropping = false;
        bombCooldown = 0;
        HugoPlayer.isHit = true;
        HugoPlayer.triggerAction(0, -1);
    }

    /**
     * Starting a message resets pendingMessage to empty, which updateMessage relies on when it
     * compares it.
     */
    public static void showMessage(String message) {
        if (messageState != -1) {
            pendingMessage = message;
        } else {
            messageState = 0;
            messageSpeed = (short) MainCanvas.screenWidth;
            messageWidth = (short) textWidth(message);
            messageText = message;
            pendingMessage = "";
        }
    }

    /**
     * Maps a fixed-point lateral x to one of four lanes, clamped to 0 to 3, and the distance to
     * its segment, wrapping once past the end, then reports whether collisionTable holds 99 there;
     * x = 0 gives lane 2.
     */
    private static boolean isBlockedAt(int x, int pos) {
        int lane = ((GameData.mulFixed(x, 1400) * 4) / 128 >> 10) + 2;
        int segment = pos >> 10;
        int segmentIdx;
        if ((segmentIdx = (segment) / 32) >= segmentCount) {
            segmentIdx -= segmentCount;
        }
        if (lane < 0) {
            lane = 0;
        }
        if (lane > 3) {
            lane = 3;
        }
        byte tile = tileTypes[segmentIdx];
        if (collisionTable[tile * 4 + lane] == 99) {
            return true;
        }
        return false;
    }

    /**
     * Draws one frame: the fade-in or bomb flash replace everything; otherwise the road buffer,
     * the backdrop above it, actor shadows, each actor's renderExtra, the mode HUD, the player,
     * the message, the start lights and the banner, in that order so later layers cover earlier
     * ones.
     */
    public final void paint(Graphics graphics) {
        if (HugoPlayer.landingTimer > 0) {
            drawFadeIn(graphics);
            return;
        }
        if (overlayTimer > 0) {
            BombSprite.drawFlash(graphics);
            return;
        }
        int screenW = MainCanvas.screenWidth;
        int screenH = MainCanvas.screenHeight;
        int viewBottom = screenH - 80;
        // The buffer is redrawn from the row tables of the last updateTrack, and only rows from
        // clipTop down are shown.
        drawRoad(bufferGraphics);
        graphics.setClip(0, viewBottom + clipTop, screenW, 80 - clipTop);
        graphics.drawImage(frameBuffer, 0, screenH - 80, 0);
        // Backdrop x scrolls at a fifth of the camera shift plus the curve scroll, wrapped into
        // (-width, 0] so two copies side by side cover the screen; its bottom sits at the road's
        // top row, offset by horizonY.
        int bgX = (((-scrollOffset / 5) + skyScroll) >> 10) % worldBackground.frames[0].getWidth();
        int bgY = (horizonY >> 10) + clipTop + viewBottom;
        bgY -= worldBackground.frames[0].getHeight();
        if (bgX > 0) {
            bgX -= worldBackground.frames[0].getWidth();
        }
        graphics.setClip(0, 0, screenW, viewBottom + clipTop);
        worldBackground.drawFrame(graphics, bgX, bgY, 1, false);
        worldBackground.drawFrame(graphics, bgX + worldBackground.frames[0].getWidth(), bgY, 1, false);
        graphics.setColor(skyColors[worldIndex]);
        // The sky colour fills any gap above the backdrop.
        if (bgY > 0) {
            graphics.fillRect(0, 0, screenW, bgY);
        }
        graphics.setClip(0, 0, screenW, screenH);
        HugoPlayer.drawShadow(graphics);
        for (int i = 0; i < objectCount; i++) {
            sceneObjects[i].drawShadow(graphics);
        }
        for (int i = 0; i < objectCount; i++) {
            sceneObjects[i].renderExtra(graphics);
        }
        if (blinkTimer <= 0 || blinkTimer > 0 && blinkTimer % 6 < 3) {
            // Below 20 hit points the world life sprite is drawn whole and the normal one only in
            // its bottom hitPoints rows: at 12, rows 8 to 19 of the 20-row icon.
            if (HugoPlayer.hitPoints != 20) {
                worldLifeSprite.drawFrame(graphics, hudX, hudY, 1, false);
                graphics.setClip(hudX, hudY + (20 - HugoPlayer.hitPoints), 20, HugoPlayer.hitPoints);
                lifeSprite.drawFrame(graphics, hudX, hudY, 1, false);
                graphics.setClip(0, 0, screenW, screenH);
            } else {
                lifeSprite.drawFrame(graphics, hudX, hudY, 1, false);
            }
        }

        // Lives as one digit, 20 pixels right of the icon.
        drawSmallNumber(graphics, hudX + 20, hudY + 4, HugoPlayer.lives, 1);
        int digits;
        switch (gameMode) {
            case 0:
                bombCountSprite.drawFrame(graphics, bombHudX + 18, hudY, 1, false);
                // The collected count blinks 2 frames in 4 while modeTimer is positive and always
                // shows two digits, so 7 reads 07.
                if (modeTimer == 0 || modeTimer > 0 && modeTimer % 4 < 2) {
                    drawSmallNumber(graphics, bombHudX, hudY + 4, HugoPlayer.collected, 2);
                }
                if (bombDropping) {
                    drawBombDrops(graphics);
                    break;
                }
                break;
            case 1:
                // Digits needed for counter, up to 5, each 8 pixels wide and centred; 345 takes 3
                // digits placed at (screenW - 24) / 2.
                digits = (counter < 10) ? 1 : (counter < 100) ? 2 : (counter < 1000) ? 3 : (counter < 10000) ? 4 : 5;
                drawBigNumber(graphics, (screenW - digits * 8) / 2, messageY, counter, digits);
                break;
            case 2:
                // The timer shows steadily above 5, blinks with blinkCounter at 4 and 5, and
                // blinks faster at 3 and below.
                if (modeTimer > 5 || modeTimer > 3 && blinkCounter % 8 < 4 || blinkCounter % 4 < 2) {
                    drawBigNumber(graphics, speedHudX + 8, speedHudY, modeTimer, 2);
                }
                // Fills in proportion to scrollSpeed over 14 units. For example, 7168 gives half
                // the gauge width.
                int barWidth = (((HugoPlayer.scrollSpeed << 10) / 14336 * speedometerSprite.defaultOffsets[2]) >> 10);
                graphics.setClip(speedHudX - 7, speedHudY + 20, barWidth, 20);
                speedometerSprite.drawFrame(graphics, speedHudX - 7, speedHudY + 20, 1, false);
                graphics.setClip(0, 0, screenW, screenH);
                graphics.setColor(16777215);
                graphics.drawRect(speedHudX - 8, speedHudY + 19, speedometerSprite.defaultOffsets[2] + 1, speedometerSprite.defaultOffsets[3] + 1);
                break;
            case 4:
                if (modeTimer == 0 || modeTimer > 0 && modeTimer % 4 < 2) {
                    // The HUD shows levelGoal - 1, which is also the value paintFrame prints
                    // for mode 4.
                    int count = HugoPlayer.levelGoal - 1;
                    if (count < 0) {
                        count = 0;
                    }
                    digits = (count < 10) ? 1 : 2;
                    drawBigNumber(graphics, (screenW - digits * 8) / 2, fuelHudY, count, digits);
                }
                if (HugoPlayer.fuel > 0) {
                    // Fuel fills the gauge in proportion to 2048: fuel 1024 on a 30-pixel gauge
                    // gives 15.
                    int fuelWidth = (((HugoPlayer.fuel << 10) * speedometerSprite.defaultOffsets[2] / 2048) >> 10);
                    graphics.setClip(fuelHudX - 7, fuelHudY + 16, fuelWidth, 20);
                    speedometerSprite.drawFrame(graphics, fuelHudX - 7, fuelHudY + 16, 1, false);
                    graphics.setClip(0, 0, screenW, screenH);
                    graphics.setColor(16777215);
                    graphics.drawRect(fuelHudX - 8, fuelHudY + 15, speedometerSprite.defaultOffsets[2] + 1, speedometerSprite.defaultOffsets[3] + 1);
                    break;
                }
                break;
        }

        HugoPlayer.draw(graphics);
        // Text is centred on messageX, 42 pixels below the gauge row.
        if (messageState != -1 && (messageState != 2 || messageState == 2 && messageSpeed % 6 >= 3)) {
            drawText(graphics, messageText, messageX - messageWidth / 2, speedHudY + 42);
        }
        if (startCountdown > 0) {
            drawGoSigns(graphics);
        }
        // Banners are drawn only for full stages; short stages still pass through the banner
        // phases.
        if (!shortMode && phase >= 5) {
            drawTransition(graphics);
        }
    }

    /**
     * Draws the banner as a black band whose height is 32 minus |transitionOffset|, centred
     * vertically with white edges; offset 16 gives a 16-row band. The selection bar and text
     * appear only when fully open.
     */
    private static void drawTransition(Graphics graphics) {
        int bannerH = 32 - (transitionOffset >= 0 ? transitionOffset : -transitionOffset);
        int bannerY = (MainCanvas.screenHeight - bannerH) / 2;
        graphics.setColor(0);
        graphics.fillRect(0, bannerY, MainCanvas.screenWidth, bannerH);
        graphics.setColor(16777215);
        graphics.fillRect(0, bannerY - 1, MainCanvas.screenWidth, 1);
        graphics.fillRect(0, bannerY + bannerH, MainCanvas.screenWidth, 1);
        if (transitionOffset != 0) {
            return;
        }
        // Bar brightness swings around 190 as wavePhase runs through its 512 steps.
        int shade = (GameData.cos(wavePhase * 3216 * 2 / 512) * 63 >> 10) + 190;
        // Entries are 16 pixels apart: entry 0 at bannerY + 2, entry 1 at bannerY + 18.
        int itemY = bannerY + 2 + menuSelection * 16;
        graphics.fillRect(0, itemY - 1, MainCanvas.screenWidth, 1);
        graphics.fillRect(0, itemY + 12, MainCanvas.screenWidth, 1);
        graphics.setColor(shade, shade, shade);
        graphics.fillRect(0, itemY, MainCanvas.screenWidth, 12);
        // The title string differs between the pre-start banner (phase 5) and the pause banner;
        // the hint line sits at the band's bottom.
        String label = GameData.strings[phase == 5 ? 67 : 68];
        drawText(graphics, label, (MainCanvas.screenWidth - textWidth(label)) / 2, bannerY + 1);
        String hint = GameData.strings[69];
        drawText(graphics, hint, (MainCanvas.screenWidth - textWidth(hint)) / 2, bannerY + (bannerH - 1 - 14));
    }

    /**
     * Runs the banner for phases 5 and 6 each frame. Selection and confirm keys act only when the
     * banner is fully open; confirming starts it closing, and once closed entry 0 sets phase 0 so
     * the stage resumes, while entry 1 sets phase 4.
     */
    private static void handleMenuInput() {
        // Keys 1024 and 2048 together set phase 1 at once and clear the key mask.
        if ((MainCanvas.keyMask & 1024) != 0 && (MainCanvas.keyMask & 2048) != 0) {
            phase = 1;
            MainCanvas.keyMask = 0;
        }
        if (transitionOffset == 0) {
            if ((MainCanvas.keyMask & 2) != 0) {
                menuSelection = 0;
            }
            if ((MainCanvas.keyMask & 64) != 0) {
                menuSelection = 1;
            }
            if ((MainCanvas.keyMask & 256) != 0 || (MainCanvas.keyMask & 512) != 0) {
                transitionOffset = -1;
                MainCanvas.keyMask = 0;
            }
        }
        wavePhase += 10;
        if (wavePhase >= 512) {
            wavePhase -= 512;
        }
        // Steps of 4 from 32 land exactly on 0 after 8 updates, so an opening value must be a
        // multiple of 4; closing runs -1, -5 and so on to -33.
        if (transitionOffset != 0) {
            transitionOffset -= 4;
        }
        if (transitionOffset <= -32) {
            phase = menuSelection == 0 ? (byte) 0 : (byte) 4;
        }
    }

    /**
     * Animates the message. Sliding in, the speed shrinks to three fifths each frame from the
     * screen width: 176 gives 105, 63, 37, 22, 13, 7, 4, 2, 1, 0, then the hold begins. Sliding
     * out starts at 4 and grows by five thirds: 6, 10, 16, 26, 43, 71, 118, 196, and passing the
     * screen width ends the message.
     */
    public static void updateMessage() {
        messageX = (short) (MainCanvas.screenWidth / 2);
        short next;
        switch (messageState) {
            case 0:
                messageSpeed = (short) ((messageSpeed * 3) / 5);
                messageX = (short) (messageX + messageSpeed);
                if (messageSpeed <= 0) {
                    messageSpeed = 0;
                    next = 2;
                    break;
                } else {
                    return;
                }
            case 1:
                messageSpeed = (short) ((messageSpeed * 5) / 3);
                if (messageSpeed > MainCanvas.screenWidth) {
                    messageState = -1;
                    // A queued message starts at once, and showMessage then resets the queue to
                    // empty.
                    if (pendingMessage.compareTo("") != 0) {
                        showMessage(pendingMessage);
                    }
                }

                messageX = (short) (messageX - messageSpeed);
                return;
            default:
                // Hold: counts from 0 to 31, then slides out. paint blinks the text in this
                // state, showing it when the count mod 6 is 3 or more.
                messageSpeed++;
                if (messageSpeed > 30) {
                    messageSpeed = 4;
                    next = 1;
                    break;
                } else {
                    return;
                }
        }
        messageState = next;
    }

    /**
     * Draws black bars at top and bottom with the menu bar's end caps, mirrored on the right, and
     * the button sprite 2 pixels from the bottom-right corner. It needs the short-stage sprites
     * from startStage; the top bar is 10 rows high in mode 0 and 20 otherwise.
     */
    public static void drawHud(Graphics graphics) {
        graphics.setColor(0);
        short barWidth = menuBarSprite.defaultOffsets[2];
        int rightStart = MainCanvas.screenWidth - barWidth;
        int barH = gameMode != 0 ? 20 : 10;
        graphics.fillRect(0, 0, MainCanvas.screenWidth, barH);
        menuBarSprite.drawFrame(graphics, 0, barH, 2, false);
        menuBarSprite.drawFrame(graphics, MainCanvas.screenWidth - menuBarSprite.defaultOffsets[2], barH, 2, true);
        graphics.fillRect(barWidth, barH, rightStart - barWidth, 17);
        int bottomY = MainCanvas.screenHeight - menuBarSprite.defaultOffsets[3];
        menuBarSprite.drawFrame(graphics, 0, bottomY, 6, false);
        menuBarSprite.drawFrame(graphics, MainCanvas.screenWidth - menuBarSprite.defaultOffsets[2], bottomY, 6, true);
        graphics.fillRect(barWidth, MainCanvas.screenHeight - 17, rightStart - barWidth, 17);
        menuButtonsSprite.drawFrame(graphics, (MainCanvas.screenWidth - 2) - menuButtonsSprite.defaultOffsets[2], (MainCanvas.screenHeight - 2) - menuButtonsSprite.defaultOffsets[3], 2, false);
    }

    /**
     * On the first call, at 80, it opens the pre-start banner; because updateStage then only runs
     * handleMenuInput, the count resumes from 79 after the banner closes. Message 66 appears at
     * 20, and in mode 4 message 65 at 0.
     */
    private static void updateCountdown() {
        if (startCountdown == 80) {
            phase = 5;
            transitionOffset = 32;
        }
        startCountdown--;
        int lineIndex;
        if (startCountdown == 0) {
            if (gameMode != 4) {
                return;
            }
            lineIndex = 65;
        } else {
            // This test lets only a count of exactly 20 through.
            if (startCountdown % 20 != 0 || startCountdown != 20) {
                return;
            }
            lineIndex = 66;
        }
        showMessage(GameData.strings[lineIndex]);
    }

    /**
     * Draws three start lights in a row 6 pixels apart, 20 pixels below mid-screen; each switches
     * from frame 2 to frame 1 as the countdown passes 60, 40 and 20. Nothing is drawn while the
     * pre-start banner is up.
     */
    private static void drawGoSigns(Graphics graphics) {
        if (phase == 5) {
            return;
        }
        short signW = readySprite.defaultOffsets[2];
        int startX = (MainCanvas.screenWidth - signW) / 2 - signW - 6;
        int signY = ((MainCanvas.screenHeight - readySprite.defaultOffsets[3]) / 2) + 20;
        readySprite.drawFrame(graphics, startX, signY, startCountdown > 60 ? 2 : 1, false);
        int secondX = startX + (6 + signW);
        readySprite.drawFrame(graphics, secondX, signY, startCountdown > 40 ? 2 : 1, false);
        readySprite.drawFrame(graphics, secondX + (6 + signW), signY, startCountdown > 20 ? 2 : 1, false);
    }

    /**
     * Loading-screen pattern: eight vertical and eight horizontal lines at cell centres, each with
     * seven short dashes that move along it with wave. Alternate lines run in opposite directions
     * by mirroring the position, and dash colour brightens with j, capped at 255 per channel: j =
     * 7 gives (255, 255, 186).
     */
    public static void drawBackground(Graphics graphics, int wave) {
        int cellW = MainCanvas.screenWidth / 8;
        int cellH = MainCanvas.screenHeight / 8;
        graphics.setColor(12442954);
        for (int i = 0; i < 8; i++) {
            graphics.fillRect((cellW * i) + cellW / 2, 0, 1, MainCanvas.screenHeight);
            graphics.fillRect(0, (cellH * i) + cellH / 2, MainCanvas.screenWidth, 1);
        }
        for (int i = 0; i < 8; i++) {
            for (int j = 1; j < 8; j++) {
                int step = j * 16;
                graphics.setColor(GameData.min(189 + step, 255), GameData.min(221 + step, 255), GameData.min(74 + step, 255));
                int y = ((wave + (j * 2)) + (i * 32)) % MainCanvas.screenHeight;
                if (i % 2 == 0) {
                    y = (MainCanvas.screenHeight - 1) - y;
                }
                graphics.fillRect(cellW * i + cellW / 2, y, 1, 2);
                int x = ((wave + (j * 2)) + (i * 48)) % MainCanvas.screenWidth;
                if (i % 2 == 1) {
                    x = (MainCanvas.screenWidth - 1) - x;
                }
                graphics.fillRect(x, cellH * i + cellH / 2, 2, 1);
            }
        }
    }

    public final void paintFrame(Graphics graphics, int progress) {
        int rowH = MainCanvas.screenHeight / 8;
        if (loadingCommon) {
            int red;
            if ((red = progress * 145 / 400) > 153) {
                red = 153;
            }
            int green;
            if ((green = progress * 193 / 400) > 193) {
                green = 193;
            }
            int blue;
            if ((blue = progress * 3 / 400) > 3) {
                blue = 3;
            }
            graphics.setColor(red, green, blue);
            graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, MainCanvas.screenHeight - 5, MainCanvas.screenWidth, 5);
            return;
        }
        graphics.setColor(9552131);
        graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        drawBackground(graphics, progress);
        graphics.setColor(0);
        graphics.fillRect(0, MainCanvas.screenHeight - 5, MainCanvas.screenWidth, 5);
        graphics.setColor(16777215);
        // Bar width is progress / 400 of the screen in fixed point; 200 on a 176-pixel screen
        // gives 88.
        graphics.fillRect(0, MainCanvas.screenHeight - 4, ((progress << 10) / 400 * MainCanvas.screenWidth) >> 10, 4);
        // Stage number from 1, out of 15 for full stages and 4 for short ones.
        String line1 = GameData.strings[shortMode ? 45 : 44] + " " + (stageNumber + 1) + "/" + (shortMode ? 4 : 15);
        int line1X = (MainCanvas.screenWidth - textWidth(line1)) / 2;
        drawText(graphics, line1.substring(0, GameData.max(GameData.min(progress / 5, line1.length()), 0)), line1X, rowH * 1);
        String line2 = GameData.strings[(shortMode ? 40 : 25) + stageNumber];
        int line2X = (MainCanvas.screenWidth - textWidth(line2)) / 2;
        drawText(graphics, line2.substring(0, GameData.max(GameData.min((progress - 30) / 5, line2.length()), 0)), line2X, rowH * 1 + 16);
        // Short stages stop after the number and name.
        if (shortMode) {
            return;
        }
        String line3 = GameData.strings[46];
        int line3X = (MainCanvas.screenWidth - textWidth(line3)) / 2;
        drawText(graphics, line3.substring(0, GameData.max(GameData.min((progress - 65) / 5, line3.length()), 0)), line3X, rowH * 3);
        String line4 = GameData.strings[gameMode == 0 ? 47 : gameMode == 1 ? 48 : gameMode == 2 ? 49 : 50];
        int line4X = (MainCanvas.screenWidth - textWidth(line4)) / 2;
        drawText(graphics, line4.substring(0, GameData.max(GameData.min((progress - 100) / 5, line4.length()), 0)), line4X, rowH * 3 + 16);
        // Lap count with a singular or plural word chosen by laps > 1.
        String line5 = laps + " " + GameData.strings[laps > 1 ? 52 : 51];
        int line5X = (MainCanvas.screenWidth - textWidth(line5)) / 2;
        drawText(graphics, line5.substring(0, GameData.max(GameData.min((progress - 200) / 5, line5.length()), 0)), line5X, rowH * 5);
        String line6 = "";
        // The goal line appears only in modes 0 and 4 with a goal read from the record; mode 4
        // prints levelGoal - 1, with the singular word when that is 1.
        if (gameMode == 0 && HugoPlayer.levelGoal != -1) {
            line6 = GameData.strings[53] + " " + HugoPlayer.levelGoal + " " + GameData.strings[HugoPlayer.levelGoal > 1 ? 55 : 54];
        } else if (gameMode == 4 && HugoPlayer.levelGoal != -1) {
            line6 = GameData.strings[56] + " " + (HugoPlayer.levelGoal - 1) + " " + GameData.strings[HugoPlayer.levelGoal != 2 ? 58 : 57];
        }
        if (!line6.equals("")) {
            int line6X = (MainCanvas.screenWidth - textWidth(line6)) / 2;
            drawText(graphics, line6.substring(0, GameData.max(GameData.min((progress - 270) / 5, line6.length()), 0)), line6X, rowH * 5 + 12);
        }
    }

    /**
     * Shows bombCooldown / 32 in large digits, blinking fast at 2 or less and slower at 3 to 5
     * with dropDelay as the blink clock; 100 shows 03 blinking slowly. Below it, three light slots
     * 19 pixels apart follow the order from bombDropPatterns; finished slots stay lit with the ok
     * mark, and the current one is lit 8 of every 16 frames.
     */
    private static void drawBombDrops(Graphics graphics) {
        int count = bombCooldown / 32;
        int pad = 0;
        int showCount;
        if (count <= 2) {
            showCount = dropDelay % 4 < 2 ? 1 : 0;
        } else if (count <= 5) {
            showCount = dropDelay % 10 < 5 ? 1 : 0;
        } else {
            showCount = 1;
        }

        if (showCount != 0) {
            drawBigNumber(graphics, dropX + 19, dropY + 20, count, 2);
        }
        int slotX = dropX;
        for (int i = 0; i < 3; i++) {
            int frame = i == dropStep && (dropDelay & 0xf) < 8 || dropStep > i ? 2 : 1;
            byte pattern = bombDropPatterns[dropPatternIndex][i];
            lightSprites[pattern].drawFrame(graphics, slotX, dropY, frame, false);
            if (dropStep > i) {
                lightOkSprite.drawFrame(graphics, slotX + 3, dropY + 4, 1, false);
            }
            slotX += 19;
        }
    }

    /**
     * Draws value right-aligned in a fixed number of digits 6 pixels apart, using glyphs 27 to 36
     * of the text font, the same glyphs charIndex gives '0' to '9'; missing high digits show as 0
     * and extra high digits are dropped.
     */
    private static void drawSmallNumber(Graphics graphics, int x, int y, int value, int digits) {
        int digitX = x + (digits - 1) * 6;
        while (digits-- > 0) {
            int digit = value % 10;
            graphics.setClip(digitX, y, 8, 14);
            // The font is one tall strip of 14-row glyphs; shifting it up by (glyph - 1) * 14
            // under an 8 by 14 clip shows just that glyph.
            textFont.drawFrame(graphics, digitX, y - ((digit + 26) * 14), 1, false);
            if (digits > 0) {
                value /= 10;
                digitX -= 6;
            }
        }
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }

    /**
     * Same layout as drawSmallNumber, with 8-pixel digits from a horizontal strip 7 rows tall,
     * shifted left by digit * 8 under the clip.
     */
    public static final void drawBigNumber(Graphics graphics, int x, int y, int value, int digits) {
        int digitX = x + (digits - 1) * 8;
        while (digits-- > 0) {
            int digit = value % 10;
            graphics.setClip(digitX, y, 8, 7);
            bigDigitFont.drawFrame(graphics, digitX - digit * 8, y, 1, false);
            if (digits > 0) {
                value /= 10;
                digitX -= 8;
            }
        }
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }

    // Maps a character to its font sprite frame index (1-based)
    // Supports A-Z, 0-9, and common Latin accented chars
    private static int charIndex(char ch) {
        if (ch >= 'A' && ch <= 'Z') {
            return ch - '@';
        } else if (ch >= '0' && ch <= '9') {
            return (26 + (ch - '0') + 1);
        } else {
            // Any character whose low byte is 0xC0 to 0xDF maps to 49 through 80 (0xC0 gives 49);
            // the listed punctuation has fixed glyphs, and everything else, lower case and space
            // included, maps to 0.
            return (byte) ch >= -64 && (byte) ch <= -33 ? (byte) ((byte) ch - -64 + 0x31) : (ch == '!' ? 43 : (ch == '(' ? 45 : (ch == ')' ? 46 : (ch == ',' ? 38 : (ch == '.' ? 37 : (ch == '/' ? 41 : (ch == ':' ? 40 : (ch == '?' ? 42 : (ch == '{' ? 82 : (ch == '}' ? 83 : (ch == '\u00a1' ? 47 : (ch == '\'' ? 44 : (ch == '"' ? 39 : 0)))))))))))));
        }
    }

    // Computes total width of a string using the proportional glyph table
    public static final int textWidth(String text) {
        // Each glyph adds its width minus 1, matching drawText's advance: "HI" gives 6 + 3 = 9.
        int width = 0;
        for (int i = text.length() - 1; i >= 0; i--) {
            width += glyphWidths[charIndex(text.charAt(i))] - 1;
        }
        return width;
    }

    // Draws 14px-tall proportional text using the font sprite sheet
    public static void drawText(Graphics graphics, String text, int x, int y) {
        // Each glyph is clipped one pixel wider than its advance, so neighbours overlap by one
        // column; the clip is reset to the full screen afterwards.
        int length = text.length();
        for (int i = 0; i < length; i++) {
            int index = charIndex(text.charAt(i));
            int advance = glyphWidths[index] - 1;
            graphics.setClip(x, y, advance + 1, 14);
            textFont.drawFrame(graphics, x, y - ((index - 1) * 14), 1, false);
            x += advance;
        }
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }

    /**
     * Drawn by paint in place of the stage while landingTimer is positive: a black screen with the
     * hit sprite centred.
     */
    private static void drawFadeIn(Graphics graphics) {
        HugoPlayer.landingTimer++;
        int step;
        // Advances each rendered frame. From frame 30 (step 10) onward the player respawns and
        // loses a life. Setting landingTimer to -1 lets updateStage and paint run normally again.
        if ((step = HugoPlayer.landingTimer / 3) >= 10) {
            showMessage(GameData.strings[70]);
            HugoPlayer.respawn();
            HugoPlayer.onSpecialTile = true;
            HugoPlayer.landingTimer = -1;
            HugoPlayer.scrollSpeed = 0;
            HugoPlayer.loseLife();
            HugoPlayer.invulnTimer = -50;
            return;
        }
        // Frame 1 shows while landingTimer is 1 or 2, frame 2 from 3 until the respawn.
        if (step > 1) {
            step = 1;
        }
        int screenW = MainCanvas.screenWidth;
        int screenH = MainCanvas.screenHeight;
        graphics.setClip(0, 0, screenW, screenH);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenW, screenH);
        HugoPlayer.hitSprite.drawFrame(graphics, (screenW - HugoPlayer.hitSprite.defaultOffsets[2]) / 2, (screenH - HugoPlayer.hitSprite.defaultOffsets[3]) / 2, step + 1, false);
    }

    /**
     * Projects the track ahead into per-row data for drawRoad: it fixes the look-ahead point and
     * reference height, then walks perspective samples near to far, writing each visible sample to
     * its buffer row, filling skipped rows by interpolation, recording crests and moving drawLimit
     * up as hills hide later samples.
     */
    private static void updateTrack() {
        segmentDepths[99] = 99;
        int prevHeight = -9999;
        clipTop = 80;
        int centerPos;
        // The look-ahead point lies 128 * (segmentSpacing[79] / 80) beyond the player; curveSlope
        // is the height change over the next 8 units divided by 8.
        curveSlope = (getTrackHeight((centerPos = 128 * (segmentSpacing[79] / 80) + playerPos) + 8192) - getTrackHeight(centerPos)) / 8;
        baseLeft = getLeftEdge(centerPos);
        roadWidthDelta = getLeftEdge(centerPos + 32768) - baseLeft;
        skyScroll = roadWidthDelta * 4;
        baseHeight = getTrackHeight(centerPos) + HugoPlayer.posY / 3 + cameraOffset;
        int prevPos = 0;
        int prevSeg = 0;
        int prevWidth = 0;
        crestCount = 0;
        drawLimit = 79;
        // Walks the perspective samples from index 99 down to 1 and projects each one onto a
        // buffer row (newHeight). Samples whose spacing entry is -1, which are indices 0 to 6, are
        // skipped. prevHeight starts at -9999 so the first real sample is never treated as a step
        // back down.
        for (int i = 99; i > 0; i--) {
            // newSeg is the sample's distance ahead divided by 128 and temp its track height
            // relative to baseHeight; the row comes from the spacing less that height, corrected
            // by the slope, divided by segmentDecay[i], so higher ground gives a smaller row,
            // nearer the top.
            int orgSeg = segmentSpacing[i];
            if (orgSeg > 0) {
                int newSeg = orgSeg / i;
                int segPtr = newSeg * 128;
                int temp = getTrackHeight(segPtr + playerPos) - baseHeight;
                int newHeight = 128 * GameData.divFixed(orgSeg - (temp - GameData.mulFixed(newSeg, curveSlope) * 32), segmentDecay[i]) >> 10;
                if (newHeight <= drawLimit || prevHeight <= drawLimit) {
                    // A sample that projects lower than the one before it marks a crest. It
                    // records the track offset and the previous row. crestCount stops at 31, so
                    // any further crests in a frame overwrite slot 31 of the 32-entry arrays.
                    if (newHeight > prevHeight && prevHeight != -9999) {
                        crestPositions[crestCount] = segPtr;
                        crestRows[crestCount] = (byte) prevHeight;
                        if (crestCount < 31) {
                            crestCount++;
                        }
                    } else if (newHeight >= 0 && newHeight <= drawLimit && prevHeight >= 0 && prevHeight < 100) {
                        segmentDepths[newHeight] = i << 10;
                        segmentOffsets[newHeight] = newSeg;
                        segmentWidths[newHeight] = orgSeg;
                        if (clipTop > newHeight) {
                            clipTop = newHeight;
                        }
                        // Fill rows skipped between this segment and the previous one
                        if (newHeight == prevHeight - 2) {
                            if (newHeight + 1 <= drawLimit) {
                                segmentDepths[newHeight + 1] = (prevPos + segmentDepths[newHeight]) / 2;
                                segmentOffsets[newHeight + 1] = (prevSeg + newSeg) / 2;
                                segmentWidths[newHeight + 1] = (prevWidth + orgSeg) / 2;
                            }
                        } else if (newHeight == prevHeight - 3) {
                            // A gap of 3 gets two rows at thirds: depths 30720 and 40960 give
                            // 34133 and 37547.
                            temp = (prevPos - segmentDepths[newHeight]) / 3;
                            int stepSeg = (prevSeg - newSeg) / 3;
                            int stepWidth = (prevWidth - orgSeg) / 3;
                            if (newHeight + 1 <= drawLimit) {
                                segmentDepths[newHeight + 1] = temp + segmentDepths[newHeight];
                                segmentOffsets[newHeight + 1] = stepSeg + newSeg;
                                segmentWidths[newHeight + 1] = stepWidth + orgSeg;
                            }
                            if (newHeight + 2 <= drawLimit) {
                                segmentDepths[newHeight + 2] = prevPos - temp;
                                segmentOffsets[newHeight + 2] = prevSeg - stepSeg;
                                segmentWidths[newHeight + 2] = prevWidth - stepWidth;
                            }
                        } else if (newHeight <= prevHeight - 4 && newHeight > prevHeight - 20) {
                            int count = prevHeight - newHeight;
                            temp = (prevPos - segmentDepths[newHeight]) / count;
                            int stepSeg = (prevSeg - newSeg) / count;
                            int stepWidth = (prevWidth - orgSeg) / count;
                            int accA = segmentDepths[newHeight] + temp;
                            int accB = segmentOffsets[newHeight] + stepSeg;
                            int accC = segmentWidths[newHeight] + stepWidth;
                            for (int k = 1; k < count; k++) {
                                int idx;
                                if ((idx = newHeight + k) <= drawLimit) {
                                    segmentDepths[idx] = accA;
                                    segmentOffsets[idx] = accB;
                                    segmentWidths[idx] = accC;
                                }
                                accA += temp;
                                accB += stepSeg;
                                accC += stepWidth;
                            }
                        }
                    }
                }
                // drawLimit only moves up, so a later, farther sample that lands below it is
                // hidden.
                if (newHeight < drawLimit && newHeight >= 0) {
                    drawLimit = newHeight;
                }
                prevHeight = newHeight;
                prevSeg = newSeg;
                prevWidth = orgSeg;
                prevPos = i << 10;
            }
        }
    }

    /**
     * Paints the ground colour from clipTop down, then for each row at or below drawLimit that has
     * data: projects the left edge from the row's distance, curve and camera shift, picks the
     * segment's tile and the unit row within it, draws the lanes as merged colour spans, then any
     * pad marks, and records the row's edges.
     */
    private static void drawRoad(Graphics graphics) {
        int screenW;
        int screenWFixed = (screenW = MainCanvas.screenWidth) << 10;
        graphics.setColor(groundColors[worldIndex]);
        graphics.fillRect(0, clipTop, screenW, 80 - clipTop);
        int runLength = 0;
        int stepWidth = 1024;
        byte prevTileType = 0;
        for (int i = clipTop; i < 80; i++) {
            if (i >= drawLimit) {
                int depth = segmentDepths[i];
                int segWidth;
                if ((segWidth = segmentWidths[i]) > 0) {
                    int segOffset = segmentOffsets[i];
                    int worldZ;
                    int playerDepth = (worldZ = 128 * segOffset) + playerPos;
                    boolean evenRow = (i - clipTop) % 2 == 0;
                    // Road width is 128 units divided by distance, so it halves when distance
                    // doubles; each lane is a quarter of it (stepX below).
                    int roadWidth = GameData.divFixed(131072, segOffset);
                    // The curve is the left edge at this row's distance, less the straight-line
                    // bend given by roadWidthDelta, less the edge at the look-ahead point.
                    int curve = getLeftEdge(playerDepth) - GameData.mulFixed(worldZ - 32768, roadWidthDelta / 32) - baseLeft;
                    int screenXLeft = ((screenWFixed - roadWidth) / 2 - GameData.divFixed(GameData.mulFixed(scrollOffset + curve, depth), segWidth)) >> 10;
                    int screenXRight = screenXLeft + (roadWidth >> 10);
                    int tileIndex;
                    if ((tileIndex = (playerDepth >> 10) / 32) >= segmentCount) {
                        tileIndex -= segmentCount;
                    }
                    byte tileType = tileTypes[tileIndex];
                    byte tileFlags = surfaceTypes[tileType];
                    int tileRow = (playerDepth >> 10) % 32;
                    // stepWidth is fixed at the first row of a nonzero-class run to that row's
                    // distance divided by 128 and is added to runLength on each row of the run;
                    // blocked lanes turn dark once runLength reaches 3072.
                    if (tileFlags != 0 && prevTileType == 0) {
                        stepWidth = (playerDepth - playerPos) / 128;
                    }
                    // At the first row of a class-1 run it scans down to the run's end and fills
                    // the full width: a light band of 3072 / stepWidth rows, then dark for the
                    // rest.
                    if (tileFlags == 1 && prevTileType != 1) {
                        int endY;
                        for (endY = i + 1; endY < 80; endY++) {
                            int fwdIndex;
                            if ((fwdIndex = ((128 * segmentOffsets[endY] + playerPos) >> 10) / 32) >= segmentCount) {
                                fwdIndex -= segmentCount;
                            }
                            if (surfaceTypes[tileTypes[fwdIndex]] != 1) {
                                break;
                            }
                        }
                        int runLen = endY - i;
                        int stripeH = GameData.divFixed(3072, stepWidth) >> 10;
                        graphics.setColor(roadColorLight[worldIndex]);
                        graphics.fillRect(0, i, screenW, GameData.min(runLen, stripeH));
                        if (runLen >= stripeH) {
                            graphics.setColor(roadColorDark[worldIndex]);
                            graphics.fillRect(0, i + stripeH, screenW, runLen - stripeH);
                        }
                    }
                    int shade = shadeColors[tileRow + (worldIndex << 5)];
                    int roadColor = (runLength >= 3072 ? roadColorDark : roadColorLight)[worldIndex];
                    int patternBase = tileType * 4;
                    int stepX = GameData.divFixed(32768, segOffset);
                    int segStart;
                    int segEnd = (segStart = screenXLeft << 10) + stepX;
                    byte cell;
                    // Blocked lanes take the road colour and open lanes the row shade; codes 4 and
                    // 5 also flag a pad to draw afterwards.
                    int cellColor = (cell = collisionTable[patternBase]) == 99 ? roadColor : shade;
                    boolean hasMarks = cell == 5 || cell == 4;
                    // Merge neighbouring lanes of the same colour into one span
                    for (int lane = 1; lane < 4; lane++) {
                        int nextColor = (cell = collisionTable[patternBase + lane]) == 99 ? roadColor : shade;
                        hasMarks |= cell == 5 || cell == 4;
                        // Spans are 2 rows tall and drawn on even rows only, counted from clipTop;
                        // on class-1 rows, spans in the road colour are skipped so the band
                        // underneath stays.
                        if (evenRow) {
                            if (nextColor != cellColor) {
                                if (tileFlags != 1 || cellColor != roadColor) {
                                    graphics.setColor(cellColor);
                                    graphics.fillRect(segStart >> 10, i, segEnd - segStart >> 10, 2);
                                }
                                segStart = segEnd;
                                cellColor = nextColor;
                            }
                            segEnd += stepX;
                        }
                    }
                    if (evenRow && (tileFlags != 1 || cellColor != roadColor)) {
                        graphics.setColor(cellColor);
                        graphics.fillRect(segStart >> 10, i, segEnd - segStart >> 10, 2);
                    }
                    if (hasMarks) {
                        for (int lane = 0; lane < 4; lane++) {
                            if ((cell = collisionTable[patternBase + lane]) == 5 || cell == 4) {
                                byte[] patternRows;
                                int[] patternColors;
                                if (cell == 5) {
                                    patternRows = jumpPadPattern;
                                    patternColors = jumpPadColors;
                                } else {
                                    patternRows = boostPattern;
                                    patternColors = boostColors;
                                }
                                // Each mark is centred in its lane and scaled by distance; its
                                // nested rectangles take successive colours from the world's group
                                // of four.
                                int markX = screenXLeft + (GameData.divFixed(32768 * lane, segOffset) >> 10) + (GameData.divFixed(32768, segOffset) >> 10) / 2;
                                int colorIdx = worldIndex << 2;
                                int rowIdx = tileRow << 2;
                                byte rowBits;
                                for (int p = 0; p < 4 && (rowBits = patternRows[rowIdx++]) != 0; p++) {
                                    int markW = GameData.divFixed(rowBits << 10, segOffset) >> 10;
                                    graphics.setColor(patternColors[colorIdx++]);
                                    graphics.fillRect(markX - markW / 2, i, markW, 2);
                                }
                            }
                        }
                    }
                    prevTileType = tileFlags;
                    runLength = tileFlags != 0 ? runLength + stepWidth : 0;
                    // Class-1 rows leave the edge tables unchanged.
                    if (tileFlags != 1) {
                        segmentLeftX[i] = (short) screenXLeft;
                        segmentRightX[i] = (short) screenXRight;
                    }
                }
            }
        }
    }

    /**
     * Interpolates the left edge with segment = units / 32 and frac = units mod 32, wrapping once
     * past the end, so pos must not be negative and must stay below two track lengths.
     */
    public static final int getLeftEdge(int pos) {
        int seg = (pos >> 10) >> 5;
        int frac = (pos >> 10) & 31;
        if (seg >= segmentCount) {
            seg -= segmentCount;
        }
        return leftEdgeBase[seg] + leftEdgeStep[seg] * frac;
    }

    /**
     * Same interpolation for height; in mode 1 it also subtracts an eighth of pos plus frac / 8,
     * so the track keeps falling with distance: pos 81920 takes off 10242.
     */
    public static final int getTrackHeight(int pos) {
        int seg = (pos >> 10) >> 5;
        int frac = (pos >> 10) & 31;
        if (seg >= segmentCount) {
            seg -= segmentCount;
        }
        if (gameMode == 1) {
            return heightBase[seg] + heightStep[seg] * frac - ((pos >> 3) + (frac >> 3));
        }
        return heightBase[seg] + heightStep[seg] * frac;
    }
}
