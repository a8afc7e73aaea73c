import static org.junit.Assert.*;

import org.junit.Test;

/** Job: the pause menu - resume, in-game options, restart, back to the main menu, and exit. */
public class PauseMenuTest extends GameHarness {
    @Test
    public void pauseMenuEntriesWork() throws Exception {
        toMainMenu();
        select(128);
        enterLevel(0);
        press(RIGHT_SOFT);
        waitState(10, 3000);
        assertFalse("no support link without URL-SUPPORT", shows(132));
        select(77);
        waitState(14, 3000);

        press(RIGHT_SOFT);
        waitState(10, 3000);
        select(14);
        waitState(12, 3000);
        press(RIGHT_SOFT);
        waitState(10, 3000);

        select(131);
        answer(true);
        enterLevel(0);

        press(RIGHT_SOFT);
        waitState(10, 3000);
        select(31);
        answer(true);
        waitState(6, 20000);

        select(128);
        enterLevel(0);
        press(RIGHT_SOFT);
        waitState(10, 3000);
        select(43);
        answer(true);
        Thread.sleep(500);
        assertEquals("the app ends", -1, ((Integer) get("loopState")).intValue());
    }
}
