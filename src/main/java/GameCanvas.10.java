/*
 * Runs the game's frame loop, keyboard and pointer state, packed-resource reading, fixed-point
 * maths and rotated-screen drawing helpers, all through shared static state. Key events write into
 * frameBuffer through a two-table key binding lookup. Each paint copies frameBuffer into
 * backBuffer2, which the query methods read, then ages the live states. paint also clamps frame
 * timing, runs any open two-button dialog and advances the game phases. Resources come from a file
 * split into chunks, each with an offset table: seekChunk positions the one shared stream and
 * keeps bytesLoaded equal to its read position, and readChunk and readObject read from there.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas whose paint call drives one game frame; the key callbacks only record state for the next
 * paint to pick up.
 */
public final class GameCanvas extends Canvas implements Tuning, ScreenLayout, Runnable {

    private static int frameCounter;
    /**
     * Restored from lastMenuIndex when a pause ends; the value 14 also turns on the freePlay
     * outline.
     */
    public static int cameraX3;
    private static int lastMenuIndex;
    /**
     * When set, the next paint runs phase 3, then sets isReady2 so that the following paint resets
     * frameCount and cursorRow.
     */
    private static boolean isPaused2;
    private static boolean isReady2;
    private static int frameCount;
    /**
     * Grows by the fixed 80-unit step each frame, not by measured time.
     */
    private static int cursorRow;
    public static int cameraY3;
    public static int cameraZ;
    private static boolean isInputLocked;
    private static boolean fullscreen;
    private static int[][] boardCells;
    private static int[] buttonColors;
    private static int[] cardTypes;
    private static int pendingAction2;
    private static int inputMode;
    private static int[] cardOffsetX;
    private static int[] bufferA;
    private static boolean animating;
    private static boolean confirmed;
    private static int dialogType;
    private static int lastKey2;
    private static String pendingText;
    private static int lastKeyAction;
    private static int dialogY;
    private static int pendingChoice;
    private static short[] charWidths;
    private static byte[] keyMap;
    private static short[] tileFlags;
    private static byte[] byteData;
    private static boolean[] trackActive;
    private static byte[] trackType;
    private static byte[] trackFlags;
    private static Sprite[] objectSprites;
    private static Sprite[] backgroundSprites;
    static int cinematicId;
    private static Sprite gameSprite;
    private static Sprite currentSprite;
    static final int[] noValues;
    static boolean cinematicActive;
    static boolean isTouch;
    private static long lastTickTime;
    private static String platformUrl;
    private static long elapsedSeconds2;
    public static long elapsedMillis;
    private static boolean hardMode;
    public static boolean dirty3;
    private static Image[] imageCache;
    public static AnimatedSprite[] fontTable;
    public static Camera dataLoader;
    public static boolean soundEnabled;
    public static boolean flipped;
    public static boolean flipToggle;
    public static String messageText;
    private static String[] levelNames;
    private static int maxLevel;
    static short[][] levelData;
    private static boolean dirty2;
    public static int previousScreen;
    private static byte[] saveData;
    private static boolean hasPointer;
    private static boolean hasKeypad;
    private static boolean hasTouch;
    private static boolean downHeld;
    private static int cursorX;
    private static int cursorY;
    private static int dragStartX2;
    private static int dragStartY2;
    private static int coinCount;
    /**
     * Bit flags gathered between frames; paint reads bits 1, 2 and 4 and then zeroes the whole
     * value, so each flag counts for one frame only.
     */
    private static int pointerFlags;
    private static int deltaX;
    private static int deltaY;
    private static int touchX;
    private static int touchY;
    private static int keyPressedFrames;
    private static int releaseFrames;
    private static long pressStartTime;
    private static long dragTime;
    private static int[] buttonBounds;
    private static boolean freePlay;
    public static Graphics graphics;
    private static Graphics backBuffer;
    private static Graphics currentGraphics;
    static boolean isPainting;
    private static int errorCode;
    private static long frameStartTime;
    private static long lastPaintTime;
    private static boolean isHudDirty;
    private static int screenWidth;
    private static int screenHeight;
    /**
     * Set while paint runs, so a nested or overlapping paint returns at once.
     */
    private static boolean initialized;
    /**
     * Holds measured milliseconds only briefly inside paint; for the rest of the frame it is
     * forced to 80.
     */
    static int frameDelta;
    private static long lastFrameTime2;
    private static int currentLevelIndex;
    private static int frameCounter2;
    /**
     * Key snapshot taken at the start of each paint; all key queries read this array, never the
     * live one.
     */
    private static byte[] backBuffer2;
    /**
     * Live per-slot key state: 0 idle, positive is frames held (capped at 126), negative is a
     * release not yet aged out.
     */
    private static byte[] frameBuffer;
    /**
     * While positive, key states are wiped every frame; Integer.MAX_VALUE keeps that lock on
     * without counting down.
     */
    private static int lastSelection;
    /**
     * Key-code overrides, checked before defaultKeyBindings.
     */
    private static Hashtable imageCache2;
    private static Hashtable defaultKeyBindings;
    /**
     * Number of key slots; every key code maps to a slot in 0..24.
     */
    private static int bufferSize;
    private static Random random;
    /**
     * Quarter-wave lookup table indexed 0..angle90, read by sine.
     */
    private static int[] saveDataInts;
    /**
     * One full turn in angle units; being a power of two lets sine wrap angles with a bit mask.
     */
    private static int fixedOne;
    private static int angle90;
    private static int angle180;
    private static int angle270;
    private static int angle360;
    private static String resourcePath;
    private static InputStream resourceStream;
    /**
     * Stream source: 1 opens a class resource by path, 3 reads packBuffer from packOffset; any
     * other value gives no stream.
     */
    private static int loadIndex;
    private static byte[] packBuffer;
    private static int packOffset;
    /**
     * Bytes consumed from the current resourceStream since it was opened; seekChunk relies on it
     * to decide between skipping forward and reopening.
     */
    private static int bytesLoaded;
    /**
     * Total entry count across all chunks, read from the resource header.
     */
    private static short frameDelay;
    /**
     * Absolute byte offsets of the current chunk's entries, plus one final end offset, so entry i
     * spans chunkValues[i] to chunkValues[i+1].
     */
    private static int[] chunkValues;
    private static short chunkCount;
    /**
     * First global entry number held by each chunk, in ascending order.
     */
    private static short[] chunkStarts;
    private static int chunkIndex;
    /**
     * First byte of the entry last reached by seekChunk; it is kept apart from the returned data.
     */
    static int lastReadByte;
    private static boolean chunkLoaded;
    private static byte[] recordBuffer;
    /**
     * String table loaded once; each element is the raw UTF-8 bytes of one string.
     */
    private static byte[][] recordData;
    private static int bytesRead;
    private static int current;
    private static int mapCellH;
    private static int mapCellCount;

