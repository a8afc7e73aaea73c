/*
 * Runs three menu screens and a results screen, each through a method that takes a step code: 0
 * sets the screen up, 1 reads taps and keys and moves to other screens, and 2 draws. The level
 * selector also takes a step 3 that stores its cursor. Screens hand control on by writing
 * gameState and screenMode and then calling setPendingIndex. A new game zeroes the run counters,
 * writes them into the configBytes save block and calls saveData. The level selector moves a
 * cursor, earned, over scratchBuffer entries whose high bit blocks an entry, and maps it to a
 * level through directionOrder. The results screen is a state machine held in phase and
 * stageAction and advanced by setStage as each animation ends, and the title screen scrolls
 * wrapped text in fixed point.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All fields are static, so every screen method reads and writes one shared copy of the cursors,
 * the save bytes and the animations, whichever instance runs it.
 */
public final class GameEngine extends EngineBase implements GameConstants, KeyConstants, ResourceConstants
{
    /**
     * Fixed-point vertical offset of the scrolling title text. It starts at toFixed(300), the
     * bottom edge of the visible band, and falls as the text moves up.
     */
    private static int loadProgress;
    public static int screenMode;
    public static int gameState;
    /**
     * Remembered cursors. Slot 0 gets the level cursor when a new game starts, slot 3 restores the
     * main menu highlight, and slot 6 holds the level-select cursor, which is zeroed when
     * continuing.
     */
    private static int[] savedCursors = new int[9];
    /**
     * One word per level-select entry. Bit 31 set means the entry can't be stepped onto, and the
     * low 28 bits are the number shown for it. Reads use earned + 1, so the array needs a slot
     * past the last reachable cursor.
     */
    private static int[] scratchBuffer = new int[30];
    /**
     * Level-select cursor, kept within 0..itemCount-1 by the arrow checks. directionOrder[earned]
     * turns it into a level number.
     */
    private static int earned;
    private static int itemCount;
    private static int phase2;
    /**
     * Keys of the two main menu entries. updateMainMenu compares Layout.getSelectedKey with 33 for
     * a new game and with 45 for continue.
     */
    private static int[] menuKeys = {33, 45};
    /**
     * Maps a level-select position to a level number, so cursor 2 gives level 6. currentLevel,
     * levelColors and text id 305 + level all use the mapped value.
     */
    public static final int[] directionOrder = {0, 8, 6, 4, 1, 3, 5, 7, 2, 9, 10};
    /**
     * Menu ids of the eight level entries. Entry i counts as unlocked when configBytes[52 + i] is
     * non-zero.
     */
    private static int[] iconIds = {130, 132, 136, 134, 131, 133, 135, 137};
    private static boolean actionPending;
    private static boolean backRequested;
    private static int dialogId;
    private static String statusText;
    private static int dialogSelection;
    private static boolean pauseFlag;
    private static byte[] byteBuffer;
    private static int[] layerB;
    private static int[] layerC;
    private static int[] trackEnd;
    private static int[] colOffsets;
    private static int[] cachedRows;
    static boolean clickable;
    private static Player activeEntity;
    private static int[] actorOffsets;
    private static boolean fromSave;
    private static int remainingLevels;
    private static int maxScroll;
    /**
     * Results-screen phase: 0-3 reveal one row each, 4 plays the grade glow once, 5 slides the
     * banner in and 6 is the resting state.
     */
    private static int phase;
    /**
     * Results-screen action within a phase: 0 waits to start, 1 plays the row marker and 2 plays
     * the score ball.
     */
    private static int stageAction;
    private static Animation ballSprite;
    private static Animation activeMenu;
    private static Animation glowSprite2;
    private static int selectedLevel;
    private static int scoreLine1;
    private static int scoreLine2;
    private static int scoreLine3;
    private static int comboTier;
    private static int gradeTier;
    /**
     * Y value handed to the animated banner text in phase 5. It starts at 160 and drops by 20 per
     * frame down to 100.
     */
    private static int slideY;
    public static int cameraX;
    public static int cameraY;
    public static int countC;
    private static boolean comboTriggered;
    /**
     * Hit boxes stored as {x, y, width, height}. The level-select draw passes indices 2 and 3 to
     * fillRectAlpha as the size.
     */
    private static int[][] mainMenuRects;
    private static int[][] optionRects;
    private static int[][] confirmRects;
    private static boolean exitRequested2;
    private static boolean retryFlag;
    private static byte chapterStart;
    /**
     * True when the player picked continue rather than a new game. Together with exitRequested2 it
     * selects the setLevel call that results phase 6 makes.
     */
    private static boolean continueChosen;
    public static SpriteFont[] sprites;
    private static byte[] decodedBytes;
    private static Animation activeMenu2;
    public static int barSlideX;
    public static int healthCounter;
    public static int playerZ;
    public static int comboCount2;
    public static String currentText;
    public static int lineHeight;
    private static int idleFrames;
    private static int coinsA;
    private static int elapsedB;
    private static int elapsedC;
    private static int ammo;
    private static boolean shotFired;
    /**
     * Frame index per level number, used both for the level-select entry and for the results
     * heading.
     */
    private static int[] levelColors;
    private static boolean initialized;
    public static int currentLevel;
    /**
     * Save block written by saveData. Byte 9 is zero without progress, and when positive it
     * enables the level-select forward arrow. Bytes 20-35 hold four big-endian ints, byte 36 is
     * also copied to Player.rightBound, bytes 52-59 are unlock flags and bytes 60-67 are reset to
     * -1.
     */
    private static byte[] configBytes;
    public static int scrollSpeed;
    public static String currentText2;
    /**
     * Wrap result for the title text. Element 0 is the line count, which is multiplied by the line
     * pitch to give maxScroll.
     */
    public static short[] spriteRow;
    public static int scrollLimit;

