/*
 * Holds the game's shared state in static fields, seeds their starting tables and flags in a
 * static block, and manages the pause and resume cycle. pauseApp stamps the wall-clock time,
 * remembers the current level when one is being played, pauses all sounds and raises needsStart.
 * The next tick on the canvas instance consumes that state: it reselects the remembered level,
 * resets the frame timestamps, re-enters full screen, marks the HUD for redraw and clears key
 * states. It then folds the paused interval into elapsedSeconds. setScreen records a screen
 * variant and resets the input-capability flags, and drawPlainText draws through the shared
 * graphics field with the font style temporarily forced to 0.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Extends the MIDP Canvas so the platform delivers paint and input callbacks to it. Almost every
 * field is static, so all code reaches the same state through the class rather than through a
 * particular instance.
 */
public final class GameCanvas extends Canvas implements Tuning, ScreenLayout, Runnable {
    public static GameObject currentObject;
    private static int stateTimer;
    public static int posX;
    private static int lastMenuIndex;
    private static boolean isPaused2;
    private static boolean redrawPending;
    private static int menuRow;
    private static int menuColumn;
    private static int menuScroll;
    private static int menuItemCount;
    private static int menuTop;
    public static int posY;
    public static int posZ;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    private static boolean musicEnabled;
    private static boolean fastMode;
    private static String statusText;
    private static int[][] layoutTable;
    private static BitmapFont mainFont;
    private static int selectedItem;
    private static int[] buttonColors;
    private static int[] scoreTable;
    private static int scoreValue;
    private static int bonusValue;
    private static int comboCount;
    private static int livesCount;
    private static int timeLeft;
    private static int stageNumber;
    private static int worldNumber;
    private static int progressValue;
    private static int[] itemCounts;
    private static int[] itemFlags;
    private static int maxLives;
    private static int pageIndex;
    private static int pageOffset;
    private static int[] iconIds;
    private static int[] arrowIds;
    /**
     * A blank static final, so the language requires the static block below to assign it exactly
     * once; afterwards the reference cannot change, but the array's elements still can.
     */
    public static final int[] slotOrder;
    private static int[] textIds;
    private static int[] speedSteps;
    private static int[] slotMap;
    private static int[] menuIcons;
    private static int[] buttonIds;
    private static int[] softKeyIds;
    private static int[] panelIds;
    private static int[] defaultSequence;
    private static boolean levelLoaded;
    private static boolean levelStarted;
    private static int scrollX;
    private static int scrollY;
    private static String playerName;
    private static int cursorX;
    private static int cursorY;
    private static int cursorFrame;
    private static int currentLevelIndex;
    private static int pendingAction;
    private static int[] levelWeights;
    private static int tileCount;
    private static short[] tileIds;
    private static byte[] tileFlags;
    private static int objectCount;
    private static short[] objectIds;
    private static byte[] objectTypes;
    private static boolean[] objectActive;
    private static int[] objectX;
    private static byte[] objectStates;
    private static byte[] objectFrames;
    private static int[] objectY;
    private static int[] objectVelX;
    private static int[] objectVelY;
    private static int[] objectWidths;
    private static int[] objectHeights;
    private static GameObject[] objects;
    private static GameObject[] effects;
    private static int effectCount;
    private static int activeEffects;
    private static boolean effectsPaused;
    static int gameMode;
    private static GameObject player;
    private static GameObject target;
    static int difficulty;
    /**
     * Assigned once in the static block to an empty array, which gives code a non-null int array
     * with no elements.
     */
    static final int[] noValues;
    static int tutorialStep;
    private static boolean firstRun;
    static boolean demoMode;
    private static int hintIndex;
    private static int hintTimer;
    private static int hintCount;
    private static boolean showHints;
    private static boolean autoSaveEnabled;
    private static int saveSlot;
    private static int loadSlot;
    private static int fadeLevel;
    static int transition;
    private static boolean transitionActive;
    static boolean gameOver;
    private static int gameOverTimer;
    public static int screenW;
    public static int screenH;
    private static long startTime;
    private static int frameCounter;
    /**
     * One of the few instance fields, so each canvas object would hold its own map data, unlike
     * the static state around it.
     */
    private short[][] mapData;
    private static boolean isReady;
    private static boolean isDirty;
    private static int messageTimer;
    private static String messageText;
    private int repaintCount;
    private static long lastKeyTime;
    private static long lastTickTime2;
    private static int elapsedSeconds;
    public static long totalTime;
    private static int heldKeys;
    public static int pressedKeys;
    private static int releasedKeys;
    private static int repeatKeys;
    private static boolean keyLocked;
    private static boolean touchActive;
    public static boolean soundOn;
    public static boolean vibrateOn;
    private static int touchX;
    private static int touchY;
    public static int touchTarget;
    public static int touchCount;
    private static boolean touchEnabled;
    public static int dragDistance;
    private static boolean dragging;
    public static boolean hasPointerEvents;
    private static boolean pointerDown;
    private static boolean pointerMoved;
    public static boolean fullScreen;
    private static int softKeyHeight;
    private static int[] softKeyCodes;
    private static Image[] images;
    private static BitmapFont smallFont;
    public static BitmapFont[] fonts;
    private static BitmapFont titleFont;
    private static byte[] resourceData;
    private static Sound menuSound;
    public static Sound music;
    public static boolean optionSound;
    public static boolean optionMusic;
    public static boolean optionVibra;
    public static boolean optionHints;
    public static boolean optionLights;
    public static int volume;
    private static int volumeStep;
    private static int languageIndex;
    public static int languageCount;
    private static GameObject[] decorations;
    public static String versionText;
    public static int highScore;
    private static int scoreDisplay;
    private static int scoreTarget;
    private static int bonusTimer;
    private static int bonusDisplay;
    public static int coins;
    private static int shopIndex;
    private static int shopScroll;
    private static int shopPrice;
    private static int shopItemCount;
    private static boolean shopOpen;
    public static GameObject selectedObject;
    private static boolean cheatEnabled;
    private static boolean debugMode;
    private static String[] levelFiles;
    private static String[] imageFiles;
    private static int[] imageScales;
    private static int[] levelSequence;
    private static int[] worldProgress;
    private static int[] worldSizes;
    private static int worldIndex;
    public static int unlockedWorlds;
    static short[][] pathData;
    static boolean pathLoaded;
    static int pathLength;
    static int pathIndex;
    private static boolean inputBlocked;
    private static boolean inputQueued;
    private static int queuedKey;
    public static int viewX;
    public static int viewY;
    private static boolean viewLocked;
    public static boolean shaking;
    private static boolean flashActive;
    private static boolean flashOn;
    public static int flashTimer;
    public static GameObject cursorObject;
    public static GameObject markerObject;
    public static GameObject arrowObject;
    public static int markerX;
    public static int markerY;
    private static byte[] mapBytes;
    private static boolean mapDirty;
    private static boolean mapVisible;
    private static int mapWidth;
    private static int mapHeight;
    private static Sound effectSound;
    private static int mapOffsetX;
    private static int mapOffsetY;
    public static String pendingMessage;
    private static short[] textBuffer;
    public static short[] currentText;
    public static int textLength;
    private static int textScroll;
    static int textLines;
    static int textTimer;
    static short textId;
    private static int lastTextId;
    static int textSpeed;
    private static Sound winSound;
    private static Sound loseSound;
    private static Sound clickSound;
    public static int dialogResult;
    public static boolean dialogOpen;
    public static boolean dialogConfirm;
    private static int dialogIndex;
    private static boolean hasPointer;
    private static boolean hasKeypad;
    private static boolean hasTouch;
    private static boolean downHeld;
    private static int dragStartX;
    private static int dragStartY;
    private static int dragEndX;
    private static int dragEndY;
    private static int dragDeltaX;
    private static int dragDeltaY;
    private static int swipeX;
    private static int swipeY;
    private static int swipeSpeed;
    private static int swipeDirection;
    private static int scrollSpeedX;
    private static int scrollSpeedY;
    private static int scrollMinX;
    private static int scrollMaxX;
    private static int scrollMinY;
    private static int scrollMaxY;
    private static long dragStartTime;
    private static long dragEndTime;
    private static int pressedButton;
    private static int releasedButton;
    private static boolean buttonHeld;
    private static int buttonX;
    private static int buttonY;
    private static int buttonWidth;
    private static int buttonHeight;
    private static int[][] softButtonRects;
    private static int[] pauseButtonRect;
    private static boolean pauseButtonPressed;
    private static int pauseButtonTimer;
    private static long lastTapTime;
    private static boolean doubleTap;
    /**
     * The three Graphics fields start out null, so anything that draws through them, such as
     * drawPlainText, must run only after a real Graphics has been stored here.
     */
    public static Graphics graphics = null;
    private static Graphics currentGraphics = null;
    private static Graphics offscreenGraphics = null;
    static boolean needsStart;
    private static int errorCode;
    private static long frameStartTime;
    private static long lastStartTime;
    private static boolean isHudDirty;
    /**
     * Default dimensions before any device size is known; softButtonRects and pauseButtonRect
     * below use 320 as their largest horizontal value.
     */
    private static int screenWidth = 320;
    private static int screenHeight = 240;
    private static Display display;
    private static boolean initialized;
    static MIDlet midlet;
    private static int frameDelay = 50;
    private long frameTime;
    /**
     * Starts at -1, a value that cannot be a valid index, so the first menu item compared against
     * it always counts as a change.
     */
    private static int lastMenuItem = -1;
    private static Image logoImage = null;
    private static Graphics scratchGraphics = null;
    private static boolean isSoundReady = true;
    static int frameRate;
    private static long lastFrameTime;
    private static int fpsCounter;
    private static int fpsValue;
    /**
     * A static reference, so code that holds no canvas object can still reach one here once it has
     * been assigned.
     */
    static GameCanvas instance;
    private static byte[] saveData;
    private static byte[] loadData;
    private static int lastSavedValue = -9999;
    private static int saveVersion;
    private static Hashtable imageCache;
    private static Hashtable textCache;
    private static int maxFps = 25;
    private static int keyRepeatDelay = 500;
    private static int keyRepeatRate = 5;
    private static int debugColor = 65280;
    private static int backgroundColor = 0;
    private static boolean showFps = false;
    private static boolean clearScreen = true;
    private static int lastSound = -1;
    private static int soundVolume = 256;
    private static Random random;
    private static int[] sinTable;
    private static int[] cosTable;
    private static int angleScale = 256;
    /**
     * Field initializers and the static block run in textual order during class initialization.
     * These toAngle calls, and fixedDiv below, therefore execute before the static block, and any
     * static field they read that is assigned only in that block would still hold its default.
     */
    private static int angle90 = toAngle(90);
    private static int angle180 = toAngle(180);
    private static int angle270 = toAngle(270);
    private static int angle360 = toAngle(360);
    private static int fixedPi = 804;
    private static final int DEGREE_STEP = fixedDiv(256, 360);
    private static String resourceName;
    private static InputStream resourceStream;
    private static int resourcePosition;
    private static byte[] readBuffer;
    private static int readLength;
    private static int readOffset;
    private static short chunkId;
    private static int[] chunkOffsets;
    private static short chunkCount;
    private static short[] chunkSizes;
    private static int chunkIndex;
    static int loadProgress;
    private static boolean loadFailed;
    private static byte[] stringData;
    private static byte[][] stringTable;
    private static int stringCount = 0;
    private static int stringIndex;
    private static String encoding = "UTF-8";
    private static byte[] recordData;
    private static int[] recordIds;
    private static String[] recordNames;
    private static RecordStore recordStore;
    private static int recordCount;
    private static int[] paletteColors;
    private static int[][] palettes;
    private static boolean paletteLoaded = false;
    /**
     * A blank final that the static block assigns to false; code guarded by it stays compiled in
     * but never runs.
     */
    static final boolean DEBUG;
    private static boolean bufferReady;
    private static int bufferMode;
    private static int[][] bufferRows;
    private static Image backBuffer;
    private static Graphics backGraphics;
    private static Image frontBuffer;
    private static int bufferX;
    private static int bufferY;
    private static int bufferWidth;
    private static int bufferHeight;
    private static int bufferScale;

