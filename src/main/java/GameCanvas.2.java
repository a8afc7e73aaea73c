/*
 * Runs the game's screen state machine on a 320x240 canvas. updateState receives a phase code and
 * switches on the static state field to per-screen code that builds menus, reads touch input,
 * advances loading, runs gameplay and paints. Screens hand off through setState, usually by
 * setting nextState and loadType first and passing through the loading screen (state 4). Menus
 * instead set transition plus nextState. Almost all data sits in static fields that every screen
 * shares, such as the touch flags, keyStates, the sprites array, savedCursor and the dialog and
 * banner fields, so each screen's enter phase must reset what the previous screen left behind.
 * During play, touches become keyStates entries, and a 66 ms tick accumulator decides how often
 * stepFrame runs.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that also implements Runnable; every field except fontTables is static, so all screens
 * read and write one shared set of game state rather than per-instance copies.
 */
public final class GameCanvas extends Canvas implements Tuning, ScreenLayout, Runnable {
    public static Actor leadActor;
    /**
     * Read when gameplay is entered: 10 means play is resuming from the pause screen, and 4 means
     * it follows the loading screen.
     */
    private static int previousState;
    /**
     * Selects the branch updateState runs; the shown code changes it only through setState, never
     * by direct assignment.
     */
    public static int state;
    /**
     * Set to 8 together with restartPending when an options confirmation asks for the options
     * screen to be rebuilt.
     */
    private static int returnState;
    /**
     * While true, the gameplay update will not open the pause screen, even on the back action or
     * an interruption.
     */
    private static boolean restartPending;
    private static boolean redrawFlag;
    private static int saveId;
    private static int loadIndex;
    private static int loadMode;
    private static int loadProgress;
    private static int loadTotal;
    /**
     * Chooses the kind of load startLoading runs; 1 marks a level load, which shows the level
     * title page and waits for a tap before levels below 5 finish. The loading screen sets it to 4
     * when it leaves.
     */
    public static int loadType;
    /**
     * Screen the loading screen or a menu transition leads to once it completes.
     */
    public static int nextState;
    private static boolean waitForKey;
    private static boolean loadDone;
    private static boolean loadVisible;
    private static boolean clearLoadScreen;
    private static String pendingText;
    private static int[][] levelTable;
    private static SpriteSheet titleBackground;
    private static int skipMode;
    /**
     * Remembered menu cursors by slot: 0 main menu, 2 options, 3 sub menu, 4 pause, 11 the screen
     * of state 29. Screens store menuIndex here when they leave and zero a slot before entering
     * its screen fresh.
     */
    private static int[] savedCursor;
    /**
     * Entries of the current menu. Selection code masks each entry with 0xfffffff and compares
     * only the low 28 bits with item ids, so bits above those never change which item matches.
     */
    private static int[] menuItems;
    private static int menuIndex;
    private static int menuScroll;
    /**
     * Written as 4 before an ordinary move to nextState and as 5 before a confirmation dialog or
     * an options restart.
     */
    private static int transition;
    private static int subMenu;
    private static int menuAction;
    /**
     * dialogTapCount counts taps during a speaker dialog; when it reaches dialogTapLimit, both are
     * zeroed and play leaves dialog mode.
     */
    private static int dialogTapLimit;
    private static int dialogTapCount;
    private static int[] mainMenuItems;
    private static int[] optionItems;
    public static final int[] slotOrder;
    private static int[] levelTitleIds;
    private static int[] helpItems;
    private static int[] extraItems;
    private static int[] subMenuItems;
    private static int[] subMenuItemsAlt;
    private static int[] optionsMenuItems;
    private static int[] pauseItems;
    private static boolean inTransition;
    private static boolean dialogClosed;
    private static int dialogId;
    private static int dialogAnswer;
    private static int[] confirmItems;
    private static short[] textOffsets;
    private static byte[] levelData;
    private static short[] tileData;
    private static boolean[] levelUnlocked;
    private static byte[] itemCounts;
    private static Actor[] actors;
    /**
     * Allows the skip corner at (0, 240) to end a cutscene or a dialog that leads into one.
     */
    private static boolean skippable;
    static int scriptEvent;
    private static Actor controlledActor;
    static int qteEffectTimer;
    static int loadCounter;
    private static boolean newGame;
    static boolean hudDirty;
    private static int lastCoinCount;
    private static int hudLevel;
    private static int hudRedrawCounter;
    private static boolean controlsVisible;
    private static boolean endingShown;
    private static int dialogPortrait;
    public static int totalScore;
    private static long logoStartTime;
    private static int loadFrames;
    private short[][] fontTables;
    private static boolean titleDrawn;
    private static boolean titleReady;
    private static long levelStartTime;
    private static long pauseStartTime;
    private static int elapsedSeconds;
    public static long playTime;
    private static int maxCombo;
    public static int sessionScore;
    private static int bannerTimer;
    private static boolean pauseTriggered;
    private static boolean fromMainMenu;
    public static int bannerId;
    private static boolean letterboxEnabled;
    public static int debugMode;
    private static boolean resumeFlag;
    public static boolean bannerRight;
    private static boolean debugOverlay;
    private static boolean debugFlag;
    private static int endingTimer;
    private static Image[] logoImages;
    private static SpriteSheet loadingSprite;
    public static SpriteSheet[] sprites;
    public static Animation bannerAnim;
    public static boolean gameCompleted;
    public static int lives;
    private static int menuRedraw;
    private static int dialogActorId;
    private static int letterboxPhase;
    private static int letterboxStep;
    private static boolean menuLocked;
    private static boolean optionFlag;
    private static int[] levelMusic;
    private static int currentMusic;
    static boolean bannerActive;
    static int pendingCount;
    private static boolean fixedLoadTotal;
    private static boolean screenDirty;
    /**
     * Collects frameTime between gameplay ticks; it keeps the remainder so the tick rate stays
     * steady when frame times vary.
     */
    private static int tickAccumulator;
    /**
     * Gameplay sub-mode: 0 and 5 read player controls, 1 is dialog, 2 is cutscene, 3 is the ending
     * cinematic, and 6 steps the world without reading controls.
     */
    public static int gameMode;
    public static int nextGameMode;
    private static boolean musicPending;
    public static int levelNumber;
    public static Actor cameraActor;
    public static Actor hero;
    private static byte[] settings;
    private static Animation dialogAnim;
    private static int dialogTextPos;
    private static int dialogTextEnd;
    public static String dialogText;
    private static short[] dialogLines;
    public static int dialogLineStep;
    /**
     * Boxed dialog phase: 1 waits for the opening sequence, 0 shows text and accepts taps, and 2
     * waits for the closing sequence before leaving dialog mode.
     */
    private static int dialogPhase;
    static int eventCounter;
    static short progressFlags;
    /**
     * 0 draws the closing bars, 1 paints the whole screen black each frame, and -1 draws nothing.
     */
    private static int fadePhase;
    static int pendingEvent;
    private static Animation qteAnim;
    public static int qteKey;
    public static boolean qteActive;
    public static boolean qteSucceeded;
    /**
     * Remaining hold time for a hold-type quick-time event. Any value above zero selects hold mode
     * over tap mode.
     */
    private static int qteHoldTime;
    private static boolean touchPressed;
    private static boolean touchDragged;
    private static boolean touchHeld;
    private static boolean touchReleased;
    private static int touchX;
    private static int touchY;
    private static int tapX;
    private static int tapY;
    /**
     * -1 while the pad is untouched; otherwise 0..7, counter-clockwise from up in 45-degree
     * sectors.
     */
    private static int padDirection;
    private static int buttonAFrame;
    private static int buttonBFrame;
    private static int pauseButtonFrame;
    /**
     * Ordered rectangles given to pointInRect; taps on the main menu must hit them one after
     * another within 3 seconds of each other.
     */
    private static int[][] cheatSequence;
    private static int[] cheatToggleRect;
    private static boolean cheatUnlocked;
    private static int cheatStep;
    private static long cheatTime;
    /**
     * When on, the pad pans the camera and hero directly instead of running the normal game
     * update.
     */
    private static boolean freeCamera;
    public static Graphics graphics = null;
    private static boolean interrupted;
    static int frameTime;
    /**
     * Per-key values written from touch input during play: 1 while held, -1 on release, and for
     * index 11 a further 10 added while dragging.
     */
    private static byte[] keyStates;
    /**
     * Table resolution: the ratio of the smaller to the larger pad offset is scaled into
     * 0..atanSteps, so atanTable needs atanSteps + 1 entries.
     */
    private static int atanSteps = 256;
    /**
     * Built lazily the first time the pad is touched and kept for the rest of the run.
     */
    private static int[] atanTable;
    /**
     * Quarter, half, three-quarter and full turns in toAngle's units; the pad code only compares
     * against these, so it does not depend on the scale toAngle uses.
     */
    private static int angle90 = toAngle(90);
    private static int angle180 = toAngle(180);
    private static int angle270 = toAngle(270);
    private static int angle360 = toAngle(360);

