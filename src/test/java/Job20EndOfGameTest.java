/*
 * Continues at stage 14 with three lives and a score of 1234, clears it, and presses select until
 * text page 9 shows string 109. Name entry on screen 7 follows. There the helpers read the settled
 * cursor cell, step the cursor with short key taps and select grid cells. The test types A and B,
 * deletes a letter with cell (0, 3) and ends with cell (11, 3), after which the table lists 1234
 * with the name A.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 20: after stage 15 the closing page, then a qualifying score asks for a name. */
public class Job20EndOfGameTest {

    /** The letter grid cell under the settled cursor, as { column, row }. */
    private static int[] cell() throws Exception {
        int[] at = new int[2];
        Phone.waitUntil("the cursor settles", () -> {
            int x = Phone.getInt("Game", "cursorX");
            int y = Phone.getInt("Game", "cursorY");
            Thread.sleep(100);
            // Cells are 10 by 14 pixels, rounded with +4 and +7; for example, a cursor 25 pixels
            // right of gridX is column (25 + 4) / 10 = 2.
            at[0] = (x - Phone.getInt("Game", "gridX") + 4) / 10;
            at[1] = (y - Phone.getInt("Game", "gridY") + 7) / 14;
            // The cell counts only when the cursor held still across the 100 ms sleep.
            return x == Phone.getInt("Game", "cursorX") && y == Phone.getInt("Game", "cursorY");
        });
        return at;
    }

    private static void tap(int keyCode) throws Exception {
        Phone.hold(keyCode);
        Thread.sleep(50);
        Phone.release(keyCode);
    }

    /** Moves the cursor over the grid with the arrow keys; row 3 is left and entered upright. */
    private static void moveTo(int column, int row) throws Exception {
        for (int i = 0; i < 40; i++) {
            int[] at = cell();
            if (at[0] == column && at[1] == row) {
                return;
            }
            if (at[0] != column) {
                // On row 3 the cursor is moved up first, so columns are changed only on other
                // rows.
                tap(at[1] == 3 ? Phone.UP : at[0] < column ? Phone.RIGHT : Phone.LEFT);
            } else {
                tap(at[1] < row ? Phone.DOWN : Phone.UP);
            }
        }
        throw new AssertionError("cursor not at " + column + ", " + row);
    }

    private static void type(int column, int row) throws Exception {
        moveTo(column, row);
        String before = (String) Phone.get("Game", "typedName");
        tap(Phone.SELECT);
        Phone.waitUntil("a key of the grid", () -> !before.equals(Phone.get("Game", "typedName")) || Phone.getInt("MainCanvas", "screenState") != 7);
    }

    @Test
    public void closingPageThenNameEntryThenTable() throws Exception {
        Phone.toMainMenu(false);
        Stages.continueAt(14, 3);
        Stages.waitForBanner(5);
        Phone.set("HugoPlayer", "score", 1234);
        Stages.clearAtTheBanner();
        Phone.waitForScreenState(4);
        Phone.pressUntil(Phone.SELECT, () -> Phone.getInt("MenuScreen", "textIndex") == 9);
        assertEquals(Phone.string(109), Phone.readPage(9));

        Phone.waitForScreenState(7);
        type(0, 0);
        type(1, 0);
        assertEquals("AB", Phone.get("Game", "typedName"));
        type(0, 3);
        assertEquals("'{' deletes", "A", Phone.get("Game", "typedName"));
        type(11, 3);
        assertEquals(Phone.string(20) + "\n\n1234    A", Phone.readPage(6));
    }
}
