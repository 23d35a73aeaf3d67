/*
 * Exit opens a confirmation dialog, screen -8, that waits for an answer. Entry 0 goes back to the
 * main menu, and entry 1, where the cursor starts, stops the canvas's loop and leaves screen -9.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MainMenuTest {
    @Test
    public void exitAsksFirstAndNoReturnsYesEnds() {
        Play.toMainMenu();
        // LEFT from the first entry wraps round to Exit, the last entry.
        Play.press(Play.key(Canvas.LEFT));
        assertEquals("Exit", Play.selected());
        Play.fire();
        Play.waitFor(-8, 2000);
        Play.frames(5);
        assertEquals("the dialog stays until answered", -8, GameCanvas.currentScreen);
        assertEquals(1, GameCanvas.menuSelection);

        Play.press(Play.key(Canvas.LEFT));
        assertEquals(0, GameCanvas.menuSelection);
        Play.fire();
        Play.waitFor(7, 2000);

        Play.choose("Exit");
        Play.waitFor(-8, 2000);
        Play.fire();
        Play.frames(10);
        assertFalse(StealthMidlet.canvas.running);
        assertTrue(GameCanvas.currentScreen == -9);
    }
}
