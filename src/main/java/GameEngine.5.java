/*
 * Static engine helpers for a canvas game that work on shared state. They draw speech bubbles,
 * text and a title through the shared fonts array, and translate device keys into game keys and
 * action masks. They fill "%sN" placeholders, and push the camera out of collision rectangles.
 * They keep a fixed 68-byte save record whose ints are stored big-endian. They also draw
 * full-screen black transitions that advance one frame per draw call. saveData must be loaded or
 * reset, and fonts and allowedModes set, before the save, message or drawing helpers run.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Every member is static, so there is one engine state shared by all callers, with no per-instance
 * data.
 */
public final class GameEngine extends GameCanvas implements LayoutConstants, ScreenSize, Updatable {
    private static int[] valueBuffer = new int[30];
    /**
     * showMessage switches on this value, and a value of 5 is turned into 2 after one message.
     */
    private static int messageState;
    /**
     * Slots 8, 9 and 10 hold the action keys that isActionKey tests. normalizeKey folds slot 8
     * onto slot 1 and slots 9 and 10 onto slot 7.
     */
    public static final int[] KEY_MAP = {0, 8, 6, 4, 1, 3, 5, 7, 2, 9, 10};
    /**
     * Its length of 8 sets how many item slots resetSaveData clears at saveData[52..59] and
     * saveData[60..67].
     */
    private static int[] itemIds = {130, 132, 136, 134, 131, 133, 135, 137};
    /**
     * saveData[0] must equal one of these entries, or loadSaveData replaces it with entry 0, so
     * the array must be non-empty before loading or resetting.
     */
    private static int[] allowedModes;
    private static int messageActive;
    private static int messageId;
    private static String messageText;
    private static int messageLine;
    private static boolean messageFlag;
    private static int messageParam;
    /**
     * Holds one 16x16 tile of a single colour, 256 ints, which drawTiledRect stamps repeatedly.
     */
    private static int[] tileBuffer;
    private static boolean inputBlocked;
    private static boolean updateBlocked;
    private static int[] spriteIds;
    private static int[] spriteXs;
    private static int[] spriteYs;
    private static int[] spriteFrames;
    private static int[] spriteFlags;
    private static int[] spriteTimers;
    private static int[][] startPositions;
    private static int[][] endPositions;
    private static boolean extraUnlocked;
    private static byte difficulty;
    public static boolean featureEnabled;
    public static Model[] fonts;
    private static Sprite messageSprite;
    private static int playTime;
    private static int progressMask;
    public static int kills;
    public static int hits;
    public static int combo;
    public static int bonus;
    public static String wrappedMessage;
    public static int score;
    private static int highScore;
    /**
     * Persisted as a single byte at saveData[18].
     */
    private static int level;
    private static int savedKills;
    private static int savedHits;
    private static int savedCombo;
    private static int savedBonus;
    private static boolean messageChanged;
    public static Actor camera;
    private static byte[] saveData;
    public static int layoutStart;
    public static String titleText;
    public static short[] titleLayout;
    public static int layoutCount;
    /**
     * Transition state: every draw call decrements transitionFrame, and when it reaches 0
     * transitionType becomes -1, which ends the transition.
     */
    private static int transitionType;
    private static int transitionFrame;
    private static int transitionLength;

