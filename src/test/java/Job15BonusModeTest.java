import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 15: stage mode 1, bonus items raise the counter; a bonus run drops a line of items. */
public class Job15BonusModeTest {

    private static int target() throws Exception {
        return Phone.getInt("RoadStage", "targetCounter");
    }

    @Test
    public void bonusItemsCountUpAndABonusRunDropsItems() throws Exception {
        Stages.select(0);
        Stages.go();
        assertEquals(1, Phone.getInt("RoadStage", "gameMode"));

        Stages.chase(a -> Stages.health(a, 1), false, () -> target() > 0);
        assertEquals("an item is worth 35", 35, target());
        Phone.waitUntil("the HUD counts up", () -> Phone.getInt("RoadStage", "counter") == 35);
        // Each item adds 44 to the combo count kept in savedModeTimer; at 96 a combo pays 70.
        Phone.set("RoadStage", "savedModeTimer", (byte) 52);
        Stages.chase(a -> Stages.health(a, 1), false, () -> target() > 35);
        assertEquals("a combo adds 70", 35 * 2 + 70, target());
        assertEquals(0, Phone.getInt("RoadStage", "savedModeTimer"));

        Phone.waitUntil("a bonus run", () -> Phone.getInt("RoadStage", "bonusState") != 0, 40000);
        Phone.waitUntil("an item falls", () -> {
            Object item = Stages.nearest(a -> Stages.health(a, 1) && (Boolean) Phone.field(a, "falling"));
            return item != null && (Integer) Phone.field(item, "altitude") > 0;
        });
        assertTrue(Phone.getInt("RoadStage", "objectCount") > 1);
    }
}
