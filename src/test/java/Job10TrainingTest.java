/*
 * Opens training, the fifth main menu item, checks short mode, and checks that the rider advances
 * on its own. It then gathers each new page shown in slot 8 of the wrap source until stage 1
 * begins, pressing select whenever the wrap phase is 1. The first six pages must be strings 0 to
 * 5, and page 7 must follow as string 6 with game mode 0. Finally, the right soft key must reach
 * phase 4 and menu 0.
 */
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Job 10: the training stages play themselves with their text pages; back aborts. */
public class Job10TrainingTest {

    @Test
    public void trainingPlaysItselfWithItsPagesAndBackAborts() throws Exception {
        Phone.toMainMenu(false);
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.SELECT);
        Phone.waitForScreenState(3);
        Phone.waitUntil("the first page", () -> Phone.string(0).equals(((String[]) Phone.get("MenuScreen", "wrapSource"))[8]));
        assertEquals(Boolean.TRUE, Phone.get("RoadStage", "shortMode"));
        int start = Phone.getInt("HugoPlayer", "distance");
        // The rider must cover more than 64 << 10, which is 65536 distance units.
        Phone.waitUntil("the rider rides by itself", () -> Phone.getInt("HugoPlayer", "distance") > start + (64 << 10));

        List<String> pages = new ArrayList<String>();
        Phone.waitUntil("the second training stage", () -> {
            String page = ((String[]) Phone.get("MenuScreen", "wrapSource"))[8];
            if (!pages.contains(page)) {
                pages.add(page);
            }
            if (Phone.getInt("MenuScreen", "wrapPhase") == 1) {
                Phone.press(Phone.SELECT);
            }
            return Phone.getInt("RoadStage", "stageNumber") == 1;
        }, 90000);
        for (int i = 0; i < 6; i++) {
            assertEquals(Phone.string(i), pages.get(i));
        }
        Phone.waitUntil("page 7 of the training", () -> Phone.string(6).equals(((String[]) Phone.get("MenuScreen", "wrapSource"))[8]));
        assertEquals("the bomb training comes second", 0, Phone.getInt("RoadStage", "gameMode"));

        // The training clears the keys every frame, so a press can fall between two reads.
        Phone.pressUntil(Phone.SOFT_RIGHT, () -> Phone.getInt("RoadStage", "phase") == 4);
        Phone.waitForMenu(0);
    }
}