    /**
     * Draws a rounded text bubble whose bottom edge sits at y, centred on x, using string textId.
     * Side 1 moves the tail 28 pixels left and flips it. Any exception during drawing is caught,
     * and nothing further is drawn.
     */
    private static void drawBubble(int textId, int side, int x, int y) {
        String text = GameCanvas.stringAt(textId);
        String wrapped = "";
        int shift = 0;
        try {
            fonts[1].setText(text);
            // Model.getWidth and getHeight measure the text last passed to setText, so setText
            // must run first; 24 pixels of padding are added to each dimension.
            int width = Model.getWidth() + 24;
            int height = Model.getHeight() + 24;
            // The bubble is at least 80 wide. Text wider than 130 is rewrapped to 130 and measured
            // again. Between 80 and 130, wrapped stays empty until the draw step fills it.
            if (width < 80) {
                width = 80;
                wrapped = text;
            } else if (width > 130) {
                wrapped = fonts[1].wrapText(text, 130);
                fonts[1].setText(wrapped);
                width = Model.getWidth() + 24;
                height = Model.getHeight() + 24;
            }
            // keep the bubble inside the screen horizontally
            if (x - (width >> 1) < 0) {
                shift = -(x - (width >> 1));
            }
            if (x + (width >> 1) > GameCanvas.screenWidth()) {
                shift = GameCanvas.screenWidth() - (x + (width >> 1));
            }
            GameCanvas.setColor(16777215);
            GameCanvas.fillRoundRect(x - (width >> 1) + shift, y - height, width, height, 16, 16);
            GameCanvas.setColor(0);
            GameCanvas.drawRoundRect(x - (width >> 1) + shift, y - height, width, height, 16, 16);
            int flip = 0;
            int tailX = x;
            int tailDrawX = x;
            if (side == 1) {
                tailX -= 28;
                flip = 1;
            }
            // With side 1 and x=30, tailX is 2, so the tail is drawn at 30+4=34, keeping it 6
            // pixels clear of the left edge.
            if (tailX < 6) {
                tailDrawX = x + (-tailX + 6);
            }
            // With side 0 the tail needs 28 pixels to the right of x; if it would pass the screen
            // edge, its x is pulled back to screenWidth-28.
            if (x + (1 - side) * 28 > GameCanvas.screenWidth()) {
                tailDrawX = GameCanvas.screenWidth() - (1 - side) * 28;
            }
            fonts[6].draw(GameCanvas.screen, 22, tailDrawX, y, flip);
            // This reference comparison matches the same interned "" literal assigned above, so it
            // is true only in the 80-to-130 width case.
            if (wrapped == "") {
                wrapped = text;
            }
            // The text is centred on the bubble's shifted middle, half the height above y.
            drawText(1, 1, wrapped, x + shift, y - (height >> 1), 3);
            return;
        } catch (Exception e) {
            new StringBuffer().append("Bubble Draw Failed ").append(e);
            return;
        }
    }

    /**
     * With the current table, key 2 becomes 8, keys 9 and 10 become 7, and every other key is
     * returned unchanged.
     */
    private static int normalizeKey(int key) {
        if (key == KEY_MAP[8]) {
            return KEY_MAP[1];
        }
        if (key != KEY_MAP[9] && key != KEY_MAP[10]) {
            return key;
        }
        return KEY_MAP[7];
    }

    /**
     * Linear search of KEY_MAP. An unknown key also returns 0, so callers cannot tell it apart
     * from KEY_MAP[0].
     */
    private static int keyIndex(int key) {
        for (int i = 0; i < KEY_MAP.length; i++) {
            if (KEY_MAP[i] == key) {
                return i;
            }
        }
        return 0;
    }

    /**
     * True only for the keys in slots 8, 9 and 10, which are currently 2, 9 and 10.
     */
    public static boolean isActionKey(int key) {
        if (key != KEY_MAP[8] && key != KEY_MAP[9] && key != KEY_MAP[10]) {
            return false;
        }
        return true;
    }

    /**
     * Loads string id into the message fields, wraps it to NORMAL-32 pixels with font 2 and leaves
     * font 2 holding the wrapped text. Then it sets the message sprite value according to
     * messageState and raises messageChanged for the next update to notice.
     */
    private static void showMessage(int id, int param, boolean flag) {
        ObjectList.setObjectState(15, 2, id);
        messageActive = 1;
        messageFlag = flag;
        messageId = id;
        messageText = GameCanvas.stringAt(id);
        messageLine = -1;
        messageParam = param;
        wrappedMessage = fonts[2].wrapText(messageText, Updatable.NORMAL - 32);
        fonts[2].setText(wrappedMessage);
        switch (messageState) {
            case 2:
                messageSprite.setValue(10, 1);
                break;
            // In state 5, id 383 selects sprite value 11 and every other id selects 2. The state
            // then becomes 2, so later messages take the case-2 path.
            case 5:
                if (id == 383) {
                    messageSprite.setValue(11, 1);
                } else {
                    messageSprite.setValue(2, 1);
                }
                messageState = 2;
                break;
            default:
                break;
        }
        messageChanged = true;
    }

