/*
 * Starts with music off and no title song, then opens the options menu at item 2 and toggles its
 * first entry. The label first becomes strings 96 and 94 and the song starts, then strings 96 and
 * 95 and the song stops. Toggling the second entry gives strings 97 and 95 and clears sfxOn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Job 8: music and sound toggle, and the title song follows the music setting. */
public class Job08OptionsTest {

    @Test
    public void musicAndSoundToggleAndTheTitleSongFollows() throws Exception {
        Phone.toMainMenu(false);
        assertFalse((Boolean) Phone.get("GameData", "musicOn"));
        assertFalse("no title song with music off", Phone.titleSongState() == 400);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Phone.waitForMenu(2);

        Phone.press(Phone.SELECT);
        // The label array is read once and checked again after each toggle, so the labels must
        // change inside this same array.
        String[] labels = (String[]) Phone.get("MenuScreen", "menuLabels");
        assertEquals(Phone.string(96) + " " + Phone.string(94), labels[0]);
        Phone.waitUntil("the title song starts", () -> Phone.titleSongState() == 400);
        Phone.press(Phone.SELECT);
        assertEquals(Phone.string(96) + " " + Phone.string(95), labels[0]);
        Phone.waitUntil("the title song stops", () -> Phone.titleSongState() != 400);

        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        assertEquals(Phone.string(97) + " " + Phone.string(95), labels[1]);
        assertFalse((Boolean) Phone.get("GameData", "sfxOn"));
    }
}
