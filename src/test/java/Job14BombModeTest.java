/*
 * Plays stage 2 in bomb mode with 20 laps so there is time for retries. A sequence starts when the
 * rider meets an actor with health 5 in phase 0, which sets bombDropping with a cooldown near 671.
 * The test then chases actors with health 6 whose colour index does or does not match the current
 * step. A wrong colour must cost 5 hit points and show message 61. Right colours must disarm the
 * bomb, and a cooldown left to run out must drop it with message 62.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 14: stage mode 0, bombs and their three-colour disarm sequence. */
public class Job14BombModeTest {

    private static boolean dropping() throws Exception {
        return (Boolean) Phone.get("RoadStage", "bombDropping");
    }

    private static int expectedColour() throws Exception {
        byte[][] patterns = (byte[][]) Phone.get("RoadStage", "bombDropPatterns");
        // The colour to hit is the entry at dropStep in the pattern chosen by dropPatternIndex, so
        // it changes as the sequence advances.
        return patterns[Phone.getInt("RoadStage", "dropPatternIndex")][Phone.getInt("RoadStage", "dropStep")];
    }

    private static boolean colour(Object actor, boolean right) throws Exception {
        // With right set to true, a matching colour is wanted; with false, a wrong one.
        return Stages.health(actor, 6) && (((Number) Phone.field(actor, "colorIndex")).intValue() == expectedColour()) == right;
    }

    private static void startSequence() throws Exception {
        Stages.chase(a -> Stages.health(a, 5) && ((Number) Phone.field(a, "phase")).intValue() == 0, false, () -> dropping());
        // The cooldown may lie within 40 either side of 671.
        assertEquals(671, Phone.getInt("RoadStage", "bombCooldown"), 40);
    }

    private static void waitUntilVulnerable() throws Exception {
        Phone.waitUntil("the rider recovers", () -> Phone.getInt("HugoPlayer", "hitTimer") == 0 && Phone.getInt("HugoPlayer", "invulnTimer") >= 0);
    }

    @Test
    public void bombStartsASequenceThatTheRightColoursDisarm() throws Exception {
        Stages.select(2);
        Stages.waitForBanner(5);
        Phone.set("RoadStage", "laps", (byte) 20); // laps: time enough for the tries below
        Stages.go();
        assertEquals(1, Phone.getInt("HugoPlayer", "levelGoal"));

        // Riding towards one pickup can cross another, so each sequence is tried until it ends as meant.
        int[] hitPoints = new int[1];
        for (int tries = 0; !Stages.message(61) && tries < 5; tries++) {
            waitUntilVulnerable();
            startSequence();
            Stages.chase(a -> colour(a, false), false, () -> {
                boolean over = !dropping();
                if (!over) {
                    // Sampling only while the sequence is still running leaves the hit points from
                    // just before the wrong colour ended it.
                    hitPoints[0] = Phone.getInt("HugoPlayer", "hitPoints");
                }
                return over;
            });
        }
        assertTrue(Stages.message(61));
        assertEquals("a wrong colour hurts", hitPoints[0] - 5, Phone.getInt("HugoPlayer", "hitPoints"));
        assertEquals(0, Phone.getInt("HugoPlayer", "collected"));

        for (int tries = 0; Phone.getInt("HugoPlayer", "collected") == 0 && tries < 5; tries++) {
            waitUntilVulnerable();
            startSequence();
            Stages.chase(a -> colour(a, true), false, () -> !dropping());
        }
        assertEquals("three right colours disarm the bomb", 1, Phone.getInt("HugoPlayer", "collected"));
        assertTrue(Stages.message(80));
        assertTrue("the bomb counter blinks", Phone.getInt("RoadStage", "modeTimer") > 0);

        waitUntilVulnerable();
        startSequence();
        int before = Phone.getInt("HugoPlayer", "hitPoints");
        int lives = Phone.getInt("HugoPlayer", "lives");
        // A cooldown of 2 makes the bomb fall almost at once.
        Phone.set("RoadStage", "bombCooldown", (short) 2);
        Phone.waitUntil("the bomb drops", () -> !dropping());
        assertTrue(Stages.message(62));
        Phone.waitUntil("it hurts", () -> Phone.getInt("HugoPlayer", "hitPoints") == before - 5 || Phone.getInt("HugoPlayer", "lives") < lives);
    }
}
