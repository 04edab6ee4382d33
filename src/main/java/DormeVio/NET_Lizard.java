package DormeVio;

/*
 * MIDlet entry point: the constructor records the single instance, creates the Storage instance
 * and builds the LizardCanvas; startApp marks it active and starts the game, and
 * shutdown releases resources before ending the MIDlet.
 */
import javax.microedition.midlet.MIDlet;

public final class NET_Lizard extends MIDlet {
    static NET_Lizard instance;

    static LizardCanvas canvas;

    public NET_Lizard() {
        instance = this;
        Storage.createInstance();
        canvas = new LizardCanvas();
    }

    public final void startApp() {
        LizardCanvas.appActive = true;
        canvas.showAndStart();
    }

    public final void pauseApp() {
        notifyPaused();
    }

    public final void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public static void shutdown() {
        Storage.releaseInstance();
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