    /**
     * Level selector for step n: 0 builds the menu and hit boxes, 1 handles the arrows, selection
     * and back, 2 draws the current entry, and 3 stores the cursor in savedCursors[6]. Step 2
     * draws only after step 0 has set initialized, unless a full redraw is forced.
     */
    private void updateLevelSelect(final int n) {
        if (n == 0) {
            showMenuScrolled(6, GameEngine.iconIds, 2, 3, false);
            // Counts the entries still in the menu. Each locked entry removed below lowers the
            // count, and step 2 shows it as the total in "k/total".
            GameEngine.remainingLevels = GameEngine.iconIds.length;
            // Coming from a save keeps every entry. Otherwise any entry whose unlock byte is zero
            // is taken out of the menu.
            if (!GameEngine.fromSave) {
                for (int i = 0; i < GameEngine.iconIds.length; ++i) {
                    if (GameEngine.configBytes[i + 52] == 0) {
                        removeMenuItem(GameEngine.iconIds[i], false);
                        --GameEngine.remainingLevels;
                    }
                }
            }
            else {
                // Entering from a save sets byte 9 to the last index, 8 - 1 = 7.
                GameEngine.configBytes[9] = (byte)(GameEngine.iconIds.length - 1);
            }
            setLevel(2, 0, false);
            // Both arrows start disabled. The forward arrow is re-enabled when byte 9 shows
            // progress.
            Layout.setElementState(8, 0, 0);
            Layout.setElementState(8, 1, 0);
            if (GameEngine.configBytes[9] > 0) {
                Layout.setElementState(8, 1, 1);
            }
            (GameEngine.mainMenuRects = new int[3][4])[0] = buildHitBox(8, 0, 1);
            GameEngine.mainMenuRects[0][2] <<= 1;
            GameEngine.mainMenuRects[0][3] <<= 1;
            GameEngine.mainMenuRects[1] = buildHitBox(8, 1, 1);
            GameEngine.mainMenuRects[1][2] <<= 1;
            GameEngine.mainMenuRects[1][3] <<= 1;
            GameEngine.mainMenuRects[2] = buildHitBox(8, 2, 0);
            GameEngine.initialized = true;
        }
        if (n == 3) {
            GameEngine.savedCursors[6] = GameEngine.earned;
        }
        if (n == 1) {
            // a set high bit blocks moving onto that entry
            if (isInsideRect(2, GameEngine.mainMenuRects[0])) {
                // Stepping back is tested against the flag of the current entry and the lower
                // bound 0. When it passes, the cursor moves and startStage21 runs.
                if ((GameEngine.scratchBuffer[GameEngine.earned] & Integer.MIN_VALUE) == Integer.MIN_VALUE || GameEngine.earned <= 0) {
                    Layout.setElementState(8, 0, 0);
                }
                else {
                    Layout.setElementState(8, 0, 1);
                    --GameEngine.earned;
                    startStage21();
                }
            }
            if (isInsideRect(2, GameEngine.mainMenuRects[1])) {
                // Stepping forward is tested against the next entry's flag and the upper bound
                // itemCount - 1, so with itemCount 5 the cursor stops at 4.
                if ((GameEngine.scratchBuffer[GameEngine.earned + 1] & Integer.MIN_VALUE) == Integer.MIN_VALUE || GameEngine.earned >= GameEngine.itemCount - 1) {
                    Layout.setElementState(8, 1, 0);
                }
                else {
                    Layout.setElementState(8, 1, 1);
                    ++GameEngine.earned;
                    startStage21();
                }
            }
            // Both arrow states are recomputed after any move, so they match the new cursor within
            // the same frame.
            if ((GameEngine.scratchBuffer[GameEngine.earned] & Integer.MIN_VALUE) == Integer.MIN_VALUE || GameEngine.earned <= 0) {
                Layout.setElementState(8, 0, 0);
            }
            else {
                Layout.setElementState(8, 0, 1);
            }
            if ((GameEngine.scratchBuffer[GameEngine.earned + 1] & Integer.MIN_VALUE) == Integer.MIN_VALUE || GameEngine.earned >= GameEngine.itemCount - 1) {
                Layout.setElementState(8, 1, 0);
            }
            else {
                Layout.setElementState(8, 1, 1);
            }
            // Tapping the entry starts the mapped level. gameState 13 and screenMode 1 hand
            // control on through pending index 4.
            if (isInsideRect(2, GameEngine.mainMenuRects[2])) {
                startStage22();
                GameEngine.currentLevel = GameEngine.directionOrder[GameEngine.earned];
                GameEngine.gameState = 13;
                GameEngine.screenMode = 1;
                setPendingIndex(4);
            }
            int n2;
            // Keys 18, 5 and 11 confirm the same way as a tap, but they also call closeStage(0).
            // Key 19 or a touch in the first region goes back to gameState 25 and plays animation
            // 14 on activeMenu2.
            if ((n2 = EngineBase.pollKey()) != 18 && n2 != 5 && n2 != 11) {
                if (n2 == 19 || isInFirstRegion()) {
                    restartStage();
                    GameEngine.phase2 = 4;
                    GameEngine.gameState = 25;
                    GameEngine.activeMenu2.setAnimation(14, 1);
                }
            }
            else {
                startStage22();
                GameEngine.currentLevel = GameEngine.directionOrder[GameEngine.earned];
                closeStage(0);
                GameEngine.gameState = 13;
                GameEngine.screenMode = 1;
                setPendingIndex(4);
            }
            // The shared menu update runs on every input step, after the cursor and state changes
            // above.
            updateGameMenu(true);
        }
        // Drawing waits until step 0 has built mainMenuRects and the layout, unless
        // EngineBase.fullRedraw forces it.
        if (n == 2 && (GameEngine.initialized || EngineBase.fullRedraw)) {
            Layout.draw(18);
            // Frame, title text and value all use the mapped level. The shown value keeps only the
            // low 28 bits of the entry word, so the flag bit never appears.
            Layout.setElementFrame(8, 2, GameEngine.levelColors[GameEngine.directionOrder[GameEngine.earned]]);
            Layout.setElementValue(8, 4, 305 + GameEngine.directionOrder[GameEngine.earned]);
            Layout.setElementValue(8, 8, GameEngine.scratchBuffer[GameEngine.earned] & 0xFFFFFFF);
            Layout.draw(8);
            // The position label counts from 1, so cursor 2 with 5 remaining entries reads "3/5".
            Layout.drawElementText(GameEngine.sprites[1], 8, 6, new StringBuffer().append(GameEngine.earned + 1).append("/").append(GameEngine.remainingLevels).toString());
            // When the entry element is in state 0, a half-transparent black box (ARGB 0x80000000)
            // covers it.
            if (Layout.hasElementState(8, 2, 0)) {
                EngineBase.setColorARGB(Integer.MIN_VALUE);
                EngineBase.fillRectAlpha(EngineBase.graphics, GameEngine.mainMenuRects[2][0], GameEngine.mainMenuRects[2][1], GameEngine.mainMenuRects[2][2], GameEngine.mainMenuRects[2][3]);
            }
        }
    }
    
