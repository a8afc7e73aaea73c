/*
 * Runs the per-frame state machine and the step-by-step resource loader for the game. `update`
 * turns the touch bits gathered since the last frame into held and triggered flags. It then either
 * runs the open modal dialog or calls the current state's handler phases. Any pending state change
 * is committed only at the very end of the frame. Loading is incremental: `startLoading` picks a
 * sequence type and its step count, each `loadStep` call does one step and advances `loadingStep`,
 * and `finishLoading` then switches to `stateAfterLoading`. All of this shares static fields, so
 * only one loading sequence and one dialog can be tracked at a time.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Nearly all game state lives in static fields shared by the state handlers, dialog code and
 * loader; the only per-instance field is `fontMaps`.
 */
public final class GameCore extends Settings implements GameSettings, LayoutConstants {
    /**
     * `update` copies `currentState` into `previousState` and `nextState` into `currentState` in
     * the same frame that `stateChangePending` is seen, then resets `nextState` to -1.
     */
    private static int previousState;
    public static int currentState;
    private static int nextState;
    private static boolean stateChangePending;
    private static boolean stateJustChanged;
    /**
     * `holdCount` counts frames since the current state was entered, and `stateTime` adds
     * `frameTime` (fixed at 80) per frame; both are reset on the first frame of a new state.
     */
    private static int holdCount;
    private static int stateTime;
    private static int loadingType;
    private static int loadingStep;
    private static int loadingStepCount;
    public static int pendingAction;
    public static int stateAfterLoading;
    private static boolean loadingActive;
    private static boolean loadingDone;
    private static boolean showLoading;
    private static boolean drawLoadingBar;
    private static String loadingMessage = "";
    /**
     * Row 0 holds the x offset and row 1 the y offset of tile layer 1, indexed by `currentLevel`,
     * so each row needs one entry for every level number.
     */
    private static int[][] layerOffsets = {{11, 0, 116, 247, 1, 0, 0, 663, 70, 176, 1265},
            {319, 350, 48, 550, 1168, 117, 0, 474, 26, 100, 222}};
    private static Sprite splashSprite;
    private static int[] menuSelections = new int[12];
    private static int dialogResult;
    private static int dialogType;
    private static int[] markerIds = {33, 45};
    private static int[] frameIds = {88, 89, 90, 91, 92, 92};
    /**
     * Indexed through `levelTextIndex(currentLevel)` to pick which section of the text resource is
     * loaded for a level in load step 66.
     */
    private static int[] levelTextSections = {2, 3, 4, 5, 6, 8};
    private static boolean dialogOpen;
    private static boolean dialogClosed;
    private static int dialogStyle;
    private static int dialogId;
    private static int dialogChoice;
    private static int dialogTextHeight;
    private static int defaultChoice;
    private static Actor[] actors;
    private static Actor[] extraActors;
    private static Actor selectedActor;
    static int levelTimer;
    /**
     * Entry 0 becomes the character map of font sprite 2 during the first system loading step; the
     * array is dropped right after, so that step can use it only once.
     */
    private short[][] fontMaps = new short[2][];
    private static boolean textLoaded;
    private static String supportUrl;
    private static boolean messagePending;
    private static boolean alternateMusic;
    private static int halfWidthScaled;
    private static int halfHeightScaled;
    private static boolean defaultLivesMode;
    /**
     * Allocated in system load step 0 and filled in level load step 2 with a 5-pixel inset of the
     * view, for example {5, 5, 390, 230} for 400x240.
     */
    private static int[] viewBounds;
    public static Sprite[] sprites;
    private static Sprite tileset;
    /**
     * Holds one 0–15 value per tile, two per source byte, as produced by `unpackNibbles`.
     */
    private static byte[] tileFlags;
    private static Camera layoutAnim;
    public static Camera hudAnim;
    public static int levelStartValue;
    private static Actor[] slotActors;
    public static String dialogText;
    private static int savedStartValue;
    private static String[] levelPacks;
    private static String[] characterPacks;
    private static int[] characterMapCounts;
    private static int[] tilesetIds;
    private static int[] extraSounds;
    private static int levelMusic;
    static short[][] particleParams;
    static int menuIndex;
    private static boolean loadLevelNext;
    private static boolean redrawDialog;
    private static boolean fontReloaded;
    public static int currentLevel;
    public static Actor rootActor;
    public static Actor playerActor;
    public static Actor cameraTarget;
    public static int viewWidth;
    public static int viewHeight;
    /**
     * Byte 0 picks the text resource name, byte 1 holds flag bits changed by dialogs 15 and 127,
     * and byte 36 gives the starting lives when `defaultLivesMode` is off.
     */
    private static byte[] saveData;
    private static Camera barAnim;
    static int loadedActorCount;
    private static Camera loadingAnim;
    private static Camera fxAnim;
    private static Camera fxAnim2;
    public static int levelProgress;
    public static boolean levelCleared;
    public static boolean levelFailed;
    private static boolean action1Held;
    private static boolean actionTriggered;
    private static boolean action2Held;
    private static boolean action3Held;
    private static int touchX;
    private static int touchY;
    private static int dragX;
    private static int dragY;
    private static int w1Top;
    /**
     * Bit mask gathered between frames (1 press, 2 drag, 4 release); `update` reads it once and
     * clears it, so each frame sees only the events since the previous frame.
     */
    private static int touchFlags;
    private static int pendingDragX;
    private static int pendingDragY;
    private static int pendingTouchX;
    private static int pendingTouchY;
    private static int pressCount;
    private static int dragCount;
    private static long releaseTime;
    private static long moveTime;
    private static int[] debugRect;
    private static boolean debugDraw;

