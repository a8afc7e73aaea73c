/*
 * Pauses and resumes the running MIDlet directly, comparing Game's frame counter across sleeps. It
 * then drives the main menu's exit dialog with the harness keys, first declining and then
 * accepting.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs: MIDlet pause and resume, and exit from the main menu through its confirm dialog. */
public class ExitAndLifecycleTest extends GameHarness {
    static int frames() throws Exception {
        return ((Integer) get("frameCount")).intValue();
    }

    @Test
    public void pauseResumeAndExit() throws Exception {
        toMainMenu();
        GloftAVEN.instance.pauseApp();
        // The first wait lets a frame already under way finish, so the count taken next should not
        // move.
        Thread.sleep(300);
        int frozen = frames();
        Thread.sleep(500);
        assertEquals("no frame runs while paused", frozen, frames());
        GloftAVEN.instance.startApp();
        Thread.sleep(500);
        assertTrue("frames run again", frames() > frozen);

        press(RIGHT_SOFT);
        answer(false);
        Thread.sleep(300);
        assertEquals("no keeps the menu", 6, state());
        assertEquals(0, ((Integer) get("loopState")).intValue());
        press(RIGHT_SOFT);
        answer(true);
        // Polls for up to 3 s until loopState falls below 0, then requires it to be exactly -1.
        long end = System.currentTimeMillis() + 3000;
        while (((Integer) get("loopState")).intValue() >= 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals("the loop ends and the MIDlet is destroyed", -1, ((Integer) get("loopState")).intValue());
    }
}
