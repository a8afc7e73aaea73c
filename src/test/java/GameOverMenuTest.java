import org.junit.Test;

/** Job: from game over, the right soft key leaves the level for the main menu. */
public class GameOverMenuTest extends GameHarness {
    @Test
    public void menuLeavesTheLevel() throws Exception {
        GameOverTest.reachGameOver();
        press(RIGHT_SOFT);
        waitState(6, 20000);
    }
}
