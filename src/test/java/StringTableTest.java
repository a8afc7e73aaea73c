/*
 * Builds string tables as pack entries with PackReaderTest's writer and reads them through Game's
 * text loader by reflection.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** The string table reader: end offsets, UTF-8, empty strings, and appended level texts. */
public class StringTableTest extends GameHarness {
    /**
     * A table is a 4-byte count, then each string's end offset into the pool that follows. For
     * MENU and an empty string the ends are 4 and 4, so the second string has zero length.
     */
    static byte[] table(String... strings) throws Exception {
        ByteArrayOutputStream pool = new ByteArrayOutputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PackReaderTest.le(out, strings.length, 4);
        for (String s : strings) {
            pool.write(s.getBytes("UTF-8"));
            PackReaderTest.le(out, pool.size(), 4);
        }
        out.write(pool.toByteArray());
        return out.toByteArray();
    }

    @Test
    public void stringsAreLookedUpById() throws Exception {
        PackReaderTest.writePack("/t3", new int[] {0}, new byte[][] {table("MENU", "", "\u00e9t\u00e9 \u20ac"), table("LEVEL TEXT")});
        set("encoding", "UTF-8");
        call("loadResourceFile", "/t3", 0);
        assertEquals("MENU", call("textForId", 0));
        assertNull("an empty string reads as null", call("textForId", 1));
        assertEquals("two- and three-byte sequences", "\u00e9t\u00e9 \u20ac", call("textForId", 2));

        // Appends entry 1 after the three strings already loaded, so LEVEL TEXT takes id 3 and ids
        // 0 to 2 are unchanged.
        call("appendResource", "/t3", 0, 1);
        assertEquals("MENU", call("textForId", 0));
        assertEquals("the level text follows on", "LEVEL TEXT", call("textForId", 3));
    }

    @Test
    public void onlyTheListedLanguageIsUsed() throws Exception {
        assertEquals("EN", call("getLanguageCode", 0));
    }
}