    /**
     * Passes a non-empty string to the platform request. Null or empty input does nothing, and any
     * exception the request throws is swallowed, so the caller carries on.
     */
    private static void openUrl(final String s) {
        if (s != null && s.length() > 0) {
            try {
                EngineBase.requestPlatform(s);
            }
            catch (Exception ex) {}
        }
    }
    
    /**
     * Main menu with two entries, for step n: 0 shows it and builds one hit box per entry, 1
     * handles taps, keys and the reply from the confirmation dialog, and 2 draws it unless an
     * action is pending.
     */
    private void updateMainMenu(final int n) {
        if (n == 0) {
            showMenu(8, GameEngine.menuKeys, 2);
            (GameEngine.optionRects = new int[2][4])[0] = buildHitBox(23, 1, 1);
            GameEngine.optionRects[1] = buildHitBox(23, 2, 1);
            setLevel(2, -1, false);
            // Restores the entry highlighted last time from savedCursors[3].
            Layout.currentSlot = GameEngine.savedCursors[3];
        }
        if (n == 1) {
            // A tap inside an entry selects it and sets comboTriggered. That makes the key check
            // below take the confirm branch even without a key press.
            for (int i = 0; i < 2; ++i) {
                if (isInsideRect(2, GameEngine.optionRects[i])) {
                    GameEngine.comboTriggered = true;
                    Layout.currentSlot = i;
                }
            }
            // backRequested is handled before any key and is consumed once. It only acts when
            // dialog 71, shown in the new-game branch below, returned selection 1.
            if (GameEngine.backRequested) {
                GameEngine.backRequested = false;
                GameEngine.idleFrames = 1;
                if (GameEngine.dialogId == 71 && GameEngine.dialogSelection == 1) {
                    GameEngine.phase2 = 5;
                    // Chained assignment zeroes every run counter before the save bytes are
                    // written from them.
                    GameEngine.playerZ = (GameEngine.healthCounter = (GameEngine.barSlideX = (GameEngine.coinsA = 0)));
                    GameEngine.ammo = (GameEngine.elapsedC = (GameEngine.elapsedB = 0));
                    Player.score = 0;
                    GameEngine.comboCount2 = 0;
                    // Byte 36 and Player.rightBound both become 3.
                    Player.rightBound = (GameEngine.configBytes[36] = 3);
                    GameEngine.configBytes[9] = 0;
                    // the four counters are stored big-endian
                    GameEngine.configBytes[20] = (byte)(GameEngine.coinsA >> 24);
                    // If coinsA were 0x01020304, bytes 20-23 would hold 1, 2, 3 and 4. The >> on
                    // the top byte and the >>> on the others give the same bytes after the cast.
                    GameEngine.configBytes[21] = (byte)(GameEngine.coinsA >>> 16);
                    GameEngine.configBytes[22] = (byte)(GameEngine.coinsA >>> 8);
                    GameEngine.configBytes[23] = (byte)GameEngine.coinsA;
                    GameEngine.configBytes[24] = (byte)(GameEngine.elapsedB >> 24);
                    GameEngine.configBytes[25] = (byte)(GameEngine.elapsedB >>> 16);
                    GameEngine.configBytes[26] = (byte)(GameEngine.elapsedB >>> 8);
                    GameEngine.configBytes[27] = (byte)GameEngine.elapsedB;
                    GameEngine.configBytes[28] = (byte)(GameEngine.elapsedC >> 24);
                    GameEngine.configBytes[29] = (byte)(GameEngine.elapsedC >>> 16);
                    GameEngine.configBytes[30] = (byte)(GameEngine.elapsedC >>> 8);
                    GameEngine.configBytes[31] = (byte)GameEngine.elapsedC;
                    GameEngine.configBytes[32] = (byte)(GameEngine.ammo >> 24);
                    GameEngine.configBytes[33] = (byte)(GameEngine.ammo >>> 16);
                    GameEngine.configBytes[34] = (byte)(GameEngine.ammo >>> 8);
                    GameEngine.configBytes[35] = (byte)GameEngine.ammo;
                    // Only the first level (byte 52) stays unlocked. Bytes 53-59 are cleared and
                    // bytes 60-67 are set to -1.
                    for (int j = 0; j < GameEngine.iconIds.length; ++j) {
                        if (j == 0) {
                            GameEngine.configBytes[52] = 1;
                        }
                        else {
                            GameEngine.configBytes[j + 52] = 0;
                        }
                        GameEngine.configBytes[j + 60] = -1;
                    }
                    // The save runs before gameState changes, so the stored block matches the
                    // zeroed fields.
                    saveData(false);
                    GameEngine.currentLevel = 0;
                    closeStage(0);
                    GameEngine.gameState = 13;
                    GameEngine.screenMode = 1;
                    setPendingIndex(4);
                }
            }
            else {
                int n2;
                // When there is no confirm key (18, 5 or 11) and no tap, key 19 or a first-region
                // touch goes back to gameState 6 with animation 5.
                if ((n2 = EngineBase.pollKey()) != 18 && n2 != 5 && n2 != 11 && !GameEngine.comboTriggered) {
                    if (n2 == 19 || isInFirstRegion()) {
                        restartStage();
                        GameEngine.phase2 = 4;
                        GameEngine.gameState = 6;
                        GameEngine.activeMenu2.setAnimation(5, 1);
                    }
                }
                else {
                    // The tap flag is cleared here, so one tap confirms only once.
                    GameEngine.comboTriggered = false;
                    startStage22();
                    // n2 is reused to hold the key of the selected entry.
                    if ((n2 = Layout.getSelectedKey(23, 2)) == 33) {
                        GameEngine.clickable = false;
                        GameEngine.savedCursors[0] = GameEngine.earned;
                        GameEngine.continueChosen = false;
                        // With no progress (byte 9 is zero), a new game starts at once with the
                        // same reset as the dialog path. Otherwise dialog 71 asks first, and its
                        // answer comes back through backRequested.
                        if (GameEngine.configBytes[9] == 0) {
                            GameEngine.phase2 = 5;
                            GameEngine.playerZ = (GameEngine.healthCounter = (GameEngine.barSlideX = (GameEngine.coinsA = 0)));
                            GameEngine.ammo = (GameEngine.elapsedC = (GameEngine.elapsedB = 0));
                            Player.score = 0;
                            GameEngine.comboCount2 = 0;
                            Player.rightBound = (GameEngine.configBytes[36] = 3);
                            GameEngine.configBytes[9] = 0;
                            GameEngine.configBytes[20] = (byte)(GameEngine.coinsA >> 24);
                            GameEngine.configBytes[21] = (byte)(GameEngine.coinsA >>> 16);
                            GameEngine.configBytes[22] = (byte)(GameEngine.coinsA >>> 8);
                            GameEngine.configBytes[23] = (byte)GameEngine.coinsA;
                            GameEngine.configBytes[24] = (byte)(GameEngine.elapsedB >> 24);
                            GameEngine.configBytes[25] = (byte)(GameEngine.elapsedB >>> 16);
                            GameEngine.configBytes[26] = (byte)(GameEngine.elapsedB >>> 8);
                            GameEngine.configBytes[27] = (byte)GameEngine.elapsedB;
                            GameEngine.configBytes[28] = (byte)(GameEngine.elapsedC >> 24);
                            GameEngine.configBytes[29] = (byte)(GameEngine.elapsedC >>> 16);
                            GameEngine.configBytes[30] = (byte)(GameEngine.elapsedC >>> 8);
                            GameEngine.configBytes[31] = (byte)GameEngine.elapsedC;
                            GameEngine.configBytes[32] = (byte)(GameEngine.ammo >> 24);
                            GameEngine.configBytes[33] = (byte)(GameEngine.ammo >>> 16);
                            GameEngine.configBytes[34] = (byte)(GameEngine.ammo >>> 8);
                            GameEngine.configBytes[35] = (byte)GameEngine.ammo;
                            for (int k = 0; k < GameEngine.iconIds.length; ++k) {
                                if (k == 0) {
                                    GameEngine.configBytes[52] = 1;
                                }
                                else {
                                    GameEngine.configBytes[k + 52] = 0;
                                }
                                GameEngine.configBytes[k + 60] = -1;
                            }
                            saveData(false);
                            GameEngine.currentLevel = 0;
                            closeStage(0);
                            GameEngine.gameState = 13;
                            GameEngine.screenMode = 1;
                            setPendingIndex(4);
                        }
                        else {
                            GameEngine.phase2 = 5;
                            showMessage(71, 0, true);
                        }
                    }
                    else if (n2 == 45) {
                        // Continue resets the level-select cursor to 0 before gameState 7 opens
                        // it.
                        GameEngine.continueChosen = true;
                        GameEngine.savedCursors[6] = 0;
                        GameEngine.phase2 = 4;
                        GameEngine.gameState = 7;
                        GameEngine.activeMenu2.setAnimation(2, 1);
                    }
                }
            }
            updateGameMenu(true);
        }
        if (n == 2) {
            Layout.draw(18);
            // While actionPending is set, only layout 18 is drawn and the menu layout is hidden.
            if (!GameEngine.actionPending) {
                Layout.draw(23);
            }
        }
    }
    
