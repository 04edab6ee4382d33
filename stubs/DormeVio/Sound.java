package DormeVio;

import javax.microedition.lcdui.Graphics;

/*
 * Stand-in for an outside demo/trial service that the game consults before everything else (it is
 * not audio: Power plays the sound). The real service is not part of this project. This one answers
 * as for an unpaid copy: the demo flag stays on, it draws nothing, takes no keys and holds nothing
 * back, and leaving the demo ends the game loop and with it the MIDlet.
 */
final class Sound {
    static boolean pointerSupported;

    /** The real service would keep the canvas to draw on; this one holds nothing. */
    static void init(LizardCanvas c) {
    }

    /** Returns the demo flag: it stays on whatever the game passes. */
    static boolean configure(boolean demo) {
        return true;
    }

    static boolean shouldExit() {
        return false;
    }

    /** Returns true when it drew the whole frame itself; it never does. */
    static boolean draw(Graphics g) {
        return false;
    }

    static boolean handleKey(int keyCode) {
        return false;
    }

    static boolean handleKeyRelease() {
        return false;
    }

    static boolean poll(boolean inMenu) {
        return false;
    }

    static boolean isBusy() {
        return false;
    }

    static boolean isWaiting() {
        return false;
    }

    /** Leaves the game: the game loop ends and closes the MIDlet through NET_Lizard.shutdown(). */
    static void quit() {
        LizardCanvas.running = false;
    }

    /** The demo is over: ends the MIDlet as quit() does. */
    static void endDemo() {
        quit();
    }
}
