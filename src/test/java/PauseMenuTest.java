/*
 * Enters level 0 from the suite jar, opens the pause menu in state 10 with the right soft key, and
 * tries its entries in an order where each one ends in a state the next step needs. The support
 * link is seen through a MicroEmulator message listener that collects the title and text of every
 * message.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** Job: the pause menu - support link, resume, in-game options, restart, back to the main menu, and exit. */
public class PauseMenuTest extends GameHarness {
    @Test
    public void pauseMenuEntriesWork() throws Exception {
        toMainMenu(true);
        select(128);
        enterLevel(0);
        press(RIGHT_SOFT);
        waitState(10, 3000);
        final StringBuffer requests = new StringBuffer();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable e) {
                requests.append(title).append(text);
            }
        });
        // The pause clock is set while the pause menu is open, and opening the support link must
        // zero it.
        assertTrue("the pause clock runs", ((Long) get("pauseStartMillis")).longValue() > 0L);
        select(132);
        waitFor("the support request", new Condition() {
            public boolean holds() { return requests.indexOf("http://localhost/support") >= 0; }
        }, 3000);
        assertEquals("the pause clock stops", 0L, ((Long) get("pauseStartMillis")).longValue());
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
        // Exit leaves no state to wait for, so a fixed pause comes before the loopState check.
        Thread.sleep(500);
        assertEquals("the app ends", -1, ((Integer) get("loopState")).intValue());
    }
}
