import static org.junit.Assert.*;

import org.junit.Test;

/** Job: losing the last life shows game over, and retry restarts the level with full lives. */
public class GameOverTest extends GameHarness {
    /** Continues a save with no lives left and lets the battle-zone enemy win. */
    static void reachGameOver() throws Exception {
        boot();
        storeSave(1, 0);
        waitState(3, 30000);
        press('5');
        waitState(6, 5000);
        select(76);
        enterLevel(1);
        hold(RIGHT, 400);
        press('5');
        hold(RIGHT, 1000);
        waitState(20, 60000);
    }

    @Test
    public void retryRestartsTheLevel() throws Exception {
        reachGameOver();
        press(LEFT_SOFT);
        enterLevel(1);
        assertEquals("lives are back to 3", 3, saveByte(36));
        assertTrue(((Actor2) get("player")).health > 0);
    }
}
