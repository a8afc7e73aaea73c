/*
 * Loads and unloads game resources in small steps and runs the cursor logic of the scrolling menus
 * on a 240x320 canvas. setState picks a phase and its step count. runLoadStep is then called
 * repeatedly and does one piece of work per call, chosen by phase and step: fonts, strings,
 * sounds, sprites, tile maps, entities or animations. This lets a progress display be drawn
 * between steps. When the last step ends, effectsOn is raised, or a pending boss load is chained
 * into phase 1, and flushPendingAction then issues the queued command once. Menu entries live in
 * cinematicOffsets; setMenuEntries fills them, removeEntry edits them, and updateCursor moves the
 * selection and picks menu animations.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * All game state is static and shared by every method; the canvas object is reached through the
 * static instance field.
 */
public final class Game extends Canvas implements Actor, Runnable {
    public static int currentMenu;
    private long timestamp;
    /**
     * Holds the current load phase, not a volume: runLoadStep branches on 0, 1, 2 or 3, and 5, and
     * phase 3 rewrites it to 1 partway through.
     */
    private static int soundVolume;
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
    public static int pendingState;
    /**
     * Issued by flushPendingAction or by dialog state 4, and set to -1 after the flush. In phases
     * 2 and 3 the values 6 and 15 also make unloading reload the menu sound, the font and the
     * splash.
     */
    public static int pendingCommand;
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
    private static boolean initialized2;
    private static boolean gameOver;
    private static String levelName;
    private static int[][] gridTable;
    private static Level activeSprite;
    private static Level cursorSprite;
    private static int leftLabelId;
    private static int hoveredItem;
    private static int[] saveSlots;
    /**
     * Menu entry ids in display order; an entry with the high bit set is disabled and skipped by
     * updateCursor. It must hold at least as many slots as any array given to setMenuEntries.
     */
    private static int[] cinematicOffsets;
    /**
     * Menu index set by setMenuEntries; updateCursor uses it to pick one of seven animation
     * groups, 0 to 6.
     */
    private static int mapWidth;
    /**
     * Index into cinematicOffsets of the selected entry.
     */
    private static int selectedSlot;
    /**
     * Index of the first visible entry in the menu window.
     */
    private static int scrollOffset2;
    /**
     * Number of live entries in cinematicOffsets.
     */
    private static int slotCount;
    /**
     * Number of visible rows; scrolling keeps selectedSlot between scrollOffset2 and scrollOffset2
     * + cameraY - 1.
     */
    private static int cameraY;
    /**
     * Request consumed by handleMenuAction: 1 issues command 4, 2 starts the menu animation, 3
     * ends loading, and 4 issues pendingCommand.
     */
    private static int dialogState;
    private static int bonusCount;
    /**
     * Moves by 2 on each updateCursor call between 0 and just above bonusCount; firstRun gives the
     * direction of travel.
     */
    private static int bubbleWidth2;
    private static boolean firstRun;
    private static int[] dataTable;
    private static int[] indexTable;
    public static final int[] directionIds;
    private static int[] offsetTable;
    private static int[] hiddenItems;
    private static boolean isLoading;
    private static boolean enabledFlag;
    private static int bubbleMode;
    private static short[] frameIds;
    private static byte[] byteBuffer;
    private static boolean[] itemFlags;
    private static Actor2[] actors;
    private static Actor2[] actorsC;
    private static Actor2 activeSheet;
    static int delayTimer;
    private static boolean loaded;
    private static long lastTime;
    private short[][] glyphTable;
    private static boolean stringsLoaded;
    private static String appUrl;
    private static long startMillis;
    private static boolean exitRequested;
    /**
     * Screen centre in 8-bit fixed point, set during level load: 120 << 8 = 30720 and 160 << 8 =
     * 40960.
     */
    private static int bstartX;
    private static int bstartY;
    private static boolean bossMode;
    private static boolean confirmed;
    /**
     * Allocated at phase 0 step 0 and filled at phase 1 step 2 as x, y, width, height.
     */
    private static int[] viewport;
    public static Level[] sprites;
    private static Level tilesetSprite;
    /**
     * One value from 0 to 15 per nibble of level data, filled by expandNibbles.
     */
    private static byte[] decodedNibbles;
    private static Behavior animator;
    public static Behavior animation;
    public static int killCount;
    private static Actor2[] actorsB;
    private static int menuState;
    private static int coins;
    private static String[] helpLabels;
    private static String[] helpLabels3;
    private static int[] mmapCounts;
    private static int[] labelOffsets;
    private static int[] labelWidths;
    /**
     * 31 rows of 11 values, allocated on the first type 17 record in loadEmitterData; word 6 of
     * that record chooses the row.
     */
    static short[][] particleParams;
    private static boolean bossActive;
    private static boolean bubbleShown;
    private static boolean fadeIn;
    public static int currentLevel;
    public static Actor2 cameraEntity;
    public static Actor2 player;
    public static Actor2 effectEntity;
    public static int screenWidth;
    public static int screenHeight;
    private static byte[] saveData;
    private static Behavior menuPanel;
    static int entityCount;
    private static Behavior dialogScene;
    public static int playTime;
    public static boolean abortFlag;
    public static boolean pendingLoad;
    private static Behavior buttonPanel;
    public static Graphics screenGraphics = null;
    static int frameDelta;
    static Game instance;

