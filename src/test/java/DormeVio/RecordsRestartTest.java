package DormeVio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;
import org.microemu.app.Headless;

/**
 * The record store keeps the settings, the unlocked levels, a level's weapons and ammo and the high
 * scores: set here, the MIDlet ended through its Exit, then checked in a second JVM that starts it
 * again on the same file record store.
 */
public class RecordsRestartTest {
    static void start() throws InterruptedException {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--resizableDevice", "360", "640", "--appclassloader", "system", "--rms", "file",
                "DormeVio.NET_Lizard"});
        for (int i = 0; i < 100 && !(MenuScreen.menuActive && MenuScreen.menuState == 0 && MenuScreen.itemCount == 2); i++) {
            Phone.press('5');
        }
    }

    static byte[] unlockedWeapons() throws Exception {
        Field f = Level.class.getDeclaredField("unlocked");
        f.setAccessible(true);
        return (byte[]) f.get(null);
    }

    @Test
    public void everythingKeptIsThereAfterARestart() throws Exception {
        File home = Files.createTempDirectory("records").toFile();
        System.setProperty("user.home", home.getPath()); // where the file record store lives
        start();
        MenuPauseTest.pick(1); // sound: Yes
        MenuPauseTest.waitState(1);
        MenuPauseTest.pick(4);
        MenuPauseTest.waitState(3);
        MenuPauseTest.keys("4"); // volume 50
        MenuPauseTest.pick(1); // vibration off
        MenuPauseTest.pick(2); // effects on
        MenuPauseTest.pick(3); // controls: the other one
        MenuPauseTest.keys("866"); // turn speed 2
        MenuPauseTest.keys("#");
        MenuPauseTest.waitState(1);

        LizardCanvas.finishMillis = 125000; // a time trial of 2:05 has just ended
        Level.showGameOver();
        MenuPauseTest.waitState(18);
        MenuPauseTest.keys("565#"); // "ab", done
        MenuPauseTest.waitState(19);
        MenuPauseTest.keys("5");
        MenuPauseTest.waitState(1);

        MenuPauseTest.playLevel1();
        LizardCanvas.unlockedLevels = 2; // as if level 2 was reached
        unlockedWeapons()[1] = 1; // as if weapon 1 was picked up, with ammo
        Level.ammoUsed[1] = 7;
        Level.ammoLeft[1] = 21;
        LizardCanvas.hintsOn = true; // help shown: no menu row offers it, but it is kept
        MenuPauseTest.keys("#");
        MenuPauseTest.waitState(2);
        MenuPauseTest.pick(6); // Exit, Yes
        MenuPauseTest.waitState(7);
        MenuPauseTest.pick(1);
        Phone.waitFor("the MIDlet's end", () -> NET_Lizard.instance == null);

        Process again = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), "-Duser.home=" + home, RecordsRestartTest.class.getName())
                .redirectErrorStream(true).redirectOutput(new File(home, "again.log")).start();
        int status = again.waitFor();
        String output = new String(Files.readAllBytes(new File(home, "again.log").toPath()));
        assertEquals(output, 0, status);
        assertTrue(output, output.contains("kept"));
    }

    /** The second start: checks what the first one left, then continues level 1 with its weapons. */
    public static void main(String[] args) {
        try {
            start();
            assertEquals(50, MusicPlayer.musicVol);
            assertEquals(false, LizardCanvas.vibrationOn);
            assertEquals(true, LizardCanvas.sfxEnabled);
            assertEquals(true, LizardCanvas.smoothTurning);
            assertEquals(2, LizardCanvas.stepSize);
            assertEquals(true, LizardCanvas.hintsOn);
            assertEquals(2, LizardCanvas.unlockedLevels);
            assertEquals("ab", new String(Storage.data, 330, 2));
            assertEquals(0, Storage.data[332]);
            assertEquals(2, Storage.data[340]);
            assertEquals(5, Storage.data[341]);
            MenuPauseTest.pick(1);
            MenuPauseTest.waitState(1);
            MenuPauseTest.assertItems(2, 4, 3, 6, 27, 28, 7, 8, 9, 10);
            MenuPauseTest.pick(2); // Continue
            Phone.waitFor("level 1", () -> LizardCanvas.gameMode == 1 && !MenuScreen.transitioning
                    && (MenuScreen.menuState == 10 || !LizardCanvas.idle));
            assertEquals(1, unlockedWeapons()[1]);
            assertEquals(7, Level.ammoUsed[1]);
            assertEquals(21, Level.ammoLeft[1]);
            System.out.println("kept");
            System.exit(0);
        } catch (Throwable t) {
            t.printStackTrace(System.out);
            System.exit(1);
        }
    }
}
