/*
 * Holds the game's shared state as static fields and tables, with two small entry points that
 * change part of that state. Because every field is static, all GameEngine instances and any
 * caller read and write one set of values. applyCode turns a text code into one of six regenRate
 * levels and ignores anything it cannot map. setPendingIndex stores a caller's index in moveX and
 * raises isLocked. The static block runs once at class initialization, after every field
 * initializer above it, and builds only local arrays.
 */
import javax.microedition.lcdui.Image;

/**
 * Declared final, so no subclass can override its behavior. As a subclass, it gets GameCanvas
 * initialized before any static initializer here runs, so the GameCanvas.scale call used for
 * buildIndex runs against an initialized superclass.
 */
public final class GameEngine
  extends GameCanvas
  implements LayoutConstants, ScreenSize, Updatable
{
  private static int ammo;
  public static int baseOffset;
  /**
   * Assigned by setPendingIndex with the caller's value unchecked. Being public, other classes can
   * also read or overwrite it directly.
   */
  public static int moveX;
  /**
   * Every call to setPendingIndex sets this to true. Nothing in this class sets it back to false.
   */
  private static boolean isLocked;
  private static boolean isHighlighted;
  private static int hitCount;
  private static int deathTimer;
  /**
   * In this class only applyCode assigns it, and only the values 0 through 5. Until a valid code
   * arrives it keeps Java's default of 0, the same level that code 3 selects.
   */
  private static int regenRate;
  private static int timeLeft;
  private static int tickCounter;
  private static int nextSpawn;
  public static int moveY;
  public static int stateId;
  private static boolean isPressed;
  private static boolean isTutorial;
  private static boolean isSoundMuted;
  private static boolean wasPressed;
  private static String loadStatusText = "";
  
  static int[] defaultKeyRepeats = new int[] { 200, -1, -1, -1, 200, 200 };
  public static int maxHealth = -1;
  private static int maxSpawn = -1;
  /**
   * Nine slots that all start at zero, the same count as buttonIds, cheatLabels and cheatValues.
   */
  private static int[] savedCursors = new int[9];
  private static int[] scratchBuffer = new int[30];
  private static int lastIndex;
  private static int levelIndex;
  private static int delayTimer;
  private static int blinkRate;
  private static int comboCount;
  private static int coinCount;
  private static int[] buttonIds = { 419, 77, 33, 45, 38, 39, 41, 43, 49 };
  private static int[] menuKeys = { 33, 45 };
  /**
   * final fixes only the array reference, so its entries can still be changed. Its 11 values are 0
   * through 10, each exactly once, so reading through it reorders 11 slots without dropping or
   * repeating any.
   */
  public static final int[] directionOrder = { 0, 8, 6, 4, 1, 3, 5, 7, 2, 9, 10 };
  private static int[] iconIds = { 130, 132, 136, 134, 131, 133, 135, 137 };
  /**
   * Paired by index with cheatValues. Both arrays have nine entries, so any index that is valid in
   * one is valid in the other.
   */
  private static String[] cheatLabels = { "Unlock All Level", "FLY", "GOLD", "Level Complete", "Show Actor Rect", "Show FPS & HEAP", "Show Enemys Action", "Show Phy", "Super attack No Limit" };
  private static int[] menuCodes = new int[] { 428, 78, 79, 38, 31, 43 };
  private static int[] levelCounts = { 19, 20 };
  private static int[] levelData2 = new int[] { 14, 67, 68, 66 };
  private static int[] bonusTable = { 0 };
  private static boolean isUpgraded = false;
  private static boolean isSelling = false;
  private static int menuCursor;
  private static int menuScroll;
  private static String messageText;
  private static int messageTimer;
  private static boolean messageVisible;
  private static int messageLength;
  private static int[] messageOffsets;
  private static boolean isFrozen = true;
  private static boolean isBurning = true;
  private static boolean isCloaked = false;
  /**
   * Has 51 entries, while soundOrder has 50 and reaches only indices 0 through 49.
   */
  private static int[] soundSizes = { 
    66469, 64429, 13979, 16266, 14287, 13579, 15586, 9231, 10692, 8525, 
    9546, 11635, 6855, 6463, 6056, 6235, 5681, 5521, 2781, 43717, 
    2254, 150, 500, 400, 900, 500, 600, 
    200, 1000, 600, 1000, 900, 400, 1000, 2200, 
    700, 500, 150, 800, 300, 200, 300, 500, 
    900, 1100, 300, 400, 900, 900, 1000, 1000 };
  private static int scrollSpeed = -1;
  private static int panelX = 5;
  private static int panelY = 0;
  private static byte[] mapData;
  private static byte[] mapFlags;
  private static byte mapMode;
  private static int mapWidth;
  private static short[] tileIds;
  private static byte[] tileFlags;
  private static int tileCount;
  private static short[] objectIds;
  private static byte[] objectTypes;
  private static boolean[] objectActive;
  private static int[] objectX;
  private static byte[] objectLayer;
  private static byte[] objectDir;
  private static int[] objectY;
  private static int[] spawnX;
  private static int[] spawnY;
  private static int[] spawnTypes;
  private static int[] spawnDelays;
  private static Actor[] enemies;
  private static Actor[] allies;
  private static int[] spawnOrder;
  private static int enemyCount;
  private static int allyCount;
  private static boolean isPaused = false;
  private static boolean isShielded = false;
  static boolean tutorialShown = false;
  private static boolean hintShown2 = true;
  private static String levelName;
  static Actor focusActor;
  private static Actor targetActor;
  static int viewX;
  static int viewY;
  private static int cameraPanX = -1;
  private static Actor[] effectActors;
  private static int effectCount;
  public static int widthOffset = 100;
  public static int frameTick = 100;
  private static int rangeRadius = 100;
  public static boolean barSlideOut = false;
  private static int attackRange = 0;
  private static int moveSpeed = 0;
  private static int buildCost = 0;
  private static int scoreMultiplier = 400;
  static int type = 0;
  private static int bestScore = 200;
  public static int x = 100;
  private static int shotsFired = 0;
  private static int shotsHit = 3000;
  private static int pendingBuild = 0;
  private static int selectedSlot = 0;
  private static int clickX = 100;
  private static int clickY = 50;
  private static boolean infoShown = true;
  private static int dragOffsetX = 0;
  private static int dragOffsetY = 0;
  private static int hoverSlot = 0;
  private static int terrainType = 0;
  static int y = 0;
  private static boolean isMarked = false;
  /**
   * Computed once at class initialization. If the state that GameCanvas.scale reads changes later,
   * this field does not follow it.
   */
  private static int buildIndex = GameCanvas.scale(30);
  static boolean cameraEnabled = false;
  private static int[] isRunning = new int[64];
  private static int[] pathBuffer = new int[64];
  private static int[] pathCost = new int[64];
  private static int[] colorValues = { 10790052, 6052956, 4079166, 2368548 };
  private static int[] alphaValues = { -1996488705, -1426063361 };
  private static boolean menuOpen = false;
  private static int cooldown = 0;
  private static int pathStep = 0;
  private static int pathLength = 0;
  private static int[][] pathGrid;
  private static boolean isRepairing = false;
  public static boolean exitRequested3 = false;
  public static boolean goldMode = false;
  public static boolean isDebugMode = false;
  private static boolean isAligned = false;
  private static boolean isFlipped = false;
  private static boolean isReady = false;
  public static boolean finishedFlag = false;
  /**
   * Stored as strings rather than booleans. Each of the nine slots starts as "NO" and matches the
   * label at the same index in cheatLabels.
   */
  private static String[] cheatValues = new String[] { "NO", "NO", "NO", "NO", "NO", "NO", "NO", "NO", "NO" };
  private static boolean hasMusicChoice = false;
  private static int flashTimer = 0;
  private static boolean flashOn;
  private static int flashCount = 0;
  private static int pendingUpgrade = 0;
  private static int lastPointerX = 0;
  private static Animation ballSprite;
  private static Animation arrowSprite;
  private static Animation cursorSprite;
  private static int selectedLevel = 0;
  private static int scoreLine1 = 0;
  private static int scoreLine2 = 0;
  private static int scoreLine3 = 0;
  private static int comboTier = 0;
  private static int gradeTier = 0;
  private static int slideY = 100;
  public static int cameraX = 0;
  public static int cameraY = 0;
  public static int countC = 0;
  private static int[] menuPositions = { 355, 356, 357, 358, 359, 360, 365, 366, 367, 368, 369, 370, 375, 376, 373, 374, 442, 443 };
  private static boolean exitRequested = false;
  static int[] slotValues;
  private static String currentText3 = null;
  private static int[][] iconData = new int[2][4];
  private static int[][] iconRects;
  private static boolean comboTriggered = false;
  public static int[][] buttonRects;
  private static int cursorX = 0;
  private static int cursorY = 0;
  public static int facingDir = -1;
  private static int[] firstRegion = new int[4];
  private static int[] menuMapB = new int[4];
  private static int[][] mainMenuRects;
  private static int[][] itemRects;
  private static int[][] arrowRects;
  private static int[][] choiceRects;
  private static int[][] optionRects;
  private static int[][] confirmRects;
  private static int[][] pauseRects;
  /**
   * Eight labels, matching the eight long slots in holdTimes and maxTimeSpent, which start at
   * zero. One index selects a label and its two timing slots.
   */
  private static String[] profileLabels = new String[] { "U_DRAW: ", "P_ACTORS: ", "P_STATIC: ", "P_OTHER: ", "U_OTHER: ", "U_AI: ", "U_LIST: ", "U_SOUND: " };
  private static long[] holdTimes = new long[8];
  private static long[] maxTimeSpent = new long[8];
  private static long frameStartMillis;
  private static boolean isProfiling = false;
  private static boolean effectsPending;
  private static int frameCounter;
  private static int fps;
  private static long fpsWindowStart;
  private static int cutinTicks = 0;
  private static int bannerTicks = 0;
  private static int bannerIndex = 0;
  private static int bannerOffset = 0;
  private static boolean bannerFlip = false;
  private static int pixelCount = 0;
  private static boolean isInGame = false;
  private static boolean exitRequested2 = false;
  private static boolean retryFlag = false;
  private static boolean hintShown = false;
  private static boolean hasUnlocked = false;
  private static byte chapterStart = 0;
  private static boolean hudVisible = false;
  public static boolean debugMode;
  private static String timeLabel;
  public static int cameraX2;
  public static int cameraY2;
  public static int activeBattlezone = -1;
  public static int hitStun = 0;
  private static boolean sfxEnabled = true;
  private static boolean continueChosen = false;
  public static boolean cameraLocked2;
  private static boolean continueFlag;
  public static boolean camPanActive = false;
  public static boolean musicEnabled = false;
  public static int[] objectStates;
  private static int objectStateCount;
  public static int[] itemCounts;
  private static Image[] images;
  public static Sprite[] sprites;
  public static Sprite fontSprite;
  public static Sprite hudSprite;
  public static Sprite uiSprite;
  public static Sprite effectSprite;
  private static byte[] soundData = null;
  private static byte[] musicData = null;
  public static int[][] levelTables = new int[50][];
  public static int levelTableCount;
  public static int loadedTableCount = 0;
  public static Animation[] animations;
  public static int animationCount;
  public static int[][] layerData = new int[10][];
  public static int[] layerSizes;
  private static Animation hitEffect;
  private static Animation explosionEffect;
  private static Animation smokeEffect;
  public static boolean effectsLoaded = false;
  public static Animation heroAnimation;
  private static Animation shadowAnimation = null;
  public static Animation iconAnimation;
  public static Animation buttonAnimation;
  public static Animation numberAnimation;
  private static Animation titleAnimation;
  public static boolean showActorRects;
  public static boolean showFpsHeap;
  public static boolean showEnemyActions;
  public static boolean showPhysics;
  public static boolean unlimitedSuper;
  private static int shakeX;
  private static int shakeY;
  private static int shakeTime;
  private static int shakePower;
  public static int clipX;
  public static int clipY;
  public static int clipWidth;
  public static int clipHeight;
  private static Actor[] bulletActors;
  private static boolean bulletsReady;
  public static String statusText;
  public static int statusTimer;
  private static int dialogX;
  private static int dialogY;
  private static boolean dialogOpen;
  private static boolean dialogClosing;
  private static int dialogWidth;
  private static int dialogHeight;
  public static int scaleOffsetX = 0;
  public static int scaleX = 1;
  public static int scaleY = 1;
  public static int scaleOffsetY = 0;
  private static int scrollX = 0;
  private static int scrollY = 0;
  private static int scrollMinX;
  private static int scrollMinY;
  private static int scrollMaxX;
  private static int scrollMaxY;
  private static boolean scrollLocked;
  public static Actor leaderActor = null;
  public static Actor followerActor = null;
  private static boolean bossSpawned = false;
  private static boolean bossDefeated = false;
  /**
   * Eleven resource paths. levelProgress, levelSpriteIndex, spriteSlots, directionOrder and the
   * four lane arrays are all 11 long, so one index in the range 0 to 10 is valid across all of
   * them.
   */
  private static String[] levelFiles = new String[] { "/13", "/14", "/15", "/16", "/17", "/18", "/19", "/20", "/21", "/22", "/23" };
  /**
   * A 10-entry array parallel to extraFileIndex. Every null path pairs with -1 there, index 4
   * ("/25") pairs with 2, and index 5 ("/12") pairs with 3. Code that reads one slot should read
   * the same slot of the other.
   */
  private static String[] extraFiles = new String[] { null, null, null, null, "/25", "/12", null, null, null, null };
  private static int[] extraFileIndex = new int[] { -1, -1, -1, -1, 2, 3, -1, -1, -1, -1 };
  /**
   * One byte per entry of levelFiles, and all start at 0.
   */
  private static byte[] levelProgress = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
  /**
   * A permutation of 0 through 49, with each value appearing once. Walking it in order therefore
   * visits each of the first 50 soundSizes entries exactly once. For example, position 0 holds 19,
   * which selects the size 43717.
   */
  private static int[] soundOrder = new int[] { 19, 17, 18, 1, 0, 12, 13, 14, 15, 16, 7, 8, 9, 10, 11, 2, 3, 4, 5, 6, 20, 21, 22, 28, 39, 40, 49, 45, 32, 42, 25, 23, 38, 27, 26, 36, 34, 41, 43, 44, 46, 24, 48, 47, 37, 35, 33, 30, 31, 29 };
  public static final int[] levelSpriteIndex = new int[] { 0, 0, 1, 0, 5, 3, 0, 1, 3, 1, 1 };
  /**
   * All four lane arrays hold -1 in each of their 11 slots, instead of the zeros that a plain new
   * int[11] would give.
   */
  private static int[] lanePrev = new int[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
  private static int[] laneNext = new int[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
  private static int[] laneLast = new int[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
  private static int[] laneFirst = new int[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
  private static int[] spriteSlots = { 20, 24, 21, 25, 23, 26, 22, 27, 21, 27, 27 };
  private static int levelSpriteCount;
  public static int currentLevel;
  static int[][] triggerData;
  static short[][] pathPoints;
  static boolean triggersActive;
  static int triggerX;
  static int triggerY;
  private static boolean initialized = false;
  private static int loadStep;
  public static int loadProgress;
  public static int loadTotal;
  public static int loadStage;
  private static boolean loaded = false;
  public static boolean hudLower = false;
  private static boolean inMenu = false;
  private static boolean inOptions = false;
  public static int screenState = 0;
  public static Actor camera;
  public static Actor playerEntity;
  public static Actor bossEntity;
  public static int pendingCount;
  public static int killCount;
  private static byte[] saveData;
  private static boolean musicLoaded;
  private static boolean levelDone;
  private static int moveTicks;
  private static int spawnTicks;
  private static Animation overlayAnimA;
  public static int assistCount;
  public static int bounty;
  public static String currentText2 = null;
  private static short[] shortBuffer = new short[100];
  public static short[] spriteOffsets = (short[])null;
  public static int tier;
  private static int dialogStep;
  public static int slotCount;
  public static int slotUsed;
  private static Animation menuSprite;
  private static Animation dialogBox;
  public static Actor[] levelEntities;
  static int stepCount;
  static int score = -50000;
  static short lastStep;
  private static int stageFlag = -1;
  private static int wipeStep = 0;
  private static int wipeCount = 0;
  private static int wipeFrame = 0;
  private static int[] wipeTable;
  static int lives;
  static boolean hideHud = false;
  private static int dashDir;
  private static int dashFrames;
  private static int animFrameA = 0;
  private static int animFrameB = 0;
  private static int animFrameC = 0;
  public static Animation collisionLayer = null;
  public static int targetIndex;
  public static boolean actionReady;
  public static boolean actionTriggered;
  private static int dialogLines;
  private static int[] scrollTable = null;
  /**
   * Two rows of five. The first row rises from 10 to 50 in steps of 10, and the second falls from
   * 360 to 240 in steps of 30. One column index therefore reads one value from each row.
   */
  private static int[][] levelThresholds = { { 10, 20, 30, 40, 50 }, { 360, 330, 300, 270, 240 } };
  private static int thresholdIndex;
  private static int thresholdValue;
  private static int resultStars;
  private static int resultTime;
  static int resultScore;
  private static int rankX;
  private static int rankY;
  private static int rankFrame;
  static int rankIndex;
  private static int pulseTimer = 1;
  private static int pulseFrame;
  private static boolean hasCheat = false;
  private static boolean hasPause = false;
  public static int countdownMillis = 0;
  private static int effectIndex = 0;
  
  /**
   * Runs once, when the class is initialized. Because it sits after every static field, all the
   * initializers above have already run. Everything it builds is local to the block and disappears
   * when the block ends.
   */
  static
  {
    // tables built at class load but never read
    int[] levelPair = { 19, 20 };
    int[] soundPair = { 385, 386 };
    int[] framePair = { 6, 7 };
    int[] evenFrames = { 184, 186, 188, 190, 192, 194, 196, 198, 200, 202, 204, 206, 208, 210, 212, 214 };
    int[] oddFrames = { 185, 187, 189, 191, 193, 195, 197, 199, 201, 203, 205, 207, 209, 211, 213, 215 };
    int[] soundRange = { 387, 388, 389, 390, 391, 392, 393, 394, 395 };
    // Each nonzero entry divides fullWidth by 8, 4 or 3, with integer truncation, and then shifts
    // left by 8, which multiplies by 256. Unary minus binds before the shift, so -(w / 8) << 8
    // equals -(w / 8) * 256. For example, a fullWidth of 240 gives 240 / 8 = 30 and 30 << 8 =
    // 7680.
    int[] team1StartLeft = { 0, -(LayoutConstants.fullWidth / 8) << 8, LayoutConstants.fullWidth / 8 << 8, 0, -(LayoutConstants.fullWidth / 8) << 8, LayoutConstants.fullWidth / 8 << 8, -(LayoutConstants.fullWidth / 3) << 8, -(LayoutConstants.fullWidth / 4) << 8, -(LayoutConstants.fullWidth / 4) << 8, LayoutConstants.fullWidth / 3 << 8, LayoutConstants.fullWidth / 4 << 8, LayoutConstants.fullWidth / 4 << 8 };
    // Built the same way from fullHeight and also has twelve entries. Index i here together with
    // index i of team1StartLeft gives one horizontal and vertical pair in the same shifted units.
    int[] team1StartTop = { -(LayoutConstants.fullHeight / 3) << 8, -(LayoutConstants.fullHeight / 4) << 8, -(LayoutConstants.fullHeight / 4) << 8, LayoutConstants.fullHeight / 3 << 8, LayoutConstants.fullHeight / 4 << 8, LayoutConstants.fullHeight / 4 << 8, 0, -(LayoutConstants.fullHeight / 8) << 8, LayoutConstants.fullHeight / 8 << 8, 0, -(LayoutConstants.fullHeight / 8) << 8, LayoutConstants.fullHeight / 8 << 8 };
    int[] waveCounts = { 7, 8, 9, 8, 7 };
    int[] zeroSlots = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    int[] bitMasks = { 572662306, 1145324612, -2004318072, -1431655766 };
  }
  
  /**
   * Turns a code string into a regenRate level. Only a recognized number changes the field, and
   * every failure leaves regenRate at its previous value without telling the caller.
   */
  private static void applyCode(String code)
  {
    try
    {
      // substring(1) drops the first character whatever it is, so "x10" and "#10" both parse as
      // 10. A null code throws NullPointerException, an empty code throws
      // StringIndexOutOfBoundsException, and "x1a" throws NumberFormatException. The catch below
      // absorbs all three. A sign after the first character is accepted by parseInt, so "x-3"
      // yields -3, which falls to the default case.
      switch (Integer.parseInt(code.substring(1)))
      {
      // Codes 3, 5, 7, 8, 10 and 11 map in order to levels 0 through 5. Numbers in the gaps, such
      // as 4, 6 or 9, are not matched.
      case 3: 
        regenRate = 0;
        break;
      case 5: 
        regenRate = 1;
        break;
      case 7: 
        regenRate = 2;
        break;
      case 8: 
        regenRate = 3;
        break;
      case 10: 
        regenRate = 4;
        break;
      case 11: 
        regenRate = 5;
        break;
      // An unmatched number returns without touching regenRate, so a previously selected level
      // stays in force.
      default:
        return;
      }
      return;
    }
    catch (Exception e)
    {
      // The only reaction to a bad code is a printed stack trace. The method still returns
      // normally, and regenRate keeps whatever value it held before.
      e.printStackTrace();
    }
  }
  
  /**
   * Records an index for later use and marks it as locked. Both writes go to static fields, so the
   * most recent call from any caller replaces the previous index.
   */
  public static void setPendingIndex(int index)
  {
    // The value is stored unchecked, so a negative or out-of-range index lands in moveX as given.
    moveX = index;
    // Raised on every call, even when the index equals the value already in moveX.
    isLocked = true;
  }
}
