/*
 * Drives the main menu. Two downs and an up leave item 1 selected, and a painted frame shows a
 * green button bottom left and a red one bottom right. Item 2 opens menu 2, the right soft key
 * goes back to menu 0, and a second right soft key clears the game instance.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 5: the main menu moves, opens items, shows its buttons, and back leaves the program. */
public class Job05MainMenuTest {

    @Test
    public void menuMovesOpensAndBackLeavesTheProgram() throws Exception {
        Phone.toMainMenu(false);
        Object menu = Phone.menu();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.UP);
        assertEquals(1, ((Number) Phone.field(menu, "selectedItem")).intValue());

        int w = Phone.getInt("MainCanvas", "screenWidth");
        int h = Phone.getInt("MainCanvas", "screenHeight");
        Image screen = Phone.paint(menu);
        // Pixels 10 in from each bottom corner fall inside the soft button graphics.
        assertEquals("left button (frame 3)", 0x3cc83c, Phone.pixel(screen, 10, h - 10));
        assertEquals("right button (frame 2)", 0xdc3c3c, Phone.pixel(screen, w - 10, h - 10));

        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Phone.waitForMenu(2);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForMenu(0);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitUntil("destroyApp", () -> Phone.get("Game", "instance") == null);
    }
}
