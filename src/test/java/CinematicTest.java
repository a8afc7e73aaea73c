import static org.junit.Assert.*;

import org.junit.Test;

/** Job: a level's dialog shows its text and waits for 5; clearing the battle zone plays its cinematic. */
public class CinematicTest extends GameHarness {
    static int mode() throws Exception {
        return ((Integer) get("gameplayMode")).intValue();
    }

    @Test
    public void dialogThenZoneCinematic() throws Exception {
        toMainMenu();
        select(128);
        enterLevel(0);
        hold(RIGHT, 400);
        waitFor("the dialog", new Condition() {
            public boolean holds() throws Exception { return mode() == 1; }
        }, 3000);
        assertEquals("the level's own text", call("getStringAt", 141), get("currentTitle"));
        Thread.sleep(500);
        assertEquals("the dialog waits for a key", 1, mode());
        press('5');
        assertEquals(0, mode());

        hold(RIGHT, 1000);
        boolean cinematic = false;
        for (int i = 0; i < 120 && state() == 14; i++) {
            press(FIRE);
            cinematic |= mode() == 2;
        }
        assertTrue("the zone's cinematic ran", cinematic);
        waitState(19, 10000);
        assertEquals("its command set the next level", 1, ((Integer) get("currentLevel")).intValue());
    }
}
