import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Starts StealthMidlet the way MicroEmulator's headless mode does, with the MIDlet's classes on
 * the system class loader so that a test sees the game's own static fields, and presses keys
 * through the canvas's key handlers while the game's own thread runs. Each test class runs in a
 * JVM of its own (see the pom), so each starts the MIDlet afresh.
 */
final class Play {
    /**
     * frames() only sleeps for this long and does not wait on the game thread, so waits are
     * approximate.
     */
    static final int FRAME_MS = 80;
    /**
     * This is the char code of '*', the star key.
     */
    static final int STAR = 42;
    /**
     * The left soft key code that the game reads.
     */
    static final int LEFT_SOFT = -6;

    private Play() {}

    /** Starts the MIDlet once per JVM and waits for the language list. */
    static GameCanvas start() {
        // The MIDlet sets canvas once it starts, so this check makes a second call in the same JVM
        // reuse it.
        if (StealthMidlet.canvas == null) {
            Headless.main(new String[] {"--appclassloader", "system", "StealthMidlet"});
            // Screen -2 is the language list.
            waitFor(-2, 10000);
        }
        return StealthMidlet.canvas;
    }

    static int key(int gameAction) {
        // Game action keys use the canvas's own code mapping rather than fixed numbers.
        return StealthMidlet.canvas.getKeyCode(gameAction);
    }

    static int digit(int d) {
        // Digit key codes are their character codes, so digit(6) gives 54.
        return '0' + d;
    }

    /** Holds a key for two frames, as a person's press lasts longer than a frame. */
    static void press(int keyCode) {
        hold(keyCode, 2);
        // The extra frame lets the game see the release before any next press.
        frames(1);
    }

    static void fire() {
        press(key(Canvas.FIRE));
    }

    static void hold(int keyCode, int frameCount) {
        StealthMidlet.canvas.keyPressed(keyCode);
        frames(frameCount);
        StealthMidlet.canvas.keyReleased(keyCode);
        frames(1);
    }

    static void frames(int count) {
        try {
            // The cast to long keeps count * 80 from overflowing int.
            Thread.sleep((long) count * FRAME_MS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits until the game shows the screen, failing after the timeout. */
    static void waitFor(int screen, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        // Being on the screen is not enough: no switch may be pending and no clear outstanding.
        while (GameCanvas.currentScreen != screen || GameCanvas.nextScreen != -1 || GameCanvas.clearPending) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen " + screen + " not reached; on " + GameCanvas.currentScreen);
            }
            frames(1);
        }
        // Two more frames let the new screen run before the test acts on it.
        frames(2);
    }

    /** From the language list through both splash screens to the main menu. */
    static void toMainMenu() {
        start();
        fire();
        waitFor(7, 12000);
    }

    /** The label of the menu entry under the cursor. */
    static String selected() {
        return GameCanvas.texts[GameCanvas.menuItems[GameCanvas.menuSelection]];
    }

    /** Moves a menu's cursor right to the entry and chooses it with FIRE. */
    static void choose(String label) {
        // Menus wrap, so at most menuCount presses visit every entry once.
        for (int i = 0; i < GameCanvas.menuCount && !label.equals(selected()); i++) {
            press(key(Canvas.RIGHT));
        }
        if (!label.equals(selected())) {
            throw new AssertionError("no menu entry " + label);
        }
        fire();
    }

    /** From the main menu through the briefing and the tutorial choice into play. */
    static void startGame() {
        choose("Start game");
        waitFor(3, 3000);
        fire();
        // This mirrors when the game shows the tutorial choice.
        if (GameScreen.tutorialEnabled && GameScreen.level == 0) {
            waitFor(19, 3000);
            choose("Play");
        }
        waitFor(5, 10000);
    }

    /** From play through the pause menu's Quit and its confirmation to the main menu. */
    static void quitToMainMenu() {
        press(LEFT_SOFT);
        waitFor(17, 2000);
        choose("Quit");
        waitFor(-8, 2000);
        fire();
        waitFor(7, 3000);
    }

    /** Steers the player toward x with the arrow keys, a few frames at most. */
    static void steerTo(int x) {
        int px = GameScreen.entities[26].x;
        // A 6-pixel dead zone on each side stops the ship from swinging back and forth around the
        // target.
        if (x > px + 6) {
            hold(key(Canvas.RIGHT), 1);
        } else if (x < px - 6) {
            hold(key(Canvas.LEFT), 1);
        } else {
            // Waiting here keeps each call about as long as a key hold.
            frames(2);
        }
    }

    /** The first active actor in the slot range, or null. */
    static Actor active(int first, int last) {
        for (int i = first; i <= last; i++) {
            // Flag 1 marks a slot as active.
            if (GameScreen.entities[i].hasFlag(1)) {
                return GameScreen.entities[i];
            }
        }
        return null;
    }

    /**
     * Plays on, steering at pickups, then bosses, then enemies, until play ends or the timeout.
     * Where dodge is set, the ship keeps out of the way of boss beams.
     */
    static void playUntilLevelEnds(long timeoutMs, boolean dodge) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (GameCanvas.currentScreen == 5 && System.currentTimeMillis() < end) {
            Actor target = active(51, 56);
            // Slots 170 to 174 count only when they have flag 2.
            for (int i = 170; i <= 174 && target == null; i++) {
                target = GameScreen.entities[i].hasFlag(2) ? GameScreen.entities[i] : null;
            }
            if (target == null) {
                target = active(133, 137);
                // Within 16 pixels it fires a missile, or drops a bomb once no missiles are left.
                if (target != null && Math.abs(target.x - GameScreen.entities[26].x) < 16) {
                    press(GameScreen.missiles > 0 ? key(Canvas.FIRE) : STAR);
                }
            }
            if (target == null) {
                target = active(99, 169);
            }
            int x = target == null ? 128 : target.x;
            Actor beam = active(138, 141);
            // A beam within 48 pixels takes priority, and the loop checks again before steering.
            if (dodge && beam != null && Math.abs(beam.x - GameScreen.entities[26].x) < 48) {
                hold(key(beam.x < GameScreen.entities[26].x ? Canvas.RIGHT : Canvas.LEFT), 3);
                continue;
            }
            steerTo(x);
        }
    }

    /** A private field of the canvas, as the screen draws from it. */
    static Object field(String name) throws Exception {
        java.lang.reflect.Field field = GameCanvas.class.getDeclaredField(name);
        // The field is private, so reflection must open it first.
        field.setAccessible(true);
        return field.get(StealthMidlet.canvas);
    }

    /** The text the current screen lays out in its scrolling box. */
    static String shownText() throws Exception {
        return (String) field("text");
    }

    /** The game's settings record as the record store holds it. */
    static byte[] settingsRecord() throws Exception {
        // Store "r" must already exist, since false stops it being created; record 1 holds the
        // settings.
        RecordStore store = RecordStore.openRecordStore("r", false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }
}
