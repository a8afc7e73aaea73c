/*
 * Runs a game's menus and in-game camera on a 320 by 240 canvas, using shared static state. Each
 * menu handler takes an action code: 0 sets the menu up, 1 reads input and picks the next step, 2
 * draws, and 3, where handled, runs on leaving. Handlers pass control on by setting pendingAction2
 * and cameraZ, or by calling setScreen or beginMessage. A later update with confirmed set then
 * carries out the choice made in that message. During play, updateCameraFocus keeps the camera
 * ahead of the actor, clamps it to a battle zone or level limits and pushes it out of blocking
 * sprites, while drawSpriteLabels places icon bubbles above sprites. World coordinates are fixed
 * point with 8 fractional bits, so a pixel value shifted left by 8 gives world units.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * All state is static, so the menu handlers, the camera code and the label drawing share one set
 * of fields and need no instance between calls.
 */
public final class GameCanvas extends Canvas implements Tuning, ScreenLayout, Runnable {
    private static int frameCounter;
    private static boolean isPaused2;
    private static boolean isReady2;
    public static int cameraY3;
    public static int cameraZ;
    private static boolean isMusicOn;
    private static boolean isSoundMuted;
    private static boolean isInputLocked;
    private static String statusText;
    /**
     * Reset to -1 by resetMissionState and the inventory menu; the title, options and loading
     * menus set it to 2 on setup.
     */
    private static int pendingScreen;
    private static int[] buttonColors;
    /**
     * Entries are masked with 0xFFFFFFF before comparison, so only the low 28 bits identify a card
     * and the top four bits are ignored.
     */
    private static int[] cardTypes;
    /**
     * Index into cardTypes of the highlighted entry; setup restores it from buttonColors or from
     * save flags.
     */
    private static int menuCursor;
    private static int pendingAction2;
    private static int inputMode;
    private static int lastKeyCode;
    private static int[] bufferA;
    private static int[] bufferB;
    public static final int[] slotOrder;
    private static int[] bufferC;
    private static int[] animDelays;
    private static int[] levelSizes;
    private static int[] hitSizes;
    private static int[] rewardTable;
    private static int[] itemIds;
    private static int[] fruitIds;
    private static int[] keyTable;
    /**
     * While animating is true, draw passes skip the card hand and any label text.
     */
    private static boolean animating;
    /**
     * Set when a message started by beginMessage has been answered; the next update reads lastKey2
     * and lastKeyAction to decide what to do, then clears it.
     */
    private static boolean confirmed;
    private static int lastKey2;
    private static int lastKeyAction;
    private static int[] cameraOffsetBuffer;
    static int cinematicId;
    private static Sprite gameSprite;
    private static boolean isFirstRun;
    static boolean cinematicActive;
    private static int attackState;
    private static int bonusTimer;
    private static boolean isTransitionActive;
    private static int dialogTimer;
    private static int playerFacingDir;
    /**
     * Horizontal camera target kept from frame to frame, so the camera holds its lead while a turn
     * of the actor is still delayed.
     */
    private static int cameraTargetX;
    /**
     * Counts down by frameDelta while the actor faces away from playerFacingDir; it is reset to
     * 300 whenever the two agree.
     */
    static int cameraLockTimer;
    private static boolean isCameraLocked;
    static boolean isTouch;
    private static int pageIndex;
    private static String platformUrl;
    private static long elapsedSeconds2;
    /**
     * Start time in milliseconds of the current timed stretch, or 0 or less when nothing is being
     * timed; elapsedSeconds collects the whole seconds.
     */
    private static long lastTickTime2;
    private static int elapsedSeconds;
    public static long elapsedMillis;
    private static int hintCount;
    public static int bonusCount;
    private static boolean isSaveRequested;
    private static boolean hardMode;
    public static boolean isPaused;
    public static boolean isRedrawNeeded;
    private static int lastCameraX;
    private static int lastCameraY;
    public static int battleZoneId;
    private static boolean fastMode;
    public static boolean cameraLocked;
    private static boolean isTimerRunning;
    public static AnimatedSprite[] fontTable;
    private static Camera gameMenu;
    public static Camera dataLoader;
    public static int gameplayElapsed;
    private static int itemCountA;
    private static int itemCountB;
    public static int coinTotal;
    private static int menuPhase;
    private static int goldAmount;
    private static int experienceAmount;
    private static int healthAmount;
    private static int manaAmount;
    private static boolean isDisplayingHints;
    private static int[] menuCostTable;
    static int cameraX2;
    static int cameraY2;
    private static boolean isIntroShown;
    private static boolean dirty2;
    public static int currentScreen;
    public static int previousScreen;
    public static int currentLevel;
    public static Sprite mainCamera;
    public static Sprite cinematicActor;
    public static int viewportWidth;
    public static int viewportHeight;
    /**
     * Byte 0 picks the string table locale, byte 1 holds two on/off bits for the inventory
     * submenus, byte 9 limits which levels the options menu offers, and bytes 20 to 35 hold four
     * ints stored high byte first.
     */
    private static byte[] saveData;
    private static Camera hudBar;
    private static int loadProgress;
    private static int loadedLength;
    public static String currentLevelName;
    private static short[] levelDescriptionChars;
    public static int levelTimer;
    private static int loadStepIndex;
    private static int lastSaveIndex;
    private static boolean freePlay;
    public static Graphics graphics = null;
    private static int errorCode;
    private static boolean isHudDirty;
    /**
     * Frame time subtracted from per-sprite label timers and from cameraLockTimer each frame.
     */
    static int frameDelta;
    private static int[] saveDataInts;
    private static String charsetName = "UTF-8";

