/*
 * Tries the game's helpers directly on the static state of a MIDlet that was started but left on
 * its first screen. It covers fixed-point maths with 12 fraction bits, the 120-step angle scale,
 * collisions, the wingman's fire rate, and the high-score table and its record. It also covers
 * packed resources, font metrics, text layout and key latching. The tests place actors in the
 * shared static entity table and reset flag 3 on them afterwards; the order of tests in this class
 * is not fixed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, tried on the started MIDlet while it waits on its first screen. */
public class RulesTest {
    static GameCanvas canvas;

    @BeforeClass
    public static void start() {
        canvas = Play.start();
    }

    @Test
    public void fixedPointMaths() {
        // 4096 is 1.0, so 6144 * 8192 >> 12 = 12288, which is 3.0.
        assertEquals("1.5 * 2.0", 3 << 12, GameScreen.fixedMul(6144, 8192));
        // -1.5 * 1.5 = -2.25, and -2.25 * 4096 = -9216; the sign is kept.
        assertEquals("-1.5 * 1.5", -9216, GameScreen.fixedMul(-6144, 6144));
        assertEquals("6.0 / 2.0", 3 << 12, GameScreen.fixedDiv(6 << 12, 2 << 12));
        assertEquals("1.0 / -0.5", -(2 << 12), GameScreen.fixedDiv(4096, -2048));
        // The tolerance 81920 is 20.0 in this scale, 1% of 2000.0.
        assertEquals("1000.0 / 0.5 keeps its scale, within 1%", 2000 << 12, GameScreen.fixedDiv(1000 << 12, 2048), 81920);
        assertEquals("sqrt 4.0", 2 << 12, GameScreen.fixedSqrt(4 << 12), 2);
        assertEquals("sqrt 2000.0", 183171, GameScreen.fixedSqrt(2000 << 12), 8);
        // A full turn is 120 steps. 30 is a quarter turn with sine 1.0, and 90 is three quarters
        // with sine -1.0; -10 and 110 are the same angle.
        assertEquals("a quarter turn", 4096, GameScreen.sinFixed(30));
        assertEquals("three quarters", -4096, GameScreen.sinFixed(90));
        assertEquals("wraps below zero", GameScreen.sinFixed(110), GameScreen.sinFixed(-10));
        assertEquals(4096, GameScreen.cosFixed(0));
        // The second argument is the offset of the vector in the array. Up, (0, 1), gives 30, left
        // gives 60, and right gives 120 rather than 0.
        assertEquals("straight up", 30, GameScreen.angleOf(new int[] {0, 4096}, 0));
        assertEquals("left", 60, GameScreen.angleOf(new int[] {-4096, 0}, 0));
        assertEquals("right", 120, GameScreen.angleOf(new int[] {4096, 0}, 0));
        int[] v = {3 << 12, 4 << 12};
        // (3, 4) has length 5, so unit length is 0.6 * 4096 = 2457.6 and 0.8 * 4096 = 3276.8,
        // within 8 of 2458 and 3277.
        GameScreen.normalizeVector(v, 0);
        assertEquals(2458, v[0], 8);
        assertEquals(3277, v[1], 8);
    }

    @Test
    public void shotsHitWhatTheyOverlapEdgesIncluded() {
        Actor shot = GameScreen.entities[32];
        Actor enemy = GameScreen.entities[103];
        // The shot's entry differs from the enemy's in its second value, which moves the shot's
        // centre 19 away. The enemy's health is kept to detect the hit.
        enemy.parseEntry(new int[] {15, 100, 100}, 0, -1);
        byte health = enemy.health;
        // a 7-wide shot and a 32-wide enemy touch when their centres are 19 apart
        shot.parseEntry(new int[] {3, 100 + 19, 100}, 0, 0x1a);
        // Half-widths 3.5 and 16 add to 19.5, so centres 19 apart overlap and centres 21 apart do
        // not.
        GameScreen.resolveCollisions();
        assertFalse("the shot is spent", shot.hasFlag(1));
        assertTrue("the enemy is hurt", enemy.health < health);

        health = enemy.health;
        shot.parseEntry(new int[] {3, 100 + 21, 100}, 0, 0x1a);
        GameScreen.resolveCollisions();
        // A shot that misses stays active, and the enemy's health is unchanged.
        assertTrue("a miss", shot.hasFlag(1));
        assertEquals(health, enemy.health);
        // Flag 3 is reset on both actors before other tests use the shared table.
        shot.setFlag(3, false);
        enemy.setFlag(3, false);
    }