    /**
     * Scrolling text screen for step n: 0 builds the text and its wrap, 1 moves it by keys, drag
     * and time, and 2 draws it clipped to a band. With retryFlag set, the screen also waits for a
     * confirm that saves and moves on to pending index 27.
     */
    private static void updateTitle(final int n) {
        if (n == 0) {
            GameEngine.currentText = EngineBase.getText(122);
            final String[] array = new String[2];
            array[0] = EngineBase.midlet.getAppProperty("MIDlet-Version");
            array[1] = EngineBase.getText(28);
            // formatText fills two values into text 122: the MIDlet-Version application property
            // and text 28.
            GameEngine.currentText = formatText(GameEngine.currentText, array);
            if (GameEngine.retryFlag) {
                setLevel(-1, 6, false);
            }
            else {
                setLevel(2, -1, false);
            }
            GameEngine.sprites[1].prepareText(GameEngine.currentText);
            GameEngine.lineHeight = GameEngine.sprites[1].getLineGap() + GameEngine.sprites[1].getHeight();
            GameEngine.scrollLimit = 9999;
            // Text is wrapped to the screen width minus 100. maxScroll is the line pitch times the
            // line count in element 0, so a 20-pixel pitch with 30 lines gives 600.
            GameEngine.maxScroll = GameEngine.lineHeight * (GameEngine.spriteRow = GameEngine.sprites[1].wrapText(GameEngine.currentText2 = GameEngine.currentText, EngineBase.screenWidth() - 100, 999999))[0];
            GameEngine.scrollSpeed = GameEngine.spriteRow[0];
            // The text starts at y 300, the bottom edge of the 55..300 band drawn in step 2.
            GameEngine.loadProgress = EngineBase.toFixed(300);
            // fade-out and fade-in alpha gradients, 40 rows high
            final int[] array2 = new int[40 * EngineBase.screenWidth()];
            final int[] array3 = new int[40 * EngineBase.screenWidth()];
            int n2 = 0;
            for (int i = 0; i < 40; ++i) {
                // Row i has alpha 255 - i*255/40 in the first gradient and i*255/40 in the second,
                // both black. Row 0 gives 0xFF000000 and 0x00000000, and row 20 gives alphas 128
                // and 127.
                final int n3 = 255 - i * 255 / 40 << 24;
                final int n4 = i * 255 / 40 << 24;
                for (int j = 0; j < EngineBase.screenWidth(); ++j) {
                    array2[n2 + j] = n3;
                    array3[n2 + j] = n4;
                }
                n2 += EngineBase.screenWidth();
            }
            Image.createRGBImage(array2, EngineBase.screenWidth(), 40, true);
            Image.createRGBImage(array3, EngineBase.screenWidth(), 40, true);
        }
        if (n == 1) {
            final int c = EngineBase.currentKey();
            // Base speed is cellSize. Keys are checked in order: holding 11 or 5 stops the text,
            // 14 or 2 speeds it up four times, and 8 or 1 reverses it.
            int n5 = GameConstants.cellSize;
            if (GameEngine.retryFlag) {
                // In retry mode only key 18 or a second-region touch moves on. It sets
                // chapterStart to 1, saves, queues index 27, clears both flags and returns before
                // any scrolling.
                if (c == 18 || isInSecondRegion()) {
                    GameEngine.chapterStart = 1;
                    saveData(false);
                    setPendingIndex(27);
                    GameEngine.exitRequested2 = false;
                    GameEngine.retryFlag = false;
                    return;
                }
            }
            else if (!Animation.isPlaying(0)) {
                // Outside retry mode, stage 19 is switched in whenever animation 0 is not playing.
                switchStage(0, 19, false);
            }
            // Key 19 or a first-region touch leaves to index 8. shotFired records whether a stop
            // key was held at that moment.
            if (c == 19 || (isInFirstRegion() && !GameEngine.retryFlag)) {
                restartStage();
                if (EngineBase.isKeyDown(11) || EngineBase.isKeyDown(5)) {
                    GameEngine.shotFired = true;
                }
                setPendingIndex(8);
            }
            else if (EngineBase.isKeyDown(11) || EngineBase.isKeyDown(5)) {
                n5 = 0;
            }
            else if (EngineBase.isKeyDown(14) || EngineBase.isKeyDown(2)) {
                n5 <<= 2;
            }
            else if (EngineBase.isKeyDown(8) || EngineBase.isKeyDown(1)) {
                n5 = -n5;
            }
            if (EngineBase.isDragging()) {
                // Dragging moves the text with the pointer by adding the change in pointer y since
                // the last event, in fixed point.
                GameEngine.loadProgress += EngineBase.toFixed(EngineBase.pointerY) - EngineBase.toFixed(EngineBase.lastPointerY);
            }
            // The time step is speed times frameTime, divided by 1024. With speed 64 and a 32 ms
            // frame, the offset drops by 2 fixed-point units.
            GameEngine.loadProgress -= (n5 * EngineBase.frameTime >> 10);
            // wrap back to the start once the text has scrolled past the top
            if (GameEngine.loadProgress < -EngineBase.toFixed(GameEngine.maxScroll - 55)) {
                // With maxScroll 600, the reset fires once the offset falls below -545, when the
                // text's bottom edge has passed above the band top at 55.
                GameEngine.loadProgress = EngineBase.toFixed(300);
            }
            else if (GameEngine.loadProgress > EngineBase.toFixed(300)) {
                GameEngine.loadProgress = EngineBase.toFixed(300);
            }
        }
        if (n == 2) {
            // The screen is cleared to black. The text is then clipped to rows 55..300 (top 55,
            // height 245), and the clip is reset before the heading is drawn.
            EngineBase.setColor(0);
            EngineBase.fillRect(0, 0, EngineBase.screenWidth(), EngineBase.screenHeight());
            EngineBase.setClip(0, 55, EngineBase.screenWidth(), 245);
            // The text is centred on half the screen width, at the fixed-point offset converted
            // back to pixels.
            GameEngine.sprites[1].drawWrappedText(EngineBase.graphics, GameEngine.currentText2, GameEngine.spriteRow, EngineBase.screenWidth() >> 1, EngineBase.fromFixed(GameEngine.loadProgress), 0, GameEngine.scrollLimit, 17);
            EngineBase.setClip(0, 0, EngineBase.screenWidth(), EngineBase.screenHeight());
            GameEngine.sprites[2].drawString(EngineBase.graphics, EngineBase.getText(41), EngineBase.screenWidth() >> 1, 4, 17);
        }
    }
    
