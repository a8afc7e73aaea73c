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

        // one cinematic, one track of type 3 bound to the player (id 101), one keyframe at 0:
        // op 22 (a track of type 3 has no actor for it) and op 41 (move the player to 60, 250)
        call("loadCinematics", (Object) new byte[] {1, 7, 0, 1, 3, 0, 101, 0, 1, 0, 0, 0, 2, 22, 5, 41, 60, 0, (byte) 250, 0});
        call("startTrack", 0, false);
        call("executeTrack", 0);
        Actor2 player = (Actor2) get("player");
        assertEquals(60 << 8, player.posX);
        assertEquals(250 << 8, player.posY);

        // a track of type 2 bound to the player: op 23 adds flag 0x20 to the 0x10 it has
        player.flags |= 0x10;
        call("loadCinematics", (Object) new byte[] {1, 8, 0, 1, 2, 0, 101, 0, 1, 0, 0, 0, 1, 23, 0x20, 0, 0, 0});
        call("startTrack", 0, false);
        call("executeTrack", 0);
        assertEquals(0x30, player.flags & 0x30);
    }
}
