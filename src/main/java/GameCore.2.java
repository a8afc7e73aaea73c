/*
 * Runs a screen state machine for a 400 by 240 display. handleStep runs one phase of whichever
 * screen GameCore.state names: 0 enters, 1 updates, 2 draws, 3 leaves. Almost every screen reads
 * and writes the static fields declared here, so values set on one screen carry into the next.
 * Screens move on either by calling setLevel or by setting nextState together with a pendingAction
 * code. loadType tells the loading screen (state 4) what to prepare. The splash states 1 and 2
 * lead through loading to the title, menus and the in-game state 14. State 14 turns touch input
 * into Settings.keyStates, ticks actors and cinematics, and draws the HUD, letterbox bars and
 * on-screen buttons.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state lives in static fields, so every GameCore instance shares the same screen, counters
 * and sprite table. particleData is the only per-instance field, which is why handleStep is not
 * static.
 */
public final class GameCore extends Settings implements GameSettings, LayoutConstants {
    /**
     * Read only when entering states 10 and 14. A value of 12 keeps sound playing on the pause
     * menu. A value of 10 keeps the running timers and starts the letterbox at full step. A value
     * of 4 sets activeSlot to 1, which blacks the whole game screen.
     */
    private static int menuIndex;
    /**
     * Screen id that selects the case run by handleStep; ids without a case fall to the default
     * branch and do nothing.
     */
    public static int state;
    /**
     * Set to 8, together with enabled, when a dialog other than 68 is confirmed on the state 8
     * screen.
     */
    private static int levelIndex3;
    /**
     * While true, neither the pause button nor a held key opens the pause screen from state 14.
     */
    private static boolean enabled;
    private static boolean waitFlag;
    private static int bootCounter;
    /**
     * A value of 1 makes the loading screen wait for a tap on early levels, and once loading ends
     * it calls setPhase(7).
     */
    private static int lifeCount;
    /**
     * Numerator of the loading percentage; coinCount2, or 72 when cameraLocked, is the
     * denominator.
     */
    private static int progressCur;
    private static int coinCount2;
    /**
     * Passed to setStage when the loading screen is entered. A value of 1 shows the level intro
     * text instead of a bar, and 3 suppresses the bar except on level 5. Both leaving the loading
     * screen and entering state 14 reset it to 4.
     */
    public static int loadType;
    /**
     * Screen to show after a load or menu transition; the code here only assigns it.
     */
    public static int nextState;
    /**
     * Lets the loaded-level prompt blink on the intro-text loading screen.
     */
    private static boolean showPrompt;
    /**
     * Set once loading has finished; the loading screen then waits for no key to be held before
     * continuing.
     */
    private static boolean isLoaded;
    /**
     * The loading screen draws nothing while this is false.
     */
    private static boolean isActive;
    private static boolean forceRedraw;
    /**
     * Title background drawn when help is not shown; when it is null the title clears to black
     * instead.
     */
    private static LevelLayer backgroundSprite;
    /**
     * State 14 draws the skip button only when this equals 5.
     */
    private static int lastKey = -1;
    /**
     * Per-screen saved positions. Index 2 keeps the menu selection of states 8 and 11 when they
     * are left; indexes 3 and 4 are reset to 0 before the screens that use them.
     */
    private static int[] slotOffsets = new int[12];
    /**
     * Option ids of the current menu. Every read masks with 0xFFFFFFF, so only the low 28 bits
     * count as the id and any higher bits are ignored here.
     */
    private static int[] menuItems = new int[30];
    /**
     * Index into menuItems of the highlighted option. It is set to 9999 when the pause screen is
     * opened by a held key rather than by the pause button.
     */
    private static int selectedIndex;
    private static int scrollOffset;
    /**
     * Written as 4 when a plain screen change is queued through nextState, and as 5 when a
     * confirmation dialog is opened with openMenu.
     */
    private static int pendingAction;
    /**
     * Sub-mode of the state 9 screen. A value of 1 builds its options from buttonStates, and any
     * other value from bonusIds. Values 1 to 3 all draw the same title.
     */
    private static int inputState;
    /**
     * Result of readInput or of the state 14 touch checks. The values 18, 5 and 11 activate the
     * selected option, and 19 means back or pause.
     */
    private static int hitResult;
    /**
     * In the actor-driven sub-mode of battlezone 1, animFrameB counts taps until it reaches
     * animFrameA. Both start at 0, so a single tap ends that sub-mode unless animFrameA has been
     * raised.
     */
    private static int animFrameA = 0;
    private static int animFrameB = 0;
    /**
     * Pairs of ids used by other screens; the code here never reads the array.
     */
    private static int[] titleTextIds = {33, 45};
    /**
     * String ids for loading-screen titles, indexed through findLevelIndex(levelIndex2); the last
     * two entries are the same id.
     */
    private static int[] bgItemIds = {88, 89, 90, 91, 92, 92};
    private static int[] levelNumbers = {2, 3, 4, 5, 6, 8};
    private static int[] levelOrder = {0, 1, 2, 3, 4, 5};
    /**
     * Option ids of the pause menu (state 10). Each of 130, 129, 31 and 38 has its own branch
     * there.
     */
    private static int[] animFrames3 = {130, 129, 31, 38};
    private static int[] buttonStates;
    private static int[] bonusIds;
    private static int[] cursorIds;
    private static int[] extraMenuItems;
    /**
     * While true, the title draws the full-screen sprites[16] layer, and menus skip their normal
     * content. State 20 sets it.
     */
    private static boolean isHelpShown;
    /**
     * Set when a dialog opened by openMenu has closed. keyCode is compared against the same ids
     * that were passed to openMenu, and dialogAnswer 1 means the player confirmed.
     */
    private static boolean actionPressed;
    private static int keyCode;
    private static int dialogAnswer;
    private static int[] regionIds;
    private static int[] regionValues;
    /**
     * Allows the skip circle (radius 60 around the bottom-left corner) to cut a cinematic or
     * dialog short in state 14.
     */
    private static boolean forced;
    /**
     * Passed to startCinematic when a cinematic is restarted after a skip. In the ending
     * countdown, -999 also puts cinematicActor back into mode 0.
     */
    static int cinematicVariant;
    private static Actor activeSprite;
    /**
     * Milliseconds left for the QTE panel afterglow. A QTE success sets it to 1500, and each draw
     * subtracts frameTime while it is positive.
     */
    static int flashTimer;
    static int retryCount;
    static boolean isTouchMode;
    /**
     * Last Actor.zoneId seen by the HUD; a change forces the HUD to show again.
     */
    private static int lastZone;
    /**
     * Snapshot of levelIndex2 taken on entering the loading screen. It chooses HUD portrait frame
     * 3 for values 0, 2 and 4, and frame 4 otherwise.
     */
    private static int cameraStyle;
    /**
     * Counts HUD draws since the HUD was forced visible. After it passes 10, isTouchMode is
     * cleared and the HUD hides until something forces it again.
     */
    private static int fadeLevel;
    /**
     * Gates the on-screen buttons. The first qualifying draw only sets it, and each letterbox draw
     * clears it, so the buttons reappear one frame after the bars go away.
     */
    private static boolean isMuted;
    private static boolean endingShown;
    /**
     * Frame of sprites[5] drawn at the left of the dialog band; 0 or less draws none.
     */
    private static int portraitFrame;
    public static int tickCount;
    /**
     * Time the logo screen was entered; the logo stays until 3500 ms have passed.
     */
    private static long startMillis;
    /**
     * Counts update frames of state 2. Frame 1 loads the text layer, and frames past 30 may leave
     * the screen.
     */
    private static int animFrames;
    /**
     * Two short arrays loaded from page "/2". Index 1 configures the sprites[3] text layer.
     */
    private short[][] particleData = new short[2][];
    /**
     * Set once the level intro text has been drawn on the loading screen. Later frames then
     * repaint only the prompt strip, so the text stays.
     */
    private static boolean isDemoMode;
    /**
     * The title prompt blinks only once this is set.
     */
    private static boolean cinematicDone;
    /**
     * Passed to openUrl when pause option 130 is chosen. When it is null, empty or "0", the pause
     * screen calls enableOption(130, true) on entry.
     */
    private static String hintText;
    /**
     * Wall-clock millis at the start of a fresh level run; state 20 zeroes it on leaving.
     */
    private static long elapsedTicks;
    /**
     * Millis when the pause screen was entered, or 0 when no pause is running. Leaving pause adds
     * the whole seconds since then to elapsedSeconds; for example, pausing at 10000 and resuming
     * at 12500 adds 2.
     */
    private static long pauseStartMs;
    private static int elapsedSeconds;
    /**
     * Subtracted from curSlot, truncated to int, and then zeroed whenever a level is restarted or
     * quit.
     */
    public static long score;
    /**
     * Highest Actor.kills seen while a streak is running with more than 2 kills.
     */
    private static int bestStreak;
    public static int resumePoint;
    /**
     * Frames left for the combo display. Each state 14 draw decrements it and floors it at 0.
     */
    private static int comboTimer;
    /**
     * Latch so that a held key opens the pause screen only once. It is cleared whenever state 14
     * is entered.
     */
    private static boolean pauseRequested;
    /**
     * Changes the state 8 background to sprites[16] and sends its back action to state 6 instead
     * of 10. Choosing option 38 from pause clears it.
     */
    private static boolean altMode;
    public static boolean isShowDebug;
    /**
     * The combo display also follows cinematicRunning only while this is -1.
     */
    public static int bossId;
    /**
     * Set on entering state 14; letterbox bars are drawn only while it is true.
     */
    private static boolean inMenu;
    /**
     * Cycled 0, 1, 2, 3, 0 by key 17 during play; debugOverlay is true only while it is 3.
     */
    public static int dirtyCount;
    /**
     * Moves the combo display to x 365 when true and x 35 when false.
     */
    public static boolean facingLeft;
    private static boolean debugOverlay;
    private static boolean bossDone;
    /**
     * Ending countdown for battlezone 3, decremented once per 66 ms animation tick.
     */
    private static int cinematicFrames;
    /**
     * Rebuilt with two empty slots on every entry to state 1. Slot 0 holds the logo until state 2
     * is left.
     */
    private static Image[] images;
    /**
     * Splash layer built from page "/4" on the first entry to state 2 and dropped when that screen
     * is left.
     */
    private static LevelLayer currentSprite;
    /**
     * Shared layer table, reallocated with 17 slots on each state 2 entry. Slot 3 is the main text
     * layer, and slot 2 is the title font, which falls back to slot 3 when null. Slots 5, 10, 14,
     * 15 and 16 hold the HUD, QTE target, start button, touch controls and menu background.
     */
    public static LevelLayer[] sprites;
    /**
     * Camera object that the combo display updates, recentres and shakes.
     */
    public static Camera defaultFont;
    public static boolean gameEnded;
    /**
     * Shown in the HUD as "X" plus the value; score is taken off it on restart or quit.
     */
    public static int curSlot;
    private static int animDelay;
    /**
     * In battlezone 1, a value of 0 or less selects the paged text dialog driven by progressBar. A
     * positive value is an actor id passed to Actor.findActor.
     */
    private static int cachedValue;
    /**
     * Letterbox phase: 0 off, 1 opening, 2 closing.
     */
    private static int letterboxState;
    /**
     * Letterbox size from 0 to 5, giving a bar size of 40 * step / 5 pixels. It also counts the
     * growing black fill used when activeSlot is 0.
     */
    private static int letterboxStep;
    private static boolean resumeFlag;
    private static boolean saveFlag;
    /**
     * Indexed by levelIndex2 to give the slot that a fresh level run passes to moveToSlot.
     */
    private static int[] itemSizes;
    private static int startSlot;
    static boolean cinematicRunning;
    /**
     * Set when option 79 restarts from pause. While set, the loading percent divides by 72 instead
     * of coinCount2, and the loading screen shows text rather than the bar.
     */
    private static boolean cameraLocked;
    /**
     * Menu screens redraw only while this is set or a key is held, and they clear it after each
     * draw.
     */
    private static boolean redraw;
    /**
     * Milliseconds accumulated toward the next 66 ms animation tick in state 14.
     */
    private static int animTick;
    /**
     * Sub-mode of the in-game screen. Modes 0 and 5 update the camera, 1 runs the paged dialog or
     * actor prompt, 2 and 3 run cinematics and the ending countdown, and 6 only stops background
     * cinematics. Modes 1 to 3 swap the full button set for the pause button.
     */
    public static int battlezoneState;
    /**
     * Screen id passed to setScreen when a battlezone 1 dialog ends. The tap-counting branch turns
     * a value of 1 into 0 first.
     */
    public static int lastScore;
    /**
     * Makes the title repeat moveToSlot(0, 0) on its first update and then clears itself.
     */
    private static boolean inLevelSetup;
    /**
     * Current level index. Level 5 always gets a loading bar and the pause option 129 call, and it
     * never draws on-screen controls.
     */
    public static int levelIndex2;
    public static Actor avatarSprite;
    public static Actor cinematicActor;
    /**
     * Control bytes: bit 0 of index 1 moves to slot 0 on title entry, index 9 takes part in state
     * 8's option setup, and state 20 writes 3 into index 36.
     */
    private static byte[] controlFlags;
    private static boolean waitingInput;
    /**
     * Animation driving the battlezone 1 dialog; barState waits on isDone after each setState
     * call.
     */
    private static Camera progressBar;
    /**
     * Page offset into the dialog text, advanced by barStep per tap. It is passed with barStep to
     * drawWrapped, so each tap shows the next block. For example, with barStep 50 and barMax 200,
     * the fourth tap reaches 200, steps back to 150 and starts the closing animation.
     */
    private static int barValue;
    private static int barMax;
    /**
     * Text wrapped to 290 by 50 pixels and paged inside the battlezone 1 dialog band.
     */
    public static String appVersion;
    private static short[] hintBounds;
    public static int barStep;
    /**
     * Dialog phase in battlezone 1: 0 pages the text on taps, 1 waits for progressBar and then
     * returns to 0, and 2 waits for it and then leaves through setScreen(lastScore).
     */
    private static int barState;
    static int comboValue;
    static short cursorSlot;
    /**
     * Overlay selected on game entry: -1 none, 0 black bars growing 24 pixels per frame, 1 a full
     * black screen.
     */
    private static int activeSlot;
    static int stageValue;
    /**
     * QTE panel, drawn centred at (240, 120) while bonusActive and during the flashTimer
     * afterglow.
     */
    private static Camera leftPanel;
    /**
     * QTE target code; values above -1 enable the QTE check while bonusActive is set.
     */
    public static int qteIndex;
    public static boolean bonusActive;
    public static boolean bonusPending;
    /**
     * Milliseconds the matching key must still be held. Zero means the QTE is answered by a tap on
     * the sprites[10] target instead.
     */
    private static int bonusTimer2;
    /**
     * action1Held, actionTriggered and action2Held together mean the pointer is over a control for
     * holding and highlighting. action3Held on its own fires taps such as pause, skip and page
     * turns.
     */
    private static boolean action1Held;
    private static boolean actionTriggered;
    private static boolean action2Held;
    private static boolean action3Held;
    /**
     * lastPointerX and lastPointerY feed the D-pad angle, and curPointerX and curPointerY the
     * drag-toggle hit test.
     */
    private static int lastPointerX;
    private static int lastPointerY;
    private static int curPointerX;
    private static int curPointerY;
    /**
     * D-pad direction 0 to 7 chosen this update, or -1 when the pad is not touched; the draw phase
     * turns it into frames 5 to 12.
     */
    private static int confirmChoice;
    /**
     * Frames of sprites[15] for the attack, guard and dodge buttons. Each update resets them to
     * 15, 13 and 2, and touching a button switches it to 16, 14 or 3.
     */
    private static int attackSlot;
    private static int guardSlot;
    private static int dodgeSlot;
    /**
     * Rectangle passed to isPointInRect for the drag toggle when qteIndexValid2 is set.
     */
    private static int[] clipBounds;
    private static boolean qteIndexValid2;
    /**
     * When true, the state 14 update jitters the avatar and cinematicActor along the D-pad axis
     * instead of running the normal actor update.
     */
    private static boolean dragFlip;

