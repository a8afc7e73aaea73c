/**
 * Runs the game's script commands and keeps the engine state that they read and change, all of it
 * in static fields. runCommand takes a command code and up to four integer arguments and switches
 * on the code. The commands start and stop cinematics, evaluate conditions, show dialog, write
 * persistent config bytes, move the camera, load levels, set screen transitions and change actors.
 * Commands 103 to 106 must run in order to build conditionResult, which 107 to 110 then read.
 * Several commands call runCommand again with new arguments: nested commands, battlezone
 * cinematics, prompt outcomes and the level-load alias.
 */
public final class GameEngine extends GameCanvas
        implements ScreenSize, LayoutConstants, Updatable {

    /**
     * Set to 2 when level 51 is requested and to 3 by commands 176 and 185, always together with a
     * gameState change.
     */
    public static int screenMode;

    /**
     * Command 114 sets this to 26 for level 51, and commands 176 and 185 set it to 13.
     */
    public static int gameState;
    private static boolean flagC;
    private static boolean active;
    private static int[] scratchBuffer = new int[30];

    /**
     * Holds each value from 0 to 10 once, and is read by position. The commands compare
     * currentLevel against entries 1, 6, 7 and 9, not against literal level numbers.
     */
    public static final int[] directionOrder = {0, 8, 6, 4, 1, 3, 5, 7, 2, 9, 10};

    private static boolean backRequested;

    /**
     * Command 173 compares this with a cinematicIdTable entry to decide whether stage 0 should be
     * closed.
     */
    private static int currentCinematic;
    private static byte[] compressedBuffer;
    private static byte lastCommandType;
    private static boolean[] backgroundActive;
    private static int[] cachedRows;
    private static boolean dialogPending;
    /**
     * Set when skippable cinematic 907 is forced to finish. While true, command 116 ignores table
     * entries of 21 or more and command 161 does nothing.
     */
    private static boolean dialogActive;
    /**
     * Gates two things: the forced run of cinematic 907, and whether command 123 may create the
     * overlay sprite.
     */
    static boolean clickable;
    /**
     * Cleared whenever command 113 recenters the camera on an object.
     */
    private static Actor activeEntity;
    /**
     * Command 128 sets this to 1500 when the prompt it ends had no running timer.
     */
    static int delayTicks;
    /**
     * Command 140 sets this to 3000, and command 145 sets it to any nonzero value it is given.
     */
    static int introDelay;
    /**
     * Records the ID of the last regular, non-skippable cinematic that command 100 started.
     */
    private static int cinematicId;
    /**
     * When true at level load, it is cleared, Actor.rightBound goes up by one and barSlideX drops
     * by 100, all before the values are saved.
     */
    public static boolean barSlideOut;
    /**
     * Picked by command 114: 1 for a normal next level, 2 for a level reached from the levels
     * matched through directionOrder, and 3 for level 50.
     */
    private static int loadMode;
    private static int nextLevel;
    /**
     * Set together with the 250-tick timer when command 127 starts a timed prompt.
     */
    private static boolean barFull;
    /**
     * Dialog layout sets this to 48, and the dialog box is placed 57 pixels below it, at y = 105.
     */
    private static int hudY;
    /**
     * Command 114 copies currentLevel here before the switch, so the level being left is still
     * known afterwards.
     */
    private static int selectedLevel;
    /**
     * Eight slots filled by command 170: text ID, text length, a zero, 40, 100, and three values
     * that depend on the layout.
     */
    static int[] selectionState;
    private static String currentText3;
    private static int[][] arrowRects;
    private static int cutinTicks;
    /**
     * Number of ticks the banner stays, as given to command 163.
     */
    private static int bannerTicks;
    private static int bannerIndex;
    private static int bannerOffset;
    private static boolean bannerFlip;
    /**
     * Set to 1 only on the level-51 path of command 114, just before the save.
     */
    private static byte chapterStart;
    private static boolean hudVisible;
    /**
     * ID of the type-4 actor that command 120 removes. It is reset to -1 afterwards, even when no
     * such actor was found.
     */
    public static int activeBattlezone;
    private static boolean sfxEnabled;
    /**
     * While true, command 114 loads a level without recording progress in configBytes and without
     * saving.
     */
    private static boolean continueChosen;
    /**
     * Locked state of the camera bounds. Command 139 reads it to skip a lock that is already
     * locked or an unlock that is already unlocked.
     */
    public static boolean cameraLocked2;
    public static boolean musicEnabled;
    /**
     * Entry 11 is the model behind both the overlay sprite (command 123) and the banner sprite
     * (command 163).
     */
    public static Model[] sprites;
    /**
     * This layer and the two after it are optional. Command 113 moves each one only when it is
     * non-null, while layer 0 is always moved.
     */
    public static Model layerOne;
    public static Model glowSprite;
    public static Model fourthLayer;
    public static int waveNumber;
    private static Sprite backLayer;
    private static Sprite bannerSprite;
    public static Sprite overlaySprite;
    public static boolean cinematicToggle;
    public static boolean fadeToggle;
    public static boolean introActive;
    public static boolean skipEnabled;
    private static int eventTimer;
    public static int barSlideX;
    /**
     * This value and the two below are copied into elapsedB, elapsedC and ammo when a level is
     * left with progress saved.
     */
    public static int healthCounter;
    public static int playerZ;
    public static int comboCount2;
    private static int focusedSpriteId;
    private static boolean textDone;
    private static boolean textFinished;
    /**
     * Set by command 134 and capped at 255. Negative values are stored unchanged.
     */
    public static int overlayRed;
    public static int moveInterval;
    public static int comboCount3;
    /**
     * Snapshot of barSlideX, taken at level load after any slide-out adjustment.
     */
    private static int coinsA;
    private static int elapsedB;
    private static int elapsedC;
    private static int ammo;
    public static Actor selectedActor;
    private static boolean conditionMet;
    /**
     * Maps a script index to a stage ID. Commands 116, 173 and 186 index it directly with arg1.
     */
    private static int[] cinematicIdTable;
    static boolean autoSkip;
    /**
     * Right camera limit, stored after conversion with toFixed. It is derived either from a pixel
     * argument or from the tile count of layer 0.
     */
    static int cameraRight;
    /**
     * Command 139 resets this to 0 on every call that is not skipped, and only mode 4 sets a
     * nonzero value.
     */
    static int activeSlot;
    public static int controlMode;
    public static int currentLevel;
    /**
     * Half of this width and half of screenHeight2 are subtracted from a target's pixel position
     * to center the layers on it.
     */
    public static int screenWidth2;
    public static int screenHeight2;
    /**
     * Its position is read back from layer 0 after a recenter, so camera and layer 0 agree.
     */
    public static Actor camera;
    public static Actor playerEntity;
    /**
     * Persistent byte store written through saveData. The commands use slot 9 as a progress index,
     * slot 19 as a watched slot, slot 36 for Actor.rightBound, and slots from 52 on as per-level
     * flags.
     */
    private static byte[] configBytes;
    /**
     * Result of the condition system. Command 103 resets it, command 106 updates it, and commands
     * 104, 105, 107 to 110 and 112 read it.
     */
    private static boolean conditionResult;
    /**
     * When true, command 106 can only set the result to true. When false, it can only keep it true
     * or clear it.
     */
    private static boolean conditionAndMode;
    /**
     * Left-hand operand for command 106, set by command 104. Its partner conditionValue2 is set by
     * command 105.
     */
    private static int conditionValue1;
    private static int conditionValue2;
    /**
     * Values kept only while the game runs, at the same offsets as configBytes: command 119 writes
     * them and value source 5 reads them.
     */
    private static int[] tempValues = new int[50];
    private static int dialogPhase;
    public static int dialogIndex;
    public static int dialogCount;
    private static Sprite menuSprite;
    private static Sprite dialogBox;
    private static int transitionType;
    private static int animDelay;
    private static int transitionLength;
    /**
     * Number of repeats, used only by the combined in/out transition, mode 2 of command 121.
     */
    private static int transitionRepeats;
    static boolean hideHud;
    /**
     * These three counters are all reset to 0 when command 136 starts a shake.
     */
    private static int animFrameA;
    private static int animFrameB;
    private static int animFrameC;
    /**
     * Plays animation actionIndex while a prompt is open, and animation 42 + actionIndex when the
     * prompt ends without a trigger.
     */
    public static Sprite collisionLayer;
    public static int actionIndex;
    public static boolean actionReady;
    public static boolean actionTriggered;
    /**
     * Set to 250 for a timed prompt and to 0 otherwise. Command 128 sets delayTicks only when this
     * is 0 or less.
     */
    private static int comboTimer2;
    private static boolean frameOneDrawn;
    private static boolean frameTwoDrawn;

    /**
     * Interprets one script command. Unknown codes and unused argument slots are ignored, and
     * nested calls pass -1 for arguments they do not use.
     */
    static void runCommand(int cmd, int arg1, int arg2, int arg3, int arg4) {

        // These codes forward arg1 and the code itself to dispatchCommand. Only code 25 also
        // passes arg2, and the other slots receive -1.
        switch (cmd) {
            case 10:
            case 11:
            case 12:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 26:
                dispatchCommand(arg1, cmd, -1, -1);
                break;

            case 25:
                dispatchCommand(arg1, cmd, arg2, -1);
                break;

            case 100: // Start Cinematic -- (0 Regular, 1 play once background, 2 loop background, >= 1000 skippable, ID)
                // Every start through this command first clears autoSkip and zeroes the player's
                // vertical speed and altitude. Command 107 skips this reset.
                autoSkip = false;
                playerEntity.verticalSpeed = 0;
                playerEntity.altitude = 0;
                if (arg1 == 0) {
                    cinematicId = arg2;
                    startCinematic(arg2, false);
                    // For cinematics 380 and 382 only, the player's state is also reset to 0 when
                    // currentLevel equals directionOrder[6].
                    if (arg2 == 380 || arg2 == 382) if (currentLevel == directionOrder[6]) playerEntity.setState(0);
                } else if (arg1 == 1) {
                    startBackground(arg2, false);
                } else if (arg1 == 2) startBackground(arg2, true);
                else if (arg1 >= 1000) {
                    // Modes of 1000 or more start the same cinematic as skippable. Only the exact
                    // values 0, 1 and 2 select the other modes.
                    startCinematic(arg2, true);
                    // For cinematic 907 while clickable, the tracks are advanced at once until
                    // updateTracks returns true. Each pass calls updateTracks once in the test and
                    // once in the body, and then the cinematic is cancelled and state reset.
                    if (arg2 == 907 && clickable) {
                        dialogActive = true;
                        while (!updateTracks())
                            updateTracks();
                        cancelCinematic();
                        resetState();
                    }
                }
                break;

            case 101: // Stop Cinematic -- (Cinematic ID, cmd)
                stopCinematic(arg1, arg2);
                break;

            case 102: // Stop Cinematic when its finished running -- (ID)
                clearCinematicFlags(arg1);
                break;

            case 103: // Condition System -- (0 : And Mode, 1 : Or Mode)
                // Mode 0 starts with result true and conditionAndMode false, so later comparisons
                // can only keep or clear it. Mode 1 starts with result false and conditionAndMode
                // true, so comparisons can only set it. Any other value leaves both unchanged.
                switch (arg1) {
                    case 0:
                        conditionResult = true;
                        conditionAndMode = false;
                        break;
                    case 1:
                        conditionResult = false;
                        conditionAndMode = true;
                        break;
                }
                break;

            case 104: // Set Condition Value 1 -- (0 = Set False, 1 = Set True, 2 = Set Value, 3 = Set Condition Value, 4 = Set Data Value, 5 = Set Temp Value, {ValueID or Value})
                // Modes 0 and 1 store the mode itself, 2 stores arg2, and 3 stores the current
                // result as 1 or 0. Mode 4 reads configBytes[arg2], a signed byte, so a stored 200
                // reads back as -56.
                if (arg1 < 2) conditionValue1 = arg1;
                else if (arg1 == 2) conditionValue1 = arg2;
                else if (arg1 == 3) {
                    if (conditionResult) conditionValue1 = 1;
                    else conditionValue1 = 0;
                } else if (arg1 == 4) conditionValue1 = configBytes[arg2];
                else if (arg1 == 5) conditionValue1 = tempValues[arg2];
                else if (arg1 > 5) break;
                break;

            case 105: // Set Condition Value 2 -- (0 = Set False, 1 = Set True, 2 = Set Value, 3 = Set Condition Value, 4 = Set Data Value, 5 = Set Temp Value, {ValueID or Value})
                // Same modes as command 104, applied to the right-hand operand.
                if (arg1 < 2) conditionValue2 = arg1;
                else if (arg1 == 2) conditionValue2 = arg2;
                else if (arg1 == 3) {
                    if (conditionResult) conditionValue2 = 1;
                    else conditionValue2 = 0;
                } else if (arg1 == 4) conditionValue2 = configBytes[arg2];
                else if (arg1 == 5) conditionValue2 = tempValues[arg2];
                else if (arg1 > 5) break;
                break;

            case 106: // Change Condition Result -- (0 = Equal To, 1 = Not Equal To, 2 = Smaller Than, 3 = Greater Than, 4 = Greater Than Or Equal To, 5 = Smaller Than Or Equal To)
                // Worked example, starting from mode 0 so the result is true. Comparing 5 with 5
                // using code 0 keeps it true; code 2 (5 < 5) then clears it, and once cleared no
                // later comparison restores it. From mode 1, the first passing comparison sets the
                // result, and failures never clear it.
                switch (arg1) {
                    case 0:
                        if (conditionAndMode) {
                            if (conditionValue1 == conditionValue2)
                                conditionResult = true;
                        } else if (conditionValue1 == conditionValue2 && conditionResult)
                            conditionResult = true;
                        else conditionResult = false;
                        break;
                    case 1:
                        if (conditionAndMode) {
                            if (conditionValue1 != conditionValue2)
                                conditionResult = true;
                        } else if (conditionValue1 != conditionValue2 && conditionResult)
                            conditionResult = true;
                        else conditionResult = false;
                        break;
                    case 2:
                        if (conditionAndMode) {
                            if (conditionValue1 < conditionValue2)
                                conditionResult = true;
                        } else if (conditionValue1 < conditionValue2 && conditionResult)
                            conditionResult = true;
                        else conditionResult = false;
                        break;
                    case 3:
                        if (conditionAndMode) {
                            if (conditionValue1 > conditionValue2)
                                conditionResult = true;
                        } else if (conditionValue1 > conditionValue2 && conditionResult)
                            conditionResult = true;
                        else conditionResult = false;
                        break;
                    case 4:
                        if (conditionAndMode) {
                            if (conditionValue1 >= conditionValue2)
                                conditionResult = true;
                        } else if (conditionValue1 >= conditionValue2 && conditionResult)
                            conditionResult = true;
                        else conditionResult = false;
                        break;
                    case 5:
                        if (conditionAndMode) {
                            if (conditionValue1 <= conditionValue2)
                                conditionResult = true;
                        } else if (conditionValue1 <= conditionValue2 && conditionResult)
                            conditionResult = true;
                        else conditionResult = false;
                        break;
                }
                break;
            case 107: // Start Cinematic if the condition is true -- (0 Regular, 1 background, ID)
                // Takes the same start modes as command 100, but without resetting the player or
                // autoSkip, and without the special handling of cinematic 907.
                if (conditionResult) {
                    if (arg1 == 0) {
                        startCinematic(arg2, false);
                    } else if (arg1 == 1) {
                        startBackground(arg2, false);
                    } else if (arg1 == 2) startBackground(arg2, true);
                    else if (arg1 >= 1000) {
                        startCinematic(arg2, true);
                    }
                }
                break;

            case 108: // do a run command -- (Command Type, param1, param2, param3)
                // Runs another command only when the result is true, shifting the arguments left
                // by one: arg1 becomes the code and the last slot gets -1.
                if (conditionResult) runCommand(arg1, arg2, arg3, arg4, -1);
                break;

            case 109: // Start Cinematic if the condition is false -- (0 Regular, 1 background, ID)
                if (!conditionResult) {
                    if (arg1 == 0) {
                        startCinematic(arg2, false);
                    } else if (arg1 == 1) {
                        startBackground(arg2, false);
                    } else if (arg1 == 2) startBackground(arg2, true);
                    else if (arg1 >= 1000) {
                        startCinematic(arg2, true);
                    }
                }
                break;

            case 110: // do a run command -- (Command Type, param1, param2, param3)
                // The same nested call as command 108, taken only when the result is false.
                if (!conditionResult) runCommand(arg1, arg2, arg3, arg4, -1);
                break;

            case 111:  //show dialog
                conditionMet = false;
                hudVisible = false;
                Actor speaker;
                // A positive arg3 names the speaking object. If it is not found, the command ends
                // before setScene runs.
                if (arg3 > 0) {
                    if (Actor.findById(arg3) == null) break;
                    else {
                        if (arg3 == 0) {
                            conditionMet = true;
                            for (Actor unitIndex1 = Actor.unitLists[1]; unitIndex1 != null; unitIndex1 = unitIndex1.next) {
                                unitIndex1.targetId = -1;
                                unitIndex1.lastEvent = 0;
                            }
                        }
                        speaker = Actor.findById(arg3);
                        // Speaker lines use string index 445 + arg1 % 1000, so arg1 = 2005 gives
                        // string 450, and the same index results for 5 or 1005.
                        int i = 445 + arg1 % 1000; //starts at 445
                        focusedSpriteId = speaker.id;
                        register(speaker, i, arg4);
                    }
                } else {
                    // Without a speaker, the full dialog box is shown. arg1 is the first string ID
                    // and arg2 the number of lines.
                    focusedSpriteId = 0;
                    int dialog_start_str = arg1;
                    int dialog_count = arg2;

                    startStage21();
                    dialogIndex = dialog_start_str;
                    dialogCount = dialog_count;
                    String text;
                    // IDs above 2000 take the 445 offset after the modulo, so 2012 gives 457.
                    // Lower IDs use the remainder alone, so 1012 gives 12.
                    if (dialog_start_str > 2000) {
                        text = getString(445 + dialog_start_str % 1000); // starts at 445
                    } else text = getString(dialog_start_str % 1000);

                    // The cue handler receives the whole string, and only the remainder is laid
                    // out. Each dialog string therefore needs at least two characters, or
                    // substring throws.
                    applyCueCode(text);
                    // the first two characters hold the cue code
                    String trimmedText = text.substring(2);
                    layoutDialog(trimmedText);
                    dialogPhase = 1;
                    menuSprite.play(0, -1);
                    hudY = 48;
                    dialogBox.setPosition(0, hudY + 57);
                    textDone = false;
                    textFinished = false;

                }
                // Both dialog paths switch to scene 1. Only a missing speaker skips this step.
                setScene(1);
                break;

            case 112: // Set RMS Value -- (0 = Set False, 1 = Set True, 2 = Set Value, 3 = Set Condition Value, 4 = Set Data Value, 5 = Set Temp Value, {RMSID, Value})
                // Writes slot arg3. Values are cast to byte, so 300 is stored as 44.
                if (arg1 < 2) {
                    configBytes[arg3] = (byte) arg1;
                } else if (arg1 == 2) {
                    configBytes[arg3] = (byte) arg2;
                } else if (arg1 == 3) {
                    if (conditionResult) configBytes[arg3] = 1;
                    else configBytes[arg3] = 0;
                } else if (arg1 == 4) configBytes[arg3] = configBytes[arg2];
                else if (arg1 == 5) configBytes[arg3] = (byte) tempValues[arg2];

                // A write to slot 19 raises slot 9 to the key index of the new value, but only
                // when that index is greater than slot 9 and below 13. Slot 9 is never lowered
                // here, and the save happens only when it changes.
                if (arg3 == 19 && indexOfKey(configBytes[arg3]) > configBytes[9] && indexOfKey(configBytes[arg3]) < 13) {
                    configBytes[9] = (byte) indexOfKey(configBytes[arg3]);
                    saveData(false);
                }
                break;

            case 113: // center the camera on an object -- (ID)
                Actor target = Actor.findById(arg1);
                if(target == null) break;

                if((target = Actor.findById(arg1)) != null) {
                    // Layer origin = target pixel position minus half the screen. A target at x =
                    // 500 with screenWidth2 = 240 gives i = 380.
                    int i = toPixels(target.posX) - screenWidth2 / 2;
                    int j = toPixels(target.posY) - screenHeight2 / 2;
                    Sprite.placeSprite(0, i, j);

                    if(layerOne != null)
                        Sprite.placeSprite(1, i, j);

                    if(glowSprite != null)
                        Sprite.placeSprite(2, i, j);

                    if(fourthLayer != null)
                        Sprite.placeSprite(3, i, j);

                    // The camera takes the position that layer 0 reports after placement,
                    // converted with toFixed, rather than i and j directly.
                    camera.posX = toFixed(Sprite.getPosX(0));
                    camera.posY = toFixed(Sprite.getPosY(0));
                    updateViewBounds();
                    activeEntity = null;
                    break;
                } else break;

            case 114: { // load next level -- (level)
                selectedLevel = currentLevel;
                // Progress is recorded only for a fresh run. With continueChosen set, the level
                // still loads but nothing is written or saved.
                if (!continueChosen) {
                    if (barSlideOut) {
                        barSlideOut = false;
                        Actor.rightBound++;
                        barSlideX -= 100;
                    }
                    // Unlike command 112, this overwrites slot 9 with any nonzero key index, even
                    // a lower one.
                    if (indexOfKey(arg1) != 0)
                        configBytes[9] = (byte) indexOfKey(arg1);
                    // Marks the flag for the target level at slot 52 plus the index of its
                    // normalized key.
                    configBytes[52 + indexOfKey(normalizeKey(arg1))] = 1;
                    configBytes[36] = (byte) Actor.rightBound;
                    coinsA = barSlideX;
                    elapsedB = healthCounter;
                    elapsedC = playerZ;
                    ammo = comboCount2;
                    saveData(false);
                }
                int tutorialFlag = -1;
                // Leaving a level that equals directionOrder entry 7, 9 or 1 (values 7, 2 and 8)
                // selects loadMode 2 and turns on Actor.doubleSpeed.
                if (currentLevel == directionOrder[7] ||
                        currentLevel == directionOrder[9] ||
                        currentLevel == directionOrder[1]) {
                    tutorialFlag = 0;
                    Actor.doubleSpeed = true;
                }
                // Level 51 changes the game state directly and saves. Level 50 loads with mode 3
                // and leaves nextLevel unchanged. All others set nextLevel and go through scene 7.
                if (arg1 == 51) {
                    gameState = 26;
                    screenMode = 2;
                    setPendingIndex(4);
                    chapterStart = 1;
                    saveData(false);
                } else if (arg1 == 50) {
                    loadMode = 3;
                    setScene(7);
                } else if (tutorialFlag == -1) {
                    nextLevel = arg1;
                    loadMode = 1;
                    setScene(7);
                } else {
                    nextLevel = arg1;
                    loadMode = 2;
                    setScene(7);
                }
                break;
            }

            case 116: { // switch to a stage from the table, random within its group
                int i = cinematicIdTable[arg1];
                boolean flag = false;
                // While dialogActive, table entries of 21 or more are ignored and the stage stays
                // as it is.
                if (dialogActive && i >= 21) break;
                // Entries 2 to 16 form three groups of five and are replaced by the group base
                // plus the random j. With entry 8 and j = 3, the stage becomes 6 + 3 = 9.
                if (i >= 2 && i <= 16) {
                    int j = randomInt(0, 5);
                    switch (i) {
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                            i = 2 + j;
                            break;

                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                            i = 6 + j;
                            break;

                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                            i = 11 + j;
                            break;
                    }
                }
                // Entries 0 and 1 pick a random stage offset by 2, which falls in the range of the
                // first group.
                if (i == 0 || i == 1)
                    i = randomInt(0, 5) + 2;
                int spare = 0;
                switchStage(0, i, flag);
                break;
            }

            case 117:
                // Plays the cue whose ID is arg1.
                playCue(arg1);
                break;

            case 118: // dialog line spoken by an object -- (line, object ID, param)
                // Like the speaker path of command 111, but the object ID is in arg2 and the
                // parameter in arg3. It does not touch the HUD flags and does not change scene.
                if(Actor.findById(arg2) == null) break;
                else {
                    speaker = Actor.findById(arg2);
                    int i1 = 445 + arg1 % 1000;
                    register(speaker, i1, arg3);
                    break;
                }

            case 119: // Set TEMP Value -- (0 = Set False, 1 = Set True, 2 = Set Value, 3 = Set Condition Value, 4/5 = Set Temp Value)
                if(arg1 < 2) {
                    tempValues[arg3] = (byte)arg1;
                } else if(arg1 == 2) {
                    tempValues[arg3] = (byte)arg2;
                } else if(arg1 == 3) {
                    if(conditionResult)
                        tempValues[arg3] = 1;
                    else
                        tempValues[arg3] = 0;
                } else if(arg1 == 4)
                    tempValues[arg3] = (byte)tempValues[arg2];
                else
                if(arg1 == 5)
                    tempValues[arg3] = (byte)tempValues[arg2];
                break;

            case 120: //remove battlezone
                Actor battleZone;
                // The zone's stats[0] is a cinematic ID and stats[1] its start mode. The cinematic
                // is started through command 100 unless the ID is 65535 or -1, and then the zone
                // is unlinked.
                if((battleZone = Actor.findActor(activeBattlezone, 4)) != null) {
                    if (battleZone.stats[0] != 65535 && battleZone.stats[0] != -1)
                        runCommand(100, battleZone.stats[1], battleZone.stats[0], -1, -1);
                    battleZone.unlink();
                }
                activeBattlezone = -1;
                // The left scroll bound is freed whether or not a zone was found.
                Actor.leftBound = 0;
                break;

            // transition -- (0 in, 1 out, 2 in/out; effect; repeats for in/out)
            case 121:
                // arg1 chooses in (0), out (1) or combined (2), and arg2 chooses the effect. In
                // most effects the out type is the in type plus one. Effect 8 in both directions
                // leaves transitionLength at its previous value.
                switch (arg1) {
                    case 0:
                        switch (arg2) {
                            case 0:
                                transitionType = 0;
                                break;

                            case 1:
                                transitionType = 3;
                                animDelay = 10;
                                transitionLength = 10;
                                break;

                            case 2:
                                transitionType = 5;
                                animDelay = 15;
                                transitionLength = 15;
                                break;

                            case 3:
                                transitionType = 9;
                                animDelay = 5;
                                transitionLength = 5;
                                break;

                            case 4:
                                transitionType = 5;
                                animDelay = 5;
                                transitionLength = 5;
                                break;

                            case 5:
                                transitionType = 15;
                                animDelay = 4;
                                transitionLength = 5;
                                break;

                            case 6:
                                transitionType = 17;
                                animDelay = 4;
                                transitionLength = 5;
                                break;

                            case 7:
                                transitionType = 19;
                                animDelay = 4;
                                transitionLength = 5;
                                break;

                            case 8:
                                transitionType = 21;
                                animDelay = 4;
                                break;

                            case 9:
                                transitionType = 23;
                                animDelay = 6;
                                transitionLength = 6;
                                break;

                            default:
                                break;
                        }
                        break;

                    case 1:
                        switch (arg2) {
                            case 0:
                                transitionType = 1;
                                break;

                            case 1:
                                transitionType = 4;
                                animDelay = 10;
                                transitionLength = 10;
                                break;

                            case 2:
                                transitionType = 6;
                                animDelay = 4;
                                transitionLength = 4;
                                break;

                            case 3:
                                transitionType = 10;
                                animDelay = 5;
                                transitionLength = 5;
                                break;

                            case 4:
                                transitionType = 13;
                                animDelay = 5;
                                transitionLength = 5;
                                break;

                            case 5:
                                transitionType = 16;
                                animDelay = 4;
                                transitionLength = 5;
                                break;

                            case 6:
                                transitionType = 18;
                                animDelay = 4;
                                transitionLength = 5;
                                break;

                            case 7:
                                transitionType = 20;
                                animDelay = 4;
                                transitionLength = 5;
                                break;

                            case 8:
                                transitionType = 22;
                                animDelay = 4;
                                break;

                            case 9:
                                transitionType = 24;
                                animDelay = 6;
                                transitionLength = 6;
                                break;
                        }
                        break;

                    case 2:
                        // The combined transition ignores arg2 and always uses type 11 for 10
                        // ticks, repeated arg3 times.
                        transitionType = 11;
                        animDelay = 10;
                        transitionLength = 10;
                        transitionRepeats = arg3;
                        break;

                    default:
                }
                break;

            // spawn a group at x, y
            case 122:
                // Group arg1 is spawned at pixel coordinates (arg2, arg3), converted with toFixed.
                Actor.spawnGroup(arg1, toFixed(arg2), toFixed(arg3));
                break;

            case 123:
                // The overlay is created once and then replayed. Any call other than arg1 == 1
                // while not clickable drops it.
                if (arg1 == 1 && !clickable) {
                    if (overlaySprite == null) overlaySprite = new Sprite(sprites[11], 0, 0);
                    overlaySprite.play(62, -1);
                } else overlaySprite = null;
                break;

            // Activate object -- (id)
            case 124:
                // Sets the object's state to 1 only when the ID is found.
                if (Actor.findById(arg1) == null) break;
                else {
                    Actor.findById(arg1).setState(1);
                    break;
                }

            // put an object on a ground -- (object ID, ground ID)
            case 125: {
                if (Actor.findById(arg1) != null && Actor.findById(arg2) != null) {
                    Actor mover = Actor.findById(arg1);
                    Actor ground = Actor.findById(arg2);
                    Actor previousGround;
                    // bulletCount holds the ID of the object's current ground, and 0 means none.
                    // In that case the offset is 0.
                    if (mover.bulletCount == 0) previousGround = ground;
                    else previousGround = Actor.findById(mover.bulletCount);
                    // Moving from a ground whose coords[1] is 100 to one at 140 shifts both posY
                    // and altitude down by 40.
                    int offset = ground.coords[1] - previousGround.coords[1];
                    mover.bulletCount = ground.id;
                    mover.posY += offset;
                    mover.altitude += offset;
                    // keep the object between the ground's min and max Y
                    if (ground.stats[1] != 0 && mover.posY < ground.stats[1])
                        mover.posY = ground.stats[1];
                    if (ground.stats[2] != 0 && mover.posY > ground.stats[2])
                        mover.posY = ground.stats[2];
                    // The new ground also becomes Actor.activeParent.
                    Actor.activeParent = ground;
                }
                break;
            }

            case 126:
                Actor surface;
                // Only type-4 objects take the value in stats[13]. For other types the command has
                // no effect.
                if ((surface = Actor.findById(arg1)) != null && surface.type == 4) {
                    surface.stats[13] = arg2;
                    break;
                }
                break;

            // start action prompt -- (action index 0-10, 1 = timed)
            case 127:
                // Prompt indices outside 0 to 10 are ignored. A valid one freezes the player and
                // shows animation arg1 on collisionLayer.
                if(arg1 < 0 || arg1 > 10) break;
                else {
                    actionReady = true;
                    actionTriggered = false;
                    actionIndex = arg1;
                    collisionLayer.play(0 + arg1, -1);
                    playerEntity.frozen = true;
                    if(arg2 == 1) {
                        comboTimer2 = 250;
                        barFull = true;
                        break;
                    }
                    comboTimer2 = 0;
                }
            break;

            // end action prompt -- (cinematic on success, cinematic on failure)
            case 128:
                playerEntity.frozen = false;
                actionReady = false;

                // In control mode 2, any cinematic that runs is cut short, but the player's
                // animation survives. The getAnimFrame value is replayed through play, and the
                // getCurrentAnim value is restored through setFrameIndex.
                if(controlMode == 2) {
                    if(actionTriggered) {
                        if(arg1 > 0) {
                            int animId = playerEntity.sprite.getAnimFrame();
                            int animState = playerEntity.sprite.getCurrentAnim();

                            cancelCinematic();
                            resetState();
                            playerEntity.sprite.play(animId, 1);
                            playerEntity.sprite.setFrameIndex(animState);
                        }
                    } else if(arg2 > 0) {
                        int animId = playerEntity.sprite.getAnimFrame();
                        int animState = playerEntity.sprite.getCurrentAnim();
                        cancelCinematic();
                        resetState();
                        playerEntity.sprite.play(animId, 1);
                        playerEntity.sprite.setFrameIndex(animState);
                    }
                }

                // On success, the success cinematic starts and the trigger flag is cleared. On
                // failure, the failure animation 42 + actionIndex plays before the failure
                // cinematic.
                if(actionTriggered) {
                    if(arg1 > 0) runCommand(100, 0, arg1, -1, -1);
                    actionTriggered = false;
                } else {
                    collisionLayer.play(42 + actionIndex, -1);
                    if(arg2 > 0) runCommand(100, 0, arg2, -1, -1);
                }

                // Only an untimed prompt, or one whose timer ran out, arms the 1500-tick delay.
                if(comboTimer2 <= 0) {
                    delayTicks = 1500;
                    break;
                }
                break;

            // Set the player's ground -- (ground ID)
            case 129:
                // The player lands on the given ground with altitude 0, and that ground becomes
                // both the active parent and the player's stored ground ID.
                if (Actor.findById(arg1) == null) break;
                else {
                    surface = Actor.findById(arg1);
                    playerEntity.altitude = 0;
                    Actor.activeParent = surface;
                    playerEntity.bulletCount = surface.id;
                    break;
                }

            case 131:
                // Each call flips the toggle. Turning it on sets player type 101, and turning it
                // off grounds the player in state 0.
                if (cinematicToggle = !cinematicToggle) playerEntity.setType(101);
                else {
                    playerEntity.altitude = 0;
                    playerEntity.setState(0);
                }
                break;

            case 132:
                // With arg2 == 1, a flip that would turn fadeToggle on is undone, so the flag
                // always ends false.
                if ((fadeToggle = !fadeToggle) && arg2 == 1) fadeToggle = false;
                break;

            case 133:
                break;

            case 134:
                // Stores three values, capping only the first.
                overlayRed = arg1;
                moveInterval = arg2;
                comboCount3 = arg3;
                if (overlayRed > 255) {
                    overlayRed = 255;
                    break;
                }
                break;

            case 135:
                // Changes scene only when the actor exists, and the actor is kept in selectedActor
                // for that scene.
                if ((selectedActor = Actor.findById(arg1)) == null) break;
                setScene(5);
                break;

            case 136:
                // Resets the three animation counters before the shake starts.
                animFrameA = 0;
                animFrameB = 0;
                animFrameC = 0;
                setShake(arg1, arg2);
                break;

            // damage the player -- (damage, mode)
            case 137:
                // Any grab is released first. Damage is then capped at health - 1, so this command
                // never kills: with 30 health, 50 damage becomes 29.
                playerEntity.releaseGrab();
                if (arg1 >= playerEntity.health) {
                    arg1 = playerEntity.health - 1;
                    Actor.cameraShake = true;
                    // A capped hit records the player's position and ground as the respawn point,
                    // except in mode 1.
                    if(arg2 != 1) {
                        Actor.spawnX = playerEntity.posX;
                        Actor.spawnY = playerEntity.posY;
                        Actor.leader = Actor.activeParent;
                    }
                }
                // Mode 2 also requests a pause. Mode 4 changes the fourth applyDamage flag to
                // true.
                if (arg2 == 2) Actor.pauseRequested = true;
                if(arg2 == 4) playerEntity.applyDamage(arg1, 0, 0, true, false, true);
                else playerEntity.applyDamage(arg1, 0, 0, false, false, true);
                // Mode 1 switches the player to type 102 with a 200-tick cooldown, and every mode
                // sets cooldown2 to 500.
                if(arg2 == 1) {
                    playerEntity.setType(102);
                    playerEntity.cooldown = 200;
                }
                playerEntity.cooldown2 = 500;
                break;

            case 138:
                // Passes the three arguments on to Actor.drawAll, limited to 10 pixels inside each
                // side of the clip width.
                Actor.drawAll(arg1, arg2, arg3, 10, getClipWidth() - 10);
                break;

            // camera bounds
            case 139:
                // Requests to lock an already locked camera or unlock an unlocked one return
                // before anything changes, including activeSlot.
                if (arg1 == 0 && cameraLocked2 || !cameraLocked2 && arg1 == 1) break;
                if (arg1 == 0) {
                    cameraLocked2 = true;
                } else if (arg1 == 1) {
                    cameraLocked2 = false;
                }
                activeSlot = 0;
                // Mode 2 unlocks with a right edge of arg2 pixels, and mode 4 locks with a slot
                // offset of arg2 pixels. Modes 0, 1, 3 and unknown values set the edge to the full
                // map width, so 40 tiles give 40 << 4 = 640 pixels.
                if (arg1 == 2) {
                    cameraLocked2 = false;
                    cameraRight = toFixed(arg2);
                } else if(arg1 == 3) {
                    cameraLocked2 = true;
                    cameraRight = toFixed(Sprite.getTileCount(0) << 4);
                } else if (arg1 == 4) {
                    cameraLocked2 = true;
                    activeSlot = toFixed(arg2);
                } else if (arg1 == 5) {
                    cameraLocked2 = true;
                    activeSlot = 0;
                } else cameraRight = toFixed(Sprite.getTileCount(0) << 4);
                break;

            case 140:
                // Both timers start at 3000. The pending marking happens only when skipping is not
                // enabled.
                introDelay = 3000;
                eventTimer = 3000;
                if (!(skipEnabled = arg1 == 1))
                    Actor.markPending();
                break;

            case 141:
                if (arg1 == 1) {
                    // arg1 == 1 enables sound effects, and any other value disables them.
                    sfxEnabled = true;
                    break;
                }
                sfxEnabled = false;
                break;

            // remove an object -- (ID)
            case 142: {
                Actor obj;
                if ((obj = Actor.findById(arg1)) != null) {
                    // The object is marked with type -1 and not unlinked here.
                    obj.type = -1;
                }
                break;
            }

            case 143:
                // Puts the player's altitude back to 0.
                playerEntity.altitude = 0;
                break;

            case 144:
                break;

            case 145:
                // 0 turns off both skipping and the intro. Any other value replaces introDelay and
                // leaves both flags unchanged.
                if (arg1 == 0) {
                    skipEnabled = false;
                    introActive = false;
                    break;
                }
                introDelay = arg1;
                break;

            case 146:
                break;

            case 147:
                break;

            // disable / enable a ground marker -- (ID, 0 = disable)
            case 148: {
                Actor obj;
                // Only type-19 objects are affected. arg2 == 0 disables the marker and any other
                // value enables it.
                if ((obj = Actor.findById(arg1)) != null && obj.type == 19) {
                    obj.disabled = arg2 == 0;
                }
                break;
            }

            case 149:
                // Actor.tickRate copies frameRate but falls back to 60 when frameRate is outside
                // 40 to 80, so 90 becomes 60.
                if ((Actor.tickRate = frameRate) < 40 || Actor.tickRate > 80) {
                    Actor.tickRate = 60;
                }
                Actor.pushEvent(new int[]{-11, 0, 0, 0});
                setScene(6);
                break;

            case 150:
                // Another entry point for level loading. arg2 is passed along, but command 114
                // does not read it.
                runCommand(114, arg1, arg2, -1, -1);
                break;

            case 151: {
                Actor obj;
                // Fires only objects of type 8.
                if ((obj = Actor.findById(arg1)) != null && obj.type == 8) {
                    obj.trigger();
                }
                break;
            }

            case 152:
                // Increments Actor.levelNumber by one.
                Actor.levelNumber++;
                break;

            case 153:
                // Stores arg1 as the number of cut-in ticks.
                cutinTicks = arg1;
                break;

            case 154:
                // Sets the player's facing to arg1.
                playerEntity.facing = arg1;
                break;

            // hide shadow -- (ID, 0 = hide)
            case 155: {
                Actor obj;
                if ((obj = Actor.findById(arg1)) != null) {
                    // arg2 == 0 hides the shadow, and any other value shows it again.
                    obj.hideShadow = arg2 == 0;
                }
                break;
            }

            // make a drone leave -- (ID)
            case 156: {
                Actor obj;
                // Only objects that still have health are sent to state 125.
                if ((obj = Actor.findById(arg1)) != null && obj.health > 0) {
                    obj.setState(125);
                }
                break;
            }

            case 157:
                // arg1 == 1 enables the override with value arg2. Any other value only disables it
                // and keeps the old value.
                if (arg1 == 1) {
                    Actor.overrideActive = true;
                    Actor.overrideValue = arg2;
                    break;
                }
                Actor.overrideActive = false;
                break;

            // remove a battlezone -- (ID)
            case 158:
                // Removes the zone by ID but, unlike command 120, leaves activeBattlezone and the
                // left bound untouched.
                if (Actor.findActor(arg1, 4) != null) {
                    Actor.findActor(arg1, 4).unlink();
                }
                break;

            case 160: {
                Actor obj;
                // Sets the timer only on an active actor found under type 1.
                if ((obj = Actor.findActor(arg1, 1)) != null && obj.isActive()) {
                    obj.timer = arg2;
                }
                break;
            }

            case 161:
                // Does nothing while dialogActive. Otherwise it spawns at (120, 160) and draws
                // over the full clip: a color-0 span only when arg1 >= 0, then color 4.
                if(!dialogActive) {
                    Actor.spawnAt(120, 160);
                    int width = getClipWidth();
                    int height = getClipHeight();
                    if (arg1 >= 0) {
                        setColor(0);
                        setClip(0, 0, width, height);
                        fillSpan(0, 100, 1);
                        frameOneDrawn = true;
                    }
                    width = getClipWidth();
                    height = getClipHeight();
                    setColor(4);
                    setClip(0, 0, width, height);
                    frameTwoDrawn = true;
                    // A strength of 0 is raised to 1 so the shake always happens, with 16 as the
                    // second value.
                    if(arg2 == 0) arg2 = 1;
                    setShake(arg2, 16);
                    break;
            }
            break;

            case 162:
                // A player in a defeat state returns to type 0. Otherwise the player faces
                // direction 1 and takes type 139.
                if (Actor.isDefeatState(playerEntity.state))
                    playerEntity.setType(0);
                else {
                    playerEntity.facing = 1;
                    playerEntity.setType(139);
                }
                break;

            // banner at an object -- (ticks, object ID)
            case 163:
                bannerTicks = arg1;
                bannerFlip = false;
                Actor dialogFocus;
                // The banner copies the object's current animation and stores its position:
                // bannerIndex holds Y and bannerOffset holds X.
                int anim = (dialogFocus = Actor.findById(arg2)).sprite.getAnimFrame();
                bannerIndex = dialogFocus.posY;
                bannerOffset = dialogFocus.posX;
                bannerSprite = new Sprite(sprites[11], layerIndex, Actor.toLocalY(bannerIndex));
                bannerSprite.play(anim, -1);
                break;

            case 164:
                // Flips Actor.allowSpecial on every call.
                Actor.allowSpecial = !Actor.allowSpecial;
                break;

            // set a value on an enemy or a generator -- (ID, value)
            case 165: {
                Actor obj;
                // Type-6 objects take the value in stats[21] and type-8 objects in stats[0]. Other
                // types are left unchanged.
                if ((obj = Actor.findById(arg1)).type == 6) {
                    obj.stats[21] = arg2;
                    break;
                }
                if (obj.type == 8) {
                    obj.stats[0] = arg2;
                }
                break;
            }

            case 166:
               // Puts the player back to type 0.
               playerEntity.setType(0);
                break;

            case 167:
                // Mode 0 blocks both directions and releases ctrlHeld. Mode 1 allows only right
                // and mode 2 only left, both with ctrlHeld set. Other values change nothing.
                if (arg1 == 0) {
                    Actor.rightAllowed = false;
                    Actor.leftAllowed = false;
                    Actor.ctrlHeld = false;
                    break;
                } else if (arg1 == 1) {
                    Actor.rightAllowed = true;
                    Actor.leftAllowed = false;
                    Actor.ctrlHeld = true;
                    break;
                } else if (arg1 == 2) {
                    Actor.rightAllowed = false;
                    Actor.leftAllowed = true;
                    Actor.ctrlHeld = true;
                    break;
                }
                break;

            case 168:
                // The requested wave limit is capped at Actor.halfCount.
                Actor.maxWave = arg1;
                if (arg1 > Actor.halfCount)
                    Actor.maxWave = Actor.halfCount;
                break;

            case 169:
                // Sets Actor.baseX to arg1 pixels, converted with toFixed.
                Actor.baseX = toFixed(arg1);
                break;

            // show text -- (text ID, layout)
            case 170:
                int tableType = arg2;
                int textId = arg1;
                // A negative text ID clears the current selection display instead of showing text.
                if (textId < 0) {
                    resetSelection();
                    break;
                }
                // The buffer is reused when it already has eight or more slots, so values left
                // past the slots written here survive.
                if (selectionState == null ||
                        selectionState != null && selectionState.length < 8) {
                    selectionState = null;
                    selectionState = new int[8];
                }
                selectionState[0] = textId;
                selectionState[1] = getString(textId).length();
                selectionState[2] = 0;
                selectionState[4] = 100;
                selectionState[3] = 40;
                currentText3 = getString(textId);
                // Layouts 1 to 5 set their own values for slots 5 to 7, and 0 or any unknown
                // layout uses the default values.
                switch (tableType) {
                    default:
                        selectionState[5] = 10;
                        selectionState[6] = 50;
                        selectionState[7] = 20;
                        break;
                    case 1:
                        selectionState[5] = 10;
                        selectionState[6] = 118;
                        selectionState[7] = 20;
                        break;
                    case 2:
                        selectionState[5] = 390;
                        selectionState[6] = 50;
                        selectionState[7] = 24;

                        break;

                    case 3:
                        selectionState[5] = 390;
                        selectionState[6] = 118;
                        selectionState[7] = 24;

                        break;

                    case 4:
                        selectionState[5] = 200;
                        selectionState[6] = 90;
                        selectionState[7] = 3;

                        break;

                    case 5:
                        selectionState[5] = 200;
                        selectionState[6] = 270;
                        selectionState[7] = 33;

                        break;
                }
                break;

            case 171:
                // Requests the exit, zeroes Actor.cameraX and switches the player to type 115.
                Actor.exitRequested = true;
                Actor.cameraX = 0;
                playerEntity.setType(115);
                break;

            // kill all living hazards
            case 172: {
                Actor unitIndex1 = Actor.unitLists[1];
                while (unitIndex1 != null) {
                    // Only hazards that are alive, not dead, not frozen and with health above 0
                    // are stopped and sent through performAction before their health is zeroed.
                    // The next link is read after that.
                    if (unitIndex1 != null && Actor.isHazard(unitIndex1) && !unitIndex1.dead && !unitIndex1.frozen && unitIndex1.health > 0) {
                        unitIndex1.velocityX = 0;
                        unitIndex1.velocityY = 0;
                        unitIndex1.performAction(500, 59, 0);
                        unitIndex1.health = 0;
                    }
                    unitIndex1 = unitIndex1.next;
                }
                break;
            }

            case 173:
                // An exception here, such as arg1 outside the table, is swallowed. Stage 0 closes
                // only when it is showing that table entry.
                try {
                    if (currentCinematic == cinematicIdTable[arg1])
                        closeStage(0);
                } catch (Exception e) {
                }
                break;

            // add health to an enemy -- (ID, amount)
            case 174: {
                Actor obj;
                // Adds to a type-6 enemy's base health and refills it. With stats[6] = 100 and
                // arg2 = 50, health and maxHealth both become 150.
                if ((obj = Actor.findById(arg1)).type == 6) {
                    obj.stats[6] += arg2;
                    obj.health = obj.maxHealth = obj.stats[6];
                }
                break;
            }

            case 175: {
                Actor obj;
                // Adds the same amount to both stats[7] and stats[8] of a type-6 enemy.
                if ((obj = Actor.findById(arg1)).type == 6) {
                    obj.stats[7] += arg2;
                    obj.stats[8] += arg2;
                }
                break;
            }

            case 176:
                // Switches to stage 17 and sets the state, the screen mode and pending index 19.
                // Command 185 does exactly the same.
                switchStage(0, 17, false);
                gameState = 13;
                screenMode = 3;
                setPendingIndex(19);
                break;

            case 177:
                // Calls Actor.beginScene, and command 178 calls the matching Actor.endScene.
                Actor.beginScene();
                break;

            case 178:
                Actor.endScene();
                break;

            case 179:
                // arg1 == 0 scrolls with a positive speed, and any other value with the same
                // amount negated.
                if (arg1 == 0) {
                    Actor.scrollSpeed = toFixed(arg2);
                    break;
                }
                Actor.scrollSpeed = -toFixed(arg2);
                break;

            // spawn a group relative to an object -- (ID, group, x offset, y offset)
            case 180: {
                // The offsets are pixels, converted with toFixed and added to the object's
                // position.
                if (Actor.findById(arg1) == null) break;
                Actor obj = Actor.findById(arg1);
                Actor.spawnGroup(arg2, obj.posX + toFixed(arg3), obj.posY + toFixed(arg4));
                break;
            }

            // set catch platform -- (ID)
            case 181: {
                if (Actor.findById(arg1) == null) break;
                Actor obj = Actor.findById(arg1);
                // The player is attached to the platform object with type 119, and Actor.cameraX
                // is reset to 0.
                Actor.onPlatform = true;
                Actor.cameraX = 0;
                Actor.setPlatform(obj);
                playerEntity.setType(119);
                break;
            }

            case 182:
                // Clears the platform that command 181 set.
                Actor.platform = null;
                Actor.onPlatform = false;
                break;

            case 183:
                // Stores arg1 as the wave number.
                waveNumber = arg1;
                break;

            case 184:
                // Only arg1 == 1 hides the HUD, and any other value shows it.
                hideHud = arg1 == 1;
                break;

            case 185:
                switchStage(0, 17, false);
                gameState = 13;
                screenMode = 3;
                setPendingIndex(19);
                break;

            case 186: {
                // Like command 116 but with no random substitution. The table entry is used as is,
                // and arg2 != 0 supplies the flag.
                int stage = cinematicIdTable[arg1];
                boolean flag = arg2 != 0;
                switchStage(0, stage, flag);
                break;
            }

            // Codes without a case are ignored.
            default:
                break;
        }
    }

}