    /**
     * Starts a load phase: it resets the step counter and the completion flag so runLoadStep
     * begins at step 0, and arms the pending command for flushPendingAction. Phases 0, 1, 2, 5 and
     * 6 set step counts of 10, 67, 5, 4 and 4; any other value keeps the previous progressTotal.
     * Phase 0 drops sprite slot 12; phase 1 drops slot 13 and the splash sprite. In phase 2,
     * gameOver is the inverse of bossActive.
     */
    private static void setState(final int state) {
        Game.effectsOn = false;
        Game.hasSaved = true;
        Game.progressDone = 0;
        Game.soundVolume = state;
        Game.levelName = "";
        switch (Game.soundVolume) {
            case 5: {
                Game.progressTotal = 4;
                Game.gameOver = true;
                break;
            }
            case 6: {
                Game.progressTotal = 4;
                Game.gameOver = true;
                break;
            }
            case 0: {
                Game.sprites[12] = null;
                Game.progressTotal = 10;
                Game.gameOver = true;
                break;
            }
            case 1: {
                Game.cursorSprite = null;
                Game.sprites[13] = null;
                Game.progressTotal = 67;
                Game.gameOver = false;
                break;
            }
            case 2: {
                Game.progressTotal = 5;
                Game.gameOver = !Game.bossActive;
                break;
            }
        }
        Game.initialized2 = true;
    }

