/*
 * Stand-in for the in-game promotion ("more games") module, an advertising service of the
 * original that is not rebuilt here. It reports the promotion as available so its menu entries
 * show, draws a plain page in place of the promotion, and any mapped key press closes that page.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

final class DeviceInfo {
    private static int width = 240;
    private static int height = 320;

    static void init(MIDlet midlet, Canvas canvas, int w, int h)
    {
        width = w;
        height = h;
    }

    /** The first promotion entry (49) is available. */
    static boolean isEnabled()
    {
        return true;
    }

    /** The second promotion entry (130) is available. */
    static boolean isReady()
    {
        return true;
    }

    /** Whether entry 49 is highlighted as new. */
    static boolean isPrimaryOption()
    {
        return false;
    }

    /** Whether entry 130 is highlighted as new. */
    static boolean isSecondaryOption()
    {
        return false;
    }

    /** Opens the promotion page. */
    static void setLabel(String text, int n)
    {
    }

    /** Opens the second link; the stand-in has none. */
    static void clearRecord()
    {
    }

    /** Takes the frame's command (0 = no key) and answers true when the page is to close. */
    static boolean checkFlag(int command)
    {
        return command != 0;
    }

    static void draw(Graphics g)
    {
        Font font = Font.getDefaultFont();
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setColor(0xffffff);
        g.setFont(font);
        g.drawString("MORE GAMES", width / 2, height / 2 - font.getHeight(), Graphics.TOP | Graphics.HCENTER);
        g.drawString("Press a key", width / 2, height / 2 + font.getHeight(), Graphics.TOP | Graphics.HCENTER);
    }

    /** 0 would mean still loading; the page is always ready. */
    static int getStatus()
    {
        return 1;
    }
}
