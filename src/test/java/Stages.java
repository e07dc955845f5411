import java.util.concurrent.Callable;

/** Plays a stage with the phone's keys: banners, start, and steering towards things on the road. */
public final class Stages {

    /** Which things the rider goes for. */
    public interface Wanted {
        boolean wanted(Object actor) throws Exception;
    }

    private static int held;

    private Stages() {
    }

    /** Starts the game with music off and opens stage index (0-14) through the select-stage menu. */
    public static void select(int index) throws Exception {
        Phone.toMainMenu(false);
        open(index);
    }

    /** From the main menu, opens stage index through the select-stage menu, as if stages up to it were cleared. */
    public static void open(int index) throws Exception {
        Phone.set("GameData", "playerLevel", (byte) (index + 1));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Phone.waitForMenu(1);
        for (int i = 0; i < index; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.SELECT);
        waitForStage();
    }

    /** Continues a saved game at stage index (0-14) with the given lives, from the main menu. */
    public static void continueAt(int index, int lives) throws Exception {
        Phone.set("GameData", "playerStage", (byte) index);
        Phone.set("GameData", "playerLives", (byte) lives);
        Phone.press(Phone.SELECT);
        Phone.waitForMenu(9);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        waitForStage();
    }

    /** Loads the saved progress from the record store into GameData, as a later run does. */
    public static int[] savedProgress() throws Exception {
        Phone.set("GameData", "playerStage", (byte) -1);
        Phone.set("GameData", "playerLives", (byte) -1);
        Phone.set("GameData", "playerLevel", (byte) -1);
        Phone.call("GameData", "loadHighscores", true);
        return new int[] { Phone.getInt("GameData", "playerStage"), Phone.getInt("GameData", "playerLives"), Phone.getInt("GameData", "playerLevel") };
    }

    public static void waitForStage() throws Exception {
        Phone.waitUntil("a stage", () -> {
            Object scene = Phone.get("MainCanvas", "scene");
            return scene != null && scene.getClass().getName().equals("RoadStage") && Phone.getInt("MainCanvas", "screenState") == 0;
        });
    }

    /** Waits until the start or pause banner is fully open. */
    public static void waitForBanner(int phase) throws Exception {
        Phone.waitUntil("banner " + phase, () -> Phone.getInt("RoadStage", "phase") == phase
                && Phone.getInt("RoadStage", "transitionOffset") == 0);
    }

    public static void quitAtTheBanner() throws Exception {
        waitForBanner(5);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
    }

    /** Picks START on the start banner and waits for the lights to go. */
    public static void go() throws Exception {
        waitForBanner(5);
        Phone.press(Phone.SELECT);
        Phone.waitUntil("go", () -> Phone.getInt("RoadStage", "startCountdown") == 0);
    }

    /** Clears the stage at once: right soft key with 1 held on the start banner. */
    public static void clearAtTheBanner() throws Exception {
        waitForBanner(5);
        Phone.hold(Phone.SOFT_RIGHT);
        Phone.press('1');
        Phone.release(Phone.SOFT_RIGHT);
    }

    private static void key(int keyCode, boolean down) throws Exception {
        int bit = keyCode == Phone.LEFT ? 1 : keyCode == Phone.RIGHT ? 2 : keyCode == Phone.SELECT ? 4 : 8;
        if (down) {
            Phone.hold(keyCode);
            held |= bit;
        } else if ((held & bit) != 0) {
            Phone.release(keyCode);
            held &= ~bit;
        }
    }

    /** Steers the rider's lateral position towards x (HugoPlayer.posX units). */
    public static void steer(int x) throws Exception {
        int posX = Phone.getInt("HugoPlayer", "posX");
        key(Phone.LEFT, posX > x + 2048);
        key(Phone.RIGHT, posX < x - 2048);
    }

    /** The nearest wanted thing ahead of the rider, or null. */
    public static Object nearest(Wanted wanted) throws Exception {
        Object[] actors = (Object[]) Phone.get("RoadStage", "sceneObjects");
        int distance = Phone.getInt("HugoPlayer", "distance");
        Object best = null;
        int bestDepth = Integer.MAX_VALUE;
        for (int i = 0; actors != null && i < actors.length; i++) {
            Object a = actors[i];
            if (a != null && (Boolean) Phone.field(a, "active") && wanted.wanted(a)) {
                int depth = (Integer) Phone.field(a, "depth");
                if (depth > distance + 4096 && depth < bestDepth) {
                    best = a;
                    bestDepth = depth;
                }
            }
        }
        return best;
    }

    /**
     * Rides towards the nearest wanted thing until done: steers to it, jumps when it is high, and
     * holds 1 (fly) near it when fly is set. Releases every key at the end.
     */
    public static void chase(Wanted wanted, boolean fly, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 90000;
        try {
            while (!done.call()) {
                if (System.currentTimeMillis() > end || Phone.getInt("RoadStage", "phase") != 0) {
                    throw new AssertionError("the stage ended (phase " + Phone.get("RoadStage", "phase") + ") or time ran out while chasing");
                }
                Object target = nearest(wanted);
                if (target != null) {
                    int ahead = (Integer) Phone.field(target, "depth") - Phone.getInt("HugoPlayer", "distance");
                    steer((int) ((long) (Integer) Phone.field(target, "worldX") * 1024 / 1150));
                    boolean high = (Integer) Phone.field(target, "altitude") > 8192;
                    key(Phone.SELECT, high && !fly && ahead < (160 << 10) || pitAhead());
                    key('1', fly && ahead < (300 << 10));
                }
                Thread.sleep(20);
            }
        } finally {
            key(Phone.LEFT, false);
            key(Phone.RIGHT, false);
            key(Phone.SELECT, false);
            key('1', false);
        }
    }

    /** Whether the rider's lane has a pit in the next three segments. */
    public static boolean pitAhead() throws Exception {
        byte[] tiles = (byte[]) Phone.get("RoadStage", "tileTypes");
        byte[] lanes = (byte[]) Phone.get("RoadStage", "collisionTable");
        int at = Phone.getInt("HugoPlayer", "trackIndex");
        int lane = Phone.getInt("HugoPlayer", "lane");
        for (int i = 1; i <= 3; i++) {
            if (lanes[tiles[(at + i) % tiles.length] * 4 + lane] == 99) {
                return true;
            }
        }
        return false;
    }

    /** Whether string index is the message on screen or the one waiting behind it. */
    public static boolean message(int index) throws Exception {
        String text = Phone.string(index);
        return text.equals(Phone.get("RoadStage", "messageText")) || text.equals(Phone.get("RoadStage", "pendingMessage"));
    }

    public static boolean health(Object actor, int health) throws Exception {
        return ((Number) Phone.field(actor, "health")).intValue() == health;
    }
}