    /**
     * Moves the results screen to a phase and action. Phases 0-3 start the row marker (action 1)
     * or the score ball (action 2) at y 76 + 29 × phase, so phase 2 sits at 134. Phases 4-6 set up
     * the grade glow at (228, 109), and phase 6 also makes a setLevel call. Phase and action are
     * stored last.
     */
    private static void setStage(final int phase, final int stageAction) {
        int n = 0;
        switch (phase) {
            case 0:
            case 1:
            case 2:
            case 3: {
                // In phases 0-3 the ball plays animation 7 + comboTier.
                n = GameEngine.comboTier;
                break;
            }
            case 4: {
                GameEngine.glowSprite2.setAnimation(1 + GameEngine.gradeTier, 1);
                GameEngine.glowSprite2.setPosition(228, 109);
                break;
            }
            case 5: {
                // Phase 5 loops the glow (-1) instead of playing it once, and it restarts the
                // banner slide at 160.
                GameEngine.glowSprite2.setAnimation(1 + GameEngine.gradeTier, -1);
                GameEngine.glowSprite2.setPosition(228, 109);
                GameEngine.slideY = 160;
                break;
            }
            case 6: {
                // Calls setLevel(2, 6, true) unless continue was chosen or exitRequested2 is set.
                // In that case the first argument is -1.
                if (!GameEngine.continueChosen && !GameEngine.exitRequested2) {
                    setLevel(2, 6, true);
                }
                else {
                    setLevel(-1, 6, true);
                }
                GameEngine.glowSprite2.setAnimation(4 + GameEngine.gradeTier, -1);
                GameEngine.glowSprite2.setPosition(228, 109);
                break;
            }
        }
        if (phase <= 3) {
            if (stageAction == 1) {
                GameEngine.activeMenu.setAnimation(13, 1);
                GameEngine.activeMenu.setPosition(380, 76 + phase * 29);
            }
            else if (stageAction == 2) {
                GameEngine.activeMenu.setAnimation(14, -1);
                GameEngine.ballSprite.setAnimation(n + 7, 1);
                GameEngine.ballSprite.setPosition(380, 76 + phase * 29);
            }
        }
        GameEngine.phase = phase;
        GameEngine.stageAction = stageAction;
    }
    
