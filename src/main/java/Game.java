/*
 * Holds the game's shared state as static fields on a MIDP Canvas, and provides the hooks that run
 * before and after a suspension. startGame records the current time in pauseStartMillis, queues
 * currentSound as resumeSound when isChannelPlaying(0) holds and the index is below 8, calls
 * Behavior.suspend and raises isPaused. The next tick uses that state in order. It applies any
 * pending sound through startSound, and if isPaused is set it resets the frame timestamps,
 * re-enters full screen, forces a redraw and clears input. It then adds the whole seconds since
 * pauseStartMillis to pausedSeconds. setCommand records a command code and raises stateChangePending, and drawText
 * draws one string in style 0 on screenGraphics.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Nearly every field is static, so all Game instances read and write the same state. Only
 * frameTime2, fontPalettes, creditsPage and lastFrame belong to an instance.
 */
public final class Game extends Canvas implements Actor, Runnable {
    // Fields that only the other class reads or writes.
    public static boolean transformed;
    public static boolean textDirty;
    public static boolean idleFlag;
    public static boolean checkpointPending;
    public static boolean levelEnding;
    public static boolean gameLocked;
    public static boolean playerHurt;
    public static boolean groundLocked;
    public static boolean comboActive;
    public static boolean bonusActive;
    public static boolean entranceDone;
    public static boolean zoneCleared;
    public static boolean battlezoneCleared;
    public static int versionCode;
    public static int scrollSpeed;
    public static int activeGroup;
    public static int cooldown;
    public static int checkpointX;
    public static int textColor;
    public static int shakeTimer;
    public static int shakeAmount;
    public static int budget;
    public static int pendingCount;
    public static int screenFlags;
    public static int lockCounter;
    public static int lastBattleZone;
    public static int comboScore;
    public static int bonusScore;
    public static int deathCount;
    public static int lastZoneId;
    public static int bonusCounter;
    public static int[] bonusTable;
    public static String versionRef;