    // replaces each "%sN" (N a digit) with args[N]
    public static String formatString(String pattern, String[] args) {
        String result = "";
        if (pattern.indexOf(37) < 0) {
            return pattern;
        }
        int start = 0;
        int pos = 0;
        do {
            if ((pos = pattern.indexOf(37, pos)) >= 0 && pos < pattern.length() - 2) {
                if (pattern.charAt(pos + 1) != 's') {
                    new StringBuffer().append("Invalid string format pattern '").append(pattern).append("'");
                }
                int argIndex;
                if ((argIndex = pattern.charAt(pos + 2) - 48) >= 0 && argIndex <= 9) {
                    String head = new StringBuffer().append(result).append(pattern.substring(start, pos)).toString();
                    result = new StringBuffer().append(head).append(args[argIndex]).toString();
                    pos = start = pos + 3;
                } else {
                    pos++;
                }
            } else {
                // When no further '%' exists, or '%' is one of the last two characters, the tail from start is
                // appended and the loop ends.
                result = new StringBuffer().append(result).append(pattern.substring(start)).toString();
                pos = -1;
            }
        } while (pos >= 0);
        return result;
    }

    static String getString(int id) {
        return GameCanvas.stringAt(id);
    }

    /**
     * Each mask value maps to one or two keyDown codes; for example, 1028 is true if code 1 or
     * code 8 is down.
     */
    public static boolean isKeyPressed(int mask) {
        boolean pressed = false;
        switch (mask) {
            case 2:
                break;
            case 8:
                if (GameCanvas.keyDown(9)) {
                    pressed = true;
                }
                return pressed;
            case 128:
                if (GameCanvas.keyDown(13)) {
                    pressed = true;
                }
                return pressed;
            case 512:
                if (GameCanvas.keyDown(15)) {
                    pressed = true;
                }
                return pressed;
            case 1028:
                if (!GameCanvas.keyDown(1) && !GameCanvas.keyDown(8)) {
                    return pressed;
                }
                return true;
            case 2304:
                if (!GameCanvas.keyDown(2) && !GameCanvas.keyDown(14)) {
                    return pressed;
                }
                return true;
            case 4112:
                if (!GameCanvas.keyDown(3) && !GameCanvas.keyDown(10)) {
                    break;
                }
                pressed = true;
                break;
            case 8256:
                if (!GameCanvas.keyDown(4) && !GameCanvas.keyDown(12)) {
                    return pressed;
                }
                return true;
            case 524288:
                if (GameCanvas.keyDown(17)) {
                    pressed = true;
                }
                return pressed;
            default:
                return pressed;
        }
        // Only masks 2 and 4112 reach this point, so 2 tests code 7 alone, while 4112 is also true
        // for code 7 as well as for codes 3 and 10.
        if (GameCanvas.keyDown(7)) {
            pressed = true;
        }
        return pressed;
    }

    /**
     * The multiplication runs before the division so integer precision is kept: divisor 4, value
     * 10, offset 5 and factor 3 give 30/4+5=12. A divisor of 0 throws ArithmeticException.
     */
    static int scaleCoord(int divisor, int value, int offset, int factor) {
        return value * factor / divisor + offset;
    }

