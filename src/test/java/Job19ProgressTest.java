/*
 * Continues at stage 2 with four lives and checks that saved progress reads 2, 4, 0. It then
 * clears the stage and, once stage 3 reaches its banner, expects 3, the current lives and an
 * unlock value of 3.
 */
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** Job 19: stage and lives are saved before each stage. */
public class Job19ProgressTest {

    @Test
    public void stageAndLivesAreSavedBeforeEachStage() throws Exception {
        Phone.toMainMenu(false);
        Stages.continueAt(2, 4);
        Stages.waitForBanner(5);
        assertArrayEquals(new int[] { 2, 4, 0 }, Stages.savedProgress());
        Stages.clearAtTheBanner();
        Phone.waitForScreenState(4);
        Phone.pressUntil(Phone.SELECT, () -> Phone.getInt("RoadStage", "stageNumber") == 3);
        Stages.waitForStage();
        Stages.waitForBanner(5);
        int lives = Phone.getInt("HugoPlayer", "lives");
        assertArrayEquals(new int[] { 3, lives, 3 }, Stages.savedProgress());
    }
}
