import static org.junit.Assert.*;

import org.junit.Test;

/** Job: the MIDlet starts, shows logo, title and loading, and reaches the main menu. */
public class StartToMenuTest extends GameHarness {
    @Test
    public void startReachesMainMenuWithNewGameFirst() throws Exception {
        boot();
        assertEquals(1, state());
        waitState(3, 30000);
        press('5');
        waitState(6, 5000);
        int[] items = (int[]) get("menuItems");
        assertEquals("New game is the first entry without progress", 128, items[0]);
    }
}