    /**
     * One frame: entry phase if the state just changed, input sampling, dialog or state update and
     * paint, then the deferred state switch and `Camera.update`. The order matters: handlers
     * always see this frame's input, and a state changed mid-frame still finishes the frame in its
     * old state.
     */
    public final void update() {
        Actor.frameStamp = Integer.MIN_VALUE;
        Settings.frameTime = 80;
        // Phase 0 runs exactly once, on the first frame after a switch, before any input is
        // processed for the new state.
        if (stateJustChanged) {
            stateJustChanged = false;
            holdCount = 0;
            stateTime = 0;
            handleStep(0);
        }
        action1Held = (touchFlags & 1) != 0;
        action2Held = (touchFlags & 2) != 0;
        action3Held = (touchFlags & 4) != 0;
        actionTriggered = false;
        touchX = pendingTouchX;
        touchY = pendingTouchY;
        if (action1Held)
            pressCount++;
        if (action2Held) {
            dragX = pendingDragX;
            dragY = pendingDragY;
            dragCount++;
            w1Top = (int) (moveTime - releaseTime);
        }
        // A trigger fires on any frame with no touch bits while presses or drags have been counted
        // since the last bit-4 event. Example: a press frame makes `pressCount` 1, and the next
        // empty frame sets `actionTriggered` and stamps `releaseTime`. This repeats on every empty
        // frame until a bit-4 frame zeroes both counts.
        if (pressCount + dragCount > 0 && !action1Held && !action2Held && !action3Held) {
            actionTriggered = true;
            releaseTime = System.currentTimeMillis();
        }
        touchFlags = 0;
        if (action3Held) {
            pressCount = 0;
            dragCount = 0;
        }
        // While a dialog is open, the state's update phase is not run until the dialog has gone
        // away.
        if (dialogOpen) {
            if (action3Held)
                dialogChoice = handleMenuInput(12, 0, 2, false);
            // A text-only dialog (style 0) closes on any release, while button dialogs need a
            // release on a button.
            if (action3Held && (dialogChoice >= 0 || dialogStyle == 0)) {
                dialogResult = 3;
                dialogClosed = true;
                // Dialog 30 always leaves through state 4: choice 0 clears the first menu
                // selection and queues action 2 with state 6 after loading, and any other choice
                // queues action 3.
                if (dialogId == 30) {
                    if (dialogChoice == 0) {
                        menuSelections[0] = 0;
                        pendingAction = 2;
                        stateAfterLoading = 6;
                        setState(4);
                    } else {
                        pendingAction = 3;
                        setState(4);
                    }
                } else if (dialogId != 127 && dialogId != 15) {
                    if (dialogChoice != 0) {
                        stopMusic(0);
                        playSound(0, 8, false);
                        Camera.update();
                    }
                } else if (dialogChoice == 0) {
                    if (dialogType == 2)
                        stopMusic(0);
                    byte flags = saveData[1];
                    int bit = dialogType == 2 ? 2 : 1;
                    saveData[1] = (byte) (flags & bit);
                } else {
                    byte flags = saveData[1];
                    // Any other choice sets bit 1 for type 2 or bit 2 otherwise, then restarts
                    // channel 0 with sound 0 (or `levelMusic` when `alternateMusic` is off) for
                    // type 2, or sound 8 for other types.
                    int bit = dialogType == 2 ? 1 : 2;
                    saveData[1] = (byte) (flags | bit);
                    stopMusic(0);
                    Camera.update();
                    if (alternateMusic)
                        playSound(0, dialogType == 2 ? 0 : 8, false);
                    else
                        playSound(0, dialogType == 2 ? levelMusic : 8, false);
                }
            }
            handleDialogInput(true);
            // A forced redraw puts the highlighted choice back to the dialog's default.
            if (Settings.forceRedraw)
                dialogChoice = defaultChoice;
            // Repaints only when requested. Phase 2 paints the state underneath first, then the
            // dialog is drawn over the full 400x240 clip.
            if (redrawDialog || Settings.forceRedraw) {
                handleStep(2);
                redrawDialog = false;
                if (dialogOpen) {
                    Graphics gfx = Settings.graphics;
                    Settings.setClip(0, 0, 400, 240);
                    // Box height is the text height plus 24, plus another 64 for button dialogs.
                    int textHeight = dialogTextHeight + 24;
                    if (dialogStyle == 0)
                        sprites[2].drawString(gfx, dialogText, 200, 121, 3);
                    else if (dialogStyle == 1) {
                        textHeight += 64;
                        // Centers the text block around y 121. Example: `dialogTextHeight` 20
                        // gives `textHeight` 108, so `textY` = 121 - 54 + 12 - 2 + 10 = 87, and
                        // the string is drawn at 96.
                        int textY = 121 - (textHeight >> 1) + 12 - 2 + (dialogTextHeight >> 1);
                        sprites[2].setPalette(0);
                        sprites[2].drawString(gfx, dialogText, 200, textY + 9, 3);
                        // One rectangle is filled by `getFrameRect` for each button in turn and
                        // hit-tested against the touch point.
                        int[] rect = new int[4];
                        // 两个按钮：按下时高亮
                        sprites[14].getFrameRect(rect, 3, LayoutConstants.POSITIONS[12][1][0], LayoutConstants.POSITIONS[12][1][1], 0);
                        // A button gets a rounded highlight behind it while any touch state is
                        // active this frame and the point lies inside its frame.
                        if ((action1Held || action2Held || actionTriggered) && isPointInArea(rect)) {
                            Settings.setColor(0x5F3FFF);
                            Settings.fillRoundRect(LayoutConstants.POSITIONS[12][1][0] - 26, LayoutConstants.POSITIONS[12][1][1] - 26, 54, 52, 54, 52);
                        }
                        sprites[14].paintFrame(gfx, 3, LayoutConstants.POSITIONS[12][1][0], LayoutConstants.POSITIONS[12][1][1], 0);
                        sprites[14].getFrameRect(rect, 4, LayoutConstants.POSITIONS[12][0][0], LayoutConstants.POSITIONS[12][0][1], 0);
                        if ((action1Held || action2Held || actionTriggered) && isPointInArea(rect)) {
                            Settings.setColor(0x5F3FFF);
                            Settings.fillRoundRect(LayoutConstants.POSITIONS[12][0][0] - 26, LayoutConstants.POSITIONS[12][0][1] - 26, 54, 52, 54, 52);
                        }
                        sprites[14].paintFrame(gfx, 4, LayoutConstants.POSITIONS[12][0][0], LayoutConstants.POSITIONS[12][0][1], 0);
                    }
                }
            }
            // If the dialog is no longer open after this frame's input, the screen is refreshed
            // and the state's update phase runs so the frame is not lost.
            if (!dialogOpen) {
                Settings.refresh();
                handleStep(1);
            }
        } else {
            // Without a dialog, paint follows update unless the update phase opened a dialog, in
            // which case the dialog takes over painting from the next frame.
            handleStep(1);
            if (!dialogOpen)
                handleStep(2);
        }
        // Phase 3 runs while `currentState` still holds the old state. Setting `stateJustChanged`
        // makes the next frame run phase 0 for the new one.
        if (stateChangePending) {
            handleStep(3);
            stateChangePending = false;
            stateJustChanged = true;
            previousState = currentState;
            currentState = nextState;
            nextState = -1;
        }
        Camera.update();
        holdCount++;
        stateTime += Settings.frameTime;
        if (debugDraw) {
            Settings.graphics.setColor(0xff0000);
            if (currentState == 14)
                Settings.drawRect(debugRect[0], debugRect[1], debugRect[2] - debugRect[0], debugRect[3] - debugRect[1]);
        }
    }

