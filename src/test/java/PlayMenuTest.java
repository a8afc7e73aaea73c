/*
 * Seeds progress 2 and opens Play (state 29), then level select (state 7), whose entries run from
 * 88 up to the level reached.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job: the Play submenu (story, level select) and the level select with its unlocked levels. */
public class PlayMenuTest extends GameHarness {
    @Test
    public void levelSelectOffersReachedLevelsAndStartsOne() throws Exception {
        boot();
        storeSave(2, 3);
        waitState(3, 30000);
        press('5');
        waitState(6, 5000);
        select(134);
        waitState(29, 3000);
        assertTrue(shows(33));
        select(45);
        waitState(7, 3000);
        assertTrue("levels up to the one reached", shows(88) && shows(89) && shows(90));
        assertFalse("later levels stay locked", shows(91));
        // Right steps through the levels; two presses leave the cursor on 90, which loads level 2.
        press(RIGHT);
        press(RIGHT);
        assertEquals(90, entry());
        press(LEFT_SOFT);
        enterLevel(2);
        assertTrue("mission mode", ((Boolean) get("bossMode")).booleanValue());
    }
}
