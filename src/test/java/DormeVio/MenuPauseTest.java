/*
 * Drives the running game with Phone key presses and polls the static state of MenuScreen and
 * LizardCanvas to see the result. waitState waits for a settled menu, pick moves the cursor and
 * selects, and assertItems compares the private item labels with entries of LizardCanvas.texts.
 * The test plays level 1, pauses it, and visits the pause menu's entries in a fixed order. Each
 * step starts from the menu or level that the previous step left, so steps cannot be reordered or
 * removed on their own.
 */
package DormeVio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** The pause menu of a level: '#' or losing the screen opens it; each of its entries acts. */
public class MenuPauseTest {
    static void waitState(final int state) throws InterruptedException {
        // Three conditions together: a menu on show, the wanted state, and no transition still
        // running.
        Phone.waitFor("menu state " + state, () -> MenuScreen.menuActive && MenuScreen.menuState == state
                && !MenuScreen.transitioning);
    }

    static void keys(String keys) throws InterruptedException {
        for (int i = 0; i < keys.length(); i++) {
            Phone.press(keys.charAt(i));
        }
    }

    /** From the main menu: New game, Normal, then past level 1's opening message into play. */
    static void playLevel1() throws InterruptedException {
        keys("5");
        waitState(5);
        // '8' moves the cursor one row down from the first choice before '5' confirms it.
        keys("85");
        // Level 1 may open on its message panel, state 10, or go straight into play; both are
        // accepted, and the panel is closed with '5' below.
        Phone.waitFor("level 1", () -> LizardCanvas.gameMode == 1 && !MenuScreen.transitioning
                && (MenuScreen.menuState == 10 || !LizardCanvas.idle));
        if (MenuScreen.menuState == 10) {
            keys("5");
        }
        Phone.waitFor("play", () -> !LizardCanvas.idle && !MenuScreen.menuActive);
    }

    /** Moves the cursor to a row with the keys, then presses '5'. */
    static void pick(int row) throws InterruptedException {
        // At most 40 presses of '8' (down) or '2' (up); if the row is never reached, the assertion
        // after the loop fails.
        for (int i = 0; i < 40 && MenuScreen.selectedIndex != row; i++) {
            keys(MenuScreen.selectedIndex < row ? "8" : "2");
        }
        assertEquals(row, MenuScreen.selectedIndex);
        keys("5");
    }

    static void assertItems(int... texts) throws Exception {
        // itemLabels is private, so it is read through reflection. Each argument indexes
        // LizardCanvas.texts: assertItems(0, 1) expects exactly two rows, labelled texts[0] and
        // texts[1].
        Field labels = MenuScreen.class.getDeclaredField("itemLabels");
        labels.setAccessible(true);
        assertEquals(texts.length, MenuScreen.itemCount);
        for (int i = 0; i < texts.length; i++) {
            assertEquals(LizardCanvas.texts[texts[i]], ((String[]) labels.get(null))[i]);
        }
    }

    @Test
    public void hashOrLosingTheScreenPausesAndEachEntryActs() throws Exception {
        Phone.toMainMenu();
        playLevel1();
        keys("#");
        waitState(2);
        assertTrue(LizardCanvas.idle);
        assertItems(3, 24, 16, 41, 50, 25, 10);

        pick(0); // Continue
        Phone.waitFor("play again", () -> !LizardCanvas.idle && !MenuScreen.menuActive);
        // About 1.5 s of play makes elapsedMillis pass 1000, the value the restart is measured
        // against.
        Thread.sleep(1500);
        NET_Lizard.canvas.hideNotify();
        assertTrue(MenuScreen.menuActive && LizardCanvas.idle);
        NET_Lizard.canvas.showNotify();
        int played = LizardCanvas.elapsedMillis;
        assertTrue(played > 1000);

        pick(1); // Restart level
        // The restart is recognised by the level clock falling below the time played before it.
        Phone.waitFor("the level again", () -> !MenuScreen.transitioning && LizardCanvas.elapsedMillis < played);
        if (MenuScreen.menuState == 10) {
            keys("5");
        }
        Phone.waitFor("play", () -> !LizardCanvas.idle && !MenuScreen.menuActive);

        keys("#");
        waitState(2);
        byte step = LizardCanvas.stepSize;
        // The cursor is moved to row 3 without selecting it, because '6' changes the turn speed in
        // place. The step wraps modulo 5, so a step of 4 becomes 0.
        for (int i = 0; i < 40 && MenuScreen.selectedIndex != 3; i++) {
            keys("8");
        }
        keys("6"); // Turn speed up
        assertEquals((step + 1) % 5, LizardCanvas.stepSize);
        boolean effects = LizardCanvas.sfxEnabled;
        pick(4); // Sound effects
        assertEquals(!effects, LizardCanvas.sfxEnabled);

        // Row 0 of the confirmation, state 7, is No: it returns to the pause menu, and the game
        // keeps running.
        pick(6); // Exit, then No
        waitState(7);
        assertItems(0, 1);
        pick(0);
        waitState(2);
        assertTrue(LizardCanvas.running);

        pick(5); // Quit to menu: No, then again Yes
        waitState(6);
        pick(0);
        waitState(2);
        assertEquals(1, LizardCanvas.gameMode);
        // After a No that keeps gameMode at 1, Quit to menu is taken again and this time answered
        // Yes.
        pick(5);
        waitState(6);
        pick(1);
        Phone.waitFor("the main menu over the demo level", () -> MenuScreen.menuState == 1 && LizardCanvas.gameMode == 0
                && !MenuScreen.transitioning);
        assertFalse(MenuScreen.listMode);
    }
}
