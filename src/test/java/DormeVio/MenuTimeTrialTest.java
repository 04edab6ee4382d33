/*
 * Plays a time trial to its end and checks the high score table kept in Storage.data. The table
 * starts at offset 330 with 12 bytes an entry: up to 10 name bytes, zero-padded when shorter, then
 * minutes and seconds. The player is killed through Level's private killActor, a name is typed
 * with keys and keyboard taps, and two further saveHighScore calls check that entries are kept
 * longest time first.
 */
package DormeVio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/** Time trial: the clock runs; at its end the name keyboard (keys and taps) and the table, longest time first. */
public class MenuTimeTrialTest {
    static String name(int entry) {
        int end = 0;
        // A name is read up to its first zero byte or 10 bytes; entry 2, for example, starts at
        // 330 + 24 = 354.
        while (end < 10 && Storage.data[330 + entry * 12 + end] != 0) {
            end++;
        }
        return new String(Storage.data, 330 + entry * 12, end);
    }

    static int seconds(int entry) {
        // Byte 10 holds minutes and byte 11 seconds: 600000 ms is stored as 10 and 0, read back as
        // 10 * 60 + 0 = 600.
        return Storage.data[330 + entry * 12 + 10] * 60 + Storage.data[330 + entry * 12 + 11];
    }

    /** Taps the keyboard cell as LizardCanvas.handleKeyboardTap measures it. */
    static void tapCell(int row, int column, char shown) throws InterruptedException {
        BitmapFont f = LizardCanvas.fonts[0];
        int rowHeight = f.getHeight() << 1;
        int x = 45 + column * 45 + f.charWidth(shown) / 2;
        // Rows are two font heights tall, and the five rows are centred on centerY. With a font
        // height of 10 and centerY of 320, row 0 is tapped at 320 - 50 + 20 - 5 = 285, and column
        // 2 at x = 135 plus half the character's width.
        int y = LizardCanvas.centerY - (rowHeight * 5 >> 1) + rowHeight * (row + 1) - f.getHeight() / 2;
        NET_Lizard.canvas.pointerPressed(x, y);
        Thread.sleep(60);
        NET_Lizard.canvas.pointerReleased(x, y);
        Thread.sleep(200);
    }

    @Test
    public void theClockRunsAndTheEndAsksForANameForTheTable() throws Exception {
        Phone.toMainMenu();
        MenuPauseTest.pick(2);
        Phone.waitFor("the time trial", () -> LizardCanvas.timeTrial && LizardCanvas.gameMode == 1
                && !MenuScreen.transitioning && !LizardCanvas.idle);
        Phone.waitFor("the clock", () -> LizardCanvas.elapsedMillis > 2500);

        Method kill = Level.class.getDeclaredMethod("killActor", Actor.class);
        kill.setAccessible(true);
        kill.invoke(null, Level.actors[0]); // the player falls
        // The time comes from finishMillis, set when the player died, truncated to whole seconds.
        int time = LizardCanvas.finishMillis / 1000;
        assertTrue(time >= 2);
        MenuPauseTest.waitState(18);
        assertEquals("", MenuScreen.nameInput);

        MenuPauseTest.keys("565"); // a, b
        tapCell(0, 2, 'c');
        assertEquals("abc", MenuScreen.nameInput);
        tapCell(4, 5, '\u0082'); // delete
        assertEquals("ab", MenuScreen.nameInput);
        MenuPauseTest.keys("88886665"); // down to the delete cell by keys
        assertEquals("a", MenuScreen.nameInput);
        // The name stops growing at 10 characters, so further presses of '5' leave "a" followed by
        // nine ')'.
        MenuPauseTest.keys("4555555555555"); // ')' until the name is full
        assertEquals("a)))))))))", MenuScreen.nameInput);
        MenuPauseTest.keys("#");
        MenuPauseTest.waitState(19);
        assertEquals("a)))))))))", name(0));
        assertEquals(time, seconds(0));

        // Entries of 1 s and 600 s are saved directly. Longest-first order puts "long" before the
        // typed name and "short" after it, and the loop checks that the first five times never
        // increase.
        LizardCanvas.finishMillis = 1000;
        MenuScreen.nameInput = "short";
        MenuScreen.saveHighScore(true);
        LizardCanvas.finishMillis = 600000;
        MenuScreen.nameInput = "long";
        MenuScreen.saveHighScore(true);
        String[] names = {"long", "a)))))))))", "short"};
        for (int i = 0; i < 5; i++) {
            if (i < 3) {
                assertEquals(names[i], name(i));
            }
            assertTrue(i == 0 || seconds(i - 1) >= seconds(i));
        }
        assertEquals(600, seconds(0));
        MenuPauseTest.keys("5");
        MenuPauseTest.waitState(1);
    }
}