    public final void paint(Graphics graphics) {
        currentGraphics = graphics;
        // A gap over 3 s since the last paint re-runs initGame and tick; this includes the first
        // paint, where lastPaintTime starts at 0.
        long paintTime = System.currentTimeMillis() - lastPaintTime;
        lastPaintTime = System.currentTimeMillis();
        if (paintTime > 3000 && lastPaintTime != 0L) {
            initGame();
            tick();
        }
        // Skips the frame while isPainting is set or another paint is still inside this body.
        if (GameCanvas.isPainting || initialized) return;
        initialized = true;
        // key states: positive while held (frames held), negative once released
        for (int i = 0; i < bufferSize; i++) {
            // The snapshot is taken before ageing, so a press made since the last frame reads as
            // exactly 1 and isJustPressed fires once.
            backBuffer2[i] = frameBuffer[i];
            if (frameBuffer[i] != 0) {
                if (frameBuffer[i] < 0) {
                    frameBuffer[i] = 0;
                } else if (frameBuffer[i] < 126) {
                    int n = i;
                    frameBuffer[n]++;
                    // Slots 18 and up act as pulses: a press shows 1, is aged to 2 and negated to
                    // -2, and the next frame sees a release and clears it, whether or not the key
                    // is still held.
                    if (i >= 18) {
                        n = i;
                        frameBuffer[n] = (byte) (-frameBuffer[n]);
                    }
                }
            }
        }
        if (lastSelection > 0) {
            if (lastSelection != Integer.MAX_VALUE) {
                // Uses the frameDelta left by the previous paint, which is the forced 80 once a
                // frame has run.
                lastSelection -= frameDelta;
            }
            clearKeyStates();
        }
        // Pending screen changes: value 1 becomes setCurrent(4) and 2 becomes setCurrent(0).
        switch (current) {
            case 1: {
                setCurrent(4);
                break;
            }
            case 2: {
                setCurrent(0);
                break;
            }
        }
        mapCellH = 0;
        mapCellCount = 0;
        frameStartTime = System.currentTimeMillis();
        // Real elapsed time is clamped to 0..1000 ms, so a clock step backwards gives 0 and a long
        // stall counts as one second.
        frameDelta = (int) (frameStartTime - lastFrameTime2);
        if (frameDelta < 0) {
            frameDelta = 0;
        }
        if (frameDelta > 1000) {
            frameDelta = 1000;
        }
        lastFrameTime2 = frameStartTime;
        currentLevelIndex += frameDelta;
        frameCounter2++;
        try {
            backBuffer = graphics;
            GameCanvas.graphics = graphics;
            Sprite.routeStep = Integer.MIN_VALUE;
            // From here on the frame advances by a fixed 80 units whatever the real time; the
            // measured value only reached currentLevelIndex.
            frameDelta = 5 * 16;
            if (isReady2) {
                isReady2 = false;
                frameCount = 0;
                cursorRow = 0;
                setPhase(0);
            }
            // Pointer bits are copied into booleans and then cleared; bit 4 also resets the press
            // and drag counters.
            hasPointer = (pointerFlags & 1) != 0;
            hasTouch = (pointerFlags & 2) != 0;
            downHeld = (pointerFlags & 4) != 0;
            hasKeypad = false;
            cursorX = touchX;
            cursorY = touchY;
            if (hasPointer) {
                keyPressedFrames++;
            }
            if (hasTouch) {
                dragStartX2 = deltaX;
                dragStartY2 = deltaY;
                releaseFrames++;
                coinCount = (int) (dragTime - pressStartTime);
            }
            // hasKeypad goes true on the first frame with no pointer bits after earlier pointer
            // activity, and it records when that happened.
            if (keyPressedFrames + releaseFrames > 0 && !hasPointer && !hasTouch && !downHeld) {
                hasKeypad = true;
                pressStartTime = System.currentTimeMillis();
            }
            pointerFlags = 0;
            if (downHeld) {
                keyPressedFrames = 0;
                releaseFrames = 0;
            }
            // An open dialog takes all input: bit 4 hit-tests the two buttons of layout 12, and
            // any hit, or any bit 4 on a message-only dialog (type 0), accepts it.
            if (animating) {
                if (downHeld) {
                    lastKeyAction = findHitIndex(12, 0, 2, false);
                }
                if (downHeld && (lastKeyAction >= 0 || dialogType == 0)) {
                    pendingAction2 = 3;
                    confirmed = true;
                    // lastKey2 says what the dialog was for; lastKeyAction 0 is the first button
                    // and other values the second.
                    if (lastKey2 == 30) {
                        if (lastKeyAction == 0) {
                            buttonColors[0] = 0;
                            cameraY3 = 2;
                            cameraZ = 6;
                            setScreen(4);
                        } else {
                            cameraY3 = 3;
                            setScreen(4);
                        }
                    } else if (lastKey2 == 127 || lastKey2 == 15) {
                        if (lastKeyAction == 0) {
                            if (inputMode == 2) {
                                pauseSound(0);
                            }
                            // The bit in play is bit 0 when inputMode is 2 and bit 1 otherwise.
                            // The first button ANDs with the other bit, e.g. 3 AND 2 gives 2,
                            // which clears this bit and bits 2..7.
                            byte flipMask = saveData[1];
                            int mask = 1;
                            if (inputMode == 2) {
                                mask = 2;
                            }
                            saveData[1] = (byte) (flipMask & mask);
                        } else {
                            byte flipMask = saveData[1];
                            int mask;
                            if (inputMode == 2) {
                                mask = 1;
                            } else {
                                mask = 2;
                            }
                            // The second button sets the bit in play, then picks a level: with
                            // hardMode, level 0 for inputMode 2 and 8 otherwise; without it,
                            // maxLevel for inputMode 2 and 8 otherwise.
                            saveData[1] = (byte) (flipMask | mask);
                            pauseSound(0);
                            Camera.update();
                            if (hardMode) {
                                int level;
                                if (inputMode == 2) {
                                    level = 0;
                                } else {
                                    level = 8;
                                }
                                selectLevel(0, level, false);
                            } else {
                                int level;
                                if (inputMode == 2) {
                                    level = maxLevel;
                                } else {
                                    level = 8;
                                }
                                selectLevel(0, level, false);
                            }
                        }
                    } else if (lastKeyAction != 0) {
                        pauseSound(0);
                        selectLevel(0, 8, false);
                        Camera.update();
                    }
                }
                updateAction(true);
                if (isHudDirty) {
                    // A pending HUD choice overrides the hit-tested button.
                    lastKeyAction = pendingChoice;
                }
                if (dirty2 || isHudDirty) {
                    setPhase(2);
                    dirty2 = false;
                    if (animating) {
                        Graphics g2 = GameCanvas.graphics;
                        clipScreenRegion(0, 0, 320, 240);
                        // Vertical layout example: with dialogY 40 and type 1, height is 128 and
                        // labelY is 121 - 64 + 10 + 20 = 87, so the text baseline sits at 96.
                        int dialogHeight = dialogY + 24;
                        if (dialogType == 0) {
                            fontTable[2].drawLabel(g2, messageText, 160, 121, 3);
                        } else if (dialogType == 1) {
                            dialogHeight += 64;
                            int labelY = 121 - (dialogHeight >> 1) + 12 - 2 + (dialogY >> 1);
                            fontTable[2].setFrame(0);
                            fontTable[2].drawLabel(g2, messageText, 160, labelY + 9, 3);
                            int[] hitBounds = new int[4];
                            // Each button's hit box comes from its icon frame at the layout point;
                            // the highlight is drawn before the icon so the icon stays on top,
                            // centred by the 26-pixel offset.
                            fontTable[14].fillHitBounds(hitBounds, 3, ScreenLayout.layoutPoints[12][1][0], ScreenLayout.layoutPoints[12][1][1], 0);
                            if ((hasPointer || hasTouch || hasKeypad) && isPointerInRect(hitBounds)) {
                                GameCanvas.setColor(6242303);
                                fillRoundRectFlipped(ScreenLayout.layoutPoints[12][1][0] - 26, ScreenLayout.layoutPoints[12][1][1] - 26, 54, 52, 54, 52);
                            }
                            fontTable[14].drawFrame(g2, 3, ScreenLayout.layoutPoints[12][1][0], ScreenLayout.layoutPoints[12][1][1], 0);
                            fontTable[14].fillHitBounds(hitBounds, 4, ScreenLayout.layoutPoints[12][0][0], ScreenLayout.layoutPoints[12][0][1], 0);
                            if ((hasPointer || hasTouch || hasKeypad) && isPointerInRect(hitBounds)) {
                                GameCanvas.setColor(6242303);
                                fillRoundRectFlipped(ScreenLayout.layoutPoints[12][0][0] - 26, ScreenLayout.layoutPoints[12][0][1] - 26, 54, 52, 54, 52);
                            }
                            fontTable[14].drawFrame(g2, 4, ScreenLayout.layoutPoints[12][0][0], ScreenLayout.layoutPoints[12][0][1], 0);
                        }
                    }
                }
                // The dialog closed this frame, so keys are wiped to keep the accepting press from
                // reaching the game.
                if (!animating) {
                    clearKeyStates();
                    setPhase(1);
                }
            } else {
                setPhase(1);
                if (!animating) {
                    // Phase 2 runs only if phase 1 did not open a dialog.
                    setPhase(2);
                }
            }
            // Ending a pause shifts cameraX3 into frameCounter, restores cameraX3 from
            // lastMenuIndex and marks that slot empty with -1.
            if (isPaused2) {
                setPhase(3);
                isPaused2 = false;
                isReady2 = true;
                frameCounter = cameraX3;
                cameraX3 = lastMenuIndex;
                lastMenuIndex = -1;
            }
            Camera.update();
            frameCount++;
            cursorRow += frameDelta;
            if (freePlay) {
                GameCanvas.setColor(16711680);
                if (cameraX3 == 14) {
                    // buttonBounds holds corners (x1, y1, x2, y2), turned here into a width and
                    // height for the outline.
                    int rectX = buttonBounds[0];
                    int rectY = buttonBounds[1];
                    int rectWidth = buttonBounds[2] - buttonBounds[0];
                    int rectHeight = buttonBounds[3] - buttonBounds[1];
                    drawRectFlipped(GameCanvas.graphics, rectX, rectY, rectWidth, rectHeight);
                }
            }
        } catch (Exception e) {
            // Any failure only sets errorCode; the frame still falls through so initialized and
            // currentGraphics are reset.
            errorCode = -1;
        }
        initialized = false;
        currentGraphics = null;
    }