    /**
     * Resets progress for a new sequence and sets how many `loadStep` calls it takes. Type 0 takes
     * 10, type 1 (level load) 67 for steps 0–66, type 2 five, and types 5 and 6 four.
     */
    private static void startLoading(int type) {
        loadingDone = false;
        loadingActive = true;
        loadingStep = 0;
        loadingType = type;
        loadingMessage = "";
        switch (loadingType) {
            case 0 :
                sprites[12] = null;
                loadingStepCount = 10;
                drawLoadingBar = true;
                break;
            case 1 :
                splashSprite = null;
                loadingStepCount = 67;
                drawLoadingBar = false;
                break;
            case 2 :
                loadingStepCount = 5;
                // When a level load will chain after this unload, the bar is hidden during the
                // unload part.
                drawLoadingBar = !loadLevelNext;
                break;
            case 5 :
                loadingStepCount = 4;
                drawLoadingBar = true;
                break;
            case 6 :
                loadingStepCount = 4;
                drawLoadingBar = true;
                break;
            default :
                break;
        }
        showLoading = true;
    }

    /**
     * Records are runs of 16-bit little-endian words; the word at byte offset 8 (the fifth word)
     * plus 5 gives the record length in words. Example: bytes 0x0D, 0x00 there mean 18 words, or
     * 36 bytes. Type 17 records fill a row of `particleParams`, types 16, 22 and 23 are skipped,
     * and every other type becomes an `Actor` on layer 4.
     */
    private static void loadParticles(byte[] particleBlock) {
        int i = 0;
        while (i < particleBlock.length) {
            int count = ((particleBlock[i + 8 + 1] & 0xFF) << 8 | particleBlock[i + 8] & 0xFF) + 5;
            int[] data = new int[count];
            for (int j = 0; j < count; j++) {
                if (data[0] == 23 || data[0] == 22) {
                    new StringBuffer().append("Loading params for particle or emitter ").append(j);
                }
                data[j] = (particleBlock[i + 1] & 0xFF) << 8 | particleBlock[i] & 0xFF;
                i += 2;
            }
            if (data[0] != 16) {
                if (data[0] == 17) {
                    if (particleParams == null) {
                        // Created lazily on the first type-17 record; the row index `data[6]` must
                        // be below 31 and the record must hold at least 18 words.
                        particleParams = new short[31][11];
                    }
                    particleParams[data[6]][0] = (short) data[7];
                    particleParams[data[6]][1] = (short) data[8];
                    particleParams[data[6]][2] = (short) data[9];
                    particleParams[data[6]][3] = (short) data[10];
                    particleParams[data[6]][4] = (short) data[11];
                    particleParams[data[6]][5] = (short) data[12];
                    particleParams[data[6]][6] = (short) data[13];
                    particleParams[data[6]][7] = (short) data[14];
                    particleParams[data[6]][8] = (short) data[15];
                    particleParams[data[6]][9] = (short) data[16];
                    particleParams[data[6]][10] = (short) data[17];
                    continue;
                }
                if (data[0] != 23 && data[0] != 22) {
                    Actor actor = new Actor();
                    actor.init(data);
                    Actor.addToLayer(actor, 4);
                }
            }
        }
    }

