// Core game class: sound helpers, tile flag queries and the cinematic track system
// (reading the cinematic data, starting, pausing and stopping tracks and groups).
public final class GameCore extends Settings implements GameSettings, LayoutConstants {

	private static boolean stateFlag;
	/**
	 * Stays -1 until startCinematicTracks is called with fullscreen true, which sets it to 5;
	 * nothing shown resets it.
	 */
	private static int cinAbortKey = -1;
	private static int[] musicBases = {33, 45};
	private static int[] tutBgItems = {88, 89, 90, 91, 92, 92};
	private static int[] tutBlitDirs = {2, 3, 4, 5, 6, 8};
	private static int[] levSortOrder = {0, 1, 2, 3, 4, 5};
	private static int[] picItems3 = {130, 129, 31, 38};
	private static int[] custOptY;
	private static int[] scResX;
	private static int[] scResY;
	private static int[] scConfirmX;
	private static int currentSoundId;
	/**
	 * Indexed by sound id and also passed to Camera.startSound. While channel 0 is playing, a new
	 * sound replaces the current one only if its value here is strictly lower than the current
	 * sound's value.
	 */
	private static int[] soundPriority;
	/**
	 * Read from byte 0 of the cinematic data, so there are at most 255 cinematics; cinScriptIds
	 * and cinTriggerCounts hold one entry per cinematic, in file order.
	 */
	private static int cinScriptCount;
	private static short[] cinScriptIds;
	private static byte[] cinTriggerCounts;
	/**
	 * After parsing, this holds the total number of tracks across all cinematics, and it sizes
	 * every per-track array.
	 */
	private static int cinScriptsRemaining;
	/**
	 * Holds one entry more than there are tracks; the extra entry is the end offset of the last
	 * track, so track + 1 is always a valid index.
	 */
	private static short[] cinTrackOffsets;
	private static byte[] scriptBuffer;

	// cinematic runtime state, one entry per track
	private static boolean[] cinActive;
	private static int[] cinCommandIndex;
	private static byte[] cinScriptType;
	/**
	 * Bit value 2 marks a track as running in the background; startTrack sets or clears it, and
	 * clearCinematicSkipIfDone clears it.
	 */
	private static byte[] cinFlags;
	private static int[] cinKeyFrame;
	private static int[] cinScriptOffset;
	/**
	 * The offset where the track's bytes end, which is the start offset of the next track.
	 */
	private static int[] cinParamEnd;
	private static int[] cinTimer;
	private static int[] cinWait;
	private static Actor[] cinObj;
	private static Actor[] cinTargets;
	/**
	 * Together with cinTrackCount, this records the track range of the current cinematic:
	 * cinTrackCount is its first track and this is how many tracks it has. endCinematic stops
	 * exactly that range.
	 */
	private static int cinStartCommands;
	private static int cinTrackCount;
	private static boolean cinFullscreen;
	private static Actor cinFocusActor;
	private static int cinematicFrames;

	public static LevelLayer[] sprites;

	private static byte[] levelData;
	public static Actor cineTemp;
	private static byte[] controlMap;

	/** Reloads the settings while keeping the first six settings bytes. */
	private static void reloadSettings() {
		try {
			// The first six controlMap bytes are copied out before applySettings and written back
			// afterwards, so saveSettings stores them unchanged. If any step throws, the remaining
			// steps are skipped without notice.
			byte[] saved = new byte[6];
			for (int i = 0; i < 6; i++) {
				saved[i] = controlMap[i];
			}
			applySettings();
			for (int i = 0; i < 6; i++) {
				controlMap[i] = saved[i];
			}
			saveSettings();
			refreshSettings();
			return;
		} catch (Exception e) {
			return;
		}
	}

	private static void drawLayerText(int unusedA, int unusedB, String text, int x, int y, int anchor) {
		// The first two parameters are never read; the text is always drawn with layer 3 set to
		// frame 0.
		sprites[3].setFrame(0);
		sprites[3].drawText(Settings.graphics, text, x, y, anchor);
	}

	// bit 0 enables music (ids below 8), bit 1 enables effects (ids 8 and up)
	private static void setSoundFlags(int flags) {
		controlMap[1] = (byte) flags;
	}

