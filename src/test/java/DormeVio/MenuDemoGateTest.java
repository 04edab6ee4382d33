package DormeVio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** While the demo flag is on (the stand-in answers unpaid), the main menu's demo item leaves through Sound.quit. */
public class MenuDemoGateTest {
    @Test
    public void theDemoItemEndsTheMidletThroughTheDemoService() throws Exception {
        Phone.toMainMenu();
        assertTrue(LizardCanvas.autoAdvance);
        MenuPauseTest.assertItems(2, 4, 27, 28, 7, 8, 9, 10);
        MenuPauseTest.pick(1);
        Phone.waitFor("the MIDlet's end", () -> NET_Lizard.instance == null);
        assertFalse(LizardCanvas.running);
        assertFalse(LizardCanvas.canSelect);
        assertEquals(0, LizardCanvas.gameMode);
    }
}