    /**
     * Starts a press at 1; auto-repeat events while the slot is positive change nothing.
     */
    protected final void keyPressed(int key) {
        int getBindingResult = getKeyBinding(key);
        if (frameBuffer == null) {
            return;
        }
        if (frameBuffer[getBindingResult] > 0) {
            return;
        }
        // A release that paint has not yet aged is dropped, so a quick re-press still counts from
        // 1.
        if (frameBuffer[getBindingResult] < 0) {
            frameBuffer[getBindingResult] = 0;
        }
        if (frameBuffer[getBindingResult] < 126) {
            frameBuffer[getBindingResult]++;
        }
    }

    /**
     * Negating keeps the held length, e.g. 7 frames becomes -7, which paint reports once as a
     * release.
     */
    protected final void keyReleased(int key) {
        int getBindingResult = getKeyBinding(key);
        if (frameBuffer == null) {
            return;
        }
        if (frameBuffer[getBindingResult] > 0) {
            frameBuffer[getBindingResult] = (byte)(-frameBuffer[getBindingResult]);
        }

    }

    /**
     * Replaces any earlier override for the code; getKeyBinding then prefers it to the defaults.
     */
    private static void setKeyBinding(boolean b, int key, int value) {
        Integer mapKey = new Integer(key);
        Integer existing = (Integer)imageCache2.get(mapKey);

        if (existing != null) {
            imageCache2.remove(mapKey);
        }
        imageCache2.put(mapKey, new Integer(value));
    }

