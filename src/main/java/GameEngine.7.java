/**
 * Plays scripted tracks stored in one shared byte buffer, where each track is a run of keyframes
 * that fire commands when a frame count is reached. advanceTrack is the per-track step. It counts
 * frames and executes a keyframe's commands when its time arrives. It then looks ahead to the next
 * keyframe to work out per-frame steps that glide the camera, an object or a mover between
 * keyframes. updateTracks drives the foreground range of tracks each frame, and updateBackground
 * drives the other active tracks, handing finished ones to startTrack or stopTrack. All state is
 * static and held in parallel arrays indexed by track number, and many commands are forwarded to
 * runCommand or updatePanel with -1 filling unused argument slots.
 */
public final class GameEngine extends GameCanvas implements LayoutConstants, ScreenSize, Updatable {
    private static boolean levelReady;
    private static int[] scratchBuffer = new int[30];
    private static int[] bonusTable;
    private static boolean backRequested;
    private static byte lastCommandType;
    private static int backgroundCount;
    /**
     * Holds all track data; every track reads its keyframes from here at the offsets kept in
     * layerC, layerB and trackEnd.
     */
    private static byte[] byteBuffer;
    /**
     * Marks which tracks updateBackground may advance; a marked track inside the foreground range
     * is still skipped there.
     */
    private static boolean[] backgroundActive;
    /**
     * Frame count per track, raised once per advanceTrack call and compared with each keyframe's
     * absolute 16-bit time; firing a keyframe does not reset it.
     */
    private static int[] frameCounters;
    /**
     * Chooses what a track animates between keyframes: 1 moves the camera and its layers, 2 moves
     * objects[index], 3 moves movers[index]; any other value only runs commands.
     */
    private static byte[] trackType;
    /**
     * Per-track option bits: the 1 bit enables the between-keyframe steps, and the 2 bit sends a
     * finished background track to startTrack instead of stopTrack.
     */
    private static byte[] bitBuffer;
    /**
     * Offset of the keyframe executed most recently, copied from layerC just before the cursor
     * moves on.
     */
    private static int[] layerB;
    /**
     * Offset of the next keyframe to fire, or -1 once the cursor has reached trackEnd;
     * advanceTrack reports the track as finished from then on.
     */
    private static int[] layerC;
    /**
     * Offset one past a track's last byte; a cursor at or beyond it ends the track.
     */
    private static int[] trackEnd;
    /**
     * Per-frame X step in scaled units, added between keyframes and zeroed every time a keyframe
     * fires.
     */
    private static int[] layerE;
    /**
     * Per-frame Y step, the partner of layerE with the same lifetime.
     */
    private static int[] colOffsets;
    /**
     * Objects moved by type 2 tracks, indexed by track number, so the entry at a track's own index
     * must be filled before the track runs.
     */
    private static Actor[] objects;
    /**
     * Actors moved by type 3 tracks, indexed by track number in the same way as objects.
     */
    private static Actor[] movers;
    /**
     * Per-frame step added to an object's maxHealth by type 2 tracks; zero means the field is left
     * alone.
     */
    private static int[] cachedRows;
    /**
     * Foreground tracks form the contiguous range activeTrackStart to activeTrackStart +
     * activeTrackCount - 1; updateTracks advances them and updateBackground skips them.
     */
    private static int activeTrackCount;
    private static int activeTrackStart;
    /**
     * While true, between-keyframe steps are not applied and opcodes 60, 68, 74 and 77 skip their
     * command, but frame counters keep rising.
     */
    private static boolean dialogActive;
    /**
     * Cleared by both camera placement opcodes, 11 and 12.
     */
    private static Actor activeEntity;
    /**
     * Compared when track 1 ends to decide whether tileSets[16] is also released.
     */
    private static int cinematicId;
    public static Model layerOne;
    public static Model glowSprite;
    public static Model fourthLayer;
    private static Sprite bannerSprite;
    /**
     * Set when a camera command or camera step already ran Actor.updateAll this frame, so
     * updateTracks does not run it a second time.
     */
    private static boolean cameraMoved;
    public static Actor camera;
    /**
     * Halved to centre camera targets for opcode 12 and for its look-ahead step.
     */
    public static int screenWidth2;
    public static int screenHeight2;
    /**
     * Read by opcode 57, which runs its command only when this is true, and by opcode 59, which
     * runs only when it is false.
     */
    private static boolean conditionResult;

