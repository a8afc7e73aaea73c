/*
 * Reaches the main menu once for the class, then drives Game's save methods by reflection. The
 * tests poke saveData and coins in memory, and one test deletes the store outright.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The save record in RecordStore "Spidey5": write and load, reset, the wipe, a bad language byte. */
public class SaveRecordTest extends GameHarness {
    @BeforeClass
    public static void menu() throws Exception {
        toMainMenu();
    }

    static byte[] data() throws Exception {
        return (byte[]) get("saveData");
    }

    @Test
    public void writtenCountersAndLivesComeBack() throws Exception {
        set("coins", Integer.valueOf(0x01020304));
        // Byte 36 holds the lives, so loadSave must bring 2 back over the 9 set below.
        data()[36] = 2;
        call("writeSave");
        set("coins", Integer.valueOf(0));
        Actor2.lives = 9;
        call("loadSave");
        assertEquals("big-endian counter", 0x01020304, ((Integer) get("coins")).intValue());
        // coins is stored big-endian in four bytes ending at index 23, so its low byte, 4, lands
        // there.
        assertEquals(4, data()[23]);
        assertEquals("lives come from byte 36", 2, Actor2.lives);
    }

    @Test
    public void anUnknownLanguageByteIsForcedToTheFirst() throws Exception {
        data()[0] = 7;
        call("writeSave");
        call("loadSave");
        assertEquals(0, data()[0]);
    }

    @Test
    public void theWipeKeepsTheSettingsAndClearsProgress() throws Exception {
        data()[1] = 2;
        data()[9] = 4;
        // With byte 1 at 2 and byte 9 at 4, the wipe keeps 2, clears 9 to 0 and resets the lives
        // to 3.
        call("reloadSave");
        assertEquals("settings kept", 2, data()[1]);
        assertEquals("progress cleared", 0, data()[9]);
        assertEquals("lives reset", 3, data()[36]);
    }

    @Test
    public void aMissingRecordIsCreatedFresh() throws Exception {
        RecordStore.deleteRecordStore("Spidey5");
        call("loadSave");
        assertEquals(1, data()[7]);
        assertEquals(3, data()[36]);
        RecordStore store = RecordStore.openRecordStore("Spidey5", false);
        assertEquals("written back", 50, store.getRecord(1).length);
        store.closeRecordStore();
    }
}
