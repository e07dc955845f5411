/*
 * Lets the intro run to its end with music on. While mode 3 lasts, it samples the title's y and
 * the loader's progress every 10 ms and keeps the largest of each. Once mode 3 ends, it expects
 * the title back above the screen, main menu 0 with six labels, and the title song reaching player
 * state 400 within three seconds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 4: after the whole intro, title and logo slide in over the loading bar, then the main menu opens. */
public class Job04TitleTest {

    @Test
    public void titleSlidesInAndOutThenTheMainMenuOpensWithItsSong() throws Exception {
        Phone.start();
        Phone.answerMusicQuestion(Phone.SOFT_LEFT);
        Phone.waitForScreenState(10);
        Phone.waitUntil("the intro plays to its end", () -> Phone.getInt("GameData", "currentMode") == 3);
        // Despite its name, lowest keeps the largest y seen, which is the title's deepest point on
        // screen.
        int lowest = Integer.MIN_VALUE;
        int progress = 0;
        while (Phone.getInt("GameData", "currentMode") == 3) {
            lowest = Math.max(lowest, Phone.getInt("Game", "titleY"));
            progress = Math.max(progress, Phone.getInt("ResourceLoader", "loadProgress"));
            Thread.sleep(10);
        }
        assertTrue("the loading bar fills", progress > 0);
        assertTrue("the title comes onto the screen", lowest > 0);
        assertTrue("the title leaves again", Phone.getInt("Game", "titleY") < 0);
        Phone.waitForMenu(0);
        assertEquals(6, ((String[]) Phone.get("MenuScreen", "menuLabels")).length);
        Phone.waitUntil("the title song plays", () -> Phone.titleSongState() == 400, 3000);
    }
}