    /**
     * The actor's state is reset only when no cinematic is set (cinematicId below 0), so a running
     * cinematic keeps control of its actor. It is always unfrozen and unhidden.
     */
    private static void resetMissionState() {
        // Resets the camera, the actor and the screen state.
        mainCamera.sendEvent(23, -1);
        pendingScreen = -1;
        if (cinematicId < 0) {
            cinematicActor.setState(0);
        }
        setScreenState(0);
        cinematicActor.isFrozen = false;
        cinematicActor.isHidden = false;
    }

    /**
     * An id with no matching sprite is ignored, and extra is not forwarded to the event.
     */
    static void sendSpriteEvent(int id, int event, int arg, int extra) {
        Sprite target = Sprite.findById(id);
        if (target != null) {
            target.sendEvent(event, arg);
        }
    }

    /**
     * There are two modes. With hints shown, every sprite in list 1 with an icon gets a bubble
     * each frame and timers are left alone. Otherwise only sprites with a running timer are drawn,
     * and the timer counts down.
     */
    private static void drawSpriteLabels() {
        Sprite current = Sprite.spriteLists[1];
        int offsetY;
        if (isDisplayingHints) {
            while (current != null) {
                // Vertical lift in pixels above the sprite's feet. For example, type 5 in phase 1
                // gives 49 + 25 - 15 = 59, and in hint mode attackState 1 lowers that to 34.
                offsetY = 49;
                if (current.type == 27 || current.type == 18 || (current.type == 2 && (current.subtype == 16 || current.subtype == 9))) {
                    offsetY += 15;
                }
                if (current.type == 2 && current.subtype == 15) {
                }
                if (current.type == 5 || current.type == 35) {
                    offsetY += 25;
                    if (current.type == 5 && (current.visitFlags.getPhase() == 1 || current.visitFlags.getPhase() == 2 || current.visitFlags.getPhase() == 0)) {
                        offsetY -= 15;
                    }
                    if (attackState == 1 || attackState == 3) {
                        offsetY -= 25;
                    }
                }
                if (current.iconId >= 0) {
                    // Bubble y is posY minus the lift, minus the sprite's height converted from
                    // fixed point (heightFixed >> 8), minus 18 more.
                    drawBubble(current.iconId, current.x, current.posX, current.posY - offsetY - (current.heightFixed >> 8) - 18);
                }
                current = current.next;
            }
            return;
        }
        while (current != null) {
            // Only sprites whose timer is still positive are counted down and drawn, so an expired
            // label disappears without any further work.
            if (current.timer > 0) {
                current.timer -= frameDelta;
                offsetY = 49;
                if (current.type == 27 || current.type == 18) {
                    offsetY += 15;
                }
                if (current.type == 5 || current.type == 35) {
                    offsetY += 25;
                    if (current.type == 5 && (current.visitFlags.getPhase() == 1 || current.visitFlags.getPhase() == 2 || current.visitFlags.getPhase() == 0)) {
                        offsetY -= 15;
                    }
                }
                drawBubble(current.iconId, current.x, current.posX, current.posY - offsetY - (current.heightFixed >> 8) - 18);
                // When a label runs out while screen 1 is up, its icon is cleared and the previous
                // screen comes back, so screen 1 lasts only as long as that label.
                if (currentScreen == 1 && current.timer <= 0) {
                    current.iconId = -1;
                    setScreenState(previousScreen);
                }
            }
            current = current.next;
        }
    }

