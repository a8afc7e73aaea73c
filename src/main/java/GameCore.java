/*
 * Holds the game's shared state in static fields of one final class that extends Settings, so
 * every part of the game reads and writes the same values without needing an instance. onResume
 * stamps the time the game comes back and, when slot 0 is ready and currentSlot is below 8,
 * remembers currentSlot in pendingLevel. onPause then hands that level to moveToSlot, clears it,
 * and adds the time since the stamp to elapsedSeconds. setLevel stores a level index and clears
 * the action flags. drawText draws a string in colour 0 without changing the layer's colour.
 */
import javax.microedition.lcdui.Image;

/**
 * Implementing GameSettings and LayoutConstants lets this class use their constants by simple
 * name.
 */
public final class GameCore extends Settings implements GameSettings, LayoutConstants {
    public static Actor currentBattlezone = null;
    private static int menuIndex = 0;
    public static int screenState;
    private static int levelIndex3;
    private static boolean enabled = false;
    private static boolean active = false;
    private static int bonusTimer = 0;
    private static int scoreBase = 0;
    private static int lifeCount = 0;
    private static int progressCur = 0;
    private static int coinCount2 = 0;
    public static int phase = 0;
    public static int levelId = 0;
    private static boolean isReady;
    private static boolean isLoaded;
    private static boolean isActive;
    private static boolean forceRedraw;
    private static String debugLabel = "";
    /**
     * Two rows of eleven values each, so a lookup needs a row of 0 or 1 and a column from 0 to 10;
     * any other index throws ArrayIndexOutOfBoundsException.
     */
    private static int[][] valueTable = {{11, 0, 116, 247, 1, 0, 0, 663, 70, 176, 1265},
            {319, 350, 48, 550, 1168, 117, 0, 474, 26, 100, 222}};
    private static LevelLayer mainLayer;
    private static int lastKey = -1;
    private static int[] mapState = new int[12];
    private static int[] itemFlags = new int[30];
    private static int cursorIndex;
    private static int cursorY;
    private static int scrollX;
    private static int scrollY;
    private static int itemCount;
    private static int inputState;
    private static int hitResult;
    private static int speedY;
    private static int[] hitBoxes = new int[9];
    /**
     * Nine entries, the same length as hitBoxes, and every entry starts at 1.
     */
    private static int[] flagTable = new int[]{1, 1, 1, 1, 1, 1, 1, 1, 1};
    private static int difficultyLevel = 3;
    private static int animFrameA = 0;
    private static int animFrameB = 0;
    private static int[] colorTable = new int[]{126, 76, 132, 38, 49, 128};
    private static int[] buttonIds = new int[]{33, 45};
    public static final int[] directionIds = {0, 1, 2, 3, 4, 5};
    private static int[] bgItemIds = new int[]{88, 89, 90, 91, 92, 92};
    private static int[] codesC = new int[]{2, 3, 4, 5, 6, 8};
    private static int[] indexMap = new int[]{0, 1, 2, 3, 4, 5};
    private static int[] animFrames3 = new int[]{130, 129, 31, 38};
    private static int[] buttonStates = new int[]{15, 127};
    private static int[] bonusIds = new int[]{19, 20};
    private static int[] cursorIds = new int[]{14, 65, 39, 41};
    private static int[] exitIds = new int[]{0};
    private static boolean isHelpShown2 = false;
    private static boolean actionPressed2 = false;
    private static int menuIndex2;
    private static int keyCode;
    private static String pendingText;
    private static int bestScore;
    private static int menuOffset;
    private static int savedSelection;
    private static int currentSlot;
    /**
     * -1 means nothing is pending. onResume sets a value below 8, and onPause acts only on values
     * of 0 or more and then resets to -1, so each recorded level reaches moveToSlot at most once.
     */
    private static int pendingLevel = -1;

    /**
     * Twenty-six entries, laid out in rows of 8, 4, 4, 6, 3 and 1, so valid indexes run from 0 to
     * 25.
     */
    private static int[] menuOptions = new int[]{
            1, 1, 1, 1, 1, 1, 1, 1,
            2, 1, 1, 1,
            5, 3, 2, 4,
            2, 2, 2, 2, 2, 4,
            2, 2, 2,
            4
    };