    /**
     * Negative codes share the binding of their absolute value. Before the override table exists,
     * every key maps to slot 0, as do codes bound nowhere.
     */
    private static byte getKeyBinding(int key) {
        if (key < 0) {
            key = -key;
        }

        Integer mapkey = new Integer(key);
        Integer val;

        if (imageCache2 == null) {
            return 0;
        } else if ((val = (Integer)imageCache2.get(mapkey)) != null) {
            return val.byteValue();
        } else if ((val = (Integer)defaultKeyBindings.get(mapkey)) != null) {
            return val.byteValue();
        } else {
            return 0;
        }
    }



    public static void clearKeyStates() {
        if (frameBuffer == null || backBuffer2 == null) {
            return;
        }

        for(int i = 0; i < bufferSize; i++) {
            frameBuffer[i] = (byte) 0;

            backBuffer2[i] = (byte) 0;
        }

    }

    /**
     * Scans from the top slot, so when several keys are held the highest slot wins.
     */
    public static int lastPressedKey() {
        int i = bufferSize;
        while (--i >= 0) {
            if (backBuffer2[i] > 0) {
                return i;
            }
        }
        return -1;
    }

    public static boolean isPressed(int key) {
        if (backBuffer2[key] > 0) {
            return true;
        }
        return false;
    }

