/*
 * Adds a 5050 score to the table, continues at stage 0 with five lives, sets the counter to 430
 * and the score to 4950, and clears the stage at the banner. The tally must drain the counter into
 * the score, pass 5000 for a sixth life, rank first, raise playerLevel to 1 with the unlock
 * message, and wait for select. Stage 1 then follows, and its saved progress must hold the unlock.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 18: the tally drains the counters into the score, with extra lives, messages and unlocks. */
public class Job18ScoreTallyTest {

    @Test
    public void tallyPaysTheCounterGivesALifeAndUnlocksTheStage() throws Exception {
        Phone.toMainMenu(false);
        Phone.call("GameData", "loadHighscores", false);
        Phone.call("GameData", "addHighscore", 5050, "ANNA");
        Phone.call("GameData", "saveHighscores");
        Stages.continueAt(0, 5);
        Stages.waitForBanner(5);
        Phone.set("RoadStage", "targetCounter", (short) 430);
        Phone.set("HugoPlayer", "score", 4950);
        Stages.clearAtTheBanner();

        Phone.waitForScreenState(4);
        Phone.waitUntil("the counter drains", () -> Phone.getInt("RoadStage", "targetCounter") == 0);
        // 4950 plus 430 gives 5380, which beats the 5050 entry and yields rank 0.
        assertEquals("the counter is paid into the score, the last step only what was left", 5380, Phone.getInt("HugoPlayer", "score"));
        assertEquals("an extra life at 5000", 6, Phone.getInt("HugoPlayer", "lives"));
        assertEquals("the score passed every table entry", 0, Phone.getInt("HugoPlayer", "highscoreRank"));
        Phone.waitUntil("the unlock", () -> Phone.getInt("GameData", "playerLevel") == 1);
        String unlocked = Phone.string(100) + " 1 " + Phone.string(101);
        assertTrue(unlocked.equals(Phone.get("RoadStage", "messageText")) || unlocked.equals(Phone.get("RoadStage", "pendingMessage")));

        Thread.sleep(500);
        assertEquals("waits for confirm", 4, Phone.getInt("MainCanvas", "screenState"));
        Phone.press(Phone.SELECT);
        Stages.waitForStage();
        assertEquals("the next stage", 1, Phone.getInt("RoadStage", "stageNumber"));
        Stages.waitForBanner(5);
        assertEquals("the unlock is saved", 1, Stages.savedProgress()[2]);
    }
}
