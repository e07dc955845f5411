import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 14: stage mode 0, bombs and their three-colour disarm sequence. */
public class Job14BombModeTest {

    private static boolean dropping() throws Exception {
        return (Boolean) Phone.get("RoadStage", "bombDropping");
    }

    private static int expectedColour() throws Exception {
        byte[][] patterns = (byte[][]) Phone.get("RoadStage", "bombDropPatterns");
        return patterns[Phone.getInt("RoadStage", "dropPatternIndex")][Phone.getInt("RoadStage", "dropStep")];
    }

    private static boolean colour(Object actor, boolean right) throws Exception {
        return Stages.health(actor, 6) && (((Number) Phone.field(actor, "colorIndex")).intValue() == expectedColour()) == right;
    }

    private static void startSequence() throws Exception {
        Stages.chase(a -> Stages.health(a, 5) && ((Number) Phone.field(a, "phase")).intValue() == 0, false, () -> dropping());
        assertEquals(671, Phone.getInt("RoadStage", "bombCooldown"), 40);
    }

    private static void waitUntilVulnerable() throws Exception {
        Phone.waitUntil("the rider recovers", () -> Phone.getInt("HugoPlayer", "deathTimer") == 0 && Phone.getInt("HugoPlayer", "invulnTimer") >= 0);
    }

    @Test
    public void bombStartsASequenceThatTheRightColoursDisarm() throws Exception {
        Stages.select(2);
        Stages.go();
        assertEquals(1, Phone.getInt("HugoPlayer", "levelGoal"));

        startSequence();
        int[] hitPoints = new int[1];
        Stages.chase(a -> colour(a, false), false, () -> {
            boolean over = !dropping();
            if (!over) {
                hitPoints[0] = Phone.getInt("HugoPlayer", "hitPoints");
            }
            return over;
        });
        assertEquals("a wrong colour hurts", hitPoints[0] - 5, Phone.getInt("HugoPlayer", "hitPoints"));
        assertTrue(Stages.message(61));
        assertEquals(0, Phone.getInt("HugoPlayer", "collected"));

        waitUntilVulnerable();
        startSequence();
        Stages.chase(a -> colour(a, true), false, () -> !dropping());
        assertEquals("three right colours disarm the bomb", 1, Phone.getInt("HugoPlayer", "collected"));
        assertTrue(Stages.message(80));

        waitUntilVulnerable();
        startSequence();
        Phone.set("RoadStage", "bombCooldown", (short) 2);
        Phone.waitUntil("the bomb drops", () -> !dropping());
        assertTrue(Stages.message(62));
        Phone.waitUntil("it hurts", () -> Phone.getInt("HugoPlayer", "hitPoints") < 20 || Phone.getInt("HugoPlayer", "lives") < 6);
        assertFalse(dropping());
    }
}