    // A keyframe is a 16-bit frame time, a command count and the commands with their little-endian arguments.
    private static boolean advanceTrack(int index) {
        // Returns true only when the track had already ended before this call. The call that fires
        // the last keyframe still returns false, so callers see completion one frame later.
        if (layerC[index] == -1) {
            // When track 1 of this cinematic ends, tileSets[16] is released and nulled; later
            // calls find null and do not release it again.
            if (index == 1 && cinematicId == 1646 && Actor.tileSets[16] != null) {
                Actor.tileSets[16].release();
                Actor.tileSets[16] = null;
            }
            return true;
        }
        // Raised before the compare and on every call, even during dialogs. Because the match is
        // an equality test on a counter that never resets here, keyframe times must strictly
        // increase; a time already passed is never matched.
        frameCounters[index]++;
        // Little-endian, low byte first: bytes 0x2C, 0x01 give 0x012C = 300. The short cast makes
        // 0xFF, 0xFF read as -1, and every 16-bit argument read below works the same way.
        short duration = (short) ((byteBuffer[layerC[index] + 1] & 0xFF) << 8 | byteBuffer[layerC[index]] & 0xFF);
        if (frameCounters[index] == duration) {
            // pos now walks the command list; each case must move it forward by exactly its
            // argument size, or the following opcodes are read from the wrong bytes.
            int pos = layerC[index] + 2;
            int count = byteBuffer[pos++] & 0xFF;
            for (int cmd = 0; cmd < count; cmd++) {
                int opcode;
                // Opcodes not listed fall to default, which consumes no argument bytes, so any
                // keyframe opcode with arguments must have a case here.
                switch (opcode = byteBuffer[pos++] & 0xFF) {
                    // Opcode 11 places the view at an absolute top-left position. Part 0 always
                    // moves; parts 1 to 3 move only when their layer model is loaded.
                    case 11: {
                        short arg1 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        Sprite.setPartPosition(0, arg1, arg2);
                        if (layerOne != null) {
                            Sprite.setPartPosition(1, arg1, arg2);
                        }
                        if (glowSprite != null) {
                            Sprite.setPartPosition(2, arg1, arg2);
                        }
                        if (fourthLayer != null) {
                            Sprite.setPartPosition(3, arg1, arg2);
                        }
                        // The camera is read back from part 0's offset rather than taken from the
                        // arguments, so camera and layer 0 hold the same position.
                        camera.posX = GameCanvas.toScaled(Sprite.getOffsetX(0));
                        camera.posY = GameCanvas.toScaled(Sprite.getOffsetY(0));
                        updateViewBounds();
                        // Unlike opcode 12, this refreshes all actors at once and sets
                        // cameraMoved, so updateTracks skips its end-of-frame refresh.
                        Actor.updateAll();
                        cameraMoved = true;
                        activeEntity = null;
                        break;
                    }
                    // Opcode 12 centres the view on a point by subtracting half the screen size.
                    // With screenWidth2 240 and arg1 500, part 0 goes to X 380.
                    case 12: {
                        short arg1 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        int offX = arg1 - screenWidth2 / 2;
                        int offY = arg2 - screenHeight2 / 2;
                        Sprite.setPartPosition(0, offX, offY);
                        if (layerOne != null) {
                            Sprite.setPartPosition(1, offX, offY);
                        }
                        if (glowSprite != null) {
                            Sprite.setPartPosition(2, offX, offY);
                        }
                        if (fourthLayer != null) {
                            Sprite.setPartPosition(3, offX, offY);
                        }
                        camera.posX = GameCanvas.toScaled(Sprite.getOffsetX(0));
                        camera.posY = GameCanvas.toScaled(Sprite.getOffsetY(0));
                        updateViewBounds();
                        // No Actor.updateAll call and no cameraMoved here, so updateTracks
                        // performs that refresh at the end of the frame.
                        activeEntity = null;
                        break;
                    }
                    // Opcode 13 consumes its 1 + 2 + 2 argument bytes and does nothing else in
                    // this method.
                    case 13:
                        pos++;
                        pos += 2;
                        pos += 2;
                        break;
                    case 21: {
                        new StringBuffer().append("Object Track Index ").append(index);
                        short arg1 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        new StringBuffer().append("Object SetPos ").append(index).append(", ").append(arg1).append(", ").append(arg2);
                        // Positions are kept in scaled units, so the keyframe values pass through
                        // toScaled before they are stored.
                        objects[index].posX = GameCanvas.toScaled(arg1);
                        objects[index].posY = GameCanvas.toScaled(arg2);
                        objects[index].refresh();
                        break;
                    }
                    case 22: {
                        int animId = byteBuffer[pos++] & 0xFF;
                        new StringBuffer().append("Object ").append(objects[index].id).append(" SetAnim ").append(animId);
                        objects[index].sprite.setFrame(animId, -1);
                        break;
                    }
                    // Opcode 23 reads a 32-bit little-endian word and ORs it into the object's
                    // flags. Bits 0x800000 and 0x20000000 also set dead and stunned.
                    case 23: {
                        int flags = (byteBuffer[pos + 3] & 0xFF) << 24 | (byteBuffer[pos + 2] & 0xFF) << 16 | (byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF;
                        pos += 4;
                        new StringBuffer().append("Sprite ").append(objects[index].team).append(" mmap ").append(objects[index].aiMode).append(" Object AddFlags ").append(flags);
                        if ((flags & 0x800000) != 0) {
                            objects[index].dead = true;
                        }
                        if ((flags & 0x20000000) != 0) {
                            new StringBuffer().append("Stop the Object Anim at Index = ").append(index);
                            objects[index].stunned = true;
                        }
                        objects[index].flags |= flags;
                        break;
                    }
                    // Opcode 24 clears only the given bits from flags. For the same two bits, it
                    // resets dead and stunned.
                    case 24: {
                        int flags = (byteBuffer[pos + 3] & 0xFF) << 24 | (byteBuffer[pos + 2] & 0xFF) << 16 | (byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF;
                        pos += 4;
                        new StringBuffer().append("Sprite ").append(objects[index].team).append(" mmap ").append(objects[index].aiMode).append(" Object RemoveFlags ").append(flags);
                        if ((flags & 0x800000) != 0) {
                            objects[index].dead = false;
                        }
                        if ((flags & 0x20000000) != 0) {
                            new StringBuffer().append("Resume the Object Anim  at Index = ").append(index);
                            objects[index].stunned = false;
                        }
                        objects[index].flags &= ~flags;
                        break;
                    }
                    // Opcode 25 writes maxHealth only for objects whose hasAnimation is true;
                    // otherwise the value is dropped. A type 2 look-ahead can later glide the same
                    // field through cachedRows.
                    case 25: {
                        new StringBuffer().append("Object Track Index ").append(index);
                        short arg1 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        new StringBuffer().append("Object SetScale ").append(index).append(", Scale ").append(arg1);
                        if (objects[index].hasAnimation()) {
                            objects[index].maxHealth = arg1;
                            break;
                        }
                        new StringBuffer().append("Can not set scale id: ").append(objects[index].id);
                        break;
                    }
                    // Opcode 26 stores the count in Actor.cooldownTicks and this object's id in
                    // Actor.fleeTicks; the type 2 look-ahead tests both before setting
                    // Actor.effectId.
                    case 26: {
                        new StringBuffer().append("Object Track Index ").append(index);
                        short arg1 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        new StringBuffer().append("Object SetGhost ").append(index).append(", Ghost Num ").append(arg1);
                        Actor.cooldownTicks = arg1;
                        Actor.fleeTicks = objects[index].id;
                        break;
                    }
                    // Opcodes 31 and 32 only consume four and two argument bytes.
                    case 31:
                        pos += 2;
                        pos += 2;
                        break;
                    case 32:
                        pos += 2;
                        break;
                    // Opcodes 34 to 36 pass two, three or four arguments to updatePanel and pad
                    // the remaining slots with -1.
                    case 34: {
                        short arg1 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        updatePanel(arg1, arg2, -1, -1);
                        break;
                    }
                    case 35: {
                        short arg1 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        short arg3 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        updatePanel(arg1, arg2, arg3, -1);
                        break;
                    }
                    case 36: {
                        short arg1 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        short arg3 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        short arg4 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        updatePanel(arg1, arg2, arg3, arg4);
                        break;
                    }
                    // Opcodes 37 to 39 pass their first argument to runCommand as the command
                    // number and fill unused slots with -1.
                    case 37: {
                        short arg1 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        runCommand(arg1, -1, -1, -1, -1);
                        break;
                    }
                    case 38: {
                        short arg1 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        runCommand(arg1, arg2, -1, -1, -1);
                        break;
                    }
                    case 39: {
                        short arg1 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        short arg3 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        runCommand(arg1, arg2, arg3, -1, -1);
                        break;
                    }
                    // Opcode 41 places a mover directly; unlike opcode 21, no refresh follows.
                    case 41: {
                        short arg1 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        movers[index].posX = GameCanvas.toScaled(arg1);
                        movers[index].posY = GameCanvas.toScaled(arg2);
                        break;
                    }
                    case 42: {
                        int animId = byteBuffer[pos++] & 0xFF;
                        movers[index].sprite.setFrame(animId, -1);
                        break;
                    }
                    // For movers, the 0x800000 bit is handled alone: when it is present only dead
                    // is set and no bit reaches flags. Otherwise the word is ORed into flags, as
                    // in opcode 23.
                    case 43: {
                        int flags = (byteBuffer[pos + 3] & 0xFF) << 24 | (byteBuffer[pos + 2] & 0xFF) << 16 | (byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF;
                        pos += 4;
                        if ((flags & 0x800000) != 0) {
                            movers[index].dead = true;
                            break;
                        }
                        movers[index].flags |= flags;
                        break;
                    }
                    // Mirror of opcode 43: a word holding 0x800000 only clears dead, and any other
                    // word is cleared from flags.
                    case 44: {
                        int flags = (byteBuffer[pos + 3] & 0xFF) << 24 | (byteBuffer[pos + 2] & 0xFF) << 16 | (byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF;
                        pos += 4;
                        if ((flags & 0x800000) != 0) {
                            movers[index].dead = false;
                            break;
                        }
                        movers[index].flags &= ~flags;
                        break;
                    }
                    // Opcodes 50 to 56 and 58 each map to a fixed runCommand number and pass their
                    // arguments after it.
                    case 50: {
                        short arg1 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        new StringBuffer().append("START CINEMATIC CCMD CALL  ").append(arg1).append("   ").append(arg2);
                        new StringBuffer().append("Starting ").append(arg2);
                        runCommand(100, arg1, arg2, -1, -1);
                        break;
                    }
                    case 51: {
                        short arg1 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        runCommand(104, arg1, arg2, -1, -1);
                        break;
                    }
                    case 52: {
                        short arg1 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        runCommand(105, arg1, arg2, -1, -1);
                        break;
                    }
                    case 53: {
                        short arg1 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        runCommand(103, arg1, -1, -1, -1);
                        break;
                    }
                    case 54: {
                        short arg1 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        runCommand(106, arg1, -1, -1, -1);
                        break;
                    }
                    // Opcode 55 reads all five shorts first so pos stays aligned. It then issues
                    // 104 with the first two, 105 with the last two, and 106 with the middle one,
                    // in that order.
                    case 55: {
                        short arg1 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        short arg3 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        short arg4 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        short arg5 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        runCommand(104, arg1, arg2, -1, -1);
                        runCommand(105, arg4, arg5, -1, -1);
                        runCommand(106, arg3, -1, -1, -1);
                        break;
                    }
                    case 56: {
                        short arg1 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        runCommand(107, arg1, arg2, -1, -1);
                        break;
                    }
                    // Opcode 57 takes the command number itself from the data and runs it only
                    // when conditionResult is true.
                    case 57: {
                        short arg1 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        short arg3 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        short arg4 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        if (conditionResult) {
                            runCommand(arg1, arg2, arg3, arg4, -1);
                            break;
                        }
                        break;
                    }
                    case 58: {
                        short arg1 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        runCommand(109, arg1, arg2, -1, -1);
                        break;
                    }
                    // Opcode 59 is the opposite test: command 110 runs only while conditionResult
                    // is false.
                    case 59: {
                        short arg1 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        short arg3 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        short arg4 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        if (!conditionResult) {
                            runCommand(110, arg1, arg2, arg3, arg4);
                            break;
                        }
                        break;
                    }
                    // Opcodes 60, 68, 74 and 77 skip their command while a dialog is active, but
                    // their arguments are still consumed so the cursor stays aligned.
                    case 60: {
                        short arg1 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        short arg3 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        short arg4 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        if (!dialogActive) {
                            runCommand(111, arg1, arg2, arg3, arg4);
                            break;
                        }
                        break;
                    }
                    case 61: {
                        short arg1 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        short arg3 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        runCommand(112, arg1, arg2, arg3, -1);
                        break;
                    }
                    case 62: {
                        short arg1 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        runCommand(113, arg1, -1, -1, -1);
                        break;
                    }
                    // Opcode 63 runs a command chosen by the data, with no condition attached.
                    case 63: {
                        short arg1 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        short arg3 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        short arg4 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        runCommand(arg1, arg2, arg3, arg4, -1);
                        break;
                    }
                    // Opcodes 64 to 73, 76 and 78 each forward to one fixed command number.
                    case 64: {
                        short arg1 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        runCommand(116, arg1, arg2, -1, -1);
                        break;
                    }
                    case 65: {
                        short arg1 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        short arg3 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        runCommand(118, arg1, arg2, arg3, -1);
                        break;
                    }
                    case 66: {
                        short arg1 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        short arg3 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        runCommand(119, arg1, arg2, arg3, -1);
                        break;
                    }
                    case 67: {
                        short arg1 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        runCommand(121, arg1, arg2, -1, -1);
                        break;
                    }
                    case 68: {
                        short arg1 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        short arg3 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        if (!dialogActive) {
                            runCommand(122, arg1, arg2, arg3, -1);
                            break;
                        }
                        break;
                    }
                    case 69: {
                        short arg1 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        runCommand(123, arg1, -1, -1, -1);
                        break;
                    }
                    case 70: {
                        short arg1 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        runCommand(124, arg1, -1, -1, -1);
                        break;
                    }
                    case 71: {
                        short arg1 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        runCommand(129, arg1, -1, -1, -1);
                        break;
                    }
                    case 72: {
                        short arg1 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        short arg3 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        runCommand(134, arg1, arg2, arg3, -1);
                        break;
                    }
                    case 73: {
                        short arg1 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        runCommand(135, arg1, -1, -1, -1);
                        break;
                    }
                    case 74: {
                        short arg1 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        if (!dialogActive) {
                            runCommand(136, arg1, arg2, -1, -1);
                            break;
                        }
                        break;
                    }
                    // Opcode 75 looks up arg1 with findActor only when it is positive. The other
                    // four shorts are read even when no target is found, which keeps the cursor
                    // aligned.
                    case 75: {
                        Actor target = null;
                        short arg1 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        if (arg1 > 0) {
                            target = Actor.findActor(arg1, 1);
                        }
                        short arg2 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        short arg3 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        short arg4 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        short arg5 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        // Only actors of these four types take the data; any other target leaves
                        // its fields untouched.
                        if (target != null && (target.type == 2 || target.type == 43 || target.type == 37 || target.type == 5)) {
                            // The array is created on first use and reused by later opcode 75
                            // commands.
                            if (target.animFrames == null) {
                                target.animFrames = new int[4];
                            }
                            // Stores the first point and the distance to the second. For example,
                            // arg2 10, arg3 20, arg4 50 and arg5 80 give 10, 20, 40 and 60 before
                            // scaling.
                            target.animFrames[0] = GameCanvas.toScaled(arg2);
                            target.animFrames[1] = GameCanvas.toScaled(arg3);
                            target.animFrames[2] = GameCanvas.toScaled(arg4 - arg2);
                            target.animFrames[3] = GameCanvas.toScaled(arg5 - arg3);
                        }
                        break;
                    }
                    case 76: {
                        short arg1 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        runCommand(173, arg1, -1, -1, -1);
                        break;
                    }
                    case 77: {
                        short arg1 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        short arg3 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        short arg4 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        if (!dialogActive) {
                            runCommand(180, arg1, arg2, arg3, arg4);
                            break;
                        }
                        break;
                    }
                    case 78: {
                        short arg1 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                        pos += 2;
                        runCommand(186, arg1, arg2, -1, -1);
                        break;
                    }
                    default:
                        break;
                }
            }
            // Steps are cleared before the look-ahead, so if the next keyframe has no matching
            // move command, the target stays still until then.
            layerE[index] = 0;
            colOffsets[index] = 0;
            cachedRows[index] = 0;
            // layerC still points at the keyframe just executed, so layerB records its start
            // before the cursor moves.
            layerB[index] = layerC[index];
            // pos is now just past the last command; reaching trackEnd marks the track finished,
            // and the next call returns true.
            if (pos >= trackEnd[index]) {
                layerC[index] = -1;
            } else {
                // Work out the per-frame steps toward the next keyframe.
                layerC[index] = pos;
                // frame equals the time of the keyframe just fired, so keyTime - frame is the
                // number of calls until the next one. A keyframe at 10 with the next at 40 gives
                // 30 steps.
                int frame = frameCounters[index];
                short keyTime = (short) ((byteBuffer[pos + 1] & 0xFF) << 8 | byteBuffer[pos] & 0xFF);
                switch (trackType[index]) {
                    // Camera tracks inspect only the first command of the next keyframe: pos + 2
                    // is the count byte, pos + 3 the first opcode, and its two shorts start at pos
                    // + 4.
                    case 1:
                        if (byteBuffer[pos + 3] == 11) {
                            short arg2 = (short) ((byteBuffer[pos + 4 + 1] & 0xFF) << 8 | byteBuffer[pos + 4] & 0xFF);
                            short arg3 = (short) ((byteBuffer[pos + 6 + 1] & 0xFF) << 8 | byteBuffer[pos + 6] & 0xFF);
                            // The scaled distance from part 0's current offset to the target, and
                            // the scaled frame count, go to GameCanvas.rate, whose result is added
                            // once per frame. For example, X 100 to 400 with 30 frames left passes
                            // toScaled(300) and toScaled(30).
                            layerE[index] = GameCanvas.rate(GameCanvas.toScaled(arg2 - Sprite.getOffsetX(0)), GameCanvas.toScaled(keyTime - frame));
                            colOffsets[index] = GameCanvas.rate(GameCanvas.toScaled(arg3 - Sprite.getOffsetY(0)), GameCanvas.toScaled(keyTime - frame));
                            break;
                        } else if (byteBuffer[pos + 3] == 12) {
                            // Opcode 12 targets are centred here exactly as when the command
                            // executes, so the steps head for the same position the command will
                            // set.
                            int targetX = ((short) ((byteBuffer[pos + 4 + 1] & 0xFF) << 8 | byteBuffer[pos + 4] & 0xFF)) - (screenWidth2 / 2);
                            int targetY = ((short) ((byteBuffer[pos + 6 + 1] & 0xFF) << 8 | byteBuffer[pos + 6] & 0xFF)) - (screenHeight2 / 2);
                            layerE[index] = GameCanvas.rate(GameCanvas.toScaled(targetX - Sprite.getOffsetX(0)), GameCanvas.toScaled(keyTime - frame));
                            colOffsets[index] = GameCanvas.rate(GameCanvas.toScaled(targetY - Sprite.getOffsetY(0)), GameCanvas.toScaled(keyTime - frame));
                            break;
                        }
                        break;
                    case 2: {
                        // Object tracks scan every command of the next keyframe and skip argument
                        // bytes by opcode. Opcodes other than 21 to 25 skip none, so these
                        // keyframes must hold only those opcodes for the scan to stay aligned.
                        int scan = pos + 2;
                        int n = byteBuffer[scan++] & 0xFF;
                        for (int k = 0; k < n; k++) {
                            int at = scan++;
                            if (byteBuffer[at] == 21) {
                                short arg2 = (short) ((byteBuffer[scan + 1] & 0xFF) << 8 | byteBuffer[scan] & 0xFF);
                                scan += 2;
                                short arg3 = (short) ((byteBuffer[scan + 1] & 0xFF) << 8 | byteBuffer[scan] & 0xFF);
                                scan += 2;
                                // The distance comes from GameCanvas.difference between the target
                                // and the object's position now, not its position when the
                                // previous keyframe fired.
                                layerE[index] = GameCanvas.rate(GameCanvas.difference(GameCanvas.toScaled(arg2), objects[index].posX), GameCanvas.toScaled(keyTime - frame));
                                colOffsets[index] = GameCanvas.rate(GameCanvas.difference(GameCanvas.toScaled(arg3), objects[index].posY), GameCanvas.toScaled(keyTime - frame));
                                int dir;
                                // When this object is the one named by opcode 26 and the count is
                                // positive, a non-zero direction index of the new step is written
                                // to Actor.effectId; direction 0 leaves it unchanged.
                                if (objects[index].id == Actor.fleeTicks && Actor.cooldownTicks > 0 && (dir = GameCanvas.directionIndex(layerE[index], colOffsets[index])) != 0) {
                                    Actor.effectId = dir;
                                }
                            } else if (byteBuffer[at] == 25) {
                                short arg2 = (short) ((byteBuffer[scan + 1] & 0xFF) << 8 | byteBuffer[scan] & 0xFF);
                                scan += 2;
                                // The maxHealth step uses the raw value difference, which is not
                                // passed through toScaled, over the scaled frame count.
                                cachedRows[index] = GameCanvas.rate(arg2 - objects[index].maxHealth, GameCanvas.toScaled(keyTime - frame));
                            } else if (byteBuffer[at] == 22) {
                                scan++;
                            } else if (byteBuffer[at] == 23 || byteBuffer[at] == 24) {
                                scan += 4;
                            }
                        }
                        break;
                    }
                    case 3:
                        // Mover tracks, like camera tracks, look only at the first command and act
                        // only on opcode 41.
                        if (byteBuffer[pos + 3] == 41) {
                            short arg2 = (short) ((byteBuffer[pos + 4 + 1] & 0xFF) << 8 | byteBuffer[pos + 4] & 0xFF);
                            short arg3 = (short) ((byteBuffer[pos + 6 + 1] & 0xFF) << 8 | byteBuffer[pos + 6] & 0xFF);
                            layerE[index] = GameCanvas.rate(GameCanvas.difference(GameCanvas.toScaled(arg2), movers[index].posX), GameCanvas.toScaled(keyTime - frame));
                            colOffsets[index] = GameCanvas.rate(GameCanvas.difference(GameCanvas.toScaled(arg3), movers[index].posY), GameCanvas.toScaled(keyTime - frame));
                            break;
                        }
                        break;
                    default:
                        break;
                }
            }
        } else if (!dialogActive && (bitBuffer[index] & 1) != 0) {
            // Between keyframes: apply the per-frame steps.
            switch (trackType[index]) {
                // Adds the step to part 0's scaled offset and writes the result in pixels to every
                // loaded layer. It then re-reads the camera from part 0 so camera and layers
                // agree.
                case 1:
                    camera.posX = GameCanvas.toScaled(Sprite.getOffsetX(0)) + layerE[index];
                    camera.posY = GameCanvas.toScaled(Sprite.getOffsetY(0)) + colOffsets[index];
                    Sprite.setPartPosition(0, GameCanvas.toPixels(camera.posX), GameCanvas.toPixels(camera.posY));
                    if (layerOne != null) {
                        Sprite.setPartPosition(1, GameCanvas.toPixels(camera.posX), GameCanvas.toPixels(camera.posY));
                    }
                    if (glowSprite != null) {
                        Sprite.setPartPosition(2, GameCanvas.toPixels(camera.posX), GameCanvas.toPixels(camera.posY));
                    }
                    if (fourthLayer != null) {
                        Sprite.setPartPosition(3, GameCanvas.toPixels(camera.posX), GameCanvas.toPixels(camera.posY));
                    }
                    camera.posX = GameCanvas.toScaled(Sprite.getOffsetX(0));
                    camera.posY = GameCanvas.toScaled(Sprite.getOffsetY(0));
                    updateViewBounds();
                    // Actors are refreshed here and cameraMoved is set, so updateTracks does not
                    // refresh them again this frame.
                    Actor.updateAll();
                    cameraMoved = true;
                    break;
                case 2:
                    // Objects accumulate the step in scaled units each frame, and refresh follows
                    // the move as it does for opcode 21.
                    objects[index].posX += layerE[index];
                    objects[index].posY += colOffsets[index];
                    objects[index].refresh();
                    // maxHealth changes only when a scale step was found in the next keyframe.
                    if (cachedRows[index] != 0) {
                        objects[index].maxHealth += cachedRows[index];
                        break;
                    }
                    break;
                case 3:
                    // Movers take the step with no refresh and no maxHealth change.
                    movers[index].posX += layerE[index];
                    movers[index].posY += colOffsets[index];
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Advances every foreground track once and returns true only when all of them have ended. &=
     * is used rather than &&, so tracks after a finished one are still advanced.
     */
    private static boolean updateTracks() {
        boolean done = true;
        // Cleared first so that only camera moves made during this frame suppress the refresh
        // below.
        cameraMoved = false;
        for (int i = 0; i < activeTrackCount; i++) {
            done &= advanceTrack(activeTrackStart + i);
        }
        // Actors are refreshed once per frame: here, but only when neither opcode 11 nor a camera
        // step has already done it.
        if (!cameraMoved) {
            Actor.updateAll();
        }
        return done;
    }

    /**
     * Advances active tracks outside the foreground range. updateTracks already advances the
     * foreground tracks, so stepping them here too would move them twice per frame.
     */
    private static void updateBackground() {
        for (int index = 0; index < backgroundCount; index++) {
            boolean finished;
            // finished is assigned only after the first two tests pass, so inactive and foreground
            // tracks are never advanced here.
            if (backgroundActive[index] && (index < activeTrackStart || index >= activeTrackStart + activeTrackCount) && (finished = advanceTrack(index))) {
                // The 2 bit chooses the path: bitBuffer 3 applies steps between keyframes and goes
                // to startTrack(index, true) when done, while 1 goes to stopTrack.
                if ((bitBuffer[index] & 2) != 0) {
                    startTrack(index, true);
                } else {
                    stopTrack(index);
                    new StringBuffer().append("Background Cinematic ").append(index).append(" Stopped");
                }
            }
        }
    }
}
