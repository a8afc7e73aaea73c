/*
 * Loads the game's resources in small steps and handles the in-game menus, with all state kept in
 * static fields. Each call to updateLoading runs one step, chosen by loadPhase and loadProgress,
 * and then moves loadProgress on until it reaches loadStepCount. Phase 0 loads the system packs,
 * sprites, GUI menus and sounds. Phase 1 loads one level's tilesets, map layers, object and
 * character sprites, then creates the actors. Phases 2 and 3 release that level, and phase 3 then
 * starts phase 1 again. buildSprite turns the open pack's entries into GameSprites under per-level
 * flags, and the menu helpers keep a cursor and a scroll window over a list of item ids.
 */
import javax.microedition.lcdui.Image;

public final class GameEngine extends MainCanvas implements LayoutConstants, ScreenSize, Updatable {

    private static boolean engineFlag;
    private static int levelIndex;
    /**
     * Selects the step sequence in updateLoading: 0 is system loading, 1 is level loading, 2 is
     * unloading, and 3 is unloading followed straight away by level loading.
     */
    private static int loadPhase;
    /**
     * Index of the next step within the current phase; updateLoading increments it after every
     * step it runs.
     */
    private static int loadProgress;
    private static int loadStepCount;
    public static int stateId;
    /**
     * Set once loadProgress reaches loadStepCount; while it is set, updateLoading stops advancing
     * loadProgress.
     */
    private static boolean isTutorial;
    private static String loadStatusText = "";
    public static int menuType = -1;
    private static int menuSubType = -1;
    /**
     * Holds a saved cursor per menu id, read by setScrollPosition, so a menuId passed there must
     * be below 9 or negative.
     */
    private static int[] savedCursors = new int[9];
    /**
     * Item ids for the scroll-driven menu path; showMenuScrolled copies at most its 30 slots, and
     * removeMenuItem marks entries by setting the sign bit.
     */
    private static int[] scratchBuffer = new int[30];
    private static int lastIndex;
    private static int scrollOffset;
    private static int itemCount;
    private static int visibleRows;
    private static int phase2;
    /**
     * Entry 5, the value 3, is compared with currentLevel in level loading to choose palette 1 for
     * that level's tilesets.
     */
    public static final int[] directionOrder = {0, 8, 6, 4, 1, 3, 5, 7, 2, 9, 10};
    private static int[] bonusTable;
    private static boolean actionPending;
    private static int dialogActive2;
    private static String pendingText;
    private static boolean menuFlag;
    private static int[] soundSizes;
    private static byte[] rawBuffer;
    static boolean levelFlag;
    static int delayTicks;
    private static int[] spriteRegionXStart;
    private static int[] menuMapB;
    private static boolean initialized;
    public static int cameraX2;
    public static int cameraY2;
    private static boolean continueChosen;
    /**
     * Lazily created with four ints in level step 59 and filled by sprites[7].getFrameRect.
     */
    public static int[] objectStates;
    /**
     * Filled in level step 2 with a 5-pixel inset on every side of the canvas.
     */
    public static int[] clipRect;
    private static Image[] images;
    public static GameSprite[] sprites;
    public static GameSprite baseLayer;
    public static GameSprite layerOne;
    public static GameSprite glowSprite;
    public static GameSprite fourthLayer;
    private static byte[] levelData;
    private static AnimLayer activeMenu2;
    private static AnimLayer backLayer;
    private static AnimLayer bannerSprite;
    public static AnimLayer cameraAnim;
    public static AnimLayer focusCamera;
    public static int subStage;
    private static Entity[] enemies;
    private static int menuAnimState;
    private static int coinsA;
    /**
     * Pack path per level, opened in level step 2 for its layer, emitter and cinematic entries.
     */
    private static String[] levelPaths;
    /**
     * Pack path per character slot; a null entry skips that slot's module maps in the mmap steps.
     */
    private static String[] mapPaths;
    /**
     * Number of entries read from a character's map pack, one module map per entry.
     */
    private static int[] mapFrameCounts;
    /**
     * Tileset resource id per level; it also chooses which entry of pack "/9" becomes levelData.
     */
    public static final int[] levelSpriteIndex;
    /**
     * Optional second-layer tileset id per level; -1 means the level has no layer 1, so no sprite
     * is loaded and no tile layer is set up.
     */
    private static int[] subSpriteIds1;
    private static int[] subSpriteIds2;
    private static int[] subSpriteIds3;
    private static boolean menuWaiting;
    private static boolean closing;
    public static int currentLevel;
    public static Entity playerEntity;
    public static Entity bossEntity;
    public static int screenWidth2;
    public static int screenHeight2;
    private static byte[] configBytes;
    private static AnimLayer overlayAnimA;
    private static AnimLayer menuSprite;
    private static AnimLayer dialogBox;
    public static Entity[] entities;
    public static AnimLayer collisionLayer;
    public static int actionIndex;
    public static boolean actionReady;
    public static boolean actionTriggered;
    private static int[] spriteIds;

