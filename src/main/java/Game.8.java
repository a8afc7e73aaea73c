/*
 * Implements a MIDP Canvas that runs the per-frame drawing, camera and menu logic of a game on a
 * fixed 240x320 screen, keeping nearly all of its state in static fields shared between methods.
 * renderScene draws one frame in layers: dialog overlay, HUD, blackout, letterbox bars, text box,
 * speech bubbles and transition masks. updateCamera steers cameraEntity toward the followed actor
 * in fixed-point units (pixels shifted left by 8), then clamps and pushes it out of blocking
 * areas. The screen handlers take an event code: 0 on entry, 1 for per-frame input, 2 for drawing,
 * and 3 on leaving the select menu.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Game extends Canvas implements Actor, Runnable {
    /**
     * renderScene calls drawHud only while this is 14, the value nextScreen gets whenever a level
     * is started.
     */
    public static int currentScreen;
    private static boolean paused;
    private static boolean paused2;
    public static int screenTransition;
    public static int nextScreen;
    private static boolean hasSaved;
    private static boolean effectsOn;
    private static boolean initialized2;
    private static String levelName;
    /**
     * Index 6 keeps the slot restored as selectedSlot when the select menu opens, and index 11
     * receives the slot chosen there.
     */
    private static int[] saveSlots;
    /**
     * Masking with 0x0FFFFFFF drops the top four bits, and the rest is used as a string index for
     * getStringAt and compared against 33 and 45 in handleState2.
     */
    private static int[] cinematicOffsets;
    private static int selectedSlot;
    private static int slotCount;
    private static int dialogState;
    private static int[] frameTable;
    private static int[] fieldB;
    /**
     * Indexed by selectedSlot to pick the level number stored in currentLevel.
     */
    public static final int[] directionIds;
    private static int[] levelOffsets;
    private static int[] hiddenItems;
    private static int[] animIds;
    private static int[] bonusValues;
    private static int[] bossIds;
    private static int[] itemIds;
    private static int[] helpItems;
    private static boolean isLoading;
    private static boolean active;
    private static int bubbleIndex;
    private static int dialogChoice;
    private static byte[] trackFlags;
    static int cinematicId;
    private static Actor2 activeSheet;
    static int delayTimer;
    private static boolean isDirty;
    /**
     * Set whenever lives change, forceRedraw is on, cutsceneOffset is non-zero or the letterbox is
     * drawn. It gates the level icon and player health bar in drawHud, which clears it about every
     * twelfth call.
     */
    static boolean debugMode;
    /**
     * Last value of Actor2.lives seen by drawHud, so a change in lives can be detected.
     */
    private static int killCount2;
    /**
     * Frame counter in drawHud that runs 0..11 and clears debugMode when it wraps.
     */
    private static int animFrame;
    private static boolean canContinue;
    private static int goldCount;
    /**
     * Facing the camera currently leads toward. It follows player.facing only after facingTimer
     * runs out.
     */
    private static int lastFacing;
    /**
     * Last camera x chosen while the facing was not locked. It is reused unchanged during a facing
     * delay, so the camera does not swing at once.
     */
    private static int cameraTargetX;
    static int facingTimer;
    private static boolean facingLocked;
    static boolean cameraEnabled;
    private static boolean initialized;
    private static long introStartMillis;
    private static long elapsedTime;
    public static long totalTime;
    private static int levelScore;
    public static int bonus;
    private static int pendingMessages;
    private static boolean exitRequested;
    /**
     * Subtracted from the followed actor's position to get the camera's top-left corner.
     */
    private static int cameraStartX;
    private static int cameraStartY;
    public static int activeZoneId;
    private static boolean keyReady;
    private static boolean bossMode;
    public static boolean facingRight;
    public static Level[] sprites;
    private static Behavior animator;
    public static Behavior animation;
    public static int killCount;
    private static int hitCount;
    private static int missCount;
    public static int cheatMultiplier;
    private static int menuState;
    private static int countdown;
    /**
     * Letterbox phase used by drawHud: 0 is none, 1 is closing (offset rises to 5), 2 is opening
     * (offset falls to 0, then back to 0).
     */
    private static int cutsceneIndex;
    /**
     * Step from 0 to 5 that sizes the letterbox bars. The animState 0 transition also advances it.
     */
    private static int cutsceneOffset;
    private static int coins;
    private static int energy;
    private static int ammo;
    private static int keys;
    private static boolean isShowingAll;
    static boolean autoSave;
    /**
     * Right limit of the camera when facing left. The camera's left edge stays at or below this
     * minus one screen width (61440 = 240 << 8).
     */
    static int cameraRightX;
    static int cameraOffset;
    private static boolean bubbleShown;
    public static int mainMode;
    public static int dialogStep;
    public static int currentLevel;
    public static Actor2 cameraEntity;
    public static Actor2 player;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Byte layout as used here: [0] selects the language resource, [9] is the progress count,
     * [20..35] hold four big-endian ints, and [36] holds lives.
     */
    private static byte[] saveData;
    private static Behavior menuPanel;
    private static int pauseTicks;
    private static int hitFlash;
    public static String currentTitle;
    /**
     * Line data returned by wrapText for currentTitle. Element 0 is copied into hitFlash by
     * setTitle.
     */
    private static short[] scriptShorts;
    public static int lineHeight;
    private static int spawnDelay;
    private static int animState;
    private static Behavior dialogScene;
    public static boolean abortFlag2;
    private static Behavior buttonPanel;
    public static Graphics screenGraphics = null;
    private static boolean forceRedraw;
    /**
     * Elapsed time of the current frame, subtracted from delayTimer, facingTimer and the bubble
     * delays.
     */
    static int frameDelta;
    private static int[] levelData;
    private static String encoding = "UTF-8";

    /**
     * Sends event 23 to the camera and resets the view. It puts the player back to mode 0 only
     * when no cinematic is running (cinematicId < 0), then switches to mode 0 and unhides and
     * unpauses the player.
     */
    private static void resetGameState() {
        cameraEntity.onEvent(23, -1);
        setView(-2, -1, false);
        if (cinematicId < 0) {
            player.setMode(0);
        }
        setScreenState(0);
        player.hidden = false;
        player.paused = false;
    }

    /**
     * Delivers event and value to the actor with the given id and does nothing when no such actor
     * exists.
     */
    static void notifyEntity(int entityId, int event, int value, int z) {
        Actor2 target;

        if ((target = Actor2.getActorById(entityId)) != null) {
            target.onEvent(event, value);
        }
    }

    /**
     * Advances the letterbox state machine and draws the HUD: kill and lives counters, the name
     * and bar of the chased enemy, and the player bar and level icon while debugMode is set. Modes
     * 1, 2 and 5 close the letterbox and mode 0 opens it again.
     */
    private void drawHud() {
        int cs;

        setClipArea(0, 0, 240, 320);

        if (forceRedraw) {
            debugMode = true;
        }

        if (Actor2.lives != killCount2) {
            debugMode = true;
            killCount2 = Actor2.lives;
        }

        if (cutsceneOffset != 0) {
            debugMode = true;
        }

        if (mainMode == 2 || mainMode == 1
                || mainMode == 5) {

            if (cutsceneIndex == 0) {
                cutsceneIndex = 1;
            }

            // Capped at 5, so the bars stop growing after five frames.
            if (cutsceneIndex == 1 && cutsceneOffset < 5) {
                cutsceneOffset++;
            }
        } else if (mainMode == 0) {

            if (cutsceneIndex == 1) {
                cutsceneIndex = 2;
            }

            if (cutsceneIndex == 2) {

                if (cutsceneOffset > 0) {
                    cutsceneOffset--;
                } else {
                    cutsceneIndex = 0;
                }
            }
        }

        // HUD content is drawn only with no letterbox active or while autoSave is set, so
        // cutscenes hide it.
        if (cutsceneIndex != 0 && !autoSave) {
        } else {
            debugMode = true;

            if (true != false) {
                cs = sprites[3].getLineHeight();
                sprites[3].setColor(1);
                sprites[3].drawString(screenGraphics, new StringBuffer().append("X").append(killCount).toString(), 138, 27, Graphics.TOP | Graphics.LEFT);
                sprites[3].drawString(screenGraphics, new StringBuffer().append("X").append(Actor2.lives).toString(), 86, 27, Graphics.TOP | Graphics.LEFT);
                sprites[3].setColor(cs);
            }

            // The enemy panel needs a live chase target whose kind is not -1.
            if (Actor2.chaseTarget != null && Actor2.chaseTarget.kind != -1
                    && Actor2.chaseTarget.health > 0) {

                String label = "Enemy";

                switch (Actor2.chaseTarget.kind) {

                    case 6:

                        if (Actor2.chaseTarget.animId == 1) {
                            label = getStringAt(95);
                        } else if (Actor2.chaseTarget.animId == 3) {
                            label = getStringAt(96);
                        }

                        sprites[3].setColor(1);
                        sprites[3].drawString(screenGraphics, label, 75, 275, 0);

                        break;

                    case 27:

                        label = getStringAt(98);

                        sprites[3].setColor(1);
                        sprites[3].drawString(screenGraphics, label, 75, 270, 0);

                        break;
                }

                // Kinds 6 and 31 always get the short 56-pixel bar. Other kinds get the full bar
                // only if they still have health, a hitbox and a state outside 12..14.
                if (Actor2.chaseTarget.kind != 6 && Actor2.chaseTarget.kind != 31) {

                    if (Actor2.chaseTarget.health > 0 && Actor2.hasHitbox(Actor2.chaseTarget.kind)
                            && Actor2.chaseTarget.state != 14 && Actor2.chaseTarget.state != 12
                            && Actor2.chaseTarget.state != 13) {
                        drawProgressBar(63, 285, Actor2.chaseTarget.layer, Actor2.chaseTarget.health, false, false);
                    }

                } else {
                    drawProgressBar(75, 290, Actor2.chaseTarget.layer, Actor2.chaseTarget.health, true, false);
                }
            }

            if (!debugMode) {
            } else {

                // Levels 0, 2 and 4 use frame 2 of sprite set 5, and all other levels use frame 3.
                if (currentLevel != 0 && currentLevel != 2
                        && currentLevel != 4) {
                    sprites[5].drawFrame(
                            screenGraphics, 3,
                            120, 151, 0);
                } else {
                    sprites[5].drawFrame(
                            screenGraphics, 2,
                            120, 151, 0);
                }

                // Only the player bar is colored by health, see drawProgressBar.
                drawProgressBar(56, 9, player.layer, player.health, false, true);
            }
        }

        // animFrame rises from 0 to 11 and is cleared on the next call, so debugMode is reset once
        // every twelve calls.
        if (animFrame > 10) {
            debugMode = false;
            animFrame = 0;
        } else {
            animFrame++;
        }
    }

    /**
     * Draws the slot ring with a vertical argument of 165, against 0 on the menu screen drawn by
     * handleState2.
     */
    private static void drawTitle() {
        drawSlotRing(screenGraphics, 165);
    }

    /**
     * Draws a black 8-pixel-high track, then a fill of value * width / max pixels. max must be
     * non-zero, and value should lie in 0..max for the fill to stay inside the track.
     */
    private static void drawProgressBar(int x, int y, int max, int value,
            boolean compact, boolean colored) {

        int color = 0x03FAD5;

        // The color thresholds apply only when colored is set. With max 90, a value of 50 is
        // orange (30 <= 50 < 60), 20 is red (below 30), and 60 or more keeps the default.
        if (value < (max << 1) / 3 && value >= max / 3 && colored) {
            color = 0xFF9E05;
        } else if (value < max / 3 && colored) {
            color = 0xE60505;
        }

        // The compact bar is 56 pixels wide, the full bar 113. For example, value 45 of max 90 on
        // a full bar fills 56 pixels.
        int width = compact ? 56 : 113;

        drawFilledRect(screenGraphics, x, y, width, 8, 0);
        drawFilledRect(screenGraphics, x, y, (value * width) / max, 8, color);

        setClipArea(0, 0, 240, 320);
    }

    /**
     * Draws one frame in a fixed order, so later layers such as blackout, letterbox and transition
     * masks cover earlier ones. It also removes dead actors and counts down the dialog and bubble
     * timers.
     */
    private void renderScene() {
        Graphics gfx;
        Actor2 le;
        int offsetY;
        int lineCount, textX, textY;

        setClipArea(0, 0, 240, 320);

        Actor2.deleteDead();

        // With abortFlag2 set, the dialog is drawn and delayTimer is zeroed, so the timed block
        // below does not draw it a second time.
        if (dialogScene != null && abortFlag2) {
            dialogScene.setPosition(120, 160);
            dialogScene.update(frameDelta);
            dialogScene.render();
            delayTimer = 0;
        }

        if (dialogScene != null && delayTimer > 0) {

            delayTimer -= frameDelta;

            dialogScene.setPosition(120, 160);
            dialogScene.update(frameDelta);
            dialogScene.render();
        }

        if (mainMode == 0 || mainMode == 2 || mainMode == 1
                || mainMode == 5) {

            if (currentScreen == 14) {
                drawHud();
            }
        }

        // A positive blackout covers the HUD, but the layers drawn after this still appear on top.
        if (Actor2.blackout > 0) {
            setClipArea(0, 0, 240, 320);
            drawFilledRect(screenGraphics, 0, 0, 240, 320, 0);
        }

        if (cutsceneIndex != 0) {

            if (keyReady) {
                // letterbox bars grow with the cutscene offset
                int halfHeight = ((cutsceneOffset) * (240 - 200)) / 5;
                drawFilledRect(screenGraphics, 0, 0, 240, halfHeight - 17 + 10, 0);
                drawFilledRect(screenGraphics, 0, 320 - halfHeight + 17, 240, halfHeight - 17, 0);

                if (mainMode == 1 && countdown > 0) {
                    drawLabel(3, 1, getStringAt(24), 120, 300, Graphics.TOP | Graphics.HCENTER);
                }

                debugMode = true;
            }
        }

        // Mode 1 with countdown at zero stops the player and shows the message panel with its
        // optional portrait frame (goldCount) and wrapped text.
        if (mainMode == 1 && countdown == 0) {

            player.resetVelocity();
            player.setMode(0);

            autoSave = false;

            menuPanel.render();

            if (goldCount > 0) {
                sprites[5].drawFrame(
                        screenGraphics,
                        goldCount,
                        10, 52, 0);
            }

            // setTitle sets spawnDelay to 1, and the text is drawn only once spawnDelay is 0.
            if (spawnDelay == 0) {
                lineCount = 6;
                textX = 55;
                textY = 52;

                sprites[3].setColor(0);

                // The title is wrapped again every frame, into 155 pixels, and that result
                // replaces the one setTitle stored.
                scriptShorts = sprites[3].wrapText(
                        currentTitle,
                        155,
                        35);

                sprites[3].drawWrapped(
                        screenGraphics,
                        currentTitle,
                        scriptShorts,
                        textX,
                        textY,
                        pauseTicks,
                        lineHeight,
                        lineCount);
            }
        }

        if (mainMode == 2) {
            Actor2.comboLevel = 0;
            Actor2.comboTimer = 0;
        }

        // Records the highest combo level above 2 reached while the combo timer runs. Mode 2
        // zeroes both combo values just above, so nothing is recorded there.
        if (Actor2.comboTimer > 0 && Actor2.comboLevel > 2 && levelScore < Actor2.comboLevel) {
            levelScore = Actor2.comboLevel;
        }

        // By operator precedence this reads as (autoSave and no active zone) or pending messages,
        // so pending messages show the animation even inside a zone.
        if (autoSave && activeZoneId == -1 || pendingMessages > 0) {

            if (mainMode != 6) {

                // Counts pendingMessages down one per frame and never below zero.
                if (--pendingMessages < 0) {
                    pendingMessages = 0;
                }

                // Placed at x 195 when facing right and at x 45 otherwise.
                animation.setPosition(facingRight ? 195 : 45, 70);
                animation.render();
            } else {
                pendingMessages = 0;
                autoSave = false;
            }

        }

        // Walks the actor list in slot 1 to draw speech bubbles above the actors.
        le = Actor2.slots[1];

        if (isShowingAll) {
            while (le != null) {
                // The bubble height starts at 49 pixels above the actor. It gets 15 more for kinds
                // 27 and 18 (and in this branch kind 2 with animation 16 or 9), and 5 more for
                // kinds 5 and 35. Example: kind 27 with deathDepth 200 and altitude 2560 (10
                // pixels) gives 200 - 64 - 10 + 2 = 128.
                offsetY = 49;

                if (le.kind == 27 || le.kind == 18
                        || le.kind == 2 && (le.animId == 16 || le.animId == 9)) {
                    offsetY += 15;
                }

                if (le.kind == 2 && le.animId == 15) {
                }

                if (le.kind == 5 || le.kind == 35) {
                    offsetY += 5;
                }

                if (le.target >= 0) {
                    drawBubble(
                            le.target, le.facing,
                            le.energy, le.deathDepth - offsetY - (le.altitude >> 8) + 2);
                }

                le = le.next;
            }
        } else {

            // When not showing all bubbles, only actors with a running delay get one, and that
            // delay is counted down here.
            while (le != null) {

                if (le.delay > 0) {

                    le.delay -= frameDelta;
                    offsetY = 49;

                    if (le.kind == 27 || le.kind == 18) {
                        offsetY += 15;
                    }

                    if (le.kind == 5 || le.kind == 35) {
                        offsetY += 5;
                    }

                    drawBubble(
                            le.target, le.facing,
                            le.energy, le.deathDepth - offsetY - (le.altitude >> 8) + 2);

                    // In mode 1, an expired bubble clears its target and returns to the mode saved
                    // in dialogStep.
                    if (mainMode == 1 && le.delay <= 0) {
                        le.target = -1;
                        setScreenState(dialogStep);
                    }
                }

                le = le.next;
            }
        }

        gfx = screenGraphics;

        // Transition masks: state 0 grows black bars 32 pixels per frame from both edges until
        // cutsceneOffset reaches 5. State 1 blacks out the whole screen and returns early.
        switch (animState) {
            case 0:
                drawFilledRect(gfx, 0, 0, 240, 32 * (cutsceneOffset + 1), 0);
                drawFilledRect(gfx, 0, 320 - 32 * (cutsceneOffset + 1), 240, 32 * (cutsceneOffset + 1), 0);

                if (++cutsceneOffset >= 5) {
                    animState = -1;
                }
                break;

            case 1:
                debugMode = true;

                drawFilledRect(gfx, 0, 0, 240, 320, 0);

                return;
        }
    }

    /**
     * Remembers the mode being left in dialogStep, except on a switch to 3 or to the same mode, so
     * setScreenState(dialogStep) can return to it later. Entering mode 2 also sends event 22 to
     * the camera.
     */
    static void setScreenState(int state) {

        if (state != 3 && mainMode != state) {
            dialogStep = mainMode;
        }

        switch (state) {
            case 2:
                cameraEntity.onEvent(22, -1);
                break;
        }

        mainMode = state;
    }

    /**
     * Installs a new message text and resets its reveal state (pauseTicks 0, lineHeight 3,
     * spawnDelay 1, goldCount 0). It queues panel animation 3 for the message box.
     */
    private static void setTitle(String title) {
        currentTitle = title;
        lineHeight = 3;

        scriptShorts = sprites[3].wrapText(
                currentTitle,
                155,
                35);

        hitFlash = scriptShorts[0];
        pauseTicks = 0;
        spawnDelay = 1;

        menuPanel.queue(3, 1);
        goldCount = 0;
    }

    /**
     * Moves the camera toward activeSheet each frame. Positions use 8 fractional bits, so 61440 is
     * 240 pixels, 81920 is 320, 40960 is 160, 30720 is 120 and 5120 is 20. It returns early when
     * no actor is followed or the camera is disabled.
     */
    private static void updateCamera() {
        int targetX, targetY;
        int prevCamX, prevCamY;

        int adjY, adjY2, adjY3;
        int cameraGap;
        int midX, midX2, camX, camY;
        int tiltOffset = 0;
        boolean freeCamera = true;

        if (activeSheet == null) {
            return;
        }

        if (!cameraEnabled) {
            return;
        }

        targetX = activeSheet.posX;
        prevCamX = cameraStartX;

        camX = targetX - prevCamX;

        targetY = activeSheet.posY;
        prevCamY = cameraStartY;

        camY = targetY - prevCamY;

        // The player-specific framing applies only when aggro is not positive. Other followed
        // actors use just the start offsets.
        if (activeSheet == player && Actor2.aggro <= 0) {

            adjY = camY - activeSheet.altitude;
            adjY2 = adjY;

            cameraGap = Actor.cameraYOffset;
            adjY3 = adjY;

            camY = adjY - cameraGap;

            // A rising player above 180 pixels of altitude, outside states 99 and 101 and not able
            // to respawn, gets the jump offset added. The final moveTo is then repeated after the
            // push-out loop.
            if (player.altitude > 46080
                    && player.state != 99
                    && player.state != 101
                    && !Actor2.canRespawn
                    && player.verticalSpeed < 0) {

                camY += Actor.jumpOffset;
                freeCamera = false;
            }

            Actor2 blocker, candidate;

            blocker = null;

            for (candidate = Actor2.slots[1]; candidate != null; candidate = candidate.next) {

                if (!candidate.dead && !candidate.hidden && candidate.health > 0 && candidate.kind == 27) {
                    blocker = candidate;
                    break;
                }
            }

            // A live, visible kind-27 actor centers the camera between it and the followed actor.
            // The followed actor is still held at least 20 pixels inside either edge: if it would
            // fall right of camX plus 220 pixels, camX becomes its x minus 220 pixels.
            if (blocker != null) {

                // keep both the followed actor and the blocker on screen
                midX = activeSheet.posX + blocker.posX >> 1;
                midX2 = midX;
                prevCamX = cameraStartX;

                camX = midX - prevCamX;

                if ((camX + 61440 - 5120) < activeSheet.posX) {
                    camX = activeSheet.posX - 61440 + 5120;
                } else if (camX + 5120 > activeSheet.posX) {
                    camX = activeSheet.posX - 5120;
                }

            } else if (player.state == 101 || player.state == 102 || player.hidden) {

            } else {

                // a facing change only moves the camera after a short delay
                if (player.facing != lastFacing) {

                    if (facingTimer > 0) {
                        facingTimer -= frameDelta;
                        facingLocked = true;
                    } else {
                        lastFacing = player.facing;
                        facingLocked = false;
                    }

                } else {
                    facingTimer = 300;
                    facingLocked = false;
                }

                if (!facingLocked) {

                    // Facing 1 leads the camera by lookStep in one direction and any other facing
                    // by lookStep in the other. The result is kept in cameraTargetX for locked
                    // frames.
                    if (lastFacing == 1) {
                        midX = camX;
                        camX += Actor.lookStep;
                        cameraTargetX = camX;
                    } else {
                        midX = camX;
                        camX -= Actor.lookStep;
                        cameraTargetX = camX;
                    }
                }

                tiltOffset = cameraTargetX;
                camX = tiltOffset;
            }
        }

        // Inside a zone the camera is held within its bounds, with indices 0 and 2 as the x limits
        // and 1 and 3 as the y limits. If the zone is smaller than the screen, the right and
        // bottom clamps win because they run last.
        if (activeZoneId != -1) {
            Actor2 zone;

            if ((zone = Actor2.getActorById(activeZoneId)) != null) {

                if (camX < zone.bounds[0]) {
                    camX = zone.bounds[0];
                }

                if (camX + (screenWidth << 8) > zone.bounds[2]) {
                    camX = zone.bounds[2] - (screenWidth << 8);
                }

                if (camY < zone.bounds[1]) {
                    camY = zone.bounds[1];
                }

                if (camY + (screenHeight << 8) > zone.bounds[3]) {
                    camY = zone.bounds[3] - (screenHeight << 8);
                }

            }

        } else if (facingRight && camX < cameraOffset) {
            camX = cameraOffset;
        } else if (!facingRight && camX > (cameraRightX - 61440)) {
            camX = cameraRightX - 61440;
        }

        cameraEntity.moveTo(camX, camY, Actor.cameraSpeed);

        // push the camera out of blocking areas
        for (Actor2 le = Actor2.slots[6]; le != null; le = le.next) {

            if (!le.hidden && !le.dead
                    && le.bounds[0] < cameraEntity.posX + 61440
                    && le.bounds[2] > cameraEntity.posX
                    && le.bounds[1] < cameraEntity.posY + 81920
                    && le.bounds[3] > cameraEntity.posY) {

                if (le.bounds[2] - le.bounds[0] > le.bounds[3] - le.bounds[1]) {

                    if (le.bounds[1] < cameraEntity.posY + 40960) {
                        cameraEntity.posY = le.bounds[3];
                    } else {
                        cameraEntity.posY = le.bounds[1] - 81920;
                    }

                } else if (le.bounds[0] < cameraEntity.posX + 30720) {
                    cameraEntity.posX = le.bounds[2];
                } else {
                    cameraEntity.posX = le.bounds[0] - 61440;
                }

            }
        }

        // Repeats the move for the jump case so the jump framing is reapplied after the push-out.
        if (!freeCamera) {
            cameraEntity.moveTo(camX, camY, Actor.cameraSpeed);
        }

        // Converts the camera position back to whole pixels for Behavior.
        Behavior.setTarget(1, cameraEntity.posX >> 8, cameraEntity.posY >> 8);

    }

    /**
     * Resets and loads the save, then reads the level table from resource 1 (object 0 as int[];
     * object 1 is read but not kept). It then restores game state and clears saveData[1]. Any
     * exception ends loading at the failing step without reporting it.
     */
    private static void loadResources() {

        int id;

        try {

            resetSave();
            loadSave();

            id = 1;
            int event = 0;

            loadResource("/" + id + "");

            levelData = (int[]) readObject(0);

            readObject(1);

            loadGameState();

            encoding = "UTF-8";

            saveData[1] = 0;

            exitRequested = false;

        } catch (Exception e) {
            return;
        }

    }

    /**
     * Loads the text resource whose name comes from the language code at saveData[0], ignoring any
     * failure.
     */
    private void loadSaveFile() {
        try {
            loadResourceFile("/" + getLanguageCode(saveData[0]) + "", 0);
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Switches Level to mode 2, sets the span for the first two spawn ids, then loads resource 2.
     */
    private static void initAssets() {

        Level.setMode(2);

        for (int i = 0; i < 2; i++) {
            Level.setSpan(i, Actor.spawnIds[i]);
        }

        loadResource("/2");
        return;
    }

    /**
     * Handler for the main menu screen: event 0 sets up entries and animation 21, 1 handles
     * confirmation and keys, and 2 draws the menu and slot ring.
     */
    private void handleState2(int event) {

        if (event == 0) {

            setView(-1, -1, false);
            setMenuEntries(11, fieldB, 2, 1);
            animator.play(21);

        } else if (event == 1) {

            int key;

            updateCursor();

            if (active) {

                active = false;
                menuState = 1;

                // Only the answer 1 to dialog 70 starts a new game, and any other answer just
                // replays animation 21. A new game resets every counter, sets lives to 3 and
                // progress to 0, writes them into saveData and saves.
                if (bubbleIndex != 70 || dialogChoice != 1) {

                    animator.play(21);

                } else {

                    saveSlots[11] = 0;

                    dialogState = 5;
                    currentLevel = 0;
                    updateAudio(0);

                    nextScreen = 14;
                    screenTransition = 1;
                    setCommand(4);

                    levelScore = 0;
                    bonus = 0;

                    totalTime = 0;
                    elapsedTime = 0;

                    coins = 0;
                    killCount = 0;
                    energy = 0;
                    hitCount = 0;
                    ammo = 0;
                    missCount = 0;
                    keys = 0;
                    Actor2.bonus = 0;
                    cheatMultiplier = 0;

                    saveData[36] = (byte) (Actor2.lives = 3);
                    saveData[9] = 0;

                    // counters are stored big-endian in the save data
                    saveData[20] = (byte) (coins >> 24);
                    saveData[21] = (byte) (coins >>> 16);
                    saveData[22] = (byte) (coins >>> 8);
                    saveData[23] = (byte) coins;

                    saveData[24] = (byte) (energy >> 24);
                    saveData[25] = (byte) (energy >>> 16);
                    saveData[26] = (byte) (energy >>> 8);
                    saveData[27] = (byte) energy;

                    saveData[28] = (byte) (ammo >> 24);
                    saveData[29] = (byte) (ammo >>> 16);
                    saveData[30] = (byte) (ammo >>> 8);
                    saveData[31] = (byte) ammo;

                    saveData[32] = (byte) (keys >> 24);
                    saveData[33] = (byte) (keys >>> 16);
                    saveData[34] = (byte) (keys >>> 8);
                    saveData[35] = (byte) keys;

                    saveSlots[6] = 0;
                    writeSave();

                }
            }

            // Keys 11, 18 and 5 confirm the selected slot, and key 19 goes to screen 6.
            if ((key = highestPressedKey()) == 11
                    || key == 18 || key == 5) {

                // For id 33, no progress (saveData[9] == 0) starts level 0 directly, and otherwise
                // cinematic 70 is shown. Id 45 sets bossMode and goes to screen 7.
                if ((cinematicOffsets[selectedSlot] & 0x0FFFFFFF) == 33) {

                    isDirty = false;

                    saveSlots[11] = selectedSlot;

                    bossMode = false;

                    dialogState = 5;

                    if (saveData[9] == 0) {

                        currentLevel = 0;

                        updateAudio(0);

                        nextScreen = 14;
                        screenTransition = 1;
                        setCommand(4);

                        levelScore = 0;
                        bonus = 0;
                        totalTime = elapsedTime = 0;
                        coins = 0;
                        killCount = 0;

                    } else {
                        startCinematic(70, 0, true);
                    }

                } else if ((cinematicOffsets[selectedSlot] & 0x0FFFFFFF) == 45) {

                    bossMode = true;
                    isDirty = false;
                    saveSlots[11] = selectedSlot;
                    saveSlots[6] = 0;
                    dialogState = 4;
                    nextScreen = 7;
                    animator.queue(23, 1);
                }

                selectItem(0, 8, false);
            } else if (key == 19) {

                dialogState = 4;
                nextScreen = 6;
                animator.queue(23, 1);
            }

            handleMenuAction(true);

        } else if (event == 2) {
            drawSplash();
            paintMenu(screenGraphics, 120, 160);

            if (!isLoading && !active) {
                drawSlotRing(screenGraphics, 0);
            }

        }

    }

    /**
     * Handler for the level select screen: event 0 builds the list, 3 clears the remembered slot,
     * 1 handles keys, and 2 draws the page.
     */
    private void handleSelectMenu(int event) {

        Level font;
        String slotName;
        String titleText;
        int msgId, slot, titleId;

        if (event == 0) {

            setMenuEntries(6, levelOffsets, 1, 3);

            // Unless initialized is set, levels beyond the progress in saveData[9] are removed,
            // except at progress 4. For example, progress 1 removes entries from index 2 up. The
            // last entry is always removed, with the flag true.
            if (!initialized) {
                for (int j = 0; j < levelOffsets.length; j++) {
                    if (j > saveData[9]) {
                        if (saveData[9] != 4) {
                            removeEntry(levelOffsets[j], false);
                        }
                    }
                }
            }

            removeEntry(levelOffsets[levelOffsets.length - 1], true);

            setView(-1, -1, false);
            animator.play(18);
            buttonPanel.queue(44, -1);
            buttonPanel.setPosition(120, 94);
            selectedSlot = saveSlots[6];
            bubbleShown = true;
        }

        if (event == 3) {
            saveSlots[6] = 0;
        }

        if (event == 1) {

            int key;

            updateCursor();

            // Confirming starts the level that directionIds maps the slot to, with score and time
            // reset. Key 19 goes back to screen 29.
            if ((key = highestPressedKey()) == 18
                    || key == 5 || key == 11) {

                selectItem(0, 8, false);

                currentLevel = directionIds[selectedSlot];
                levelScore = 0;
                bonus = 0;
                totalTime = elapsedTime = 0;
                updateAudio(0);

                nextScreen = 14;
                screenTransition = 1;
                setCommand(4);

            } else if (key == 19) {

                dialogState = 4;
                nextScreen = 29;
                animator.queue(20, 1);
            }

            handleMenuAction(true);

        }

        if (event == 2) {

            // The shown code sets bubbleShown on entry and clears it after drawing, so the page is
            // drawn again only when forceRedraw is set.
            if (!bubbleShown && !forceRedraw) {
            } else {

                drawSplash();

                if (!isLoading) {

                    drawBackdrop(120, 165);

                    if (animator.currentId() == 18
                            || animator.currentId() == 19
                            && animator.remaining() > 0) {

                        font = sprites[3];
                        msgId = 45;

                        drawText(font, getStringAt(45), 0, 120, 20, 3);

                        // The button panel appears once progress is at least 1.
                        if (saveData[9] + 1 > 1) {
                            buttonPanel.update(frameDelta);
                            buttonPanel.render();
                        }

                        if (initialized) {
                            sprites[3].drawString(
                                    screenGraphics,
                                    new StringBuffer().append(selectedSlot + 1).append("/").
                                    append(slotCount).toString(),
                                    212, 50, Graphics.TOP | Graphics.HCENTER);
                        } else {
                            // The page count is progress + 1, except that progress 5 shows 5. Slot
                            // 0 at progress 2 reads 1/3.
                            sprites[3].drawString(
                                    screenGraphics,
                                    new StringBuffer().append(selectedSlot + 1).append("/").
                                    append(saveData[9] == 5 ? (int) saveData[9] : saveData[9] + 1).toString(),
                                    212, 50, Graphics.TOP | Graphics.HCENTER);
                        }

                        slotName = getStringAt(slot = cinematicOffsets[selectedSlot] & 0x0FFFFFFF);

                        sprites[3].setColor(0);
                        sprites[3].drawString(
                                screenGraphics,
                                slotName, 121, 88, Graphics.TOP | Graphics.HCENTER);

                        // The description is string 104 plus the slot's animIds entry, fitted to
                        // 176 pixels.
                        titleText = sprites[3].fitText(
                                getStringAt(titleId = 104 + animIds[selectedSlot]),
                                176);

                        sprites[3].drawCentered(screenGraphics, titleText, 120, 157, 3);

                        setClipArea(0, 0, 240, 320);
                    }
                }

                bubbleShown = false;
            }
        }
    }

    /**
     * Shows message 139 in white-on-black, wrapped to 220 pixels and drawn at the screen center.
     * Key 18 clears the device label, stops audio via updateAudio(0) and issues command 27.
     */
    private static void handleMessageState(int event) {
        int key, msgId;
        short[] lines;

        if (event == 0) {
            setView(-1, 1, false);
        }

        if (event == 1
                && (key = highestPressedKey()) == 18) {
            updateAudio(0);
            DeviceInfo.setLabel("", 0);
            setCommand(27);
            setView(-1, -1, false);
        }

        if (event != 2) {
        } else {

            drawFilledRect(screenGraphics, 0, 0, 240, 320, 0);

            lines = sprites[3].wrapText(
                    getStringAt(msgId = 139),
                    240 - 20,
                    -1);

            sprites[3].drawWrapped(
                    screenGraphics,
                    getStringAt(139),
                    lines,
                    120,
                    160,
                    0,
                    -1,
                    3);
        }
    }

}