    @Test
    public void theWingmanRestsBetweenShotsAsTheShipDoes() {
        Actor wingman = GameScreen.entities[27];
        wingman.parseEntry(new int[] {1, 100, 100}, 0, -1);
        wingman.setState(1);
        int shots = 0;
        boolean firedLast = false;
        // Counts the active shots in slots 36 to 39 after each of six updates; a rise on two
        // updates running would be firing without a rest.
        for (int update = 0; update < 6; update++) {
            wingman.update(100);
            int now = 0;
            for (int i = 36; i <= 39; i++) {
                now += GameScreen.entities[i].hasFlag(1) ? 1 : 0;
            }
            assertFalse("a shot on two updates running", now > shots && firedLast);
            firedLast = now > shots;
            shots = now;
        }
        assertTrue("it fires", shots > 0);
        for (int i = 36; i <= 39; i++) {
            GameScreen.entities[i].setFlag(3, false);
        }
        wingman.setFlag(3, false);
    }

    @Test
    public void settingsRecordKeepsScoresAndRanksTiesBelow() throws Exception {
        // The starting table runs from 500000 down to 50000 in steps of 50000, so 400000 ties the
        // entry at index 2. The new entry goes in below it at index 3, and the old index 8,
        // 100000, moves down to become the last.
        GameScreen.addHighScore(400000, 3);
        assertEquals(400000, GameScreen.highScores[2][2]);
        assertEquals("a tie ranks below", 400000, GameScreen.highScores[3][2]);
        assertEquals(3, GameScreen.highScores[3][1]);
        assertEquals("the last drops out", 100000, GameScreen.highScores[9][2]);

        // Column 1 is the level and column 2 the score. The values are saved and then overwritten
        // in memory, so the ones read back can only come from the record.
        GameScreen.highScores[9][2] = -5;
        GameScreen.maxLevelReached = 3;
        GameScreen.saveSettings();
        GameScreen.highScores[9][2] = 0;
        GameScreen.maxLevelReached = 0;
        GameScreen.loadSettings();
        assertEquals("negative scores round-trip", -5, GameScreen.highScores[9][2]);
        assertEquals(3, GameScreen.maxLevelReached);
        // Byte 0 of record 1 holds maxLevelReached.
        assertEquals(3, Play.settingsRecord()[0]);
        GameScreen.maxLevelReached = 0;
    }

