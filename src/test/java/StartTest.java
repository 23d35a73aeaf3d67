/*
 * From the language list, FIRE leads through splash screens 1 and 2 to the main menu with Start
 * game under the cursor. The splash durations are printed, not checked.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void languageAndSplashScreensLeadToTheMainMenu() {
        Play.start();
        assertEquals(-2, GameCanvas.currentScreen);
        long chosen = System.currentTimeMillis();
        Play.fire();
        Play.waitFor(1, 2000);
        Play.waitFor(2, 6000);
        long second = System.currentTimeMillis();
        Play.waitFor(7, 6000);
        long menu = System.currentTimeMillis();
        System.out.println("splash 1 " + (second - chosen) + " ms, splash 2 " + (menu - second) + " ms");
        assertEquals("Start game", GameCanvas.texts[GameCanvas.menuItems[GameCanvas.menuSelection]]);
    }
}
