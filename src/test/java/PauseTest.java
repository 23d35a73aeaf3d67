/*
 * LEFT_SOFT in play opens the pause menu, screen 17, which freezes the map scroll; Resume lets
 * mapRow advance again. Options opens the five-entry options menu and returns to the pause menu.
 * Quit asks first on screen -8 before FIRE reaches the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
    @Test
    public void pauseMenuResumesOpensOptionsAndQuitsAfterAsking() {
        Play.toMainMenu();
        Play.startGame();
        Play.press(Play.LEFT_SOFT);
        Play.waitFor(17, 2000);
        int row = GameScreen.mapRow;
        Play.frames(10);
        assertEquals("play stands still", row, GameScreen.mapRow);

        Play.choose("Resume");
        Play.waitFor(5, 2000);
        Play.frames(10);
        assertTrue(GameScreen.mapRow > row);

        Play.press(Play.LEFT_SOFT);
        Play.waitFor(17, 2000);
        Play.choose("Options");
        Play.waitFor(9, 2000);
        assertEquals(5, GameCanvas.menuCount);
        Play.choose("Back");
        Play.waitFor(17, 2000);

        Play.choose("Quit");
        Play.waitFor(-8, 2000);
        Play.frames(5);
        assertEquals(-8, GameCanvas.currentScreen);
        Play.fire();
        Play.waitFor(7, 3000);
    }
}
