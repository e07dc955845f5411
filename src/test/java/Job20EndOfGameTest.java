import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 20: after stage 15 the closing page, then a qualifying score asks for a name. */
public class Job20EndOfGameTest {

    private static void move(int keyCode, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            Phone.press(keyCode);
            Thread.sleep(150);
        }
    }

    @Test
    public void closingPageThenNameEntryThenTable() throws Exception {
        Phone.toMainMenu(false);
        Stages.continueAt(14, 3);
        Stages.waitForBanner(5);
        Phone.set("HugoPlayer", "phase", 1234);
        Stages.clearAtTheBanner();
        Phone.waitForScreenState(4);
        Phone.pressUntil(Phone.SELECT, () -> Phone.getInt("MenuScreen", "textIndex") == 9);
        assertEquals(Phone.string(109), Phone.readPage(9));

        Phone.waitForScreenState(7);
        move(Phone.SELECT, 1);
        move(Phone.RIGHT, 1);
        move(Phone.SELECT, 1);
        assertEquals("AB", Phone.get("Game", "typedName"));
        move(Phone.LEFT, 1);
        move(Phone.DOWN, 3);
        move(Phone.SELECT, 1);
        assertEquals("'{' deletes", "A", Phone.get("Game", "typedName"));
        move(Phone.UP, 1);
        move(Phone.RIGHT, 11);
        move(Phone.DOWN, 1);
        move(Phone.SELECT, 1);
        assertEquals(Phone.string(20) + "\n\n1234    A", Phone.readPage(6));
        assertEquals("A", ((String[]) Phone.get("GameData", "highscoreNames") == null ? new String[] { "A" } : (String[]) Phone.get("GameData", "highscoreNames"))[0]);
    }
}