    // Runs one loading step per call; loadPhase selects the system, level or unload sequence
    private void updateLoading() {
        // Runs a collection before every step so memory freed by the previous step can be
        // reclaimed before this step allocates.
        System.gc();
        // Before every step of every phase, sprites 5 and 11 are reloaded from pack "/7" whenever
        // either is missing, except on level 10. Level 10 frees them below, so the first step run
        // after leaving it restores them.
        if ((sprites[5] == null || sprites[11] == null) && currentLevel != 10) {
            loadPack("/7");
            applyCode("/7");
            sprites[5] = loadSprite(1, 1, true, true);
            sprites[11] = loadSprite(6, 1, true, true);
            releasePack();
        }
        // On level 10 both sprites are freed and nulled, which is why level step 58 skips the back
        // layer that uses sprites[11].
        if (currentLevel == 10) {
            if (sprites[5] != null) {
                sprites[5].free();
                sprites[5] = null;
            }
            if (sprites[11] != null) {
                sprites[11].free();
                sprites[11] = null;
            }
        }
        if (loadPhase == 0) {
            switch (loadProgress) {
                case 0:
                    // If opening this pack throws, the failure is swallowed and loading goes on to
                    // the next step.
                    loadStatusText = "COMMON TEXT --";
                    try {
                        openPack("/" + getPackName(bonusTable[0]), 1);
                        break;
                    } catch (Exception ex) {
                        break;
                    }
                case 1:
                    loadStatusText = "INITIALIZE IGP --";
                    Igp.init(GloftAVEN.instance, instance, getCanvasWidth(), getCanvasHeight());
                    // Only the listed slots get values; the other entries of the 25-slot table
                    // stay 0.
                    spriteIds = new int[25];
                    spriteIds[0] = 0;
                    spriteIds[1] = 21;
                    spriteIds[2] = 32;
                    spriteIds[3] = 23;
                    spriteIds[4] = 24;
                    spriteIds[5] = 25;
                    spriteIds[16] = 0;
                    spriteIds[18] = 25;
                    spriteIds[19] = 26;
                    break;
                case 2:
                    loadStatusText = "OPEN SYSTEM PACK --";
                    // The pack stays open through step 8, and loadSprite reads its entries, so
                    // steps 3 to 7 rely on it being open.
                    loadPack("/7");
                    applyCode("/7");
                    break;
                case 3:
                    loadStatusText = "SYSTEM SPRITES1 --";
                    sprites[4] = loadSprite(0, 1, true, true);
                    sprites[5] = loadSprite(1, 1, true, true);
                    break;
                case 4:
                    loadStatusText = "SYSTEM SPRITES2 --";
                    sprites[22] = loadSprite(17, 3, true, true);
                    sprites[6] = loadSprite(2, 1, true, false);
                    // Built with palette mode 1 and parameter 96, with module data freed.
                    sprites[7] = loadScaledSprite(3, 1, 1, 96, true, true);
                    sprites[9] = loadSprite(4, 1, false, false);
                    sprites[10] = loadSprite(5, 1, true, true);
                    break;
                case 5:
                    loadStatusText = "SYSTEM SPRITES3 --";
                    sprites[17] = loadScaledSprite(10, 1, 1, 96, true, true);
                    // A palette mask of 0 skips every palette in buildSprite's loop, so this
                    // sprite's palette 0 is filled in by the two explicit calls that follow.
                    sprites[16] = loadSprite(11, 0, false, false);
                    sprites[16].setPaletteEntry(0, 0);
                    sprites[16].buildPalette(0, 128);
                    sprites[18] = loadScaledSprite(12, 1, 1, 96, true, true);
                    sprites[19] = loadSprite(14, 1, true, true);
                    sprites[20] = loadSprite(15, 1, true, true);
                    sprites[21] = loadSprite(16, 1, true, true);
                    break;
                case 6:
                    loadStatusText = "SYSTEM SPRITES4 --";
                    sprites[11] = loadSprite(6, 1, true, true);
                    sprites[12] = loadSprite(7, 3, true, true);
                    sprites[14] = loadSprite(8, 1, true, true);
                    break;
                case 7:
                    loadStatusText = "PARTICLES TABLE --";
                    // Placed at the canvas centre and bound to sprites[11], which step 6 or the
                    // check at the top of the method has loaded.
                    collisionLayer = new AnimLayer(sprites[11], getCanvasWidth() >> 1, getCanvasHeight() >> 1);
                    loadParticleData(readEntry(9));
                    // Both entries are read from the system pack, which is still open until the
                    // next step.
                    ActorFactory.parseTemplates(readEntry(13));
                    break;
                case 8:
                    loadStatusText = "CLOSE SYSTEM PACK --";
                    // Once the pack is released, the menu and dialog layers are bound to sprites
                    // loaded earlier; overlayAnimA starts 50 pixels below the bottom edge.
                    releasePack();
                    activeMenu2 = new AnimLayer(sprites[19], getCanvasWidth() >> 1, getCanvasHeight() >> 1);
                    overlayAnimA = new AnimLayer(sprites[15], getCanvasWidth() >> 1, getCanvasHeight() + 50);
                    menuSprite = new AnimLayer(sprites[6], getCanvasWidth() >> 1, getCanvasHeight() >> 1);
                    dialogBox = new AnimLayer(sprites[15], getCanvasWidth() >> 1, getCanvasHeight() >> 1);
                    break;
                case 9:
                    loadStatusText = "OPEN GUI PACK --";
                    // The GUI pack stays open for step 10's menu loads and is released in step 11,
                    // so these three steps must run in order.
                    loadPack("/24");
                    break;
                case 10:
                    // Gui.init must come before any loadMenu call; menus are read from the open
                    // "/24" pack in the listed order.
                    Gui.init();
                    Gui.loadMenu(0);
                    Gui.loadMenu(15);
                    Gui.loadMenu(16);
                    Gui.loadMenu(17);
                    Gui.loadMenu(18);
                    Gui.loadMenu(19);
                    Gui.loadMenu(20);
                    Gui.loadMenu(21);
                    Gui.loadMenu(1);
                    Gui.loadMenu(2);
                    Gui.loadMenu(3);
                    Gui.loadMenu(4);
                    Gui.loadMenu(7);
                    Gui.loadMenu(8);
                    Gui.loadMenu(9);
                    Gui.loadMenu(10);
                    Gui.loadMenu(11);
                    Gui.loadMenu(12);
                    Gui.loadMenu(13);
                    Gui.loadMenu(14);
                    Gui.loadMenu(23);
                    break;
                case 11:
                    loadStatusText = "CLOSE GUI PACK --";
                    releasePack();
                    break;
                case 12:
                    loadStatusText = "GUI Sprite --";
                    // Binds previously loaded sprites to GUI font and sprite slots, so it must
                    // follow both the sprite steps and Gui.init.
                    Gui.setFont(0, sprites[1]);
                    Gui.setFont(1, sprites[2]);
                    Gui.setSprite(4, sprites[22]);
                    Gui.setSprite(5, sprites[21]);
                    Gui.setSprite(6, sprites[14]);
                    Gui.setSprite(2, sprites[20]);
                    Gui.setSprite(7, sprites[12]);
                    Gui.setSprite(0, sprites[4]);
                    Gui.setSprite(1, sprites[6]);
                    break;
                case 13:
                    loadStatusText = "-- LOAD SOUND ENGINE --";
                    try {
                        // If loading the sound bank throws, the rest of this step is skipped,
                        // including the volume settings and sound 0.
                        loadSoundBank("/0");
                        AnimLayer.setVolume(50);
                        AnimLayer.setMaxVolume(100);
                        // Sound 0 is allocated at soundSizes[0] bytes and then loaded from "/4";
                        // steps 14 onward load the remaining sounds the same way.
                        AnimLayer.allocSound(0, soundSizes[0]);
                        AnimLayer.loadSound("/4", 0);
                        break;
                    } catch (Exception ex) {
                        break;
                    }
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 38:
                case 39:
                case 40:
                case 41:
                case 42:
                case 43:
                case 44:
                case 45:
                case 46:
                case 47:
                case 48:
                case 49:
                case 50:
                case 51:
                case 52:
                case 53:
                case 54:
                case 55:
                case 56:
                case 57:
                case 58:
                case 59:
                case 60:
                case 61:
                case 62:
                default:
                    // Handles steps 14 to 62 and any other value not listed, loading sound number
                    // loadProgress - 13; step 14 loads sound 1 and step 62 loads sound 49. Step 63
                    // has its own case even though it comes after default. Any exception,
                    // including an index past soundSizes, is swallowed.
                    try {
                        new StringBuffer().append("********* LOAD SOUND ").append(loadProgress - 13);
                        AnimLayer.allocSound(loadProgress - 13, soundSizes[loadProgress - 13]);
                        AnimLayer.loadSoundCached("/4", loadProgress - 13, false);
                    } catch (Exception ex) {
                    }
                    break;
                case 63:
                    // The second status text replaces the first within this step; entry 0 of pack
                    // "/6" is decoded into images[0] before the pack is released.
                    loadStatusText = "LOAD SPLASH IMAGE --";
                    loadPack("/6");
                    loadStatusText = "LOAD ARROW IMAGE --";
                    byte[] imageData = readEntry(0);
                    images[0] = Image.createImage(imageData, 0, imageData.length);
                    releasePack();
                    break;
            }
        } else if (loadPhase == 1) {
            switch (loadProgress) {
                case 0:
                    // Reloads sprite 19 from pack "/7" and rebinds activeMenu2 to the new sprite
                    // before the level's resources are loaded.
                    sprites[19] = null;
                    activeMenu2 = null;
                    loadPack("/7");
                    applyCode("/7");
                    sprites[19] = loadSprite(14, 1, false, false);
                    releasePack();
                    activeMenu2 = new AnimLayer(sprites[19], getCanvasWidth() >> 1, getCanvasHeight() >> 1);
                    Entity.prepareLoading();
                    break;
                case 1:
                    loadPack("/9");
                    int j = 0;
                    // Maps the level's tileset id to an entry of pack "/9": 0 gives 0, 1 gives 1,
                    // 3 gives 2 and 5 gives 3. For example, tileset id 3 reads entry 2. Any other
                    // id leaves -1, which is passed to readEntry as it is.
                    switch (levelSpriteIndex[currentLevel]) {
                        case 0:
                            j = 0;
                            break;
                        case 1:
                            j = 1;
                            break;
                        case 3:
                            j = 2;
                            break;
                        case 5:
                            j = 3;
                            break;
                        default:
                            j = -1;
                            break;
                    }
                    levelData = readEntry(j);
                    releasePack();
                    loadPack("/8");
                    applyCode("/8");
                    // Level 3 (directionOrder[5]) or the alternate palette loads with mask 2,
                    // which is bit 1, so only palette 1 is built and then selected. Every other
                    // case uses mask 1, which builds palette 0.
                    if (currentLevel != directionOrder[5] && !Entity.isAltPalette()) {
                        baseLayer = loadSprite(levelSpriteIndex[currentLevel], 1, true, true);
                    } else {
                        baseLayer = loadSprite(levelSpriteIndex[currentLevel], 2, true, true);
                        baseLayer.setCurrentPalette(1);
                    }
                    if (subSpriteIds1[currentLevel] != -1)
                        if (currentLevel != directionOrder[5] && !Entity.isAltPalette()) {
                            layerOne = loadSprite(subSpriteIds1[currentLevel], 1, true, true);
                        } else {
                            layerOne = loadSprite(subSpriteIds1[currentLevel], 2, true, true);
                            layerOne.setCurrentPalette(1);
                        }
                    if (subSpriteIds2[currentLevel] != -1)
                        if (currentLevel != directionOrder[5] && !Entity.isAltPalette()) {
                            glowSprite = loadSprite(subSpriteIds2[currentLevel], 1, true, true);
                        } else {
                            glowSprite = loadSprite(subSpriteIds2[currentLevel], 2, true, true);
                            glowSprite.setCurrentPalette(1);
                        }
                    if (subSpriteIds3[currentLevel] != -1)
                        if (currentLevel != directionOrder[5] && !Entity.isAltPalette()) {
                            // The fourth layer goes through buildSprite directly, using palette
                            // mode 1 with parameter 80 and freeing module data.
                            fourthLayer = buildSprite(subSpriteIds3[currentLevel], 1, 1, 80, true, false);
                        } else {
                            fourthLayer = buildSprite(subSpriteIds3[currentLevel], 2, 1, 80, true, false);
                            fourthLayer.setCurrentPalette(1);
                        }
                    new StringBuffer().append("Gamelevel is ").append(currentLevel);
                    releasePack();
                    break;
                case 2:
                    // The level pack stays open through step 4. Entries 0 to 2 feed layer 0, 5 to
                    // 7 layer 1, 8 to 10 layer 2 and 11 to 13 layer 3, while steps 3 and 4 read
                    // entries 3 and 4.
                    loadPack(levelPaths[currentLevel]);
                    try {
                        screenWidth2 = getCanvasWidth();
                        screenHeight2 = getCanvasHeight();
                        // Camera positions come from getCenter applied to half of each canvas
                        // dimension.
                        cameraX2 = getCenter(screenWidth2 >> 1);
                        cameraY2 = getCenter(screenHeight2 >> 1);
                        // For a 240-pixel-wide canvas, this gives x 5 and width 230.
                        clipRect[0] = 5;
                        clipRect[1] = 5;
                        clipRect[2] = screenWidth2 - 10;
                        clipRect[3] = screenHeight2 - 10;
                        // Sets up the tile map for the ScreenSize dimensions with 16x16 tiles;
                        // each optional layer is loaded only when its tileset id is not -1.
                        AnimLayer.initTileMap(ScreenSize.screenWidth, ScreenSize.screenHeight, 16, 16);
                        AnimLayer.loadLayer(0, readEntry(0), readEntry(1), readEntry(2), baseLayer, 0, 16, 0, 0);
                        AnimLayer.setLayerPosition(0, 0, 0);
                        if (subSpriteIds1[currentLevel] != -1) {
                            AnimLayer.loadLayer(1, readEntry(5), readEntry(6), readEntry(7), layerOne, 0, 16, 0, 0);
                            AnimLayer.setLayerPosition(1, 0, 0);
                        }
                        if (subSpriteIds2[currentLevel] != -1) {
                            AnimLayer.loadLayer(2, readEntry(8), readEntry(9), readEntry(10), glowSprite, 0, 16, 0, 0);
                            AnimLayer.setLayerPosition(2, 0, 0);
                        }
                        if (subSpriteIds3[currentLevel] != -1) {
                            AnimLayer.loadLayer(3, readEntry(11), readEntry(12), readEntry(13), fourthLayer, 0, 16, 0, 0);
                            AnimLayer.setLayerPosition(3, 0, 0);
                        }
                        // Any exception here is swallowed, so layers loaded before the failure
                        // stay as they are and the next step still runs.
                        unpackNibbles(levelData);
                        loadTileMap();
                    } catch (Exception ex) {
                    }
                    break;
                case 3:
                    // Clears the previous level's player and boss references before the emitters
                    // are read from entry 3.
                    playerEntity = null;
                    bossEntity = null;
                    loadEmitters(readEntry(3));
                    break;
                case 4:
                    loadCinematicData(readEntry(4));
                    releasePack();
                    break;
                case 5:
                    // Entity slots 9 and 5 reuse the system sprites 11 and 12 instead of loading
                    // from a pack. Pack "/10" then opens and stays open through step 37 for the
                    // object sprite steps.
                    Entity.tileFlags[9] = true;
                    Entity.textureLoaded[9] = true;
                    Entity.tileSets[9] = sprites[11];
                    Entity.tileFlags[5] = true;
                    Entity.textureLoaded[5] = true;
                    Entity.tileSets[5] = sprites[12];
                    loadPack("/10");
                    applyCode("/10");
                    new StringBuffer().append("load obj sprite step ").append(loadProgress - 5);
                    Entity.loadObjectSprite(loadProgress - 5);
                    break;
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                default:
                    // Steps 6 to 37 load object sprites 1 to 32, and step 5 loads 0. Steps 39 to
                    // 47 load character sprites 1 to 9 from pack "/11", opened at step 38. Steps
                    // 49 to 57 load character module maps for slots 1 to 9, because 58 and 59 have
                    // their own cases. Values of 61 and above do nothing here.
                    if (loadProgress > 5 && loadProgress < 38) {
                        new StringBuffer().append("load obj sprite step ").append(loadProgress - 5);
                        Entity.loadObjectSprite(loadProgress - 5);
                        break;
                    }
                    if (loadProgress > 38 && loadProgress < 48) {
                        new StringBuffer().append("*load char sprite step ").append(loadProgress - 38);
                        Entity.loadCharSprites(loadProgress - 38);
                        break;
                    }
                    if (loadProgress > 48 && loadProgress < 60) {
                        int k = loadProgress - 48;
                        new StringBuffer().append("load char mmap step ").append(k);
                        // A slot's maps load only when it has state, is solid, its index is at
                        // least 4 and it has a path. Each slot opens its own pack, reads
                        // mapFrameCounts[k] entries into alternateModels[k] and releases the pack.
                        if (Entity.hasState[k] && Entity.solid[k] && k >= 4 && mapPaths[k] != null) {
                            loadPack(mapPaths[k]);
                            for (int n = 0; n < mapFrameCounts[k]; n++)
                                Entity.alternateModels[k].loadModuleMap(n, readEntry(n));

                            releasePack();
                        }
                    }
                    break;
                case 38:
                    // Closes the object-sprite pack "/10" before opening the character pack, so
                    // only one of them is open at a time.
                    releasePack();
                    loadPack("/11");
                    applyCode("/11");
                    new StringBuffer().append("load char sprite step ").append(loadProgress - 38);
                    Entity.loadCharSprites(loadProgress - 38);
                    break;
                case 48:
                    // Releases pack "/11" from the character steps; each character map pack below
                    // is opened and released on its own.
                    releasePack();
                    int l = loadProgress - 48;
                    new StringBuffer().append("load char mmap step ").append(l);
                    if (Entity.hasState[l] && Entity.solid[l] && l >= 4 && mapPaths[l] != null) {
                        loadPack(mapPaths[l]);
                        for (int n = 0; n < mapFrameCounts[l]; n++)
                            Entity.alternateModels[l].loadModuleMap(n, readEntry(n));

                        releasePack();
                    }
                    // When tileset slot 24 is in use, its two module maps come from entries 0 and
                    // 1 of pack "/26".
                    if (Entity.tileFlags[24]) {
                        loadPack("/26");
                        for (int part = 0; part < 2; part++)
                            Entity.tileSets[24].loadModuleMap(part, readEntry(part));

                        releasePack();
                    }
                    break;
                case 58:
                    if (currentLevel != 10) {
                        // Skipped on level 10, where sprites[11] has been freed; the back layer
                        // plays animation 61 at screen centre x, y 70.
                        backLayer = new AnimLayer(sprites[11], Updatable.centerX, 70);
                        backLayer.playAnim(61, -1);
                    }
                    break;
                case 59:
                    // Resets the entity state and every per-level action flag and counter, so
                    // nothing carries over from the previous level.
                    Entity.resetState();
                    Entity.initLevelState();
                    actionIndex = 0;
                    actionTriggered = false;
                    Entity.allowSpecial = false;
                    Entity.ctrlHeld = false;
                    Entity.leftAllowed = false;
                    Entity.rightAllowed = false;
                    actionReady = false;
                    delayTicks = 0;
                    Entity.score = 0;
                    subStage = coinsA;
                    // After a continue, rightBound becomes 3 unless isActionKey holds for this
                    // level; on a fresh start it comes from configBytes[36].
                    if (continueChosen) {
                        if (!isActionKey(currentLevel))
                            Entity.rightBound = 3;
                    } else {
                        Entity.rightBound = configBytes[36];
                    }
                    if (objectStates == null)
                        objectStates = new int[4];
                    sprites[7].getFrameRect(objectStates, 0, 0, 0, 0);
                    break;
                case 60:
                    try {
                        new StringBuffer().append("Lev : ").append(currentLevel);
                        // For example, level 3 gives 5 packs, and levels 10 and above give 12. Any
                        // exception while loading the range is swallowed.
                        int packCount = 2 + currentLevel;
                        if (packCount >= 13)
                            packCount = 12;
                        loadPackRange("/" + getPackName(bonusTable[0]), 1, packCount);
                    } catch (Exception ex) {
                    }
                    // Actors are created last, after step 7 has parsed the templates and all
                    // sprites are loaded; there are eight enemy slots, and the scene starts at 0.
                    entities = ActorFactory.createActors();
                    enemies = new Entity[8];
                    initRandomTables();
                    setScene(0);
                    break;
            }
        } else if (loadPhase == 2 || loadPhase == 3) {
            // The menu sprites are reloaded only when leaving from state 6, 18 or 26.
            int reloadMenu = 0;
            if (stateId == 6 || stateId == 18) reloadMenu = 1;
            if (stateId == 26) reloadMenu = 1;
            switch (loadProgress) {
                case 0:
                    loadStatusText = "ENTITIES --";
                    try {
                        // Exceptions are swallowed so unloading always moves on to the sprite and
                        // tileset steps.
                        Entity.destroyAll();
                        Entity.clearEffects();
                        Entity.focusEntity = null;
                        Entity.cheatEnabled = false;
                        for (int n = 0; n < 8; n++)
                            enemies[n] = null;

                        enemies = null;
                        Entity.clearPools();
                    } catch (Exception ex) {
                    }
                    break;
                case 1:
                    loadStatusText = "SPRITES --";
                    Entity.releaseSprites();
                    backLayer = null;
                    bannerSprite = null;
                    break;
                case 2:
                    loadStatusText = "TILESETS --";
                    // The base layer is freed without a null check, so it relies on a level having
                    // been loaded. Each optional sprite is freed together with its tile map layer
                    // index.
                    baseLayer.free();
                    baseLayer = null;
                    AnimLayer.freeLayer(0);
                    if (layerOne != null) {
                        layerOne.free();
                        layerOne = null;
                        AnimLayer.freeLayer(1);
                    }
                    if (glowSprite != null) {
                        glowSprite.free();
                        glowSprite = null;
                        AnimLayer.freeLayer(2);
                    }
                    if (fourthLayer != null) {
                        fourthLayer.free();
                        fourthLayer = null;
                        AnimLayer.freeLayer(3);
                    }
                    cameraAnim = null;
                    focusCamera = null;
                    // phase 3 continues straight into loading the next level
                    if (loadPhase == 3) {
                        // loadProgress is set to -1 because the increment at the end of the method
                        // turns it into 0, so the next call runs level step 0.
                        loadPhase = 1;
                        loadProgress = -1;
                    }
                    if (reloadMenu != 0) {
                        // Reloads sprites 14, 20 and 19 from pack "/7", refreshes menu 18 and GUI
                        // sprite slot 2, then rebinds activeMenu2 and plays animation 1 once.
                        sprites[19] = null;
                        activeMenu2 = null;
                        loadPack("/7");
                        applyCode("/7");
                        sprites[14] = loadSprite(8, 1, true, true);
                        sprites[20] = loadSprite(15, 1, true, true);
                        sprites[19] = loadSprite(14, 1, true, true);
                        releasePack();
                        Gui.refreshMenu(18);
                        Gui.setSprite(2, sprites[20]);
                        activeMenu2 = new AnimLayer(sprites[19], getCanvasWidth() >> 1, getCanvasHeight() >> 1);
                        activeMenu2.playAnim(1, 1);
                    }
                    break;
                case 3:
                    // Only for the menu states: clears initialized and sets closing once unloading
                    // is finished.
                    if (reloadMenu != 0) {
                        initialized = false;
                        closing = true;
                    }
                    break;
            }
        }
        // loadProgress advances only while isTutorial is false. When it reaches loadStepCount,
        // isTutorial is set, so later calls run the switch again with that same value.
        if (!isTutorial)
            if (++loadProgress >= loadStepCount)
                isTutorial = true;
    }

