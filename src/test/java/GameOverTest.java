/*
 * Starts on the fifth level and flies at enemy-side actors until play ends. It then checks that no
 * life is left and that the main menu follows.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameOverTest {
    @Test
    public void losingTheLastLifeEndsTheGame() {
        Play.toMainMenu();
        GameScreen.maxLevelReached = 4;   // as a record store from earlier games holds it
        Play.choose("Start game");
        Play.waitFor(14, 2000);
        Play.fire();
        Play.waitFor(3, 3000);
        Play.fire();
        Play.waitFor(5, 10000);
        // flies into enemy fire until no life is left
        long end = System.currentTimeMillis() + 240000;
        while (GameCanvas.currentScreen == 5 && System.currentTimeMillis() < end) {
            // Slots 57 to 98 are tried first, then the beams in 138 to 141, then 99 to 137; with
            // none active the ship heads for x 128.
            Actor target = Play.active(57, 98);
            target = target != null ? target : Play.active(138, 141);
            target = target != null ? target : Play.active(99, 137);
            Play.steerTo(target != null ? target.x : 128);
        }
        Play.waitFor(15, 1000);
        assertEquals("game over", 0, GameScreen.lives);
        Play.waitFor(7, 10000);
    }
}
