/*
 * Runs a landscape touch-and-keypad game on a MIDP Canvas. The frame loop repaints on its own
 * thread, and each screen is a state method called with a phase: 0 sets it up, 1 reads input and
 * changes state, 2 draws, and 3 resets counters as it is left. Nearly all state is static and
 * shared between the screens. Pointer callbacks only store rotated coordinates and bits in
 * pointerEvents. The screens read the touch flags and keyAction after pollKeys, and move on
 * through setState, scheduleState or pendingScreen.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Tuning, ScreenLayout, Runnable
{
    private static int gameMode;
    /**
     * Current screen id; value 27 is the name-entry screen, and the pointer callbacks then also
     * pass raw coordinates to NameEntry.
     */
    public static int state;
    private static int previousMode;
    private static boolean initialized;
    private static boolean firstRun;
    private static int stateTimer;
    private static int stateTick;
    public static int menuMode;
    public static int menuIndex;
    private static boolean soundEnabled;
    private static boolean musicEnabled;
    private static boolean vibrationEnabled;
    private static int rightSoftKey;
    private static int[] buttonRect;
    private static int pendingScreen;
    private static int keyAction;
    private static int[] levelTargets;
    private static int[] levelRewards;
    private static int[] resultTitleIds;
    private static int[] levelTimes;
    private static boolean loadingShown;
    private static int[] levelRecords;
    private static short[] textIndex;
    private short[][] linePositions;
    private int page;
    private static long playSeconds;
    private static long levelStartTime;
    public static long levelScore;
    private static int levelBonus;
    public static int levelItems;
    private static int helpPage;
    public static SpriteSet[] sprites;
    public static int totalScore;
    private static int totalTime;
    private static int totalItems;
    public static int currentLevel;
    private static int backupScore;
    private static int backupTime;
    private static int backupItems;
    private static int backupLevel;
    private static boolean hasUnlocks;
    private static boolean needsRedraw;
    public static int endType;
    private static byte[] saveData;
    private static int pageCount;
    public static String pageText;
    public static short[] lineBreaks;
    public static int linesPerPage;
    private static boolean touchPressed;
    private static boolean touchDragged;
    private static boolean touchHeld;
    private static boolean touchReleased;
    private static int touchX;
    private static int touchY;
    /**
     * Bit set filled by the pointer callbacks: 1 press, 2 drag, 4 release; bit 2 also tells
     * pointerDragged whether a drag has already begun.
     */
    private static int pointerEvents;
    private static int pressX;
    private static int pressY;
    private static int dragStartX;
    private static int dragStartY;
    private static int dragDeltaX;
    private static int dragDeltaY;
    private static int pointerX;
    private static int pointerY;
    private static long pressTime;
    private static long dragTime;
    private static int lastDragX;
    private static int lastDragY;
    public static Graphics screenGraphics = null;
    static boolean paused;
    /**
     * Frame-loop flag: -1 means stopped or not started, and 0 or more means running; run exits
     * when it goes negative.
     */
    private static int loopState;
    private static boolean forceRepaint;
    private static int screenWidth = 320;
    /**
     * Used by the pointer callbacks to rotate coordinates, so it must hold the canvas height
     * before any touch arrives.
     */
    private static int screenHeight = 240;
    private static Display display;
    private static boolean starting;
    static MIDlet midlet;
    /**
     * Target frame length in milliseconds that run uses to pace repaints.
     */
    private static int frameDelay = 50;
    private long lastFrameTime;
    private static long startTime;
    static GameCanvas instance;
    private static byte[] keyBuffer;
    private static byte[] keyHistory;
    private static Hashtable keyCodeMap;
    private static Hashtable gameActionMap;
    private static int keyBufferSize = 25;
    private static byte[][] resourceData;
    private static int keyBufferCount;

    private static void stateEnterName(int phase) {
        if (phase == 1) {
            int[] rect = new int[4];
            // The button's hit box is the bounds of sprite frame 5 drawn at (160, 190), the same
            // spot phase 2 draws it, so tap area and picture match.
            sprites[14].getFrameRect(rect, 5, 160, 190, 0);
            // Only a completed tap inside the box counts; a press that slides off before release
            // does nothing.
            if (touchReleased && touchInRect(rect)) {
                resetKeys(0);
                // Name entry starts with empty text, then state 27 routes later pointer events to
                // NameEntry.
                NameEntry.open("", 0);
                setState(27);
                int left = 0;
                int right = -1;
                int middle = -1;
                rightSoftKey = right;
            }
        }
        if (phase == 2) {
            fillRect(screenGraphics, 0, 0, 320, 240, 0);
            SpriteSet font = sprites[3];
            int textId = 137;
            // The prompt is wrapped to 300 pixels and drawn centred at (160, 120), with the line
            // breaks from wrapLines passed to drawLines.
            short[] lines = font.wrapLines(getText(137), 300, -1);
            SpriteSet bodyFont = sprites[3];
            Graphics target = screenGraphics;
            int bodyTextId = 137;
            bodyFont.drawLines(target, getText(137), lines, 160, 120, 0, -1, 3);
            sprites[14].drawFrame(screenGraphics, 5, 160, 190, 0);
            int[] rect = new int[4];
            sprites[14].getFrameRect(rect, 5, 160, 190, 0);
            // While a finger is down on the button, an arc inset by 7 pixels on each side is drawn
            // over it as press feedback.
            if ((touchHeld || touchDragged || touchPressed) && touchInRect(rect)) {
                screenGraphics.setColor(6242303);
                drawArc(screenGraphics, rect[0] + 7, rect[1] + 7, rect[2] - rect[0] - 14, rect[3] - rect[1] - 14, 0, 360);
            }
            SpriteSet smallFont = sprites[2];
            Graphics buttonTarget = screenGraphics;
            int buttonTextId = 1;
            smallFont.drawString(buttonTarget, getText(1), 160, 190, 3);
        }
    }

    private void stateAbout(int phase) {
        try {
            if (phase == 0) {
                page = 0;
                int textId = 80;
                // The version text from the MIDlet-Version property is merged into the about text
                // before it is wrapped.
                pageText = formatText(pageText = getText(80), midlet.getAppProperty("MIDlet-Version"));
                linesPerPage = 10;
                // The first element of the wrapLines result is read as the line count and rounded
                // up to 10-line pages; 23 lines give (23 + 9) / 10 = 3 pages.
                pageCount = ((lineBreaks = sprites[3].wrapLines(pageText, 300, 999999))[0] + 10 - 1) / 10;
                int left = 0;
                int right = 2;
                int middle = -1;
                rightSoftKey = right;
                // Any exception here, including an interrupt of this sleep, goes to the catch
                // below and is rethrown through rethrow.
                Thread.sleep(500L);
            }
            if (phase == 1) {
                playSound(0, 0, false);
                pollKeys();
                // Paging wraps both ways: forward from the last page goes to 0, and back from page
                // 0 goes to pageCount - 1.
                if (keyAction != 4 && keyAction != 12) {
                    if (keyAction != 3 && keyAction != 10) {
                        if (keyAction == 19) {
                            if (isUnlocked(11) || isUnlocked(5)) {
                                hasUnlocks = true;
                            }
                            // Leaving goes to state 30 if gameMode is 4 and a name was confirmed,
                            // to 6 if gameMode is 4 without one, and to 8 in any other mode.
                            if (gameMode == 4 && NameEntry.isConfirmed()) {
                                setState(30);
                            } else if (gameMode != 4) {
                                setState(8);
                            } else {
                                setState(6);
                            }
                        }
                    } else if (page > 0) {
                        page--;
                    } else {
                        page = pageCount - 1;
                    }
                } else if (page < pageCount - 1) {
                    page++;
                } else {
                    page = 0;
                }
            }
            if (phase == 2) {
                fillRect(screenGraphics, 0, 0, 320, 240, 0);
                // The clip keeps a page of text inside the band between the title and the page
                // counter; it is reset to the full screen right after.
                setClip(0, 35, 320, 179);
                sprites[3].drawLines(screenGraphics, pageText, lineBreaks, 160, 35, page * 10, linesPerPage, 17);
                setClip(0, 0, 320, 240);
                SpriteSet titleFont = sprites[2];
                Graphics target = screenGraphics;
                int titleId = 41;
                titleFont.drawString(target, getText(41), 160, 15, 3);
                drawFontString(3, 0, new StringBuffer().append("< ").append(page + 1).append(" / ").append(pageCount).append(" >").toString(),
                        160, 230, 3);
                drawSoftKeys(screenGraphics);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private void stateResults(int phase) {
        if (phase == 0) {
            if (endType != 5) {
                int left = 1;
                int right = 2;
                int middle = -1;
                rightSoftKey = right;
            }
            needsRedraw = true;
            // The totals are copied before saveGame runs, so they stay readable after the level
            // counters are cleared in phase 3.
            backupScore = totalScore;
            backupTime = totalTime;
            backupItems = totalItems;
            backupLevel = currentLevel;
            Audio.stop(0);
            Audio.release();
            playSound(0, 1, false);
            saveGame();
        }
        if (phase == 3) {
            // Phase 3 clears only the per-level counters; the totals copied in phase 0 are kept.
            levelBonus = 0;
            levelItems = 0;
            levelScore = 0L;
            playSeconds = 0L;
        }
        if (phase == 1) {
            pollKeys();
            if (keyAction == 19) {
                menuMode = 2;
                menuIndex = 6;
                setState(4);
            } else if (touchReleased) {
                menuMode = 3;
                setState(4);
            }
        }
        if (phase == 2) {
            fillRect(screenGraphics, 0, 0, 320, 240, 0);
            drawFontString(3, 0, getText(125), 160, 20, 17);
            // endType counts from 1, so endType 1 reads resultTitleIds[0]; a value of 0 would
            // index out of range.
            drawFontString(3, 0, getText(resultTitleIds[endType - 1]), 160, 35, 17);
            // Play time formatted as hh:mm:ss
            String prefix = "";
            String hoursText;
            // For 3725 seconds this gives "01:", then minutes 62 % 60 = 2 padded to "02:", then
            // seconds 5 padded to "05", so the text is "01:02:05".
            if (playSeconds / 3600L == 0L) {
                hoursText = new StringBuffer().append(prefix).append("00:").toString();
            } else {
                hoursText = new StringBuffer().append(prefix).append("0").append(playSeconds / 3600L).append(":").toString();
            }
            String minutesText;
            if (playSeconds / 60L % 60L < 10L) {
                minutesText = new StringBuffer().append(hoursText).append("0").append(playSeconds / 60L % 60L).append(":").toString();
            } else {
                minutesText = new StringBuffer().append(hoursText).append(playSeconds / 60L % 60L).append(":").toString();
            }
            String timeText;
            if (playSeconds % 60L < 10L) {
                timeText = new StringBuffer().append(minutesText).append("0").append(playSeconds % 60L).toString();
            } else {
                timeText = new StringBuffer().append(minutesText).append(playSeconds % 60L).toString();
            }
            drawFontString(3, 0, getText(133), 25, 65, 20);
            drawFontString(3, 0, timeText, 295, 65, 24);
            drawFontString(3, 0, getText(134), 25, 85, 20);
            drawFontString(3, 0, new StringBuffer().append("").append(levelScore).toString(), 295, 85, 24);
            drawFontString(3, 0, getText(136), 25, 125, 20);
            drawFontString(3, 0, new StringBuffer().append("").append(levelItems).toString(), 295, 125, 24);
            drawSoftKeys(screenGraphics);
            // Blinking prompt
            if ((System.currentTimeMillis() & 0x200L) != 0L) {
                int promptId = 24;
                drawFontString(3, 0, getText(24), 160, 220, 3);
            }
        }
    }

    private static void stateGameOver(int phase) {
        if (phase == 0) {
            int left = 0;
            int right = -1;
            int middle = -1;
            rightSoftKey = right;
            // After phase 0 the screen is set to move on to state 30 on its own; this screen has
            // no input phase.
            scheduleState(30, 1, true);
            loadingShown = true;
            needsRedraw = true;
        }
        if (phase == 3) {
            saveData[36] = 3;
            GameData.status = 3;
            // The failed level's score is taken back out of the total before saving, so that level
            // adds nothing to the saved total.
            totalScore = (int) (totalScore - levelScore);
            levelScore = 0L;
            playSeconds = 0L;
            saveGame();
        }
        if (phase == 2) {
            fillRect(screenGraphics, 0, 0, 320, 240, 0);
            int textId = 26;
            drawFontString(3, 0, getText(26), 160, 55, 3);
        }
    }

    private void stateHelp(int phase) {
        if (phase == 0) {
            int left = 0;
            int right = 2;
            int middle = -1;
            rightSoftKey = right;
            needsRedraw = true;
            helpPage = 0;
            // The shared image table and help image 14 are loaded lazily on first use, with the
            // resource opened and closed around the load.
            if (GameData.images == null) {
                GameData.images = new SpriteSet[51];
            }
            if (null == GameData.images[14]) {
                openResource("/10");
                GameData.images[14] = loadSprite(14, 3, false, false);
                closeResource();
            }
        }
        if (phase == 1) {
            pollKeys();
            // Key actions 18, 5 and 11 skip the paging branch, but processCommonKeys below still
            // runs for every key.
            if (keyAction != 18 && keyAction != 5 && keyAction != 11) {
                if (keyAction == 19) {
                    menuIndex = 8;
                    pendingScreen = 4;
                } else if (keyAction != 3 && keyAction != 10) {
                    if (keyAction == 4 || keyAction == 12) {
                        needsRedraw = true;
                        // Page numbers run from 0 to 6; adding 6 modulo 7 steps back with
                        // wraparound, so page 0 goes to 6.
                        helpPage = (helpPage + 1) % 7;
                        playSound(0, 21, false);
                    }
                } else {
                    needsRedraw = true;
                    helpPage = (helpPage + 6) % 7;
                    playSound(0, 21, false);
                }
            }
            processCommonKeys(true);
        }
        // Help is drawn only when a page change set needsRedraw or a repaint is forced;
        // needsRedraw is cleared after drawing.
        if (phase == 2 && (needsRedraw || forceRepaint)) {
            fillRect(screenGraphics, 0, 0, 320, 240, 0);
            if (!loadingShown) {
                SpriteSet font = sprites[3];
                int titleId = 39;
                drawStyledString(font, getText(39), 0, ScreenLayout.TITLE_Y, 33, 3);
                int headingId;
                // Each page has a heading and body text pair: heading 110 + 2 * page and body 111
                // + 2 * page, so page 3 uses texts 116 and 117.
                sprites[3].drawMultiline(screenGraphics, getText(headingId = 110 + (helpPage << 1)), 160, 53, 3);
                sprites[3].setPalette(0);
                int bodyId;
                String body = sprites[3].wrapText(getText(bodyId = 111 + (helpPage << 1)), 270);
                sprites[3].drawMultiline(screenGraphics, body, 163, 100, 17);
                // Help pages 4, 5 and 7 (counted from 1) also show example sprites above the body
                // text.
                switch (helpPage + 1) {
                    case 4:
                        GameData.images[14].drawFrame(screenGraphics, 0, 160, 80, 0);
                        break;
                    case 5:
                        GameData.images[14].drawFrame(screenGraphics, 2, 150, 80, 0);
                        GameData.images[14].drawFrame(screenGraphics, 1, 170, 80, 0);
                        break;
                    case 7:
                        sprites[5].drawFrame(screenGraphics, 19, 154, 80, 0);
                        break;
                    default:
                        break;
                }
                sprites[3].setPalette(0);
                sprites[3].drawString(screenGraphics,
                        new StringBuffer().append("< ").append(helpPage + 1).append(" / ").append(7).append(" >").toString(),
                        160, ScreenLayout.PAGER_Y, 33);
                drawSoftKeys(screenGraphics);
                setClip(0, 0, 320, 240);
            }
            needsRedraw = false;
        }
    }

    GameCanvas(Object midletObject, Object displayObject) {
        super();
        // The constructor sets instance, loopState -1 and starting to true before anything else,
        // so startLoop can later start the loop thread exactly once.
        instance = this;
        loopState = -1;
        starting = true;
        midlet = (MIDlet) midletObject;
        display = (Display) displayObject;
        showCanvas();
        gameActionMap = new Hashtable<>();
        (keyCodeMap = new Hashtable<>()).put(new Integer(48), new Integer(6));
        keyCodeMap.put(new Integer(49), new Integer(7));
        keyCodeMap.put(new Integer(50), new Integer(1));
        keyCodeMap.put(new Integer(51), new Integer(9));
        keyCodeMap.put(new Integer(52), new Integer(3));
        keyCodeMap.put(new Integer(53), new Integer(5));
        keyCodeMap.put(new Integer(54), new Integer(4));
        keyCodeMap.put(new Integer(55), new Integer(13));
        keyCodeMap.put(new Integer(56), new Integer(2));
        keyCodeMap.put(new Integer(57), new Integer(15));
        keyCodeMap.put(new Integer(35), new Integer(17));
        keyCodeMap.put(new Integer(42), new Integer(16));
        keyCodeMap.put(new Integer(21), new Integer(18));
        keyCodeMap.put(new Integer(22), new Integer(19));
        keyCodeMap.put(new Integer(-8), new Integer(24));
        // gameActionMap links game-action values to internal codes; keyCodeMap above is filled for
        // raw key codes.
        gameActionMap.put(new Integer(20), new Integer(5));
        gameActionMap.put(new Integer(1), new Integer(1));
        gameActionMap.put(new Integer(6), new Integer(2));
        gameActionMap.put(new Integer(2), new Integer(3));
        gameActionMap.put(new Integer(5), new Integer(4));
        startTime = System.currentTimeMillis();
        lastFrameTime = startTime;
        linePositions = new short[2][];
        page = 0;
        mapKey(false, 50, 8);
        mapKey(false, 52, 10);
        mapKey(false, 54, 12);
        mapKey(false, 56, 14);
        mapKey(false, 53, 11);
        gameMode = -1;
        previousMode = -1;
        initialized = false;
        firstRun = true;
        stateTimer = 0;
        stateTick = 0;
        // The game starts in state 1 with no mode chosen (gameMode and previousMode both -1).
        state = 1;
    }

    private static void fillRect(Graphics graphics, int x, int y, int width, int height, int color) {
        // The colour is set on screenGraphics, then fillArea does the fill.
        screenGraphics.setColor(color);
        fillArea(graphics, x, y, width, height);
    }

    // The screen is rotated: the canvas y axis becomes the game's x axis.
    public final void pointerPressed(int x, int y) {
        if (state == 27) {
            NameEntry.pointerPressed(x, y);
        }
        int screenX = x;
        int rotatedX = y;
        // Canvas (x, y) becomes game (y, screenHeight - x); a touch at (10, 50) with a height of
        // 240 becomes (50, 230).
        int rotatedY = screenHeight - screenX;
        pointerEvents |= 1;
        pressX = rotatedX;
        pressY = rotatedY;
        pointerX = rotatedX;
        pointerY = rotatedY;
        // pressTime is recorded only here; later drags and the release do not change it.
        pressTime = System.currentTimeMillis();
    }

    public final void pointerDragged(int x, int y) {
        if (state == 27) {
            NameEntry.pointerDragged(x, y);
        }
        int screenX = x;
        int rotatedX = y;
        int rotatedY = screenHeight - screenX;
        // Repeated events at the same rotated point are dropped, so the drag bit and drag time
        // change only on real movement.
        if (rotatedX == lastDragX && rotatedY == lastDragY) {
            return;
        }
        lastDragX = rotatedX;
        lastDragY = rotatedY;
        // On the first drag after a press, the drag origin is the last known pointer point; a
        // press at (50, 100) then a drag to (60, 95) gives a delta of (10, -5).
        if ((pointerEvents & 2) == 0) {
            dragStartX = pointerX;
            dragStartY = pointerY;
        }
        dragDeltaX = rotatedX - dragStartX;
        dragDeltaY = rotatedY - dragStartY;
        pointerEvents |= 2;
        pointerX = rotatedX;
        pointerY = rotatedY;
        dragTime = System.currentTimeMillis();
    }

    public final void pointerReleased(int x, int y) {
        if (state == 27) {
            NameEntry.pointerReleased(x, y);
        }
        int screenX = x;
        int rotatedX = y;
        int rotatedY = screenHeight - screenX;
        // The release adds bit 4 and the final point but keeps the earlier bits, so a press and a
        // release in the same frame are both seen.
        pointerEvents |= 4;
        pointerX = rotatedX;
        pointerY = rotatedY;
    }

    private static boolean touchInRect(int[] rect) {
        return pointInRect(touchX, touchY, rect[0], rect[1], rect[2], rect[3]);
    }

    private static boolean touchInCircle(int centerX, int centerY, int radius) {
        // Squared distances are compared to avoid a square root, and the edge counts as inside:
        // centre (100, 100), radius 10 and touch (106, 108) give 36 + 64 = 100, which is a hit.
        if ((touchX - centerX) * (touchX - centerX) + (touchY - centerY) * (touchY - centerY) <= radius * radius) {
            return true;
        }
        return false;
    }

    private static boolean pointInRect(int x, int y, int left, int top, int right, int bottom) {
        // The rectangle is given as left, top, right, bottom, not width and height, and all four
        // edges count as inside.
        if (x >= left && x <= right && y >= top && y <= bottom) {
            return true;
        }
        return false;
    }

    private static int findTouchedButton(int layout, int option, int count, boolean wide) {
        // Returns the first button index, in list order, whose box holds the touch point; nothing
        // counts until the touch is released, and a miss returns -1.
        for (int index = 0; index < count; index++) {
            if (touchReleased) {
                int[] rect = new int[4];
                if (wide) {
                    // Wide buttons use a fixed 160 by 32 box centred on the button position; a
                    // button at (160, 100) covers (80, 84) to (240, 116).
                    rect[0] = ScreenLayout.BUTTON_POSITIONS[layout][index][0] - 80;
                    rect[1] = ScreenLayout.BUTTON_POSITIONS[layout][index][1] - 16;
                    rect[2] = ScreenLayout.BUTTON_POSITIONS[layout][index][0] + 80;
                    rect[3] = ScreenLayout.BUTTON_POSITIONS[layout][index][1] + 16;
                } else if (layout == 12) {
                    // Layout 12 buttons are hit-tested with sprite frame 3, and all other narrow
                    // buttons with frame 2.
                    sprites[14].getFrameRect(rect, 3, ScreenLayout.BUTTON_POSITIONS[layout][index][0], ScreenLayout.BUTTON_POSITIONS[layout][index][1], 0);
                } else {
                    sprites[14].getFrameRect(rect, 2, ScreenLayout.BUTTON_POSITIONS[layout][index][0], ScreenLayout.BUTTON_POSITIONS[layout][index][1], 0);
                }
                if (touchInRect(rect)) {
                    return index;
                }
            }
        }
        return -1;
    }

    protected final void startLoop() {
        // A running or started loop is never started twice; only the constructor and stopLoop
        // reset loopState to -1.
        if (loopState >= 0) {
            return;
        }
        screenWidth = 320;
        screenHeight = 240;
        keyBuffer = new byte[keyBufferSize];
        keyHistory = new byte[keyBufferSize];
        keyBufferCount = 0;
        // The random generator is seeded from the current time, so each run gives a different
        // sequence.
        seedRandom(System.currentTimeMillis());
        loopState = 0;
        new Thread(this).start();
    }

    public final void hideNotify() {
        onHide();
    }

    public final void showNotify() {
        onShow();
    }

    public final void sizeChanged(int width, int height) {}

    private void showCanvas() {
        setFullScreenMode(true);
        // The canvas is made current only when it is not already shown, so calling showCanvas
        // again does not reset the display.
        if (display != null && display.getCurrent() != this) {
            display.setCurrent(this);
        }
    }

    private static void stopLoop() {
        // The loop thread sees this at its next check, then frees buffers and ends the MIDlet.
        loopState = -1;
    }

    public final void run() {
        try {
            showCanvas();
            starting = false;
            while (loopState >= 0) {
                if (!paused) {
                    repaint();
                    serviceRepaints();
                    forceRepaint = false;
                    long currentTimeMillis = System.currentTimeMillis();
                    // Taking the minimum keeps lastFrameTime from getting ahead of the current
                    // time if the clock steps back.
                    lastFrameTime = Math.min(lastFrameTime, currentTimeMillis);
                    // The sleep fills out the frame: with a 50 ms target and 20 ms of drawing it
                    // sleeps 30 ms, and it always sleeps at least 1 ms.
                    Thread.sleep(Math.max(1L, frameDelay - (currentTimeMillis - lastFrameTime)));
                    lastFrameTime = System.currentTimeMillis();
                    continue;
                }
                // While paused, nothing is drawn and the thread checks again every millisecond.
                lastFrameTime = Math.min(lastFrameTime, System.currentTimeMillis());
                Thread.sleep(1L);
            }
        } catch (Exception ex) {
            // Any exception in the loop ends it in the same way as stopLoop.
            loopState = -1;
        }
        // Once the loop ends, the key buffers and resource data are dropped and the MIDlet is told
        // it is destroyed, so this thread is what ends the application.
        keyBuffer = null;
        keyHistory = null;
        resourceData = null;
        System.gc();
        midlet.notifyDestroyed();
    }
}
