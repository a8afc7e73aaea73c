/**
 * Interprets numeric script commands that drive cinematics, a two-operand condition evaluator, a
 * byte array of persistent flags, level loading, camera moves and per-actor tweaks, all through
 * static fields shared across calls. executeCommand switches on commandId and reads up to four
 * parameters whose meaning depends on the case. Most cases look actors up with Actor.findActor and
 * change Actor, Camera or static state directly. Condition scripts need a fixed order of commands:
 * 103 picks the combine mode and seeds the result, 104 and 105 load the two operands, 106 compares
 * them and folds the outcome in, and 107 to 110 act on the result. Several cases call
 * executeCommand again to reuse the cinematic-start and level-load logic, and level loads store
 * progress in controlFlags before calling saveGame.
 */
public final class GameCore extends Settings implements GameSettings, LayoutConstants {

    /**
     * The battlezone actor that command 120 may start a cinematic from, then destroys and clears.
     */
    public static Actor currentBattlezone = null;
    private static boolean enabled;
    public static int phase;
    public static int levelId;
    private static boolean isReady;
    /**
     * Command 114 resets only element 0 when it loads a level.
     */
    private static int[] mapState = new int[12];
    private static int animFrameA = 0;
    private static int animFrameB = 0;
    private static int[] buttonIds = {
        33, 45
    };
    private static int[] buttonStates;
    /**
     * Set to paramA % 1000 by the skippable-cinematic forms, so a mode value of 1059 gives 59.
     */
    static int cinematicVariant;
    private static Actor activeActor;
    /**
     * Command 128 sets this to 1500 after ending a bonus sequence.
     */
    static int delayTimer;
    private static boolean hasTarget;
    static boolean isTouchMode;
    /**
     * Set by the banner form of command 111 to 13 - paramC - 1, so paramC = -3 gives 15.
     */
    private static int bannerFrames;
    public static int offsetX;
    public static int focusIndex;
    /* timer variables */
    private static long elapsedTicks;
    private static long pauseStartMs;
    private static int elapsedSeconds;
    public static long score;
    /* game data */
    private static int bulletCount;
    public static int levelIndex;
    private static int alertFrames;
    public static int activeBattlezoneId;
    /* miscellaneous variables */
    private static boolean inMenu;
    private static boolean hardMode;
    public static boolean facingLeft;
    private static boolean bossDone;
    public static boolean groundToggle;
    public static boolean flipToggle;
    public static boolean hideToggle;
    public static boolean isDrawingDialog;
    public static int curSlot;
    /**
     * Holds the id of the actor a dialog was attached to by command 111, or 0 when the dialog is
     * not attached to an actor.
     */
    private static int cachedValue;
    private static int shakeCount;
    public static int alphaLevel;
    /**
     * Copied from curSlot when a level load goes through the 51 or hard-mode path.
     */
    private static int initialTime;
    public static Actor gameOverScreen;
    private static boolean isEditMode;
    private static int[] itemIndexes;
    static boolean cinematicRunning;
    /**
     * Recomputed by command 139 as the width of camera 1's map shifted left by 4 and then by 8, so
     * a width of 100 gives 409600.
     */
    static int levelMaxX;
    /**
     * Reset to 0 whenever command 139 recomputes levelMaxX.
     */
    static int edgeCounter;
    public static int battlezoneState;
    public static int levelIndex2;
    public static Actor avatarSprite;
    public static Actor cinematicActor;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Script-visible flag store. Writes are cast to byte, so values outside -128..127 wrap. Slot 9
     * holds the highest level index reached, slot 36 the lives count, and a write to slot 19 can
     * raise slot 9.
     */
    private static byte[] controlFlags;
    /**
     * Running result of the condition commands; 107 to 110 branch on it, and 104, 105 and 112 can
     * read it back as 0 or 1.
     */
    private static boolean conditionResult;
    /**
     * True means a successful comparison sets the result, as an OR; false means each comparison
     * must also pass for the result to stay true, as an AND.
     */
    private static boolean conditionMode;
    /**
     * Left operand of the comparison in command 106, loaded by command 104.
     */
    private static int conditionValue1;
    /**
     * Right operand of the comparison in command 106, loaded by command 105.
     */
    private static int conditionValue2;
    /**
     * Values kept only while the game runs, at the same offsets as controlFlags: command 119
     * writes them and value source 5 reads them.
     */
    private static int[] tempValues = new int[50];
    /**
     * Set by command 121: 1 for (1,0), 0 for (1,1), and -1 for any other pair.
     */
    private static int activeSlot;
    /**
     * Command 127 switches this to mode 2 when a bonus starts.
     */
    private static Camera leftPanel;
    public static int musicTrack;
    public static boolean bonusActive;
    public static boolean bonusPending;
    /**
     * Command 127 sets 250 when paramB is 1 and 0 otherwise.
     */
    private static int bonusTimer2;