    /**
     * For each active rectangle in unitLists[9] that overlaps the camera's scaled view, the camera
     * is pushed out along one axis. Later rectangles test the camera position already moved by
     * earlier ones.
     */
    private static void resolveCameraCollision() {
        for (Actor rect = Actor.unitLists[9]; rect != null; rect = rect.next) {
            if (!rect.frozen && !rect.dead) {
                if (rect.bounds[0] < camera.posX + GameCanvas.scaled(GameCanvas.screenWidth()) && rect.bounds[2] > camera.posX
                        && rect.bounds[1] < camera.posY + GameCanvas.scaled(GameCanvas.screenHeight())
                        && rect.bounds[3] > camera.posY) {
                    // A rectangle wider than it is tall pushes the camera vertically. If the
                    // rectangle's top is above the view centre, the view starts at its bottom;
                    // otherwise the view ends at its top. Taller rectangles push horizontally in
                    // the same way.
                    if (rect.bounds[2] - rect.bounds[0] > rect.bounds[3] - rect.bounds[1]) {
                        if (rect.bounds[1] < camera.posY + GameCanvas.scaled(GameCanvas.screenHeight() >> 1)) {
                            camera.posY = rect.bounds[3];
                        } else {
                            camera.posY = rect.bounds[1] - GameCanvas.scaled(GameCanvas.screenHeight());
                        }
                    } else if (rect.bounds[0] < camera.posX + GameCanvas.scaled(GameCanvas.screenWidth() >> 1)) {
                        camera.posX = rect.bounds[2];
                    } else {
                        camera.posX = rect.bounds[0] - GameCanvas.scaled(GameCanvas.screenWidth());
                    }
                }
            } else {
                new StringBuffer().append("@@@@@@@@@@@@@@@@@@@@@@@@@@Camera Collision Rect is Disabled ").append(rect.id);
            }
        }
    }

    /**
     * Allocates the 256-int tile on first use. Because the whole buffer is always filled with one
     * colour, checking entry 0 is enough to skip refilling with the same colour.
     */
    private static void fillTileBuffer(int color) {
        if (tileBuffer == null) {
            tileBuffer = new int[256];
        }
        if (tileBuffer[0] != color) {
            for (int i = 0; i < tileBuffer.length; i++) {
                tileBuffer[i] = color;
            }
        }
    }

