/*
 * Seeds a save with progress, then visits options, help, credits and the wipe from the extras menu
 * in state 8, returning there with the right soft key after each. The checks read Game's saveData
 * and, at the end, the record itself.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job: extras - options kept in the record store, help pages, credits, and the progress wipe. */
public class ExtrasTest extends GameHarness {
    /**
     * Opens the store without creating it, so it reads what Game wrote rather than Game's copy in
     * memory.
     */
    static byte stored(int index) throws Exception {
        RecordStore store = RecordStore.openRecordStore("Spidey5", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record[index];
    }

    @Test
    public void optionsHelpCreditsAndProgressWipe() throws Exception {
        boot(true);
        storeSave(1, 3);
        waitState(3, 30000);
        press('5');
        waitState(6, 5000);
        select(38);
        waitState(8, 3000);
        assertTrue("the wipe is offered with progress", shows(65));

        select(14);
        waitState(9, 3000);
        select(15);
        select(20);
        // storeSave set byte 1 to 3, so both sound bits start on, and each select clears one of
        // them.
        assertEquals("music off", 0, saveByte(1) & 1);
        select(129);
        select(20);
        assertEquals("effects off", 0, saveByte(1) & 2);
        press(RIGHT_SOFT);
        waitState(8, 3000);

        select(39);
        waitState(24, 3000);
        press(RIGHT);
        assertEquals(1, ((Integer) get("ammoCount")).intValue());
        // The help page index is kept in ammoCount: from 1, one left gives 0 and the next wraps to
        // 6.
        press(LEFT);
        press(LEFT);
        assertEquals("pages wrap", 6, ((Integer) get("ammoCount")).intValue());
        press(RIGHT_SOFT);
        waitState(8, 3000);

        select(41);
        waitState(15, 3000);
        assertTrue("the suite's version", ((String) get("currentTitle")).endsWith("VERSION 1.0"));
        press(RIGHT_SOFT);
        waitState(8, 3000);

        select(65);
        answer(true);
        assertEquals("progress wiped", 0, saveByte(9));
        assertEquals(0, stored(9));
        assertEquals("the sound settings are kept through the wipe", 0, stored(1) & 3);
    }
}