    private static int findReleasedKey() {
        int i = bufferSize;
        while (--i >= 0) {
            if (backBuffer2[i] < 0) {
                return i;
            }
        }
        return -1;
    }

    public static boolean isJustPressed(int key) {
        if (backBuffer2[key] == 1) {
            return true;
        }
        return false;
    }

    /**
     * 8-bit fixed point: 3 becomes 768.
     */
    static final int toFixed(int n) {
        return n << 8;
    }

    private static int roundFixed(int n) {
        // Adding 128 before the shift rounds halves upward: 384 (1.5) gives 2, 383 gives 1, -384
        // gives -1.
        return n + (1 << 7) >> 8;
    }

    /**
     * Creates the generator on first use; randomRange needs this to have run first.
     */
    private static void seedRandom(long n) {
        if (random == null) {
            random = new Random(n);
            return;
        }
        random.setSeed(n);
    }

    /**
     * Result lies in [n, n2) when n2 > n, e.g. n 3, n2 7 and a draw of 10 give 3 + 10 % 4 = 5;
     * equal bounds return n2.
     */
    static int randomRange(int n, int n2) {
        if (n2 != n) {
            int i;
            if ((i = random.nextInt()) < 0) {
                i = -i;
            }
            return n + i % (n2 - n);
        }
        return n2;
    }

    private static int degreesToScale(int n) {
        // With fixedOne 256, 90 gives 64, 180 gives 128 and 360 gives 256.
        return fixedOne * n / 360;
    }

    private static int cosine(int n) {
        return sine(angle90 - n);
    }

    /**
     * Negative angles are mirrored to positive, and the mask wraps them into 0..255. Folding
     * examples: 100 gives -table[28], 150 gives -table[22], 220 gives table[36].
     */
    private static int sine(int n) {
        if (n < 0) {
            n = -n;
        }
        int angle;
        if ((angle = (n & (angle360 - 1))) <= angle90) {
            return saveDataInts[angle];
        }
        if (angle < angle180) {
            return -saveDataInts[angle180 - angle];
        }
        if (angle <= angle270) {
            return -saveDataInts[angle - angle180];
        }
        return saveDataInts[angle360 - angle];
    }

    /**
     * Returns cosine/sine in 8-bit fixed point, with Integer.MAX_VALUE standing in when sine is 0.
     */
    private static int tangent(int n) {
        int sine;
        if ((sine = sine(n)) == 0) {
            return Integer.MAX_VALUE;
        }
        return (cosine(n) << 8) / sine;
    }

    /**
     * Bisects the angle range by comparing n3 with tangent at the midpoint, raising the low end
     * while n3 is larger; this assumes tangent rises across the range.
     */
    private static int binarySearchAngle(int n, int n2, final int n3) {
        while (n + 1 < n2) {
            final int n4 = n + n2 >> 1;
            if (n3 > tangent(n4)) {
                n = n4;
            } else {
                n2 = n4;
            }
        }
        if (n3 >= tangent(n2)) {
            return n2;
        }
        return n;
    }

