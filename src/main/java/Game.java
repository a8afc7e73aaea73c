/*
 * Holds the game's shared state as static fields on a MIDP Canvas, and provides the hooks that run
 * before and after a suspension. startGame records the current time in elapsedBase, queues
 * currentIndex as pendingLevel when isState(0) holds and the index is below 8, calls
 * Behavior.suspend and raises isPaused. The next tick uses that state in order. It applies any
 * pending level through selectItem, and if isPaused is set it resets the frame timestamps,
 * re-enters full screen, forces a redraw and clears input. It then adds the whole seconds since
 * elapsedBase to elapsedSeconds. setCommand records a command code and raises paused, and drawText
 * draws one string in style 0 on screenGraphics.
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
 * Nearly every field is static, so all Game instances read and write the same state. Only
 * frameTime2, shortGrid, drawPhase and lastFrame belong to an instance.
 */
public final class Game extends Canvas implements Actor, Runnable {
    public static Actor2 activeZone;
    private static int mode;
    public static int posX;
    private static int commandCode;
    private static boolean paused;
    private static boolean paused2;
    private static int frameCount;
    private static int frameTime;
    private long frameTime2;
    private static int soundVolume;
    private static int progressDone;
    private static int progressTotal;
    public static int posY;
    public static int posZ;
    private static boolean hasSaved;
    private static boolean effectsOn;
    private static boolean initialized2;
    private static boolean gameOver;
    private static String levelName;
    private static int[][] gridTable;
    private static Level activeSprite;
    private static Level cursorSprite;
    private static int leftLabelId;
    private static int hoveredItem;
    private static int[] saveSlots;
    private static int[] cinematicOffsets;
    private static int mapWidth;
    private static int selectedSlot;
    private static int scrollOffset2;
    private static int slotCount;
    private static int cameraY;
    private static int dialogState;
    private static int playerY;
    private static int bonusCount;
    private static int bubbleWidth;
    private static boolean firstRun;
    private static int difficulty;
    private static int comboTarget;
    private static int comboCount;
    private static int[] frameTable;
    private static int[] extraFrames;
    /**
     * Being final fixes only the array reference, so its six elements can still be reassigned by
     * any class, since the field is public.
     */
    public static final int[] directionIds;
    private static int[] levelOffsets;
    private static int[] hiddenItems;
    private static int[] animIds;
    private static int[] bonusValues;
    private static int[] bossIds;
    private static int[] itemIds;
    private static int[] helpItems;
    private static int[] coinIds;
    private static boolean isLoading;
    private static boolean active;
    private static int bubbleMode;
    private static int bubbleIndex;
    private static String currentText;
    private static int dialogChoice;
    private static boolean bossAlive;
    private static int scrollOffset;
    private static int savedAnimState;
    private static int currentIndex;
    private static int pendingLevel;
    private static int[] enemyDelays;
    private static int cinematicCount;
    private static short[] cinematicIds;
    private static byte[] byteTable;
    private static int frameCounter;
    private static short[] shortBuffer;
    private static byte[] byteBuffer;
    private static boolean[] trackActive;
    private static int[] indexTable;
    private static byte[] dataBytes;
    private static byte[] trackFlags;
    private static int[] animFrames;
    private static int[] colTable;
    private static int[] pathTable;
    private static int[] angleTable;
    private static int[] speedTable;
    private static Actor2[] actors;
    private static Actor2[] actorsB;
    private static int activeTrackCount;
    private static int activeTrackStart;
    private static boolean backgroundPlay;
    static int cinematicId;
    private static Actor2 activeSheet;
    private static Actor2 bossActor;
    static int delayTimer;
    static final int[] colorTable;
    static int cutsceneTimer;
    private static boolean isDirty;
    static boolean debugMode;
    private static int killCount2;
    private static int animFrame;
    private static boolean canContinue;
    private static int goldCount;
    private static int lastFacing;
    private static int cameraTargetX;
    static int facingTimer;
    private static boolean facingLocked;
    static boolean cameraEnabled;
    private static int repairCount;
    public static int overlayType;
    public static int overlayParam;
    private static boolean initialized;
    private static int cheatStep1;
    private static int[] cheatSeq1;
    public static boolean cheatUnlocked;
    private static int cheatStep2;
    private static int[] cheatSeq2;
    private static int buildCount;
    private static int[] buildCosts;
    private static int cheatStep4;
    private static int[] cheatSeq4;
    private static int cheatStep5;
    private static int[] cheatSeq5;
    private static int cheatStep6;
    private static int[] cheatSeq6;
    private static long lastTickTime;
    private static int introTicks;
    private short[][] shortGrid;
    private static boolean helpShown;
    private static boolean aboutShown;
    private static String statusText;
    private int drawPhase;
    private static long lastKeyTime;
    private static long elapsedBase;
    private static int elapsedSeconds;
    public static long startTime;
    private static int tickCount;
    public static int gameState;
    private static int nextState;
    private static int ammoCount;
    private static boolean menuOpen;
    private static boolean textShown;
    private static boolean keyLocked;
    public static boolean needsReset;
    private static boolean scrollLocked;
    public static boolean inGame;
    private static int textScroll;
    private static int textLength;
    public static int activeZoneId;
    public static int keyRepeat;
    private static boolean keyReady;
    public static int stateTimer;
    private static boolean bossMode;
    public static boolean soundEnabled;
    private static boolean waitingKey;
    private static boolean waitRelease;
    private static boolean holdKey;
    private static int holdTimer;
    private static boolean flashOn;
    public static boolean vibrating;
    private static int flashTimer;
    private static int[] tileIds;
    private static Image[] images;
    private static Level overlaySprite;
    public static Level[] sprites;
    private static Level hudSprite;
    private static byte[] decodedNibbles;
    private static Behavior currentBehavior;
    public static Behavior mainBehavior;
    public static boolean soundFlag;
    public static boolean vibraFlag;
    public static boolean hintFlag;
    public static boolean saveFlag;
    public static boolean speedFlag;
    public static int menuIndex;
    private static int menuTop;
    private static int menuCount;
    public static int selection;
    private static Actor2[] entities;
    public static String message;
    public static int messageTimer;
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    public static int alpha;
    private static int fadeLevel;
    private static int fadeStep;
    private static int fadeTarget;
    private static int fadeColor;
    private static boolean fading;
    public static Actor2 selectedActor;
    private static boolean isShowingAll;
    private static boolean mapDirty;
    private static String[] helpLabels;
    private static String[] menuLabels;
    private static int[] charCounts;
    private static int[] labelIds;
    private static int[] labelOffsets;
    private static int[] labelWidths;
    private static int labelCount;
    public static int labelIndex;
    static short[][] scriptBlocks;
    static boolean scriptRunning;
    static int scriptPos;
    static int scriptEnd;
    private static boolean bossActive;
    private static boolean bubbleShown;
    private static int bubbleTimer;
    public static int targetX;
    public static int targetY;
    private static boolean showHud;
    public static boolean netReady;
    private static boolean fadeIn;
    private static boolean fadeOut;
    public static int currentLevel;
    public static Actor2 cameraEntity;
    public static Actor2 player;
    public static Actor2 effectEntity;
    public static int screenWidth;
    public static int screenHeight;
    private static byte[] saveData;
    private static boolean blinking;
    private static boolean conditionNegate;
    private static int conditionValue1;
    private static int conditionValue2;
    private static Behavior menuPanel;
    private static int pauseTicks;
    private static int hitFlash;
    public static String currentTitle;
    private static short[] scriptShorts;
    public static short[] scriptTable;
    public static int lineHeight;
    private static int spawnDelay;
    static int worldLeft;
    static int worldTop;
    static short gravity;
    private static int animState;
    static int entityCount;
    private static Behavior dialogScene;
    public static int playTime;
    public static boolean abortFlag;
    public static boolean pendingLoad;
    private static Behavior buttonPanel;
    private static int cursorIndex;
    /**
     * Starts null and is the target that drawText draws on, so it must be assigned before any text
     * is drawn.
     */
    public static Graphics screenGraphics = null;
    private static Graphics clipGraphics = null;
    private static Graphics maskGraphics = null;
    static boolean isPaused;
    private static int cameraShake;
    private static long frameStartTime;
    private static boolean forceRedraw;
    /**
     * Width and height start at 240 by 320 before anything else assigns them.
     */
    private static int screenWidth2 = 240;
    private static int screenHeight2 = 320;
    private static Display display;
    private static boolean inFocus;
    static MIDlet midlet;
    private static int fontHeight = 66;
    private long lastFrame;
    /**
     * -1 marks that nothing has been selected yet.
     */
    private static int lastSelected = -1;
    private static Image backImage = null;
    private static Graphics backGraphics = null;
    private static boolean musicEnabled = true;
    static int frameDelta;
    private static long lastPaintTime;
    private static int accumulatedMs;
    private static int pageCount;
    static Game instance;
    private static int pressedKeys;
    private static int prevKeys;
    private static int heldKeys;
    private static int itemCursor;
    private static int menuCursor;
    private static int activeSlot;
    /**
     * Holds -9999, a marker well apart from the -1 used by several other fields.
     */
    private static int noneValue = -9999;
    private static int timeoutMs;
    private static Hashtable cacheMap;
    private static Hashtable fallbackKeyMap;
    private static int keyBitCount = 25;
    private static int maxEnergy = 500;
    private static int energyStep = 5;
    /**
     * 0xFF00 keeps bits 8 to 15 of an int, its second-lowest byte.
     */
    private static int colorMask = 0xFF00;
    private static int zeroValue = 0;
    private static boolean debugFlag = false;
    private static boolean defaultFlag = true;
    private static int unsetValue = -1;
    private static int tableSize = 256;
    private static Random random;
    private static int[] lookupTable;
    private static int angleScale = 256;
    /**
     * Static field initializers run in declaration order, so toAngle is called here during class
     * initialization, before the static block below runs. angle90 through angle360 then keep these
     * values.
     */
    private static int angle90 = toAngle(90);
    private static int angle180 = toAngle(180);
    private static int angle270 = toAngle(270);
    private static int angle360 = toAngle(360);
    private static int piFixed = 804;
    /**
     * Final, so it is computed once at class load by fixedDiv with 256 and 360 as arguments and
     * never changes.
     */
    private static final int unitsPerDegree = fixedDiv(256, 360);
    private static String currentFile;
    private static InputStream resourceStream;
    private static int readCount;
    private static byte[] readBuffer;
    private static int resourceOffset;
    private static int resourceLength;
    private static short dataStart;
    private static int[] entryOffsets;
    private static short segmentCount;
    private static short[] segmentStarts;
    private static int segmentIndex;
    static int lastByte;
    private static boolean streamOpen;
    private static byte[] skipBuffer;
    private static byte[][] dataBlocks;
    private static int bytesCounted = 0;
    private static int stepCount;
    private static String encoding = "UTF-8";
    private static byte[] textBytes;
    private static int[] textOffsets;
    private static String[] strings;
    private static RecordStore recordStore;
    private static int cacheIndex;
    private static int[] cacheKeys;
    private static int[][] cacheBuffers;
    private static boolean reloadFlag = false;
    /**
     * Final with no initializer here, so its only assignment is the false set in the static block.
     */
    static final boolean debugBuild;
    private static boolean offscreenReady;
    private static int openCount;
    private static int[][] pixelRows;
    private static Image offscreenImage;
    private static Graphics offscreenGraphics;
    private static Image scaledImage;
    private static int cacheHits;
    private static int cacheMisses;

