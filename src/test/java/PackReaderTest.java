/*
 * Writes pack files into the test class-path root and reads them back through Game's pack reader
 * by reflection. The writer puts the whole-pack header only in segment 0 and gives each segment
 * file an offset table counted from that file's start. The first test therefore checks entries in
 * a later segment and then back in segment 0.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

/** The pack container (segments, absolute offsets, a missing pack) and its typed values. */
public class PackReaderTest extends GameHarness {
    /** Writes pack name with the given entries split at segment starts; each entry gets a lead byte. */
    static void writePack(String name, int[] segmentStarts, byte[][] payloads) throws Exception {
        File dir = new File(PackReaderTest.class.getResource("/").toURI());
        for (int s = 0; s < segmentStarts.length; s++) {
            int first = segmentStarts[s];
            // end is one past the segment's last entry; the last segment runs to the entry count.
            int end = s + 1 < segmentStarts.length ? segmentStarts[s + 1] : payloads.length;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (s == 0) {
                le(out, payloads.length, 2);
                le(out, segmentStarts.length, 2);
                for (int start : segmentStarts) {
                    le(out, start, 2);
                }
            }
            // There is one offset per entry plus a closing one, each counted from the file's
            // start. For /t1, segment 0 has an 8-byte header and 3 offsets, so entry 0 starts at
            // 20, entry 1 at 24, and the table closes at 25.
            int offset = out.size() + 4 * (end - first + 1);
            for (int i = first; i <= end; i++) {
                le(out, offset, 4);
                // Each entry takes its payload plus the lead byte; the closing offset adds
                // nothing.
                offset += i < end ? payloads[i].length + 1 : 0;
            }
            for (int i = first; i < end; i++) {
                out.write(0x55);
                out.write(payloads[i]);
            }
            FileOutputStream file = new FileOutputStream(new File(dir, s == 0 ? name : name + "." + s));
            file.write(out.toByteArray());
            file.close();
        }
    }

    /**
     * Little-endian, low byte first; write keeps only the low 8 bits of each shifted value.
     */
    static void le(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write(value >> (8 * i));
        }
    }

    @Test
    public void entriesAreReadAcrossSegmentsAtAbsoluteOffsets() throws Exception {
        writePack("/t1", new int[] {0, 2}, new byte[][] {{1, 2, 3}, {}, {4}, {5, 6}});
        call("loadResource", "/t1");
        assertArrayEquals("payload without the lead byte", new byte[] {5, 6}, (byte[]) call("readByteArray", 3));
        assertArrayEquals("back in segment 0", new byte[] {1, 2, 3}, (byte[]) call("readByteArray", 0));
        assertEquals("an empty entry", 0, ((byte[]) call("readByteArray", 1)).length);
        assertArrayEquals(new byte[] {4}, (byte[]) call("readByteArray", 2));
        call("releaseResource");
    }

    @Test
    public void aMissingPackFailsToOpen() throws Exception {
        try {
            call("loadResource", "/no-such-pack");
            fail("a missing pack must not open");
        } catch (java.lang.reflect.InvocationTargetException e) {
            // The reader reports a missing pack through this exception, which reflection wraps.
            assertTrue(e.getCause() instanceof ArrayIndexOutOfBoundsException);
        }
    }

    @Test
    public void typedValuesKeepTheirTypeWidthAndSign() throws Exception {
        // In the first five tags, the high nibble gives the stored width (8, 16 or 32 bits) and
        // the low nibble the array type (byte, short or int); in those five, the second byte is
        // the count.
        writePack("/t2", new int[] {0}, new byte[][] {
            {0x00, 2, 7, (byte) 200},                               // byte[]
            {0x01, 2, (byte) 0xFF, 5},                              // short[] of signed bytes
            {0x11, 1, 0x34, (byte) 0x82},                           // short[] of 16-bit words
            {0x12, 1, (byte) 0xFE, (byte) 0xFF},                    // int[] of signed 16-bit
            {0x22, 1, 1, 0, 0, (byte) 0x80},                        // int[] of 32-bit
            {0x2B, 2, 0, 0x02, 1, 9, 0x02, 0},                      // int[][] (wide count)
        });
        call("loadResource", "/t2");
        assertArrayEquals(new byte[] {7, (byte) 200}, (byte[]) call("readObject", 0));
        assertArrayEquals(new short[] {-1, 5}, (short[]) call("readObject", 1));
        assertArrayEquals(new short[] {(short) 0x8234}, (short[]) call("readObject", 2));
        assertArrayEquals(new int[] {-2}, (int[]) call("readObject", 3));
        assertArrayEquals(new int[] {0x80000001}, (int[]) call("readObject", 4));
        // The grid's count takes two bytes, and each row repeats its own tag and count: tag 2,
        // count 1, value 9, then tag 2, count 0.
        int[][] grid = (int[][]) call("readObject", 5);
        assertEquals(2, grid.length);
        assertArrayEquals(new int[] {9}, grid[0]);
        assertEquals(0, grid[1].length);
        call("releaseResource");
    }
}
