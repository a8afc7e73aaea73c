/*
 * Runs the game's menu screens and its save data. setItems fills itemFlags with text ids and sets
 * the scroll position. updateMenuInput hit-tests a tap against the same per-screenState layout
 * that drawMenu paints, and leaves either a code in hitResult or a request in pendingAction, which
 * updateAnimState acts on later. drawBubble and showText measure, wrap and page text through the
 * sprites[3] and sprites[2] fonts. readSave fills the 50-byte controlFlags buffer from the stored
 * record, or builds defaults through initSave and stores them with writeSave.
 */
import javax.microedition.lcdui.Graphics;

// Menu item lists, bubble and text drawing, and save-data handling of the game core. The members
// below are declared in other parts of this class and are used here:
//   static void applyIfEnabled(int index)
//   public static void setLevel(int level)
//   private static boolean isPointInCircle(int x, int y, int radius)
public final class GameCore extends Settings implements Updatable, Renderable {
    public static int screenState = 0;
    public static int levelId;
    private static LevelLayer backgroundSprite;
    private static int lastKey = -1;
    /**
     * Indexed by the selectedId passed to setItems to get the starting cursor row, so any
     * non-negative selectedId must be below 12.
     */
    private static int[] mapState = new int[12];
    /**
     * Menu entries: the low 28 bits hold a text id for Settings.getText, and the sign bit marks an
     * entry that updateMenuInput refuses to select. Holds at most 30 entries, so setItems needs
     * ids.length of 30 or less.
     */
    private static int[] itemFlags = new int[30];
    /**
     * Row of the selected entry. updateMenuInput sets it to the absolute position in itemFlags,
     * not the visible row.
     */
    private static int cursorIndex = 0;
    /**
     * Index of the first entry shown; drawMenu adds the row number to it to pick each entry.
     */
    private static int scrollX = 0;
    private static int itemCount = 0;
    /**
     * Number of visible rows that setItems was given, used only to keep cursorIndex on screen.
     */
    private static int scrollY = 0;
    private static int pendingAction = 0;
    /**
     * Result of the last tap, set by updateMenuInput; -1 means nothing was hit.
     */
    private static int hitResult;
    /**
     * Holds the selectedId from setItems and is used as the first index into
     * Renderable.layoutTable for row positions and hit rows.
     */
    private static int speedY = 0;
    /**
     * Per-row horizontal scroll of labels too wide for their box, advanced by 2 pixels each
     * drawMenu frame.
     */
    private static int[] textOffsets = new int[9];
    /**
     * Per-row scroll direction (+1 or -1) for textOffsets, flipped when a label reaches either end
     * of its travel.
     */
    private static int[] flagTable = {1, 1, 1, 1, 1, 1, 1, 1, 1};
    private static int difficultyLevel = 3;
    private static int animFrameA = 0;
    private static int animFrameB = 0;
    private static int[] buttonIds = {33, 45};
    private static int[] bgItemIds = {88, 89, 90, 91, 92, 92};
    private static int[] codesC = {2, 3, 4, 5, 6, 8};
    private static int[] indexMap = {0, 1, 2, 3, 4, 5};
    private static int[] animFrames3 = {130, 129, 31, 38};
    private static int[] buttonStates;
    private static int[] bonusIds;
    private static int[] exitIds;
    private static boolean isHelpShown = false;
    private static int pendingId = 0;
    private static int pendingSlot = 0;
    private static String playerName = null;
    private static int bestScore = 0;
    private static int savedSelection = 0;
    private static int menuOffset = 0;
    private static int hintCount = 0;
    public static boolean isShowFps = false;
    public static LevelLayer[] sprites;
    private static Camera currentFont;
    public static int curSlot = 0;
    private static int coinCount = 0;
    private static int keyCount = 0;
    public static int livesLeft = 0;
    public static String saveFileName = null;
    private static int dialogStep = 0;
    private static int initialTime = 0;
    private static int recordLow = 0;
    private static int bulletSpeed = 0;
    private static int enemyCount = 0;
    private static boolean redraw = false;
    /**
     * Save buffer: bytes 20 to 35 hold four big-endian ints, 36 holds lives, 49 holds the FPS flag
     * and 0 holds a value checked against exitIds.
     */
    private static byte[] controlFlags;
    private static Camera dustEmitter;
    private static Camera topPanel;
    private static boolean action1Held;
    private static boolean actionTriggered;
    private static boolean action2Held;
    private static boolean action3Held;
    private static boolean debugDraw = false;