    @Test
    public void packedResourcesAndFontMetrics() throws Exception {
        // Entry 0 of dat.wad is 36 frames of 8 bytes, 288 bytes; entry 2 is 3 frames, 24 bytes.
        assertEquals("tables are 8 bytes a frame", 36 * 8, GameCanvas.readStream(GameCanvas.openResource("dat.wad", 0)).length);
        assertEquals(3 * 8, GameCanvas.readStream(GameCanvas.openResource("dat.wad", 2)).length);
        java.io.InputStream map = GameCanvas.openResource("umap.wad", 3);
        assertEquals(0, map.read());
        map.close();
        // String set 0 is loaded into texts; the CR before each LF is dropped, so texts[16] is
        // exactly About and texts[0] is empty.
        canvas.loadStrings(0);
        assertEquals("the CR before each LF is dropped", "About", GameCanvas.texts[16]);
        assertEquals("", GameCanvas.texts[0]);
        // advances of all glyphs but the last, which counts its width: 8 + 7
        assertEquals(15, GameScreen.digitFont.getStringWidth("12"));
        // A space has no drawn width: "1 " measures 8, the advance of 1, plus 0.
        assertEquals("a space draws nothing but advances", 8, GameScreen.digitFont.getStringWidth("1 "));

        // "12" of "0012", right-aligned at 100 with white glyphs, ends at 100
        BitmapFont lit = new BitmapFont(Image.createImage(96, 8));
        lit.charIndex = GameScreen.digitFont.charIndex;
        lit.glyphMetrics = GameScreen.digitFont.glyphMetrics;
        Image screen = Image.createImage(120, 8);
        Graphics g = screen.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 120, 8);
        // Offset 2 and length 2 select "12". Right alignment uses that substring's width, 15, so
        // the glyphs span x 85 to 99 and pixel 99 is lit.
        lit.drawText(g, "0012", 2, 2, 100, 0, Graphics.RIGHT);
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 99, 0, 1, 1);
        assertEquals("the substring's own width places it", 0xFFFFFF, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void textLayoutTagsAndWrapping() throws Exception {
        BitmapFont font = GameScreen.font;
        String text = "<ar>one <cFF00FF>two<d20> three four five six seven eight nine ten";
        // Lays the text out for a box 60 wide and 200 high. The item columns used here are 0 the
        // start, 1 the kind, 2 the length and 4 the value.
        canvas.setScrollText(text, font, 60, 200);
        int[][] items = (int[][]) Play.field("layoutItems");
        // Item 0 is the <ar> tag, kind 2 with value 8, which is Graphics.RIGHT; item 2 is the
        // colour tag and item 4 the delay tag.
        assertEquals("alignment tag", 2, items[0][1]);
        assertEquals("right", 8, items[0][4]);
        assertEquals("<ar> is 4 long", 4, items[0][2]);
        assertEquals("colour", 0xFF00FF, items[2][4]);
        assertEquals("<cFF00FF> is 9 long", 9, items[2][2]);
        assertEquals("delay", 20, items[4][4]);
        int lines = ((Integer) Play.field("lineCount")).intValue();
        int[][] rows = (int[][]) Play.field("layoutLines");
        assertTrue(lines > 1);
        for (int i = 0; i < lines; i++) {
            // A line's columns 4 and 5 add up to its right edge, which must stay under the width
            // less 2.
            assertTrue("line " + i + " fits", rows[i][4] + rows[i][5] < 60 - 2);
        }

        // The blank line between the two LF characters still counts as a line.
        canvas.setScrollText("a\n\nb", font, 60, 200);
        assertEquals(3, ((Integer) Play.field("lineCount")).intValue());
        assertEquals("an empty line", 1, ((int[][]) Play.field("layoutLines"))[1][3]);

        canvas.setScrollText(" one two", font, 60, 200);
        // The first item starts at index 1, past the space.
        assertEquals("a leading space is dropped", 1, ((int[][]) Play.field("layoutItems"))[0][0]);

        // lineCapacity is the size of the line table; exactly that many lines in a tall box must
        // all be laid out and drawn.
        int capacity = ((Integer) Play.field("lineCapacity")).intValue();
        StringBuffer full = new StringBuffer("0");
        for (int i = 1; i < capacity; i++) {
            full.append('\n').append(i);
        }
        canvas.setScrollText(full.toString(), font, 60, 4000);
        assertEquals("as many lines as the table holds", capacity, ((Integer) Play.field("lineCount")).intValue());
        canvas.drawScrollText(Image.createImage(60, 4000).getGraphics(), 0, 0);
        assertFalse("all shown", ((Boolean) Play.field("moreBelow")).booleanValue());
    }

    @Test
    public void aKeyIsPressedForOneFrameAndReleasedForOne() {
        // Keys latch once per frame. After setKeyBit, the next latch reports the key pressed and
        // held, and the latch after that no longer reports it pressed. After clearKeyBit, the next
        // latch reports it released, and only once.
        GameCanvas.clearKeys();
        GameCanvas.setKeyBit(4096);
        canvas.latchKeys();
        assertTrue(GameCanvas.isKeyPressed(4096 | 4));
        assertTrue(GameCanvas.isKeyHeld(4096));
        canvas.latchKeys();
        assertFalse("only once", GameCanvas.isKeyPressed(4096));
        GameCanvas.clearKeyBit(4096);
        canvas.latchKeys();
        assertTrue(GameCanvas.isKeyReleased(4096));
        canvas.latchKeys();
        assertFalse(GameCanvas.isKeyReleased(4096));
    }
}