    private static int scaleRatio(int n, int n2) {
        // Divides in 9 fractional bits, then adds 1 and halves to round. For example 1/3 gives
        // 512/3 = 170, then 171 >> 1 = 85. A zero divisor throws ArithmeticException.
        return (int)(((long)n << 8 << 1) / (long)n2 + 1L) >> 1;
    }

    static final int absValue(int n) {
        return Math.abs(n);
    }

    static final int maxValue(int n, int n2) {
        return Math.max(n, n2);
    }

    static final int minValue(int n, int n2) {
        return Math.min(n, n2);
    }

    // reads the entry offset table of the current chunk (little-endian ints)
    private static void loadChunk() {
        int entries;
        // The last chunk's size comes from the total entry count. With starts {0, 40} and 100
        // entries, chunk 1 holds 60 entries and reads 61 offsets.
        if (chunkIndex == chunkCount - 1) {
            entries = frameDelay - chunkStarts[chunkIndex];
        } else {
            entries = chunkStarts[chunkIndex + 1] - chunkStarts[chunkIndex];
        }
        chunkValues = new int[entries + 1];
        for (int i = 0; i < entries + 1; ++i) {
            chunkValues[i] = readByte() & 0xFF | (readByte() & 0xFF) << 8 | ((readByte() & 0xFF) << 16 | (readByte() & 0xFF) << 24);
        }
    }

    static final void loadResource(String path) {
        loadIndex = 1;
        // Reloads only for a new path; the header is little-endian shorts giving the total
        // entries, the chunk count and each chunk start, followed by chunk 0's offset table.
        if (GameCanvas.resourcePath == null || path == null || path.compareTo(GameCanvas.resourcePath) != 0) {
            releaseStream();
            GameCanvas.resourcePath = path;
            packBuffer = null;
            packOffset = 0;
            resourceStream = openStream(GameCanvas.resourcePath);
            frameDelay = (short) readShort();
            chunkStarts = new short[chunkCount = (short) readShort()];
            for (int j = 0; j < chunkCount; ++j) {
                chunkStarts[j] = (short) readShort();
            }
            chunkIndex = 0;
            loadChunk();
        }
    }

    /**
     * Returns null for any loadIndex other than 1 or 3.
     */
    private static InputStream openStream(final String s) {
        InputStream stream = null;
        if (loadIndex == 3) {
            stream = new ByteArrayInputStream(packBuffer, packOffset, packBuffer.length - packOffset);
        } else if (loadIndex == 1) {
            stream = "".getClass().getResourceAsStream(s);
        }
        return stream;
    }

    private static void releaseStream() {
        closeStream();
        // The pack buffer is owned by mode 3 and dropped with the stream.
        if (loadIndex == 3) {
            packBuffer = null;
        }
        System.gc();
    }

