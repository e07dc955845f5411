/*
 * Starts a new game from the first main menu item and presses select through the story while
 * recording each text index. It checks that stage 0 begins in full mode with six lives. After the
 * game is quit at the banner, the same item opens menu 9 offering strings 64 and 68. The test
 * writes stage 4 and three lives as saved progress and picks the second entry, which must resume
 * there with no story pages.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

/** Job 6: a new game shows the story then stage 1; saved progress offers new game or continue. */
public class Job06NewGameTest {

    @Test
    public void storyThenStageOneAndLaterContinueAtTheSavedStage() throws Exception {
        Phone.toMainMenu(false);
        Phone.press(Phone.SELECT);
        Phone.waitForScreenState(6);
        Set<Integer> pages = new TreeSet<Integer>();
        // The check records the page shown each time and stops the presses once the scene's class
        // is RoadStage.
        Phone.pressUntil(Phone.SELECT, () -> {
            pages.add(Phone.getInt("MenuScreen", "textIndex"));
            return Phone.get("MainCanvas", "scene").getClass().getName().equals("RoadStage");
        });
        assertEquals("[0, 1, 2, 3, 4]", pages.toString());
        assertEquals(0, Phone.getInt("RoadStage", "stageNumber"));
        assertFalse((Boolean) Phone.get("RoadStage", "shortMode"));
        assertEquals(6, Phone.getInt("HugoPlayer", "lives"));
        Stages.quitAtTheBanner();
        Phone.waitForMenu(0);

        Phone.press(Phone.SELECT);
        Phone.waitForMenu(9);
        assertArrayEquals(new String[] { Phone.string(64), Phone.string(68) }, (String[]) Phone.get("MenuScreen", "menuLabels"));
        Phone.set("GameData", "playerStage", (byte) 4);
        Phone.set("GameData", "playerLives", (byte) 3);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Stages.waitForStage();
        assertEquals(4, Phone.getInt("RoadStage", "stageNumber"));
        assertEquals(3, Phone.getInt("HugoPlayer", "lives"));
        assertEquals("no story before a continued game", 4, Phone.getInt("MenuScreen", "textIndex"));
    }
}