	private static boolean isSoundEnabled() {
		// Any positive value counts as enabled, so either the music bit or the effects bit alone
		// is enough.
		if (controlMap[1] > 0) {
			return true;
		}
		return false;
	}

	static void playSound(int channel, int soundId, boolean loop) {
		if (soundId < 0) {
			return;
		}
		// Any id from 3 to 7 is swapped for Settings.random(3, 8), so asking for one of them plays
		// a randomly chosen id from that range.
		if (soundId >= 3 && soundId <= 7) {
			soundId = Settings.random(3, 8);
		}
		// While channel 0 is playing an id below 8, every new request is dropped, whatever its
		// priority.
		if (isSoundPlaying(0) && currentSoundId < 8) {
			return;
		}
		if (isSoundPlaying(0) && soundPriority[soundId] >= soundPriority[currentSoundId]) {
			return;
		}
		// Because && binds tighter than ||, the sound plays when its own category bit is set. For
		// example, with flags 2, id 5 is skipped and id 21 plays. The channel and loop arguments
		// are ignored; the sound always starts on channel 0.
		if ((controlMap[1] & 1) == 1 && soundId < 8 || (controlMap[1] & 2) == 2 && soundId >= 8) {
			Camera.startSound(0, soundId, 1, 100, soundPriority[soundId]);
			currentSoundId = soundId;
		}
	}

	private static boolean isSoundPlaying(int channel) {
		try {
			return Camera.isPlaying(channel);
		} catch (Exception e) {
			return false;
		}
	}

	static void pauseSounds(int unused) {
		if (isSoundEnabled()) {
			Camera.pause(0);
		}
	}

	private static void resumeSounds(int unused) {
		if (isSoundEnabled()) {
			Camera.resume(0);
		}
	}

	private static void playSound21() {
		playSound(0, 21, false);
	}

	private static void playSound8() {
		playSound(0, 8, false);
	}

	private static void stopSounds() {
		Camera.stopAll();
	}

	public static boolean isPassable(int x, int y) {
		// Coordinates are pixels, and tiles are 16 pixels square, so (40, 70) maps to tile (2, 4).
		// A point counts as blocked only when its tile has flag 8. Since flag 8 is inside the
		// outside-map mask, every point off the map is blocked.
		if (!hasTileFlag(x >> 4, y >> 4, 8)) {
			return true;
		}
		return false;
	}

	public static boolean canStandAt(int x, int y) {
		// The outside-map mask 0xc does not include 2, so a point off the map can never be stood
		// on.
		return hasTileFlag(x / 16, y / 16, 2);
	}

	private static boolean hasTileFlag(int tileX, int tileY, int flags) {
		if (tileX >= 0 && tileY >= 0 && tileX < Camera.widthOf(1) && tileY < Camera.heightOf(1)) {
			int tile;
			// Tile values of 255 or more have no entry in levelData and are treated as having no
			// flags, so for them only a query with flags 0 returns true.
			if ((tile = Camera.tileAt(1, tileX, tileY)) >= 255) {
				if (flags == 0) {
					return true;
				}
				return false;
			}
			if ((levelData[tile] & flags) != 0) {
				return true;
			}
			return false;
		}
		// outside the map
		if ((0xc & flags) != 0) {
			return true;
		}
		return false;
	}

