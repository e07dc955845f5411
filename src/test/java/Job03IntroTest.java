/*
 * Lets the intro start with music on and checks that its song's player is in state 400 and that
 * the circle has begun to move. It then types 1, 1, 2 and expects screen state 8 within five
 * seconds. Afterwards the player must be out of state 400 and the song field must be cleared.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 3: the intro plays with its song; the key code 1, 1, 2 skips it. */
public class Job03IntroTest {

    @Test
    public void keyCodeSkipsTheIntroAndStopsItsSong() throws Exception {
        Phone.start();
        Phone.answerMusicQuestion(Phone.SOFT_LEFT);
        Phone.waitForScreenState(10);
        Object song = Phone.get("Game", "introSong");
        Object player = Phone.field(song, "player");
        assertEquals("the intro song plays", 400, Phone.invoke(player, "getState"));
        // Waiting for the circle to move ensures the keys arrive while the intro is running rather
        // than before it.
        Phone.waitUntil("the circle moves", () -> Phone.getInt("Game", "circleX") > 0);

        long start = System.currentTimeMillis();
        Phone.press('1');
        Phone.press('1');
        Phone.press('2');
        Phone.waitForScreenState(8);
        assertTrue("skipped before the knock at 13 s", System.currentTimeMillis() - start < 5000);
        assertTrue("the song stopped", ((Integer) Phone.invoke(player, "getState")) != 400);
        assertNull(Phone.get("Game", "introSong"));
    }
}
