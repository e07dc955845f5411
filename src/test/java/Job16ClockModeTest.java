/*
 * Plays stage 1, whose clock starts at 16, and waits for it to tick down. It then watches for the
 * first rise, which a gate causes, and checks that the new time is the last reading plus 16,
 * capped at 99. Finally, setting the clock to 1 must lead to phase 2 with message 60.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 16: stage mode 2, the clock counts down, gates give time, running out fails the stage. */
public class Job16ClockModeTest {

    @Test
    public void clockCountsDownGatesAddTimeAndTimeUpFails() throws Exception {
        Stages.select(1);
        Stages.go();
        int stageTime = Phone.getInt("RoadStage", "savedModeTimer");
        assertEquals(16, stageTime);
        Phone.waitUntil("the clock ticks", () -> Phone.getInt("RoadStage", "modeTimer") < stageTime);

        int[] last = { Phone.getInt("RoadStage", "modeTimer") };
        Phone.waitUntil("a gate", () -> {
            int now = Phone.getInt("RoadStage", "modeTimer");
            boolean gate = now > last[0];
            if (!gate) {
                last[0] = now;
            }
            return gate;
        });
        // For example, 12 left plus 16 gives 28, while 90 left would be capped at 99.
        assertEquals("a gate adds the stage's time", Math.min(99, last[0] + stageTime), Phone.getInt("RoadStage", "modeTimer"));

        Phone.set("RoadStage", "modeTimer", (byte) 1);
        Phone.waitForField("RoadStage", "phase", (byte) 2);
        assertTrue("the stage failed message", Stages.message(60));
        assertTrue(Phone.getInt("RoadStage", "modeTimer") <= 0);
    }
}