    // Runs the current state for one phase: 0 enter, 1 update, 2 paint, 3 leave.
    private void updateState(int phase) {
        // Each case handles all four phases of one screen and most return directly, so nothing
        // after the switch runs for them; case 27 and an unknown state fall out through break
        // instead.
        switch (state) {
            case 1:
                {
                    if (phase == 0) {
                        // The array is reallocated on every enter, so the first slot is always
                        // null here and the logo is loaded again each time. A failed load leaves
                        // it null, and the paint phase then shows only black.
                        if ((logoImages = new Image[2])[0] == null) {
                            try {
                                logoImages[0] = Image.createImage("/logo1.png");
                            } catch (Exception e1) {}
                        }
                        // Start of the logo display; update moves on to state 2 once more than 3.5
                        // seconds have passed since this moment.
                        logoStartTime = System.currentTimeMillis();
                    }
                    if (phase == 1 && System.currentTimeMillis() - logoStartTime > 3500L) {
                        setState(2);
                    }
                    if (phase == 2) {
                        fillRect(graphics, 0, 0, 320, 240, 0);
                        if (logoImages[0] != null) {
                            drawImage(graphics, logoImages[0], 160, 120, 3, true);
                        }
                    }
                    return;
                }
            case 2:
                {
                    if (phase == 0) {
                        // Holds 17 sheets; the shown code fills slot 3 with the font, and reads 16
                        // as the menu background, 15 as the touch controls, 5 as HUD and portrait
                        // frames, and 10 for the quick-time target.
                        sprites = new SpriteSheet[17];
                        loadIndex = 0;
                        loadFrames = 0;
                        prepareResources();
                        screenDirty = true;
                        if (loadingSprite == null) {
                            try {
                                // The loading sprite comes from its own pack, which is closed
                                // straight away. Any exception leaves loadingSprite null, and the
                                // paint phase then draws black without the caption.
                                openPack("/4");
                                loadingSprite = loadSprite(1, 1, true, true);
                                closePack();
                            } catch (Exception e1) {}
                        }
                    }
                    if (phase == 1) {
                        // For the first 30 updates no loading step runs. After that, loadStep runs
                        // once per update until it returns false. The title screen is then reached
                        // through the loading screen with load type 0.
                        if (++loadFrames > 30 && !loadStep()) {
                            nextState = 3;
                            loadType = 0;
                            setState(4);
                        }
                        // The font is prepared on the very first update because the paint phase
                        // draws the loading caption with sprites[3]. Its character table is the
                        // second table read from pack 2.
                        if (loadFrames == 1) {
                            prepareFonts();
                            openPack("/2");
                            fontTables[0] = (short[]) readResource(0);
                            fontTables[1] = (short[]) readResource(1);
                            sprites[3] = loadSprite(3, 7, true, true);
                            sprites[3].setCharTable(fontTables[1]);
                            sprites[3].setLineSpacing(4);
                            sprites[3].setCharSpacing(2);
                        }
                    }
                    if (phase == 2) {
                        fillRect(graphics, 0, 0, 320, 240, 0);
                        if (loadingSprite != null) {
                            loadingSprite.drawFrame(graphics, 0, 160, 110, 0);
                            // Caption wrapped to 312 pixels so it keeps a 4-pixel margin on each
                            // side of the 320-pixel screen.
                            short[] lines = sprites[3].wrapText(getMenuText(27), 312, -1);
                            sprites[3].drawWrappedText(graphics, getMenuText(27), lines, 160, 160, 0, -1, 33);
                        }
                    }
                    // Leaving frees the logo image, resource group 0 and the loading sprite; the
                    // font in sprites[3] stays loaded for later screens.
                    if (phase == 3) {
                        logoImages[0] = null;
                        releaseGroup(0);
                        loadingSprite = null;
                    }
                    return;
                }
            case 3:
                {
                    if (phase == 0) {
                        fillRect(graphics, 0, 0, 320, 240, 0);
                        // Bit 0 of settings[1] decides whether music starts already on enter;
                        // musicPending then makes the first update call playMusic again either
                        // way.
                        if ((settings[1] & 1) != 0) {
                            playMusic(0, 0, false);
                        }
                        setSoftKeys(-1, -1, false);
                        loadTitleArt(3);
                        musicPending = true;
                    }
                    if (phase == 1) {
                        if (musicPending) {
                            playMusic(0, 0, false);
                            musicPending = false;
                        } else if (touchReleased) {
                            setState(6);
                        }
                    }
                    if (phase == 2) {
                        // The menu background is drawn during transitions; otherwise the title art
                        // is drawn, or black if it did not load.
                        if (inTransition) {
                            sprites[16].drawFrame(graphics, 0, 0, 0, 0);
                        } else if (titleBackground != null) {
                            titleBackground.drawFrame(graphics, 0, 160, 120, 0);
                        } else {
                            fillRect(graphics, 0, 0, 320, 240, 0);
                        }
                        // Bit 9 of the millisecond clock flips every 512 ms, so the prompt blinks,
                        // and it appears only after titleReady is set.
                        if ((System.currentTimeMillis() & 0x200L) != 0L && titleReady) {
                            drawText(3, 0, getMenuText(24), 160, 210, 17);
                        }
                    }
                    return;
                }
            case 4:
                {
                    if (phase == 0) {
                        setSoftKeys(-1, -1, false);
                        startLoading(loadType);
                        titleDrawn = false;
                        // Keys are flushed on entering the loading screen so input from the
                        // previous screen does not reach the next one.
                        flushKeys(0);
                        flushKeys(0);
                        sprites[3].setPalette(0);
                        loadCounter = 0;
                        // Remembers the level being loaded; the HUD frame choice during play is
                        // made from this value.
                        hudLevel = levelNumber;
                    }
                    if (phase == 3) {
                        // Reset on leave; gameplay entry writes the same value, so a later load
                        // that wants another type must set loadType before calling setState(4).
                        loadType = 4;
                    }
                    if (phase == 1) {
                        processLoad();
                        // For level loads before level 5, the update returns early unless a tap
                        // was released. The finishing steps below therefore wait on the title page
                        // until the player taps, while processLoad has already run for this
                        // update.
                        if ((loadType == 1 || loadMode == 1) && levelNumber < 5 && !touchReleased) {
                            return;
                        }
                        // Once loading reports done, one more loadStep completes it. Level loads
                        // (loadMode 1) then release group 7, and the HUD is marked for a full
                        // redraw.
                        if (loadDone && !interrupted) {
                            loadStep();
                            if (loadMode == 1) {
                                releaseGroup(7);
                            }
                            hudDirty = true;
                            hudRedrawCounter = 0;
                        }
                    }
                    if (phase == 2 && loadVisible) {
                        setClipRect(0, 0, 320, 240);
                        // A full clear is done when asked, after an interruption, or on level 5,
                        // which always uses the progress bar.
                        if (clearLoadScreen || interrupted || levelNumber == 5) {
                            fillRect(graphics, 0, 0, 320, 240, 0);
                        }
                        // The progress bar is used for non-level loads and always on level 5.
                        // Level loads otherwise show the title page with a percentage line.
                        if (loadType != 1 && loadMode != 1 && !fixedLoadTotal || levelNumber == 5) {
                            if (loadVisible && loadType != 3 || levelNumber == 5) {
                                int percent;
                                int rounded;
                                // Percent is snapped down to tens, and anything above 95 is shown
                                // as 100. Example: 37 of 50 loaded gives 74, shown as 70, so the
                                // bar is 70*240/100 = 168 pixels wide.
                                if ((percent = 100 * loadProgress / loadTotal) > 95) {
                                    rounded = 100;
                                } else {
                                    rounded = percent / 10 * 10;
                                }
                                int barWidth;
                                // A full 240 is cut to 236 so the fill, which starts at x 42, ends
                                // at 278, inside the black box that ends at x 279.
                                if ((barWidth = rounded * 240 / 100) >= 240) {
                                    barWidth = 236;
                                }
                                // Three nested rectangles: the white frame, a black inside one
                                // pixel in, and the coloured fill two pixels in.
                                fillRect(graphics, 40, 224, 240, 7, 16777215);
                                fillRect(graphics, 41, 225, 238, 5, 0);
                                fillRect(graphics, 42, 226, barWidth, 3, 16216881);
                            }
                        } else {
                            // The title page is painted once per visit. Later frames only clear
                            // the strip around the soft-key line to redraw the prompt or the
                            // percentage, unless an interruption forces a full repaint.
                            if (titleDrawn && !interrupted) {
                                fillRect(graphics, 0, ScreenLayout.SOFTKEY_Y - 20, 320, 50, 0);
                            } else {
                                fillRect(graphics, 0, 0, 320, 240, 0);
                                // The heading is menu text picked through levelTitleIds by
                                // levelGroup; the description is game text 99 plus the level
                                // number, wrapped to 312 pixels.
                                sprites[3].drawString(graphics, getMenuText(levelTitleIds[levelGroup(levelNumber)]), 160, 38, 3);
                                String s1 = getGameText(99 + levelNumber);
                                short[] lines = sprites[3].wrapText(s1, 312, -1);
                                sprites[3].drawWrappedText(graphics, s1, lines, 160, 130, 0, -1, 3);
                                titleDrawn = true;
                            }
                            // Cleared on every level-load paint; the gameplay update later points
                            // this slot at the font sprite if it is still null.
                            sprites[2] = null;
                            // With waitForKey set, the tap prompt blinks every 256 ms once loading
                            // is done; the break leaves the state switch.
                            if (waitForKey && loadDone && (System.currentTimeMillis() & 0x100L) != 0L) {
                                drawText(3, 0, getMenuText(24), 159, ScreenLayout.SOFTKEY_Y, 17);
                                break;
                            }
                            if (!loadDone) {
                                int percent;
                                int rounded;
                                // Same rounding as the bar, but against a fixed total of 72 when
                                // fixedLoadTotal is set, otherwise loadTotal.
                                if ((percent = 100 * loadProgress / (fixedLoadTotal ? 72 : loadTotal)) > 95) {
                                    rounded = 100;
                                } else {
                                    rounded = percent / 10 * 10;
                                }
                                drawText(3, 0, new StringBuffer().append(getMenuText(22)).append(" ").append(rounded).append("%").toString(),
                                        160, ScreenLayout.SOFTKEY_Y - 1, 17);
                                break;
                            }
                        }
                    }
                    return;
                }
            case 6:
                {
                    if (phase == 0) {
                        buildMenu(0, mainMenuItems, 9, 0);
                        // A settings[9] of zero hides item 76, which restores a checkpoint; a
                        // nonzero value hides item 126, which starts from level 0. Exactly one of
                        // the two is offered.
                        if (settings[9] == 0) {
                            setMenuItemHidden(76, true);
                        } else {
                            setMenuItemHidden(126, true);
                        }
                        // The Extras entry (49) and store entry (128) are hidden whenever Extras
                        // reports them unavailable.
                        if (!Extras.isAvailable()) {
                            setMenuItemHidden(49, true);
                        }
                        if (!Extras.isStoreAvailable()) {
                            setMenuItemHidden(128, true);
                        }
                        fillRect(graphics, 0, 0, 320, 240, 0);
                        setSoftKeys(-1, 43, false);
                        if (!Extras.isAvailable()) {
                            setMenuItemHidden(49, true);
                        }
                        if (!Extras.isStoreAvailable()) {
                            setMenuItemHidden(128, true);
                        }
                        // Music left pending by the title screen starts here if the title screen
                        // did not start it first.
                        if (musicPending) {
                            playMusic(0, 0, false);
                            musicPending = false;
                        }
                        menuRedraw = 1;
                        screenDirty = true;
                    }
                    if (phase == 3) {
                        savedCursor[0] = menuIndex;
                    }
                    if (phase == 1) {
                        // A closed dialog uses up this update and forces a menu redraw; answering
                        // 1 to dialog 25 flushes keys and exits the game.
                        if (dialogClosed) {
                            dialogClosed = false;
                            menuRedraw = 1;
                            if (dialogId == 25 && dialogAnswer == 1) {
                                flushKeys(0);
                                exitGame();
                                break;
                            }
                        } else {
                            // Secret tap sequence that unlocks the free camera toggle.
                            int[] target = cheatSequence[cheatStep];
                            // A correct tap advances cheatStep and records the time. After the
                            // last rectangle, the step stays on the last index and cheatUnlocked
                            // becomes true; a correct tap before that clears it. A tap elsewhere
                            // restarts at 0, and so does any update more than 3 seconds after the
                            // last correct tap.
                            if (touchReleased && pointInRect(tapX, tapY, target[0], target[1], target[2], target[3])) {
                                cheatStep++;
                                cheatTime = System.currentTimeMillis();
                                if (cheatStep >= cheatSequence.length) {
                                    cheatStep = cheatSequence.length - 1;
                                    cheatUnlocked = true;
                                } else {
                                    cheatUnlocked = false;
                                }
                            } else if (touchReleased) {
                                cheatStep = 0;
                            }
                            if (System.currentTimeMillis() - cheatTime > 3000L) {
                                cheatStep = 0;
                            }
                            handleMenuKeys();
                            // Actions 5, 11 and 18 are the select actions checked by every menu
                            // here, and 19 is back. menuLocked blocks selection on this screen.
                            if ((menuAction == 5 || menuAction == 11 || menuAction == 18) && !menuLocked) {
                                menuAction = 0;
                                playClickSound();
                                // Item 126 starts a run from level 0 through the loading screen
                                // with the level load type, zeroing max combo, session score and
                                // play time.
                                if ((menuItems[menuIndex] & 0xfffffff) == 126) {
                                    savedCursor[0] = menuIndex;
                                    resumeFlag = false;
                                    transition = 5;
                                    levelNumber = 0;
                                    flushKeys(0);
                                    nextState = 14;
                                    loadType = 1;
                                    setState(4);
                                    newGame = true;
                                    maxCombo = 0;
                                    sessionScore = 0;
                                    playTime = 0L;
                                    levelStartTime = 0L;
                                } else if ((menuItems[menuIndex] & 0xfffffff) == 132) {
                                    transition = 4;
                                    nextState = 29;
                                    savedCursor[11] = 0;
                                } else if ((menuItems[menuIndex] & 0xfffffff) == 76) {
                                    resumeFlag = false;
                                    // Item 76 takes the level from slotOrder[settings[9]];
                                    // a stored level of 5 is replaced by 4. The save is then
                                    // restored before loading.
                                    levelNumber = slotOrder[settings[9]] == 5 ? slotOrder[settings[9]] - 1 : slotOrder[settings[9]];
                                    flushKeys(0);
                                    restoreGame((long) saveId);
                                    nextState = 14;
                                    loadType = 1;
                                    setState(4);
                                } else if ((menuItems[menuIndex] & 0xfffffff) == 38) {
                                    // Item 38 opens options, marked as coming from the main menu
                                    // so back returns here and the main-menu-only items appear.
                                    fromMainMenu = true;
                                    savedCursor[2] = 0;
                                    transition = 4;
                                    nextState = 8;
                                } else if ((menuItems[menuIndex] & 0xfffffff) == 49) {
                                    flushKeys(0);
                                    // Extras then runs in state 27 until Extras.update returns
                                    // true, which sends play back to the main menu through the
                                    // loading screen.
                                    Extras.open("", 0);
                                    setState(27);
                                    setSoftKeys(-1, -1, false);
                                } else if ((menuItems[menuIndex] & 0xfffffff) == 128 && Extras.isStoreAvailable()) {
                                    flushKeys(0);
                                    Extras.start();
                                    Extras.update(0);
                                    Extras.paint(graphics);
                                }
                            }
                        }
                        // updateMenu runs on every update, including one that only consumed a
                        // closed dialog.
                        updateMenu(true);
                    }
                    // The menu is repainted only when something marked the screen dirty or after
                    // an interruption, and the dirty flag is then cleared.
                    if (phase == 2 && (screenDirty || interrupted)) {
                        sprites[16].drawFrame(graphics, 0, 0, 0, 0);
                        if (!inTransition && !dialogClosed) {
                            drawMenu(graphics);
                        }
                        screenDirty = false;
                    }
                    return;
                }
            case 7:
                updateInfoScreen(phase);
                return;
            case 8:
                {
                    if (phase == 0) {
                        buildMenu(2, optionsMenuItems, 7, 2);
                        setSoftKeys(-1, 2, false);
                        // Item 65 is shown only from the main menu with a checkpoint saved
                        // (settings[9] nonzero), and item 41 only from the main menu.
                        if (settings[9] == 0 || !fromMainMenu) {
                            setMenuItemHidden(65, true);
                        }
                        if (!fromMainMenu) {
                            setMenuItemHidden(41, true);
                        }
                        menuRedraw = 1;
                        screenDirty = true;
                        resetTouch();
                    }
                    if (phase == 3) {
                        savedCursor[2] = menuIndex;
                    }
                    if (phase == 1) {
                        if (dialogClosed) {
                            dialogClosed = false;
                            menuRedraw = 1;
                            // Answer 1 to dialog 68 clears progressFlags and saved progress, then
                            // hides item 65. Answer 1 to any other dialog rebuilds the options
                            // screen with the cursor at the top.
                            if (dialogId == 68 && dialogAnswer == 1) {
                                progressFlags = 0;
                                resetProgress();
                                saveProgress();
                                setMenuItemHidden(65, true);
                            } else if (dialogAnswer == 1) {
                                transition = 5;
                                nextState = 8;
                                returnState = 8;
                                restartPending = true;
                                savedCursor[2] = 0;
                                menuIndex = 0;
                            }
                        } else {
                            handleMenuKeys();
                            if (menuAction != 18 && menuAction != 5 && menuAction != 11) {
                                // Back returns to the main menu or to the pause screen, depending
                                // on where options was opened from.
                                if (menuAction == 19) {
                                    transition = 4;
                                    if (fromMainMenu) {
                                        nextState = 6;
                                    } else {
                                        nextState = 10;
                                    }
                                }
                            } else {
                                // Items 14, 39 and 41 move to states 9, 24 and 15; item 65 opens
                                // confirmation dialog 68 instead of changing screen.
                                if ((menuItems[menuIndex] & 0xfffffff) == 14) {
                                    savedCursor[3] = 0;
                                    subMenu = 1;
                                    transition = 4;
                                    nextState = 9;
                                } else if ((menuItems[menuIndex] & 0xfffffff) == 39) {
                                    transition = 4;
                                    nextState = 24;
                                } else if ((menuItems[menuIndex] & 0xfffffff) == 41) {
                                    transition = 4;
                                    nextState = 15;
                                } else if ((menuItems[menuIndex] & 0xfffffff) == 65) {
                                    transition = 5;
                                    showConfirm(68, 0, true);
                                }
                                // Every selection except item 15 plays the click.
                                if ((menuItems[menuIndex] & 0xfffffff) != 15) {
                                    playClickSound();
                                }
                            }
                        }
                        updateMenu(true);
                    }
                    if (phase == 2 && (screenDirty || interrupted)) {
                        // When opened from the main menu, the menu background is drawn behind the
                        // list; when opened from pause, black is drawn.
                        if (fromMainMenu) {
                            sprites[16].drawFrame(graphics, 0, 0, 0, 0);
                        } else {
                            fillRect(graphics, 0, 0, 320, 240, 0);
                        }
                        if (!inTransition && !dialogClosed) {
                            drawHeader(sprites[2], getMenuText(38), 0, 160, 33, 3);
                            drawMenu(graphics);
                            setClipRect(0, 0, 320, 240);
                        }
                        if (interrupted && !inTransition) {
                            drawMenu(graphics);
                        }
                        screenDirty = false;
                    }
                    return;
                }
            case 9:
                {
                    if (phase == 0) {
                        // subMenu 1 selects the first item list; any other value selects the
                        // alternative list.
                        buildMenu(3, subMenu == 1 ? subMenuItems : subMenuItemsAlt, 7, 1);
                        setSoftKeys(-1, 2, false);
                        menuRedraw = 1;
                        screenDirty = true;
                    }
                    if (phase == 1) {
                        if (dialogClosed) {
                            dialogClosed = false;
                        } else {
                            handleMenuKeys();
                            if (menuAction != 18 && menuAction != 5 && menuAction != 11) {
                                if (menuAction == 19) {
                                    transition = 4;
                                    nextState = 8;
                                }
                            } else {
                                // Items 15 and 127 open their own confirmation dialogs and set
                                // subMenu to 2 or 3, which keeps the header drawn. A click plays
                                // for any selection on this screen.
                                if ((menuItems[menuIndex] & 0xfffffff) == 15) {
                                    subMenu = 2;
                                    transition = 5;
                                    showConfirm(15, 0, true);
                                } else if ((menuItems[menuIndex] & 0xfffffff) == 127) {
                                    subMenu = 3;
                                    transition = 5;
                                    showConfirm(127, 0, true);
                                }
                                playClickSound();
                            }
                        }
                        updateMenu(true);
                    }
                    if (phase == 2 && (screenDirty || interrupted)) {
                        if (fromMainMenu) {
                            sprites[16].drawFrame(graphics, 0, 0, 0, 0);
                        } else {
                            fillRect(graphics, 0, 0, 320, 240, 0);
                        }
                        if (!inTransition && !dialogClosed) {
                            drawMenu(graphics);
                        }
                        setClipRect(0, 0, 320, 240);
                        // The header is drawn for sub menus 1 to 3 only.
                        switch (subMenu) {
                            case 1:
                            case 2:
                            case 3:
                                drawHeader(sprites[2], getMenuText(14), 0, 160, 33, 3);
                                break;
                            default:
                                break;
                        }
                        screenDirty = false;
                    }
                    return;
                }
            case 10:
                updatePauseMenu(phase);
                return;
            case 11:
                {
                    if (phase == 0) {
                        // This is the options list as reached from the pause screen: items 65 and
                        // 21 are hidden and the cursor starts at the top each time.
                        buildMenu(2, optionsMenuItems, 3, 2);
                        setMenuItemHidden(65, true);
                        setMenuItemHidden(21, true);
                        setSoftKeys(2, 0, false);
                        menuRedraw = 1;
                        menuIndex = 0;
                        menuScroll = 0;
                        screenDirty = true;
                    }
                    if (phase == 3) {
                        savedCursor[2] = menuIndex;
                    }
                    if (phase == 1) {
                        handleMenuKeys();
                        int action;
                        // This screen takes its action from readMenuAction rather than the
                        // menuAction field; back returns to pause and item 14 opens state 12.
                        if ((action = readMenuAction()) != 18 && action != 5 && action != 11) {
                            if (action == 19) {
                                transition = 4;
                                nextState = 10;
                            }
                        } else {
                            playClickSound();
                            if ((menuItems[menuIndex] & 0xfffffff) == 14) {
                                savedCursor[3] = 0;
                                subMenu = 1;
                                transition = 4;
                                nextState = 12;
                            }
                        }
                        updateMenu(true);
                    }
                    if (phase == 2 && (screenDirty || interrupted)) {
                        fillRect(graphics, 0, 0, 320, 240, 0);
                        drawHeader(sprites[3], getMenuText(38), 0, ScreenLayout.MENU_TITLE_X, 33, 36);
                        drawHelpList();
                        setClipRect(0, 0, 320, 240);
                        screenDirty = false;
                    }
                    return;
                }
            case 12:
                updateHelpText(phase);
                return;
            case 14:
                {
                    if (phase == 0) {
                        // Entering gameplay unpauses actors, clears the letterbox and ending
                        // timers, and sets loadType to 4.
                        Actor.paused = false;
                        setSoftKeys(-2, -1, false);
                        loadType = 4;
                        letterboxStep = 0;
                        endingTimer = 0;
                        letterboxPhase = 0;
                        // A recorded pause start is folded into elapsedSeconds in whole seconds
                        // and then cleared.
                        if (pauseStartTime > 0L) {
                            elapsedSeconds = (int) (elapsedSeconds + (System.currentTimeMillis() - pauseStartTime) / 1000L);
                            pauseStartTime = 0L;
                        }
                        // Returning from pause keeps the level clock and music and starts with the
                        // letterbox at step 5. Any other entry restarts the clock and plays the
                        // level's track from levelMusic.
                        if (previousState == 10) {
                            flushKeys(0);
                            letterboxStep = 5;
                        } else {
                            pauseStartTime = 0L;
                            elapsedSeconds = 0;
                            levelStartTime = System.currentTimeMillis();
                            currentMusic = levelMusic[levelNumber];
                            playMusic(0, currentMusic, false);
                        }
                        pauseTriggered = false;
                        Actor.inputLocked = false;
                        controlledActor = hero;
                        // When skipping is allowed during a cutscene, or during a dialog that
                        // leads into one, the soft keys switch to the (-2, 5) pair.
                        if (skippable && (gameMode == 2 || gameMode == 1 && nextGameMode == 2)) {
                            setSoftKeys(-2, 5, false);
                        }
                        // Arriving from loading sets fadePhase 1, which paints the screen black on
                        // every paint while it stays 1.
                        if (previousState == 4) {
                            fadePhase = 1;
                        }
                        letterboxEnabled = true;
                        resetTouch();
                    }
                    if (phase == 1) {
                        resetTouch();
                        // The pad and buttons are read only in modes that take player control, not
                        // in 1, 2 or 3.
                        if (gameMode != 2 && gameMode != 3 && gameMode != 1) {
                            int[] bounds = new int[4];
                            sprites[15].getFrameBounds(bounds, 4, ScreenLayout.TOUCH_BUTTONS[0][0], ScreenLayout.TOUCH_BUTTONS[0][1], 0);
                            bounds[0] -= 40;
                            bounds[1] -= 40;
                            bounds[2] += 40;
                            bounds[3] += 40;
                            // No touch, or a touch outside the widened pad bounds, leaves the pad
                            // neutral at -1.
                            if (!touchPressed && !touchDragged && !touchHeld || !touchInRect(bounds)) {
                                padDirection = -1;
                            } else {
                                // Direction of the touch around the pad centre, from an arctangent lookup table.
                                int centerX = ScreenLayout.TOUCH_BUTTONS[0][0];
                                int centerY = ScreenLayout.TOUCH_BUTTONS[0][1];
                                // dy is centre minus touch, so up on screen is positive, matching
                                // the counter-clockwise angles below.
                                int dy = centerY - touchY;
                                int dx = touchX - centerX;
                                if (atanTable == null) {
                                    // Entry 0 is 0, and entries 1..atanSteps come from
                                    // interpolateAngle between 0 and angle90 at step k.
                                    atanTable = new int[atanSteps + 1];
                                    for (int k = 0; k < atanSteps + 1; k++) {
                                        atanTable[k] = atanSteps > 0
                                                ? k > 0 ? interpolateAngle(0, angle90, k * atanSteps / atanSteps)
                                                : k == 0 ? 0 : interpolateAngle(angle270, angle360, k * atanSteps / atanSteps)
                                                : atanSteps == 0 ? k > 0 ? angle90 : k == 0 ? 0 : angle270
                                                : k > 0 ? interpolateAngle(angle90, angle180, k * atanSteps / atanSteps)
                                                : k == 0 ? angle180 : interpolateAngle(angle180, angle270, k * atanSteps / atanSteps);
                                    }
                                }
                                int angle;
                                // The offset is folded into one octant: the smaller component over
                                // the larger, scaled by atanSteps, indexes the table, and the
                                // result is mirrored into the real quadrant. Example: dx 10 and dy
                                // 20 give index 10*256/20 = 128, and the angle is angle90 minus
                                // atanTable[128].
                                if (dx == 0) {
                                    angle = dy > 0 ? angle90 : dy == 0 ? 0 : angle270;
                                } else if (dx > 0) {
                                    if (dy >= 0) {
                                        if (dx >= dy) {
                                            int index = dy * atanSteps / dx;
                                            angle = atanTable[index];
                                        } else {
                                            int index = dx * atanSteps / dy;
                                            angle = angle90 - atanTable[index];
                                        }
                                    } else {
                                        int absDy = -dy;
                                        if (dx >= absDy) {
                                            int index = absDy * atanSteps / dx;
                                            angle = angle360 - atanTable[index];
                                        } else {
                                            int index = dx * atanSteps / absDy;
                                            angle = angle270 + atanTable[index];
                                        }
                                    }
                                } else {
                                    int absDx = -dx;
                                    if (dy >= 0) {
                                        if (absDx >= dy) {
                                            int index = dy * atanSteps / absDx;
                                            angle = angle180 - atanTable[index];
                                        } else {
                                            int index = absDx * atanSteps / dy;
                                            angle = angle90 + atanTable[index];
                                        }
                                    } else {
                                        int absDy = -dy;
                                        if (absDx >= absDy) {
                                            int index = absDy * atanSteps / absDx;
                                            angle = angle180 + atanTable[index];
                                        } else {
                                            int index = absDx * atanSteps / absDy;
                                            angle = angle270 - atanTable[index];
                                        }
                                    }
                                }
                                // Adding angle360/16 centres each 45-degree sector on its
                                // direction, and +6 rotates so up is 0. Ignoring rounding, up
                                // (angle90) gives 2.5, truncated to 2, then 8 mod 8 = 0; right
                                // gives 6; left gives 4 + 6 = 10, so 2; down gives 6 + 6 = 12, so
                                // 4.
                                int sector = ((((angle + (angle360 >> 4)) << 3) / angle360) + 6) % 8;
                                padDirection = sector;
                                // Each sector sets exactly one direction key; diagonals have their
                                // own keys rather than combining two.
                                switch (sector) {
                                    case 0:
                                        keyStates[1] = 1;
                                        break;
                                    case 1:
                                        keyStates[7] = 1;
                                        break;
                                    case 2:
                                        keyStates[3] = 1;
                                        break;
                                    case 3:
                                        keyStates[13] = 1;
                                        break;
                                    case 4:
                                        keyStates[2] = 1;
                                        break;
                                    case 5:
                                        keyStates[15] = 1;
                                        break;
                                    case 6:
                                        keyStates[4] = 1;
                                        break;
                                    case 7:
                                        keyStates[9] = 1;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // Default button frames for this update, replaced below when a button
                            // is touched.
                            buttonAFrame = 15;
                            buttonBFrame = 13;
                            pauseButtonFrame = 2;
                            // Releasing within 30 of the pause button gives back action 19, which
                            // opens the pause screen further down in this update.
                            if (touchReleased && touchedNear(ScreenLayout.TOUCH_BUTTONS[3][0], ScreenLayout.TOUCH_BUTTONS[3][1], 30)) {
                                menuAction = 19;
                            } else {
                                menuAction = -1;
                            }
                            // Pressing, dragging or holding within 35 of button A shows frame 16;
                            // a press there sets keyStates[11] to 1, a drag adds 10 and a release
                            // sets it to -1.
                            // Otherwise, touching within 30 of button B shows frame 14 and sets
                            // keyStates[16], and a release near it sets keyStates[6] to -1.
                            if (!touchPressed && !touchDragged && !touchHeld
                                    || !touchedNear(ScreenLayout.TOUCH_BUTTONS[1][0], ScreenLayout.TOUCH_BUTTONS[1][1], 35)) {
                                if (touchReleased && touchedNear(ScreenLayout.TOUCH_BUTTONS[1][0], ScreenLayout.TOUCH_BUTTONS[1][1], 35)) {
                                    keyStates[11] = -1;
                                } else if (!touchPressed && !touchDragged && !touchHeld
                                        || !touchedNear(ScreenLayout.TOUCH_BUTTONS[2][0], ScreenLayout.TOUCH_BUTTONS[2][1], 30)) {
                                    if (touchReleased && touchedNear(ScreenLayout.TOUCH_BUTTONS[2][0], ScreenLayout.TOUCH_BUTTONS[2][1], 30)) {
                                        keyStates[6] = -1;
                                    }
                                } else {
                                    buttonBFrame = 14;
                                    keyStates[16] = 1;
                                }
                            } else {
                                buttonAFrame = 16;
                                if (touchPressed) {
                                    keyStates[11] = 1;
                                }
                                if (touchDragged) {
                                    keyStates[11] += 10;
                                }
                            }
                        } else if (touchReleased && touchedNear(ScreenLayout.TOUCH_BUTTONS[3][0], ScreenLayout.TOUCH_BUTTONS[3][1], 30)) {
                            menuAction = 19;
                        } else {
                            menuAction = -1;
                            pauseButtonFrame = 2;
                        }
                        // The font sprite stands in for slot 2 whenever that slot is empty.
                        if (sprites[2] == null) {
                            sprites[2] = sprites[3];
                        }
                        // Free camera moves both camera and hero by scaleSpeed(20) per update for
                        // the four straight pad sectors; diagonal sectors produce no movement.
                        if (freeCamera) {
                            int moveX = 0;
                            int moveY = 0;
                            int step = scaleSpeed(20);
                            if (padDirection == 2) {
                                moveX = -step;
                            }
                            if (padDirection == 6) {
                                moveX = step;
                            }
                            if (padDirection == 0) {
                                moveY = -step;
                            }
                            if (padDirection == 4) {
                                moveY = step;
                            }
                            cameraActor.posX += moveX;
                            cameraActor.posY += moveY;
                            // The camera position, converted to pixels, also sets the position of
                            // layer 1.
                            Animation.setLayerPosition(1, toPixels(cameraActor.posX), toPixels(cameraActor.posY));
                            hero.posX += moveX;
                            hero.posY += moveY;
                        } else {
                            boolean qteDone = false;
                            if (qteKey > -1 && qteActive) {
                                // Hold mode: the pressed key must be 6 plus qteKey or that key's
                                // listed alternative. Any other key restarts the hold at 250, and
                                // a matching key counts frameTime down until the hold reaches 0 or
                                // below.
                                if (qteHoldTime > 0) {
                                    int key;
                                    if ((key = getPressedKey()) != 6 + qteKey && (qteKey != 2 || key != 1) && (qteKey != 6 || key != 4)
                                            && (qteKey != 4 || key != 3) && (qteKey != 8 || key != 2)
                                            && (qteKey != 5 || key != 5)) {
                                        qteHoldTime = 250;
                                    } else {
                                        qteHoldTime -= frameTime;
                                        new StringBuffer().append("HOLDING QTEkey. Time left = ").append(qteHoldTime);
                                    }
                                    if (qteHoldTime <= 0) {
                                        qteDone = true;
                                    }
                                } else {
                                    // Tap mode: any touch inside the widened bounds of frame 10 of
                                    // sprites[10] at (200, 120) succeeds.
                                    int[] bounds = new int[4];
                                    sprites[10].getFrameBounds(bounds, 10, 200, 120, 0);
                                    bounds[0] -= 10;
                                    bounds[1] -= 10;
                                    bounds[2] += 20;
                                    bounds[3] += 20;
                                    if ((touchPressed || touchDragged || touchHeld) && touchInRect(bounds)) {
                                        qteDone = true;
                                    }
                                }
                                // On success, sequence 1 plays and qteEffectTimer is set to 1500,
                                // which the paint phase counts down by frameTime.
                                if (qteDone) {
                                    qteSucceeded = true;
                                    qteAnim.setSequence(1);
                                    qteEffectTimer = 1500;
                                    qteActive = false;
                                    resetTouch();
                                }
                            }
                            boolean tick = false;
                            // frameTime is halved during slow motion, and each time 66 accumulates
                            // one tick fires and the remainder carries. Example: frames of 40 give
                            // 40, then 80, which ticks and keeps 14. The modulo means at most one
                            // tick per update.
                            if ((tickAccumulator += frameTime >> (Actor.slowMotion > 0 ? 1 : 0)) >= 66) {
                                tickAccumulator %= 66;
                                tick = true;
                            }
                            switch (gameMode) {
                                case 0:
                                    if (tick) {
                                        stepFrame();
                                    }
                                    updateControls();
                                    break;
                                case 1:
                                    // Speaker dialog: the skip corner ends things only when the
                                    // dialog leads into cutscene mode. Skipping clears the
                                    // speaker's talk fields, ends the cutscene and fires
                                    // scriptEvent.
                                    if (dialogActorId > 0) {
                                        if (nextGameMode == 2 && skippable && touchReleased && touchedNear(0, 240, 60)) {
                                            Actor speaker;
                                            (speaker = Actor.byId(dialogActorId)).talkStep = 0;
                                            speaker.talkTarget = -1;
                                            setGameMode(nextGameMode);
                                            endCutscene();
                                            restoreAfterCutscene();
                                            triggerEvent(scriptEvent, false);
                                            playClickSound();
                                            break;
                                        }
                                        // A tap anywhere except the pause button advances the
                                        // dialog. Once dialogTapLimit taps are counted, the
                                        // speaker's talk fields are cleared and play moves to
                                        // nextGameMode, with a next mode of 1 replaced by 0.
                                        if (touchReleased && !touchedNear(ScreenLayout.TOUCH_BUTTONS[3][0], ScreenLayout.TOUCH_BUTTONS[3][1], 30)) {
                                            advanceDialog();
                                            Actor speaker = Actor.byId(dialogActorId);
                                            dialogTapCount++;
                                            if (dialogTapLimit <= dialogTapCount) {
                                                dialogTapCount = 0;
                                                dialogTapLimit = 0;
                                                speaker.talkStep = 0;
                                                speaker.talkTarget = -1;
                                                resetTouch();
                                                new StringBuffer().append("Goto to State = ").append(nextGameMode);
                                                if (1 == nextGameMode) {
                                                    nextGameMode = 0;
                                                    new StringBuffer()
                                                            .append("Fail Safe from getting stuck in Dialog Mode = ")
                                                            .append(nextGameMode);
                                                }
                                                setGameMode(nextGameMode);
                                            }
                                        }
                                        break;
                                    }
                                    // Boxed dialog: its animation advances every update, and
                                    // dialogPhase decides what taps do.
                                    dialogAnim.update(frameTime);
                                    switch (dialogPhase) {
                                        case 0:
                                            if (skippable && touchReleased && touchedNear(0, 240, 60)) {
                                                setGameMode(nextGameMode);
                                                endCutscene();
                                                restoreAfterCutscene();
                                                triggerEvent(scriptEvent, false);
                                                playClickSound();
                                            } else if (touchReleased && !touchedNear(ScreenLayout.TOUCH_BUTTONS[3][0], ScreenLayout.TOUCH_BUTTONS[3][1], 30)) {
                                                // Each tap moves dialogTextPos on by dialogLineStep.
                                                // Passing dialogTextEnd steps back one page, so the
                                                // last page stays visible while closing sequence 5
                                                // plays once in phase 2.
                                                dialogTextPos += dialogLineStep;
                                                advanceDialog();
                                            }
                                            if (dialogTextPos >= dialogTextEnd) {
                                                dialogTextPos -= dialogLineStep;
                                                dialogPhase = 2;
                                                dialogAnim.play(5, 1);
                                            }
                                            break;
                                        case 1:
                                            // Once the opening sequence finishes, phase 0 shows
                                            // the text with sequence 4 and a count of -1.
                                            if (dialogAnim.isFinished()) {
                                                dialogPhase = 0;
                                                dialogAnim.play(4, -1);
                                            }
                                            break;
                                        case 2:
                                            if (dialogAnim.isFinished()) {
                                                setGameMode(nextGameMode);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 2:
                                    // Cutscene mode advances only on ticks; a tap on the skip
                                    // corner ends the cutscene at once and fires scriptEvent, and
                                    // otherwise it ends when isCutsceneFinished reports true.
                                    if (skippable && touchReleased && touchedNear(0, 240, 60)) {
                                        endCutscene();
                                        restoreAfterCutscene();
                                        triggerEvent(scriptEvent, false);
                                        break;
                                    }
                                    if (tick) {
                                        stepFrame();
                                        if (isCutsceneFinished()) {
                                            endCutscene();
                                        }
                                    }
                                    break;
                                case 3:
                                    if (tick) {
                                        new StringBuffer().append("Ending cinematic, ").append(endingTimer);
                                        // endingTimer counts down once per tick. At zero the
                                        // camera gets animation 23, the hero is released and play
                                        // returns to mode 0, and a hero sequence of 41 or 42 at
                                        // that moment sets gameCompleted. A scriptEvent of -999
                                        // also resets the hero's action.
                                        if (--endingTimer <= 0) {
                                            endingTimer = 0;
                                            cameraActor.setAnimation(23, -1);
                                            if (scriptEvent == -999) {
                                                hero.setAction(0);
                                            }
                                            Actor.updateAll();
                                            setSoftKeys(-2, -1, false);
                                            if (endingTimer <= 0) {
                                                hero.scripted = false;
                                                hero.locked = false;
                                                hero.hidden = false;
                                                setGameMode(0);
                                            } else {
                                                new StringBuffer().append("GPS = ").append(gameMode);
                                            }
                                            hero.scripted = false;
                                            if (hero.animation.getSequence() == 41 || hero.animation.getSequence() == 42) {
                                                gameCompleted = true;
                                            }
                                        }
                                    }
                                    // Hero actions 98 and 33 are cancelled on every ending update,
                                    // ticked or not.
                                    if (hero.action == 98 || hero.action == 33) {
                                        hero.stopMotion();
                                        hero.setAction(0);
                                    }
                                    endingShown = true;
                                    break;
                                case 5:
                                    if (tick) {
                                        stepFrame();
                                    }
                                    updateControls();
                                    break;
                                case 6:
                                    if (tick) {
                                        stepFrame();
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // Modes 2 and 3 skip the general actor update here; mode 3 calls
                            // Actor.updateAll itself only when its timer runs out.
                            if (gameMode != 2 && gameMode != 3) {
                                Actor.updateAll();
                            }
                            Actor.updateEffects(1);
                            // The banner animates while it is active or its timer is still
                            // running.
                            if (bannerActive || bannerTimer > 0) {
                                bannerAnim.update(frameTime);
                            }
                        }
                        // The back action, or the first interruption, opens the pause screen
                        // unless a restart is pending. An interruption sets menuIndex to 9999, and
                        // pauseTriggered blocks repeats until gameplay is entered again.
                        if ((menuAction == 19 || interrupted && !pauseTriggered) && !restartPending) {
                            pauseTriggered = true;
                            pauseChannel(0);
                            pauseChannel(0);
                            resetTouch();
                            if (interrupted) {
                                menuIndex = 9999;
                            }
                            savedCursor[4] = 0;
                            setState(10);
                            if (menuAction == 19) {
                                playClickSound();
                            }
                        }
                        // Once the cheat is unlocked, pressing inside cheatToggleRect flips free
                        // camera on each update in which touchPressed is set.
                        if (cheatUnlocked) {
                            int[] rect = cheatToggleRect;
                            if (touchPressed && pointInRect(tapX, tapY, rect[0], rect[1], rect[2], rect[3])) {
                                freeCamera = !freeCamera;
                            }
                        }
                        // Key 17 cycles debugMode 0, 1, 2, 3 and back to 0; debugOverlay is on
                        // only in mode 3.
                        if (wasKeyPressed(17)) {
                            switch (debugMode) {
                                case 0:
                                    debugMode = 1;
                                    debugOverlay = false;
                                    break;
                                case 1:
                                    debugMode = 2;
                                    debugOverlay = false;
                                    break;
                                case 2:
                                    debugOverlay = true;
                                    debugMode = 3;
                                    break;
                                case 3:
                                    debugMode = 0;
                                    debugOverlay = false;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    if (phase == 2) {
                        setClipRect(0, 0, 320, 240);
                        Actor.drawAll();
                        // While the event waits, its animation is drawn at (200, 120) and the
                        // effect timer is held at 0. After success, the timer keeps the animation
                        // drawn until it runs out.
                        if (qteAnim != null && qteActive) {
                            qteAnim.setPosition(200, 120);
                            qteAnim.update(frameTime);
                            qteAnim.draw();
                            qteEffectTimer = 0;
                        }
                        if (qteAnim != null && qteEffectTimer > 0) {
                            qteEffectTimer -= frameTime;
                            qteAnim.setPosition(200, 120);
                            qteAnim.update(frameTime);
                            qteAnim.draw();
                        }
                        if ((gameMode == 0 || gameMode == 2 || gameMode == 1 || gameMode == 5) && state == 14) {
                            setClipRect(0, 0, 320, 240);
                            if (interrupted) {
                                hudDirty = true;
                            }
                            // hudDirty marks the coin, life and health display for redraw; an
                            // interruption, any coin change or any letterbox movement sets it.
                            if (Actor.coinCount != lastCoinCount) {
                                hudDirty = true;
                                lastCoinCount = Actor.coinCount;
                            }
                            if (letterboxStep != 0) {
                                hudDirty = true;
                            }
                            // In modes 1, 2 and 5, the letterbox closes one step per paint up to
                            // 5. Back in mode 0, phase 2 opens it one step per paint and returns
                            // to phase 0 at step 0.
                            if (gameMode != 2 && gameMode != 1 && gameMode != 5) {
                                if (gameMode == 0) {
                                    if (letterboxPhase == 1) {
                                        letterboxPhase = 2;
                                    }
                                    if (letterboxPhase == 2) {
                                        if (letterboxStep > 0) {
                                            letterboxStep--;
                                        } else {
                                            letterboxPhase = 0;
                                        }
                                    }
                                }
                            } else {
                                if (letterboxPhase == 0) {
                                    letterboxPhase = 1;
                                }
                                if (letterboxPhase == 1 && letterboxStep < 5) {
                                    letterboxStep++;
                                }
                            }
                            // Counters and the enemy display are drawn only with the letterbox
                            // fully open or a banner active.
                            if (letterboxPhase == 0 || bannerActive) {
                                hudDirty = true;
                                if (true != false) {
                                    // Lives and coins are drawn with palette 1, and the previous
                                    // palette is restored so other text keeps its colours.
                                    int palette = sprites[3].getPalette();
                                    sprites[3].setPalette(1);
                                    sprites[3].drawString(graphics, new StringBuffer().append("X").append(lives).toString(), 138, 30, 20);
                                    sprites[3].drawString(graphics, new StringBuffer().append("X").append(Actor.coinCount).toString(), 88, 30, 20);
                                    sprites[3].setPalette(palette);
                                }
                                // A live target with a known type gets a name and health bar; type
                                // 6 names depend on its variant, with plain "Enemy" as the
                                // fallback.
                                if (Actor.target != null && Actor.target.type != -1 && Actor.target.health > 0) {
                                    String s1 = "Enemy";
                                    switch (Actor.target.type) {
                                        case 6:
                                            if (Actor.target.variant == 1) {
                                                s1 = getGameText(95);
                                            } else if (Actor.target.variant == 3) {
                                                s1 = getGameText(96);
                                            }
                                            sprites[3].setPalette(1);
                                            sprites[3].drawString(graphics, s1, 195, 23, 0);
                                            break;
                                        case 27:
                                            {
                                                String s2 = getGameText(98);
                                                sprites[3].setPalette(1);
                                                sprites[3].drawString(graphics, s2, 195, 23, 0);
                                                break;
                                            }
                                        default:
                                            break;
                                    }
                                    // Types 6 and 31 always get the bar drawn with the true flag.
                                    // Other types get one only when Actor.hasHealthBar allows it
                                    // and the target is not in action 12, 13 or 14.
                                    if (Actor.target.type != 6 && Actor.target.type != 31) {
                                        if (Actor.target.health > 0 && Actor.hasHealthBar(Actor.target.type) && Actor.target.action != 14 && Actor.target.action != 12
                                                && Actor.target.action != 13) {
                                            drawHealthBar(195, 38, Actor.target.maxHealth, Actor.target.health, false, false);
                                        }
                                    } else {
                                        drawHealthBar(195, 38, Actor.target.maxHealth, Actor.target.health, true, false);
                                    }
                                }
                                if (hudDirty) {
                                    // The HUD frame for the level being played comes from
                                    // hudLevel: levels 0, 2 and 4 use frame 3, the others frame 4.
                                    if (hudLevel != 0 && hudLevel != 2 && hudLevel != 4) {
                                        sprites[5].drawFrame(graphics, 4, 122, 155, 0);
                                    } else {
                                        sprites[5].drawFrame(graphics, 3, 122, 155, 0);
                                    }
                                    drawHealthBar(55, 13, hero.maxHealth, hero.health, false, true);
                                }
                            }
                            // The counter runs 0 to 10 and then resets, so hudDirty is cleared on
                            // every twelfth paint no matter when it was set.
                            if (hudRedrawCounter > 10) {
                                hudDirty = false;
                                hudRedrawCounter = 0;
                            } else {
                                hudRedrawCounter++;
                            }
                        }
                        // While an actor flash is running, the whole screen is painted black over
                        // the scene.
                        if (Actor.flashTimer > 0) {
                            setClipRect(0, 0, 320, 240);
                            fillRect(graphics, 0, 0, 320, 240, 0);
                        }
                        if (letterboxPhase != 0 && letterboxEnabled) {
                            controlsVisible = false;
                            // Bar height grows 8 pixels per step. At step 5 it is 40, giving a
                            // 33-pixel top bar and a 23-pixel bottom bar starting at y 217.
                            int barHeight = 40 * letterboxStep / 5;
                            fillRect(graphics, 0, 0, 320, barHeight - 17 + 10, 0);
                            fillRect(graphics, 0, 240 - barHeight + 17, 320, barHeight - 17, 0);
                            // During a speaker dialog, the prompt text sits in the bottom bar.
                            if (gameMode == 1 && dialogActorId > 0) {
                                drawText(3, 0, getGameText(24), 160, 220, 17);
                            }
                            hudDirty = true;
                        }
                        // The dialog box fills y 15 to 64 with rule lines just above and below.
                        // Text is wrapped to 210 pixels with a limit of 50 and drawn from
                        // dialogTextPos using dialogLineStep.
                        if (gameMode == 1 && dialogActorId == 0) {
                            bannerActive = false;
                            setColor(0);
                            fillWithColor(graphics, 0, 15, 320, 50);
                            setColor(6071535);
                            drawLine(graphics, 0, 14, 320, 14);
                            setColor(4478816);
                            drawLine(graphics, 0, 65, 320, 65);
                            setColor(514);
                            drawLine(graphics, 0, 66, 320, 66);
                            drawLine(graphics, 0, 67, 320, 67);
                            if (dialogPortrait > 0) {
                                sprites[5].drawFrame(graphics, dialogPortrait, 15, 40, 0);
                            }
                            if (dialogPhase == 0) {
                                dialogLines = sprites[3].wrapText(dialogText, 210, 50);
                                sprites[3].setPalette(0);
                                sprites[3].drawWrappedText(graphics, dialogText, dialogLines, 65, 16, dialogTextPos, dialogLineStep, 20);
                            }
                            drawText(3, 0, getMenuText(24), 160, 220, 17);
                        }
                        // Combos cannot build during cutscenes, and maxCombo keeps the best combo
                        // above 2 seen while its timer ran.
                        if (gameMode == 2) {
                            Actor.comboCount = 0;
                            Actor.comboTimer = 0;
                        }
                        if (Actor.comboTimer > 0 && Actor.comboCount > 2 && maxCombo < Actor.comboCount) {
                            maxCombo = Actor.comboCount;
                        }
                        // The banner is drawn at x 285 or 35 depending on bannerRight, and its
                        // timer drops once per paint. Mode 6 cancels it instead.
                        if (bannerActive && bannerId == -1 || bannerTimer > 0) {
                            if (gameMode != 6) {
                                if (--bannerTimer < 0) {
                                    bannerTimer = 0;
                                }
                                bannerAnim.setPosition(bannerRight ? 285 : 35, 70);
                                bannerAnim.draw();
                            } else {
                                bannerTimer = 0;
                                bannerActive = false;
                            }
                        }
                        drawOverlays();
                        // Phase 0 draws black bars from the top and bottom that grow 24 pixels per
                        // paint. Step 0 gives 24 each and step 4 gives 120 each, which covers the
                        // screen; reaching step 5 ends the fade with -1.
                        switch (fadePhase) {
                            case 0:
                                fillRect(graphics, 0, 0, 320, 24 * (letterboxStep + 1), 0);
                                fillRect(graphics, 0, 240 - 24 * (letterboxStep + 1), 320, 24 * (letterboxStep + 1), 0);
                                if (++letterboxStep >= 5) {
                                    fadePhase = -1;
                                }
                                break;
                            case 1:
                                hudDirty = true;
                                fillRect(graphics, 0, 0, 320, 240, 0);
                                break;
                            default:
                                break;
                        }
                        if (gameMode != 2 && gameMode != 3 && gameMode != 1) {
                            // When controls were hidden by the letterbox, or on level 5, this
                            // paint draws nothing and marks the controls visible for the next one.
                            // Both breaks leave the switch, so the pause and skip drawing below
                            // runs only in modes 1, 2 and 3.
                            if (levelNumber != 5 && controlsVisible) {
                                int padFrame;
                                // The neutral pad uses frame 4, and sectors 0..7 map to frames
                                // 5..12, drawn over the base frame 4.
                                switch (padDirection) {
                                    case 0:
                                        padFrame = 5;
                                        break;
                                    case 1:
                                        padFrame = 6;
                                        break;
                                    case 2:
                                        padFrame = 7;
                                        break;
                                    case 3:
                                        padFrame = 8;
                                        break;
                                    case 4:
                                        padFrame = 9;
                                        break;
                                    case 5:
                                        padFrame = 10;
                                        break;
                                    case 6:
                                        padFrame = 11;
                                        break;
                                    case 7:
                                        padFrame = 12;
                                        break;
                                    default:
                                        padFrame = 4;
                                        break;
                                }
                                sprites[15].drawFrame(graphics, 4, ScreenLayout.TOUCH_BUTTONS[0][0], ScreenLayout.TOUCH_BUTTONS[0][1], 0);
                                sprites[15].drawFrame(graphics, padFrame, ScreenLayout.TOUCH_BUTTONS[0][0], ScreenLayout.TOUCH_BUTTONS[0][1], 0);
                                sprites[15].drawFrame(graphics, buttonAFrame, ScreenLayout.TOUCH_BUTTONS[1][0], ScreenLayout.TOUCH_BUTTONS[1][1], 0);
                                sprites[15].drawFrame(graphics, buttonBFrame, ScreenLayout.TOUCH_BUTTONS[2][0], ScreenLayout.TOUCH_BUTTONS[2][1], 0);
                                // A touch held within 30 of the pause button shows its pressed
                                // frame 3.
                                if ((touchPressed || touchDragged || touchHeld) && touchedNear(ScreenLayout.TOUCH_BUTTONS[3][0], ScreenLayout.TOUCH_BUTTONS[3][1], 30)) {
                                    pauseButtonFrame = 3;
                                }
                                sprites[15].drawFrame(graphics, pauseButtonFrame, ScreenLayout.TOUCH_BUTTONS[3][0], ScreenLayout.TOUCH_BUTTONS[3][1], 0);
                                break;
                            }
                            controlsVisible = true;
                            break;
                        }
                        if ((touchPressed || touchDragged || touchHeld) && touchedNear(ScreenLayout.TOUCH_BUTTONS[3][0], ScreenLayout.TOUCH_BUTTONS[3][1], 30)) {
                            pauseButtonFrame = 3;
                        }
                        sprites[15].drawFrame(graphics, pauseButtonFrame, ScreenLayout.TOUCH_BUTTONS[3][0], ScreenLayout.TOUCH_BUTTONS[3][1], 0);
                        // skipMode 5 shows the skip button near the bottom-left corner, with
                        // pressed frame 18 while a touch is within 60 of (0, 240).
                        if (skipMode == 5) {
                            int skipFrame;
                            if (!touchHeld && !touchDragged && !touchPressed || !touchedNear(0, 240, 60)) {
                                skipFrame = 17;
                            } else {
                                skipFrame = 18;
                            }
                            sprites[15].drawFrame(graphics, skipFrame, 15, ScreenLayout.SKIP_BUTTON_Y, 0);
                        }
                    }
                    return;
                }
            case 15:
                updateSubOptions(phase);
                return;
            case 19:
                updateResultScreen(phase);
                return;
            case 20:
                updateLevelEnd(phase);
                return;
            case 24:
                updateControlsScreen(phase);
                return;
            case 27:
                // Extras drives this screen; when its update returns true, play goes back to the
                // main menu through the loading screen with load type 5. Exceptions from the
                // update are ignored so painting still runs.
                if (phase != 3) {
                    try {
                        if (Extras.update(0)) {
                            nextState = 6;
                            loadType = 5;
                            setState(4);
                        }
                    } catch (Exception e1) {}
                    Extras.paint(graphics);
                    // While Extras reports status 0, game text 22 is drawn over its screen.
                    if (Extras.getStatus() == 0) {
                        drawText(3, 0, getGameText(22), 160, 115, 33);
                        return;
                    }
                }
                break;
            case 29:
                updateMoreScreen(phase);
                return;
            case 30:
                updateRewardScreen(phase);
                return;
            default:
                {
                    // An undefined state does nothing on any phase.
                    new StringBuffer().append("State [").append(state).append("] is undefined.");
                    break;
                }
        }
    }
}