    /**
     * Intersects the current clip with the rectangle, stamps 16x16 tiles from tileBuffer over it,
     * then restores the caller's clip. The clip trims tiles that overhang the edge. fillTileBuffer
     * must run first so that tileBuffer is non-null.
     */
    private static void drawTiledRect(int x, int y, int width, int height) {
        int clipX = GameCanvas.clipX();
        int clipY = GameCanvas.clipY();
        int clipW = GameCanvas.clipW();
        int clipH = GameCanvas.clipH();
        GameCanvas.setClip(x > clipX ? x : clipX, y > clipY ? y : clipY,
                (x + width < clipX + clipW ? x + width : clipX + clipW) - (x > clipX ? x : clipX),
                (y + height < clipY + clipH ? y + height : clipY + clipH) - (y > clipY ? y : clipY));
        for (int tx = x; tx < width + x; tx += 16) {
            for (int ty = y; ty < height + y; ty += 16) {
                GameCanvas.drawTile(GameCanvas.screen, tileBuffer, 0, 16, tx, ty, 16, 16, true);
            }
        }
        GameCanvas.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Replaces saveData with a fresh 68-byte record and zeroes the matching in-memory counters. It
     * reads allowedModes[0], so allowedModes must already be set.
     */
    private static void resetSaveData() {
        saveData = new byte[68];
        saveData[7] = 1;
        saveData[3] = 0;
        saveData[4] = 1;
        saveData[6] = 0;
        saveData[9] = 0;
        saveData[0] = (byte) allowedModes[0];
        saveData[38] = 0;
        saveData[44] = 0;
        saveData[40] = 0;
        saveData[49] = 0;
        score = 0;
        highScore = 0;
        level = 0;
        progressMask = 0;
        playTime = 0;
        extraUnlocked = false;
        savedKills = 0;
        kills = 0;
        savedHits = 0;
        hits = 0;
        savedCombo = 0;
        combo = 0;
        // Byte 36 and Actor.rightBound both start at 3; loadSaveData later restores rightBound
        // from this byte.
        saveData[36] = 3;
        Actor.rightBound = 3;
        savedBonus = 0;
        Actor.eventCounter = 0;
        bonus = 0;
        saveData[37] = 0;
        saveData[52] = 1;
        // Eight item slots: bytes 52..59 are flags with only the first slot set, and bytes 60..67
        // are all set to -1.
        for (int i = 0; i < itemIds.length; i++) {
            if (i == 0) {
                saveData[52] = 1;
            } else {
                saveData[i + 52] = 0;
            }
            saveData[i + 60] = -1;
        }
    }

    /**
     * With keepStored true, the record is stored exactly as it is in memory. Otherwise the current
     * values are packed in first. Any exception is swallowed, so a failed store gives no signal to
     * the caller.
     */
    private static void writeSaveData(boolean keepStored) {
        try {
            if (!keepStored) {
                saveData[2] = (byte) Sprite.version;
                // Ints are written big-endian across four bytes; for example, score 300 gives
                // bytes 0, 0, 1, 44 at indices 10 to 13. The kill, hit, combo and bonus slots take
                // the saved* copies, not the live counters.
                saveData[10] = (byte) (score >> 24);
                saveData[11] = (byte) (score >>> 16);
                saveData[12] = (byte) (score >>> 8);
                saveData[13] = (byte) score;
                saveData[14] = (byte) (highScore >> 24);
                saveData[15] = (byte) (highScore >>> 16);
                saveData[16] = (byte) (highScore >>> 8);
                saveData[17] = (byte) highScore;
                saveData[18] = (byte) level;
                saveData[38] = difficulty;
                saveData[20] = (byte) (savedKills >> 24);
                saveData[21] = (byte) (savedKills >>> 16);
                saveData[22] = (byte) (savedKills >>> 8);
                saveData[23] = (byte) savedKills;
                saveData[24] = (byte) (savedHits >> 24);
                saveData[25] = (byte) (savedHits >>> 16);
                saveData[26] = (byte) (savedHits >>> 8);
                saveData[27] = (byte) savedHits;
                saveData[28] = (byte) (savedCombo >> 24);
                saveData[29] = (byte) (savedCombo >>> 16);
                saveData[30] = (byte) (savedCombo >>> 8);
                saveData[31] = (byte) savedCombo;
                saveData[32] = (byte) (savedBonus >> 24);
                saveData[33] = (byte) (savedBonus >>> 16);
                saveData[34] = (byte) (savedBonus >>> 8);
                saveData[35] = (byte) savedBonus;
                saveData[44] = (byte) (playTime >> 24);
                saveData[45] = (byte) (playTime >>> 16);
                saveData[46] = (byte) (playTime >>> 8);
                saveData[47] = (byte) playTime;
                saveData[40] = (byte) (progressMask >> 24);
                saveData[41] = (byte) (progressMask >>> 16);
                saveData[42] = (byte) (progressMask >>> 8);
                saveData[43] = (byte) progressMask;
                if (extraUnlocked) {
                    saveData[49] = 1;
                } else {
                    saveData[49] = 0;
                }
            }
            GameCanvas.storeData("Avengers", saveData);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Reads the stored record. If none exists, it builds a default record and stores it
     * immediately. Otherwise it unpacks each field back into the statics, with the live kill, hit,
     * combo and bonus counters starting equal to their saved copies.
     */
    private static void loadSaveData() {
        if ((saveData = GameCanvas.loadData("Avengers")) == null) {
            resetSaveData();
            writeSaveData(false);
        } else {
            Sprite.setVersion(saveData[2]);
            // Masking each byte with 0xff stops sign extension, so bytes 0, 0, 1, 44 rebuild 300.
            score = (saveData[10] & 0xff) << 24 | (saveData[11] & 0xff) << 16 | (saveData[12] & 0xff) << 8 | saveData[13] & 0xff;
            highScore = (saveData[14] & 0xff) << 24 | (saveData[15] & 0xff) << 16 | (saveData[16] & 0xff) << 8 | saveData[17] & 0xff;
            level = saveData[18];
            difficulty = saveData[38];
            kills = savedKills = (saveData[20] & 0xff) << 24 | (saveData[21] & 0xff) << 16 | (saveData[22] & 0xff) << 8 | saveData[23] & 0xff;
            hits = savedHits = (saveData[24] & 0xff) << 24 | (saveData[25] & 0xff) << 16 | (saveData[26] & 0xff) << 8 | saveData[27] & 0xff;
            combo = savedCombo = (saveData[28] & 0xff) << 24 | (saveData[29] & 0xff) << 16 | (saveData[30] & 0xff) << 8 | saveData[31] & 0xff;
            bonus = savedBonus = (saveData[32] & 0xff) << 24 | (saveData[33] & 0xff) << 16 | (saveData[34] & 0xff) << 8 | saveData[35] & 0xff;
            progressMask = (saveData[40] & 0xff) << 24 | (saveData[41] & 0xff) << 16 | (saveData[42] & 0xff) << 8 | saveData[43] & 0xff;
            playTime = (saveData[44] & 0xff) << 24 | (saveData[45] & 0xff) << 16 | (saveData[46] & 0xff) << 8 | saveData[47] & 0xff;
            Actor.rightBound = saveData[36];
            extraUnlocked = saveData[49] == 1;
            // Byte 37 is zeroed only in memory; the stored copy keeps its old value until the next
            // write.
            saveData[37] = 0;
        }
        // fall back to the first allowed mode if the stored one is unknown
        boolean valid = false;
        for (int i = 0; i < allowedModes.length; i++) {
            if (allowedModes[i] == saveData[0]) {
                valid = true;
                break;
            }
        }
        if (!valid) {
            saveData[0] = (byte) allowedModes[0];
        }
    }

    /**
     * Reads, changes and rewrites one byte of the stored record directly. The in-memory saveData
     * is not updated, so a later writeSaveData call will overwrite this byte with the in-memory
     * value.
     */
    private static void storeSaveByte(int index, int value) {
        byte[] stored;
        (stored = GameCanvas.loadData("Avengers"))[index] = (byte) value;
        GameCanvas.storeData("Avengers", stored);
    }

    /**
     * Keeps the first five header bytes, including the mode at index 0, across a full reset. It
     * then stores the record and reloads it so that the statics match what was written. Exceptions
     * are swallowed.
     */
    private static void clearProgress() {
        try {
            byte[] header = new byte[5];
            for (int i = 0; i < 5; i++) {
                header[i] = saveData[i];
            }
            resetSaveData();
            for (int i = 0; i < 5; i++) {
                saveData[i] = header[i];
            }
            writeSaveData(false);
            loadSaveData();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Draws a bar ending in a right-angled point. The body is width-size wide, and column i of the
     * point is size-i tall; with size 4, the point columns are 4, 3, 2 and 1 pixels high.
     */
    private static void drawArrowBar(int x, int y, int width, int size, int color) {
        GameCanvas.setColor(color);
        GameCanvas.fillRect(x, y, width - size, size);
        for (int i = 0; i < size; i++) {
            GameCanvas.drawLine(x + width - size + i, y, x + width - size + i, y + size - i - 1);
        }
    }

    /**
     * The palette is set on the shared font object and stays in effect for later draws with that
     * font.
     */
    public static void drawText(int font, int palette, String text, int x, int y, int anchor) {
        fonts[font].setPalette(palette);
        fonts[font].drawString(GameCanvas.screen, text, x, y, anchor);
    }

    /**
     * Ignores its font, palette, x and anchor arguments. It always lays titleText out in font 1
     * with palette 0 and a width of 300, re-laying it out on every call. It then draws layoutCount
     * layout entries starting at layoutStart, at x 217 and the given y.
     */
    public static void drawTitle(int font, int palette, int x, int y, int anchor) {
        fonts[1].setPalette(0);
        titleLayout = fonts[1].layoutText(titleText, 300, 43);
        fonts[1].drawLayout(GameCanvas.screen, titleText, titleLayout, 217, y, layoutStart, layoutCount, 3);
    }

    private static void clearScreen() {
        GameCanvas.setColor(0);
        GameCanvas.fillRect(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
    }

    /**
     * Eight 40-pixel bands alternate, growing from the left and from the right. Type 16 uses
     * progress = frame, so the bands shrink as the frame counts down; type 15 uses length - frame,
     * so they grow. Example: length 10, type 16, frame 5 and screenWidth 240 give bands 120 wide.
     * Type 15 divides by length-1, so at frame 1 its bands would reach full width; the screen is
     * cleared outright at that frame instead.
     */
    private static void drawStripeTransition(Graphics graphics) {
        int progress = transitionType == 16 ? transitionFrame : transitionLength - transitionFrame;
        int stripeWidth = progress * GameCanvas.screenWidth() / (transitionLength - (transitionType == 15 ? 1 : 0));
        if (transitionType == 16 && transitionFrame == transitionLength || transitionType == 15 && transitionFrame == 1) {
            clearScreen();
        } else {
            for (int i = 0; i < 8; i++) {
                graphics.setColor(0);
                if (i % 2 == 0) {
                    graphics.fillRect(0, i * 40, stripeWidth, 40);
                } else {
                    graphics.fillRect(GameCanvas.screenWidth() - stripeWidth, i * 40, stripeWidth, 40);
                }
            }
        }
        if (--transitionFrame == 0) {
            transitionType = -1;
        }
    }

    /**
     * Draws a 6 by 8 grid of black boxes, each centred in a 40-pixel cell at col*40+20 and
     * row*40+20 and scaled by progress. Type 20 shrinks the boxes and type 19 grows them. Example:
     * at full progress on a 240x320 screen, each box is 240/6 by 320/8, that is 40 by 40, and
     * fills its cell.
     */
    private static void drawBoxTransition(Graphics graphics) {
        int progress = transitionType == 20 ? transitionFrame : transitionLength - transitionFrame;
        int totalWidth = progress * GameCanvas.screenWidth() / (transitionLength - (transitionType == 19 ? 1 : 0));
        int totalHeight = progress * GameCanvas.screenHeight() / (transitionLength - (transitionType == 19 ? 1 : 0));
        int boxWidth = totalWidth / 6;
        int boxHeight = totalHeight / 8;
        if (transitionType == 20 && transitionFrame == transitionLength || transitionType == 19 && transitionFrame == 1) {
            clearScreen();
        } else {
            graphics.setColor(0);
            for (int col = 0; col < 6; col++) {
                for (int row = 0; row < 8; row++) {
                    graphics.fillRect(col * 40 + 20 - (boxWidth >> 1), row * 40 + 20 - (boxHeight >> 1), boxWidth, boxHeight);
                }
            }
        }
        if (--transitionFrame == 0) {
            transitionType = -1;
        }
    }

    /**
     * Repaints every step from 0 to length-frame, so the cells already filled stay filled. In the
     * first half, even rows fill even columns from the left and odd rows fill odd columns from the
     * right. The second half fills the remaining columns. Example: with length 6, steps 0 to 5
     * fill even-row columns 0, 2, 4, 1, 3, 5 and odd-row columns 5, 3, 1, 4, 2, 0, covering six
     * 40-pixel columns.
     */
    private static void drawCheckerTransition(Graphics graphics) {
        if (transitionType == 24 && transitionFrame == transitionLength || transitionType == 23 && transitionFrame == 0) {
            clearScreen();
        } else {
            graphics.setColor(0);
            for (int step = 0; step <= transitionLength - transitionFrame; step++) {
                if (step < transitionLength / 2) {
                    for (int row = 0; row < 8; row += 2) {
                        graphics.fillRect((step << 1) * 40, row * 40, 40, 40);
                        graphics.fillRect(((transitionLength / 2 - step << 1) - 1) * 40, (row + 1) * 40, 40, 40);
                    }
                } else {
                    for (int row = 0; row < 8; row += 2) {
                        graphics.fillRect(((step - transitionLength / 2 << 1) + 1) * 40, row * 40, 40, 40);
                        graphics.fillRect((transitionLength - step - 1 << 1) * 40, (row + 1) * 40, 40, 40);
                    }
                }
            }
        }
        if (--transitionFrame == 0) {
            transitionType = -1;
        }
    }

    /**
     * Converts the world extents of the actors in unitLists[6] and unitLists[8] into screen bounds
     * by subtracting the camera offset from Sprite. It must run after the camera moves, or the
     * bounds lag one frame behind.
     */
    private static void updateScreenBounds() {
        Actor actor = Actor.unitLists[6];
        int offsetX = Sprite.cameraX(0);
        int offsetY = Sprite.cameraY(0);
        for (; actor != null; actor = actor.next) {
            actor.bounds[0] = actor.extent[0] - offsetX;
            actor.bounds[1] = actor.extent[1] - offsetY;
            actor.bounds[2] = actor.extent[2] - offsetX;
            actor.bounds[3] = actor.extent[3] - offsetY;
        }
        for (Actor other = Actor.unitLists[8]; other != null; other = other.next) {
            other.bounds[0] = other.extent[0] - offsetX;
            other.bounds[1] = other.extent[1] - offsetY;
            other.bounds[2] = other.extent[2] - offsetX;
            other.bounds[3] = other.extent[3] - offsetY;
        }
    }

    /**
     * Sets both the input and update flags together, so isBlocked reports true whenever either
     * flag is set.
     */
    private static void setBlocked(boolean blocked) {
        inputBlocked = blocked;
        updateBlocked = blocked;
    }

    private static boolean isBlocked() {
        if (!inputBlocked && !updateBlocked) {
            return false;
        }
        return true;
    }

    /**
     * Returns 0 for ids 0 to 20, 2 to 5 for ids 21 to 49 (for example, id 37 gives 5), and 12 for
     * any other id, including negative ids.
     */
    private static int animationFrames(int id) {
        int frames = 12;
        switch (id) {
            case 0:
                frames = 0;
                break;
            case 1:
                frames = 0;
                break;
            case 2:
                frames = 0;
                break;
            case 3:
                frames = 0;
                break;
            case 4:
                frames = 0;
                break;
            case 5:
                frames = 0;
                break;
            case 6:
                frames = 0;
                break;
            case 7:
                frames = 0;
                break;
            case 8:
                frames = 0;
                break;
            case 9:
                frames = 0;
                break;
            case 10:
                frames = 0;
                break;
            case 11:
                frames = 0;
                break;
            case 12:
                frames = 0;
                break;
            case 13:
                frames = 0;
                break;
            case 14:
                frames = 0;
                break;
            case 15:
                frames = 0;
                break;
            case 16:
                frames = 0;
                break;
            case 17:
                frames = 0;
                break;
            case 18:
                frames = 0;
                break;
            case 19:
                frames = 0;
                break;
            case 20:
                frames = 0;
                break;
            case 21:
                frames = 4;
                break;
            case 22:
                frames = 2;
                break;
            case 23:
                frames = 3;
                break;
            case 24:
                frames = 3;
                break;
            case 25:
                frames = 2;
                break;
            case 26:
                frames = 3;
                break;
            case 27:
                frames = 3;
                break;
            case 28:
                frames = 2;
                break;
            case 29:
                frames = 4;
                break;
            case 30:
                frames = 2;
                break;
            case 31:
                frames = 4;
                break;
            case 32:
                frames = 3;
                break;
            case 33:
                frames = 3;
                break;
            case 34:
                frames = 2;
                break;
            case 35:
                frames = 2;
                break;
            case 36:
                frames = 2;
                break;
            case 37:
                frames = 5;
                break;
            case 38:
                frames = 5;
                break;
            case 39:
                frames = 3;
                break;
            case 40:
                frames = 2;
                break;
            case 41:
                frames = 2;
                break;
            case 42:
                frames = 2;
                break;
            case 43:
                frames = 2;
                break;
            case 44:
                frames = 2;
                break;
            case 45:
                frames = 4;
                break;
            case 46:
                frames = 2;
                break;
            case 47:
                frames = 4;
                break;
            case 48:
                frames = 4;
                break;
            case 49:
                frames = 2;
                break;
            default:
                break;
        }
        return frames;
    }
}
