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
import javax.microedition.lcdui.Canvas;

/**
 * All state is static, so every command acts on one shared game session whichever Game instance
 * runs it.
 */
public final class Game extends Canvas implements Actor, Runnable {

    /**
     * Zone removed by command 120, which also resets activeZoneId and Actor2.battleZoneState to
     * their idle values.
     */
    public static Actor2 activeZone;
    private static boolean paused;
    public static int loadType;
    public static int nextState;
    private static String levelName;
    private static int[] saveSlots;
    private static int[] cinematicOffsets;
    private static int comboTarget;
    private static int comboCount;
    private static int[] frameTable;
    private static int[] bonusValues;
    private static byte[] byteTable;
    private static int[] indexTable;
    private static byte[] trackFlags;
    /**
     * Holds the remainder after dividing a skippable cinematic's form code by 1000, e.g. 1059
     * gives 59.
     */
    static int cinematicId;
    private static Actor2 bossActor;
    /**
     * Set to 1500 each time command 128 finishes a dialog.
     */
    static int delayTimer;
    private static boolean isDirty;
    static boolean debugMode;
    private static int goldCount;
    public static int overlayType;
    public static int overlayParam;
    private static long elapsedTime;
    private static long elapsedBase;
    private static int elapsedSeconds;
    public static long totalTime;
    private static int levelScore;
    public static int bonus;
    private static int pendingMessages;
    private static boolean pendingExit;
    public static int activeZoneId;
    private static boolean keyReady;
    private static boolean bossMode;
    public static boolean facingRight;
    private static boolean isHighlighted;
    private static Behavior animator;
    public static boolean flipped;
    public static boolean frozen;
    public static boolean hidden;
    public static boolean darkened;
    public static int killCount;
    /**
     * Holds the id of the actor that command 111 attached a message to, or 0 when the message went
     * to the title instead.
     */
    private static int countdown;
    private static int cutsceneOffset;
    /**
     * Command 134 clamps this to at most 255; lower values, negatives included, are stored
     * unchanged.
     */
    public static int alpha;
    private static int coins;
    public static Actor2 selectedActor;
    private static boolean isShowingAll;
    private static int[] labelIds;
    /**
     * Cleared whenever command 100 runs, before its form is checked.
     */
    static boolean autoSave;
    /**
     * Right camera bound in fixed point, recomputed by command 139 as the level width in tiles
     * times 16 pixels, shifted left by 8.
     */
    static int cameraRightX;
    static int cameraOffset;
    public static int mainMode;
    public static int currentLevel;
    public static Actor2 cameraEntity;
    public static Actor2 player;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Persistent bytes written by commands 112 and 114 and flushed through writeSave; every value
     * stored here is narrowed to a byte, so 200 becomes -56.
     */
    private static byte[] saveData;
    /**
     * Doubles as the running condition result: command 103 seeds it, 106 updates it, and commands
     * 107 to 110 and value source 3 read it.
     */
    private static boolean blinking;
    /**
     * When true, comparisons in command 106 OR into the result; when false they AND into it.
     */
    private static boolean conditionNegate;
    /**
     * Left and right operands of the next comparison made by command 106.
     */
    private static int conditionValue1;
    private static int conditionValue2;
    private static int animState;
    private static Behavior dialogScene;
    public static int playTime;
    public static boolean abortFlag;
    public static boolean pendingLoad;
    /**
     * Set by command 127 to 250 or 0, depending on whether the alternate dialog set was chosen.
     */
    private static int cursorIndex;
    /**
     * Divisor for command 153 and the source of Actor2.frameTime in command 149; a zero value
     * makes command 153 throw ArithmeticException from the integer division.
     */
    static int frameDelta;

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
                blinking = true;
                conditionNegate = false;
                break;

