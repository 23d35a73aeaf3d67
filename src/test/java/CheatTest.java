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
        int specials = GameScreen.specials;
        Play.fire();
        assertEquals("missiles still cost", specials - 2, GameScreen.specials);
    }
}
