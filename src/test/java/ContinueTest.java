import static org.junit.Assert.*;

import org.junit.Test;

/** Job: a saved record with progress offers Continue, which loads the level reached. */
public class ContinueTest extends GameHarness {
    @Test
    public void continueLoadsTheSavedLevel() throws Exception {
        boot();
        storeSave(2, 3);
        waitState(3, 30000);
        press('5');
        waitState(6, 5000);
        assertTrue("Continue is offered", shows(76));
        assertFalse("New game is not", shows(128));
        select(76);
        enterLevel(2);
    }
}
