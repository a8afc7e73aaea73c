import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftAVEN extends MIDlet {
    public static GloftAVEN instance;
    private static GameCore engine = null;

    public GloftAVEN() {
        this.instance = this;
        // engine is static, so a later construction reuses the first engine without running init
        // again.
        if (engine == null) {
            engine = new GameCore(this, Display.getDisplay(this));
            engine.init();
        }
    }

    public final void startApp() {
        engine.start();
    }

    public final void pauseApp() {
        engine.pause();
    }

    public final void destroyApp(boolean b) {
        try {
            // Exceptions from quit are swallowed, so destroyApp never throws.
            GameCore.quit(0);
        } catch (Exception e) {

        }
    }
}