    private static final void closeStream() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception ex) {}
            resourceStream = null;
        }
        // The position counter belongs to the open stream, so it restarts with the next one.
        GameCanvas.bytesLoaded = 0;
    }

    // positions the stream at the given entry and returns its remaining length
    private static int seekChunk(final int n) {
        int chunk;
        // Picks the last chunk whose first entry is at or below n, so with starts {0, 40} entry 45
        // falls in chunk 1.
        for (chunk = chunkCount - 1; chunk >= 0 && chunkStarts[chunk] > n; chunk--) {}
        if (GameCanvas.chunkIndex != chunk) {
            GameCanvas.chunkIndex = chunk;
            releaseStream();
            if (GameCanvas.chunkIndex == 0) {
                final String resourcePath = GameCanvas.resourcePath;
                // Clearing the path forces loadResource past its same-path check, so chunk 0's
                // header is read again.
                GameCanvas.resourcePath = null;
                loadResource(resourcePath);
            } else {
                // Chunks after the first live in separate resources named path.k, each starting
                // with its own offset table.
                resourceStream = openStream(GameCanvas.resourcePath + "." + GameCanvas.chunkIndex);
                loadChunk();
            }
        } else if (GameCanvas.resourceStream == null) {
            if (GameCanvas.chunkIndex == 0) {
                final String resourcePath2 = GameCanvas.resourcePath;
                GameCanvas.resourcePath = null;
                loadResource(resourcePath2);
            } else {
                resourceStream = openStream(GameCanvas.resourcePath + "." + GameCanvas.chunkIndex);
            }
        }
        final int entry = n - GameCanvas.chunkStarts[GameCanvas.chunkIndex];
        final int offset = GameCanvas.chunkValues[entry];
        int length = GameCanvas.chunkValues[entry + 1] - GameCanvas.chunkValues[entry];
        int skip = offset;
        // Streams only read forward: a target behind the current position reopens the resource and
        // skips from its start, which works because offsets are absolute; a target ahead skips
        // only the gap.
        if (GameCanvas.bytesLoaded != skip) {
            if (GameCanvas.bytesLoaded > skip) {
                closeStream();
                if (GameCanvas.chunkIndex == 0) {
                    resourceStream = openStream(GameCanvas.resourcePath);
                } else {
                    resourceStream = openStream(GameCanvas.resourcePath + "." + GameCanvas.chunkIndex);
                }
            } else {
                skip -= GameCanvas.bytesLoaded;
            }
            skipBytes(skip);
        }
        GameCanvas.chunkLoaded = false;
        // Offsets 10 and 25 give 15 bytes; the first goes to lastReadByte and 14 is returned.
        if (length > 0) {
            GameCanvas.lastReadByte = readByte() & 0xFF;
            length--;
        }
        return length;
    }

    static final byte[] readChunk(final int n) {
        final byte[] b = new byte[seekChunk(n)];
        readBytes(b, 0, b.length);
        return b;
    }

    private static void skipBytes(int n) {
        if (n == 0) {
            return;
        }
        // Pack streams use skip directly and are counted up front; resource streams are read
        // through a reused 256-byte scratch buffer, where readBytes keeps the count.
        if (GameCanvas.loadIndex == 3) {
            GameCanvas.bytesLoaded += n;
            try {
                while (n > 0) {
                    n = (int) (n - GameCanvas.resourceStream.skip(n));
                }
                return;
            } catch (Exception ex2) {
                return;
            }
        }
        if (GameCanvas.recordBuffer == null) {
            GameCanvas.recordBuffer = new byte[256];
        }
        while (n > 256) {
            readBytes(GameCanvas.recordBuffer, 0, 256);
            n -= 256;
        }
        if (n > 0) {
            readBytes(GameCanvas.recordBuffer, 0, n);
        }
    }

    private static int readByte() {
        int read = 0;
        try {
            read = resourceStream.read();
        } catch (Exception ex) {
        }
        // The counter grows even when the read fails, so bytesLoaded counts attempted bytes.
        ++GameCanvas.bytesLoaded;
        return read;
    }

    private static int readShort() {
        return (readByte() & 0xFF) | (readByte() & 0xFF) << 8;
    }

    // fills the array from its start; the offset argument is not used
    private static int readBytes(final byte[] array, final int n, final int length) {
        int position = 0;
        int remaining = length;
        try {
            while (remaining > 0) {
                int read = resourceStream.read(array, position, remaining);
                remaining -= read;
                position += read;
            }
        } catch (Exception ex) {
        }
        // Counts the requested length, not the bytes actually received.
        GameCanvas.bytesLoaded += length;
        return length;
    }

    private static Object readObject(final int n) {
        seekChunk(n);
        // Zeroed before the call and added afterwards, so whatever bytesRead then holds is counted
        // in the stream position.
        GameCanvas.bytesRead = 0;
        final Object dataObject = readDataObject(resourceStream);
        GameCanvas.bytesLoaded += GameCanvas.bytesRead;
        return dataObject;
    }

    private static void loadStringTable(String path) {
        if (GameCanvas.recordData == null) {
            // Points the shared stream at the string file for the length of the load, then puts
            // the entry stream back.
            final InputStream savedStream = GameCanvas.resourceStream;
            final int savedBytesLoaded = GameCanvas.bytesLoaded;
            GameCanvas.resourceStream = openStream(path);
            // Format is a count byte, then for each string a length byte and that many bytes,
            // which limits it to 255 strings of up to 255 bytes.
            int count = readByte();
            GameCanvas.recordData = new byte[count][];
            for (int i = 0; i < count; i++) {
                int length = readByte();
                GameCanvas.recordData[i] = new byte[length];
                readBytes(GameCanvas.recordData[i], 0, length);
            }
            try {
                GameCanvas.resourceStream.close();
            } catch (Exception ex) {
            }
            GameCanvas.resourceStream = savedStream;
            GameCanvas.bytesLoaded = savedBytesLoaded;
        }
    }

    static String getString(final int n) {
        String s2 = "";
        // An index past the table, or bytes that fail to decode, give an empty string.
        if (n >= recordData.length) {
            return s2;
        }
        try {
            s2 = new String(GameCanvas.recordData[n], "UTF-8");
        } catch (Exception ex) {
        }
        return s2;
    }

    static final int getScreenWidth() {
        return GameCanvas.screenWidth;
    }

    static final int getScreenHeight() {
        return GameCanvas.screenHeight;
    }

    static final int getWidthConstant() {
        return AnimatedSprite.displayWidth;
    }

    static final void collectGarbage() {
        System.gc();
    }

    static final void setColor(int n) {
        graphics.setColor(n);
    }

    static final void setRgbColor(final int n, final int n2, final int n3) {
        graphics.setColor(n << 16 | n2 << 8 | n3);
    }

    private static void setGraphicsRgb(final Graphics graphics, final int n, final int n2, final int n3) {
        graphics.setColor(n << 16 | n2 << 8 | n3);
    }

    static final void clipScreenRegion(int clipX, int clipY, int clipWidth, int clipHeight) {
        // Only clipY and clipHeight are taken; the band always spans the full 320-unit logical
        // width.
        int flipClipX = 0;
        int flipClipY = clipY;
        int fwidth = 320;
        int fheight = clipHeight;

        setClipRegionFlipped(graphics, flipClipX, flipClipY, fwidth, fheight);
    }

    static final int getClipTop(final Graphics graphics) {
        return clipEdge(graphics, true);
    }

    private static int clipEdge(final Graphics graphics, final boolean b) {
        if (b) {
            return graphics.getClipY();
        }
        return graphics.getClipX();
    }

    static final int getClipLeft(final Graphics graphics) {
        return clipEdgeFlipped(graphics, true);
    }

    /**
     * Turns the physical clip back into the logical left edge by undoing the mirror: width
     * constant minus clip x minus clip width.
     */
    private static int clipEdgeFlipped(final Graphics graphics, final boolean b) {
        int getClipX, fwidth;
        if (b) {
            getClipX = graphics.getClipX();
            fwidth = graphics.getClipWidth();
            return getWidthConstant() - getClipX - fwidth;
        }
        return graphics.getClipY();
    }

    static final int clipHeight(final Graphics graphics) {
        return clipHeightOf(graphics, true);
    }

    private static int clipHeightOf(final Graphics graphics, final boolean b) {
        if (b) {
            return graphics.getClipHeight();
        }
        return graphics.getClipWidth();
    }

    static final int clipWidth(final Graphics graphics) {
        return clipWidthOf(graphics, true);
    }

    private static int clipWidthOf(final Graphics graphics, final boolean b) {
        if (b) {
            return graphics.getClipWidth();
        }
        return graphics.getClipHeight();
    }

    // the screen is rotated: x/y and width/height are swapped and x is mirrored
    static final void setClipRegion(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        final int n5 = 1;
        final int n6 = n5 != 0 ? n4 : n3;
        final int n7 = n5 != 0 ? n3 : n4;
        // With width constant W, the logical rectangle (x 10, y 20, w 100, h 50) becomes the
        // physical clip (W-70, 10, 50, 100); clipRect intersects with the current clip, while the
        // Flipped form below replaces it.
        graphics.clipRect(getWidthConstant() - n2 - n6, n, n6, n7);
    }

    static final void setClipRegionFlipped(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        final int n5 = 1;
        final int n6 = n5 != 0 ? n4 : n3;
        final int n7 = n5 != 0 ? n3 : n4;
        graphics.setClip(getWidthConstant() - n2 - n6, n, n6, n7);
    }

    static final boolean isGraphicsReady(final Graphics graphics) {
        return graphics != null;
    }

    private static void drawSelection(int selStartX, int selStartY, int selEndX, int selEndY) {
        drawLine(graphics, selStartX, selStartY, selEndX, selEndY);
    }

    static final void drawLine(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        // A logical point (x, y) maps to physical (W - y - 1, x), so y 0 lands on the last column,
        // W - 1.
        graphics.drawLine(getWidthConstant() - n2 - 1, n, getWidthConstant() - n4 - 1, n3);
    }

    static final void drawLineOnScreen(final int n, final int n2, final int n3, final int n4) {
        // Fills a rectangle through fillRectFlipped with the four values as given.
        fillRectFlipped(graphics, n, n2, n3, n4);
    }

    static {
        GameCanvas.graphics = null;
        GameCanvas.backBuffer = null;
        GameCanvas.currentGraphics = null;
        GameCanvas.screenWidth = 320;
        GameCanvas.screenHeight = 240;
        GameCanvas.bufferSize = 25;
        // fixedOne must be set before the angle constants, because degreesToScale reads it and
        // would give 0 for each.
        GameCanvas.fixedOne = 256;
        GameCanvas.angle90 = degreesToScale(90);
        GameCanvas.angle180 = degreesToScale(180);
        GameCanvas.angle270 = degreesToScale(270);
        GameCanvas.angle360 = degreesToScale(360);
        GameCanvas.bytesRead = 0;
    }
}
