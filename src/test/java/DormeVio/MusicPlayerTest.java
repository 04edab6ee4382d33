/*
 * Boots the MIDlet and answers Yes to sound, then checks that every track up to the menu track has
 * a player and a resource on the class path, and that the menu track plays. It also checks that
 * switching vibration off leaves the vibrate timestamp at 0 and switching it on sets it. Level 1's
 * track then replaces the menu track, hideNotify silences every track, and Exit through the pause
 * menu drops the player array. Private MusicPlayer statics are read by reflection.
 */
package DormeVio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** MusicPlayer plays the menu track and the level's track through MMAPI, stops them on pause and exit, and vibrates. */
public class MusicPlayerTest {
    /**
     * Reads a static field of MusicPlayer; f.get(null) only works because the field is static.
     */
    static Object playerField(String name) throws Exception {
        Field f = MusicPlayer.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /**
     * True only when no track from 0 through the menu track is started.
     */
    static boolean silent() {
        for (int i = 0; i <= LizardCanvas.menuTrack; i++) {
            if (OptionsMenuTest.playing(i)) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void menuAndLevelTracksPlayAndStopAndVibrationVibrates() throws Exception {
        Phone.start();
        // Presses '5' at most 100 times, until the sound prompt (menu state 0 with two items) is
        // shown.
        for (int i = 0; i < 100 && !(MenuScreen.menuActive && MenuScreen.menuState == 0 && MenuScreen.itemCount == 2); i++) {
            Phone.press('5');
        }
        MenuPauseTest.pick(1); // sound: Yes
        Phone.waitFor("the menu track", () -> OptionsMenuTest.playing(LizardCanvas.menuTrack));
        String[] names = (String[]) playerField("mp3Name");
        for (int track = 0; track <= LizardCanvas.menuTrack; track++) {
            assertNotNull("track " + track, MusicPlayer.players[track]);
            assertNotNull("shipped " + names[track], MusicPlayer.class.getResourceAsStream(names[track]));
        }

        MenuPauseTest.pick(4);
        MenuPauseTest.waitState(3);
        MenuPauseTest.keys("4");
        assertEquals(50, MusicPlayer.musicVol);
        // Nothing has vibrated yet, so the timestamp is still 0.
        assertEquals(0L, playerField("lastVibrateTime"));
        MenuPauseTest.pick(1); // vibration off: no buzz
        assertFalse(LizardCanvas.vibrationOn);
        assertEquals(0L, playerField("lastVibrateTime"));
        MenuPauseTest.pick(1); // on again: a short buzz
        assertTrue(LizardCanvas.vibrationOn);
        assertTrue((Long) playerField("lastVibrateTime") > 0);
        MenuPauseTest.keys("#");
        MenuPauseTest.waitState(1);

        MenuPauseTest.playLevel1();
        Phone.waitFor("level 1's track", () -> OptionsMenuTest.playing(1));
        assertFalse(OptionsMenuTest.playing(LizardCanvas.menuTrack));
        // hideNotify must stop every track, level track included; showNotify is called back so the
        // level can go on.
        NET_Lizard.canvas.hideNotify();
        assertTrue(silent());
        NET_Lizard.canvas.showNotify();

        MenuPauseTest.waitState(2);
        MenuPauseTest.pick(6); // Exit, Yes
        MenuPauseTest.waitState(7);
        MenuPauseTest.pick(1);
        Phone.waitFor("the MIDlet's end", () -> NET_Lizard.instance == null);
        // Once the MIDlet has ended, players is null, so playing() reports false for any track.
        assertEquals(null, MusicPlayer.players);
    }
}
