/*
 * Runs the game's screen flow as a state machine. handleState takes a phase code (enter, update,
 * paint, leave) and switches on currentState to run the logo, title, splash, loading, menu,
 * options, gameplay, credits, game-over and DeviceInfo screens. All screens share static fields
 * such as the menu entries, the selected slot, the save bytes, the animators and the timers. One
 * screen fills in nextState, loadingMode or optionsPage, and the next screen reads them when it is
 * entered. Menu screens follow one pattern: enter builds the entries, update reads keys and calls
 * updateMenu, and paint redraws only when menuDirty or forceRedraw is set.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Nearly all state is held in static fields, so every instance shares it. Only lastTickMillis,
 * fontPalettes and creditsPage belong to the instance.
 */
public final class Game extends Canvas implements Actor, Runnable {
    public static Actor2 mainActor;
    /**
     * handleState reads this value but never assigns it. Gameplay entry keeps the level clock
     * running when it is 10, the pause menu stops sound only when it is not 12, and credits choose
     * their exit screen by whether it is 4.
     */
    private static int mode;
    /**
     * This is the screen selector that handleState switches on. A value with no case falls to the
     * default branch, which changes no state.
     */
    public static int currentState;
    private static int commandCode;
    private static boolean paused;
    private static boolean paused2;
    /**
     * The continue entry uses this value as the random seed when it starts a level.
     */
    private static int frameCount;
    private static int frameTime;
    private long lastTickMillis;
    /**
     * A value of 1 makes the loading screen act like loadingMode 1: it waits for a confirm key,
     * shows the level title card and unloads data set 7 when the load finishes.
     */
    private static int loadingType;
    /**
     * These counters drive the loading percentage, 100 * progressDone / progressTotal.
     * progressTotal must be nonzero whenever the bar or the plain percentage text is painted.
     */
    private static int progressDone;
    private static int progressTotal;
    /**
     * Selects how the loading state behaves. Mode 1 shows the level title card and waits for
     * confirm, and mode 3 hides the progress bar. The loading state's leave phase resets it to 4,
     * and gameplay entry sets 4 as well.
     */
    public static int loadingMode;
    /**
     * Names the screen to move to after a load or menu transition. Menus set it together with
     * transitionType and an animator play instead of calling setState directly.
     */
    public static int nextState;
    private static boolean promptEnabled;
    private static boolean loadingDone;
    private static boolean loadingVisible;
    private static boolean clearLoadingScreen;
    private static String levelName;
    private static int[][] gridTable;
    private static Level splashSprite;
    private static Level auxSprite;
    /**
     * Holds the remembered cursor slot for each menu: 0 is the main menu, 2 the extras menu, 3 the
     * options pages and 4 the pause menu, and 11 is cleared before state 29. Screens store
     * selectedSlot here on leave and restore it on enter.
     */
    private static int[] menuPositions;
    /**
     * Holds the entries of the menu on screen. Every selection test masks with 0xfffffff, so only
     * the low 28 bits count as the entry id and any higher bits are ignored.
     */
    private static int[] menuItems;
    /**
     * Indexes menuItems for the highlighted entry. Gameplay sets it to 9999 when forceRedraw
     * triggers a pause, and the pause menu's enter phase reads that marker to choose its starting
     * slot.
     */
    private static int selectedSlot;
    private static int scrollOffset;
    /**
     * Records the kind of transition that goes with nextState or a dialog. 4 goes with
     * menu-to-menu moves, 5 with dialogs and level starts, and 2 with cheat messages.
     */
    private static int transitionType;
    /**
     * Page 1 is the options list. Pages 2 and 3 are the two-entry lists (entries 19 and 20) that
     * set or clear bit 0 and bit 1 of saveData[1].
     */
    private static int optionsPage;
    private static int cursorAnim;
    private static boolean cursorMoved;
    /**
     * Counts confirm releases during speech-bubble dialog. The dialog ends once dialogHits reaches
     * dialogHitsNeeded, so a needed count of 0 ends it on the first release.
     */
    private static int dialogHitsNeeded;
    private static int dialogHits;
    private static int[] mainMenuItems;
    private static int[] secondaryMenuItems;
    /**
     * Maps an index to a level number. It is read at saveData[9] for the continue entry and at
     * levelIndex(currentLevel) + 1 for the level-skip cheat.
     */
    public static final int[] levelIds;
    /**
     * Indexed by levelIndex(currentLevel), it gives the text id that the loading title card draws
     * for the level.
     */
    private static int[] levelTitleIds;
    private static int[] levelMenuItems;
    private static int[] bonusMenuItems;
    private static int[] pauseMenuItems;
    private static int[] optionsMenuItems;
    private static int[] toggleMenuItems;
    private static int[] extrasMenuItems;
    private static int[] confirmMenuItems;
    private static boolean messageShown;
    private static boolean dialogAnswered;
    /**
     * These hold the id and answer of the last dialog. Screens act only while dialogAnswered is
     * set, and choice 1 carries out the action tied to ids 25, 68, 78 and 79.
     */
    private static int dialogId;
    private static int dialogChoice;
    private static int[] eventIds;
    private static byte[] byteTable;
    private static boolean[] trackActive;
    private static int[] indexTable;
    private static byte[] dataBytes;
    private static byte[] trackFlags;
    private static int[] animFrames;
    private static Actor2[] actors;
    /**
     * When set, key 18 skips a cinematic, or a speech dialog that leads into one, and gameplay
     * entry shows the extra soft key.
     */
    private static boolean cinematicSkippable;
    static int cinematicId;
    private static Actor2 cameraTarget;
    private static Actor2 bossActor;
    static int qteCooldown;
    static int cutsceneTimer;
    private static boolean newGameStarted;
    static boolean fullRedraw;
    private static int redrawCounter;
    private static boolean hudDirty;
    private static boolean cheatOneActive;
    /**
     * Each cheat sequence has a step counter that holds how many keys have matched so far. A
     * matching key advances it, any other real key resets it to 0, and -1 (no key this frame)
     * leaves it unchanged.
     */
    private static int cheatStep1;
    private static int[] cheatSeq1;
    public static boolean cheatUnlocked;
    private static int cheatStep2;
    private static int[] cheatSeq2;
    private static int levelSkipStep;
    private static int[] levelSkipSeq;
    private static int scoreCheatStep;
    private static int[] scoreCheatSeq;
    private static int godModeStep;
    private static int[] godModeSeq;
    private static int cheatStep3;
    private static int[] cheatSeq3;
    /**
     * Set on the logo screen's enter phase. The 3500 ms logo duration is measured from this value.
     */
    private static long introStartMillis;
    private static int introTicks;
    private short[][] fontPalettes;
    private static boolean levelTitleDrawn;
    private static boolean pressKeyPromptVisible;
    private static String appUrl;
    private int creditsPage;
    private static long levelStartMillis;
    private static long pauseStartMillis;
    /**
     * Counts the whole seconds spent paused during the current level. After each addition
     * pauseStartMillis is reset to 0, so each pause interval is counted only once.
     */
    private static int pausedSeconds;
    public static long levelScore;
    private static int retryCount;
    public static int levelProgress;
    private static int hudMessageTimer;
    private static boolean pauseRequested;
    private static boolean fromMainMenu;
    public static boolean pauseMenuOpen;
    private static boolean gameplayStarted;
    /**
     * Key 17 cycles this value through 0 to 3 during gameplay. Only value 3 enables showDebugInfo.
     */
    public static int displayMode;
    private static boolean continueAvailable;
    private static boolean showDebugInfo;
    private static boolean blinkOn;
    private static boolean blinkRedraw;
    private static int blinkTimer;
    private static boolean checkpointActive;
    private static int cinematicEndTimer;
    private static Image[] logoImages;
    private static Level titleSprite;
    public static Level[] sprites;
    private static Behavior menuAnimator;
    public static Behavior hudAnimator;
    public static boolean abilityUnlocked;
    public static int totalScore;
    public static int coins;
    private static int menuState;
    private static int dialogActorId;
    private static int comboTimer;
    private static int resumeCountdown;
    private static boolean waitKeyRelease;
    private static int[] levelTracks;
    private static int currentTrack;
    static boolean hudMessageActive;
    private static boolean retryingLevel;
    private static boolean menuDirty;
    /**
     * Collects frame time until it covers a 66-unit logic tick. The remainder carries into the
     * next frame.
     */
    private static int tickAccumulator;
    public static int gameplayMode;
    public static int nextGameplayMode;
    private static boolean playMenuMusic;
    public static int currentLevel;
    public static Actor2 cinematicActor;
    public static Actor2 hero;
    /**
     * Save bytes. Bits 0 and 1 of byte 1 are the two settings edited on options pages 2 and 3.
     * Byte 9 chooses between main-menu entries 76 and 128 and indexes levelIds for entry 76. Byte
     * 36 is set to 3 when the game-over screen is left.
     */
    private static byte[] saveData;
    private static Behavior dialogAnimator;
    private static int dialogScroll;
    /**
     * Used as the credits page count, and by text-box dialog as the scroll position at which the
     * text stops advancing.
     */
    private static int scrollLimit;
    public static String creditsText;
    public static short[] creditsLayout;
    public static int lineHeight;
    private static int dialogPhase;
    static short storedProgress;
    private static int resumeHint;
    private static Behavior qteAnimator;
    public static int qteKey;
    public static boolean qteActive;
    public static boolean qteSucceeded;
    /**
     * A positive value means the current quick-time key must be held down. It is reset to 250 on
     * any frame the key is not down.
     */
    private static int qteHoldTime;
    public static Graphics screenGraphics = null;
    private static boolean forceRedraw;
    static MIDlet midlet;
    /**
     * Holds the time since the previous frame. It is added to tickAccumulator, subtracted from
     * qteHoldTime and blinkTimer, and passed to the animators.
     */
    static int frameDelta;

