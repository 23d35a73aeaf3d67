/*
 * Reads the high-score list and the help text from the scrolling box of their screens, then leaves
 * each screen with FIRE back to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class HighScoresAndHelpTest {
    @Test
    public void highScoresListTenEntriesAndHelpNamesTheKeys() throws Exception {
        Play.toMainMenu();
        Play.choose("High scores");
        Play.waitFor(10, 2000);
        String list = Play.shownText();
        // An unplayed list runs from 500000 at level 5 down to 50000 at level 1.
        assertTrue(list, list.startsWith("<ac>01 5  500000"));
        assertTrue(list, list.endsWith("10 1   50000"));
        // There is no newline after the last entry, so splitting gives exactly ten lines.
        assertEquals(10, list.split("\n").length);
        Play.fire();
        Play.waitFor(7, 2000);

        Play.choose("Help");
        Play.waitFor(12, 2000);
        String help = Play.shownText();
        assertTrue(help, help.contains("Missiles fly at the nearest enemy:\n(5, Fire)"));
        assertTrue(help, help.contains("The bomb hits everything on the screen:\n(*)"));
        assertTrue(help, help.contains("for a while:\n(0)"));
        Play.hold(Play.key(Canvas.DOWN), 6);
        Play.fire();
        Play.waitFor(7, 2000);
    }
}