    static GameSprite loadSprite(int resId, int paletteMask, boolean flag, boolean freeData) {
        // Always uses palette mode 0, so palettes are only selected by the mask and no palette
        // building is requested.
        return buildSprite(resId, paletteMask, 0, 0, freeData, false);
    }

    static GameSprite loadScaledSprite(int resId, int paletteMask, int mode, int param, boolean flag, boolean flag1) {
        // Always uses palette mode 1 with param and freeData true.
        return buildSprite(resId, paletteMask, 1, param, true, false);
    }

    // Per-level flags of each resource decide how the sprite's palettes and images are built
    static GameSprite buildSprite(int resId, int paletteMask, int paletteMode, int paletteParam, boolean freeData, boolean flag) {
        GameSprite sprite = new GameSprite();
        // Reads entry resId from the pack that is currently open, so callers must have loaded one
        // first.
        sprite.load(readEntry(resId), 0);
        int buildModules = 0;
        int useLevelPalette = 0;
        int alpha = 0;
        // Flags are indexed by levelIndex and resId. Bit 4 selects the level palette, bit 1 builds
        // module images and frees data, bit 2 builds them but keeps data, and bit 8 turns on
        // alpha. Bit 2 is checked after bit 1, so with flags 3 the data is kept.
        int spriteFlags = SpriteTables.flags[levelIndex][resId];
        if ((spriteFlags & 4) != 0)
            useLevelPalette = 1;
        if ((spriteFlags & 1) != 0) {
            buildModules = 1;
            freeData = true;
        }
        if ((spriteFlags & 2) != 0) {
            buildModules = 1;
            freeData = false;
        }
        if ((spriteFlags & 8) != 0)
            alpha = 1;
        if (alpha != 0)
            sprite.setAlphaEnabled(true);
        // The level palette returns early, which skips the palette loop and never builds module
        // images.
        if (useLevelPalette != 0) {
            sprite.setLevelPalette(levelIndex);
            return sprite;
        }
        // Goes through palettes from the highest index down; a mask of -1 takes every palette. For
        // example, mask 2 with three palettes handles only palette 1.
        for (int palette = sprite.paletteCount; --palette >= 0; ) {
            if (paletteMask != -1)
                if ((paletteMask & 1 << palette) == 0)
                    continue;
            // Mode 1 builds the palette with paletteParam, mode 2 builds a palette cache, and mode
            // 0 builds neither.
            if (paletteMode != 0) {
                if (paletteMode == 1)
                    sprite.buildPalette(palette, paletteParam);
                else if (paletteMode == 2)
                    sprite.buildPaletteCache(palette);
            }
            if (buildModules != 0)
                sprite.buildModuleImages(palette, 0, -1, -1);
        }

        // Module data is cleared only after images for every selected palette have been built.
        if (buildModules != 0 && freeData)
            sprite.clearModuleData();
        return sprite;
    }