    private static void drawCurrentScreen() {
        drawCardHand(graphics);
    }

    /**
     * width is the full-scale value and must not be zero, since the filled length divides by it.
     * Colour changes only when col is set. With width 90 and value 50, the bands are 30 and 60, so
     * the bar turns orange and fills 50 * 112 / 90 = 62 pixels of a 112-pixel bar.
     */
    private static void drawHealthBar(int x, int y, int width, int value, boolean small, boolean col) {
        int barColor = 0x3FAD5;
        if (value < (width << 1) / 3 && value >= width / 3 && col) {
            barColor = 0xFF9E05;
        } else if (value < width / 3 && col) {
            barColor = 0xE60505;
        }
        int barWidth = small ? 56 : 112;
        // The dark background is drawn over the whole bar first, and the coloured fill goes on top
        // of it.
        fillRectWithColor(graphics, x, y, barWidth, 7, 0);
        fillRectWithColor(graphics, x, y, (value * barWidth) / width, 7, barColor);
        // Restores the full-screen clip after drawing.
        clipScreenRegion(0, 0, 320, 240);
    }

    /**
     * previousScreen is updated only on a real change to a state other than 3. Entering 3 leaves
     * the remembered screen alone, and setting the current state again does not overwrite it.
     */
    static void setScreenState(int state) {
        if (state != 3 && currentScreen != state) {
            previousScreen = currentScreen;
        }
        switch (state) {
            case 2:
                mainCamera.sendEvent(22, -1);
                break;
        }
        currentScreen = state;
    }

    private static void loadLevelData(String text) {
        currentLevelName = text;
        levelTimer = 3;
        // layoutText wraps the name to 210 by 50 and returns a short array; its first element is
        // taken as the total length to reveal, and loadProgress counts up from 0 toward it.
        levelDescriptionChars = fontTable[3].layoutText(currentLevelName, 210, 50);
        loadedLength = levelDescriptionChars[0];
        loadProgress = 0;
        loadStepIndex = 1;
        hudBar.setStep(3, 1);
        dialogTimer = 0;
    }

