/*
 * With no stage unlocked, the select-stage item shows text page 7 and returns to menu 0. Once
 * playerLevel is 2, the item lists strings 25 and 26, and picking the second starts stage 1. After
 * that stage is cleared, the test presses select through the tally until a menu returns. It then
 * checks that points were paid, that screen 7 never appeared and that the stage number is still 1.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 7: select stage lists the unlocked stages, or page 7; a chosen stage is played once. */
public class Job07SelectStageTest {

    @Test
    public void noStageShowsPageSevenAndAChosenStageIsPlayedOnce() throws Exception {
        Phone.toMainMenu(false);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Phone.readPage(7);
        Phone.waitForMenu(0);

        Phone.set("GameData", "playerLevel", (byte) 2);
        Phone.press(Phone.SELECT);
        Phone.waitForMenu(1);
        assertArrayEquals(new String[] { Phone.string(25), Phone.string(26) }, (String[]) Phone.get("MenuScreen", "menuLabels"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Stages.waitForStage();
        assertEquals(1, Phone.getInt("RoadStage", "stageNumber"));

        // Right soft key with 1 held on the banner clears the stage at once.
        Stages.waitForBanner(5);
        Phone.hold(Phone.SOFT_RIGHT);
        Phone.press('1');
        Phone.release(Phone.SOFT_RIGHT);
        Phone.waitForScreenState(4);
        boolean[] nameEntry = { false };
        Phone.pressUntil(Phone.SELECT, () -> {
            // The |= keeps the flag set once state 7 has been seen at any check between presses.
            nameEntry[0] |= Phone.getInt("MainCanvas", "screenState") == 7;
            return Phone.menu() != null;
        });
        Phone.waitForMenu(1);
        assertTrue("the tally paid points", Phone.getInt("HugoPlayer", "score") > 0);
        assertTrue("no name entry after a chosen stage", !nameEntry[0]);
        assertEquals("played once", 1, Phone.getInt("RoadStage", "stageNumber"));
    }
}
