/*
 * Drives the game's screens as a state machine: handleState switches on screenState and, for the
 * event code it is given, enters, updates, paints or leaves the current screen. Screens share
 * static fields. Menus preset savedCursors and menuIndex before moving on, dialogs report back
 * through backRequested, dialogId and dialogSelection, and the loading screen reads screenMode and
 * gameState. A screen asks for another through setPendingIndex, or by setting gameState with
 * phase2 4 and starting an animation on activeMenu2; this method never assigns screenState itself.
 * Settings are kept in configBytes and written through setSaveByte and saveData.
 */
import javax.microedition.lcdui.Image;

public final class GameEngine extends GameCanvas implements LayoutConstants, ScreenSize, Updatable {
    /**
     * Only read here: a value of 4 makes the play screen start with tutorialStep 1.
     */
    private static int entryMode;
    public static int screenState;          // index into the big switch statement
    /**
     * Read by the play screen: when it is 4, the HUD shows only item 3 of screen 16 and hides
     * items 0, 1, 2 and 4.
     */
    public static int previousState;
    /**
     * While true, the play screen ignores the pause trigger and the pause screen does not paint
     * its layers.
     */
    private static boolean popupOpen;
    private static boolean secondaryFlag;
    /**
     * Only read here, by screen 2: below 6500 it shows the splash sprite, from 6500 it shows text
     * 27, and past 11000 it may move on to loading.
     */
    private static int tickCount;
    /**
     * Row of Profiles.table used by screen 2; when column 3 of that row is 1, entry 7 of pack /3
     * becomes sprites[1] instead of entry 3.
     */
    private static int profileIndex;
    /**
     * Copy of screenMode taken when the loading screen is entered; it picks what is freed, the
     * step count and whether the loading view is cleared first.
     */
    private static int loadPhase;
    /**
     * Steps done so far on the loading screen; reset to 0 on entry and shown as a percentage of
     * loadStepCount.
     */
    private static int loadProgress;
    /**
     * Total steps of the current load: 64 for phase 0, 61 for phase 1, 4 for phase 2. It is the
     * divisor of the shown percentage, so it must be nonzero whenever the loading view paints.
     */
    private static int loadStepCount;
    /**
     * Mode handed to the loading screen: screen 2 sets 0, results set 1 to reload the level, going
     * back to screen 6 uses 2, and level starts use 3. Modes 1 and 3, and load phase 1, paint the
     * level card; play and leaving the loading screen set it to 4.
     */
    public static int screenMode;
    public static int gameState;            // which state to go to next
    /**
     * Set on entering the loading screen; together with levelReady it lets text 48 blink on the
     * level card.
     */
    private static boolean promptEnabled;
    /**
     * It also gates applyPendingLevel in the loading update and switches the card line from the
     * percentage to the prompt.
     */
    private static boolean levelReady;      // true when level is fully loaded
    /**
     * Set on entering the loading screen; the loading paint step draws nothing until it is true.
     */
    private static boolean active;
    private static boolean fullRedraw;      // clear the screen before drawing the loading view
    private static String loadStatusText = "";
    /**
     * Starts at -1; the pause screen sets layoutFiveActive only when this equals 5.
     */
    private static int layoutMode = -1;
    /**
     * Cursors kept between screens: slot 3 holds the preset choice of the toggle menus (0 when the
     * setting is on, 1 when off), slot 2 receives earned when screen 8 is left, slot 4 is reset to
     * 0 around the pause, slot 0 is cleared by the intro screen.
     */
    private static int[] savedCursors = new int[9];
    private static int[] scratchValues = new int[30];
    /**
     * Copied into savedCursors[2] when screen 8 is left; screen 11 resets it to 0.
     */
    private static int earned;
    /**
     * Reset to 0 together with earned when screen 11 is entered.
     */
    private static int scrollOffset;
    private static int phase2;
    /**
     * Shared selector: values 1 to 5 name the setting the toggle screens change, and 33 marks that
     * screen 2 has already wrapped its text.
     */
    private static int menuIndex;
    /**
     * Here only entries 8, 9 and 10 (values 2, 9 and 10) are read, to pick the subtitle of the
     * level card.
     */
    public static final int[] directionOrder = {0, 8, 6, 4, 1, 3, 5, 7, 2, 9, 10};
    /**
     * Item ids handed to the pause menu; the pause select branch compares the chosen item with
     * these same ids, so both must change together.
     */
    private static int[] pauseMenuItems = {428, 78, 79, 38, 31, 43};
    /**
     * Entries of the toggle menus; screen 9 shows 7 of them and screen 12 shows 3.
     */
    private static int[] optionItems;
    /**
     * Item list of the options menus: screen 8 shows it all, screen 11 passes a count of 3.
     */
    private static int[] levelCounts;
    /**
     * Entry 0 names the archive file screen 2 tries to load; a failure to load it is ignored.
     */
    private static int[] archiveIds;
    /**
     * While true, the title screen stops blinking its prompts; screen 8 sets it after the save
     * reset.
     */
    private static boolean actionPending;
    /**
     * Raised when a dialog has been answered; the owning screen consumes it on its next update and
     * then reads dialogId and dialogSelection.
     */
    private static boolean backRequested;
    /**
     * Set to 0 when the save-reset message is shown.
     */
    private static int dialogActive2;
    /**
     * Id of the dialog last asked for: 13 on the title, 69 in the options menu, 80, 81 and 25 in
     * the pause menu; set to -1 once the reset message is shown.
     */
    private static int dialogId;
    /**
     * Message shown after the save reset; it is wrapped into currentText for sprites[2].
     */
    private static String statusText;
    /**
     * Answer of the last dialog; the screens act on a dialog only when this is 1.
     */
    private static int dialogSelection;
    /**
     * Settings changed by menuIndex 4 and 5 on the toggle screens and stored in save bytes 50 and
     * 51.
     */
    private static boolean optionEnabled;
    private static boolean secondOptionEnabled;
    private static boolean auxFlag;
    /**
     * When it equals 22, the loading and pause screens skip stopSound(0) before switching to stage
     * 22.
     */
    private static int lastSoundId;
    private static byte[] rawBuffer;
    private static int[] firstTable;
    private static int[] secondTable;
    private static int[] thirdTable;
    private static int[] fourthTable;
    private static int[] fifthTable;
    private static int[] sixthTable;
    /**
     * With controlMode 2, or controlMode 1 with controlSubMode 2, makes play start with
     * setLevel(-2, 5, false).
     */
    private static boolean extraLayoutEnabled;
    static boolean regionFlag;
    /**
     * True only when the URL-SUPPORT application property is non-null, non-empty and not "0"; it
     * decides whether the pause menu keeps its link item.
     */
    private static boolean urlSupported;
    /**
     * Value of the URL-SUPPORT property, passed to openUrl by item 428.
     */
    private static String serverUrl;
    /**
     * Set to playerActor each time play starts.
     */
    static Actor currentActor;
    private static boolean menuDirty;
    /**
     * Reset to 0 each time play starts.
     */
    private static int stageTicks;
    private static boolean menuOpened;
    private static boolean menuClosed;
    private static int[][] regionTable;
    private static boolean optionsShown;
    private static boolean pauseShown;
    private static boolean tutorialShown;
    /**
     * When true, the play paint calls drawOverlay after drawFrame and before the HUD.
     */
    private static boolean overlayEnabled;
    /**
     * When true, every play paint sets Actor.renderMode to 3.
     */
    public static boolean forceActorMode;
    /**
     * Copy of TextInput.hasChoice() taken on entering the title screen.
     */
    private static boolean hasMusicChoice;
    /**
     * Taken from layoutMode on entering the pause; re-entering play then calls setLevel(-2, 5,
     * false). The leave dialog of the pause clears it.
     */
    private static boolean layoutFiveActive;
    /**
     * Step of the results animation; until it reaches 6, key 18 only jumps to step 6 and nothing
     * else is handled.
     */
    private static int resultStep;
    /**
     * The three medal sprites are built from sprites[14] at the screen centre when results open,
     * and dropped when results close.
     */
    private static Sprite firstMedalSprite;
    private static Sprite secondMedalSprite;
    private static Sprite thirdMedalSprite;
    /**
     * Level being graded: its slot picks the time and second-stat bands, and the slot of its base
     * level indexes the best grade kept in configBytes.
     */
    private static int resultLevel;
    /**
     * Grades 0 to 2, 0 best, one per stat, feeding overallGrade.
     */
    private static int timeGrade;
    private static int secondStatGrade;
    private static int firstStatGrade;
    private static int thirdStatGrade;
    private static int overallGrade;
    /**
     * Raw stats graded on the results screen: higher firstStat and secondStat earn better grades,
     * while a higher thirdStat earns a worse one.
     */
    public static int firstStat;
    public static int secondStat;
    public static int thirdStat;
    /**
     * Pairs of text ids, title then body, one pair per help page; half its length is the page
     * count.
     */
    private static int[] helpPages;
    /**
     * When set, screen 26 resets the text entry and goes back to screen 6 at once instead of
     * waiting for input.
     */
    private static boolean entryPending;
    /**
     * Touch boxes of items 0 and 1 of screen 15, built on entering the title screen.
     */
    private static int[][] iconData;
    /**
     * Works as a select press in the menus; every branch that acts on it clears it.
     */
    private static boolean comboTriggered;
    /**
     * Five touch boxes of play items of screen 16: 0 is the joystick, enlarged to twice its size,
     * 3 opens the pause, and 1, 2 and 4 only swap images while touched.
     */
    public static int[][] hudRegions;
    /**
     * Position of item 0 of screen 16, used as the joystick centre for computeFacing and for
     * drawing the direction frame.
     */
    private static int joystickX;
    private static int joystickY;
    /**
     * Result of computeFacing while the joystick box is touched, otherwise -1.
     */
    public static int pointerDirection;
    private static int[][] buttonRegions;
    /**
     * Touch boxes of the previous and next arrows of the help screen.
     */
    private static int[][] helpArrows;
    /**
     * Seven touch boxes for items 1 to 7 of screen 7; entry 4 stays all zero when links are off.
     */
    private static int[][] pauseRegions;
    /**
     * Two touch boxes of screen 21: the first starts loading in mode 3, the second loads back to
     * screen 6.
     */
    private static int[][] introButtons;
    /**
     * Current help page, kept between 0 and pageCount - 1 by wrap-around.
     */
    private static int helpPage;
    /**
     * Set once play has reacted to GameCanvas.paused, so a pause that stays on opens the pause
     * screen only once; reset whenever play is entered.
     */
    private static boolean exitRequested;
    /**
     * With returnToMenu, chooses where results go on select: returnToMenu to screen 6,
     * continueToNext to screen 14, neither to a reload of the level.
     */
    private static boolean continueToNext;
    /**
     * Cleared when screen 8 opens screen 14, and set when results go to screen 14 while
     * TextInput.hasPending() is true.
     */
    private static boolean retryFlag;
    /**
     * Tells the help screen where to return: true to screen 6, false to the pause screen 10.
     */
    private static boolean hintShown;
    public static boolean inPauseMenu;
    private static boolean returnToMenu;
    private static boolean pendingResume;
    public static boolean featureEnabled;
    public static boolean altControls;
    /**
     * Reset together with hudFrame and hudTick on entering play.
     */
    private static int menuTimer;
    public static int[] introValues;
    private static Image[] images;
    /**
     * Shared model slots, 24 of them: 0 backs the splash sprite, 13 the title frame, 21 the
     * loading icon and joystick frames, 1 and 2 draw text, 14 the medals. Screen 2 loads them;
     * screens 2 and 4 release some.
     */
    public static Model[] sprites;
    private static byte[] stateBytes;
    /**
     * Animation object of the menus; screens start animation 1, 2, 4, 5 or 10 on it when they hand
     * over to another screen.
     */
    private static Sprite activeMenu2;
    /**
     * Sprite on sprites[0] shown by screen 2 and released when that screen is left.
     */
    private static Sprite backSprite;
    /**
     * Sprite on sprites[21], drawn and advanced next to the bare loading percentage.
     */
    private static Sprite cameraPainter;
    public static boolean touchActive;
    public static boolean resultsSaved;
    /**
     * Reset with listCursor before results go on to screen 14.
     */
    public static int listOffset;
    private static boolean resultsShown;
    /**
     * Text being drawn by the current screen; screen 2 prepares it once and then reuses it with
     * spriteRow.
     */
    public static String currentText;
    public static int lineHeight;
    /**
     * Set to 1 whenever a menu screen is entered or redrawn after a dialog.
     */
    private static int repaintFrames;
    private static int hudTick;
    private static int hudFrame;
    private static int listCursor;
    /**
     * Stage id per level; -1 means play starts without switching stage.
     */
    private static int[] levelMusic;
    /**
     * Stage id of the current level, taken from levelMusic when play starts.
     */
    private static int musicId;
    static int difficulty;
    /**
     * Set when a menu screen is entered; several paint steps draw only when it or
     * GameCanvas.paused is true. The first splash paint clears it.
     */
    private static boolean initialized;
    /**
     * Control scheme: loading skips the stage switch when it is 7, HUD touch handling runs for 0,
     * 1, 2 and 7, and the joystick frame is drawn only for 0.
     */
    public static int controlMode;
    public static int controlSubMode;
    /**
     * Index into levelMusic and base of the level card text ids.
     */
    public static int currentLevel;
    /**
     * Becomes currentActor when play starts.
     */
    public static Actor playerActor;
    public static int bonusCount;
    /**
     * Save data: byte 9 and byte 60 tell screen 8 whether there is progress, bytes from 60 on hold
     * the best grade per level slot with -1 for none, and byte 36 is set to 3 by the intro.
     */
    private static byte[] configBytes;
    /**
     * Line breaks of currentText from wrapLines, reused by both later paint phases of screen 2.
     */
    public static short[] spriteRow;
    /**
     * Cleared to 0 by the save reset.
     */
    static short previousPage;
    /**
     * Set to -1 on entering the pause and to 1 on entering play when entryMode is 4.
     */
    private static int tutorialStep;
    /**
     * Reset to 0 on entering the pause.
     */
    private static int tutorialTimer;

