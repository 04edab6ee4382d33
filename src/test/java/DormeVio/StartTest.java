/*
 * Boots the MIDlet to the main menu and checks that level 0 is loaded behind it, in game mode 0,
 * with more than three items.
 */
package DormeVio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void theMidletReachesTheMainMenuOverTheDemoLevel() throws Exception {
        Phone.toMainMenu();
        assertTrue("lvl0 behind the menu", LizardCanvas.levelLoaded);
        assertEquals(0, LizardCanvas.gameMode);
        assertTrue(MenuScreen.itemCount > 3);
    }
}
