/*
 * Selects the sixth main menu item and expects page 5 to read string 107, after which menu 0
 * returns.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 11: the about item shows text page 5. */
public class Job11AboutTest {

    @Test
    public void aboutShowsPageFive() throws Exception {
        Phone.toMainMenu(false);
        for (int i = 0; i < 5; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.SELECT);
        assertEquals(Phone.string(107), Phone.readPage(5));
        Phone.waitForMenu(0);
    }
}
