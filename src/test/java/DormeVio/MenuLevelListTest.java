package DormeVio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Continue and the level list follow the unlocked levels; the About codes #25, #75 and #85 toggle; in the demo a
 * level above 1 leaves through the demo service.
 */
public class MenuLevelListTest {
    /** On About (row 'about' of the main menu) types a code; its last key '5' also leaves the page. */
    static void code(int about, String code) throws InterruptedException {
        MenuPauseTest.pick(about);
        MenuPauseTest.waitState(15);
        MenuPauseTest.keys(code);
        MenuPauseTest.waitState(1);
    }

    @Test
    public void continueAndTheLevelListFollowTheUnlockedLevelsAndTheCodes() throws Exception {
        Phone.toMainMenu();
        MenuPauseTest.assertItems(2, 4, 27, 28, 7, 8, 9, 10); // nothing unlocked yet

        LizardCanvas.unlockedLevels = 3; // as if levels 1 to 3 were reached
        MenuPauseTest.pick(4); // Options and back, so the main menu is built again
        MenuPauseTest.waitState(3);
        MenuPauseTest.keys("#");
        MenuPauseTest.waitState(1);
        MenuPauseTest.assertItems(2, 4, 3, 6, 27, 28, 7, 8, 9, 10);
        MenuPauseTest.pick(3);
        MenuPauseTest.waitState(4);
        MenuPauseTest.assertItems(31, 32, 33, 23);
        MenuPauseTest.pick(3);
        MenuPauseTest.waitState(1);

        code(8, "#25");
        assertTrue(MenuScreen.showExtras);
        MenuPauseTest.pick(3);
        MenuPauseTest.waitState(4);
        MenuPauseTest.assertItems(31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 51, 52, 53, 54, 55, 56, 57, 23);
        MenuPauseTest.keys("#");
        MenuPauseTest.waitState(1);
        code(8, "#75");
        assertTrue(MenuScreen.showHints);
        code(8, "#85");
        assertTrue(MenuScreen.showTimer);
        code(8, "#75");
        assertFalse(MenuScreen.showHints);
        code(8, "125"); // not a code
        assertTrue(MenuScreen.showExtras && MenuScreen.showTimer && !MenuScreen.showHints);

        MenuPauseTest.pick(3); // a level above 1 in the demo: the demo service takes over, the MIDlet ends
        MenuPauseTest.waitState(4);
        MenuPauseTest.pick(1);
        Phone.waitFor("the MIDlet's end", () -> NET_Lizard.instance == null);
        assertFalse(LizardCanvas.canSelect);
        assertEquals("level 2 never started", 4, MenuScreen.menuState);
    }
}
