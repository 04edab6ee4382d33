/*
 * MIDlet entry point: the constructor records the single instance, loads resources through
 * ResourceHub and builds the MainCanvas; startApp marks it active and starts the game, and
 * shutdown releases resources before ending the MIDlet.
 */
import javax.microedition.midlet.MIDlet;

public final class NET_Lizard extends MIDlet {
    static NET_Lizard instance;

    static MainCanvas canvas;

    public NET_Lizard() {
        instance = this;
        ResourceHub.load();
        canvas = new MainCanvas();
    }

    public final void startApp() {
        MainCanvas.appActive = true;
        canvas.startGame();
    }

    public final void pauseApp() {
        notifyPaused();
    }

    public final void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public static void shutdown() {
        ResourceHub.release();
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
