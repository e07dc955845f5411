/*
 * Checks rules of the game's data through reflection. One emulator, started once at the main menu
 * with music off, serves every test, so the tests share GameData and the record store. table
 * rewrites the live high-score arrays before each check. The tests cover high-score insertion,
 * saving and loading records, the data of all 19 stages, and the mapping of keys to mask bits.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that the jobs rest on, run in the emulator at the main menu. */
public class RulesTest {

    @BeforeClass
    public static void startTheGame() throws Exception {
        Phone.toMainMenu(false);
    }

    private static int[] scores() throws Exception {
        // The live array is cloned so that later calls changing it in place leave this snapshot
        // alone.
        return ((int[]) Phone.get("GameData", "highscoreScores")).clone();
    }

    private static void table(int... scores) throws Exception {
        // Scores are written into GameData's own array, and missing entries become 0, so table(50,
        // 40, 40) gives {50, 40, 40, 0, …}. The names are a new array N0 to N9.
        int[] table = (int[]) Phone.get("GameData", "highscoreScores");
        String[] names = new String[10];
        for (int i = 0; i < 10; i++) {
            table[i] = i < scores.length ? scores[i] : 0;
            names[i] = "N" + i;
        }
        Phone.set("GameData", "highscoreNames", names);
    }

    @Test
    public void highScoresStayOrderedAndNewScoresGoAboveEqualOnes() throws Exception {
        table(50, 40, 40);
        // Inserted into {50, 40, 40}, the new 40 lands at index 1, above both existing 40s, which
        // is why names[1] is "NEW".
        Phone.call("GameData", "addHighscore", 40, "NEW");
        assertArrayEquals(new int[] { 50, 40, 40, 40, 0, 0, 0, 0, 0, 0 }, scores());
        assertEquals("NEW", ((String[]) Phone.get("GameData", "highscoreNames"))[1]);
        Phone.call("GameData", "addHighscore", 0, "ZERO");
        Phone.call("GameData", "addHighscore", -5, "NEG");
        assertArrayEquals("no score of 0 or less enters", new int[] { 50, 40, 40, 40, 0, 0, 0, 0, 0, 0 }, scores());

        table(100, 90, 80, 70, 60, 50, 40, 30, 20, 10);
        Phone.call("GameData", "addHighscore", 5, "LOW");
        assertArrayEquals("below the tenth is dropped", new int[] { 100, 90, 80, 70, 60, 50, 40, 30, 20, 10 }, scores());
        Phone.call("GameData", "addHighscore", 95, "HIGH");
        // 95 goes in at index 1, and the former tenth score, 10, drops off the end.
        assertArrayEquals(new int[] { 100, 95, 90, 80, 70, 60, 50, 40, 30, 20 }, scores());
    }

