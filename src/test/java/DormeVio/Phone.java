package DormeVio;

import static org.junit.Assert.assertTrue;

import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet in MicroEmulator without a window (each test class runs in a JVM of
 * its own, since the game keeps its state in statics) and presses keys on its canvas.
 */
final class Phone {
    interface Condition {
        boolean holds();
    }

    static void start() {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--resizableDevice", "360", "640", "--appclassloader", "system",
                "DormeVio.NET_Lizard"});
    }

    static void waitFor(String what, Condition condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !condition.holds(); Thread.sleep(20)) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
        }
    }

    /** A press and release, with time for the game loop to see it. */
    static void press(int keyCode) throws InterruptedException {
        NET_Lizard.canvas.keyPressed(keyCode);
        Thread.sleep(120);
        NET_Lizard.canvas.keyReleased(keyCode);
        Thread.sleep(120);
    }

    /** From a fresh start past the splash and title to the main menu. */
    static void toMainMenu() throws InterruptedException {
        start();
        // '5' leaves the title screen, then answers the sound prompt
        for (int i = 0; i < 100 && !(MenuScreen.menuActive && MenuScreen.menuState == 1); i++) {
            press('5');
        }
        waitFor("the main menu", new Condition() {
            public boolean holds() {
                return MenuScreen.menuActive && MenuScreen.menuState == 1;
            }
        });
    }
}