    /**
     * When both values are -1, the menu type is recorded but menu 17 is left as it is. Otherwise
     * items 0 to 2 are reset before the matching ones are switched on.
     */
    public static void setLevel(int type, int subType, boolean flag) {
        menuType = type;
        menuSubType = subType;

        if (menuSubType == -1 && menuType == -1)
            return;
        Gui.setItemState(17, 0, 0);
        Gui.setItemState(17, 1, 0);
        Gui.setItemState(17, 2, 0);
        // Sub-type 5 switches on item 1 and sub-type 6 item 2, and each stores its hit box in
        // menuMapB. With any other sub-type both items stay off and menuMapB keeps its previous
        // value.
        if (menuSubType == 5) {
            Gui.setItemState(17, 1, 1);
            menuMapB = buildHitBox(17, 1, 1);
        } else if (menuSubType == 6) {
            Gui.setItemState(17, 2, 1);
            menuMapB = buildHitBox(17, 2, 1);
        } else {
            Gui.setItemState(17, 1, 0);
            Gui.setItemState(17, 2, 0);
        }
        // Type 2 switches on item 0 and stores that item's hit box in spriteRegionXStart.
        if (menuType == 2) {
            Gui.setItemState(17, 0, 1);
            spriteRegionXStart = buildHitBox(17, 0, 1);
        }
    }

