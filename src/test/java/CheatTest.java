/*
 * Starts a game, types the key sequence #, 1, #, 3, # during play, and checks that no cheat turns
 * on and that firing still takes two missiles from the stock.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class CheatTest {
    @Test
    public void theExpiredCheatSequenceIsRefused() {
        Play.toMainMenu();
        Play.startGame();
        for (int code : new int[] {'#', '1', '#', '3', '#'}) {
            Play.press(code);
        }
        assertFalse(GameCanvas.cheatActive);
        int missiles = GameScreen.missiles;
        Play.fire();
        assertEquals("missiles still cost", missiles - 2, GameScreen.missiles);
    }
}