    /**
     * Zone removed by command 120, which also resets activeZoneId and Actor2.battleZoneTimer to
     * their idle values.
     */
    public static Actor2 activeZone;
    /**
     * handleState reads this value but never assigns it. Gameplay entry keeps the level clock
     * running when it is 10, the pause menu stops sound only when it is not 12, and credits choose
     * their exit screen by whether it is 4.
     */
   /**
    * Receives the previous currentState when paint applies a queued state change.
    */
    static int mode;
    /**
     * This is the screen selector that handleState switches on. A value with no case falls to the
     * default branch, which changes no state.
     */
    /**
     * renderScene calls drawHud only while this is 14, the value nextState gets whenever a level
     * is started.
     */
   /**
    * State number passed to handleState; the constructor starts it at 1.
    */
    public static int currentState;
   /**
    * State that becomes currentState when paint applies a pending change; -1 once that change is
    * applied.
    */
    private static int queuedState;
   /**
    * When true, paint ends the frame by leaving currentState and switching to queuedState, unless
    * the two-second hold postpones it.
    */
    private static boolean stateChangePending;
   /**
    * When true, the next processed frame runs step 0 of the current state and resets the frame
    * counters; it starts true and is set again after every state change.
    */
    private static boolean stateEntryPending;
    /**
     * The continue entry uses this value as the random seed when it starts a level.
     */
   /**
    * Frames and milliseconds since the current state was entered; both are reset on entry, and
    * frameTime grows by the fixed 80 ms step.
    */
    private static int frameCount;
    private static int frameTime;
   /**
    * Time of the last state change out of states 1 or 2, used to hold those states for at least
    * two seconds.
    */
    private long frameTime2;
    /**
     * A value of 1 makes the loading screen act like loadingMode 1: it waits for a confirm key,
     * shows the level title card and unloads data set 7 when the load finishes.
     */
    /**
     * The current load phase: runLoadStep branches on 0, 1, 2 or 3, and 5, and
     * phase 3 rewrites it to 1 partway through.
     */
    private static int loadPhase;
    /**
     * These counters drive the loading percentage, 100 * progressDone / progressTotal.
     * progressTotal must be nonzero whenever the bar or the plain percentage text is painted.
     */
    /**
     * Index of the next step runLoadStep will perform in the current phase; setState resets it to
     * 0.
     */
    private static int progressDone;
    /**
     * Number of steps in the current phase, set by setState; the phase ends once progressDone
     * reaches it.
     */
    private static int progressTotal;
    /**
     * Selects how the loading state behaves. Mode 1 shows the level title card and waits for
     * confirm, and mode 3 hides the progress bar. The loading state's leave phase resets it to 4,
     * and gameplay entry sets 4 as well.
     */
    public static int loadingMode;
    /**
     * Names the screen to move to after a load or menu transition. Menus set it together with
     * dialogState and an animator play instead of calling setState directly.
     */
    /**
     * Issued by flushPendingAction or by dialog state 4, and set to -1 after the flush. In phases
     * 2 and 3 the values 6 and 15 also make unloading reload the menu sound, the font and the
     * splash.
     */
    public static int nextState;
    /**
     * Set by setState and cleared by flushPendingAction, so the pending command is issued at most
     * once per setState.
     */
    private static boolean hasSaved;
    /**
     * Raised when the current phase has run all its steps; while it is set, runLoadStep no longer
     * advances progressDone.
     */
    private static boolean effectsOn;
    private static boolean loadingVisible;
    private static boolean clearLoadingScreen;
    private static String levelName;
    static int[][] gridTable;
    private static Level activeSprite;
    private static Level cursorSprite;
   /**
    * String index drawn bottom-right after the normal draw step; -1 draws nothing, -2 draws a
    * sprite frame instead.
    */
    private static int rightSoftLabel;
   /**
    * String index drawn bottom-left, with the same -1 and -2 meanings as rightSoftLabel.
    */
    private static int leftSoftLabel;
    /**
     * Holds the remembered cursor slot for each menu: 0 is the main menu, 2 the extras menu, 3 the
     * options pages and 4 the pause menu, and 11 is cleared before state 29. Screens store
     * selectedSlot here on leave and restore it on enter.
     */
    /**
     * Index 6 keeps the slot restored as selectedSlot when the select menu opens, and index 11
     * receives the slot chosen there.
     */
    private static int[] menuPositions;
    /**
     * Holds the entries of the menu on screen. Every selection test masks with 0xfffffff, so only
     * the low 28 bits count as the entry id and any higher bits are ignored.
     */
    /**
     * Menu entry ids in display order; an entry with the high bit set is disabled and skipped by
     * updateCursor. It must hold at least as many slots as any array given to setMenuEntries.
     */
    /**
     * Each menu entry packs a string id in its low 28 bits and uses the top bit as a marker that
     * switches the entry to palette 1 in drawMenuItems.
     */
    /**
     * Masking with 0x0FFFFFFF drops the top four bits, and the rest is used as a string index for
     * getStringAt and compared against 33 and 45 in handleState2.
     */
    private static int[] menuItems;
    /**
     * Menu index set by setMenuEntries; updateCursor uses it to pick one of seven animation
     * groups, 0 to 6.
     */
    private static int menuId;
    /**
     * Indexes menuItems for the highlighted entry. Gameplay sets it to 9999 when forceRedraw
     * triggers a pause, and the pause menu's enter phase reads that marker to choose its starting
     * slot.
     */
    /**
     * Index into menuItems of the selected entry.
     */
    private static int selectedSlot;
    /**
     * Index of the first visible entry in the menu window.
     */
    private static int scrollOffset2;
    /**
     * Number of live entries in menuItems.
     */
    /**
     * Number of menu entries; drawMenuItems wraps row indexes modulo this value.
     */
    private static int slotCount;
    /**
     * Number of visible rows; scrolling keeps selectedSlot between scrollOffset2 and scrollOffset2
     * + cameraY - 1.
     */
    private static int visibleRows;
    /**
     * Records the kind of transition that goes with nextState or a dialog. 4 goes with
     * menu-to-menu moves, 5 with dialogs and level starts, and 2 with cheat messages.
     */
    /**
     * Request consumed by handleMenuAction: 1 issues command 4, 2 starts the menu animation, 3
     * ends loading, and 4 issues nextState.
     */
    private static int dialogState;
    /**
     * Page 1 is the options list. Pages 2 and 3 are the two-entry lists (entries 19 and 20) that
     * set or clear bit 0 and bit 1 of saveData[1].
     */
    private static int optionsPage;
    private static int bonusCount;
    /**
     * Moves by 2 on each updateCursor call between 0 and just above bonusCount; firstRun gives the
     * direction of travel.
     */
    private static int bubbleWidth2;
    private static boolean firstRun;
    static int difficulty;
    /**
     * Counts confirm releases during speech-bubble dialog, one page each. The dialog ends once
     * dialogPage reaches dialogPageCount, so a count of 0 ends it on the first release.
     */
    private static int dialogPageCount;
    private static int dialogPage;
    private static int[] mainMenuItems;
    private static int[] extraFrames;
    /**
     * Being final fixes only the array reference, so its six elements can still be reassigned by
     * any class, since the field is public.
     */
    /**
     * Maps an index to a level number. It is read at saveData[9] for the continue entry and at
     * levelIndex(currentLevel) + 1 for the level-skip cheat.
     */
    /**
     * Indexed by selectedSlot to pick the level number stored in currentLevel.
     */
    public static final int[] levelIds;
    /**
     * Indexed by levelIndex(currentLevel), it gives the text id that the loading title card draws
     * for the level.
     */
   /**
    * Indexed by currentLevel - 1 to get the string shown as the level name; an entry of 92 makes
    * the results screen draw a sprite instead of the menu and ignore key 19.
    */
    private static int[] levelOffsets;
    private static int[] hiddenItems;
    private static int[] animIds;
    private static int[] pauseMenuItems;
    private static int[] optionsMenuItems;
    private static int[] toggleMenuItems;
    private static int[] extrasMenuItems;
    private static int[] coinIds;
   /**
    * While true, paint runs the dialog overlay in place of the state's normal update and draw
    * steps.
    */
    private static boolean isLoading;
    private static boolean dialogAnswered;
   /**
    * Chooses between the two overlay styles, 0 or 1, each with its own closing animation and text
    * layout.
    */
    private static int bubbleMode;
    /**
     * These hold the id and answer of the last dialog. Screens act only while dialogAnswered is
     * set, and choice 1 carries out the action tied to ids 25, 68, 78 and 79.
     */
    private static int bubbleIndex;
    private static String currentText;
    private static int dialogChoice;
   /**
    * With bubbleMode 1, lets key 19 close the overlay with choice 2.
    */
    private static boolean bossAlive;
    private static int scrollOffset;
    private static int savedAnimState;
    private static int currentSound;
    private static int resumeSound;
    private static int[] soundPriorities;
    private static int cinematicCount;
    private static short[] cinematicIds;
    /**
     * Track count of each cinematic, parallel to cinematicIds; summing the earlier counts gives a
     * cinematic's first track index.
     */
    private static byte[] iCineTrackCount;
    /**
     * Total track count across all cinematics, set by loadCinematics and used to size every
     * per-track array.
     */
   /**
    * Used below as the number of tracks that stopIdleTracks scans.
    */
    private static int totalTrackCount;
    /**
     * Byte offset of each track's header in byteBuffer, plus one extra entry for the end of the
     * last track, so entry t + 1 always ends track t.
     */
    private static short[] trackOffsets;
   /**
    * Cinematic script bytes shared by all tracks; each track addresses it through offsets held in
    * trackNextKeyframe, trackLastKeyframe and trackEnd.
    */
    private static byte[] byteBuffer;
   /**
    * Per-track active mark; stopIdleTracks skips any track not set here.
    */
    private static boolean[] trackActive;
   /**
    * Per-track frame counter, compared against each keyframe's frame number.
    */
    private static int[] trackFrame;
   /**
    * Per-track kind: 1 moves the camera, 2 the track's actors entry, 3 its actorsB entry.
    */
    private static byte[] trackKind;
   /**
    * Per-track bits: bit 0 turns on interpolation between keyframes, bit 1 makes a background
    * track loop.
    */
    private static byte[] trackFlags;
   /**
    * Offset of the keyframe a track executed most recently.
    */
    private static int[] trackLastKeyframe;
   /**
    * Offset of each track's next keyframe in byteBuffer, or -1 once the track has finished.
    */
    private static int[] trackNextKeyframe;
   /**
    * Offset in byteBuffer where each track's data ends.
    */
    private static int[] trackEnd;
   /**
    * Per-frame x step, in 1/256-pixel units, added between keyframes.
    */
    private static int[] trackStepX;
   /**
    * Per-frame y step, in the same units as trackStepX.
    */
    private static int[] trackStepY;
   /**
    * Actor moved by a type 2 track, indexed by track number.
    */
    private static Actor2[] actors;
   /**
    * Actor moved by a type 3 track, indexed by track number.
    */
    private static Actor2[] actorsB;
   /**
    * Foreground tracks form the contiguous range that starts at activeTrackStart and has
    * activeTrackCount entries.
    */
    private static int activeTrackCount;
    private static int activeTrackStart;
    /**
     * When set, key 18 skips a cinematic, or a speech dialog that leads into one, and gameplay
     * entry shows the extra soft key.
     */
    private static boolean cinematicSkippable;
    /**
     * Holds the remainder after dividing a skippable cinematic's form code by 1000, e.g. 1059
     * gives 59.
     */
    static int cinematicId;
    static Actor2 activeSheet;
    static Actor2 bossActor;
    /**
     * Set to 1500 each time command 128 finishes a dialog.
     */
    static int delayTimer;
    static final int[] colorTable;
    static int cutsceneTimer;
    /**
     * Set whenever lives change, forceRedraw is on, letterboxStep is non-zero or the letterbox is
     * drawn. It gates the level icon and player health bar in drawHud, which clears it about every
     * twelfth call.
     */
    static boolean hudDirty;
    /**
     * Last value of Actor2.lives seen by drawHud, so a change in lives can be detected.
     */
    private static int shownLives;
    /**
     * Frame counter in drawHud that runs 0..11 and clears hudDirty when it wraps.
     */
    private static int hudDirtyTicks;
   /**
    * One-shot flag consumed by op 60.
    */
    private static boolean canContinue;
    private static int goldCount;
    /**
     * Facing the camera currently leads toward. It follows player.facing only after facingTimer
     * runs out.
     */
    private static int lastFacing;
    /**
     * Last camera x chosen while the facing was not locked. It is reused unchanged during a facing
     * delay, so the camera does not swing at once.
     */
    private static int cameraTargetX;
    static int facingTimer;
    private static boolean facingLocked;
    static boolean cameraEnabled;
    private static int repairCount;
    public static int overlayType;
    public static int overlayParam;
    private static boolean initialized;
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
    private static long elapsedTime;
    private static long pauseStartMillis;
    /**
     * Counts the whole seconds spent paused during the current level. After each addition
     * pauseStartMillis is reset to 0, so each pause interval is counted only once.
     */
    private static int pausedSeconds;
    public static long levelScore;
    private static int retryCount;
    public static int bonus;
    private static int pendingMessages;
    private static int ammoCount;
    private static boolean pauseRequested;
    private static boolean fromMainMenu;
    private static boolean keyLocked;
    public static boolean pauseMenuOpen;
    private static boolean gameplayStarted;
    public static boolean inGame;
    /**
     * Screen centre in 8-bit fixed point, set during level load: 120 << 8 = 30720 and 160 << 8 =
     * 40960.
     */
    /**
     * Subtracted from the followed actor's position to get the camera's top-left corner.
     */
    private static int cameraStartX;
    private static int cameraStartY;
    public static int activeZoneId;
    /**
     * Key 17 cycles this value through 0 to 3 during gameplay. Only value 3 enables showDebugInfo.
     */
    public static int displayMode;
    private static boolean keyReady;
    public static int stateTimer;
    static boolean bossMode;
    public static boolean facingRight;
    private static boolean blinkOn;
    private static boolean blinkRedraw;
    private static boolean holdKey;
    private static int blinkTimer;
    private static boolean checkpointActive;
    public static boolean vibrating;
    private static int cinematicEndTimer;
    /**
     * Allocated at phase 0 step 0 and filled at phase 1 step 2 as x, y, width, height.
     */
    private static int[] viewport;
    private static Image[] logoImages;
    private static Level titleSprite;
    public static Level[] sprites;
    private static Level tilesetSprite;
    /**
     * One value from 0 to 15 per nibble of level data, filled by expandNibbles.
     */
    /**
     * Per-tile flag bits, indexed by a tile id read from layer 1 and tested by hasTileFlag.
     */
    private static byte[] decodedNibbles;
    private static Behavior animator;
    public static Behavior animation;
    public static boolean abilityUnlocked;
    public static boolean frozen;
    public static boolean hidden;
    public static boolean darkened;
    public static boolean speedFlag;
    public static int killCount;
    private static int hitCount;
    private static int missCount;
    public static int cheatMultiplier;
    private static Actor2[] entities;
    public static String appName;
    public static int messageTimer;
    private static int menuState;
    /**
     * Holds the id of the actor that command 111 attached a message to, or 0 when the message went
     * to the title instead.
     */
    private static int speakerId;
    /**
     * Letterbox phase used by drawHud: 0 is none, 1 is closing (offset rises to 5), 2 is opening
     * (offset falls to 0, then back to 0).
     */
    private static int letterboxPhase;
    /**
     * Step from 0 to 5 that sizes the letterbox bars. The animState 0 transition also advances it.
     */
    private static int letterboxStep;
    /**
     * Command 134 clamps this to at most 255; lower values, negatives included, are stored
     * unchanged.
     */
    public static int alpha;
    static int coins;
    private static int energy;
    private static int ammo;
    private static int keys;
    private static boolean fading;
    public static Actor2 selectedActor;
    private static boolean waitKeyRelease;
    private static boolean mapDirty;
    private static String[] helpLabels;
    private static String[] helpLabels3;
    private static int[] mmapCounts;
    private static int[] labelIds;
    private static int[] labelOffsets;
    private static int[] levelTracks;
    public static int cameraOffset;
    /**
     * 31 rows of 11 values, allocated on the first type 17 record in loadEmitterData; word 6 of
     * that record chooses the row.
     */
    static short[][] particleParams;
    /**
     * Cleared whenever command 100 runs, before its form is checked.
     */
    static boolean autoSave;
    static int scriptPos;
    static int scriptEnd;
    private static boolean bossActive;
    private static boolean menuDirty;
    /**
     * Collects frame time until it covers a 66-unit logic tick. The remainder carries into the
     * next frame.
     */
    private static int tickAccumulator;
    public static int gameplayMode;
    public static int returnGameplayMode;
    private static boolean showHud;
    public static boolean netReady;
    private static boolean playMenuMusic;
   /**
    * Set when a camera update has already called updateNearActors during the current runAllTracks pass.
    */
    private static boolean fadeOut;
    public static int currentLevel;
   /**
    * Camera whose position, in 1/256-pixel units, is kept in step with Behavior target slot 1.
    */
    public static Actor2 cameraEntity;
    public static Actor2 player;
    public static Actor2 effectEntity;
   /**
    * Op 12 subtracts half of each screen dimension to centre on a point.
    */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Save bytes. Bits 0 and 1 of byte 1 are the two settings edited on options pages 2 and 3.
     * Byte 9 chooses between main-menu entries 76 and 128 and indexes levelIds for entry 76. Byte
     * 36 is set to 3 when the game-over screen is left.
     */
    /**
     * Persistent 50-byte record: byte 0 is an id checked against coinIds, byte 1 holds sound bits,
     * bytes 20 to 35 hold four big-endian counters, byte 36 holds lives and byte 49 the mute flag.
     */
    /**
     * Persistent bytes written by commands 112 and 114 and flushed through writeSave; every value
     * stored here is narrowed to a byte, so 200 becomes -56.
     */
    /**
     * Byte layout as used here: [0] selects the language resource, [9] is the progress count,
     * [20..35] hold four big-endian ints, and [36] holds lives.
     */
    private static byte[] saveData;
   /**
    * Chooses which of ops 57 and 59 takes effect.
    */
    /**
     * The running condition result: command 103 seeds it, 106 updates it, and commands
     * 107 to 110 and value source 3 read it.
     */
    private static boolean conditionResult;
    /**
     * When true, comparisons in command 106 OR into the result; when false they AND into it.
     */
    private static boolean conditionOr;
    /**
     * Left and right operands of the next comparison made by command 106.
     */
    private static int conditionValue1;
    private static int conditionValue2;
    /**
     * Values kept only while the game runs: command 119 writes them, and value source 5 of
     * commands 104, 105, 112 and 119 reads them. The same offsets as saveData address them.
     */
    private static int[] tempValues = new int[50];
    private static Behavior dialogAnimator;
    private static int dialogScroll;
    /**
     * Used as the credits page count, and by text-box dialog as the scroll position at which the
     * text stops advancing.
     */
    private static int scrollLimit;
    public static String currentTitle;
    /**
     * Line data returned by wrapText for currentTitle. Element 0 is copied into scrollLimit by
     * setMessage.
     */
    static short[] scriptShorts;
    public static short[] creditsLayout;
    public static int lineHeight;
    private static int dialogPhase;
    static int worldLeft;
    static int worldTop;
    static short storedProgress;
    private static int animState;
    static int entityCount;
    private static Behavior dialogScene;
    public static int qteKey;
    public static boolean abortFlag;
    public static boolean pendingLoad;
    private static Behavior buttonPanel;
    /**
     * A positive value means the current quick-time key must be held down. It is reset to 250 on
     * any frame the key is not down.
     */
    /**
     * Set by command 127 to 250 or 0, depending on whether the alternate dialog set was chosen.
     */
    private static int qteHoldTime;
    /**
     * Starts null and is the target that drawText draws on, so it must be assigned before any text
     * is drawn.
     */
   /**
    * Graphics of the paint call in progress; the static drawing helpers draw through it, so they
    * only work during paint.
    */
	/**
	 * Target of setColor, setClipArea and fillScreenRect, so it must be assigned before any of
	 * them is called.
	 */
    public static Graphics screenGraphics = null;
    private static Graphics clipGraphics = null;
    private static Graphics maskGraphics = null;
   /**
    * When true, run skips repainting and paint processes no frame.
    */
    static boolean isPaused;
   /**
    * Negative when the loop is stopped or has not started; run keeps rescheduling itself only
    * while it is zero or more, and any exception inside a frame sets it back to -1.
    */
    private static int loopState;
    private static long frameStartTime;
   /**
    * Forces the draw step even when nothing marked the screen as changed; run clears it after each
    * repaint.
    */
    private static boolean forceRedraw;
    /**
     * Width and height start at 240 by 320 before anything else assigns them.
     */
    private static int screenWidth2 = 240;
    private static int screenHeight2 = 320;
    private static Display display;
   /**
    * Guards frame processing: run clears it before each repaint, paint handles a frame only while
    * it is false and holds it true until the frame ends, so an extra paint in the same cycle does
    * nothing. The constructor sets it true so no frame runs before the loop starts.
    */
    private static boolean inFocus;
    static MIDlet midlet;
   /**
    * Used by run as the frame period in milliseconds.
    */
    private static int framePeriod = 66;
    private long lastFrame;
    /**
     * -1 marks that nothing has been selected yet.
     */
    private static int lastSelected = -1;
    private static Image backImage = null;
    private static Graphics backGraphics = null;
    private static boolean musicEnabled = true;
    /**
     * Holds the time since the previous frame. It is added to tickAccumulator, subtracted from
     * qteHoldTime and blinkTimer, and passed to the animators.
     */
    /**
     * Divisor for command 153 and the source of Actor2.frameTime in command 149; a zero value
     * makes command 153 throw ArithmeticException from the integer division.
     */
    /**
     * Elapsed time of the current frame, subtracted from delayTimer, facingTimer and the bubble
     * delays.
     */
   /**
    * Milliseconds since the last frame, clamped to 0..1000 and then replaced by a fixed 80 before
    * the state handlers run.
    */
    static int frameDelta;
    private static long lastPaintTime;
    private static int accumulatedMs;
    private static int pageCount;
    static Game instance;
   /**
    * Per-frame snapshots taken by paint: new presses, releases and keys still down, each as one
    * bit per action.
    */
    private static int pressedKeys;
    private static int releasedKeys;
    private static int heldKeys;
   /**
    * Bits of keys currently down, kept between frames.
    */
    private static int keysDown;
   /**
    * Press bits collected since the last frame.
    */
    private static int pendingPresses;
   /**
    * Release bits collected since the last frame.
    */
    private static int pendingReleases;
    /**
     * Holds -9999, a marker well apart from the -1 used by several other fields.
     */
    private static int noneValue = -9999;
   /**
    * While positive, input is thrown away every frame; the value Integer.MAX_VALUE never counts
    * down.
    */
    private static int timeoutMs;
   /**
    * Maps a key code to an action bit number; looked up first.
    */
    private static Hashtable cacheMap;
   /**
    * Consulted only when cacheMap has no entry for a key code.
    */
    private static Hashtable fallbackKeyMap;
   /**
    * Bit scans start below this value, so actions use bits 0 to 24.
    */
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
    private static int[] levelData;
   /**
    * Units per full circle for degreesToScale.
    */
    private static int angleScale = 256;
    /**
     * Static field initializers run in declaration order, so degreesToScale is called here during class
     * initialization, before the static block below runs. angle90 through angle360 then keep these
     * values.
     */
    private static int angle90 = degreesToScale(90);
    private static int angle180 = degreesToScale(180);
    private static int angle270 = degreesToScale(270);
    private static int angle360 = degreesToScale(360);
    private static int piFixed = 804;
    /**
     * Final, so it is computed once at class load by fixedDivide with 256 and 360 as arguments and
     * never changes.
     */
    private static final int unitsPerDegree = fixedDivide(256, 360);
    private static String currentFile;
	/**
	 * Every reader that takes no stream argument reads from here; loadStringTable swaps it out
	 * briefly and puts it back.
	 */
    private static InputStream currentStream;
   /**
    * Source kind for openResource: 1 reads a class resource, 3 wraps readBuffer starting at
    * resourceOffset, and 2 yields no stream.
    */
	/**
	 * When this equals 3, skipBytes uses InputStream.skip; any other value makes it read and
	 * discard through skipBuffer.
	 */
    private static int readCount;
    private static byte[] readBuffer;
    private static int resourceOffset;
   /**
    * Stream position that seekTo compares with entry offsets; closeStream resets it to 0.
    */
	/**
	 * Running count of bytes taken through the currentStream helpers. It grows by the requested
	 * amount even when a read fails.
	 */
    private static int bytesRead;
   /**
    * First value of a resource header; serves as the end bound of the last segment's entries.
    */
    private static short dataStart;
   /**
    * Byte offsets of the current segment's entries, holding one more value than the entry count so
    * every entry's length is the next offset minus its own.
    */
    private static int[] intTable;
    private static short segmentCount;
   /**
    * Id of the first entry in each segment, in ascending order.
    */
    private static short[] segmentStarts;
    private static int segmentIndex;
   /**
    * First byte of the entry that seekTo last reached.
    */
    static int lastByte;
    private static boolean needsSeek;
    private static byte[] skipBuffer;
    private static byte[][] byteRows;
	/**
	 * Counts the bytes taken by the readers that receive an explicit stream; readObject resets it
	 * and folds it into bytesRead.
	 */
    private static int bytesCounted = 0;
	/**
	 * Number of strings in the loaded table; intBuffer then holds stepCount + 1 offsets, with
	 * string i spanning intBuffer[i] to intBuffer[i + 1] in imageBytes.
	 */
    private static int stepCount;
    private static String encoding = "UTF-8";
    private static byte[] imageBytes;
    private static int[] intBuffer;
    private static String[] stringCache;
	/**
	 * Open only during readRecord or writeRecord; closeRecordStore sets it back to null.
	 */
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
        // final fields debugBuild, levelIds and colorTable get their only values here.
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
        rightSoftLabel = -1;
        leftSoftLabel = -1;
        // Both arrays start zero-filled: twelve save slots and thirty cinematic offsets.
        menuPositions = new int[12];
        menuItems = new int[30];
        bonusCount = 0;
        bubbleWidth2 = 0;
        firstRun = true;
        difficulty = 3;
        dialogPageCount = 0;
        dialogPage = 0;
        mainMenuItems = new int[]{128, 76, 134, 38, 49, 130};
        extraFrames = new int[]{33, 45};
        levelIds = new int[]{0, 1, 2, 3, 4, 5};
        levelOffsets = new int[]{88, 89, 90, 91, 92, 92};
        hiddenItems = new int[]{2, 3, 4, 5, 6, 8};
        animIds = new int[]{0, 1, 2, 3, 4, 5};
        pauseMenuItems = new int[]{132, 77, 131, 14, 39, 31, 43};
        int[] spareIds = {19, 20};
        int[] spareFrames = {6, 7};
        optionsMenuItems = new int[]{15, 129};
        toggleMenuItems = new int[]{19, 20};
        extrasMenuItems = new int[]{14, 39, 41, 65};
        coinIds = new int[]{0};
        isLoading = false;
        dialogAnswered = false;
        // -1 means no level is queued. tick acts only when this is 0 or more, and startGame is the
        // code here that sets it.
        resumeSound = -1;
        // Twenty-six entries, one for each index 0 to 25, the same count as labelIds below.
        soundPriorities = new int[]{1, 1, 1, 1, 1, 1, 1, 1, 3, 3, 3, 2, 4, 2, 2, 2, 5, 3, 2, 2, 4, 2, 2, 2, 4, 2};
        cinematicSkippable = false;
        colorTable = new int[]{90, 84, 85, 86, 87, 88, 89};
        cutsceneTimer = 0;
        isDirty = true;
        hudDirty = false;
        shownLives = 0;
        hudDirtyTicks = 0;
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
        levelSkipStep = 0;
        levelSkipSeq = new int[]{8, 9, 8, 14, 10, 14};
        scoreCheatStep = 0;
        scoreCheatSeq = new int[]{13, 12, 15, 9, 13};
        godModeStep = 0;
        godModeSeq = new int[]{12, 12, 9, 10, 10, 14};
        cheatStep3 = 0;
        cheatSeq3 = new int[]{8, 12, 12, 10, 8, 13};
        introTicks = 0;
        levelTitleDrawn = false;
        pressKeyPromptVisible = false;
        ammoCount = 0;
        gameplayStarted = false;
        activeZoneId = -1;
        displayMode = 0;
        keyReady = true;
        bossMode = false;
        vibrating = false;
        decodedNibbles = null;
        alpha = 0;
        selectedActor = null;
        waitKeyRelease = false;
        mapDirty = false;
        // Path-like strings. helpLabels has six entries and helpLabels3 four, the same count as
        // mmapCounts.
        helpLabels = new String[]{"/18", "/19", "/20", "/21", "/22", "/24"};
        helpLabels3 = new String[]{"/14", "/15", "/16", "/17"};
        mmapCounts = new int[]{2, 2, 1, 1};
        labelIds = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25};
        labelOffsets = new int[]{0, 0, 0, 0, 0, 0, 0};
        levelTracks = new int[]{3, 4, 5, 6, 7, 7, 7};
        bossActive = false;
        menuDirty = false;
        showHud = false;
        netReady = false;
        playMenuMusic = false;
        fadeOut = false;
        currentLevel = 0;
        currentTitle = null;
        // A fixed buffer of 100 shorts, while scriptTable is left null here.
        scriptShorts = new short[100];
        creditsLayout = null;
        // Starts far negative at -50000, while worldLeft keeps its default of 0.
        worldTop = -50000;
        animState = -1;
        dialogScene = null;
        buttonPanel = null;
    }

    /**
     * Must run before tick for the resume work to happen, since it leaves pauseStartMillis and isPaused
     * set for tick to use.
     */
    protected static void startGame()
    {
        try
        {
            // Taken first, so the suspension is timed from the start of this call.
            pauseStartMillis = System.currentTimeMillis();
            // A sound is queued only when isChannelPlaying(0) holds and currentSound is below 8. For
            // example, currentSound 5 becomes resumeSound 5, while 8 or more leaves resumeSound
            // as it was. A negative index would be stored, but tick ignores it.
            if (isChannelPlaying(0) && currentSound < 8)
            {
                resumeSound = currentSound;
            }
            Behavior.suspend();
        } catch (Exception e)
        {
        }

        // Outside the try, so isPaused is raised even if isChannelPlaying or Behavior.suspend throws.
        isPaused = true;
    }

    /**
     * Uses what startGame left, in a fixed order: the pending sound, then the resume steps, then
     * the elapsed-time update. Each step clears its own marker, so it runs once per suspension.
     */
    protected final void tick()
    {
        try
        {
            // Resetting to -1 right after startSound makes the selection happen once. If
            // startSound throws, the reset is skipped and the sound is tried again on the next
            // tick.
            if (resumeSound >= 0)
            {
                startSound(0, resumeSound, false);
                resumeSound = -1;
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

        // add the whole seconds passed since pauseStartMillis was set
        if(pauseStartMillis > 0)
        {
            // The division truncates and pauseStartMillis is then zeroed, so the sub-second remainder
            // is not carried forward. Resuming 2,700 ms after pauseStartMillis adds 2, and the 700 ms
            // are dropped. This sits outside the try, so it runs even when the block above threw.
            pausedSeconds = (int)(pausedSeconds + (System.currentTimeMillis() - pauseStartMillis) / 1000);
            pauseStartMillis = 0;
        }
    }

    /**
     * Only stores the code and raises stateChangePending. A second call before they are read replaces the
     * first code.
     */
    public static void setCommand(int code)
    {
        queuedState = code;
        stateChangePending = true;
    }

    /**
     * Forces style 0 on the given Level for one string, then restores the style it had before, so
     * the caller's style is left as it was. screenGraphics must already be non-null.
     */
    private static void drawText(Level level, String text, int unused, int x, int y, int anchor)
    {
        int savedState = level.getStyle();
        level.setPalette(0);
        level.drawString(screenGraphics, text, x, y, anchor);
        level.setPalette(savedState);
    }

    // ---- members from piece Game.2 ----
/*
 * Runs the game's screen flow as a state machine. handleState takes a phase code (enter, update,
 * paint, leave) and switches on currentState to run the logo, title, splash, loading, menu,
 * options, gameplay, credits, game-over and DeviceInfo screens. All screens share static fields
 * such as the menu entries, the selected slot, the save bytes, the animators and the timers. One
 * screen fills in nextState, loadingMode or optionsPage, and the next screen reads them when it is
 * entered. Menu screens follow one pattern: enter builds the entries, update reads keys and calls
 * updateCursor, and paint redraws only when menuDirty or forceRedraw is set.
 */

/*
 * Nearly all state is held in static fields, so every instance shares it. Only lastFrame,
 * fontPalettes and creditsPage belong to the instance.
 */

    private static int currentTrack;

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
                        setCommand(2);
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
                        loadResources();
                        menuDirty = true;
                        if (titleSprite == null) {
                            try {
                                // The steps run in the order load, create, free: createSprite is
                                // called while the resource loaded here is open, and
                                // freeResourceData releases it right after.
                                loadResource("/4");
                                titleSprite = createSprite(1, 1, true, true);
                                releaseResource();
                            } catch (Exception ignored) {}
                        }
                    }
                    if (phase == 1) {
                        // The && short-circuits, so flushPendingAction is called only once
                        // introTicks passes 30, and then once per update. The first false result
                        // goes to the loading state with nextState 3 and loadingMode 0.
                        if (++introTicks > 30 && !flushPendingAction()) {
                            nextState = 3;
                            loadingMode = 0;
                            setCommand(4);
                        }
                        // The first update loads sounds, texts and both font palettes, then builds
                        // sprites[3] with palette 1, anchor 0, line spacing 4 and character
                        // spacing 2. Most later screens draw their text through this sprite.
                        if (introTicks == 1) {
                            this.loadSaveFile();
                            initAssets();
                            this.fontPalettes[0] = (short[]) readObject(0);
                            this.fontPalettes[1] = (short[]) readObject(1);
                            sprites[3] = createSprite(3, 7, true, true);
                            sprites[3].setPalette(0);
                            sprites[3].setCharMap(this.fontPalettes[1]);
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
                            short[] lines = sprites[3].layoutText(textForId(27), 232, -1);
                            sprites[3].drawLayout(screenGraphics, textForId(27), lines, 120, 310, 0, -1, 33);
                        }
                    }
                    // Leave releases the logo image and title sprite and unloads data set 0.
                    if (phase == 3) {
                        logoImages[0] = null;
                        removeSpriteSlot(0);
                        titleSprite = null;
                    }
                    return;
                }
            case 3:
                {
                    if (phase == 0) {
                        drawFilledRect(screenGraphics, 0, 0, 240, 320, 0);
                        // Enter calls startSound only when bit 0 of saveData[1] is set. The first
                        // update then calls it again through playMenuMusic without testing the
                        // bit.
                        if ((saveData[1] & 1) != 0) {
                            startSound(0, 0, false);
                        }
                        setView(-1, -1, false);
                        setVolume(3);
                        playMenuMusic = true;
                    }
                    if (phase == 1) {
                        if (playMenuMusic) {
                            startSound(0, 0, false);
                            playMenuMusic = false;
                        }
                        int key;
                        // Keys 5 and 11 both confirm here. The splash moves to the main menu state
                        // 6 and drops the splash sprite.
                        if ((key = highestPressedKey()) == 5 || key == 11) {
                            setCommand(6);
                            activeSprite = null;
                        }
                    }
                    if (phase == 2) {
                        if (activeSprite != null) {
                            activeSprite.drawFrame(screenGraphics, 0, 120, 160, 0);
                        }
                        // Bit 9 of the millisecond clock flips every 512 ms, so texts 24 and 29
                        // blink with a 1024 ms period, and only while pressKeyPromptVisible is
                        // set.
                        if ((System.currentTimeMillis() & 0x200L) != 0L && pressKeyPromptVisible) {
                            drawLabel(3, 0, new StringBuffer().append(textForId(24)).append("\n").append(textForId(29))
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
                        setView(-1, -1, false);
                        setState(loadingMode);
                        levelTitleDrawn = false;
                        updateAudio(0);
                        updateAudio(0);
                        sprites[3].setPalette(0);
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
                        this.runLoadStep();
                        int key;
                        // For level-intro loads (loadingMode 1 or loadPhase 1) below level 5,
                        // the update returns unless key 5 or 11 was pressed. The finish step below
                        // therefore runs only on a confirm frame.
                        if ((loadingMode == 1 || loadPhase == 1) && currentLevel < 5 && (key = highestPressedKey()) != 5
                                && key != 11) {
                            return;
                        }
                        // When loading has finished and no forced redraw is pending, a last
                        // flushPendingAction call runs and data set 7 is unloaded for level-intro
                        // loads. A full redraw is then requested, with hudDirtyTicks reset to 0.
                        if (effectsOn && !forceRedraw) {
                            flushPendingAction();
                            if (loadPhase == 1) {
                                removeSpriteSlot(7);
                            }
                            hudDirty = true;
                            hudDirtyTicks = 0;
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
                        if (loadingMode != 1 && loadPhase != 1 && !bossActive || currentLevel == 5) {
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
                                sprites[3].drawString(screenGraphics, textForId(levelOffsets[levelIndex(currentLevel)]),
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
                            if (hasSaved && effectsOn && (System.currentTimeMillis() & 0x100L) != 0L) {
                                drawLabel(3, 0, textForId(24), 119, 290, 17);
                                break;
                            }
                            if (!effectsOn) {
                                int percent;
                                int rounded;
                                // A retry divides by a fixed 72 instead of progressTotal. 36 steps
                                // read 50%, and 70 steps give 97, which shows as 100%.
                                if ((percent = 100 * progressDone / (bossActive ? 72 : progressTotal)) > 95) {
                                    rounded = 100;
                                } else {
                                    rounded = percent / 10 * 10;
                                }
                                drawLabel(3, 0, new StringBuffer().append(textForId(22)).append(" ").append(rounded)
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
                        animator.play(0, -1);
                        setMenuEntries(0, mainMenuItems, 9, 0);
                        if (saveData[9] == 0) {
                            removeEntry(76, true);
                        } else {
                            removeEntry(128, true);
                        }
                        if (!DeviceInfo.isEnabled()) {
                            removeEntry(49, true);
                        }
                        if (!DeviceInfo.isReady()) {
                            removeEntry(130, true);
                        }
                        drawFilledRect(screenGraphics, 0, 0, 240, 320, 0);
                        setView(-1, -1, false);
                        if (playMenuMusic) {
                            startSound(0, 0, false);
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
                            if (bubbleIndex == 25 && dialogChoice == 1) {
                                updateAudio(0);
                                resetStartFlag();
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
                                if ((key = highestPressedKey()) == cheatSeq1[cheatStep1]) {
                                    if (++cheatStep1 == cheatSeq1.length) {
                                        cheatStep1 = 0;
                                        initialized = true;
                                        dialogState = 2;
                                        showBubble(textForId(71));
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
                                        dialogState = 2;
                                        showBubble(textForId(72));
                                        cheatEntered = 1;
                                        break checkCheats;
                                    }
                                } else if (key != -1) {
                                    cheatStep2 = 0;
                                }
                                if (key == cheatSeq3[cheatStep3]) {
                                    if (++cheatStep3 == cheatSeq3.length) {
                                        cheatStep3 = 0;
                                        dialogState = 2;
                                        showBubble(textForId(73));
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
                            // still down. Selection stays blocked until highestHeldKey reports no key,
                            // and then input is cleared so that press cannot select an entry.
                            if (highestHeldKey() == -1 && waitKeyRelease) {
                                waitKeyRelease = false;
                                clearInput();
                            }
                            int key;
                            // Key 19 opens exit dialog 25. Keys 3, 10, 4 and 12 only swap the
                            // cursor between slots 1 and 2. Keys 5, 11 and 18 select, but only
                            // while the menu animator is idle in state 0.
                            if ((key = highestPressedKey()) == 19) {
                                dialogState = 5;
                                showActorBubble(25, 0, true);
                            } else if (key != 3 && key != 10 && key != 4 && key != 12) {
                                if ((key == 5 || key == 11 || key == 18) && !waitKeyRelease) {
                                    if (animator.getAnimation() != 0) {
                                        return;
                                    }
                                    selectAltItem();
                                    // Entry 128 loads level 0 through the loading screen and
                                    // resets retries, progress, level score and the level clock.
                                    // newGameStarted marks it as a fresh start.
                                    if ((menuItems[selectedSlot] & 0xfffffff) == 128) {
                                        menuPositions[0] = selectedSlot;
                                        keyReady = false;
                                        dialogState = 5;
                                        currentLevel = 0;
                                        updateAudio(0);
                                        nextState = 14;
                                        loadingMode = 1;
                                        setCommand(4);
                                        isDirty = true;
                                        retryCount = 0;
                                        bonus = 0;
                                        levelScore = 0L;
                                        elapsedTime = 0L;
                                    } else if ((menuItems[selectedSlot] & 0xfffffff) == 134) {
                                        dialogState = 4;
                                        nextState = 29;
                                        menuPositions[11] = 0;
                                    } else if ((menuItems[selectedSlot] & 0xfffffff) == 76) {
                                        keyReady = false;
                                        // Continue loads levelIds[saveData[9]], with one
                                        // exception: a stored 5 resumes at level 4, and any other
                                        // value is used as stored. The random generator is seeded
                                        // from frameCount first.
                                        currentLevel = levelIds[saveData[9]] == 5 ? levelIds[saveData[9]] - 1
                                                : levelIds[saveData[9]];
                                        updateAudio(0);
                                        seedRandom((long) frameCount);
                                        nextState = 14;
                                        loadingMode = 1;
                                        setCommand(4);
                                    } else if ((menuItems[selectedSlot] & 0xfffffff) == 38) {
                                        fromMainMenu = true;
                                        menuPositions[2] = 0;
                                        dialogState = 4;
                                        nextState = 8;
                                        animator.play(2, 1);
                                    } else if ((menuItems[selectedSlot] & 0xfffffff) == 49) {
                                        updateAudio(0);
                                        DeviceInfo.setLabel("", 0);
                                        setCommand(27);
                                        setView(-1, -1, false);
                                    } else if ((menuItems[selectedSlot] & 0xfffffff) == 130 && DeviceInfo.isReady()) {
                                        updateAudio(0);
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
                                    firstRun = true;
                                    bubbleWidth2 = 0;
                                    selectRecentItem();
                                }
                            }
                        }
                        // updateCursor runs on every update, including frames that handled a dialog
                        // answer.
                        handleMenuAction(true);
                    }
                    // Paint runs only when something marked the menu dirty or a forced redraw is
                    // pending. Clearing menuDirty afterwards means idle frames draw nothing.
                    if (phase == 2 && (menuDirty || forceRedraw)) {
                        drawSplash();
                        if (!isLoading) {
                            paintMenu(screenGraphics, -2135944429, -1);
                            drawMenuItems(screenGraphics, 166);
                        }
                        // On a forced redraw the menu is painted again with the animator briefly
                        // set to state 0 and then restored, so the whole menu shows even in the
                        // middle of an animation.
                        if (forceRedraw && !isLoading) {
                            int savedState = animator.getAnimation();
                            animator.play(0);
                            paintMenu(screenGraphics, -2135944429, -1);
                            drawMenuItems(screenGraphics, 166);
                            animator.play(savedState);
                            drawMenuItems(screenGraphics, 166);
                        }
                        menuDirty = false;
                    }
                    return;
                }
            // The level select, results, message, records and leaderboard screens are handled by
            // their own methods, which take the same phase code.
            case 7:
                handleSelectMenu(phase);
                return;
            case 8:
                {
                    if (phase == 0) {
                        setMenuEntries(2, extrasMenuItems, 3, 6);
                        animator.play(25, 1);
                        setView(-1, -1, false);
                        // Entry 65 is hidden when saveData[9] is 0, the same byte that picks the
                        // main menu's entries.
                        if (saveData[9] == 0) {
                            removeEntry(65, true);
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
                            // 8, queuedState 8 and stateChangePending.
                            if (bubbleIndex == 68 && dialogChoice == 1) {
                                storedProgress = 0;
                                reloadSave();
                                writeSave();
                                showBubble(textForId(69));
                                isLoading = true;
                            } else if (dialogChoice == 1) {
                                dialogState = 5;
                                nextState = 8;
                                queuedState = 8;
                                stateChangePending = true;
                                menuPositions[2] = 0;
                                selectedSlot = 0;
                            }
                        } else {
                            updateCursor();
                            int key;
                            if ((key = highestPressedKey()) != 18 && key != 5 && key != 11) {
                                if (key == 19) {
                                    dialogState = 4;
                                    nextState = 6;
                                    animator.play(2, 1);
                                }
                            } else {
                                // Entry 14 opens options at page 1 with the cursor reset. Entries
                                // 39 and 41 lead to states 24 and 15, and entry 65 asks dialog 68.
                                // Every entry except 15 plays the confirm sound.
                                if ((menuItems[selectedSlot] & 0xfffffff) == 14) {
                                    menuPositions[3] = 0;
                                    optionsPage = 1;
                                    dialogState = 4;
                                    nextState = 9;
                                    animator.play(26, 1);
                                } else if ((menuItems[selectedSlot] & 0xfffffff) == 39) {
                                    fromMainMenu = true;
                                    dialogState = 4;
                                    nextState = 24;
                                    animator.play(26, 1);
                                } else if ((menuItems[selectedSlot] & 0xfffffff) == 41) {
                                    dialogState = 4;
                                    nextState = 15;
                                    animator.play(26, 1);
                                } else if ((menuItems[selectedSlot] & 0xfffffff) == 65) {
                                    dialogState = 5;
                                    showActorBubble(68, 0, true);
                                }
                                if ((menuItems[selectedSlot] & 0xfffffff) != 15) {
                                    selectAltItem();
                                }
                            }
                        }
                        handleMenuAction(true);
                    }
                    // Paint is skipped while the animator is in state 26, which each selection
                    // branch starts. The title and ring are drawn only in state 24, or in state 25
                    // after its timer passes 3.
                    if (phase == 2 && animator.getAnimation() != 26 && (menuDirty || forceRedraw)) {
                        drawSplash();
                        if (!isLoading && !dialogAnswered) {
                            paintMenu(screenGraphics, -2135944429, -1);
                            if (animator.getAnimation() == 24
                                    || animator.getAnimation() == 25 && animator.getFrame() > 3) {
                                drawText(sprites[2], textForId(38), 0, 120, 20, 3);
                                drawMenuItems(screenGraphics, 170);
                            }
                            setClipArea(0, 0, 240, 320);
                        } else if (bubbleIndex != 68) {
                            animator.getSprite().drawFrame(screenGraphics, 22, 120, 160, 0);
                        }
                        if (forceRedraw && !isLoading) {
                            int savedState = animator.getAnimation();
                            animator.play(24);
                            paintMenu(screenGraphics, -2135944429, -1);
                            drawMenuItems(screenGraphics, 166);
                            animator.play(savedState);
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
                        setView(-1, -1, false);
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
                        int firstKey = highestPressedKey();
                        int key;
                        if ((key = highestPressedKey()) != 18 && key != 5 && key != 11) {
                            // Back from page 1 returns to the extras menu with the options cursor
                            // reset. Back from page 2 or 3 returns to page 1 by re-entering state
                            // 9.
                            if (firstKey == 19) {
                                dialogState = 4;
                                if (optionsPage == 1) {
                                    menuPositions[3] = 0;
                                    nextState = 8;
                                } else {
                                    optionsPage = 1;
                                    nextState = 9;
                                }
                                animator.play(8, 1);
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
                                setVolume(saveData[1] | (optionsPage == 2 ? 1 : 2));
                                updateAudio(0);
                                flushAudio();
                                startSound(0, optionsPage == 2 ? 0 : 8, false);
                                optionsPage = 1;
                            } else if ((menuItems[selectedSlot] & 0xfffffff) == 20) {
                                if (optionsPage == 2) {
                                    updateAudio(0);
                                }
                                setVolume(saveData[1] & (optionsPage == 2 ? 2 : 1));
                                optionsPage = 1;
                            }
                            if ((menuItems[selectedSlot] & 0xfffffff) != 19 && (menuItems[selectedSlot] & 0xfffffff) != 20) {
                                selectAltItem();
                            }
                            // Every selection re-enters state 9, so the enter phase rebuilds the
                            // list for whatever page optionsPage now names.
                            dialogState = 4;
                            nextState = 9;
                            animator.play(8, 1);
                        }
                        handleMenuAction(true);
                    }
                    if (phase == 2 && (menuDirty || forceRedraw)) {
                        drawSplash();
                        paintMenu(screenGraphics, -2135944429, -1);
                        if (animator.getAnimation() == 6 || animator.getAnimation() == 7 && animator.getFrame() > 3) {
                            drawMenuItems(screenGraphics, 170);
                        }
                        setClipArea(0, 0, 240, 320);
                        switch (optionsPage) {
                            case 1:
                            case 2:
                            case 3:
                                drawText(sprites[2], textForId(14), 0, 120, 20, 3);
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
                            removeEntry(131, true);
                        }
                        if (appUrl == null || appUrl.length() == 0 || appUrl.equals("0")) {
                            removeEntry(132, true);
                        }
                        // A pause forced by forceRedraw leaves selectedSlot at 9999. When entry
                        // 132 is present, the cursor then starts on slot 1 with scrollOffset 1.
                        if (previousSlot == 9999 && appUrl != null && appUrl.length() != 0 && !appUrl.equals("0")) {
                            scrollOffset2 = 1;
                            selectedSlot = 1;
                        }
                        animator.play(4, 1);
                        setView(-1, -1, false);
                        if (mode != 12) {
                            updateAudio(0);
                            updateAudio(0);
                        }
                        menuState = 1;
                        menuDirty = true;
                        pauseMenuOpen = true;
                        animState = -1;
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
                        hudDirty = true;
                        hudDirtyTicks = 0;
                        if (gameplayMode == 6) {
                            drawFilledRect(screenGraphics, 0, 0, 240, 320, 0);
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
                            if (bubbleIndex == 78 && dialogChoice == 1) {
                                loadingMode = 2;
                                nextState = 6;
                                checkpointActive = false;
                                killCount = (int) (killCount - levelScore);
                                levelScore = 0L;
                                setCommand(4);
                                canContinue = true;
                                break;
                            }
                            if (bubbleIndex == 25 && dialogChoice == 1) {
                                updateAudio(0);
                                killCount = (int) (killCount - levelScore);
                                levelScore = 0L;
                                resetStartFlag();
                                break;
                            }
                            if (bubbleIndex == 79 && dialogChoice == 1) {
                                loadingMode = 2;
                                nextState = 14;
                                setCommand(4);
                                bossActive = true;
                                killCount = (int) (killCount - levelScore);
                                levelScore = 0L;
                                bonus = 0;
                                canContinue = true;
                            }
                        } else {
                            updateCursor();
                            int key;
                            if ((key = highestPressedKey()) != 18 && key != 5 && key != 11) {
                                if (key == 19) {
                                    dialogState = 4;
                                    nextState = 14;
                                    animator.play(5, 1);
                                    pauseMenuOpen = true;
                                    // Resuming adds the pause as whole seconds, so a 2700 ms pause
                                    // adds 2 and the remainder is lost. Zeroing pauseStartMillis
                                    // stops gameplay entry from counting the same pause again.
                                    if (pauseStartMillis > 0L) {
                                        pausedSeconds = (int) (pausedSeconds
                                                + (System.currentTimeMillis() - pauseStartMillis) / 1000L);
                                        pauseStartMillis = 0L;
                                    }
                                    updateAudio(0);
                                    selectAltItem();
                                }
                            } else {
                                selectAltItem();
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
                                    dialogState = 4;
                                    nextState = 14;
                                    animator.play(5, 1);
                                    if (pauseStartMillis > 0L) {
                                        pausedSeconds = (int) (pausedSeconds
                                                + (System.currentTimeMillis() - pauseStartMillis) / 1000L);
                                        pauseStartMillis = 0L;
                                    }
                                    updateAudio(0);
                                    selectAltItem();
                                } else if ((menuItems[selectedSlot] & 0xfffffff) == 131) {
                                    dialogState = 5;
                                    showActorBubble(79, 0, true);
                                } else if ((menuItems[selectedSlot] & 0xfffffff) == 14) {
                                    dialogState = 4;
                                    nextState = 12;
                                    optionsPage = 1;
                                    animator.play(5, 1);
                                } else if ((menuItems[selectedSlot] & 0xfffffff) == 39) {
                                    dialogState = 4;
                                    nextState = 24;
                                    fromMainMenu = false;
                                    animator.play(5, 1);
                                } else if ((menuItems[selectedSlot] & 0xfffffff) == 31) {
                                    dialogState = 5;
                                    showActorBubble(78, 0, true);
                                } else if ((menuItems[selectedSlot] & 0xfffffff) == 43) {
                                    dialogState = 5;
                                    showActorBubble(25, 0, true);
                                }
                            }
                            handleMenuAction(true);
                        }
                    }
                    // Paint is skipped during animator state 5, which every exit from this menu
                    // starts. While a message is shown, the menu is replaced by a black screen.
                    if (phase == 2 && animator.getAnimation() != 5 && (menuDirty || forceRedraw)) {
                        if (!isLoading) {
                            drawFilledRect(screenGraphics, 0, 0, 240, 320, 0);
                            paintMenu(screenGraphics, -2135944429, -1);
                            if (animator.getAnimation() == 3 || animator.getAnimation() == 4 && animator.getFrame() > 0) {
                                drawText(sprites[3], textForId(74), 0, 120, 20, 3);
                                drawTitle();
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
                        removeEntry(65, true);
                        removeEntry(21, true);
                        setView(2, 0, false);
                        menuState = 1;
                        selectedSlot = 0;
                        scrollOffset2 = 0;
                        menuDirty = true;
                    }
                    if (phase == 3) {
                        menuPositions[2] = selectedSlot;
                    }
                    if (phase == 1) {
                        updateCursor();
                        int key;
                        if ((key = highestPressedKey()) != 18 && key != 5 && key != 11) {
                            if (key == 19) {
                                dialogState = 4;
                                nextState = 10;
                                animator.play(5, 1);
                            }
                        } else {
                            selectAltItem();
                            if ((menuItems[selectedSlot] & 0xfffffff) == 14) {
                                menuPositions[3] = 0;
                                optionsPage = 1;
                                dialogState = 4;
                                nextState = 12;
                                animator.play(5, 1);
                            }
                        }
                        handleMenuAction(true);
                    }
                    if (phase == 2 && (menuDirty || forceRedraw)) {
                        drawFilledRect(screenGraphics, 0, 0, 240, 320, 0);
                        paintMenu(screenGraphics, -2135944429, -1);
                        if (animator.getAnimation() == 3 || animator.getAnimation() == 4 && animator.getFrame() > 0) {
                            drawText(sprites[3], textForId(38), 0, 230, 20, 36);
                            drawTitle();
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
                        setView(-1, -1, false);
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
                        if ((key = highestPressedKey()) != 18 && key != 5 && key != 11) {
                            if (key == 19) {
                                dialogState = 4;
                                if (optionsPage == 1) {
                                    nextState = 10;
                                    menuPositions[3] = 0;
                                } else {
                                    optionsPage = 1;
                                    nextState = 12;
                                }
                                animator.play(8, 1);
                            }
                        } else {
                            if ((menuItems[selectedSlot] & 0xfffffff) == 15) {
                                optionsPage = 2;
                                menuPositions[3] = 0;
                            } else if ((menuItems[selectedSlot] & 0xfffffff) == 129) {
                                optionsPage = 3;
                                menuPositions[3] = 1;
                            } else if ((menuItems[selectedSlot] & 0xfffffff) == 19) {
                                setVolume(saveData[1] | (optionsPage == 2 ? 1 : 2));
                                updateAudio(0);
                                flushAudio();
                                // Turning the page-2 setting on restarts the current level's track
                                // from levelTracks rather than menu track 0.
                                startSound(0, optionsPage == 2 ? levelTracks[currentLevel] : 8, false);
                                optionsPage = 1;
                            } else if ((menuItems[selectedSlot] & 0xfffffff) == 20) {
                                if (optionsPage == 2) {
                                    updateAudio(0);
                                }
                                setVolume(saveData[1] & (optionsPage == 2 ? 2 : 1));
                                optionsPage = 1;
                            }
                            if ((menuItems[selectedSlot] & 0xfffffff) != 19 && (menuItems[selectedSlot] & 0xfffffff) != 20) {
                                selectAltItem();
                            }
                            dialogState = 4;
                            nextState = 12;
                            animator.play(8, 1);
                        }
                        handleMenuAction(true);
                    }
                    if (phase == 2 && (menuDirty || forceRedraw)) {
                        drawFilledRect(screenGraphics, 0, 0, 240, 320, 0);
                        paintMenu(screenGraphics, -2135944429, -1);
                        drawText(sprites[3], textForId(14), 0, 120, 20, 3);
                        drawTitle();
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
                        setView(-2, -1, false);
                        loadingMode = 4;
                        letterboxStep = 0;
                        cinematicEndTimer = 0;
                        letterboxPhase = 0;
                        // Any pause still being timed is added to pausedSeconds first. When mode
                        // is 10 the level clock keeps running and resumeCountdown starts at 5.
                        // Otherwise the clock and the paused time restart and the level's track
                        // begins.
                        if (pauseStartMillis > 0L) {
                            pausedSeconds = (int) (pausedSeconds + (System.currentTimeMillis() - pauseStartMillis) / 1000L);
                            pauseStartMillis = 0L;
                        }
                        if (mode == 10) {
                            letterboxStep = 5;
                        } else {
                            pauseStartMillis = 0L;
                            pausedSeconds = 0;
                            elapsedTime = System.currentTimeMillis();
                            currentTrack = levelTracks[currentLevel];
                            startSound(0, currentTrack, false);
                        }
                        pauseRequested = false;
                        Actor2.inputLocked = false;
                        activeSheet = player;
                        // The skip soft key is offered only while a skippable cinematic runs or a
                        // dialog will lead into one.
                        if (cinematicSkippable && (gameplayMode == 2 || gameplayMode == 1 && returnGameplayMode == 2)) {
                            setView(-2, 5, false);
                        }
                        if (mode == 4) {
                            animState = 1;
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
                        if (qteKey > -1 && abortFlag) {
                            // With a hold time set, the key must stay down. Each held frame
                            // subtracts frameDelta and any other frame resets the time to 250, so
                            // at 50 per frame five steady frames finish it. Without a hold time,
                            // one press finishes it.
                            if (qteHoldTime > 0) {
                                int heldKey;
                                if ((heldKey = highestHeldKey()) != 6 + qteKey && (qteKey != 2 || heldKey != 1)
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
                                if ((pressedKey = highestPressedKey()) == 6 + qteKey || qteKey == 2 && pressedKey == 1
                                        || qteKey == 6 && pressedKey == 4 || qteKey == 4 && pressedKey == 3
                                        || qteKey == 8 && pressedKey == 2 || qteKey == 5 && pressedKey == 5) {
                                    qteDone = 1;
                                }
                            }
                            // Success plays animator state 32 plus qteKey, sets qteCooldown to
                            // 1500, ends the event and then clears input.
                            if (qteDone != 0) {
                                pendingLoad = true;
                                dialogScene.play(32 + qteKey, 5);
                                delayTimer = 1500;
                                abortFlag = false;
                                clearInput();
                            }
                        }
                        // logic runs in fixed 66 ms ticks, half speed while slow motion is on
                        int tick = 0;
                        // At 50 per frame the sum goes 50 (no tick), then 100 (tick, 34 kept),
                        // then 84 (tick, 18 kept). Slow motion halves each addition. At most one
                        // tick runs per frame, so a delta of 150 runs one tick and keeps only 18.
                        if ((tickAccumulator += frameDelta >> (Actor2.coinFrameSkip > 0 ? 1 : 0)) >= 66) {
                            tickAccumulator %= 66;
                            tick = 1;
                        }
                        // Modes 0 and 5 tick the game and update the camera, and mode 6 ticks
                        // without the camera. Mode 1 runs dialog, mode 2 plays a cinematic and
                        // mode 3 winds one down.
                        switch (gameplayMode) {
                            case 0:
                                if (tick != 0) {
                                    stopIdleTracks();
                                }
                                updateCamera();
                                break;
                            case 1:
                                // Speech-bubble dialog. Key 18 leaves at once when the dialog
                                // leads into a skippable cinematic. Otherwise each release of 5 or
                                // 11 counts one hit, and the speaker is cleared once enough hits
                                // are counted.
                                if (speakerId > 0) {
                                    if (returnGameplayMode == 2 && cinematicSkippable && isPressed(18)) {
                                        Actor2 speaker;
                                        (speaker = Actor2.findById(speakerId)).talkTimer = 0;
                                        speaker.target = -1;
                                        setScreenState(returnGameplayMode);
                                        endCinematic();
                                        resetGameState();
                                        startCinematic(cinematicId, false);
                                        selectAltItem();
                                        break;
                                    }
                                    if (!wasPressed(11) && !wasPressed(5)) {
                                        break;
                                    }
                                    selectRecentItem();
                                    Actor2 speaker = Actor2.findById(speakerId);
                                    dialogPage++;
                                    if (dialogPageCount <= dialogPage) {
                                        dialogPage = 0;
                                        dialogPageCount = 0;
                                        speaker.talkTimer = 0;
                                        speaker.target = -1;
                                        clearInput();
                                        new StringBuffer().append("Goto to State = ").append(returnGameplayMode);
                                        // If the next mode would be dialog mode 1 again, it is
                                        // forced to 0, so the game cannot stay stuck in dialog.
                                        if (1 == returnGameplayMode) {
                                            returnGameplayMode = 0;
                                            new StringBuffer().append("Fail Safe from getting stuck in Dialog Mode = ")
                                                    .append(returnGameplayMode);
                                        }
                                        setScreenState(returnGameplayMode);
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
                                        if (cinematicSkippable && isPressed(18)) {
                                            setScreenState(returnGameplayMode);
                                            endCinematic();
                                            resetGameState();
                                            startCinematic(cinematicId, false);
                                            selectAltItem();
                                        } else if (isPressed(11) || isPressed(5)) {
                                            dialogScroll += lineHeight;
                                            selectRecentItem();
                                        }
                                        if (dialogScroll >= scrollLimit) {
                                            dialogScroll -= lineHeight;
                                            dialogPhase = 2;
                                            dialogAnimator.play(5, 1);
                                        }
                                        break;
                                    case 1:
                                        if (dialogAnimator.isFinished()) {
                                            dialogPhase = 0;
                                            dialogAnimator.play(4, -1);
                                        }
                                        break;
                                    case 2:
                                        if (dialogAnimator.isFinished()) {
                                            setScreenState(returnGameplayMode);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 2:
                                // Key 18 ends a skippable cinematic at once, through
                                // startCinematic with false. Otherwise cinematic steps run only on
                                // logic ticks, and runAllTracks returning true ends it through
                                // endCinematic.
                                if (cinematicSkippable && isPressed(18)) {
                                    endCinematic();
                                    resetGameState();
                                    startCinematic(cinematicId, false);
                                    break;
                                }
                                if (tick != 0) {
                                    stopIdleTracks();
                                    if (runAllTracks()) {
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
                                        cameraEntity.onEvent(23, -1);
                                        if (cinematicId == -999) {
                                            player.enterState(0);
                                        }
                                        Actor2.updateNearActors();
                                        setView(-2, -1, false);
                                        if (cinematicEndTimer <= 0) {
                                            player.hidden = false;
                                            player.paused = false;
                                            player.triggered = false;
                                            setScreenState(0);
                                        } else {
                                            new StringBuffer().append("GPS = ").append(gameplayMode);
                                        }
                                        player.hidden = false;
                                        if (player.sprite.getAnimation() == 41 || player.sprite.getAnimation() == 42) {
                                            abilityUnlocked = true;
                                        }
                                    }
                                }
                                // While in mode 3, a hero in state 98 or 33 has its velocity reset
                                // and returns to state 0 on every frame.
                                if (player.state == 98 || player.state == 33) {
                                    player.resetVelocity();
                                    player.enterState(0);
                                }
                                canContinue = true;
                                break;
                            case 5:
                                if (tick != 0) {
                                    stopIdleTracks();
                                }
                                updateCamera();
                                break;
                            case 6:
                                if (tick != 0) {
                                    stopIdleTracks();
                                }
                                break;
                            default:
                                break;
                        }
                        // Modes 2 and 3 skip this per-frame position update. Mode 3 calls it
                        // itself when it finishes.
                        if (gameplayMode != 2 && gameplayMode != 3) {
                            Actor2.updateNearActors();
                        }
                        Actor2.resortMovedActors(1);
                        // The HUD animator runs only while a message is active or its timer is
                        // still positive.
                        if (autoSave || pendingMessages > 0) {
                            animation.update(frameDelta);
                        }
                        int key;
                        // Key 19, or a pending forced redraw, opens the pause menu unless stateChangePending
                        // is set. pauseRequested stops a forced redraw from reopening it until
                        // gameplay is entered again. Only key 19 plays the confirm sound.
                        if (((key = highestPressedKey()) == 19 || forceRedraw && !pauseRequested) && !stateChangePending) {
                            pauseRequested = true;
                            stopAudio(0);
                            stopAudio(0);
                            clearInput();
                            if (forceRedraw) {
                                selectedSlot = 9999;
                            }
                            menuPositions[4] = 0;
                            setCommand(10);
                            if (key == 19) {
                                selectAltItem();
                            }
                        }
                        int cheatEntered;
                        checkCheats: {
                            int cheatKey;
                            // Completing levelSkipSeq issues command 114 with the levelIds entry
                            // after the current level's index.
                            if ((cheatKey = highestPressedKey()) == levelSkipSeq[levelSkipStep]) {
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
                                        Actor2.bonus = 1000;
                                        cheatMultiplier = 100;
                                    } else if (cheatKey == 8) {
                                        Actor2.bonus = 2000;
                                        cheatMultiplier = 200;
                                    } else if (cheatKey == 9) {
                                        Actor2.bonus = 3000;
                                        cheatMultiplier = 300;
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
                        if (isPressed(17)) {
                            switch (displayMode) {
                                case 0:
                                    displayMode = 1;
                                    bossMode = false;
                                    break;
                                case 1:
                                    displayMode = 2;
                                    bossMode = false;
                                    break;
                                case 2:
                                    bossMode = true;
                                    displayMode = 3;
                                    break;
                                case 3:
                                    displayMode = 0;
                                    bossMode = false;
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
                        currentTitle = replaceFormat(currentTitle = textForId(80), midlet.getAppProperty("MIDlet-Version"));
                        lineHeight = 17;
                        // The page count rounds up the first value from layoutText in 17-pixel
                        // steps, so 340 gives 20 pages and 341 gives 21. Each page shifts the
                        // layout by creditsPage * 17.
                        scrollLimit = ((creditsLayout = sprites[3].layoutText(currentTitle, 220, 999999))[0] + 17 - 1) / 17;
                        setView(2, -1, false);
                    }
                    if (phase == 1) {
                        // startSound is called with track 0 on every update of this screen.
                        startSound(0, 0, false);
                        int key;
                        // Keys 4 and 12 go forward a page and keys 3 and 10 go back, both
                        // wrapping: forward from the last page returns to page 0, and back from
                        // page 0 goes to scrollLimit - 1.
                        if ((key = highestPressedKey()) != 4 && key != 12) {
                            if (key != 3 && key != 10) {
                                if (key == 19) {
                                    // Leaving while 5 or 11 is held sets waitKeyRelease so the
                                    // main menu ignores that press. With mode 4 the exit goes to
                                    // state 30 when DeviceInfo is enabled, and to 6 otherwise. Any
                                    // other mode returns to extras state 8.
                                    if (isHeld(11) || isHeld(5)) {
                                        waitKeyRelease = true;
                                    }
                                    if (mode == 4 && DeviceInfo.isEnabled()) {
                                        setCommand(30);
                                    } else if (mode != 4) {
                                        setCommand(8);
                                    } else {
                                        setCommand(6);
                                    }
                                }
                            } else {
                                if (this.creditsPage > 0) {
                                    this.creditsPage--;
                                } else {
                                    this.creditsPage = scrollLimit - 1;
                                }
                                selectRecentItem();
                            }
                        } else {
                            if (this.creditsPage < scrollLimit - 1) {
                                this.creditsPage++;
                            } else {
                                this.creditsPage = 0;
                            }
                            selectRecentItem();
                        }
                    }
                    if (phase == 2) {
                        drawFilledRect(screenGraphics, 0, 0, 240, 320, 0);
                        // Text is clipped to the band from y 25 to y 300 so scrolled lines stay
                        // clear of the title and page counter. The full clip is restored before
                        // those are drawn.
                        setClipArea(0, 25, 240, 275);
                        sprites[3].drawLayout(screenGraphics, currentTitle, creditsLayout, 120, 25, this.creditsPage * 17,
                                lineHeight, 17);
                        setClipArea(0, 0, 240, 320);
                        sprites[2].drawString(screenGraphics, textForId(41), 120, 15, 3);
                        // The counter shows the page counted from 1, for example < 3 / 20 >.
                        drawLabel(3, 0, new StringBuffer().append("< ").append(this.creditsPage + 1).append(" / ")
                                .append(scrollLimit).append(" >").toString(), 120, 310, 3);
                    }
                    return;
                }
            case 19:
                updateResultsScreen(phase);
                return;
            case 20:
                {
                    if (phase == 0) {
                        // Enter marks text 30 for painting and starts the blink with it turned on.
                        setView(7, 6, false);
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
                        killCount = (int) (killCount - levelScore);
                        levelScore = 0L;
                        elapsedTime = 0L;
                        writeSave();
                    }
                    if (phase == 1) {
                        int key;
                        // Key 18 retries through loadingMode 3, which hides the progress bar. Key
                        // 19 returns to the main menu at slot 0 through the loading screen.
                        if ((key = highestPressedKey()) == 18) {
                            loadingMode = 3;
                            setCommand(4);
                        } else if (key == 19) {
                            animator.play(2, 1);
                            menuPositions[0] = 0;
                            loadingMode = 2;
                            nextState = 6;
                            setCommand(4);
                            bonus = 0;
                        }
                    }
                    if (phase == 2) {
                        // After a blink-off frame or a forced redraw, the scene and HUD are
                        // repainted to erase text 26. Setting menuDirty then makes text 30 draw
                        // again on top.
                        if (blinkRedraw || forceRedraw) {
                            blinkRedraw = false;
                            this.renderScene();
                            hudDirty = true;
                            this.drawHud();
                            menuDirty = true;
                        }
                        if (menuDirty) {
                            drawLabel(3, 0, textForId(30), 120, 150, 3);
                            menuDirty = false;
                        }
                        // blinkTimer counts down by frameDelta. Each time it runs out, the blink
                        // flips and the timer reloads to 500. Turning on draws text 26, and
                        // turning off schedules the repaint above for the next frame.
                        if (blinkTimer <= 0) {
                            blinkOn = !blinkOn;
                            blinkTimer = 500;
                            if (blinkOn) {
                                drawLabel(3, 0, textForId(26), 120, 55, 3);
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
                updateLevelSelect(phase);
                return;
            case 27:
                if (phase != 3) {
                    // This body runs for enter, update and paint alike. Keys map to DeviceInfo
                    // commands in pairs: 5, 11 or 18 give 25; 10 or 3 give 23; 12 or 4 give 24; 8
                    // or 1 give 21; 14 or 2 give 32; 19 gives 26; any other key gives 0.
                    int command = 0;
                    int key = highestPressedKey();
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
                        setCommand(4);
                        animator.play(1, 1);
                    }
                    DeviceInfo.draw(screenGraphics);
                    // While DeviceInfo.getStatus returns 0, string 22 is drawn over its screen.
                    if (DeviceInfo.getStatus() == 0) {
                        drawLabel(3, 0, getStringAt(22), 120, 155, 33);
                        return;
                    }
                }
                break;
            case 29:
                handleState2(phase);
                return;
            case 30:
                handleMessageState(phase);
                return;
            default:
                {
                    new StringBuffer().append("State [").append(currentState).append("] is undefined.");
                    break;
                }
        }
    }

    // ---- members from piece Game.3 ----
/*
 * Loads and unloads game resources in small steps and runs the cursor logic of the scrolling menus
 * on a 240x320 canvas. setState picks a phase and its step count. runLoadStep is then called
 * repeatedly and does one piece of work per call, chosen by phase and step: fonts, strings,
 * sounds, sprites, tile maps, entities or animations. This lets a progress display be drawn
 * between steps. When the last step ends, effectsOn is raised, or a pending boss load is chained
 * into phase 1, and flushPendingAction then issues the queued command once. Menu entries live in
 * menuItems; setMenuEntries fills them, removeEntry edits them, and updateCursor moves the
 * selection and picks menu animations.
 */

/*
 * All game state is static and shared by every method; the canvas object is reached through the
 * static instance field.
 */


    /**
     * Starts a load phase: it resets the step counter and the completion flag so runLoadStep
     * begins at step 0, and arms the pending command for flushPendingAction. Phases 0, 1, 2, 5 and
     * 6 set step counts of 10, 67, 5, 4 and 4; any other value keeps the previous progressTotal.
     * Phase 0 drops sprite slot 12; phase 1 drops slot 13 and the splash sprite. In phase 2,
     * clearLoadingScreen is the inverse of bossActive.
     */
    private static void setState(final int state) {
        Game.effectsOn = false;
        Game.hasSaved = true;
        Game.progressDone = 0;
        Game.loadPhase = state;
        Game.levelName = "";
        switch (Game.loadPhase) {
            case 5: {
                Game.progressTotal = 4;
                Game.clearLoadingScreen = true;
                break;
            }
            case 6: {
                Game.progressTotal = 4;
                Game.clearLoadingScreen = true;
                break;
            }
            case 0: {
                Game.sprites[12] = null;
                Game.progressTotal = 10;
                Game.clearLoadingScreen = true;
                break;
            }
            case 1: {
                Game.cursorSprite = null;
                Game.sprites[13] = null;
                Game.progressTotal = 67;
                Game.clearLoadingScreen = false;
                break;
            }
            case 2: {
                Game.progressTotal = 5;
                Game.clearLoadingScreen = !Game.bossActive;
                break;
            }
        }
        Game.loadingVisible = true;
    }

    /**
     * Parses back-to-back variable-length records of little-endian 16-bit words, with word 0 as
     * the record type. Types 16, 22 and 23 are read and skipped. Type 17 fills a row of
     * particleParams. Every other type becomes an Actor2 that is loaded and passed to linkIntoLayer
     * with 4. The data must end exactly on a record boundary, since each record's length is read
     * from inside it.
     */
    private static void loadEmitterData(byte[] data) {
        int offset = 0;
        while (offset < data.length) {
            // records are little-endian 16-bit words; word 4 holds the parameter count, plus 5 header words
            int params[] = new int[(((data[offset + 8 + 1] & 0xFF) << 8) | (data[offset + 8] & 0xFF)) + 5];
            // Example: if bytes 8 and 9 of a record are 0x06 and 0x00, the record has 6 + 5 = 11
            // words and spans 22 bytes.
            int num = params.length;

            for (int i=0; i<num; i++) {
                if (params[0] == 23 || params[0] == 22) {
                    new StringBuffer("Loading params for particle or emitter ").append(i);
                }
                // Low byte first: bytes 0x34 then 0x12 give 0x1234, so each word is unsigned, from
                // 0 to 65535.
                params[i] = ((data[offset + 1] & 0xFF) << 8) | (int)(data[offset] & 0xFF);
                offset += 2;
            }
            if (params[0] == 16);
            else {
                if (params[0] == 17) {
                    if (Game.particleParams == null) {
                        Game.particleParams = new short[31][11];
                    }
                    // Words 7 to 17 are copied into the row, so a type 17 record needs at least 18
                    // words and word 6 must be 0 to 30.
                    Game.particleParams[params[6]][0] = (short) params[7];
                    Game.particleParams[params[6]][1] = (short) params[8];
                    Game.particleParams[params[6]][2] = (short) params[9];
                    Game.particleParams[params[6]][3] = (short) params[10];
                    Game.particleParams[params[6]][4] = (short) params[11];
                    Game.particleParams[params[6]][5] = (short) params[12];
                    Game.particleParams[params[6]][6] = (short) params[13];
                    Game.particleParams[params[6]][7] = (short) params[14];
                    Game.particleParams[params[6]][8] = (short) params[15];
                    Game.particleParams[params[6]][9] = (short) params[16];
                    Game.particleParams[params[6]][10] = (short) params[17];
                }
                else if (params[0] == 23 || params[0] == 22);
                else {
                    // Any record type not matched above becomes an actor.
                    Actor2 actor = new Actor2();
                    actor.load(params);
                    Actor2.linkIntoLayer(actor, 4);
                }
            }
        }
    }

    /**
     * Uses the same record layout as loadEmitterData, but hands every record to
     * Actor2.createEnemy. entityCount is reset first. The camera entity is created from a fixed
     * five-word record before any record from the data.
     */
    private static void loadEntityData(byte[] data) {
        int offset = 0;
        Game.entityCount = 0;
        Game.cameraEntity = Actor2.createEnemy(new int[] {3, -1, 0, 0, 0});

        while (offset < data.length) {
            int params[] = new int[(((data[offset + 8 + 1] & 0xFF) << 8) | (data[offset + 8] & 0xFF)) + 5];
            int num = params.length;

            for (int i=0; i<num; i++) {
                params[i] = ((data[offset + 1] & 0xFF) << 8) | ((int)(data[offset] & 0xFF));
                offset += 2;
            }
            Actor2.createEnemy(params);
        }
    }

    /**
     * Output is twice the input length, high nibble before low: a byte of 0x3C gives 3 then 12.
     */
    private static void expandNibbles(final byte[] data) {
        // each byte is split into its high and low nibble
        Game.decodedNibbles = new byte[data.length << 1];
        int k = 0;
        for (int i = 0; i < data.length; ++i) {
            // Masking after the shift keeps negative bytes in range: (byte)0xF0 is -16, -16 >> 4
            // is -1, and -1 & 0xF is 15.
            Game.decodedNibbles[k++] = (byte)(data[i] >> 4 & 0xF);
            Game.decodedNibbles[k++] = (byte)(data[i] & 0xF);
        }
    }

    /**
     * Returns false until the current phase has completed. The first true result issues the queued
     * command and clears hasSaved, so later calls return false until setState runs again.
     */
    private static boolean flushPendingAction() {
        if (!Game.hasSaved || !Game.effectsOn) {
            return false;
        }
        setCommand(Game.nextState);
        Game.hasSaved = false;
        Game.nextState = -1;
        return true;
    }

    /**
     * Performs exactly one step of the current phase, chosen by loadPhase and progressDone, then
     * advances progressDone. Steps that open a pack with loadResource must come before the steps
     * that read from it with readByteArray, and each pack is released before the next is opened.
     * Many steps swallow exceptions, so a failed step still counts as done.
     */
    private void runLoadStep() {
        if (loadPhase == 0) {
            switch (progressDone) {

                case 0: {
                    try {
                        // The font takes glyphTable[0] as its character map; glyphTable is then
                        // dropped, and later phases rebuild the font from pack data.
                        sprites[2] = createSprite(2, 7, false, false);
                        sprites[2].setPalette(0);
                        sprites[2].setCharMap(fontPalettes[0]);
                        sprites[2].setLineSpacing(7);
                        sprites[2].setCharSpacing(4);
                        fontPalettes = null;
                        releaseResource();
                        viewport = new int[4];
                        System.gc();
                    } catch (Exception ex) {
                    }
                    break;
                }

                case 1:
                case 7: {
                    try {
                        // Runs at steps 1 and 7, using the directory from getLanguageCode of byte
                        // 0 of saveData; stringsLoaded is set even if loading throws.
                        loadResourceFile(new StringBuffer().append("/").append(
                            getLanguageCode(saveData[0])).toString(), 1);
                    } catch (Exception loadEx) {
                    }
                    pressKeyPromptVisible = true;
                    break;
                }

                case 2: {
                    levelName = "-- LOAD SOUND ENGINE --";

                    try {
                        loadStringTable("/0");

                        // Prepares 26 sound slots but loads only 0, 8 and 21 here; the rest are
                        // loaded with each level in phase 1.
                        Behavior.initSounds(26);
                        Behavior.setVolume(100);
                        Behavior.loadSound("/3", 0);
                        Behavior.loadSound("/3", 8);
                        Behavior.loadSound("/3", 21);

                    } catch (Exception load2Ex) {
                    }
                    break;
                }

                case 3: {
                    levelName = "OPEN SYSTEM PACK --";

                    // This pack stays open through steps 4 and 5, which build sprites and read
                    // emitter data from it, and is released at step 6.
                    loadResource("/5");
                    break;
                }

                case 4: {
                    levelName = "SPRITES --";

                    sprites[4] = createSprite(0, 1, true, true);
                    sprites[9] = createSprite(4, 1, true, true);
                    sprites[10] = createSprite(5, 1, true, true);
                    sprites[5] = createSprite(1, 1, false, false);
                    sprites[14] = createSprite(10, 1, true, true);
                    break;
                }

                case 5: {
                    levelName = "PARTICLES TABLE --";

                    dialogScene = new Behavior(sprites[10], 120, 160);
                    buttonPanel = new Behavior(sprites[10], 120, 160);
                    loadEmitterData(readByteArray(8));
                    break;
                }

                case 6: {
                    levelName = "CLOSE SYSTEM PACK --";
                    releaseResource();

                    animator = new Behavior(sprites[14], 120, 160);
                    dialogAnimator = new Behavior(sprites[5], 120, -150);
                    break;
                }

                case 8: {
                    levelName = "LOAD SPLASH IMAGE --";

                    try {
                        // The splash sprite is built once and reused on later passes through this
                        // step.
                        if (activeSprite == null) {
                            loadResource("/4");
                            activeSprite = createSprite(0, -1, false, false);
                            activeSprite.buildCache(0, 0, -1, -1);
                            activeSprite.freeData();
                            releaseResource();
                        }
                    } catch (Exception loadEx) {
                    }

                    loadSplash();

                    // appUrl is null when the application property is absent; otherwise
                    // surrounding whitespace is trimmed.
                    if ((appUrl = ((MIDlet) GloftAVEN.instance).getAppProperty("URL-SUPPORT")) != null) {
                        appUrl = appUrl.trim();
                    }
                    break;
                }

                case 9: {
                    DeviceInfo.init(GloftAVEN.instance, instance, 240, 320);
                    break;
                }

                default: {
                    try {
                        new java.lang.StringBuffer().append("********* LOAD SOUND ").append((progressDone - 2));
                    } catch (Exception loadEx) {
                    }
                    break;
                }
            }
        }
        else if (loadPhase == 1) {
            switch (progressDone) {
                case 0x00: {
                    try {
                        Behavior.unloadSound(0);
                        // Loads slots 0 to 25 except 3 to 7, except 11 and 12 unless the level is
                        // 4, and except 0, 8 and 21, which are handled in other phases; the
                        // level's own slot from labelWidths is added after.
                        for (int j = 0; j < 26; j++) {
                            if (j < 3 || j > 7) {
                                if (j != 12 && j != 11 || currentLevel == 4) {
                                    if (j != 8 && j != 0 && j != 21) {
                                        Behavior.loadSound("/3", j);
                                    }
                                }
                            }
                        }
                        Behavior.loadSound("/3", levelTracks[currentLevel]);
                        Actor2.allocateTables();
                    } catch (Exception nomusic) {
                    }
                    break;
                }

                case 0x01: {
                    String levelTilesResource;
                    levelTilesResource = "/7";
                    // Tile pack by level: levels 1, 4 and 5 use /8, level 3 uses /9, and all
                    // others use /7.
                    if (currentLevel == 1 || currentLevel == 4 || currentLevel == 5)
                        levelTilesResource = "/8";
                    else if (currentLevel == 3)
                        levelTilesResource = "/9";

                    loadResource(levelTilesResource);
                    // The tileset is read from entry labelOffsets[currentLevel] of the open pack
                    // and cached, and its raw data is freed before the pack is released.
                    tilesetSprite = createSprite(labelOffsets[currentLevel], 1, true, false);
                    tilesetSprite.buildCache(0, 0, -1, -1);
                    tilesetSprite.freeData();
                    new StringBuffer().append("Gamelevel is ").append(currentLevel);
                    releaseResource();
                    break;
                }

                case 0x02: {
                    loadResource(helpLabels[currentLevel]);
                    try {
                        screenWidth = 240;
                        screenHeight = 320;
                        cameraStartX = (screenWidth >> 1) << 8;
                        cameraStartY = (screenHeight >> 1) << 8;
                        // With a 240x320 screen the viewport becomes 5, 5, 230, 310, a 5-pixel
                        // inset on every side.
                        viewport[0x00] = 5;
                        viewport[0x01] = 5;
                        viewport[0x02] = screenWidth - 10;
                        viewport[0x03] = screenHeight - 10;
                        // The map is 240x320 with 16x16 tiles. Layer 1 takes three byte arrays
                        // from the level pack plus the tileset, and its start comes from gridTable
                        // rows 0 and 1 for the current level.
                        Behavior.initMap(240, 320, 16, 16);
                        Behavior.loadLayer(1, readByteArray(0), readByteArray(1), readByteArray(2), tilesetSprite,
                                   true, 16, 0, 0);
                        Behavior.setLayerStart(1, gridTable[0x00][currentLevel], gridTable[0x01][currentLevel]);
                        expandNibbles(readByteArray(3));
                    } catch (Exception errorMap) {
                    }
                    break;
                }

                case 0x03: {
                    // player is cleared before the level's entities are created.
                    player = null;
                    loadEntityData(readByteArray(4));
                    break;
                }

                case 0x04: {
                    // The level pack opened at step 2 stays open through steps 3 and 4 and is
                    // released here.
                    loadCinematics(readByteArray(5));
                    releaseResource();
                    break;
                }

                case 0x05: {
                    animation = new Behavior(sprites[4], 195, 70);
                    animation.play(29, -1);
                    break;
                }

                case 0x06: {
                    // Step 6 opens the object pack and loads animation 0; steps 7 to 56 fall to
                    // the default branch and load animations 1 to 50 from the same pack.
                    clearSpriteCache();
                    loadResource("/10");
                    new StringBuffer().append("load obj sprite step ").append(progressDone - 0x06);
                    Actor2.loadAnimation(progressDone - 0x06);
                    Actor2.spriteFrames[14] = createSprite(14, 3, false, false);
                    if (currentLevel == 5) {
                        Actor2.spriteFrames[44] = createSprite(44, 3, false, false);
                        Actor2.spriteFrames[45] = createSprite(45, 3, false, false);
                        Actor2.spriteFrames[46] = createSprite(46, 3, false, false);
                    }
                    break;
                }

                case 0x39: {
                    System.gc();
                    releaseResource();
                    // Step 57 opens the first character pack and loads tileset 0; steps 58 to 60
                    // in the default branch load tilesets 1 and 3 from other packs and skip 2.
                    loadResource("/11");
                    new StringBuffer().append("load char sprite step ").append(progressDone - 0x39);
                    Actor2.loadTileset(progressDone - 0x39);
                    break;
                }

                case 0x3D: {
                    releaseResource();
                    // Step 61 handles character 0, and steps 62 to 64 handle 1 to 3. Character 2
                    // is skipped, as is any character not both in use and available.
                    int nCharSpriteUse = progressDone - 0x3D;
                    new StringBuffer().append("load char mmap step ").append(nCharSpriteUse);
                    if (!Actor2.frameFlagsA[nCharSpriteUse] ||
                            !Actor2.frameFlagsB[nCharSpriteUse] || nCharSpriteUse == 2) {
                    } else {
                        loadResource(helpLabels3[nCharSpriteUse]);
                        // For this pack, levels 1, 3 and 5 take module map array 1, and other
                        // levels take array 0.
                        if(helpLabels3[nCharSpriteUse] == "/14") {
                            if(currentLevel == 1 || currentLevel == 3 || currentLevel == 5)
                                Actor2.sprites[nCharSpriteUse].setModuleMap(0, readByteArray(1));
                            else
                                Actor2.sprites[nCharSpriteUse].setModuleMap(0, readByteArray(0));
                        } else {
                            Actor2.sprites[nCharSpriteUse].setModuleMap(0, readByteArray(0));
                        }
                        releaseResource();
                    }
                    break;
                }

                case 0x41: {
                    Actor2.updateLayers();
                    Actor2.resetState();
                    qteKey = 0;
                    pendingLoad = false;
                    abortFlag = false;
                    delayTimer = 0;
                    Actor2.bonus = 0;
                    // killCount starts from coins; the bonus count is 3 in boss mode and otherwise
                    // comes from byte 0x24 of saveData.
                    killCount = coins;
                    if (bossMode) {
                        Actor2.lives = 3;
                    } else {
                        Actor2.lives = saveData[0x24];
                    }
                    break;
                }

                case 0x42: {
                    try {
                        new java.lang.StringBuffer().append("Lev : ").append(
                            currentLevel);

                        appendResource(new StringBuffer().append("/").append(
                            getLanguageCode(saveData[0x0])).toString(), 1,
                            hiddenItems[levelIndex(currentLevel)]);
                    } catch (java.lang.Exception loadEx) {
                    }
                    // Last step of phase 1: it loads level strings for the key from levelIndex,
                    // allocates eight actorsB slots (which phase 2 clears), and sets screen state
                    // 0.
                    entities = new Actor2[8];
                    setScreenState(0);
                    break;
                }

                default: {
                    // Steps 7 to 56 map to animation index progressDone - 6, so step 7 gives 1 and
                    // step 56 gives 50.
                    if (progressDone > 6 && progressDone < 0x39) {
                        new StringBuffer().append("load obj sprite step ").append(progressDone - 0x06);
                        Actor2.loadAnimation(progressDone - 0x06);
                    } else {
                        if (progressDone > 0x39 && progressDone < 0x3D) {
                            new StringBuffer().append("*load char sprite step ").append(progressDone - 0x39);
                            int nSprite = progressDone - 0x39;
                            // Tileset 1 comes from /12 and tileset 3 from /13; for tileset 2 the
                            // break leaves the switch without loading anything.
                            if (nSprite == 1) {
                                releaseResource();
                                loadResource("/12");
                            } else {
                                if (nSprite == 2) {
                                    break;
                                } else {
                                    if (nSprite == 3) {
                                        releaseResource();
                                        loadResource("/13");
                                    }
                                }
                            }
                            Actor2.loadTileset(progressDone - 0x39);
                        } else {
                            // The bound excludes 65, which has its own case, so this covers steps
                            // 62 to 64; each character loads mmapCounts entries, with array k
                            // going into module map k.
                            if (progressDone > 0x3D && progressDone < 0x42) {
                                int nCharSpriteUse = progressDone - 0x3D;
                                new StringBuffer().append("load char mmap step ").append(nCharSpriteUse);
                                if (!Actor2.frameFlagsA[nCharSpriteUse] ||
                                        !Actor2.frameFlagsB[nCharSpriteUse] || nCharSpriteUse == 2) {
                                } else {
                                    loadResource(helpLabels3[nCharSpriteUse]);
                                    for (int k = 0; k < mmapCounts[nCharSpriteUse]; k++) {
                                        Actor2.sprites[nCharSpriteUse].setModuleMap(k, readByteArray(k));
                                    }
                                    releaseResource();
                                }
                            }
                        }
                    }
                    break;
                }
            }
        } else if (loadPhase == 2 || loadPhase == 3) {
            int nlooks;

            // Unloading also reloads menu assets only when the pending command is 6 or 15.
            if (nextState != 6 && nextState != 15)
                nlooks = 0;
            else
                nlooks = 1;

            switch (progressDone) {
                case 0x00: {
                    levelName = "ENTITIES --";
                    try {
                        // Every entity reference is dropped, including the slots inside the
                        // arrays, before sprites are released at step 1.
                        Actor2.clearSlots();
                        for (int j = 0; j < 8; j++)
                            entities[j] = null;
                        entities = null;
                        activeSheet = null;
                        Actor2.bossEnemy = null;
                        Actor2.lastHitActor = null;
                        player = null;
                        effectEntity = null;
                        for (int i = 0; i < actors.length; i++)
                            actors[i] = null;
                        for (int i = 0; i < actorsB.length; i++)
                            actorsB[i] = null;
                    } catch (Exception exit) {
                    }
                    break;
                }

                case 0x01: {
                    levelName = "SPRITES --";
                    Actor2.clearAll();
                    animation = null;
                    break;
                }

                case 0x02: {
                    levelName = "TILESETS --";
                    tilesetSprite.unload();
                    tilesetSprite = null;
                    Behavior.unloadLayer(1);

                    // Phase 3 unloads and then reloads: setting progressDone to -1 lets the
                    // increment at the end of this call start phase 1 at step 0.
                    if (loadPhase == 3) {
                        loadPhase = 1;
                        progressDone = -1;
                    }

                    if (nlooks != 0) {
                        try {
                            // Every sound slot except 8 and 21 is freed, then slot 0 is reloaded.
                            for (int k=0; k<26; k++) {
                                if (k != 8 && k != 21)
                                    Behavior.unloadSound(k);
                            }
                            Behavior.loadSound("/3", 0);
                        } catch (Exception bmusic) {
                        }
                        System.gc();
                    }
                    break;
                }

                case 0x03: {
                    if (nlooks != 0) {
                        pauseRequested = false;
                        playMenuMusic = true;
                        // The font is rebuilt only when slot 2 is null or holds the same object as
                        // slot 3.
                        if (sprites[2] != sprites[3] && sprites[2] != null) {
                        } else {
                            System.gc();
                            loadResource("/2");
                            sprites[2] = createSprite(2, 7, false, false);
                            sprites[2].setCharMap((short[]) readObject(0));
                            clearSpriteCache();
                            sprites[2].setPalette(0);
                            releaseResource();
                            System.gc();
                        }
                    }
                    break;
                }

                case 0x04: {
                    if (nlooks != 0) {
                        loadSplash();
                    }
                    break;
                }
            }
        } else if (loadPhase == 5) {
            // Phase 5 clears the sprite cache, reloads the splash, and rebuilds the font if it is
            // missing; its fourth step does nothing.
            switch(progressDone) {
                case 0:
                    clearSpriteCache();
                    break;
                case 1:
                    System.gc();
                    loadSplash();
                    break;
                case 2:
                    if(sprites[2] == null)
                    {
                        loadResource("/2");
                        sprites[2] = createSprite(2, 7, false, false);
                        sprites[2].setCharMap((short[])readObject(0));
                        sprites[2].setPalette(0);
                        releaseResource();
                    }
                    break;
            }
        }

        // While effectsOn is false, each call advances one step; in phase 2, steps 0 to 4 run and
        // progressDone reaches 5 after step 4. A pending boss load then chains straight into phase
        // 1 with effectsOn still false; otherwise effectsOn marks the phase complete.
        if (!Game.effectsOn && ++Game.progressDone >= Game.progressTotal) {
            if (Game.bossActive) {
                Game.loadingMode = 1;
                setState(1);
                Game.bossActive = false;
                return;
            }
            Game.effectsOn = true;
        }
    }

    /**
     * Draws frame 0 of the splash at the screen centre, 120, 160, and draws nothing until
     * loadSplash has run.
     */
    private static void drawSplash() {
        if (Game.cursorSprite != null)
            Game.cursorSprite.drawFrame(screenGraphics, 0, 120, 160, 0);
    }

    /**
     * Loads the splash once from /5, caches it, frees its raw data and releases the pack. Later
     * calls return at once while cursorSprite is set, and setState for phase 1 clears it so it is
     * loaded again.
     */
    private static void loadSplash() {
        if (Game.cursorSprite != null)
            return;

        loadResource("/5");
        Game.cursorSprite = createSprite(11, 1, true, true);
        Game.cursorSprite.buildCache(0, 0, -1, -1);
        Game.cursorSprite.freeData();
        releaseResource();
    }

    /**
     * Builds a sprite from the byte array at slot in the pack opened by the caller's loadResource,
     * reading from offset 0, and selects palette 1. Callers such as the font set-up change the
     * palette afterwards. Garbage collection runs first to free memory before the new sprite data
     * is allocated.
     */
    static Level createSprite(final int slot, final int what, final boolean opaque, final boolean paletteB) {
        System.gc();
        final Level s;
        (s = new Level()).load(readByteArray(slot), 0);
        s.setPalette(1);

        return s;
    }

    private static void removeSpriteSlot(final int idx) {
        Game.sprites[idx] = null;
    }

    private static void setView(final int leftLabel, final int itemCount, final boolean flag) {
        Game.rightSoftLabel = leftLabel;
        Game.leftSoftLabel = itemCount;
    }

    /**
     * Installs a menu: copies the entry ids, records the menu index and the window height, and
     * restores the saved selection from menuPositions[arraySize], or 0 when arraySize is negative.
     * Example: with max 4 and a saved selection of 6, scrollOffset2 becomes 6 - 3 = 3, so entries
     * 3 to 6 are shown.
     */
    private static void setMenuEntries(int arraySize, int[] enabledBitmaskArray, int max, int visible) {
        Game.slotCount = enabledBitmaskArray.length;
        Game.menuId = visible;
        for (int j = 0; j < slotCount; j++) {
            Game.menuItems[j] = enabledBitmaskArray[j];
        }
        Game.scrollOffset2 = 0;
        Game.visibleRows = max;
        Game.selectedSlot = ((arraySize < 0) ? 0 : Game.menuPositions[arraySize]);

        if (Game.selectedSlot >= slotCount)
            Game.selectedSlot = 0;

        if (Game.selectedSlot > max - 1)
            Game.scrollOffset2 = Game.selectedSlot - (max - 1);
    }

    /**
     * Marks every entry equal to i as disabled by setting its high bit. With remove true, the
     * first match and everything after it shift left one place and slotCount drops by one: ids 4,
     * 7, 9 with i 7 become 4, 9 and a count of 2. The last iteration reads k + 1, so the array
     * needs a slot past slotCount.
     */
    private static void removeEntry(int i, boolean remove) {
        boolean matched = false;
        for (int k = 0; k < Game.slotCount; k++) {
            if (Game.menuItems[k] == i) {
                // the high bit marks an entry as disabled
                Game.menuItems[k] |= 0x80000000;
                if (remove) {
                    matched = true;
                }
            }
            if (matched) {
                Game.menuItems[k] = Game.menuItems[k + 1];
            }
        }

        if (!matched)
            return;

        Game.slotCount--;
        Game.scrollOffset2 = 0;

        if (Game.selectedSlot >= Game.slotCount)
            Game.selectedSlot = 0;

        if (Game.selectedSlot > Game.visibleRows - 1)
            Game.scrollOffset2 = Game.selectedSlot - (Game.visibleRows - 1);
    }

    /**
     * Called each menu frame: pulses the highlight width, advances the menu animation chain, and
     * moves the selection on direction keys, wrapping at both ends and skipping disabled entries.
     */
    private static void updateCursor() {
        if (Game.bonusCount > 0) {
            if (Game.firstRun) {
                Game.bubbleWidth2 += 2;
                if (Game.bubbleWidth2 > bonusCount)
                    Game.firstRun = false;
            } else if ((Game.bubbleWidth2 -= 2) < 0) {
                Game.firstRun = true;
            }

            Game.menuDirty = true;
        } else
            Game.bubbleWidth2 = 0;

        // Animations form groups of three, 0-2 up to 24-26. If the last animation of any group is
        // playing, this menu's middle one starts with argument 1; if a middle one is playing, this
        // menu's first starts with -1. menuId picks the group: 0 to 6 map to 0, 6, 3, 12, 15, 18
        // and 24.
        if (animator.getAnimation() != 0xB && animator.getAnimation() != 2 && animator.getAnimation() != 5 &&
                animator.getAnimation() != 0x1A && animator.getAnimation() != 0xE && animator.getAnimation() != 0x17 &&
                animator.getAnimation() != 8 && animator.getAnimation() != 0x11 && animator.getAnimation() != 0x14) {
            if (animator.getAnimation() != 0xA && animator.getAnimation() != 1 && animator.getAnimation() != 7 &&
                    animator.getAnimation() != 0xD && animator.getAnimation() != 0x16 && animator.getAnimation() != 0x19 &&
                    animator.getAnimation() != 4 && animator.getAnimation() != 0x10 && animator.getAnimation() != 0x13) {
            } else
            {
                if (Game.menuId == 0)
                    animator.play(0, -1);
                else if (Game.menuId == 1)
                    animator.play(0x6, -1);
                else if (Game.menuId == 2)
                    animator.play(0x3, -1);
                else if (Game.menuId == 3)
                    animator.play(0xC, -1);
                else if (Game.menuId == 4)
                    animator.play(0xF, -1);
                else if (Game.menuId == 5)
                    animator.play(18, -1);
                else if (Game.menuId == 6)
                    animator.play(24, -1);
                Game.menuDirty = true;
            }
        } else {
            if (Game.menuId == 0)
                animator.play(1, 1);
            else if (Game.menuId == 1)
                animator.play(0x7, 1);
            else if (Game.menuId == 2)
                animator.play(0x4, 1);
            else if (Game.menuId == 3)
                animator.play(0xD, 1);
            else if (Game.menuId == 4)
                animator.play(16, 1);
            else if (Game.menuId == 5)
                animator.play(19, 1);
            else if (Game.menuId == 6)
                animator.play(25, 1);
        }
        final int dirKey = highestPressedKey();

        // Menu 7 moves back on keys 3 and 10; other menus move back on 1 and 8, as returned by
        // highestPressedKey.
        if ((Game.currentState != 7 && (dirKey == 1 || dirKey == 8))
                || (Game.currentState == 7 && (dirKey == 3 || dirKey == 0xA))) {
            // Menu 0x18 moves without calling startSound; the others call startSound(0, 21,
            // false).
            if (Game.currentState != 0x18)
                startSound(0, 21, false);

            Game.bubbleWidth2 = 0;
            Game.firstRun = true;

            // skip disabled entries
            do {
                if (--Game.selectedSlot < Game.scrollOffset2)
                    Game.scrollOffset2--;

                // Wrapping from the top selects the last entry and scrolls so the window ends
                // there: 10 entries with 4 rows give selection 9 and scroll 6, or scroll 0 when
                // all entries fit. At least one entry must be enabled for this loop to end.
                if (Game.selectedSlot < 0) {
                    Game.selectedSlot = Game.slotCount - 1;
                    Game.scrollOffset2 = 0 > Game.slotCount - Game.visibleRows ? 0
                                         : Game.slotCount - Game.visibleRows;
                }
            } while ((Game.menuItems[Game.selectedSlot] & 0x80000000) == 0x80000000);
            Game.menuDirty = true;
        }

        // Menu 7 moves forward on keys 4 and 12; other menus move forward on 2 and 14.
        if ((Game.currentState != 7 && (dirKey == 2 || dirKey == 0xE))
                || (Game.currentState == 7 && (dirKey == 4 || dirKey == 0xC))) {
            Game.bubbleWidth2 = 0;
            Game.firstRun = true;
            if (Game.currentState != 0x18)
                startSound(0, 21, false);

            do {
                if (++Game.selectedSlot > Game.scrollOffset2 + Game.visibleRows - 1)
                    Game.scrollOffset2++;

                // Moving past the last entry wraps to the first and resets the window to the top;
                // as above, the loop needs at least one enabled entry to stop.
                if (Game.selectedSlot == Game.slotCount) {
                    Game.selectedSlot = 0;
                    Game.scrollOffset2 = 0;
                }

            } while ((Game.menuItems[Game.selectedSlot] & 0x80000000) == 0x80000000);
            Game.menuDirty = true;
        }
    }

    /**
     * Advances the menu animation by frameDelta and consumes at most one dialogState request; the
     * result is always false.
     */
    private static boolean handleMenuAction(boolean slowUpdate) {

        // An active dialog turns an idle menu state of 0 into -1.
        if (Game.dialogState != 0 && Game.menuState == 0)
            Game.menuState = -1;

        Game.animator.update(Game.frameDelta);

        if (Game.dialogState == 4) {
            setCommand(Game.nextState);
            Game.dialogState = 0;
        } else {
            if (Game.dialogState == 1) {
                setCommand(4);
                Game.dialogState = 0;
            }
            else {
                if (Game.dialogState == 2) {

                    new java.lang.StringBuffer().append(" gameMenus.GetAnim() ").append(
                        Game.animator.getAnimation());

                    // If the menu animation is not 2 or 11, the open animation 6 or 9 for
                    // bubbleMode is set and the request is cleared. Otherwise 7 or 10 plays with
                    // argument 1 and dialogState stays 2, so the check repeats on later calls
                    // until the animation changes.
                    if (Game.animator.getAnimation() != 2 && Game.animator.getAnimation() != 0xB) {

                        Game.isLoading = true;

                        if (Game.bubbleMode == 0)
                            Game.animator.play(6, -1);
                        else if (Game.bubbleMode == 1)
                            Game.animator.play(9, -1);

                        Game.menuState = 1;
                        Game.dialogState = 0;
                    } else {
                        Game.isLoading = true;
                        if (Game.bubbleMode == 0)
                            Game.animator.play(7, 1);
                        else if (Game.bubbleMode == 1)
                            Game.animator.play(10, 1);
                        Game.menuState = 1;
                    }
                }
                else {
                    // State 3 ends loading and clears the request.
                    if (Game.dialogState == 3) {
                        Game.isLoading = false;
                        Game.menuState = 1;
                        Game.menuDirty = true;
                        Game.dialogState = 0;
                    }
                }
            }
        }

        Game.menuDirty = true;
        return false;
    }

    /**
     * Ignores its arguments and draws the menu at 120, 165.
     */
    private static void paintMenu(final Graphics graphics, final int n, final int n2) {
        showMenuAt(120, 165);
    }

    /**
     * Resets the clip to the full 240x320 screen before painting, then places the animation at x
     * 120 and y n2; n does not move it.
     */
    private static void showMenuAt(final int n, final int n2) {
        setClipArea(0, 0, 240, 320);
        Game.animator.setPosition(120, n2);
        Game.animator.render();
    }

    // ---- members from piece Game.4 ----
/*
 * Holds a game canvas's shared static state. It draws scrolling menu lists and speech bubbles,
 * packs player counters into a 50-byte persistent record, gates sound playback by volume bits and
 * priority, answers tile collision queries, and parses a binary cinematic script into per-track
 * tables. loadCinematics must run before startTrack, stopTrack or stopCinematic, because it sizes
 * the per-track arrays and records each track's byte offset, which startTrack then reads. Save
 * handling needs coinIds to be set first, and the sound helpers read the volume byte from
 * saveData, so loadSave or resetSave must run before them.
 */

/*
 * Every member is static, so all instances of this Canvas share one set of game state.
 */

    public static boolean isDirty;

    /**
     * Draws the visible menu rows. Each row's box comes from the animator's current frame module
     * rectangles, offset by 120,160. The selected row is the one where row + scrollOffset2 equals
     * selectedSlot.
     */
    private static void drawMenuItems(Graphics graphics, int slot) {
        int gap = 3;
        int startSlot = slot;
        int counter = 0;
        Graphics gfx = graphics;
        // If slotCount or cameraY is zero or below, no rows are drawn.
        for (int row = 0; row < (slotCount < visibleRows ? slotCount : visibleRows); row++) {
            int index;
            // Rows wrap around the list: with slotCount 5, scrollOffset2 3 and row 4, the index is
            // 7 % 5 = 2. A negative sum gives a negative remainder in Java, and that row is
            // skipped.
            if ((index = (scrollOffset2 + row) % slotCount) >= 0) {
                int[] rect = new int[4];
                // The module number equals the row, so the frame must hold at least as many
                // modules as there are visible rows.
                animator.getSprite().getModuleRect(animator.getAnimation(), animator.getFrame(), row, rect, 0);
                int code;
                // Only the low 28 bits select the string; the top bits are flags.
                String name = getStringAt(code = menuItems[index] & 0xfffffff);
                sprites[2].prepareText(name.toUpperCase());
                int lineWidth = Level.getTextWidth();
                // Entries with the top bit set use palette 1 and never get the selection
                // highlight.
                if ((menuItems[index] & 0x80000000) == Integer.MIN_VALUE) {
                    sprites[2].setPalette(1);
                } else if (row + scrollOffset2 == selectedSlot) {
                    // Records the selected line's width plus its box width, clamped at zero.
                    if ((bonusCount = lineWidth + rect[2]) < 0) {
                        bonusCount = 0;
                    }
                    sprites[2].setPalette(0);
                    // On screen state 6, the entry whose value matches the active device option
                    // (49 or 130) gets a filled box drawn over a frame one pixel taller on each
                    // side.
                    if (currentState == 6 && (DeviceInfo.isPrimaryOption() && menuItems[index] == 49 || DeviceInfo.isSecondaryOption() && 130 == menuItems[index])) {
                        drawFilledRect(gfx, 120 + rect[0], 160 + rect[1] - 1, rect[2], rect[3] + 2, 16777215);
                        drawFilledRect(gfx, 120 + rect[0], 160 + rect[1], rect[2], rect[3], 6242303);
                    } else if (currentState != 8 && currentState != 10 && currentState != 11 && currentState != 9 && currentState != 12) {
                        screenGraphics.setColor(6242303);
                        fillArc(gfx, 120 + rect[0], 160 + (rect[3] + 2 * rect[1]) / 2 - rect[2] / 2, rect[2], rect[2], 0, 360);
                    } else {
                        sprites[14].drawFrame(gfx, 23, 120, 160 + rect[1] + rect[3] / 2, 0);
                    }
                } else {
                    if (currentState == 6 && (DeviceInfo.isPrimaryOption() && menuItems[index] == 49 || DeviceInfo.isSecondaryOption() && 130 == menuItems[index])) {
                        drawFilledRect(gfx, 120 + rect[0], 160 + rect[1] - 1, rect[2], rect[3] + 2, 16777215);
                        drawFilledRect(gfx, 120 + rect[0], 160 + rect[1], rect[2], rect[3], 0);
                    }
                    sprites[2].setPalette(0);
                }
                // Entries 49 and 130 always end on palette 1, overriding the palette chosen above.
                if (menuItems[index] == 49 || 130 == menuItems[index]) {
                    sprites[2].setPalette(1);
                }
                // Clips text to the row's box so shifted text cannot spill into neighbouring rows;
                // the clip is reset to the full 240 by 320 area after drawing.
                setClipBounds(gfx, 120 + rect[0], 160 + rect[1], rect[2], rect[3]);
                // On the selected row, x moves left by bubbleWidth2 minus the box width; other rows
                // start at the box's left edge.
                if (lineWidth >= rect[2]) {
                    // text wider than its slot scrolls on the selected row
                    sprites[2].drawString(gfx, name.toUpperCase(), 120 + rect[0] - (row + scrollOffset2 == selectedSlot ? bubbleWidth2 - rect[2] : 0), 
                                160 + (rect[3] + 2 * rect[1] + 1) / 2, 6);
                } else {
                    // Text that fits is centred in its box.
                    sprites[2].drawString(gfx, name.toUpperCase(), 120 + (rect[2] + 2 * rect[0]) / 2, 160 + rect[1] + rect[3] / 2 + 1, 3);
                }
                setClipBounds(gfx, 0, 0, 240, 320);
            }
        }
    }

    /**
     * Draws a speech bubble for the string with this id. It measures the text, wraps it at 168
     * pixels when wider, pages it by difficulty lines, shifts the box to stay on screen, then
     * draws the box, the tail and the text. Any exception inside, including division by a zero
     * difficulty, is caught and the bubble stays unfinished.
     */
    private static void drawBubble(int id, int row, int centerX, int baseY) {
        int textId = id;
        String text = getStringAt(id);
        String wrapped = "";
        int offsetX = 0;
        try {
            sprites[3].setPalette(Actor2.textMode <= 0 ? 2 : 0);
            sprites[3].prepareText(text);
            int width = Level.getTextWidth() + 6;
            int height = Level.getTextHeight() + 6;
            // Narrow text keeps a 64-pixel minimum box; the 6 added above is a margin around the
            // measured text.
            if (width < 64) {
                width = 64;
                wrapped = text;
            } else if (width > 168) {
                wrapped = sprites[3].wrapText(text.trim(), 168);
                sprites[3].prepareText(wrapped);
                width = Level.getTextWidth() + 6;
                height = Level.getTextHeight() + 6;
            }
            if (wrapped == "") {
                wrapped = text;
            }
            short[] widths;
            // dialogPageCount is widths[0] divided by difficulty, rounded up: 5 with difficulty 2
            // gives (5 + 1) / 2 = 3. Above one page, the box height holds exactly difficulty lines
            // plus the margin.
            if ((dialogPageCount = ((widths = sprites[3].layoutText(wrapped.trim(), width - 4, -1))[0] + difficulty - 1) / difficulty) > 1) {
                height = difficulty * (sprites[3].getLineHeight() + sprites[3].getLineSpacing()) + 6;
            }
            // keep the bubble inside the screen horizontally
            if (centerX - (width >> 1) <= 0) {
                // A box at centerX 20 with width 80 starts at -20, so offsetX becomes 21 and the
                // left edge lands at 1.
                offsetX = -(centerX - (width >> 1)) + 1;
            }
            // On the right, the edge is pulled 5 pixels inside 235: centerX 220 with width 80 ends
            // at 260, giving offsetX -30. When both edges overflow, this right-side value wins.
            if (centerX + (width >> 1) >= 235) {
                offsetX = 235 - (centerX + (width >> 1)) - 5;
            }
            // The rounded box and tail are drawn only when Actor2.textMode is zero or less;
            // otherwise the text is drawn alone at a fixed position.
            if (Actor2.textMode <= 0) {
                int boxH = height;
                int boxW = width + 2;
                // The box sits 40 pixels above baseY and grows upward with its height.
                int boxY = baseY - height - 40;
                int boxX = centerX - (width >> 1) + offsetX;
                screenGraphics.setColor(16777215);
                screenGraphics.fillRoundRect(boxX, boxY, boxW, boxH, 16, 16);
                screenGraphics.setColor(8816262);
                screenGraphics.drawRoundRect(boxX, boxY, boxW, boxH, 16, 16);
            }
            int flag = 0;
            int bubbleX = centerX;
            int clampX = centerX;
            // Row 1 moves the tail reference 28 pixels left and passes flag 1 to the tail frame;
            // clampX then keeps the tail between 6 and a right limit.
            if (row == 1) {
                bubbleX -= 28;
                flag = 1;
            }
            if (bubbleX < 6) {
                clampX = centerX + (-bubbleX + 6);
            }
            // For row 0 the right limit is 234 - 28 = 206; for row 1 it is 234.
            if (centerX + (1 - row) * 28 > 234) {
                clampX = 234 - (1 - row) * 28;
            }
            if (Actor2.textMode <= 0) {
                sprites[5].drawFrame(screenGraphics, 0, clampX - 3, baseY - 40, flag);
            }
            if (wrapped == "") {
                wrapped = text;
            }
            // With textMode above zero, the text is drawn as one page centred at 120,150 and
            // dialogPageCount is forced to 1.
            if (Actor2.textMode > 0) {
                dialogPageCount = 1;
                sprites[3].drawLayout(screenGraphics, wrapped, widths, 120, 150, dialogPage * 3, -1, 3);
            } else {
                sprites[3].drawLayout(screenGraphics, wrapped, widths, centerX + offsetX + 2, baseY - (height >> 1) - 40, dialogPage * 3, difficulty, 3);
            }
            sprites[3].setPalette(0);
        } catch (Exception exception) {
            new StringBuffer().append("Bubble Draw Failed ").append(exception);
        }
    }

    /**
     * Maps key code 50 to 5 and returns every other code unchanged.
     */
    private static int levelIndex(int key) {
        if (key == 50) {
            key = 5;
        }
        return key;
    }

    /**
     * Shows free text as a dialog bubble. It wraps the text to 193 pixels, stores the wrapped text
     * in appName and its height in scrollOffset, and restarts the animator for the current dialog
     * state. bubbleIndex -1 marks text that did not come from the string table.
     */
    private static void showBubble(String text) {
        bubbleMode = 0;
        bubbleIndex = -1;
        currentText = text;
        appName = sprites[2].wrapText(currentText, 193);
        sprites[2].prepareText(appName);
        scrollOffset = Level.getTextHeight();
        // State 2 replays animation 10. State 5 plays animation 2 and moves to state 2, so a later
        // call behaves like one made from state 2.
        switch (dialogState) {
            case 2: // '\002'
                animator.play(10, 1);
                break;

            case 5: // '\005'
                animator.play(2, 1);
                dialogState = 2;
                break;

            default:
                break;
        }
        menuDirty = true;
        return;
    }

    /**
     * Uses the same layout as showBubble, but the text comes from string id index. bubbleMode
     * becomes 1, bossAlive is set, and dialogChoice and savedAnimState restart at zero.
     */
    private static void showActorBubble(int index, int mode, boolean flag) {
        bubbleMode = 1;
        bossAlive = true;
        bubbleIndex = index;
        int actorId = index;
        currentText = getStringAt(index);
        dialogChoice = 0;
        savedAnimState = 0;
        appName = sprites[2].wrapText(currentText, 193);
        sprites[2].prepareText(appName);
        scrollOffset = Level.getTextHeight();
        switch (dialogState) {
            case 2: // '\002'
                animator.play(10, 1);
                break;

            case 5: // '\005'
                animator.play(2, 1);
                dialogState = 2;
                break;

            default:
                break;
        }
        menuDirty = true;
    }

    /**
     * Replaces the first '%' and the two characters after it with value, so "HP %dd left" with "5"
     * gives "HP 5 left". Text without '%' comes back unchanged; a '%' fewer than three characters
     * from the end makes substring throw.
     */
    public static String replaceFormat(String text, String value)
    {
        int pos;
        if ((pos = text.indexOf('%')) < 0) {
            return text;
        }
        return (new StringBuffer()).append(text.substring(0, pos)).append(value).append(text.substring(pos + 3)).toString();
    }

    /**
     * Lets package callers look up a string by id through getStringAt.
     */
    static String textForId(int id)
    {
        return getStringAt(id);
    }

    /**
     * Maps an action code to one or more held inputs checked through isHeld; unknown codes give
     * false. Codes 2 and 4112 fall through to a final check of input 7, so 2 is down only when 7
     * is held, and 4112 when 3, 10 or 7 is held. Codes 1028, 2304 and 8256 are down when either of
     * their two inputs is held.
     */
    public static boolean isKeyDown(int key)
    {
        boolean pressed = false;
        switch(key)
        {
        case 2: // '\002'
            break;

        case 8: // '\b'
            if(isHeld(9))
                pressed = true;
            return pressed;

        case 128: 
            if(isHeld(13))
                pressed = true;
            return pressed;

        case 512: 
            if(isHeld(15))
                pressed = true;
            return pressed;

        case 1028: 
            if(!isHeld(1) && !isHeld(8))
                return pressed;
            return true;

        case 2304: 
            if(!isHeld(2) && !isHeld(14))
                return pressed;
            return true;

        case 4112: 
            if(isHeld(3) || isHeld(10))
                pressed = true;
            break;

        case 8256: 
            if(!isHeld(4) && !isHeld(12))
                return pressed;
            return true;

        default:
            return pressed;
        }
        if(isHeld(7))
            pressed = true;
        return pressed;
    }

    /**
     * Builds a fresh 50-byte record and zeroes every counter, storing three lives both in byte 36
     * and in Actor2.lives. coinIds must already hold at least one entry, since byte 0 takes
     * coinIds[0]. Nothing is stored until writeSave runs.
     */
    private static void resetSave()
    {
        saveData = new byte[50];
        saveData[7] = 1;
        saveData[6] = 0;
        saveData[9] = 0;
        saveData[0] = (byte)coinIds[0];
        saveData[38] = 0;
        saveData[44] = 0;
        saveData[40] = 0;
        saveData[49] = 0;
        isDirty = false;
        coins = 0;
        killCount = 0;
        energy = 0;
        hitCount = 0;
        ammo = 0;
        missCount = 0;
        saveData[36] = 3;
        Actor2.lives = 3;
        keys = 0;
        Actor2.score = 0;
        cheatMultiplier = 0;
        saveData[37] = 0;
    }

    /**
     * Packs the four counters and the mute flag into saveData, then stores the whole array under
     * the fixed record name through writeRecord. Any exception is swallowed, so callers get no
     * sign of a failed write.
     */
    private static void writeSave()
    {
        try
        {
            // counters are stored big-endian in bytes 20..35
            saveData[20] = (byte)(coins >> 24);
            // coins 300 is stored as 0, 0, 1, 44. The top byte uses >> and the rest use >>>, which
            // yield the same bytes once cast.
            saveData[21] = (byte)(coins >>> 16);
            saveData[22] = (byte)(coins >>> 8);
            saveData[23] = (byte)coins;
            saveData[24] = (byte)(energy >> 24);
            saveData[25] = (byte)(energy >>> 16);
            saveData[26] = (byte)(energy >>> 8);
            saveData[27] = (byte)energy;
            saveData[28] = (byte)(ammo >> 24);
            saveData[29] = (byte)(ammo >>> 16);
            saveData[30] = (byte)(ammo >>> 8);
            saveData[31] = (byte)ammo;
            saveData[32] = (byte)(keys >> 24);
            saveData[33] = (byte)(keys >>> 16);
            saveData[34] = (byte)(keys >>> 8);
            saveData[35] = (byte)keys;
            // Byte 49 is 1 when muted and 0 otherwise; loadSave treats only 1 as muted.
            if(isDirty)
                saveData[49] = 1;
            else
                saveData[49] = 0;
            String extra = "";
            byte[] extraBytes = null;
            if(!"".equals(extra) && extra != null)
                extraBytes = extra.getBytes();
            writeRecord("Spidey5", saveData, 0, saveData.length, extraBytes);
        }
        catch(Exception exception) { }
    }

    /**
     * Reads the record back, or builds and stores a fresh one when none exists. Each counter is
     * rebuilt from its big-endian bytes, masked with 0xff so negative bytes do not sign-extend,
     * and also copied into killCount, hitCount, missCount and cheatMultiplier.
     */
    private static void loadSave()
    {
        if((saveData = loadRecord("Spidey5")) == null)
        {
            resetSave();
            writeSave();
        } else
        {
            coins = (saveData[20] & 0xff) << 24 | (saveData[21] & 0xff) << 16 | (saveData[22] & 0xff) << 8 | saveData[23] & 0xff;
            killCount = coins;
            energy = (saveData[24] & 0xff) << 24 | (saveData[25] & 0xff) << 16 | (saveData[26] & 0xff) << 8 | saveData[27] & 0xff;
            hitCount = energy;
            ammo = (saveData[28] & 0xff) << 24 | (saveData[29] & 0xff) << 16 | (saveData[30] & 0xff) << 8 | saveData[31] & 0xff;
            missCount = ammo;
            cheatMultiplier = keys = (saveData[32] & 0xff) << 24 | (saveData[33] & 0xff) << 16 | (saveData[34] & 0xff) << 8 | saveData[35] & 0xff;
            Actor2.lives = saveData[36];
            isDirty = saveData[49] == 1;
            // Byte 37 is cleared in memory on every load.
            saveData[37] = 0;
        }
        // If byte 0 matches no entry in coinIds, it falls back to coinIds[0], the same default
        // resetSave uses.
        int found = 0;
        for(int index = 0; index < coinIds.length; index++)
            if(coinIds[index] == saveData[0])
            {
                found = 1;
                break;
            }

        if(found == 0)
            saveData[0] = (byte)coinIds[0];
    }

    /**
     * Resets all progress but keeps bytes 0 to 5, which include the chosen id in byte 0 and the
     * sound bits in byte 1. It then writes and reloads so counters, lives and mute match the new
     * record. An exception at any step is swallowed.
     */
    private static void reloadSave()
    {
        try
        {
            byte backup[] = new byte[6];
            for(int i = 0; i < 6; i++)
                backup[i] = saveData[i];

            resetSave();
            for(int i = 0; i < 6; i++)
                saveData[i] = backup[i];

            writeSave();
            loadSave();
        }
        catch(Exception exception) { }
    }

    /**
     * Sets the palette on font sprite 3 before drawing, and that palette stays set after the call.
     */
    private static void drawLabel(int id, int palette, String text, int x1, int y1, int color)
    {
        sprites[3].setPalette(palette);
        sprites[3].drawString(screenGraphics, text, x1, y1, color);
    }

    /**
     * Byte 1 doubles as sound flags: startSound reads bit 0 for sounds 0 to 7 and bit 1 for sounds
     * 8 and above, and isVolumeOn treats any value above zero as on. A volume above 127 casts to a
     * negative byte and reads as off.
     */
    private static void setVolume(int volume)
    {
        saveData[1] = (byte)volume;
    }

    private static boolean isVolumeOn()
    {
        if(saveData[1] > 0)
            return true;
        else
            return false;
    }

    /**
     * Starts sound index on channel 0 unless something blocks it. While channel 0 plays, a current
     * index below 8 is never interrupted; otherwise the new sound must have a smaller soundPriorities
     * value than the current one. For example, current 10 with value 5 is replaced by 12 with
     * value 3, but not by 12 with value 5. A negative index is ignored.
     */
    static void startSound(int menu, int index, boolean force)
    {
        if(index < 0)
            return;
        if(isChannelPlaying(0) && currentSound < 8)
            return;
        if(isChannelPlaying(0) && soundPriorities[index] >= soundPriorities[currentSound])
            return;
        if((saveData[1] & 1) == 1 && index < 8 || (saveData[1] & 2) == 2 && index >= 8)
        {
            Behavior.playSound(0, index, 1, 100, 100);
            currentSound = index;
        }
    }

    /**
     * Reports whether channel index is playing; any exception reads as false, so callers treat the
     * channel as idle.
     */
    private static boolean isChannelPlaying(int index)
    {
        try
        {
            return Behavior.isSoundPlaying(index);
        }
        catch(Exception exception)
        {
            return false;
        }
    }

    /**
     * Ignores the channel argument and acts on channel 0, and only while the volume byte is above
     * zero.
     */
    static void updateAudio(int channel)
    {
        if(isVolumeOn())
            Behavior.updateSound(0);
    }

    /**
     * Like updateAudio, this always targets channel 0 and does nothing while the volume byte is
     * zero or below.
     */
    private static void stopAudio(int channel)
    {
        if(isVolumeOn())
            Behavior.stopSound(0);
    }

    /**
     * Indexes 21 and 8 both belong to the upper group, so they play only when bit 1 of the volume
     * byte is set.
     */
    private static void selectRecentItem()
    {
        startSound(0, 21, false);
    }

    private static void selectAltItem()
    {
        startSound(0, 8, false);
    }

    private static void flushAudio()
    {
        Behavior.flushSounds();
    }

    /**
     * Converts pixels to 16-pixel tiles. The arithmetic shift rounds toward negative infinity, so
     * x from -15 to -1 maps to tile -1, outside the map.
     */
    public static boolean isOpenTile(int x1, int y1)
    {
        if(!hasTileFlag(x1 >> 4, y1 >> 4, 8))
            return true;
        return false;
    }

    /**
     * Tests flag 2. Off the map this is always false, because only flags sharing a bit with 12
     * report true there.
     */
    public static boolean isHitTile(int x1, int y1)
    {
        return hasTileFlag(x1 / 16, y1 / 16, 2);
    }

    /**
     * Answers a tile flag query from layer 1. Off the map, flags sharing a bit with 12 are true,
     * so flag 8 makes isOpenTile false at the edges. Tile ids of 255 or more report true only for
     * flag 0; smaller ids are tested against decodedNibbles.
     */
    private static boolean hasTileFlag(int tileX, int tileY, int flag)
    {
        if(tileX < 0 || tileY < 0 || tileX >= Behavior.getWidthInTiles(1) || tileY >= Behavior.getLayerHeight(1))
        {
            if((12 & flag) != 0)
                return true;
            else
                return false;
        }
        int tile;
        if((tile = Behavior.getTile(1, tileX, tileY)) >= 255)
        {
            if(flag == 0)
                return true;
            else
                return false;
        }
        if((decodedNibbles[tile] & flag) != 0)
            return true;
        else
            return false;
    }

    /**
     * Parses a cinematic script once into per-track tables without running it. The header is a
     * count byte, then a little-endian 16-bit id and a track count byte for each cinematic. Tracks
     * follow in order: a type byte, a flags byte, two more bytes for types 2 and 3, and a
     * little-endian event count. Each event then has two bytes, an op count byte, and ops of one
     * command byte plus a fixed number of argument bytes.
     */
    private static void loadCinematics(byte[] data)
    {
        totalTrackCount = 0;
        short pos = 1;
        // A count byte of 0 leaves every table empty.
        cinematicIds = new short[cinematicCount = data[0] & 0xff];
        iCineTrackCount = new byte[cinematicCount];
        (new StringBuffer()).append("_nCinematicsCount=").append(cinematicCount);
        for(int t = 0; t < cinematicCount; t++)
        {
            // Bytes 5, 0 give id 5, because the low byte comes first.
            cinematicIds[t] = (short)((data[pos + 1] & 0xff) << 8 | data[pos] & 0xff);
            short next = (short)(pos + 2);
            byte counts[] = iCineTrackCount;
            pos = (short)(next + 1);
            counts[t] = data[next];
            // Summing track counts gives every cinematic's tracks consecutive indexes.
            totalTrackCount += iCineTrackCount[t];
        }

        (new StringBuffer()).append("total tracks: ").append(totalTrackCount);
        trackOffsets = new short[totalTrackCount + 1];
        trackActive = new boolean[totalTrackCount];
        trackFrame = new int[totalTrackCount];
        trackKind = new byte[totalTrackCount];
        trackFlags = new byte[totalTrackCount];
        trackLastKeyframe = new int[totalTrackCount];
        trackNextKeyframe = new int[totalTrackCount];
        trackEnd = new int[totalTrackCount];
        trackStepX = new int[totalTrackCount];
        trackStepY = new int[totalTrackCount];
        actors = new Actor2[totalTrackCount];
        actorsB = new Actor2[totalTrackCount];
        // The raw bytes are kept because startTrack later reads actor ids and event data from
        // them.
        byteBuffer = data;
        int idx = 0;
        for(int t = 0; t < cinematicCount; t++)
        {
            for(int tr = 0; tr < iCineTrackCount[t]; tr++)
            {
                // Offsets are held as short, so the script must stay below 32768 bytes or later
                // positions wrap negative.
                trackOffsets[idx] = pos;
                byte ctr = data[pos];
                trackKind[idx] = ctr;
                trackFlags[idx] = data[pos + 1];
                short headerEnd = (short)(pos + 2);
                // Types 2 and 3 carry two extra header bytes; for type 2, startTrack reads them as
                // an actor id.
                if(ctr == 2 || ctr == 3)
                    headerEnd += 2;
                short evCount = (short)((data[headerEnd + 1] & 0xff) << 8 | data[headerEnd] & 0xff);
                pos = (short)(headerEnd + 2);
                for(int ev = 0; ev < evCount; ev++)
                {
                    // Each event starts with two bytes that are skipped here, followed by its op
                    // count.
                    short countPos = (short)(pos + 2);
                    pos = (short)(countPos + 1);
                    byte opCount = data[countPos];
                    // skip each command's arguments
                    for(int op = 0; op < opCount; op++)
                    {
                        short cur = pos;
                        pos++;
                        byte cmd;
                        // This table fixes each command's argument size. An unlisted command takes
                        // no argument bytes, so a new command with arguments needs a case here, or
                        // every later offset is misread.
                        switch(cmd = data[cur])
                        {
                        default:
                            break;

                        case 11: // '\013'
                        case 12: // '\f'
                        case 21: // '\025'
                        case 23: // '\027'
                        case 24: // '\030'
                        case 31: // '\037'
                        case 34: // '"'
                        case 38: // '&'
                        case 41: // ')'
                        case 43: // '+'
                        case 44: // ','
                        case 50: // '2'
                        case 51: // '3'
                        case 52: // '4'
                        case 56: // '8'
                        case 58: // ':'
                        case 67: // 'C'
                            pos += 4;
                            break;

                        case 35: // '#'
                        case 60: // '<'
                        case 61: // '='
                        case 65: // 'A'
                        case 66: // 'B'
                        case 68: // 'D'
                            pos += 6;
                            break;

                        case 39: // '\''
                            pos += 6;
                            break;

                        case 36: // '$'
                        case 57: // '9'
                        case 59: // ';'
                        case 63: // '?'
                            pos += 8;
                            break;

                        case 13: // '\r'
                            pos += 5;
                            break;

                        case 32: // ' '
                        case 37: // '%'
                        case 53: // '5'
                        case 54: // '6'
                        case 62: // '>'
                        case 64: // '@'
                        case 69: // 'E'
                        case 70: // 'F'
                        case 71: // 'G'
                        case 73: // 'I'
                            pos += 2;
                            break;

                        case 42: // '*'
                        case 22: // '\026'
                            pos++;
                            break;

                        case 55: // '7'
                            pos += 10;
                            break;

                        case 72: // 'H'
                            pos += 6;
                            break;

                        case 74: // 'J'
                            pos += 4;
                            break;
                        }
                    }

                }

                idx++;
            }

        }

        // Sentinel entry marking the end of the last track, so trackOffsets[t + 1] bounds every
        // track t.
        trackOffsets[totalTrackCount] = pos;
    }

    /**
     * Restarts a track from its beginning. It releases any previous actor through stopTrack, marks
     * the track active with index and frame -1 and zero angle and speed, and stores its end offset
     * in trackEnd and its first event offset in trackNextKeyframe. flag sets bit 1 of the track's flags;
     * false clears it.
     */
    private static void startTrack(int track, boolean flag)
    {
        (new StringBuffer()).append("Starting track ").append(track);
        stopTrack(track);
        trackActive[track] = true;
        trackFrame[track] = -1;
        trackLastKeyframe[track] = -1;
        trackEnd[track] = trackOffsets[track + 1];
        trackStepX[track] = 0;
        trackStepY[track] = 0;
        // Skips the type and flags bytes. For type 2 the next two bytes are the actor id, and the
        // event count is skipped before reaching the first event.
        int ptr = trackOffsets[track] + 2;
        switch(trackKind[track])
        {
        default:
            break;

        case 2: // '\002'
            short actorId = (short)((byteBuffer[ptr + 1] & 0xff) << 8 | byteBuffer[ptr] & 0xff);
            ptr += 2;
            Actor2 actor = Actor2.findById(actorId);
            (new StringBuffer()).append("Getting actor = ").append(actorId);
            if(actor != null)
            {
                actors[track] = actor;
                // Only actors of kind 1, 2, 3, 5, 6, 35 or a character kind receive event 22;
                // other actors are bound without it. A missing actor leaves the slot null.
                if(actor.kind == 3 || actor.kind == 1 || actor.kind == 6 || actor.kind == 5 || actor.kind == 35 || actor.kind == 2 || Actor2.isKnockdownState(actor.kind))
                    actor.onEvent(22, -1);
            }
            break;

        case 3: // '\003'
            actorsB[track] = Actor2.findById((short)((byteBuffer[ptr + 1] & 0xff) << 8 | byteBuffer[ptr] & 0xff));
            ptr += 2;
            break;
        }
        ptr += 2;
        trackNextKeyframe[track] = ptr;
        if(flag)
            trackFlags[track] |= 2;
        else
            trackFlags[track] &= 0xfffffffd;
    }

    /**
     * Deactivates a track and releases its actors. The bound actor gets event 23, except a kind 6
     * actor whose params[29] is 1. Both actor slots are cleared, so a second stop sends nothing.
     */
    private static void stopTrack(int track)
    {
        trackActive[track] = false;
        Actor2 actor;
        if((actor = actors[track]) != null && (actor.kind != 6 || actor.params[29] != 1))
            actor.onEvent(23, -1);
        actors[track] = null;
        actorsB[track] = null;
        return;
    }

    /**
     * Finds the first cinematic with this id and applies action to all its tracks: 0 stops and
     * releases them, 1 pauses by clearing trackActive while keeping actors, and 2 resumes. Other
     * values change nothing but still return true. Returns false when no cinematic matches.
     */
    private static boolean stopCinematic(int cinematic, int action)
    {
        for(int t = 0; t < cinematicCount; t++)
        {
            if(cinematicIds[t] != cinematic)
                continue;
            int mode = action;
            int cin = t;
            // The first track is the sum of earlier track counts: with counts 3, 2, 4, the third
            // cinematic covers tracks 5 to 8.
            int start = 0;
            for(int k = 0; k < cin; k++)
                start += iCineTrackCount[k];

            // activeTrackStart and activeTrackCount keep this range after the call; an id that is
            // not found leaves their previous values.
            activeTrackStart = start;
            activeTrackCount = iCineTrackCount[cin];
            for(int k = 0; k < activeTrackCount; k++)
                switch(mode)
                {
                case 0: // '\0'
                    stopTrack(activeTrackStart + k);
                    break;

                case 1: // '\001'
                    trackActive[activeTrackStart + k] = false;
                    break;

                case 2: // '\002'
                    trackActive[activeTrackStart + k] = true;
                    break;

                default:
                    break;
                }

            (new StringBuffer()).append("Stop Cinematic Track ").append(t);
            return true;
        }

        return false;
    }

    // ---- members from piece Game.5 ----
/*
 * Runs scripted cinematics for a canvas-based game from parallel static arrays indexed by
 * cinematic number. cinematicIds maps event ids to cinematics, iCineTrackCount gives each
 * cinematic's track count, and tracks are stored back to back, so a cinematic's first track is the
 * sum of the counts before it. startCinematic finds a cinematic by event id and enterCinematic
 * resets units, switches screen state and starts its tracks, saving the range in activeTrackStart and
 * activeTrackCount. endCinematic stops that saved range, so it must follow enterCinematic;
 * background cinematics start tracks without saving it.
 */

















    // Clears bit 2 on every track of the cinematic bound to the given event id.
    private static boolean clearTrackFlags(final int eventId)
    {
        int cinematicIndex = 0;
        boolean trackCleared = false;
        // Linear search that stops at the first cinematic with a matching event id; returns false
        // if none matches.
        while (cinematicIndex < cinematicCount)
        {
            if (cinematicIds[cinematicIndex] == eventId)
            {
                // The matched cinematic's index is also the number of earlier cinematics to sum.
                // With counts {2,3,4} and index 2, the offset is 2+3=5.
                int trackOffset = 0;
                int trackIndex = 0;
                while (trackIndex < cinematicIndex)
                {
                    trackOffset += iCineTrackCount[trackIndex];
                    ++trackIndex;
                }
                trackIndex = 0;
                while (trackIndex < iCineTrackCount[cinematicIndex])
                {
                    // The mask keeps every bit except the value 2, so a trigger of 7 becomes 5 and
                    // a trigger of 5 stays 5.
                    trackFlags[trackOffset + trackIndex] &= 0xFFFFFFFD;
                    ++trackIndex;
                }
                trackCleared = true;
                break;
            }
            ++cinematicIndex;
        }
        return trackCleared;
    }

    private static boolean startCinematic(final int nCineID, final boolean bool)
    {
        // cinematicSkippable and the view change are applied before the lookup, so they stick even
        // when no cinematic matches and false is returned.
        cinematicSkippable = bool;
        if (bool)
        {
            setView(-2, 5, false);
        }
        int iCurCineID = 0;
        while (iCurCineID < cinematicCount)
        {
            if (cinematicIds[iCurCineID] == nCineID)
            {
                new StringBuffer().append("StartCinematicID    CINE ID STORAGE   ").append(nCineID);
                enterCinematic(iCurCineID);
                return true;
            }
            ++iCurCineID;
        }
        new StringBuffer().append("Fail to Start Cinematic  : ").append(nCineID);
        return false;
    }

    private static void enterCinematic(final int iCineID)
    {
        // Walks the unit list starting at slot 1, clearing each unit's target and counter so none
        // carries an action into the cinematic.
        Actor2 unit = Actor2.slots[1];
        while (unit != null)
        {
            unit.target = -1;
            unit.counter = 0;
            unit = unit.next;
        }
        setScreenState(2);
        // Counts how many cinematics have been entered.
        ++delayTimer;
        new StringBuffer().append("Set Game State to Cinematic ").append(delayTimer);
        bossActor = null;
        // The player may be absent; enterState is only called when it has a state.
        if (player != null)
        {
            player.paused = true;
            if (player.sprite != null)
            {
                player.enterState(0);
            }
        }
        // First track of this cinematic is the sum of track counts of all earlier ones.
        int trackIndex = 0;
        int tempCurCine = 0;
        while (tempCurCine < iCineID)
        {
            trackIndex += iCineTrackCount[tempCurCine];
            ++tempCurCine;
        }
        activeTrackStart = trackIndex;
        // This cinematic's track count; endCinematic reads it as the number of tracks to stop.
        activeTrackCount = iCineTrackCount[iCineID];
        tempCurCine = 0;
        while (tempCurCine < activeTrackCount)
        {
            startTrack(activeTrackStart + tempCurCine, false);
            ++tempCurCine;
        }
    }

    private static void startBackgroundCinematic(final int iEventID, final boolean bool)
    {
        new StringBuffer().append("_nCinematicsCount = ").append(cinematicCount);

        int tempCineID = 0;
        while (tempCineID < cinematicCount)
        {
            if (cinematicIds[tempCineID] == iEventID)
            {
                new StringBuffer().append("StartBackGroundCinematicID ").append(iEventID);
                // Unlike startCinematic, this leaves screen state and the saved track range
                // unchanged, and does nothing if no cinematic matches.
                playCinematicTracks(tempCineID, bool);
                return;
            }
            ++tempCineID;
        }
    }

    private static void playCinematicTracks(final int nCineNum, final boolean bool)
    {
        int tempCurCine = 0;
        int n = 0;
        while (n < nCineNum)
        {
            tempCurCine += iCineTrackCount[n];
            ++n;
        }
        // With counts {2,3,4} and nCineNum 1, tracks 2 through 4 are started.
        new StringBuffer().append("Num of tracks in : ").append(nCineNum).append(" = ").append(iCineTrackCount[nCineNum]);
        n = 0;
        while (n < iCineTrackCount[nCineNum])
        {
            startTrack(tempCurCine + n, bool);
            ++n;
        }
    }

    private static void endCinematic()
    {
        // player must be non-null here, unlike in enterCinematic.
        player.onEvent(23, -1);
        int nCurTrack = 0;
        while (nCurTrack < activeTrackCount)
        {
            stopTrack(activeTrackStart + nCurTrack);
            ++nCurTrack;
        }
        // Moves the screen from the cinematic state 2 set in enterCinematic to state 3.
        setScreenState(3);
    }

    // ---- members from piece Game.6 ----
/*
 * Plays scripted cinematics: each track is a run of keyframes in one shared byte stream, stepped
 * once per frame, that moves the camera or a per-track actor and fires game commands. A keyframe
 * holds a little-endian 16-bit frame number, an op count, and that many opcodes with little-endian
 * operands. When a track's frame counter reaches the frame number, every op runs, and the gap to
 * the next keyframe's position op becomes a per-frame x/y step. runAllTracks drives the foreground
 * range of tracks and reports when all are done, while stopIdleTracks advances every other active
 * track and restarts or stops it once it finishes. All state lives in static arrays indexed by
 * track number, and positions are fixed point with 8 fractional bits.
 */



   // Advances one cinematic track by a frame; returns true once the track has finished.
   private static boolean executeTrack(int trackIndex) {
      // A value of -1 in trackNextKeyframe marks a track with no keyframes left. Only this path returns
      // true, so a track reports done on the call after the one that consumed its last keyframe.
      if (trackNextKeyframe[trackIndex] == -1) {
         return true;
      } else {
         // The counter advances before the comparison, so a keyframe stamped N fires on the call
         // that brings the counter to N.
         ++trackFrame[trackIndex];
         // The header is two bytes, low byte first, sign-extended by the short cast. For example,
         // bytes 0x2C,0x01 give 300 and bytes 0x10,0xFF give -240.
         short delay = (short)((byteBuffer[trackNextKeyframe[trackIndex] + 1] & 255) << 8 | (byteBuffer[trackNextKeyframe[trackIndex]] & 255));
         // Only an exact match fires the keyframe. On every other frame the track only applies its
         // step, and only when interpolation is on.
         if (trackFrame[trackIndex] == delay) {
            int pos = trackNextKeyframe[trackIndex] + 2;
            // The op count is one unsigned byte, so a keyframe carries 0 to 255 ops; pos then
            // walks each opcode byte and its operands.
            int count = byteBuffer[pos++] & 255;

            for(int opIndex = 0; opIndex < count; ++opIndex) {
               short targetX;
               short targetY;
               int op;
               // Each case must consume exactly its operand bytes, even when it ignores them,
               // because the next opcode is read from wherever pos ends. An opcode not listed here
               // consumes nothing.
               switch (op = byteBuffer[pos++] & 255) {
                  case 11:
                     // Coordinates are signed 16-bit little-endian values, read the same way as
                     // the header.
                     targetX = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     targetY = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     // Target slot 1 is set and then read back, rather than targetX/targetY being
                     // copied, so the camera's fixed-point position (pixel << 8) matches whatever
                     // Behavior stores.
                     Behavior.setTarget(1, targetX, targetY);
                     cameraEntity.posX = Behavior.getTargetX(1) << 8;
                     cameraEntity.posY = Behavior.getTargetY(1) << 8;
                     Actor2.updateNearActors();
                     // fadeOut tells runAllTracks that updateNearActors already ran this frame, so it is
                     // not called a second time there.
                     fadeOut = true;
                     bossActor = null;
                     break;
                  case 12:
                     targetX = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     targetY = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     // Like op 11, but the operands name the point to centre on, so half the
                     // screen is subtracted. With a 240x320 screen, (500,400) puts the camera
                     // corner at (380,240). Unlike op 11, this op neither calls updateNearActors nor sets
                     // fadeOut.
                     Behavior.setTarget(1, targetX - screenWidth / 2, targetY - screenHeight / 2);
                     cameraEntity.posX = Behavior.getTargetX(1) << 8;
                     cameraEntity.posY = Behavior.getTargetY(1) << 8;
                     bossActor = null;
                     break;
                  case 13:
                     // Op 13 carries one byte and two shorts, 5 bytes in all, and they are only
                     // skipped here.
                     ++pos;
                     pos += 2;
                     pos += 2;
                     break;
                  case 21:
                     short sx;
                     if (true) {
                        StringBuffer debugText = new StringBuffer();
                        debugText.append("Object Track Index ").append(trackIndex);
                     }

                     sx = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     short sy = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     if (true) {
                        StringBuffer debugText = new StringBuffer();
                        debugText.append("Object SetPos ").append(trackIndex).append(", ").append(sx).append(", ").append(sy);
                     }

                     // Positions are stored scaled by 256, so pixel 100 becomes 25600.
                     actors[trackIndex].posX = sx << 8;
                     actors[trackIndex].posY = sy << 8;
                     break;
                  case 22:
                     ++pos;
                     if (actors[trackIndex] != null && actors[trackIndex].sprite != null) {
                        int animIndex = byteBuffer[pos - 1] & 255;
                        if (true) {
                           StringBuffer debugText = new StringBuffer();
                           debugText.append("Object ").append(actors[trackIndex].entityId).append(" SetAnim ").append(animIndex);
                        }

                        actors[trackIndex].sprite.play(animIndex, -1);
                     }
                     break;
                  case 23:
                     // The 32-bit flags word is little-endian: the byte at pos holds bits 0-7 and
                     // the byte at pos+3 holds bits 24-31.
                     int flags = (byteBuffer[pos + 3] & 255) << 24 | (byteBuffer[pos + 2] & 255) << 16 | (byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255);
                     pos += 4;
                     if (true) {
                        StringBuffer debugText = new StringBuffer();
                        debugText.append("Sprite ").append(actors[trackIndex].animId).append(" mmap ").append(actors[trackIndex].bombCount).append(" Object AddFlags ").append(flags);
                     }

                     // Bit 23 (8388608) is mirrored into the actor's dead field and bit 29
                     // (536870912) into paused, besides being kept in flags.
                     if ((flags & 8388608) != 0) {
                        actors[trackIndex].dead = true;
                     }

                     if ((flags & 536870912) != 0) {
                        if (true) {
                           StringBuffer debugText = new StringBuffer();
                           debugText.append("Stop the Object Anim at Index = ").append(trackIndex);
                        }

                        actors[trackIndex].paused = true;
                     }

                     // As in op 43, the word's bits are ORed into the actor's flags.
                     actors[trackIndex].flags |= flags;
                     break;
                  case 24:
                     int flags2 = (byteBuffer[pos + 3] & 255) << 24 | (byteBuffer[pos + 2] & 255) << 16 | (byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255);
                     pos += 4;
                     if (true) {
                        StringBuffer trackStroke = new StringBuffer();
                        trackStroke.append("Sprite ").append(actors[trackIndex].animId).append(" mmap ").append(actors[trackIndex].bombCount).append(" Object RemoveFlags ").append(flags2);
                     }

                     // The same two bits clear dead and paused, and all bits in the word are
                     // masked out of flags. For example, flags 0x0F with operand 0x05 leave 0x0A.
                     if ((flags2 & 8388608) != 0) {
                        actors[trackIndex].dead = false;
                     }

                     if ((flags2 & 536870912) != 0) {
                        if (true) {
                           StringBuffer debugText = new StringBuffer();
                           debugText.append("Resume the Object Anim  at Index = ").append(trackIndex);
                        }

                        actors[trackIndex].paused = false;
                     }

                     actors[trackIndex].flags &= ~flags2;
                     break;
                  case 31:
                     // Ops 31 and 32 only skip their operands, 4 and 2 bytes respectively.
                     pos += 2;
                     pos += 2;
                     break;
                  case 32:
                     pos += 2;
                     break;
                  case 34:
                     targetX = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     targetY = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     // Ops 34 to 36 differ only in how many shorts they carry; missing arguments
                     // reach notifyEntity as -1.
                     notifyEntity(targetX, targetY, -1, -1);
                     break;
                  case 35:
                     targetX = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     targetY = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     short arg2 = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     notifyEntity(targetX, targetY, arg2, -1);
                     break;
                  case 36:
                     targetX = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     targetY = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     arg2 = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     short arg3 = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     notifyEntity(targetX, targetY, arg2, arg3);
                     break;
                  case 37:
                     targetX = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     // In ops 37 to 39, 57 and 63 the first operand is itself the command id
                     // passed to executeCommand, with unused slots set to -1. From op 50 on, most
                     // ops pass a fixed id instead.
                     executeCommand(targetX, -1, -1, -1, -1);
                     break;
                  case 38:
                     targetX = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     targetY = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     executeCommand(targetX, targetY, -1, -1, -1);
                     break;
                  case 39:
                     targetX = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     targetY = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     arg2 = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     executeCommand(targetX, targetY, arg2, -1, -1);
                     break;
                  case 41:
                     targetX = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     targetY = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     // Ops 41 to 44 act on the track's actorsB entry with no null check, so a
                     // track using them must have one.
                     actorsB[trackIndex].posX = targetX << 8;
                     actorsB[trackIndex].posY = targetY << 8;
                     break;
                  case 42:
                     int animIndex = byteBuffer[pos++] & 255;
                     actorsB[trackIndex].sprite.play(animIndex, -1);
                     break;
                  case 43:
                     int flags3 = (byteBuffer[pos + 3] & 255) << 24 | (byteBuffer[pos + 2] & 255) << 16 | (byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255);
                     pos += 4;
                     // Here bit 23 only sets dead and skips the flag update entirely, so a word
                     // with bit 23 set changes no other flags; op 44 mirrors this for clearing.
                     if ((flags3 & 8388608) != 0) {
                        actorsB[trackIndex].dead = true;
                     } else {
                        actorsB[trackIndex].flags |= flags3;
                     }
                     break;
                  case 44:
                     int flags4 = (byteBuffer[pos + 3] & 255) << 24 | (byteBuffer[pos + 2] & 255) << 16 | (byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255);
                     pos += 4;
                     if ((flags4 & 8388608) != 0) {
                        actorsB[trackIndex].dead = false;
                     } else {
                        actorsB[trackIndex].flags &= ~flags4;
                     }
                     break;
                  case 50:
                     targetX = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     targetY = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     if (true) {
                        StringBuffer sameDataBuffer = new StringBuffer();
                        sameDataBuffer.append("START CINEMATIC CCMD CALL  ").append(targetX).append("   ").append(targetY);
                        StringBuffer trackType = new StringBuffer();
                        trackType.append("Starting ").append(targetY);
                     }

                     // Op 50 passes its two shorts on to command 100.
                     executeCommand(100, targetX, targetY, -1, -1);
                     break;
                  case 51:
                     targetX = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     targetY = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     executeCommand(104, targetX, targetY, -1, -1);
                     break;
                  case 52:
                     targetX = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     targetY = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     executeCommand(105, targetX, targetY, -1, -1);
                     break;
                  case 53:
                     targetX = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     executeCommand(103, targetX, -1, -1, -1);
                     break;
                  case 54:
                     targetX = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     executeCommand(106, targetX, -1, -1, -1);
                     break;
                  case 55:
                     targetX = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     targetY = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     arg2 = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     arg3 = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     short arg4 = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     // Op 55 reads five shorts and issues three commands in this order: 104 with
                     // the first two, 105 with the fourth and fifth, and 106 with the third.
                     executeCommand(104, targetX, targetY, -1, -1);
                     executeCommand(105, arg3, arg4, -1, -1);
                     executeCommand(106, arg2, -1, -1, -1);
                     break;
                  case 56:
                     targetX = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     targetY = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     executeCommand(107, targetX, targetY, -1, -1);
                     break;
                  case 57:
                     targetX = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     targetY = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     arg2 = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     arg3 = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     // Ops 57 and 59 are alternatives chosen by conditionResult: 57 acts only while it is
                     // true and 59 only while it is false. Both consume 8 bytes either way.
                     if (conditionResult) {
                        executeCommand(targetX, targetY, arg2, arg3, -1);
                     }
                     break;
                  case 58:
                     targetX = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     targetY = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     executeCommand(109, targetX, targetY, -1, -1);
                     break;
                  case 59:
                     targetX = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     targetY = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     arg2 = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     arg3 = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     if (!conditionResult) {
                        executeCommand(110, targetX, targetY, arg2, arg3);
                     }
                     break;
                  case 60:
                     targetX = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     targetY = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     arg2 = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     executeCommand(111, targetX, targetY, arg2, -1);
                     // canContinue is one-shot: the first op 60 seen while it is set also calls
                     // startSound(0, 21, false), and clearing it stops later op 60s from repeating
                     // that call.
                     if (canContinue) {
                        startSound(0, 21, false);
                        canContinue = false;
                     }
                     break;
                  case 61:
                     targetX = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     targetY = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     arg2 = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     executeCommand(112, targetX, targetY, arg2, -1);
                     break;
                  case 62:
                     targetX = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     executeCommand(113, targetX, -1, -1, -1);
                     break;
                  case 63:
                     targetX = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     targetY = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     arg2 = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     arg3 = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     executeCommand(targetX, targetY, arg2, arg3, -1);
                     break;
                  case 64:
                     targetX = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     executeCommand(116, targetX, -1, -1, -1);
                     break;
                  case 65:
                     targetX = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     targetY = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     arg2 = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     executeCommand(118, targetX, targetY, arg2, -1);
                     break;
                  case 66:
                     targetX = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     targetY = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     arg2 = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     executeCommand(119, targetX, targetY, arg2, -1);
                     break;
                  case 67:
                     targetX = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     targetY = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     executeCommand(121, targetX, targetY, -1, -1);
                     break;
                  case 68:
                     targetX = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     targetY = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     arg2 = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     executeCommand(122, targetX, targetY, arg2, -1);
                     break;
                  case 69:
                     targetX = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     executeCommand(123, targetX, -1, -1, -1);
                     break;
                  case 70:
                     targetX = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     executeCommand(124, targetX, -1, -1, -1);
                     break;
                  case 71:
                     targetX = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     executeCommand(129, targetX, -1, -1, -1);
                     break;
                  case 72:
                     targetX = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     targetY = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     arg2 = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     executeCommand(134, targetX, targetY, arg2, -1);
                     break;
                  case 73:
                     targetX = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     executeCommand(135, targetX, -1, -1, -1);
                     break;
                  case 74:
                     targetX = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     targetY = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     executeCommand(136, targetX, targetY, -1, -1);
               }
            }

            // The steps are zeroed first, so a track whose next keyframe has no matching position
            // op holds still until that keyframe.
            trackStepX[trackIndex] = 0;
            trackStepY[trackIndex] = 0;
            // trackLastKeyframe receives the offset of the keyframe just run, read before trackNextKeyframe moves
            // on.
            trackLastKeyframe[trackIndex] = trackNextKeyframe[trackIndex];
            // Reaching the end offset marks the track finished, and executeTrack reports that as
            // true on the next call.
            if (pos >= trackEnd[trackIndex]) {
               trackNextKeyframe[trackIndex] = -1;
            } else {
               // Prepare per-frame movement steps towards the next keyframe's position
               trackNextKeyframe[trackIndex] = pos;
               // base equals this keyframe's frame number, because the counter just matched it, so
               // frameArg - base is the number of frames until the next keyframe.
               int base = trackFrame[trackIndex];
               short frameArg = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
               short refX;
               short refY;
               int dx;
               int dy;
               int frameDelta2;
               // The lookahead at pos+3 skips the next header (2 frame bytes plus the count) and
               // reads that keyframe's first opcode. Only a position op there (11 or 12, 21, 41)
               // yields a step, with its x at pos+4 and its y at pos+6.
               switch (trackKind[trackIndex]) {
                  case 1:
                     if (byteBuffer[pos + 3] == 11) {
                        refX = (short)((byteBuffer[pos + 4 + 1] & 255) << 8 | (byteBuffer[pos + 4] & 255));
                        refY = (short)((byteBuffer[pos + 6 + 1] & 255) << 8 | (byteBuffer[pos + 6] & 255));
                        // Both the distance and the frame gap are scaled by 256 before
                        // fixedDivide. The quotient is added each frame to a position held in
                        // 1/256-pixel units, so covering 100 pixels in 40 frames needs 640 units
                        // per frame.
                        trackStepX[trackIndex] = fixedDivide((refX - Behavior.getTargetX(1)) << 8, (frameArg - base) << 8);
                        trackStepY[trackIndex] = fixedDivide((refY - Behavior.getTargetY(1)) << 8, (frameArg - base) << 8);
                     } else if (byteBuffer[pos + 3] == 12) {
                        // The lookahead applies op 12's centring too, so the step aims at the same
                        // corner that op will set.
                        int centeredX = (short)((byteBuffer[pos + 4 + 1] & 255) << 8 | (byteBuffer[pos + 4] & 255)) - screenWidth / 2;
                        int centeredY = (short)((byteBuffer[pos + 6 + 1] & 255) << 8 | (byteBuffer[pos + 6] & 255)) - screenHeight / 2;
                        trackStepX[trackIndex] = fixedDivide((centeredX - Behavior.getTargetX(1)) << 8, (frameArg - base) << 8);
                        trackStepY[trackIndex] = fixedDivide((centeredY - Behavior.getTargetY(1)) << 8, (frameArg - base) << 8);
                     }
                     break;
                  case 2:
                     if (byteBuffer[pos + 3] == 21) {
                        refX = (short)((byteBuffer[pos + 4 + 1] & 255) << 8 | (byteBuffer[pos + 4] & 255));
                        refY = (short)((byteBuffer[pos + 6 + 1] & 255) << 8 | (byteBuffer[pos + 6] & 255));
                        // For actors, the start is the actor's current fixed-point position rather
                        // than a Behavior target, so dx - dy is already the gap in 1/256 pixels.
                        dx = refX << 8;
                        dy = actors[trackIndex].posX;
                        frameDelta2 = (frameArg - base) << 8;
                        trackStepX[trackIndex] = fixedDivide(dx - dy, frameDelta2);
                        dx = refY << 8;
                        dy = actors[trackIndex].posY;
                        frameDelta2 = (frameArg - base) << 8;
                        trackStepY[trackIndex] = fixedDivide(dx - dy, frameDelta2);
                     }
                     break;
                  case 3:
                     if (byteBuffer[pos + 3] == 41) {
                        refX = (short)((byteBuffer[pos + 4 + 1] & 255) << 8 | (byteBuffer[pos + 4] & 255));
                        refY = (short)((byteBuffer[pos + 6 + 1] & 255) << 8 | (byteBuffer[pos + 6] & 255));
                        dx = refX << 8;
                        dy = actorsB[trackIndex].posX;
                        frameDelta2 = (frameArg - base) << 8;
                        trackStepX[trackIndex] = fixedDivide(dx - dy, frameDelta2);
                        dx = refY << 8;
                        dy = actorsB[trackIndex].posY;
                        frameDelta2 = (frameArg - base) << 8;
                        trackStepY[trackIndex] = fixedDivide(dx - dy, frameDelta2);
                     }
               }
            }
         } else if ((trackFlags[trackIndex] & 1) != 0) {
            switch (trackKind[trackIndex]) {
               case 1:
                  // The step is applied to Behavior's target slot 1 and converted back with
                  // fromFixed, then the camera is reloaded from that target so both stay in step.
                  // updateNearActors and fadeOut follow, as in op 11.
                  cameraEntity.posX = (Behavior.getTargetX(1) << 8) + trackStepX[trackIndex];
                  cameraEntity.posY = (Behavior.getTargetY(1) << 8) + trackStepY[trackIndex];
                  Behavior.setTarget(1, fromFixed(cameraEntity.posX), fromFixed(cameraEntity.posY));
                  cameraEntity.posX = Behavior.getTargetX(1) << 8;
                  cameraEntity.posY = Behavior.getTargetY(1) << 8;
                  Actor2.updateNearActors();
                  fadeOut = true;
                  break;
               case 2:
                  // Type 2 skips a missing actor and calls updateScreenPos after each move, which
                  // type 3 does not do.
                  if (actors[trackIndex] != null) {
                     actors[trackIndex].posX += trackStepX[trackIndex];
                     actors[trackIndex].posY += trackStepY[trackIndex];
                     actors[trackIndex].updateScreenPos();
                  }
                  break;
               case 3:
                  actorsB[trackIndex].posX += trackStepX[trackIndex];
                  actorsB[trackIndex].posY += trackStepY[trackIndex];
            }
         }

         // Returns false even on the frame that used up the track; completion shows on the next
         // call.
         return false;
      }
   }

   /**
    * Steps the foreground tracks from activeTrackStart to activeTrackStart + activeTrackCount - 1
    * and returns true only when all of them have finished. With a count of 0 it returns true.
    */
   private static boolean runAllTracks() {
      boolean allDone = true;
      // fadeOut is cleared before the tracks run, so it reflects only this frame's camera updates.
      fadeOut = false;

      for(int i = 0; i < activeTrackCount; ++i) {
         // &= does not short-circuit, so every track is stepped each frame, even after one reports
         // unfinished.
         allDone &= executeTrack(activeTrackStart + i);
      }

      // Makes sure updateNearActors runs in a frame where no camera track called it.
      if (!fadeOut) {
         Actor2.updateNearActors();
      }

      return allDone;
   }

   /**
    * Besides stopping finished tracks, this advances every active track outside the foreground
    * range by one frame.
    */
   private static void stopIdleTracks() {
      for(int trackIndex = 0; trackIndex < totalTrackCount; ++trackIndex) {
         // The range test stops foreground tracks, already stepped by runAllTracks, from advancing
         // twice. Because && short-circuits, executeTrack runs only when the first two tests pass.
         if (trackActive[trackIndex] && (trackIndex < activeTrackStart || trackIndex >= activeTrackStart + activeTrackCount) && executeTrack(trackIndex)) {
            // Bit 1 of trackFlags makes a background track loop: it restarts through
            // startTrack(trackIndex, true) one frame after its last keyframe, since that is when
            // executeTrack first returns true. Otherwise stopTrack ends it.
            if ((trackFlags[trackIndex] & 2) != 0) {
               startTrack(trackIndex, true);
            } else {
               stopTrack(trackIndex);
               if (true) {
                  StringBuffer debugText = new StringBuffer();
                  debugText.append("Background Cinematic ").append(trackIndex).append(" Stopped");
               }
            }
         }
      }

   }

    // ---- members from piece Game.7 ----
/*
 * Interprets single scripted commands for a J2ME game canvas. It switches on an integer command
 * type and changes shared static state: cinematics, a running condition result, persistent save
 * bytes, the camera position, overlays, and single actors looked up through Actor2 by index.
 * Conditional logic is spread across several calls: one command picks AND or OR accumulation and
 * seeds the result, two more load the operands, another compares them, and later commands run a
 * cinematic or a nested command only when the result is true or false. Several commands call
 * executeCommand again, either to start a cinematic or to run a command whose fields are shifted
 * one place left. Positions are kept in 8-bit fixed point, so pixel values are shifted by 8 on the
 * way in and on the way out.
 */

/*
 * All state is static, so every command acts on one shared game session whichever Game instance
 * runs it.
 */


    /**
     * Right camera bound in fixed point, recomputed by command 139 as the level width in tiles
     * times 16 pixels, shifted left by 8.
     */
    /**
     * Right limit of the camera when facing left. The camera's left edge stays at or below this
     * minus one screen width (61440 = 240 << 8).
     */
    static int cameraRightX;

    // Runs one scripted command; the meaning of the parameters depends on the command type.
    static void executeCommand(int type, int param, int param2, int offset, int scriptOffset) {
        int x;
        int y;
        // Types with no case, such as 115 or 144, fall to the default and do nothing.
        switch(type) {
        case 10:
        case 11:
        case 12:
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
            // The command type itself is passed on, so the receiving entity learns which of these
            // codes fired; param is the entity argument.
            notifyEntity(param, type, -1, -1);
            break;
        case 100:
            // Cleared before the form is checked, so even a form value that starts nothing still
            // turns auto save off.
            autoSave = false;
            // param picks the form: 0 regular, 1 background played once, 2 background looping,
            // 1000 or more skippable; values 3 through 999 and negatives start nothing.
            if (param == 0) {
                new StringBuffer().append("Start a Regular Cinematic form with cinematic Id = ").append(param2);
                startCinematic(param2, false);
            } else if (param == 1) {
                new StringBuffer().append("Start a play once Background Cinematic form with cinematic Id = ").append(param2);
                startBackgroundCinematic(param2, false);
            } else if (param == 2) {
                new StringBuffer().append("Start a loop Background Cinematic form with cinematic Id = ").append(param2);
                startBackgroundCinematic(param2, true);
            } else if (param >= 1000) {
                new StringBuffer().append("Start a Regular Skippable Cinematic form with cinematic Id = ").append(param2);
                // For example, param 1059 leaves 59 here while param2 still names the cinematic
                // that normally starts.
                cinematicId = param % 1000;
                // Only this one combination starts the cinematic from cinematicId without
                // skipping; every other skippable form starts param2 with skipping allowed.
                if (isDirty && currentLevel == 0 && param == 1059) {
                    startCinematic(cinematicId, false);
                } else {
                    startCinematic(param2, true);
                }
                
            }
            break;
        case 101:
            new StringBuffer().append("Hey Stop Cinematic ID ").append(param).append(" cmd ").append(param2);
            stopCinematic(param, param2);
            break;
        case 102:
            new StringBuffer().append("Stop Cinematic when its finished running ID ").append(param);
            clearTrackFlags(param);
            break;
        case 103:
            new StringBuffer().append("INIT CONDITION MODE ").append(param);
            // Mode 0 seeds the result true for AND accumulation; mode 1 seeds it false for OR
            // accumulation; any other value leaves both flags unchanged.
            switch(param) {
            case 0:
                conditionResult = true;
                conditionOr = false;
                break;

            case 1:
                conditionResult = false;
                conditionOr = true;
                break;
            }
            break;
        case 104:
            // Value sources: 0 or 1 is taken literally, 2 takes param2, 3 takes the current
            // condition result as 1 or 0, 4 takes the save byte at index param2, and 5 takes the
            // temporary value there.
            if (param < 2) {
                new StringBuffer().append("Set false/true Condition Value 1 = ").append(param);
                conditionValue1 = param;
            } else if (param == 2) {
                new StringBuffer().append("Set variable Condition Value 1 = ").append(param2);
                conditionValue1 = param2;
            } else if (param == 3) {
                if (conditionResult) {
                    conditionValue1 = 1;
                } else {
                    conditionValue1 = 0;
                }
            } else if (param == 4) {
                new StringBuffer().append(param2).append(" Set data Condition Value 1 = ").append(saveData[param2]);
                conditionValue1 = saveData[param2];
            } else if (param == 5) {
                new StringBuffer().append("Set temp Condition Value 1 = ").append(tempValues[param2]);
                conditionValue1 = tempValues[param2];
            }
            break;
        case 105:
            // Same value sources as the first operand, stored in the second operand.
            if (param < 2) {
                new StringBuffer().append("Set false/true Condition Value 2 = ").append(param);
                conditionValue2 = param;
            } else if (param == 2) {
                new StringBuffer().append("Set variable Condition Value 2 = ").append(param2);
                conditionValue2 = param2;
            } else if (param == 3) {
                if (conditionResult) {
                    conditionValue2 = 1;
                } else {
                    conditionValue2 = 0;
                }
            } else if (param == 4) {
                new StringBuffer().append("Set data Condition Value 2 = ").append(saveData[param2]);
                conditionValue2 = saveData[param2];
            } else if (param == 5) {
                new StringBuffer().append("Set temp Condition Value 2 = ").append(tempValues[param2]);
                conditionValue2 = tempValues[param2];
            }
            break;
        case 106:
            // In the second condition mode any matching comparison sets the result; otherwise all must match.
            switch(param) {
            // AND example: after mode 0 the result is true; comparing 3 with 3 keeps it true, then
            // comparing 2 with 5 sets it false, and it stays false until command 103 seeds it
            // again. In OR mode no comparison here ever clears a true result.
            case 0:
                if (conditionOr) {
                    if (conditionValue1 == conditionValue2) {
                        conditionResult = true;
                    }
                } else if (conditionValue1 == conditionValue2 && conditionResult) {
                    conditionResult = true;
                } else {
                    conditionResult = false;
                }
                break;

            case 1:
                if (conditionOr) {
                    if (conditionValue1 != conditionValue2) {
                        conditionResult = true;
                    }
                } else if (conditionValue1 != conditionValue2 && conditionResult) {
                    conditionResult = true;
                } else {
                    conditionResult = false;
                }
                break;

            case 2:
                if (conditionOr) {
                    if (conditionValue1 < conditionValue2) {
                        conditionResult = true;
                    }
                } else if (conditionValue1 < conditionValue2 && conditionResult) {
                    conditionResult = true;
                } else {
                    conditionResult = false;
                }
                break;

            case 3:
                if (conditionOr) {
                    if (conditionValue1 > conditionValue2) {
                        conditionResult = true;
                    }
                } else if (conditionValue1 > conditionValue2 && conditionResult) {
                    conditionResult = true;
                } else {
                    conditionResult = false;
                }
                break;

            case 4:
                if (conditionOr) {
                    if (conditionValue1 >= conditionValue2) {
                        conditionResult = true;
                    }
                } else if (conditionValue1 >= conditionValue2 && conditionResult) {
                    conditionResult = true;
                } else {
                    conditionResult = false;
                }
                break;

            case 5:
                if (conditionOr) {
                    if (conditionValue1 <= conditionValue2) {
                        conditionResult = true;
                    }
                } else if (conditionValue1 <= conditionValue2 && conditionResult) {
                    conditionResult = true;
                } else {
                    conditionResult = false;
                }
                break;
            }
            new StringBuffer().append("New Condition Result = ").append(conditionResult);
            break;
        case 107:
            // Starts the same cinematic forms as command 100, but only when the result is true,
            // and it neither clears autoSave nor applies the special first-level case.
            if (conditionResult) {
                if (param == 0) {
                    new StringBuffer().append("Conditions Regular Cinematic Id = ").append(param2);
                    startCinematic(param2, false);
                } else if (param == 1) {
                    new StringBuffer().append("Conditions play once Background Cinematic Id = ").append(param2);
                    startBackgroundCinematic(param2, false);
                } else if (param == 2) {
                    new StringBuffer().append("Conditions loop Background Cinematic Id = ").append(param2);
                    startBackgroundCinematic(param2, true);
                } else if (param >= 1000) {
                    new StringBuffer().append("Conditions  a Regular Skippable Cinematic form with cinematic Id = ").append(param2);
                    cinematicId = param % 1000;
                    startCinematic(param2, true);
                }
            }
            break;
        case 108:
            if (conditionResult) {
                // The nested command takes param as its type and each later field moves one place
                // left, so param2 becomes the nested param, offset its param2 and scriptOffset its
                // offset; its last field is always -1.
                executeCommand(param, param2, offset, scriptOffset, -1);
            }
            break;
        case 109:
            // Mirror of command 107: the cinematic starts only when the condition result is false.
            if (!conditionResult) {
                if (param == 0) {
                    new StringBuffer().append("Conditions Regular Cinematic Id = ").append(param2);
                    startCinematic(param2, false);
                } else if (param == 1) {
                    new StringBuffer().append("Conditions play once Background Cinematic Id = ").append(param2);
                    startBackgroundCinematic(param2, false);
                } else if (param == 2) {
                    new StringBuffer().append("Conditions loop Background Cinematic Id = ").append(param2);
                    startBackgroundCinematic(param2, true);
                } else if (param >= 1000) {
                    new StringBuffer().append("Conditions  Regular Skippable Cinematic form with cinematic Id = ").append(param2);
                    cinematicId = param % 1000;
                    startCinematic(param2, true);
                }
            }
            break;
        case 110:
            // Mirror of command 108 for a false result, with the same field shift.
            if (!conditionResult) {
                executeCommand(param, param2, offset, scriptOffset, -1);
            }
            break;
        case 111:
            // Message command: param holds the text id, param2 an actor index and offset the
            // display order.
            waitKeyRelease = false;
            // An actor target needs a positive index and an order of zero or more; a missing actor
            // ends the command with only isShowingAll cleared.
            if (param2 > 0 && offset >= 0) {
                if (Actor2.findById(param2) == null) {
                    break;
                }
                // Order 0 starts a fresh sequence, so messages on every actor in list 1 are
                // cleared first.
                if (offset == 0) {
                    waitKeyRelease = true;
                    for(Actor2 actor = Actor2.slots[1]; actor != null; actor = actor.next) {
                        actor.messageId = -1;
                        actor.messageOrder = 0;
                    }

                }
                Actor2 target = Actor2.findById(param2);
                // Text ids wrap at 1024 and are offset by 141, e.g. param 1030 gives 147.
                target.messageId = 141 + param % 1024;
                target.messageOrder = offset;
                speakerId = target.entityId;
            } else if (offset < 0) {
                // A negative offset shows the text as a title and stores 12 minus offset, e.g. -1
                // gives 13 and -3 gives 15.
                int i = 13 - offset - 1;
                speakerId = 0;
                String s = getStringAt(141 + param % 1024);
                setMessage(s);
                goldCount = i;
            } else {
                speakerId = 0;
                new StringBuffer().append("param2 = ").append(param).append(" ").append(currentLevel);
                setMessage(getStringAt(141 + param % 1024));
            }
            // Every branch that did not break early reaches here, so combo progress is reset each
            // time a message is shown.
            setScreenState(1);
            dialogPage = 0;
            dialogPageCount = 0;
            break;
        case 112:
            // Same value sources as the condition operands, but the value is written to the save
            // byte at index offset.
            if (param < 2) {
                new StringBuffer().append("Set false/true RMS Value  = ").append(param);
                saveData[offset] = (byte)param;
            } else if (param == 2) {
                new StringBuffer().append("Set variable RMS").append(offset).append("Value  = ").append(param2);
                saveData[offset] = (byte)param2;
            } else if (param == 3) {
                if (conditionResult) {
                    saveData[offset] = 1;
                } else {
                    saveData[offset] = 0;
                }
            } else if (param == 4) {
                new StringBuffer().append("Set RMS data RMS Value = ").append(saveData[param2]);
                saveData[offset] = saveData[param2];
            } else if (param == 5) {
                new StringBuffer().append("Set RMS data temp value = ").append(tempValues[param2]);
                saveData[offset] = (byte)tempValues[param2];
            }
            // Writing index 19 can raise the byte at index 9, but only when the normalized value
            // is larger than it and below 13; the save is then flushed.
            if (offset == 19 && levelIndex(saveData[offset]) > saveData[9] && levelIndex(saveData[offset]) < 13) {
                saveData[9] = (byte)levelIndex(saveData[offset]);
                writeSave();
            }
            break;
        case 113: {
            // Centers the view on the actor: its fixed-point position becomes pixels and half the
            // screen size is subtracted, e.g. an actor at x 300 on a 240-wide screen asks for
            // scroll x 180.
            if (Actor2.findById(param) == null) {
                break;
            }
            Actor2 focus;
            if ((focus = Actor2.findById(param)) != null) {
                x = fromFixed(focus.posX);
                y = fromFixed(focus.posY);
                Behavior.setTarget(1, x - screenWidth / 2, y - screenHeight / 2);
                // The camera entity takes the scroll values read back from Behavior, not the
                // requested ones, converted back to fixed point.
                int viewX = Behavior.getTargetX(1);
                int viewY = Behavior.getTargetY(1);
                cameraEntity.posX = viewX << 8;
                cameraEntity.posY = viewY << 8;
                bossActor = null;
            }
            break;
        }
        case 114:
            new StringBuffer().append("Load next level called ").append(param);
            new StringBuffer().append(" GetLevelIndex(param2) : ").append(levelIndex(param)).append(" gameRMSData[RMS.LAST_LEVEL] ").append(saveData[9]).append(" gameMissionMode : ").append(bossMode);
            // Replaces elapsedTime with the whole seconds since its old millisecond value, less
            // pausedSeconds, e.g. an old value 10000 ms ago with pausedSeconds 4 leaves 6.
            elapsedTime = (System.currentTimeMillis() - elapsedTime) / 1000L - (long)pausedSeconds;
            // Outside boss mode, progress is kept: the reached level index only rises, and lives
            // are stored before the flush. In boss mode, score and timers are zeroed instead.
            if (!bossMode) {
                if (levelIndex(param) > saveData[9]) {
                    saveData[9] = (byte)levelIndex(param);
                }
                saveData[36] = (byte)Actor2.lives;
                new StringBuffer().append("TRACE SET SPIDEY LIVES ").append(Actor2.lives);
                new StringBuffer().append("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! Save Last Level = ").append(saveData[9]);
                writeSave();
            } else {
                retryCount = bonus = 0;
                elapsedTime = pauseStartMillis = levelScore = 0L;
                pausedSeconds = 0;
            }
            new StringBuffer().append("tutorial from extras: ").append(false).append("  cActor.fromExtras: ").append(false);
            // Branch order matters: param 51 comes first, then param 50 or boss mode, and only
            // then does param2 choose between the two plain level loads; any other param2 changes
            // nothing after the save above.
            if (param == 51) {
                loadingMode = 2;
                setCommand(4);
                coins = killCount;
                menuPositions[0] = 0;
                saveData[9] = 5;
                writeSave();
                nextState = 15;
                animator.play(2, 1);
            } else if (param == 50 || bossMode) {
                checkpointActive = false;
                if (bossMode) {
                    coins = killCount;
                }
                menuPositions[0] = 0;
                loadingMode = 2;
                // Only param 50 on level 5 leads to state 15 and sets index 9 to 5; boss mode or
                // any other level leads to state 6. This branch flushes the save last, after these
                // writes.
                if (param == 50 && currentLevel == 5) {
                    nextState = 15;
                    saveData[9] = 5;
                } else {
                    nextState = 6;
                }
                setCommand(4);
                animator.play(2, 1);
                writeSave();
            } else if (param2 == -1) {
                // param2 -1 and 0 both load param as the next level with state 14 and load type 3;
                // they differ in the command passed to setCommand, and only -1 clears pendingExit.
                currentLevel = param;
                nextState = 14;
                loadingMode = 3;
                setCommand(19);
                pauseRequested = false;
            } else if (param2 == 0) {
                currentLevel = param;
                nextState = 14;
                loadingMode = 3;
                setCommand(4);
            }
            break;
        case 116: {
            int label = labelIds[param];
            // param indexes labelIds, and the label found there is the item selected.
            startSound(0, labelIds[param], false);
            break;
        }
        case 118: {
            if (Actor2.findById(param2) == null) {
                break;
            }
            Actor2 target;
            (target = Actor2.findById(param2)).messageId = 141 + param % 1024;
            target.messageOrder = offset;
            break;
        }
        case 119:
            if (param < 2) {
                new StringBuffer().append("Set false/true TEMP Value  = ").append(param);
                tempValues[offset] = (byte)param;
            } else if (param == 2) {
                new StringBuffer().append("Set variable TEMP").append(offset).append("Value  = ").append(param2);
                tempValues[offset] = (byte)param2;
            } else if (param == 3) {
                if (conditionResult) {
                    tempValues[offset] = 1;
                } else {
                    tempValues[offset] = 0;
                }
            } else if (param == 4) {
                new StringBuffer().append("Set TEMP data TEMP Value = ").append(tempValues[param2]);
                tempValues[offset] = (byte)tempValues[param2];
            } else if (param == 5) {
                new StringBuffer().append("Set TEMP data temp value = ").append(tempValues[param2]);
                tempValues[offset] = (byte)tempValues[param2];
            }
            break;
        case 120: {
            new StringBuffer().append("Remove battlezone ").append(activeZoneId);
            Actor2 zone;
            // The zone fields below are reset even when no zone is active, so repeating the
            // command leaves the same idle state.
            if ((zone = activeZone) != null) {
                // A zone may carry a cinematic to start when it is removed.
                if (zone.params[0] != -1 && zone.params[0] != 65535) {
                    // The zone's params[1] becomes the form and params[0] the cinematic id of a
                    // nested command 100.
                    executeCommand(100, zone.params[1], zone.params[0], -1, -1);
                }
                zone.unlink();
            }
            activeZone = null;
            activeZoneId = -1;
            Actor2.battleZoneTimer = 0;
            break;
        }
        case 121:
            new StringBuffer().append("CALLING TRANSITION IN/OUT ? ").append(param);
            new StringBuffer().append("CALLING TRANSITION EFFECT ").append(param2);
            // The pair (1,0) sets animation state 1, (1,1) sets 0 and restarts letterboxStep, and
            // any other pair sets -1.
            if (param == 1 && param2 == 0) {
                animState = 1;
            } else if (param == 1 && param2 == 1) {
                animState = 0;
                letterboxStep = 0;
            } else {
                animState = -1;
            }
            break;
        case 122:
            // Pixel coordinates become fixed point, e.g. 10 becomes 2560.
            Actor2.spawnAt(param, param2 << 8, offset << 8);
            break;
        case 123:
            Actor2.scriptValue = param;
            break;
        case 124:
            if (Actor2.findById(param) == null) {
                break;
            }
            Actor2.findById(param).setAction(1);
            break;
        case 125: {
            new StringBuffer().append("Setting ground, ").append(param).append(" ").append(param2);
            // Moves actor param onto ground param2 while keeping its offset above the ground base;
            // a missing actor or ground ends the command with nothing changed.
            if (Actor2.findById(param) == null || Actor2.findById(param2) == null) {
                break;
            }
            Actor2 mover = Actor2.findById(param);
            Actor2 ground = Actor2.findById(param2);
            Actor2 previousGround;
            // A groundId of 0 means no ground yet, so the new ground stands in as the previous one
            // and deltaY comes out 0.
            if (mover.bombCount == 0) {
                previousGround = ground;
            } else {
                previousGround = Actor2.findById(mover.bombCount);
            }
            // deltaY is the shift between the two base heights, e.g. previous base 100 and new
            // base 140 pixels give 40 pixels, or 10240 in fixed point.
            int deltaY = ground.bounds[1] - previousGround.bounds[1];
            int offsetY = mover.posY - previousGround.bounds[1];
            int newY = ground.bounds[1] + offsetY;
            // newHeight always equals deltaY, because offsetY cancels the mover's own position.
            int newHeight = newY - mover.posY;
            mover.bombCount = ground.entityId;
            // For this type and subtype, a lower ground adds to height while a higher ground
            // replaces height outright; other actors always add deltaY.
            if ((mover.kind == 5 || mover.kind == 35) && mover.lastFrame == 84) {
                new StringBuffer().append(ground.entityId).append(" Set Y = ").append(newY >> 8).append(" Height = ").append(newHeight >> 8);
                mover.posY += deltaY;
                if (newHeight < 0) {
                    mover.altitude += newHeight;
                } else {
                    mover.altitude = newHeight;
                }
            } else {
                mover.posY += deltaY;
                mover.altitude += deltaY;
            }
            new StringBuffer().append("Y = ").append(mover.posY >> 8).append("  Min : ").append(ground.params[1] >> 8).append("  max: ").append(ground.params[2] >> 8);
            // A bound of 0 means none; otherwise the position is clamped to params[1] as minimum
            // and params[2] as maximum, with the minimum checked first.
            if (ground.params[1] != 0 && mover.posY < ground.params[1]) {
                new StringBuffer().append("Spidermans Y is too low! (Y = ").append(mover.posY).append("   Min : ").append(ground.params[1]);
                mover.posY = ground.params[1];
            }
            if (ground.params[2] != 0 && mover.posY > ground.params[2]) {
                new StringBuffer().append("Spidermans Y is too high! (Y = ").append(mover.posY).append("   Max : ").append(ground.params[2]);
                mover.posY = ground.params[2];
            }
            // Becomes the ground that later commands such as 137 record.
            Actor2.currentGround = ground;
            break;
        }
        case 126: {
            Actor2 target;
            // Only type 4 targets take param2 into params[13].
            if ((target = Actor2.findById(param)) != null && target.kind == 4) {
                target.params[13] = param2;
            }
            break;
        }
        case 127:
            clearInput();
            // Only dialog numbers 0 through 9 start anything; other values only clear input.
            // Example: param 3 with param2 1 plays sequence 24 and sets cursorIndex 250.
            if (param >= 0 && param <= 9) {
                abortFlag = true;
                pendingLoad = false;
                qteKey = param;
                dialogScene.play(param + (param2 != 1 ? 0 : 21), -1);
                // The player stays busy until command 128 releases it.
                player.busy = true;
                if (param2 == 1) {
                    qteHoldTime = 250;
                } else {
                    qteHoldTime = 0;
                }
            }
            break;
        case 128:
            player.busy = false;
            abortFlag = false;
            // In main mode 2 the cinematic ends and game state resets before the next cinematic
            // starts.
            if (gameplayMode == 2) {
                endCinematic();
                resetGameState();
            }
            // A pending load starts param as a regular cinematic; otherwise sequence 43 plays and
            // param2 starts. Either way pendingLoad ends up false.
            if (pendingLoad) {
                executeCommand(100, 0, param, -1, -1);
                pendingLoad = false;
            } else {
                dialogScene.play(43, 1);
                executeCommand(100, 0, param2, -1, -1);
            }
            delayTimer = 1500;
            break;
        case 129: {
            new StringBuffer().append("Setting ground, ").append(param);
            if (Actor2.findById(param) == null) {
                break;
            }
            Actor2 ground = Actor2.findById(param);
            // Puts the player directly on the ground with zero height, without the offset keeping
            // of command 125.
            player.altitude = 0;
            Actor2.currentGround = ground;
            player.bombCount = ground.entityId;
            break;
        }
        case 130:
            abilityUnlocked = !abilityUnlocked;
            // Uses the current height to move the player's position when flipping.
            player.posY -= player.altitude;
            break;
        case 131:
            // The assignment toggles frozen, and the new value picks the branch: mode 101 when it
            // became true, otherwise height and action are reset.
            if (frozen = !frozen) {
                player.setAction(101);
                break;
            } else {
                player.altitude = 0;
                player.setAction(0);
                break;
            }
        case 132:
            hidden = !hidden;
            // param2 1 forces hidden off, whatever the toggle gave.
            if (param2 == 1) {
                hidden = false;
            }
            if (hidden) {
                Actor2.findById(param);
            }
            break;
        case 133:
            darkened = !darkened;
            break;
        case 134:
            alpha = param;
            // For example, 300 becomes 255.
            if (param > 255) {
                alpha = 255;
            }
            break;
        case 135:
            if ((selectedActor = Actor2.findById(param)) != null) {
                setScreenState(5);
            }
            break;
        case 136:
            overlayType = param;
            overlayParam = param2;
            break;
        case 137:
            hudDirty = true;
            // The state index is clamped to the last state, e.g. param 7 with 5 states becomes 4.
            // Reaching the end sets lastStateReached and, unless param2 is 1, saves the player's
            // position and ground.
            if (param >= player.stateCount) {
                param = player.stateCount - 1;
                Actor2.lastStateReached = true;
                if (param2 != 1) {
                    Actor2.checkpointX = player.posX;
                    Actor2.checkpointY = player.posY;
                    Actor2.checkpointGround = Actor2.currentGround;
                }
            }
            // param2 4 sets the state through forceState; every other value uses changeState.
            if (param2 == 4) {
                player.takeHit(param, 0, 0, true);
            } else {
                player.enterState(param);
            }
            Actor2.actionLocked = false;
            // param2 1 also enters mode 102 with an action timer of 200; every call sets a grace
            // timer of 500.
            if (param2 == 1) {
                player.setAction(102);
                player.animTimer = 200;
            }
            player.graceTimer = 500;
            break;
        case 139:
            // Nothing happens when the player already faces the requested way, param 0 while
            // facing right or param 1 while facing left; values other than 0 and 1 still reset the
            // camera without turning.
            if ((param != 0 || !facingRight) && (facingRight || param != 1)) {
                if (param == 0) {
                    facingRight = true;
                } else if (param == 1) {
                    facingRight = false;
                    new StringBuffer().append("Setting rightX : ").append(cameraRightX >> 8).append("  spideyX = ").append(player.posX >> 8);
                }
                cameraOffset = 0;
                // For example, 40 tiles give 640 pixels, or 163840 in fixed point.
                cameraRightX = Behavior.getWidthInTiles(1) << 4 << 8;
            }
            break;
        case 140:
            break;
        case 141:
            // Only 1 sets keyReady; every other value clears it.
            if (param == 1) {
                keyReady = true;
            } else {
                keyReady = false;
            }
            break;
        case 142: {
            Actor2 target;
            if ((target = Actor2.findById(param)) != null) {
                new StringBuffer().append("removing ").append(target);
                // The target is marked with type -1 rather than removed here; a missing index
                // changes nothing.
                target.kind = -1;
            } else {
                new StringBuffer().append("Enemy : ").append(param).append(" does not exist. But..at least the game didnt crash, right?");
            }
            break;
        }
        case 143:
            player.altitude = 0;
            break;
        case 145:
            if (param == 0) {
                darkened = false;
            }
            break;
        case 148: {
            new StringBuffer().append("Disable/enable ground: param2: ").append(param).append(" pram3:").append(param2);
            Actor2 marker;
            // Only ground markers of type 19 change; param2 0 disables the marker and any other
            // value enables it.
            if ((marker = Actor2.findById(param)) != null && marker.kind == 19) {
                new StringBuffer().append("ground : ").append(marker.entityId).append(" disabled? ").append(param2 == 0);
                marker.attacking = param2 == 0;
            } else {
                new StringBuffer().append("Bad parameter sent to change groundMarker! ").append(param).append(" is null or not a ground marker object");
            }
            break;
        }
        case 149:
            // frameDelta is copied into Actor2.frameTime, and 60 is used instead when it falls
            // outside 40 to 80, e.g. 33 becomes 60 while 50 stays.
            if ((Actor2.frameTime = frameDelta) < 40 || Actor2.frameTime > 80) {
                Actor2.frameTime = 60;
            }
            // Posts event -11 before the screen state changes.
            Actor2.createEnemy(new int[] {
                -11, 0, 0, 0
            });
            setScreenState(6);
            break;
        case 150:
            // Same as command 114, with the offset fields forced to -1.
            executeCommand(114, param, param2, -1, -1);
            break;
        case 151: {
            Actor2 target;
            // Only actors of type 8 are activated.
            if ((target = Actor2.findById(param)) != null && target.kind == 8) {
                target.kill();
            }
            break;
        }
        case 153:
            // Integer division by the frame length, e.g. 1500 over 50 gives 30, and 1520 over 50
            // also gives 30.
            pendingMessages = param / frameDelta;
            break;
        case 154:
            player.animId = param;
            break;
        case 155: {
            Actor2 target;
            if ((target = Actor2.findById(param)) != null) {
                // param2 0 hides the shadow; any other value shows it.
                target.hideShadow = param2 == 0;
                new StringBuffer().append("Hide Shadow = ").append(target.hideShadow);
            }
            break;
        }
        case 156: {
            Actor2 drone;
            // Only type 31 actors that have at least one state are given action 125.
            if ((drone = Actor2.findById(param)) != null && drone.kind == 31 && drone.stateCount > 0) {
                new StringBuffer().append("Setting ").append(param).append(" to leave");
                drone.setAction(125);
            } else {
                new StringBuffer().append("Object ").append(param).append(" is null or not a drone!");
            }
            break;
        }
        case 157:
            // param 1 turns the override on with param2 as its value; any other param turns it off
            // and leaves the old value in place.
            if (param == 1) {
                Actor2.overrideActive = true;
                Actor2.overrideValue = param2;
            } else {
                Actor2.overrideActive = false;
            }
            break;
        case 158:
            // Looks up actor param among type 3 actors and removes it; the lookup runs twice, once
            // to test and once to remove.
            if (Actor2.findEnemy(param, 3) != null) {
                Actor2.findEnemy(param, 3).unlink();
            } else {
                new StringBuffer().append(param).append(" IS NOT A BATTLEZONE OR IS ALREADY GONE!!!!!!!!!!!");
            }
            break;
        default:
            break;
        }
    }

    // ---- members from piece Game.8 ----
/*
 * Implements a MIDP Canvas that runs the per-frame drawing, camera and menu logic of a game on a
 * fixed 240x320 screen, keeping nearly all of its state in static fields shared between methods.
 * renderScene draws one frame in layers: dialog overlay, HUD, blackout, letterbox bars, text box,
 * speech bubbles and transition masks. updateCamera steers cameraEntity toward the followed actor
 * in fixed-point units (pixels shifted left by 8), then clamps and pushes it out of blocking
 * areas. The screen handlers take an event code: 0 on entry, 1 for per-frame input, 2 for drawing,
 * and 3 on leaving the select menu.
 */


    /**
     * Sends event 23 to the camera and resets the view. It puts the player back to mode 0 only
     * when no cinematic is running (cinematicId < 0), then switches to mode 0 and unhides and
     * unpauses the player.
     */
    private static void resetGameState() {
        cameraEntity.onEvent(23, -1);
        setView(-2, -1, false);
        if (cinematicId < 0) {
            player.setAction(0);
        }
        setScreenState(0);
        player.hidden = false;
        player.paused = false;
    }

    /**
     * Delivers event and value to the actor with the given id and does nothing when no such actor
     * exists.
     */
    static void notifyEntity(int entityId, int event, int value, int z) {
        Actor2 target;

        if ((target = Actor2.findById(entityId)) != null) {
            target.onEvent(event, value);
        }
    }

    /**
     * Advances the letterbox state machine and draws the HUD: kill and lives counters, the name
     * and bar of the chased enemy, and the player bar and level icon while hudDirty is set. Modes
     * 1, 2 and 5 close the letterbox and mode 0 opens it again.
     */
    private void drawHud() {
        int cs;

        setClipArea(0, 0, 240, 320);

        if (forceRedraw) {
            hudDirty = true;
        }

        if (Actor2.lives != shownLives) {
            hudDirty = true;
            shownLives = Actor2.lives;
        }

        if (letterboxStep != 0) {
            hudDirty = true;
        }

        if (gameplayMode == 2 || gameplayMode == 1
                || gameplayMode == 5) {

            if (letterboxPhase == 0) {
                letterboxPhase = 1;
            }

            // Capped at 5, so the bars stop growing after five frames.
            if (letterboxPhase == 1 && letterboxStep < 5) {
                letterboxStep++;
            }
        } else if (gameplayMode == 0) {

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

        // HUD content is drawn only with no letterbox active or while autoSave is set, so
        // cutscenes hide it.
        if (letterboxPhase != 0 && !autoSave) {
        } else {
            hudDirty = true;

            if (true != false) {
                cs = sprites[3].getStyle();
                sprites[3].setPalette(1);
                sprites[3].drawString(screenGraphics, new StringBuffer().append("X").append(killCount).toString(), 138, 27, Graphics.TOP | Graphics.LEFT);
                sprites[3].drawString(screenGraphics, new StringBuffer().append("X").append(Actor2.lives).toString(), 86, 27, Graphics.TOP | Graphics.LEFT);
                sprites[3].setPalette(cs);
            }

            // The enemy panel needs a live chase target whose kind is not -1.
            if (Actor2.lastHitActor != null && Actor2.lastHitActor.kind != -1
                    && Actor2.lastHitActor.health > 0) {

                String label = "Enemy";

                switch (Actor2.lastHitActor.kind) {

                    case 6:

                        if (Actor2.lastHitActor.animId == 1) {
                            label = getStringAt(95);
                        } else if (Actor2.lastHitActor.animId == 3) {
                            label = getStringAt(96);
                        }

                        sprites[3].setPalette(1);
                        sprites[3].drawString(screenGraphics, label, 75, 275, 0);

                        break;

                    case 27:

                        label = getStringAt(98);

                        sprites[3].setPalette(1);
                        sprites[3].drawString(screenGraphics, label, 75, 270, 0);

                        break;
                }

                // Kinds 6 and 31 always get the short 56-pixel bar. Other kinds get the full bar
                // only if they still have health, a hitbox and a state outside 12..14.
                if (Actor2.lastHitActor.kind != 6 && Actor2.lastHitActor.kind != 31) {

                    if (Actor2.lastHitActor.health > 0 && Actor2.isKnockdownState(Actor2.lastHitActor.kind)
                            && Actor2.lastHitActor.state != 14 && Actor2.lastHitActor.state != 12
                            && Actor2.lastHitActor.state != 13) {
                        drawProgressBar(63, 285, Actor2.lastHitActor.maxHealth, Actor2.lastHitActor.health, false, false);
                    }

                } else {
                    drawProgressBar(75, 290, Actor2.lastHitActor.maxHealth, Actor2.lastHitActor.health, true, false);
                }
            }

            if (!hudDirty) {
            } else {

                // Levels 0, 2 and 4 use frame 2 of sprite set 5, and all other levels use frame 3.
                if (currentLevel != 0 && currentLevel != 2
                        && currentLevel != 4) {
                    sprites[5].drawFrame(
                            screenGraphics, 3,
                            120, 151, 0);
                } else {
                    sprites[5].drawFrame(
                            screenGraphics, 2,
                            120, 151, 0);
                }

                // Only the player bar is colored by health, see drawProgressBar.
                drawProgressBar(56, 9, player.maxHealth, player.health, false, true);
            }
        }

        // hudDirtyTicks rises from 0 to 11 and is cleared on the next call, so hudDirty is reset once
        // every twelve calls.
        if (hudDirtyTicks > 10) {
            hudDirty = false;
            hudDirtyTicks = 0;
        } else {
            hudDirtyTicks++;
        }
    }

    /**
     * Draws the slot ring with a vertical argument of 165, against 0 on the menu screen drawn by
     * handleState2.
     */
    private static void drawTitle() {
        drawMenuItems(screenGraphics, 165);
    }

    /**
     * Draws a black 8-pixel-high track, then a fill of value * width / max pixels. max must be
     * non-zero, and value should lie in 0..max for the fill to stay inside the track.
     */
    private static void drawProgressBar(int x, int y, int max, int value,
            boolean compact, boolean colored) {

        int color = 0x03FAD5;

        // The color thresholds apply only when colored is set. With max 90, a value of 50 is
        // orange (30 <= 50 < 60), 20 is red (below 30), and 60 or more keeps the default.
        if (value < (max << 1) / 3 && value >= max / 3 && colored) {
            color = 0xFF9E05;
        } else if (value < max / 3 && colored) {
            color = 0xE60505;
        }

        // The compact bar is 56 pixels wide, the full bar 113. For example, value 45 of max 90 on
        // a full bar fills 56 pixels.
        int width = compact ? 56 : 113;

        drawFilledRect(screenGraphics, x, y, width, 8, 0);
        drawFilledRect(screenGraphics, x, y, (value * width) / max, 8, color);

        setClipArea(0, 0, 240, 320);
    }

    /**
     * Draws one frame in a fixed order, so later layers such as blackout, letterbox and transition
     * masks cover earlier ones. It also removes dead actors and counts down the dialog and bubble
     * timers.
     */
    private void renderScene() {
        Graphics gfx;
        Actor2 le;
        int offsetY;
        int lineCount, textX, textY;

        setClipArea(0, 0, 240, 320);

        Actor2.drawActors();

        // With abortFlag set, the dialog is drawn and delayTimer is zeroed, so the timed block
        // below does not draw it a second time.
        if (dialogScene != null && abortFlag) {
            dialogScene.setPosition(120, 160);
            dialogScene.update(frameDelta);
            dialogScene.render();
            delayTimer = 0;
        }

        if (dialogScene != null && delayTimer > 0) {

            delayTimer -= frameDelta;

            dialogScene.setPosition(120, 160);
            dialogScene.update(frameDelta);
            dialogScene.render();
        }

        if (gameplayMode == 0 || gameplayMode == 2 || gameplayMode == 1
                || gameplayMode == 5) {

            if (currentState == 14) {
                drawHud();
            }
        }

        // A positive blackout covers the HUD, but the layers drawn after this still appear on top.
        if (Actor2.blackout > 0) {
            setClipArea(0, 0, 240, 320);
            drawFilledRect(screenGraphics, 0, 0, 240, 320, 0);
        }

        if (letterboxPhase != 0) {

            if (keyReady) {
                // letterbox bars grow with the cutscene offset
                int halfHeight = ((letterboxStep) * (240 - 200)) / 5;
                drawFilledRect(screenGraphics, 0, 0, 240, halfHeight - 17 + 10, 0);
                drawFilledRect(screenGraphics, 0, 320 - halfHeight + 17, 240, halfHeight - 17, 0);

                if (gameplayMode == 1 && speakerId > 0) {
                    drawLabel(3, 1, getStringAt(24), 120, 300, Graphics.TOP | Graphics.HCENTER);
                }

                hudDirty = true;
            }
        }

        // Mode 1 with speakerId at zero stops the player and shows the message panel with its
        // optional portrait frame (goldCount) and wrapped text.
        if (gameplayMode == 1 && speakerId == 0) {

            player.resetVelocity();
            player.setAction(0);

            autoSave = false;

            dialogAnimator.render();

            if (goldCount > 0) {
                sprites[5].drawFrame(
                        screenGraphics,
                        goldCount,
                        10, 52, 0);
            }

            // setMessage sets dialogPhase to 1, and the text is drawn only once dialogPhase is 0.
            if (dialogPhase == 0) {
                lineCount = 6;
                textX = 55;
                textY = 52;

                sprites[3].setPalette(0);

                // The title is wrapped again every frame, into 155 pixels, and that result
                // replaces the one setMessage stored.
                scriptShorts = sprites[3].layoutText(
                        currentTitle,
                        155,
                        35);

                sprites[3].drawLayout(
                        screenGraphics,
                        currentTitle,
                        scriptShorts,
                        textX,
                        textY,
                        dialogScroll,
                        lineHeight,
                        lineCount);
            }
        }

        if (gameplayMode == 2) {
            Actor2.comboCount = 0;
            Actor2.comboTimer = 0;
        }

        // Records the highest combo level above 2 reached while the combo timer runs. Mode 2
        // zeroes both combo values just above, so nothing is recorded there.
        if (Actor2.comboTimer > 0 && Actor2.comboCount > 2 && retryCount < Actor2.comboCount) {
            retryCount = Actor2.comboCount;
        }

        // By operator precedence this reads as (autoSave and no active zone) or pending messages,
        // so pending messages show the animation even inside a zone.
        if (autoSave && activeZoneId == -1 || pendingMessages > 0) {

            if (gameplayMode != 6) {

                // Counts pendingMessages down one per frame and never below zero.
                if (--pendingMessages < 0) {
                    pendingMessages = 0;
                }

                // Placed at x 195 when facing right and at x 45 otherwise.
                animation.setPosition(facingRight ? 195 : 45, 70);
                animation.render();
            } else {
                pendingMessages = 0;
                autoSave = false;
            }

        }

        // Walks the actor list in slot 1 to draw speech bubbles above the actors.
        le = Actor2.slots[1];

        if (waitKeyRelease) {
            while (le != null) {
                // The bubble height starts at 49 pixels above the actor. It gets 15 more for kinds
                // 27 and 18 (and in this branch kind 2 with animation 16 or 9), and 5 more for
                // kinds 5 and 35. Example: kind 27 with screenY 200 and altitude 2560 (10
                // pixels) gives 200 - 64 - 10 + 2 = 128.
                offsetY = 49;

                if (le.kind == 27 || le.kind == 18
                        || le.kind == 2 && (le.animId == 16 || le.animId == 9)) {
                    offsetY += 15;
                }

                if (le.kind == 2 && le.animId == 15) {
                }

                if (le.kind == 5 || le.kind == 35) {
                    offsetY += 5;
                }

                if (le.target >= 0) {
                    drawBubble(
                            le.target, le.facing,
                            le.screenX, le.screenY - offsetY - (le.altitude >> 8) + 2);
                }

                le = le.next;
            }
        } else {

            // When not showing all bubbles, only actors with a running delay get one, and that
            // delay is counted down here.
            while (le != null) {

                if (le.delay > 0) {

                    le.delay -= frameDelta;
                    offsetY = 49;

                    if (le.kind == 27 || le.kind == 18) {
                        offsetY += 15;
                    }

                    if (le.kind == 5 || le.kind == 35) {
                        offsetY += 5;
                    }

                    drawBubble(
                            le.target, le.facing,
                            le.screenX, le.screenY - offsetY - (le.altitude >> 8) + 2);

                    // In mode 1, an expired bubble clears its target and returns to the mode saved
                    // in returnGameplayMode.
                    if (gameplayMode == 1 && le.delay <= 0) {
                        le.target = -1;
                        setScreenState(returnGameplayMode);
                    }
                }

                le = le.next;
            }
        }

        gfx = screenGraphics;

        // Transition masks: state 0 grows black bars 32 pixels per frame from both edges until
        // letterboxStep reaches 5. State 1 blacks out the whole screen and returns early.
        switch (animState) {
            case 0:
                drawFilledRect(gfx, 0, 0, 240, 32 * (letterboxStep + 1), 0);
                drawFilledRect(gfx, 0, 320 - 32 * (letterboxStep + 1), 240, 32 * (letterboxStep + 1), 0);

                if (++letterboxStep >= 5) {
                    animState = -1;
                }
                break;

            case 1:
                hudDirty = true;

                drawFilledRect(gfx, 0, 0, 240, 320, 0);

                return;
        }
    }

    /**
     * Remembers the mode being left in returnGameplayMode, except on a switch to 3 or to the same mode, so
     * setScreenState(returnGameplayMode) can return to it later. Entering mode 2 also sends event 22 to
     * the camera.
     */
    static void setScreenState(int state) {

        if (state != 3 && gameplayMode != state) {
            returnGameplayMode = gameplayMode;
        }

        switch (state) {
            case 2:
                cameraEntity.onEvent(22, -1);
                break;
        }

        gameplayMode = state;
    }

    /**
     * Installs a new message text and resets its reveal state (dialogScroll 0, lineHeight 3,
     * dialogPhase 1, goldCount 0). It queues panel animation 3 for the message box.
     */
    private static void setMessage(String title) {
        currentTitle = title;
        lineHeight = 3;

        scriptShorts = sprites[3].layoutText(
                currentTitle,
                155,
                35);

        scrollLimit = scriptShorts[0];
        dialogScroll = 0;
        dialogPhase = 1;

        dialogAnimator.play(3, 1);
        goldCount = 0;
    }

    /**
     * Moves the camera toward activeSheet each frame. Positions use 8 fractional bits, so 61440 is
     * 240 pixels, 81920 is 320, 40960 is 160, 30720 is 120 and 5120 is 20. It returns early when
     * no actor is followed or the camera is disabled.
     */
    private static void updateCamera() {
        int targetX, targetY;
        int prevCamX, prevCamY;

        int adjY, adjY2, adjY3;
        int cameraGap;
        int midX, midX2, camX, camY;
        int tiltOffset = 0;
        boolean freeCamera = true;

        if (activeSheet == null) {
            return;
        }

        if (!cameraEnabled) {
            return;
        }

        targetX = activeSheet.posX;
        prevCamX = cameraStartX;

        camX = targetX - prevCamX;

        targetY = activeSheet.posY;
        prevCamY = cameraStartY;

        camY = targetY - prevCamY;

        // The player-specific framing applies only when aggro is not positive. Other followed
        // actors use just the start offsets.
        if (activeSheet == player && Actor2.aggro <= 0) {

            adjY = camY - activeSheet.altitude;
            adjY2 = adjY;

            cameraGap = Actor.cameraYOffset;
            adjY3 = adjY;

            camY = adjY - cameraGap;

            // A rising player above 180 pixels of altitude, outside states 99 and 101 and not able
            // to respawn, gets the jump offset added. The final moveTo is then repeated after the
            // push-out loop.
            if (player.altitude > 46080
                    && player.state != 99
                    && player.state != 101
                    && !Actor2.flying
                    && player.verticalSpeed < 0) {

                camY += Actor.jumpOffset;
                freeCamera = false;
            }

            Actor2 blocker, candidate;

            blocker = null;

            for (candidate = Actor2.slots[1]; candidate != null; candidate = candidate.next) {

                if (!candidate.dead && !candidate.hidden && candidate.health > 0 && candidate.kind == 27) {
                    blocker = candidate;
                    break;
                }
            }

            // A live, visible kind-27 actor centers the camera between it and the followed actor.
            // The followed actor is still held at least 20 pixels inside either edge: if it would
            // fall right of camX plus 220 pixels, camX becomes its x minus 220 pixels.
            if (blocker != null) {

                // keep both the followed actor and the blocker on screen
                midX = activeSheet.posX + blocker.posX >> 1;
                midX2 = midX;
                prevCamX = cameraStartX;

                camX = midX - prevCamX;

                if ((camX + 61440 - 5120) < activeSheet.posX) {
                    camX = activeSheet.posX - 61440 + 5120;
                } else if (camX + 5120 > activeSheet.posX) {
                    camX = activeSheet.posX - 5120;
                }

            } else if (player.state == 101 || player.state == 102 || player.hidden) {

            } else {

                // a facing change only moves the camera after a short delay
                if (player.facing != lastFacing) {

                    if (facingTimer > 0) {
                        facingTimer -= frameDelta;
                        facingLocked = true;
                    } else {
                        lastFacing = player.facing;
                        facingLocked = false;
                    }

                } else {
                    facingTimer = 300;
                    facingLocked = false;
                }

                if (!facingLocked) {

                    // Facing 1 leads the camera by lookStep in one direction and any other facing
                    // by lookStep in the other. The result is kept in cameraTargetX for locked
                    // frames.
                    if (lastFacing == 1) {
                        midX = camX;
                        camX += Actor.lookStep;
                        cameraTargetX = camX;
                    } else {
                        midX = camX;
                        camX -= Actor.lookStep;
                        cameraTargetX = camX;
                    }
                }

                tiltOffset = cameraTargetX;
                camX = tiltOffset;
            }
        }

        // Inside a zone the camera is held within its bounds, with indices 0 and 2 as the x limits
        // and 1 and 3 as the y limits. If the zone is smaller than the screen, the right and
        // bottom clamps win because they run last.
        if (activeZoneId != -1) {
            Actor2 zone;

            if ((zone = Actor2.findById(activeZoneId)) != null) {

                if (camX < zone.bounds[0]) {
                    camX = zone.bounds[0];
                }

                if (camX + (screenWidth << 8) > zone.bounds[2]) {
                    camX = zone.bounds[2] - (screenWidth << 8);
                }

                if (camY < zone.bounds[1]) {
                    camY = zone.bounds[1];
                }

                if (camY + (screenHeight << 8) > zone.bounds[3]) {
                    camY = zone.bounds[3] - (screenHeight << 8);
                }

            }

        } else if (facingRight && camX < cameraOffset) {
            camX = cameraOffset;
        } else if (!facingRight && camX > (cameraRightX - 61440)) {
            camX = cameraRightX - 61440;
        }

        cameraEntity.moveTo(camX, camY, Actor.cameraSpeed);

        // push the camera out of blocking areas
        for (Actor2 le = Actor2.slots[6]; le != null; le = le.next) {

            if (!le.hidden && !le.dead
                    && le.bounds[0] < cameraEntity.posX + 61440
                    && le.bounds[2] > cameraEntity.posX
                    && le.bounds[1] < cameraEntity.posY + 81920
                    && le.bounds[3] > cameraEntity.posY) {

                if (le.bounds[2] - le.bounds[0] > le.bounds[3] - le.bounds[1]) {

                    if (le.bounds[1] < cameraEntity.posY + 40960) {
                        cameraEntity.posY = le.bounds[3];
                    } else {
                        cameraEntity.posY = le.bounds[1] - 81920;
                    }

                } else if (le.bounds[0] < cameraEntity.posX + 30720) {
                    cameraEntity.posX = le.bounds[2];
                } else {
                    cameraEntity.posX = le.bounds[0] - 61440;
                }

            }
        }

        // Repeats the move for the jump case so the jump framing is reapplied after the push-out.
        if (!freeCamera) {
            cameraEntity.moveTo(camX, camY, Actor.cameraSpeed);
        }

        // Converts the camera position back to whole pixels for Behavior.
        Behavior.setTarget(1, cameraEntity.posX >> 8, cameraEntity.posY >> 8);

    }

    /**
     * Resets and loads the save, then reads the level table from resource 1 (object 0 as int[];
     * object 1 is read but not kept). It then restores game state and clears saveData[1]. Any
     * exception ends loading at the failing step without reporting it.
     */
    private static void loadResources() {

        int id;

        try {

            resetSave();
            loadSave();

            id = 1;
            int event = 0;

            loadResource("/" + id + "");

            levelData = (int[]) readObject(0);

            readObject(1);

            releaseResource();

            encoding = "UTF-8";

            saveData[1] = 0;

            pauseRequested = false;

        } catch (Exception e) {
            return;
        }

    }

    /**
     * Loads the text resource whose name comes from the language code at saveData[0], ignoring any
     * failure.
     */
    private void loadSaveFile() {
        try {
            loadResourceFile("/" + getLanguageCode(saveData[0]) + "", 0);
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Switches Level to mode 2, sets the span for the first two spawn ids, then loads resource 2.
     */
    private static void initAssets() {

        Level.setMode(2);

        for (int i = 0; i < 2; i++) {
            Level.setSpan(i, Actor.spawnIds[i]);
        }

        loadResource("/2");
        return;
    }

    /**
     * Handler for the main menu screen: event 0 sets up entries and animation 21, 1 handles
     * confirmation and keys, and 2 draws the menu and slot ring.
     */
    private void handleState2(int event) {

        if (event == 0) {

            setView(-1, -1, false);
            setMenuEntries(11, extraFrames, 2, 1);
            animator.play(21);

        } else if (event == 1) {

            int key;

            updateCursor();

            if (dialogAnswered) {

                dialogAnswered = false;
                menuState = 1;

                // Only the answer 1 to dialog 70 starts a new game, and any other answer just
                // replays animation 21. A new game resets every counter, sets lives to 3 and
                // progress to 0, writes them into saveData and saves.
                if (bubbleIndex != 70 || dialogChoice != 1) {

                    animator.play(21);

                } else {

                    menuPositions[11] = 0;

                    dialogState = 5;
                    currentLevel = 0;
                    updateAudio(0);

                    nextState = 14;
                    loadingMode = 1;
                    setCommand(4);

                    retryCount = 0;
                    bonus = 0;

                    levelScore = 0;
                    elapsedTime = 0;

                    coins = 0;
                    killCount = 0;
                    energy = 0;
                    hitCount = 0;
                    ammo = 0;
                    missCount = 0;
                    keys = 0;
                    Actor2.bonus = 0;
                    cheatMultiplier = 0;

                    saveData[36] = (byte) (Actor2.lives = 3);
                    saveData[9] = 0;

                    // counters are stored big-endian in the save data
                    saveData[20] = (byte) (coins >> 24);
                    saveData[21] = (byte) (coins >>> 16);
                    saveData[22] = (byte) (coins >>> 8);
                    saveData[23] = (byte) coins;

                    saveData[24] = (byte) (energy >> 24);
                    saveData[25] = (byte) (energy >>> 16);
                    saveData[26] = (byte) (energy >>> 8);
                    saveData[27] = (byte) energy;

                    saveData[28] = (byte) (ammo >> 24);
                    saveData[29] = (byte) (ammo >>> 16);
                    saveData[30] = (byte) (ammo >>> 8);
                    saveData[31] = (byte) ammo;

                    saveData[32] = (byte) (keys >> 24);
                    saveData[33] = (byte) (keys >>> 16);
                    saveData[34] = (byte) (keys >>> 8);
                    saveData[35] = (byte) keys;

                    menuPositions[6] = 0;
                    writeSave();

                }
            }

            // Keys 11, 18 and 5 confirm the selected slot, and key 19 goes to screen 6.
            if ((key = highestPressedKey()) == 11
                    || key == 18 || key == 5) {

                // For id 33, no progress (saveData[9] == 0) starts level 0 directly, and otherwise
                // cinematic 70 is shown. Id 45 sets bossMode and goes to screen 7.
                if ((menuItems[selectedSlot] & 0x0FFFFFFF) == 33) {

                    isDirty = false;

                    menuPositions[11] = selectedSlot;

                    bossMode = false;

                    dialogState = 5;

                    if (saveData[9] == 0) {

                        currentLevel = 0;

                        updateAudio(0);

                        nextState = 14;
                        loadingMode = 1;
                        setCommand(4);

                        retryCount = 0;
                        bonus = 0;
                        levelScore = elapsedTime = 0;
                        coins = 0;
                        killCount = 0;

                    } else {
                        showActorBubble(70, 0, true);
                    }

                } else if ((menuItems[selectedSlot] & 0x0FFFFFFF) == 45) {

                    bossMode = true;
                    isDirty = false;
                    menuPositions[11] = selectedSlot;
                    menuPositions[6] = 0;
                    dialogState = 4;
                    nextState = 7;
                    animator.play(23, 1);
                }

                startSound(0, 8, false);
            } else if (key == 19) {

                dialogState = 4;
                nextState = 6;
                animator.play(23, 1);
            }

            handleMenuAction(true);

        } else if (event == 2) {
            drawSplash();
            paintMenu(screenGraphics, 120, 160);

            if (!isLoading && !dialogAnswered) {
                drawMenuItems(screenGraphics, 0);
            }

        }

    }

    /**
     * Handler for the level select screen: event 0 builds the list, 3 clears the remembered slot,
     * 1 handles keys, and 2 draws the page.
     */
    private void handleSelectMenu(int event) {

        Level font;
        String slotName;
        String titleText;
        int msgId, slot, titleId;

        if (event == 0) {

            setMenuEntries(6, levelOffsets, 1, 3);

            // Unless initialized is set, levels beyond the progress in saveData[9] are removed,
            // except at progress 4. For example, progress 1 removes entries from index 2 up. The
            // last entry is always removed, with the flag true.
            if (!initialized) {
                for (int j = 0; j < levelOffsets.length; j++) {
                    if (j > saveData[9]) {
                        if (saveData[9] != 4) {
                            removeEntry(levelOffsets[j], false);
                        }
                    }
                }
            }

            removeEntry(levelOffsets[levelOffsets.length - 1], true);

            setView(-1, -1, false);
            animator.play(18);
            buttonPanel.play(44, -1);
            buttonPanel.setPosition(120, 94);
            selectedSlot = menuPositions[6];
            menuDirty = true;
        }

        if (event == 3) {
            menuPositions[6] = 0;
        }

        if (event == 1) {

            int key;

            updateCursor();

            // Confirming starts the level that levelIds maps the slot to, with score and time
            // reset. Key 19 goes back to screen 29.
            if ((key = highestPressedKey()) == 18
                    || key == 5 || key == 11) {

                startSound(0, 8, false);

                currentLevel = levelIds[selectedSlot];
                retryCount = 0;
                bonus = 0;
                levelScore = elapsedTime = 0;
                updateAudio(0);

                nextState = 14;
                loadingMode = 1;
                setCommand(4);

            } else if (key == 19) {

                dialogState = 4;
                nextState = 29;
                animator.play(20, 1);
            }

            handleMenuAction(true);

        }

        if (event == 2) {

            // The shown code sets bubbleShown on entry and clears it after drawing, so the page is
            // drawn again only when forceRedraw is set.
            if (!menuDirty && !forceRedraw) {
            } else {

                drawSplash();

                if (!isLoading) {

                    showMenuAt(120, 165);

                    if (animator.getAnimation() == 18
                            || animator.getAnimation() == 19
                            && animator.getFrame() > 0) {

                        font = sprites[3];
                        msgId = 45;

                        drawText(font, getStringAt(45), 0, 120, 20, 3);

                        // The button panel appears once progress is at least 1.
                        if (saveData[9] + 1 > 1) {
                            buttonPanel.update(frameDelta);
                            buttonPanel.render();
                        }

                        if (initialized) {
                            sprites[3].drawString(
                                    screenGraphics,
                                    new StringBuffer().append(selectedSlot + 1).append("/").
                                    append(slotCount).toString(),
                                    212, 50, Graphics.TOP | Graphics.HCENTER);
                        } else {
                            // The page count is progress + 1, except that progress 5 shows 5. Slot
                            // 0 at progress 2 reads 1/3.
                            sprites[3].drawString(
                                    screenGraphics,
                                    new StringBuffer().append(selectedSlot + 1).append("/").
                                    append(saveData[9] == 5 ? (int) saveData[9] : saveData[9] + 1).toString(),
                                    212, 50, Graphics.TOP | Graphics.HCENTER);
                        }

                        slotName = getStringAt(slot = menuItems[selectedSlot] & 0x0FFFFFFF);

                        sprites[3].setPalette(0);
                        sprites[3].drawString(
                                screenGraphics,
                                slotName, 121, 88, Graphics.TOP | Graphics.HCENTER);

                        // The description is string 104 plus the slot's animIds entry, fitted to
                        // 176 pixels.
                        titleText = sprites[3].wrapText(
                                getStringAt(titleId = 104 + animIds[selectedSlot]),
                                176);

                        sprites[3].drawText(screenGraphics, titleText, 120, 157, 3);

                        setClipArea(0, 0, 240, 320);
                    }
                }

                menuDirty = false;
            }
        }
    }

    /**
     * Shows message 139 in white-on-black, wrapped to 220 pixels and drawn at the screen center.
     * Key 18 clears the device label, stops audio via updateAudio(0) and issues command 27.
     */
    private static void handleMessageState(int event) {
        int key, msgId;
        short[] lines;

        if (event == 0) {
            setView(-1, 1, false);
        }

        if (event == 1
                && (key = highestPressedKey()) == 18) {
            updateAudio(0);
            DeviceInfo.setLabel("", 0);
            setCommand(27);
            setView(-1, -1, false);
        }

        if (event != 2) {
        } else {

            drawFilledRect(screenGraphics, 0, 0, 240, 320, 0);

            lines = sprites[3].layoutText(
                    getStringAt(msgId = 139),
                    240 - 20,
                    -1);

            sprites[3].drawLayout(
                    screenGraphics,
                    getStringAt(139),
                    lines,
                    120,
                    160,
                    0,
                    -1,
                    3);
        }
    }

    // ---- members from piece Game.9 ----
/*
 * Runs a MIDP canvas game whose frames are driven by the display's serial queue: startGameLoop
 * schedules run, and run repaints, sleeps out the rest of a fixed frame period and schedules
 * itself again until loopState turns negative, then frees data and destroys the MIDlet. paint
 * turns the key bits that keyPressed and keyReleased collect into per-frame masks. It then calls
 * handleState with step 0 once after a state change, 1 and 2 each frame, and 3 before a queued
 * state replaces the current one. Screen handlers such as the results and level-select screens
 * follow the same step numbers. A packed-resource reader gets entries through a header of segment
 * starts and per-segment little-endian offset tables, skipping forward in a stream to each entry.
 * Nearly all state is static and shared through the single instance.
 */


/*
 * Serves as both the drawing surface and the Runnable that the display calls once per frame; the
 * constructor stores the object in instance.
 */


   /**
    * Follows the state step protocol: 0 sets up the screen, copies the counters to display values
    * and saves; 1 reads keys; 2 draws; 3 clears the scores and times.
    */
   private static void updateResultsScreen(int step) {
      if(step == 0) {
         setView(-1, -1, true);
         animator.play(9);
         menuDirty = true;
         blinkTimer = 0;
         blinkOn = true;
         coins = killCount;
         energy = hitCount;
         ammo = missCount;
         keys = cheatMultiplier;
         Behavior.select(0);
         Behavior.update();
         startSound(0, 1, false);
         writeSave();
      }

      if(step == 3) {
         retryCount = 0;
         bonus = 0;
         levelScore = 0L;
         elapsedTime = 0L;
         pauseRequested = false;
      }

      if(step == 1) {
         int key;
         // Only the highest pressed action bit counts, so if keys 18 and 19 arrive in the same
         // frame, 19 wins.
         if((key = highestPressedKey()) == 18) {
            loadingMode = 3;
            setCommand(4);
            animator.play(11, 1);
         } else if(key == 19 && levelOffsets[currentLevel - 1] != 92) {
            loadingMode = 2;
            nextState = 6;
            setCommand(4);
            animator.play(11, 1);
         }
      }

      if(step == 2) {
         // Draws the menu background unless the level entry is 92, which draws sprite frame 22
         // instead.
         drawFilledRect(screenGraphics, 0, 0, 240, 320, 0);
         if(levelOffsets[currentLevel - 1] != 92) {
            paintMenu(screenGraphics, 0, 0);
         } else {
            sprites[14].drawFrame(screenGraphics, 22, 120, 165, 0);
         }

         // Anchor 17 centres the titles horizontally at x 120.
         drawLabel(3, 1, getStringAt(127), 120, 20, 17);
         drawLabel(3, 0, getStringAt(levelOffsets[currentLevel - 1]), 120, 35, 17);
         String prefix = "";
         String timeText;
         // elapsed time shown as hh:mm:ss
         if(elapsedTime / 3600L == 0L) {
            timeText = prefix + "00" + ":";
         } else {
            timeText = prefix + "0" + elapsedTime / 3600L + ":";
         }

         // Worked example: 3725 seconds gives 3725/3600 = 1 as "01:", 62 % 60 = 2 as "02:", and 5
         // as "05", so "01:02:05".
         if(elapsedTime / 60L % 60L < 10L) {
            timeText = timeText + "0" + elapsedTime / 60L % 60L + ":";
         } else {
            timeText = timeText + elapsedTime / 60L % 60L + ":";
         }

         if(elapsedTime % 60L < 10L) {
            timeText = timeText + "0" + elapsedTime % 60L;
         } else {
            timeText = timeText + elapsedTime % 60L;
         }

         // Captions use anchor 20 (top-left at x 25) and values use anchor 24 (top-right at x
         // 215), so the columns line up at both edges.
         drawLabel(3, 0, getStringAt(135), 25, 65, 20);
         drawLabel(3, 0, timeText, 215, 65, 24);
         drawLabel(3, 0, getStringAt(136), 25, 85, 20);
         drawLabel(3, 0, "" + levelScore, 215, 85, 24);
         drawLabel(3, 0, getStringAt(138), 25, 105, 20);
         drawLabel(3, 0, "" + bonus, 215, 105, 24);
      }

   }

   /**
    * Shows seven pages of text chosen by ammoCount: step 0 resets to page 0 and loads one sprite
    * once, step 1 pages with the keys, and step 2 redraws only when something changed.
    */
   private void updateLevelSelect(int step) {
      if(step == 0) {
         menuId = 0;
         setView(2, -1, false);
         animator.play(15);
         menuDirty = true;
         ammoCount = 0;
         // The frame array is shared through Actor2 and is created only once, with 51 slots.
         if(Actor2.spriteFrames == null) {
            Actor2.spriteFrames = new Level[51];
         }

         // The resource is opened only for this sprite and released right after, so the reader
         // holds no stream when step 0 returns.
         if(null == Actor2.spriteFrames[14]) {
            loadResource("/10");
            Actor2.spriteFrames[14] = createSprite(14, 3, false, false);
            releaseResource();
         }
      }

      if(step == 1) {
         updateCursor();
         int key;
         // Keys 18, 5 and 11 do nothing in this branch; handleMenuAction still runs after it.
         if((key = highestPressedKey()) != 18 && key != 5 && key != 11) {
            if(key == 19) {
               if(fromMainMenu) {
                  nextState = 8;
               } else {
                  nextState = 10;
               }

               dialogState = 4;
               animator.play(17, 1);
            } else if(key != 3 && key != 10) {
               if(key == 4 || key == 12) {
                  menuDirty = true;
                  // Pages wrap forward, so page index 6 goes to 0.
                  ammoCount = (ammoCount + 1) % 7;
                  startSound(0, 21, false);
               }
            } else {
               menuDirty = true;
               // Adding 6 mod 7 steps back without going negative, so page index 0 goes to 6.
               ammoCount = (ammoCount + 6) % 7;
               startSound(0, 21, false);
            }
         }

         handleMenuAction(true);
      }

      if(step == 2 && (menuDirty || forceRedraw)) {
         drawFilledRect(screenGraphics, 0, 0, 240, 320, 0);
         if(!isLoading) {
            showMenuAt(120, 160);
            drawText(sprites[2], getStringAt(39), 0, 120, 10, 17);
            if(animator.getAnimation() == 15 || animator.getAnimation() == 16 && animator.getFrame() > 0) {
               // Each page uses two consecutive strings, title at 110 + 2n and description at 111
               // + 2n; page index 3 uses 116 and 117.
               sprites[3].drawText(screenGraphics, getStringAt(110 + (ammoCount << 1)), 120, 83, 3);
               sprites[3].setPalette(0);
               String description = sprites[3].wrapText(getStringAt(111 + (ammoCount << 1)), 170);
               sprites[3].drawText(screenGraphics, description, 123, 120, 17);
               // Only pages 4, 5 and 7 (ammoCount 3, 4 and 6) add a picture under the title.
               switch(ammoCount + 1) {
               case 4:
                  Actor2.spriteFrames[14].drawFrame(screenGraphics, 0, 120, 105, 0);
                  break;
               case 5:
                  Actor2.spriteFrames[14].drawFrame(screenGraphics, 2, 110, 105, 0);
                  Actor2.spriteFrames[14].drawFrame(screenGraphics, 1, 130, 105, 0);
                  break;
               case 7:
                  sprites[5].drawFrame(screenGraphics, 19, 120, 105, 0);
               }

               sprites[3].setPalette(0);
               // For ammoCount 2 this shows "< 3 / 7 >", numbered from one.
               sprites[3].drawString(screenGraphics, "< " + (ammoCount + 1) + " / " + 7 + " >", 120, 265, 33);
            }

            setClipArea(0, 0, 240, 320);
         }

         // Cleared so the following frames skip drawing until a key or forceRedraw asks again.
         menuDirty = false;
      }

   }

   /**
    * Maps the number keys 48 to 57, '#' (35) and '*' (42), along with some negative device codes,
    * to action bits. The later putKeyMapping calls then remap keys 2, 4, 6, 8 and 5, so for
    * example code 50 first maps to bit 1 and ends up at bit 8.
    */
   Game(Object midletObject, Object displayObject) {
      super();
      instance = this;
      loopState = -1;
      inFocus = true;
      midlet = (MIDlet)midletObject;
      display = (Display)displayObject;
      this.enterFullScreen();
      fallbackKeyMap = new Hashtable();
      (cacheMap = new Hashtable()).put(new Integer(48), new Integer(6));
      cacheMap.put(new Integer(49), new Integer(7));
      cacheMap.put(new Integer(50), new Integer(1));
      cacheMap.put(new Integer(51), new Integer(9));
      cacheMap.put(new Integer(52), new Integer(3));
      cacheMap.put(new Integer(53), new Integer(5));
      cacheMap.put(new Integer(54), new Integer(4));
      cacheMap.put(new Integer(55), new Integer(13));
      cacheMap.put(new Integer(56), new Integer(2));
      cacheMap.put(new Integer(57), new Integer(15));
      cacheMap.put(new Integer(35), new Integer(17));
      cacheMap.put(new Integer(42), new Integer(16));
      cacheMap.put(new Integer(-6), new Integer(18));
      cacheMap.put(new Integer(-7), new Integer(19));
      cacheMap.put(new Integer(-8), new Integer(24));
      fallbackKeyMap.put(new Integer(-5), new Integer(5));
      fallbackKeyMap.put(new Integer(-1), new Integer(1));
      fallbackKeyMap.put(new Integer(-2), new Integer(2));
      fallbackKeyMap.put(new Integer(-3), new Integer(3));
      fallbackKeyMap.put(new Integer(-4), new Integer(4));
      lastPaintTime = System.currentTimeMillis();
      this.lastFrame = lastPaintTime;
      this.frameTime2 = System.currentTimeMillis();
      this.fontPalettes = new short[2][];
      this.creditsPage = 0;
      putKeyMapping(false, 50, 8);
      putKeyMapping(false, 52, 10);
      putKeyMapping(false, 54, 12);
      putKeyMapping(false, 56, 14);
      putKeyMapping(false, 53, 11);
      mode = -1;
      queuedState = -1;
      stateChangePending = false;
      // Set so the first processed frame runs step 0 of state 1.
      stateEntryPending = true;
      frameCount = 0;
      frameTime = 0;
      currentState = 1;
   }

   private static void drawFilledRect(Graphics target, int left, int top, int width, int height, int color) {
      screenGraphics.setColor(color);
      fillRectangle(target, left, top, width, height);
   }

   private static void openUrl(String url) {
      try {
         ((MIDlet)GloftAVEN.instance).platformRequest(url);
      } catch (Exception ignored) {
         ;
      }

   }

   /**
    * Each tile id packs a row in the bits above bit 10 and a column in the low 10 bits; id 2051
    * clears the owner's cacheTiles[2][3]. Every slot is then marked empty with -1 and null, and
    * each row count is zeroed before collecting garbage.
    */
   private static void clearSpriteCache() {
      int column;
      for(int row = 0; row < Level.rowCounts.length; ++row) {
         for(column = 0; column < Level.tileIds[row].length; ++column) {
            int tileId;
            int tileRow = (tileId = Level.tileIds[row][column]) >> 10;
            int tileColumn = tileId & 1023;
            Level owner;
            if(tileId >= 0 && (owner = Level.tileSprites[row][column]) != null && owner.cacheTiles != null) {
               owner.cacheTiles[tileRow][tileColumn] = null;
            }

            Level.tileIds[row][column] = -1;
            Level.tileSprites[row][column] = null;
         }

         Level.rowCounts[row] = 0;
      }

      System.gc();
   }

   /**
    * Does nothing if the loop is already running; otherwise it seeds the random generator with the
    * clock and queues the first run.
    */
   protected final void startGameLoop() {
      if(loopState >= 0) {
         ;
      } else {
         screenWidth2 = 240;
         screenHeight2 = 320;
         seedRandom(System.currentTimeMillis());
         loopState = 0;
         if(display != null) {
            display.callSerially(this);
         }

      }
   }

   public final void hideNotify() {
      startGame();
   }

   public final void showNotify() {
      tick();
   }

   public final void sizeChanged(int width, int height) {
      screenWidth2 = width;
      screenHeight2 = height;
   }

   private void enterFullScreen() {
      super.setFullScreenMode(true);
      if(display != null) {
         if(display.getCurrent() != this) {
            display.setCurrent(this);
         }
      }

   }

   /**
    * With loopState at -1, the next run skips rescheduling and destroys the MIDlet.
    */
   static void resetStartFlag() {
      loopState = -1;
   }

   /**
    * Each pass repaints synchronously, then sleeps what remains of the frame period, at least 1
    * ms. A frame that took 20 ms sleeps 46. The pass then queues itself again.
    */
   public final void run() {
      try {
         inFocus = false;
         if(loopState >= 0) {
            long now;
            if(!isPaused) {
               super.repaint();
               super.serviceRepaints();
               forceRedraw = false;
               now = System.currentTimeMillis();
               // Clamping stops a clock that went backwards from making the elapsed time negative,
               // which would stretch the sleep beyond one period.
               this.lastFrame = Math.min(this.lastFrame, now);
               Thread.sleep(Math.max(1L, (long)framePeriod - (now - this.lastFrame)));
               this.lastFrame = System.currentTimeMillis();
            } else {
               this.lastFrame = Math.min(this.lastFrame, System.currentTimeMillis());
               Thread.sleep(1L);
            }

            // Returning here means the cleanup below runs only when the loop has stopped or a
            // frame threw an exception.
            display.callSerially(this);
            return;
         }
      } catch (Exception failure) {
         loopState = -1;
      }

      byteRows = null;
      System.gc();
      midlet.notifyDestroyed();
   }

   /**
    * Handles one frame per run pass: it latches input, measures time, runs the overlay or the
    * state's update and draw steps, draws the corner labels and applies any pending state change.
    */
   public final void paint(Graphics screen) {
      Graphics target = screen;
      Game self = this;
      maskGraphics = screen;
      if(!isPaused && !inFocus) {
         inFocus = true;
         // latch the key presses and releases collected since the last frame
         pressedKeys = pendingPresses;
         releasedKeys = pendingReleases;
         heldKeys = keysDown;
         pendingPresses = 0;
         pendingReleases = 0;
         // The countdown uses the previous frame's frameDelta, which is always the fixed 80 by
         // then, because the new measurement happens below.
         if(timeoutMs > 0) {
            if(timeoutMs != Integer.MAX_VALUE) {
               timeoutMs -= frameDelta;
            }

            clearInput();
         }

         // Real elapsed time is clamped to 0..1000 ms before it is added to accumulatedMs, so a
         // 1500 ms stall counts as 1000.
         if((frameDelta = (int)((frameStartTime = System.currentTimeMillis()) - lastPaintTime)) < 0) {
            frameDelta = 0;
         }

         if(frameDelta > 1000) {
            frameDelta = 1000;
         }

         lastPaintTime = frameStartTime;
         accumulatedMs += frameDelta;
         ++pageCount;

         try {
            clipGraphics = target;
            screenGraphics = target;
            Game game = self;
            Actor2.cachedId = -2147483648;
            // State handlers always see a fixed 80 ms step, whatever the real frame time.
            frameDelta = 80;
            // Step 0 runs once after a state change, before that frame's update.
            if(stateEntryPending) {
               stateEntryPending = false;
               frameCount = 0;
               frameTime = 0;
               game.handleState(0);
            }

            overlay: {
               int key;
               if(isLoading) {
                  // Key 18 closes the overlay with choice 1 and plays the closing animation that
                  // matches bubbleMode.
                  if((key = highestPressedKey()) == 18) {
                     dialogState = 3;
                     dialogAnswered = true;
                     startSound(0, 8, false);
                     dialogChoice = 1;
                     switch(bubbleMode) {
                     case 0:
                        animator.play(8, 1);
                        break;
                     case 1:
                        animator.play(11, 1);
                     }
                  }

                  if(bubbleMode == 1 && bossAlive && key == 19) {
                     dialogAnswered = true;
                     dialogState = 3;
                     dialogChoice = 2;
                     switch(bubbleMode) {
                     case 0:
                        animator.play(8, 1);
                        break;
                     case 1:
                        animator.play(11, 1);
                     }
                  }

                  handleMenuAction(true);
                  // On a forced redraw the choice goes back to savedAnimState.
                  if(forceRedraw) {
                     dialogChoice = savedAnimState;
                  }

                  // The state's draw step runs first so the overlay text appears on top of it.
                  if(menuDirty || forceRedraw) {
                     game.handleState(2);
                     menuDirty = false;
                     Graphics dialogGraphics;
                     if(isLoading) {
                        dialogGraphics = screenGraphics;
                        setClipArea(0, 0, 240, 320);
                        int textY = 161;
                        if(currentState == 3) {
                           textY -= 5;
                        }

                        int boxHeight = scrollOffset + 24;
                        animator.render();
                        if(bubbleMode == 0) {
                           sprites[2].drawText(dialogGraphics, appName, 120, textY, 3);
                        } else if(bubbleMode == 1 && (animator.getAnimation() == 9 || animator.getAnimation() == 10 && animator.getFrame() > 3)) {
                           // Style 1 adds 72 to the box and raises the text by half the box; with
                           // scrollOffset 0 the box is 96, textY becomes 113, and the text is
                           // drawn at y 147.
                           textY -= (boxHeight += 72) >> 1;
                           sprites[2].setPalette(0);
                           sprites[2].drawText(dialogGraphics, appName, 120, textY + 12 - 2 + (scrollOffset >> 1) + 15 + 9, 3);
                        }
                     }
                  }

                  // Once the overlay has closed, input is cleared so the closing key does not also
                  // reach the state's update.
                  if(!isLoading) {
                     clearInput();
                     game.handleState(1);
                  }
                  break overlay;
               }

               game.handleState(1);
               if(!isLoading) {
                  game.handleState(2);
                  Graphics labelGraphics = screenGraphics;
                  // The corner labels need sprites 2, 3 and 5 loaded; otherwise they are skipped
                  // for this frame.
                  if(sprites == null || sprites[2] == null || sprites[5] == null || sprites[3] == null) {
                     break overlay;
                  }

                  sprites[2].setPalette(0);
                  if(rightSoftLabel != -1) {
                     if(rightSoftLabel == -2) {
                        sprites[5].drawFrame(screenGraphics, 5, 335, 165, 0);
                     } else {
                        sprites[3].setPalette(0);
                        sprites[3].drawString(labelGraphics, getStringAt(rightSoftLabel), 232, 316, 40);
                     }
                  }

                  if(leftSoftLabel != -1) {
                     if(leftSoftLabel == -2) {
                        sprites[5].drawFrame(screenGraphics, 4, 120, 165, 0);
                     } else {
                        sprites[3].setPalette(0);
                        sprites[3].drawString(labelGraphics, getStringAt(leftSoftLabel), 8, 316, 32 | 4);
                     }
                  }
                  break overlay;
               }
            }

            // apply a pending state change; states 1 and 2 stay at least two seconds
            stateChange: {
               if(stateChangePending) {
                  if(currentState == 1 || currentState == 2) {
                     // A change requested earlier than two seconds after frameTime2 is postponed;
                     // stateChangePending stays true, so it is tried again each frame.
                     if(System.currentTimeMillis() - game.frameTime2 <= 2000L) {
                        break stateChange;
                     }

                     game.frameTime2 = System.currentTimeMillis();
                  }

                  // The old state gets its step 3 before currentState changes, and stateEntryPending makes
                  // the new state run step 0 on the next frame.
                  game.handleState(3);
                  stateChangePending = false;
                  stateEntryPending = true;
                  mode = currentState;
                  currentState = queuedState;
                  queuedState = -1;
               }
            }

            Behavior.update();
            ++frameCount;
            frameTime += frameDelta;
         } catch (Exception failure) {
            loopState = -1;
         }

         // Marks the frame as finished, so only the next run pass can start another.
         inFocus = false;
         maskGraphics = null;
      }
   }

   /**
    * Sets the action's bit in both the press mask and the down mask; codes with no mapping set bit
    * 0.
    */
   protected final void keyPressed(int keyCode) {
      int mask = 1 << getKeyMapping(keyCode);
      pendingPresses |= mask;
      keysDown |= mask;
   }

   /**
    * Records the release and clears the bit from the down mask.
    */
   protected final void keyReleased(int keyCode) {
      int mask = 1 << getKeyMapping(keyCode);
      pendingReleases |= mask;
      keysDown &= ~mask;
   }

   /**
    * Always writes to cacheMap, replacing any earlier entry for the key code.
    */
   private static void putKeyMapping(boolean replace, int keyCode, int action) {
      Integer key = new Integer(keyCode);
      Hashtable table;
      Integer previous;
      if((previous = (Integer)(table = cacheMap).get(key)) != null) {
         table.remove(key);
      }

      table.put(key, new Integer(action));
   }

   /**
    * Returns 0 when the tables do not exist yet or neither table knows the code.
    */
   private static byte getKeyMapping(int keyCode) {
      Integer key = new Integer(keyCode);
      if(cacheMap == null) {
         return 0;
      } else {
         Integer action;
         if((action = (Integer)cacheMap.get(key)) != null) {
            return action.byteValue();
         } else {
            return (action = (Integer)fallbackKeyMap.get(key)) != null?action.byteValue():0;
         }
      }
   }

   public static void clearInput() {
      pendingReleases = pendingPresses = keysDown = heldKeys = releasedKeys = pressedKeys = 0;
   }

   /**
    * Scans down from bit 24 and returns the highest held bit, or -1; with bits 5 and 18 held it
    * returns 18.
    */
   public static int highestHeldKey() {
      int bit = keyBitCount;

      do {
         if(--bit < 0) {
            return -1;
         }
      } while((heldKeys & 1 << bit) == 0);

      return bit;
   }

   public static boolean isHeld(int bit) {
      return (heldKeys & 1 << bit) != 0;
   }

   /**
    * Same scan over this frame's presses, returning -1 at once when nothing was pressed.
    */
   static int highestPressedKey() {
      if(pressedKeys == 0) {
         return -1;
      } else {
         int bit = keyBitCount;

         do {
            if(--bit < 0) {
               return -1;
            }
         } while((pressedKeys & 1 << bit) == 0);

         return bit;
      }
   }

   public static boolean isPressed(int bit) {
      return (pressedKeys & 1 << bit) != 0;
   }

   /**
    * Reads the release mask latched for this frame, so it is true in the frame a key goes up.
    */
   private static boolean wasPressed(int bit) {
      return (releasedKeys & 1 << bit) != 0;
   }

   /**
    * Fixed point with 8 fraction bits: 3 becomes 768.
    */
   static final int toFixed(int value) {
      return value << 8;
   }

   /**
    * Rounds to the nearest integer: 384 (1.5) becomes 2.
    */
   private static int fromFixed(int value) {
      return value + 128 >> 8;
   }

   private static void seedRandom(long seed) {
      if(random == null) {
         random = new Random(seed);
      } else {
         random.setSeed(seed);
      }

   }

   /**
    * Returns a value from low up to but not including high; for 2 and 5, value % 3 gives 2, 3 or
    * 4. Equal bounds return high.
    */
   static int randomInRange(int low, int high) {
      if(high != low) {
         int value;
         if((value = random.nextInt()) < 0) {
            value = -value;
         }

         return low + value % (high - low);
      } else {
         return high;
      }
   }

   /**
    * Converts to angleScale units per circle, truncating: 90 degrees gives 64.
    */
   private static int degreesToScale(int degrees) {
      return degrees * angleScale / 360;
   }

   /**
    * Shifts one extra bit, adds 1 and halves, so the quotient is rounded in 8.8 fixed point: 3 and
    * 2 give 384, which is 1.5.
    */
   private static int fixedDivide(int dividend, int divisor) {
      return (int)(((long)dividend << 8 << 1) / (long)divisor + 1L) >> 1;
   }

   static final int absValue(int value) {
      return Math.abs(value);
   }

   static final int maxValue(int first, int second) {
      return Math.max(first, second);
   }

   static final int minValue(int first, int second) {
      return Math.min(first, second);
   }

   /**
    * The entry count is the gap to the next segment's start, or to dataStart for the last segment.
    * With starts {0, 40}, segment 0 holds 40 entries and reads 41 offsets.
    */
   private static void loadSegmentTable() {
      int entryCount;
      if(segmentIndex == segmentCount - 1) {
         entryCount = dataStart - segmentStarts[segmentIndex];
      } else {
         entryCount = segmentStarts[segmentIndex + 1] - segmentStarts[segmentIndex];
      }

      intTable = new int[entryCount + 1];

      // little-endian offsets of each entry in the segment
      for(int entry = 0; entry < entryCount + 1; ++entry) {
         intTable[entry] = readByte() & 255 | (readByte() & 255) << 8 | (readByte() & 255) << 16 | (readByte() & 255) << 24;
      }

   }

   /**
    * Setting readCount to 1 makes reads come from class resources. A path that is already open is
    * not reopened. Otherwise the header is read in order: dataStart, the segment count, each
    * segment start, then segment 0's offset table.
    */
   static final void loadResource(String path) {
      readCount = 1;
      int index = 0;
      if(currentFile == null || path == null || path.compareTo(currentFile) != 0) {
         releaseResource();
         currentFile = path;
         readBuffer = null;
         resourceOffset = index;
         currentStream = openResource(currentFile);
         dataStart = (short)readShort();
         segmentStarts = new short[segmentCount = (short)readShort()];

         for(index = 0; index < segmentCount; ++index) {
            segmentStarts[index] = (short)readShort();
         }

         segmentIndex = 0;
         loadSegmentTable();
      }
   }

   private static InputStream openResource(String path) {
      InputStream stream = null;
      if(readCount == 3) {
         stream = new ByteArrayInputStream(readBuffer, resourceOffset, readBuffer.length - resourceOffset);
      } else if(readCount == 2) {
         ;
      } else if(readCount == 1) {
         // A path starting with '/' resolves from the root of the application's resources.
         stream = Game.class.getResourceAsStream(path);
      }

      return stream;
   }

   static void releaseResource() {
      closeStream();
      // An in-memory buffer is dropped along with its stream.
      if(readCount == 3) {
         readBuffer = null;
      }

      System.gc();
   }

   private static final void closeStream() {
      if(currentStream != null) {
         try {
            currentStream.close();
         } catch (Exception ignored) {
            ;
         }

         currentStream = null;
      }

      bytesRead = 0;
   }

   /**
    * Moves the reader to an entry and returns its length minus the first byte, which goes into
    * lastByte. Segment 0 lives in the base file, and segment n lives in the file named path + "."
    * + n. With starts {0, 40, 80}, entry 45 is entry 5 of segment 1.
    */
   private static int seekTo(int entryId) {
      int segment;
      for(segment = segmentCount - 1; segment >= 0 && segmentStarts[segment] > entryId; --segment) {
         ;
      }

      if(segmentIndex != segment) {
         segmentIndex = segment;
         releaseResource();
         if(segmentIndex == 0) {
            // Clearing currentFile makes loadResource reopen the base file and read its header
            // again.
            String fileName = currentFile;
            currentFile = null;
            loadResource(fileName);
         } else {
            currentStream = openResource(currentFile + "." + segmentIndex);
            loadSegmentTable();
         }
      } else if(currentStream == null) {
         if(segmentIndex == 0) {
            String fileName = currentFile;
            currentFile = null;
            loadResource(fileName);
         } else {
            // The same segment's stream was closed, so only the file is reopened; its offset table
            // is still in intTable.
            currentStream = openResource(currentFile + "." + segmentIndex);
         }
      }

      int entry = entryId - segmentStarts[segmentIndex];
      int offset = intTable[entry];
      int length = intTable[entry + 1] - intTable[entry];
      int skip = offset;
      // With bytesRead 100 and an offset of 60, the stream is reopened and 60 bytes are skipped;
      // with bytesRead 20, 40 bytes are skipped.
      if(bytesRead != offset) {
         // streams only go forward, so reopen when the entry lies behind the read position
         if(bytesRead > offset) {
            closeStream();
            if(segmentIndex == 0) {
               currentStream = openResource(currentFile);
            } else {
               currentStream = openResource(currentFile + "." + segmentIndex);
            }
         } else {
            skip = offset - bytesRead;
         }

         skipBytes(skip);
      }

      needsSeek = false;
      // A zero-length entry returns 0 and leaves lastByte unchanged.
      if(length > 0) {
         lastByte = readByte() & 255;
         --length;
      }

      return length;
   }

    // ---- members from piece Game.10 ----
/*
 * Gives the game a Canvas that also holds low-level services: binary readers over one shared
 * current stream with byte counters, a parser for a self-describing typed value format, loaders
 * that turn offset-indexed string pools into a cached String array, single-record save and load
 * through RMS, and drawing helpers for clipping, solid-colour tiles, gradients and transformed RGB
 * data. The readers share currentStream, and bytesRead or bytesCounted track how much has been
 * consumed. The string loaders must run in a fixed order: clearStringCache, then loadStrings fills
 * stepCount, intBuffer and imageBytes, then buildStringCache converts them into stringCache and
 * drops the raw data.
 */


// === LCDUI & J2ME ===


























	/**
	 * Allocates a buffer of the size returned by seekTo and fills it completely from the current
	 * stream.
	 */
	static final byte[] readByteArray(int length)
	{
		final int size = seekTo(length);


		final byte[] buffer;
		readFully(buffer = new byte[size], 0x00, buffer.length);
		return buffer;
	}

	/**
	 * For example, in buffered mode a count of 600 becomes two 256-byte reads and then one 88-byte
	 * read. A count of exactly 256 skips the loop and is consumed by the final read.
	 */
	private static void skipBytes(int count)
	{
		if (0 == count)
		{
			return;
		}

		if (3 == readCount)
		{

			// bytesRead grows by the whole count before skipping, so it does not reflect a skip
			// that stops early.
			bytesRead += count;
			try
			{
				while (0 < count)
				{
					count -= currentStream.skip(count);
				}
			}
			catch (final Exception exception)
			{


				return;
			}
			return;
		}


		// Created on first use and reused afterwards, so repeated skips do not allocate.
		if (skipBuffer == null)
		{
			skipBuffer = new byte[0x100];
		}
		while (0x100 < count)
		{
			readFully(skipBuffer, 0x00, 0x100);
			count -= 0x100;
		}



		if (0 < count)
		{
			readFully(skipBuffer, 0x00, count);
		}
	}

	private static int readByte()
	{

		// Stays 0 if read throws. At end of stream read returns -1, which is passed through as it
		// is.
		int value = 0;


		try
		{
			value = currentStream.read();
		}
		catch (final Exception exception)
		{


		}
		bytesRead++;
		return value;
	}

	private static int readShort()
	{
		// Little-endian: Java evaluates the left operand first, so bytes 0x34 then 0x12 give
		// 0x1234.
		return (readByte() & 0xff) | ((readByte() & 0xff) << 0x8);
	}

	// The offset is not used: data is always stored from the start of the buffer.
	private static int readFully(final byte[] buffer, int offset, int length)
	{


		int position = 0;
		int remaining = length;


		try
		{
			// A single read may return fewer bytes than requested, so the loop continues until the
			// requested length has arrived.
			while (0 < remaining)
			{
				final int read = currentStream.read(buffer, position, remaining);
				remaining -= read;
				position += read;
			}
		}
		catch (final Exception exception)
		{


		}
		// Advances by the requested length, not by the number of bytes actually read.
		bytesRead += length;
		return length;
	}

	private static Object readObject(final int length)
	{

		Object value = null;


		seekTo(length);
		// Reset so that the bytes readValue takes can be added to bytesRead afterwards.
		bytesCounted = 0;
		value = readValue(currentStream);
		bytesRead += bytesCounted;
		return value;
	}

	/**
	 * Loads only on the first call, while byteRows is still null; getString depends on that call
	 * having happened. The format is a one-byte row count followed by rows, each with a one-byte
	 * length, so there are at most 255 rows of at most 255 bytes.
	 */
	private static void loadStringTable(String name)
	{
		if (byteRows == null)
		{

			// The caller's stream is saved so it can be restored at the end and reading can
			// continue where it was.
			final InputStream stream = currentStream;
			final int position = bytesRead;
			currentStream = openResource(name);
			final byte[][] array;
			byteRows = (array = new byte[readByte()][]);

			for (int i = 0x00; i < array.length; ++i)
			{

				final int length = readByte();
				array[i] = new byte[length];
				readFully(array[i], 0x00, length);
			}
			try
			{
				currentStream.close();
			}
			catch (final Exception ex)
			{
			}
			currentStream = stream;
			bytesRead = position;
		}
	}

	static String getString(final int index)
	{
		// An index past the table returns an empty string instead of throwing.
		if (index >= byteRows.length)
		{
			return "";
		}

		try
		{
			return new String(byteRows[index], "UTF-8");
		}
		catch (final Exception exception)
		{


			return "";
		}
	}

	static final void collectGarbage()
	{
		System.gc();
	}

	/**
	 * Packs the components as 0xRRGGBB; 255, 128, 0 gives 0xFF8000. Each component must be 0–255,
	 * or it spills into the neighbouring channel.
	 */
	static final void setColor(final int red, final int green, final int blue)
	{
		screenGraphics.setColor((red << 0x10) | (green << 0x8) | blue);
	}

	private static void setRgbColor(final Graphics graphics, final int red, final int green, final int blue)
	{
		graphics.setColor((red << 0x10) | (green << 0x8) | blue);
	}

	static final void setClipArea(final int x, final int y, final int width, final int height)
	{
		// The horizontal clip is always 0 to 240; only y and height come from the arguments.
		setClipBounds(screenGraphics, 0x00, y, 0xf0, height);
	}

	static final int getClipLeft(final Graphics graphics)
	{
		return graphics.getClipX();
	}

	static final int getClipTop(final Graphics graphics)
	{
		return graphics.getClipY();
	}

	static final int getClipWidthOf(final Graphics graphics)
	{
		return graphics.getClipWidth();
	}

	static final int getClipHeightOf(final Graphics graphics)
	{
		return graphics.getClipHeight();
	}

	static final void clipRect(final Graphics graphics, final int x, final int y, final int width, final int height)
	{


		final int h = height;
		final int w = width;
		final int top = y;
		final int left = x;
		final Graphics target = graphics;
		target.clipRect(left, top, w, h);
	}

	static final void setClipBounds(final Graphics graphics, final int x, final int y, final int width, final int height)
	{


		final int h = height;
		final int w = width;
		final int top = y;
		final int left = x;
		final Graphics target = graphics;
		target.setClip(left, top, w, h);
	}

	static final boolean isValid(final Graphics graphics)
	{

		return graphics != null;
	}

	static final void drawLineSegment(final Graphics graphics, final int x1, final int y1, final int x2, final int y2)
	{
		graphics.drawLine(x1, y1, x2, y2);
	}

	static final void fillScreenRect(final int x, final int y, final int width, final int height)
	{
		fillRectangle(screenGraphics, x, y, width, height);
	}

	static final void fillRectangle(final Graphics graphics, final int x, final int y, final int width, final int height)
	{
		graphics.fillRect(x, y, width, height);
	}

	static final void drawRectangle(final Graphics graphics, final int x, final int y, final int width, final int height)
	{
		graphics.drawRect(x, y, width, height);
	}

	static final void fillArc(final Graphics graphics, final int x, final int y, final int width, final int height, final int startAngle, final int arcAngle)
	{
		graphics.fillArc(x, y, width, height, startAngle, arcAngle);
	}

	static final void drawArc(final Graphics graphics, final int x, final int y, final int width, final int height, final int startAngle, final int arcAngle)
	{
		graphics.drawArc(x, y, width, height, startAngle, arcAngle);
	}

	static final void drawImageSafe(final Graphics graphics, final Image image, final int x, final int y, final int anchorHint)
	{


		// 0x14 is Graphics.TOP | Graphics.LEFT, so x and y place the image's top-left corner.
		final int anchor = 0x14;
		final int top = y;
		final int left = x;
		final Image source = image;
		final Graphics target = graphics;
		// Any exception from drawImage is swallowed, so a failed draw simply leaves nothing on
		// screen.
		try
		{
			target.drawImage(source, left, top, anchor);
		}
		catch (final Exception ex)
		{
		}
	}

	static final void fillTriangle(final Graphics graphics, final int x1, final int y1, final int x2, final int y2, final int x3, final int y3)
	{
		// The three edges are stroked before the fill, so their pixels are drawn even where
		// fillTriangle alone would leave them out.
		drawLineSegment(graphics, x1, y1, x2, y2);
		drawLineSegment(graphics, x1, y1, x3, y3);
		drawLineSegment(graphics, x3, y3, x2, y2);
		graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	static final Image createRgbImage(final int[] rgb, final int width, final int height, final boolean processAlpha)
	{

		Image image;
		return image = Image.createRGBImage(rgb, width, height, processAlpha);
	}

	static final void drawRgbSimple(final Graphics graphics, final int[] rgb, final int offset, final int scanlength, final int x, final int y, final int width, final int height, final boolean processAlpha)
	{


		final int transform = 0;
		final boolean flag = true;
		// Transform 0 makes drawRgbTransformed skip Level.transformRgb and draw the pixels
		// unchanged.
		drawRgbWithFlags(graphics, rgb, offset, scanlength, x, y, width, height, processAlpha, flag, transform);
	}

	static final void drawRgbWithFlags(final Graphics graphics, final int[] rgb, final int offset, final int scanlength, final int x, final int y, final int width, final int height, final boolean processAlpha, final boolean flag, final int transform)
	{
		drawRgbTransformed(graphics, rgb, offset, scanlength, x, y, width, height, processAlpha, flag, transform, -1, true);
	}

	static final void drawRgbTransformed(final Graphics graphics, int[] rgb, final int offset, int scanlength, final int x, final int y, int width, int height, final boolean processAlpha, final boolean flag, final int transform, final int index, final boolean enabled)
	{
		if (0 != transform)
		{
			int originalWidth = 0;

			// A rotating transform swaps the dimensions of the pixel data.
			if (0 != (transform & 0x4))
			{
				// Example: width 10, height 20, scanlength 10 and transform 4 become width 20 and
				// scanlength 20 for the transform call, and height becomes 10 afterwards, so a
				// 20-by-10 block is drawn.
				originalWidth = width;
				width = height;
				height = scanlength;
				scanlength = width;
			}


			rgb = Level.transformRgb(rgb, width, height, transform);
			if (0 != (transform & 0x4))
			{
				height = originalWidth;
			}
		}

		graphics.drawRGB(rgb, offset, scanlength, x, y, width, height, processAlpha);
	}

	public static final Image createImageFromBytes(final byte[] byteArray, final int offset, final int length)
	{
		// Decodes length bytes starting at index 0 of the array.
		return Image.createImage(byteArray, 0x00, length);
	}

	static short readShortLe(final byte[] byteArray, final int offset)
	{

		// The cast makes the result signed, so bytes 0xFF 0xFF give -1.
		return (short)((byteArray[offset + 0] & 0xff) | ((byteArray[offset + 1] & 0xff) << 8));
	}

	// Reads a typed value: the header holds the element size (high bits), a wide-count flag (bit 3) and the type (low bits).
	private static Object readValue(final InputStream inputStream)
	{

		Object value = null;

		try
		{

			final int header;
			// Example: header 0x2A gives length 2, bit 3 set (so a 16-bit count follows) and type
			// 2, which is read as an int array of 32-bit values.
			final int length = (header = readUnsignedByte(inputStream)) >> 4;
			final int type = header & 0x7;

			int count = 0;
			if (0 != (header & 0x8))
			{
				count = readUnsignedShort(inputStream);
			}
			else
			{

				count = readUnsignedByte(inputStream);
			}


			switch (type)
			{

				case 0x0:
				{


					final byte[] bytes = new byte[count];
					for (int i = 0x0; i < count; ++i)
					{
						bytes[i] = (byte)readUnsignedByte(inputStream);
					}
					value = bytes;
					break;
				}

				case 0x1:
				{


					final short[] shorts = new short[count];

					if (length == 0)
					{
						for (int i = 0x0; i < count; ++i)
						{
							// With a length field of 0 each element is one byte, sign-extended by
							// the cast, so 0xFF is stored as -1.
							shorts[i] = (byte)readUnsignedByte(inputStream);
						}
					}
					else
					{
						for (int i = 0x0; i < count; ++i)
						{
							shorts[i] = (short)readUnsignedShort(inputStream);
						}
					}
					value = shorts;
					break;
				}

				case 0x2:
				{


					final int[] ints = new int[count];

					if (length == 0)
					{
						for (int i = 0x0; i < count; ++i)
						{
							// Length 0 stores sign-extended bytes, length 1 stores sign-extended
							// 16-bit values, and any other length stores full 32-bit values.
							ints[i] = (byte)readUnsignedByte(inputStream);
						}
					}

					else if (length == 1)
					{
						for (int i = 0x0; i < count; ++i)
						{
							ints[i] = (short)readUnsignedShort(inputStream);
						}
					}

					else
					{
						for (int i = 0x0; i < count; ++i)
						{
							ints[i] = readInt(inputStream);
						}
					}
					value = ints;
					break;
				}

				default:
				{


					Object[] array;
					// Types 3 to 7 give nested arrays: type & 3 picks the element kind (0 bytes, 1
					// shorts, 2 or 3 ints), and a length field of 2 gives two-dimensional arrays,
					// while any other value gives three-dimensional ones.
					switch (type & 0x3)
					{
						case 0x0:
						{
							if (length == 2)
							{
								array = new byte[count][];
								break;
							}
							array = new byte[count][][];
							break;
						}
						case 0x1:
						{
							if (length == 2)
							{
								array = new short[count][];
								break;
							}
							array = new short[count][][];
							break;
						}
						default:
						{
							if (length == 2)
							{
								array = new int[count][];
								break;
							}
							array = new int[count][][];
							break;
						}
					}

					for (int i = 0; i < count; ++i)
					{
						// Each element has its own header and is parsed by a recursive call.
						array[i] = readValue(inputStream);
					}
					value = array;
					break;
				}
			}
		}
		catch (final Exception ex)
		{
		}

		// If an exception occurs before value is assigned, the result is null.
		return value;
	}

	private static int readUnsignedByte(final InputStream inputStream) throws IOException
	{

		int value;
		// Only real bytes are counted; the -1 returned at end of stream is passed through but not
		// counted.
		if ((value = inputStream.read()) >= 0)
		{
			bytesCounted++;
		}
		return value;
	}

	private static int readUnsignedShort(final InputStream inputStream) throws IOException
	{

		return (readUnsignedByte(inputStream) & 0xff) | ((readUnsignedByte(inputStream) & 0xff) << 0x8);
	}

	private static int readInt(final InputStream inputStream) throws IOException
	{

		// Little-endian 32-bit: bytes 01 00 00 80 give 0x80000001, which is negative.
		return (readUnsignedByte(inputStream) & 0xff) | ((readUnsignedByte(inputStream) & 0xff) << 0x8) | ((readUnsignedByte(inputStream) & 0xff) << 0x10) | ((readUnsignedByte(inputStream) & 0xff) << 0x18);
	}

	// The offset is not used: data is always stored from the start of the buffer.
	private static int readFullyFrom(final InputStream inputStream, final byte[] buffer, int offset, int length)
	{


		int position = 0x00;
		int remaining = length;


		try
		{
			while (0 < remaining)
			{
				final int read = inputStream.read(buffer, position, remaining);
				remaining -= read;
				position += read;
			}
		}
		catch (final Exception exception)
		{


		}
		// Grows by the requested length whether or not every byte arrived.
		bytesCounted += length;
		return length;
	}

	private static String getLanguageCode(final int settings)
	{
		// Maps indices 0 to 17 to two-letter codes; any other value gives null.
		switch (settings)
		{
			case 0:
			{
				return "EN";
			}
			case 1:
			{
				return "DE";
			}
			case 2:
			{
				return "FR";
			}
			case 3:
			{
				return "IT";
			}
			case 4:
			{
				return "ES";
			}
			case 5:
			{
				return "BR";
			}
			case 6:
			{
				return "PT";
			}
			case 7:
			{
				return "JP";
			}
			case 8:
			{
				return "CN";
			}
			case 9:
			{
				return "KR";
			}
			case 10:
			{
				return "RU";
			}
			case 11:
			{
				return "TR";
			}
			case 12:
			{
				return "PL";
			}
			case 13:
			{
				return "CZ";
			}
			case 14:
			{
				return "NL";
			}
			case 15:
			{
				return "TH";
			}
			case 16:
			{
				return "VI";
			}
			case 17:
			{
				return "AR";
			}
			default:
			{
				return null;
			}
		}
	}

	// Loads two string blocks from one resource and joins them into a single table.
	private static void appendResource(final String name, final int firstOffset, final int secondOffset)
	{

		clearStringCache();
		loadResource(name);

		seekTo(firstOffset);
		bytesRead += loadStrings(currentStream);
		// Local copies keep the first block's data, because the clearStringCache call that follows
		// nulls the statics.
		final int stepCount = Game.stepCount;
		final int[] intBuffer = Game.intBuffer;
		final byte[] imageBytes = Game.imageBytes;
		clearStringCache();

		seekTo(secondOffset);
		bytesRead += loadStrings(currentStream);
		final int stepCount2 = Game.stepCount;
		final int[] intBuffer2 = Game.intBuffer;
		final byte[] imageBytes2 = Game.imageBytes;
		// The second block's offsets start at 0 in its own pool, so each one is shifted by the
		// first pool's size. For example, with a first pool of 40 bytes, offsets [0, 10, 25]
		// become [0, 50, 65].
		for (int i = 0x1; i < stepCount2 + 1; ++i)
		{
			final int[] array = intBuffer2;
			final int index = i;
			array[index] += intBuffer[stepCount];
		}

		clearStringCache();
		releaseResource();
		Game.stepCount = stepCount + stepCount2;
		// The merged table is the first block's offsets followed by the shifted second offsets
		// from index 1 on; the second block's leading zero is dropped. With 3 + 2 strings this
		// gives 6 offsets, such as [0, a, b, 40, 50, 65].
		System.arraycopy(intBuffer, 0x0, Game.intBuffer = new int[Game.stepCount + 1], 0x0, intBuffer.length);
		System.arraycopy(intBuffer2, 0x1, Game.intBuffer, intBuffer.length, intBuffer2.length - 0x1);
		// The merged pool is sized by the last merged offset, and the second pool is placed right
		// after the first.
		System.arraycopy(imageBytes, 0x0, Game.imageBytes = new byte[Game.intBuffer[Game.stepCount]], 0x0, imageBytes.length);
		System.arraycopy(imageBytes2, 0x0, Game.imageBytes, imageBytes.length, imageBytes2.length);
		buildStringCache();
	}

	/**
	 * Reads a 32-bit count, then count end offsets stored at indices 1 to count (index 0 stays 0),
	 * then a pool of intBuffer[count] bytes.
	 */
	private static int loadStrings(final InputStream inputStream)
	{
		try
		{
			stepCount = readInt(inputStream);

			intBuffer = new int[stepCount + 1];
			for (int i = 0x1; i < stepCount + 1; ++i)
			{
				intBuffer[i] = readInt(inputStream);
			}

			imageBytes = new byte[intBuffer[stepCount]];
			readFullyFrom(inputStream, imageBytes, 0x0, imageBytes.length);
		}
		catch (final Exception ex)
		{
		}
		// Addition binds tighter than the shift, so this is (stepCount + 1) * 4, covering the
		// count field and the offsets. With 3 strings and a 40-byte pool it returns 56.
		return imageBytes.length + (stepCount + 1 << 2);
	}

	private static void loadResourceFile(final String name, final int offset)
	{


		final int position = offset;
		final String resourceName = name;


		// Clearing first resets stepCount and drops the previous table, so buildStringCache at the
		// end sees only the new data.
		clearStringCache();


		loadResource(resourceName);


		seekTo(position);


		loadStrings(currentStream);


		releaseResource();

		buildStringCache();
	}

	private static String decodeUtf8(final byte[] byteArray, final int offset, final int length)
	{


		// Sized for the worst case, where every byte is a one-byte character; count records how
		// many chars were actually produced.
		final char[] chars = new char[length];
		final int end = length + offset;


		int count = 0x0;
		int index = offset;
		while (index < end)
		{
			if((byteArray[index] & 0x80) == 0 )
			{

				chars[count++] = (char)byteArray[index++];
			}
			else
			{
				// The three-byte test comes first because a 0xE0 lead byte would also pass the
				// two-byte 0xC0 test. Example: E2 82 AC gives (2 << 12) | (2 << 6) | 0x2C =
				// 0x20AC.
				if( (byteArray[index] & 0xe0) == 0xe0 && index + 2 < end && (byteArray[index + 1] & 0xc0) == 0x80 && (byteArray[index + 2] & 0xc0) == 0x80 )
				{

					chars[count++] = (char)( ( ( byteArray[index] & 0xf ) << 0xc ) | ( ( byteArray[index + 1] & 0x3f ) << 6 ) | ( byteArray[index + 2] & 0x3f ) );
					index += 3;
				}
				else if( (byteArray[index] & 0xc0) == 0xc0 && index + 1 < end && (byteArray[index + 1] & 0xc0) == 0x80 )
				{

					chars[count++] = (char)( ( ( byteArray[index] & 0x1f ) << 6 ) | ( byteArray[index + 1] & 0x3f ) );
					index += 2;
				}
				else
				{

					// A malformed or truncated sequence anywhere turns the whole string into an
					// empty string.
					return "";
				}
			}
		}

		return new String(chars, 0x00, count);
	}

	private static String getStringAt(final int index)
	{
		// Once buildStringCache has run, this is the only working path, because it nulls the
		// offset and pool arrays.
		if (stringCache != null)
		{

			return stringCache[index];
		}


		try
		{
			final int length;
			if ((length = intBuffer[index + 1] - intBuffer[index]) == 0)
			{
				// A zero-length entry gives null rather than an empty string, and the cache stores
				// it that way.
				return null;
			}


			final String text;
			if (!encoding.equals("UTF-8"))
			{


				text = new String(imageBytes, intBuffer[index], length, encoding);
			}
			else
			{

				text = decodeUtf8( imageBytes, intBuffer[ index ], length );
			}

			return text;
		}
		catch (final Exception ex)
		{
		}

		return null;
	}

	private static void buildStringCache()
	{

		// getStringAt runs here while stringCache is still null, because clearStringCache ran
		// beforehand. If an old cache were still set, its entries would be copied instead of
		// decoding the new pool.
		final String[] array = new String[stepCount];

		for (int i = 0x0; i < stepCount; ++i)
		{
			array[i] = getStringAt(i);
		}

		Game.stringCache = array;
		// The raw offsets and pool are released once every string has been decoded.
		Game.intBuffer = null;
		Game.imageBytes = null;


		System.gc();
	}

	private static void clearStringCache()
	{
		if (stringCache != null)
		{

			for (int i = 0x0; i < stepCount; ++i)
			{
				stringCache[i] = null;
			}

			Game.stringCache = null;
		}
		Game.intBuffer = null;
		Game.imageBytes = null;
		// Reset to 0 so that a later buildStringCache without a new load produces an empty table.
		stepCount = 0x0;
	}

	private static void closeRecordStore()
	{


		if (recordStore == null)
		{

			return;
		}


		try
		{
			recordStore.closeRecordStore();
		}
		catch (final RecordStoreException exception)
		{


		}
		// Cleared even when close fails, so the next open always starts fresh.
		recordStore = null;
	}

	private static void openRecordStore(final String recordStoreName) throws RecordStoreException
	{


		// The true argument creates the store if it does not exist.
		recordStore = RecordStore.openRecordStore(recordStoreName, true);
	}

	private static byte[] loadRecord(final String name)
	{

		final String key = "";
		final String name2 = name;
		byte[] bytes = null;

		if (!"".equals(key) && null != key)
		{
			bytes = key.getBytes();
		}
		// Returns the contents of the named store's single record, or null.
		return readRecord(name2, bytes);
	}

	private static byte[] readRecord(final String name, final byte[] key)
	{

		byte[] data = null;


		try
		{
			openRecordStore(name);
			// Only record 1 is used; an empty store or an RMS error gives null, and the store is
			// closed after every call.
			if (recordStore.getNumRecords() > 0x0)
			{
				data = recordStore.getRecord(0x1);
			}
		}
		catch (final RecordStoreException exception)
		{


			data = null;
		}
		closeRecordStore();
		return data;
	}

	private static void writeRecord(final String name, final byte[] data, final int offset, final int length, final byte[] key)
	{


		try
		{
			openRecordStore(name);
			// Overwrites record 1 if it exists; otherwise it adds the first record, which RMS
			// numbers 1. Errors are silently dropped.
			if (recordStore.getNumRecords() > 0x0)
			{
				recordStore.setRecord(0x1, data, offset, length);
			}
			else
			{
				recordStore.addRecord(data, offset, length);
			}
		}
		catch (final RecordStoreException exception)
		{


		}
		closeRecordStore();
	}

	public static void selectCacheSlot(final int color)
	{
		// The first call creates a single-slot cache: one colour key and one 256-pixel buffer.
		if (cacheKeys == null)
		{

			cacheBuffers = new int[1][];
			cacheKeys = new int[1];
		}



		final int key = color;
		int found = -0x1;
		for (int i = 0x0; i < cacheKeys.length; ++i)
		{

			if (cacheKeys[i] == key)
			{
				found = i;
				break;
			}
		}

		int slot = found;
		// If the colour is not cached, slot 0 is taken over: its key is replaced and its buffer is
		// refilled with that colour. A repeated colour reuses the buffer without refilling it.
		if (found == -0x1 || cacheBuffers[found] == null)
		{
			cacheIndex++;
			slot = 0;
			cacheKeys[slot] = color;
			if (cacheBuffers[slot] == null)
			{
				cacheBuffers[slot] = new int[256];
			}

			// Fills indices 255 down to 0 with the colour, giving one solid 16-by-16 block of
			// pixels.
			for (int i = 0x100; i > 0x0; cacheBuffers[slot][--i] = color)
			{
			}
		}

		cacheIndex = slot;
	}

	public static void drawCachedTile(final Graphics graphics, final int x, final int y, final int width, final int height)
	{

		final int clipLeft = getClipLeft(graphics);
		final int clipTop = getClipTop(graphics);
		final int clipWidthOf = getClipWidthOf(graphics);
		final int clipHeightOf = getClipHeightOf(graphics);

		// Intersects the rectangle with the current clip. Example: clip (0, 0, 240, 320) and
		// rectangle x -10, y 5, 50 by 20 give left 0, top 5 and a visible area of 40 by 20.
		final int left = (x > clipLeft) ? x : clipLeft;

		final int top = (y > clipTop) ? y : clipTop;
		final int visibleWidth = (((x + width) < (clipLeft + clipWidthOf)) ? (x + width) : (clipLeft + clipWidthOf)) - left;
		final int visibleHeight = (((y + height) < (clipTop + clipHeightOf)) ? (y + height) : (clipTop + clipHeightOf)) - top;

		if (0x0 >= visibleWidth || 0x0 >= visibleHeight)
		{


			return;
		}

		setClipBounds(graphics, left, top, visibleWidth, visibleHeight);
		// Under 256 pixels the visible area fits inside the 256-pixel buffer, so a single drawRGB
		// using the visible width as scanlength covers it.
		if (visibleWidth * visibleHeight < 0x100)
		{


			drawRgbSimple(graphics, cacheBuffers[cacheIndex], 0x0, visibleWidth, left, top, visibleWidth, visibleHeight, true);
		}
		else
		{
			// Larger areas are covered with 16x16 tiles of the 256-pixel buffer.
			final int right = visibleWidth + left;
			final int bottom = visibleHeight + top;
			for (int tileX = left; tileX < right; tileX += 0x10)
			{
				for (int tileY = top; tileY < bottom; tileY += 0x10)
				{


					// Tiles at the right or bottom edge can extend past the area, but the clip set
					// above trims them. The 40-by-20 example draws tiles at x 0, 16, 32 and y 5,
					// 21.
					drawRgbSimple(graphics, cacheBuffers[cacheIndex], 0x0, 0x10, tileX, tileY, 0x10, 0x10, true);
				}
			}
		}

		// Restores the caller's clip, which the tiling above had changed.
		setClipBounds(graphics, clipLeft, clipTop, clipWidthOf, clipHeightOf);
	}

	public static void fillGradientRect(final Graphics graphics, final int x, final int y, final int width, final int height, final int startColor, final int endColor, final int direction)
	{


		// Colours are 0xRRGGBB. The channels are stepped in 16.16 fixed point so that fractional
		// increments add up across lines.
		final int startRed = startColor >> 0x10 & 0xff;
		final int startGreen = startColor >> 0x8 & 0xff;
		final int startBlue = startColor & 0xff;
		final int endRed = endColor >> 0x10 & 0xff;
		final int endGreen = endColor >> 0x8 & 0xff;
		final int endBlue = endColor & 0xff;
		final int deltaRed = endRed - startRed;
		final int deltaGreen = endGreen - startGreen;
		final int deltaBlue = endBlue - startBlue;
		final int right = x + width - 0x1;
		final int bottom = y + height - 0x1;
		int red = startRed << 0x10;
		int green = startGreen << 0x10;
		int blue = startBlue << 0x10;

		// Direction 4 runs from the right edge to the left, 8 from left to right, 0x10 from bottom
		// to top and 0x20 from top to bottom; the start colour is always at the first line drawn.
		// Any other value draws nothing.
		if (direction == 0x4)
		{

			final int span = right - x;
			// Example: width 11 and red going from 0 to 100 give a span of 10 and a step of 10 <<
			// 16, so the columns get 0, 10, …, 100. The gradient axis needs at least two pixels,
			// or span is 0 and the division throws.
			final int redStep = (deltaRed << 0x10) / span;
			final int greenStep = (deltaGreen << 0x10) / span;
			final int blueStep = (deltaBlue << 0x10) / span;
			for (int column = right; column >= x; --column)
			{
				setRgbColor(graphics, red >> 0x10, green >> 0x10, blue >> 0x10);
				drawLineSegment(graphics, column, y, column, bottom);
				red += redStep;
				green += greenStep;
				blue += blueStep;
			}
		}

		else if (direction == 0x8)
		{

			final int span = right - x;
			final int redStep = (deltaRed << 0x10) / span;
			final int greenStep = (deltaGreen << 0x10) / span;
			final int blueStep = (deltaBlue << 0x10) / span;
			for (int column = x; column <= right; ++column)
			{
				setRgbColor(graphics, red >> 0x10, green >> 0x10, blue >> 0x10);
				drawLineSegment(graphics, column, y, column, bottom);
				red += redStep;
				green += greenStep;
				blue += blueStep;
			}
		}

		else if (direction == 0x10)
		{

			final int span = bottom - y;
			final int redStep = (deltaRed << 0x10) / span;
			final int greenStep = (deltaGreen << 0x10) / span;
			final int blueStep = (deltaBlue << 0x10) / span;
			for (int row = bottom; row >= y; --row)
			{
				setRgbColor(graphics, red >> 0x10, green >> 0x10, blue >> 0x10);
				drawLineSegment(graphics, x, row, right, row);
				red += redStep;
				green += greenStep;
				blue += blueStep;
			}
		}

		else if (direction == 0x20)
		{

			final int span = bottom - y;
			final int redStep = (deltaRed << 0x10) / span;
			final int greenStep = (deltaGreen << 0x10) / span;
			final int blueStep = (deltaBlue << 0x10) / span;
			for (int row = y; row <= bottom; ++row)
			{
				setRgbColor(graphics, red >> 0x10, green >> 0x10, blue >> 0x10);
				drawLineSegment(graphics, x, row, right, row);
				red += redStep;
				green += greenStep;
				blue += blueStep;
			}
		}
	}

	public final void addCommand(final Command command)
	{
		// Passes straight to Canvas.addCommand.
		super.addCommand(command);
	}

	// Touch input is ignored.
	protected final void pointerReleased(int x, final int y)
	{
	}

	// Touch input is ignored.
	protected final void pointerPressed(int x, final int y)
	{
	}

	// Touch input is ignored.
	protected final void pointerDragged(int x, final int y)
	{
	}
}
