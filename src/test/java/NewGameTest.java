/*
 * Starts level 1 three times: through Show help, through Play, tutorial off, and once more after
 * that. On the last start the briefing goes on to screen 4 and then play, with no tutorial
 * question.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void briefingTutorialChoiceAndLoadingLeadIntoPlay() throws Exception {
        Play.toMainMenu();
        Play.choose("Start game");
        Play.waitFor(3, 3000);
        assertTrue(Play.shownText(), Play.shownText().contains("Level 1\nBorder"));
        Play.fire();
        Play.waitFor(19, 3000);
        Play.choose("Show help");
        Play.waitFor(20, 3000);
        Play.fire();
        Play.waitFor(5, 10000);
        assertNotNull("level 1's map", GameScreen.mapTiles);
        // Level 1's map is 180 rows high, and a game starts with 3 lives.
        assertEquals(180, GameScreen.mapHeight);
        assertEquals(3, GameScreen.lives);
        Play.quitToMainMenu();

        Play.choose("Start game");
        Play.waitFor(3, 3000);
        Play.fire();
        Play.waitFor(19, 3000);
        Play.choose("Play, tutorial off");
        Play.waitFor(5, 10000);
        assertFalse(GameScreen.tutorialEnabled);
        // Byte 53 of the settings record holds the tutorial setting, saved as soon as it is
        // chosen.
        assertEquals(0, Play.settingsRecord()[53]);
        Play.quitToMainMenu();

        Play.choose("Start game");
        Play.waitFor(3, 3000);
        Play.fire();
        Play.waitFor(4, 2000);
        Play.waitFor(5, 10000);
    }
}