    /**
     * Runs only when a focus sprite exists and isTouch is set. The camera target is the sprite's
     * world position minus the last camera offsets.
     */
    private static void updateCameraFocus() {
        boolean camRefresh2 = true;
        if (gameSprite == null) {
            return;
        }
        if (!isTouch) {
            return;
        }
        int camX = gameSprite.worldX - lastCameraX;
        int camY = gameSprite.worldY - lastCameraY;
        // Only the actor, and only while Sprite.idleTimer is not positive, gets the raise, the
        // jump drop and the facing lead.
        if (gameSprite == cinematicActor && Sprite.idleTimer <= 0) {
            camY -= cinematicActor.heightFixed;
            camY -= Tuning.cameraRaise;
            // 46080 is 180 shifted by 8, so this checks a height above 180 pixels while vertSpeed
            // is negative and the actor is not locked or of kind 99 or 101.
            if (cinematicActor.heightFixed > 46080 && cinematicActor.kind != 99 && cinematicActor.kind != 101 && !Sprite.isLocked && cinematicActor.vertSpeed < 0) {
                camY += Tuning.jumpCameraDrop;
                // Clearing camRefresh2 makes the camera move a second time to the same target
                // after the wall pass below.
                camRefresh2 = false;
            }
            if (cinematicActor.kind != 101 && cinematicActor.kind != 102 && !cinematicActor.isFrozen) {
                // The camera follows a turn of the actor only after the lock timer has run out.
                if (cinematicActor.x != playerFacingDir) {
                    if (cameraLockTimer > 0) {
                        cameraLockTimer -= frameDelta;
                        isCameraLocked = true;
                    } else {
                        playerFacingDir = cinematicActor.x;
                        isCameraLocked = false;
                    }
                } else {
                    // While facing agrees, the timer is refilled, so each turn must last the full
                    // 300 of frameDelta time before the camera swings. At 50 per frame that is six
                    // frames.
                    cameraLockTimer = 300;
                    isCameraLocked = false;
                }
                if (!isCameraLocked) {
                    if (playerFacingDir == 1) {
                        cameraTargetX = camX + Tuning.cameraLead;
                    } else {
                        cameraTargetX = camX - Tuning.cameraLead;
                    }
                }
                // While locked, cameraTargetX still holds an earlier frame's target, so the camera
                // stays where it was horizontally.
                camX = cameraTargetX;
            }
        }
        if (battleZoneId != -1) {
            Sprite zone = Sprite.findById(battleZoneId);
            if (zone != null) {
                // 20480 is 80 pixels in fixed point, so the camera may go 80 pixels past a zone's
                // left or right edge but never above or below it. For example, bounds[0] = 100000
                // and camX = 70000 clamp camX to 79520.
                if (camX < zone.bounds[0] - 20480) {
                    camX = zone.bounds[0] - 20480;
                }
                // The right edge is checked after the left edge, so if a zone is narrower than the
                // view plus its margins, the right-edge clamp wins.
                if (camX + (viewportWidth << 8) > zone.bounds[2] + 20480) {
                    camX = zone.bounds[2] - (viewportWidth << 8) + 20480;
                }
                if (camY < zone.bounds[1]) {
                    camY = zone.bounds[1];
                }
                if (camY + (viewportHeight << 8) > zone.bounds[3]) {
                    camY = zone.bounds[3] - (viewportHeight << 8);
                }
            }
        } else if (cameraLocked && camX < cameraY2 - 20480) {
            camX = cameraY2 - 20480;
        } else if (!cameraLocked && camX > cameraX2 - 81920 + 20480) {
            camX = cameraX2 - 81920 + 20480;
        }
        mainCamera.moveTo(camX, camY, Tuning.limit);
        // Push the camera out of blocking areas that overlap the view.
        Sprite wall = Sprite.spriteLists[6];
        while (wall != null) {
            // Overlap test against a 320 by 240 view, which is 81920 by 61440 in fixed point.
            // Frozen or disabled sprites never push the camera.
            if (!wall.isFrozen && !wall.isDisabled && wall.bounds[0] < mainCamera.worldX + 81920 && wall.bounds[2] > mainCamera.worldX && wall.bounds[1] < mainCamera.worldY + 61440 && wall.bounds[3] > mainCamera.worldY) {
                // A wall wider than it is tall pushes vertically, otherwise horizontally. The side
                // is picked by comparing the wall's near edge with the view centre (30720 is 120
                // pixels, 40960 is 160).
                if (wall.bounds[2] - wall.bounds[0] > wall.bounds[3] - wall.bounds[1]) {
                    if (wall.bounds[1] < mainCamera.worldY + 30720) {
                        mainCamera.worldY = wall.bounds[3];
                    } else {
                        mainCamera.worldY = wall.bounds[1] - 61440;
                    }
                } else if (wall.bounds[0] < mainCamera.worldX + 40960) {
                    mainCamera.worldX = wall.bounds[2];
                } else {
                    mainCamera.worldX = wall.bounds[0] - 81920;
                }
            }
            // Walls are handled in list order, and each test sees the position left by the one
            // before, so overlapping walls can push the camera more than once.
            wall = wall.next;
        }
        if (!camRefresh2) {
            mainCamera.moveTo(camX, camY, Tuning.limit);
        }
        // Converts the camera back to pixels for Camera.setFocus, with the y focus 50 pixels below
        // the camera's top.
        Camera.setFocus(1, mainCamera.worldX >> 8, (mainCamera.worldY >> 8) + 50);
    }

    private static void initGameData() {
        // Steps run in order inside one try. If any step throws, the rest are skipped silently, so
        // saveData[1] and isSaveRequested are changed only when loading succeeds.
        try {
            resetSaveData();
            loadSaveData();
            loadResource("/1");
            saveDataInts = (int[]) readObject(0);
            // Object 1 is read only to move through the stream; its result is discarded.
            readObject(1);
            releaseStream();
            charsetName = "UTF-8";
            saveData[1] = 0;
            isSaveRequested = false;
        } catch (Exception e) {
        }
    }