    /**
     * Loads the menu background once. A non-null backgroundSprite ends later calls at once, and
     * any exception is dropped without a report.
     */
    private static void initMenu() {
        try {
            if (backgroundSprite != null) {
                return;
            }
            Settings.openArchive("/4");
            backgroundSprite = loadLayer(0, -1, false, false);
            // Builds image 0 at full size (-1, -1) before the raw data is released, because the
            // image cannot be built after releaseData.
            backgroundSprite.buildImage(0, 0, -1, -1);
            backgroundSprite.releaseData();
            Settings.closeArchive();
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Frees memory first, then parses resource id into a new layer. When applyPalette is set,
     * every image is built at full size. The raw data is released only when applyPalette and dirty
     * are both true, so a layer loaded with applyPalette false keeps its data for a later
     * buildImage.
     */
    static LevelLayer loadLayer(int id, int paletteOffset, boolean applyPalette, boolean dirty) {
        Settings.freeMemory();
        LevelLayer layer = new LevelLayer();
        layer.load(Settings.getResource(id), 0);
        for (int i = 0; i < layer.imageCount; ++i) {
            if (applyPalette) {
                layer.buildImage(i, 0, -1, -1);
            }
        }
        if (applyPalette && dirty) {
            layer.releaseData();
        }
        return layer;
    }

    private static void clearSprite(int index) {
        sprites[index] = null;
    }

    /**
     * Stores id as lastKey: 2 makes drawMenu draw, and updateMenuInput test, the left corner
     * button, and 43 makes drawMenu draw the right one.
     */
    private static void setSelected(int index, int id, boolean active) {
        lastKey = id;
    }

    /**
     * Replaces the menu list and places the cursor. The cursor comes from mapState[selectedId], or
     * row 0 when selectedId is negative, and falls back to 0 when it is beyond the list. scrollX
     * is then moved so the cursor is on the last visible row. For example, with visibleRows 4 and
     * cursor 6, scrollX becomes 6 - 3 = 3, so entries 3 to 6 show.
     */
    private static void setItems(int selectedId, int[] ids, int visibleRows, int styleMode) {
        itemCount = ids.length;
        for (int i = 0; i < itemCount; ++i) {
            itemFlags[i] = ids[i];
        }
        scrollX = 0;
        scrollY = visibleRows;
        cursorIndex = selectedId < 0 ? 0 : mapState[selectedId];
        if (cursorIndex >= itemCount) {
            cursorIndex = 0;
        }
        if (cursorIndex > scrollY - 1) {
            scrollX = cursorIndex - (scrollY - 1);
        }
        speedY = selectedId;
        // Resets the label scroll state of all 9 rows, so the new entries start unscrolled and
        // moving in the + direction.
        for (int i = 0; i < 9; ++i) {
            textOffsets[i] = 0;
            flagTable[i] = 1;
        }
    }

    /**
     * Closes up the list over the entry equal to id. Once a match is found, each slot from that
     * one onwards takes the value of the next slot, so the sign-bit mark set on the match is
     * overwritten in the same pass. On a match, itemCount drops by one and the cursor is brought
     * back into range, the same way setItems does.
     */
    private static void removeItem(int id, boolean triggerAction) {
        boolean shifted = false;
        for (int i = 0; i < itemCount; ++i) {
            if (itemFlags[i] == id) {
                itemFlags[i] |= Integer.MIN_VALUE;
                shifted = true;
            }
            if (!shifted) continue;
            itemFlags[i] = itemFlags[i + 1];
        }
        if (shifted) {
            --itemCount;
            scrollX = 0;
            if (cursorIndex >= itemCount) {
                cursorIndex = 0;
            }
            if (cursorIndex > scrollY - 1) {
                scrollX = cursorIndex - (scrollY - 1);
            }
        }
    }

    /**
     * Handles a tap, but only while action3Held is set. It first clears hitResult, then takes the
     * row count, centering and slider row for the current screenState; any other state returns at
     * once. Corner buttons, the slider arrows and then the item rows are tested in that order, so
     * the first hit wins, except that the left-corner test at the end can replace an item hit of
     * 11 with 19.
     */
    private static void updateMenuInput() {
        hitResult = -1;
        int[] area = new int[4];
        boolean allCentered = false;
        boolean hasSlider = false;
        int cy = 0;
        if (action3Held) {
            int maxVisible;
            switch (screenState) {
                case 6: {
                    maxVisible = 6;
                    // The right-corner press on this screen goes through showText. Because
                    // pendingAction is set to 5 first, showText turns it into 2, and
                    // updateAnimState then shows help.
                    if (isPointInCircle(400, 240, 60)) {
                        playSound(0, 8, false);
                        pendingAction = 5;
                        showText(25, 0, true);
                        return;
                    }
                    int[] area2 = new int[]{120, 198, 280, 230};
                    if (isPointInArea(area2)) {
                        // Any failure in applyIfEnabled is ignored, so the load and the level
                        // change below still run.
                        try {
                            applyIfEnabled(0);
                        } catch (Exception e) {
                        }
                        Storage.load("", 0);
                        setLevel(27);
                        lastKey = -1;
                        return;
                    }
                    break;
                }
                case 7: {
                    maxVisible = 0;
                    hasSlider = true;
                    cy = 58;
                    if (isPointInCircle(400, 240, 60)) {
                        hitResult = 18;
                        return;
                    }
                    break;
                }
                case 8: {
                    maxVisible = 4;
                    allCentered = true;
                    break;
                }
                case 9: {
                    allCentered = true;
                    maxVisible = 2;
                    break;
                }
                case 10: {
                    allCentered = true;
                    maxVisible = 4;
                    if (isPointInCircle(0, 240, 60)) {
                        hitResult = 19;
                        return;
                    }
                    if (isPointInCircle(400, 240, 60)) {
                        playSound(0, 8, false);
                        pendingAction = 5;
                        showText(25, 0, true);
                        return;
                    }
                    break;
                }
                case 24: {
                    maxVisible = 0;
                    hasSlider = true;
                    cy = 43;
                    break;
                }
                case 29: {
                    maxVisible = 2;
                    break;
                }
                case 15: {
                    maxVisible = 0;
                    hasSlider = true;
                    cy = 18;
                    break;
                }
                case 19:
                case 20: {
                    maxVisible = 0;
                    break;
                }
                default: {
                    return;
                }
            }
            if (hasSlider) {
                // Arrow frame 1 at x 60 and frame 0 at RIGHT_ARROW_X, both on row cy, are tested
                // in that order; a hit gives hitResult 3 or 4 with a sound. The cy values must
                // match the sy values drawMenu uses for the same screen.
                sprites[15].getFrameRect(area, 1, 60, cy, 0);
                if (isPointInArea(area)) {
                    hitResult = 3;
                    playSound(0, 21, false);
                    return;
                }
                sprites[15].getFrameRect(area, 0, Renderable.RIGHT_ARROW_X, cy, 0);
                if (isPointInArea(area)) {
                    hitResult = 4;
                    playSound(0, 21, false);
                    return;
                }
            }
            // Rows tested are the lesser of itemCount and maxVisible. A negative result means no
            // row was hit, and cursorIndex keeps that value. A hit is a visible row, so scrollX is
            // added to read the entry and to make cursorIndex absolute, and an entry with the sign
            // bit set is not selected.
            cursorIndex = findHitIndex(speedY, 0, itemCount > maxVisible ? maxVisible : itemCount, allCentered);
            if (cursorIndex >= 0 && (itemFlags[cursorIndex + scrollX] & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
                cursorIndex += scrollX;
                hitResult = 11;
            }
            if (lastKey == 2 && isPointInCircle(0, 240, 60)) {
                hitResult = 19;
                return;
            }
        }
    }

    /**
     * Runs once per frame for pending menu requests. It advances currentFont by frameDelta, then
     * acts on pendingAction: 4 reloads levelId, 1 loads level 4, and 3 hides help; each of these
     * clears the request. Request 2 shows help but is left set, so it runs again every frame. The
     * method always sets redraw and returns false.
     */
    private static boolean updateAnimState(boolean b) {
        // A new request while dialogStep is 0 moves dialogStep to -1.
        if (pendingAction != 0 && dialogStep == 0) {
            dialogStep = -1;
        }
        currentFont.update(Settings.frameDelta);

        if (pendingAction == 4) {
            setLevel(levelId);
            pendingAction = 0;
        } else if (pendingAction == 1) {
            setLevel(4);
            pendingAction = 0;
        } else if (pendingAction == 2) {
            new StringBuffer().append(" gameMenus.GetAnim() ").append(currentFont.getAnim());
            isHelpShown = true;
            dialogStep = 1;
        } else if (pendingAction == 3) {
            isHelpShown = false;
            dialogStep = 1;
            redraw = true;
            pendingAction = 0;
        }
        redraw = true;
        return false;
    }

    private static void drawScreen(Graphics g) {
        drawMenu(g);
    }

    /**
     * Paints the screen that updateMenuInput hit-tests. Its per-state switch must stay in step
     * with that method: tileCount matches maxVisible, and the slider row sy matches cy. Pressed
     * highlights are drawn while any of action1Held, action2Held or actionTriggered is set and the
     * pointer is inside the element.
     */
    private static void drawMenu(Graphics g) {
        int[] area = new int[4];
        boolean isSlider = false;
        boolean selectSpr = false;
        int sy = 0;
        int tileCount = 0;
        switch (screenState) {
            case 6: {
                tileCount = 6;
                sprites[14].drawFrame(g, 0, 200, -1, 0);
                break;
            }
            case 7: {
                int max;
                tileCount = 0;
                // Counter shown as (hintCount + 1) / max, where max is controlFlags[9] + 1 capped
                // at 5, or bgItemIds.length - 1 (that is 5) under debugDraw. For example,
                // controlFlags[9] = 2 shows "n / 3".
                if (controlFlags[9] >= 5) {
                    max = 5;
                } else {
                    max = controlFlags[9] + 1;
                }
                sprites[2].drawString(g, (hintCount + 1) + " / " + (debugDraw ? bgItemIds.length - 1 : max), 200, 228, 3);
                int cx = Renderable.RIGHT_BUTTON_X;
                int cy = Renderable.RIGHT_BUTTON_Y;
                if ((action2Held || actionTriggered || action1Held) && isPointInCircle(400, 240, 60)) {
                    Settings.setColor(6242303);
                    Settings.fillRoundRect(cx - 26, cy - 26, 54, 52, 54, 52);
                }
                sprites[14].drawFrame(g, 3, cx, cy, 0);
                // On this screen the slider arrows are drawn only once controlFlags[9] is
                // non-zero.
                if (controlFlags[9] != 0) {
                    isSlider = true;
                    sy = 58;
                }
                break;
            }
            case 8: {
                tileCount = 4;
                selectSpr = true;
                break;
            }
            case 9: {
                selectSpr = true;
                tileCount = 2;
                break;
            }
            case 10: {
                selectSpr = true;
                tileCount = 4;
                if ((action2Held || actionTriggered || action1Held) && isPointInCircle(400, 240, 60)) {
                    Settings.setColor(6242303);
                    Settings.fillRoundRect(Renderable.RIGHT_BUTTON_X - 26, Renderable.RIGHT_BUTTON_Y - 26, 54, 52, 54, 52);
                }
                sprites[14].drawFrame(g, 4, Renderable.RIGHT_BUTTON_X, Renderable.RIGHT_BUTTON_Y, 0);
                break;
            }
            case 15: {
                tileCount = 0;
                isSlider = true;
                sy = 18;
                break;
            }
            case 19:
            case 20: {
                tileCount = 0;
                break;
            }
            case 24: {
                tileCount = 0;
                isSlider = true;
                sy = 43;
                break;
            }
            case 29: {
                tileCount = 2;
                break;
            }
            default: {
                return;
            }
        }
        if (isSlider) {
            sprites[15].getFrameRect(area, 1, 60, sy, 0);
            // A pressed arrow is drawn through the dustEmitter or topPanel animation placed at the
            // arrow's position; otherwise the still sprites[15] frame is drawn.
            if ((action2Held || actionTriggered || action1Held) && isPointInArea(area)) {
                dustEmitter.setAnim(1);
                dustEmitter.setPosition(60, sy);
                dustEmitter.update(Settings.frameDelta);
                dustEmitter.draw();
            } else {
                sprites[15].drawFrame(g, 1, 60, sy, 0);
            }
            sprites[15].getFrameRect(area, 0, Renderable.RIGHT_ARROW_X, sy, 0);
            if ((action2Held || actionTriggered || action1Held) && isPointInArea(area)) {
                topPanel.setAnim(0);
                topPanel.setPosition(Renderable.RIGHT_ARROW_X, sy);
                topPanel.update(Settings.frameDelta);
                topPanel.draw();
            } else {
                sprites[15].drawFrame(g, 0, Renderable.RIGHT_ARROW_X, sy, 0);
            }
        }
        int i = 0;
        while (i < (itemCount > tileCount ? tileCount : itemCount)) {
            int id;
            // The modulo wraps the visible window past the end of the list back to its start.
            // Masking with 0xFFFFFFF drops the sign-bit mark before the id is used as a text id.
            int index = (scrollX + i) % itemCount;
            int x = Renderable.layoutTable[speedY][i][0];
            int y = Renderable.layoutTable[speedY][i][1];
            String label = Settings.getText(id = itemFlags[index] & 0xFFFFFFF);
            sprites[2].setPalette(0);
            // Ids 49 and 128 are drawn in palette 1; every other label resets to palette 0 first.
            if ((itemFlags[index] & 0xFFFFFFF) == 49 || (itemFlags[index] & 0xFFFFFFF) == 128) {
                sprites[2].setPalette(1);
            }
            sprites[2].measureText(label.toUpperCase());
            int labelWidth = LevelLayer.textWidth();
            int maxWidth = 0;
            // Boxed style: a 160 by 32 rounded box centred on the row. When pressed, a 200 by 42
            // box is drawn over it. The label then has 156 pixels of room and is clipped to the
            // 160 by 32 box.
            if (selectSpr || (itemFlags[index] & 0xFFFFFFF) == 49) {
                area[0] = x - 80;
                area[1] = y - 16;
                area[2] = x + 80;
                area[3] = y + 16;
                Settings.setColor(0);
                Settings.fillRoundRect(x - 80, y - 16, 160, 32, 8, 8);
                Settings.setColor(0xFFFFFF);
                Settings.drawRoundRect(x - 80, y - 16, 160, 32, 8, 8);
                if ((action2Held || actionTriggered || action1Held) && isPointInArea(area)) {
                    Settings.setColor(0);
                    Settings.fillRoundRect(x - 100, y - 21, 200, 42, 8, 8);
                    Settings.setColor(65033);
                    Settings.drawRoundRect(x - 100, y - 21, 200, 42, 8, 8);
                }
                maxWidth = area[2] - area[0] - 4;
                Settings.setClip(g, area[0], area[1], area[2] - area[0], area[3] - area[1]);
            } else {
                int select;
                if ((itemFlags[index] & 0xFFFFFFF) == 45) {
                    select = 1;
                } else {
                    // Sprite style: the frame is 1 for id 45 or list index 0, 5 for index 4 and
                    // above, and 2 otherwise. The ring highlight and the 12-pixel clip inset
                    // follow from the frame's rectangle.
                    select = index == 0 ? 1 : (index >= 4 ? 5 : 2);
                }
                sprites[14].getFrameRect(area, select, x, y, 0);
                sprites[14].drawFrame(g, select, x, y, 0);
                if ((action2Held || actionTriggered || action1Held) && isPointInArea(area)) {
                    Settings.setColor(6242303);
                    if (index >= 4) {
                        Settings.drawArc(g, area[0] + 7, area[1] + 7, area[2] - area[0] - 14, area[3] - area[1] - 14, 0, 360);
                    } else {
                        Settings.drawArc(g, area[0] + 11, area[1] + 11, area[2] - area[0] - 22, area[3] - area[1] - 22, 0, 360);
                    }
                }
                maxWidth = area[2] - area[0] - 20;
                Settings.setClip(g, area[0] + 12, area[1] + 12, area[2] - area[0] - 24, area[3] - area[1] - 24);
            }
            // A label too wide for its box scrolls back and forth. For example, with x 200,
            // maxWidth 156 and labelWidth 200, nx = 263 - offset; the direction reverses once nx
            // falls below 137 - 200 = -63 and again once nx rises above 263.
            if (labelWidth >= maxWidth) {
                textOffsets[i] = textOffsets[i] + 2 * flagTable[i];
                int nx = x + (maxWidth >> 1) - textOffsets[i] - 15;
                if (nx < x - (maxWidth >> 1) - labelWidth + 15) {
                    flagTable[i] = -flagTable[i];
                } else if (nx > x + (maxWidth >> 1) - 15) {
                    flagTable[i] = -flagTable[i];
                }
                sprites[2].drawString(g, label.toUpperCase(), nx, y + 1, 6);
            } else {
                sprites[2].drawString(g, label.toUpperCase(), x, y + 1, 3);
            }
            // The clip goes back to the full 400 by 240 screen after each row, so the next row and
            // the corner buttons are not clipped.
            Settings.setClip(g, 0, 0, 400, 240);
            ++i;
        }
        if (lastKey == 2) {
            if ((action2Held || actionTriggered || action1Held) && isPointInCircle(0, 240, 60)) {
                Settings.setColor(6242303);
                Settings.fillRoundRect(-1, Renderable.LEFT_BUTTON_Y - 26, 54, 52, 54, 52);
            }
            sprites[14].drawFrame(g, 6, 25, Renderable.LEFT_BUTTON_Y, 0);
        } else if (lastKey == 43) {
            int cx = Renderable.RIGHT_BUTTON_X;
            int cy = Renderable.RIGHT_BUTTON_Y;
            if ((action2Held || actionTriggered || action1Held) && isPointInCircle(400, 240, 60)) {
                Settings.setColor(6242303);
                Settings.fillRoundRect(cx - 26, cy - 26, 54, 52, 54, 52);
            }
            sprites[14].drawFrame(g, 4, cx, cy, 0);
        }
    }

    /**
     * Draws speech text at (cx, cy). Outside narration it is a bubble with a tail above the point;
     * in narration it is plain text centred at (200, 110). The width is the text width plus 6, at
     * least 80, and text wider than 180 is wrapped at 180 and measured again. Any exception is
     * swallowed.
     */
    private static void drawBubble(int dlg, int faceOffset, int cx, int cy) {
        String s = Settings.getText(dlg);
        String sbuffer = "";
        int dx = 0;

        try {
            sprites[3].setPalette(GameState.narrationMode <= 0 ? 2 : 0);
            sprites[3].measureText(s);

            int bw = LevelLayer.textWidth() + 6;
            int bh = LevelLayer.textHeight() + 6;

            if (bw < 80) {
                bw = 80;
                sbuffer = s;
            } else if (bw > 180) {
                sbuffer = sprites[3].wrapText(s.trim(), 180);
                sprites[3].measureText(sbuffer);
                bw = LevelLayer.textWidth() + 6;
                bh = LevelLayer.textHeight() + 6;
            }
            // In the middle width range sbuffer still holds its initial value, so the unwrapped
            // text is used.
            if (sbuffer == "") {
                sbuffer = s;
            }

            short[] overflowRun = sprites[3].splitLines(sbuffer.trim(), bw - 4, -1);
            // The first value from splitLines is used as a line count, and this rounds it up to
            // pages of difficultyLevel lines. For example, 7 lines with difficultyLevel 3 gives (7
            // + 2) / 3 = 3 pages.
            animFrameA = (overflowRun[0] + difficultyLevel - 1) / difficultyLevel;
            if (animFrameA > 1) {
                // With more than one page, the height is fixed to one page of lines so the bubble
                // keeps its size while paging.
                bh = difficultyLevel * (sprites[3].getFontHeight() + sprites[3].getLineSpacing()) + 6;
            }
            // Shifts the bubble so it stays on screen. For example, cx 30 with bw 100 puts its
            // left edge at -20, so dx becomes 21 and the left edge lands at 1. An overflow on the
            // right moves it left to 5 pixels short of x 400.
            if (cx - (bw >> 1) <= 0) {
                dx = -(cx - (bw >> 1)) + 1;
            }
            if (cx + (bw >> 1) >= 400) {
                dx = 400 - (cx + (bw >> 1)) - 5;
            }

            if (GameState.narrationMode <= 0) {
                Settings.setColor(0xFFFFFF);
                Settings.fillRoundRect(cx - (bw >> 1) + dx, cy - bh - 15, bw + 2, bh, 16, 16);
                Settings.setColor(8816262);
                Settings.drawRoundRect(cx - (bw >> 1) + dx, cy - bh - 15, bw + 2, bh, 16, 16);
            }

            boolean flipped = false;
            if (faceOffset == 1) {
                flipped = true;
            }
            if (GameState.narrationMode <= 0) {
                sprites[5].drawFrame(Settings.screenGraphics, 0, cx + dx + 2, cy - 15, flipped ? 1 : 0);
            }
            if (sbuffer == "") {
                sbuffer = s;
            }
            if (GameState.narrationMode > 0) {
                animFrameA = 1;
                // Drawing starts at line animFrameB * 3. Narration passes -1 instead of
                // difficultyLevel as the page limit and resets animFrameA to 1.
                sprites[3].drawLines(Settings.screenGraphics, sbuffer, overflowRun, 200, 110, animFrameB * 3, -1, 3);
            } else {
                sprites[3].drawLines(Settings.screenGraphics, sbuffer, overflowRun, cx + dx + 2, cy - (bh >> 1) - 15, animFrameB * 3, difficultyLevel, 3);
            }
            sprites[3].setPalette(0);
        } catch (Exception e) {
            new StringBuffer().append("Bubble Draw Failed ").append(e);
        }
    }

    private static int clampCode(int code) {
        // Maps code 50 to 5 and returns every other code unchanged.
        return code == 50 ? 5 : code;
    }

    /**
     * Loads text msgId into playerName. It also stores that text wrapped to 353 pixels in
     * saveFileName and its height in savedSelection, and copies score into bestScore and
     * menuOffset. A pendingAction of 5 becomes 2, which updateAnimState treats as a request to
     * show help.
     */
    private static void showText(int msgId, int score, boolean useEdge) {
        pendingId = 1;
        pendingSlot = msgId;
        int n = msgId;
        playerName = Settings.getText(msgId);
        bestScore = score;
        menuOffset = score;
        saveFileName = sprites[2].wrapText(playerName, 353);
        sprites[2].measureText(saveFileName);
        savedSelection = LevelLayer.textHeight();
        switch(pendingAction) {
        case 5:
            pendingAction = 2;
            break;
        }
        redraw = true;
    }

    /**
     * Replaces a three-character placeholder starting at the first character with code 37 by
     * value. For example, "AB" + that character + "xyCD" with value "9" gives "AB9CD". Text
     * without that character is returned unchanged. A placeholder closer than 3 characters to the
     * end makes substring throw.
     */
    public static String replacePlaceholder(String src, String value) {
        int ix;
        if ((ix = src.indexOf(37)) < 0) {
            return src;
        }
        return new StringBuffer().append(src.substring(0, ix)).append(value).append(src.substring(ix + 3)).toString();
    }

    static String getString(int id) {
        return Settings.getText(id);
    }

    /**
     * Answers whether a key code is held by reading Settings.isKeyDown. The single codes 2, 8, 128
     * and 512 each check one key. The combined codes 1028 (1024 + 4), 2304 (2048 + 256), 4112
     * (4096 + 16) and 8256 (8192 + 64) each check two keys. Unknown codes return false.
     */
    public static boolean isKeyPressed(int key) {
        switch (key) {
            case 2: {
                if (Settings.isKeyDown(7)) {
                    return true;
                }
                return false;
            }
            case 8: {
                if (Settings.isKeyDown(9)) {
                    return true;
                }
                return false;
            }
            case 128: {
                if (Settings.isKeyDown(13)) {
                    return true;
                }
                return false;
            }
            case 512: {
                if (Settings.isKeyDown(15)) {
                    return true;
                }
                return false;
            }
            case 1028: {
                if (Settings.isKeyDown(1) || Settings.isKeyDown(8)) {
                    return true;
                }
                return false;
            }
            case 2304: {
                if (Settings.isKeyDown(2) || Settings.isKeyDown(14)) {
                    return true;
                }
                return false;
            }
            case 4112: {
                // this code also answers to key 7
                boolean pressed = false;
                if (Settings.isKeyDown(3) || Settings.isKeyDown(10)) {
                    pressed = true;
                }
                if (Settings.isKeyDown(7)) {
                    pressed = true;
                }
                return pressed;
            }
            case 8256: {
                if (Settings.isKeyDown(4) || Settings.isKeyDown(12)) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Builds a new zeroed 50-byte save with default values. Lives start at 3, stored both in byte
     * 36 and in GameState.lives. exitIds must be set before this runs, because its first entry is
     * copied into byte 0.
     */
    private static void initSave() {
        controlFlags = new byte[50];
        controlFlags[7] = (byte)1;
        controlFlags[6] = (byte)0;
        controlFlags[9] = (byte)0;
        controlFlags[0] = (byte)exitIds[0];
        controlFlags[38] = (byte)0;
        controlFlags[44] = (byte)0;
        controlFlags[40] = (byte)0;
        controlFlags[49] = (byte)0;
        isShowFps = false;
        initialTime = 0;
        curSlot = 0;
        recordLow = 0;
        coinCount = 0;
        bulletSpeed = 0;
        keyCount = 0;
        controlFlags[36] = (byte)3;
        GameState.lives = 3;
        enemyCount = 0;
        GameState.stage = 0;
        livesLeft = 0;
        controlFlags[37] = (byte)0;
    }

    /**
     * Packs the four counters big-endian into bytes 20 to 35 and the isShowFps flag into byte 49,
     * then stores the whole buffer. For example, initialTime 300 becomes bytes 0, 0, 1, 44. Any
     * storage failure is ignored.
     */
    private static void writeSave() {
        try {
            controlFlags[20] = (byte)(initialTime >> 24);
            controlFlags[21] = (byte)(initialTime >>> 16);
            controlFlags[22] = (byte)(initialTime >>> 8);
            controlFlags[23] = (byte)initialTime;
            controlFlags[24] = (byte)(recordLow >> 24);
            controlFlags[25] = (byte)(recordLow >>> 16);
            controlFlags[26] = (byte)(recordLow >>> 8);
            controlFlags[27] = (byte)recordLow;
            controlFlags[28] = (byte)(bulletSpeed >> 24);
            controlFlags[29] = (byte)(bulletSpeed >>> 16);
            controlFlags[30] = (byte)(bulletSpeed >>> 8);
            controlFlags[31] = (byte)bulletSpeed;
            controlFlags[32] = (byte)(enemyCount >> 24);
            controlFlags[33] = (byte)(enemyCount >>> 16);
            controlFlags[34] = (byte)(enemyCount >>> 8);
            controlFlags[35] = (byte)enemyCount;
            if (isShowFps) {
                controlFlags[49] = (byte)1;
            } else {
                controlFlags[49] = (byte)0;
            }
            Settings.saveRecord("Spidey5", controlFlags);
        }
        catch (Exception e) {}
    }

    private static void readSave() {
        // With no stored record, defaults are built and written at once, so the next load finds a
        // record.
        if ((controlFlags = Settings.loadRecord("Spidey5")) == null) {
            GameCore.initSave();
            GameCore.writeSave();
        } else {
            // Rebuilds each int from its four bytes, masking with 255 so that a byte such as -1
            // adds 255 rather than a sign-extended value. Each loaded counter is also copied into
            // its public or working field.
            GameCore.curSlot = GameCore.initialTime = (controlFlags[20] & 255) << 24 | (controlFlags[21] & 255) << 16 | (controlFlags[22] & 255) << 8 | controlFlags[23] & 255;
            GameCore.coinCount = GameCore.recordLow = (controlFlags[24] & 255) << 24 | (controlFlags[25] & 255) << 16 | (controlFlags[26] & 255) << 8 | controlFlags[27] & 255;
            GameCore.keyCount = GameCore.bulletSpeed = (controlFlags[28] & 255) << 24 | (controlFlags[29] & 255) << 16 | (controlFlags[30] & 255) << 8 | controlFlags[31] & 255;
            GameCore.livesLeft = GameCore.enemyCount = (controlFlags[32] & 255) << 24 | (controlFlags[33] & 255) << 16 | (controlFlags[34] & 255) << 8 | controlFlags[35] & 255;
            GameState.lives = controlFlags[36];
            GameCore.isShowFps = controlFlags[49] == 1;
            // Byte 37 is always cleared on load.
            controlFlags[37] = (byte)0;
        }
        boolean isLevelAllowed = false;
        // Byte 0 must equal one of the exitIds entries; any other value is replaced by exitIds[0].
        for (int i = 0; i < exitIds.length; ++i) {
            if (exitIds[i] != controlFlags[0]) continue;
            isLevelAllowed = true;
            break;
        }
        if (!isLevelAllowed) {
            controlFlags[0] = (byte)exitIds[0];
        }
    }
}
