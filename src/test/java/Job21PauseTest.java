/*
 * Checks how the game answers the platform's pause calls. At the main menu with music on, pauseApp
 * must stop the title song and set GameData.paused, and startApp must turn musicOn back on and
 * restart the song. Inside stage 0, hideNotify must open the pause banner with music off. A key
 * press then clears paused and restores music, and SELECT on the banner returns the stage to play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 21: the platform's pause stops the title song or pauses a stage; a key or startApp resumes. */
public class Job21PauseTest {

    @Test
    public void pauseAppAndHideNotifyPauseAndResumeRestoresTheSettings() throws Exception {
        Phone.toMainMenu(true);
        Phone.waitUntil("the title song", () -> Phone.titleSongState() == 400);
        MIDletBridge.getMIDletAccess().pauseApp();
        assertFalse("the title song stops", Phone.titleSongState() == 400);
        assertTrue((Boolean) Phone.get("GameData", "paused"));
        MIDletBridge.getMIDletAccess().startApp();
        assertEquals(Boolean.TRUE, Phone.get("GameData", "musicOn"));
        Phone.waitUntil("the title song plays again", () -> Phone.titleSongState() == 400);

        Stages.open(0);
        Stages.go();
        // Canvas.hideNotify is the MIDP callback for the canvas leaving the screen, so calling it
        // reflectively stands in for the phone hiding the game mid-ride.
        Phone.invoke(Phone.canvas(), "hideNotify");
        assertEquals("the pause banner", 6, Phone.getInt("RoadStage", "phase"));
        assertFalse((Boolean) Phone.get("GameData", "musicOn"));
        Phone.press(Phone.UP);
        assertFalse((Boolean) Phone.get("GameData", "paused"));
        assertEquals(Boolean.TRUE, Phone.get("GameData", "musicOn"));
        // The banner is still in phase 6 after the resume, and it must have finished opening
        // before SELECT can take the stage back to phase 0.
        Stages.waitForBanner(6);
        Phone.press(Phone.SELECT);
        Phone.waitForField("RoadStage", "phase", (byte) 0);
    }
}
