/*
 * Parses a packed table of cinematics and plays their tracks. loadCinematicData must run first: it
 * reads each cinematic's id and track count, walks every track's command stream to record where
 * each track begins, and sizes all the per-track arrays. The start, stop and end methods then find
 * a cinematic by id, work out its track range by summing the track counts of the cinematics before
 * it, and start or stop each track in that range. All state is static, so every caller shares one
 * set of tracks and one active range.
 */
import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Tuning, ScreenLayout, Runnable
{

	private static String statusText;
	/**
	 * Set to 5 by startCinematicById when a save is requested.
	 */
	private static int pendingScreen;
	private static int[] bufferA;
	public static final int[] slotOrder;
	private static int[] levelSizes;
	private static int[] hitSizes;
	private static int[] fruitIds;
	/**
	 * Number of cinematics in the loaded table, taken from its first byte.
	 */
	private static int cinematicCount;
	/**
	 * Cinematic ids, one per cinematic, in table order; every lookup by id compares against this
	 * array.
	 */
	private static short[] charWidths;
	/**
	 * Track count per cinematic, so a cinematic's first global track index is the sum of the
	 * entries before it.
	 */
	private static byte[] keyMap;
	private static int totalTracks;
	/**
	 * Byte offset of each track's header in byteData, plus one extra entry after the last track
	 * holding the end offset, so track i always ends where track i+1 begins.
	 */
	private static short[] tileFlags;
	private static byte[] byteData;
	private static boolean[] trackActive;
	private static int[] trackStartTimes;
	private static byte[] trackType;
	private static byte[] trackFlags;
	private static int[] trackLoopStarts;
	private static int[] trackDataPos;
	private static int[] trackEnd;
	private static int[] trackElapsed;
	private static int[] trackOffsetY;
	/**
	 * Sprite bound to each type 2 track; it receives event 22 when the track starts and event 23
	 * when it stops.
	 */
	private static Sprite[] objectSprites;
	private static Sprite[] backgroundSprites;
	/**
	 * Track range of the current cinematic; endCinematic stops exactly this range.
	 */
	private static int activeTrackCount;
	private static int activeTrackStart;
	private static boolean hasSave;
	private static Sprite currentSprite;
	private static int gameStateCounter;
	public static Sprite cinematicActor;

    /**
     * Table layout: a count byte, then per cinematic a little-endian 2-byte id and a track-count
     * byte, then the track bodies in order. For two cinematics with counts 3 and 2, totalTracks is
     * 5 and tileFlags gets 6 entries.
     */
    private static void loadCinematicData(byte[] src) {
        totalTracks = 0;
        short off = 1;
        int i;
        charWidths = new short[cinematicCount = src[0] & 0xff];
        keyMap = new byte[cinematicCount];

        new StringBuffer().append("_nCinematicsCount=").append(cinematicCount);
        for (i = 0; i < cinematicCount; i++) {
            // Low byte first: bytes 0x10, 0x02 give the id 0x0210.
            charWidths[i] = (short)(((src[off+1] & 0xff) << 8) | (src[off] & 0xff));
            off += 2;
            keyMap[i] = src[off++];
            totalTracks += keyMap[i];
        }

        new StringBuffer().append("total tracks: ").append(totalTracks);

        tileFlags = new short[totalTracks + 1];
        trackActive = new boolean[totalTracks];
        trackStartTimes = new int[totalTracks];
        trackType = new byte[totalTracks];
        trackFlags = new byte[totalTracks];
        trackLoopStarts = new int[totalTracks];
        trackDataPos = new int[totalTracks];
        trackEnd = new int[totalTracks];
        trackElapsed = new int[totalTracks];
        trackOffsetY = new int[totalTracks];
        objectSprites = new Sprite[totalTracks];
        backgroundSprites = new Sprite[totalTracks];

        // The source array is kept, not copied, because startTrack reads actor ids from it later.
        byteData = src;
        int trackIndex = 0;
        for (int cinematicIndex = 0; cinematicIndex < cinematicCount; cinematicIndex++) {
            for (int t = 0; t < keyMap[cinematicIndex]; t++) {
                // Each track body is a type byte, a flags byte, an extra 2-byte field for types 2
                // and 3, a little-endian command count, and then the commands.
                tileFlags[trackIndex] = off;
                byte type = src[off];
                trackType[trackIndex] = type;
                trackFlags[trackIndex] = src[off+1];
                off += 2;

                if (type == 2 || type == 3) {
                    off += 2;
                }

                short commandCount = (short)(((src[off + 1] & 0xff) << 8) | (src[off] & 0xff));
                off += 2;

                for (int c = 0; c < commandCount; c++) {
                    // Each command starts with two bytes that are skipped, then a byte giving how
                    // many opcodes follow.
                    off += 2;
                    byte opCount = src[off++];

                    for (int o = 0; o < opCount; o++) {
                        byte opCode = src[off++];

                        // skip the operand bytes of each opcode
                        switch (opCode) {
							case 11: off += 4; break;
							case 12: off += 4; break;
							case 13: off += 5; break;
							case 21: off += 4; break;
							case 22: off += 1; break;
							case 23: off += 4; break;
							case 24: off += 4; break;
							case 31: off += 4; break;
							case 32: off += 2; break;
							case 34: off += 4; break;
							case 35: off += 6; break;
							case 36: off += 8; break;
							case 37: off += 2; break;
							case 38: off += 4; break;
							case 39: off += 6; break;
							case 41: off += 4; break;
							case 42: off += 1; break;
							case 43: off += 4; break;
							case 44: off += 4; break;
							case 50: off += 4; break;
							case 51: off += 4; break;
							case 52: off += 4; break;
							case 53: off += 2; break;
							case 54: off += 2; break;
							case 55: off += 10; break;
							case 56: off += 4; break;
							case 57: off += 8; break;
							case 58: off += 4; break;
							case 59: off += 8; break;
							case 60: off += 6; break;
							case 61: off += 6; break;
							case 62: off += 2; break;
							case 63: off += 8; break;
							case 64: off += 2; break;
							case 65: off += 6; break;
							case 66: off += 6; break;
							case 67: off += 4; break;
							case 68: off += 6; break;
							case 69: off += 2; break;
							case 70: off += 2; break;
							case 71: off += 2; break;
							case 72: off += 6; break;
							case 73: off += 2; break;
							case 74: off += 4; break;
                        }
                    }
                }

                trackIndex++;
            }
        }
        // The end offset of the final track becomes the sentinel entry that startTrack reads as
        // that track's end.
        tileFlags[totalTracks] = off;
    }

    /**
     * Resets one track to play from its first command. Calling stopTrack first releases any sprite
     * still bound from an earlier run before the new one is bound.
     */
    private static void startTrack(int trackIndex, boolean loop) {
        new StringBuffer().append("Starting track ").append(trackIndex);

        stopTrack(trackIndex);
        trackActive[trackIndex] = true;
        trackStartTimes[trackIndex] = -1;
        trackLoopStarts[trackIndex] = -1;
        // The track ends where the next track's header starts, taken from the sentinel table.
        trackEnd[trackIndex] = tileFlags[trackIndex + 1];
        trackElapsed[trackIndex] = 0;
        trackOffsetY[trackIndex] = 0;

        // Skips the type and flags bytes; for a type 2 track this points at the actor id.
        int argPos = tileFlags[trackIndex] + 2;
        switch (trackType[trackIndex]) {
            case 2: {
                short actorId = (short)(((byteData[argPos + 1] & 0xff) << 8) | (byteData[argPos] & 0xff));
                argPos += 2;
                // If no sprite has this id, the track runs with no bound sprite and stopTrack
                // later has nothing to notify.
                Sprite sprite = Sprite.findSprite(actorId);

                new StringBuffer().append("Getting actor = ").append(actorId);
                if (sprite != null) {
                    objectSprites[trackIndex] = sprite;
                    if (sprite.type == 3 || sprite.type == 1 || sprite.type == 6
                        || sprite.type == 5 || sprite.type == 35 || sprite.type == 2
                        || Sprite.isPersistentType(sprite.type)) {
                        sprite.sendEvent(22, -1);
                    }
                }
                break;
            }
            case 3:
                backgroundSprites[trackIndex] = Sprite.findSprite((short)(((byteData[argPos + 1] & 0xff) << 8) | (byteData[argPos] & 0xff)));
                argPos += 2;
                break;
        }

        // This moves past the command count, so trackDataPos points at the first command.
        argPos += 2;
        trackDataPos[trackIndex] = argPos;
        // bit 2 of the track flags marks a background track
        if (loop) {
            // The value 2 in the flags marks a looping track; clearTrackFlags clears it across a
            // whole cinematic.
            trackFlags[trackIndex] |= 2;
        } else {
            trackFlags[trackIndex] &= ~2;
        }
    }

    private static void stopTrack(int trackIndex) {
        trackActive[trackIndex] = false;

        Sprite sprite = objectSprites[trackIndex];
        // A type 6 sprite whose data[29] is 1 is released without event 23.
        if (sprite != null && (sprite.type != 6 || sprite.data[29] != 1)) {
            sprite.sendEvent(23, -1);
        }

        objectSprites[trackIndex] = null;
        backgroundSprites[trackIndex] = null;
    }

    /**
     * Mode 0 fully stops each track and releases its sprites. Mode 1 only pauses by clearing the
     * active flag, leaving sprites bound. Mode 2 resumes. Any other mode changes no track but
     * still returns true. The active range is overwritten either way, which changes what
     * endCinematic later stops.
     */
    private static boolean stopCinematicTracks(int id, int mode) {
        for (int i = 0; i < cinematicCount; i++) {
            if (charWidths[i] != id) {
                continue;
            }

            int cinematicIndex = i;

            int firstTrack = 0;
            // With track counts {3, 2, 4} and index 2, firstTrack is 5, so the tracks are 5
            // through 8.
            for (int j = 0; j < cinematicIndex; j++) {
                firstTrack += keyMap[j];
            }

            activeTrackStart = firstTrack;
            activeTrackCount = keyMap[cinematicIndex];
            for (int t = 0; t < activeTrackCount; t++) {
                switch (mode) {
                    case 0: stopTrack(activeTrackStart + t); break;
                    case 1: trackActive[activeTrackStart + t] = false; break;
                    case 2: trackActive[activeTrackStart + t] = true; break;
                }
            }

            new StringBuffer().append("Stop Cinematic Track ").append(i);
            return true;
        }

        return false;
    }

    /**
     * Clears the loop value on every track of the cinematic with this id without touching active
     * state; returns false when no cinematic has that id.
     */
    private static boolean clearTrackFlags(int cinematicId) {
        for (int i = 0; i < cinematicCount; i++) {
            if (charWidths[i] != cinematicId) {
                continue;
            }

            int cinematicIndex = i;

            int firstTrack = 0;
            for (int j = 0; j < cinematicIndex; j++) {
                firstTrack += keyMap[j];
            }

            for (int j = 0; j < keyMap[cinematicIndex]; j++) {
                trackFlags[firstTrack + j] &= ~2;
            }

            return true;
        }

        return false;
    }

    private static boolean startCinematicById(int id, boolean save) {
        // hasSave and pendingScreen are set before the search, so they stay set even when the id
        // is not found and false is returned.
        hasSave = save;
        if (save) {
            int unusedA = 0;
            int unusedB = 5;
            int unusedC = -2;
            pendingScreen = unusedB;
        }

        for (int i = 0; i < cinematicCount; i++) {
            if (charWidths[i] == id) {
                new StringBuffer().append("StartCinematicID    CINE ID STORAGE   ").append(id);
                enterCinematicState(i);
                return true;
            }
        }

        new StringBuffer().append("Fail to Start Cinematic  : ").append(id);
        return false;
    }

    /**
     * Resets animations on sprite list 1, switches to screen state 2 and hides cinematicActor. It
     * then records this cinematic as the active range and starts its tracks without looping. The
     * active range lets endCinematic stop the same tracks later.
     */
    private static void enterCinematicState(int index) {
        Sprite sprite = Sprite.spriteLists[1];
        while (sprite != null) {
            sprite.animationIndex = -1;
            sprite.animationTime = 0;
            sprite = sprite.next;
        }

        setScreenState(2);
        gameStateCounter++;
        new StringBuffer().append("Set Game State to Cinematic ").append(gameStateCounter);
        currentSprite = null;

        if (cinematicActor != null) {
            cinematicActor.hidden = true;
            if (cinematicActor.linkedSprite != null) {
                // Only an actor with a linked sprite is put back into state 0.
                cinematicActor.setState(0);
            }
        }

        int firstTrack = 0;
        for (int i = 0; i < index; i++) {
            firstTrack += keyMap[i];
        }

        activeTrackStart = firstTrack;
        activeTrackCount = keyMap[index];
        for (int i = 0; i < activeTrackCount; i++) {
            startTrack(activeTrackStart + i, false);
        }
    }

    /**
     * Unlike startCinematicById, this neither changes the screen state nor replaces the active
     * range, so these tracks keep running after endCinematic. An unknown id does nothing.
     */
    private static void startBackgroundCinematic(int id, boolean loop) {
        new StringBuffer().append("_nCinematicsCount = ").append(cinematicCount);
        for (int i = 0; i < cinematicCount; i++) {
            if (charWidths[i] != id) {
                continue;
            }

            new StringBuffer().append("StartBackGroundCinematicID ").append(id);
            startCinematicTracks(i, loop);
            return;
        }
    }

    /**
     * index is a table position, not an id, and must be below cinematicCount.
     */
    private static void startCinematicTracks(int index, boolean loop) {
        int firstTrack = 0;
        for (int i = 0; i < index; i++) {
            firstTrack += keyMap[i];
        }

        new StringBuffer().append("Num of tracks in : ").append(index).append(" = ").append(keyMap[index]);
        for (int i = 0; i < keyMap[index]; i++) {
            startTrack(firstTrack + i, loop);
        }
    }

    /**
     * cinematicActor must be set before this is called, because it is used without a null check.
     * Only the range last recorded by enterCinematicState or stopCinematicTracks is stopped, and
     * the screen state then moves to 3.
     */
    private static void endCinematic() {
        cinematicActor.sendEvent(23, -1);

        for (int i = 0; i < activeTrackCount; i++) {
            stopTrack(activeTrackStart + i);
        }

        setScreenState(3);
    }

}
