/*
 * Opens the high-score item, fourth in the main menu, twice. While the table is empty, the page is
 * string 20, a blank line and string 21. After two scores are added and saved, it lists them
 * highest first, each score padded to eight characters before the name, as in "300" plus five
 * spaces.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 9: the high-score page, or string 21 while the table is empty. */
public class Job09HighScoresTest {

    private static String openTable() throws Exception {
        Phone.press(Phone.SELECT);
        String page = Phone.readPage(6);
        Phone.waitForMenu(0);
        return page;
    }

    @Test
    public void emptyTableThenScoresWithPaddedNames() throws Exception {
        Phone.toMainMenu(false);
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(Phone.string(20) + "\n\n" + Phone.string(21), openTable());

        Phone.call("GameData", "loadHighscores", false);
        Phone.call("GameData", "addHighscore", 300, "BO");
        Phone.call("GameData", "addHighscore", 1500, "ANNA");
        Phone.call("GameData", "saveHighscores");
        assertEquals(Phone.string(20) + "\n\n1500    ANNA\n300     BO", openTable());
    }
}
