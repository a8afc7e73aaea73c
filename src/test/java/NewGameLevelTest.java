/*
 * Starts a new game at level 0 and plays it while reading Game's state by reflection. Walking
 * right opens a dialog that '5' closes, more walking collects the pickups, and fire presses fight
 * on until the results screen, state 19.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job: new game loads level 1, the player walks over its pickups, fights the battle zone, and results lead to the next level. */
public class NewGameLevelTest extends GameHarness {
    @Test
    public void newGamePlaysLevelToResultsAndNextLevel() throws Exception {
        toMainMenu();
        select(128);
        enterLevel(0);
        Actor2 player = (Actor2) get("player");
        int startX = player.posX;
        int lives = Actor2.lives;
        hold(RIGHT, 400);
        waitFor("the level dialog", new Condition() {
            public boolean holds() throws Exception { return ((Integer) get("gameplayMode")).intValue() == 1; }
        }, 3000);
        press('5');
        hold(RIGHT, 1000);
        assertTrue("the player walked right", player.posX > startX);
        assertEquals("the three coins on the way count", 3L, ((Long) get("levelScore")).longValue());
        assertEquals("the extra life on the way", lives + 1, Actor2.lives);
        // At most 120 fire presses of about 400 ms each; the loop ends as soon as the results
        // show.
        for (int i = 0; i < 120 && state() != 19; i++) {
            press(FIRE);
        }
        waitState(19, 10000);
        assertEquals("the results show the coins", 3L, ((Long) get("levelScore")).longValue());
        // Finishing level 0 stores 1 as the level reached in save byte 9.
        assertEquals("level 1 reached is saved", 1, saveByte(9));
        press(LEFT_SOFT);
        enterLevel(1);
    }
}