    private void loadMenuResource() {
        try {
            // The string table path is built from the locale in saveData[0]. A failure leaves the
            // previous table in place, because the exception is swallowed.
            loadStringTable("/" + getLocaleCode(saveData[0]), 0);
        } catch (Exception e) {
        }
    }

    private void updateTitleMenu(int action) {
        if (action == 0) {
            pendingScreen = 2;
            setItems(11, bufferB, 2, 1);
            return;
        }
        if (action == 1) {
            // A confirmed answer is handled before any menu keys, so one update either carries out
            // a confirmed choice or moves the menu, never both.
            handleInput();
            if (confirmed) {
                confirmed = false;
                menuPhase = 1;
                // Reached after beginMessage(70, ...) below, which is shown only when saved
                // progress exists. Accepting it starts level 0 from scratch and writes save data
                // with the progress byte, the stats and byte 36 reset.
                if (lastKey2 == 70 && lastKeyAction == 1) {
                    buttonColors[11] = 0;
                    pendingAction2 = 5;
                    currentLevel = 0;
                    pauseSound(0);
                    cameraZ = 14;
                    cameraY3 = 1;
                    setScreen(4);
                    hintCount = 0;
                    bonusCount = 0;
                    elapsedMillis = 0L;
                    elapsedSeconds2 = 0L;
                    goldAmount = 0;
                    gameplayElapsed = 0;
                    experienceAmount = 0;
                    itemCountA = 0;
                    healthAmount = 0;
                    itemCountB = 0;
                    manaAmount = 0;
                    Sprite.resetCounter = 0;
                    coinTotal = 0;
                    saveData[36] = 3;
                    Sprite.gravity = 3;
                    saveData[9] = 0;
                    // Each int is stored high byte first in four bytes. All four values were just
                    // set to 0, so bytes 20 to 35 become zero.
                    saveData[20] = (byte) (goldAmount >> 24);
                    saveData[21] = (byte) (goldAmount >>> 16);
                    saveData[22] = (byte) (goldAmount >>> 8);
                    saveData[23] = (byte) goldAmount;
                    saveData[24] = (byte) (experienceAmount >> 24);
                    saveData[25] = (byte) (experienceAmount >>> 16);
                    saveData[26] = (byte) (experienceAmount >>> 8);
                    saveData[27] = (byte) experienceAmount;
                    saveData[28] = (byte) (healthAmount >> 24);
                    saveData[29] = (byte) (healthAmount >>> 16);
                    saveData[30] = (byte) (healthAmount >>> 8);
                    saveData[31] = (byte) healthAmount;
                    saveData[32] = (byte) (manaAmount >> 24);
                    saveData[33] = (byte) (manaAmount >>> 16);
                    saveData[34] = (byte) (manaAmount >>> 8);
                    saveData[35] = (byte) manaAmount;
                    buttonColors[6] = 0;
                    writeSaveData();
                }
            } else if (lastKeyCode == 11 || lastKeyCode == 18 || lastKeyCode == 5) {
                if ((cardTypes[menuCursor] & 0xFFFFFFF) == 33) {
                    isFirstRun = false;
                    buttonColors[11] = menuCursor;
                    fastMode = false;
                    pendingAction2 = 5;
                    // With no saved progress (saveData[9] is 0), a new game starts at once;
                    // otherwise the player must confirm first, and the confirmation returns
                    // through the branch above.
                    if (saveData[9] == 0) {
                        currentLevel = 0;
                        pauseSound(0);
                        cameraZ = 14;
                        cameraY3 = 1;
                        setScreen(4);
                        hintCount = 0;
                        bonusCount = 0;
                        elapsedMillis = 0L;
                        elapsedSeconds2 = 0L;
                        goldAmount = 0;
                        gameplayElapsed = 0;
                    } else {
                        beginMessage(70, 0, true);
                    }
                } else if ((cardTypes[menuCursor] & 0xFFFFFFF) == 45) {
                    fastMode = true;
                    isFirstRun = false;
                    buttonColors[11] = menuCursor;
                    buttonColors[6] = 0;
                    pendingAction2 = 4;
                    cameraZ = 7;
                }
                // Called for either card before updateAction, including when the confirmation
                // message is shown.
                selectLevel(0, 8, false);
            } else if (lastKeyCode == 19) {
                pendingAction2 = 4;
                cameraZ = 6;
            }
            updateAction(true);
            return;
        }
        if (action == 2) {
            // The background is drawn every draw pass; the card hand is skipped while animating or
            // while a confirmation is pending.
            fontTable[16].draw(graphics, 0, 0, 0, 0);
            if (!animating && !confirmed) {
                drawCardHand(graphics);
            }
        }
    }