            case 1:
                blinking = false;
                conditionNegate = true;
                break;
            }
            break;
        case 104:
            // Value sources: 0 or 1 is taken literally, 2 takes param2, 3 takes the current
            // condition result as 1 or 0, and 4 takes the save byte at index param2.
            if (param < 2) {
                new StringBuffer().append("Set false/true Condition Value 1 = ").append(param);
                conditionValue1 = param;
            } else if (param == 2) {
                new StringBuffer().append("Set variable Condition Value 1 = ").append(param2);
                conditionValue1 = param2;
            } else if (param == 3) {
                if (blinking) {
                    conditionValue1 = 1;
                } else {
                    conditionValue1 = 0;
                }
            } else if (param == 4) {
                new StringBuffer().append(param2).append(" Set data Condition Value 1 = ").append(saveData[param2]);
                conditionValue1 = saveData[param2];
            } else if (param == 5) {
                new StringBuffer().append("Set temp Condition Value 1 = ").append(((int[]) null)[param2]);
                conditionValue1 = ((int[]) null)[param2];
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
                if (blinking) {
                    conditionValue2 = 1;
                } else {
                    conditionValue2 = 0;
                }
            } else if (param == 4) {
                new StringBuffer().append("Set data Condition Value 2 = ").append(saveData[param2]);
                conditionValue2 = saveData[param2];
            } else if (param == 5) {
                new StringBuffer().append("Set temp Condition Value 2 = ").append(((int[]) null)[param2]);
                conditionValue2 = ((int[]) null)[param2];
            }
            break;
        case 106:
            // In the second condition mode any matching comparison sets the result; otherwise all must match.
            switch(param) {
            // AND example: after mode 0 the result is true; comparing 3 with 3 keeps it true, then
            // comparing 2 with 5 sets it false, and it stays false until command 103 seeds it
            // again. In OR mode no comparison here ever clears a true result.
            case 0:
                if (conditionNegate) {
                    if (conditionValue1 == conditionValue2) {
                        blinking = true;
                    }
                } else if (conditionValue1 == conditionValue2 && blinking) {
                    blinking = true;
                } else {
                    blinking = false;
                }
                break;

            case 1:
                if (conditionNegate) {
                    if (conditionValue1 != conditionValue2) {
                        blinking = true;
                    }
                } else if (conditionValue1 != conditionValue2 && blinking) {
                    blinking = true;
                } else {
                    blinking = false;
                }
                break;

            case 2:
                if (conditionNegate) {
                    if (conditionValue1 < conditionValue2) {
                        blinking = true;
                    }
                } else if (conditionValue1 < conditionValue2 && blinking) {
                    blinking = true;
                } else {
                    blinking = false;
                }
                break;

            case 3:
                if (conditionNegate) {
                    if (conditionValue1 > conditionValue2) {
                        blinking = true;
                    }
                } else if (conditionValue1 > conditionValue2 && blinking) {
                    blinking = true;
                } else {
                    blinking = false;
                }
                break;

            case 4:
                if (conditionNegate) {
                    if (conditionValue1 >= conditionValue2) {
                        blinking = true;
                    }
                } else if (conditionValue1 >= conditionValue2 && blinking) {
                    blinking = true;
                } else {
                    blinking = false;
                }
                break;

            case 5:
                if (conditionNegate) {
                    if (conditionValue1 <= conditionValue2) {
                        blinking = true;
                    }
                } else if (conditionValue1 <= conditionValue2 && blinking) {
                    blinking = true;
                } else {
                    blinking = false;
                }
                break;
            }
            new StringBuffer().append("New Condition Result = ").append(blinking);
            break;
        case 107:
            // Starts the same cinematic forms as command 100, but only when the result is true,
            // and it neither clears autoSave nor applies the special first-level case.
            if (blinking) {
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
            if (blinking) {
                // The nested command takes param as its type and each later field moves one place
                // left, so param2 becomes the nested param, offset its param2 and scriptOffset its
                // offset; its last field is always -1.
                executeCommand(param, param2, offset, scriptOffset, -1);
            }
            break;
        case 109:
            // Mirror of command 107: the cinematic starts only when the condition result is false.
            if (!blinking) {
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
            if (!blinking) {
                executeCommand(param, param2, offset, scriptOffset, -1);
            }
            break;
        case 111:
            // Message command: param holds the text id, param2 an actor index and offset the
            // display order.
            isShowingAll = false;
            // An actor target needs a positive index and an order of zero or more; a missing actor
            // ends the command with only isShowingAll cleared.
            if (param2 > 0 && offset >= 0) {
                if (Actor2.getObjectByIndex(param2) == null) {
                    break;
                }
                // Order 0 starts a fresh sequence, so messages on every actor in list 1 are
                // cleared first.
                if (offset == 0) {
                    isShowingAll = true;
                    for(Actor2 actor = Actor2.actorLists[1]; actor != null; actor = actor.next) {
                        actor.messageId = -1;
                        actor.messageOrder = 0;
                    }

                }
                Actor2 target = Actor2.getObjectByIndex(param2);
                // Text ids wrap at 1024 and are offset by 141, e.g. param 1030 gives 147.
                target.messageId = 141 + param % 1024;
                target.messageOrder = offset;
                countdown = target.id;
            } else if (offset < 0) {
                // A negative offset shows the text as a title and stores 12 minus offset, e.g. -1
                // gives 13 and -3 gives 15.
                int i = 13 - offset - 1;
                countdown = 0;
                String s = getStringAt(141 + param % 1024);
                setTitle(s);
                goldCount = i;
            } else {
                countdown = 0;
                new StringBuffer().append("param2 = ").append(param).append(" ").append(currentLevel);
                setTitle(getStringAt(141 + param % 1024));
            }
            // Every branch that did not break early reaches here, so combo progress is reset each
            // time a message is shown.
            setScreenState(1);
            comboCount = 0;
            comboTarget = 0;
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
                if (blinking) {
                    saveData[offset] = 1;
                } else {
                    saveData[offset] = 0;
                }
            } else if (param == 4) {
                new StringBuffer().append("Set RMS data RMS Value = ").append(saveData[param2]);
                saveData[offset] = saveData[param2];
            } else if (param == 5) {
                new StringBuffer().append("Set RMS data temp value = ").append(((int[]) null)[param2]);
                saveData[offset] = (byte)((int[]) null)[param2];
            }
            // Writing index 19 can raise the byte at index 9, but only when the normalized value
            // is larger than it and below 13; the save is then flushed.
            if (offset == 19 && normalizeKey(saveData[offset]) > saveData[9] && normalizeKey(saveData[offset]) < 13) {
                saveData[9] = (byte)normalizeKey(saveData[offset]);
                writeSave();
            }
            break;
        case 113: {
            // Centers the view on the actor: its fixed-point position becomes pixels and half the
            // screen size is subtracted, e.g. an actor at x 300 on a 240-wide screen asks for
            // scroll x 180.
            if (Actor2.getObjectByIndex(param) == null) {
                break;
            }
            Actor2 focus;
            if ((focus = Actor2.getObjectByIndex(param)) != null) {
                x = fromFixed(focus.posX);
                y = fromFixed(focus.posY);
                Behavior.scrollTo(1, x - screenWidth / 2, y - screenHeight / 2);
                // The camera entity takes the scroll values read back from Behavior, not the
                // requested ones, converted back to fixed point.
                int viewX = Behavior.getScrollX(1);
                int viewY = Behavior.getScrollY(1);
                cameraEntity.posX = viewX << 8;
                cameraEntity.posY = viewY << 8;
                bossActor = null;
            }
            break;
        }
        case 114:
            new StringBuffer().append("Load next level called ").append(param);
            new StringBuffer().append(" GetLevelIndex(param2) : ").append(normalizeKey(param)).append(" gameRMSData[RMS.LAST_LEVEL] ").append(saveData[9]).append(" gameMissionMode : ").append(bossMode);
            // Replaces elapsedTime with the whole seconds since its old millisecond value, less
            // elapsedSeconds, e.g. an old value 10000 ms ago with elapsedSeconds 4 leaves 6.
            elapsedTime = (System.currentTimeMillis() - elapsedTime) / 1000L - (long)elapsedSeconds;
            // Outside boss mode, progress is kept: the reached level index only rises, and lives
            // are stored before the flush. In boss mode, score and timers are zeroed instead.
            if (!bossMode) {
                if (normalizeKey(param) > saveData[9]) {
                    saveData[9] = (byte)normalizeKey(param);
                }
                saveData[36] = (byte)Actor2.lives;
                new StringBuffer().append("TRACE SET SPIDEY LIVES ").append(Actor2.lives);
                new StringBuffer().append("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! Save Last Level = ").append(saveData[9]);
                writeSave();
            } else {
                levelScore = bonus = 0;
                elapsedTime = elapsedBase = totalTime = 0L;
                elapsedSeconds = 0;
            }
            new StringBuffer().append("tutorial from extras: ").append(false).append("  cActor.fromExtras: ").append(false);
            // Branch order matters: param 51 comes first, then param 50 or boss mode, and only
            // then does param2 choose between the two plain level loads; any other param2 changes
            // nothing after the save above.
            if (param == 51) {
                writeSave();
                loadType = 2;
                setCommand(4);
                coins = killCount;
                saveSlots[0] = 0;
                // This write comes after the flush made earlier in this branch, so only a later
                // writeSave persists it.
                saveData[9] = 5;
                nextState = 15;
                animator.play(2, 1);
            } else if (param == 50 || bossMode) {
                isHighlighted = false;
                if (bossMode) {
                    coins = killCount;
                }
                saveSlots[0] = 0;
                loadType = 2;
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
                loadType = 3;
                setCommand(19);
                pendingExit = false;
            } else if (param2 == 0) {
                currentLevel = param;
                nextState = 14;
                loadType = 3;
                setCommand(4);
            }
            break;
        case 116: {
            int label = labelIds[param];
            // param indexes labelIds, and the label found there is the item selected.
            selectItem(0, labelIds[param], false);
            break;
        }
        case 118: {
            if (Actor2.getObjectByIndex(param2) == null) {
                break;
            }
            Actor2 target;
            (target = Actor2.getObjectByIndex(param2)).messageId = 141 + param % 1024;
            target.messageOrder = offset;
            break;
        }
        case 119:
            if (param < 2) {
                new StringBuffer().append("Set false/true TEMP Value  = ").append(param);
                ((int[]) null)[offset] = (byte)param;
            } else if (param == 2) {
                new StringBuffer().append("Set variable TEMP").append(offset).append("Value  = ").append(param2);
                ((int[]) null)[offset] = (byte)param2;
            } else if (param == 3) {
                if (blinking) {
                    ((int[]) null)[offset] = 1;
                } else {
                    ((int[]) null)[offset] = 0;
                }
            } else if (param == 4) {
                new StringBuffer().append("Set TEMP data TEMP Value = ").append(((int[]) null)[param2]);
                ((int[]) null)[offset] = (byte)((int[]) null)[param2];
            } else if (param == 5) {
                new StringBuffer().append("Set TEMP data temp value = ").append(((int[]) null)[param2]);
                ((int[]) null)[offset] = (byte)((int[]) null)[param2];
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
                zone.remove();
            }
            activeZone = null;
            activeZoneId = -1;
            Actor2.battleZoneState = 0;
            break;
        }
        case 121:
            new StringBuffer().append("CALLING TRANSITION IN/OUT ? ").append(param);
            new StringBuffer().append("CALLING TRANSITION EFFECT ").append(param2);
            // The pair (1,0) sets animation state 1, (1,1) sets 0 and restarts cutsceneOffset, and
            // any other pair sets -1.
            if (param == 1 && param2 == 0) {
                animState = 1;
            } else if (param == 1 && param2 == 1) {
                animState = 0;
                cutsceneOffset = 0;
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
            if (Actor2.getObjectByIndex(param) == null) {
                break;
            }
            Actor2.getObjectByIndex(param).setAction(1);
            break;
        case 125: {
            new StringBuffer().append("Setting ground, ").append(param).append(" ").append(param2);
            // Moves actor param onto ground param2 while keeping its offset above the ground base;
            // a missing actor or ground ends the command with nothing changed.
            if (Actor2.getObjectByIndex(param) == null || Actor2.getObjectByIndex(param2) == null) {
                break;
            }
            Actor2 mover = Actor2.getObjectByIndex(param);
            Actor2 ground = Actor2.getObjectByIndex(param2);
            Actor2 previousGround;
            // A groundId of 0 means no ground yet, so the new ground stands in as the previous one
            // and deltaY comes out 0.
            if (mover.groundId == 0) {
                previousGround = ground;
            } else {
                previousGround = Actor2.getObjectByIndex(mover.groundId);
            }
            // deltaY is the shift between the two base heights, e.g. previous base 100 and new
            // base 140 pixels give 40 pixels, or 10240 in fixed point.
            int deltaY = ground.baseCoords[1] - previousGround.baseCoords[1];
            int offsetY = mover.posY - previousGround.baseCoords[1];
            int newY = ground.baseCoords[1] + offsetY;
            // newHeight always equals deltaY, because offsetY cancels the mover's own position.
            int newHeight = newY - mover.posY;
            mover.groundId = ground.id;
            // For this type and subtype, a lower ground adds to height while a higher ground
            // replaces height outright; other actors always add deltaY.
            if ((mover.type == 5 || mover.type == 35) && mover.subType == 84) {
                new StringBuffer().append(ground.id).append(" Set Y = ").append(newY >> 8).append(" Height = ").append(newHeight >> 8);
                mover.posY += deltaY;
                if (newHeight < 0) {
                    mover.height += newHeight;
                } else {
                    mover.height = newHeight;
                }
            } else {
                mover.posY += deltaY;
                mover.height += deltaY;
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
            if ((target = Actor2.getObjectByIndex(param)).type == 4) {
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
                playTime = param;
                dialogScene.play(param + (param2 != 1 ? 0 : 21), -1);
                // The player stays busy until command 128 releases it.
                player.busy = true;
                if (param2 == 1) {
                    cursorIndex = 250;
                } else {
                    cursorIndex = 0;
                }
            }
            break;
        case 128:
            player.busy = false;
            abortFlag = false;
            // In main mode 2 the cinematic ends and game state resets before the next cinematic
            // starts.
            if (mainMode == 2) {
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
            if (Actor2.getObjectByIndex(param) == null) {
                break;
            }
            Actor2 ground = Actor2.getObjectByIndex(param);
            // Puts the player directly on the ground with zero height, without the offset keeping
            // of command 125.
            player.height = 0;
            Actor2.currentGround = ground;
            player.groundId = ground.id;
            break;
        }
        case 130:
            flipped = !flipped;
            // Uses the current height to move the player's position when flipping.
            player.posY -= player.height;
            break;
        case 131:
            // The assignment toggles frozen, and the new value picks the branch: mode 101 when it
            // became true, otherwise height and action are reset.
            if (frozen = !frozen) {
                player.setMode(101);
                break;
            } else {
                player.height = 0;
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
                Actor2.getObjectByIndex(param);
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
            if ((selectedActor = Actor2.getObjectByIndex(param)) != null) {
                setScreenState(5);
            }
            break;
        case 136:
            overlayType = param;
            overlayParam = param2;
            break;
        case 137:
            debugMode = true;
            // The state index is clamped to the last state, e.g. param 7 with 5 states becomes 4.
            // Reaching the end sets lastStateReached and, unless param2 is 1, saves the player's
            // position and ground.
            if (param >= player.stateCount) {
                param = player.stateCount - 1;
                Actor2.lastStateReached = true;
                if (param2 != 1) {
                    Actor2.savedX = player.posX;
                    Actor2.savedY = player.posY;
                    Actor2.savedGround = Actor2.currentGround;
                }
            }
            // param2 4 sets the state through forceState; every other value uses changeState.
            if (param2 == 4) {
                player.forceState(param, 0, 0, true);
            } else {
                player.changeState(param);
            }
            Actor2.actionLocked = false;
            // param2 1 also enters mode 102 with an action timer of 200; every call sets a grace
            // timer of 500.
            if (param2 == 1) {
                player.setMode(102);
                player.actionTimer = 200;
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
            if ((target = Actor2.getObjectByIndex(param)) != null) {
                new StringBuffer().append("removing ").append(target);
                // The target is marked with type -1 rather than removed here; a missing index
                // changes nothing.
                target.type = -1;
            } else {
                new StringBuffer().append("Enemy : ").append(param).append(" does not exist. But..at least the game didnt crash, right?");
            }
            break;
        }
        case 143:
            player.height = 0;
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
            if ((marker = Actor2.getObjectByIndex(param)) != null && marker.type == 19) {
                new StringBuffer().append("ground : ").append(marker.id).append(" disabled? ").append(param2 == 0);
                marker.disabled = param2 == 0;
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
            Actor2.postEvent(new int[] {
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
            if ((target = Actor2.getObjectByIndex(param)) != null && target.type == 8) {
                target.activate();
            }
            break;
        }
        case 153:
            // Integer division by the frame length, e.g. 1500 over 50 gives 30, and 1520 over 50
            // also gives 30.
            pendingMessages = param / frameDelta;
            break;
        case 154:
            player.variant = param;
            break;
        case 155: {
            Actor2 target;
            if ((target = Actor2.getObjectByIndex(param)) != null) {
                // param2 0 hides the shadow; any other value shows it.
                target.hideShadow = param2 == 0;
                new StringBuffer().append("Hide Shadow = ").append(target.hideShadow);
            }
            break;
        }
        case 156: {
            Actor2 drone;
            // Only type 31 actors that have at least one state are given action 125.
            if ((drone = Actor2.getObjectByIndex(param)) != null && drone.type == 31 && drone.stateCount > 0) {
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
            if (Actor2.findByType(param, 3) != null) {
                Actor2.findByType(param, 3).remove();
            } else {
                new StringBuffer().append(param).append(" IS NOT A BATTLEZONE OR IS ALREADY GONE!!!!!!!!!!!");
            }
            break;
        default:
            break;
        }
    }

}