    static {
        // Runs after all the field initializers above, so any default given there to a field that
        // is also assigned here is overwritten by this block.
        DEBUG = false;
        bufferReady = false;
        bufferMode = 0;
        bufferRows = null;
        backBuffer = null;
        backGraphics = null;
        frontBuffer = null;
        bufferX = 0;
        bufferY = 0;
        currentObject = null;
        statusText = "";
        // Two rows of eleven values each; code reading it indexes a row first and then a column
        // from 0 to 10.
        layoutTable = new int[][]{{11, 0, 116, 247, 1, 0, 0, 663, 70, 176, 1265},
                {319, 350, 48, 550, 1168, 117, 0, 474, 26, 100, 222}};
        selectedItem = -1;
        // Fixed-size arrays whose elements all start at zero; their lengths set the valid index
        // range for every reader.
        buttonColors = new int[12];
        scoreTable = new int[30];
        itemCounts = new int[9];
        // Nine entries, the same length as itemCounts above, so one index addresses the count and
        // the flag of the same item.
        itemFlags = new int[]{1, 1, 1, 1, 1, 1, 1, 1, 1};
        maxLives = 3;
        pageIndex = 0;
        pageOffset = 0;
        iconIds = new int[]{126, 76, 132, 38, 49, 128};
        arrowIds = new int[]{33, 45};
        // Identity order from 0 to 5; slotMap below holds the same sequence.
        slotOrder = new int[]{0, 1, 2, 3, 4, 5};
        textIds = new int[]{88, 89, 90, 91, 92, 92};
        speedSteps = new int[]{2, 3, 4, 5, 6, 8};
        slotMap = new int[]{0, 1, 2, 3, 4, 5};
        menuIcons = new int[]{130, 129, 31, 38};
        int[] altSoftKeyIds = {19, 20};
        int[] altSpeedSteps = {6, 7};
        buttonIds = new int[]{15, 127};
        softKeyIds = new int[]{19, 20};
        panelIds = new int[]{14, 65, 39, 41};
        defaultSequence = new int[]{0};
        levelLoaded = false;
        levelStarted = false;
        // -1 means no level is waiting to be reselected; pauseApp stores a level index here and
        // tick consumes it and puts -1 back.
        pendingAction = -1;
        // Twenty-six weights, matching the twenty-six entries of levelSequence below, so both can
        // be indexed by the same level number.
        levelWeights = new int[]{1, 1, 1, 1, 1, 1, 1, 1, 2, 1, 1, 1, 5, 3, 2, 4, 2, 2, 2, 2, 2, 4, 2, 2, 2, 4};
        effectsPaused = false;
        noValues = new int[0];
        tutorialStep = 0;
        firstRun = true;
        demoMode = false;
        hintIndex = 0;
        hintTimer = 0;
        hintCount = 0;
        showHints = true;
        autoSaveEnabled = true;
        saveSlot = 0;
        transitionActive = false;
        gameOver = false;
        gameOverTimer = 0;
        frameCounter = 0;
        isReady = false;
        isDirty = false;
        messageTimer = 0;
        repeatKeys = 0;
        touchTarget = -1;
        touchCount = 0;
        touchEnabled = true;
        dragging = false;
        fullScreen = false;
        resourceData = null;
        coins = 0;
        selectedObject = null;
        cheatEnabled = false;
        debugMode = false;
        levelFiles = new String[]{"/18", "/19", "/20", "/21", "/22", "/24"};
        imageFiles = new String[]{"/14", "/15", "/16", "/17"};
        imageScales = new int[]{2, 2, 1, 1};
        // Identity permutation of 0 to 25, so a lookup through it returns the same index unless
        // the array is reordered later.
        levelSequence = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25};
        // Seven progress slots paired one-to-one with the seven worldSizes entries below.
        worldProgress = new int[]{0, 0, 0, 0, 0, 0, 0};
        worldSizes = new int[]{3, 4, 5, 6, 7, 7, 7};
        inputBlocked = false;
        inputQueued = false;
        viewLocked = false;
        shaking = false;
        flashActive = false;
        flashOn = false;
        flashTimer = 0;
        pendingMessage = null;
        // Fixed capacity of 100 shorts; anything written into it must fit in that length.
        textBuffer = new short[100];
        currentText = null;
        // Starts far below zero rather than at zero, so any test of textTimer against a small
        // positive threshold starts out on the far side of that threshold.
        textTimer = -50000;
        lastTextId = -1;
        winSound = null;
        loseSound = null;
        clickSound = null;
        pressedButton = -1;
        releasedButton = -1;
        buttonHeld = false;
        // Four identical four-value rectangles; pauseButtonRect shares their first and third
        // values and has 50 added to the second and fourth.
        softButtonRects = new int[][]{{280, 0, 320, 40}, {280, 0, 320, 40}, {280, 0, 320, 40}, {280, 0, 320, 40}};
        pauseButtonRect = new int[]{280, 50, 320, 90};
        pauseButtonPressed = false;
        pauseButtonTimer = 0;
        lastTapTime = 0L;
        doubleTap = false;
    }

    // Records when the pause began and remembers the level to restore on resume.
    protected static void pauseApp() {
        // Everything up to the pause call is wrapped so that an exception from isPlaying or
        // Sound.pauseAll is swallowed and needsStart below is still raised.
        try {
            // tick later subtracts this timestamp from the current time to measure how long the
            // pause lasted.
            lastTickTime2 = System.currentTimeMillis();
            // The level is remembered only while isPlaying(0) holds and the index is below 8;
            // otherwise pendingAction keeps -1 and tick reselects nothing.
            if (isPlaying(0) && currentLevelIndex < 8) {
                pendingAction = currentLevelIndex;
            }
            Sound.pauseAll();
        } catch (Exception e) {}
        // Sits outside the try, so the next tick always runs its resume block, even if the pause
        // steps threw.
        needsStart = true;
    }

    // Restores state after a pause and adds the paused seconds to the elapsed time.
    protected final void tick() {
        try {
            // Any value of zero or more is a level left by pauseApp; -1 skips reselection.
            if (pendingAction >= 0) {
                selectLevel(0, pendingAction, false);
                // Cleared right after use, so the level is reselected only once per pause.
                pendingAction = -1;
            }
            GameCanvas canvas = this;
            if (needsStart) {
                long now;
                // The chained assignment gives frameStartTime, lastFrameTime and this canvas's
                // frameTime one shared instant, so timing measured from any of them restarts from
                // the same point.
                frameStartTime = now = System.currentTimeMillis();
                lastFrameTime = now;
                canvas.frameTime = now;
                // Lowered before the remaining steps, so this resume block runs once per pause and
                // not on every tick.
                needsStart = false;
                canvas.enterFullScreen();
                isHudDirty = true;
                // The repaint is requested only while initialization has not finished.
                if (!initialized) {
                    canvas.repaint();
                }
                // Clears key states last, so keys held or released across the pause do not count
                // as input after resuming.
                clearKeyStates();
            }
        } catch (Exception e) {}
        // Kept outside the try, so paused time is still counted when a resume step throws. The
        // zero check makes it run only after pauseApp stored a timestamp.
        if (lastTickTime2 > 0L) {
            // Integer division drops partial seconds. For example, a pause starting at 10,000 ms
            // and ending at 13,700 ms adds 3 to elapsedSeconds, and the remaining 700 ms are lost.
            elapsedSeconds = (int) (elapsedSeconds + (System.currentTimeMillis() - lastTickTime2) / 1000L);
            // Reset to 0 so the same pause is not added again on later ticks.
            lastTickTime2 = 0L;
        }
    }

    /**
     * Stores the variant in lastMenuIndex, raises isPaused2 and sets hasPointer, hasKeypad,
     * hasTouch and downHeld to false, so the input capabilities read as absent until code sets
     * them again.
     */
    public static void setScreen(int variant) {
        lastMenuIndex = variant;
        isPaused2 = true;
        hasPointer = false;
        hasKeypad = false;
        hasTouch = false;
        downHeld = false;
    }

    // Draws text in the font's default style, then restores the previous style.
    private static void drawPlainText(BitmapFont font, String text, int color, int x, int y, int anchor) {
        // The caller's style is saved first, so the original style can be put back once the string
        // has been drawn in style 0.
        int style = font.getStyle();
        font.setStyle(0);
        // Draws through the static graphics field, which starts as null, so that field must hold a
        // Graphics before this is called.
        font.drawString(graphics, text, x, y, anchor);
        font.setStyle(style);
    }
}
