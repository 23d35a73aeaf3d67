/*
 * Changes each option through the options menu, screen 9. It then checks that the settings record
 * holds the new values and that loadSettings restores them over fields changed in memory.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class OptionsTest {
    @Test
    public void settingsAreChangedSavedAndReadBack() throws Exception {
        Play.toMainMenu();
        Play.choose("Options");
        Play.waitFor(9, 2000);
        assertEquals("Sound", Play.selected());
        // On Sound and Tutorial, FIRE flips the setting, here from on to off, and the options menu
        // stays open.
        Play.fire();
        assertFalse(GameScreen.soundEnabled);
        Play.choose("Tutorial");
        assertFalse(GameScreen.tutorialEnabled);

        Play.choose("Difficulty");
        Play.waitFor(13, 2000);
        Play.choose("Hard");
        Play.waitFor(9, 2000);
        assertEquals(2, GameScreen.difficulty);
        // Hard is difficulty 2 and brings damagePercent to 100.
        assertEquals(100, GameScreen.damagePercent);

        Play.choose("Controls");
        Play.waitFor(8, 2000);
        // The controls screen, 8, is left with FIRE after DOWN has been held.
        Play.hold(Play.key(Canvas.DOWN), 4);
        Play.fire();
        Play.waitFor(9, 2000);

        Play.choose("About");
        Play.waitFor(-3, 2000);
        Play.frames(5);
        // Play.press holds FIRE for two frames, and About must not close on the same press that
        // opened it.
        assertEquals("About stays open after the FIRE that opened it", -3, GameCanvas.currentScreen);
        Play.fire();
        Play.waitFor(9, 2000);

        Play.choose("Back");
        Play.waitFor(7, 2000);

        byte[] record = Play.settingsRecord();
        // Record bytes: 1 is sound, 53 tutorial, 54 difficulty.
        assertEquals("sound off", 0, record[1]);
        assertEquals("tutorial off", 0, record[53]);
        assertEquals("hard", 2, record[54]);

        // a new start reads the same record back
        GameScreen.soundEnabled = true;
        GameScreen.tutorialEnabled = true;
        GameScreen.difficulty = 0;
        GameScreen.loadSettings();
        assertFalse(GameScreen.soundEnabled);
        assertFalse(GameScreen.tutorialEnabled);
        assertEquals(2, GameScreen.difficulty);
        // loadSettings derives damagePercent again from the difficulty it reads.
        assertTrue(GameScreen.damagePercent == 100);
    }
}