    private void updateOptionsMenu(int action) {
        if (action == 0) {
            setItems(6, bufferC, 1, 3);
            pendingScreen = 2;
            pageIndex = 0;
            menuCursor = buttonColors[6];
            dirty2 = true;
        }
        // Leaving the menu resets the remembered cursor in buttonColors[6], so it reopens at the
        // first entry.
        if (action == 3) {
            buttonColors[6] = 0;
        }
        if (action == 1) {
            handleInput();
            int lastAvailableLevel;
            // Levels beyond saveData[9] are hidden, up to 4. For example, saveData[9] = 2 lets
            // pageIndex run from 0 to 2, and a saved value of 7 still caps the range at 4.
            if (saveData[9] >= 5) {
                lastAvailableLevel = 4;
            } else {
                lastAvailableLevel = (int) saveData[9];
            }
            if (lastKeyCode == 18 || lastKeyCode == 5 || lastKeyCode == 11) {
                selectLevel(0, 8, false);
                currentLevel = pageIndex;
                hintCount = 0;
                bonusCount = 0;
                elapsedMillis = 0L;
                elapsedSeconds2 = 0L;
                pauseSound(0);
                cameraZ = 14;
                cameraY3 = 1;
                setScreen(4);
            } else if (lastKeyCode == 19) {
                pendingAction2 = 4;
                cameraZ = 29;
            } else if (lastKeyCode == 3) {
                // Moving left from 0 wraps to the last allowed page; with freePlay, that is
                // slotOrder.length - 2 whatever the progress.
                --pageIndex;
                if (pageIndex < 0) {
                    if (freePlay) {
                        pageIndex = slotOrder.length - 2;
                    } else {
                        pageIndex = lastAvailableLevel;
                    }
                }
            } else if (lastKeyCode == 4 && ++pageIndex > (freePlay ? (slotOrder.length - 2) : lastAvailableLevel)) {
                pageIndex = 0;
            }
            updateAction(true);
        }
        // Redraws only when dirty2 or isHudDirty is set, and clears dirty2 afterwards, so an
        // unchanged menu is not redrawn each frame.
        if (action == 2 && (dirty2 || isHudDirty)) {
            fontTable[16].draw(graphics, 0, 0, 0, 0);
            if (!animating) {
                graphics.setColor(0x21262B);
                fillRectFlipped(graphics, 82, 42, 160, 30);
                graphics.setColor(0x8AF5);
                drawSelection(82, 42, 242, 42);
                drawSelection(82, 72, 242, 72);
                drawTextLine(fontTable[3], getString2(45), 0, 160, 23, 3);
                int val = 0xFFFFFFF & cardTypes[pageIndex];
                String levelName = getString2(val);
                fontTable[3].setAlign(0);
                fontTable[3].drawText(graphics, levelName, 161, 51, 17);
                // The hint string id is 104 plus levelSizes for the current page, wrapped to 260
                // pixels and drawn centred below the level name.
                String hintText = fontTable[3].wrapText(getString2(104 + levelSizes[pageIndex]), 260);
                fontTable[3].drawLines(graphics, hintText, 160, 120, 3);
                clipScreenRegion(0, 0, 320, 240);
                drawCardHand(graphics);
            }
            dirty2 = false;
        }
    }

