/*
 * Runs a staged loader that spreads work over many calls, one step per call to runLoadStep, and
 * holds the touch-driven list menus. setMode picks a load mode, resets progress and sets how many
 * steps that mode takes. runLoadStep then does the work for the current step, advancing progress
 * until loadDone is set, and tryFinishLoad switches to nextScreen once both loading and loadDone
 * are true. Nearly all state is static and shared between the loader, the record parsers and the
 * menu code, so the order in which resources are opened, read and released matters across steps.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Tuning, ScreenLayout, Runnable
{
  public static int currentMenu;          // menu courant
  /**
   * Selects which branch of runLoadStep runs: 0 menu, 1 level, 2 and 3 teardown back to a menu, 5
   * menu sprite reload; mode 6 only counts steps.
   */
  private static int loadMode;
  /**
   * Index of the next load step; compared against loadStepCount after each step.
   */
  private static int progress;
  private static int loadStepCount;
  public static int gameState;
  public static int nextScreen;           // prochain menu

  /**
   * Set by setMode and cleared by tryFinishLoad; together with loadDone it gates the switch to
   * nextScreen.
   */
  private static boolean loading;
  private static boolean loadDone;
  private static boolean showLoading;
  private static boolean showBar;

  private static String loadingText;

  /**
   * Indexed as mapGrid[0][level] and mapGrid[1][level] to give the two layer parameters for the
   * current level.
   */
  private static int[][] mapGrid;
  private static AnimatedSprite menuSprite;
  private static int menuKind;
  private static int[] savedSelections;
  /**
   * Entry codes of the current list; the sign bit marks an entry that handleInput must not select.
   * removeItem reads one slot past itemCount, so the array must be longer than the list.
   */
  private static int[] itemCodes;
  /**
   * Absolute index into itemCodes after a pick; handleInput briefly holds the on-screen row index
   * before adding previousIndex.
   */
  private static int selectedIndex;
  /**
   * First list row shown on screen, i.e. the scroll offset added to a row hit to get the entry.
   */
  private static int previousIndex;
  private static int itemCount;
  private static int visibleRows;
  private static int menuMode;
  private static int actionCode;
  private static int listMenuId;
  private static int[] cardOffsetX;
  private static int[] cardSpeedX;
  private static int[] levelValues;
  private static int[] levelTable;
  private static int[] tileIds;
  private static int[] tileFlags;

  // --- Saisie ---
  private static boolean inputLocked;
  private static short[] spriteFrames;
  private static byte[] byteData;

  public static Sprite[] sprites_;
  private static Sprite[] sprites;
  private static Sprite[] backgroundSprites;
  private static Sprite gameSprite;
  private static Sprite auxSprite;
  static int levelCounter;
  static final int[] noValues;
  static boolean featureFlag;
  /**
   * Only element 0 is read, in menu load step 0, and the array is dropped right after.
   */
  private short[][] menuPalettes;
  private static boolean textLoaded;
  private static String platformUrl;
  private static boolean isReady;
  public static boolean screenFlag;
  /**
   * Starts at the viewport centre shifted left by 8 bits, so these hold fixed-point values with 8
   * fraction bits.
   */
  private static int lastCameraX;
  private static int lastCameraY;
  private static boolean fastMode;
  public static boolean cameraLocked;
  /**
   * Allocated in menu load step 0 and filled in level load step 2, so the menu load must run
   * before any level load.
   */
  private static int[] clipRect;
  public static AnimatedSprite[] uiSprites;
  private static AnimatedSprite levelSprite;
  /**
   * One entry per 4-bit value of level chunk 3, filled by unpackNibbles.
   */
  private static byte[] nibbles;
  private static Camera gameMenu;
  public static Camera dataLoader;
  public static int levelGold;
  private static Sprite[] effectSprites;
  private static int menuPhase;
  private static int goldAmount;
  private static String[] levelNames;
  private static String[] mmapPaths;
  private static int[] charPartCounts;
  private static int[] tilesetIds;
  private static int[] levelSoundIds;
  /**
   * 31 rows of 11 values, filled lazily from type-17 records in loadParticleData.
   */
  static short[][] levelInfo;
  static int frameCount;
  /**
   * When set, finishing a mode-2 load chains straight into a level load instead of marking the
   * load done.
   */
  private static boolean autoStartLevel;
  private static boolean menuDirty;
  private static boolean menuReloaded;
  public static int currentLevel;
  public static Sprite mainCamera;
  public static Sprite mainSprite;
  public static Sprite tertiarySprite;
  public static int viewportWidth;
  public static int viewportHeight;
  private static byte[] saveData;
  private static Camera hudBar;
  static int entityCount;
  private static Camera tapMessage;
  private static Camera buttonBar;
  private static Camera buttonBarAlt;
  public static int blinkTimer;
  public static boolean dialogActive;
  public static boolean dialogDone;
  private static boolean downHeld;
  static int frameDelta;
  static GameCanvas instance;

    /**
     * Always clears loadDone and progress, so calling it during a load restarts from step 0 of the
     * new mode. Modes without a case keep the previous loadStepCount.
     */
    private static void setMode(int mode) {
        loadDone = false;
        loading = true;
        progress = 0;
        loadMode = mode;
        loadingText = "";
        switch (loadMode) {
            case 0:
                // chargement MENU
                uiSprites[12] = null;
                // Menu load steps run from 0 to 9.
                loadStepCount = 10;
                showBar = true;
                break;
            case 1:
                // chargement niveau
                menuSprite = null;
                // Level load steps run from 0 to 66; runLoadStep treats 6, 57, 61, 65 and 66 as
                // special and the ranges between them as repeated steps.
                loadStepCount = 67;
                showBar = false;
                break;
            case 2:
                loadStepCount = 5;
                // The bar is hidden when this load will chain into a level load.
                showBar = !autoStartLevel;
                break;
            case 5:
                loadStepCount = 4;
                showBar = true;
                break;
            case 6:
                loadStepCount = 4;
                showBar = true;
                break;
            default:
                break;
        }
        showLoading = true;
    }

    /**
     * Parses a stream of records made of 16-bit little-endian words. The word at byte offset 8
     * holds the record length minus 5. For example bytes 0x0D 0x00 there give 13 + 5 = 18 words,
     * i.e. 36 bytes. Type 16, 22 and 23 records are skipped. Type 17 fills levelInfo row params[6]
     * from params[7..17], so such records need at least 18 words. Any other type becomes a Sprite
     * added with 4. offset only moves inside the inner loop, so every record must be complete or
     * the read runs past the array.
     */
    private static void loadParticleData(byte[] data) {
        int offset = 0;
        while (offset < data.length) {
            int count;
            // le nombre de valeurs est stocke a l'offset 8 (little endian)
            int[] params = new int[count = ((data[offset + 8 + 1] & 0xff) << 8 | data[offset + 8] & 0xff) + 5];
            for (int k = 0; k < count; k++) {
                if (params[0] == 23 || params[0] == 22) {
                    new StringBuffer().append("Loading params for particle or emitter ").append(k);
                }
                params[k] = (data[offset + 1] & 0xff) << 8 | data[offset] & 0xff;
                offset += 2;
            }
            if (params[0] != 16) {
                if (params[0] == 17) {
                    if (levelInfo == null) {
                        levelInfo = new short[31][11];
                    }
                    levelInfo[params[6]][0] = (short) params[7];
                    levelInfo[params[6]][1] = (short) params[8];
                    levelInfo[params[6]][2] = (short) params[9];
                    levelInfo[params[6]][3] = (short) params[10];
                    levelInfo[params[6]][4] = (short) params[11];
                    levelInfo[params[6]][5] = (short) params[12];
                    levelInfo[params[6]][6] = (short) params[13];
                    levelInfo[params[6]][7] = (short) params[14];
                    levelInfo[params[6]][8] = (short) params[15];
                    levelInfo[params[6]][9] = (short) params[16];
                    levelInfo[params[6]][10] = (short) params[17];
                    // Skips the Sprite creation below; offset has already moved past the record.
                    continue;
                }
                if (params[0] != 23 && params[0] != 22) {
                    Sprite particle;
                    (particle = new Sprite()).init(params);
                    Sprite.add(particle, 4);
                }
            }
        }
    }

    /**
     * Uses the same record format as loadParticleData, but hands every record to Sprite.create
     * whatever its type. mainCamera is created first from fixed parameters, so it exists before
     * any record from the data.
     */
    private static void loadEntities(byte[] data) {
        int offset = 0;
        entityCount = 0;
        mainCamera = Sprite.create(new int[]{3, -1, 0, 0, 0});
        while (offset < data.length) {
            int count;
            int[] params = new int[count = ((data[offset + 8 + 1] & 0xff) << 8 | data[offset + 8] & 0xff) + 5];
            for (int k = 0; k < count; k++) {
                params[k] = (data[offset + 1] & 0xff) << 8 | data[offset] & 0xff;
                offset += 2;
            }
            Sprite.create(params);
        }
    }

    /**
     * Splits each byte into two values, high nibble first. The mask undoes sign extension. For
     * example byte 0xA3 is -93, -93 >> 4 is -6, and -6 & 0xf is 10, followed by 0xA3 & 0xf = 3.
     */
    private static void unpackNibbles(byte[] data) {
        nibbles = new byte[data.length << 1];
        int pos = 0;
        for (int k = 0; k < data.length; k++) {
            nibbles[pos++] = (byte) (data[k] >> 4 & 0xf);
            nibbles[pos++] = (byte) (data[k] & 0xf);
        }
    }

  /**
   * Returns true only on the call that performs the switch; nextScreen is reset to -1 so the same
   * target is not reused.
   */
  private static boolean tryFinishLoad() {
    if (loading && loadDone) {
      setScreen(nextScreen);
      loading = false;
      nextScreen = -1;
      return true;
    }
    return false;
  }

    /**
     * Runs exactly one step of the current load mode, then advances progress. Steps that read
     * chunks depend on the stream opened by loadResource in the same or an earlier step and left
     * open until releaseStream. Reordering steps can therefore read chunks from the wrong pack.
     */
    private void runLoadStep() {
        if (loadMode == 0) {
            switch (progress) {
                case 0:
                    try {
                        uiSprites[2] = loadSprite(2, 7, false, false);
                        // menuPalettes must already be filled before the first menu load step, as
                        // it is read here and then released.
                        uiSprites[2].setPalette(menuPalettes[0]);
                        uiSprites[2].setPaletteCount(7);
                        uiSprites[2].setCurrentPalette(4);
                        menuPalettes = null;
                        releaseStream();
                        clipRect = new int[4];
                        System.gc();
                        break;
                    } catch (Exception e) {
                        break;
                    }
                case 1:
                // Step 7 reloads the string table that step 1 loaded; textLoaded is set even if
                // the load throws.
                case 7:
                    try {
                        loadStringTable("/" + getLocaleCode(saveData[0]), 1);
                    } catch (Exception e) {}
                    textLoaded = true;
                    break;
                case 2:
                    loadingText = "-- LOAD SOUND ENGINE --";
                    try {
                        loadSoundBank("/0");
                        Camera.initSounds(26);
                        Camera.setVolume(100);
                        Camera.loadSound("/3", 0);
                        Camera.loadSound("/3", 8);
                        Camera.loadSound("/3", 21);
                        break;
                    } catch (Exception e) {
                        break;
                    }
                case 3:
                    loadingText = "OPEN SYSTEM PACK --";
                    // Steps 4 and 5 read their chunks from this pack, and step 6 closes it.
                    loadResource("/5");
                    break;
                case 4:
                    loadingText = "SPRITES --";
                    uiSprites[4] = loadSprite(0, 1, true, true);
                    uiSprites[9] = loadSprite(4, 1, true, true);
                    uiSprites[10] = loadSprite(5, 1, true, true);
                    uiSprites[5] = loadSprite(1, 1, false, false);
                    uiSprites[14] = loadSprite(10, 1, true, true);
                    uiSprites[15] = loadSprite(11, 1, true, true);
                    uiSprites[16] = loadSprite(12, 1, true, true);
                    uiSprites[13] = loadSprite(7, 1, true, true);
                    break;
                case 5:
                    loadingText = "PARTICLES TABLE --";
                    tapMessage = new Camera(uiSprites[10], 200, 120);
                    buttonBar = new Camera(uiSprites[15], 160, 120);
                    buttonBarAlt = new Camera(uiSprites[15], 160, 120);
                    loadParticleData(readChunk(8));
                    break;
                case 6:
                    loadingText = "CLOSE SYSTEM PACK --";
                    releaseStream();
                    gameMenu = new Camera(uiSprites[14], 160, 120);
                    hudBar = new Camera(uiSprites[5], 160, 120);
                    break;
                case 8:
                    loadingText = "LOAD SPLASH IMAGE --";
                    loadMenuSprite();
                    // The MIDlet property is trimmed only when present; platformUrl stays null
                    // otherwise.
                    if ((platformUrl = ((MIDlet) GloftAVEN.midlet).getAppProperty("URL-SUPPORT")) != null) {
                        platformUrl = platformUrl.trim();
                    }
                    break;
                case 9:
                    Dialog.init(GloftAVEN.midlet, instance, 320, 240);
                    break;
                default:
                    try {
                        new StringBuffer().append("********* LOAD SOUND ").append(progress - 2);
                        break;
                    } catch (Exception e) {
                        break;
                    }
            }
        } else if (loadMode == 1) {
            switch (progress) {
                case 0:
                    try {
                        Camera.unloadSound(0);
                        if (uiSprites[16] != null) {
                            uiSprites[16].dispose();
                            uiSprites[16] = null;
                        }
                        if (uiSprites[13] != null) {
                            uiSprites[13].dispose();
                            uiSprites[13] = null;
                        }
                        for (int i = 0; i < 26; i++) {
                            // Loads sounds 1, 2, 9, 10 and 13 to 25, and adds 11 and 12 only on
                            // level 4; sound 0 is unloaded just above.
                            if ((i < 3 || i > 7) && (i != 12 && i != 11 || currentLevel == 4) && i != 8 && i != 0) {
                                Camera.loadSound("/3", i);
                            }
                        }
                        for (int i = 0; i < levelSoundIds.length; i++) {
                            Camera.loadSound("/3", levelSoundIds[i]);
                        }
                        Sprite.clearAll();
                        break;
                    } catch (Exception e) {
                        break;
                    }
                case 1:
                    {
                        String path = "/7";
                        // Levels 1, 4 and 5 use "/8", level 3 uses "/9", and any other level keeps
                        // "/7".
                        if (currentLevel != 1 && currentLevel != 4 && currentLevel != 5) {
                            if (currentLevel == 3) {
                                path = "/9";
                            }
                        } else {
                            path = "/8";
                        }
                        loadResource(path);
                        (levelSprite = loadSprite(tilesetIds[currentLevel], 1, true, false)).cacheImage(0, 0, -1, -1);
                        levelSprite.freeRawData();
                        new StringBuffer().append("Gamelevel is ").append(currentLevel);
                        releaseStream();
                        break;
                    }
                case 2:
                    loadResource(levelNames[currentLevel]);
                    try {
                        viewportWidth = 320;
                        viewportHeight = 240;
                        // With the 320 by 240 viewport this gives 160 << 8 = 40960 and 120 << 8 =
                        // 30720.
                        lastCameraX = (viewportWidth >> 1) << 8;
                        lastCameraY = (viewportHeight >> 1) << 8;
                        clipRect[0] = 5;
                        clipRect[1] = 5;
                        // Leaves a 5-pixel margin: 5, 5, 310, 230.
                        clipRect[2] = viewportWidth - 10;
                        clipRect[3] = viewportHeight - 10;
                        Camera.initMap(320, 240, 16, 16);
                        Camera.loadLayer(1, readChunk(0), readChunk(1), readChunk(2), levelSprite, true, 16, 0, 0);
                        // Chunks 0 to 2 of the level pack form layer 1, and chunk 3 feeds
                        // unpackNibbles below. All of these must be read before step 4 releases
                        // the stream.
                        Camera.setLayerParams(1, mapGrid[0][currentLevel], mapGrid[1][currentLevel]);
                        unpackNibbles(readChunk(3));
                        break;
                    } catch (Exception e) {
                        break;
                    }
                case 3:
                    mainSprite = null;
                    loadEntities(readChunk(4));
                    break;
                case 4:
                    loadCinematicData(readChunk(5));
                    releaseStream();
                    break;
                case 5:
                    (dataLoader = new Camera(uiSprites[4], 285, 70)).setAnim(29, -1);
                    break;
                case 6:
                    {
                        // Opens the object sprite pack that steps 7 to 56 keep reading from
                        // through the default branch; step 57 releases it.
                        loadResource("/10");
                        new StringBuffer().append("load obj sprite step ").append(progress - 6);
                        Sprite.loadObjectSprite(progress - 6);
                        Sprite.objectSprites[14] = loadSprite(14, 3, false, false);
                        if (currentLevel == 5) {
                            Sprite.objectSprites[44] = loadSprite(44, 3, false, false);
                            Sprite.objectSprites[45] = loadSprite(45, 3, false, false);
                            Sprite.objectSprites[46] = loadSprite(46, 3, false, false);
                        }
                        break;
                    }
                case 57:
                    {
                        System.gc();
                        // Closes the object sprite pack before the character pack is opened.
                        releaseStream();
                        loadResource("/11");
                        new StringBuffer().append("load char sprite step ").append(progress - 57);
                        Sprite.loadCharSprite(progress - 57);
                        break;
                    }
                case 61:
                    {
                        releaseStream();
                        int charIndex = progress - 61;
                        new StringBuffer().append("load char mmap step ").append(charIndex);
                        // Character 2 never gets a module map, matching char step 2 below, which
                        // skips loadCharSprite.
                        if (Sprite.charActive[charIndex] && Sprite.charHasMap[charIndex] && charIndex != 2) {
                            loadResource(mmapPaths[charIndex]);
                            // The == test is a reference comparison; it matches only when the
                            // array entry is the same String instance as this literal.
                            if (mmapPaths[charIndex] == "/14" && (currentLevel == 1 || currentLevel == 3 || currentLevel == 5)) {
                                Sprite.charSprites[charIndex].loadModuleMap(0, readChunk(1));
                            } else {
                                Sprite.charSprites[charIndex].loadModuleMap(0, readChunk(0));
                            }
                            releaseStream();
                        }
                        break;
                    }
                case 65:
                    Sprite.initLevel();
                    Sprite.resetState();
                    blinkTimer = 0;
                    dialogDone = false;
                    dialogActive = false;
                    levelCounter = 0;
                    Sprite.tickCount = 0;
                    levelGold = goldAmount;
                    // Fast mode always starts with 3 lives; otherwise lives come from byte 36 of
                    // the save data.
                    if (fastMode) {
                        Sprite.lives = 3;
                        break;
                    }
                    Sprite.lives = saveData[36];
                    break;
                case 66:
                    try {
                        new StringBuffer().append("Lev : ").append(currentLevel);
                        String path = "/" + getLocaleCode(saveData[0]);
                        // The extra table entries are picked through tileFlags indexed by the
                        // normalised level code.
                        appendStringTable(path, 1, tileFlags[normalizeCode(currentLevel)]);
                    } catch (Exception e) {}
                    effectSprites = new Sprite[8];
                    setScreenState(0);
                    break;
                default:
                    // Steps 7 to 56 load object sprites 1 to 50 from the pack opened at step 6.
                    if (progress > 6 && progress < 57) {
                        new StringBuffer().append("load obj sprite step ").append(progress - 6);
                        Sprite.loadObjectSprite(progress - 6);
                        break;
                    }
                    if (progress > 57 && progress < 61) {
                        new StringBuffer().append("*load char sprite step ").append(progress - 57);
                        int part;
                        // Char part 1 switches to "/12", part 3 to "/13", and part 2 leaves the
                        // switch before loading anything.
                        if ((part = progress - 57) == 1) {
                            releaseStream();
                            loadResource("/12");
                        } else {
                            if (part == 2) {
                                break;
                            }
                            if (part == 3) {
                                releaseStream();
                                loadResource("/13");
                            }
                        }
                        Sprite.loadCharSprite(progress - 57);
                        break;
                    }
                    // Only steps 62 to 64 reach here, since 65 has its own case, so characters 1
                    // to 3 load charPartCounts[i] module maps each.
                    if (progress > 61 && progress < 66) {
                        int charIndex = progress - 61;
                        new StringBuffer().append("load char mmap step ").append(charIndex);
                        if (Sprite.charActive[charIndex] && Sprite.charHasMap[charIndex] && charIndex != 2) {
                            loadResource(mmapPaths[charIndex]);
                            for (int k = 0; k < charPartCounts[charIndex]; k++) {
                                Sprite.charSprites[charIndex].loadModuleMap(k, readChunk(k));
                            }
                            releaseStream();
                        }
                    }
                    break;
            }
        } else if (loadMode != 2 && loadMode != 3) {
            if (loadMode == 5) {
                switch (progress) {
                    case 1:
                        System.gc();
                        if (menuSprite == null) {
                            loadMenuSprite();
                        }
                        break;
                    case 2:
                        // The menu background sprite is reloaded only when a level load has
                        // released it.
                        if (uiSprites[2] == null) {
                            loadResource("/2");
                            uiSprites[2] = loadSprite(2, 7, false, false);
                            short[] palette = (short[]) readObject(0);
                            uiSprites[2].setPalette(palette);
                            releaseStream();
                        }
                        break;
                    default:
                        break;
                }
            }
        } else {
            // retour vers un menu qui a besoin des ressources du menu principal
            boolean reloadMenu = nextScreen == 6 || nextScreen == 15;
            switch (progress) {
                case 0:
                    loadingText = "ENTITIES --";
                    try {
                        Sprite.removeAll();
                        for (int k = 0; k < 8; k++) {
                            effectSprites[k] = null;
                        }
                        effectSprites = null;
                        gameSprite = null;
                        Sprite.activeList = null;
                        Sprite.freeList = null;
                        mainSprite = null;
                        tertiarySprite = null;
                        for (int k = 0; k < sprites.length; k++) {
                            sprites[k] = null;
                        }
                        for (int k = 0; k < backgroundSprites.length; k++) {
                            backgroundSprites[k] = null;
                        }
                        break;
                    } catch (Exception e) {
                        break;
                    }
                case 1:
                    loadingText = "SPRITES --";
                    Sprite.releaseSprites();
                    dataLoader = null;
                    break;
                case 2:
                    loadingText = "TILESETS --";
                    levelSprite.dispose();
                    levelSprite = null;
                    Camera.unloadLayer(1);
                    // Mode 3 turns into a level load here. progress is set to -1 so the increment
                    // at the end of this call makes it 0, and the next call runs level step 0.
                    if (loadMode == 3) {
                        loadMode = 1;
                        progress = -1;
                    }
                    if (reloadMenu) {
                        try {
                            if (uiSprites[16] == null || uiSprites[13] == null) {
                                loadResource("/5");
                                if (uiSprites[16] == null) {
                                    uiSprites[16] = loadSprite(12, 1, true, true);
                                }
                                if (uiSprites[13] == null) {
                                    uiSprites[13] = loadSprite(7, 1, true, true);
                                }
                                releaseStream();
                            }
                            for (int k = 0; k < 26; k++) {
                                // Sounds 8 and 21 stay loaded because the menus play them; sound 0
                                // is reloaded right after.
                                if (k != 8 && k != 21) {
                                    Camera.unloadSound(k);
                                }
                            }
                            Camera.loadSound("/3", 0);
                        } catch (Exception e) {}
                        System.gc();
                    }
                    break;
                case 3:
                    if (reloadMenu) {
                        isReady = false;
                        menuReloaded = true;
                        // Skips the reload when uiSprites[2] is present and not the same object as
                        // uiSprites[3].
                        if (uiSprites[2] != uiSprites[3] && uiSprites[2] != null) {
                            break;
                        }
                        System.gc();
                        loadResource("/2");
                        uiSprites[2] = loadSprite(2, 7, false, false);
                        short[] palette = (short[]) readObject(0);
                        uiSprites[2].setPalette(palette);
                        releaseStream();
                        System.gc();
                    }
                    break;
                case 4:
                    if (reloadMenu) {
                        loadMenuSprite();
                    }
                    break;
                default:
                    break;
            }
        }
        // The short-circuit stops progress from growing once loadDone is set. With autoStartLevel
        // the load switches to mode 1 and returns before loadDone, so tryFinishLoad waits for the
        // level load to end.
        if (!loadDone && ++progress >= loadStepCount) {
            if (autoStartLevel) {
                gameState = 1;
                setMode(1);
                autoStartLevel = false;
                return;
            }
            loadDone = true;
        }
    }

	/**
	 * Does nothing if menuSprite is already loaded. Any exception is swallowed, so a failed load
	 * can leave menuSprite null and a later call tries again.
	 */
	private static void loadMenuSprite()
	{
		try {
			if (menuSprite != null)
				return;

			loadResource("/4");
			(menuSprite = loadSprite(0, -1, false, false)).cacheImage(0, 0, -1, -1);
			menuSprite.freeRawData();
			releaseStream();
			return;
		}
		catch (Exception exception) {
			return;
		}
	}

    /**
     * Reads chunk spriteId from the stream currently opened by loadResource, so a pack must be
     * open. Images are cached per module only when cacheImages is set, and raw data is freed only
     * when both flags are set, so the sprite can still be drawn afterwards.
     */
    static AnimatedSprite loadSprite(int spriteId, int paletteCount, boolean cacheImages, boolean freeData)
    {
        System.gc();
        AnimatedSprite anim;
        (anim = new AnimatedSprite()).load(readChunk(spriteId), 0);
        for (int i = 0; i < anim.moduleCount; i++) {
            if (cacheImages)
                anim.cacheImage(i, 0, -1, -1);
        }
        if (cacheImages && freeData)
            anim.freeRawData();
        return anim;
    }

	private static void releaseSprite(int index)
	{
		uiSprites[index] = null;
	}

	private static void setMenuKind(int menu, int kind, boolean flag)
	{
		menuKind = kind;
	}

	/**
	 * Copies the codes into itemCodes and restores the selection last saved for this menu; a
	 * negative menu id starts at 0. The scroll is set so the selection sits on the last visible
	 * row. For example, 4 rows with selection 6 give previousIndex 6 - 3 = 3. The nine card
	 * offsets and speeds are reset on every call.
	 */
	private static void setItems(int menu, int[] items, int rows, int spacing) {
		itemCount = items.length;
		for (int i = 0; i < itemCount; i++)
			itemCodes[i] = items[i];

		previousIndex = 0;
		visibleRows = rows;

		// reprend la derniere selection du menu
		if ((selectedIndex = menu < 0 ? 0 : savedSelections[menu]) >= itemCount)
			selectedIndex = 0;

		if (selectedIndex > (visibleRows - 1))
			previousIndex = selectedIndex - (visibleRows - 1);

		listMenuId = menu;

		for (int i = 0; i < 9; i++)
		{
			cardOffsetX[i] = 0;
			cardSpeedX[i] = 1;
		}
	}

	/**
	 *  Marque l'element comme supprime et decale les suivants.
	 */
	private static void removeItem(int item, boolean fullCleanup)
	{
		// From the matching entry onwards each slot takes the next one's value, so the flag just
		// set is overwritten and the list closes the gap. itemCount drops only once and the scroll
		// is recomputed as in setItems.
		boolean found = false;

		for (int i = 0; i < itemCount; i++)
		{
			if (itemCodes[i] == item)
			{
				itemCodes[i] |= 0x80000000;
				found = true;
			}

			if (found)
				itemCodes[i] = itemCodes[i + 1];
		}

		if (found)
		{
			itemCount--;
			previousIndex = 0;
			if (selectedIndex >= itemCount)
				selectedIndex = 0;

			if (selectedIndex > (visibleRows - 1))
				previousIndex = selectedIndex - (visibleRows - 1);
		}
	}

	/**
	 * Acts only while downHeld is set, and clears actionCode to -1 first. Each menu id sets how
	 * many rows can be hit, whether the rows form two columns and which button frame to use.
	 * Unknown menus return before any hit test. The circles of radius 60 centred on (320, 240) and
	 * (0, 240) are hit zones at the bottom corners of the 320 by 240 screen. Actions found: 3 and
	 * 4 for the back buttons, 11 for a list pick, 18 and 19 for corner zones.
	 */
	private static void handleInput()
	{
		actionCode = -1;
		int[] rect = new int[4];
		boolean hasBackButtons = false;
		boolean twoColumns = false;
		int buttonFrame = 0;

		if (downHeld)
		{
			int visible;
			switch (currentMenu) {
				case 6:
					visible = 6;
					if (isPointerInCircle(320, 240, 60))
					{
						playSound(0, 8, false);
						menuMode = 5;
						beginMessage(25, 0, true);
						return;
					}
					rect[0] = 80;
					rect[1] = 198;
					rect[2] = 240;
					rect[3] = 230;
					if (isPointerInRect(rect))
					{
						try {
							pauseSound(0);
						} catch (Exception e) {}
						// Switching to screen 27 happens right after the dialog is shown, and
						// menuKind -1 stops further menu handling.
						Dialog.show("", 0);
						setScreen(27);
						menuKind = -1;
						return;
					}
					break;
				case 7:
					visible = 0;
					hasBackButtons = true;
					buttonFrame = 58;
					if (isPointerInCircle(320, 240, 60))
					{
						actionCode = 18;
						return;
					}
					break;
				case 8:
					visible = 4;
					twoColumns = true;
					break;
				case 9:
					twoColumns = true;
					visible = 2;
					break;
				case 10:
					twoColumns = true;
					visible = 4;
					if (isPointerInCircle(0, 240, 60))
					{
						actionCode = 19;
						return;
					}
					if (isPointerInCircle(320, 240, 60))
					{
						playSound(0, 8, false);
						menuMode = 5;
						beginMessage(25, 0, true);
						return;
					}
					break;
				case 15:
					visible = 0;
					hasBackButtons = true;
					buttonFrame = 18;
					break;
				case 19:
				case 20:
					visible = 0;
					break;
				case 24:
					visible = 0;
					hasBackButtons = true;
					buttonFrame = 43;
					break;
				case 29:
					visible = 2;
					break;
				default:
					return;
			}

			if (hasBackButtons)
			{
				// The back buttons are hit-tested before the list, so a touch on a button never
				// picks a list entry.
				uiSprites[15].getFrameRect(rect, 1, 60, buttonFrame, 0);
				if (isPointerInRect(rect))
				{
					actionCode = 3;
					playSound(0, 21, false);
					return;
				}
				uiSprites[15].getFrameRect(rect, 0, ScreenLayout.RIGHT_BUTTON_X, buttonFrame, 0);
				if (isPointerInRect(rect))
				{
					actionCode = 4;
					playSound(0, 21, false);
					return;
				}
			}

			// The hit count is capped at the visible row count. On a miss the negative result
			// stays in selectedIndex. An entry with its sign bit set is not picked; the test
			// compares against Integer.MIN_VALUE, which is that bit alone.
			if ((selectedIndex = findHitIndex(listMenuId, 0, itemCount <= visible ? itemCount : visible, twoColumns)) >= 0
					&& (itemCodes[selectedIndex + previousIndex] & 0x80000000) != Integer.MIN_VALUE)
			{
				selectedIndex += previousIndex;
				actionCode = 11;
			}

			// On menus of kind 2 this corner overrides a list pick made in the same call.
			if (menuKind == 2 && isPointerInCircle(0, 240, 60))
			{
				actionCode = 19;
			}
		}
	}

    /**
     * Applies the pending menuMode once per call: 4 goes to nextScreen, 1 goes to screen 4, 2
     * locks input and keeps the mode pending, 3 unlocks input and clears the mode. Any pending
     * mode while menuPhase is 0 first moves the phase to -1. menuDirty is set and false is
     * returned on every path.
     */
    private static boolean updateAction(boolean isBootUp) {
        if (menuMode != 0 && menuPhase == 0) {
            menuPhase = -1;
        }

        gameMenu.update(frameDelta);

        if (menuMode == 4) {
            setScreen(nextScreen);
            menuMode = 0;
        } else if (menuMode == 1) {
            setScreen(4);
            menuMode = 0;
        } else if (menuMode == 2) {
            new StringBuffer().append(" gameMenus.GetAnim() ").append(gameMenu.getAnim());
            inputLocked = true;
            menuPhase = 1;
        } else if (menuMode == 3) {
            inputLocked = false;
            menuPhase = 1;
            menuDirty = true;
            menuMode = 0;
        }

        menuDirty = true;
        return false;
    }

    /**
     * Painting is delegated to drawMenu whatever the game state.
     */
    private static void paintScene(Graphics graphics) {
        drawMenu(graphics);
    }
}
