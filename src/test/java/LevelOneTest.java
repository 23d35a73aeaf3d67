/*
 * Plays level 1 as one story over three tests run in name order. Each test goes on from the screen
 * and static game state the one before left, and only the first brings the MIDlet to the main menu
 * and into play. The first test moves, fires, and meets enemies, pickups and the refuelling dock.
 * The second finishes the level and reaches the level 2 briefing, and the third checks the level
 * select. Entity slots are read directly: 26 the player, 27 the wingman, 24 the dock.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 1 played through, in order: play, its end and the next level, then the level select. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelOneTest {
    /**
     * Reads the ship from entity slot 26, the slot Play also steers by.
     */
    static Actor player() {
        return GameScreen.entities[26];
    }

    @Test
    public void test1_playMovesFiresAndMeetsEnemiesPickupsAndTheDock() {
        Play.toMainMenu();
        Play.startGame();
        long end = System.currentTimeMillis() + 5000;
        // Polls frame by frame, for up to five seconds, until the ship reaches state 1, the state
        // it has once it has flown in.
        while (player().state != 1 && System.currentTimeMillis() < end) {
            Play.frames(1);
        }
        assertEquals("the ship has flown in", 1, player().state);

        int x = player().x;
        Play.hold(Play.key(Canvas.LEFT), 5);
        assertTrue("left arrow", player().x < x);
        x = player().x;
        Play.hold(Play.digit(6), 5);
        assertTrue("digit 6", player().x > x);
        // Height is taken relative to cameraPos[1] because the map scrolls on by itself during
        // play; a larger value is higher on the screen.
        int height = player().y - GameScreen.cameraPos[1];
        Play.hold(Play.key(Canvas.UP), 5);
        assertTrue("up arrow", player().y - GameScreen.cameraPos[1] > height);
        // Slots 32 to 35 hold the ship's own shots, which it fires without a key.
        assertNotNull("the ship fires by itself", Play.active(32, 35));

        Play.fire();
        // FIRE spends missiles from the stock, leaving 1, and puts at least one missile in slots
        // 28 to 29.
        assertEquals("two missiles", 1, GameScreen.missiles);
        assertNotNull(Play.active(28, 29));
        Play.press(Play.digit(0));
        // Digit 0 sets off the special, seen as heat above zero; * spends the bombs down to zero.
        assertTrue("special", GameScreen.heat > 0);
        Play.press(Play.STAR);
        assertEquals("bomb", 0, GameScreen.bombs);

        boolean enemy = false;
        boolean shielded = false;
        boolean docked = false;
        boolean wingman = false;
        boolean moreMissiles = false;
        boolean moreLives = false;
        int lives = GameScreen.lives;
        int missiles = GameScreen.missiles;
        end = System.currentTimeMillis() + 120000;
        // Each pass first records which events have been seen at least once, then steers. It heads
        // for the dock when the dock is active and in state 2, otherwise for a pickup, else an
        // enemy, else x 128. The loop stops on docking, on leaving play, or after two minutes.
        while (!docked && GameCanvas.currentScreen == 5 && System.currentTimeMillis() < end) {
            enemy |= Play.active(99, 169) != null;
            shielded |= GameScreen.shieldTimer > 0;
            wingman |= GameScreen.entities[27].hasFlag(1);
            moreMissiles |= GameScreen.missiles > missiles;
            moreLives |= GameScreen.lives > lives;
            Actor dock = GameScreen.entities[24];
            Actor pickup = Play.active(51, 56);
            if (dock.hasFlag(1) && dock.state == 2) {
                Play.steerTo(dock.x);
                // The ship moves up when the dock's y is larger than its own, since y grows upward
                // here, as the up-arrow check above shows.
                int below = dock.y - player().y;
                Play.hold(Play.key(below > 0 ? Canvas.UP : Canvas.DOWN), 1);
            } else {
                Play.steerTo(pickup != null ? pickup.x : Play.active(99, 169) != null ? Play.active(99, 169).x : 128);
            }
            // State 2 is the ship held in the dock.
            docked = player().state == 2;
        }
        assertTrue("enemies from the spawn list", enemy);
        assertTrue("kills score", GameScreen.score > 0 && GameScreen.killCount > 0);
        assertTrue("shot level pickup", GameScreen.shotLevel >= 1);
        assertTrue("wingman pickup", wingman);
        assertTrue("missile pickup", moreMissiles);
        assertTrue("shield pickup", shielded);
        assertTrue("life pickup", moreLives);
        assertTrue("the dock came when energy ran low and the ship docked", docked);

        end = System.currentTimeMillis() + 30000;
        // Waits up to 30 seconds, while the ship stays docked, for the refuel to finish.
        while (player().state == 2 && System.currentTimeMillis() < end) {
            Play.frames(2);
        }
        // Energy carries 12 fraction bits, so >> 12 gives whole units; 250 or more counts as
        // refuelled.
        assertTrue("refuelled", GameScreen.energy >> 12 >= 250);
        assertEquals("free again", 1, player().state);

        Play.frames(2);
        // The HUD caches the values it last drew, and after two frames each cache matches the game
        // value as the HUD scales it. For example, health 99 gives (99 << 8) / 99 = 256, and
        // wingman health 80 gives 80 * 255 / 80 = 255.
        assertEquals("HUD shows the score", GameScreen.score, GameScreen.lastScore);
        assertEquals("HUD shows lives", GameScreen.lives, GameScreen.lastLives);
        assertEquals("HUD shows missiles", GameScreen.missiles, GameScreen.lastMissiles);
        assertEquals("HUD shows bombs", GameScreen.bombs, GameScreen.lastBombs);
        assertEquals("HUD shows energy", GameScreen.energy >> 12, GameScreen.lastEnergy);
        assertEquals("HUD shows health", (GameScreen.health << 8) / 99, GameScreen.lastHealth);
        assertEquals("HUD shows the wingman", GameScreen.entities[27].health * 255 / 80, GameScreen.lastPowerUp);
    }

    @Test
    public void test2_theBossEndsTheLevelAndTheNextBriefingFollows() throws Exception {
        // Continues the play test1 left running, with beam dodging on.
        Play.playUntilLevelEnds(120000, true);
        Play.waitFor(15, 1000);
        // Lives above zero tell a finished level from a game over, since both pass through screen
        // 15.
        assertTrue("level complete", GameScreen.lives > 0);
        // Screen 3 is the briefing, now for level index 1.
        Play.waitFor(3, 10000);
        assertEquals(1, GameScreen.level);
        assertTrue(Play.shownText(), Play.shownText().contains("Level 2\nOuter fleet"));
        // Byte 0 of settings record 1 holds the highest level index reached.
        assertEquals("reached level saved", 1, Play.settingsRecord()[0]);
        Play.fire();
        Play.waitFor(5, 10000);
    }

    @Test
    public void test3_theReachedLevelIsInTheLevelSelect() {
        // Leaves play through the pause menu; with a level reached, Start game now opens the level
        // select, screen 14.
        Play.quitToMainMenu();
        Play.choose("Start game");
        Play.waitFor(14, 2000);
        assertEquals("levels 1 and 2 and back", 3, GameCanvas.menuCount);
        assertEquals("the cursor starts on the highest", 1, GameCanvas.menuSelection);
        Play.fire();
        Play.waitFor(3, 3000);
        assertEquals(1, GameScreen.level);
    }
}