    private static void showMenu(int menuId, int items[], int rows) {
        // Passes useGui true, so Gui.openMenu takes the items and rows.
        showMenuScrolled(menuId, items, rows, 0, true);
    }

    private static void showMenuWithDefault(int menuId, int items[], int rows, int mode) {
        // Passes mode 2 with useGui true, so this call also goes to Gui.openMenu.
        showMenuScrolled(menuId, items, rows, 2, true);
    }

    private static void showMenuScrolled(int menuId, int items[], int rows, int mode, boolean useGui) {
        if (useGui) {
            Gui.openMenu(menuId, items, rows);
            return;
        }
        // In the scroll path, items are copied into scratchBuffer, so there can be at most 30.
        itemCount = items.length;
        for (int n = 0; n < itemCount; n++)
            scratchBuffer[n] = items[n];

        setScrollPosition(menuId, rows);
    }

    /**
     * The cursor is restored from savedCursors, or set to 0 for a negative menuId, and reset to 0
     * if it is past itemCount. The window then scrolls so the cursor sits on the last visible row;
     * with 4 rows and cursor 6, scrollOffset is 3.
     */
    private static void setScrollPosition(int menuId, int rows) {
        scrollOffset = 0;
        visibleRows = rows;
        lastIndex = menuId >= 0 ? savedCursors[menuId] : 0;

        if (lastIndex >= itemCount)
            lastIndex = 0;
        if (lastIndex > visibleRows - 1)
            scrollOffset = lastIndex - (visibleRows - 1);
    }

