/*
 * Runs several menu screens and turns touch input into rotated logical coordinates for the rest of
 * the game. Each screen handler takes a state code: 0 prepares the screen, 1 reads input through
 * readKeys and acts on hitResult, and 2 draws; the stats screen also uses 3 to clear the run
 * counters. Screens hand over through setLevel. Shared fields such as frameCounter, needsRepaint,
 * lives and selectedOption carry data from the update call to the draw call. Pointer callbacks
 * record positions and a bit mask of events, and findHitIndex tests the last pointer position
 * against layout entries.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCore extends Settings implements GameSettings, LayoutConstants {

    private static int gameMode;
    public static int screenId;
    private static int previousMode;
    private static boolean pauseRequested;
    private static boolean soundEnabled;
    private static int menuIndex;
    private static int menuOffset;
    public static int phase;
    public static int levelId;
    private static int selectedOption = -1;
    private static int pendingAction;
    private static int hitResult;
    private static int[] extraTextIds = {33, 45};
    /**
     * Indexed by levelIndex2 - 1 on the stats screen, so levelIndex2 must be 1 to 6; the last two
     * entries are the same.
     */
    private static int[] bgItemIds = {88, 89, 90, 91, 92, 92};
    private static int[] indexMap = {0, 1, 2, 3, 4, 5};
    private static int[] slotValues;
    private static boolean isHelpShown;
    private static int[] rowOffsets;
    private static int[] columnOffsets;

    private int frameCounter = 0;

    private static long elapsedTicks;
    public static long score;
    private static int bulletCount;
    public static int levelIndex;
    private static int lives;
    public static LevelLayer[] sprites;
    public static int curSlot;
    private static int coinCount;
    private static int keyCount;
    public static int livesLeft;
    private static int initialTime;
    private static int recordLow;
    private static int bulletSpeed;
    private static int enemyCount;
    private static boolean keyConfirmed;
    private static boolean needsRepaint;
    private static boolean transitionActive;
    public static int levelIndex2;
    private static int barMax;
    public static String appVersion;
    public static short[] scriptData;
    public static int barStep;
    private static boolean action3Held;
    private static int lastPointerX;
    private static int lastPointerY;
    private static int bossTimer;
    private static int enemyHp;
    private static int enemyDamage;
    private static int dragStartX;
    private static int dragStartY;
    private static int dragDeltaY;
    private static int dragDeltaX;
    private static int curPointerX;
    private static int curPointerY;
    private static long clockOffsetMs;
    private static long currentTime;
    private static int lastSelected;
    private static int lastHovered;

    private void handlePageScreen(int state) {
        try {
            if (state == 0) {
                frameCounter = 0;
                // The text with id 80 is first stored, then formatted with the MIDlet-Version
                // property, and the result replaces it.
                appVersion = formatString(appVersion = Settings.getText(80), Settings.midlet.getAppProperty("MIDlet-Version"));
                barStep = 10;
                scriptData = sprites[3].splitLines(appVersion, 380, 999999);
                // Page count is the first element of the split result divided by barStep, rounded
                // up; a value of 25 gives (25 + 9) / 10 = 3 pages.
                barMax = (scriptData[0] + barStep - 1) / barStep;
                selectedOption = 2;
                // Thread.sleep can throw InterruptedException, which is why the whole body sits in
                // the catch that rethrows.
                Thread.sleep(500L);
            }
            if (state == 1) {
                moveToSlot(0, 0, false);
                readKeys();
                // Codes 4 and 12 page forward and wrap from the last page to 0; codes 3 and 10
                // page back and wrap from 0 to barMax - 1. With 3 pages, going back from page 0
                // shows page 2.
                if (hitResult == 4 || hitResult == 12) {
                    if (frameCounter < barMax - 1) {
                        frameCounter++;
                    } else {
                        frameCounter = 0;
                    }
                } else if (hitResult != 3 && hitResult != 10) {
                    // Code 19 leaves the screen. Mode 4 goes to level 30 only once Input reports
                    // ready and falls back to level 6 until then.
                    if (hitResult == 19) {
                        if (Settings.isKeyPressed(11) || Settings.isKeyPressed(5)) {
                            keyConfirmed = true;
                        }
                        if (gameMode == 4 && Input.isReady()) {
                            setLevel(30);
                        } else if (gameMode != 4) {
                            setLevel(8);
                        } else {
                            setLevel(6);
                        }
                    }
                } else if (frameCounter > 0) {
                    frameCounter--;
                } else {
                    frameCounter = barMax - 1;
                }
            }
            if (state == 2) {
                Graphics g = Settings.graphics;
                fillRect(g, 0, 0, 400, 240, 0);
                // The clip keeps the scrolled text between the title and the page indicator; it is
                // reset to the full 400 by 240 area right after drawing.
                Settings.setClip(0, 35, 400, 179);
                LevelLayer ld = sprites[3];
                Graphics g2 = Settings.graphics;
                ld.drawLines(g2, appVersion, scriptData, 200, 35, frameCounter * 10, barStep, 17);
                Settings.setClip(0, 0, 400, 240);
                sprites[2].drawString(Settings.graphics, Settings.getText(41), 200, 15, 3);
                // Pages are shown 1-based, for example "< 2 / 3 >" for frameCounter 1.
                showMessage(3, 0, "< " + (frameCounter + 1) + " / " + barMax + " >", 200, 230, 3);
                drawSoftkeys(g2);
            }
        } catch (Throwable th) {
            throw rethrowUnchecked(th);
        }
    }

    private void handleStatsScreen(int state) {
        if (state == 0) {
            if (levelIndex2 != 5) {
                selectedOption = 2;
            }
            needsRepaint = true;
            // Copies the live counters into separate fields when the screen opens, before the game
            // is saved.
            initialTime = curSlot;
            recordLow = coinCount;
            bulletSpeed = keyCount;
            enemyCount = livesLeft;
            Camera.setMode(0);
            Camera.reset();
            moveToSlot(0, 1, false);
            saveGame();
        }
        if (state == 3) {
            bulletCount = 0;
            levelIndex = 0;
            score = 0L;
            elapsedTicks = 0L;
        }
        // Code 19 sets phase 2 and levelId 6; when it is not pressed but action3Held is set, only
        // phase 3 is set. Both routes go to level 4.
        if (state == 1) {
            readKeys();
            if (hitResult == 19) {
                phase = 2;
                levelId = 6;
                setLevel(4);
            } else if (action3Held) {
                phase = 3;
                setLevel(4);
            }
        }
        if (state == 2) {
            Graphics g = Settings.graphics;
            fillRect(g, 0, 0, 400, 240, 0);
            showMessage(3, 0, Settings.getText(125), 200, 20, 17);
            showMessage(3, 0, Settings.getText(bgItemIds[levelIndex2 - 1]), 200, 35, 17);
            // Elapsed time shown as hh:mm:ss
            String hours, minutes;
            // Example: 3725 ticks gives hours 1, minutes 62 % 60 = 2 and seconds 5, so the text
            // reads "01:02:05".
            if (elapsedTicks / 3600L == 0) {
                hours = "00:";
            } else {
                hours = "0" + elapsedTicks / 3600L + ":";
            }
            if (elapsedTicks / 60L % 60L < 10) {
                minutes = hours + "0" + elapsedTicks / 60L % 60L + ":";
            } else {
                minutes = hours + elapsedTicks / 60L % 60L + ":";
            }
            if (elapsedTicks % 60L < 10) {
                minutes = minutes + "0" + elapsedTicks % 60L;
            } else {
                minutes = minutes + elapsedTicks % 60L;
            }
            showMessage(3, 0, Settings.getText(133), 25, 65, 20);
            showMessage(3, 0, minutes, 375, 65, 24);
            showMessage(3, 0, Settings.getText(134), 25, 85, 20);
            showMessage(3, 0, "" + score, 375, 85, 24);
            showMessage(3, 0, Settings.getText(136), 25, 125, 20);
            showMessage(3, 0, "" + levelIndex, 375, 125, 24);
            drawSoftkeys(Settings.graphics);
            // Blink the prompt
            if (((System.currentTimeMillis() >> 9) & 1) != 0L) {
                showMessage(3, 0, Settings.getText(24), 200, 220, 3);
            }
        }
    }

    private void handleSelectScreen(int state) {
        if (state == 0) {
            selectedOption = 2;
            needsRepaint = true;
            lives = 0;
            // The layer array and layer 14 are loaded lazily once; the pack "/10" is opened only
            // around that single load and closed right after.
            if (Actor.layers == null) {
                Actor.layers = new LevelLayer[51];
            }
            int i = 14;
            if (null == Actor.layers[i]) {
                Settings.openPack("/10");
                Actor.layers[i] = loadSprite(i, 3, false, false);
                Settings.closePack();
            }
        }
        if (state == 1) {
            readKeys();
            // Codes 18, 5 and 11 are ignored here, but the softkeys are still updated below.
            if (hitResult != 18 && hitResult != 5 && hitResult != 11) {
                if (hitResult == 19) {
                    levelId = 8;
                    pendingAction = 4;
                } else if (hitResult == 3 || hitResult == 10) {
                    needsRepaint = true;
                    // Adding 6 modulo 7 steps back one page with wrap, so page 0 goes to 6; the
                    // forward branch wraps 6 to 0.
                    lives = (lives + 6) % 7;
                    moveToSlot(0, 21, false);
                } else if (hitResult == 4 || hitResult == 12) {
                    needsRepaint = true;
                    lives = (lives + 1) % 7;
                    moveToSlot(0, 21, false);
                }
            }
            updateSoftkeys(true);
        }
        // Drawing happens only when something changed or a repaint is forced, and the flag is
        // cleared afterwards.
        if (state == 2 && (needsRepaint || Settings.forceRepaint)) {
            Graphics g = Settings.graphics;
            fillRect(g, 0, 0, 400, 240, 0);
            if (!isHelpShown) {
                LevelLayer ld = sprites[3];
                drawText(ld, Settings.getText(39), 0, POS_200, 33, 3);
                // Each page uses a pair of text ids: title 110 + 2 * lives and body 111 + 2 *
                // lives, so page index 3 shows texts 116 and 117.
                sprites[3].drawMultiline(Settings.graphics, Settings.getText(110 + (lives << 1)), 200, 53, 3);
                sprites[3].setPalette(0);
                String s = sprites[3].wrapText(Settings.getText(111 + (lives << 1)), 350);
                sprites[3].drawMultiline(Settings.graphics, s, 203, 100, 17);
                // Only pages 4, 5 and 7 (1-based) get a picture; page 5 draws two frames side by
                // side.
                switch (lives + 1) {
                    case 4:
                        Actor.layers[14].paintFrame(Settings.graphics, 0, 200, 80, 0);
                        break;
                    case 5:
                        Actor.layers[14].paintFrame(Settings.graphics, 2, 190, 80, 0);
                        Actor.layers[14].paintFrame(Settings.graphics, 1, 210, 80, 0);
                        break;
                    case 7:
                        sprites[5].paintFrame(Settings.graphics, 19, 194, 80, 0);
                        break;
                    default:
                        break;
                }
                sprites[3].setPalette(0);
                sprites[3].drawString(Settings.graphics, "< " + (lives + 1) + " / " + 7 + " >", 200, POS_220, 33);
                drawSoftkeys(g);
                Settings.setClip(0, 0, 400, 240);
            }
            needsRepaint = false;
        }
    }

    GameCore(Object midlet, Object simpleEightBitMIDlet) {
        // Five key codes are mapped before the static state is reset. gameMode and previousMode
        // start at -1, so no mode is active until one is set.
        super(midlet, simpleEightBitMIDlet);
        Settings.mapKey(false, 50, 8);
        Settings.mapKey(false, 52, 10);
        Settings.mapKey(false, 54, 12);
        Settings.mapKey(false, 56, 14);
        Settings.mapKey(false, 53, 11);
        gameMode = -1;
        previousMode = -1;
        pauseRequested = false;
        soundEnabled = true;
        menuIndex = 0;
        menuOffset = 0;
        screenId = 1;
    }

    private static void fillRect(Graphics g, int x, int y, int width, int height, int color) {
        Settings.setColor(color);
        Settings.fillArea(g, x, y, width, height);
    }

    private static void openUrl(String url) {
        try {
            ((MIDlet) GloftAVEN.instance).platformRequest(url);
        } catch (Exception ex) {
        }
    }

    // The screen is rotated: pointer y becomes the logical x, screen width minus pointer x the logical y.
    public final void pointerPressed(int x, int y) {
        // Only screen 27 receives the raw, unrotated coordinates; every screen gets the rotated
        // ones below.
        if (screenId == 27) {
            Input.onPointerPressed(x, y);
        }
        int v4 = y;
        y = Settings.getScreenWidth() - x;
        // bossTimer collects event bits: 1 for press, 2 for drag and 4 for release. Example with
        // screen width 240: a press at (30, 100) is stored as logical (100, 210).
        bossTimer |= 1;
        enemyHp = v4;
        enemyDamage = y;
        curPointerX = v4;
        curPointerY = y;
        clockOffsetMs = System.currentTimeMillis();
    }

    public final void pointerDragged(int x, int y) {
        if (screenId == 27) {
            Input.onPointerDragged(x, y);
        }
        int v4 = y;
        y = Settings.getScreenWidth() - x;
        // A drag to the same rotated position as the previous drag is dropped, so the deltas and
        // timestamp change only on real movement.
        if (v4 == lastSelected && y == lastHovered) {
            return;
        }
        lastSelected = v4;
        lastHovered = y;
        // On the first drag after a press, bit 2 is still clear, so the drag origin is set to the
        // pressed position. Later drags keep that origin.
        if ((bossTimer & 2) == 0) {
            dragStartX = curPointerX;
            dragStartY = curPointerY;
        }
        // dragDeltaY gets the change along the logical x axis and dragDeltaX the change along the
        // logical y axis.
        dragDeltaY = v4 - dragStartX;
        dragDeltaX = y - dragStartY;
        bossTimer |= 2;
        curPointerX = v4;
        curPointerY = y;
        currentTime = System.currentTimeMillis();
    }

    public final void pointerReleased(int x, int y) {
        if (screenId == 27) {
            Input.onPointerReleased(x, y);
        }
        int v4 = y;
        y = Settings.getScreenWidth() - x;
        // Release updates the position but does not touch the drag origin or deltas.
        bossTimer |= 4;
        curPointerX = v4;
        curPointerY = y;
    }

    private static boolean isPointInArea(int[] rect) {
        return isPointInRect(lastPointerX, lastPointerY, rect[0], rect[1], rect[2], rect[3]);
    }

    private static boolean isPointInCircle(int x, int y, int radius) {
        int dx = lastPointerX - x;
        int dy = lastPointerY - y;
        // Comparing squared distances avoids a square root, and points on the edge count as hits:
        // radius 10 with an offset of (6, 8) gives 100 <= 100.
        return dx * dx + dy * dy <= radius * radius;
    }

    private static boolean isPointInRect(int px, int py, int x, int y, int width, int height) {
        // The third and fourth values act as inclusive right and bottom edges, not sizes, which
        // matches the rectangles built in findHitIndex.
        return px >= x && px <= width && py >= y && py <= height;
    }

    // Returns the index of the first layout entry under the last pointer position, or -1.
    private static int findHitIndex(int size, int type, int frame, boolean useHpRect) {
        for (int index = 0; index < frame; index++) {
            // When action3Held is false no entry is tested and the result is always -1.
            if (action3Held) {
                int[] rect = new int[4];
                if (useHpRect) {
                    // The box is 160 by 32 and centred on the entry; an entry at (200, 100) covers
                    // x 120 to 280 and y 84 to 116.
                    rect[0] = layoutTable[size][index][0] - 80;
                    rect[1] = layoutTable[size][index][1] - 16;
                    rect[2] = layoutTable[size][index][0] + 80;
                    rect[3] = layoutTable[size][index][1] + 16;
                } else if (size == 12) {
                    // Table 12 measures against frame 3 of sprite 14, and the other tables use
                    // frame 2, both placed at the entry's position.
                    sprites[14].getFrameRect(rect, 3, layoutTable[size][index][0], layoutTable[size][index][1], 0);
                } else {
                    int i = 14;
                    int n = 2;
                    int dx = layoutTable[size][index][0];
                    int dy = layoutTable[size][index][1];
                    sprites[i].getFrameRect(rect, n, dx, dy, 0);
                }

                if (isPointInArea(rect)) {
                    return index;
                }
            }
        }
        return -1;
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        // The cast is unchecked and erased, so the original throwable, checked or not, propagates
        // unchanged. The call site's throw only satisfies the compiler and is never reached.
        throw (T) throwable;
    }
}