    // phase: 0 = enter, 1 = update, 2 = paint, 3 = leave
    private void handleState(int phase) {
        // Each case handles all four phases for one screen. No code follows the switch, so break
        // and return both simply end the call.
        switch (currentState) {
            case 1:
                {
                    // Enter allocates a fresh two-slot array, so the null test holds and the logo
                    // is loaded on each entry. A failed load is swallowed and leaves slot 0 null,
                    // and paint then shows only the black fill.
                    if (phase == 0) {
                        if ((logoImages = new Image[2])[0] == null) {
                            try {
                                logoImages[0] = Image.createImage("/logo1.png");
                            } catch (Exception ignored) {}
                        }
                        introStartMillis = System.currentTimeMillis();
                    }
                    // The check runs on each update, so the title state begins on the first update
                    // more than 3500 ms after this screen was entered.
                    if (phase == 1 && System.currentTimeMillis() - introStartMillis > 3500L) {
                        setState(2);
                    }
                    if (phase == 2) {
                        // Paint centres the logo on the 240 by 320 screen. For a 100 by 60 image
                        // the top-left corner is (70, 130).
                        drawFilledRect(screenGraphics, 0, 0, 240, 320, 0);
                        if (logoImages[0] != null) {
                            screenGraphics.drawImage(logoImages[0], 120 - logoImages[0].getWidth() / 2,
                                    160 - logoImages[0].getHeight() / 2, 0);
                        }
                    }
                    return;
                }
            case 2:
                {
                    // Enter clears the 16-entry sprite table and the intro counters, then loads
                    // the title sprite once. A failure leaves titleSprite null, and paint then
                    // skips the image and caption.
                    if (phase == 0) {
                        sprites = new Level[16];
                        frameTime = 0;
                        introTicks = 0;
                        initCanvas();
                        menuDirty = true;
                        if (titleSprite == null) {
                            try {
                                // The steps run in the order load, create, free: createSprite is
                                // called while the resource loaded here is open, and
                                // freeResourceData releases it right after.
                                loadResource("/4");
                                titleSprite = createSprite(1, 1, true, true);
                                freeResourceData();
                            } catch (Exception ignored) {}
                        }
                    }
                    if (phase == 1) {
                        // The && short-circuits, so loadNextResource is called only once
                        // introTicks passes 30, and then once per update. The first false result
                        // goes to the loading state with nextState 3 and loadingMode 0.
                        if (++introTicks > 30 && !loadNextResource()) {
                            nextState = 3;
                            loadingMode = 0;
                            setState(4);
                        }
                        // The first update loads sounds, texts and both font palettes, then builds
                        // sprites[3] with palette 1, anchor 0, line spacing 4 and character
                        // spacing 2. Most later screens draw their text through this sprite.
                        if (introTicks == 1) {
                            this.loadSounds();
                            loadTexts();
                            this.fontPalettes[0] = (short[]) loadObject(0);
                            this.fontPalettes[1] = (short[]) loadObject(1);
                            sprites[3] = createSprite(3, 7, true, true);
                            sprites[3].setAnchor(0);
                            sprites[3].setPalette(this.fontPalettes[1]);
                            sprites[3].setLineSpacing(4);
                            sprites[3].setCharSpacing(2);
                            sprites[3] = sprites[3];
                        }
                    }
                    if (phase == 2) {
                        drawFilledRect(screenGraphics, 0, 0, 240, 320, 0);
                        if (titleSprite != null) {
                            titleSprite.drawFrame(screenGraphics, 0, 120, 160, 0);
                            // Text 27 is wrapped to 232 pixels and drawn near the bottom edge,
                            // below the title image.
                            short[] lines = sprites[3].layoutText(getText(27), 232, -1);
                            sprites[3].drawLayout(screenGraphics, getText(27), lines, 120, 310, 0, -1, 33);
                        }
                    }
                    // Leave releases the logo image and title sprite and unloads data set 0.
                    if (phase == 3) {
                        logoImages[0] = null;
                        unloadData(0);
                        titleSprite = null;
                    }
                    return;
                }
            case 3:
                {
                    if (phase == 0) {
                        drawFilledRect(screenGraphics, 0, 0, 240, 320, 0);
                        // Enter calls playMusic only when bit 0 of saveData[1] is set. The first
                        // update then calls it again through playMenuMusic without testing the
                        // bit.
                        if ((saveData[1] & 1) != 0) {
                            playMusic(0, 0, false);
                        }
                        setSoftkeys(-1, -1, false);
                        setSoundSettings(3);
                        playMenuMusic = true;
                    }
                    if (phase == 1) {
                        if (playMenuMusic) {
                            playMusic(0, 0, false);
                            playMenuMusic = false;
                        }
                        int key;
                        // Keys 5 and 11 both confirm here. The splash moves to the main menu state
                        // 6 and drops the splash sprite.
                        if ((key = getPressedKey()) == 5 || key == 11) {
                            setState(6);
                            splashSprite = null;
                        }
                    }
                    if (phase == 2) {
                        if (splashSprite != null) {
                            splashSprite.drawFrame(screenGraphics, 0, 120, 160, 0);
                        }
                        // Bit 9 of the millisecond clock flips every 512 ms, so texts 24 and 29
                        // blink with a 1024 ms period, and only while pressKeyPromptVisible is
                        // set.
                        if ((System.currentTimeMillis() & 0x200L) != 0L && pressKeyPromptVisible) {
                            drawLabelText(3, 0, new StringBuffer().append(getText(24)).append("\n").append(getText(29))
                                    .toString(), 120, 30, 17);
                        }
                    }
                    return;
                }
            case 4:
                {
                    // Enter starts the load chosen by loadingMode and clears levelTitleDrawn so
                    // the title card is painted afresh. It also resets cutsceneTimer and the font
                    // style.
                    if (phase == 0) {
                        setSoftkeys(-1, -1, false);
                        startLoading(loadingMode);
                        levelTitleDrawn = false;
                        stopSound(0);
                        stopSound(0);
                        sprites[3].setStyle(0);
                        cutsceneTimer = 0;
                    }
                    if (phase == 3) {
                        // Leaving resets loadingMode to 4, so any later load must set the mode
                        // again before switching here.
                        loadingMode = 4;
                    }
                    if (phase == 1) {
                        // A load step runs on every update before the key test, so loading
                        // continues while the screen waits for confirm.
                        this.loadStep();
                        int key;
                        // For level-intro loads (loadingMode 1 or loadingType 1) below level 5,
                        // the update returns unless key 5 or 11 was pressed. The finish step below
                        // therefore runs only on a confirm frame.
                        if ((loadingMode == 1 || loadingType == 1) && currentLevel < 5 && (key = getPressedKey()) != 5
                                && key != 11) {
                            return;
                        }
                        // When loading has finished and no forced redraw is pending, a last
                        // loadNextResource call runs and data set 7 is unloaded for level-intro
                        // loads. A full redraw is then requested, with redrawCounter reset to 0.
                        if (loadingDone && !forceRedraw) {
                            loadNextResource();
                            if (loadingType == 1) {
                                unloadData(7);
                            }
                            fullRedraw = true;
                            redrawCounter = 0;
                        }
                    }
                    if (phase == 2 && loadingVisible) {
                        setClipArea(0, 0, 240, 320);
                        // The whole screen is cleared when clearLoadingScreen asks for it, on a
                        // forced redraw, and always for level 5.
                        if (clearLoadingScreen || forceRedraw || currentLevel == 5) {
                            drawFilledRect(screenGraphics, 0, 0, 240, 320, 0);
                        }
                        // Plain loads and every load of level 5 get a progress bar. Level-intro
                        // and retry loads get the title card with a percentage instead.
                        if (loadingMode != 1 && loadingType != 1 && !retryingLevel || currentLevel == 5) {
                            if (loadingVisible && loadingMode != 3 || currentLevel == 5) {
                                int percent;
                                int rounded;
                                // Progress is rounded down to tens and shown as 100 above 95. For
                                // 37 of 50 the value is 74, shown as 70 with a 126-pixel bar. For
                                // 49 of 50 it is 98, shown as 100, and the 180-pixel bar is
                                // clamped to 176 so it fits the inner track from x 31 to 209.
                                if ((percent = 100 * progressDone / progressTotal) > 95) {
                                    rounded = 100;
                                } else {
                                    rounded = percent / 10 * 10;
                                }
                                int barWidth;
                                if ((barWidth = rounded * 180 / 100) >= 180) {
                                    barWidth = 176;
                                }
                                // Three nested rectangles, each inset by one pixel, draw the
                                // frame, the dark track and the filled bar.
                                drawFilledRect(screenGraphics, 30, 304, 180, 8, 16777215);
                                drawFilledRect(screenGraphics, 31, 305, 178, 6, 0);
                                drawFilledRect(screenGraphics, 32, 306, barWidth, 4, 16216881);
                            }
                        } else {
                            // The title card is painted in full once per load. Later frames clear
                            // only the 30-pixel strip at y 280, so the prompt and percentage can
                            // change without redrawing the title and description.
                            if (levelTitleDrawn && !forceRedraw) {
                                drawFilledRect(screenGraphics, 0, 280, 240, 30, 0);
                            } else {
                                drawFilledRect(screenGraphics, 0, 0, 240, 320, 0);
                                sprites[3].drawString(screenGraphics, getText(levelTitleIds[levelIndex(currentLevel)]),
                                        120, 38, 3);
                                // The level description is the string at index 99 plus the level
                                // number, wrapped to 220 pixels and centred at y 170.
                                String description = getStringAt(99 + currentLevel);
                                short[] lines = sprites[3].layoutText(description, 220, -1);
                                sprites[3].drawLayout(screenGraphics, description, lines, 120, 170, 0, -1, 3);
                                levelTitleDrawn = true;
                            }
                            // sprites[2] is cleared here. The pause and gameplay states put
                            // sprites[3] in its place when they find it null.
                            sprites[2] = null;
                            // Once loading is done and the prompt is enabled, text 24 blinks on
                            // bit 8 of the clock, 256 ms on and 256 ms off. The break skips the
                            // percentage text.
                            if (promptEnabled && loadingDone && (System.currentTimeMillis() & 0x100L) != 0L) {
                                drawLabelText(3, 0, getText(24), 119, 290, 17);
                                break;
                            }
                            if (!loadingDone) {
                                int percent;
                                int rounded;
                                // A retry divides by a fixed 72 instead of progressTotal. 36 steps
                                // read 50%, and 70 steps give 97, which shows as 100%.
                                if ((percent = 100 * progressDone / (retryingLevel ? 72 : progressTotal)) > 95) {
                                    rounded = 100;
                                } else {
                                    rounded = percent / 10 * 10;
                                }
                                drawLabelText(3, 0, new StringBuffer().append(getText(22)).append(" ").append(rounded)
                                        .append("%").toString(), 120, 289, 17);
                                break;
                            }
                        }
                    }
                    return;
                }
            case 6:
                {
                    // Enter builds the main menu and removes either entry 76 or entry 128,
                    // depending on whether saveData[9] is 0. It also drops entries 49 and 130 when
                    // DeviceInfo reports them unavailable.
                    if (phase == 0) {
                        menuAnimator.play(0, -1);
                        setMenuEntries(0, mainMenuItems, 9, 0);
                        if (saveData[9] == 0) {
                            removeMenuEntry(76, true);
                        } else {
                            removeMenuEntry(128, true);
                        }
                        if (!DeviceInfo.isEnabled()) {
                            removeMenuEntry(49, true);
                        }
                        if (!DeviceInfo.isReady()) {
                            removeMenuEntry(130, true);
                        }
                        drawFilledRect(screenGraphics, 0, 0, 240, 320, 0);
                        setSoftkeys(-1, -1, false);
                        if (playMenuMusic) {
                            playMusic(0, 0, false);
                            playMenuMusic = false;
                        }
                        menuState = 1;
                        menuDirty = true;
                    }
                    // Leaving stores the cursor so the main menu reopens on the same entry.
                    if (phase == 3) {
                        menuPositions[0] = selectedSlot;
                    }
                    if (phase == 1) {
                        // An answered dialog is handled first, and no menu keys are read in that
                        // frame. Only dialog 25 with choice 1 acts: it stops sound and exits.
                        if (dialogAnswered) {
                            dialogAnswered = false;
                            menuState = 1;
                            if (dialogId == 25 && dialogChoice == 1) {
                                stopSound(0);
                                exitGame();
                                break;
                            }
                        } else {
                            int cheatEntered;
                            checkCheats: {
                                int key;
                                // All three cheat sequences are tested against the same key each
                                // frame. A completed sequence shows its message and returns before
                                // menu navigation. A wrong key resets the step to 0 without being
                                // tested again as a first step.
                                if ((key = getPressedKey()) == cheatSeq1[cheatStep1]) {
                                    if (++cheatStep1 == cheatSeq1.length) {
                                        cheatStep1 = 0;
                                        cheatOneActive = true;
                                        transitionType = 2;
                                        showMessage(getText(71));
                                        cheatEntered = 1;
                                        break checkCheats;
                                    }
                                } else if (key != -1) {
                                    cheatStep1 = 0;
                                }
                                if (key == cheatSeq2[cheatStep2]) {
                                    if (++cheatStep2 == cheatSeq2.length) {
                                        cheatStep2 = 0;
                                        cheatUnlocked = true;
                                        transitionType = 2;
                                        showMessage(getText(72));
                                        cheatEntered = 1;
                                        break checkCheats;
                                    }
                                } else if (key != -1) {
                                    cheatStep2 = 0;
                                }
                                if (key == cheatSeq3[cheatStep3]) {
                                    if (++cheatStep3 == cheatSeq3.length) {
                                        cheatStep3 = 0;
                                        transitionType = 2;
                                        showMessage(getText(73));
                                        cheatEntered = 1;
                                    } else {
                                        cheatEntered = 0;
                                    }
                                } else {
                                    if (key != -1) {
                                        cheatStep3 = 0;
                                    }
                                    cheatEntered = 0;
                                }
                            }
                            if (cheatEntered != 0) {
                                return;
                            }
                            updateCursor();
                            // Credits set waitKeyRelease when they are left with a confirm key
                            // still down. Selection stays blocked until getHeldKey reports no key,
                            // and then input is cleared so that press cannot select an entry.
                            if (getHeldKey() == -1 && waitKeyRelease) {
                                waitKeyRelease = false;
                                clearInput();
                            }
                            int key;
                            // Key 19 opens exit dialog 25. Keys 3, 10, 4 and 12 only swap the
                            // cursor between slots 1 and 2. Keys 5, 11 and 18 select, but only
                            // while the menu animator is idle in state 0.
                            if ((key = getPressedKey()) == 19) {
                                transitionType = 5;
                                showDialog(25, 0, true);
                            } else if (key != 3 && key != 10 && key != 4 && key != 12) {
                                if ((key == 5 || key == 11 || key == 18) && !waitKeyRelease) {
                                    if (menuAnimator.getState() != 0) {
                                        return;
                                    }
                                    playConfirmSound();
                                    // Entry 128 loads level 0 through the loading screen and
                                    // resets retries, progress, level score and the level clock.
                                    // newGameStarted marks it as a fresh start.
                                    if ((menuItems[selectedSlot] & 0xfffffff) == 128) {
                                        menuPositions[0] = selectedSlot;
                                        continueAvailable = false;
                                        transitionType = 5;
                                        currentLevel = 0;
                                        stopSound(0);
                                        nextState = 14;
                                        loadingMode = 1;
                                        setState(4);
                                        newGameStarted = true;
                                        retryCount = 0;
                                        levelProgress = 0;
                                        levelScore = 0L;
                                        levelStartMillis = 0L;
                                    } else if ((menuItems[selectedSlot] & 0xfffffff) == 134) {
                                        transitionType = 4;
                                        nextState = 29;
                                        menuPositions[11] = 0;
                                    } else if ((menuItems[selectedSlot] & 0xfffffff) == 76) {
                                        continueAvailable = false;
                                        // Continue loads levelIds[saveData[9]], with one
                                        // exception: a stored 5 resumes at level 4, and any other
                                        // value is used as stored. The random generator is seeded
                                        // from frameCount first.
                                        currentLevel = levelIds[saveData[9]] == 5 ? levelIds[saveData[9]] - 1
                                                : levelIds[saveData[9]];
                                        stopSound(0);
                                        seedRandom((long) frameCount);
                                        nextState = 14;
                                        loadingMode = 1;
                                        setState(4);
                                    } else if ((menuItems[selectedSlot] & 0xfffffff) == 38) {
                                        fromMainMenu = true;
                                        menuPositions[2] = 0;
                                        transitionType = 4;
                                        nextState = 8;
                                        menuAnimator.play(2, 1);
                                    } else if ((menuItems[selectedSlot] & 0xfffffff) == 49) {
                                        stopSound(0);
                                        DeviceInfo.storeRecord("", 0);
                                        setState(27);
                                        setSoftkeys(-1, -1, false);
                                    } else if ((menuItems[selectedSlot] & 0xfffffff) == 130 && DeviceInfo.isReady()) {
                                        stopSound(0);
                                        DeviceInfo.clearRecord();
                                        DeviceInfo.checkFlag(0);
                                        DeviceInfo.draw(screenGraphics);
                                    }
                                }
                            } else {
                                int moved = 0;
                                if (selectedSlot == 1) {
                                    selectedSlot = 2;
                                    moved = 1;
                                } else if (selectedSlot == 2) {
                                    selectedSlot = 1;
                                    moved = 1;
                                }
                                if (moved != 0) {
                                    cursorMoved = true;
                                    cursorAnim = 0;
                                    playMoveSound();
                                }
                            }
                        }
                        // updateMenu runs on every update, including frames that handled a dialog
                        // answer.
                        updateMenu(true);
                    }
                    // Paint runs only when something marked the menu dirty or a forced redraw is
                    // pending. Clearing menuDirty afterwards means idle frames draw nothing.
                    if (phase == 2 && (menuDirty || forceRedraw)) {
                        drawMenuBackground();
                        if (!messageShown) {
                            paintMenu(screenGraphics, -2135944429, -1);
                            drawSlotRing(screenGraphics, 166);
                        }
                        // On a forced redraw the menu is painted again with the animator briefly
                        // set to state 0 and then restored, so the whole menu shows even in the
                        // middle of an animation.
                        if (forceRedraw && !messageShown) {
                            int savedState = menuAnimator.getState();
                            menuAnimator.setState(0);
                            paintMenu(screenGraphics, -2135944429, -1);
                            drawSlotRing(screenGraphics, 166);
                            menuAnimator.setState(savedState);
                            drawSlotRing(screenGraphics, 166);
                        }
                        menuDirty = false;
                    }
                    return;
                }
            // The level select, results, message, records and leaderboard screens are handled by
            // their own methods, which take the same phase code.
            case 7:
                handleLevelSelect(phase);
                return;
            case 8:
                {
                    if (phase == 0) {
                        setMenuEntries(2, extrasMenuItems, 3, 6);
                        menuAnimator.play(25, 1);
                        setSoftkeys(-1, -1, false);
                        // Entry 65 is hidden when saveData[9] is 0, the same byte that picks the
                        // main menu's entries.
                        if (saveData[9] == 0) {
                            removeMenuEntry(65, true);
                        }
                        selectedSlot = menuPositions[2];
                        menuState = 1;
                        menuDirty = true;
                        clearInput();
                    }
                    if (phase == 3) {
                        menuPositions[2] = selectedSlot;
                    }
                    if (phase == 1) {
                        if (dialogAnswered) {
                            dialogAnswered = false;
                            menuState = 1;
                            // Confirming dialog 68 wipes progress: storedProgress is zeroed, the
                            // save is reset and written, and message 69 is shown. Any other
                            // confirmed dialog re-enters this menu at slot 0 by setting nextState
                            // 8, commandCode 8 and paused.
                            if (dialogId == 68 && dialogChoice == 1) {
                                storedProgress = 0;
                                resetSaveData();
                                writeSave();
                                showMessage(getText(69));
                                messageShown = true;
                            } else if (dialogChoice == 1) {
                                transitionType = 5;
                                nextState = 8;
                                commandCode = 8;
                                paused = true;
                                menuPositions[2] = 0;
                                selectedSlot = 0;
                            }
                        } else {
                            updateCursor();
                            int key;
                            if ((key = getPressedKey()) != 18 && key != 5 && key != 11) {
                                if (key == 19) {
                                    transitionType = 4;
                                    nextState = 6;
                                    menuAnimator.play(2, 1);
                                }
                            } else {
                                // Entry 14 opens options at page 1 with the cursor reset. Entries
                                // 39 and 41 lead to states 24 and 15, and entry 65 asks dialog 68.
                                // Every entry except 15 plays the confirm sound.
                                if ((menuItems[selectedSlot] & 0xfffffff) == 14) {
                                    menuPositions[3] = 0;
                                    optionsPage = 1;
                                    transitionType = 4;
                                    nextState = 9;
                                    menuAnimator.play(26, 1);
                                } else if ((menuItems[selectedSlot] & 0xfffffff) == 39) {
                                    fromMainMenu = true;
                                    transitionType = 4;
                                    nextState = 24;
                                    menuAnimator.play(26, 1);
                                } else if ((menuItems[selectedSlot] & 0xfffffff) == 41) {
                                    transitionType = 4;
                                    nextState = 15;
                                    menuAnimator.play(26, 1);
                                } else if ((menuItems[selectedSlot] & 0xfffffff) == 65) {
                                    transitionType = 5;
                                    showDialog(68, 0, true);
                                }
                                if ((menuItems[selectedSlot] & 0xfffffff) != 15) {
                                    playConfirmSound();
                                }
                            }
                        }
                        updateMenu(true);
                    }
                    // Paint is skipped while the animator is in state 26, which each selection
                    // branch starts. The title and ring are drawn only in state 24, or in state 25
                    // after its timer passes 3.
                    if (phase == 2 && menuAnimator.getState() != 26 && (menuDirty || forceRedraw)) {
                        drawMenuBackground();
                        if (!messageShown && !dialogAnswered) {
                            paintMenu(screenGraphics, -2135944429, -1);
                            if (menuAnimator.getState() == 24
                                    || menuAnimator.getState() == 25 && menuAnimator.getTimer() > 3) {
                                drawTitle(sprites[2], getText(38), 0, 120, 20, 3);
                                drawSlotRing(screenGraphics, 170);
                            }
                            setClipArea(0, 0, 240, 320);
                        } else if (dialogId != 68) {
                            menuAnimator.currentSprite().drawFrame(screenGraphics, 22, 120, 160, 0);
                        }
                        if (forceRedraw && !messageShown) {
                            int savedState = menuAnimator.getState();
                            menuAnimator.setState(24);
                            paintMenu(screenGraphics, -2135944429, -1);
                            drawSlotRing(screenGraphics, 166);
                            menuAnimator.setState(savedState);
                        }
                        menuDirty = false;
                    }
                    return;
                }
            case 9:
                {
                    if (phase == 0) {
                        // Page 1 lists the options. On pages 2 and 3 the cursor starts on slot 0
                        // when the matching bit of saveData[1] is set, and on slot 1 when it is
                        // clear.
                        setMenuEntries(3, optionsPage == 1 ? optionsMenuItems : toggleMenuItems, 3, 1);
                        setSoftkeys(-1, -1, false);
                        menuState = 1;
                        menuDirty = true;
                        if (optionsPage == 2) {
                            selectedSlot = (saveData[1] & 1) == 1 ? 0 : 1;
                        } else if (optionsPage == 3) {
                            selectedSlot = (saveData[1] & 2) == 2 ? 0 : 1;
                        } else {
                            selectedSlot = menuPositions[3];
                        }
                    }
                    if (phase == 1) {
                        updateCursor();
                        int firstKey = getPressedKey();
                        int key;
                        if ((key = getPressedKey()) != 18 && key != 5 && key != 11) {
                            // Back from page 1 returns to the extras menu with the options cursor
                            // reset. Back from page 2 or 3 returns to page 1 by re-entering state
                            // 9.
                            if (firstKey == 19) {
                                transitionType = 4;
                                if (optionsPage == 1) {
                                    menuPositions[3] = 0;
                                    nextState = 8;
                                } else {
                                    optionsPage = 1;
                                    nextState = 9;
                                }
                                menuAnimator.play(8, 1);
                            }
                        } else {
                            if ((menuItems[selectedSlot] & 0xfffffff) == 15) {
                                optionsPage = 2;
                                menuPositions[3] = 0;
                            } else if ((menuItems[selectedSlot] & 0xfffffff) == 129) {
                                optionsPage = 3;
                                menuPositions[3] = 1;
                            } else if ((menuItems[selectedSlot] & 0xfffffff) == 19) {
                                // Entry 19 sets the page's bit, and entry 20 clears it by keeping
                                // only the other bit. With saveData[1] at 3, entry 20 leaves 2 on
                                // page 2 and 1 on page 3. Setting a bit restarts track 0 for page
                                // 2 or track 8 for page 3.
                                setSoundSettings(saveData[1] | (optionsPage == 2 ? 1 : 2));
                                stopSound(0);
                                flushAudio();
                                playMusic(0, optionsPage == 2 ? 0 : 8, false);
                                optionsPage = 1;
                            } else if ((menuItems[selectedSlot] & 0xfffffff) == 20) {
                                if (optionsPage == 2) {
                                    stopSound(0);
                                }
                                setSoundSettings(saveData[1] & (optionsPage == 2 ? 2 : 1));
                                optionsPage = 1;
                            }
                            if ((menuItems[selectedSlot] & 0xfffffff) != 19 && (menuItems[selectedSlot] & 0xfffffff) != 20) {
                                playConfirmSound();
                            }
                            // Every selection re-enters state 9, so the enter phase rebuilds the
                            // list for whatever page optionsPage now names.
                            transitionType = 4;
                            nextState = 9;
                            menuAnimator.play(8, 1);
                        }
                        updateMenu(true);
                    }
                    if (phase == 2 && (menuDirty || forceRedraw)) {
                        drawMenuBackground();
                        paintMenu(screenGraphics, -2135944429, -1);
                        if (menuAnimator.getState() == 6 || menuAnimator.getState() == 7 && menuAnimator.getTimer() > 3) {
                            drawSlotRing(screenGraphics, 170);
                        }
                        setClipArea(0, 0, 240, 320);
                        switch (optionsPage) {
                            case 1:
                            case 2:
                            case 3:
                                drawTitle(sprites[2], getText(14), 0, 120, 20, 3);
                                break;
                            default:
                                break;
                        }
                        menuDirty = false;
                    }
                    return;
                }
            case 10:
                {
                    if (phase == 0) {
                        // The loading screen may have cleared sprites[2], so the font sprite takes
                        // its place.
                        if (sprites[2] == null) {
                            sprites[2] = sprites[3];
                        }
                        try {
                            // The 250 ms sleep before clearInput discards keys pressed around the
                            // moment of pausing.
                            Thread.sleep(250L);
                        } catch (Exception ignored) {}
                        clearInput();
                        int previousSlot = selectedSlot;
                        setMenuEntries(4, pauseMenuItems, 4, 2);
                        // Entry 131 is removed on level 5. Entry 132 is removed unless appUrl is a
                        // non-empty string other than "0".
                        if (currentLevel == 5) {
                            removeMenuEntry(131, true);
                        }
                        if (appUrl == null || appUrl.length() == 0 || appUrl.equals("0")) {
                            removeMenuEntry(132, true);
                        }
                        // A pause forced by forceRedraw leaves selectedSlot at 9999. When entry
                        // 132 is present, the cursor then starts on slot 1 with scrollOffset 1.
                        if (previousSlot == 9999 && appUrl != null && appUrl.length() != 0 && !appUrl.equals("0")) {
                            scrollOffset = 1;
                            selectedSlot = 1;
                        }
                        menuAnimator.play(4, 1);
                        setSoftkeys(-1, -1, false);
                        if (mode != 12) {
                            stopSound(0);
                            stopSound(0);
                        }
                        menuState = 1;
                        menuDirty = true;
                        pauseMenuOpen = true;
                        resumeHint = -1;
                        // The start time is recorded only when none is pending, so coming back
                        // from the in-game options keeps the original pause start.
                        if (pauseStartMillis <= 0L) {
                            pauseStartMillis = System.currentTimeMillis();
                        }
                    }
                    // Leaving resets the pause cursor and requests a full redraw so the game scene
                    // is painted again.
                    if (phase == 3) {
                        menuPositions[4] = 0;
                        fullRedraw = true;
                        redrawCounter = 0;
                        if (gameplayMode == 6) {
                            drawFilledRect(screenGraphics, 0, 0, 240, 0, 0);
                        }
                    }
                    if (phase == 1) {
                        if (dialogAnswered) {
                            dialogAnswered = false;
                            menuState = 1;
                            // Confirming dialog 78 returns to the main menu through the loading
                            // screen, dialog 25 exits the game, and dialog 79 restarts the level
                            // with retryingLevel set. All three take the level's score back out of
                            // totalScore and zero levelScore.
                            if (dialogId == 78 && dialogChoice == 1) {
                                loadingMode = 2;
                                nextState = 6;
                                checkpointActive = false;
                                totalScore = (int) (totalScore - levelScore);
                                levelScore = 0L;
                                setState(4);
                                hudDirty = true;
                                break;
                            }
                            if (dialogId == 25 && dialogChoice == 1) {
                                stopSound(0);
                                totalScore = (int) (totalScore - levelScore);
                                levelScore = 0L;
                                exitGame();
                                break;
                            }
                            if (dialogId == 79 && dialogChoice == 1) {
                                loadingMode = 2;
                                nextState = 14;
                                setState(4);
                                retryingLevel = true;
                                totalScore = (int) (totalScore - levelScore);
                                levelScore = 0L;
                                levelProgress = 0;
                                hudDirty = true;
                            }
                        } else {
                            updateCursor();
                            int key;
                            if ((key = getPressedKey()) != 18 && key != 5 && key != 11) {
                                if (key == 19) {
                                    transitionType = 4;
                                    nextState = 14;
                                    menuAnimator.play(5, 1);
                                    pauseMenuOpen = true;
                                    // Resuming adds the pause as whole seconds, so a 2700 ms pause
                                    // adds 2 and the remainder is lost. Zeroing pauseStartMillis
                                    // stops gameplay entry from counting the same pause again.
                                    if (pauseStartMillis > 0L) {
                                        pausedSeconds = (int) (pausedSeconds
                                                + (System.currentTimeMillis() - pauseStartMillis) / 1000L);
                                        pauseStartMillis = 0L;
                                    }
                                    stopSound(0);
                                    playConfirmSound();
                                }
                            } else {
                                playConfirmSound();
                                // Entry 132 stops the pause clock and opens appUrl, and entry 77
                                // resumes like the back key. Entries 131, 31 and 43 ask for
                                // confirmation through dialogs 79, 78 and 25. Entries 14 and 39
                                // open in-game options and state 24.
                                if ((menuItems[selectedSlot] & 0xfffffff) == 132) {
                                    if (pauseStartMillis > 0L) {
                                        pausedSeconds = (int) (pausedSeconds
                                                + (System.currentTimeMillis() - pauseStartMillis) / 1000L);
                                        pauseStartMillis = 0L;
                                    }
                                    openUrl(appUrl);
                                } else if ((menuItems[selectedSlot] & 0xfffffff) == 77) {
                                    transitionType = 4;
                                    nextState = 14;
                                    menuAnimator.play(5, 1);
                                    if (pauseStartMillis > 0L) {
                                        pausedSeconds = (int) (pausedSeconds
                                                + (System.currentTimeMillis() - pauseStartMillis) / 1000L);
                                        pauseStartMillis = 0L;
                                    }
                                    stopSound(0);
                                    playConfirmSound();
                                } else if ((menuItems[selectedSlot] & 0xfffffff) == 131) {
                                    transitionType = 5;
                                    showDialog(79, 0, true);
                                } else if ((menuItems[selectedSlot] & 0xfffffff) == 14) {
                                    transitionType = 4;
                                    nextState = 12;
                                    optionsPage = 1;
                                    menuAnimator.play(5, 1);
                                } else if ((menuItems[selectedSlot] & 0xfffffff) == 39) {
                                    transitionType = 4;
                                    nextState = 24;
                                    fromMainMenu = false;
                                    menuAnimator.play(5, 1);
                                } else if ((menuItems[selectedSlot] & 0xfffffff) == 31) {
                                    transitionType = 5;
                                    showDialog(78, 0, true);
                                } else if ((menuItems[selectedSlot] & 0xfffffff) == 43) {
                                    transitionType = 5;
                                    showDialog(25, 0, true);
                                }
                            }
                            updateMenu(true);
                        }
                    }
                    // Paint is skipped during animator state 5, which every exit from this menu
                    // starts. While a message is shown, the menu is replaced by a black screen.
                    if (phase == 2 && menuAnimator.getState() != 5 && (menuDirty || forceRedraw)) {
                        if (!messageShown) {
                            drawFilledRect(screenGraphics, 0, 0, 240, 320, 0);
                            paintMenu(screenGraphics, -2135944429, -1);
                            if (menuAnimator.getState() == 3 || menuAnimator.getState() == 4 && menuAnimator.getTimer() > 0) {
                                drawTitle(sprites[3], getText(74), 0, 120, 20, 3);
                                drawHeader();
                            }
                            setClipArea(0, 0, 240, 320);
                        } else {
                            drawFilledRect(screenGraphics, 0, 0, 240, 320, 0);
                        }
                        menuDirty = false;
                    }
                    return;
                }
            case 11:
                {
                    // A reduced extras list is opened from the pause menu, with entries 65 and 21
                    // removed. Only entry 14 acts, leading to state 12, and back returns to the
                    // pause menu.
                    if (phase == 0) {
                        setMenuEntries(2, extrasMenuItems, 3, 2);
                        removeMenuEntry(65, true);
                        removeMenuEntry(21, true);
                        setSoftkeys(2, 0, false);
                        menuState = 1;
                        selectedSlot = 0;
                        scrollOffset = 0;
                        menuDirty = true;
                    }
                    if (phase == 3) {
                        menuPositions[2] = selectedSlot;
                    }
                    if (phase == 1) {
                        updateCursor();
                        int key;
                        if ((key = getPressedKey()) != 18 && key != 5 && key != 11) {
                            if (key == 19) {
                                transitionType = 4;
                                nextState = 10;
                                menuAnimator.play(5, 1);
                            }
                        } else {
                            playConfirmSound();
                            if ((menuItems[selectedSlot] & 0xfffffff) == 14) {
                                menuPositions[3] = 0;
                                optionsPage = 1;
                                transitionType = 4;
                                nextState = 12;
                                menuAnimator.play(5, 1);
                            }
                        }
                        updateMenu(true);
                    }
                    if (phase == 2 && (menuDirty || forceRedraw)) {
                        drawFilledRect(screenGraphics, 0, 0, 240, 320, 0);
                        paintMenu(screenGraphics, -2135944429, -1);
                        if (menuAnimator.getState() == 3 || menuAnimator.getState() == 4 && menuAnimator.getTimer() > 0) {
                            drawTitle(sprites[3], getText(38), 0, 230, 20, 36);
                            drawHeader();
                        }
                        setClipArea(0, 0, 240, 320);
                        menuDirty = false;
                    }
                    return;
                }
            case 12:
                {
                    // Uses the same page logic as state 9, but during a level: back from page 1
                    // returns to the pause menu, and paint keeps the pause header.
                    if (phase == 0) {
                        setMenuEntries(3, optionsPage == 1 ? optionsMenuItems : toggleMenuItems, 3, 1);
                        setSoftkeys(-1, -1, false);
                        if (optionsPage == 2) {
                            selectedSlot = (saveData[1] & 1) == 1 ? 0 : 1;
                        } else if (optionsPage == 3) {
                            selectedSlot = (saveData[1] & 2) == 2 ? 0 : 1;
                        } else {
                            selectedSlot = menuPositions[3];
                        }
                    }
                    if (phase == 1) {
                        updateCursor();
                        int key;
                        if ((key = getPressedKey()) != 18 && key != 5 && key != 11) {
                            if (key == 19) {
                                transitionType = 4;
                                if (optionsPage == 1) {
                                    nextState = 10;
                                    menuPositions[3] = 0;
                                } else {
                                    optionsPage = 1;
                                    nextState = 12;
                                }
                                menuAnimator.play(8, 1);
                            }
                        } else {
                            if ((menuItems[selectedSlot] & 0xfffffff) == 15) {
                                optionsPage = 2;
                                menuPositions[3] = 0;
                            } else if ((menuItems[selectedSlot] & 0xfffffff) == 129) {
                                optionsPage = 3;
                                menuPositions[3] = 1;
                            } else if ((menuItems[selectedSlot] & 0xfffffff) == 19) {
                                setSoundSettings(saveData[1] | (optionsPage == 2 ? 1 : 2));
                                stopSound(0);
                                flushAudio();
                                // Turning the page-2 setting on restarts the current level's track
                                // from levelTracks rather than menu track 0.
                                playMusic(0, optionsPage == 2 ? levelTracks[currentLevel] : 8, false);
                                optionsPage = 1;
                            } else if ((menuItems[selectedSlot] & 0xfffffff) == 20) {
                                if (optionsPage == 2) {
                                    stopSound(0);
                                }
                                setSoundSettings(saveData[1] & (optionsPage == 2 ? 2 : 1));
                                optionsPage = 1;
                            }
                            if ((menuItems[selectedSlot] & 0xfffffff) != 19 && (menuItems[selectedSlot] & 0xfffffff) != 20) {
                                playConfirmSound();
                            }
                            transitionType = 4;
                            nextState = 12;
                            menuAnimator.play(8, 1);
                        }
                        updateMenu(true);
                    }
                    if (phase == 2 && (menuDirty || forceRedraw)) {
                        drawFilledRect(screenGraphics, 0, 0, 240, 320, 0);
                        paintMenu(screenGraphics, -2135944429, -1);
                        drawTitle(sprites[3], getText(14), 0, 120, 20, 3);
                        drawHeader();
                        setClipArea(0, 0, 240, 320);
                        menuDirty = false;
                    }
                    return;
                }
            case 14:
                {
                    if (phase == 0) {
                        // Entering gameplay clears the level-finished flag, the input lock and
                        // pending pause requests, and points the camera at the hero.
                        Actor2.levelFinished = false;
                        setSoftkeys(-2, -1, false);
                        loadingMode = 4;
                        resumeCountdown = 0;
                        cinematicEndTimer = 0;
                        comboTimer = 0;
                        // Any pause still being timed is added to pausedSeconds first. When mode
                        // is 10 the level clock keeps running and resumeCountdown starts at 5.
                        // Otherwise the clock and the paused time restart and the level's track
                        // begins.
                        if (pauseStartMillis > 0L) {
                            pausedSeconds = (int) (pausedSeconds + (System.currentTimeMillis() - pauseStartMillis) / 1000L);
                            pauseStartMillis = 0L;
                        }
                        if (mode == 10) {
                            resumeCountdown = 5;
                        } else {
                            pauseStartMillis = 0L;
                            pausedSeconds = 0;
                            levelStartMillis = System.currentTimeMillis();
                            currentTrack = levelTracks[currentLevel];
                            playMusic(0, currentTrack, false);
                        }
                        pauseRequested = false;
                        Actor2.inputLocked = false;
                        cameraTarget = hero;
                        // The skip soft key is offered only while a skippable cinematic runs or a
                        // dialog will lead into one.
                        if (cinematicSkippable && (gameplayMode == 2 || gameplayMode == 1 && nextGameplayMode == 2)) {
                            setSoftkeys(-2, 5, false);
                        }
                        if (mode == 4) {
                            resumeHint = 1;
                        }
                        gameplayStarted = true;
                        clearInput();
                    }
                    if (phase == 1) {
                        if (sprites[2] == null) {
                            sprites[2] = sprites[3];
                        }
                        int qteDone = 0;
                        // A quick-time event accepts key 6 plus qteKey, or one alternate key: for
                        // qteKey 2 that is key 1, for 6 key 4, for 4 key 3, for 8 key 2 and for 5
                        // key 5.
                        if (qteKey > -1 && qteActive) {
                            // With a hold time set, the key must stay down. Each held frame
                            // subtracts frameDelta and any other frame resets the time to 250, so
                            // at 50 per frame five steady frames finish it. Without a hold time,
                            // one press finishes it.
                            if (qteHoldTime > 0) {
                                int heldKey;
                                if ((heldKey = getHeldKey()) != 6 + qteKey && (qteKey != 2 || heldKey != 1)
                                        && (qteKey != 6 || heldKey != 4) && (qteKey != 4 || heldKey != 3)
                                        && (qteKey != 8 || heldKey != 2) && (qteKey != 5 || heldKey != 5)) {
                                    qteHoldTime = 250;
                                } else {
                                    qteHoldTime -= frameDelta;
                                    new StringBuffer().append("HOLDING QTEkey. Time left = ").append(qteHoldTime);
                                }
                                if (qteHoldTime <= 0) {
                                    qteDone = 1;
                                }
                            } else {
                                int pressedKey;
                                if ((pressedKey = getPressedKey()) == 6 + qteKey || qteKey == 2 && pressedKey == 1
                                        || qteKey == 6 && pressedKey == 4 || qteKey == 4 && pressedKey == 3
                                        || qteKey == 8 && pressedKey == 2 || qteKey == 5 && pressedKey == 5) {
                                    qteDone = 1;
                                }
                            }
                            // Success plays animator state 32 plus qteKey, sets qteCooldown to
                            // 1500, ends the event and then clears input.
                            if (qteDone != 0) {
                                qteSucceeded = true;
                                qteAnimator.play(32 + qteKey, 5);
                                qteCooldown = 1500;
                                qteActive = false;
                                clearInput();
                            }
                        }
                        // logic runs in fixed 66 ms ticks, half speed while slow motion is on
                        int tick = 0;
                        // At 50 per frame the sum goes 50 (no tick), then 100 (tick, 34 kept),
                        // then 84 (tick, 18 kept). Slow motion halves each addition. At most one
                        // tick runs per frame, so a delta of 150 runs one tick and keeps only 18.
                        if ((tickAccumulator += frameDelta >> (Actor2.slowMotion > 0 ? 1 : 0)) >= 66) {
                            tickAccumulator %= 66;
                            tick = 1;
                        }
                        // Modes 0 and 5 tick the game and update the camera, and mode 6 ticks
                        // without the camera. Mode 1 runs dialog, mode 2 plays a cinematic and
                        // mode 3 winds one down.
                        switch (gameplayMode) {
                            case 0:
                                if (tick != 0) {
                                    tickGame();
                                }
                                updateCamera();
                                break;
                            case 1:
                                // Speech-bubble dialog. Key 18 leaves at once when the dialog
                                // leads into a skippable cinematic. Otherwise each release of 5 or
                                // 11 counts one hit, and the speaker is cleared once enough hits
                                // are counted.
                                if (dialogActorId > 0) {
                                    if (nextGameplayMode == 2 && cinematicSkippable && wasKeyPressed(18)) {
                                        Actor2 speaker;
                                        (speaker = Actor2.findActor(dialogActorId)).talkTimer = 0;
                                        speaker.talkTarget = -1;
                                        setGameplayMode(nextGameplayMode);
                                        endCinematic();
                                        resetCinematicState();
                                        finishCinematic(cinematicId, false);
                                        playConfirmSound();
                                        break;
                                    }
                                    if (!wasKeyReleased(11) && !wasKeyReleased(5)) {
                                        break;
                                    }
                                    playMoveSound();
                                    Actor2 speaker = Actor2.findActor(dialogActorId);
                                    dialogHits++;
                                    if (dialogHitsNeeded <= dialogHits) {
                                        dialogHits = 0;
                                        dialogHitsNeeded = 0;
                                        speaker.talkTimer = 0;
                                        speaker.talkTarget = -1;
                                        clearInput();
                                        new StringBuffer().append("Goto to State = ").append(nextGameplayMode);
                                        // If the next mode would be dialog mode 1 again, it is
                                        // forced to 0, so the game cannot stay stuck in dialog.
                                        if (1 == nextGameplayMode) {
                                            nextGameplayMode = 0;
                                            new StringBuffer().append("Fail Safe from getting stuck in Dialog Mode = ")
                                                    .append(nextGameplayMode);
                                        }
                                        setGameplayMode(nextGameplayMode);
                                    }
                                    break;
                                }
                                // Text-box dialog. Phase 0 scrolls one lineHeight per press of 5
                                // or 11. With lineHeight 17 and scrollLimit 51 the scroll goes 17,
                                // 34, 51, then steps back to 34, and phase 2 begins with animation
                                // 5. Phase 1 waits for the animator, then loops animation 4. Phase
                                // 2 changes mode once the animation is done.
                                dialogAnimator.update(frameDelta);
                                switch (dialogPhase) {
                                    case 0:
                                        if (cinematicSkippable && wasKeyPressed(18)) {
                                            setGameplayMode(nextGameplayMode);
                                            endCinematic();
                                            resetCinematicState();
                                            finishCinematic(cinematicId, false);
                                            playConfirmSound();
                                        } else if (wasKeyPressed(11) || wasKeyPressed(5)) {
                                            dialogScroll += lineHeight;
                                            playMoveSound();
                                        }
                                        if (dialogScroll >= scrollLimit) {
                                            dialogScroll -= lineHeight;
                                            dialogPhase = 2;
                                            dialogAnimator.play(5, 1);
                                        }
                                        break;
                                    case 1:
                                        if (dialogAnimator.isDone()) {
                                            dialogPhase = 0;
                                            dialogAnimator.play(4, -1);
                                        }
                                        break;
                                    case 2:
                                        if (dialogAnimator.isDone()) {
                                            setGameplayMode(nextGameplayMode);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 2:
                                // Cinematic steps run only on logic ticks. Key 18 ends a skippable
                                // cinematic through finishCinematic with false. Otherwise
                                // runCinematicStep returning true ends it through endCinematic.
                                if (tick != 0) {
                                    tickGame();
                                    if (cinematicSkippable && wasKeyPressed(18)) {
                                        endCinematic();
                                        resetCinematicState();
                                        finishCinematic(cinematicId, false);
                                        break;
                                    }
                                    if (runCinematicStep()) {
                                        endCinematic();
                                    }
                                }
                                break;
                            case 3:
                                // cinematicEndTimer counts down once per tick, and a timer already
                                // at 0 ends on the first tick. At 0 the cinematic actor gets event
                                // 23, actors are repositioned, the hero is shown and unpaused, and
                                // mode 0 resumes. Hero sprite state 41 or 42 at that moment sets
                                // abilityUnlocked, and id -999 also resets the hero's state.
                                if (tick != 0) {
                                    new StringBuffer().append("Ending cinematic, ").append(cinematicEndTimer);
                                    if (--cinematicEndTimer <= 0) {
                                        cinematicEndTimer = 0;
                                        cinematicActor.onEvent(23, -1);
                                        if (cinematicId == -999) {
                                            hero.setState(0);
                                        }
                                        Actor2.updatePositions();
                                        setSoftkeys(-2, -1, false);
                                        if (cinematicEndTimer <= 0) {
                                            hero.hidden = false;
                                            hero.paused = false;
                                            hero.active = false;
                                            setGameplayMode(0);
                                        } else {
                                            new StringBuffer().append("GPS = ").append(gameplayMode);
                                        }
                                        hero.hidden = false;
                                        if (hero.sprite.getState() == 41 || hero.sprite.getState() == 42) {
                                            abilityUnlocked = true;
                                        }
                                    }
                                }
                                // While in mode 3, a hero in state 98 or 33 has its velocity reset
                                // and returns to state 0 on every frame.
                                if (hero.state == 98 || hero.state == 33) {
                                    hero.resetVelocity();
                                    hero.setState(0);
                                }
                                hudDirty = true;
                                break;
                            case 5:
                                if (tick != 0) {
                                    tickGame();
                                }
                                updateCamera();
                                break;
                            case 6:
                                if (tick != 0) {
                                    tickGame();
                                }
                                break;
                            default:
                                break;
                        }
                        // Modes 2 and 3 skip this per-frame position update. Mode 3 calls it
                        // itself when it finishes.
                        if (gameplayMode != 2 && gameplayMode != 3) {
                            Actor2.updatePositions();
                        }
                        Actor2.updateAll(1);
                        // The HUD animator runs only while a message is active or its timer is
                        // still positive.
                        if (hudMessageActive || hudMessageTimer > 0) {
                            hudAnimator.update(frameDelta);
                        }
                        int key;
                        // Key 19, or a pending forced redraw, opens the pause menu unless paused
                        // is set. pauseRequested stops a forced redraw from reopening it until
                        // gameplay is entered again. Only key 19 plays the confirm sound.
                        if (((key = getPressedKey()) == 19 || forceRedraw && !pauseRequested) && !paused) {
                            pauseRequested = true;
                            pauseSound(0);
                            pauseSound(0);
                            clearInput();
                            if (forceRedraw) {
                                selectedSlot = 9999;
                            }
                            menuPositions[4] = 0;
                            setState(10);
                            if (key == 19) {
                                playConfirmSound();
                            }
                        }
                        int cheatEntered;
                        checkCheats: {
                            int cheatKey;
                            // Completing levelSkipSeq issues command 114 with the levelIds entry
                            // after the current level's index.
                            if ((cheatKey = getPressedKey()) == levelSkipSeq[levelSkipStep]) {
                                if (++levelSkipStep == levelSkipSeq.length) {
                                    levelSkipStep = 0;
                                    executeCommand(114, levelIds[levelIndex(currentLevel) + 1], -1, -1, -1);
                                    cheatEntered = 1;
                                    break checkCheats;
                                }
                            } else if (cheatKey != -1) {
                                levelSkipStep = 0;
                            }
                            // Once scoreCheatSeq is fully matched, the step stays at its length
                            // until the next real key, which resets it and ends the frame. Keys 7,
                            // 8 and 9 set points and coins to 1000 and 100, 2000 and 200, or 3000
                            // and 300.
                            if (scoreCheatStep == scoreCheatSeq.length) {
                                if (cheatKey != -1) {
                                    scoreCheatStep = 0;
                                    if (cheatKey == 7) {
                                        Actor2.points = 1000;
                                        coins = 100;
                                    } else if (cheatKey == 8) {
                                        Actor2.points = 2000;
                                        coins = 200;
                                    } else if (cheatKey == 9) {
                                        Actor2.points = 3000;
                                        coins = 300;
                                    }
                                    cheatEntered = 1;
                                } else {
                                    cheatEntered = 0;
                                }
                            } else {
                                if (cheatKey == scoreCheatSeq[scoreCheatStep]) {
                                    new StringBuffer().append("Cheat code: ").append(levelSkipStep);
                                    scoreCheatStep++;
                                } else if (cheatKey != -1) {
                                    scoreCheatStep = 0;
                                }
                                // Each completion of this sequence flips Actor2.godMode.
                                if (cheatKey == godModeSeq[godModeStep]) {
                                    if (++godModeStep == levelSkipSeq.length) {
                                        godModeStep = 0;
                                        if (Actor2.godMode) {
                                            Actor2.godMode = false;
                                        } else {
                                            Actor2.godMode = true;
                                        }
                                        cheatEntered = 1;
                                    } else {
                                        cheatEntered = 0;
                                    }
                                } else {
                                    if (cheatKey != -1) {
                                        godModeStep = 0;
                                    }
                                    cheatEntered = 0;
                                }
                            }
                        }
                        // A frame in which a cheat completes returns before the display-mode key
                        // is read.
                        if (cheatEntered != 0) {
                            return;
                        }
                        // Key 17 cycles displayMode through 0, 1, 2, 3 and back to 0.
                        if (wasKeyPressed(17)) {
                            switch (displayMode) {
                                case 0:
                                    displayMode = 1;
                                    showDebugInfo = false;
                                    break;
                                case 1:
                                    displayMode = 2;
                                    showDebugInfo = false;
                                    break;
                                case 2:
                                    showDebugInfo = true;
                                    displayMode = 3;
                                    break;
                                case 3:
                                    displayMode = 0;
                                    showDebugInfo = false;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    if (phase == 2) {
                        this.renderScene();
                    }
                    return;
                }
            case 15:
                {
                    if (phase == 0) {
                        this.creditsPage = 0;
                        // Credits text 80 is formatted with the application's MIDlet-Version
                        // property.
                        creditsText = replaceFormat(creditsText = getText(80), midlet.getAppProperty("MIDlet-Version"));
                        lineHeight = 17;
                        // The page count rounds up the first value from layoutText in 17-pixel
                        // steps, so 340 gives 20 pages and 341 gives 21. Each page shifts the
                        // layout by creditsPage * 17.
                        scrollLimit = ((creditsLayout = sprites[3].layoutText(creditsText, 220, 999999))[0] + 17 - 1) / 17;
                        setSoftkeys(2, -1, false);
                    }
                    if (phase == 1) {
                        // playMusic is called with track 0 on every update of this screen.
                        playMusic(0, 0, false);
                        int key;
                        // Keys 4 and 12 go forward a page and keys 3 and 10 go back, both
                        // wrapping: forward from the last page returns to page 0, and back from
                        // page 0 goes to scrollLimit - 1.
                        if ((key = getPressedKey()) != 4 && key != 12) {
                            if (key != 3 && key != 10) {
                                if (key == 19) {
                                    // Leaving while 5 or 11 is held sets waitKeyRelease so the
                                    // main menu ignores that press. With mode 4 the exit goes to
                                    // state 30 when DeviceInfo is enabled, and to 6 otherwise. Any
                                    // other mode returns to extras state 8.
                                    if (isKeyHeld(11) || isKeyHeld(5)) {
                                        waitKeyRelease = true;
                                    }
                                    if (mode == 4 && DeviceInfo.isEnabled()) {
                                        setState(30);
                                    } else if (mode != 4) {
                                        setState(8);
                                    } else {
                                        setState(6);
                                    }
                                }
                            } else {
                                if (this.creditsPage > 0) {
                                    this.creditsPage--;
                                } else {
                                    this.creditsPage = scrollLimit - 1;
                                }
                                playMoveSound();
                            }
                        } else {
                            if (this.creditsPage < scrollLimit - 1) {
                                this.creditsPage++;
                            } else {
                                this.creditsPage = 0;
                            }
                            playMoveSound();
                        }
                    }
                    if (phase == 2) {
                        drawFilledRect(screenGraphics, 0, 0, 240, 320, 0);
                        // Text is clipped to the band from y 25 to y 300 so scrolled lines stay
                        // clear of the title and page counter. The full clip is restored before
                        // those are drawn.
                        setClipArea(0, 25, 240, 275);
                        sprites[3].drawLayout(screenGraphics, creditsText, creditsLayout, 120, 25, this.creditsPage * 17,
                                lineHeight, 17);
                        setClipArea(0, 0, 240, 320);
                        sprites[2].drawString(screenGraphics, getText(41), 120, 15, 3);
                        // The counter shows the page counted from 1, for example < 3 / 20 >.
                        drawLabelText(3, 0, new StringBuffer().append("< ").append(this.creditsPage + 1).append(" / ")
                                .append(scrollLimit).append(" >").toString(), 120, 310, 3);
                    }
                    return;
                }
            case 19:
                handleResults(phase);
                return;
            case 20:
                {
                    if (phase == 0) {
                        // Enter marks text 30 for painting and starts the blink with it turned on.
                        setSoftkeys(7, 6, false);
                        menuDirty = true;
                        blinkTimer = 0;
                        blinkOn = true;
                    }
                    if (phase == 3) {
                        // Leaving restores 3 lives in Actor2 and in saveData[36], removes the
                        // level's score from totalScore, resets the level clock and writes the
                        // save, whichever key was used.
                        saveData[36] = 3;
                        Actor2.lives = 3;
                        totalScore = (int) (totalScore - levelScore);
                        levelScore = 0L;
                        levelStartMillis = 0L;
                        writeSave();
                    }
                    if (phase == 1) {
                        int key;
                        // Key 18 retries through loadingMode 3, which hides the progress bar. Key
                        // 19 returns to the main menu at slot 0 through the loading screen.
                        if ((key = getPressedKey()) == 18) {
                            loadingMode = 3;
                            setState(4);
                        } else if (key == 19) {
                            menuAnimator.play(2, 1);
                            menuPositions[0] = 0;
                            loadingMode = 2;
                            nextState = 6;
                            setState(4);
                            levelProgress = 0;
                        }
                    }
                    if (phase == 2) {
                        // After a blink-off frame or a forced redraw, the scene and HUD are
                        // repainted to erase text 26. Setting menuDirty then makes text 30 draw
                        // again on top.
                        if (blinkRedraw || forceRedraw) {
                            blinkRedraw = false;
                            this.renderScene();
                            fullRedraw = true;
                            this.drawHud();
                            menuDirty = true;
                        }
                        if (menuDirty) {
                            drawLabelText(3, 0, getText(30), 120, 150, 3);
                            menuDirty = false;
                        }
                        // blinkTimer counts down by frameDelta. Each time it runs out, the blink
                        // flips and the timer reloads to 500. Turning on draws text 26, and
                        // turning off schedules the repaint above for the next frame.
                        if (blinkTimer <= 0) {
                            blinkOn = !blinkOn;
                            blinkTimer = 500;
                            if (blinkOn) {
                                drawLabelText(3, 0, getText(26), 120, 55, 3);
                                break;
                            }
                            blinkRedraw = true;
                            break;
                        }
                        blinkTimer -= frameDelta;
                    }
                    return;
                }
            case 24:
                handleMessageState(phase);
                return;
            case 27:
                if (phase != 3) {
                    // This body runs for enter, update and paint alike. Keys map to DeviceInfo
                    // commands in pairs: 5, 11 or 18 give 25; 10 or 3 give 23; 12 or 4 give 24; 8
                    // or 1 give 21; 14 or 2 give 32; 19 gives 26; any other key gives 0.
                    int command = 0;
                    int key = getPressedKey();
                    clearInput();
                    if (key != 5 && key != 11 && key != 18) {
                        if (key != 10 && key != 3) {
                            if (key != 12 && key != 4) {
                                if (key != 8 && key != 1) {
                                    if (key != 14 && key != 2) {
                                        if (key == 19) {
                                            command = 26;
                                        }
                                    } else {
                                        command = 32;
                                    }
                                } else {
                                    command = 21;
                                }
                            } else {
                                command = 24;
                            }
                        } else {
                            command = 23;
                        }
                    } else {
                        command = 25;
                    }
                    // When DeviceInfo.checkFlag returns true, this screen ends and the main menu
                    // loads with loadingMode 5.
                    if (DeviceInfo.checkFlag(command)) {
                        nextState = 6;
                        loadingMode = 5;
                        setState(4);
                        menuAnimator.play(1, 1);
                    }
                    DeviceInfo.draw(screenGraphics);
                    // While DeviceInfo.getStatus returns 0, string 22 is drawn over its screen.
                    if (DeviceInfo.getStatus() == 0) {
                        drawLabelText(3, 0, getStringAt(22), 120, 155, 33);
                        return;
                    }
                }
                break;
            case 29:
                handleRecordsState(phase);
                return;
            case 30:
                handleLeaderboardState(phase);
                return;
            default:
                {
                    new StringBuffer().append("State [").append(currentState).append("] is undefined.");
                    break;
                }
        }
    }
}