    @Test
    public void recordsSaveAndLoadProgressScoresAndNames() throws Exception {
        table(300, 200);
        ((String[]) Phone.get("GameData", "highscoreNames"))[1] = "BO";
        Phone.set("GameData", "playerLevel", (byte) 7);
        Phone.set("GameData", "playerStage", (byte) 5);
        Phone.set("GameData", "playerLives", (byte) 3);
        Phone.call("GameData", "saveHighscores");
        // The scores are cleared in memory first, so the values checked next must come from the
        // record store.
        table();
        // savedProgress returns stage, lives and level in that order, so the 7, 5 and 3 set above
        // come back as {5, 3, 7}.
        assertArrayEquals(new int[] { 5, 3, 7 }, Stages.savedProgress());
        assertArrayEquals(new int[] { 300, 200, 0, 0, 0, 0, 0, 0, 0, 0 }, scores());
        assertEquals("BO", ((String[]) Phone.get("GameData", "highscoreNames"))[1]);

        Phone.set("GameData", "playerStage", (byte) 9);
        Phone.call("GameData", "loadHighscores", false);
        assertEquals("a load without stats keeps the progress in memory", 9, Phone.getInt("GameData", "playerStage"));

        // A save that stops at a missing name leaves a short store, and closes it; so does a load
        // of that short store. Either way the next save replaces it.
        for (int load = 0; load < 2; load++) {
            ((String[]) Phone.get("GameData", "highscoreNames"))[5] = null;
            Phone.call("GameData", "saveHighscores");
            if (load == 1) {
                Phone.call("GameData", "loadHighscores", false);
            }
            // The score 400 + load, 400 then 401, tells the two passes apart.
            table(400 + load);
            Phone.call("GameData", "saveHighscores");
            table();
            Phone.call("GameData", "loadHighscores", false);
            assertArrayEquals(new int[] { 400 + load, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, scores());
        }
    }

    @Test
    public void everyStageReadsAsARoadThatItsModeCanPlay() throws Exception {
        // Bit t of objects[mode] allows event type t in that mode; mode 0, for example, allows
        // types 4, 5 and 8. Mode 3 allows none and is never used.
        int[] objects = { 1 << 4 | 1 << 5 | 1 << 8, 1 << 1 | 1 << 4 | 1 << 8, 1 << 4 | 1 << 8, 0, 1 << 0 | 1 << 2 | 1 << 3 | 1 << 4 | 1 << 8 };
        boolean[] modes = new boolean[5];
        boolean[] worlds = new boolean[3];
        for (int i = 0; i < 19; i++) {
            boolean shortStage = i >= 15;
            // Stages 0–14 load as long stages by their own index, and stages 15–18 as short stages
            // 0–3.
            Phone.call("RoadStage", "loadStageData", shortStage ? i - 15 : i, shortStage);
            int n = Phone.getInt("RoadStage", "segmentCount");
            int mode = Phone.getInt("RoadStage", "gameMode");
            int world = Phone.getInt("RoadStage", "worldIndex");
            assertTrue("stage " + i + " is long enough", n >= 105);
            assertTrue("stage " + i + " has a known mode", mode >= 0 && mode <= 4 && mode != 3);
            assertTrue("stage " + i + " has a known world", world >= 0 && world <= 2);
            // Each segment is 1 << 15 long, so 105 segments give 3,440,640.
            assertEquals(n << 15, Phone.getInt("RoadStage", "roadLength"));
            assertTrue(Phone.getInt("RoadStage", "laps") >= 1);
            if (!shortStage) {
                modes[mode] = true;
                worlds[world] = true;
            }
            int[] edges = (int[]) Phone.get("RoadStage", "leftEdgeBase");
            // Java division truncates, so an edge of 40 before the end needs 20 as the last one,
            // and -3 needs -1.
            assertEquals("the last segment slopes back", edges[n - 2] / 2, edges[n - 1]);
            short[] distances = (short[]) Phone.get("RoadStage", "eventDistances");
            byte[] types = (byte[]) Phone.get("RoadStage", "eventTypes");
            assertTrue(distances.length > 0 && distances[0] > 0);
            assertTrue("events spread over more than the spawn window", distances[distances.length - 1] - distances[0] > 1024);
            for (int e = 0; e < distances.length; e++) {
                // Distances never decrease and stay below n * 32, which is below 3360 for 105
                // segments.
                assertTrue("stage " + i + " events in order within the lap", (e == 0 || distances[e] >= distances[e - 1]) && distances[e] < n * 32);
                assertTrue("stage " + i + " event " + e + " has its sheets", (objects[mode] & 1 << types[e]) != 0);
            }
        }
        assertArrayEquals(new boolean[] { true, true, true, false, true }, modes);
        assertArrayEquals(new boolean[] { true, true, true }, worlds);
    }

    @Test
    public void keysMapToTheirMasksAndAReleaseClearsOnlyItsOwnBits() throws Exception {
        int[] codes = { -7, -6, -5, '0', '5', -4, '6', -3, '4', -2, '8', -1, '1', '2', '9' };
        // '2' maps to 4098, UP's bit 2 plus 4096, and '9' maps to no bit.
        int[] masks = { 1024, 512, 256, 256, 256, 32, 32, 4, 4, 64, 64, 2, 2048, 4098, 0 };
        for (int i = 0; i < codes.length; i++) {
            assertEquals("key " + codes[i], masks[i], Phone.call("MainCanvas", "keyToMask", codes[i]));
        }
        // Any bits left from earlier key events are cleared so that only the three holds below
        // count.
        Phone.set("MainCanvas", "keyMask", 0);
        Phone.hold('6');
        Phone.hold('1');
        Phone.hold(Phone.LEFT);
        // 2084 is 2048 ('1') + 32 ('6') + 4 (LEFT), and masking with it ignores any other bits.
        assertEquals(2084, Phone.getInt("MainCanvas", "keyMask") & 2084);
        Phone.release('6');
        // Releasing '6' clears only its 32, leaving 2052.
        assertEquals(2052, Phone.getInt("MainCanvas", "keyMask") & 2084);
        // The remaining keys are released because JUnit does not fix test order, and a later test
        // must not find them held.
        Phone.release('1');
        Phone.release(Phone.LEFT);
    }
}