	private static void parseCinematics(byte[] cinematicData) {
		cinScriptsRemaining = 0;
		short cinpos = 1;
		// The header is one count byte, followed by three bytes per cinematic: a little-endian id,
		// then a track count. For example, bytes 0x34 0x12 0x02 give id 0x1234 with 2 tracks.
		cinScriptIds = new short[cinScriptCount = cinematicData[0] & 0xff];
		cinTriggerCounts = new byte[cinScriptCount];
		new StringBuffer().append("_nCinematicsCount=").append(cinScriptCount);
		for (int i = 0; i < cinScriptCount; i++) {
			cinScriptIds[i] = (short) ((cinematicData[cinpos + 1] & 0xff) << 8 | cinematicData[cinpos] & 0xff);
			short countPos = (short) (cinpos + 2);
			cinpos = (short) (countPos + 1);
			cinTriggerCounts[i] = cinematicData[countPos];
			cinScriptsRemaining += cinTriggerCounts[i];
		}
		new StringBuffer().append("total tracks: ").append(cinScriptsRemaining);
		// All per-track arrays are reallocated here, so any track state from earlier data is
		// discarded.
		cinTrackOffsets = new short[cinScriptsRemaining + 1];
		cinActive = new boolean[cinScriptsRemaining];
		cinCommandIndex = new int[cinScriptsRemaining];
		cinScriptType = new byte[cinScriptsRemaining];
		cinFlags = new byte[cinScriptsRemaining];
		cinKeyFrame = new int[cinScriptsRemaining];
		cinScriptOffset = new int[cinScriptsRemaining];
		cinParamEnd = new int[cinScriptsRemaining];
		cinTimer = new int[cinScriptsRemaining];
		cinWait = new int[cinScriptsRemaining];
		cinObj = new Actor[cinScriptsRemaining];
		cinTargets = new Actor[cinScriptsRemaining];
		scriptBuffer = cinematicData;
		int track = 0;
		for (int cinematic = 0; cinematic < cinScriptCount; cinematic++) {
			for (int t = 0; t < cinTriggerCounts[cinematic]; t++) {
				cinTrackOffsets[track] = cinpos;
				// Each track starts with a type byte and a flags byte. Types 2 and 3 then have a
				// two-byte actor id. Next comes a little-endian command count, followed by the
				// commands.
				byte trackType = cinematicData[cinpos];
				cinScriptType[track] = trackType;
				cinFlags[track] = cinematicData[cinpos + 1];
				short pos = (short) (cinpos + 2);
				// track types 2 and 3 carry an actor id
				if (trackType == 2 || trackType == 3) {
					pos += 2;
				}
				short commandCount = (short) ((cinematicData[pos + 1] & 0xff) << 8 | cinematicData[pos] & 0xff);
				cinpos = (short) (pos + 2);
				for (int command = 0; command < commandCount; command++) {
					// Each command has two bytes that are not read here, then a one-byte action
					// count.
					short actionCountPos = (short) (cinpos + 2);
					cinpos = (short) (actionCountPos + 1);
					byte actionCount = cinematicData[actionCountPos];
					for (int action = 0; action < actionCount; action++) {
						// skip the parameters of each action opcode
						switch (cinematicData[cinpos++]) {
							case 11:
								cinpos += 4;
								break;
							case 12:
								cinpos += 4;
								break;
							case 13:
								cinpos += 5;
								break;
							case 21:
								cinpos += 4;
								break;
							case 22:
								cinpos++;
								break;
							case 23:
								cinpos += 4;
								break;
							case 24:
								cinpos += 4;
								break;
							case 31:
								cinpos += 4;
								break;
							case 32:
								cinpos += 2;
								break;
							case 34:
								cinpos += 4;
								break;
							case 35:
								cinpos += 6;
								break;
							case 36:
								cinpos += 8;
								break;
							case 37:
								cinpos += 2;
								break;
							case 38:
								cinpos += 4;
								break;
							case 39:
								cinpos += 6;
								break;
							case 41:
								cinpos += 4;
								break;
							case 42:
								cinpos++;
								break;
							case 43:
								cinpos += 4;
								break;
							case 44:
								cinpos += 4;
								break;
							case 50:
								cinpos += 4;
								break;
							case 51:
								cinpos += 4;
								break;
							case 52:
								cinpos += 4;
								break;
							case 53:
								cinpos += 2;
								break;
							case 54:
								cinpos += 2;
								break;
							case 55:
								cinpos += 10;
								break;
							case 56:
								cinpos += 4;
								break;
							case 57:
								cinpos += 8;
								break;
							case 58:
								cinpos += 4;
								break;
							case 59:
								cinpos += 8;
								break;
							case 60:
								cinpos += 6;
								break;
							case 61:
								cinpos += 6;
								break;
							case 62:
								cinpos += 2;
								break;
							case 63:
								cinpos += 8;
								break;
							case 64:
								cinpos += 2;
								break;
							case 65:
								cinpos += 6;
								break;
							case 66:
								cinpos += 6;
								break;
							case 67:
								cinpos += 4;
								break;
							case 68:
								cinpos += 6;
								break;
							case 69:
								cinpos += 2;
								break;
							case 70:
								cinpos += 2;
								break;
							case 71:
								cinpos += 2;
								break;
							case 72:
								cinpos += 6;
								break;
							case 73:
								cinpos += 2;
								break;
							case 74:
								cinpos += 4;
								break;
							default:
								break;
						}
					}
				}
				track++;
			}
		}
		// This end offset is what gives the last track its cinParamEnd in startTrack.
		cinTrackOffsets[cinScriptsRemaining] = cinpos;
	}

