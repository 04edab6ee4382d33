/*
 * Walks the options menu from a main menu reached with sound off. The volume steps by 10 and wraps
 * between 0 and 100; 0 turns sound off, and any other value turns it on and starts the menu track.
 * The next rows toggle vibration, effects and controls and cycle the turn speed. Reset progress
 * asks No/Yes and leaves a zeroed record. Rows are picked and menu states awaited through
 * MenuPauseTest's helpers.
 */
package DormeVio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Options: volume in steps of 10 (0 is off), vibration, effects, controls, turn speed, and the reset of all records. */
public class OptionsMenuTest {
    /**
     * The game loop applies the key on its own thread, so this polls until musicVol matches.
     */
    static void volumeKey(char key, final int expected) throws InterruptedException {
        Phone.press(key);
        Phone.waitFor("volume " + expected, () -> MusicPlayer.musicVol == expected);
    }

    /** Whether MusicPlayer's player of the track is there and started. */
    static boolean playing(int track) {
        Player[] players = MusicPlayer.players;
        // Checks each level for null: players is null before sound starts and after the MIDlet
        // ends, and a slot may be empty.
        return players != null && players[track] != null && players[track].getState() == Player.STARTED;
    }

    @Test
    public void eachOptionChangesItsSettingAndResetClearsTheRecords() throws Exception {
        Phone.toMainMenu(); // sound prompt answered No: volume 0
        assertEquals(0, MusicPlayer.musicVol);
        MenuPauseTest.pick(4);
        MenuPauseTest.waitState(3);
        MenuPauseTest.assertItems(16, 17, 50, 44, 41, 42, 23);

        volumeKey('6', 10);
        assertTrue(LizardCanvas.soundOn);
        // sound on starts the sound system (a few seconds) and the menu track
        Phone.waitFor("the menu track", () -> playing(LizardCanvas.menuTrack));
        for (int v = 20; v <= 100; v += 10) {
            volumeKey('6', v);
        }
        // One more '6' from 100 wraps to 0 and turns sound off; '4' from 0 wraps back to 100.
        volumeKey('6', 0);
        assertFalse(LizardCanvas.soundOn);
        volumeKey('4', 100);
        assertTrue(LizardCanvas.soundOn);
        volumeKey('4', 90);

        boolean vibration = LizardCanvas.vibrationOn;
        MenuPauseTest.pick(1);
        assertEquals(!vibration, LizardCanvas.vibrationOn);
        MenuPauseTest.pick(2);
        assertTrue(LizardCanvas.sfxEnabled);
        MenuPauseTest.pick(3);
        assertTrue(LizardCanvas.smoothTurning);
        MenuPauseTest.keys("8");
        // The turn speed starts at 0 and each '6' raises it, so i % 5 gives 1, 2, 3, 4, then 0 on
        // the fifth press; '4' steps back from 0 to 4.
        for (int i = 1; i <= 5; i++) {
            MenuPauseTest.keys("6");
            assertEquals(i % 5, LizardCanvas.stepSize);
        }
        MenuPauseTest.keys("4");
        assertEquals(4, LizardCanvas.stepSize);

        MenuPauseTest.pick(5); // Reset progress: No, then Yes
        MenuPauseTest.waitState(9);
        MenuPauseTest.assertItems(0, 1);
        MenuPauseTest.pick(0);
        MenuPauseTest.waitState(3);
        MenuPauseTest.pick(5);
        MenuPauseTest.waitState(9);
        MenuPauseTest.pick(1);
        MenuPauseTest.waitState(16);
        MenuPauseTest.assertItems(23);
        // After the reset, record 1 still exists with the length of Storage.data, but every byte
        // is zero.
        RecordStore store = RecordStore.openRecordStore(LizardCanvas.keyName, false);
        byte[] kept = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(Storage.data.length, kept.length);
        for (int i = 0; i < kept.length; i++) {
            assertEquals("byte " + i, 0, kept[i]);
        }
        MenuPauseTest.pick(0);
        MenuPauseTest.waitState(3);
    }
}
