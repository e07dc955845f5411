import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Job 12: 1, 1, 2 on the main menu shows page 10, decoded at run time. */
public class Job12SecretCodeTest {

    @Test
    public void keyCodeShowsTheHiddenPage() throws Exception {
        Phone.toMainMenu(false);
        String[] pages = (String[]) Phone.get("MenuScreen", "wrapSource");
        assertNull(pages[10]);
        Phone.press('1');
        Phone.press('1');
        Phone.press('2');
        assertEquals(5, Phone.readPage(10).length());
        Phone.waitForMenu(0);
    }
}