	private static void startTrack(int track, boolean background) {
		new StringBuffer().append("Starting track ").append(track);
		// Stopping first sends the previous actor its release event and clears its references
		// before the track is reset.
		stopTrack(track);
		cinActive[track] = true;
		cinCommandIndex[track] = -1;
		cinKeyFrame[track] = -1;
		cinParamEnd[track] = cinTrackOffsets[track + 1];
		cinTimer[track] = 0;
		cinWait[track] = 0;
		// The offset skips the type and flags bytes.
		int pos = cinTrackOffsets[track] + 2;
		switch (cinScriptType[track]) {
			case 2:
				{
					short actorId = (short) ((scriptBuffer[pos + 1] & 0xff) << 8 | scriptBuffer[pos] & 0xff);
					pos += 2;
					Actor actor = Actor.findById(actorId);
					new StringBuffer().append("Getting actor = ").append(actorId);
					if (actor != null) {
						cinObj[track] = actor;
						// cinObj is recorded for any actor that is found, but event 22 is sent
						// only to the listed types or to scripted types.
						if (actor.type != 3 && actor.type != 1 && actor.type != 6 && actor.type != 5 && actor.type != 35 && actor.type != 2 && !Actor.isScriptedType(actor.type)) {
							break;
						}
						actor.sendEvent(22, -1);
					}
					break;
				}
			case 3:
				cinTargets[track] = Actor.findById((short) ((scriptBuffer[pos + 1] & 0xff) << 8 | scriptBuffer[pos] & 0xff));
				pos += 2;
				break;
			default:
				break;
		}
		// This skips the command count, so for every track type the script offset lands on the
		// first command.
		pos += 2;
		cinScriptOffset[track] = pos;
		if (background) {
			cinFlags[track] |= 2;
			return;
		}
		cinFlags[track] &= ~2;
	}

	private static void stopTrack(int track) {
		cinActive[track] = false;
		Actor actor;
		// Type 6 actors whose flags[29] equals 1 are not sent event 23. Only the active flag and
		// the actor references are cleared here; startTrack resets the rest of the track state.
		if ((actor = cinObj[track]) != null && (actor.type != 6 || actor.flags[29] != 1)) {
			actor.sendEvent(23, -1);
		}
		cinObj[track] = null;
		cinTargets[track] = null;
	}

	/** Mode 0 stops the tracks of the cinematic, 1 pauses them, 2 resumes them. */
	private static boolean stopCinematicAndSkipAhead(int cinematicId, int mode) {
		for (int i = 0; i < cinScriptCount; i++) {
			if (cinScriptIds[i] == cinematicId) {
				int first = 0;
				// A cinematic's tracks are contiguous, starting at the sum of the earlier track
				// counts. For example, with counts {2, 3, 1}, index 2 starts at track 5 and has
				// one track.
				for (int j = 0; j < i; j++) {
					first += cinTriggerCounts[j];
				}
				// This overwrites the range that endCinematic will later stop. Pausing only clears
				// the active flag, so resuming continues from the saved command index and timers.
				cinTrackCount = first;
				cinStartCommands = cinTriggerCounts[i];
				for (int j = 0; j < cinStartCommands; j++) {
					switch (mode) {
						case 0:
							stopTrack(cinTrackCount + j);
							break;
						case 1:
							cinActive[cinTrackCount + j] = false;
							break;
						case 2:
							cinActive[cinTrackCount + j] = true;
							break;
						default:
							break;
					}
				}
				new StringBuffer().append("Stop Cinematic Track ").append(i);
				// When ids repeat, only the first match is affected. An unknown mode changes
				// nothing but still returns true.
				return true;
			}
		}
		return false;
	}

