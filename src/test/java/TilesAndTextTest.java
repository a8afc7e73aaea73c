/*
 * Loads one tiny Level from hand-built little-endian words once for the class. It then checks text
 * layout against that Level's own width measure, frame boxes with and without the flip, and
 * Behavior's tile map with flags taken from packed nibbles.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** Level's text wrapping and frame rectangles, and the tile lookup that collisions read. */
public class TilesAndTextTest extends GameHarness {
    static Level sheet;

    @BeforeClass
    public static void font() throws Exception {
        boot();
        // one palette of one colour; frame 0 is 20x30 with one box (2,-10,6,4); animation 0
        // shows frame 0 moved by (3,0); system font, small, plain, line height 0 (the font's own)
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int[] words = {1, 1};
        for (int w : words) PackReaderTest.le(b, w, 2);
        PackReaderTest.le(b, 0xFFFFFFFF, 4);
        // 0xFFF6 is the 16-bit form of the box's y, -10.
        int[] rest = {1, 0, 0, 20, 30, 0, 1, 2, 0xFFF6, 6, 4, 1, 1, 0, 100, 3, 0, 8, 0, 0};
        for (int w : rest) PackReaderTest.le(b, w, 2);
        sheet = new Level();
        sheet.load(b.toByteArray(), 0);
    }

    static int width(String s) {
        sheet.prepareText(s);
        return Level.getTextWidth();
    }

    @Test
    public void wrappedLinesFitAndBreakAtSpaces() {
        String text = "ALPHA BETA GAMMA\nDELTA";
        // The limit fits exactly ALPHA BETA, so GAMMA wraps and the newline forces one more break.
        int limit = width("ALPHA BETA");
        // lines[0] is the line count; each line's start and end indexes follow in pairs.
        short[] lines = sheet.layoutText(text, limit, -1);
        assertEquals("one wrap and the forced break", 3, lines[0]);
        for (int i = 0; i < lines[0]; i++) {
            String line = text.substring(lines[1 + 2 * i], lines[2 + 2 * i]);
            assertTrue(line, width(line) <= limit);
            assertFalse("no word is cut: " + line, line.startsWith(" ") || line.endsWith(" "));
        }
        assertEquals("ALPHA BETA\nGAMMA\nDELTA", sheet.wrapText(text, limit));
        assertEquals("the line cap", 2, sheet.layoutText(text, limit, 2)[0]);
    }

    @Test
    public void frameBoxesFollowTheAnimationAndTheFlip() {
        int[] box = new int[4];
        // Animation 0 shifts frame 0 by 3, so the box's x of 2 becomes 5.
        sheet.getModuleRect(0, 0, 0, box, 0);
        assertArrayEquals(new int[] {5, -10, 6, 4}, box);
        // Flipped, x becomes -(5 + 6) = -11, which is the box's right edge mirrored.
        sheet.getModuleRect(0, 0, 0, box, 1);
        assertArrayEquals("mirrored about the drawing point", new int[] {-11, -10, 6, 4}, box);
        sheet.getModuleRect(0, 0, 1, box, 0);
        assertArrayEquals("an absent box is empty", new int[] {0, 0, 0, 0}, box);
    }

    @Test
    public void tileFlagsDecideWhereActorsMayGo() throws Exception {
        // 3x2 map: row 0 = tiles 0, 1, empty; row 1 = tiles 2, 2, 2
        Behavior.initMap(240, 320, 16, 16);
        Behavior.loadLayer(1, new byte[] {3, 0, 2, 0}, new byte[] {0, 1, (byte) 255, 2, 2, 2}, new byte[0], sheet, true, 16, 0, 0);
        assertEquals(1, Behavior.getTile(1, 1, 0));
        // The empty cell's 255 reads back unsigned.
        assertEquals(255, Behavior.getTile(1, 2, 0));
        // nibbles: tile 0 open, tile 1 hit (2), tile 2 solid (8)
        call("expandNibbles", (Object) new byte[] {0x02, (byte) 0x80});
        // Each flag byte holds two tiles, high nibble first: 0x02 gives tiles 0 and 1 flags 0 and
        // 2, and 0x80 gives tile 2 flag 8. Points are pixels over 16-pixel tiles: (5,5) is tile 0,
        // (20,5) is tile 1, (20,20) is row 1's tile 2, (40,5) is the empty cell, and x 50 is
        // column 3, past the map.
        assertTrue(((Boolean) call("isOpenTile", 5, 5)).booleanValue());
        assertTrue(((Boolean) call("isHitTile", 20, 5)).booleanValue());
        assertFalse("solid floor", ((Boolean) call("isOpenTile", 20, 20)).booleanValue());
        assertTrue("an empty tile is open", ((Boolean) call("isOpenTile", 40, 5)).booleanValue());
        assertFalse("off the map is closed", ((Boolean) call("isOpenTile", 50, 5)).booleanValue());
    }
}
