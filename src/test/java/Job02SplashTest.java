/*
 * Samples the splash screen every 10 ms while the screen state stays 9. It tells the logo sheets
 * apart by object identity, in the order they first appear. For each sheet it keeps the largest
 * and smallest x seen and counts the samples taken at the centred x. It then checks that each
 * sheet came in from the right, held at the centre and left past the left edge.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Job 2: the two logo sheets slide in, hold and slide out. */
public class Job02SplashTest {

    @Test
    public void bothLogosSlideInHoldAndSlideOut() throws Exception {
        Phone.start();
        Phone.answerMusicQuestion(Phone.SOFT_RIGHT);
        Phone.waitForScreenState(9);
        List<Object> sheets = new ArrayList<Object>();
        int width = Phone.getInt("MainCanvas", "screenWidth");
        int[] held = new int[2];
        int[] rightmost = { Integer.MIN_VALUE, Integer.MIN_VALUE };
        int[] leftmost = { Integer.MAX_VALUE, Integer.MAX_VALUE };
        while (Phone.getInt("MainCanvas", "screenState") == 9) {
            Object sheet = Phone.get("Game", "splashSprite");
            if (!sheets.contains(sheet)) {
                sheets.add(sheet);
            }
            int i = sheets.indexOf(sheet);
            int x = Phone.getInt("Game", "logoX");
            short[] size = (short[]) Phone.field(sheet, "defaultOffsets");
            // The centred x is half of the screen width left over beside the sheet, with size[2]
            // used as the sheet width; for example, width 176 and a sheet of 100 give 38.
            if (x == (width - size[2]) / 2) {
                held[i]++;
            }
            rightmost[i] = Math.max(rightmost[i], x);
            leftmost[i] = Math.min(leftmost[i], x);
            Thread.sleep(10);
        }
        assertEquals("two logo sheets", 2, sheets.size());
        for (int i = 0; i < 2; i++) {
            short[] size = (short[]) Phone.field(sheets.get(i), "defaultOffsets");
            assertTrue("logo " + i + " comes in from the right", rightmost[i] > (width - size[2]) / 2 + 40);
            assertTrue("logo " + i + " holds in the centre", held[i] > 30);
            assertTrue("logo " + i + " leaves to the left", leftmost[i] < -size[2]);
        }
    }
}