    /**
     * Creates the fixed root actor first, then one actor per record, using the same word-count
     * format as the particle table.
     */
    private static void loadActors(byte[] spriteBlock) {
        int i = 0;
        loadedActorCount = 0;
        rootActor = Actor.create(new int[] { 3, -1, 0, 0, 0 });
        while (i < spriteBlock.length) {
            int count = ((spriteBlock[i + 8 + 1] & 0xFF) << 8 | spriteBlock[i + 8] & 0xFF) + 5;
            int[] spriteData = new int[count];
            for (int j = 0; j < count; j++) {
                spriteData[j] = (spriteBlock[i + 1] & 0xFF) << 8 | spriteBlock[i] & 0xFF;
                i += 2;
            }
            Actor.create(spriteData);
        }
    }

    /**
     * Splits each byte into its high then low nibble, so the result is twice as long. Example:
     * 0xA3, read as -93, shifts to -6, and masking with 15 gives 10, then 3.
     */
    private static void unpackNibbles(byte[] src) {
        tileFlags = new byte[src.length << 1]; // 左移一位，即乘以2
        int j = 0;
        for (int i = 0; i < src.length; i++) {
            tileFlags[j++] = (byte) (src[i] >> 4 & 15); // 右移4位为获取高4位
            tileFlags[j++] = (byte) (src[i] & 15); // 保留最后4位
        }
    }

