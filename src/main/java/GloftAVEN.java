import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftAVEN extends MIDlet {
    public static GloftAVEN instance;
    private static Game engine = null;

    public GloftAVEN() {
        this.instance = this;
        // engine is static, so a later construction reuses the first engine without starting its
        // loop again.
        if (engine == null) {
            engine = new Game(this, Display.getDisplay(this));
            engine.startGameLoop();
        }
    }

    public final void startApp() {
        engine.tick();
    }

    public final void pauseApp() {
        Game.startGame();
    }

    public final void destroyApp(boolean b) {
        try {
            // Exceptions from resetStartFlag are swallowed, so destroyApp never throws.
            Game.resetStartFlag();
        } catch (Exception e) {

        }
    }
}
