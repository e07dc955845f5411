import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: the emulator starts Game, texts and high scores load, the music question shows. */
public class Job01StartTest {

    @Test
    public void confirmAtTheMusicQuestionStartsWithMusicOn() throws Exception {
        Phone.start();
        String[] strings = (String[]) Phone.get("GameData", "strings");
        assertEquals(110, strings.length);
        assertEquals("PLAY WITH MUSIC?", strings[24]);
        assertTrue("all 110 lines read", strings[109].length() > 0);
        assertEquals(10, ((int[]) Phone.get("GameData", "highscoreScores")).length);
        assertEquals("the question screen", 11, Phone.getInt("MainCanvas", "screenState"));

        // Music is cleared first, so a true value afterwards can only come from the left soft key
        // answer.
        Phone.set("GameData", "musicOn", false);
        Phone.answerMusicQuestion(Phone.SOFT_LEFT);
        assertEquals("the splash follows", 9, Phone.getInt("MainCanvas", "screenState"));
        assertEquals(Boolean.TRUE, Phone.get("GameData", "musicOn"));
    }
}
