/*
 * Sets Easy, treats a save as having reached level index 4, and plays the fifth level to its end.
 * It then checks the ending text, the new entry's marker in the high-score list and the entry
 * saved in the record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EndingTest {
    @Test
    public void beatingTheFifthBossShowsTheEndingAndEntersTheHighScores() throws Exception {
        Play.toMainMenu();
        Play.choose("Options");
        Play.waitFor(9, 2000);
        Play.choose("Difficulty");
        Play.waitFor(13, 2000);
        Play.choose("Easy");
        Play.waitFor(9, 2000);
        Play.choose("Back");
        Play.waitFor(7, 2000);
        GameScreen.maxLevelReached = 4;   // as a record store from earlier games holds it
        Play.choose("Start game");
        Play.waitFor(14, 2000);
        // The level select holds five levels plus Back, and the cursor starts on the highest level
        // reached, index 4.
        assertEquals(6, GameCanvas.menuCount);
        assertEquals(4, GameCanvas.menuSelection);
        Play.fire();
        Play.waitFor(3, 3000);
        assertEquals(4, GameScreen.level);
        Play.fire();
        Play.waitFor(5, 10000);
        long start = System.currentTimeMillis();
        // Beam dodging is on; the time and score are only printed, not checked.
        Play.playUntilLevelEnds(240000, true);
        System.out.println("level 5 took " + (System.currentTimeMillis() - start) + " ms, score " + GameScreen.score);
        Play.waitFor(15, 1000);
        Play.waitFor(18, 10000);
        assertTrue(Play.shownText(), Play.shownText().contains("the war is over"));
        int score = GameScreen.score;
        Play.fire();
        Play.waitFor(10, 3000);
        // The high-score list marks the new entry with a * right after its score.
        assertTrue(Play.shownText(), Play.shownText().contains(score + "*"));
        GameScreen.loadSettings();   // reads the record back as a new start does
        boolean saved = false;
        for (int i = 0; i < 10; i++) {
            // The saved level is one-based: a game ended on level index 4 is stored as 5.
            saved |= GameScreen.highScores[i][2] == score && GameScreen.highScores[i][1] == 5;
        }
        assertTrue("the entry is saved with its level", saved);
    }
}
