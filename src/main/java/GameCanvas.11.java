/*
 * Draws onto a screen turned a quarter turn, loads packed resource data and localized string
 * tables, and keeps one saved record in the record store. The *Flipped helpers take logical (x, y)
 * and swap the axes, measuring the new x back from a screen extent (Viewport.screenWidth or
 * screenHeight) minus y minus the size. Game code can therefore draw in logical space. String
 * tables are read from resourceStream after loadResource and seekChunk. They go into an offset
 * array and a byte blob, are decoded into stringCache, and the raw buffers are then dropped.
 * Nearly all state is static and shared, and read, draw and storage failures are swallowed, so
 * callers get null, partial data or nothing drawn.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Tuning, ScreenLayout, Runnable {

    public static int nextState;
    private static boolean showBar;
    private static int[] intTable;
    static int frameSkip;
    static int shakeTimer;
    static int cameraLockTimer;
    private static long pauseMillis;

    public static boolean isPaused;

    public static boolean cameraLocked;

    public static boolean flipToggle;

    private static boolean isDirty;

    public static short[] shortTable;

    static short jumpSpeed;

    /** Shared graphics context. */
    public static Graphics graphics = null;

    /**
     * Used as the flipped-axis extent by drawRectFlipped and the round-rect helpers; the other
     * flipped helpers use Viewport.screenWidth instead.
     */
    private static int screenHeight = 240;

    private static Display display;

    static MIDlet midlet;

    /**
     * Stream that readStringTable reads after loadResource and seekChunk; releaseStream is called
     * once a table has been read.
     */
    private static InputStream resourceStream;
    /**
     * Adds up the byte counts that readStringTable returns, but only in appendStringTable.
     */
    private static int bytesLoaded;

    /**
     * Running count of bytes consumed: readCountedByte adds one per byte actually read, and
     * readFully adds the full requested length.
     */
    private static int offset = 0;
    /**
     * Number of strings in the current table; the offset array always holds one more entry than
     * this.
     */
    private static int recordCursor;

    /**
     * With "UTF-8", strings are decoded by decodeUtf8; any other name is passed to the String
     * constructor as the charset.
     */
    private static String charsetName = "UTF-8";
    /**
     * All strings of the current table, stored back to back with no separators.
     */
    private static byte[] stringBuffer;
    /**
     * Holds string offsets, not pixels. Entry i is where string i starts and entry i+1 is where it
     * ends; entry 0 is never written, so it stays 0.
     */
    private static int[] pixelBuffer;
    private static String[] stringCache;

    private static RecordStore recordStore;

    /**
     * Index into colorTables of the table that paintCachedRegion draws from.
     */
    private static int currentColorIndex;
    private static int[] colorKeys;
    private static int[][] colorTables;

    private static int current;

    /**
     * Swaps the axes and takes the new x from the far edge. Example with screenWidth 240: rect
     * (10, 20, 30, 40) becomes fillRect(180, 10, 40, 30).
     */
    static final void fillRectFlipped(Graphics g, int x, int y, int w, int h) {
        g.fillRect(Viewport.screenWidth - y - h, x, h, w);
    }

    /**
     * A MIDP drawRect outline covers w+1 by h+1 pixels, so the new x is moved back by one more
     * pixel than for a fill.
     */
    static final void drawRectFlipped(Graphics g, int x, int y, int w, int h) {
        g.drawRect(screenHeight - y - h - 1, x, h, w);
    }

    /** Draws an outlined rounded rectangle in flipped space. */
    private static void drawRoundRectFlipped(int x, int y, int w, int h,
                                              int arcW, int arcH) {
        // The arc sizes are swapped along with the axes, so corners keep their logical shape after
        // rotation.
        graphics.drawRoundRect(screenHeight - y - h, x, h, w, arcH, arcW);
    }

    /** Fills a rounded rectangle in flipped space. */
    private static void fillRoundRectFlipped(int x, int y, int w, int h,
                                              int arcW, int arcH) {
        graphics.fillRoundRect(screenHeight - y - h, x, h, w, arcH, arcW);
    }

    /** Fills an arc in flipped space, offsetting the originating angle by 90°. */
    static final void fillArcFlipped(Graphics g, int arcX, int arcY, int arcW, int arcH,
                                     int startAngle, int arcAngle) {
        // MIDP angles run counter-clockwise in degrees; taking 90 off the start turns the arc
        // along with the swapped axes.
        g.fillArc(Viewport.screenWidth - arcY - arcH, arcX, arcH, arcW, startAngle - 90, arcAngle);
    }

    /** Draws an arc in flipped space, offsetting the originating angle by 90°. */
    static final void drawArcFlipped(Graphics g, int arcX, int arcY, int arcW, int arcH,
                                     int startAngle, int arcAngle) {
        g.drawArc(Viewport.screenWidth - arcY - arcH, arcX, arcH, arcW, startAngle - 90, arcAngle);
    }

    /** Draws an image, optionally using a transform region. */
    static final void drawImageOrRegion(Graphics g, Image img, int x, int y, int anchor,
                                        boolean flipped) {
        // The flipped path draws the whole image with transform 0 through the static graphics, not
        // g. Any drawing exception is swallowed, so a bad image just leaves nothing on screen.
        try {
            if (flipped) {
                drawImageRegionFlipped(img, 0, 0, img.getWidth(), img.getHeight(), 0, x, y, anchor, true);
            } else {
                g.drawImage(img, x, y, anchor);
            }
        } catch (Exception ignored) {
            // Image can't be drawn — skip
        }
    }

    /** Draws a rectangular region with rotation/flip transform, adjusting for flipped screen space. */
    private static final void drawImageRegionFlipped(Image img, int srcX, int srcY, int srcW,
                                                      int srcH, int transform, int destX,
                                                      int destY, int anchor, boolean adjustForScreen) {
        // Turns each Graphics anchor bit into its rotated match: LEFT→TOP, RIGHT→BOTTOM,
        // TOP→RIGHT, BOTTOM→LEFT, HCENTER→VCENTER, VCENTER→HCENTER. Example: TOP|LEFT (20) becomes
        // TOP|RIGHT (24).
        int anchorFlags = 0;

        if ((anchor & 4) != 0) anchorFlags = 16;
        if ((anchor & 8) != 0) anchorFlags |= 0x20;
        if ((anchor & 16) != 0) anchorFlags |= 8;
        if ((anchor & 32) != 0) anchorFlags |= 4;
        if ((anchor & 1) != 0) anchorFlags |= 2;
        if ((anchor & 2) != 0) anchorFlags |= 1;

        // Uses the Sprite transform values: each rotation gains 90° (0→ROT90, ROT90→ROT180,
        // ROT180→ROT270, ROT270→NONE) and MIRROR becomes MIRROR_ROT270. Values 1, 4 and 7 pass
        // through unchanged.
        if (transform == 0) {
            transform = 5;
        } else if (transform == 5) {
            transform = 3;
        } else if (transform == 3) {
            transform = 6;
        } else if (transform == 6) {
            transform = 0;
        } else if (transform == 2) {
            transform = 7;
        }

        // The destination point is rotated the same way as the rectangles: device x = screenWidth
        // - destY, device y = destX.
        int screenX = Viewport.screenWidth - destY;
        int screenY = destX;

        // Clamps the source rectangle to the image bounds. Example: srcX -5 with srcW 20 becomes
        // srcX 0 with srcW 15. A rectangle that shrinks to nothing is skipped by the check below.
        if (srcX < 0) {
            srcW += srcX;
            srcX = 0;
        }
        if (srcX + srcW >= img.getWidth()) {
            srcW += img.getWidth() - (srcX + srcW);
        }
        if (srcY < 0) {
            srcH += srcY;
            srcY = 0;
        }
        if (srcY + srcH >= img.getHeight()) {
            srcH += img.getHeight() - (srcY + srcH);
        }
        if (srcH <= 0 || srcW <= 0) {
            return;
        }

        try {
            graphics.drawRegion(img, srcX, srcY, srcW, srcH, transform, screenX, screenY, anchorFlags);
        } catch (Exception ignored) {
        }
    }

    /** Fills a triangle with adjusted Y coordinates for flipped screen space. */
    static final void fillTriangleFlipped(Graphics g, int x1, int y1, int x2, int y2,
                                           int x3, int y3) {
        // Traces the three edges with drawLine before filling. The fill maps each vertex to
        // (screenWidth - y - 1, x).
        drawLine(g, x1, y1, x2, y2);
        drawLine(g, x1, y1, x3, y3);
        drawLine(g, x3, y3, x2, y2);
        g.fillTriangle(Viewport.screenWidth - y1 - 1, x1, Viewport.screenWidth - y2 - 1, x2,
                Viewport.screenWidth - y3 - 1, x3);
    }

    /** Creates an RGB image (thin wrapper around Image.createRGBImage). */
    static final Image createRgbImage(int[] rgb, int width, int height, boolean processAlpha) {
        Image image = Image.createRGBImage(rgb, width, height, processAlpha);
        return image;
    }

    /** Draws RGB data with coordinate/rotation transform remapping. */
    static final void drawRgbTransformed(Graphics g, int[] rgbData, int offset, int scanlength,
                                          int x, int y, int width, int height,
                                          boolean processAlpha, boolean forceTransform,
                                          int transform, int alpha, boolean applyTransformSwap) {
        // When applyTransformSwap is set, the target is rotated into device space. If the
        // axis-swap bit 4 is already set, it is cleared and bits 2 and 1 are toggled; otherwise
        // bit 4 is set. Example: transform 0 becomes 4, and transform 5 becomes 2.
        if (applyTransformSwap) {
            int extent = height;
            if ((transform & 4) != 0) {
                extent = width;
                int bits = transform & ~4;

                if ((bits & 2) != 0) {
                    bits &= ~2;
                } else {
                    bits |= 2;
                }
                if ((bits & 1) != 0) {
                    transform = bits & ~1;
                } else {
                    transform = bits | 1;
                }
            } else {
                transform |= 4;
            }
            int oldX = x;
            // The swapped extent is the height, or the width when bit 4 was set. That extent is
            // taken off along with y, so the image ends up against the far edge.
            x = Viewport.screenWidth - y - extent;
            y = oldX;
        }

        // With bit 4 set, width and height trade places. scanlength then becomes the new width, so
        // drawRGB walks rows of the rotated buffer returned by Viewport.transformPixels.
        if (transform != 0) {
            int savedWidth = 0;

            if ((transform & 4) != 0) {
                savedWidth = width;
                width = height;
                height = scanlength;
                scanlength = width;
            }

            rgbData = Viewport.transformPixels(rgbData, width, height, transform);

            if ((transform & 4) != 0) {
                height = savedWidth;
            }
        }

        g.drawRGB(rgbData, offset, scanlength, x, y, width, height, processAlpha);
    }

    /** Creates an Image from raw PNG bytes, always reading from the start of the array. */
    public static final Image createImageFromBytes(byte[] bytes, int offset, int length) {
        return Image.createImage(bytes, 0, length);
    }

    /** Extracts RGB pixel data from an image (thin wrapper). */
    public static final void getImageRgb(Image img, int[] rgbData, int offset, int scanlength,
                                          int x, int y, int width, int height) {
        img.getRGB(rgbData, offset, scanlength, x, y, width, height);
    }

    /** Reads a little-endian 16-bit short from the byte array at the given position. */
    static short readShortLe(byte[] data, int pos) {
        // Masking with 0xff stops sign extension before the bytes are combined, and the cast makes
        // values from 0x8000 up negative. Example: bytes 0x34, 0x12 give 0x1234.
        return (short) (data[pos++] & 0xff | (data[pos] & 0xff) << 8);
    }

    // I/O

    /**
     * Reads a bit-packed serialized data object from the input stream.
     * Handles byte/short/int arrays and nested arrays of them.
     */
    private static Object readDataObject(InputStream in) {
        Object data = null;

        try {
            // The header byte holds the type in its low 3 bits, uses bit 3 to choose a 16-bit
            // count over an 8-bit one, and holds the element width in its high nibble. Example:
            // 0x1A means type 2 (int[]), a two-byte count, and 16-bit elements.
            int typeInfo = readCountedByte(in);
            int subType = typeInfo >> 4;
            int type = typeInfo & 7;
            int count;

            if ((typeInfo & 8) != 0) {
                count = readUnsignedShort(in);
            } else {
                count = readCountedByte(in);
            }

            switch (type) {
                case 0: {
                    byte[] b = new byte[count];
                    for (int i = 0; i < count; i++) {
                        b[i] = (byte) readCountedByte(in);
                    }
                    data = b;
                    break;
                }
                // Subtype 0 stores each element as a signed byte; any other subtype reads a
                // little-endian 16-bit value.
                case 1: {
                    short[] s = new short[count];
                    if (subType == 0) {
                        for (int i = 0; i < count; i++) {
                            s[i] = (byte) readCountedByte(in);
                        }
                    } else {
                        for (int i = 0; i < count; i++) {
                            s[i] = (short) readUnsignedShort(in);
                        }
                    }
                    data = s;
                    break;
                }
                // Elements are read as signed 8-bit for subtype 0, signed 16-bit for subtype 1,
                // and 32-bit otherwise.
                case 2: {
                    int[] a = new int[count];
                    if (subType == 0) {
                        for (int i = 0; i < count; i++) {
                            a[i] = (byte) readCountedByte(in);
                        }
                    } else if (subType == 1) {
                        for (int i = 0; i < count; i++) {
                            a[i] = (short) readUnsignedShort(in);
                        }
                    } else {
                        for (int i = 0; i < count; i++) {
                            a[i] = readInt(in);
                        }
                    }
                    data = a;
                    break;
                }
                // Types 3 to 7 are nested arrays. type & 3 picks the element kind (0 byte, 1
                // short, 2 or 3 int). Subtype 2 gives one level of nesting; anything else gives
                // two. Each child has its own header and is read recursively.
                default: {
                    Object[] sub;
                    int modType = type & 3;

                    switch (modType) {
                        case 0:
                            sub = subType == 2 ? (Object[]) new byte[count][]
                                    : (Object[]) new byte[count][][];
                            break;
                        case 1:
                            sub = subType == 2 ? (Object[]) new short[count][]
                                    : (Object[]) new short[count][][];
                            break;
                        default:
                            sub = subType == 2 ? (Object[]) new int[count][]
                                    : (Object[]) new int[count][][];
                            break;
                    }

                    for (int i = 0; i < count; i++) {
                        sub[i] = readDataObject(in);
                    }
                    data = sub;
                    break;
                }
            }
        } catch (Exception ignored) {
            // Stream read failure — returns null
        }

        // Any exception along the way leaves data null. For example, a count of -1 read at end of
        // stream fails the array allocation and yields null.
        return data;
    }

    /**
     * At end of stream this returns -1 and offset is not advanced.
     */
    private static int readCountedByte(InputStream in) throws IOException {
        int i;
        if ((i = in.read()) >= 0) {
            ++offset;
        }
        return i;
    }

    /**
     * Little-endian unsigned 16-bit. Example: bytes 0x01, 0x02 give 513. A -1 from end of stream
     * is masked to 0xFF, so the result is never -1.
     */
    private static int readUnsignedShort(InputStream in) throws IOException {
        return readCountedByte(in) & 255 | (readCountedByte(in) & 255) << 8;
    }

    private static int readInt(InputStream in) throws IOException {
        return readCountedByte(in) & 255 | (readCountedByte(in) & 255) << 8 |
               (readCountedByte(in) & 255) << 16 | (readCountedByte(in) & 255) << 24;
    }

    /** Reads len bytes into buf, always starting at index 0. */
    private static int readFully(InputStream in, byte[] buf, int off, int len) {
        // Loops because read may return fewer bytes than asked. offset grows by len and len is
        // returned, however many bytes actually arrived.
        int pos = 0;
        int nRead = len;

        try {
            while (nRead > 0) {
                int bytesRead = in.read(buf, pos, nRead);
                nRead -= bytesRead;
                pos += bytesRead;
            }
        } catch (Exception ignored) {
            // Stream read failure — returns total expected length
        }

        offset += len;
        return len;
    }

    /**
     * Maps a locale index to its 2-letter language code.
     */
    private static String getLocaleCode(int localeIndex) {
        // Indexes 0 to 17 map to codes; any other index gives null.
        if (localeIndex == 0) return "EN";
        if (localeIndex == 1) return "DE";
        if (localeIndex == 2) return "FR";
        if (localeIndex == 3) return "IT";
        if (localeIndex == 4) return "ES";
        if (localeIndex == 5) return "BR";
        if (localeIndex == 6) return "PT";
        if (localeIndex == 7) return "JP";
        if (localeIndex == 8) return "CN";
        if (localeIndex == 9) return "KR";
        if (localeIndex == 10) return "RU";
        if (localeIndex == 11) return "TR";
        if (localeIndex == 12) return "PL";
        if (localeIndex == 13) return "CZ";
        if (localeIndex == 14) return "NL";
        if (localeIndex == 15) return "TH";
        if (localeIndex == 16) return "VI";
        if (localeIndex == 17) return "AR";
        return null;
    }

    /**
     * Reads two tables from the same file and appends the baseRecord strings after the
     * primaryRecord strings, giving one table.
     */
    private static void appendStringTable(String fileName, int primaryRecord, int baseRecord) {
        clearStringTable();
        loadResource(fileName);
        seekChunk(primaryRecord);
        bytesLoaded += readStringTable(resourceStream);
        int primaryOffset = recordCursor;
        int[] primaryOffsets = pixelBuffer;
        byte[] primaryBytes = stringBuffer;
        // Clearing only drops the static references; the locals above still hold the first table's
        // arrays while the second is read.
        clearStringTable();
        seekChunk(baseRecord);
        bytesLoaded += readStringTable(resourceStream);
        int baseOffset = recordCursor;
        int[] baseOffsets = pixelBuffer;
        byte[] baseBytes = stringBuffer;
        // Shifts each base end offset by the total byte length of the primary blob. Example:
        // primary [0,3,7] and base [0,4] give base [0,11], then merged [0,3,7,11] with 3 strings
        // and an 11-byte blob.
        for (int i = 1; i < baseOffset + 1; i++) {
            baseOffsets[i] += primaryOffsets[primaryOffset];
        }
        clearStringTable();
        releaseStream();
        recordCursor = primaryOffset + baseOffset;
        pixelBuffer = new int[recordCursor + 1];
        System.arraycopy(primaryOffsets, 0, pixelBuffer, 0, primaryOffsets.length);
        // Base entry 0 is skipped because it matches the last primary entry after the shift.
        System.arraycopy(baseOffsets, 1, pixelBuffer, primaryOffsets.length, baseOffsets.length - 1);
        stringBuffer = new byte[pixelBuffer[recordCursor]];
        System.arraycopy(primaryBytes, 0, stringBuffer, 0, primaryBytes.length);
        System.arraycopy(baseBytes, 0, stringBuffer, primaryBytes.length, baseBytes.length);
        // stringCache is null here, so buildStringCache reads from the merged buffers and then
        // drops them.
        buildStringCache();
    }

    private static int readStringTable(InputStream in) {
        try {
            // Layout: a 32-bit count n, then n 32-bit end offsets (entry 0 is 0 by default), then
            // a byte blob whose length is the last offset.
            pixelBuffer = new int[(recordCursor = readInt(in)) + 1];
            for (int i = 1; i < recordCursor + 1; i++) {
                pixelBuffer[i] = readInt(in);
            }
            stringBuffer = new byte[pixelBuffer[recordCursor]];
            readFully(in, stringBuffer, 0, stringBuffer.length);
        } catch (Exception ignored) {
            // Stream read failure — table may be partially populated
        }

        // Bytes consumed: the blob length plus 4(n+1) for the count and offsets. Example: n=2 with
        // a 7-byte blob gives 19.
        return stringBuffer.length + (recordCursor + 1 << 2);
    }

    /**
     * Single-chunk form of appendStringTable; its byte count is not added to bytesLoaded.
     */
    private static void loadStringTable(String fileName, int recordIndex) {
        clearStringTable();
        loadResource(fileName);
        seekChunk(recordIndex);
        readStringTable(resourceStream);
        releaseStream();
        buildStringCache();
    }

    /**
     * Decodes a UTF-8 encoded byte array segment into a String, handling 1–3 byte code points.
     */
    private static String decodeUtf8(byte[] bytes, int offset, int length) {
        // A char array as long as the byte count is always enough, since every char takes at least
        // one byte.
        char[] buffer = new char[length];
        int charPos = 0;
        int pos = offset;
        int endPos = offset + length;

        while (pos < endPos) {
            // The 3-byte pattern is tested before the 2-byte one because a 1110xxxx lead also
            // passes the 110xxxxx mask. Example: C3 A9 decodes to 0xE9. A malformed or cut-off
            // sequence makes the whole string empty.
            if ((bytes[pos] & 128) == 0) {
                buffer[charPos++] = (char) bytes[pos++];
            } else if ((bytes[pos] & 224) == 224 && pos + 2 < endPos &&
                       (bytes[pos + 1] & 192) == 128 && (bytes[pos + 2] & 192) == 128) {
                buffer[charPos++] = (char) ((bytes[pos] & 15) << 12 | (bytes[pos + 1] & 63) << 6 | bytes[pos + 2] & 63);
                pos += 3;
            } else if ((bytes[pos] & 192) == 192 && pos + 1 < endPos &&
                       (bytes[pos + 1] & 192) == 128) {
                buffer[charPos++] = (char) ((bytes[pos] & 31) << 6 | bytes[pos + 1] & 63);
                pos += 2;
            } else {
                return "";
            }
        }

        return new String(buffer, 0, charPos);
    }

    private static String readTableString(int index) {
        // Once the cache is built it is always used. Before that, strings are decoded straight
        // from the offset array and the blob.
        if (stringCache != null) {
            return stringCache[index];
        }

        try {
            int length = pixelBuffer[index + 1] - pixelBuffer[index];

            // Two equal consecutive offsets stand for an absent string and give null rather than
            // an empty one. Any failure, such as an unsupported charset, also gives null.
            if (length == 0) {
                return null;
            }

            String result;
            if (!charsetName.equals("UTF-8")) {
                result = new String(stringBuffer, pixelBuffer[index], length, charsetName);
            } else {
                result = decodeUtf8(stringBuffer, pixelBuffer[index], length);
            }

            return result;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static void buildStringCache() {
        // readTableString must not see a cache yet, so the new array is only published after every
        // string has been decoded.
        String[] cache = new String[recordCursor];
        for (int i = 0; i < recordCursor; i++) {
            cache[i] = readTableString(i);
        }
        stringCache = cache;
        pixelBuffer = null;
        stringBuffer = null;
        System.gc();
    }

    private static void clearStringTable() {
        // Nulling each entry first releases the strings even if another reference to the array
        // remains.
        if (stringCache != null) {
            for (int i = 0; i < recordCursor; i++) {
                stringCache[i] = null;
            }
            stringCache = null;
        }
        pixelBuffer = null;
        stringBuffer = null;
        recordCursor = 0;
    }

    private static void closeRecordStore() {
        if (recordStore == null) {
            return;
        }

        try {
            recordStore.closeRecordStore();
        } catch (RecordStoreException ignored) {
            // Ignore close failure
        }
        // Reset even if closing fails, so the next open always starts fresh.
        recordStore = null;
    }

    /** Opens a record store by name. */
    private static void openRecordStore(String storeName) throws RecordStoreException {
        // The true flag creates the store if it does not exist.
        recordStore = RecordStore.openRecordStore(storeName, true);
    }

    /**
     * Loads saved data from the named record store.
     */
    private static byte[] loadSavedData(String storeName) {
        String key = "";
        byte[] randKey = null;

        if (!"".equals(key) && key != null) {
            randKey = key.getBytes();
        }

        return loadRecordBytes(storeName, randKey);
    }

    /**
     * Reads the first record from the named record store.
     */
    private static byte[] loadRecordBytes(String storeName, byte[] randKey) {
        // Only record ID 1 is read, the first ID RMS hands out in a store. The result is null if
        // the store is empty or cannot be opened, and the store is closed on both paths.
        byte[] data = null;
        try {
            openRecordStore(storeName);
            if (recordStore.getNumRecords() > 0) {
                data = recordStore.getRecord(1);
            }
        } catch (RecordStoreException ignored) {
            data = null;
        }
        closeRecordStore();
        return data;
    }

    private static void saveRecordBytes(String storeName, byte[] data, int offset, int length, byte[] randKey) {
        try {
            openRecordStore(storeName);
            if (recordStore.getNumRecords() > 0) {
                // Overwrites record 1 if the store has records, otherwise adds one. Failures
                // silently drop the save.
                recordStore.setRecord(1, data, offset, length);
            } else {
                recordStore.addRecord(data, offset, length);
            }
        } catch (RecordStoreException ignored) {
            // RecordStore error — data not saved
        }
        closeRecordStore();
    }

    /**
     * Keeps a 256-entry table (one 16×16 tile) filled with a single ARGB value, which
     * paintCachedRegion blits with drawRGB.
     */
    public static void cacheColorKey(int colorKey) {
        if (colorKeys == null) {
            colorKeys = new int[1];
            colorTables = new int[1][];
        }

        int index = -1;

        for (int i = 0; i < colorKeys.length; i++) {
            if (colorKeys[i] == colorKey) {
                index = i;
                break;
            }
        }

        // An unknown key overwrites slot 0 and refills all 256 entries. A known key just reselects
        // its slot.
        if (index == -1 || colorTables[index] == null) {
            currentColorIndex++;
            // A single slot is kept and overwritten with the new color
            index = 0;
            colorKeys[index] = colorKey;

            if (colorTables[index] == null) {
                colorTables[index] = new int[256];
            }

            int i = 256;
            while (i > 0) {
                colorTables[index][--i] = colorKey;
            }
        }

        currentColorIndex = index;
    }

    public static void paintCachedRegion(Graphics g, int x, int y, int width, int height) {
        int clipX = clipEdge(g, true);
        int clipY = clipEdgeFlipped(g, true);
        int clipW = clipHeightOf(g, true);
        int clipH = clipWidthOf(g, true);
        // Intersects the requested rectangle with the clip read through the four clip helpers.
        // Example: clip (0,0,100,100) and rect (90,90,20,20) give (90,90,10,10).
        int left = clipX > x ? clipX : x;
        int top = clipY > y ? clipY : y;
        int right = x + width < clipX + clipW ? x + width : clipX + clipW;
        int bottom = y + height < clipY + clipH ? y + height : clipY + clipH;
        width = right - left;
        height = bottom - top;

        if (width > 0 && height > 0) {
            setClipRegionFlipped(g, left, top, width, height);
            int startY = Viewport.screenWidth - top - height;
            int startX = left;
            int h = height;
            int w = width;
            int blockHeight = 16;
            int blockWidth = 16;

            // Areas under 256 pixels fit the table and take one drawRGB; larger areas are covered
            // in 16×16 tiles. The clip set above trims any tile that runs past the region.
            if (h * w < 256) {
                drawRgbTransformed(g, colorTables[currentColorIndex], 0, h, startY, startX, h, w, true, true, 0, -1, false);
            } else {
                int endY = startY + h;
                int endX = startX + w;

                for (int tileY = startY; tileY < endY; tileY += blockWidth) {
                    for (int tileX = startX; tileX < endX; tileX += blockHeight) {
                        drawRgbTransformed(g, colorTables[currentColorIndex], 0, 16, tileY, tileX, 16, 16, true, true, 0, -1, false);
                    }
                }
            }

            // Puts back the clip that was read on entry, so callers see their clip unchanged.
            setClipRegionFlipped(g, clipX, clipY, clipW, clipH);
        }
    }

    public static void fillGradientRect(Graphics g, int x, int y, int width, int height,
                                         int fromColor, int toColor, int direction) {
        int r1 = fromColor >> 16 & 255;
        int g1 = fromColor >> 8 & 255;
        int b1 = fromColor & 255;
        int r2 = toColor >> 16 & 255;
        int g2 = toColor >> 8 & 255;
        int b2 = toColor & 255;
        int rDiff = r2 - r1;
        int gDiff = g2 - g1;
        int bDiff = b2 - b1;
        int right = x + width - 1;
        int bottom = y + height - 1;
        // Channels are kept in 16.16 fixed point. Example: 0→255 red over width 6 gives len 5 and
        // columns 0, 51, 102, 153, 204, 255. len is the extent minus one and is used as a divisor,
        // so the extent along the gradient must be at least 2.
        int cr = r1 << 16;
        int cg = g1 << 16;
        int cb = b1 << 16;

        // Directions 4 and 8 paint columns from the right and from the left; 16 and 32 paint rows
        // from the bottom and from the top. Any other value draws nothing.
        if (direction == 4) {
            int len = right - x;
            int dr = (rDiff << 16) / len;
            int dg = (gDiff << 16) / len;
            int db = (bDiff << 16) / len;

            for (int px = right; px >= x; px--) {
                setGraphicsRgb(g, cr >> 16, cg >> 16, cb >> 16);
                drawLine(g, px, y, px, bottom);
                cr += dr;
                cg += dg;
                cb += db;
            }
        } else if (direction == 8) {
            int len = right - x;
            int dr = (rDiff << 16) / len;
            int dg = (gDiff << 16) / len;
            int db = (bDiff << 16) / len;

            for (int px = x; px <= right; px++) {
                setGraphicsRgb(g, cr >> 16, cg >> 16, cb >> 16);
                drawLine(g, px, y, px, bottom);
                cr += dr;
                cg += dg;
                cb += db;
            }
        } else if (direction == 16) {
            int len = bottom - y;
            int dr = (rDiff << 16) / len;
            int dg = (gDiff << 16) / len;
            int db = (bDiff << 16) / len;

            for (int py = bottom; py >= y; py--) {
                setGraphicsRgb(g, cr >> 16, cg >> 16, cb >> 16);
                drawLine(g, x, py, right, py);
                cr += dr;
                cg += dg;
                cb += db;
            }
        } else if (direction == 32) {
            int len = bottom - y;
            int dr = (rDiff << 16) / len;
            int dg = (gDiff << 16) / len;
            int db = (bDiff << 16) / len;

            for (int py = y; py <= bottom; py++) {
                setGraphicsRgb(g, cr >> 16, cg >> 16, cb >> 16);
                drawLine(g, x, py, right, py);
                cr += dr;
                cg += dg;
                cb += db;
            }
        }
    }

    @Override
    public final void addCommand(Command cmd) {
        super.addCommand(cmd);
    }

    private static final void setCurrent(int idx) {
        current = idx;
    }

    /** Throws any throwable without declaring it as checked. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable propagates unchanged,
        // without a ClassCastException and without a throws clause at the caller.
        throw (T) thrown;
    }
}