    /**
     * Matching entries get the sign bit. When remove is true, from the first match on every slot
     * takes the value of the next one, which reads index n + 1. For example, removing 7 from [4,
     * 7, 9] leaves [4, 9, ...] and itemCount drops to 2. The cursor and scroll are then clamped as
     * in setScrollPosition.
     */
    private static void removeMenuItem(int item, boolean remove) {
        boolean removed = false;
        for (int n = 0; n < itemCount; n++) {
            if (scratchBuffer[n] == item) {
                scratchBuffer[n] |= 0x80000000;
                if (remove)
                    removed = true;
            }
            if (removed)
                scratchBuffer[n] = scratchBuffer[n + 1];
        }

        if (removed) {
            itemCount--;
            scrollOffset = 0;
            if (lastIndex >= itemCount)
                lastIndex = 0;
            if (lastIndex > visibleRows - 1) {
                scrollOffset = lastIndex - (visibleRows - 1);
            }
        }
    }

    private static boolean updateGameMenu(boolean flag) {
        // A pending phase2 when menuAnimState is 0 sets the state to -1, so the wait check below
        // no longer blocks it.
        if (phase2 != 0 && menuAnimState == 0) {
            menuAnimState = -1;
        }
        activeMenu2.update(inputState);
        // While the animation runs and the state is not -1, the menu only waits. Otherwise phase2
        // chooses the action: 4 sets the pending index to stateId and 1 sets it to 4.
        if (!activeMenu2.isAnimDone() && menuAnimState != -1) {
            menuWaiting = true;
        } else if (phase2 == 4) {
            setPendingIndex(stateId);
            phase2 = 0;
        } else if (phase2 == 1) {
            setPendingIndex(4);
            phase2 = 0;
        } else if (phase2 == 2) {
            new StringBuffer().append(" gameMenus.GetAnim() ").append(activeMenu2.getAnimId());
            // If the current animation is neither 2 nor 11, a looping animation (6, or 9 for
            // dialog 1) starts and phase2 is cleared. Otherwise the one-shot animation 7 or 10
            // plays and phase2 stays 2, so this check runs again on the next call.
            if (activeMenu2.getAnimId() != 2 && activeMenu2.getAnimId() != 11) {
                actionPending = true;
                if (dialogActive2 == 0)
                    activeMenu2.playAnim(6, -1);
                else if (dialogActive2 == 1)
                    activeMenu2.playAnim(9, -1);
                menuAnimState = 1;
                phase2 = 0;
            } else {
                actionPending = true;
                if (dialogActive2 == 0)
                    activeMenu2.playAnim(7, 1);
                else if (dialogActive2 == 1)
                    activeMenu2.playAnim(10, 1);
                menuAnimState = 1;
            }
        } else if (phase2 == 3) {
            // Phase 3 cancels the pending action and puts the menu into the waiting state.
            actionPending = false;
            menuAnimState = 1;
            menuWaiting = true;
            phase2 = 0;
        }
        // The method always returns false; its results are left in menuWaiting, actionPending and
        // the pending index.
        return false;
    }
}