    // Runs one phase of the current screen state: 0 enters, 1 updates, 2 draws, 3 leaves.
    private void handleStep(final int n)
    {
        // The single try lets the unguarded Thread.sleep and any other failure reach rethrow
        // below.
        try {
        switch (GameCore.state) {
            case 1: {
                final int n2 = n;
                if (n == 0) {
                    // The array is new on every entry, so the null test always passes and the logo
                    // loads again. A failed load leaves slot 0 null, and the draw phase then shows
                    // only black.
                    images = new Image[2];
                    if (GameCore.images[0] == null) {
                        try {
                            GameCore.images[0] = Image.createImage("/logo1.png");
                        }
                        catch (Exception ex) {}
                    }
                    GameCore.startMillis = System.currentTimeMillis();
                }
                // For example, if the screen was entered at 1000 ms, the first update after 4500
                // ms calls setLevel(2).
                if (n2 == 1 && System.currentTimeMillis() - GameCore.startMillis > 3500L) {
                    setLevel(2);
                }
                if (n2 == 2) {
                    fillRect(G, 0, 0, 400, 240, 0);
                    if (GameCore.images[0] != null) {
                        // Anchor 3 centres the logo on the 400 by 240 screen.
                        drawImage(G, GameCore.images[0], 200, 120, 3);
                        break;
                    }
                    break;
                }
                break;
            }
            case 2: {
                final int n3 = n;
                final GameCore gameScreen = this;
                if (n3 == 0) {
                    // A fresh table drops every layer built before, so later screens depend on
                    // this entry running first.
                    sprites = new LevelLayer[17];
                    GameCore.bootCounter = 0;
                    GameCore.animFrames = 0;
                    loadSettings();
                    GameCore.redraw = true;
                    // The splash layer is built only once. A failure in loadLevel or createSprite
                    // is swallowed, which leaves currentSprite null and skips the splash drawing.
                    if (GameCore.currentSprite == null) {
                        try {
                            loadLevel("/4");
                            GameCore.currentSprite = createSprite(1, 1, true, true);
                            release();
                        }
                        catch (Exception ex2) {}
                    }
                }
                if (n3 == 1) {
                    // Because of &&, consumeTransition is called only after frame 30. When it
                    // returns false, the loading screen is queued with loadType 0 and state 3 as
                    // the target.
                    if (++GameCore.animFrames > 30 && !consumeTransition()) {
                        GameCore.nextState = 3;
                        GameCore.loadType = 0;
                        setLevel(4);
                    }
                    // Runs once, on the first update frame. It opens page "/2", keeps both data
                    // arrays and builds sprites[3] as the text layer that most later screens draw
                    // with.
                    if (GameCore.animFrames == 1) {
                        gameScreen.openPage();
                        loadLevel("/2");
                        gameScreen.particleData[0] = (short[])getData(0);
                        gameScreen.particleData[1] = (short[])getData(1);
                        final GameCore gameScreen2 = gameScreen;
                        GameCore.sprites[3] = createSprite(3, 7, true, true);
                        GameCore.sprites[3].setData(gameScreen2.particleData[1]);
                        GameCore.sprites[3].setMode(4);
                        GameCore.sprites[3].setLayer(2);
                        GameCore.sprites[3] = GameCore.sprites[3];
                    }
                }
                if (n3 == 2) {
                    fillRect(G, 0, 0, 400, 240, 0);
                    if (GameCore.currentSprite != null) {
                        GameCore.currentSprite.draw(G, 0, 200, 110, 0);
                        // String 27 is wrapped to 392 pixels and drawn centred under the splash
                        // layer.
                        final short[] wrapText = GameCore.sprites[3].wrapText(getString(27), 392, -1);
                        GameCore.sprites[3].drawWrapped(G, getString(27), wrapText, 200, 160, 0, -1, 33);
                    }
                }
                if (n3 == 3) {
                    // Leaving drops the logo and splash layer and calls setPhase(0), so a later
                    // visit to state 2 rebuilds the splash layer.
                    GameCore.images[0] = null;
                    setPhase(0);
                    GameCore.currentSprite = null;
                    break;
                }
                break;
            }
            case 3: {
                final int n4 = n;
                if (n == 0) {
                    fillRect(G, 0, 0, 400, 240, 0);
                    // When bit 0 of controlFlags[1] is set, the move to slot 0 happens on entry as
                    // well as on the first update.
                    if ((GameCore.controlFlags[1] & 0x1) != 0x0) {
                        moveToSlot(0, 0, false);
                    }
                    setMenuSlot(-1, -1, false);
                    setControlFlags(3);
                    // Defers a second moveToSlot(0, 0) to the first update, so the title's
                    // action3Held check starts only from the second update.
                    GameCore.inLevelSetup = true;
                }
                if (n4 == 1) {
                    if (GameCore.inLevelSetup) {
                        moveToSlot(0, 0, false);
                        GameCore.inLevelSetup = false;
                    }
                    else if (GameCore.action3Held) {
                        setLevel(6);
                    }
                }
                if (n4 == 2) {
                    if (GameCore.isHelpShown) {
                        GameCore.sprites[16].draw(G, 0, 0, 0, 0);
                    }
                    else if (GameCore.backgroundSprite != null) {
                        GameCore.backgroundSprite.draw(G, 0, 200, 120, 0);
                    }
                    else {
                        fillRect(G, 0, 0, 400, 240, 0);
                    }
                    // Bit 0x200 of the clock flips every 512 ms, which makes the prompt blink.
                    if ((System.currentTimeMillis() & 0x200L) != 0x0L && GameCore.cinematicDone) {
                        showMessage(3, 0, getString(24), 200, 210, 17);
                        break;
                    }
                    break;
                }
                break;
            }
            case 4: {
                final int n5 = n;
                final GameCore gameScreen3 = this;
                if (n5 == 0) {
                    setMenuSlot(-1, -1, false);
                    // setStage receives the loadType chosen by whoever queued this load.
                    setStage(GameCore.loadType);
                    GameCore.isDemoMode = false;
                    stopSound(0);
                    stopSound(0);
                    GameCore.sprites[3].setFont(0);
                    GameCore.retryCount = 0;
                    // Keeps the level index for the HUD portrait choice in state 14.
                    GameCore.cameraStyle = GameCore.levelIndex2;
                }
                if (n5 == 3) {
                    // Leaving resets loadType to 4, so the intro-text and no-bar variants apply
                    // only to the load that asked for them.
                    GameCore.loadType = 4;
                }
                if (n5 == 1) {
                    // loadStep advances the load by one step per update.
                    gameScreen3.loadStep();
                    // For loadType 1, or lifeCount 1, on levels below 5, the screen keeps waiting
                    // here until action3Held is set. All other loads continue to the finish check
                    // at once.
                    if ((GameCore.loadType == 1 || GameCore.lifeCount == 1) && GameCore.levelIndex2 < 5 && !GameCore.action3Held) {
                        break;
                    }
                    // When the load is done and no key is held, consumeTransition is called and
                    // the HUD is forced visible for the first game frames.
                    if (GameCore.isLoaded && !Settings.keyHeld) {
                        consumeTransition();
                        if (GameCore.lifeCount == 1) {
                            setPhase(7);
                        }
                        GameCore.isTouchMode = true;
                        GameCore.fadeLevel = 0;
                    }
                }
                if (n5 == 2 && GameCore.isActive) {
                    setClip(0, 0, 400, 240);
                    // The full clear runs when forced, when a key is held or on level 5; otherwise
                    // the earlier image stays under the bar.
                    if (GameCore.forceRedraw || Settings.keyHeld || GameCore.levelIndex2 == 5) {
                        fillRect(G, 0, 0, 400, 240, 0);
                    }
                    // Bar branch. For example, progressCur 37 of coinCount2 50 gives 74, which
                    // rounds down to 70 and draws 210 pixels. Above 95 the value becomes 100, and
                    // the width is clamped to 296 so it stays inside the 298-pixel inner frame
                    // that starts at x 51.
                    if ((GameCore.loadType != 1 && GameCore.lifeCount != 1 && !GameCore.cameraLocked) || GameCore.levelIndex2 == 5) {
                        // With isActive already required above, this skips the bar for loadType 3
                        // except on level 5.
                        if (!GameCore.isActive || GameCore.loadType == 3) {
                            if (GameCore.levelIndex2 != 5) {
                                break;
                            }
                        }
                        int n6 = 100 * GameCore.progressCur / GameCore.coinCount2;
                        if (n6 > 95) {
                            n6 = 100;
                        }
                        else {
                            n6 = n6 / 10 * 10;
                        }
                        int n7 = n6 * 300 / 100;
                        if (n7 >= 300) {
                            n7 = 296;
                        }
                        fillRect(G, 50, 224, 300, 7, 16777215);
                        fillRect(G, 51, 225, 298, 5, 0);
                        fillRect(G, 52, 226, n7, 3, 16216881);
                        break;
                    }
                    else {
                        // Intro-text branch. The first draw, or any draw with a key held, paints
                        // the level title and text 99 + levelIndex2. Later draws clear only a
                        // 50-pixel strip around promptY so the blinking prompt can repaint over
                        // the kept text.
                        if (GameCore.isDemoMode && !Settings.keyHeld) {
                            fillRect(G, 0, LayoutConstants.promptY - 20, 400, 50, 0);
                        }
                        else {
                            fillRect(G, 0, 0, 400, 240, 0);
                            GameCore.sprites[3].drawString(G, getString(GameCore.bgItemIds[findLevelIndex(GameCore.levelIndex2)]), 200, 38, 3);
                            final String text = getText(99 + GameCore.levelIndex2);
                            final short[] wrapText2 = GameCore.sprites[3].wrapText(text, 392, -1);
                            GameCore.sprites[3].drawWrapped(G, text, wrapText2, 200, 130, 0, -1, 3);
                            GameCore.isDemoMode = true;
                        }
                        // sprites[2] is cleared here; states 10 and 14 point it back at sprites[3]
                        // when they find it null.
                        GameCore.sprites[2] = null;
                        // After loading, the prompt blinks on bit 0x100 of the clock, giving 256
                        // ms on and 256 ms off.
                        if (GameCore.showPrompt && GameCore.isLoaded && (System.currentTimeMillis() & 0x100L) != 0x0L) {
                            showMessage(3, 0, getString(24), 199, LayoutConstants.promptY, 17);
                            break;
                        }
                        if (!GameCore.isLoaded) {
                            // For example, progressCur 36 with cameraLocked gives 50 percent. The
                            // same rounding to tens and the jump to 100 above 95 are applied as
                            // for the bar.
                            final int n8 = 100 * GameCore.progressCur / (GameCore.cameraLocked ? 72 : GameCore.coinCount2);
                            int n9;
                            if (n8 > 95) {
                                n9 = 100;
                            }
                            else {
                                n9 = n8 / 10 * 10;
                            }
                            showMessage(3, 0, String.valueOf(new StringBuffer(String.valueOf(getString(22))).append(" ").append(n9).append("%")), 200, LayoutConstants.promptY - 1, 17);
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 6: {
                // States 6, 7, 12, 15, 19, 24 and 29 hand every phase to their own method.
                runLevelScreen(n);
                break;
            }
            case 7: {
                runMenuScreen(n);
                break;
            }
            case 8: {
                final int n10 = n;
                final GameCore gameScreen4 = this;
                if (n10 == 0) {
                    showOptions(2, GameCore.cursorIds, 7, 2);
                    setMenuSlot(-1, 2, false);
                    // enableOption(65) runs when controlFlags[9] is 0 or altMode is off, and
                    // enableOption(41) runs only when altMode is off.
                    if (GameCore.controlFlags[9] == 0 || !GameCore.altMode) {
                        enableOption(65, true);
                    }
                    if (!GameCore.altMode) {
                        enableOption(41, true);
                    }
                    GameCore.animDelay = 1;
                    GameCore.redraw = true;
                    // Clearing input on entry keeps the key that opened the screen from also
                    // acting on it.
                    Settings.clearInput();
                }
                if (n10 == 3) {
                    // Leaving stores the selection in slotOffsets[2].
                    GameCore.slotOffsets[2] = GameCore.selectedIndex;
                }
                if (n10 == 1) {
                    // A closed dialog is handled in place of menu input on that update. Confirming
                    // dialog 68 resets cursorSlot, rebuilds the menu and resets items. Any other
                    // confirmed dialog queues state 8 again with enabled set and the selection
                    // reset.
                    if (GameCore.actionPressed) {
                        GameCore.actionPressed = false;
                        GameCore.animDelay = 1;
                        if (GameCore.keyCode == 68 && GameCore.dialogAnswer == 1) {
                            GameCore.cursorSlot = 0;
                            rebuildMenu();
                            resetItems();
                            enableOption(65, true);
                        }
                        else if (GameCore.dialogAnswer == 1) {
                            GameCore.pendingAction = 5;
                            GameCore.nextState = 8;
                            GameCore.levelIndex3 = 8;
                            GameCore.enabled = true;
                            GameCore.slotOffsets[2] = 0;
                            GameCore.selectedIndex = 0;
                        }
                    }
                    else {
                        readInput();
                        final int hitResult = GameCore.hitResult;
                        if (hitResult == 18 || hitResult == 5 || hitResult == 11) {
                            // Option 14 opens state 9 with inputState 1, 39 goes to state 24, 41
                            // to state 15, and 65 opens confirmation dialog 68.
                            if ((GameCore.menuItems[GameCore.selectedIndex] & 0xFFFFFFF) == 14) {
                                GameCore.slotOffsets[3] = 0;
                                GameCore.inputState = 1;
                                GameCore.pendingAction = 4;
                                GameCore.nextState = 9;
                            }
                            else if ((GameCore.menuItems[GameCore.selectedIndex] & 0xFFFFFFF) == 39) {
                                GameCore.pendingAction = 4;
                                GameCore.nextState = 24;
                            }
                            else if ((GameCore.menuItems[GameCore.selectedIndex] & 0xFFFFFFF) == 41) {
                                GameCore.pendingAction = 4;
                                GameCore.nextState = 15;
                            }
                            else if ((GameCore.menuItems[GameCore.selectedIndex] & 0xFFFFFFF) == 65) {
                                GameCore.pendingAction = 5;
                                openMenu(68, 0, true);
                            }
                            // selectSlot8 runs for every activated option except 15.
                            if ((GameCore.menuItems[GameCore.selectedIndex] & 0xFFFFFFF) != 15) {
                                gameScreen4.selectSlot8();
                            }
                        }
                        else if (hitResult == 19) {
                            GameCore.pendingAction = 4;
                            if (GameCore.altMode) {
                                GameCore.nextState = 6;
                            }
                            else {
                                GameCore.nextState = 10;
                            }
                        }
                    }
                    // processInput(true) runs on every update of this screen, including the one
                    // that handles a closed dialog.
                    processInput(true);
                }
                // The screen redraws only while redraw is set or a key is held, and clears redraw
                // afterwards.
                if (n10 == 2 && (GameCore.redraw || Settings.keyHeld)) {
                    if (GameCore.altMode) {
                        GameCore.sprites[16].draw(G, 0, 0, 0, 0);
                    }
                    else {
                        fillRect(G, 0, 0, 400, 240, 0);
                    }
                    if (!GameCore.isHelpShown && !GameCore.actionPressed) {
                        drawText(GameCore.sprites[2], getString(38), 0, 200, 33, 3);
                        drawPointer(G);
                        setClip(0, 0, 400, 240);
                    }
                    if (Settings.keyHeld && !GameCore.isHelpShown) {
                        drawPointer(G);
                    }
                    GameCore.redraw = false;
                    break;
                }
                break;
            }
            case 9: {
                final int n11 = n;
                final GameCore gameScreen5 = this;
                if (n11 == 0) {
                    // Options come from buttonStates for inputState 1 and from bonusIds otherwise.
                    showOptions(3, (GameCore.inputState == 1) ? GameCore.buttonStates : GameCore.bonusIds, 7, 1);
                    setMenuSlot(-1, 2, false);
                    GameCore.animDelay = 1;
                    GameCore.redraw = true;
                }
                if (n11 == 1) {
                    // A closed dialog is only acknowledged here; its answer does not change this
                    // screen.
                    if (GameCore.actionPressed) {
                        GameCore.actionPressed = false;
                    }
                    else {
                        readInput();
                        final int hitResult2 = GameCore.hitResult;
                        if (hitResult2 == 18 || hitResult2 == 5 || hitResult2 == 11) {
                            // Option 15 opens dialog 15 with inputState 2, and option 127 opens
                            // dialog 127 with inputState 3. selectSlot8 then runs for any
                            // activated option.
                            if ((GameCore.menuItems[GameCore.selectedIndex] & 0xFFFFFFF) == 15) {
                                GameCore.inputState = 2;
                                GameCore.pendingAction = 5;
                                openMenu(15, 0, true);
                            }
                            else if ((GameCore.menuItems[GameCore.selectedIndex] & 0xFFFFFFF) == 127) {
                                GameCore.inputState = 3;
                                GameCore.pendingAction = 5;
                                openMenu(127, 0, true);
                            }
                            gameScreen5.selectSlot8();
                        }
                        else if (hitResult2 == 19) {
                            GameCore.pendingAction = 4;
                            GameCore.nextState = 8;
                        }
                    }
                    processInput(true);
                }
                if (n11 == 2 && (GameCore.redraw || Settings.keyHeld)) {
                    if (GameCore.altMode) {
                        GameCore.sprites[16].draw(G, 0, 0, 0, 0);
                    }
                    else {
                        fillRect(G, 0, 0, 400, 240, 0);
                    }
                    if (!GameCore.isHelpShown && !GameCore.actionPressed) {
                        drawPointer(G);
                    }
                    setClip(0, 0, 400, 240);
                    switch (GameCore.inputState) {
                        case 1:
                        case 2:
                        case 3: {
                            drawText(GameCore.sprites[2], getString(14), 0, 200, 33, 3);
                            break;
                        }
                    }
                    GameCore.redraw = false;
                    break;
                }
                break;
            }
            case 10: {
                final int n12 = n;
                final GameCore gameScreen6 = this;
                if (n12 == 0) {
                    // Falling back to sprites[3] keeps text drawing working after the loading
                    // screen has cleared sprites[2].
                    if (GameCore.sprites[2] == null) {
                        GameCore.sprites[2] = GameCore.sprites[3];
                    }
                    try {
                        // After the 250 ms pause, clearInput discards any input made during it, so
                        // the tap that paused the game does not pick an option.
                        Thread.sleep(250L);
                    }
                    catch (Exception ex3) {}
                    Settings.clearInput();
                    showOptions(4, GameCore.animFrames3, 3, 2);
                    // The option 129 call is made only on level 5, and the option 130 call depends
                    // on hintText.
                    if (GameCore.levelIndex2 == 5) {
                        enableOption(129, true);
                    }
                    if (GameCore.hintText == null || GameCore.hintText.length() == 0 || GameCore.hintText.equals("0")) {
                        enableOption(130, true);
                    }
                    setMenuSlot(-1, 2, false);
                    if (GameCore.menuIndex != 12) {
                        stopSound(0);
                        stopSound(0);
                    }
                    GameCore.animDelay = 1;
                    GameCore.redraw = true;
                    GameCore.isShowDebug = true;
                    GameCore.activeSlot = -1;
                    // The start time is kept if it is already running, so re-entering pause does
                    // not restart the count.
                    if (GameCore.pauseStartMs <= 0L) {
                        GameCore.pauseStartMs = System.currentTimeMillis();
                    }
                }
                if (n12 == 3) {
                    // Leaving pause resets slotOffsets[4] and forces the HUD visible.
                    GameCore.slotOffsets[4] = 0;
                    GameCore.isTouchMode = true;
                    GameCore.fadeLevel = 0;
                    if (GameCore.battlezoneState == 6) {
                        fillRect(G, 0, 0, 400, 240, 0);
                    }
                }
                if (n12 == 1) {
                    if (GameCore.actionPressed) {
                        GameCore.actionPressed = false;
                        GameCore.animDelay = 1;
                        // Confirming dialog 78 restarts: after 300 ms it queues state 6 through
                        // the loading screen with loadType 2 and takes score off curSlot.
                        if (GameCore.keyCode == 78 && GameCore.dialogAnswer == 1) {
                            Thread.sleep(300L);
                            GameCore.loadType = 2;
                            GameCore.nextState = 6;
                            GameCore.bossDone = false;
                            // For example, curSlot 12 and score 5 leave curSlot at 7 and score at
                            // 0.
                            GameCore.curSlot -= (int)GameCore.score;
                            GameCore.score = 0L;
                            setLevel(4);
                            GameCore.endingShown = true;
                        }
                        else if (GameCore.keyCode == 25 && GameCore.dialogAnswer == 1) {
                            stopSound(0);
                            GameCore.curSlot -= (int)GameCore.score;
                            GameCore.score = 0L;
                            Settings.stopAll();
                        }
                        else if (GameCore.keyCode == 79 && GameCore.dialogAnswer == 1) {
                            GameCore.loadType = 2;
                            GameCore.nextState = 14;
                            setLevel(4);
                            GameCore.cameraLocked = true;
                            GameCore.curSlot -= (int)GameCore.score;
                            GameCore.score = 0L;
                            GameCore.resumePoint = 0;
                            GameCore.endingShown = true;
                        }
                    }
                    else {
                        readInput();
                        final int hitResult3 = GameCore.hitResult;
                        if (hitResult3 == 18 || hitResult3 == 5 || hitResult3 == 11) {
                            // selectSlot8 runs before the option is looked at, for every activated
                            // option.
                            gameScreen6.selectSlot8();
                            // Option 130 first banks the paused seconds, because openUrl is called
                            // while the pause screen is still showing.
                            if ((GameCore.menuItems[GameCore.selectedIndex] & 0xFFFFFFF) == 130) {
                                if (GameCore.pauseStartMs > 0L) {
                                    GameCore.elapsedSeconds += (int)((System.currentTimeMillis() - GameCore.pauseStartMs) / 1000L);
                                    GameCore.pauseStartMs = 0L;
                                }
                                openUrl(GameCore.hintText);
                            }
                            else if ((GameCore.menuItems[GameCore.selectedIndex] & 0xFFFFFFF) == 129) {
                                GameCore.pendingAction = 5;
                                openMenu(79, 0, true);
                            }
                            else if ((GameCore.menuItems[GameCore.selectedIndex] & 0xFFFFFFF) == 38) {
                                GameCore.pendingAction = 4;
                                GameCore.nextState = 8;
                                GameCore.altMode = false;
                            }
                            else if ((GameCore.menuItems[GameCore.selectedIndex] & 0xFFFFFFF) == 31) {
                                GameCore.pendingAction = 5;
                                openMenu(78, 0, true);
                            }
                            else if ((GameCore.menuItems[GameCore.selectedIndex] & 0xFFFFFFF) == 43) {
                                GameCore.pendingAction = 5;
                                openMenu(25, 0, true);
                            }
                        }
                        else if (hitResult3 == 19) {
                            GameCore.pendingAction = 4;
                            GameCore.nextState = 14;
                            GameCore.isShowDebug = true;
                            if (GameCore.pauseStartMs > 0L) {
                                GameCore.elapsedSeconds += (int)((System.currentTimeMillis() - GameCore.pauseStartMs) / 1000L);
                                GameCore.pauseStartMs = 0L;
                            }
                            gameScreen6.selectSlot8();
                            resetState();
                            try {
                                Thread.sleep(400L);
                            }
                            catch (Exception ex4) {}
                        }
                        // Unlike states 8 and 9, processInput runs here only on updates that did
                        // not handle a closed dialog.
                        processInput(true);
                    }
                }
                if (n12 == 2 && (GameCore.redraw || Settings.keyHeld)) {
                    fillRect(G, 0, 0, 400, 240, 0);
                    if (!GameCore.isHelpShown && !GameCore.actionPressed) {
                        // Title string 74 and the menu are drawn only when no help or dialog is
                        // up; otherwise the screen stays black.
                        drawText(GameCore.sprites[3], getString(74), 0, 200, 33, 3);
                        drawMenu();
                        setClip(0, 0, 400, 240);
                    }
                    else {
                        fillRect(G, 0, 0, 400, 240, 0);
                    }
                    GameCore.redraw = false;
                    break;
                }
                break;
            }
            case 11: {
                final int n13 = n;
                final GameCore gameScreen7 = this;
                if (n13 == 0) {
                    // Uses cursorIds as state 8 does, but with a count of 3, and always makes the
                    // enableOption calls for 65 and 21. The selection starts at the top.
                    showOptions(2, GameCore.cursorIds, 3, 2);
                    enableOption(65, true);
                    enableOption(21, true);
                    setMenuSlot(2, 0, false);
                    GameCore.animDelay = 1;
                    GameCore.selectedIndex = 0;
                    GameCore.scrollOffset = 0;
                    GameCore.redraw = true;
                }
                if (n13 == 3) {
                    GameCore.slotOffsets[2] = GameCore.selectedIndex;
                }
                if (n13 == 1) {
                    readInput();
                    // This screen reads the raw key from Settings.getKey instead of hitResult,
                    // using the same select and back values.
                    final int key = Settings.getKey();
                    if (key == 18 || key == 5 || key == 11) {
                        gameScreen7.selectSlot8();
                        if ((GameCore.menuItems[GameCore.selectedIndex] & 0xFFFFFFF) == 14) {
                            GameCore.slotOffsets[3] = 0;
                            GameCore.inputState = 1;
                            GameCore.pendingAction = 4;
                            GameCore.nextState = 12;
                        }
                    }
                    else if (key == 19) {
                        GameCore.pendingAction = 4;
                        GameCore.nextState = 10;
                    }
                    processInput(true);
                }
                if (n13 == 2 && (GameCore.redraw || Settings.keyHeld)) {
                    fillRect(G, 0, 0, 400, 240, 0);
                    drawText(GameCore.sprites[3], getString(38), 0, LayoutConstants.menuTitleX, 33, 36);
                    drawMenu();
                    setClip(0, 0, 400, 240);
                    GameCore.redraw = false;
                    break;
                }
                break;
            }
            case 12: {
                runSettingsScreen(n);
                break;
            }
            case 14: {
                final int n14 = n;
                final GameCore gameScreen8 = this;
                if (n14 == 0) {
                    // Entering play unpauses and unfreezes actors and clears letterbox and
                    // countdown state.
                    Actor.paused = false;
                    setMenuSlot(-2, -1, false);
                    GameCore.loadType = 4;
                    GameCore.letterboxStep = 0;
                    GameCore.cinematicFrames = 0;
                    GameCore.letterboxState = 0;
                    // Pause time is banked first. Then menuIndex 10 keeps the timers and starts
                    // with the letterbox at step 5. Any other menuIndex starts a fresh run: timers
                    // reset, elapsedTicks set to now and a move to this level's start slot.
                    if (GameCore.pauseStartMs > 0L) {
                        GameCore.elapsedSeconds += (int)((System.currentTimeMillis() - GameCore.pauseStartMs) / 1000L);
                        GameCore.pauseStartMs = 0L;
                    }
                    if (GameCore.menuIndex == 10) {
                        stopSound(0);
                        GameCore.letterboxStep = 5;
                    }
                    else {
                        GameCore.pauseStartMs = 0L;
                        GameCore.elapsedSeconds = 0;
                        GameCore.elapsedTicks = System.currentTimeMillis();
                        GameCore.startSlot = GameCore.itemSizes[GameCore.levelIndex2];
                        moveToSlot(0, GameCore.startSlot, false);
                    }
                    GameCore.pauseRequested = false;
                    Actor.frozen = false;
                    GameCore.activeSprite = GameCore.cinematicActor;
                    // While skipping is allowed, a cinematic (2), or a dialog that returns to
                    // screen 2, calls setMenuSlot(-2, 5) instead of leaving the entry value.
                    if (GameCore.forced && (GameCore.battlezoneState == 2 || (GameCore.battlezoneState == 1 && GameCore.lastScore == 2))) {
                        setMenuSlot(-2, 5, false);
                    }
                    if (GameCore.menuIndex == 4) {
                        GameCore.activeSlot = 1;
                    }
                    GameCore.inMenu = true;
                    Settings.clearInput();
                }
                if (n14 == 1) {
                    // keyStates are cleared at the start of every update and then rebuilt from
                    // touches, so a virtual key lasts only while it is touched.
                    Settings.clearInput();
                    // In modes 1 to 3 only the pause button (radius 30 at buttonPoints[3]) is
                    // tested, and the dodge frame returns to 2.
                    if (GameCore.battlezoneState == 2 || GameCore.battlezoneState == 3 || GameCore.battlezoneState == 1) {
                        if (GameCore.action3Held && isPointInCircle(LayoutConstants.buttonPoints[3][0], LayoutConstants.buttonPoints[3][1], 30)) {
                            GameCore.hitResult = 19;
                        }
                        else {
                            GameCore.hitResult = -1;
                            GameCore.dodgeSlot = 2;
                        }
                    }
                    else {
                        // The D-pad hit box is the bounds of sprites[15] frame 4 at
                        // buttonPoints[0], held as left, top, right, bottom and widened by 40
                        // pixels on every side.
                        final int[] array = new int[4];
                        GameCore.sprites[15].getBounds(array, 4, LayoutConstants.buttonPoints[0][0], LayoutConstants.buttonPoints[0][1], 0);
                        final int[] array2 = array;
                        final int n15 = 0;
                        array2[n15] -= 40;
                        final int[] array3 = array;
                        final int n16 = 1;
                        array3[n16] -= 40;
                        final int[] array4 = array;
                        final int n17 = 2;
                        array4[n17] += 40;
                        final int[] array5 = array;
                        final int n18 = 3;
                        array5[n18] += 40;
                        if ((GameCore.action1Held || GameCore.actionTriggered || GameCore.action2Held) && isPointInArea(array)) {
                            final int n19 = LayoutConstants.buttonPoints[0][0];
                            final int n20 = LayoutConstants.buttonPoints[0][1];
                            // The y difference is taken as centre minus pointer, so touches above
                            // the pad give a positive dy.
                            final int angleOf = angleOf(GameCore.lastPointerX - n19, n20 - GameCore.lastPointerY);
                            // Snap the pointer angle to one of eight directions.
                            final int direction = (((angleOf + (Settings.tileSize >> 4)) << 3) / Settings.tileSize + 6) % 8;
                            // Each of the eight directions sets one fixed virtual key to 1. The
                            // choice also picks the highlighted pad frame when drawing and the
                            // jitter axis when dragFlip is on.
                            GameCore.confirmChoice = direction;
                            switch (direction) {
                                case 0: {
                                    Settings.keyStates[1] = 1;
                                    break;
                                }
                                case 1: {
                                    Settings.keyStates[7] = 1;
                                    break;
                                }
                                case 2: {
                                    Settings.keyStates[3] = 1;
                                    break;
                                }
                                case 3: {
                                    Settings.keyStates[13] = 1;
                                    break;
                                }
                                case 4: {
                                    Settings.keyStates[2] = 1;
                                    break;
                                }
                                case 5: {
                                    Settings.keyStates[15] = 1;
                                    break;
                                }
                                case 6: {
                                    Settings.keyStates[4] = 1;
                                    break;
                                }
                                case 7: {
                                    Settings.keyStates[9] = 1;
                                    break;
                                }
                            }
                        }
                        else {
                            GameCore.confirmChoice = -1;
                        }
                        // Button frames go back to their released values on each update and are
                        // switched below only while touched.
                        GameCore.attackSlot = 15;
                        GameCore.guardSlot = 13;
                        GameCore.dodgeSlot = 2;
                        // A tap inside the pause circle reports 19, which the pause check further
                        // down acts on.
                        if (GameCore.action3Held && isPointInCircle(LayoutConstants.buttonPoints[3][0], LayoutConstants.buttonPoints[3][1], 30)) {
                            GameCore.hitResult = 19;
                        }
                        else {
                            GameCore.hitResult = -1;
                        }
                        // Touching the attack circle (radius 35 at buttonPoints[1]) shows frame
                        // 16. action1Held sets keyStates[11] to 1, and actionTriggered adds 10,
                        // giving 11 when both are set.
                        if ((GameCore.action1Held || GameCore.actionTriggered || GameCore.action2Held) && isPointInCircle(LayoutConstants.buttonPoints[1][0], LayoutConstants.buttonPoints[1][1], 35)) {
                            GameCore.attackSlot = 16;
                            if (GameCore.action1Held) {
                                Settings.keyStates[11] = 1;
                            }
                            if (GameCore.actionTriggered) {
                                int n21 = 11;
                                Settings.keyStates[n21] += 10;
                            }
                        }
                        else if (GameCore.action3Held && isPointInCircle(LayoutConstants.buttonPoints[1][0], LayoutConstants.buttonPoints[1][1], 35)) {
                            Settings.keyStates[11] = -1;
                        }
                        else if ((GameCore.action1Held || GameCore.actionTriggered || GameCore.action2Held) && isPointInCircle(LayoutConstants.buttonPoints[2][0], LayoutConstants.buttonPoints[2][1], 30)) {
                            GameCore.guardSlot = 14;
                            Settings.keyStates[16] = 1;
                        }
                        else if (GameCore.action3Held && isPointInCircle(LayoutConstants.buttonPoints[2][0], LayoutConstants.buttonPoints[2][1], 30)) {
                            Settings.keyStates[6] = -1;
                        }
                    }
                    if (GameCore.sprites[2] == null) {
                        GameCore.sprites[2] = GameCore.sprites[3];
                    }
                    // In dragFlip mode the normal actor update is skipped. Directions 2 and 6 move
                    // both actors left or right by a randomRange(20) amount, and 0 and 4 move them
                    // up or down. Diagonals and -1 leave them still, and camera 1 follows the
                    // avatar's new position.
                    if (GameCore.dragFlip) {
                        int n22 = 0;
                        int n23 = 0;
                        final int randomRange2 = Settings.randomRange(20);
                        if (GameCore.confirmChoice == 2) {
                            n22 = -randomRange2;
                        }
                        if (GameCore.confirmChoice == 6) {
                            n22 = randomRange2;
                        }
                        if (GameCore.confirmChoice == 0) {
                            n23 = -randomRange2;
                        }
                        if (GameCore.confirmChoice == 4) {
                            n23 = randomRange2;
                        }
                        final int n24 = n23;
                        final int n25 = n22;
                        final Actor actor = GameCore.avatarSprite;
                        actor.posX += n25;
                        final Actor actor2 = GameCore.avatarSprite;
                        actor2.posY += n24;
                        Camera.setPosition(1, toFixed(GameCore.avatarSprite.posX), toFixed(GameCore.avatarSprite.posY));
                        final Actor actor3 = GameCore.cinematicActor;
                        actor3.posX += n25;
                        final Actor actor4 = GameCore.cinematicActor;
                        actor4.posY += n24;
                    }
                    else {
                        int n26 = 0;
                        // While bonusTimer2 is positive, the matching key must be held: either 6 +
                        // qteIndex or one of the listed qteIndex and key pairs. Any other key
                        // resets the timer to 250, and a matching key counts it down by frameTime.
                        // For example, at 50 ms per frame, five matching frames succeed.
                        if (GameCore.qteIndex > -1 && GameCore.bonusActive) {
                            if (GameCore.bonusTimer2 > 0) {
                                final int keyCode = Settings.getKeyCode();
                                if (keyCode != 6 + GameCore.qteIndex && (GameCore.qteIndex != 2 || keyCode != 1) && (GameCore.qteIndex != 6 || keyCode != 4) && (GameCore.qteIndex != 4 || keyCode != 3) && (GameCore.qteIndex != 8 || keyCode != 2) && (GameCore.qteIndex != 5 || keyCode != 5)) {
                                    GameCore.bonusTimer2 = 250;
                                }
                                else {
                                    GameCore.bonusTimer2 -= Settings.frameTime;
                                    new StringBuffer("HOLDING QTEkey. Time left = ").append(GameCore.bonusTimer2);
                                }
                                if (GameCore.bonusTimer2 <= 0) {
                                    n26 = 1;
                                }
                            }
                            else {
                                final int[] array6 = new int[4];
                                // With no hold timer, the QTE is answered by a held touch inside
                                // the sprites[10] frame 10 bounds at (240, 120), moved 10 pixels
                                // left and up and 20 pixels right and down.
                                GameCore.sprites[10].getBounds(array6, 10, 240, 120, 0);
                                final int[] array7 = array6;
                                final int n27 = 0;
                                array7[n27] -= 10;
                                final int[] array8 = array6;
                                final int n28 = 1;
                                array8[n28] -= 10;
                                final int[] array9 = array6;
                                final int n29 = 2;
                                array9[n29] += 20;
                                final int[] array10 = array6;
                                final int n30 = 3;
                                array10[n30] += 20;
                                if ((GameCore.action1Held || GameCore.actionTriggered || GameCore.action2Held) && isPointInArea(array6)) {
                                    n26 = 1;
                                }
                            }
                            // On success the QTE ends: the panel switches to mode 1, its 1500 ms
                            // afterglow starts and input is cleared so the same touch does nothing
                            // else.
                            if (n26 != 0) {
                                GameCore.bonusPending = true;
                                GameCore.leftPanel.setMode(1);
                                GameCore.flashTimer = 1500;
                                GameCore.bonusActive = false;
                                Settings.clearInput();
                            }
                        }
                        boolean b2 = false;
                        // The shift halves frameTime while Actor.turnSpeed is positive, slowing
                        // the ticks. For example, at 40 ms per frame a tick comes every second
                        // frame, or every fourth when halved. The remainder is kept by %= so no
                        // time is lost.
                        GameCore.animTick += Settings.frameTime >> ((Actor.turnSpeed > 0) ? 1 : 0);
                        if (GameCore.animTick >= 66) {
                            GameCore.animTick %= 66;
                            b2 = true;
                        }
                        switch (GameCore.battlezoneState) {
                            case 0: {
                                if (b2) {
                                    gameScreen8.stopBackgroundCinematics();
                                }
                                gameScreen8.updateCamera();
                                break;
                            }
                            case 1: {
                                // Paged dialog mode, used while no actor id is cached; progressBar
                                // advances every update.
                                if (GameCore.cachedValue <= 0) {
                                    GameCore.progressBar.update(Settings.frameTime);
                                    switch (GameCore.barState) {
                                        case 0: {
                                            // With skipping allowed, a tap in the bottom-left
                                            // circle closes the dialog, ends and resets the
                                            // cinematic and starts cinematicVariant again from the
                                            // start.
                                            if (GameCore.forced && GameCore.action3Held && isPointInCircle(0, 240, 60)) {
                                                setScreen(GameCore.lastScore);
                                                endCinematic();
                                                resetLevelState();
                                                startCinematic(GameCore.cinematicVariant, false);
                                                gameScreen8.selectSlot8();
                                            }
                                            else if (GameCore.action3Held && !isPointInCircle(LayoutConstants.buttonPoints[3][0], LayoutConstants.buttonPoints[3][1], 30)) {
                                                GameCore.barValue += GameCore.barStep;
                                                gameScreen8.selectSlot21();
                                            }
                                            // Reaching barMax steps back to the last page and
                                            // starts the closing animation; barState 2 then leaves
                                            // once that finishes.
                                            if (GameCore.barValue >= GameCore.barMax) {
                                                GameCore.barValue -= GameCore.barStep;
                                                GameCore.barState = 2;
                                                GameCore.progressBar.setState(5, 1);
                                                break;
                                            }
                                            break;
                                        }
                                        case 1: {
                                            // Waits for the progressBar animation, then reopens
                                            // for paging with setState(4, -1).
                                            if (GameCore.progressBar.isDone()) {
                                                GameCore.barState = 0;
                                                GameCore.progressBar.setState(4, -1);
                                                break;
                                            }
                                            break;
                                        }
                                        case 2: {
                                            if (GameCore.progressBar.isDone()) {
                                                setScreen(GameCore.lastScore);
                                                break;
                                            }
                                            break;
                                        }
                                    }
                                }
                                else if (GameCore.lastScore == 2 && GameCore.forced && GameCore.action3Held && isPointInCircle(0, 240, 60)) {
                                    final Actor actor5 = Actor.findActor(GameCore.cachedValue);
                                    actor5.timer = 0;
                                    actor5.targetId = -1;
                                    setScreen(GameCore.lastScore);
                                    endCinematic();
                                    resetLevelState();
                                    startCinematic(GameCore.cinematicVariant, false);
                                    gameScreen8.selectSlot8();
                                }
                                else if (GameCore.action3Held && !isPointInCircle(LayoutConstants.buttonPoints[3][0], LayoutConstants.buttonPoints[3][1], 30)) {
                                    gameScreen8.selectSlot21();
                                    final Actor actor6 = Actor.findActor(GameCore.cachedValue);
                                    ++GameCore.animFrameB;
                                    if (GameCore.animFrameA <= GameCore.animFrameB) {
                                        GameCore.animFrameB = 0;
                                        GameCore.animFrameA = 0;
                                        actor6.timer = 0;
                                        actor6.targetId = -1;
                                        Settings.clearInput();
                                        new StringBuffer("Goto to State = ").append(GameCore.lastScore);
                                        if (1 == GameCore.lastScore) {
                                            GameCore.lastScore = 0;
                                            new StringBuffer("Fail Safe from getting stuck in Dialog Mode = ").append(GameCore.lastScore);
                                        }
                                        setScreen(GameCore.lastScore);
                                    }
                                    break;
                                }
                                break;
                            }
                            case 2: {
                                // A skip tap restarts the variant at once. Otherwise cinematic
                                // mode acts only on animation ticks, and checkRangeReady decides
                                // when the cinematic ends.
                                if (GameCore.forced && GameCore.action3Held && isPointInCircle(0, 240, 60)) {
                                    endCinematic();
                                    resetLevelState();
                                    startCinematic(GameCore.cinematicVariant, false);
                                    break;
                                }
                                if (b2) {
                                    gameScreen8.stopBackgroundCinematics();
                                    if (gameScreen8.checkRangeReady()) {
                                        endCinematic();
                                        break;
                                    }
                                    break;
                                }
                                break;
                            }
                            case 3: {
                                // Ending countdown. When cinematicFrames runs out, the avatar
                                // plays animation 23, the cinematic actor is released and
                                // setScreen(0) runs. Animation 41 or 42 on the cinematic actor
                                // sets gameEnded.
                                if (b2) {
                                    new StringBuffer("Ending cinematic, ").append(GameCore.cinematicFrames);
                                    if (--GameCore.cinematicFrames <= 0) {
                                        GameCore.cinematicFrames = 0;
                                        GameCore.avatarSprite.setAnim(23, -1);
                                        if (GameCore.cinematicVariant == -999) {
                                            GameCore.cinematicActor.setMode(0);
                                        }
                                        Actor.updateActors();
                                        setMenuSlot(-2, -1, false);
                                        if (GameCore.cinematicFrames <= 0) {
                                            GameCore.cinematicActor.busy = false;
                                            GameCore.cinematicActor.dirty = false;
                                            GameCore.cinematicActor.locked = false;
                                            setScreen(0);
                                        }
                                        else {
                                            new StringBuffer("GPS = ").append(GameCore.battlezoneState);
                                        }
                                        GameCore.cinematicActor.busy = false;
                                        if (GameCore.cinematicActor.animator.getAnim() == 41 || GameCore.cinematicActor.animator.getAnim() == 42) {
                                            GameCore.gameEnded = true;
                                        }
                                    }
                                }
                                // Actor states 98 and 33 are cleared on every update of this mode,
                                // not only on ticks.
                                if (GameCore.cinematicActor.state == 98 || GameCore.cinematicActor.state == 33) {
                                    GameCore.cinematicActor.clearAction();
                                    GameCore.cinematicActor.setMode(0);
                                }
                                GameCore.endingShown = true;
                                break;
                            }
                            case 5: {
                                if (b2) {
                                    gameScreen8.stopBackgroundCinematics();
                                }
                                gameScreen8.updateCamera();
                                break;
                            }
                            case 6: {
                                if (b2) {
                                    gameScreen8.stopBackgroundCinematics();
                                    break;
                                }
                                break;
                            }
                        }
                        // The general actor update is skipped during modes 2 and 3, while
                        // updateActors(1) runs in every mode.
                        if (GameCore.battlezoneState != 2 && GameCore.battlezoneState != 3) {
                            Actor.updateActors();
                        }
                        Actor.updateActors(1);
                        // The combo display animation advances only while a cinematic or combo is
                        // showing.
                        if (GameCore.cinematicRunning || GameCore.comboTimer > 0) {
                            GameCore.defaultFont.update(Settings.frameTime);
                        }
                    }
                    // The pause button or a newly held key opens the pause screen once, unless
                    // enabled blocks it. The undoIfEnabled calls and clearInput run first, and
                    // pauseRequested stops a held key from reopening pause until state 14 is
                    // entered again.
                    if ((GameCore.hitResult == 19 || (Settings.keyHeld && !GameCore.pauseRequested)) && !GameCore.enabled) {
                        GameCore.pauseRequested = true;
                        gameScreen8.undoIfEnabled(0);
                        gameScreen8.undoIfEnabled(0);
                        Settings.clearInput();
                        if (Settings.keyHeld) {
                            GameCore.selectedIndex = 9999;
                        }
                        GameCore.slotOffsets[4] = 0;
                        setLevel(10);
                        if (GameCore.hitResult == 19) {
                            gameScreen8.selectSlot8();
                        }
                    }
                    // A held touch inside clipBounds flips dragFlip on every update it stays
                    // there.
                    if (GameCore.qteIndexValid2) {
                        final int[] bounds = GameCore.clipBounds;
                        if (GameCore.action1Held && isPointInRect(GameCore.curPointerX, GameCore.curPointerY, bounds[0], bounds[1], bounds[2], bounds[3])) {
                            GameCore.dragFlip = !GameCore.dragFlip;
                        }
                    }
                    // Key 17 steps dirtyCount around its cycle of four.
                    if (Settings.keyPressed(17)) {
                        switch (GameCore.dirtyCount) {
                            case 0: {
                                GameCore.dirtyCount = 1;
                                GameCore.debugOverlay = false;
                                break;
                            }
                            case 1: {
                                GameCore.dirtyCount = 2;
                                GameCore.debugOverlay = false;
                                break;
                            }
                            case 2: {
                                GameCore.debugOverlay = true;
                                GameCore.dirtyCount = 3;
                                break;
                            }
                            case 3: {
                                GameCore.dirtyCount = 0;
                                GameCore.debugOverlay = false;
                                break;
                            }
                        }
                    }
                }
                if (n14 == 2) {
                    final GameCore gameScreen9 = gameScreen8;
                    setClip(0, 0, 400, 240);
                    // Actors are drawn first, and every later overlay paints over them in the
                    // order below.
                    Actor.drawActors();
                    // While the QTE is active the panel shakes and flashTimer stays 0, so the 1500
                    // ms afterglow starts only after a success sets it.
                    if (GameCore.leftPanel != null && GameCore.bonusActive) {
                        GameCore.leftPanel.setCenter(240, 120);
                        GameCore.leftPanel.update(Settings.frameTime);
                        GameCore.leftPanel.shake();
                        GameCore.flashTimer = 0;
                    }
                    if (GameCore.leftPanel != null && GameCore.flashTimer > 0) {
                        GameCore.flashTimer -= Settings.frameTime;
                        GameCore.leftPanel.setCenter(240, 120);
                        GameCore.leftPanel.update(Settings.frameTime);
                        GameCore.leftPanel.shake();
                    }
                    // The HUD runs only in modes 0, 1, 2 and 5 while the screen is still state 14.
                    // Updating can change state, so this check guards the HUD against a screen
                    // change made in the same frame.
                    if ((GameCore.battlezoneState == 0 || GameCore.battlezoneState == 2 || GameCore.battlezoneState == 1 || GameCore.battlezoneState == 5) && GameCore.state == 14) {
                        final GameCore gameScreen10 = gameScreen9;
                        setClip(0, 0, 400, 240);
                        // A held key, a zone change or a moving letterbox each force the HUD
                        // visible.
                        if (Settings.keyHeld) {
                            GameCore.isTouchMode = true;
                        }
                        if (Actor.zoneId != GameCore.lastZone) {
                            GameCore.isTouchMode = true;
                            GameCore.lastZone = Actor.zoneId;
                        }
                        if (GameCore.letterboxStep != 0) {
                            GameCore.isTouchMode = true;
                        }
                        // Modes 1, 2 and 5 open the bars by one step per draw up to 5. Mode 0
                        // closes them by one step per draw and marks them off at step 0.
                        if (GameCore.battlezoneState == 2 || GameCore.battlezoneState == 1 || GameCore.battlezoneState == 5) {
                            if (GameCore.letterboxState == 0) {
                                GameCore.letterboxState = 1;
                            }
                            if (GameCore.letterboxState == 1 && GameCore.letterboxStep < 5) {
                                ++GameCore.letterboxStep;
                            }
                        }
                        else if (GameCore.battlezoneState == 0) {
                            if (GameCore.letterboxState == 1) {
                                GameCore.letterboxState = 2;
                            }
                            if (GameCore.letterboxState == 2) {
                                if (GameCore.letterboxStep > 0) {
                                    --GameCore.letterboxStep;
                                }
                                else {
                                    GameCore.letterboxState = 0;
                                }
                            }
                        }
                        // Counters, target and player bars are drawn only with the letterbox fully
                        // off, or during a cinematic.
                        if (GameCore.letterboxState == 0 || GameCore.cinematicRunning) {
                            GameCore.isTouchMode = true;
                            if (true) {
                                final int font = GameCore.sprites[3].getFont();
                                GameCore.sprites[3].setFont(1);
                                // The curSlot and zone counters use font 1, and the earlier font
                                // is restored after them.
                                GameCore.sprites[3].drawString(G, new StringBuffer("X").append(GameCore.curSlot).toString(), 138, 30, 20);
                                GameCore.sprites[3].drawString(G, new StringBuffer("X").append(Actor.zoneId).toString(), 88, 30, 20);
                                GameCore.sprites[3].setFont(font);
                            }
                            // Type 6 targets are named by text 95 or 96 for variants 1 and 3 and
                            // by "Enemy" otherwise, and type 27 targets by text 98. Other types
                            // get a bar without a name.
                            if (Actor.targetActor != null && Actor.targetActor.type != -1 && Actor.targetActor.hp > 0) {
                                String s = "Enemy";
                                switch (Actor.targetActor.type) {
                                    case 6: {
                                        if (Actor.targetActor.variant == 1) {
                                            s = getText(95);
                                        }
                                        else if (Actor.targetActor.variant == 3) {
                                            s = getText(96);
                                        }
                                        GameCore.sprites[3].setFont(1);
                                        GameCore.sprites[3].drawString(G, s, 275, 23, 0);
                                        break;
                                    }
                                    case 27: {
                                        final String text2 = getText(98);
                                        GameCore.sprites[3].setFont(1);
                                        GameCore.sprites[3].drawString(G, text2, 275, 23, 0);
                                        break;
                                    }
                                }
                                // Types 6 and 31 always get a bar drawn with the true flag. Other
                                // types get one only while targetable and not in states 12 to 14.
                                if (Actor.targetActor.type == 6 || Actor.targetActor.type == 31) {
                                    drawProgressBar(275, 38, Actor.targetActor.maxHp, Actor.targetActor.hp, true, false);
                                }
                                else if (Actor.targetActor.hp > 0 && Actor.isTargetable(Actor.targetActor.type) && Actor.targetActor.state != 14 && Actor.targetActor.state != 12 && Actor.targetActor.state != 13) {
                                    drawProgressBar(275, 38, Actor.targetActor.maxHp, Actor.targetActor.hp, false, false);
                                }
                            }
                            if (GameCore.isTouchMode) {
                                if (GameCore.cameraStyle == 0 || GameCore.cameraStyle == 2 || GameCore.cameraStyle == 4) {
                                    GameCore.sprites[5].draw(G, 3, 122, 155, 0);
                                }
                                else {
                                    GameCore.sprites[5].draw(G, 4, 122, 155, 0);
                                }
                                // The player's bar reads cinematicActor's hp against its maxHp.
                                drawProgressBar(55, 13, GameCore.cinematicActor.maxHp, GameCore.cinematicActor.hp, false, true);
                            }
                        }
                        // For example, after fadeLevel is reset to 0, eleven draws raise it to 11
                        // and the twelfth hides the HUD again.
                        if (GameCore.fadeLevel > 10) {
                            GameCore.isTouchMode = false;
                            GameCore.fadeLevel = 0;
                        }
                        else {
                            ++GameCore.fadeLevel;
                        }
                    }
                    // Any alert blacks the whole screen over the actors.
                    if (Actor.alertCount > 0) {
                        setClip(0, 0, 400, 240);
                        fillRect(G, 0, 0, 400, 240, 0);
                    }
                    // For example, at step 5 the top band is 33 pixels tall and the bottom band
                    // covers y 217 down by 23 pixels. Drawing the bars also hides the on-screen
                    // buttons for one frame through isMuted.
                    if (GameCore.letterboxState != 0 && GameCore.inMenu) {
                        GameCore.isMuted = false;
                        final int n31 = 40 * GameCore.letterboxStep / 5;
                        fillRect(G, 0, 0, 400, n31 - 17 + 10, 0);
                        fillRect(G, 0, 240 - n31 + 17, 400, n31 - 17, 0);
                        if (GameCore.battlezoneState == 1 && GameCore.cachedValue > 0) {
                            showMessage(3, 0, getText(24), 200, 220, 17);
                        }
                        GameCore.isTouchMode = true;
                    }
                    // Dialog band: a black area from y 15 down 50 pixels with three edge lines, an
                    // optional portrait and text that is paged only while barState is 0. The
                    // prompt string below it is always drawn.
                    if (GameCore.battlezoneState == 1 && GameCore.cachedValue == 0) {
                        GameCore.cinematicRunning = false;
                        setColor(0);
                        fillRect(G, 0, 15, 400, 50, 0);
                        setColor(6071535);
                        drawLine(G, 0, 14, 400, 14);
                        setColor(4478816);
                        drawLine(G, 0, 65, 400, 65);
                        setColor(514);
                        drawLine(G, 0, 66, 400, 66);
                        drawLine(G, 0, 67, 400, 67);
                        if (GameCore.portraitFrame > 0) {
                            GameCore.sprites[5].draw(G, GameCore.portraitFrame, 15, 40, 0);
                        }
                        if (GameCore.barState == 0) {
                            GameCore.hintBounds = GameCore.sprites[3].wrapText(GameCore.appVersion, 290, 50);
                            GameCore.sprites[3].setFont(0);
                            GameCore.sprites[3].drawWrapped(G, GameCore.appVersion, GameCore.hintBounds, 65, 16, GameCore.barValue, GameCore.barStep, 20);
                        }
                        showMessage(3, 0, getString(24), 200, 220, 17);
                    }
                    // Cinematics reset the kill streak, so kills there never count toward
                    // bestStreak.
                    if (GameCore.battlezoneState == 2) {
                        Actor.kills = 0;
                        Actor.streak = 0;
                    }
                    if (Actor.streak > 0 && Actor.kills > 2 && GameCore.bestStreak < Actor.kills) {
                        GameCore.bestStreak = Actor.kills;
                    }
                    // While the combo shows, comboTimer drops by one per draw (floored at 0) and
                    // the display shakes at the facing side. Mode 6 cancels the combo and the
                    // cinematic flag instead.
                    if ((GameCore.cinematicRunning && GameCore.bossId == -1) || GameCore.comboTimer > 0) {
                        if (GameCore.battlezoneState != 6) {
                            if (--GameCore.comboTimer < 0) {
                                GameCore.comboTimer = 0;
                            }
                            GameCore.defaultFont.setCenter(GameCore.facingLeft ? 365 : 35, 70);
                            GameCore.defaultFont.shake();
                        }
                        else {
                            GameCore.comboTimer = 0;
                            GameCore.cinematicRunning = false;
                        }
                    }
                    drawObjectLabels();
                    final Graphics g = G;
                    // With activeSlot 0, both black bands grow by 24 pixels each draw: 24 at step
                    // 0, 120 at step 4. The overlay switches itself off when the step reaches 5.
                    switch (GameCore.activeSlot) {
                        case 0: {
                            fillRect(g, 0, 0, 400, 24 * (GameCore.letterboxStep + 1), 0);
                            fillRect(g, 0, 240 - 24 * (GameCore.letterboxStep + 1), 400, 24 * (GameCore.letterboxStep + 1), 0);
                            if (++GameCore.letterboxStep >= 5) {
                                GameCore.activeSlot = -1;
                                break;
                            }
                            break;
                        }
                        case 1: {
                            GameCore.isTouchMode = true;
                            fillRect(g, 0, 0, 400, 240, 0);
                            break;
                        }
                    }
                    // Outside modes 1 to 3 the full pad and buttons are drawn. Pad frame 4 is
                    // drawn with frame 5 plus the direction over it, or frame 4 again when the pad
                    // is not touched.
                    if (GameCore.battlezoneState != 2 && GameCore.battlezoneState != 3 && GameCore.battlezoneState != 1) {
                        if (GameCore.levelIndex2 != 5 && GameCore.isMuted) {
                            final Graphics g2 = G;
                            int n32 = 4;
                            switch (GameCore.confirmChoice) {
                                case 0: {
                                    n32 = 5;
                                    break;
                                }
                                case 1: {
                                    n32 = 6;
                                    break;
                                }
                                case 2: {
                                    n32 = 7;
                                    break;
                                }
                                case 3: {
                                    n32 = 8;
                                    break;
                                }
                                case 4: {
                                    n32 = 9;
                                    break;
                                }
                                case 5: {
                                    n32 = 10;
                                    break;
                                }
                                case 6: {
                                    n32 = 11;
                                    break;
                                }
                                case 7: {
                                    n32 = 12;
                                    break;
                                }
                            }
                            GameCore.sprites[15].draw(g2, 4, LayoutConstants.buttonPoints[0][0], LayoutConstants.buttonPoints[0][1], 0);
                            GameCore.sprites[15].draw(g2, n32, LayoutConstants.buttonPoints[0][0], LayoutConstants.buttonPoints[0][1], 0);
                            GameCore.sprites[15].draw(g2, GameCore.attackSlot, LayoutConstants.buttonPoints[1][0], LayoutConstants.buttonPoints[1][1], 0);
                            GameCore.sprites[15].draw(g2, GameCore.guardSlot, LayoutConstants.buttonPoints[2][0], LayoutConstants.buttonPoints[2][1], 0);
                            // Holding the pause circle shows the pressed dodge frame 3.
                            if ((GameCore.action1Held || GameCore.actionTriggered || GameCore.action2Held) && isPointInCircle(LayoutConstants.buttonPoints[3][0], LayoutConstants.buttonPoints[3][1], 30)) {
                                GameCore.dodgeSlot = 3;
                            }
                            GameCore.sprites[15].draw(g2, GameCore.dodgeSlot, LayoutConstants.buttonPoints[3][0], LayoutConstants.buttonPoints[3][1], 0);
                        }
                        else {
                            GameCore.isMuted = true;
                        }
                    }
                    else {
                        if ((GameCore.action1Held || GameCore.actionTriggered || GameCore.action2Held) && isPointInCircle(LayoutConstants.buttonPoints[3][0], LayoutConstants.buttonPoints[3][1], 30)) {
                            GameCore.dodgeSlot = 3;
                        }
                        GameCore.sprites[15].draw(G, GameCore.dodgeSlot, LayoutConstants.buttonPoints[3][0], LayoutConstants.buttonPoints[3][1], 0);
                        // In modes 1 to 3 only the pause button and, when lastKey is 5, the skip
                        // button are drawn. The skip button uses frame 18 while the bottom-left
                        // circle is held and 17 otherwise.
                        if (GameCore.lastKey == 5) {
                            int n33;
                            if ((GameCore.action2Held || GameCore.actionTriggered || GameCore.action1Held) && isPointInCircle(0, 240, 60)) {
                                n33 = 18;
                            }
                            else {
                                n33 = 17;
                            }
                            GameCore.sprites[15].draw(G, n33, 15, LayoutConstants.skipButtonY, 0);
                        }
                    }
                    break;
                }
                break;
            }
            case 15: {
                runExtrasScreen(n);
                break;
            }
            case 19: {
                handleStatsScreen(n);
                break;
            }
            case 20: {
                final int n34 = n;
                if (n == 0) {
                    setMenuSlot(-1, -1, false);
                    // Opens dialog 30 and sets isHelpShown so the screens behind stop drawing
                    // their normal content.
                    openMenu(30, 1, true);
                    GameCore.isHelpShown = true;
                    GameCore.redraw = true;
                }
                if (n34 == 3) {
                    // Leaving resets controlFlags[36] and the zone to 3, takes score off curSlot
                    // and clears the run timer and items.
                    GameCore.controlFlags[36] = 3;
                    Actor.zoneId = 3;
                    GameCore.curSlot -= (int)GameCore.score;
                    GameCore.score = 0L;
                    GameCore.elapsedTicks = 0L;
                    resetItems();
                }
                if (n34 == 2) {
                    fillRect(G, 0, 0, 400, 240, 0);
                    showMessage(3, 0, getString(26), 200, 55, 3);
                    break;
                }
                break;
            }
            case 24: {
                handleSelectScreen(n);
                break;
            }
            case 27: {
                // The leave phase does nothing, and every other phase both polls and draws the
                // intro.
                if (n == 3) {
                    break;
                }
                try {
                    // When the intro is done, a load of state 6 with loadType 5 is queued; any
                    // exception from Intro.isFinished is swallowed.
                    if (Intro.isFinished(0)) {
                        GameCore.nextState = 6;
                        GameCore.loadType = 5;
                        setLevel(4);
                    }
                }
                catch (Exception ex5) {}
                Intro.render(G);
                if (Intro.getState() == 0) {
                    // Text 22 is shown over the intro while Intro.getState returns 0.
                    showMessage(3, 0, getText(22), 200, 115, 33);
                    break;
                }
                break;
            }
            case 29: {
                runStartScreen(n);
                break;
            }
            case 30: {
                final int n35 = n;
                if (n35 == 1) {
                    final int[] array11 = new int[4];
                    // A tap inside the start button (sprites[14] frame 5 at (200, 190)) stops
                    // sound, clears the intro text and opens state 27.
                    GameCore.sprites[14].getBounds(array11, 5, 200, 190, 0);
                    if (GameCore.action3Held && isPointInArea(array11)) {
                        stopSound(0);
                        Intro.setText("", 0);
                        setLevel(27);
                        setMenuSlot(-1, -1, false);
                    }
                }
                if (n35 == 2) {
                    fillRect(G, 0, 0, 400, 240, 0);
                    final short[] wrapText3 = GameCore.sprites[3].wrapText(getString(137), 380, -1);
                    GameCore.sprites[3].drawWrapped(G, getString(137), wrapText3, 200, 120, 0, -1, 3);
                    GameCore.sprites[14].draw(G, 5, 200, 190, 0);
                    final int[] array12 = new int[4];
                    GameCore.sprites[14].getBounds(array12, 5, 200, 190, 0);
                    // While the pointer holds the button, a filled circle inset 7 pixels from its
                    // bounds is painted before label string 1 is drawn over it.
                    if ((GameCore.action2Held || GameCore.actionTriggered || GameCore.action1Held) && isPointInArea(array12)) {
                        setColor(6242303);
                        fillArc(G, array12[0] + 7, array12[1] + 7, array12[2] - array12[0] - 14, array12[3] - array12[1] - 14, 0, 360);
                    }
                    GameCore.sprites[2].drawString(G, getString(1), 200, 190, 3);
                    break;
                }
                break;
            }
            // Any state id without a case falls here, and the phase changes nothing.
            default: {
                new StringBuffer("State [").append(GameCore.state).append("] is undefined.");
                break;
            }
        }
        }
        catch (Throwable undeclared) {
            // Every Throwable, including the InterruptedException that the unguarded sleep can
            // throw, goes through rethrow, and whatever rethrow returns is thrown to the caller.
            throw rethrow(undeclared);
        }
    }
}
