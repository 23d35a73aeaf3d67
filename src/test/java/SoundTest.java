/*
 * Starts play and checks, through the Sound stub's static playing field, that the music starts as
 * the canvas's sound and loops without end. It then toggles Sound in the pause menu's options to
 * stop the music, and toggles it again to restart it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.nokia.mid.sound.Sound;

import org.junit.Test;

public class SoundTest {
    @Test
    public void playMusicLoopsAndTheSoundOptionMutesIt() {
        Play.toMainMenu();
        Play.startGame();
        Play.frames(2);
        Sound music = Sound.playing;
        assertNotNull("play starts the music", music);
        assertSame(GameCanvas.sound, music);
        assertEquals("loops without end", 0, music.loops);
        // Only the first four bytes of the music data are compared.
        assertArrayEquals(new byte[] {2, 74, 58, 64}, java.util.Arrays.copyOf(music.data, 4));

        Play.press(Play.LEFT_SOFT);
        Play.waitFor(17, 2000);
        Play.choose("Options");
        Play.waitFor(9, 2000);
        Play.fire();
        Play.frames(2);
        assertFalse(GameScreen.soundEnabled);
        assertNull("muted", Sound.playing);
        Play.fire();
        Play.frames(2);
        assertNotNull("unmuted", Sound.playing);
    }
}