	/** Clears the background bit on every track of the cinematic. */
	private static boolean clearCinematicSkipIfDone(int cinematicId) {
		for (int i = 0; i < cinScriptCount; i++) {
			if (cinScriptIds[i] == cinematicId) {
				int first = 0;
				for (int j = 0; j < i; j++) {
					first += cinTriggerCounts[j];
				}
				for (int j = 0; j < cinTriggerCounts[i]; j++) {
					cinFlags[first + j] &= ~2;
				}
				return true;
			}
		}
		return false;
	}

	private static boolean startCinematicTracks(int cinematicId, boolean fullscreen) {
		cinFullscreen = fullscreen;
		if (fullscreen) {
			int first = 0;
			int abortKey = 5;
			int offset = -2;
			cinAbortKey = abortKey;
		}
		for (int i = 0; i < cinScriptCount; i++) {
			if (cinScriptIds[i] == cinematicId) {
				new StringBuffer().append("StartCinematicID    CINE ID STORAGE   ").append(cinematicId);
				beginCinematic(i);
				return true;
			}
		}
		new StringBuffer().append("Fail to Start Cinematic  : ").append(cinematicId);
		return false;
	}

	private static void beginCinematic(int index) {
		// Walks the linked list that starts at actorList[1] and clears each actor's path progress
		// before the cinematic takes control.
		for (Actor actor = Actor.actorList[1]; actor != null; actor = actor.next) {
			actor.pathIndex = -1;
			actor.pathStep = 0;
		}
		setScreen(2);
		cinematicFrames++;
		new StringBuffer().append("Set Game State to Cinematic ").append(cinematicFrames);
		cinFocusActor = null;
		if (cineTemp != null) {
			cineTemp.itemPaused = true;
			if (cineTemp.items != null) {
				cineTemp.notifySprite(0);
			}
		}
		int first = 0;
		for (int j = 0; j < index; j++) {
			first += cinTriggerCounts[j];
		}
		cinTrackCount = first;
		// These tracks start in the foreground, and this range is the one endCinematic stops.
		cinStartCommands = cinTriggerCounts[index];
		for (int j = 0; j < cinStartCommands; j++) {
			startTrack(cinTrackCount + j, false);
		}
	}

	private static void clearTrackSkipForward(int cinematicId, boolean background) {
		new StringBuffer().append("_nCinematicsCount = ").append(cinScriptCount);
		for (int i = 0; i < cinScriptCount; i++) {
			if (cinScriptIds[i] == cinematicId) {
				new StringBuffer().append("StartBackGroundCinematicID ").append(cinematicId);
				// Only the first cinematic with a matching id is started. An unknown id does
				// nothing.
				stopCinematicTrackGroup(i, background);
				return;
			}
		}
	}

	private static void stopCinematicTrackGroup(int index, boolean background) {
		int first = 0;
		for (int j = 0; j < index; j++) {
			first += cinTriggerCounts[j];
		}
		new StringBuffer().append("Num of tracks in : ").append(index).append(" = ").append(cinTriggerCounts[index]);
		// Every track in the group is restarted from its first command. cinTrackCount and
		// cinStartCommands are left unchanged, so endCinematic does not stop these tracks.
		for (int j = 0; j < cinTriggerCounts[index]; j++) {
			startTrack(first + j, background);
		}
	}

	private static void endCinematic() {
		// cineTemp must be non-null here, unlike in beginCinematic, which checks it. Only the
		// range recorded by the last beginCinematic or stopCinematicAndSkipAhead is stopped; other
		// running tracks keep going.
		cineTemp.sendEvent(23, -1);
		for (int k = 0; k < cinStartCommands; k++) {
			stopTrack(cinTrackCount + k);
		}
		setScreen(3);
	}
}
