import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 4: title and logo slide in over the loading bar, then the main menu opens. */
public class Job04TitleTest {

    @Test
    public void titleSlidesInAndOutThenTheMainMenuOpens() throws Exception {
        Phone.start();
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreenState(10);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForScreenState(8);
        int lowest = Integer.MIN_VALUE;
        assertTrue("the loading bar fills", Phone.getInt("ResourceLoader", "loadProgress") > 0);
        while (Phone.getInt("GameData", "modeDefault") == 3) {
            lowest = Math.max(lowest, Phone.getInt("Game", "titleY"));
            Thread.sleep(10);
        }
        assertTrue("the title comes onto the screen", lowest > 0);
        assertTrue("the title leaves again", Phone.getInt("Game", "titleY") < 0);
        Phone.waitForMenu(0);
        assertEquals(6, ((String[]) Phone.get("MenuScreen", "menuLabels")).length);
    }
}