    private static int cinematicCount;
    private static short[] cinematicIds;
    private static byte[] mapTileData;
    private static int cinematicCount2;
    private static short[] tileMap;
    private static byte[] scriptBytes;
    private static boolean[] activeFlags;
    private static int[] enemyTypes;
    private static byte[] trackTypes;
    private static byte[] trackFlags;
    private static int[] prevTrackPos;
    private static int[] trackEndPos;
    private static int[] trackEnds;
    private static int[] deltaX;
    private static int[] deltaY;
    private static Actor[] entityList;
    private static Actor[] entityBuffer;
    private static int rangeCount;
    private static int rangeStart;
    private static boolean forced = false;
    static int cinematicVariant;
    private static Actor activeSprite;
    private static Actor activeActor;
    static int delayTimer;
    /**
     * A single shared zero-length array: it has no elements, so every holder can reuse it without
     * any holder changing what another sees, and no new empty array is allocated each time.
     */
    static final int[] INT_ARRAY_EMPTY = new int[0];
    static int retryCount = 0;
    private static boolean hasTarget = true;
    static boolean isTouchMode = false;
    private static int lastZone = 0;
    private static int cameraStyle = 0;
    private static int fadeLevel = 0;
    private static boolean isCompleteFlag = true;
    private static boolean drawEnabled = true;
    private static int bannerFrames = 0;
    private static int exp;
    private static int kills;
    static int waveIndex;
    private static boolean actionLocked = false;
    static boolean cameraActive = false;
    private static int combo = 0;
    public static int bonusScore;
    public static int totalScore;
    private static long lastFrameTime;
    private static int animFrames = 0;
    /**
     * Unlike most state here, this is an instance field, so each GameCore object has its own
     * two-slot array; both rows start null and must be assigned before they are read.
     */
    private short[][] frameBuffers = new short[2][];
    private static boolean cinematicDone = false;
    private static boolean cinematicSkipped = false;
    private static int hintCount = 0;
    private static String hintText;
    /**
     * Also per instance, unlike the static counters around it.
     */
    private int frameCounter = 0;
    private static long startTimeMs;
    /**
     * Set when the game resumes and read when it pauses, despite the name. A value of 0 means no
     * resume has been stamped since the last pause, which stops onPause from counting the same
     * stretch twice.
     */
    private static long pauseStartMs;
    private static int elapsedSeconds;
    public static long lastSaveTime;
    private static int saveCounter;
    public static int gameMode;
    private static int loadStep;
    private static int loadProgress = 0;
    private static boolean loadDone;
    private static boolean loadFailed;
    public static boolean soundEnabled;
    public static boolean vibraEnabled;
    private static int menuTimer;
    private static int lives;
    public static int activeBattlezoneId = -1;
    public static int inputMode = 0;
    private static boolean inMenu = true;
    public static int menuSelection;
    private static boolean hardMode = false;
    public static boolean facingLeft;
    private static boolean jumpHeld;
    private static boolean fireHeld;
    public static boolean isAnimating = false;
    private static int cinematicFrames;
    private static int[] clipRect;
    private static Image[] images;
    private static LevelLayer currentSprite;
    public static LevelLayer[] sprites;
    private static LevelLayer bossSprite;
    private static byte[] levelData = null;
    private static Camera currentFont;
    public static Camera defaultFont;
    public static boolean gameEnded;
    public static boolean groundToggle;
    public static boolean flipToggle;
    public static boolean hideToggle;
    public static boolean isDrawingDialog;
    public static int curSlot;
    private static int coinCount;
    private static int keyCount;
    public static int livesLeft;
    private static Actor[] entities;
    public static String saveFileName;
    public static int mapCols;
    private static int dialogStep;
    private static int cachedValue;
    private static int doubleDialog;
    private static int shakeCount;
    public static int alphaLevel = 0;
    private static int initialTime;
    private static int recordLow;
    private static int bulletSpeed;
    private static int enemyCount;
    private static boolean inputLocked;
    public static Actor gameOverScreen = null;
    private static boolean isEditMode = false;
    private static boolean isFullscreen = false;
    private static String[] levelNames = new String[]{"/18", "/19", "/20", "/21", "/22", "/24"};
    private static String[] helpLabels = new String[]{"/14", "/15", "/16", "/17"};
    private static int[] itemWidths = new int[]{2, 2, 1, 1};
    /**
     * Maps each index from 0 to 25 to itself, so a lookup through it returns its own argument.
     */
    private static int[] itemIndexes = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25};
    private static int[] itemOffsets = new int[]{0, 0, 0, 0, 0, 0, 0};
    private static int[] itemSizes = new int[]{3, 4, 5, 6, 7, 7, 7};
    private static int cameraX;
    public static int cameraY;
    static short[][] animFrames2;
    static boolean cinematicRunning;
    static int levelMaxX;
    static int edgeCounter;
    private static boolean cameraLocked = false;
    private static boolean isHidden = false;
    private static int animTick;
    public static int battlezoneState;
    public static int lastScore;
    private static boolean isPlayingCutscene = false;
    public static boolean isReplay = false;
    private static boolean inLevelSetup = false;
    private static boolean isWaitingInput = false;
    public static int levelIndex2 = 0;
    public static Actor avatarSprite;
    public static Actor cinematicActor;
    public static Actor cursorEntity;
    public static int screenWidth;
    public static int screenHeight;
    private static byte[] controlFlags;
    private static boolean conditionResult;
    private static boolean conditionInverted;
    private static int conditionValue1;
    private static int conditionValue2;
    private static Camera progressBar;
    private static int barValue;
    private static int barMax;
    public static String appVersion = null;
    /**
     * Fixed capacity of 100 shorts, allocated once and never resized in the code shown.
     */
    private static short[] hintBounds = new short[100];
    public static short[] scriptData = null;
    public static int barStep;
    private static int barState;
    static int scriptPage;
    static int scrollLimit = -50000;
    static short pageStride;
    private static int activeSlot = -1;
    static int liveCounter;
    private static Camera leftPanel = null;
    private static Camera dustEmitter = null;
    private static Camera topPanel = null;
    public static int musicTrack;
    public static boolean bonusActive;
    public static boolean bonusPending;
    private static int bonusTimer2;
    private static boolean action1Held;
    private static boolean actionTriggered;
    private static boolean action2Held;
    private static boolean action3Held;
    private static int lastPointerX;
    private static int lastPointerY;
    private static int bossPhase;
    private static int bossHp;
    private static int bossMaxHp;
    private static int bossTimer;
    private static int enemyHp;
    private static int enemyDamage;
    private static int dragStartX;
    private static int dragStartY;
    private static int dragDeltaY;
    private static int dragDeltaX;
    private static int curPointerX;
    private static int curPointerY;
    private static int ammo;
    private static int holdCount2;
    private static long clockOffsetMs;
    private static long currentTime;
    private static int lastSelected = -1;
    private static int lastHovered = -1;
    private static boolean isConfirmDialog = false;
    private static int confirmChoice;
    private static int attackSlot;
    private static int guardSlot;
    private static int dodgeSlot;

    private static int[][] pathPoints = {
            {360, 0, 400, 40},
            {360, 0, 400, 40},
            {360, 0, 400, 40},
            {360, 0, 400, 40}
    };
    private static int[] clipBounds = {360, 50, 400, 90};
    private static boolean debugDraw = false;
    private static int pathLength = 0;
    private static long lastStepTime = 0L;
    private static boolean dragFlip = false;

    static {
        int[] bonusPair = {19, 20};
        int[] stepPair = {6, 7};
    }

    protected final void onResume() {
        try {
            // Stamp the moment the game returns to the foreground; onPause measures elapsed time
            // from this value.
            pauseStartMs = System.currentTimeMillis();
            // Only a ready slot 0 together with currentSlot below 8 records a pending level. For
            // currentSlot of 8 or more, pendingLevel keeps its previous value. A negative
            // currentSlot is stored but later ignored, because onPause needs 0 or more.
            if (isSlotReady(0) && currentSlot < 8) {
                pendingLevel = currentSlot;
            }
            Camera.reset();
        } catch (Exception e) {}
        started = true;
    }

    /**
     * Overrides the inherited onPause but still calls it, after the pending level has been handed
     * over.
     */
    protected final void onPause() {
        try {
            if (pendingLevel >= 0) {
                // The move happens before super.onPause runs. pendingLevel is cleared right after
                // it, so a second pause without a resume in between does not repeat the move.
                moveToSlot(0, pendingLevel, false);
                pendingLevel = -1;
            }
            super.onPause();
        } catch (Exception e) {}
        if (pauseStartMs > 0L) {
            // accumulate the time spent in the foreground, in seconds
            elapsedSeconds = (int) (elapsedSeconds + (System.currentTimeMillis() - pauseStartMs) / 1000L);
            // Clearing the stamp makes a repeated onPause without a new resume add nothing.
            pauseStartMs = 0L;
        }
    }

    public static void setLevel(int level) {
        // Stores the index and sets enabled, then clears all four action flags, so no action state
        // recorded before this call survives it.
        levelIndex3 = level;
        enabled = true;
        action1Held = false;
        actionTriggered = false;
        action2Held = false;
        action3Held = false;
    }

    private static void drawText(LevelLayer layer, String text, int mode, int x, int y, int anchor) {
        // The layer's colour is saved before the draw and restored after it, so callers keep
        // whatever colour they had set even though the text itself is always drawn in colour 0.
        int savedColor = layer.getColor();
        layer.setColor(0);
        // Always uses the shared Settings.textFont, so text from every caller has the same face
        // and size.
        layer.drawString(Settings.textFont, text, x, y, anchor);
        layer.setColor(savedColor);
    }
}
