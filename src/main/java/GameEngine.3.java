/**
 * Runs one frame of the game and loads level data from packed byte arrays, with all state held in
 * static fields. Each update first handles any queued state change and any open dialog, then
 * advances the current state, sprites and a tick counter, and tracks key combos in state 13. The
 * loaders read records of little-endian 16-bit values and store loading screens and background
 * tiles in tables, or turn records into actors.
 */
public final class GameEngine extends GameCanvas implements LayoutConstants, ScreenSize, Updatable {
  private static int ammo;
  public static int baseOffset, moveX;
  private static boolean isLocked;
  private static boolean isHighlighted;
  private static int hitCount;
  private static int deathTimer;
  public static int stateId;
  private static boolean isPressed;
  private static boolean isTutorial;
  private static int[] scratchBuffer = new int[30];
  private static int phase2;
  private static int[] levelCounts;
  private static boolean isUpgraded;
  private static boolean isSelling;
  private static int dialogActive2;
  private static int dialogSelection;
  private static boolean keyHeld;
  private static int dialogParam;
  private static int maxTicks;
  private static int tick;
  private static byte[] byteBuffer;
  private static int[] cachedRows;
  private static int[][] iconData;
  private static boolean comboTriggered;
  public static int[][] buttonRects;
  private static int[][] confirmRects;
  private static long[] holdTimes;
  private static long frameStartMillis;
  private static boolean isProfiling;
  private static boolean effectsPending;
  public static boolean debugMode;
  private static byte[] decodedBytes;
  private static Sprite activeMenu2;
  static int[][] loadingScreens;
  static short[][] backgroundTiles;
  private static boolean initialized;
  public static Actor camera;
  static int emitterIndex;
  private static int activeKeyMask;
  private static int keysDown;
  private static int keysHeld;
  private static int keysHeldPrev;
  static int comboCount;
  private static int keysReleased;
  private static int comboKey;
  private static int comboCount4;
  static int comboIndex;
    public final void update() {
        // When effectsPending is set, the frame start time is stored so that recordTiming(6) at
        // the end of update can measure this frame; with profiling on, holdTimes is also replaced
        // by a fresh array of 8 slots.
        if (effectsPending) {
            if (isProfiling) {
                holdTimes = new long[8];
            }
            frameStartMillis = System.currentTimeMillis();
        }
        // A locked state runs its exit step runState(3) and then shifts the state history: ammo
        // takes the old baseOffset, baseOffset takes the queued moveX, and moveX becomes -1 to
        // mark that nothing is queued. Setting isHighlighted makes the next block enter the new
        // state in this same frame.
        if (isLocked) {
            runState(3);
            isLocked = false;
            isHighlighted = true;
            ammo = baseOffset;
            baseOffset = moveX;
            moveX = -1;
        }
        // Entering a state clears hitCount and deathTimer, the frame and millisecond counters that
        // update raises for the current state, before runState(0) runs.
        if (isHighlighted) {
            isHighlighted = false;
            hitCount = 0;
            deathTimer = 0;
            runState(0);
        }
        if (isUpgraded) {
            int key = GameCanvas.getKeyAction();
            // Keys 2, 14, 1 and 8 toggle the selection between 0 and 1, and only while
            // dialogActive2 is 1; for example 1 becomes (1+1)%2 = 0.
            if (dialogActive2 == 1 && (key == 2 || key == 14 || key == 1 || key == 8)) {
                dialogSelection = (dialogSelection + 1) % 2;
                initialized = true;
            }
            // A touch on iconData[0] selects 1 and a touch on iconData[1] selects 0.
            // comboTriggered makes the confirm branch below fire in this same frame.
            if (isInsideRect(2, iconData[0])) {
                comboTriggered = true;
                dialogSelection = 1;
            } else if (isInsideRect(2, iconData[1])) {
                comboTriggered = true;
                dialogSelection = 0;
            }
            // Keys 18, 5 or 11, or a touch on an icon, close the dialog: phase2 becomes 3, stage
            // 22 is switched in, and the menu plays animation 8 or 11 depending on dialogActive2.
            if (key == 18 || key == 5 || key == 11 || comboTriggered) {
                comboTriggered = false;
                phase2 = 3;
                isSelling = true;
                switchStage(0, 22, false);
                switch (dialogActive2) {
                    case 0:
                        activeMenu2.playAnimation(8, 1);
                        break;
                    case 1:
                        activeMenu2.playAnimation(11, 1);
                        break;
                }
            }
            // Region-based closing sets dialogSelection to 2, which keeps it apart from a choice
            // of 0 or 1.
            if (dialogActive2 == 1 && keyHeld && isInFirstRegion() && 1 == SceneObjects.getObjectTimer(17, 0)) {
                switchStage(0, 22, false);
                isSelling = true;
                phase2 = 3;
                dialogSelection = 2;
                switch (dialogActive2) {
                    case 0:
                        activeMenu2.playAnimation(8, 1);
                        break;
                    case 1:
                        activeMenu2.playAnimation(11, 1);
                        break;
                }
            }
            if (dialogActive2 == 0 && isInSecondRegion()) {
                switchStage(0, 22, false);
                isSelling = true;
                phase2 = 3;
                dialogSelection = 2;
                switch (dialogActive2) {
                    case 0:
                        activeMenu2.playAnimation(8, 1);
                        break;
                    case 1:
                        activeMenu2.playAnimation(11, 1);
                        break;
                }
            }
            // updateGameMenu may clear isUpgraded. A back press restores dialogSelection to
            // dialogParam.
            updateGameMenu(true);
            if (GameCanvas.backPressed) {
                dialogSelection = dialogParam;
            }
            // Input is reset when the dialog closed during this frame, so that its confirm key
            // does not reach the state's runState(1).
            if (!isUpgraded) {
                GameCanvas.resetInput();
                runState(1);
            }
        } else {
            runState(1);
        }
        hitCount++;
        deathTimer += GameCanvas.frameTime;
        Sprite.updateAll();
        // tick stops at maxTicks; with maxTicks 10 it stays at 10 on every later frame.
        tick = tick + 1;
        if (tick >= maxTicks) {
            tick = maxTicks;
        }
        // Combo tracking runs only while baseOffset is 13. Key input is used when keys were held
        // on the last frame; otherwise a touch on buttonRects[1] is used.
        if (baseOffset == 13) {
            if (keysHeldPrev != 0) {
                // A new key press starts a new combo: its key is stored and both counters restart.
                if (activeKeyMask != 0) {
                    comboKey = activeKeyMask;
                    comboCount4 = 0;
                    comboIndex = -1;
                }
                comboCount4 = comboCount4 + 1;
                if (keysHeldPrev != keysHeld) {
                    comboCount = -1;
                }
                if (keysHeldPrev != 0) {
                    comboCount = comboCount + 1;
                    comboIndex = comboIndex + 1;
                }
                // `x ^ -1` equals ~x, so activeKeyMask keeps the keys pressed this frame that were
                // not also released. Released keys are cleared from keysHeld, and the per-frame
                // press and release masks are emptied for the next frame.
                keysHeldPrev = keysHeld;
                activeKeyMask = keysDown & (keysReleased ^ -1);
                keysHeld &= keysReleased ^ -1;
                keysDown = 0;
                keysReleased = 0;
            } else if (buttonRects[1] != null) {
                int[] rect = buttonRects[1];
                // comboCount counts the frames in a row with a touch in the button rectangle and
                // drops to 0 when a frame has none.
                if (hitsAnyRegion(rect)) {
                    comboCount = comboCount + 1;
                } else {
                    comboCount = 0;
                }
            }
        }
        if (effectsPending) {
            recordTiming(6);
        }
    }
    // Each record is a run of little-endian 16-bit values; bytes 8-9 of a record hold its value count minus 5.
    private static void loadParticleData(byte[] data) {
        int offset = 0;
        while (offset < data.length) {
            // The low byte is read first. For example, bytes 3 and 0 give 3+5 = 8 values, which is
            // 16 bytes of the buffer. The data must hold only whole records, or reading runs past
            // its end.
            int count = ((data[offset + 8 + 1] & 255) << 8 | data[offset + 8] & 255) + 5;
            int[] record = new int[count];
            for (int i = 0; i < count; i++) {
                if (record[0] == 23 || record[0] == 22) {
                    new StringBuffer().append("Loading params for particle or emitter ").append(i);
                }
                record[i] = (data[offset + 1] & 255) << 8 | data[offset] & 255;
                offset += 2;
            }
            // Type 16 fills row record[5], which must be below 28, with values 6 to 14 into
            // columns 0 to 8. The table is created only when the first such record arrives.
            if (record[0] == 16) {
                if (loadingScreens == null) {
                    loadingScreens = new int[28][9];
                }
                loadingScreens[record[5]][0] = record[6];
                loadingScreens[record[5]][1] = record[7];
                loadingScreens[record[5]][2] = record[8];
                loadingScreens[record[5]][3] = record[9];
                loadingScreens[record[5]][4] = record[10];
                loadingScreens[record[5]][5] = record[11];
                loadingScreens[record[5]][6] = record[12];
                loadingScreens[record[5]][8] = record[14];
                loadingScreens[record[5]][7] = record[13];
                new StringBuffer().append("Loaded loading screen for level ").append(record[5]);
            } else if (record[0] == 17) {
                // Type 17 fills row record[6], which must be below 40, with values 7 to 18. The
                // casts to short turn any value above 32767 negative.
                if (backgroundTiles == null) {
                    backgroundTiles = new short[40][12];
                }
                backgroundTiles[record[6]][0] = (short) record[7];
                backgroundTiles[record[6]][1] = (short) record[8];
                backgroundTiles[record[6]][2] = (short) record[9];
                backgroundTiles[record[6]][3] = (short) record[10];
                backgroundTiles[record[6]][4] = (short) record[11];
                backgroundTiles[record[6]][5] = (short) record[12];
                backgroundTiles[record[6]][6] = (short) record[13];
                backgroundTiles[record[6]][7] = (short) record[14];
                backgroundTiles[record[6]][8] = (short) record[15];
                backgroundTiles[record[6]][9] = (short) record[16];
                backgroundTiles[record[6]][10] = (short) record[17];
                backgroundTiles[record[6]][11] = (short) record[18];
            } else if (record[0] != 23 && record[0] != 22) {
                Actor actor = new Actor();
                actor.applyRecord(record);
                Actor.addToList(actor, 5);
            }
        }
    }
    /**
     * The camera actor is created before any record, so it comes before every emitter. Every
     * record goes whole to Actor.create, whatever its type, and emitterIndex is reset first.
     */
    private static void loadEmitters(byte[] data) {
        int offset = 0;
        emitterIndex = 0;
        camera = Actor.create(new int[]{3, -1, 0, 0, 0});
        while (offset < data.length) {
            int count = ((data[offset + 8 + 1] & 255) << 8 | data[offset + 8] & 255) + 5;
            int[] record = new int[count];
            for (int i = 0; i < count; i++) {
                record[i] = (data[offset + 1] & 255) << 8 | data[offset] & 255;
                offset += 2;
            }
            Actor.create(record);
        }
    }
    // Splits each byte into its high and low nibble.
    private static void unpackNibbles(byte[] data) {
        // The output is twice as long, with the high nibble first; for example 0x3C gives 3 then
        // 12. The mask with 15 drops the sign bits that >> brings in for negative bytes.
        decodedBytes = new byte[(data.length << 1)];
        int count = 0;
        for (int i = 0; i < data.length; i++) {
            decodedBytes[count++] = (byte) (data[i] >> 4 & 15);
            decodedBytes[count++] = (byte) (data[i] & 15);
        }
    }
    /**
     * A pending level is applied only when both flags are set. stateId goes to setPendingIndex and
     * is then set to -1, and the return value tells whether anything was applied.
     */
    private static boolean applyPendingLevel() {
        if (!isPressed || !isTutorial) {
            return false;
        }
        setPendingIndex(stateId);
        isPressed = false;
        stateId = -1;
        return true;
    }
    public static void copyTemplateSlot(int slot, int mode) {
        // Slot 4 is the template. The slot's buffer is dropped and its state reset before the
        // template's fields are copied in. These fields are reference assignments, so the slot and
        // the template share the same arrays and objects.
        Actor.alternateModels[slot].buffer = null;
        Actor.alternateModels[slot].resetState();
        Actor.alternateModels[slot].isHazard(Actor.alternateModels[4]);
        Actor.alternateModels[slot].tileSets = Actor.alternateModels[4].tileSets;
        Actor.alternateModels[slot].isRotated = Actor.alternateModels[4].isRotated;
        Actor.alternateModels[slot].unitLists = Actor.alternateModels[4].unitLists;
        Actor.alternateModels[slot].leader = Actor.alternateModels[4].leader;
        Actor.alternateModels[slot].enemyGroups = Actor.alternateModels[4].enemyGroups;
        Actor.alternateModels[slot].actionTable = Actor.alternateModels[4].actionTable;
        Actor.alternateModels[slot].tileFlags = Actor.alternateModels[4].tileFlags;
        Actor.alternateModels[slot].hasState = Actor.alternateModels[4].hasState;
        Actor.alternateModels[slot].auraSprite = Actor.alternateModels[4].auraSprite;
    }
}