    // Runs one script command; what the parameters mean depends on the command.
    static void executeCommand(int commandId, int paramA, int paramB, int paramC, int paramD) {
        // Ids with no case, and 140, do nothing. Several cases return early when a looked-up actor
        // is missing, which skips any work after the lookup.
        switch (commandId) {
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
                // Every id in this group is passed on as the second argument, so the callee tells
                // them apart; paramA names the object and the two trailing values are always -1.
                updateObjectState(paramA, commandId, -1, -1);
                return;
            case 100:
                // cinematicRunning is cleared for every mode, including unmatched modes 3 to 999
                // and negatives, which then start nothing.
                cinematicRunning = false;
                // paramA picks the form: 0 regular, 1 background played once, 2 looping
                // background, 1000 or more a skippable regular cinematic whose remainder goes to
                // cinematicVariant; paramB is the cinematic id.
                if (paramA == 0) {
                    new StringBuffer().append("Start a Regular Cinematic form with cinematic Id = ").append(paramB);
                    {
                        startCinematic(paramB, false);
                    }
                } else if (paramA == 1) {
                    new StringBuffer().append("Start a play once Background Cinematic form with cinematic Id = ").append(paramB);
                    {
                        startBackgroundCinematic(paramB, false);
                    }
                } else if (paramA == 2) {
                    new StringBuffer().append("Start a loop Background Cinematic form with cinematic Id = ").append(paramB);
                    {
                        startBackgroundCinematic(paramB, true);
                    }
                } else if (paramA >= 1000) {
                    new StringBuffer().append("Start a Regular Skippable Cinematic form with cinematic Id = ").append(paramB);
                    cinematicVariant = paramA % 1000;
                    // One exact mode value is special: with hasTarget set and levelIndex2 at 0,
                    // mode 1059 starts cinematic 59, the remainder, as a non-skippable cinematic
                    // instead of paramB, and returns before the normal start.
                    if (hasTarget && levelIndex2 == 0 && paramA == 1059) {
                        {
                            startCinematic(cinematicVariant, false);
                            return;
                        }
                    }
                    startCinematic(paramB, true);
                }
                break;
            case 101:
                new StringBuffer().append("Hey Stop Cinematic ID ").append(paramA).append(" cmd ").append(paramB);
                // paramA and paramB go to setCinematicTracks unchanged.
                setCinematicTracks(paramA, paramB);
                break;
            case 102:
                new StringBuffer().append("Stop Cinematic when its finished running ID ").append(paramA);
                // paramA is the cinematic id whose loop flags clearLoopFlags clears.
                clearLoopFlags(paramA);
                break;
            case 103:
                new StringBuffer().append("INIT CONDITION MODE ").append(paramA);
                // Mode 0 seeds true for AND chaining and mode 1 seeds false for OR chaining; any
                // other value leaves both mode and result as they were.
                switch (paramA) {
                    case 0:
                        conditionResult = true;
                        conditionMode = false;
                        break;
                    case 1:
                        conditionResult = false;
                        conditionMode = true;
                        break;
                }
                break;
            case 104:
                // Operand source by paramA: below 2 the literal paramA, 2 the value paramB, 3 the
                // current result as 1 or 0, 4 the flag byte at controlFlags[paramB]. Values above
                // 5 leave the operand unchanged.
                if (paramA < 2) {
                    new StringBuffer().append("Set false/true Condition Value 1 = ").append(paramA);
                    conditionValue1 = paramA;
                } else if (paramA == 2) {
                    new StringBuffer().append("Set variable Condition Value 1 = ").append(paramB);
                    conditionValue1 = paramB;
                } else if (paramA == 3) {
                    if (conditionResult) {
                        conditionValue1 = 1;
                    } else {
                        conditionValue1 = 0;
                    }
                } else if (paramA == 4) {
                    new StringBuffer().append(paramB).append(" Set data Condition Value 1 = ").append(controlFlags[paramB]);
                    // The byte is sign-extended, so a flag stored from 200 reads back as -56.
                    conditionValue1 = controlFlags[paramB];
                } else if (paramA == 5) {
                    new StringBuffer().append("Set temp Condition Value 1 = ").append(tempValues[paramB]);
                    conditionValue1 = tempValues[paramB];
                } else if (paramA > 5) {
                }
                break;
            case 105:
                // Same operand sources as command 104, written to the right-hand operand.
                if (paramA < 2) {
                    new StringBuffer().append("Set false/true Condition Value 2 = ").append(paramA);
                    conditionValue2 = paramA;
                } else if (paramA == 2) {
                    new StringBuffer().append("Set variable Condition Value 2 = ").append(paramB);
                    conditionValue2 = paramB;
                } else if (paramA == 3) {
                    if (conditionResult) {
                        conditionValue2 = 1;
                    } else {
                        conditionValue2 = 0;
                    }
                } else if (paramA == 4) {
                    new StringBuffer().append("Set data Condition Value 2 = ").append(controlFlags[paramB]);
                    conditionValue2 = controlFlags[paramB];
                } else if (paramA == 5) {
                    new StringBuffer().append("Set temp Condition Value 2 = ").append(tempValues[paramB]);
                    conditionValue2 = tempValues[paramB];
                } else if (paramA > 5) {
                }
                break;
            case 106:
                // paramA selects the operator: 0 equal, 1 not equal, 2 less, 3 greater, 4 greater
                // or equal, 5 less or equal; other values leave the result as it was. In OR mode a
                // failed test keeps the prior result. Example in AND mode seeded true with
                // operands 3 and 5: operator 2 keeps true, then operator 0 makes it false for the
                // rest of the chain.
                switch (paramA) {
                    case 0:
                        if (conditionMode) {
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
                        if (conditionMode) {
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
                        if (conditionMode) {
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
                        if (conditionMode) {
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
                        if (conditionMode) {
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
                        if (conditionMode) {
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
                // Same mode dispatch as command 100, run only when the result is true, without
                // clearing cinematicRunning and without the 1059 special case.
                if (conditionResult) {
                    if (paramA == 0) {
                        new StringBuffer().append("Conditions Regular Cinematic Id = ").append(paramB);
                        {
                            startCinematic(paramB, false);
                        }
                    } else if (paramA == 1) {
                        new StringBuffer().append("Conditions play once Background Cinematic Id = ").append(paramB);
                        {
                            startBackgroundCinematic(paramB, false);
                        }
                    } else if (paramA == 2) {
                        new StringBuffer().append("Conditions loop Background Cinematic Id = ").append(paramB);
                        {
                            startBackgroundCinematic(paramB, true);
                        }
                    } else if (paramA >= 1000) {
                        new StringBuffer().append("Conditions  a Regular Skippable Cinematic form with cinematic Id = ").append(paramB);
                        cinematicVariant = paramA % 1000;
                        startCinematic(paramB, true);
                    }
                }
                break;
            case 108:
                if (conditionResult) {
                    // Shifts the parameters one slot left: paramA becomes the command id and the
                    // nested command gets -1 as its last parameter, so it sees only three real
                    // values. A nested 108 can chain further.
                    executeCommand(paramA, paramB, paramC, paramD, -1);
                }
                break;
            case 109:
                // Mirror of command 107, run only when the result is false.
                if (!conditionResult) {
                    if (paramA == 0) {
                        new StringBuffer().append("Conditions Regular Cinematic Id = ").append(paramB);
                        {
                            startCinematic(paramB, false);
                        }
                    } else if (paramA == 1) {
                        new StringBuffer().append("Conditions play once Background Cinematic Id = ").append(paramB);
                        {
                            startBackgroundCinematic(paramB, false);
                        }
                    } else if (paramA == 2) {
                        new StringBuffer().append("Conditions loop Background Cinematic Id = ").append(paramB);
                        {
                            startBackgroundCinematic(paramB, true);
                        }
                    } else if (paramA >= 1000) {
                        new StringBuffer().append("Conditions  Regular Skippable Cinematic form with cinematic Id = ").append(paramB);
                        cinematicVariant = paramA % 1000;
                        startCinematic(paramB, true);
                    }
                }
                break;
            case 110:
                // Mirror of command 108, run only when the result is false.
                if (!conditionResult) {
                    executeCommand(paramA, paramB, paramC, paramD, -1);
                }
                break;
            case 111:
                // Three forms: paramB > 0 with paramC >= 0 attaches text to an actor, paramC < 0
                // shows a timed banner, and any other pair shows a plain message. A missing actor
                // returns before the screen switch below.
                isEditMode = false;
                if (paramB > 0 && paramC >= 0) {
                    Actor tmpActor = Actor.findActor(paramB);
                    if (tmpActor == null) {
                        return;
                    }
                    if (paramC == 0) {
                        // paramC of 0 also turns on edit mode and clears the animation of every
                        // actor in bucket 1 before the target gets its own.
                        isEditMode = true;
                        // Walks the linked list in bucket 1 through the next field until it ends
                        // at null.
                        for (Actor camActor = Actor.actorBuckets[1]; camActor != null;
                                camActor = camActor.next) {
                            {
                                camActor.animId = -1;
                                camActor.animPhase = 0;
                            }
                        }
                    }
                    tmpActor = Actor.findActor(paramB);
                    // String and animation ids share the offset 139 + paramA % 1024, so paramA
                    // 1030 gives 145; a negative paramA gives a negative remainder in Java.
                    tmpActor.animId = 139 + paramA % 1024;
                    tmpActor.animPhase = paramC;
                    cachedValue = tmpActor.actorId;
                } else if (paramC < 0) {
                    // paramC counts down from -1, so -1 gives 13 and each further step down adds
                    // one.
                    int tmpY = 13 - paramC - 1;
                    cachedValue = 0;
                    String tmpLabel = Settings.getString(139 + paramA % 1024);
                    int tmpY2 = tmpY;
                    {
                        String dialogText = tmpLabel;
                        setMessage(tmpLabel);
                        bannerFrames = tmpY2;
                    }
                } else {
                    cachedValue = 0;
                    new StringBuffer().append("param2 = ").append(paramA).append(" ").append(levelIndex2);
                    String dialogText = Settings.getString(139 + paramA % 1024);
                    {
                        setMessage(dialogText);
                    }
                }
                // Every form that gets this far switches to screen 1 and restarts both animation
                // frame counters.
                setScreen(1);
                animFrameB = 0;
                animFrameA = 0;
                break;
            case 112:
                // Writes flag slot paramC, with the same sources as command 104 for modes 0 to 4,
                // cast to byte, so paramB = 300 stores 44.
                if (paramA < 2) {
                    new StringBuffer().append("Set false/true RMS Value  = ").append(paramA);
                    controlFlags[paramC] = (byte) paramA;
                } else if (paramA == 2) {
                    new StringBuffer().append("Set variable RMS").append(paramC).append("Value  = ").append(paramB);
                    controlFlags[paramC] = (byte) paramB;
                } else if (paramA == 3) {
                    if (conditionResult) {
                        controlFlags[paramC] = 1;
                    } else {
                        controlFlags[paramC] = 0;
                    }
                } else if (paramA == 4) {
                    new StringBuffer().append("Set RMS data RMS Value = ").append(controlFlags[paramB]);
                    controlFlags[paramC] = controlFlags[paramB];
                } else if (paramA == 5) {
                    new StringBuffer().append("Set RMS data temp value = ").append(tempValues[paramB]);
                    controlFlags[paramC] = (byte) tempValues[paramB];
                }
                // A write to slot 19 can raise the highest-level slot 9: if levelIndexOf of the
                // new value is above slot 9 and below 13, it is stored and the game saved. Slot 9
                // = 3 with a new index of 4 stores 4.
                if (paramC == 19 && levelIndexOf(controlFlags[paramC]) > controlFlags[9]
                        && levelIndexOf(controlFlags[paramC]) < 13) {
                    controlFlags[9] = (byte) levelIndexOf(controlFlags[paramC]);
                    saveGame();
                }
                break;
            case 113:
                // Centers camera 1 on the actor: its tile position minus half the screen size, so
                // tile 50 with a screen width of 20 gives camera x 40. The avatar is then moved to
                // the camera's resulting pixel origin.
                if (Actor.findActor(paramA) == null) {
                    return;
                }
                Actor anEnemyID = Actor.findActor(paramA);
                if (anEnemyID == null) {
                    return;
                }
                int page = Settings.toTile(anEnemyID.posX);
                int tabIndex = Settings.toTile(anEnemyID.posY);
                Camera.setPosition(1, page - screenWidth / 2, tabIndex - screenHeight / 2);
                avatarSprite.posX = Settings.toPixel(Camera.getX(1));
                avatarSprite.posY = Settings.toPixel(Camera.getY(1));
                activeActor = null;
                break;
            case 114:
                new StringBuffer().append("Load next level called ").append(paramA);
                new StringBuffer().append(" GetLevelIndex(param2) : ").append(levelIndexOf(paramA)).append(" gameRMSData[RMS.LAST_LEVEL] ").append(controlFlags[9]).append(" gameMissionMode : ").append(hardMode);
                // Elapsed time must be taken before hard mode clears the counters below.
                elapsedTicks = ((System.currentTimeMillis() - elapsedTicks) / 1000L) - elapsedSeconds;
                // Outside hard mode progress is kept: slot 9 only ever rises here, slot 36 gets
                // the lives count, and the game is saved. Hard mode instead zeroes score, counters
                // and timers.
                if (!hardMode) {
                    if (levelIndexOf(paramA) > controlFlags[9]) {
                        controlFlags[9] = (byte) levelIndexOf(paramA);
                    }
                    controlFlags[36] = (byte) Actor.lives;
                    new StringBuffer().append("TRACE SET SPIDEY LIVES ").append(Actor.lives);
                    new StringBuffer().append("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! Save Last Level = ").append(controlFlags[9]);
                    saveGame();
                } else {
                    bulletCount = 0;
                    levelIndex = 0;
                    score = 0;
                    elapsedTicks = 0;
                    pauseStartMs = 0;
                    elapsedSeconds = 0;
                }
                new StringBuffer().append("tutorial from extras: ").append(false).append("  cActor.fromExtras: ").append(false);
                // Checked in order: 51 first, then 50 or any hard-mode load, then paramB -1 or 0.
                // Any other paramB for an ordinary level loads nothing.
                if (paramA == 51) {
                    phase = 2;
                    setLevel(4);
                    initialTime = curSlot;
                    mapState[0] = 0;
                    // Forced to 5 even when a higher level was already recorded above.
                    controlFlags[9] = 5;
                    saveGame();
                    levelId = 15;
                } else if (paramA == 50 || hardMode) {
                    bossDone = false;
                    if (hardMode) {
                        initialTime = curSlot;
                    }
                    mapState[0] = 0;
                    phase = 2;
                    // Only 50 while levelIndex2 is 5 picks level id 15; every other load on this
                    // path picks 6.
                    if (paramA == 50 && levelIndex2 == 5) {
                        levelId = 15;
                        controlFlags[9] = 5;
                    } else {
                        levelId = 6;
                    }
                    setLevel(4);
                    saveGame();
                } else if (paramB == -1) {
                    // The -1 and 0 forms differ only in the argument passed to setLevel.
                    levelIndex2 = paramA;
                    levelId = 14;
                    phase = 3;
                    setLevel(19);
                } else if (paramB == 0) {
                    levelIndex2 = paramA;
                    levelId = 14;
                    phase = 3;
                    setLevel(4);
                }
                break;
            case 116:
                // Before moving to item 14 while camera 0 holds more than 7 tiles,
                // applyIfEnabled(0) runs and Camera is reset. Any exception from applyIfEnabled is
                // ignored, so the reset and the move still happen.
                if (itemIndexes[paramA] == 14 && Camera.getTileCount(0) > 7) {
                    try {
                        applyIfEnabled(0);
                    } catch (Exception ex) {
                    }
                    Camera.reset();
                }
                moveToSlot(0, itemIndexes[paramA], false);
                break;
            case 118:
                // Same actor text and animation as the first form of command 111, but without edit
                // mode, cachedValue or a screen switch.
                Actor tmpActor = Actor.findActor(paramB);
                if (tmpActor == null) {
                    return;
                } else {
                    tmpActor = Actor.findActor(paramB);
                    tmpActor.animId = 139 + paramA % 1024;
                    tmpActor.animPhase = paramC;
                }
                break;
            case 119:
                if (paramA < 2) {
                    new StringBuffer().append("Set false/true TEMP Value  = ").append(paramA);
                    tempValues[paramC] = (byte) paramA;
                } else if (paramA == 2) {
                    new StringBuffer().append("Set variable TEMP").append(paramC).append("Value  = ").append(paramB);
                    tempValues[paramC] = (byte) paramB;
                } else if (paramA == 3) {
                    if (conditionResult) {
                        tempValues[paramC] = 1;
                    } else {
                        tempValues[paramC] = 0;
                    }
                } else if (paramA == 4) {
                    new StringBuffer().append("Set TEMP data TEMP Value = ").append(tempValues[paramB]);
                    tempValues[paramC] = (byte) tempValues[paramB];
                } else if (paramA == 5) {
                    new StringBuffer().append("Set TEMP data temp value = ").append(tempValues[paramB]);
                    tempValues[paramC] = (byte) tempValues[paramB];
                }
                break;
            case 120:
                new StringBuffer().append("Remove battlezone ").append(activeBattlezoneId);
                // tmpActor here is the local declared in case 118, reused because switch cases
                // share one scope.
                tmpActor = currentBattlezone;
                if (tmpActor != null) {
                    // bounds[0] holds a cinematic id, with -1 and 65535 meaning none, and
                    // bounds[1] holds the command-100 mode. The cinematic starts before the zone
                    // is destroyed.
                    if (tmpActor.bounds[0] != -1 && tmpActor.bounds[0] != 65535) {
                        executeCommand(100, tmpActor.bounds[1], tmpActor.bounds[0], -1, -1);
                    }
                    tmpActor.destroy();
                }
                currentBattlezone = null;
                activeBattlezoneId = -1;
                Actor.battlezoneCounter = 0;
                break;
            case 121:
                new StringBuffer().append("CALLING TRANSITION IN/OUT ? ").append(paramA);
                new StringBuffer().append("CALLING TRANSITION EFFECT ").append(paramB);
                // Only paramA 1 selects a slot; the (1,1) pair also resets shakeCount.
                if (paramA == 1 && paramB == 0) {
                    activeSlot = 1;
                } else if (paramA == 1 && paramB == 1) {
                    activeSlot = 0;
                    shakeCount = 0;
                } else {
                    activeSlot = -1;
                }
                break;
            case 122:
                // Shifting by 8 puts coordinates on the same 256-per-unit scale that other cases
                // undo with >> 8, so 10 becomes 2560.
                Actor.spawnAt(paramA, paramB << 8, paramC << 8);
                break;
            case 123:
                Actor.menuIndex = paramA;
                break;
            case 124:
                tmpActor = Actor.findActor(paramA);
                if (tmpActor == null) {
                    return;
                }
                tmpActor = Actor.findActor(paramA);
                // Puts the actor into mode 1 after checking it exists.
                tmpActor.setMode(1);
                break;
            case 125:
                new StringBuffer().append("Setting ground, ").append(paramA).append(" ").append(paramB);
                // Moves the target onto ground paramB, keeping its vertical offset relative to its
                // current ground, then clamps to the new ground's limits.
                if (Actor.findActor(paramA) == null || Actor.findActor(paramB) == null) {
                    return;
                }
                Actor target = Actor.findActor(paramA);
                Actor ground = Actor.findActor(paramB);
                // calculate offset from ground point and snap to next ground
                Actor curGround;
                // With no current ground, curGround is the new ground itself, so centerY is 0 and
                // the target does not move.
                if (target.groundId == 0) {
                    curGround = ground;
                } else {
                    curGround = Actor.findActor(target.groundId);
                }
                // centerY is the step between the two grounds. height works out to the same value,
                // since setY - posY = ground.groundBounds[1] - curGround.groundBounds[1]. Example:
                // a ground at 100 << 8 to one at 80 << 8 gives -20 << 8.
                int centerY = ground.groundBounds[1] - curGround.groundBounds[1];
                int offsetY = target.posY - curGround.groundBounds[1];
                int setY = ground.groundBounds[1] + offsetY;
                int height = setY - target.posY;
                target.groundId = ground.actorId;
                // For types 5 and 35 with subtype 84, a downward step is added to velocityY and an
                // upward step replaces it; every other actor adds the step.
                if ((target.type == 5 || target.type == 35)
                        && target.subtype == 84) {
                    new StringBuffer().append(ground.actorId).append(" Set Y = ").append(setY >> 8).append(" Height = ").append(height >> 8);
                    target.posY += centerY;
                    if (height < 0) {
                        target.velocityY += height;
                    } else {
                        target.velocityY = height;
                    }
                } else {
                    target.posY += centerY;
                    target.velocityY += centerY;
                }
                new StringBuffer().append("Y = ").append(target.posY >> 8).append("  Min : ").append(ground.bounds[1] >> 8).append("  max: ").append(ground.bounds[2] >> 8);
                // A limit of 0 counts as unset; bounds[1] is the lower clamp and bounds[2] the
                // upper clamp.
                if (ground.bounds[1] != 0
                        && target.posY < ground.bounds[1]) {
                    new StringBuffer().append("Spidermans Y is too low! (Y = ").append(target.posY).append("   Min : ").append(ground.bounds[1]);
                    target.posY = ground.bounds[1];
                }
                if (ground.bounds[2] != 0
                        && target.posY > ground.bounds[2]) {
                    new StringBuffer().append("Spidermans Y is too high! (Y = ").append(target.posY).append("   Max : ").append(ground.bounds[2]);
                    target.posY = ground.bounds[2];
                }
                // Recorded so command 137 can later use it as the camera target.
                Actor.lastGround = ground;
                break;
            case 126:
                Actor pT;
                // Only actors of type 4 get paramB stored in bounds[13].
                if ((pT = Actor.findActor(paramA)) != null && pT.type == 4) {

                    pT.bounds[13] = paramB;
                }
                break;
            case 127:
                // Input is flushed for any paramA; only tracks 0 to 9 start the bonus, which puts
                // the panel in mode 2 and the player actor in cinematic mode.
                Settings.flushInput();
                if (paramA >= 0 && paramA <= 9) {
                    bonusActive = true;
                    bonusPending = false;
                    musicTrack = paramA;
                    leftPanel.setMode(2);
                    cinematicActor.cinematicMode = true;
                    if (paramB == 1) {
                        bonusTimer2 = 250;
                    } else {
                        bonusTimer2 = 0;
                    }
                }
                break;
            case 128:
                // Leaves the bonus; battlezone state 2 also ends the cinematic and resets the
                // level. A pending bonus plays cinematic paramA, otherwise paramB, both as regular
                // cinematics through command 100.
                cinematicActor.cinematicMode = false;
                bonusActive = false;
                if (battlezoneState == 2) {
                    endCinematic();
                    resetLevelState();
                }
                if (bonusPending) {
                    executeCommand(100, 0, paramA, -1, -1);
                    bonusPending = false;
                } else {
                    executeCommand(100, 0, paramB, -1, -1);
                }
                delayTimer = 1500;
                break;
            case 129:
                new StringBuffer().append("Setting ground, ").append(paramA);
                if (Actor.findActor(paramA) == null) {
                    return;
                }
                // Attaches the player actor to the ground with zero vertical speed, so later
                // ground snaps in 125 measure from it.
                ground = Actor.findActor(paramA);
                cinematicActor.velocityY = 0;
                Actor.lastGround = ground;
                cinematicActor.groundId = ground.actorId;
                break;
            case 130:
                // Each call flips the toggle and moves the actor by the negative of its current
                // velocityY.
                groundToggle = !groundToggle;
                cinematicActor.posY -= cinematicActor.velocityY;
                break;
            case 131:
                flipToggle = !flipToggle;
                // Turning the toggle on sets action 101; turning it off zeroes vertical speed and
                // returns to mode 0.
                if (flipToggle) {
                    cinematicActor.setAction(101);
                } else {
                    cinematicActor.velocityY = 0;
                    cinematicActor.setMode(0);
                }
                break;
            case 132:
                hideToggle = !hideToggle;
                // paramB 1 forces the toggle off whatever it was before.
                if (paramB == 1) {
                    hideToggle = false;
                }
                if (hideToggle) {
                    Actor.findActor(paramA);
                }
                break;
            case 133:
                isDrawingDialog = !isDrawingDialog;
                break;
            case 134:
                alphaLevel = paramA;
                // Only the upper bound is clamped: 300 becomes 255, and negative values pass
                // through.
                if (paramA > 255) {
                    alphaLevel = 255;
                }
                break;
            case 135:
                // The screen switches only when the actor exists; a missing actor still leaves
                // gameOverScreen set to null.
                if ((gameOverScreen = Actor.findActor(paramA)) != null) {
                    setScreen(5);
                }
                break;
            case 136:
                offsetX = paramA;
                focusIndex = paramB;
                break;
            case 137:
                isTouchMode = true;
                // The index is clamped to the last step, so a timer of 5 with paramA 7 gives 4 and
                // sets atEnd. Unless paramB is 1, the camera position and target are also stored.
                if (paramA >= cinematicActor.timer) {
                    paramA = cinematicActor.timer - 1;
                    Actor.atEnd = true;
                    if (paramB != 1) {
                        Actor.cameraX = cinematicActor.posX;
                        Actor.cameraY = cinematicActor.posY;
                        Actor.cameraTarget = Actor.lastGround;
                    }
                }
                // paramB 4 moves to the index with moveTo; every other value calls setSequence.
                // paramB 1 also sets action 102 for 200, and delay is always 500.
                if (paramB == 4) {
                    cinematicActor.moveTo(paramA, 0, 0, true);
                } else {
                    cinematicActor.setSequence(paramA);
                }
                Actor.cameraLocked = false;
                if (paramB == 1) {
                    cinematicActor.setAction(102);
                    cinematicActor.actionTimer = 200;
                }
                cinematicActor.delay = 500;
                break;
            case 139:
                // Returns when already facing the requested way. A paramA other than 0 or 1
                // changes no facing but still resets edgeCounter and levelMaxX.
                if (paramA == 0 && facingLeft || !facingLeft && paramA == 1) {
                    return;
                }
                if (paramA == 0) {
                    facingLeft = true;
                } else if (paramA == 1) {
                    facingLeft = false;
                    new StringBuffer().append("Setting rightX : ").append(levelMaxX >> 8).append("  spideyX = ").append(cinematicActor.posX >> 8);
                }
                edgeCounter = 0;
                levelMaxX = Camera.getMapWidth(1) << 4 << 8;
                break;
            case 140:
                break;
            case 141:
                inMenu = false;
                // inMenu ends up true only for paramA 1.
                if (paramA == 1) {
                    inMenu = true;
                }
                break;
            case 142:
                Actor anEnemy = Actor.findActor(paramA);
                if (anEnemy != null) {
                    new StringBuffer().append("removing ").append(anEnemy);
                    // Marks the enemy with type -1 rather than calling destroy.
                    anEnemy.type = -1;
                } else {
                    new StringBuffer().append("Enemy : ").append(paramA).append(" does not exist. But..at least the game didnt crash, right?");
                }
                break;
            case 143:
                cinematicActor.velocityY = 0;
                break;
            case 145:
                if (paramA == 0) {
                    isDrawingDialog = false;
                }
                break;
            case 148:
                new StringBuffer().append("Disable/enable ground: param2: ").append(paramA).append(" pram3:").append(paramB);
                Actor ground2 = Actor.findActor(paramA);
                // Only type 19 markers are changed; groundFlag becomes true for paramB 0 and false
                // otherwise.
                if (ground2 != null && ground2.type == 19) {
                    new StringBuffer().append("ground : ").append(ground2.actorId).append(" disabled? ").append(paramB == 0);
                    ground2.groundFlag = (paramB == 0);
                } else {
                    new StringBuffer().append("Bad parameter sent to change groundMarker! ").append(paramA).append(" is null or not a ground marker object");
                }
                break;
            case 149:
                // A tile size outside 40..80 falls back to 60, so 30 gives 60 and 50 stays 50.
                Actor.frameMs = Settings.tileSize;
                if (Actor.frameMs < 40 || Actor.frameMs > 80) {
                    Actor.frameMs = 60;
                }
                Actor.setBounds(new int[]{
                            1 - 12,
                            0,
                            0,
                            0
                        });
                setScreen(6);
                break;
            case 150:
                // Runs the level load of command 114 with paramC and paramD dropped.
                executeCommand(114, paramA, paramB, -1, -1);
                break;
            case 151:
                Actor timeTrigger;
                // Activates the actor only when it exists and has type 8.
                if ((timeTrigger = Actor.findActor(paramA)) != null
                        && timeTrigger.type == 8) {
                    timeTrigger.activate();
                }
                break;
            case 153:
                // Integer division rounds down, so 1000 with a tile size of 40 gives 25.
                alertFrames = paramA / Settings.tileSize;
                break;
            case 154:
                cinematicActor.scriptValue = paramA;
                break;
            case 155:
                // hide shadow
                Actor shadowActor;
                // shadowHidden becomes true for paramB 0 and false for any other value.
                if ((shadowActor = Actor.findActor(paramA)) != null) {
                    shadowActor.shadowHidden = paramB == 0;
                    new StringBuffer().append("Hide Shadow = ").append(shadowActor.shadowHidden);
                }
                break;
            case 156:
                Actor drone;
                // Only an existing type 31 actor with a positive timer is sent to mode 125.
                if ((drone = Actor.findActor(paramA)) == null || drone.type != 31
                        || drone.timer <= 0) {
                    new StringBuffer().append("Object ").append(paramA).append(" is null or not a drone!");
                } else {
                    new StringBuffer().append("Setting ").append(paramA).append(" to leave");
                    drone.setMode(125);
                }
                break;
            case 157:
                // The lock value is written only when locking; unlocking leaves the old value in
                // place.
                if (paramA == 1) {
                    Actor.lockFlag = true;
                    Actor.lockValue = paramB;
                } else {
                    Actor.lockFlag = false;
                }
                break;
            case 158:
                // Destroys the type 3 actor with id paramA; findByType runs twice, once to test
                // and once to fetch.
                if (Actor.findByType(paramA, 3) != null) {
                    Actor.findByType(paramA, 3).destroy();
                } else {
                    new StringBuffer().append(paramA).append(" IS NOT A BATTLEZONE OR IS ALREADY GONE!!!!!!!!!!!");
                }
                break;
        }
    }

}