    static {
        // Runs once when the class is first initialized, after the field initializers above. The
        // final fields debugBuild, directionIds and colorTable get their only values here.
        debugBuild = false;
        offscreenReady = false;
        openCount = 0;
        pixelRows = null;
        offscreenImage = null;
        offscreenGraphics = null;
        scaledImage = null;
        cacheHits = 0;
        cacheMisses = 0;
        activeZone = null;
        levelName = "";
        // Two rows of eleven ints each, so an index into either row must stay within 0 to 10.
        gridTable = new int[][]{{11, 0, 116, 247, 1, 0, 0, 663, 70, 176, 1265},
                {319, 350, 48, 550, 1168, 117, 0, 474, 26, 100, 222}};
        leftLabelId = -1;
        hoveredItem = -1;
        // Both arrays start zero-filled: twelve save slots and thirty cinematic offsets.
        saveSlots = new int[12];
        cinematicOffsets = new int[30];
        bonusCount = 0;
        bubbleWidth = 0;
        firstRun = true;
        difficulty = 3;
        comboTarget = 0;
        comboCount = 0;
        frameTable = new int[]{128, 76, 134, 38, 49, 130};
        extraFrames = new int[]{33, 45};
        directionIds = new int[]{0, 1, 2, 3, 4, 5};
        levelOffsets = new int[]{88, 89, 90, 91, 92, 92};
        hiddenItems = new int[]{2, 3, 4, 5, 6, 8};
        animIds = new int[]{0, 1, 2, 3, 4, 5};
        bonusValues = new int[]{132, 77, 131, 14, 39, 31, 43};
        int[] spareIds = {19, 20};
        int[] spareFrames = {6, 7};
        bossIds = new int[]{15, 129};
        itemIds = new int[]{19, 20};
        helpItems = new int[]{14, 39, 41, 65};
        coinIds = new int[]{0};
        isLoading = false;
        active = false;
        // -1 means no level is queued. tick acts only when this is 0 or more, and startGame is the
        // code here that sets it.
        pendingLevel = -1;
        // Twenty-six entries, one for each index 0 to 25, the same count as labelIds below.
        enemyDelays = new int[]{1, 1, 1, 1, 1, 1, 1, 1, 3, 3, 3, 2, 4, 2, 2, 2, 5, 3, 2, 2, 4, 2, 2, 2, 4, 2};
        backgroundPlay = false;
        colorTable = new int[]{90, 84, 85, 86, 87, 88, 89};
        cutsceneTimer = 0;
        isDirty = true;
        debugMode = false;
        killCount2 = 0;
        animFrame = 0;
        canContinue = true;
        goldCount = 0;
        facingLocked = false;
        cameraEnabled = false;
        repairCount = 0;
        initialized = false;
        cheatStep1 = 0;
        // Each cheatStepN starts at 0 beside its own fixed sequence cheatSeqN. The sequences have
        // five or six entries each.
        cheatSeq1 = new int[]{8, 14, 13, 14, 9, 9};
        cheatUnlocked = false;
        cheatStep2 = 0;
        cheatSeq2 = new int[]{12, 8, 10, 10, 8};
        buildCount = 0;
        buildCosts = new int[]{8, 9, 8, 14, 10, 14};
        cheatStep4 = 0;
        cheatSeq4 = new int[]{13, 12, 15, 9, 13};
        cheatStep5 = 0;
        cheatSeq5 = new int[]{12, 12, 9, 10, 10, 14};
        cheatStep6 = 0;
        cheatSeq6 = new int[]{8, 12, 12, 10, 8, 13};
        introTicks = 0;
        helpShown = false;
        aboutShown = false;
        ammoCount = 0;
        scrollLocked = false;
        activeZoneId = -1;
        keyRepeat = 0;
        keyReady = true;
        bossMode = false;
        vibrating = false;
        decodedNibbles = null;
        alpha = 0;
        selectedActor = null;
        isShowingAll = false;
        mapDirty = false;
        // Path-like strings. helpLabels has six entries and menuLabels four, the same count as
        // charCounts.
        helpLabels = new String[]{"/18", "/19", "/20", "/21", "/22", "/24"};
        menuLabels = new String[]{"/14", "/15", "/16", "/17"};
        charCounts = new int[]{2, 2, 1, 1};
        labelIds = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25};
        labelOffsets = new int[]{0, 0, 0, 0, 0, 0, 0};
        labelWidths = new int[]{3, 4, 5, 6, 7, 7, 7};
        bossActive = false;
        bubbleShown = false;
        showHud = false;
        netReady = false;
        fadeIn = false;
        fadeOut = false;
        currentLevel = 0;
        currentTitle = null;
        // A fixed buffer of 100 shorts, while scriptTable is left null here.
        scriptShorts = new short[100];
        scriptTable = null;
        // Starts far negative at -50000, while worldLeft keeps its default of 0.
        worldTop = -50000;
        animState = -1;
        dialogScene = null;
        buttonPanel = null;
    }

    /**
     * Must run before tick for the resume work to happen, since it leaves elapsedBase and isPaused
     * set for tick to use.
     */
    protected static void startGame()
    {
        try
        {
            // Taken first, so the suspension is timed from the start of this call.
            elapsedBase = System.currentTimeMillis();
            // A level is queued only when isState(0) holds and currentIndex is below 8. For
            // example, currentIndex 5 becomes pendingLevel 5, while 8 or more leaves pendingLevel
            // as it was. A negative index would be stored, but tick ignores it.
            if (isState(0) && currentIndex < 8)
            {
                pendingLevel = currentIndex;
            }
            Behavior.suspend();
        } catch (Exception e)
        {
        }

        // Outside the try, so isPaused is raised even if isState or Behavior.suspend throws.
        isPaused = true;
    }

    /**
     * Uses what startGame left, in a fixed order: the pending level, then the resume steps, then
     * the elapsed-time update. Each step clears its own marker, so it runs once per suspension.
     */
    protected final void tick()
    {
        try
        {
            // Resetting to -1 right after selectItem makes the selection happen once. If
            // selectItem throws, the reset is skipped and the level is tried again on the next
            // tick.
            if (pendingLevel >= 0)
            {
                selectItem(0, pendingLevel, false);
                pendingLevel = -1;
            }

            // game is simply this, and the timestamps below are written through it.
            Game game = this;
            if(isPaused)
            {
                // The chained assignment gives frameStartTime, lastPaintTime and lastFrame the
                // same current time, so all three restart from one instant after the pause.
                game.frameStartTime = game.lastPaintTime = game.lastFrame = System.currentTimeMillis();
                // Cleared before the remaining resume steps. If enterFullScreen, repaint or
                // clearInput throws, the rest of this block is not retried on a later tick.
                isPaused = false;

                game.enterFullScreen();
                forceRedraw = true;
                // repaint is requested only when inFocus is false, while forceRedraw is raised in
                // either case.
                if(!inFocus) {
                    ((Canvas) game).repaint();
                }

                // clearInput runs last in the resume block, after the redraw request.
                clearInput();
            }
        } catch (Exception e) {
        }

        // add the whole seconds passed since elapsedBase was set
        if(elapsedBase > 0)
        {
            // The division truncates and elapsedBase is then zeroed, so the sub-second remainder
            // is not carried forward. Resuming 2,700 ms after elapsedBase adds 2, and the 700 ms
            // are dropped. This sits outside the try, so it runs even when the block above threw.
            elapsedSeconds = (int)(elapsedSeconds + (System.currentTimeMillis() - elapsedBase) / 1000);
            elapsedBase = 0;
        }
    }

    /**
     * Only stores the code and raises paused. A second call before they are read replaces the
     * first code.
     */
    public static void setCommand(int code)
    {
        commandCode = code;
        paused = true;
    }

    /**
     * Forces style 0 on the given Level for one string, then restores the style it had before, so
     * the caller's style is left as it was. screenGraphics must already be non-null.
     */
    private static void drawText(Level level, String text, int unused, int x, int y, int anchor)
    {
        int savedState = level.getStyle();
        level.setStyle(0);
        level.drawString(screenGraphics, text, x, y, anchor);
        level.setStyle(savedState);
    }
}