    /**
     * Draws one frame of the results screen and advances its state machine. Each frame it draws
     * the heading and labels, then the animation for the current phase, the clock, and every value
     * revealed so far. Special levels have one row fewer, so their values and items sit one row
     * higher.
     */
    private static void paintStatusScreen() {
        GameEngine.sprites[14].drawFrame(EngineBase.graphics, GameEngine.levelColors[GameEngine.selectedLevel], 120, 58, 0);
        GameEngine.sprites[21].drawPart(EngineBase.graphics, 11, 0, 200, 38, 0);
        GameEngine.sprites[2].drawString(EngineBase.graphics, EngineBase.getText(130 + GameEngine.selectedLevel), 200, 39, 3);
        GameEngine.sprites[1].setPalette(0);
        GameEngine.sprites[1].drawString(EngineBase.graphics, EngineBase.getText(431), 13, 76, 6);
        GameEngine.sprites[1].drawString(EngineBase.graphics, EngineBase.getText(432), 13, 105, 6);
        // Special levels show labels 431, 432 and 434. Other levels add 433, which pushes 434 down
        // to y 163.
        if (Player.isSpecialLevel(GameEngine.selectedLevel)) {
            GameEngine.sprites[1].drawString(EngineBase.graphics, EngineBase.getText(434), 13, 134, 6);
        }
        else {
            GameEngine.sprites[1].drawString(EngineBase.graphics, EngineBase.getText(433), 13, 134, 6);
            GameEngine.sprites[1].drawString(EngineBase.graphics, EngineBase.getText(434), 13, 163, 6);
        }
        // Action 1 plays the row marker and then switches to action 2. Action 2 keeps the marker
        // drawn while the ball plays, and when the ball ends the next phase starts at action 0.
        if (GameEngine.phase <= 3) {
            if (GameEngine.stageAction == 1) {
                GameEngine.activeMenu.draw();
                GameEngine.activeMenu.update(EngineBase.frameTime);
                if (GameEngine.activeMenu.isFinished()) {
                    setStage(GameEngine.phase, 2);
                }
            }
            else if (GameEngine.stageAction == 2) {
                GameEngine.activeMenu.draw();
                GameEngine.ballSprite.draw();
                GameEngine.ballSprite.update(EngineBase.frameTime);
                if (GameEngine.ballSprite.isFinished()) {
                    // On special levels at phase 1, the first call moves to phase 3 and the second
                    // reads that new phase, so the screen goes 1 → 3 → 4.
                    if (Player.isSpecialLevel(GameEngine.selectedLevel) && GameEngine.phase == 1) {
                        setStage(GameEngine.phase + 2, 0);
                    }
                    setStage(GameEngine.phase + 1, 0);
                }
            }
        }
        // The clock is in milliseconds and is shown as m:ss. For example, 125000 gives 2 minutes
        // and 5 seconds, padded to "2:05".
        final int animationClock = Player.animationClock;
        final int n = animationClock / 1000 % 60;
        final int n2 = animationClock / 1000 / 60;
        final String string = new StringBuffer().append(n2).append(":").toString();
        String s;
        if (n < 10) {
            s = new StringBuffer().append(string).append("0").append(n).toString();
        }
        else {
            s = new StringBuffer().append(string).append(n).toString();
        }
        GameEngine.sprites[1].setPalette(0);
        GameEngine.sprites[1].drawString(EngineBase.graphics, s, 355, 76, 10);
        // Each phase redraws all values revealed so far. In phases 0-3, action 0 starts the row
        // marker and switches in stage 45 once, because the action becomes 1.
        switch (GameEngine.phase) {
            case 0: {
                if (GameEngine.stageAction == 0) {
                    setStage(GameEngine.phase, 1);
                    switchStage(0, 45, false);
                    break;
                }
                break;
            }
            case 1: {
                // Value column at x 355: cameraY on row 105, cameraX on 134, and countC on 163, or
                // 134 on special levels. drawMenuItems shows each row's scoreLine at x 380.
                GameEngine.sprites[1].drawString(EngineBase.graphics, new StringBuffer().append("").append(GameEngine.cameraY).toString(), 355, 105, 10);
                drawMenuItems(GameEngine.scoreLine1, 380, 76);
                if (GameEngine.stageAction == 0) {
                    setStage(GameEngine.phase, 1);
                    switchStage(0, 45, false);
                    break;
                }
                break;
            }
            case 2: {
                GameEngine.sprites[1].drawString(EngineBase.graphics, new StringBuffer().append("").append(GameEngine.cameraY).toString(), 355, 105, 10);
                GameEngine.sprites[1].drawString(EngineBase.graphics, new StringBuffer().append("").append(GameEngine.cameraX).toString(), 355, 134, 10);
                drawMenuItems(GameEngine.scoreLine1, 380, 76);
                drawMenuItems(GameEngine.scoreLine2, 380, 105);
                if (GameEngine.stageAction == 0) {
                    setStage(GameEngine.phase, 1);
                    switchStage(0, 45, false);
                    break;
                }
                break;
            }
            case 3: {
                GameEngine.sprites[1].drawString(EngineBase.graphics, new StringBuffer().append("").append(GameEngine.cameraY).toString(), 355, 105, 10);
                if (Player.isSpecialLevel(GameEngine.selectedLevel)) {
                    GameEngine.sprites[1].drawString(EngineBase.graphics, new StringBuffer().append("").append(GameEngine.countC).toString(), 355, 134, 10);
                    drawMenuItems(GameEngine.scoreLine1, 380, 76);
                    drawMenuItems(GameEngine.scoreLine2, 380, 105);
                }
                else {
                    GameEngine.sprites[1].drawString(EngineBase.graphics, new StringBuffer().append("").append(GameEngine.cameraX).toString(), 355, 134, 10);
                    GameEngine.sprites[1].drawString(EngineBase.graphics, new StringBuffer().append("").append(GameEngine.countC).toString(), 355, 163, 10);
                    drawMenuItems(GameEngine.scoreLine1, 380, 76);
                    drawMenuItems(GameEngine.scoreLine2, 380, 105);
                    drawMenuItems(GameEngine.scoreLine3, 380, 134);
                }
                if (GameEngine.stageAction == 0) {
                    setStage(GameEngine.phase, 1);
                    switchStage(0, 45, false);
                    break;
                }
                break;
            }
            case 4: {
                GameEngine.sprites[1].drawString(EngineBase.graphics, new StringBuffer().append("").append(GameEngine.cameraY).toString(), 355, 105, 10);
                if (Player.isSpecialLevel(GameEngine.selectedLevel)) {
                    GameEngine.sprites[1].drawString(EngineBase.graphics, new StringBuffer().append("").append(GameEngine.countC).toString(), 355, 134, 10);
                    drawMenuItems(GameEngine.scoreLine1, 380, 76);
                    drawMenuItems(GameEngine.scoreLine2, 380, 105);
                    // From phase 4 on, the comboTier items fill the last row.
                    drawMenuItems(GameEngine.comboTier, 380, 134);
                }
                else {
                    GameEngine.sprites[1].drawString(EngineBase.graphics, new StringBuffer().append("").append(GameEngine.cameraX).toString(), 355, 134, 10);
                    GameEngine.sprites[1].drawString(EngineBase.graphics, new StringBuffer().append("").append(GameEngine.countC).toString(), 355, 163, 10);
                    drawMenuItems(GameEngine.scoreLine1, 380, 76);
                    drawMenuItems(GameEngine.scoreLine2, 380, 105);
                    drawMenuItems(GameEngine.scoreLine3, 380, 134);
                    drawMenuItems(GameEngine.comboTier, 380, 163);
                }
                GameEngine.glowSprite2.draw();
                GameEngine.glowSprite2.update(EngineBase.frameTime);
                // When the once-played glow ends, phase 5 starts.
                if (GameEngine.glowSprite2.isFinished()) {
                    setStage(5, 0);
                    break;
                }
                break;
            }
            case 5: {
                GameEngine.sprites[1].setPalette(3);
                // Banner text 300 is drawn at the current slideY before it drops. Frames use 160,
                // 140 and 120, and on the third the value reaches 100 and phase 6 begins.
                GameEngine.sprites[1].drawStringAnimated(EngineBase.graphics, EngineBase.getText(300), 200, 12, 3, GameEngine.slideY);
                GameEngine.sprites[1].setPalette(0);
                GameEngine.sprites[1].drawString(EngineBase.graphics, new StringBuffer().append("").append(GameEngine.cameraY).toString(), 355, 105, 10);
                if (Player.isSpecialLevel(GameEngine.selectedLevel)) {
                    GameEngine.sprites[1].drawString(EngineBase.graphics, new StringBuffer().append("").append(GameEngine.countC).toString(), 355, 134, 10);
                    drawMenuItems(GameEngine.scoreLine1, 380, 76);
                    drawMenuItems(GameEngine.scoreLine2, 380, 105);
                    drawMenuItems(GameEngine.comboTier, 380, 134);
                }
                else {
                    GameEngine.sprites[1].drawString(EngineBase.graphics, new StringBuffer().append("").append(GameEngine.cameraX).toString(), 355, 134, 10);
                    GameEngine.sprites[1].drawString(EngineBase.graphics, new StringBuffer().append("").append(GameEngine.countC).toString(), 355, 163, 10);
                    drawMenuItems(GameEngine.scoreLine1, 380, 76);
                    drawMenuItems(GameEngine.scoreLine2, 380, 105);
                    drawMenuItems(GameEngine.scoreLine3, 380, 134);
                    drawMenuItems(GameEngine.comboTier, 380, 163);
                }
                GameEngine.glowSprite2.draw();
                if ((GameEngine.slideY -= 20) <= 100) {
                    GameEngine.slideY = 100;
                    setStage(6, 0);
                    break;
                }
                break;
            }
            // Phase 6 is the resting state: the banner is static and nothing here calls setStage
            // again.
            case 6: {
                GameEngine.sprites[1].setPalette(3);
                GameEngine.sprites[1].drawString(EngineBase.graphics, EngineBase.getText(300), 200, 12, 3);
                GameEngine.sprites[1].setPalette(0);
                GameEngine.sprites[1].drawString(EngineBase.graphics, new StringBuffer().append("").append(GameEngine.cameraY).toString(), 355, 105, 10);
                if (Player.isSpecialLevel(GameEngine.selectedLevel)) {
                    GameEngine.sprites[1].drawString(EngineBase.graphics, new StringBuffer().append("").append(GameEngine.countC).toString(), 355, 134, 10);
                    drawMenuItems(GameEngine.scoreLine1, 380, 76);
                    drawMenuItems(GameEngine.scoreLine2, 380, 105);
                    drawMenuItems(GameEngine.comboTier, 380, 134);
                }
                else {
                    GameEngine.sprites[1].drawString(EngineBase.graphics, new StringBuffer().append("").append(GameEngine.cameraX).toString(), 355, 134, 10);
                    GameEngine.sprites[1].drawString(EngineBase.graphics, new StringBuffer().append("").append(GameEngine.countC).toString(), 355, 163, 10);
                    drawMenuItems(GameEngine.scoreLine1, 380, 76);
                    drawMenuItems(GameEngine.scoreLine2, 380, 105);
                    drawMenuItems(GameEngine.scoreLine3, 380, 134);
                    drawMenuItems(GameEngine.comboTier, 380, 163);
                }
                GameEngine.glowSprite2.draw();
                break;
            }
        }
    }
}