    /**
     * The whole body is wrapped so that checked exceptions, such as the InterruptedException from
     * the unguarded Thread.sleep on accepting message 78, leave as unchecked ones through
     * rethrowUnchecked.
     */
    private void updateLoadingMenu(int action) {
        try {
            if (action == 0) {
                // If the font in slot 2 is missing, slot 3 is used in its place for later drawing.
                if (fontTable[2] == null) {
                    fontTable[2] = fontTable[3];
                }
                try {
                    Thread.sleep(250L);
                } catch (Exception exception) {
                }
                clearKeyStates();
                setItems(4, hitSizes, 3, 2);
                if (currentLevel == 5) {
                    removeItem(129, true);
                }
                // The entry that opens platformUrl is removed when the URL is null, empty or "0",
                // and entry 129 is removed on level 5.
                if (platformUrl == null || platformUrl.length() == 0 || platformUrl.equals("0")) {
                    removeItem(130, true);
                }
                pendingScreen = 2;
                if (frameCounter != 12) {
                    pauseSound(0);
                    pauseSound(0);
                }
                menuPhase = 1;
                dirty2 = true;
                isRedrawNeeded = true;
                lastSaveIndex = -1;
                // Starts the session timer only if it is not already running, so reopening this
                // menu does not reset time already being counted.
                if (lastTickTime2 <= 0L) {
                    lastTickTime2 = System.currentTimeMillis();
                }
            }
            if (action == 3) {
                buttonColors[4] = 0;
                cinematicActive = true;
                bonusTimer = 0;
                if (previousScreen == 6) {
                    fillRectWithColor(graphics, 0, 0, 320, 240, 0);
                }
            }
            if (action == 1) {
                if (confirmed) {
                    confirmed = false;
                    menuPhase = 1;
                    // lastKey2 matches the message id given to beginMessage below: 78, 25 or 79.
                    // Each accepted branch takes elapsedMillis out of gameplayElapsed and zeroes
                    // it.
                    if (lastKey2 == 78 && lastKeyAction == 1) {
                        Thread.sleep(300L);
                        cameraY3 = 2;
                        cameraZ = 6;
                        isTimerRunning = false;
                        gameplayElapsed = (int) (gameplayElapsed - elapsedMillis);
                        elapsedMillis = 0L;
                        setScreen(4);
                        isTransitionActive = true;
                    } else if (lastKey2 == 25 && lastKeyAction == 1) {
                        pauseSound(0);
                        gameplayElapsed = (int) (gameplayElapsed - elapsedMillis);
                        elapsedMillis = 0L;
                        errorCode = -1;
                    } else if (lastKey2 == 79 && lastKeyAction == 1) {
                        cameraY3 = 2;
                        cameraZ = 14;
                        setScreen(4);
                        isIntroShown = true;
                        gameplayElapsed = (int) (gameplayElapsed - elapsedMillis);
                        elapsedMillis = 0L;
                        bonusCount = 0;
                        isTransitionActive = true;
                    }
                } else {
                    handleInput();
                    if (lastKeyCode == 18 || lastKeyCode == 5 || lastKeyCode == 11) {
                        selectLevel(0, 8, false);
                        if ((cardTypes[menuCursor] & 0xFFFFFFF) == 130) {
                            if (lastTickTime2 > 0L) {
                                // Adds the whole seconds since lastTickTime2 and stops the timer,
                                // so the same time is never added twice. For example, 125400 ms
                                // adds 125, and the extra 0.4 s is dropped.
                                elapsedSeconds = (int) (elapsedSeconds + (System.currentTimeMillis() - lastTickTime2) / 1000L);
                                lastTickTime2 = 0L;
                            }
                            // Any failure of platformRequest is swallowed, and the menu stays as
                            // it was.
                            String url = platformUrl;
                            try {
                                ((MIDlet) GloftAVEN.midlet).platformRequest(url);
                            } catch (Exception e) {
                            }
                        } else if ((cardTypes[menuCursor] & 0xFFFFFFF) == 129) {
                            pendingAction2 = 5;
                            beginMessage(79, 0, true);
                        } else if ((cardTypes[menuCursor] & 0xFFFFFFF) == 38) {
                            pendingAction2 = 4;
                            cameraZ = 8;
                            hardMode = false;
                        } else if ((cardTypes[menuCursor] & 0xFFFFFFF) == 31) {
                            pendingAction2 = 5;
                            beginMessage(78, 0, true);
                        } else if ((cardTypes[menuCursor] & 0xFFFFFFF) == 43) {
                            pendingAction2 = 5;
                            beginMessage(25, 0, true);
                        }
                    } else if (lastKeyCode == 19) {
                        pendingAction2 = 4;
                        cameraZ = 14;
                        isRedrawNeeded = true;
                        if (lastTickTime2 > 0L) {
                            elapsedSeconds = (int) (elapsedSeconds + (System.currentTimeMillis() - lastTickTime2) / 1000L);
                            lastTickTime2 = 0L;
                        }
                        // On back, the timer is stopped like the link entry above. The camera is
                        // refreshed and the method sleeps 400 ms before handing off.
                        selectLevel(0, 8, false);
                        Camera.refresh();
                        try {
                            Thread.sleep(400L);
                        } catch (Exception ex) {
                        }
                    }
                    updateAction(true);
                }
            }
            if (action == 2 && (dirty2 || isHudDirty)) {
                // Clears the screen; while animating or waiting for confirmation, only the black
                // fill is drawn.
                fillRectWithColor(graphics, 0, 0, 320, 240, 0);
                if (!animating && !confirmed) {
                    drawTextLine(fontTable[3], getString2(74), 0, 160, 33, 3);
                    drawCurrentScreen();
                    clipScreenRegion(0, 0, 320, 240);
                } else {
                    fillRectWithColor(graphics, 0, 0, 320, 240, 0);
                }
                dirty2 = false;
            }
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    private void updateInventoryMenu(int action) {
        if (action == 0) {
            // inputMode 1 shows the top list from rewardTable; modes 2 and 3 show the itemIds
            // on/off list.
            setItems(3, inputMode == 1 ? rewardTable : itemIds, 3, 1);
            pendingScreen = -1;
            if (inputMode == 2) {
                // The cursor starts on entry 0 when the mode's save bit is set (bit 1 for mode 2,
                // bit 2 for mode 3) and on entry 1 when it is clear.
                menuCursor = ((saveData[1] & 1) == 1) ? 0 : 1;
            } else if (inputMode == 3) {
                menuCursor = ((saveData[1] & 2) == 2) ? 0 : 1;
            } else {
                menuCursor = buttonColors[3];
            }
        }
        if (action == 1) {
            handleInput();
            int key;
            // Uses findReleasedKey, so the menu acts when the key is released rather than when it
            // is pressed.
            if ((key = findReleasedKey()) != 18 && key != 5 && key != 11) {
                if (key == 19) {
                    // Back from the top list leaves the menu with cameraZ 10 and resets its cursor
                    // memory. Back from a submenu returns to the top list with cameraZ 12.
                    pendingAction2 = 4;
                    if (inputMode == 1) {
                        cameraZ = 10;
                        buttonColors[3] = 0;
                    } else {
                        inputMode = 1;
                        cameraZ = 12;
                    }
                }
            } else {
                if ((cardTypes[menuCursor] & 0xFFFFFFF) == 15) {
                    inputMode = 2;
                    buttonColors[3] = 0;
                } else if ((cardTypes[menuCursor] & 0xFFFFFFF) == 127) {
                    inputMode = 3;
                    buttonColors[3] = 1;
                } else if ((cardTypes[menuCursor] & 0xFFFFFFF) == 19) {
                    saveData[1] |= (inputMode == 2) ? 1 : 2;
                    pauseSound(0);
                    Camera.refresh();
                    // In mode 2 the cost comes from menuCostTable for the current level; mode 3
                    // uses 8, as elsewhere.
                    selectLevel(0, (inputMode == 2) ? menuCostTable[currentLevel] : 8, false);
                    inputMode = 1;
                } else if ((cardTypes[menuCursor] & 0xFFFFFFF) == 20) {
                    if (inputMode == 2) {
                        pauseSound(0);
                    }
                    saveData[1] &= (inputMode == 2) ? 2 : 1;
                    inputMode = 1;
                }
                // Entries 19 and 20 skip the common selectLevel call, since 19 makes its own call
                // and 20 makes none.
                if ((cardTypes[menuCursor] & 0xFFFFFFF) != 19 && (cardTypes[menuCursor] & 0xFFFFFFF) != 20) {
                    selectLevel(0, 8, false);
                }
                pendingAction2 = 4;
                cameraZ = 12;
            }
            updateAction(true);
        }
        if (action == 2 && (dirty2 || isHudDirty)) {
            fillRectWithColor(graphics, 0, 0, 320, 240, 0);
            clipScreenRegion(0, 0, 320, 240);
            // The menu is centred at 160, 125 on the cleared screen, and the title is drawn over
            // it.
            gameMenu.setCenter(160, 125);
            gameMenu.update();
            drawTextLine(fontTable[3], getString2(14), 0, 160, 33, 3);
            drawCurrentScreen();
            clipScreenRegion(0, 0, 320, 240);
            dirty2 = false;
        }
    }
}
