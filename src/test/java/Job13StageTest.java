/*
 * Walks one stage from loading to game over. It paints the loading info screen into an offscreen
 * image and looks for white text on one row. It checks that the banner starts on START, that the
 * countdown shows three lights, and that the rider steers right, jumps and stays still while
 * paused. It then sets one life and steers into a pit until phase 3, checking that lives reach 0
 * and the tally hands back to menu 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 13: loading info, start banner, lights, go, steering, jumping, pause, pits and lives. */
public class Job13StageTest {

    @Test
    public void aStageLoadsStartsRidesPausesAndEndsWhenTheLivesRunOut() throws Exception {
        Stages.select(0);
        assertTrue("load progress reached the info screen", ((Number) Phone.field(Phone.canvas(), "pendingArg")).intValue() > 0);
        Object stage = Phone.get("MainCanvas", "scene");
        Image info = Image.createImage(Phone.getInt("MainCanvas", "screenWidth"), Phone.getInt("MainCanvas", "screenHeight"));
        Phone.invoke(stage, "paintFrame", info.getGraphics(), 400);
        // The stage name is looked for on row rowH + 23; with a screen height of 208, that is 26 +
        // 23 = row 49.
        int rowH = Phone.getInt("MainCanvas", "screenHeight") / 8;
        boolean text = false;
        for (int x = 0; x < info.getWidth(); x++) {
            text |= Phone.pixel(info, x, rowH + 16 + 7) == 0xffffff;
        }
        assertTrue("the stage's name is on the info screen", text);

        Stages.waitForBanner(5);
        assertEquals("START is chosen", 0, Phone.getInt("RoadStage", "menuSelection"));
        Phone.press(Phone.SELECT);
        boolean[] lights = new boolean[3];
        while (Phone.getInt("RoadStage", "startCountdown") > 0) {
            int c = Phone.getInt("RoadStage", "startCountdown");
            // A countdown above 60 marks the first light, 41 to 60 the second and 1 to 40 the
            // third; for example, 50 marks lights[1].
            lights[c > 60 ? 0 : c > 40 ? 1 : 2] = true;
            Thread.sleep(10);
        }
        assertTrue("three lights", lights[0] && lights[1] && lights[2]);
        Phone.waitUntil("the rider moves", () -> Phone.getInt("HugoPlayer", "scrollSpeed") > 0);

        int x = Phone.getInt("HugoPlayer", "posX");
        Phone.hold(Phone.RIGHT);
        Thread.sleep(300);
        Phone.release(Phone.RIGHT);
        // Steering must move posX by more than 4096, which is 4 << 10.
        assertTrue("steers right", Phone.getInt("HugoPlayer", "posX") > x + 4096);
        Phone.hold(Phone.SELECT);
        Phone.waitUntil("a jump", () -> Phone.getInt("HugoPlayer", "posY") > 0, 3000);
        Phone.release(Phone.SELECT);

        Phone.pressUntil(Phone.SOFT_RIGHT, () -> Phone.getInt("RoadStage", "phase") == 6);
        Stages.waitForBanner(6);
        int distance = Phone.getInt("HugoPlayer", "distance");
        Thread.sleep(300);
        assertEquals("paused", distance, Phone.getInt("HugoPlayer", "distance"));
        Phone.press(Phone.SELECT);
        Phone.waitForField("RoadStage", "phase", (byte) 0);

        // On the last life a fall into a pit ends the game.
        Phone.set("HugoPlayer", "lives", (byte) 1);
        Stages.chase(a -> false, false, () -> {
            byte[] tiles = (byte[]) Phone.get("RoadStage", "tileTypes");
            byte[] lanes = (byte[]) Phone.get("RoadStage", "collisionTable");
            int at = Phone.getInt("HugoPlayer", "trackIndex");
            for (int i = 1; i < 6; i++) {
                int tile = tiles[(at + i) % tiles.length];
                for (int lane = 0; lane < 4; lane++) {
                    if (lanes[tile * 4 + lane] == 99) {
                        // A collision byte of 99 marks the lane to steer into, looking one to five
                        // tiles ahead with the index wrapping round the track. Lane 0 maps to
                        // (0*24 - 36) << 10 = -36864 and lane 3 to 36864.
                        Stages.steer((lane * 24 - 36) << 10);
                    }
                }
            }
            return Phone.getInt("RoadStage", "phase") == 3;
        });
        assertEquals(0, Phone.getInt("HugoPlayer", "lives"));
        Phone.waitForScreenState(4);
        Phone.pressUntil(Phone.SELECT, () -> Phone.menu() != null);
        Phone.waitForMenu(1);
    }
}
