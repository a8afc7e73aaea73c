import static org.junit.Assert.*;

import org.junit.Test;

/** The level-end script command 114: progress only rises and only outside mission mode; results come next; the tutorial's end is saved. Command 126 skips a missing actor; value source 5 reads what command 119 keeps. */
public class ScriptCommandTest extends GameHarness {
    @Test
    public void levelEndCommand() throws Exception {
        toMainMenu();
        byte[] save = (byte[]) get("saveData");
        save[9] = 3;
        set("bossMode", Boolean.TRUE);
        call("executeCommand", 114, 4, -1, 0, -1);
        assertEquals("mission mode keeps no progress", 3, save[9]);
        set("bossMode", Boolean.FALSE);
        call("executeCommand", 114, 4, -1, 0, -1);
        assertEquals("progress rises", 4, save[9]);
        call("executeCommand", 114, 1, -1, 0, -1);
        assertEquals("progress never drops", 4, save[9]);
        assertEquals("the next level is set", 1, ((Integer) get("currentLevel")).intValue());
        waitState(19, 3000);

        call("executeCommand", 126, 999, 5, -1, -1);
        call("executeCommand", 114, 51, -1, 0, -1);
        call("loadSave");
        assertEquals("the tutorial's end is saved as level 5", 5, ((byte[]) get("saveData"))[9]);

        call("executeCommand", 119, 2, 42, 7, -1);
        call("executeCommand", 112, 5, 7, 20, -1);
        assertEquals("a temporary value reaches the save", 42, ((byte[]) get("saveData"))[20]);
    }
}