    /**
     * Returns true only once per sequence: clearing `loadingActive` stops a second switch even
     * though `loadingDone` stays set until the next `startLoading`.
     */
    private static boolean finishLoading() {
        if (loadingActive && loadingDone) {
            setState(stateAfterLoading);
            loadingActive = false;
            stateAfterLoading = -1;
            return true;
        }
        return false;
    }

    /**
     * Performs the single step `loadingStep` of the current `loadingType`, then advances the
     * counter. Packs opened in one step often stay open across later steps, so steps must run in
     * order. Many steps swallow exceptions so loading still reaches its end.
     */
    private void loadStep() {
        if (loadingType == 0) {
            switch (loadingStep) {
                case 0 :
                    try {
                        // Font sprite 2 gets line height 7 and character spacing 4.
                        sprites[2] = loadSprite(2, 7, false, false);
                        sprites[2].setCharMap(fontMaps[0]);
                        sprites[2].setLineHeight(7);
                        sprites[2].setCharSpacing(4);
                        fontMaps = null;
                        Settings.closePack();
                        viewBounds = new int[4];
                        Settings.freeMemory();
                    } catch (Exception e1) {
                    }
                    break;
                case 1 :
                case 7 :
                    try {
                        Settings.loadText(new StringBuffer().append("/").append(Settings.getResourceName(saveData[0])).toString(), 1);
                    } catch (Exception e1) {
                    }
                    textLoaded = true;
                    break;
                case 2 :
                    loadingMessage = "-- LOAD SOUND ENGINE --";
                    try {
                        // Sets up 26 sound slots and preloads sounds 0, 8 and 21; the unload path
                        // never releases 8 or 21.
                        Settings.openSoundPack("/0");
                        Camera.initSounds(26);
                        Camera.setVolume(100);
                        Camera.loadSound("/3", 0);
                        Camera.loadSound("/3", 8);
                        Camera.loadSound("/3", 21);
                    } catch (Exception e1) {
                    }
                    break;
                case 3 :
                    loadingMessage = "OPEN SYSTEM PACK --";
                    // Pack /5 stays open through steps 4 and 5 and is closed in step 6.
                    Settings.openPack("/5");
                    break;
                case 4 :
                    loadingMessage = "SPRITES --";
                    sprites[4] = loadSprite(0, 1, true, true);
                    sprites[9] = loadSprite(4, 1, true, true);
                    sprites[10] = loadSprite(5, 1, true, true);
                    sprites[5] = loadSprite(1, 1, false, false);
                    sprites[14] = loadSprite(10, 1, true, true);
                    sprites[15] = loadSprite(11, 1, true, true);
                    sprites[16] = loadSprite(12, 1, true, true);
                    sprites[13] = loadSprite(7, 1, true, true);
                    break;
                case 5 :
                    loadingMessage = "PARTICLES TABLE --";
                    loadingAnim = new Camera(sprites[10], 240, 120);
                    fxAnim = new Camera(sprites[15], 200, 120);
                    fxAnim2 = new Camera(sprites[15], 200, 120);
                    // The particle table is read while pack /5 is still open, after `fxAnim` and
                    // the other animators it may need exist.
                    loadParticles(Settings.readData(8));
                    break;
                case 6 :
                    loadingMessage = "CLOSE SYSTEM PACK --";
                    Settings.closePack();
                    layoutAnim = new Camera(sprites[14], 200, 120);
                    barAnim = new Camera(sprites[5], 200, 120);
                    break;
                case 8 :
                    loadingMessage = "LOAD SPLASH IMAGE --";
                    loadSplashImage();
                    // Support URL from the application descriptor; it stays null when the property
                    // is absent, otherwise it is trimmed.
                    supportUrl = ((MIDlet) GloftAVEN.instance).getAppProperty("URL-SUPPORT");
                    if (supportUrl != null) {
                        supportUrl = supportUrl.trim();
                    }
                    break;
                case 9 :
                    ScreenSetup.init(GloftAVEN.instance, Settings.loading, 400, 240);
                    break;
                default :
                    try {
                        new StringBuffer().append("********* LOAD SOUND ").append(loadingStep - 2);
                    } catch (Exception e1) {
                    }
                    break;
            }
        } else if (loadingType == 1) {
            switch (loadingStep) {
                case 0 :
                    try {
                        // Swaps menu resources for level ones. Sprites 16 and 13 are released, and
                        // sounds 1, 2, 9, 10 and 13–25 are loaded, with 11 and 12 added only on
                        // level 4. The level's extra sounds follow.
                        Camera.unloadSound(0);
                        if (sprites[16] != null) {
                            sprites[16].unload();
                            sprites[16] = null;
                        }
                        if (sprites[13] != null) {
                            sprites[13].unload();
                            sprites[13] = null;
                        }
                        for (int i = 0; i < 26; i++) {
                            if ((i < 3 || i > 7) && (i != 12 && i != 11 || currentLevel == 4)
                                    && i != 8 && i != 0) {
                                Camera.loadSound("/3", i);
                            }
                        }
                        for (int i = 0; i < extraSounds.length; i++) {
                            Camera.loadSound("/3", extraSounds[i]);
                        }
                        Actor.clearAll();
                    } catch (Exception e1) {
                    }
                    break;
                case 1 : {
                    String pack = "/7";
                    // Levels 1, 4 and 5 take their tileset from /8, level 3 from /9, and the rest
                    // from /7.
                    if (currentLevel == 1 || currentLevel == 4 || currentLevel == 5) {
                        pack = "/8";
                    } else if (currentLevel == 3) {
                        pack = "/9";
                    }
                    Settings.openPack(pack);
                    tileset = loadSprite(tilesetIds[currentLevel], 1, true, false);
                    // Modules are prepared up front so the raw image data can be released straight
                    // away.
                    tileset.prepareModules(0, 0, -1, -1);
                    tileset.releaseData();
                    new StringBuffer().append("Gamelevel is ").append(currentLevel);
                    Settings.closePack();
                    break;
                }
                case 2 :
                    // The level pack stays open through steps 3 and 4 and is closed at the end of
                    // step 4.
                    Settings.openPack(levelPacks[currentLevel]);
                    try {
                        viewWidth = 400;
                        viewHeight = 240;
                        halfWidthScaled = Settings.scaleValue(viewWidth >> 1);
                        halfHeightScaled = Settings.scaleValue(viewHeight >> 1);
                        viewBounds[0] = 5;
                        viewBounds[1] = 5;
                        viewBounds[2] = viewWidth - 10;
                        viewBounds[3] = viewHeight - 10;
                        // Layer 1 uses 16x16 tiles from data blocks 0–2, is offset by the level's
                        // `layerOffsets` column, and gets its tile flags from block 3.
                        Camera.initMap(400, 240, 16, 16);
                        Camera.loadLayer(1, Settings.readData(0), Settings.readData(1), Settings.readData(2), tileset, true, 16, 0, 0);
                        Camera.setLayerOffset(1, layerOffsets[0][currentLevel], layerOffsets[1][currentLevel]);
                        unpackNibbles(Settings.readData(3));
                    } catch (Exception e1) {
                    }
                    break;
                case 3 :
                    // The player reference is cleared before the actor records are rebuilt.
                    playerActor = null;
                    loadActors(Settings.readData(4));
                    break;
                case 4 :
                    parseCinematics(Settings.readData(5));
                    Settings.closePack();
                    break;
                case 5 :
                    hudAnim = new Camera(sprites[4], 365, 70);
                    hudAnim.setAnimation(29, -1);
                    break;
                case 6 : {
                    // Step 6 opens /10 and loads object sprite 0, sprite 14 and, on level 5,
                    // sprites 44–46. Steps 7–56 load object sprites 1–50 while the pack stays open
                    // until step 57 closes it.
                    Settings.openPack("/10");
                    new StringBuffer().append("load obj sprite step ").append(loadingStep - 6);
                    Actor.loadObjectSprite(loadingStep - 6);
                    Actor.objectSprites[14] = loadSprite(14, 3, false, false);
                    if (currentLevel == 5) {
                        Actor.objectSprites[44] = loadSprite(44, 3, false, false);
                        Actor.objectSprites[45] = loadSprite(45, 3, false, false);
                        Actor.objectSprites[46] = loadSprite(46, 3, false, false);
                    }
                    break;
                }
                case 57 : {
                    Settings.freeMemory();
                    Settings.closePack();
                    Settings.openPack("/11");
                    new StringBuffer().append("load char sprite step ").append(loadingStep - 57);
                    // Character sprite 0 comes from /11. Steps 58–60 switch to /12 for character
                    // 1, skip character 2 while leaving /12 open, and use /13 for character 3.
                    Actor.loadCharacterSprite(loadingStep - 57);
                    break;
                }
                case 61 : {
                    Settings.closePack();
                    int index = loadingStep - 61;
                    new StringBuffer().append("load char mmap step ").append(index);
                    // Only active characters with a module map are patched, and character 2 never
                    // is. With pack /14 on levels 1, 3 and 5, block 1 is used instead of block 0.
                    if (Actor.charActive[index] && Actor.charHasMap[index] && index != 2) {
                        Settings.openPack(characterPacks[index]);
                        if (characterPacks[index] == "/14" && (currentLevel == 1 || currentLevel == 3 || currentLevel == 5)) {
                            Actor.characterSprites[index].setModuleMap(0, Settings.readData(1));
                        } else {
                            Actor.characterSprites[index].setModuleMap(0, Settings.readData(0));
                        }
                        Settings.closePack();
                    }
                    break;
                }
                case 65 :
                    Actor.prepareLevel();
                    Actor.resetState();
                    levelProgress = 0;
                    levelFailed = false;
                    levelCleared = false;
                    levelTimer = 0;
                    Actor.counter = 0;
                    levelStartValue = savedStartValue;
                    // Lives start at 3 in default mode, otherwise at the value stored in byte 36
                    // of the save data.
                    if (defaultLivesMode)
                        Actor.initialLives = 3;
                    else
                        Actor.initialLives = saveData[36];
                    break;
                case 66 :
                    try {
                        new StringBuffer().append("Lev : ").append(currentLevel);
                        Settings.loadTextSection(new StringBuffer().append("/").append(Settings.getResourceName(saveData[0])).toString(), 1, levelTextSections[levelTextIndex(currentLevel)]);
                    } catch (Exception e1) {
                    }
                    // The last level step: with a 67-step count it is step 66, which starts the
                    // level.
                    slotActors = new Actor[8];
                    startLevel(0);
                    break;
                default :
                    if (loadingStep > 6 && loadingStep < 57) {
                        new StringBuffer().append("load obj sprite step ").append(loadingStep - 6);
                        Actor.loadObjectSprite(loadingStep - 6);
                        break;
                    }
                    if (loadingStep > 57 && loadingStep < 61) {
                        new StringBuffer().append("*load char sprite step ").append(loadingStep - 57);
                        int charIndex = loadingStep - 57;
                        if (charIndex == 1) {
                            Settings.closePack();
                            Settings.openPack("/12");
                        } else {
                            if (charIndex == 2) {
                                break;
                            }
                            if (charIndex == 3) {
                                Settings.closePack();
                                Settings.openPack("/13");
                            }
                        }
                        Actor.loadCharacterSprite(loadingStep - 57);
                        break;
                    }
                    // Steps 62–64 apply `characterMapCounts[index]` module maps to characters 1–3;
                    // step 65 has its own case above.
                    if (loadingStep > 61 && loadingStep < 66) {
                        int index = loadingStep - 61;
                        new StringBuffer().append("load char mmap step ").append(index);
                        if (Actor.charActive[index] && Actor.charHasMap[index] && index != 2) {
                            Settings.openPack(characterPacks[index]);
                            for (int j = 0; j < characterMapCounts[index]; j++) {
                                Actor.characterSprites[index].setModuleMap(j, Settings.readData(j));
                            }
                            Settings.closePack();
                        }
                    }
                    break;
            }
        } else if (loadingType != 2 && loadingType != 3) {
            if (loadingType == 5) {
                // Type 5 reloads the splash at step 1 and the font at step 2, but only when they
                // are missing; type 6 has no step work.
                switch (loadingStep) {
                    case 1 :
                        Settings.freeMemory();
                        if (splashSprite == null) {
                            loadSplashImage();
                        }
                        break;
                    case 2 :
                        if (sprites[2] == null) {
                            Settings.openPack("/2");
                            sprites[2] = loadSprite(2, 7, false, false);
                            short[] charMap = (short[]) Settings.readObject(0);
                            sprites[2].setCharMap(charMap);
                            Settings.closePack();
                        }
                        break;
                    default :
                        break;
                }
            }
        } else {
            // 卸载关卡资源
            int max = stateAfterLoading != 6 && stateAfterLoading != 15 ? 0 : 1;
            switch (loadingStep) {
                case 0 :
                    loadingMessage = "ENTITIES --";
                    try {
                        // References are dropped even after an exception, since each clear sits in
                        // the same try block as the release.
                        Actor.releaseAll();
                        for (int i = 0; i < 8; i++) {
                            slotActors[i] = null;
                        }
                        slotActors = null;
                        selectedActor = null;
                        Actor.activeList = null;
                        Actor.spawnList = null;
                        playerActor = null;
                        cameraTarget = null;
                        for (int i = 0; i < actors.length; i++) {
                            actors[i] = null;
                        }
                        for (int i = 0; i < extraActors.length; i++) {
                            extraActors[i] = null;
                        }
                    } catch (Exception e1) {
                    }
                    break;
                case 1 :
                    loadingMessage = "SPRITES --";
                    Actor.unloadSprites();
                    hudAnim = null;
                    break;
                case 2 :
                    loadingMessage = "TILESETS --";
                    tileset.unload();
                    tileset = null;
                    Camera.releaseLayer(1);
                    // A type-3 unload turns into a level load here. With step -1, the increment at
                    // the end makes the next call run level step 0.
                    if (loadingType == 3) {
                        loadingType = 1;
                        loadingStep = -1;
                    }
                    if (max != 0) {
                        try {
                            // Restores sprites 16 and 13, which level loading released, then
                            // unloads every sound except 8 and 21 and reloads sound 0.
                            if (sprites[16] == null || sprites[13] == null) {
                                Settings.openPack("/5");
                                if (sprites[16] == null) {
                                    sprites[16] = loadSprite(12, 1, true, true);
                                }
                                if (sprites[13] == null) {
                                    sprites[13] = loadSprite(7, 1, true, true);
                                }
                                Settings.closePack();
                            }
                            for (int i = 0; i < 26; i++) {
                                if (i != 8 && i != 21) {
                                    Camera.unloadSound(i);
                                }
                            }
                            Camera.loadSound("/3", 0);
                        } catch (Exception e1) {
                        }
                        Settings.freeMemory();
                    }
                    break;
                case 3 :
                    if (max != 0) {
                        messagePending = false;
                        fontReloaded = true;
                        // The font is reloaded only when sprite 2 is missing or shares its object
                        // with sprite 3.
                        if (sprites[2] != sprites[3] && sprites[2] != null) {
                            break;
                        }
                        Settings.freeMemory();
                        Settings.openPack("/2");
                        sprites[2] = loadSprite(2, 7, false, false);
                        short[] charMap = (short[]) Settings.readObject(0);
                        sprites[2].setCharMap(charMap);
                        Settings.closePack();
                        Settings.freeMemory();
                    }
                    break;
                case 4 :
                    if (max != 0) {
                        loadSplashImage();
                    }
                    break;
                default :
                    break;
            }
        }
        // 加载完成
        if (!loadingDone && ++loadingStep >= loadingStepCount) {
            if (loadLevelNext) {
                pendingAction = 1;
                startLoading(1);
                loadLevelNext = false;
                return;
            }
            loadingDone = true;
        }
    }
}