    /**
     * Parses back-to-back variable-length records of little-endian 16-bit words, with word 0 as
     * the record type. Types 16, 22 and 23 are read and skipped. Type 17 fills a row of
     * particleParams. Every other type becomes an Actor2 that is loaded and passed to applyDamage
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
                    Actor2.applyDamage(actor, 4);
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
        setCommand(Game.pendingCommand);
        Game.hasSaved = false;
        Game.pendingCommand = -1;
        return true;
    }

    /**
     * Performs exactly one step of the current phase, chosen by soundVolume and progressDone, then
     * advances progressDone. Steps that open a pack with loadResource must come before the steps
     * that read from it with readByteArray, and each pack is released before the next is opened.
     * Many steps swallow exceptions, so a failed step still counts as done.
     */
    private void runLoadStep() {
        if (soundVolume == 0) {
            switch (progressDone) {

                case 0: {
                    try {
                        // The font takes glyphTable[0] as its character map; glyphTable is then
                        // dropped, and later phases rebuild the font from pack data.
                        sprites[2] = createSprite(2, 7, false, false);
                        sprites[2].setPalette(0);
                        sprites[2].setCharMap(glyphTable[0]);
                        sprites[2].setLineSpacing(7);
                        sprites[2].setCharSpacing(4);
                        glyphTable = null;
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
                        loadStrings(new StringBuffer().append("/").append(
                            getLanguageCode(saveData[0])).toString(), 1);
                    } catch (Exception loadEx) {
                    }
                    stringsLoaded = true;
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
                    menuPanel = new Behavior(sprites[5], 120, -150);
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
        else if (soundVolume == 1) {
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
                        Behavior.loadSound("/3", labelWidths[currentLevel]);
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
                        bstartX = (screenWidth >> 1) << 8;
                        bstartY = (screenHeight >> 1) << 8;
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
                    animation.setAnim(29, -1);
                    break;
                }

                case 0x06: {
                    // Step 6 opens the object pack and loads animation 0; steps 7 to 56 fall to
                    // the default branch and load animations 1 to 50 from the same pack.
                    clearSpriteCache();
                    loadResource("/10");
                    new StringBuffer().append("load obj sprite step ").append(progressDone - 0x06);
                    Actor2.loadAnimation(progressDone - 0x06);
                    Actor2.objectSprites[14] = createSprite(14, 3, false, false);
                    if (currentLevel == 5) {
                        Actor2.objectSprites[44] = createSprite(44, 3, false, false);
                        Actor2.objectSprites[45] = createSprite(45, 3, false, false);
                        Actor2.objectSprites[46] = createSprite(46, 3, false, false);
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
                    if (!Actor2.charInUse[nCharSpriteUse] ||
                            !Actor2.charAvailable[nCharSpriteUse] || nCharSpriteUse == 2) {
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
                    playTime = 0;
                    pendingLoad = false;
                    abortFlag = false;
                    delayTimer = 0;
                    Actor2.bonus = 0;
                    // killCount starts from coins; the bonus count is 3 in boss mode and otherwise
                    // comes from byte 0x24 of saveData.
                    killCount = coins;
                    if (bossMode) {
                        Actor2.bonusCount = 3;
                    } else {
                        Actor2.bonusCount = saveData[0x24];
                    }
                    break;
                }

                case 0x42: {
                    try {
                        new java.lang.StringBuffer().append("Lev : ").append(
                            currentLevel);

                        loadLevelStrings(new StringBuffer().append("/").append(
                            getLanguageCode(saveData[0x0])).toString(), 1,
                            hiddenItems[normalizeKey(currentLevel)]);
                    } catch (java.lang.Exception loadEx) {
                    }
                    // Last step of phase 1: it loads level strings for the key from normalizeKey,
                    // allocates eight actorsB slots (which phase 2 clears), and sets screen state
                    // 0.
                    actorsB = new Actor2[8];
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
                                if (!Actor2.charInUse[nCharSpriteUse] ||
                                        !Actor2.charAvailable[nCharSpriteUse] || nCharSpriteUse == 2) {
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
        } else if (soundVolume == 2 || soundVolume == 3) {
            int nlooks;

            // Unloading also reloads menu assets only when the pending command is 6 or 15.
            if (pendingCommand != 6 && pendingCommand != 15)
                nlooks = 0;
            else
                nlooks = 1;

            switch (progressDone) {
                case 0x00: {
                    levelName = "ENTITIES --";
                    try {
                        // Every entity reference is dropped, including the slots inside the
                        // arrays, before sprites are released at step 1.
                        Actor2.releaseAll();
                        for (int j = 0; j < 8; j++)
                            actorsB[j] = null;
                        actorsB = null;
                        activeSheet = null;
                        Actor2.bossEnemy = null;
                        Actor2.chaseTarget = null;
                        player = null;
                        effectEntity = null;
                        for (int i = 0; i < actors.length; i++)
                            actors[i] = null;
                        for (int i = 0; i < actorsC.length; i++)
                            actorsC[i] = null;
                    } catch (Exception exit) {
                    }
                    break;
                }

                case 0x01: {
                    levelName = "SPRITES --";
                    Actor2.releaseSprites();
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
                    if (soundVolume == 3) {
                        soundVolume = 1;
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
                        exitRequested = false;
                        fadeIn = true;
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
        } else if (soundVolume == 5) {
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
                Game.pendingState = 1;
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
            Game.cursorSprite.paintFrame(screenGraphics, 0, 120, 160, 0);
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
        Game.leftLabelId = leftLabel;
        Game.hoveredItem = itemCount;
    }

    /**
     * Installs a menu: copies the entry ids, records the menu index and the window height, and
     * restores the saved selection from saveSlots[arraySize], or 0 when arraySize is negative.
     * Example: with max 4 and a saved selection of 6, scrollOffset2 becomes 6 - 3 = 3, so entries
     * 3 to 6 are shown.
     */
    private static void setMenuEntries(int arraySize, int[] enabledBitmaskArray, int max, int visible) {
        Game.slotCount = enabledBitmaskArray.length;
        Game.mapWidth = visible;
        for (int j = 0; j < slotCount; j++) {
            Game.cinematicOffsets[j] = enabledBitmaskArray[j];
        }
        Game.scrollOffset2 = 0;
        Game.cameraY = max;
        Game.selectedSlot = ((arraySize < 0) ? 0 : Game.saveSlots[arraySize]);

        if (Game.selectedSlot > slotCount)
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
            if (Game.cinematicOffsets[k] == i) {
                // the high bit marks an entry as disabled
                Game.cinematicOffsets[k] |= 0x80000000;
                if (remove) {
                    matched = true;
                }
            }
            if (matched) {
                Game.cinematicOffsets[k] = Game.cinematicOffsets[k + 1];
            }
        }

        if (!matched)
            return;

        Game.slotCount--;

        if (Game.selectedSlot > Game.slotCount)
            Game.selectedSlot = 0;

        if (Game.selectedSlot > Game.cameraY - 1)
            Game.scrollOffset2 = Game.selectedSlot - (Game.cameraY - 1);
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

            Game.bubbleShown = true;
        } else
            Game.bubbleWidth2 = 0;

        // Animations form groups of three, 0-2 up to 24-26. If the last animation of any group is
        // playing, this menu's middle one starts with argument 1; if a middle one is playing, this
        // menu's first starts with -1. mapWidth picks the group: 0 to 6 map to 0, 6, 3, 12, 15, 18
        // and 24.
        if (animator.getAnim() != 0xB && animator.getAnim() != 2 && animator.getAnim() != 5 &&
                animator.getAnim() != 0x1A && animator.getAnim() != 0xE && animator.getAnim() != 0x17 &&
                animator.getAnim() != 8 && animator.getAnim() != 0x11 && animator.getAnim() != 0x14) {
            if (animator.getAnim() != 0xA && animator.getAnim() != 1 && animator.getAnim() != 7 &&
                    animator.getAnim() != 0xD && animator.getAnim() != 0x16 && animator.getAnim() != 0x19 &&
                    animator.getAnim() != 4 && animator.getAnim() != 0x10 && animator.getAnim() != 0x13) {
            } else
            {
                if (Game.mapWidth == 0)
                    animator.setAnim(0, -1);
                else if (Game.mapWidth == 1)
                    animator.setAnim(0x6, -1);
                else if (Game.mapWidth == 2)
                    animator.setAnim(0x3, -1);
                else if (Game.mapWidth == 3)
                    animator.setAnim(0xC, -1);
                else if (Game.mapWidth == 4)
                    animator.setAnim(0xF, -1);
                else if (Game.mapWidth == 5)
                    animator.setAnim(18, -1);
                else if (Game.mapWidth == 6)
                    animator.setAnim(24, -1);
                Game.bubbleShown = true;
            }
        } else {
            if (Game.mapWidth == 0)
                animator.setAnim(1, 1);
            else if (Game.mapWidth == 1)
                animator.setAnim(0x7, 1);
            else if (Game.mapWidth == 2)
                animator.setAnim(0x4, 1);
            else if (Game.mapWidth == 3)
                animator.setAnim(0xD, 1);
            else if (Game.mapWidth == 4)
                animator.setAnim(16, 1);
            else if (Game.mapWidth == 5)
                animator.setAnim(19, 1);
            else if (Game.mapWidth == 6)
                animator.setAnim(25, 1);
        }
        final int dirKey = getDirectionKey();

        // Menu 7 moves back on keys 3 and 10; other menus move back on 1 and 8, as returned by
        // getDirectionKey.
        if ((Game.currentMenu != 7 && (dirKey == 1 || dirKey == 8))
                || (Game.currentMenu == 7 && (dirKey == 3 || dirKey == 0xA))) {
            // Menu 0x18 moves without calling selectItem; the others call selectItem(0, 21,
            // false).
            if (Game.currentMenu != 0x18)
                selectItem(0, 21, false);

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
                    Game.scrollOffset2 = 0 > Game.slotCount - Game.cameraY ? 0
                                         : Game.slotCount - Game.cameraY;
                }
            } while ((Game.cinematicOffsets[Game.selectedSlot] & 0x80000000) == 0x80000000);
            Game.bubbleShown = true;
        }

        // Menu 7 moves forward on keys 4 and 12; other menus move forward on 2 and 14.
        if ((Game.currentMenu != 7 && (dirKey == 2 || dirKey == 0xE))
                || (Game.currentMenu == 7 && (dirKey == 4 || dirKey == 0xC))) {
            Game.bubbleWidth2 = 0;
            Game.firstRun = true;
            if (Game.currentMenu != 0x18)
                selectItem(0, 21, false);

            do {
                if (++Game.selectedSlot > Game.scrollOffset2 + Game.cameraY - 1)
                    Game.scrollOffset2++;

                // Moving past the last entry wraps to the first and resets the window to the top;
                // as above, the loop needs at least one enabled entry to stop.
                if (Game.selectedSlot == Game.slotCount) {
                    Game.selectedSlot = 0;
                    Game.scrollOffset2 = 0;
                }

            } while ((Game.cinematicOffsets[Game.selectedSlot] & 0x80000000) == 0x80000000);
            Game.bubbleShown = true;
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
            setCommand(Game.pendingCommand);
            Game.dialogState = 0;
        } else {
            if (Game.dialogState == 1) {
                setCommand(4);
                Game.dialogState = 0;
            }
            else {
                if (Game.dialogState == 2) {

                    new java.lang.StringBuffer().append(" gameMenus.GetAnim() ").append(
                        Game.animator.getAnim());

                    // If the menu animation is not 2 or 11, the open animation 6 or 9 for
                    // bubbleMode is set and the request is cleared. Otherwise 7 or 10 plays with
                    // argument 1 and dialogState stays 2, so the check repeats on later calls
                    // until the animation changes.
                    if (Game.animator.getAnim() != 2 && Game.animator.getAnim() != 0xB) {

                        Game.isLoading = true;

                        if (Game.bubbleMode == 0)
                            Game.animator.setAnim(6, -1);
                        else if (Game.bubbleMode == 1)
                            Game.animator.setAnim(9, -1);

                        Game.menuState = 1;
                        Game.dialogState = 0;
                    } else {
                        Game.isLoading = true;
                        if (Game.bubbleMode == 0)
                            Game.animator.setAnim(7, 1);
                        else if (Game.bubbleMode == 1)
                            Game.animator.setAnim(10, 1);
                        Game.menuState = 1;
                    }
                }
                else {
                    // State 3 ends loading and clears the request.
                    if (Game.dialogState == 3) {
                        Game.isLoading = false;
                        Game.menuState = 1;
                        Game.bubbleShown = true;
                        Game.dialogState = 0;
                    }
                }
            }
        }

        Game.bubbleShown = true;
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
        Game.animator.paint();
    }
}