    /**
     * Runs the current screen state: event 0 enters it, 1 updates it, 2 paints it and 3 leaves it;
     * other event codes are specific to single screens.
     */
    private void handleState(int event) {
        // Any exception thrown by a screen, such as a zero divisor in the loading view or an
        // interrupted sleep, is printed and swallowed here, so the rest of that step is skipped
        // and the call still returns normally.
        try {
            switch (screenState) {
                // Startup: event 0 resets and loads save data, loads archive /1, allocates the
                // image and model arrays and reads the optional link property.
                case 1:
                    {
                        if (event == 0) {
                            resetSaveData();
                            loadSaveData();
                            GameCanvas.loadArchive("/1", 1, 0);
                            GameCanvas.setEncoding("UTF-8");
                            images = new Image[1];
                            sprites = new Model[24];
                            setSuspended(false);
                            exitRequested = false;
                            String appProperty;
                            // The value "0" counts as disabled, as does an empty or absent
                            // property; getAppProperty reads an attribute of the MIDlet descriptor
                            // or manifest.
                            if ((appProperty = GameCanvas.midlet.getAppProperty("URL-SUPPORT")) != null && appProperty.length() != 0
                                    && !appProperty.equals("0")) {
                                urlSupported = true;
                                serverUrl = appProperty;
                            } else {
                                urlSupported = false;
                            }
                        }
                        if (event == 1) {
                            // The first update already asks for screen 2, so the startup work of
                            // event 0 runs only once.
                            setPendingIndex(2);
                        }
                        return;
                    }
                // Splash and resource loading: event 0 loads the models later screens use, then
                // update and paint are driven by tickCount.
                case 2:
                    {
                        if (event == 0) {
                            // The archive named by archiveIds[0] is optional; any failure to load
                            // it is swallowed so the rest of the loading goes on.
                            try {
                                GameCanvas.loadArchiveFile(new StringBuffer().append("/").append(GameCanvas.archiveName(archiveIds[0])).toString(), 0);
                            } catch (Exception e) {}
                            // Each pack is opened, its table read, its models loaded by index,
                            // then closed; the loadSprite calls read from the pack opened last, so
                            // this order must stay.
                            GameCanvas.openPack("/5");
                            readPackTable("/5");
                            sprites[0] = loadSprite(0, 1, true, true);
                            sprites[13] = loadSprite(1, 1, true, true);
                            sprites[15] = loadSprite(2, 1, true, true);
                            sprites[21] = loadSprite(3, 1, true, true);
                            GameCanvas.closePack();
                            cameraPainter = new Sprite(sprites[21], 0, 0);
                            GameCanvas.openPack("/3");
                            readPackTable("/3");
                            sprites[2] = loadSprite(2, 7, false, true);
                            // Column 3 of the profile row picks which entry of pack /3 becomes the
                            // text model in sprites[1].
                            if (Profiles.table[profileIndex][3] == 1) {
                                sprites[1] = loadSprite(3, 7, false, true);
                            } else {
                                sprites[1] = loadSprite(3, 3, false, true);
                            }
                            // Palettes are taken from resources 1 and 0; then tracking 7 is set on
                            // sprites[2] and leading 3 and 4 on sprites[1] and sprites[2].
                            sprites[1].setPalette((short[]) GameCanvas.getResource(1));
                            sprites[2].setPalette((short[]) GameCanvas.getResource(0));
                            sprites[2].setTracking(7);
                            sprites[1].setLeading(3);
                            sprites[2].setLeading(4);
                            GameCanvas.closePack();
                            initialized = true;
                            introValues = new int[4];
                            GameCanvas.loadArchive("/1", 1, 0);
                            (backSprite = new Sprite(sprites[0], 0, 0)).setAnimation(0, 1);
                            // Shift binds looser than minus, so y is (screenHeight - frameHeight)
                            // >> 1: on a 360-pixel-high screen with a 100-pixel frame the sprite
                            // sits at y 130, centred, with x at half the width.
                            backSprite.setPosition(GameCanvas.screenWidth() >> 1, GameCanvas.screenHeight() - sprites[0].frameHeight(0) >> 1);
                            GameCanvas.finishLoading();
                        }
                        if (event == 1) {
                            backSprite.update(GameCanvas.frameDelta);
                            // Past 11000 ticks, and only if applyPendingLevel returns false,
                            // loading starts in mode 0 with gameState 3.
                            if (tickCount > 11000 && !applyPendingLevel()) {
                                gameState = 3;
                                screenMode = 0;
                                setPendingIndex(4);
                            }
                        }
                        if (event == 2) {
                            // Three paint phases by tickCount: below 6500 the splash on a cleared
                            // screen, from 6500 to 6999 text 27 under the title frame, from 7000
                            // the same text again using the lines wrapped earlier.
                            if (tickCount < 6500) {
                                GameCanvas.setColor(0);
                                GameCanvas.fillRect(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
                                backSprite.draw();
                                initialized = false;
                            } else if (tickCount < 7000) {
                                GameCanvas.setColor(-16777216);
                                GameCanvas.fillRect(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
                                // menuIndex 33 marks text 27 as wrapped, so prepareText and
                                // wrapLines run on one frame rather than every frame; lines are
                                // wrapped to the screen width less 30 pixels.
                                if (menuIndex != 33) {
                                    menuIndex = 33;
                                    currentText = GameCanvas.getText(27);
                                    sprites[1].prepareText(currentText);
                                    lineHeight = sprites[1].getLineHeight();
                                    spriteRow = sprites[1].wrapLines(currentText, GameCanvas.screenWidth() - 30, 999999);
                                }
                                sprites[13].drawFrame(GameCanvas.graphics, 0, (GameCanvas.screenWidth() >> 1) - 2, LayoutConstants.titleX, 0);
                                sprites[1].setColorIndex(0);
                                sprites[1].drawLines(GameCanvas.graphics, currentText, spriteRow, GameCanvas.screenWidth() >> 1, LayoutConstants.titleY, 0, 9999, 3);
                            } else {
                                GameCanvas.setColor(-16777216);
                                GameCanvas.fillRect(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
                                sprites[13].drawFrame(GameCanvas.graphics, 0, (GameCanvas.screenWidth() >> 1) - 2, LayoutConstants.titleX, 0);
                                sprites[1].setColorIndex(0);
                                sprites[1].drawLines(GameCanvas.graphics, currentText, spriteRow, GameCanvas.screenWidth() >> 1, LayoutConstants.titleY, 0, 9999, 3);
                            }
                        }
                        // Leaving drops the splash sprite and model slot 0, which only this screen
                        // uses here.
                        if (event == 3) {
                            backSprite = null;
                            sprites[0] = null;
                        }
                        return;
                    }
                // Title screen: shows blinking prompts and moves on to screen 6 on key 5 or 11 or
                // a tap in the canvas area.
                case 3:
                    {
                        if (event == 0) {
                            if (TextInput.hasChoice()) {
                                hasMusicChoice = true;
                            } else {
                                hasMusicChoice = false;
                            }
                            iconData[0] = buildHitBox(15, 0, 1);
                            iconData[1] = buildHitBox(15, 1, 1);
                            // Entering the title turns the suspend setting on and starts stage 19.
                            setSuspended(true);
                            switchStage(0, 19, false);
                        }
                        if (event == 1) {
                            // An answer of 1 to dialog 13 turns suspend back on and restarts stage
                            // 19; any other answer turns suspend off.
                            if (backRequested) {
                                backRequested = false;
                                if (dialogId == 13) {
                                    if (dialogSelection == 1) {
                                        setSuspended(true);
                                        switchStage(0, 19, false);
                                    } else {
                                        setSuspended(false);
                                    }
                                }
                            }
                            int key;
                            // A single getKey read: key 5 or 11, or a tap in the canvas area, asks
                            // for screen 6 and starts stage 22.
                            if ((key = GameCanvas.getKey()) == 5 || key == 11 || isCanvasArea()) {
                                setPendingIndex(6);
                                switchStage(0, 22, false);
                            }
                        }
                        if (event == 2) {
                            SceneObjects.drawBackground(0, 0, 0, 0);
                            // Bit 9 of the clock flips every 512 ms, so texts 24 and 29 show for
                            // 512 ms and hide for 512 ms; while actionPending they stay hidden.
                            if (!actionPending && (System.currentTimeMillis() & 0x200L) != 0L) {
                                // The offsets put the two lines at screenHeight - 42 and
                                // screenHeight - 13.
                                drawText(2, 0, GameCanvas.getText(24), GameCanvas.screenWidth() >> 1, GameCanvas.screenHeight() - 95 + 53, 3);
                                drawText(2, 0, GameCanvas.getText(29), GameCanvas.screenWidth() >> 1, GameCanvas.screenHeight() - 53 + 40, 3);
                                return;
                            }
                        }
                        return;
                    }
                // Loading screen: event 0 records loadPhase from screenMode and frees what that
                // phase no longer needs, updates advance the load and may wait for input, paint
                // shows a percentage or a level card.
                case 4:
                    {
                        if (event == 0) {
                            setLevel(-1, -1, false);
                            int value = screenMode;
                            levelReady = false;
                            promptEnabled = true;
                            loadProgress = 0;
                            loadPhase = value;
                            loadStatusText = "";
                            // Phase 0 drops the title frame model and needs 64 steps; phase 1
                            // unloads group 0, frees screens 0 and 2 and models 4 and 14, needs 61
                            // steps and keeps the old picture under the card; phase 2 needs 4
                            // steps. Other phases keep the previous loadStepCount.
                            switch (loadPhase) {
                                case 0:
                                    sprites[13] = null;
                                    loadStepCount = 64;
                                    fullRedraw = true;
                                    break;
                                case 1:
                                    SceneObjects.unloadGroup(0);
                                    SceneObjects.freeScreen(0);
                                    SceneObjects.freeScreen(2);
                                    sprites[4] = null;
                                    sprites[14] = null;
                                    loadStepCount = 61;
                                    fullRedraw = false;
                                    break;
                                case 2:
                                    loadStepCount = 4;
                                    fullRedraw = true;
                                    break;
                                default:
                                    break;
                            }
                            active = true;
                            cameraPainter.setAnimation(0, -1);
                            Actor.clearSpriteCache();
                            // If stage 22 is already playing it is left alone; otherwise sound 0
                            // stops, and stage 22 starts unless controlMode is 7.
                            if (lastSoundId != 22) {
                                stopSound(0);
                            }
                            if (controlMode != 7) {
                                switchStage(0, 22, false);
                            }
                            sprites[1].setColorIndex(0);
                        }
                        if (event == 3) {
                            // Leaving sets screenMode 4, the same value play sets on entry.
                            screenMode = 4;
                        }
                        if (event == 1) {
                            // updateLoading runs every frame before any input check, so loading
                            // goes on even while the screen waits for a key.
                            updateLoading();
                            int key;
                            // In mode 1 or phase 1 the screen waits: without key 5 or 11 or a
                            // canvas tap it returns here and the level is not applied. getKey is
                            // read only in that case.
                            if ((screenMode == 1 || loadPhase == 1) && (key = GameCanvas.getKey()) != 5 && key != 11
                                    && !isCanvasArea()) {
                                return;
                            }
                            // Once loaded and not paused, the waiting modes first stop sound and
                            // start stage 22, then applyPendingLevel is called.
                            if (levelReady && !GameCanvas.paused) {
                                if (screenMode == 1 || loadPhase == 1) {
                                    stopSound(0);
                                    switchStage(0, 22, false);
                                }
                                applyPendingLevel();
                            }
                        }
                        if (event == 2 && active) {
                            GameCanvas.setClip(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
                            if (fullRedraw) {
                                GameCanvas.setColor(0);
                                GameCanvas.fillRect(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
                            }
                            // Modes other than 1 and 3, outside phase 1, show a bare percentage
                            // with the loading icon at (355, 197); the others show the level card
                            // of screens 18 and 20.
                            if (screenMode != 3 && screenMode != 1 && loadPhase != 1) {
                                if (active && screenMode != 3) {
                                    new StringBuffer().append(" loading_Type ").append(screenMode);
                                    GameCanvas.setColor(0);
                                    GameCanvas.fillRect(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
                                    int percent;
                                    int shown;
                                    // The percentage rounds down to tens and snaps to 100 above
                                    // 95: 20 of 64 steps gives 31, shown as 30; 62 of 64 gives 96,
                                    // shown as 100.
                                    if ((percent = 100 * loadProgress / loadStepCount) > 95) {
                                        shown = 100;
                                    } else {
                                        shown = percent / 10 * 10;
                                    }
                                    drawText(1, 0, new StringBuffer().append(shown).append("%").toString(), 355, 197, 3);
                                    cameraPainter.setPosition(355, 195);
                                    cameraPainter.draw();
                                    // The icon advances only while this view paints.
                                    cameraPainter.update(GameCanvas.frameDelta);
                                }
                                return;
                            }
                            SceneObjects.drawScreen(18);
                            // The card title is text 130 + currentLevel, for example 134 for level
                            // 4.
                            SceneObjects.setText(20, 0, 130 + currentLevel);
                            // Subtitle: levels 2 and 9 get none, level 10 gets text 281, level 8
                            // gets 276, and any other level 274 + level, for example 277 for level
                            // 3.
                            if (currentLevel != directionOrder[8] && currentLevel != directionOrder[9]) {
                                if (currentLevel == directionOrder[10]) {
                                    SceneObjects.setText(20, 1, 281);
                                } else {
                                    SceneObjects.setText(20, 1, 274 + (currentLevel == 8 ? 2 : currentLevel));
                                }
                            } else {
                                SceneObjects.setText(20, 1, -1);
                            }
                            // When ready, text 48 blinks every 256 ms through bit 8 of the clock;
                            // while loading, text 22 with the percentage; when ready but blinked
                            // off, the line is empty.
                            if (promptEnabled && levelReady && (System.currentTimeMillis() & 0x100L) != 0L) {
                                SceneObjects.setText(20, 2, 48);
                            } else if (!levelReady) {
                                int percent;
                                int shown;
                                // Same rounding as the bare view: 45 of 61 steps is 73 percent,
                                // shown as 70.
                                if ((percent = 100 * loadProgress / loadStepCount) > 95) {
                                    shown = 100;
                                } else {
                                    shown = percent / 10 * 10;
                                }
                                SceneObjects.setText(sprites[1], 20, 2, new StringBuffer().append(GameCanvas.getText(22))
                                        .append(" ").append(shown).append("%").toString());
                            } else {
                                SceneObjects.setText(20, 2, -1);
                            }
                            SceneObjects.drawScreen(20);
                            break;
                        }
                        return;
                    }
                case 6:
                    handleState6(event);
                    return;
                case 7:
                    handleState7(event);
                    return;
                // Options menu reached from screen 6: items open toggle screen 9 with a preset
                // cursor, the help, screen 14, a save-reset dialog or a link.
                case 8:
                    {
                        if (event == 0) {
                            showMenu(2, levelCounts, levelCounts.length);
                            setLevel(2, 0, false);
                            initMenuTable();
                            repaintFrames = 1;
                            initialized = true;
                            boolean hasProgress = false;
                            // Progress exists when save byte 60 holds a grade (not -1) or byte 9
                            // is nonzero; without it item 4 and text 11 are hidden. Items 2 and 6
                            // and texts 9 and 13 are always hidden here.
                            if (configBytes[60] != -1 || configBytes[9] != 0) {
                                hasProgress = true;
                            }
                            if (!hasProgress) {
                                SceneObjects.setItemState(10, 4, 0);
                                SceneObjects.setText(10, 11, -1);
                            }
                            SceneObjects.setItemState(10, 2, 0);
                            SceneObjects.setText(10, 9, -1);
                            SceneObjects.setItemState(10, 6, 0);
                            SceneObjects.setText(10, 13, -1);
                        }
                        if (event == 3) {
                            // Leaving keeps earned in savedCursors[2].
                            savedCursors[2] = earned;
                        }
                        if (event == 1) {
                            if (backRequested) {
                                backRequested = false;
                                repaintFrames = 1;
                                // An answer of 1 to dialog 69 resets the save while keeping its
                                // header, writes it, and shows text 70 as a message wrapped to
                                // wrapWidth - 32. Any other answer re-enters this screen through
                                // gameState 8.
                                if (dialogId == 69 && dialogSelection == 1) {
                                    previousPage = 0;
                                    resetKeepingHeader();
                                    saveData(false);
                                    String message = GameCanvas.getText(70);
                                    dialogActive2 = 0;
                                    setLevel(-1, 6, false);
                                    dialogId = -1;
                                    statusText = message;
                                    currentText = sprites[2].wrapText(statusText, Updatable.wrapWidth - 32);
                                    sprites[2].prepareText(currentText);
                                    // phase2 2 plays animation 10; phase2 5, set when the dialog
                                    // was opened, plays animation 2 and drops to phase2 2.
                                    switch (phase2) {
                                        case 2:
                                            activeMenu2.setAnimation(10, 1);
                                            break;
                                        case 5:
                                            activeMenu2.setAnimation(2, 1);
                                            phase2 = 2;
                                            break;
                                        default:
                                            break;
                                    }
                                    initialized = true;
                                    actionPending = true;
                                } else {
                                    phase2 = 4;
                                    gameState = 8;
                                    activeMenu2.setAnimation(2, 1);
                                }
                            } else {
                                updateMenuSelection();
                                int key;
                                // Key 18, 5 or 11, or comboTriggered, selects the current item;
                                // otherwise key 19 or a tap in the first region goes back to
                                // screen 6 with stage 22.
                                if ((key = GameCanvas.getKey()) != 18 && key != 5 && key != 11 && !comboTriggered) {
                                    if (key == 19 || isInFirstRegion()) {
                                        switchStage(0, 22, false);
                                        phase2 = 4;
                                        gameState = 6;
                                        activeMenu2.setAnimation(2, 1);
                                    }
                                } else {
                                    comboTriggered = false;
                                    switchStage(0, 22, false);
                                    int item;
                                    // Toggle items preset savedCursors[3] to 0 when their setting
                                    // is on and 1 when off, store the setting in menuIndex (14 as
                                    // 1, 67 as 2, 68 as 3, 15 as 4, 423 as 5) and go to screen 9.
                                    if ((item = SceneObjects.selectedItem(10, 7)) == 14) {
                                        savedCursors[3] = isSuspended() ? 0 : 1;
                                        menuIndex = 1;
                                        phase2 = 4;
                                        gameState = 9;
                                        activeMenu2.setAnimation(2, 1);
                                    } else if (item == 15) {
                                        savedCursors[3] = optionEnabled ? 0 : 1;
                                        menuIndex = 4;
                                        phase2 = 4;
                                        gameState = 9;
                                        activeMenu2.setAnimation(2, 1);
                                    } else if (item == 423) {
                                        savedCursors[3] = secondOptionEnabled ? 0 : 1;
                                        menuIndex = 5;
                                        phase2 = 4;
                                        gameState = 9;
                                        activeMenu2.setAnimation(2, 1);
                                    } else if (item == 67) {
                                        savedCursors[3] = isVibrationOn() ? 0 : 1;
                                        menuIndex = 2;
                                        phase2 = 4;
                                        gameState = 9;
                                        activeMenu2.setAnimation(2, 1);
                                    } else if (item == 68) {
                                        savedCursors[3] = Actor.isTransitionMode() ? 0 : 1;
                                        menuIndex = 3;
                                        phase2 = 4;
                                        gameState = 9;
                                        activeMenu2.setAnimation(2, 1);
                                    } else if (item == 39) {
                                        hintShown = true;
                                        phase2 = 4;
                                        gameState = 21;
                                        activeMenu2.setAnimation(2, 1);
                                    } else if (item == 41) {
                                        retryFlag = false;
                                        phase2 = 4;
                                        gameState = 14;
                                        activeMenu2.setAnimation(2, 1);
                                    } else if (item == 66) {
                                        // Item 66 asks dialog 69 with phase2 5; the answer comes
                                        // back through backRequested on a later update.
                                        phase2 = 5;
                                        showMessage(69, 0, true);
                                    } else if (item == 428) {
                                        openUrl(serverUrl);
                                    }
                                }
                            }
                            // updateGameMenu runs on every update, after whichever branch ran.
                            updateGameMenu(true);
                        }
                        if (event == 2) {
                            SceneObjects.drawScreen(18);
                            SceneObjects.drawScreen(10);
                        }
                        return;
                    }
                // Toggle screen from the options menu: choice 19 turns the setting named by
                // menuIndex on and 20 turns it off, each written with setSaveByte, then it returns
                // to screen 8.
                case 9:
                    {
                        if (event == 0) {
                            // Shows 7 entries of optionItems and restores the cursor preset by
                            // screen 8, so the menu opens on the setting's current value.
                            showMenu(3, optionItems, 7);
                            setLevel(2, 0, false);
                            repaintFrames = 1;
                            initToggleMenu();
                            initialized = true;
                            SceneObjects.selection = savedCursors[3];
                        }
                        if (event == 1) {
                            int key = GameCanvas.getKey();
                            int confirmKey = GameCanvas.getKey();
                            updateToggleMenu();
                            // Key 18, 5 or 11, or comboTriggered, confirms; key 19 or a tap in the
                            // first region returns to screen 8 without changing anything.
                            if (confirmKey != 18 && confirmKey != 5 && confirmKey != 11 && !comboTriggered) {
                                if (key == 19 || isInFirstRegion()) {
                                    switchStage(0, 22, false);
                                    phase2 = 4;
                                    gameState = 8;
                                    activeMenu2.setAnimation(2, 1);
                                }
                            } else {
                                comboTriggered = false;
                                int choice;
                                // Settings on: 1 suspend in byte 1 and restarts stage 19, 2
                                // vibration in byte 3 followed by vibrate(300), 3 transition mode
                                // in byte 4 with stage 19, 4 optionEnabled in byte 50, 5
                                // secondOptionEnabled in byte 51.
                                if ((choice = SceneObjects.selectedChoice()) == 19) {
                                    switch (menuIndex) {
                                        case 1:
                                            setSuspended(true);
                                            setSaveByte(1, 1);
                                            switchStage(0, 19, false);
                                            break;
                                        case 2:
                                            setVibration(true);
                                            setSaveByte(3, 1);
                                            vibrate(300);
                                            break;
                                        case 3:
                                            setTransitionMode(true);
                                            setSaveByte(4, 1);
                                            stopSound(0);
                                            switchStage(0, 19, false);
                                            break;
                                        case 4:
                                            optionEnabled = true;
                                            setSaveByte(50, 1);
                                            switchStage(0, 19, false);
                                            break;
                                        case 5:
                                            stopSound(0);
                                            secondOptionEnabled = true;
                                            setSaveByte(51, 1);
                                            // Waits 80 ms between stopping sound and starting
                                            // stage 22; an interruption ends in the outer handler
                                            // and skips the rest of this update.
                                            Thread.sleep(80L);
                                            switchStage(0, 22, false);
                                            break;
                                        default:
                                            break;
                                    }
                                } else if (choice == 20) {
                                    switch (menuIndex) {
                                        case 1:
                                            stopSound(0);
                                            setSuspended(false);
                                            setSaveByte(1, 0);
                                            break;
                                        case 2:
                                            setVibration(false);
                                            setSaveByte(3, 0);
                                            break;
                                        case 3:
                                            setTransitionMode(false);
                                            setSaveByte(4, 0);
                                            stopSound(0);
                                            switchStage(0, 19, false);
                                            break;
                                        case 4:
                                            stopSound(0);
                                            optionEnabled = false;
                                            setSaveByte(50, 0);
                                            break;
                                        case 5:
                                            secondOptionEnabled = false;
                                            setSaveByte(51, 0);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                // Every confirmed choice returns to screen 8.
                                phase2 = 4;
                                gameState = 8;
                                activeMenu2.setAnimation(2, 1);
                            }
                            updateGameMenu(true);
                        }
                        // Paints only after entry or while paused.
                        if (event == 2 && (initialized || GameCanvas.paused)) {
                            drawToggleMenu();
                        }
                        return;
                    }
                // Pause screen: event 0 builds the menu and its touch boxes and stops the game
                // music; updates handle the three dialogs and the menu items.
                case 10:
                    {
                        if (event == 0) {
                            GameCanvas.clearKeys();
                            showMenuWithDefault(4, pauseMenuItems, 6, 2);
                            activeMenu2.setAnimation(4, 1);
                            (pauseRegions = new int[7][4])[0] = buildHitBox(7, 1, 1);
                            pauseRegions[1] = buildHitBox(7, 2, 1);
                            pauseRegions[2] = buildHitBox(7, 3, 1);
                            pauseRegions[3] = buildHitBox(7, 4, 1);
                            pauseRegions[5] = buildHitBox(7, 6, 1);
                            if (urlSupported) {
                                pauseRegions[4] = buildHitBox(7, 5, 1);
                            } else {
                                SceneObjects.setItemState(7, 5, 0);
                                SceneObjects.setText(7, 12, -1);
                            }
                            pauseRegions[6] = buildHitBox(7, 7, 1);
                            // The layout-5 flag is remembered here so that play can restore it on
                            // return.
                            if (layoutMode == 5) {
                                layoutFiveActive = true;
                            } else {
                                layoutFiveActive = false;
                            }
                            setLevel(-1, 0, false);
                            if (lastSoundId != 22) {
                                stopSound(0);
                            }
                            switchStage(0, 22, false);
                            repaintFrames = 1;
                            initialized = true;
                            dimScreen(-1946157056);
                            // inPauseMenu and tutorialStep -1 mark that the pause is showing;
                            // tutorialTimer restarts.
                            inPauseMenu = true;
                            tutorialStep = -1;
                            tutorialTimer = 0;
                        }
                        if (event == 3) {
                            // Leaving resets the pause cursor slot.
                            savedCursors[4] = 0;
                        }
                        if (event == 1) {
                            updatePauseMenu();
                            if (backRequested) {
                                backRequested = false;
                                repaintFrames = 1;
                                // An answer of 1 to dialog 80 loads back to screen 6 in mode 2, to
                                // dialog 25 exits, to dialog 81 reloads from
                                // baseLevel(currentLevel) in mode 3. The break leaves the switch,
                                // ending this update.
                                if (dialogId == 80 && dialogSelection == 1) {
                                    screenMode = 2;
                                    gameState = 6;
                                    layoutFiveActive = false;
                                    pendingResume = false;
                                    setPendingIndex(4);
                                    break;
                                }
                                if (dialogId == 25 && dialogSelection == 1) {
                                    GameCanvas.exitApp();
                                    break;
                                }
                                if (dialogId == 81 && dialogSelection == 1) {
                                    currentLevel = baseLevel(currentLevel);
                                    gameState = 13;
                                    screenMode = 3;
                                    setPendingIndex(4);
                                }
                            } else {
                                int key;
                                if ((key = GameCanvas.getKey()) == 18 || key == 5 || key == 11 || comboTriggered) {
                                    switchStage(0, 22, false);
                                    comboTriggered = false;
                                    int item;
                                    // Item 78 resumes play on screen 13, 79 asks dialog 81, 38
                                    // opens pause options screen 11, 31 asks dialog 80, 43 asks
                                    // dialog 25, 39 opens the help returning to the pause, 428
                                    // opens serverUrl. Each dialog sets phase2 5 and is answered
                                    // later.
                                    if ((item = SceneObjects.selectedItem(7, 7)) == 78) {
                                        phase2 = 4;
                                        gameState = 13;
                                        activeMenu2.setAnimation(5, 1);
                                    } else if (item == 79) {
                                        phase2 = 5;
                                        showMessage(81, 0, true);
                                    } else if (item == 38) {
                                        phase2 = 4;
                                        gameState = 11;
                                        activeMenu2.setAnimation(5, 1);
                                    } else if (item == 31) {
                                        phase2 = 5;
                                        showMessage(80, 0, true);
                                    } else if (item == 43) {
                                        phase2 = 5;
                                        showMessage(25, 0, true);
                                    } else if (item == 39) {
                                        phase2 = 4;
                                        gameState = 21;
                                        hintShown = false;
                                        activeMenu2.setAnimation(5, 1);
                                    } else if (item == 428) {
                                        openUrl(serverUrl);
                                    }
                                }
                                updateGameMenu(true);
                            }
                        }
                        // The pause layers are not painted while a popup is open.
                        if (event == 2 && (initialized || GameCanvas.paused) && !popupOpen) {
                            SceneObjects.drawScreen(18);
                            SceneObjects.drawScreen(7);
                        }
                        return;
                    }
                // Options reached from the pause: like screen 8 but without items 66 and 21,
                // selected only through comboTriggered, with toggles going to screen 12; a tap in
                // the first region returns to the pause.
                case 11:
                    {
                        if (event == 0) {
                            showMenuWithDefault(2, levelCounts, 3, 2);
                            initMenuTable();
                            removeMenuItem(66, true);
                            removeMenuItem(21, true);
                            setLevel(2, 0, false);
                            repaintFrames = 1;
                            // earned and scrollOffset restart at 0 on every entry.
                            earned = 0;
                            scrollOffset = 0;
                            initialized = true;
                            SceneObjects.setItemState(10, 2, 0);
                            SceneObjects.setText(10, 9, -1);
                            SceneObjects.setItemState(10, 6, 0);
                            SceneObjects.setText(10, 13, -1);
                        }
                        if (event == 1) {
                            updateMenuSelection();
                            if (comboTriggered) {
                                comboTriggered = false;
                                int item = SceneObjects.selectedItem(10, 7);
                                switchStage(0, 22, false);
                                // Same item-to-setting map as screen 8, but the toggle screen is
                                // 12 and animation 5 or 2 plays.
                                if (item == 14) {
                                    savedCursors[3] = isSuspended() ? 0 : 1;
                                    menuIndex = 1;
                                    phase2 = 4;
                                    gameState = 12;
                                    activeMenu2.setAnimation(5, 1);
                                } else if (item == 15) {
                                    savedCursors[3] = optionEnabled ? 0 : 1;
                                    menuIndex = 4;
                                    phase2 = 4;
                                    gameState = 12;
                                    activeMenu2.setAnimation(2, 1);
                                } else if (item == 423) {
                                    savedCursors[3] = secondOptionEnabled ? 0 : 1;
                                    menuIndex = 5;
                                    phase2 = 4;
                                    gameState = 12;
                                    activeMenu2.setAnimation(2, 1);
                                } else if (item == 67) {
                                    savedCursors[3] = isVibrationOn() ? 0 : 1;
                                    menuIndex = 2;
                                    phase2 = 4;
                                    gameState = 12;
                                    activeMenu2.setAnimation(5, 1);
                                } else if (item == 68) {
                                    savedCursors[3] = Actor.isTransitionMode() ? 0 : 1;
                                    menuIndex = 3;
                                    phase2 = 4;
                                    gameState = 12;
                                    activeMenu2.setAnimation(5, 1);
                                } else if (item == 39) {
                                    phase2 = 4;
                                    gameState = 21;
                                    hintShown = false;
                                    activeMenu2.setAnimation(5, 1);
                                } else if (item == 428) {
                                    openUrl(serverUrl);
                                }
                            } else if (isInFirstRegion()) {
                                switchStage(0, 22, false);
                                phase2 = 4;
                                gameState = 10;
                                activeMenu2.setAnimation(5, 1);
                            }
                            updateGameMenu(true);
                        }
                        if (event == 2 && (initialized || GameCanvas.paused)) {
                            SceneObjects.drawScreen(18);
                            SceneObjects.drawScreen(10);
                        }
                        return;
                    }
                // Toggle screen from the pause options: same settings and save bytes as screen 9,
                // but it returns to screen 11; switching on setting 4 starts stage 22 then stage
                // 20, and setting 5 starts stage 22.
                case 12:
                    {
                        if (event == 0) {
                            showMenuWithDefault(3, optionItems, 3, 2);
                            initToggleMenu();
                            setLevel(2, 0, false);
                            // Restores the cursor preset by screen 11 from savedCursors[3].
                            SceneObjects.selection = savedCursors[3];
                        }
                        if (event == 1) {
                            updateToggleMenu();
                            int key;
                            if ((key = GameCanvas.getKey()) != 18 && key != 5 && key != 11 && !comboTriggered) {
                                if (key == 19 || isInFirstRegion()) {
                                    switchStage(0, 22, false);
                                    phase2 = 4;
                                    gameState = 11;
                                    activeMenu2.setAnimation(5, 1);
                                }
                            } else {
                                comboTriggered = false;
                                int choice;
                                if ((choice = SceneObjects.selectedChoice()) == 19) {
                                    switch (menuIndex) {
                                        case 1:
                                            setSuspended(true);
                                            setSaveByte(1, 1);
                                            break;
                                        case 2:
                                            setVibration(true);
                                            setSaveByte(3, 1);
                                            vibrate(300);
                                            break;
                                        case 3:
                                            setTransitionMode(true);
                                            setSaveByte(4, 1);
                                            break;
                                        case 4:
                                            optionEnabled = true;
                                            setSaveByte(50, 1);
                                            switchStage(0, 22, false);
                                            switchStage(0, 20, false);
                                            break;
                                        case 5:
                                            secondOptionEnabled = true;
                                            setSaveByte(51, 1);
                                            switchStage(0, 22, false);
                                            break;
                                        default:
                                            break;
                                    }
                                } else if (choice == 20) {
                                    switch (menuIndex) {
                                        case 1:
                                            stopSound(0);
                                            setSuspended(false);
                                            setSaveByte(1, 0);
                                            break;
                                        case 2:
                                            setVibration(false);
                                            setSaveByte(3, 0);
                                            break;
                                        case 3:
                                            setTransitionMode(false);
                                            setSaveByte(4, 0);
                                            break;
                                        case 4:
                                            stopSound(0);
                                            optionEnabled = false;
                                            setSaveByte(50, 0);
                                            break;
                                        case 5:
                                            secondOptionEnabled = false;
                                            setSaveByte(51, 0);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                phase2 = 4;
                                gameState = 11;
                                activeMenu2.setAnimation(5, 1);
                            }
                            updateGameMenu(true);
                        }
                        if (event == 2) {
                            // The game frame is drawn first so the toggle menu appears over it.
                            drawFrame();
                            drawToggleMenu();
                        }
                        return;
                    }
                // Play screen: event 0 sets up the HUD boxes and music, updates run the frame and
                // touch controls, paint draws the frame, overlay and HUD.
                case 13:
                    {
                        if (event == 0) {
                            Actor.started = false;
                            setLevel(-2, -1, false);
                            // setLevel(-2, 5, false) also follows when the layout-5 flag survived
                            // the pause.
                            if (layoutFiveActive) {
                                setLevel(-2, 5, false);
                            }
                            hudRegions = new int[5][4];
                            joystickX = SceneObjects.itemX(16, 0);
                            joystickY = SceneObjects.itemY(16, 0);
                            hudRegions[0] = buildHitBox(16, 0, 0);
                            // Double the joystick hit box around its centre
                            hudRegions[0][0] += hudRegions[0][2] / 2;
                            hudRegions[0][1] += hudRegions[0][3] / 2;
                            // Worked example: box [100, 200, 40, 40] first moves its corner to the
                            // centre (120, 220), doubles to 80 by 80, then steps back half the new
                            // size to [80, 180, 80, 80], keeping the same centre.
                            hudRegions[0][2] = hudRegions[0][2] << 1;
                            hudRegions[0][3] = hudRegions[0][3] << 1;
                            hudRegions[0][0] = hudRegions[0][0] - (hudRegions[0][2] >> 1);
                            hudRegions[0][1] = hudRegions[0][1] - (hudRegions[0][3] >> 1);
                            hudRegions[1] = buildHitBox(16, 1, 0);
                            hudRegions[2] = buildHitBox(16, 2, 0);
                            hudRegions[3] = buildHitBox(16, 3, 0);
                            hudRegions[4] = buildHitBox(16, 4, 0);
                            // screenMode 4 marks play as begun; the HUD animation counters
                            // restart.
                            screenMode = 4;
                            hudFrame = 0;
                            menuTimer = 0;
                            hudTick = 0;
                            // A levelMusic entry of -1 keeps the current stage.
                            if ((musicId = levelMusic[currentLevel]) != -1) {
                                switchStage(0, musicId, false);
                            }
                            exitRequested = false;
                            Actor.finished = false;
                            currentActor = playerActor;
                            stageTicks = 0;
                            if (extraLayoutEnabled && (controlMode == 2 || controlMode == 1 && controlSubMode == 2)) {
                                setLevel(-2, 5, false);
                            } else if (controlMode == 1) {}
                            // Entry mode 4 starts the tutorial at step 1.
                            if (entryMode == 4) {
                                tutorialStep = 1;
                            }
                        }
                        if (event == 1) {
                            // updateFrame advances the game before the HUD input is read.
                            updateFrame();
                            // Pause fires once per spell of GameCanvas.paused, through
                            // exitRequested, or on a tap in hudRegions[3], never while a popup is
                            // open; sprite slots are cleared when suspended, stage 22 starts, keys
                            // clear and the pause cursor resets before screen 10 is asked for.
                            if ((GameCanvas.paused && !exitRequested || isInsideRect(2, hudRegions[3])) && !popupOpen) {
                                exitRequested = true;
                                if (isSuspended()) {
                                    Sprite.resetSlot(0);
                                }
                                if (isSuspended()) {
                                    Sprite.clearSlot(0);
                                    Sprite.clearSlot(0);
                                    Sprite.clearAll();
                                }
                                switchStage(0, 22, false);
                                GameCanvas.clearKeys();
                                savedCursors[4] = 0;
                                setPendingIndex(10);
                            }
                            // Coming from state 4, only item 3 of the HUD is visible.
                            if (previousState == 4) {
                                SceneObjects.setItemVisible(16, 0, 0);
                                SceneObjects.setItemVisible(16, 1, 0);
                                SceneObjects.setItemVisible(16, 2, 0);
                                SceneObjects.setItemVisible(16, 3, 1);
                                SceneObjects.setItemVisible(16, 4, 0);
                            }
                            // In control modes 0, 1, 2 and 7 each button shows its pressed image
                            // while touched: 197 over 196, 201 over 200, 193 over 192, 199 over
                            // 198.
                            if (controlMode == 0 || controlMode == 1 || controlMode == 2 || controlMode == 7) {
                                if (hitsAnyRegion(hudRegions[1])) {
                                    SceneObjects.setItemImage(16, 1, 197);
                                } else {
                                    SceneObjects.setItemImage(16, 1, 196);
                                }
                                if (hitsAnyRegion(hudRegions[2])) {
                                    SceneObjects.setItemImage(16, 2, 201);
                                } else {
                                    SceneObjects.setItemImage(16, 2, 200);
                                }
                                if (hitsAnyRegion(hudRegions[3])) {
                                    SceneObjects.setItemImage(16, 3, 193);
                                } else {
                                    SceneObjects.setItemImage(16, 3, 192);
                                }
                                if (hitsAnyRegion(hudRegions[4])) {
                                    SceneObjects.setItemImage(16, 4, 199);
                                } else {
                                    SceneObjects.setItemImage(16, 4, 198);
                                }
                                // Inside the enlarged joystick box the facing from the joystick
                                // centre to the pointer is computed; outside it, -1 marks no
                                // direction.
                                if (hitsAnyRegion(hudRegions[0])) {
                                    pointerDirection = computeFacing(joystickX, joystickY, GameCanvas.pointerX, GameCanvas.pointerY);
                                } else {
                                    pointerDirection = -1;
                                }
                            }
                        }
                        if (event == 2) {
                            drawFrame();
                            if (forceActorMode) {
                                Actor.renderMode = 3;
                            }
                            if (overlayEnabled) {
                                drawOverlay();
                            }
                            SceneObjects.drawScreen(16);
                            // The direction frame 181 + pointerDirection + 1 is drawn at the
                            // joystick centre only in control mode 0 with item 0 visible:
                            // direction 0 draws frame 182.
                            if (SceneObjects.isItemVisible(16, 0) && pointerDirection != -1 && controlMode == 0) {
                                sprites[21].drawFrame(GameCanvas.graphics, 181 + pointerDirection + 1, joystickX, joystickY, 0);
                                return;
                            }
                        }
                        return;
                    }
                case 14:
                    handleState14(event);
                    return;
                // Results screen: event 0 grades the run once and saves a better grade, then
                // updates step through the animation and choose where to go.
                case 18:
                    {
                        if (event == 0) {
                            resultsShown = true;
                            initialized = true;
                            // The level's slot picks the time bands in seconds and the second-stat
                            // bands; slots not listed keep 120/60 and 60/30. Slots 2 and 4 set
                            // weighted, which drops firstStat from the score and gives the other
                            // stats more points.
                            int slot = levelSlot(resultLevel);
                            int timeHigh = 120;
                            int timeLow = 60;
                            int secondHigh = 60;
                            int secondLow = 30;
                            int weighted = 0;
                            switch (slot) {
                                case 0:
                                    timeHigh = 420;
                                    timeLow = 380;
                                    secondHigh = 85;
                                    secondLow = 70;
                                    break;
                                case 2:
                                    timeHigh = 135;
                                    timeLow = 110;
                                    secondHigh = 65;
                                    secondLow = 50;
                                    weighted = 1;
                                    break;
                                case 3:
                                    timeHigh = 200;
                                    timeLow = 160;
                                    secondHigh = 65;
                                    secondLow = 50;
                                    break;
                                case 4:
                                    timeHigh = 170;
                                    timeLow = 140;
                                    secondHigh = 40;
                                    secondLow = 25;
                                    weighted = 1;
                                    break;
                                case 5:
                                    timeHigh = 360;
                                    timeLow = 300;
                                    secondHigh = 85;
                                    secondLow = 70;
                                    break;
                                case 6:
                                    timeHigh = 360;
                                    timeLow = 300;
                                    secondHigh = 85;
                                    secondLow = 70;
                                    break;
                                case 8:
                                    timeHigh = 180;
                                    timeLow = 140;
                                    secondHigh = 55;
                                    secondLow = 40;
                                    break;
                                case 10:
                                    timeHigh = 450;
                                    timeLow = 370;
                                    secondHigh = 85;
                                    secondLow = 70;
                                    break;
                                default:
                                    break;
                            }
                            // Each stat gets grade 0 to 2, 0 best: firstStat above 12 is 0, 8 to
                            // 12 is 1, below 8 is 2; unweighted points are 9, 6 or 3.
                            if (firstStat > 12) {
                                firstStatGrade = 0;
                            } else if (firstStat >= 8) {
                                firstStatGrade = 1;
                            } else {
                                firstStatGrade = 2;
                            }
                            int firstPoints = weighted != 0 ? 0 : 9 - firstStatGrade * 3;
                            // secondStat above secondHigh is grade 0, from secondLow up is 1,
                            // below is 2; points are 3, 2, 1, or 6, 4, 2 when weighted.
                            if (secondStat > secondHigh) {
                                secondStatGrade = 0;
                            } else if (secondStat >= secondLow) {
                                secondStatGrade = 1;
                            } else {
                                secondStatGrade = 2;
                            }
                            int secondPoints = weighted != 0 ? 6 - 2 * secondStatGrade : 3 - secondStatGrade;
                            // thirdStat counts the other way: 0 is grade 0, 1 is grade 1, 2 or
                            // more is grade 2; points are 9, 6, 3, or 12, 8, 4 when weighted.
                            if (thirdStat >= 2) {
                                thirdStatGrade = 2;
                            } else if (thirdStat >= 1) {
                                thirdStatGrade = 1;
                            } else {
                                thirdStatGrade = 0;
                            }
                            int thirdPoints = weighted != 0 ? 12 - (thirdStatGrade << 2) : 9 - thirdStatGrade * 3;
                            // Time uses whole seconds of Actor.elapsedMillis: above timeHigh is
                            // grade 2, timeLow to timeHigh is 1, below timeLow is 0.
                            if (Actor.elapsedMillis / 1000 > timeHigh) {
                                timeGrade = 2;
                            } else if (Actor.elapsedMillis / 1000 >= timeLow) {
                                timeGrade = 1;
                            } else {
                                timeGrade = 0;
                            }
                            // Sum the points of all four ratings into the overall grade (0 is best)
                            int total;
                            // Both weightings top out at 30; 25 or more is grade 0, 15 to 24 grade
                            // 1. Example, slot 0 unweighted: firstStat 10 gives 6, secondStat 80
                            // gives 2, thirdStat 0 gives 9, 390 seconds gives 6; the total of 23
                            // is grade 1.
                            if ((total = firstPoints + secondPoints + thirdPoints + (weighted != 0 ? 12 - (timeGrade << 2) : 9 - timeGrade * 3)) >= 25) {
                                overallGrade = 0;
                            } else if (total >= 15) {
                                overallGrade = 1;
                            } else {
                                overallGrade = 2;
                            }
                            // Byte 60 plus the base level's slot keeps the best grade, -1 when
                            // none; it is written and saved only when the new grade is lower, so a
                            // stored 2 becomes 1 but a stored 1 never becomes 2.
                            if (overallGrade < configBytes[60 + levelSlot(baseLevel(resultLevel))] || configBytes[60 + levelSlot(baseLevel(resultLevel))] == -1) {
                                configBytes[60 + levelSlot(baseLevel(resultLevel))] = (byte) overallGrade;
                                saveData(true);
                            }
                            // Starts the results animation at step 0 with three medal sprites
                            // centred on screen and stage 18.
                            setResultStep(0, 0);
                            firstMedalSprite = new Sprite(sprites[14], GameCanvas.screenWidth() >> 1, GameCanvas.screenHeight() >> 1);
                            secondMedalSprite = new Sprite(sprites[14], GameCanvas.screenWidth() >> 1, GameCanvas.screenHeight() >> 1);
                            thirdMedalSprite = new Sprite(sprites[14], GameCanvas.screenWidth() >> 1, GameCanvas.screenHeight() >> 1);
                            switchStage(0, 18, false);
                        }
                        if (event == 3) {
                            firstMedalSprite = null;
                            secondMedalSprite = null;
                            thirdMedalSprite = null;
                        }
                        if (event == 1) {
                            int key = GameCanvas.getKey();
                            // Before step 6 only key 18 does anything: it skips to step 6. The
                            // break leaves the switch and ends the update.
                            if (resultStep != 6) {
                                if (key == 18) {
                                    switchStage(0, 22, false);
                                    setResultStep(6, 0);
                                }
                                break;
                            }
                            // At step 6, key 18 or a confirm tap moves on; key 19 or the first
                            // region goes to screen 6, but only when neither follow-up flag is
                            // set.
                            if (key != 18 && !isConfirmTapped()) {
                                if ((key == 19 || isInFirstRegion()) && !continueToNext && !returnToMenu) {
                                    switchStage(0, 22, false);
                                    setPendingIndex(6);
                                }
                            } else {
                                switchStage(0, 22, false);
                                // returnToMenu goes to screen 6; continueToNext resets the list
                                // cursor and offset and goes to screen 14, setting retryFlag when
                                // TextInput has pending input; otherwise the level reloads in mode
                                // 1, which waits for a key, with gameState 13.
                                if (returnToMenu) {
                                    setPendingIndex(6);
                                } else if (continueToNext) {
                                    listCursor = 0;
                                    listOffset = 0;
                                    if (TextInput.hasPending()) {
                                        setPendingIndex(14);
                                        retryFlag = true;
                                    } else {
                                        setPendingIndex(14);
                                    }
                                } else {
                                    screenMode = 1;
                                    gameState = 13;
                                    setPendingIndex(4);
                                }
                            }
                        }
                        if (event == 2) {
                            SceneObjects.drawScreen(18);
                            drawResults();
                        }
                        return;
                    }
                // Intro screen: two buttons of screen 21; entering it stores 3 in save byte 36 and
                // in Actor.hintLevel and saves without waiting for a choice.
                case 19:
                    {
                        if (event == 0) {
                            (introButtons = new int[2][4])[0] = buildHitBox(21, 1, 1);
                            introButtons[1] = buildHitBox(21, 2, 1);
                            configBytes[36] = 3;
                            Actor.hintLevel = 3;
                            saveData(false);
                        }
                        if (event == 1) {
                            // The first button loads in mode 3; the second clears savedCursors[0]
                            // and loads back to screen 6 in mode 2. Both are tested, in this
                            // order, on every update.
                            if (isInsideRect(2, introButtons[0])) {
                                screenMode = 3;
                                setPendingIndex(4);
                            }
                            if (isInsideRect(2, introButtons[1])) {
                                activeMenu2.setAnimation(2, 1);
                                savedCursors[0] = 0;
                                screenMode = 2;
                                gameState = 6;
                                setPendingIndex(4);
                            }
                        }
                        if (event == 2) {
                            drawIntro();
                        }
                        return;
                    }
                case 20:
                    handleState20(event);
                    return;
                // Help screen: pages of two text ids, with previous and next arrows and a return
                // through the first region.
                case 21:
                    {
                        if (event == 0) {
                            setLevel(2, -1, false);
                            initialized = true;
                            helpPage = 0;
                            (helpArrows = new int[2][4])[0] = buildHitBox(19, 7, 1);
                            helpArrows[1] = buildHitBox(19, 8, 1);
                            // Items 4, 5 and 6 of screen 19 start hidden; pages 3 to 6 show
                            // pictures in items 4 and 5.
                            SceneObjects.setItemVisible(19, 4, 0);
                            SceneObjects.setItemVisible(19, 5, 0);
                            SceneObjects.setItemVisible(19, 6, 0);
                        }
                        if (event == 1) {
                            // pageCount must be above zero for the modulo steps. Going back from
                            // page 0 of 7 gives (0 + 6) % 7 = 6, and forward from 6 gives 0.
                            int pageCount = helpPages.length >> 1;
                            if (isInFirstRegion()) {
                                // hintShown picks the return screen: 6 when opened from screen 8,
                                // 10 when opened from the pause or its options.
                                if (hintShown) {
                                    gameState = 6;
                                } else {
                                    gameState = 10;
                                }
                                phase2 = 4;
                                switchStage(0, 22, false);
                            } else if (isInsideRect(2, helpArrows[0])) {
                                initialized = true;
                                helpPage = (helpPage + (pageCount - 1)) % pageCount;
                                switchStage(0, 21, false);
                            } else if (isInsideRect(2, helpArrows[1])) {
                                initialized = true;
                                helpPage = (helpPage + 1) % pageCount;
                                switchStage(0, 21, false);
                            }
                            updateGameMenu(true);
                        }
                        if (event == 2 && (initialized || GameCanvas.paused)) {
                            SceneObjects.drawScreen(18);
                            int pageCount = helpPages.length >> 1;
                            // Page p shows title helpPages[2p] and body helpPages[2p + 1]; page 2
                            // uses entries 4 and 5.
                            SceneObjects.setText(19, 1, helpPages[helpPage << 1]);
                            SceneObjects.setText(19, 2, helpPages[(helpPage << 1) + 1]);
                            // Pages 3, 4 and 5 set property 7 of item 4 to 0 and show image 86,
                            // 78, or 62 with 71 in item 5; page 6 shows item 4 with property 1 set
                            // to 85; other pages hide both items.
                            switch (helpPage) {
                                case 3:
                                    SceneObjects.setItemProperty(19, 4, 7, 0);
                                    SceneObjects.setItemVisible(19, 4, 1);
                                    SceneObjects.setItemVisible(19, 5, 0);
                                    SceneObjects.setItemImage(19, 4, 86);
                                    break;
                                case 4:
                                    SceneObjects.setItemProperty(19, 4, 7, 0);
                                    SceneObjects.setItemVisible(19, 4, 1);
                                    SceneObjects.setItemVisible(19, 5, 0);
                                    SceneObjects.setItemImage(19, 4, 78);
                                    break;
                                case 5:
                                    SceneObjects.setItemProperty(19, 4, 7, 0);
                                    SceneObjects.setItemVisible(19, 4, 1);
                                    SceneObjects.setItemVisible(19, 5, 1);
                                    SceneObjects.setItemImage(19, 4, 62);
                                    SceneObjects.setItemImage(19, 5, 71);
                                    break;
                                case 6:
                                    SceneObjects.setItemVisible(19, 4, 1);
                                    SceneObjects.setItemVisible(19, 5, 0);
                                    SceneObjects.setItemProperty(19, 4, 1, 85);
                                    break;
                                default:
                                    SceneObjects.setItemVisible(19, 4, 0);
                                    SceneObjects.setItemVisible(19, 5, 0);
                                    break;
                            }
                            // The counter is one-based, for example "1/7" on the first of seven
                            // pages.
                            SceneObjects.setText(sprites[1], 19, 3, new StringBuffer().append(helpPage + 1).append("/").append(pageCount).toString());
                            SceneObjects.drawScreen(19);
                        }
                        return;
                    }
                case 22:
                    handleState22(event);
                    return;
                case 24:
                    handleState24(event);
                    return;
                case 25:
                    handleState25(event);
                    return;
                // Text entry screen: event 0 returns to screen 6 at once when entryPending,
                // otherwise opens the entry titled with text 22; updates forward pointer and key
                // input to TextInput.
                case 26:
                    {
                        if (event == 0) {
                            setLevel(-1, -1, false);
                            if (entryPending) {
                                TextInput.reset();
                                entryPending = false;
                                gameState = 6;
                                setPendingIndex(6);
                                activeMenu2.setAnimation(1, 1);
                            } else {
                                TextInput.open(GameCanvas.getText(22), 0);
                            }
                        }
                        if (event == 1) {
                            // Pointer positions are passed as (screenHeight - pointerY, pointerX):
                            // on a 360-pixel-high screen a press at (50, 300) arrives as (60, 50).
                            if (GameCanvas.isPointerPressed()) {
                                TextInput.pointerPressed(GameCanvas.screenHeight() - GameCanvas.pointerY, GameCanvas.pointerX);
                            }
                            if (GameCanvas.isPointerDragged()) {
                                TextInput.pointerDragged(GameCanvas.screenHeight() - GameCanvas.pointerY, GameCanvas.pointerX);
                            }
                            if (GameCanvas.isPointerReleased()) {
                                TextInput.pointerReleased(GameCanvas.screenHeight() - GameCanvas.pointerY, GameCanvas.pointerX);
                            }
                            // Map the pressed key to the input code understood by the text entry
                            int code;
                            // Keys 1 or 8 give 21, 2 or 14 give 32, 3 or 10 give 23, 4 or 12 give
                            // 24, 5, 11 or 18 give 25, and 19 gives 26 and starts stage 19;
                            // anything else sends 0.
                            switch (GameCanvas.getKey()) {
                                case 1:
                                case 8:
                                    code = 21;
                                    break;
                                case 2:
                                case 14:
                                    code = 32;
                                    break;
                                case 3:
                                case 10:
                                    code = 23;
                                    break;
                                case 4:
                                case 12:
                                    code = 24;
                                    break;
                                case 5:
                                case 11:
                                case 18:
                                    code = 25;
                                    break;
                                case 19:
                                    code = 26;
                                    switchStage(0, 19, false);
                                    break;
                                default:
                                    code = 0;
                                    break;
                            }
                            // keyPressed returning true ends the entry and hands over to screen 6.
                            if (TextInput.keyPressed(code)) {
                                gameState = 6;
                                setPendingIndex(6);
                                activeMenu2.setAnimation(1, 1);
                            }
                        }
                        if (event == 2) {
                            TextInput.paint(GameCanvas.graphics);
                        }
                        // Events 4 and 5 hide and show the entry; only this screen handles those
                        // codes.
                        if (event == 4) {
                            TextInput.setVisible(false);
                        }
                        if (event == 5) {
                            TextInput.setVisible(true);
                        }
                        return;
                    }
                // Message screen: paints text 421 centred with the blinking prompts, and key 18, 5
                // or 11 or a canvas tap goes to the text entry screen 26.
                case 27:
                    {
                        if (event == 0) {
                            setLevel(-1, -1, false);
                        }
                        int key;
                        if (event == 1 && ((key = GameCanvas.getKey()) == 18 || key == 5 || key == 11 || isCanvasArea())) {
                            setPendingIndex(26);
                        }
                        if (event == 2) {
                            GameCanvas.setColor(0);
                            GameCanvas.fillRect(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
                            String message = GameCanvas.getText(421);
                            // The text is wrapped to wrapWidth - 32 again on every paint.
                            currentText = sprites[2].wrapText(message, Updatable.wrapWidth - 32);
                            sprites[2].setColorIndex(0);
                            sprites[2].drawString(GameCanvas.graphics, currentText, GameCanvas.screenWidth() >> 1, GameCanvas.screenHeight() >> 1, 3);
                            // Same 512 ms blink and bottom offsets as the title screen.
                            if ((System.currentTimeMillis() & 0x200L) != 0L) {
                                drawText(2, 0, GameCanvas.getText(24), GameCanvas.screenWidth() >> 1, GameCanvas.screenHeight() - 95 + 53, 3);
                                drawText(2, 0, GameCanvas.getText(29), GameCanvas.screenWidth() >> 1, GameCanvas.screenHeight() - 53 + 40, 3);
                                return;
                            }
                        }
                        return;
                    }
                // States without a case do nothing on any event.
                default:
                    {
                        new StringBuffer().append("State [").append(screenState).append("] is undefined.");
                        break;
                    }
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }
}
