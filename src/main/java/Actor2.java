// Game actor: spawning, hitboxes, animation and tileset loading, and script triggers.
final class Actor2 implements Actor {
    // Fields that only the other class reads or writes.
    static boolean levelFinished;
    static boolean godMode;
    static boolean lastStateReached;
    static boolean actionLocked;
    static boolean overrideActive;
    static int textMode;
    static int score;
    static int scriptValue;
    static int overrideValue;
    static int blackout;
    int talkTimer;
    int counter;
    int messageId;
    int messageOrder;
    int stateCount;
    boolean busy;
    boolean hideShadow;

    /**
     * Either 0 or 1. Most animation ids are picked as a base plus facing, so 1 selects the second
     * animation of each pair. setPrimaryDir sets 1 for direction 3 and 0 for direction 2, and hit
     * reactions set it from the attacker's side.
     */
    int facing = 0;
    /**
     * Lower screen limit for posY while a battle zone is active. activateZone copies it from the
     * zone's params[3], and 0 means no limit; clampY pulls actors back to it.
     */
    private static int maxPosY = 0;
    /**
     * Upper limit for posY during a battle zone, copied from the zone's params[2]; 0 means no
     * limit.
     */
    private static int minPosY = 0;
    /**
     * The player starts at 180, and pickups cap it at maxHealth. Kind 6 takes health and maxHealth
     * from its template through params[6] in initVisuals, and kind 27 starts at 100.
     */
    int health;
    int maxHealth;
    int state;
    /**
     * idle sets this to the number of other living kind 6 actors within 0x4b00 (75 px) of the
     * player on both axes. Two or more make the caller hold back instead of pressing in.
     */
    private static int nearbyCount;
    /**
     * Forward link in the slots list the actor is in; null at the tail and after unlink. Loops
     * that may unlink the current actor must read it first.
     */
    Actor2 next;
    /**
     * Backward link to the previous node, null when the actor heads its list. unlink and
     * linkIntoLayer keep it in step with next, and unlink uses it to find the node to patch.
     */
    private Actor2 parent;
    /**
     * Id from the level record (data[1]), or Game.entityCount for spawned actors. findById and
     * findEnemy match on it, params of other actors refer to it, and encodeKey uses its remainder
     * by 50 as the last sort field.
     */
    int entityId;
    /**
     * Set from the record's alive flag for most kinds. Dead actors are skipped when drawing
     * (except kinds 3, 4 and -11), by the enemy update and by player hits. Ground actors (kind 19)
     * reuse it to mark the grounds the ground search may start from.
     */
    boolean dead = false;
    boolean hidden = false;
    boolean paused = false;
    boolean attacking = false;
    /**
     * Height above the ground in 24.8. Drawing lifts the sprite by altitude >> 8 pixels, and
     * computeBox moves boxes up the same amount. For the player, floorHeight is the lowest value
     * gravity lets it settle at.
     */
    int altitude = 0;
    /**
     * Added to altitude as (verticalSpeed << 4) * frameDelta >> 10, so a speed of 256 with
     * frameDelta 64 adds 256, one pixel. Gravity subtracts from it each update while the actor is
     * airborne.
     */
    int verticalSpeed = 0;
    /**
     * Many attack states compare it with the sprite's frame. For kind 27 it holds the state before
     * setAction2's last change, and updateAi stores 13 there to mark a return to idle after being
     * hurt or blocking.
     */
    short lastFrame;
    boolean triggered = false;
    /**
     * When true, player actors (kinds 5 and 35) skip their update and are drawn in forcedAnim.
     */
    static boolean debugColliders = false;
    static int forcedAnim = 0;
    // actor type id
    int kind;
    // world x position, stored in 24.8 sub-pixel form
    int posX;
    // world y position, stored in 24.8 sub-pixel form
    int posY;
    /**
     * Top field of encodeKey, so in layer 1 it decides draw order before the row does. load sets
     * it per kind: -1 for the background, 0 or 100 for trigger regions, 20 for scrolling text and
     * 10 plus the record's value for most others.
     */
    private int sortLayer;
    /**
     * Screen position in whole pixels, written by updateScreenPos. isOnScreen, drawing and several
     * range checks read it, so it is only as fresh as the last updateScreenPos call.
     */
    int screenX;
    int screenY;
    /**
     * sortedPosX and sortedPosY hold the posX and posY seen by resortMovedActors's last pass.
     */
    private int sortedPosX = -1;
    private int sortedPosY = -1;
    /**
     * Bit 0x1000 enables a trigger region, 0x2000 makes it disable itself after firing, and 0x4000
     * marks it as fired; load takes the first two from params[3] << 12. The whole value is also
     * passed to the sprite and to box lookups.
     */
    int flags;
    /**
     * Per-kind parameter array filled by load. The same index means different things for each
     * kind: params[0] is the script type of a trigger region but the zone id of a wave spawner.
     */
    int[] params;
    // world-space collision/bounds box
    int[] bounds;
    // waypoints for path-following actors, world coordinates in 24.8 sub-pixel form
    private int[] path;
    /**
     * For trigger types 10 and 11, the region in pixels with left and top rounded down, and right
     * and bottom up, to multiples of 16. Only load writes it.
     */
    private int[] cache;
    /**
     * Animation player. initVisuals or drawLayerActors create it lazily for level actors, while
     * effects get one at once. Its animation and frame drive hit boxes and many state changes.
     */
    public Behavior sprite;
    // current animation to play; -1 none, high bits select the sprite sheet group
    int animId = -1;
    /**
     * Frame index that kind 1 static tiles draw through drawFrame and measure through fillFrame.
     */
    private int frame = 0;
    /**
     * Starting animation index from the record. For kind 27, setAction2 overwrites it with the
     * animation just played, which the two-stage states compare to pick their second animation.
     */
    private int animFrame = 0;
    /**
     * For the player, the entity id of the current ground, set on each ground change and on
     * respawn. For kind 6, the sprite variant passed to setVariant, which load clamps to 0 or 1.
     */
    int bombCount = 0;
    /**
     * Counts drops already spawned by this enemy in sendHit; each drop adds 3, so after one drop
     * the limit of 3 is reached.
     */
    int coins = 0;
    /**
     * Set for a kind 5/35 record whose visible flag is 0. Such an actor is hidden, and
     * updateNearActors skips its regular update.
     */
    private boolean overlay = false;
    int target = -1;
    int delay = 0;
    /**
     * Score bonus. Coin pickups and updateBonus reset it to 0 below difficulty 30 and cap it at
     * 1000 below 60, 2000 below 90 and 3000 above.
     */
    static int bonus;
    private static boolean debugLog = false;
    static boolean bossAlive;
    // Sprites/animations
    static Level[] spriteFrames = null;
    /**
     * One entry per animation slot (51 of them, indexed by animId without its top four bits). load
     * sets animLoaded when an actor needs the slot; loadAnimation builds it and sets animReady.
     */
    private static boolean[] animLoaded = null;
    private static boolean[] animReady = null;
    /**
     * Selects, in loadAnimation, the build with a fixed frame count and a palette animation
     * instead of animFrames.
     */
    private static boolean[] animLoop = null;
    /**
     * Value that load sets to 1 and loadAnimation passes to Game.createSprite for non-looping
     * slots.
     */
    private static int[] animFrames = null;
    /**
     * The four tilesets that player and enemy actors use, indexed by their animId; loadTileset
     * builds them.
     */
    static Level[] sprites = null;
    /**
     * frameFlagsA marks a tileset as requested by load, frameFlagsB as built; loadTileset builds
     * only when the first is set and the second is not.
     */
    static boolean[] frameFlagsA = null;
    static boolean[] frameFlagsB = null;
    private static int[] loadedCounts = null;
    /**
     * handleInput sets it to 5 while animation 4 plays, and updateNearActors lowers it by one per
     * pass. While it is positive, moveTo uses half of frameDelta.
     */
    static int coinFrameSkip = 0;
    /**
     * Set when the player changes ground or starts state 5; update clears it once no key is
     * pressed (highestPressedKey returns -1).
     */
    private static boolean groundChanged;
    /** Heads of the actor layer lists. */
    /**
     * Heads of singly linked lists chained through next. The ground search in update walks
     * lists[1] and picks out entries of kind 19.
     */
   // Entity lists by category; index 1 holds enemies, index 3 battle zones
    static Actor2[] slots = new Actor2[7];
    /** Index of the layer list the actor is linked into (-1 = none). */
    private int layerIndex = -1;
    /** True if the actor is on-screen and should be updated/drawn this frame. */
    private boolean active2 = true;
    // Cache of the last id lookup
    private static Actor2 cachedEnemy = null;
    /**
     * Entity id of the last lookup; Integer.MIN_VALUE means no entry. findById stores misses too,
     * so a repeated lookup of a missing id returns null without a scan.
     */
    static int cachedId = Integer.MIN_VALUE;
    /**
     * Highest altitude the climb state 99 allows. update sets it to the step height of the wall
     * minus 12032 (47 px).
     */
    private static int wallTop;
    static boolean hudVisible;
    /**
     * Multiplies scrollSpeed for the scrolling text actor in updateNearActors.
     */
    static int frameTime;
    /**
     * Set for ground actors (kind 19) whose record value data[8] is 1 or 2. updateEnemy lets a
     * hurt enemy fall when the ground under it has this set.
     */
    private boolean dirty;
    /**
     * State 101 resets it to 0 and counts it down while it is positive.
     */
    private static int hoverTimer;
    /**
     * Why the player's last canMoveTo failed: 0 tile, 1 camera edge, 2 blocking trigger region.
     * update sets -1 when the start position is free.
     */
    private static int collType;
    /**
     * Entity id of the blocking trigger region when collType is 2.
     */
    private static int lastCollisionIndex;
    /**
     * State 63 only takes damage while this is positive; handleInput sets 500 when a combo ends
     * without hitting anything.
     */
    private static int hurtTimer;
    /**
     * Height in 24.8 of the tallest height zone under the player, or 0, written by
     * updateHeightZones. Gravity stops the player there, and many checks treat altitude above it
     * as airborne.
     */
    private static int floorHeight = 0;
    /**
     * Enemy carried along by attack state 67. updateEnemy keeps its altitude equal to the player's
     * until it lands, and sendHit never counts it as killed.
     */
    private static Actor2 grabbedEnemy;
    /**
     * Set when the player's health reaches 0; state 101 and the default state turn it into state
     * 2.
     */
    static boolean killRequested = false;
    private static int playTime;
    private static int killCount2;
    private static int ageTicks;
    /**
     * Extra horizontal push in pixels per 1024 frameDelta units. update adds it and moves it 10
     * closer to 0 each update until it reaches 0.
     */
    private static int pushSpeed;
    /**
     * frameDelta time spent idle (states 0, 22 and 82); any other state resets it.
     */
    private static int idleDuration;
    /**
     * Reduced by each attack's particleParams[..][9], and by 5 for a sweep from handleInput;
     * enterState keeps it at 0 or above, and resetState sets 100.
     */
    private static int burstDelay;
    static Actor2 bossEnemy;
    private static int targetX;
    private static int targetY;
    private static int airTime = 0;
    private static int airKills = 0;
    static int checkpointX;
    static int checkpointY;
    private static int checkpointAltitude;
    static Actor2 checkpointGround;
    static int graceTimer;
    static Actor2 currentGround;
    private static boolean attacking2 = false;
    static int comboCount;
    static int comboTimer;
    private int attackCooldown;
    private static int blockTime;
    static int battleZoneTimer;
    static int lives;
    private static int deathTimer;
    static int aggro;
    static int missCount;
    private static int pendingState;
    private static int prevState;
    static boolean canJump;
    private static int primaryDir;
    private static int slideDir;
    private static int secondaryDir;
    private static int queuedAction;
    private static int killCount;
    private static int currentTile;
    private static int hitStamp;
    static boolean bossActive;
    private static int stunCount;
    private static int walkSpeedX;
    private static int walkSpeedY;
    private static int stunDelay;
    static boolean cameraLocked;
    private static int breathTicks;
    private static int hitTimer;
    private int moveX;
    private int moveY;
    private static int deathCounter;
    static Actor2 lastHitActor;
    private int prevX;
    private int prevY;
    private static int attackCooldown3;
    private static Actor2 lastTarget;
    Actor2 target2;
    private static int animIndex;
    private static int attackReach;
    private static int itemFlags;
    private static int damage;
    private static int itemTimer;
    private static int[] dirX = new int[] { 0, 0, -1, 1 };
    private static int[] dirY = new int[] { -1, 1, 0, 0 };

    private static boolean bossMode = false;
    private static int command = -1;

    private int pendingDir1;
    private int pendingDir2;
    private static int[] keyMap = new int[] { 0x404, 0x900, 0x1010, 0x2040 };

    private int sequenceIndex = 0;
    private static int[] attackSequence = new int[] {
            0x68, 0x62, 0x44, 0x21,
            0x68, 0x43, 0x44, 0x21 };
    private static int holdCount;
    private int idleTime;
    private int entryMode;
    private boolean attacking3;
    private int cooldown;
    private static int moveBase;
    private int knockbackDy;
    private boolean playOnce;
    private int velocityX;
    private int velocityY;
    private int knockbackDx;
    private boolean deathHandled;
    private boolean pendingFinish;
    private int stateTimer;
    int animTimer;
    private int lastHitStamp;
    private boolean blocked;
    private Actor2 prevMob = null;
    private Actor2 secondarySpawn = null;
    private int comboHits = 0;
    private int rushCount = 0;
    private boolean oddFrame = false;
    static boolean flying = false;
    int damageTimer;
    private int bounceCount = 0;
    private static int[] bodyXs;
    private static int[] bodyYs;
    private static int arenaLeft;
    private static int arenaRight;
    private static int arenaTop;
    private static int arenaBottom;
    private static boolean swingHit;
    private static int thresholdsPassed;

    Actor2() {
        this.sprite = null;
    }

    static Actor2 createEnemy(int[] sData) {
        Actor2 obj = new Actor2();
        obj.load(sData);
        if (obj.kind == 29)
            linkIntoLayer(obj, 6);
        else if (obj.kind == 7)
            linkIntoLayer(obj, 3);
        else
            linkIntoLayer(obj, 1);
        return obj;
    }

    public static void spawnAt(int type, int x, int y) {
        Actor2 newActor = new Actor2();
        newActor.posX = x;
        newActor.posY = y;
        newActor.kind = -4;
        if (type == 0) {
            newActor.entityId = 66666;
            newActor.animId = 9;
            newActor.sprite = new Behavior(Game.sprites[9], x, y);
            newActor.sprite.play(10 + Game.randomInRange(0, 4), 1);
        } else {
            newActor.animId = 4;
            newActor.sprite = new Behavior(Game.sprites[4], x, y);
            newActor.sprite.play(type, 1);
        }
        newActor.updateScreenPos();
        linkIntoLayer(newActor, 1);
        newActor.sortLayer = 11;
    }

    private Actor2 createAttack(int animId) {
        Actor2 addObj = new Actor2();
        addObj.posX = posX;
        addObj.posY = (posY - 0x2800) - altitude;
        addObj.kind = -4;
        if (animId == 0 || animId == 999) {
            addObj.entityId = 66666;
            addObj.animId = 9;
            addObj.sprite = new Behavior(Game.sprites[9], screenX, screenY);
            if (animId == 999) {
                addObj.sprite.play(15, 1);
            } else {
                boolean cropMode;
                switch (currentTile) {
                    case 0:
                    case 1:
                    case 24:
                    case 25:
                        cropMode = false;
                        break;
                    default:
                        cropMode = true;
                        break;
                }
                if (cropMode)
                    addObj.sprite.play(14, 1);
                else
                    addObj.sprite.play(10 + Game.randomInRange(0, 4), 1);
            }
        } else {
            addObj.animId = 4;
            addObj.sprite = new Behavior(Game.sprites[4], screenX, screenY);
            addObj.sprite.play(animId, 1);
        }
        addObj.updateScreenPos();
        linkIntoLayer(addObj, 2);
        return addObj;
    }

    static void allocateTables() {
        spriteFrames = new Level[51];
        animLoaded = new boolean[51];
        animReady = new boolean[51];
        animLoop = new boolean[51];
        animFrames = new int[51];
        sprites = new Level[4];
        frameFlagsA = new boolean[4];
        frameFlagsB = new boolean[4];
        loadedCounts = new int[4];
    }

    static void loadAnimation(int idx) {
        if ((idx == 7) || (idx == 35))
            return;
        if (animLoaded[idx] && !animReady[idx]) {
            if (animLoop[idx]) {
                if (idx == 3) {
                    spriteFrames[idx] = Game.createSprite(idx, 9, false, false);
                    spriteFrames[idx].setPalette(spriteFrames[idx].createAnim(0, 3, 0, true, false));
                } else {
                    spriteFrames[idx] = Game.createSprite(idx, 3, false, false);
                    spriteFrames[idx].setPalette(spriteFrames[idx].createAnim(0, 1, 0, true, false));
                }
            } else if (idx == 15)
                spriteFrames[idx] = Game.createSprite(idx, animFrames[idx], false, false);
            else if (idx == 16)
                spriteFrames[idx] = Game.createSprite(idx, animFrames[idx], false, false);
            else
                spriteFrames[idx] = Game.createSprite(idx, animFrames[idx], true, true);
            animReady[idx] = true;
            spriteFrames[idx].setActive(1);
        }
    }

    static void loadTileset(int idx) {
        if (frameFlagsA[idx] && !frameFlagsB[idx]) {
            sprites[idx] = new Level();
            if (idx == 0 && (Game.currentLevel == 1 || Game.currentLevel == 3))
                sprites[idx].load(Game.readByteArray(1), 0);
            else
                sprites[idx].load(Game.readByteArray(idx), 0);
            if (idx != 3 && idx != 1) {
                sprites[idx].buildCache(0, 0, -1, -1);
                sprites[idx].freeData();
            }
            frameFlagsB[idx] = true;
        }
    }

    static void clearAll() {
        if (Actor2.sprites != null) {
            for (int i = 0; i < 4; i++) {
                if (Actor2.sprites[i] != null)
                    Actor2.sprites[i].unload();
                Actor2.sprites[i] = null;
            }
        }
        Actor2.frameFlagsA = null;
        Actor2.frameFlagsB = null;
        Actor2.loadedCounts = null;
        if (Actor2.spriteFrames != null) {
            for (int i = 0; i < 51; i++) {
                if (Actor2.spriteFrames[i] != null)
                    Actor2.spriteFrames[i].unload();
                Actor2.spriteFrames[i] = null;
            }
        }
        Actor2.animLoaded = null;
        Actor2.animReady = null;
        Actor2.animFrames = null;
        Actor2.animLoop = null;
    }

    final void setState(int soundId) {
        int i;
        state = soundId;
        i = kind;
        switch (i) {
            case 6: {
                switch (soundId) {
                    case 5:
                        playAnim(7);
                        break;
                }
                break;
            }
            default:
                break;
        }
    }

    private int[] buildHitbox() {
        return computeBox(posX >> 8, posY >> 8, 1);
    }

    private int[] getBox() {
        return computeBox(posX >> 8, posY >> 8, 0);
    }

    private int[] getAttackBox() {
        return computeBox(posX >> 8, posY >> 8, 2);
    }

    // Returns {left, top, right, bottom} in world pixels for the given box type.
    private int[] computeBox(int xPos, int yPos, int boxType) {
        int[] boxArray = new int[4];
        if (boxType == 1 && (kind == 5 || kind == 35) && state == 0x46) {
            boxArray[0] = -entityId;
            boxArray[1] = -entityId;
            boxArray[2] = -entityId;
            boxArray[3] = -entityId;
            return boxArray;
        }
        yPos = yPos - (altitude >> 8);
        if (boxType == 1 && kind != 33) {
            switch (kind) {
                case 5:
                case 35:
                    boxArray[0] = -12;
                    boxArray[1] = -6;
                    boxArray[2] = 12;
                    boxArray[3] = 8;
                    break;

                case 6:
                    boxArray[0] = -12;
                    boxArray[1] = -12;
                    boxArray[2] = 12;
                    boxArray[3] = 12;
                    break;

                case 27:
                    boxArray[0] = -20;
                    boxArray[1] = -20;
                    boxArray[2] = 20;
                    boxArray[3] = 20;
                    break;
            }
        } else if (sprite != null) {
            sprite.getSprite().getModuleRect( sprite.getAnimation(), sprite.getFrame(), boxType, boxArray, flags);
            if (boxArray[2] + boxArray[3] <= 0) {
                boxArray[0] = -entityId;
                boxArray[2] = -entityId;
            }
            boxArray[2] = boxArray[0] + boxArray[2];
            boxArray[3] = boxArray[1] + boxArray[3];
        }
        boxArray[0] = boxArray[0] + xPos;
        boxArray[1] = boxArray[1] + yPos;
        boxArray[2] = boxArray[2] + xPos;
        boxArray[3] = boxArray[3] + yPos;
        return boxArray;
    }

    private void runScriptEvent() {
        if ((flags & 0x4000) != 0) {
            return;
        }
        flags = flags | 0x4000;
        if ((flags & 0x2000) != 0) {
            flags = flags & ~0x1000;
        }
        switch (params[0]) {
            case 14: {
                if (!Game.transformed && Game.player.state != 101 && Game.player.altitude <= 0) {
                    Game.transformed = true;
                    Game.
                            player.enterState(101);
                    Game.player.altitude = 1280;
                    if (Game.player.target2 != null && Game.player.target2.state != 3 && Game.player.target2.state != 6) {
                        Game.player.target2.posY = Game.player.target2.posY + 2560;
                    }
                    Game.
                            player.posY = Game.player.posY - 2560;
                }
                break;
            }
            case 15: {
                if (Game.transformed && Game.player.state == 101) {
                    Game.player.resetVelocity();
                    Game.
                            player.posY = Game.player.posY - (Game.player.altitude + 12800);
                    Game.player.enterState(5);
                    checkpointX = Game.player.posX;
                    checkpointY = Game.player.posY;
                    Game.executeCommand(129, params[7], -1, -1, -1);
                    checkpointGround = currentGround;
                    Game.player.altitude = 256;
                    Game.transformed = false;
                }
                break;
            }
            case 1:
            case 2:
            case 5:
            case 6:
            case 7: {
                int i = 1;
                if (params[0] == 2) {
                    i = 0;
                    flags = flags & ~0x4000;
                }
                if (i == 1) {
                    if (params[5] <= 0) {
                        new StringBuffer().append("Execute Action Trigger Event ").append(entityId);
                        Game.executeCommand(params[6], params[7], params[8], params[9], -1);
                    } else {
                        new StringBuffer().append("Execute Action Trigger Event for ID = ").append(params[5]);
                        Game.notifyEntity(params[5], params[6], params[7], params[8]);
                    }
                }
                break;
            }
            case 9: {
                new StringBuffer().append("DAMAGE TRIGGER! (").append(params[7]).append(")");
                Game.player.setDelayedAction(params[7]);
                break;
            }
            case 0: {
                flags = flags & ~0x4000;
                break;
            }
        }
    }

    // Moves height zones along with the actor they are bound to, then checks whether the
    // player is high enough for the tallest zone that contains them.
    private static boolean updateHeightZones() {
        Actor2 closest = null;
        int closestY = 0;
        for (Actor2 entity = slots[1]; entity != null; entity = entity.next) {
            if (entity.kind != 4 || entity.hidden || entity.params[0] != 13) {
                continue;
            }

            Actor2 boundTo;
            if ((boundTo = findById(entity.params[13])) != null) {
                entity.posX = boundTo.posX - (entity.params[1] >> 1 << 8);
                entity.posY = boundTo.posY - (entity.params[2] >> 1 << 8);
                if (entity.params[11] > 0) {
                    Actor2 team = findById(entity.params[11]);
                    int dx = entity.posX - team.path[0];
                    int dy = entity.posY - team.path[1];
                    int pathLen = team.path.length;
                    for (int i = 0; i < pathLen; i = i + 2) {
                        team.path[i] = team.path[i] + dx;
                        team.path[i + 1] = team.path[i + 1] + dy;
                    }
                } else {
                    entity.bounds[0] = boundTo.posX - (entity.params[1] >> 1 << 8);
                    entity.bounds[1] = boundTo.posY - (entity.params[2] >> 1 << 8);
                    entity.bounds[2] = boundTo.posX + (entity.params[1] >> 1 << 8);
                    entity.bounds[3] = boundTo.posY + (entity.params[2] >> 1 << 8);
                }
            }

            int px = Game.player.posX;
            int py = Game.player.posY;
            if (entity.params[11] > 0) {
                Actor2 grid = findById(entity.params[11]);
                if (!insidePolygon(px, py, grid.path))
                    continue;
            } else {
                if (px < entity.bounds[0])
                    continue;
                if (px > entity.bounds[2])
                    continue;
                if (py < entity.bounds[1])
                    continue;
                if (py > entity.bounds[3])
                    continue;
            }
            if (entity.params[7] << 8 > closestY) {
                closest = entity;
                closestY = entity.params[7] << 8;
            }
        }

        if (closest != null) {
            // The player passes when altitude in pixels plus 15 reaches the zone height. At
            // altitude 0x1000 (16 px), a zone of height 31 passes and a zone of height 32 does
            // not. With no zone containing the player, the result is true and floorHeight is 0.
            if ((Game.player.altitude >> 8) + 15 < closest.params[7]) {
                floorHeight = 0;
                return false;
            }
            floorHeight = closest.params[7] << 8;
            return true;
        }
        floorHeight = 0;
        return true;
    }

    static void updateLayers() {
        for (int layerIdx = 0; layerIdx < 7; layerIdx++) {
            for (Actor2 obj = slots[layerIdx]; obj != null; obj = obj.next) {
                obj.initVisuals();
            }
        }
    }

    // ---- members from piece Actor2.2 ----









    /**
     * Updates every actor of layers 1 and 2 that lies near the camera.
     */
    static void updateNearActors() {
        for (int layerIndex = 1; layerIndex < 3; layerIndex++) {
            Actor2 next;
            for (Actor2 actor = slots[layerIndex]; actor != null; actor = next) {
                next = actor.next;

                int actorX = actor.posX >> 8;
                int actorY = actor.posY >> 8;

                // Compute screen-visibility window
                int cameraX = Game.cameraEntity.posX >> 8;
                int cameraY = Game.cameraEntity.posY >> 8;
                int left = cameraX - 120 - 10;
                int right = cameraX + 240 + 10;
                int top = cameraY - 40;
                int bottom = cameraY + 320 + 150;

                if (actor.kind == 27 && Game.activeGroup == actor.params[0]) {
                    left -= 80;
                    right += 80;
                }

                if (actor.kind != 5 && actor.kind != 35 && Game.cameraEntity.posX >> 8 != 0
                        && (Game.currentLevel != 7 || actor.kind != -11 || actor.entityId != 0)
                        && (Game.currentLevel != 10 || actor.kind != 4)
                        && (actorX <= left || actorX >= right || actorY <= top || actorY >= bottom)
                        && (actor.kind != 4 || actorX < 32000)
                        && (actor.kind != 4 || actorX > right || actorX + actor.params[1] < left)) {
                    actor.active2 = false;
                } else {
                    actor.active2 = true;
                    skipCheck: {
                        kindSwitch: switch (actor.kind) {
                            case -11:
                                // Scrolling text
                                if (!actor.hidden) {
                                    if (Game.textDirty) {
                                        Game.scriptShorts = Game.sprites[3].layoutText(Game.currentTitle, 210, 999999);
                                        Game.textDirty = false;
                                    }
                                    actor.posY -= Actor.scrollSpeed * frameTime >> 10;
                                    long highestY = -(Game.lineHeight * Game.scriptShorts[0] << 8) - 76500;
                                    if (actor.posY < highestY) {
                                        new StringBuffer().append("Y ").append(actor.posY);
                                        new StringBuffer()
                                                .append("-I2F(cGame.m_genericStringHeight * cGame.gameRefSizes[0]) ")
                                                .append(-(Game.lineHeight * Game.scriptShorts[0] << 8));
                                        actor.unlink();
                                        Game.setCommand(Game.mode);
                                    }
                                }
                                continue;

                            case -4:
                                if (!actor.paused) {
                                    actor.sprite.update(Game.frameDelta);
                                }
                                if (actor.sprite.isFinished()) {
                                    actor.kind = -1;
                                }
                                break;

                            case -1:
                                actor.unlink();
                                break;

                            case 1:
                                if (actor.animId != 42) {
                                    if (!actor.isOnScreen()) {
                                        break skipCheck;
                                    }
                                    break;
                                }
                                continue;

                            case 2:
                                if (!actor.paused) {
                                    actor.sprite.update(Game.frameDelta);
                                }
                                if (actor.isOnScreen()) {
                                    if (!actor.hidden && actor.sprite.isFinished()) {
                                        actor.kind = -1;
                                    }
                                    break;
                                }
                                break skipCheck;

                            case 4:
                                if (!actor.hidden) {
                                    if (actor.params[0] != 6 && actor.params[0] != 7 && actor.params[0] != 8
                                            && (actor.flags & 0x1000) != 0) {
                                        int targetX = 0;
                                        int targetY = 0;

                                        // Follow the anchor actor
                                        Actor2 anchor;
                                        if ((anchor = findById(actor.params[13])) != null) {
                                            actor.posX = anchor.posX - (actor.params[1] >> 1 << 8);
                                            actor.posY = anchor.posY - (actor.params[2] >> 1 << 8);
                                            if (actor.params[11] > 0) {
                                                // Custom polygon area
                                                Actor2 area = findById(actor.params[11]);
                                                int offsetX = actor.posX - area.path[0];
                                                int offsetY = actor.posY - area.path[1];
                                                int length = area.path.length;
                                                for (int i = 0; i < length; i += 2) {
                                                    area.path[i] = area.path[i] + offsetX;
                                                    area.path[i + 1] = area.path[i + 1] + offsetY;
                                                }
                                            } else {
                                                // Rectangular bounds
                                                actor.bounds[0] = anchor.posX - (actor.params[1] >> 1 << 8);
                                                actor.bounds[1] = anchor.posY - (actor.params[2] >> 1 << 8);
                                                actor.bounds[2] = anchor.posX + (actor.params[1] >> 1 << 8);
                                                actor.bounds[3] = anchor.posY + (actor.params[2] >> 1 << 8);
                                            }
                                        }

                                        if (actor.params[4] > 0) {
                                            // Triggered by another actor
                                            Actor2 target;
                                            if ((target = findById(actor.params[4])) != null) {
                                                targetX = target.posX;
                                                targetY = target.posY;
                                                if (actor.params[12] == 1 && target.altitude > 0) {
                                                    break;
                                                }
                                            }
                                        } else {
                                            // Triggered by the player
                                            targetX = Game.player.posX;
                                            if (Game.player.state != 101 && Game.player.state != 99) {
                                                targetY = Game.player.posY;
                                            } else {
                                                targetY = Game.player.posY - Game.player.altitude;
                                            }
                                            if (actor.params[12] == 1 && Game.player.altitude > 0) {
                                                break;
                                            }
                                        }

                                        // Check if the target is outside the area
                                        if (actor.params[11] > 0) {
                                            if (!insidePolygon(targetX, targetY, findById(actor.params[11]).path)) {
                                                actor.flags &= ~0x4000;
                                                break;
                                            }
                                            if (actor.params[12] == 1 && Game.player.altitude > 0) {
                                                actor.flags &= ~0x4000;
                                                break;
                                            }
                                        } else {
                                            if (targetX < actor.bounds[0]) {
                                                actor.flags &= ~0x4000;
                                                break;
                                            }
                                            if (targetX > actor.bounds[2]) {
                                                actor.flags &= ~0x4000;
                                                break;
                                            }
                                            if (targetY < actor.bounds[1]) {
                                                actor.flags &= ~0x4000;
                                                break;
                                            }
                                            if (targetY > actor.bounds[3]) {
                                                actor.flags &= ~0x4000;
                                                break;
                                            }
                                        }

                                        if (Game.gameplayMode != 2 && Game.gameplayMode != 1
                                                && (actor.params[4] > 0 || Game.player.health > 0)) {
                                            actor.runScriptEvent();
                                        }
                                    }
                                }
                                break;

                            case 5:
                            case 35:
                                if (Game.gameplayMode == 0 && Game.currentState == 14) {
                                    Game.idleFlag = false;
                                }
                                if (!debugColliders) {
                                    if (!actor.paused) {
                                        actor.sprite.update(Game.frameDelta);
                                    }
                                    if (!actor.hidden && !actor.overlay && Game.gameplayMode != 1 && Game.gameplayMode != 5
                                            && Game.gameplayMode != 2 && Game.gameplayMode != 3) {
                                        updateHeightZones();
                                        actor.update();
                                        if (Game.cooldown > 0) {
                                            Game.cooldown--;
                                        }
                                        if (Game.checkpointPending && actor.posX > Game.checkpointX) {
                                            Game.checkpointPending = false;
                                        }
                                    } else if (Game.gameplayMode == 5) {
                                        Game.levelEnding = true;
                                        // In play mode 5 the player first drops to floorHeight, then
                                        // walks to the exit marker.
                                        if (actor.altitude > floorHeight) {
                                            // Fall down to the ground
                                            actor.altitude += (actor.verticalSpeed << 4) * Game.frameDelta >> 10;
                                            actor.sprite.play(31 + actor.facing, -1);
                                            if (actor.altitude > floorHeight) {
                                                actor.verticalSpeed -= (Actor.gravity << 4) * Game.frameDelta >> 10;
                                            } else {
                                                actor.verticalSpeed = 0;
                                                actor.altitude = floorHeight;
                                                actor.sprite.play(1 + actor.facing, -1);
                                                actor.setState(0);
                                            }
                                        } else {
                                            // Walk towards the exit marker
                                            int movementX = 0;
                                            int movementY = 0;
                                            int diffX = Game.selectedActor.posX - actor.posX;
                                            int diffY = Game.selectedActor.posY - actor.posY;
                                            if (Game.absValue(diffX) > Actor.moveSpeed * Game.frameDelta >> 10) {
                                                movementX = (diffX < 0 ? -1 : 1) * (Actor.moveSpeed * Game.frameDelta >> 10);
                                            }
                                            if (Game.absValue(diffY) > Actor.moveSpeed * Game.frameDelta >> 10) {
                                                movementY = (diffY < 0 ? -1 : 1) * (Actor.moveSpeed * Game.frameDelta >> 10);
                                            }
                                            int savedFacing = actor.facing;
                                            actor.facing = actor.posX < Game.selectedActor.posX ? 1 : 0;
                                            actor.sprite.play(5 + actor.facing, -1);
                                            actor.facing = savedFacing;
                                            actor.posX += movementX;
                                            actor.posY += movementY;
                                            if (movementX == 0 && movementY == 0) {
                                                actor.posX = Game.selectedActor.posX;
                                                actor.posY = Game.selectedActor.posY;
                                                actor.sprite.play(1 + actor.facing, -1);
                                                actor.setState(0);
                                                new StringBuffer().append("!!!!!!!!!!!! Set state back to ")
                                                        .append(Game.mode);
                                                Game.setCommand(Game.mode);
                                            }
                                        }
                                    }
                                    actor.clampY();
                                }
                                break;

                            case 6:
                                if (!actor.paused) {
                                    actor.sprite.update(Game.frameDelta);
                                }
                                if (!actor.hidden && !actor.dead) {
                                    actor.updateEnemy();
                                    actor.clampY();
                                }
                                break;

                            case 8:
                                if (!actor.hidden) {
                                    actor.updateWave();
                                }
                                break;

                            case 24: {
                                // Pickup
                                if (!actor.paused) {
                                    actor.sprite.update(Game.frameDelta);
                                }
                                switch (actor.state) {
                                    case 0: {
                                        if (actor.verticalSpeed != 0 && actor.params[2] == 0 && actor.bounceCount <= 0) {
                                            break;
                                        }
                                        boolean hit;
                                        if (Game.player.health <= 0) {
                                            hit = false;
                                        } else if (actor.dead) {
                                            hit = false;
                                        } else {
                                            boolean overlapping;
                                            if (actor.params[2] == 0 && actor.params[2] == 0 && Game.player.state != 99) {
                                                overlapping = overlaps(actor.getBox(), Game.player.buildHitbox());
                                            } else {
                                                overlapping = overlaps(actor.getBox(), Game.player.getBox());
                                            }
                                            if (actor.params[2] > 1 && (actor.posY - Game.player.posY < 0
                                                    ? -(actor.posY - Game.player.posY)
                                                    : actor.posY - Game.player.posY) > 10240) {
                                                overlapping = false;
                                            }
                                            hit = overlapping;
                                        }
                                        if (hit) {
                                            actor.setState(1);
                                            switch (actor.params[1]) {
                                                case 0: // Health
                                                    Game.player.health += 30;
                                                    if (Game.player.health > Game.player.maxHealth) {
                                                        Game.player.health = Game.player.maxHealth;
                                                    }
                                                    Game.startSound(0, 15, false);
                                                    break;
                                                case 1: // Extra life
                                                    lives++;
                                                    break;
                                                case 3: // Coin
                                                    bonus += 75;
                                                    if (Game.difficulty < 30) {
                                                        bonus = 0;
                                                    } else if (bonus > 1000 && Game.difficulty < 60) {
                                                        bonus = 1000;
                                                    } else if (bonus > 2000 && Game.difficulty < 90) {
                                                        bonus = 2000;
                                                    } else if (bonus > 3000) {
                                                        bonus = 3000;
                                                    }
                                                    Game.levelScore += 1L;
                                                    if (++Game.coins >= 30) {
                                                        Game.coins -= 30;
                                                        lives++;
                                                    }
                                                    if (Game.coins > 999) {
                                                        Game.coins = 999;
                                                    }
                                                    Game.startSound(0, 25, false);
                                                    break;
                                                case 5: // Small health
                                                    Game.player.health += 5;
                                                    if (Game.player.health > Game.player.maxHealth) {
                                                        Game.player.health = Game.player.maxHealth;
                                                    }
                                                    Game.startSound(0, 15, false);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            if (actor.params[4] != -1 && actor.params[4] != 65535) {
                                                Game.executeCommand(100, actor.params[5], actor.params[4], -1, -1);
                                            }
                                        }
                                        break;
                                    }
                                    case 1:
                                        actor.state = 2;
                                        break;
                                    case 2:
                                        if (actor.params[1] != 3 && actor.params[1] != 1
                                                && actor.params[1] != 5 && actor.params[1] != 0) {
                                            actor.kind = -1;
                                            break kindSwitch;
                                        }
                                        actor.state = 3;
                                        break;
                                    case 3:
                                        actor.kind = -1;
                                        break;
                                    default:
                                        break;
                                }
                                if (actor.altitude > 0 && actor.params[2] == 0) {
                                    actor.altitude += (actor.verticalSpeed << 4) * Game.frameDelta >> 10;
                                    if (actor.altitude > 0) {
                                        actor.verticalSpeed -= (Actor.gravity << 4) * Game.frameDelta >> 10;
                                    } else if (-actor.verticalSpeed > Actor.bounceThreshold) {
                                        // Bounce pickup
                                        actor.bounceCount++;
                                        actor.verticalSpeed = actor.verticalSpeed >> 1 < 0
                                                ? -(actor.verticalSpeed >> 1)
                                                : actor.verticalSpeed >> 1;
                                        actor.altitude = 256;
                                    } else {
                                        // Landed
                                        actor.damageTimer = 3000;
                                        actor.verticalSpeed = 0;
                                        actor.altitude = 0;
                                    }
                                }
                                if (actor.bounceCount > 1) {
                                    actor.moveX = 0;
                                }
                                break;
                            }

                            case 27:
                                if (!actor.paused) {
                                    actor.sprite.update(Game.frameDelta);
                                }
                                if (!actor.hidden && !actor.dead) {
                                    actor.updateAi();
                                }
                                break;

                            default:
                                break;
                        }
                        if (actor.kind == 24 && actor.state == 3) {
                            continue;
                        }
                    }
                    actor.updateScreenPos();
                }
            }
        }

        if (coinFrameSkip > 0) {
            coinFrameSkip--;
        }
    }

    static void drawActors() {
        Game.setClipArea(0, 0, 240, 320);

        drawLayerActors(1);
        drawLayerActors(2);

        Game.setClipArea(0, 0, 240, 320);
    }

    /**
     * Draws the visible actors of one layer.
     */
    private static void drawLayerActors(int layerIndex) {
        for (Actor2 actor = slots[layerIndex]; actor != null; actor = actor.next) {
            if (actor.active2) {
                // Kinds 3, 4 and -11 are drawn even when dead or when isOnScreen is false. Only
                // onScreen, set by updateNearActors, gates them.
                if (!actor.dead && actor.isOnScreen() || actor.kind == 3 || actor.kind == 4 || actor.kind == -11) {
                    switch (actor.kind) {
                        case -11:
                            // Scrolling text
                            if (Game.currentState == 14) {
                                if (Game.textDirty) {
                                    Game.scriptShorts = Game.sprites[3].layoutText(Game.currentTitle, 220, 999999);
                                    Game.textDirty = false;
                                }
                                Game.sprites[3].drawLayout(Game.screenGraphics, Game.currentTitle, Game.scriptShorts, 120,
                                        actor.posY >> 8, 0, Game.textColor, 17);
                            }
                            break;

                        case -4:
                            actor.sprite.setPosition(actor.screenX, actor.screenY);
                            actor.sprite.render();
                            break;

                        case 1:
                            if (actor.animId != 42 && spriteFrames[actor.animId] != null) {
                                spriteFrames[actor.animId].drawFrame(Game.screenGraphics, actor.frame, actor.screenX,
                                        actor.screenY, 0);
                            }
                            break;

                        case 2:
                            if (actor.sprite != null) {
                                if (actor.kind == 2 && actor.params[0] > 0) {
                                    // Only display if player within a certain radius
                                    int playerX = Game.player.screenX;
                                    int playerY = Game.player.screenY + (Game.player.altitude >> 8);
                                    int areaRadius = actor.params[0];
                                    if ((Game.absValue(actor.screenX - playerX) > areaRadius ? 0
                                            : Game.absValue(actor.screenY - playerY) > areaRadius ? 0 : 1) == 0) {
                                        break;
                                    }
                                }
                                actor.sprite.setPosition(actor.screenX, actor.screenY);
                                actor.sprite.render();
                            }
                            break;

                        case 3: {
                            // Shaking background
                            int shakeOffsetY = 0;
                            if (Game.shakeTimer > 0) {
                                switch (Game.shakeTimer % 4) {
                                    case 0:
                                        shakeOffsetY = Game.shakeAmount;
                                        break;
                                    case 1:
                                    case 2:
                                        shakeOffsetY = -Game.shakeAmount;
                                        break;
                                    case 3:
                                        shakeOffsetY = Game.shakeAmount;
                                        break;
                                }
                                Game.shakeTimer--;
                            }
                            Behavior.drawLayer(Game.screenGraphics, 0, shakeOffsetY, 1);
                            break;
                        }

                        case 4:
                            if (actor.params[0] == 16) {
                                // Filled region
                                Game.setColor(actor.params[7], actor.params[8], actor.params[9]);
                                Game.fillScreenRect(actor.screenX, actor.screenY, actor.params[1], actor.params[2]);
                            }
                            break;

                        case 5:
                        case 35:
                            if (debugColliders) {
                                actor.sprite.play(forcedAnim, -1);
                            }
                            if (actor.sprite == null) {
                                actor.sprite = new Behavior(sprites[actor.animId], actor.screenX, actor.screenY);
                                actor.sprite.play(actor.animFrame, -1);
                            }
                            actor.sprite.flags = actor.flags;
                            actor.sprite.setPosition(actor.screenX, actor.screenY - (actor.altitude >> 8));
                            if (aggro <= 0 && actor.damageTimer <= 0 || (System.currentTimeMillis() & 0x40L) != 0L
                                    || Game.gameplayMode != 0
                                    || Game.currentState != 14) {
                                if (actor.state == 67 && actor.sprite.isFinished()) {
                                    actor.sprite.play(1 + actor.facing);
                                }
                                actor.sprite.render();
                            }
                            break;

                        case 6:
                        case 27:
                            if (actor.sprite == null) {
                                actor.sprite = new Behavior(spriteFrames[actor.animId], actor.screenX, actor.screenY);
                                actor.sprite.play(actor.animFrame, -1);
                            }
                            actor.sprite.flags = actor.flags;
                            if (actor.kind == 6) {
                                actor.sprite.getSprite().setVariant(actor.bombCount);
                            }
                            actor.sprite.setPosition(actor.screenX, actor.screenY - (actor.altitude >> 8));
                            // Blink while flagged
                            if (actor.attacking3 && (System.currentTimeMillis() & 0x40L) == 0L
                                    && Game.gameplayMode == 0 && Game.currentState == 14) {
                                break;
                            }
                            actor.sprite.render();
                            break;

                        case 24: {
                            // Pickup
                            int[] coinAABB = new int[4];
                            actor.sprite.getSprite().computeBounds(coinAABB, actor.sprite.getAnimation(),
                                    actor.sprite.getFrame(), actor.screenX, actor.screenY - (actor.altitude >> 8),
                                    actor.flags);
                            // Blink during the last part of the linger time
                            if (actor.damageTimer != 0 && actor.damageTimer <= 1500
                                    && (System.currentTimeMillis() & 0x40L) == 0L
                                    && Game.gameplayMode == 0 && Game.currentState == 14) {
                                break;
                            }
                            actor.sprite.setPosition(actor.screenX, actor.screenY - (actor.altitude >> 8) - 10);
                            actor.sprite.render();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Unlinks all actors from every layer except layer 4.
     */
    static void clearSlots() {
        for (int i = 0; i < 7; i++) {
            if (i != 4) {
                int layerIndex = i;
                while (slots[layerIndex] != null) {
                    slots[layerIndex].unlink();
                }
            }
        }
    }

    /**
     * Links the actor into the given layer list. Layer 1 is kept sorted by the actors' keys.
     */
    static void linkIntoLayer(Actor2 actor, int layer) {
        actor.layerIndex = layer;

        Actor2 prev = null;
        Actor2 prevNode = slots[layer];

        if (layer == 1) {
            int actorKey = actor.encodeKey();
            while (prevNode != null) {
                if (actorKey <= prevNode.encodeKey()) {
                    break;
                }

                prev = prevNode;
                prevNode = prevNode.next;
            }
        }

        actor.parent = prev;
        actor.next = prevNode;

        if (prev == null) {
            slots[layer] = actor;
        } else {
            prev.next = actor;
        }

        if (prevNode != null) {
            prevNode.parent = actor;
        }
    }

    /**
     * Finds the actor with the given id in layers 1 to 6.
     *
     * @return the actor, or null if not found.
     */
    static Actor2 findById(int entityId) {
        // Cache lookup
        if (cachedId == entityId) {
            return cachedEnemy;
        }

        for (int layerIndex = 1; layerIndex < 7; layerIndex++) {
            Actor2 enemy;
            if ((enemy = findEnemy(entityId, layerIndex)) != null) {
                cachedEnemy = enemy;
                cachedId = entityId;
                return enemy;
            }
        }

        // Not found - cache failure
        cachedId = entityId;
        cachedEnemy = null;
        return null;
    }

    /**
     * Finds the actor with the given id in one layer.
     *
     * @return the actor, or null if not found.
     */
    static Actor2 findEnemy(int entityId, int layer) {
        if (cachedId == entityId) {
            return cachedEnemy;
        }

        for (Actor2 actor = slots[layer]; actor != null; actor = actor.next) {
            if (actor.entityId == entityId) {
                cachedId = entityId;
                cachedEnemy = actor;
                return actor;
            }
        }

        cachedId = Integer.MIN_VALUE;
        return null;
    }

    /**
     * Re-links every actor of layer 1 that moved since the last call, so the layer stays sorted.
     */
    static void resortMovedActors(int death) {
        Actor2 actor = slots[1];
        Actor2 movedActors = null;
        Actor2 nextActor;
        for (; actor != null; actor = nextActor) {
            nextActor = actor.next;
            if ((actor.sortedPosX != actor.posX || actor.sortedPosY != actor.posY) && actor.kind != 3) {
                actor.sortedPosX = actor.posX;
                actor.sortedPosY = actor.posY;
                actor.unlink();
                if (movedActors == null) {
                    movedActors = actor;
                } else {
                    actor.next = movedActors;
                    movedActors = actor;
                }
            }
        }

        Actor2 nextMoved;
        for (Actor2 moved = movedActors; moved != null; moved = nextMoved) {
            // Read before linkIntoLayer overwrites next with the layer link.
            nextMoved = moved.next;
            linkIntoLayer(moved, 1);
        }
    }

    // ---- members from piece Actor2.3 ----





    final void unlink() {
        if (parent != null) parent.next = next;
        else slots[layerIndex] = next;
        // stitch neighbours around the unlinked actor to keep the chain valid
        if (next != null) next.parent = parent;
        layerIndex = -1;
        next = null;
        parent = null;
    }

    final void load(int[] data) {
        kind = data[0];
        posX = Game.toFixed(data[2]);
        posY = Game.toFixed(data[3]);
        animId = -1;
        entityId = data[1];
        switch (kind) {
            case -11:
                sortLayer = 20;
                posY = 320 << 8;
                Game.currentTitle = Game.replaceFormat(Game.currentTitle = Game.textForId(80), Game.midlet.getAppProperty("MIDlet-Version"));
                Game.sprites[3].prepareText(Game.currentTitle);
                Game.versionCode = Game.sprites[3].readCode();
                Game.versionRef = Game.currentTitle;
                Game.budget = 9999;
                Game.textDirty = true;
                break;
            case -6:
                sortLayer = 11;
                params = new int[1];
                params[0] = -1;
                break;
            case 3:
                sortLayer = -1;
                break;
            case 4:   // trigger region
            {
                int i;
                if ((i = data[4]) > 0) {
                    params = new int[15];
                    for (int j = 0; j < i; j++) {
                        params[j] = data[j + 5];
                    }
                }
                if (params[0] == 16) {
                    sortLayer = 100;
                } else {
                    sortLayer = 0;
                }
                flags |= (params[3] << 12);
                if (bounds == null) bounds = new int[4];
                if (params[0] != 10 && params[0] != 11) {
                    bounds[0] = (data[2] << 8);
                    bounds[1] = (data[3] << 8);
                    bounds[2] = ((data[2] + params[1]) << 8);
                    bounds[3] = ((data[3] + params[2]) << 8);
                } else {
                    // tile-aligned collision data (types 10/11)
                    cache = new int[4];
                    cache[0] = data[2];
                    cache[1] = data[3];
                    cache[2] = (data[2] + params[1]);
                    cache[3] = (data[3] + params[2]);
                    cache[0] = ((cache[0] >> 4) << 4);
                    cache[1] = ((cache[1] >> 4) << 4);
                    cache[2] = ((cache[2] >> 4) + 1) << 4;
                    cache[3] = ((cache[3] >> 4) + 1) << 4;
                }
                params[13] = -20;
            }
            break;
            case 2:
                if (data[5] == 7)
                    animId = -1000;
                else if (data[5] == 20)
                    animId = -1001;
                else
                    animId = data[5];
                // sortLayer becomes the top field of encodeKey.
                sortLayer = 10 + data[8];
                if (data[7] == 0) dead = true;
                animFrame = data[6];
                params = new int[1];
                params[0] = data[9];
                break;
            case 1:
                animId = data[5];
                frame = data[6];
                sortLayer = 10 + data[8];
                if (data[7] == 0) dead = true;
                params = new int[0];
                initVisuals();
                break;
            case 5:
            case 35:
                animId = 0;
                sortLayer = 10 + data[8];
                if (data[7] == 0) dead = true;
                animFrame = data[6];
                bombCount = data[5];
                if (bombCount != 1) {
                    if (Game.bossMode)
                        bombCount = 3;
                }
                if (data[9] == 0)
                {
                    overlay = true;
                    hidden = true;
                } else {
                    health = 180;
                    maxHealth = 180;
                    Game.player = this;
                }
                params = new int[0];
                break;
            case 24:
                animId = data[5];
                sortLayer = 10 + data[8];
                if (data[7] == 0) dead = true;
                animFrame = Game.minValue(5, data[6]);
                params = new int[6];
                params[0] = animFrame;
                if (data[9] == 0)
                    hidden = true;
                switch (animFrame) {
                    case 0:
                        params[1] = 0;
                        break;
                    case 1:
                        params[1] = 1;
                        break;
                    case 2:
                        params[1] = 2;
                        break;
                    case 3:
                        params[1] = 3;
                        break;
                    case 4:
                        params[1] = 4;
                        break;
                    case 5:
                        params[1] = 5;
                        break;
                    default:
                        params[1] = 6;
                        break;
                }
                params[2] = data[10];
                params[3] = data[11];
                params[4] = data[12];
                params[5] = data[13];
                // 99 means no vertical offset
                if (params[2] == 99)
                    altitude = 0;
                else
                    altitude = (params[2] << 8);
                if (params[1] == 3) Game.pendingCount++;
                break;
            case 6:
                if (bodyYs == null && Game.currentLevel == 4) {
                    bodyYs = new int[data.length];
                    for (int i = 0; i < data.length; i++) {
                        bodyYs[i] = data[i];
                    }
                }
                animId = 1 + data[13];
                sortLayer = 10 + data[8];
                if (data[7] == 0) dead = true;
                animFrame = data[6];
                bombCount = data[5];
                if (bombCount >= 2) bombCount = 1;
                if (animId == 3 && bombCount >= 1) bombCount = 0;
                params = new int[31];
                hidden = data[9] == 0;
                params[21] = data[11];
                params[22] = data[12];
                params[14] = -1;
                params[2] = data[10];
                params[27] = data[14];
                setFrame(params[2]);
                params[16] = 100;
                params[28] = data[15];
                params[29] = data[16];
                setState(0);
                break;
            case 7:
                bounds = new int[4];
                bounds[0] = posX;
                bounds[1] = posY;
                bounds[2] = posX + (data[5] << 8);
                bounds[3] = posY + (data[6] << 8);
                params = new int[4];
                params[0] = data[7];
                params[1] = data[8];
                params[2] = data[9] << 8;
                params[3] = data[10] << 8;
                break;
            case 8:
                hidden = true;
                params = new int[16];
                params[0] = data[5];
                params[1] = data[6];
                params[2] = data[7];
                params[3] = data[8];
                params[4] = data[9];
                params[5] = data[10];
                params[6] = data[11];
                params[7] = data[12];
                params[8] = data[13];
                params[9] = data[14];
                params[10] = data[15];
                params[12] = data[17];
                params[11] = data[16];
                params[13] = params[2];
                params[15] = data[18];
                if (params[12] > params[11]) // swap them
                {
                    int temp = params[11];
                    params[11] = params[12];
                    params[12] = temp;
                }
                params[14] = Game.randomInRange(1, params[8] + 1);
                setState(1);
                break;

            case 14:
                params = new int[16];

                // Load params from data
                for (int i = 0; i < 16; ++i)
                    params[i] = data[i + 5];
                break;

            case 15:
                params = new int[14];
                for (int i = 0; i < 14; ++i) {
                    // load params from data
                    params[i] = data[i + 5];
                }
                break;
            case 27:
                if (bodyXs == null) {
                    bodyXs = new int[data.length];
                    for (int i = 0; i < data.length; i++) {
                        bodyXs[i] = data[i];
                    }
                }
                animId = 16;
                sortLayer = 10 + data[7];
                if (data[6] == 0) dead = true;
                if (data[8] == 0) hidden = true;
                animFrame = data[5];
                params = new int[9];
                params[0] = data[9];
                params[1] = data[10];
                params[2] = data[11];
                params[3] = data[12];
                params[4] = data[13];
                params[5] = data[14];
                params[6] = data[15];
                params[7] = data[16];
                params[8] = 0;
                maxHealth = 100;
                health = 100;
                facing = 0;
                break;
            case 29:
                bounds = new int[4];
                bounds[0] = posX;
                bounds[1] = posY;
                bounds[2] = posX + (data[5] << 8);
                bounds[3] = posY + (data[6] << 8);
                break;
            case 19:
                // Copy bounds data
                bounds = new int[4];
                bounds[0] = posX;
                bounds[1] = posY;
                bounds[2] = posX + (data[5] << 8);
                bounds[3] = posY + (data[6] << 8);

                // Set misc info
                dead = data[7] == 1;
                hidden = data[8] == 1;
                dirty = ((data[8] == 1) || (data[8] == 2));

                params = new int[3];
                params[0] = (dirty || data[8] == 3) ? 1 : 0;
                attacking = data[9]==0;
                if (data.length > 11 && data.length > 10) {
                    params[1] = data[10] << 8;
                    params[2] = data[11] << 8;
                }
                break;

            case 26:
                // setup the path properties
            {
                path = new int[8];
                for (int i = 0; i < 4; ++i) {
                    path[i << 1] = ((data[5 + (i << 1)]) << 8) + posX;
                    path[(i << 1) + 1] = ((data[5 + (i << 1) + 1]) << 8) + posY;
                }
            }
            break;
            case 20:
            {
                // setup the path properties
                int length = ((data[5]) << 1);
                path = new int[length];

                params = new int[1];
                params[0] = data[6];
                path[0] = posX;
                path[1] = posY;
            }
            break;
            case 21:
                params = new int[1];
                params[0] = data[5];
                break;
            default:
                kind = -1;
                break;
        }
        if (animId > -1) {
            if (kind == 5 || kind == 35) {
                frameFlagsA[animId & 0x0fffffff] = true;
                loadedCounts[animId & 0x0fffffff] = 1;
            } else if (kind == 6) {
                frameFlagsA[animId & 0x0fffffff] = true;
                loadedCounts[animId & 0x0fffffff] = 1;
            } else if ((animId & 0x0fffffff) < 51) {
                animLoaded[animId & 0x0fffffff] = true;
                animFrames[animId & 0x0fffffff] = 1;
            }
        }
    }

    private int setFrame(int frame) {
        int animId = -1;
        int frameId = -1;
        switch (frame) {
            case 0:
                animId = 22;
                frameId = 8;
                break;
            case 1:
                animId = 23;
                frameId = 9;
                break;
            case 2:
                animId = 29;
                frameId = 13;
                break;
            case 3:
                animId = 28;
                frameId = 11;
                break;
            case 4:
                animId = 26;
                frameId = 12;
                break;
            case 5:
                animId = 27;
                frameId = 3;
                break;
            case 6:
                animId = 14;
                frameId = 19;
                break;
            case 7:
                animId = 17;
                frameId = 18;
                break;
            case 8:
                animId = 16;
                frameId = 4;
                break;
            case 9:
                animId = 15;
                frameId = 7;
                break;
            default:
                animId = 22;
                frameId = 8;
                break;
        }
        if (kind == 6) {
            params[23] = animId;
            params[24] = frameId;
        }
        return frameId;
    }

    private void initVisuals() {
        switch (kind) {
            case 2:
                if (sprite == null) {
                    if (animId == -1001) {
                        sprite = new Behavior(sprites[2], screenX, screenY);
                        animId = 2;
                    } else if (animId == -1000) {
                        sprite = new Behavior(sprites[1], screenX, screenY);
                        animId = 1;
                    } else {
                        int layer = (animId & 0xf0000000) >>> 28;
                        int id = animId & 0x0fffffff;
                        if (layer == 0) {
                            String debug = id + " Object: " + entityId;
                            if (id == 35) {
                                sprite = new Behavior(Game.sprites[10], screenX, screenY);
                            } else
                                sprite = new Behavior(spriteFrames[id], screenX, screenY);
                        } else if (layer == 1)
                            sprite = new Behavior(Game.sprites[id], screenX, screenY);
                    }
                    sprite.play(animFrame, -1);
                    updateBounds();
                }
                break;
            case 3:
                Game.activeZone = null;
                Game.activeZoneId = -1;
                break;
            case 5:
            case 35:
                facing = 1;
                if (sprite == null) {
                    sprite = new Behavior(sprites[animId], screenX, screenY);
                    sprite.play(animFrame, -1);
                }
                updateBounds();
                break;

            case 24:
                if (sprite == null) {
                    int layer = (animId & 0xf0000000) >>> 28;
                    int id = animId & 0x0fffffff;
                    if (layer == 0) {
                        sprite = new Behavior(spriteFrames[id], screenX, screenY);
                    } else if (layer == 1)
                        sprite = new Behavior(Game.sprites[id], screenX, screenY);
                    sprite.play(animFrame, -1);
                    setState(0);
                    updateBounds();
                }
                break;
            case 6:
            {
                if (sprite == null) {
                    sprite = new Behavior(sprites[animId], screenX, screenY);
                }
                copyTargetParams();
                playAnimLooped(animFrame, -1);
                maxHealth = health = params[6];
                updateBounds();
                state = 0;
                animTimer = 500;
                if (params[28] != 0)
                {
                    target2 = findById(params[28]);
                    if (target2 != null && target2.kind == 13) {
                        setAction(75);

                        target2.sprite.play(target2.params[0] + 1, 1);
                        target2.setState(2);
                    } else {
                        String debug = "Enemy: " + entityId + " has an invalid object ID: " + params[28];
                    }
                }
            }
            break;
            case 20: // fill the path with the positions of the linked actors
            {
                int count = path.length >> 1;
                Actor2 le = Actor2.findById(params[0]);

                for (int i = 1; i < count; ++i) {
                    path[i << 1] = le.posX;
                    path[(i << 1) + 1] = le.posY;
                    le = Actor2.findById(le.params[0]);
                }
            }
            break;
            case 27:
            {
                int layer = (animId & 0xf0000000) >>> 28;
                int id = this.animId & 0x0fffffff;
                if (layer == 0) {
                    sprite = new Behavior(spriteFrames[id], screenX, screenY);
                } else if (layer == 1)
                    sprite = new Behavior(Game.sprites[id], screenX, screenY);
                thresholdsPassed = 0;
                setAction2(0);
                updateBounds();
                Actor2 le = findById(params[0]);
                arenaLeft = le.bounds[0];
                arenaRight = le.bounds[2];
                arenaTop = le.params[2];
                arenaBottom = le.params[3];
                Game.activeSheet = this;
            }
            break;
        }
    }

    private void copyTargetParams() {
        Actor2 src = findEnemy(params[24], 4);
        params[3] = posX < Game.player.screenX ? facing : 0;
        params[4] = src.params[0];
        params[6] = src.params[1];
        params[7] = src.params[2];
        params[8] = src.params[3];
        params[9] = src.params[4];
        params[10] = (6 + src.params[5]) << 8;
        params[11] = src.params[6] << 8;
        params[12] = 0;
        params[26] = src.params[8] << 8;
    }

    final void moveTo(int targetX, int targetY, int speed) {
        int dx = targetX - posX;
        int dy = targetY - posY;
        int stepScale = coinFrameSkip > 0 ? (Game.frameDelta >> 1) : Game.frameDelta;
        int step = (speed * stepScale) >> 10;
        if (Game.absValue(dx) > step) dx = (dx < 0 ? -1 : 1) * step;
        if (Game.absValue(dy) > step) dy = (dy < 0 ? -1 : 1) * step;
        posX += dx;
        posY += dy;
    }

    // true when two boxes (min x,y / max x,y) overlap
    private static boolean overlaps(int[] a, int[] b) {
        if (a[0] > b[2]) return false;
        if (a[2] < b[0]) return false;
        if (a[1] > b[3]) return false;
        if (a[3] < b[1]) return false;
        return true;
    }

    // recompute the screen-space position from the world position and camera
    final void updateScreenPos() {
        // screenX and screenY receive the screen x and y in whole pixels. isOnScreen and
        // updateBounds read them from here.
        screenX = (posX >> 8) - Behavior.getTargetX(1);
        screenY = (posY >> 8) - Behavior.getTargetY(1);
    }

    // sort key built from sortLayer, world row and entity id
    private int encodeKey() {
        // sortLayer fills bits 20 and up, the pixel row bits 10-19, and entityId % 50 the low
        // bits. For example, 12, row 100, id 123 gives 12582912 + 102400 + 23 = 12685335. Rows of
        // 1024 or more spill into the sortLayer bits, and a negative id gives a negative
        // remainder.
        return (sortLayer << 20) + ((posY >> 8) << 10) + (entityId % 50);
    }

    // true when the actor's screen position lies within a margin around the screen
    private boolean isOnScreen() {
        if (animId == (1 << 28)) return true;
        // tiles get a larger margin above the screen
        if (kind == 1 || kind == 2) {
            if (screenY + 120 - (altitude >> 8) < 0 || screenY - 240 - (altitude >> 8) > Game.screenHeight ||
                    screenX + 120 < 0 || screenX - 120 > Game.screenWidth)
                return false;
        } else {
            if (screenY + 120 - (altitude >> 8) < 0 || screenY - 120 - (altitude >> 8) > Game.screenHeight ||
                    screenX + 120 < 0 || screenX - 120 > Game.screenWidth)
                return false;
        }
        return true;
    }

    private int[] updateBounds() {
        if (bounds == null) bounds = new int[4];
        if (animId != -1) {
            switch (kind) {
                case 1:
                    spriteFrames[animId].fillFrame(frame, 0, bounds, flags);
                    // A frame with no size is turned into a box whose max lies before its min. For
                    // id 5 the box is min -5, max -10 before the offset, so hasArea rejects it
                    // for any positive entityId.
                    if (bounds[2] + bounds[3] <= 0) {
                        bounds[0] = -entityId;
                        bounds[2] = -entityId;
                    }
                    bounds[2] = bounds[0] + bounds[2];
                    bounds[3] = bounds[1] + bounds[3];
                    bounds[0] += posX >> 8;
                    bounds[1] += posY >> 8;
                    bounds[2] += posX >> 8;
                    bounds[3] += posY >> 8;
                    break;
                case 2:
                    updateScreenPos();
                    sprite.getSprite().getModuleRect(sprite.getAnimation(), 0, 0, bounds, flags);
                    if (bounds[2] + bounds[3] <= 0) {
                        bounds[0] = -entityId;
                        bounds[2] = -entityId;
                    }
                    bounds[2] = bounds[0] + bounds[2];
                    bounds[3] = bounds[1] + bounds[3];
                    bounds[0] = bounds[0] + screenX;
                    bounds[1] = bounds[1] + screenY;
                    bounds[2] = bounds[2] + screenX;
                    bounds[3] = bounds[3] + screenY;
                    break;
                case 24:
                    updateScreenPos();
                    sprite.getSprite().getModuleRect(sprite.getAnimation(), 0, 0, bounds, flags);
                    if (bounds[2] + bounds[3] <= 0) {
                        bounds[0] = -entityId;
                        bounds[2] = -entityId;
                    }
                    bounds[2] = bounds[0] + bounds[2];
                    bounds[3] = bounds[1] + bounds[3];
                    bounds[0] = bounds[0] + screenX;
                    bounds[1] = bounds[1] + screenY;
                    bounds[2] = bounds[2] + screenX;
                    bounds[3] = bounds[3] + screenY;
                    break;
            }
        }
        return bounds;
    }

    // true when the point lies on the inner side of every edge of the convex polygon
    private static boolean insidePolygon(int x, int y, int[] poly) {
        int px = x >> 8;
        int py = y >> 8;
        for (int i = 0; i < poly.length; i += 2) {
            int x0 = (poly[i]) >> 8;
            int y0 = (poly[i + 1]) >> 8;
            int x1 = (poly[(i + 2) % poly.length]) >> 8;
            int y1 = (poly[(i + 3) % poly.length]) >> 8;
            if ((py - y0) * (x1 - x0) - (y1 - y0) * (px - x0) < 0) return false;
        }
        return true;
    }

    final void onEvent(int event, int param) {
        if (kind == 4) {
            switch (event) {
                case 10: // force activate trigger
                    new StringBuffer().append("trigger #").append(entityId).append(" activated");
                    flags &= ~0x4000;
                    runScriptEvent();
                    return;
                case 11: // enable trigger
                    new StringBuffer().append("trigger #").append(entityId).append(" enabled");
                    flags |= 0x1000;
                    flags &= ~0x4000;
                    return;
                case 12: // disable trigger
                    new StringBuffer().append("trigger #").append(entityId).append(" disabled");
                    flags &= ~0x1000;
                    return;
            }
        }
        switch (event) {
            case 20: // Actor is alive
                dead = false;
                break;
            case 21: // Actor is dead
                dead = true;
                break;
            case 22: // Actor is invisible
                hidden = true;
                break;
            case 23: // Actor is visible
                hidden = false;
                break;
            case 24: // Actor is disabled
                kind = -1;
                break;
            case 25: // set sortLayer and reset the cached value
                sortLayer = param;
                sortedPosX = -99999;
                break;
        }
    }

    // true when the bounds have a non-zero area
    private static boolean hasArea(int[] box) {
        if (box[2] - box[0] <= 0) return false;
        if (box[3] - box[1] <= 0) return false;
        return true;
    }

    // ---- members from piece Actor2.4 ----


    public static void resetState() {
        flying = false;
        Game.facingRight = true;
        Game.cameraOffset = 0;
        comboTimer = 0;
        comboCount = 0;
        burstDelay = 100;
        currentGround = null;
        deathCounter = 0;
        lastHitActor = null;
        Game.abilityUnlocked = false;
        Game.frozen = false;
        Game.hidden = false;
        Game.darkened = false;
        Game.speedFlag = false;
        grabbedEnemy = null;
        Game.player.dead = false;
        bossAlive = false;
        playTime = 0;
        killCount2 = 0;
        ageTicks = 0;
        killRequested = false;
        holdCount = 0;
        missCount = 0;
        debugLog = false;
        Game.pendingCount = 0;
        hudVisible = false;
        aggro = 0;
        Game.player.damageTimer = 0;
        Game.player.attackCooldown = 0;
    }

   public static boolean isKnockdownState(int stateId) {
      switch(stateId) {
      case 6:
      case 27:
         return true;
      default:
         return false;
      }
   }

   private static boolean isActive() {
      return Game.currentLevel != Game.levelIds[3];
   }

   private void clampY() {
      if (Game.activeZoneId != -1 && !this.hidden && !this.dead && !this.paused) {
         if (maxPosY != 0 && this.posY > maxPosY && (this.kind != 6 || this.state != 62)) {
            new StringBuffer().append("Adjusting ").append(this.entityId).append("'s Y to ").append(maxPosY >> 8);
            this.posY = maxPosY;
         }

         if (minPosY != 0 && this.posY < minPosY) {
            new StringBuffer().append("Adjusting ").append(this.entityId).append("'s Y to ").append(minPosY >> 8);
            this.posY = minPosY;
         }
      }

   }

   final void setDelayedAction(int damage) {
      this.takeHit(damage, 0, 0, false);
   }

   private void hitWithAlert(int damage, int knockbackDx, boolean fallAnim) {
      this.takeHit(damage, knockbackDx, 0, fallAnim);
   }

   final void takeHit(int damage, int knockbackDx, int lifetime, boolean fallAnim) {
      int knockbackLift = 0;
      int hitDamage = damage * 100 / 100;
      if(!Game.gameLocked && Game.player.state != 2) {
         if(hitDamage <= 0) {
            return;
         }
         if(cameraLocked) {
            return;
         }
         if(Game.player.state == 4) {
            return;
         }
         if(Game.player.state == 17) {
            return;
         }
         if(aggro > 0) {
            return;
         }
         if(Game.player.attackCooldown > 0) {
            return;
         }

         int state = Game.player.state;
         if(!swingHit) {
            if(state == 82 || state == 83 || state == 10 || state == 80 || state == 7 || state == 79 || state == 8) {
               return;
            }

            // State 63 only takes damage while the hurt timer is running
            if(state == 63 && hurtTimer <= 0) {
               return;
            }

            if(state == 111 || state == 64 || state == 65 || state == 66 || state == 67 || state == 68 || state == 69 || state == 70 || state == 71 ||
                    state == 72 || state == 73 || state == 98 || state == 75 || state == 76 || state == 77 || state == 104 || state == 105 || state == 103 ||
                    state == 117 || state == 78 || state == 91 || state == 116 || state == 15 || state == 33 || state == 93) {
               return;
            }
         }

         new StringBuffer().append("Hurt in state ").append(Game.player.state);
         if(Game.player.state == 101) {
            flying = true;
         }

         Game.screenFlags |= 32;
         if(cameraLocked && hitDamage <= 100) {
            hitDamage = 0;
         }

         Game.player.createAttack(0);
         Game.player.knockbackDx = knockbackDx;
         Game.player.verticalSpeed += knockbackLift;
         new StringBuffer().append("Taking damage ").append(hitDamage);
         Game.player.health -= hitDamage;
         Game.playerHurt = true;
         cameraLocked = true;
         breathTicks = 1500;
         if(Game.player.state != 115 || Game.player.health <= 0) {
            if(Game.player.health <= 0) {
               Game.player.health = 0;
               if(flying) {
                  checkpointX = Game.player.posX;
                  checkpointY = Game.player.posY;
                  checkpointAltitude = Game.player.altitude;
               }

               deathTimer = 3000;
               if(this.posX < Game.player.posX) {
                  Game.player.facing = 0;
               } else {
                  Game.player.facing = 1;
               }

               Game.player.enterState(2);
               killRequested = true;
            } else {
               if(Game.player.target2 != null && (Game.player.state == 14 || Game.player.state == 18 || Game.player.state == 19 || Game.player.state == 17 || Game.player.state == 15 && Game.player.target2.state != 3 && Game.player.target2.state != 6)) {
                  Game.player.enterState(17);
                  return;
               }

               if(Game.player.state == 80 || Game.player.state == 82) {
                  Game.player.enterState(81);
                  return;
               }

               // The sign of knockbackDx follows the facing chosen, so the fall reaction goes in
               // one direction for each side.
               if(fallAnim) {
                  if(this.posX < Game.player.posX) {
                     Game.player.facing = 0;
                     Game.player.knockbackDx = 100;
                  } else {
                     Game.player.facing = 1;
                     Game.player.knockbackDx = -100;
                  }

                  Game.player.enterState(35);
               }

               Game.startSound(0, 13, false);
            }

         }
      }
   }

   private boolean isAirAttack() {
      switch(this.state) {
      case 66:
      case 67:
      case 68:
      case 69:
      case 104:
      case 111:
         return true;
      default:
         return false;
      }
   }

   /**
    * The previous state is kept in prevState. Most animations come in left/right pairs picked by
    * base + facing, so facing must be set before this call.
    */
   final void enterState(int nextState) {
      prevState = this.state;
      this.state = nextState;
      int animId = -1;
      boolean loop = false;
      animIndex = -1;
      switch (nextState) {
         case 0:
            animId = 1 + this.facing;
            command = -1;
            break;
         case 1:
            animId = 5 + this.facing;
            break;
         case 2:
            if (Game.currentLevel == 5) {
               animId = 90 + this.facing;
            } else {
               animId = 37 + this.facing;
            }
            loop = true;
            break;
         case 4:
            animId = 39 + this.facing;
            loop = true;
            this.animTimer = 999999;
            break;
         case 5:
            Game.lockCounter = 0;
            groundChanged = true;
            walkSpeedY = 0;
            this.verticalSpeed = Actor.liftSpeed;
            this.altitude = Game.maxValue(this.altitude, Actor.groundLevel + floorHeight);
            animId = 63 + this.facing;
            loop = true;
            break;
         case 11:
            animId = 70 + this.facing;
            break;
         case 33:
            animId = 92 + this.facing;
            loop = true;
            animIndex = 30;
            break;
         case 35:
            animId = 41 + this.facing;
            loop = true;
            break;
         case 36:
            animId = 46 + this.facing;
            loop = true;
            break;
         case 59:
            animId = 72 + this.facing;
            loop = true;
            break;
         case 60:
            if (this.altitude > Actor.jumpHeight) {
               animId = 31 + this.facing;
            } else {
               animId = 67 + this.facing;
            }
            break;
         case 61:
            animId = 33 + this.facing;
            loop = true;
            break;
         case 63:
            active3 = false;
            animId = 9 + this.facing;
            loop = true;
            animIndex = 0;
            break;
         case 64:
            animId = 11 + this.facing;
            loop = true;
            animIndex = 1;
            break;
         case 65:
            animId = 13 + this.facing;
            loop = true;
            animIndex = 2;
            break;
         case 66:
            animId = 27 + this.facing;
            loop = true;
            animIndex = 16;
            break;
         case 67:
            animId = 19 + this.facing;
            loop = true;
            animIndex = 12;
            break;
         case 68:
            animId = 21 + this.facing;
            loop = true;
            animIndex = 13;
            break;
         case 69:
            animId = 23 + this.facing;
            loop = true;
            animIndex = 14;
            break;
         case 70:
            animId = 25 + this.facing;
            loop = true;
            animIndex = 15;
            break;
         case 89:
            animId = 29 + this.facing;
            loop = true;
            animIndex = 18;
            this.verticalSpeed = Game.particleParams[animIndex][1] << 8;
            if (this.facing == 1) {
               this.facing = 0;
            } else {
               this.facing = 1;
            }
            break;
         case 92:
            animId = 57 + this.facing;
            loop = true;
            break;
         case 98:
            animId = 27 + this.facing;
            loop = true;
            damage = 20;
            itemFlags = 0;
            break;
         case 99:
            animId = 53 + this.facing;
            break;
         case 100:
            animId = 29 + this.facing;
            loop = true;
            break;
         case 101:
            hoverTimer = 0;
            animId = 69;
            loop = true;
            this.verticalSpeed = 0;
            break;
         case 103:
            animId = 74 + this.facing;
            loop = true;
            animIndex = 29;
            break;
         case 104:
            animId = 74 + this.facing;
            loop = true;
            animIndex = 29;
            break;
         case 105:
            animId = 19 + this.facing;
            loop = true;
            break;
         case 106:
            animId = 48;
            this.animTimer = 3000;
            loop = true;
            break;
         case 107:
            Game.lockCounter = 0;
            this.verticalSpeed = 3825;
            walkSpeedY = 0;
            walkSpeedX = 2933 * (this.facing == 1 ? 1 : -1);
            animId = 17 + this.facing;
            loop = true;
            if (this.target2 != null && (this.target2.state == 2 || Game.player.target2.state == 1)) {
               this.target2.posX += this.facing == 1 ? -8960 : 8960;
            }
            break;
         case 108:
            animId = 13 + this.facing;
            animIndex = 0;
            loop = true;
            break;
         case 111:
            animId = 0;
            loop = true;
            animIndex = 0;
            break;
         case 112:
            animId = 0;
            loop = true;
            break;
         case 115:
            loop = true;
            groundChanged = false;
            damage = 25;
            animId = 94 + this.facing;
            break;
         case 116:
            animId = 102 + this.facing;
            loop = true;
            animIndex = 30;
            break;
         case 117:
            animId = 104 + this.facing;
            loop = true;
            animIndex = 30;
            break;
         default:
            break;
      }

      if (animIndex != -1) {
         this.moveX = 2 * Game.particleParams[animIndex][0] * (this.facing == 1 ? 1 : -1);
         this.moveX >>= 1;
         this.moveY = Game.particleParams[animIndex][1] << 8;
         attackReach = 2 * Game.particleParams[animIndex][2] * (this.facing == 1 ? 1 : -1);
         itemFlags = Game.particleParams[animIndex][3];
         damage = Game.particleParams[animIndex][4] * 3 / 5;
         itemTimer = Game.particleParams[animIndex][7];
         burstDelay = Game.maxValue(0, burstDelay - Game.particleParams[animIndex][9]);
         attacking2 = false;
         currentTile = animIndex;
         hitStamp = currentTile + 1000 * Game.randomInRange(0, 100);
      }

      if (nextState != 1 && nextState != 11 && nextState != 59 && nextState != 103 && nextState != 19 && nextState != 80 && nextState != 81 && nextState != 110 && nextState != 5 && nextState != 60 && nextState != 107 && nextState != 108) {
         walkSpeedX = 0;
         walkSpeedY = 0;
      }

      if (animId != -1) {
         if (loop) {
            this.sprite.play(animId, 1);
         } else {
            this.sprite.play(animId, -1);
         }
      }
   }

   /**
    * In states 0, 22 and 82 the new state starts at once and no chain is pending (-1). Any other
    * state stores it in pendingState to be taken up later.
    */
   private void queueChain(int nextState) {
      if (this.state == 0 || this.state == 22 || this.state == 82) {
         this.enterState(nextState);
         pendingState = -1;
      } else {
         pendingState = nextState;
      }
   }

   private void setAnimation(int direction, int nextState) {
      this.setPrimaryDir(direction);
      this.enterState(nextState);
      queuedAction = direction;
      this.queueChain(nextState);
      int speedAdjust = 71;
      byte boostScale = 100;
      int boostSpeed = nextState == 11 ? 2048 : 1792;
      int boostBonus = boostSpeed;
      if(secondaryDir != -1) {
         boostSpeed = boostSpeed * speedAdjust / boostScale;
         boostBonus = boostSpeed;
      }

      walkSpeedX = dirX[primaryDir] * boostSpeed;
      walkSpeedY = dirY[primaryDir] * boostSpeed;
      if(secondaryDir != -1) {
         walkSpeedX += dirX[secondaryDir] * boostBonus;
         walkSpeedY += dirY[secondaryDir] * boostBonus;
      }
   }

   private boolean canMoveTo(int posX, int posY, boolean onLadder) {
      if (!flying && this.state != 101 || this != Game.player) {
         // At or below floorHeight the tile must be solid and not blocked. Above it, only solidity
         // matters.
         if (this.altitude <= floorHeight && (!Game.isOpenTile(posX >> 8, posY >> 8) || Game.isHitTile(posX >> 8, posY >> 8))) {
            if (this == Game.player) {
               collType = 0;
            }

            return false;
         }

         if (this.altitude > floorHeight && !Game.isOpenTile(posX >> 8, posY >> 8)) {
            if (this == Game.player) {
               collType = 0;
            }

            return false;
         }
      }

      if ((posX < Game.cameraOffset && Game.facingRight || posX > Game.cameraRightX && !Game.facingRight) && (this.kind == 5 || this.kind == 35)) {
         if (this == Game.player) {
            collType = 1;
         }

         return false;
      }

      if (posY < 0) {
         return false;
      }

      if (posY >= Behavior.getLayerHeight(1) << 4 << 8) {
         return false;
      }

      Actor2 boss;
      if (Game.activeZoneId != -1 && (this.kind == 5 || this.kind == 35) && (boss = Game.bossActor) != null) {
         int[] bounds = boss.bounds;
         if (posX - 1792 < bounds[0]) {
            return false;
         }

         if (posY < bounds[1]) {
            return false;
         }

         if (posX + 1792 > bounds[2]) {
            return false;
         }

         if (posY > bounds[3]) {
            return false;
         }

         if ((posX < Game.cameraEntity.posX || posX > Game.cameraEntity.posX + 61440) && this.kind == 6 && this.state == 2) {
            return false;
         }
      }

      for (Actor2 current = slots[1]; current != null; current = current.next) {
         if (current.active2) {
            if (current.kind == 4) {
               if ((current.params[0] == 0 || current.params[0] == 12 && onLadder && this.kind == 6 || current.params[0] == 13 && (this.kind == 6 || this.kind == 5 || this.kind == 35) && current.params[7] << 8 > this.altitude + 15) && (current.flags & 4096) != 0) {
                  if (current.params[11] > 0) {
                     if (insidePolygon(posX, posY, findById(current.params[11]).path)) {
                        // A blocker with params[12] set to 1 can be passed over when the
                        // mover's altitude is above floorHeight.
                        if (current.params[12] == 1 && this.altitude > floorHeight) {
                           return true;
                        }

                        if (this == Game.player) {
                           collType = 2;
                           lastCollisionIndex = current.entityId;
                        }

                        return false;
                     }
                  } else {
                     int[] currentBounds = current.bounds;
                     if (posX >= currentBounds[0] && posX <= currentBounds[2] && posY >= currentBounds[1] && posY <= currentBounds[3]) {
                        if (current.params[12] == 1 && this.altitude > floorHeight) {
                           return true;
                        }

                        if (this == Game.player) {
                           collType = 2;
                           lastCollisionIndex = current.entityId;
                        }

                        return false;
                     }
                  }
               }
            }
         }
      }

      return true;
   }

   private void setPrimaryDir(int direction) {
      primaryDir = direction;
      if (direction == 3) {
         this.facing = 1;
         attackCooldown3 = 600;
      }

      if (primaryDir == 2) {
         this.facing = 0;
         attackCooldown3 = 600;
      }

   }

    // ---- members from piece Actor2.5 ----

    static Level[] assets = null;

    private void update() {
        clampY();
        flags &= ~1;
        if (hurtTimer > 0 && (hurtTimer -= Game.frameDelta) < 0) {
            hurtTimer = 0;
        }
        if (damageTimer > 0) {
            damageTimer -= Game.frameDelta;
            if (damageTimer < 0) {
                damageTimer = 0;
            }
        }
        playTime += Game.frameDelta;
        if (state == 11 && altitude > floorHeight) {
            enterState(5);
        }
        if (Game.activeZoneId == -1) {
            Actor2 actor = this;
            // Look for the ground the actor is standing over once it leaves the current one
            if (isPlayer() && !Game.groundLocked) {
                int searchAll = 0;
                int footX;
                if (currentGround == null) {
                    searchAll = 1;
                    footX = actor.posX;
                } else {
                    int groundLevel = currentGround.posY;
                    footX = actor.posX - -2 * (groundLevel - actor.posY);
                }
                if (currentGround == null || footX < currentGround.bounds[0] || footX > currentGround.bounds[2]) {
                    if (currentGround != null) {
                        new StringBuffer().append("getting new ground. Old ground ID: ").append(currentGround.entityId);
                    }
                    for (Actor2 ground = slots[1]; ground != null; ground = ground.next) {
                        if (ground.kind == 19 && !ground.attacking) {
                            if (searchAll != 0 && ground.dead || currentGround == null) {
                                actor.bombCount = ground.entityId;
                                currentGround = ground;
                                int groundLevel = ground.posY;
                                footX = actor.posX - -2 * (groundLevel - actor.posY);
                            }
                            if (footX >= ground.bounds[0] && footX <= ground.bounds[2]) {
                                if (actor.kind == 5 || actor.kind == 35) {
                                    int heightDiff;
                                    if ((heightDiff = ground.bounds[1] - currentGround.bounds[1]) < 0 && heightDiff + actor.altitude < 0 && actor.state != 100) {
                                        actor.resetVelocity();
                                        int groundLevel = currentGround.posY;
                                        if (ground.bounds[0] < currentGround.bounds[0]) {
                                            new StringBuffer().append("X = ").append(actor.posX >> 8)
                                                    .append("  m_currentGround.m_rect[0]:").append(currentGround.bounds[0] >> 8)
                                                    .append("   (groundLevel - Y) : ").append(groundLevel - actor.posY >> 8);
                                            actor.posX = currentGround.bounds[0] + 256 + -2 * (groundLevel - actor.posY);
                                            new StringBuffer().append("NEW X = ").append(actor.posX >> 8);
                                        } else {
                                            new StringBuffer().append("X = ").append(actor.posX >> 8)
                                                    .append("  ovl.m_rect[0]:").append(ground.bounds[0] >> 8)
                                                    .append("   (groundLevel - Y) : ").append(groundLevel - actor.posY >> 8);
                                            actor.posX = ground.bounds[0] - 256 + -2 * (groundLevel - actor.posY);
                                            new StringBuffer().append("NEW X = ").append(actor.posX >> 8);
                                        }
                                        wallTop = (heightDiff < 0 ? -heightDiff : heightDiff) - 12032;
                                        new StringBuffer().append("topOfWall = ").append(wallTop);
                                        if (ground.bounds[0] > currentGround.bounds[0]) {
                                            actor.facing = 1;
                                        } else {
                                            actor.facing = 0;
                                        }
                                        actor.enterState(99);
                                        break;
                                    }
                                    if (heightDiff > 0 && Game.activeZoneId == -1 && (actor.state == 1 || actor.state == 11 || actor.state == 19 || actor.state == 59
                                            || actor.state == 14 || Game.currentLevel == 0 || Game.currentLevel == 5)) {
                                        actor.resetVelocity();
                                        actor.enterState(107);
                                    }
                                }
                                groundChanged = true;
                                Game.executeCommand(125, actor.entityId, ground.entityId, -1, -1);
                                currentGround = ground;
                                break;
                            }
                        }
                    }
                }
            }
        }
        if ((state == 11 || state == 1) && altitude == 0 && canMoveTo(posX, posY, false) && (currentGround == null || !currentGround.hidden) && (sprite.getAnimation() == 1
                || sprite.getAnimation() == 2 || sprite.getAnimation() == 5 || sprite.getAnimation() == 6 || sprite.getAnimation() == 70 || sprite.getAnimation() == 71
                || sprite.getAnimation() == 72 || sprite.getAnimation() == 73) && (System.currentTimeMillis() & 0x200L) != 0L) {
            flying = false;
            checkpointX = posX;
            checkpointY = posY;
            checkpointGround = currentGround;
        }
        if (graceTimer > 0) {
            graceTimer -= Game.frameDelta;
        }
        if (altitude > floorHeight && state != 101 && state != 99) {
            airTime += Game.frameDelta;
        } else {
            airTime = 0;
            airKills = 0;
        }
        if (Game.activeZoneId != -1) {
            checkWaveTimer();
        }
        if (this.dead) {
            return;
        }
        if (hidden) {
            return;
        }
        if (deathCounter <= 0) {
            lastHitActor = null;
        } else {
            deathCounter -= Game.frameDelta;
        }
        comboTimer -= Game.frameDelta;
        if (aggro > 0) {
            aggro -= Game.frameDelta;
        }
        if (attackCooldown > 0) {
            attackCooldown -= Game.frameDelta;
        }
        if (sprite.getAnimation() != 5 && sprite.getAnimation() != 6) {
            blockTime = 0;
        } else {
            blockTime += Game.frameDelta;
        }
        if (blockTime > 0 && sprite.isFinished()) {
            enterState(11);
        }
        if (animTimer >= 0) {
            animTimer -= Game.frameDelta;
        }
        if (comboTimer <= 0) {
            comboCount = 0;
        }
        if (cameraLocked && (breathTicks -= Game.frameDelta) <= 0) {
            cameraLocked = false;
        }
        if (Game.activeZoneId == -1) {
            activateZone();
        }
        if (state != 0 && state != 22 && state != 82) {
            idleDuration = 0;
        }
        if (stunDelay > 0) {
            stunDelay--;
        } else if (stunCount > 0) {
            stunCount--;
        }
        if (attackCooldown3 > 0) {
            attackCooldown3 -= Game.frameDelta;
        }
        if (hitTimer > 0) {
            hitTimer -= Game.frameDelta;
        }
        boolean animationDone = sprite.isFinished();
        prevX = posX;
        prevY = posY;
        int wasFree = 1;
        int oldCollisionType = -1;
        int oldCollisionIndex = -1;
        if (!canMoveTo(prevX, prevY, false)) {
            oldCollisionType = collType;
            oldCollisionIndex = lastCollisionIndex;
            wasFree = 0;
        } else {
            collType = -1;
            lastCollisionIndex = -1;
        }
        if (Game.highestPressedKey() == 0) {
            Game.clearInput();
        }
        if (groundChanged && Game.highestPressedKey() == -1) {
            groundChanged = false;
        }
        if (state == 59 || state == 103) {
            if (facing == 1) {
                posX += 192;
            } else {
                posX -= 192;
            }
            walkSpeedY = 0;
        }
        if (flying && state == 4) {
            knockbackDx = 0;
            moveX = 0;
        }
        posX += (walkSpeedX << 4) * Game.frameDelta >> 10;
        posY += (walkSpeedY << 4) * Game.frameDelta >> 10;
        posX += (moveX << 8) * Game.frameDelta >> 10;
        if (pushSpeed != 0) {
            posX += (pushSpeed << 8) * Game.frameDelta >> 10;
            if (pushSpeed > 0) {
                if ((pushSpeed -= 10) < 0) {
                    pushSpeed = 0;
                }
            } else if ((pushSpeed += 10) > 0) {
                pushSpeed = 0;
            }
        }
        if (wasFree != 0 && state != 2 && state != 107 && !canMoveTo(posX, posY, false)) {
            new StringBuffer().append("Collision: Resetting! ").append(state);
            new StringBuffer().append("OldColType = ").append(oldCollisionType).append(" newCollType = ").append(collType)
                    .append("  OldCollNB: ").append(oldCollisionIndex).append(" newCollNB : ").append(lastCollisionIndex);
            posX = prevX;
            posY = prevY;
        }
        if (Game.activeZoneId != -1) {
            if (posX >= Game.cameraRightX && Game.facingRight) {
                posX = Game.cameraRightX - 256;
            } else if (posX <= Game.cameraOffset && !Game.facingRight) {
                posX = Game.cameraOffset + 256;
            }
        }
        if (posX <= Game.cameraOffset && Game.facingRight) {
            posX = Game.cameraOffset + 256;
        } else if (posX >= Game.cameraRightX && !Game.facingRight) {
            posX = Game.cameraRightX - 256;
        }
        switch (state) {
            case 2:
                health = 0;
                if (animationDone) {
                    resetVelocity();
                    Actor2 zone;
                    if (Game.activeZoneId != -1 && canMoveTo(posX, posY, false) && (currentGround == null || !currentGround.hidden) && (zone = findById(Game.activeZoneId)) != null && (checkpointX
                            < zone.bounds[0] || checkpointX > zone.bounds[0] + (Game.screenWidth << 8) || checkpointY < zone.bounds[1] || checkpointY > zone.bounds[1] + (Game.screenHeight << 8))) {
                        checkpointX = posX;
                        checkpointY = posY;
                        checkpointGround = currentGround;
                    }
                    if (deathTimer <= 0) {
                        if (lives > 0) {
                            Actor2 actor = this;
                            killRequested = false;
                            lives--;
                            actor.health = 180;
                            actor.resetVelocity();
                            lastTarget = null;
                            lastHitActor = null;
                            actor.facing = 1;
                            new StringBuffer().append(Game.currentLevel).append(" Last Battle Zone ").append(Game.lastBattleZone);
                            new StringBuffer().append("Setting X to :").append(checkpointX >> 8);
                            actor.posX = checkpointX;
                            actor.posY = checkpointY;
                            if (flying) {
                                actor.altitude = checkpointAltitude;
                                actor.enterState(101);
                                flying = false;
                            } else {
                                actor.altitude = 81920;
                                actor.enterState(60);
                            }
                            if (checkpointGround != null) {
                                currentGround = checkpointGround;
                                actor.bombCount = checkpointGround.entityId;
                            }
                            aggro = 3000;
                            Game.comboActive = false;
                            Game.comboScore = 0;
                            Game.bonusActive = false;
                            Game.bonusScore = 0;
                        } else {
                            Game.startSound(0, 2, false);
                            Game.nextState = 14;
                            Game.loadingMode = 3;
                            Game.setCommand(20);
                        }
                        Game.deathCount++;
                        break;
                    }
                    deathTimer -= Game.frameDelta;
                }
                break;
            case 4:
                hitTimer = 0;
                if (sprite.getAnimation() != 39 + facing || animationDone || animTimer <= 0) {
                    animTimer = 0;
                    knockbackDx = 0;
                    moveX = 0;
                    if (flying) {
                        enterState(101);
                        flying = false;
                    } else if (altitude > floorHeight) {
                        enterState(5);
                    } else {
                        enterState(0);
                    }
                }
                attacking2 = false;
                comboTimer = 2000;
                break;
            case 16:
                if (lastFrame != sprite.getFrame()) {
                    attackEnemies(true);
                }
                break;
            case 27:
                if (animationDone) {
                    enterState(22);
                }
                break;
            case 29:
                if (lastFrame != sprite.getFrame()) {
                    attackEnemies(true);
                }
                if (animationDone) {
                    updateBonus();
                    enterState(0);
                }
                break;
            case 33:
                if (sprite.getFrame() == 3) {
                    if (Game.currentLevel == 0 || Game.currentLevel == 2 || Game.currentLevel == 4) {
                        Game.startSound(0, 17, false);
                    }
                    attackEnemies(true);
                }
                if (comboCount > 0 && (Game.isPressed(5) || Game.isPressed(11))) {
                    pendingState = 116;
                }
                if (animationDone) {
                    updateBonus();
                    if (pendingState == 116) {
                        if (hasNearbyEnemy()) {
                            enterState(63);
                            break;
                        }
                        enterState(116);
                        break;
                    }
                    enterState(0);
                }
                break;
            case 35:
                updateScreenPos();
                if (screenX <= 0) {
                    posX = Game.cameraEntity.posX + 3840;
                } else if (screenX > 240) {
                    posX = Game.cameraEntity.posX + 57600;
                }
                if (sprite.getFrame() <= 3) {
                    moveX = 110 * (facing == 1 ? -1 : 1);
                } else {
                    moveX = 0;
                }
                if (!animationDone && (!Game.entranceDone || sprite.getFrame() < 8)) {
                    break;
                }
                Game.entranceDone = false;
                knockbackDx = 0;
                moveX = 0;
                enterState(36);
                break;
            case 36:
                updateScreenPos();
                if (screenX <= 0) {
                    posX = Game.cameraEntity.posX + 3840;
                } else if (screenX > 240) {
                    posX = Game.cameraEntity.posX + 57600;
                }
                if (animationDone) {
                    enterState(0);
                    attackCooldown = 750;
                }
                break;
            case 59:
                if (Game.isPressed(5) || Game.isPressed(11)) {
                    enterState(0);
                    enterState(103);
                }
                if (!animationDone && (sprite.getAnimation() == 72 || sprite.getAnimation() == 73)) {
                    break;
                }
                enterState(0);
                break;
            case 60:
                updateScreenPos();
                if (aggro <= 0) {
                    if (screenX <= 15) {
                        posX = Game.cameraEntity.posX + 3840;
                    } else if (screenX > 225) {
                        posX = Game.cameraEntity.posX + 57600;
                    }
                    Actor2 actor = this;
                    Actor2 mover = this;
                    int allowed;
                    if (!updateHeightZones()) {
                        mover.posX = mover.prevX;
                        mover.posY = mover.prevY;
                        mover.resetVelocity();
                        mover.enterState(5);
                        allowed = 0;
                    } else {
                        allowed = 1;
                    }
                    int wrapped;
                    if (allowed != 0) {
                        if (Game.facingRight && actor.posX < Game.cameraOffset || !Game.facingRight && actor.screenX < 5 || Game.activeZoneId != -1 && actor.posX < Game.cameraOffset + 256) {
                            actor.posX = (Behavior.getTargetX(1) << 8) + 768;
                            actor.facing = 0;
                            actor.enterState(92);
                            wrapped = 1;
                        } else if (Game.facingRight && (actor.screenX > 239 || Game.activeZoneId != -1 && actor.posX > Game.cameraRightX - 256)
                                || !Game.facingRight && actor.posX > Game.cameraRightX - 256) {
                            actor.facing = 1;
                            actor.posX = (Behavior.getTargetX(1) + 240 << 8) - 256;
                            actor.enterState(92);
                            wrapped = 1;
                        } else {
                            wrapped = 0;
                        }
                    } else {
                        wrapped = 0;
                    }
                    if (wrapped != 0) {
                        break;
                    }
                }
                if (altitude <= floorHeight) {
                    if (sprite.getAnimation() != 31 && sprite.getAnimation() != 31 + facing) {
                        enterState(0);
                        break;
                    }
                    enterState(61);
                    if (aggro > 0) {
                        damage = 20;
                        attackEnemies(true);
                    }
                }
                break;
            case 61:
                moveX = 0;
                if (animationDone) {
                    enterState(0);
                }
                break;
            case 63:
            case 64:
            case 65:
            case 103:
            case 104:
            case 111:
                if (lastFrame != sprite.getFrame()) {
                    attackEnemies(true);
                }
                handleInput(animationDone);
                break;
            case 66:
                break;
            case 67:
                if (sprite.getFrame() == 1 && (Game.currentLevel == 0 || Game.currentLevel == 2 || Game.currentLevel == 4)) {
                    Game.startSound(0, 23, false);
                }
                if (4 == sprite.getFrame()) {
                    Game.startSound(0, 18, false);
                    attackEnemies(true);
                }
                if (animationDone) {
                    updateBonus();
                    if (comboCount > 0 && (Game.isPressed(5) || Game.isPressed(11))) {
                        enterState(63);
                    } else {
                        enterState(0);
                    }
                    cameraLocked = true;
                    breathTicks = 1500;
                }
                break;
            case 68:
                if (lastFrame != sprite.getFrame()) {
                    attackEnemies(true);
                }
                if (animationDone) {
                    updateBonus();
                    if (comboCount > 0 && (Game.isPressed(5) || Game.isPressed(11))) {
                        enterState(63);
                        break;
                    }
                    enterState(0);
                }
                break;
            case 69:
                if (sprite.getFrame() >= 3 && sprite.getFrame() < 6) {
                    moveX = Game.particleParams[animIndex][0] * (facing == 1 ? 1 : -1);
                } else {
                    moveX = 0;
                }
                if (lastFrame != sprite.getFrame()) {
                    attackEnemies(true);
                }
                if (animationDone) {
                    updateBonus();
                    if (comboCount > 0 && (Game.isPressed(5) || Game.isPressed(11))) {
                        enterState(63);
                        break;
                    }
                    enterState(0);
                }
                break;
            case 70:
                if (lastFrame != sprite.getFrame()) {
                    attackEnemies(true);
                }
                if (animationDone) {
                    updateBonus();
                    enterState(0);
                }
                break;
            case 89:
                {
                    attackEnemies(true);
                    updateScreenPos();
                    if (screenX < 0) {
                        facing = 0;
                        posX = Behavior.getTargetX(1) << 8;
                        enterState(92);
                        break;
                    }
                    if (screenX > 240) {
                        facing = 1;
                        posX = Behavior.getTargetX(1) + 240 << 8;
                        enterState(92);
                        break;
                    }
                    if (animationDone) {
                        enterState(60);
                    }
                    break;
                }
            case 92:
                verticalSpeed = 0;
                if (animationDone) {
                    moveX = 110 * (facing == 1 ? -1 : 1);
                    if (screenY - (altitude >> 8) < 82) {
                        new StringBuffer().append("Less than! ").append(screenY - (altitude >> 8));
                        verticalSpeed = 0;
                    } else {
                        new StringBuffer().append("More than! ").append(screenY - (altitude >> 8));
                        verticalSpeed = 2560;
                    }
                    facing = facing == 1 ? 0 : 1;
                    Game.scrollSpeed = 0;
                    enterState(5);
                }
                break;
            case 98:
                if (sprite.getFrame() == 1 && (Game.currentLevel == 0 || Game.currentLevel == 2 || Game.currentLevel == 4)) {
                    Game.startSound(0, 23, false);
                }
                if (animationDone) {
                    updateBonus();
                    if (comboCount > 0 && (Game.isPressed(5) || Game.isPressed(11))) {
                        enterState(63);
                    } else {
                        enterState(0);
                    }
                    cameraLocked = true;
                    breathTicks = 1500;
                    break;
                }
                if (sprite.getFrame() == sprite.getFrameCount() - 2) {
                    posX += sprite.frameTable.getOffsetX(sprite.getAnimation(), sprite.getFrame()) << 8;
                    if (!canMoveTo(posX, posY, false)) {
                        posX -= sprite.frameTable.getOffsetX(sprite.getAnimation(), sprite.getFrame()) << 8;
                    }
                    attacking2 = attackEnemies(true);
                    Game.startSound(0, 16, false);
                }
                break;
            case 99:
                {
                    int onLethalGround = 0;
                    if (currentGround != null && currentGround.hidden && altitude < Actor.SAFE_HEIGHT) {
                        onLethalGround = 1;
                    }
                    if (!Game.isPressed(2) && !Game.isPressed(14)) {
                        if (!Game.isHeld(2) && !Game.isHeld(14)) {
                            if (!Game.isPressed(1) && !Game.isPressed(8)) {
                                if (!Game.isHeld(1) && !Game.isHeld(8)) {
                                    if (!Game.isPressed(11) && !Game.isPressed(5) && !Game.isPressed(6) && (facing != 0 || !Game.isPressed(12) && !Game.isPressed(4))
                                            && (facing != 1 || !Game.isPressed(10) && !Game.isPressed(3))) {
                                        if (sprite.getAnimation() != 53 && sprite.getAnimation() != 54) {
                                            sprite.play(53 + facing, -1);
                                        }
                                    } else if (onLethalGround == 0) {
                                        enterState(92);
                                    }
                                } else {
                                    altitude += Actor.CLIMB_SPEED * Game.frameDelta >> 10;
                                    if (sprite.getAnimation() != 50 && sprite.getAnimation() != 51) {
                                        sprite.play(50 + facing, -1);
                                    }
                                }
                            } else {
                                sprite.play(50 + facing, -1);
                                altitude += Actor.CLIMB_SPEED * Game.frameDelta >> 10;
                            }
                        } else if (onLethalGround == 0) {
                            altitude -= Actor.CLIMB_SPEED * Game.frameDelta >> 10;
                            if (altitude <= floorHeight) {
                                enterState(0);
                                altitude = floorHeight;
                            }
                            if (sprite.getAnimation() != 50 && sprite.getAnimation() != 51) {
                                sprite.play(50 + facing, -1);
                            }
                        }
                    } else if (onLethalGround == 0) {
                        sprite.play(50 + facing, -1);
                        altitude -= Actor.CLIMB_SPEED * Game.frameDelta >> 10;
                        if (altitude <= floorHeight) {
                            altitude = floorHeight;
                            enterState(0);
                        }
                    }
                    if (altitude > wallTop) {
                        if (currentGround != null) {
                            verticalSpeed = Actor.LEDGE_SPEED;
                            enterState(100);
                            break;
                        }
                        sprite.play(53 + facing, -1);
                        altitude = wallTop;
                    }
                    break;
                }
            case 100:
                moveX = 73 * (facing == 1 ? 1 : -1);
                if (verticalSpeed <= 0) {
                    enterState(5);
                }
                break;
            case 101:
                {
                    if (altitude < 0) {
                        altitude = 0;
                    }
                    if (hoverTimer > 0) {
                        hoverTimer -= Game.frameDelta;
                    }
                    if (killRequested) {
                        enterState(2);
                        checkpointY = posY;
                        checkpointX = posX;
                        checkpointAltitude = altitude;
                        flying = true;
                        killRequested = false;
                        break;
                    }
                    int oldAltitude = altitude;
                    moveX = 0;
                    moveY = 0;
                    if (Game.isKeyDown(keyMap[0])) {
                        moveY = Actor.CLIMB_SPEED;
                    }
                    if (Game.isKeyDown(keyMap[1])) {
                        moveY = -Actor.CLIMB_SPEED;
                    }
                    if (Game.isKeyDown(keyMap[2])) {
                        moveX = -(Actor.CLIMB_SPEED >> 8);
                    }
                    if (Game.isKeyDown(keyMap[3])) {
                        moveX = Actor.CLIMB_SPEED >> 8;
                    }
                    // Diagonal keys
                    switch (Game.highestPressedKey()) {
                        case 7:
                            moveY = Actor.CLIMB_SPEED;
                            moveX = -(Actor.CLIMB_SPEED >> 8);
                            break;
                        case 9:
                            moveY = Actor.CLIMB_SPEED;
                            moveX = Actor.CLIMB_SPEED >> 8;
                            break;
                        case 13:
                            moveY = -Actor.CLIMB_SPEED;
                            moveX = -(Actor.CLIMB_SPEED >> 8);
                            break;
                        case 15:
                            moveY = -Actor.CLIMB_SPEED;
                            moveX = Actor.CLIMB_SPEED >> 8;
                            break;
                        default:
                            break;
                    }
                    if (moveX == 0 && moveY == 0) {
                        sprite.play(69, -1);
                    } else {
                        sprite.play(52, -1);
                    }
                    altitude += moveY * Game.frameDelta >> 10;
                    if (posY - altitude > (Behavior.getLayerHeight(1) << 4) + 15 << 8) {
                        posY = (Behavior.getLayerHeight(1) << 4) + 15 << 8;
                        altitude = 0;
                    }
                    if (canMoveTo(posX, posY - altitude, false) && (screenX >= 35 || moveX >= 0) && (screenX <= 205 || moveX <= 0)) {
                        break;
                    }
                    posX = prevX;
                    altitude = oldAltitude;
                    moveX = 0;
                    break;
                }
            case 107:
                walkSpeedX = 2933 * (facing == 1 ? 1 : -1);
                if (animationDone) {
                    enterState(5);
                }
                break;
            case 108:
                {
                    attackEnemies(true);
                    if ((targetY - posY < 0 ? -(targetY - posY) : targetY - posY) < 2048) {
                        walkSpeedY = 0;
                        posY = targetY;
                    } else {
                        walkSpeedY = Actor.GLIDE_SPEED * (targetY > posY ? 1 : -1);
                    }
                    if ((targetX - posX < 0 ? -(targetX - posX) : targetX - posX) < 2816) {
                        walkSpeedX = 0;
                        posX = targetX;
                    } else {
                        walkSpeedX = Actor.GLIDE_SPEED * (targetX > posX ? 1 : -1);
                    }
                    handleInput(animationDone);
                    break;
                }
            case 115:
                if (!Game.isHeld(5) && !Game.isHeld(11)) {
                    if (sprite.getAnimation() != 96 + facing) {
                        if (sprite.getAnimation() == 98 + facing) {
                            sprite.play(96 + facing, 1);
                        } else {
                            enterState(0);
                        }
                        holdCount = 0;
                    }
                } else {
                    holdCount++;
                }
                if (sprite.getAnimation() == 94 + facing && sprite.isFinished()) {
                    sprite.play(98 + facing, -1);
                    if (Game.currentLevel != 0 && Game.currentLevel != 2 && Game.currentLevel != 4) {
                        break;
                    }
                    Game.startSound(0, 18, false);
                    break;
                }
                if (sprite.getAnimation() == 96 + facing) {
                    if (sprite.getFrame() == 2) {
                        if (Game.currentLevel == 0 || Game.currentLevel == 2 || Game.currentLevel == 4) {
                            Game.startSound(0, 17, false);
                        }
                        attackEnemies(true);
                        break;
                    }
                    if (sprite.isFinished()) {
                        enterState(0);
                        holdCount = 0;
                        break;
                    }
                    if (canMoveTo(posX + velocityX, posY, false) && sprite.getFrame() > 1 && sprite.getFrame() < 6) {
                        posX += velocityX;
                    }
                }
                break;
            case 116:
                if (sprite.getFrame() == 4) {
                    if (Game.currentLevel == 0 || Game.currentLevel == 2 || Game.currentLevel == 4) {
                        Game.startSound(0, 17, false);
                    }
                    attackEnemies(true);
                }
                if (comboCount > 0 && (Game.isPressed(5) || Game.isPressed(11))) {
                    pendingState = 117;
                }
                if (animationDone) {
                    updateBonus();
                    if (pendingState == 117) {
                        if (hasNearbyEnemy()) {
                            enterState(63);
                            break;
                        }
                        enterState(117);
                        break;
                    }
                    enterState(0);
                }
                break;
            case 117:
                {
                    int offsetX = sprite.getSprite().getOffsetX(sprite.getAnimation(), sprite.getFrame()) << 8;
                    if (sprite.getFrame() == 6) {
                        if (Game.currentLevel == 0 || Game.currentLevel == 2 || Game.currentLevel == 4) {
                            Game.startSound(0, 17, false);
                        }
                        attackEnemies(true);
                    }
                    if (!canMoveTo(posX + offsetX, posY, false)) {
                        if (sprite.getFrame() == 0) {
                            posX -= offsetX;
                        } else {
                            posX -= offsetX - (sprite.getSprite().getOffsetX(sprite.getAnimation(), sprite.getFrame() - 1) << 8);
                        }
                    }
                    if (animationDone) {
                        posX += offsetX;
                        updateBonus();
                        enterState(0);
                    }
                    updateScreenPos();
                    break;
                }
            default:
                {
                    if (killRequested) {
                        enterState(2);
                        killRequested = false;
                        break;
                    }
                    moveX = 0;
                    knockbackDx = 0;
                    if (!Game.isHeld(5) && !Game.isHeld(11)) {
                        holdCount = 0;
                    } else if (++holdCount >= 5) {
                        Actor2 actor;
                        int step;
                        if (Game.currentLevel != 0 && Game.currentLevel != 2 && Game.currentLevel != 4) {
                            actor = this;
                            step = facing == 1 ? 5120 : -5120;
                        } else {
                            actor = this;
                            step = 0;
                        }
                        actor.velocityX = step;
                        enterState(115);
                        break;
                    }
                    if (state == 0 || state == 22 || state == 82) {
                        // After more than 5000 of idling, idleDuration restarts and the walk update is
                        // skipped for that frame.
                        if (idleDuration > 5000) {
                            idleDuration = 0;
                            break;
                        }
                        if (0L <= 0L) {
                            idleDuration += Game.frameDelta;
                        }
                    }
                    if (state != 22 && state != 23) {
                        if (state != 80 && state != 82) {
                            if (state == 11) {
                                setVelocity(0, 11);
                            } else {
                                setVelocity(0, 1);
                            }
                        } else {
                            setVelocity(82, 80);
                        }
                    } else {
                        setVelocity(22, 23);
                    }
                    if (state != 1 && state != 11 || primaryDir != 2 && primaryDir != 3) {
                        break;
                    }
                    computeStep();
                    break;
                }
        }
        Game.cameraEnabled = false;
        switch (state) {
            case 0:
            case 1:
            case 5:
            case 11:
            case 14:
            case 19:
            case 23:
            case 29:
            case 31:
            case 55:
            case 56:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
            case 72:
            case 73:
            case 80:
            case 89:
            case 90:
            case 99:
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
            case 107:
            case 109:
                Game.cameraEnabled = true;
                break;
            default:
                break;
        }
        updateScreenPos();
        if (verticalSpeed > 0 && screenY - (altitude >> 8) - 90 <= 0) {
            verticalSpeed = 0;
        }
        int oldAltitude = altitude;
        Actor2 self = this;
        int noGravity;
        switch (state) {
            case 95:
            case 96:
            case 99:
            case 101:
            case 106:
                noGravity = 1;
                break;
            default:
                noGravity = 0;
                break;
        }
        if (noGravity == 0) {
            altitude += (verticalSpeed << 4) * Game.frameDelta >> 10;
            if (altitude <= floorHeight && state != 102) {
                grabbedEnemy = null;
                verticalSpeed = 0;
                altitude = floorHeight;
            } else if (Game.isHeld(6)) {
                verticalSpeed -= (Actor.GRAVITY_HELD << 4) * Game.frameDelta >> 10;
            } else {
                verticalSpeed -= (Actor.gravity << 4) * Game.frameDelta >> 10;
            }
        }
        if (altitude <= floorHeight && isPlayer() && currentGround != null && currentGround.hidden && state != 106 && state != 2) {
            new StringBuffer().append("Fell on ").append(currentGround.entityId).append(" and died");
            resetVelocity();
            if (lives > 0) {
                Game.player.enterState(2);
                flying = false;
                return;
            }
            Game.startSound(0, 2, false);
            this.dead = true;
            Game.nextState = 14;
            Game.loadingMode = 3;
            Game.setCommand(20);
            return;
        }
        if (state == 102 && posY - altitude > Behavior.getLayerHeight(1) << 4 << 8) {
            altitude = oldAltitude;
        }
        if (flying && !canMoveTo(posX, posY - altitude, false)) {
            posX = prevX;
            altitude = oldAltitude;
        }
    }

    // ---- members from piece Actor2.6 ----


   boolean active = false;


   /**
    * The key matching the current primaryDir becomes the primary direction. Any other key becomes
    * the secondary, and because keys are queued in ascending order the last one queued wins.
    */
   private void queueDirection(int dir) {
      if(dir == primaryDir) {
         this.pendingDir1 = dir;
         return;
      }

      pendingDir2 = dir;
   }

   private boolean attackEnemies(boolean ctx) {
      boolean enemyInRange = true;
      Actor2 attacker = this;
      int[] atkBox = attacker.getAttackBox();
      boolean hitAny = false;
      boolean grabbed = false;
      if(attacker.state == 33 || attacker.state == 116 || attacker.state == 117) {
         if(attacker.facing == 1) {
            atkBox[2] = Behavior.getTargetX(1) + 240;
         } else {
            atkBox[0] = Behavior.getTargetX(1);
         }
      }

      if(hasArea(atkBox) || aggro > 0 && attacker.state == 61) {
         int stun = 55;
         int maxRange = 0;
         if(attacker.state == 16) {
            stun = 59;
            maxRange = 1;
         } else if(attacker.state == 25 || attacker.state == 26) {
            stun = 55;
            maxRange = 1;
         } else if(attacker.state == 29) {
            stun = 59;
            maxRange = 1;
         } else if(attacker.state == 66) {
            stun = 59;
            maxRange = 0;
         } else if(attacker.state == 67) {
            stun = 59;
            maxRange = 1;
         } else if(attacker.state == 68) {
            stun = 59;
            maxRange = 1;
         } else if(attacker.state == 69) {
            stun = 59;
            maxRange = 1;
         } else if(attacker.state == 70) {
            stun = 59;
            maxRange = 1;
         } else if(attacker.state == 71 || attacker.state == 72 || attacker.state == 73) {
            stun = 55;
            if(attacker.state == 73) {
               stun = 59;
            }

            maxRange = 3;
         }

         boolean pendingNearest = false;
         Actor2 enemyEntry = slots[1];
         Actor2 foundEnemy = null;
         while(enemyEntry != null) {
            if(enemyEntry.active2) {
               boolean usable;
               check: {
                  if(enemyEntry.health <= 0) {
                     if(enemyEntry.kind != 6 || enemyEntry.altitude <= 0) {
                        usable = false;
                     } else {
                        usable = true;
                     }
                  } else {
                     switch(enemyEntry.kind) {
                     case 6:
                        if(enemyEntry.state == 71 && enemyEntry.altitude == 0 || enemyEntry.params[29] == 1) {
                           usable = false;
                           break check;
                        }
                        break;
                     case 27:
                        break;
                     default:
                        usable = false;
                        break check;
                     }

                     if(enemyEntry == attacker) {
                        usable = false;
                     } else if(enemyEntry.dead) {
                        usable = false;
                     } else {
                        usable = true;
                     }
                  }
               }

               if(usable) {
                  if(enemyInRange) {
                     if((attacker.posY - enemyEntry.posY < 0?-(attacker.posY - enemyEntry.posY):attacker.posY - enemyEntry.posY) > 6400) {
                        enemyEntry = enemyEntry.next;
                        continue;
                     }
                  } else if((attacker.posY - enemyEntry.posY < 0?-(attacker.posY - enemyEntry.posY):attacker.posY - enemyEntry.posY) > 10240) {
                     enemyEntry = enemyEntry.next;
                     continue;
                  }

                  if(overlaps(atkBox, enemyEntry.getBox()) || aggro > 0 && attacker.state == 61) {
                     active3 = true;
                     if(attacker.state != 33 && attacker.state != 116 && attacker.state != 117 && attacker.state != 98 && attacker.state != 115 && aggro <= 0) {
                        // Plain hits only strike the nearest enemy in the facing direction
                        pendingNearest = true;
                        if(foundEnemy == null || foundEnemy.posX > enemyEntry.posX && attacker.facing == 1 || foundEnemy.posX < enemyEntry.posX && attacker.facing == 0) {
                           foundEnemy = enemyEntry;
                        }

                        enemyEntry = enemyEntry.next;
                        continue;
                     }

                     if(Game.currentLevel != 0 && Game.currentLevel != 2 && Game.currentLevel != 4
                           || attacker.state != 33 && attacker.state != 115 && attacker.state != 116 && attacker.state != 117) {
                        if(attacker.isAirAttack()) {
                           if(attacker.state == 67 && (Game.currentLevel == 0 || Game.currentLevel == 2 || Game.currentLevel == 4)) {
                              Game.startSound(0, 18, false);
                           } else {
                              Game.startSound(0, 19, false);
                           }
                        } else {
                           Game.startSound(0, 20, false);
                        }
                     } else {
                        Game.startSound(0, 17, false);
                     }

                     if(enemyEntry.isNear(maxRange) && attacker.state != 68 && attacker.state != 33 && attacker.state != 116 && attacker.state != 117 && attacker.state != 98) {
                        enemyEntry.enterState(71);
                        setContactTarget(enemyEntry);
                        enemyEntry.createAttack(999);
                        grabbed = true;
                     } else {
                        if(attacker.state == 68 && (enemyEntry.posX < attacker.posX && attacker.facing == 1 || enemyEntry.posX > attacker.posX && attacker.facing == 0)) {
                           stun = 55;
                        }

                        if(attacker.state == 67 && enemyEntry.kind == 6) {
                           grabbedEnemy = enemyEntry;
                        }

                        new StringBuffer().append("Enemy take damage: ").append(damage);
                        if(enemyEntry.kind == 27) {
                           enemyEntry.takeDamage(damage);
                        } else {
                           enemyEntry.sendHit(damage, stun);
                        }

                        if(attacker.state == 67 && enemyEntry.kind == 6) {
                           // Pull the grabbed enemy to contact distance
                           if((attacker.posX - enemyEntry.posX < 0?-(attacker.posX - enemyEntry.posX):attacker.posX - enemyEntry.posX) > Actor.CONTACT_DISTANCE) {
                              int gap = (attacker.posX - enemyEntry.posX < 0?-(attacker.posX - enemyEntry.posX):attacker.posX - enemyEntry.posX) - Actor.CONTACT_DISTANCE;
                              if(attacker.posX < enemyEntry.posX) {
                                 attacker.posX += gap >> 1;
                                 enemyEntry.posX -= gap >> 1;
                              } else {
                                 attacker.posX -= gap >> 1;
                                 enemyEntry.posX += gap >> 1;
                              }
                           }

                           enemyEntry.altitude = attacker.altitude;
                           enemyEntry.posY = attacker.posY;
                           enemyEntry.verticalSpeed = attacker.verticalSpeed;
                        }

                        setContactTarget(enemyEntry);
                        hitAny = true;
                     }

                     if(enemyEntry.kind == 6) {
                        int savedY = attacker.posY;
                        int savedX = attacker.posX;
                        int enemySavedY = enemyEntry.posY;
                        int enemySavedX = enemyEntry.posX;
                        // Push both apart when they overlap
                        if((attacker.posX - enemyEntry.posX < 0?-(attacker.posX - enemyEntry.posX):attacker.posX - enemyEntry.posX) < Actor.CONTACT_DISTANCE) {
                           int overlap = Actor.CONTACT_DISTANCE - (attacker.posX - enemyEntry.posX < 0?-(attacker.posX - enemyEntry.posX):attacker.posX - enemyEntry.posX);
                           if(attacker.posX > enemyEntry.posX) {
                              attacker.posX += overlap >> 1;
                              enemyEntry.posX -= overlap >> 1;
                           } else {
                              attacker.posX -= overlap >> 1;
                              enemyEntry.posX += overlap >> 1;
                           }
                        }

                        attacker.posY += 256 * (attacker.posY < enemyEntry.posY?1:-1);
                        if(!attacker.canMoveTo(attacker.posX, attacker.posY, false)) {
                           attacker.posX = savedX;
                           attacker.posY = savedY;
                        }

                        if(!attacker.canMoveTo(enemyEntry.posX, enemyEntry.posY, false)) {
                           enemyEntry.posX = enemySavedX;
                           enemyEntry.posY = enemySavedY;
                        }
                     }

                     hitTimer = 500;
                  }
               }
            }

            enemyEntry = enemyEntry.next;
         }

         if(pendingNearest) {
            Actor2 enemy = foundEnemy;
            if(Game.currentLevel != 0 && Game.currentLevel != 2 && Game.currentLevel != 4 || attacker.state != 33 && attacker.state != 115 && attacker.state != 116 && attacker.state != 117) {
               if(attacker.isAirAttack()) {
                  if(attacker.state == 67 && (Game.currentLevel == 0 || Game.currentLevel == 2 || Game.currentLevel == 4)) {
                     Game.startSound(0, 18, false);
                  } else {
                     Game.startSound(0, 19, false);
                  }
               } else {
                  Game.startSound(0, 20, false);
               }
            } else {
               Game.startSound(0, 17, false);
            }

            if(enemy.isNear(maxRange) && attacker.state != 68 && attacker.state != 33 && attacker.state != 116 && attacker.state != 117 && attacker.state != 98) {
               enemy.enterState(71);
               setContactTarget(enemy);
               enemy.createAttack(999);
               grabbed = true;
            } else {
               if(attacker.state == 68 && (enemy.posX < attacker.posX && attacker.facing == 1 || enemy.posX > attacker.posX && attacker.facing == 0)) {
                  stun = 55;
               }

               if(attacker.state == 67 && enemy.kind == 6) {
                  grabbedEnemy = enemy;
               }

               new StringBuffer().append("Enemy take damage: ").append(damage);
               if(enemy.kind == 27) {
                  enemy.takeDamage(damage);
               } else {
                  enemy.sendHit(damage, stun);
               }

               if(attacker.state == 67 && enemy.kind == 6) {
                  if((attacker.posX - enemy.posX < 0?-(attacker.posX - enemy.posX):attacker.posX - enemy.posX) > Actor.CONTACT_DISTANCE) {
                     int gap = (attacker.posX - enemy.posX < 0?-(attacker.posX - enemy.posX):attacker.posX - enemy.posX) - Actor.CONTACT_DISTANCE;
                     if(attacker.posX < enemy.posX) {
                        attacker.posX += gap >> 1;
                        enemy.posX -= gap >> 1;
                     } else {
                        attacker.posX -= gap >> 1;
                        enemy.posX += gap >> 1;
                     }
                  }

                  enemy.altitude = attacker.altitude;
                  enemy.posY = attacker.posY;
                  enemy.verticalSpeed = attacker.verticalSpeed;
               }

               setContactTarget(enemy);
               hitAny = true;
            }

            if(enemy.kind == 6) {
               int savedY = attacker.posY;
               int savedX = attacker.posX;
               int enemySavedY = enemy.posY;
               int enemySavedX = enemy.posX;
               if((attacker.posX - enemy.posX < 0?-(attacker.posX - enemy.posX):attacker.posX - enemy.posX) < Actor.CONTACT_DISTANCE) {
                  int overlap = Actor.CONTACT_DISTANCE - (attacker.posX - enemy.posX < 0?-(attacker.posX - enemy.posX):attacker.posX - enemy.posX);
                  if(attacker.posX > enemy.posX) {
                     attacker.posX += overlap >> 1;
                     enemy.posX -= overlap >> 1;
                  } else {
                     attacker.posX -= overlap >> 1;
                     enemy.posX += overlap >> 1;
                  }
               }

               attacker.posY += 256 * (attacker.posY < enemy.posY?1:-1);
               if(!attacker.canMoveTo(attacker.posX, attacker.posY, false)) {
                  attacker.posX = savedX;
                  attacker.posY = savedY;
               }

               if(!attacker.canMoveTo(enemy.posX, enemy.posY, false)) {
                  enemy.posX = enemySavedX;
                  enemy.posY = enemySavedY;
               }
            }
         }

         hitTimer = 500;
      }

      if(hitAny) {
         attacking2 = true;
      }

      if(!hitAny && !grabbed) {
         return false;
      }

      return true;
   }

   private void setVelocity(int parachuteAngle, int angleDirect) {
      int noAngle = parachuteAngle;
      int angleHorz = angleDirect;
      Actor2 player = this;
      int saveDashSpeed = walkSpeedX;
      int savePushForce = walkSpeedY;
      player.pendingDir1 = -1;
      player.pendingDir2 = -1;

      for(int direction = 0; direction < 4; ++direction) {
         if(Game.isKeyDown(keyMap[direction])) {
            player.queueDirection(direction);
         }
      }

      if(Game.isKeyDown(2)) {
         player.queueDirection(0);
         player.queueDirection(2);
      } else if(Game.isKeyDown(8)) {
         player.queueDirection(0);
         player.queueDirection(3);
      } else if(Game.isKeyDown(128)) {
         player.queueDirection(1);
         player.queueDirection(2);
      } else if(Game.isKeyDown(512)) {
         player.queueDirection(1);
         player.queueDirection(3);
      }

      int saveClimbSpeed = primaryDir;
      if(player.pendingDir1 == -1) {
         if(player.pendingDir2 == -1) {
            player.enterState(noAngle);
         } else {
            secondaryDir = -1;
            if(player.state == noAngle) {
               player.setAnimation(player.pendingDir2, noAngle);
            } else {
               player.setAnimation(player.pendingDir2, angleHorz);
            }
         }
      } else {
         if(player.pendingDir2 == (player.pendingDir1 ^ 1)) {
            player.pendingDir2 = -1;
         }

         secondaryDir = player.pendingDir2;
         if(secondaryDir == 2) {
            player.facing = 0;
         }

         if(secondaryDir == 3) {
            player.facing = 1;
         }

         player.setAnimation(player.pendingDir1, angleHorz);
      }

      if(player.state == noAngle) {
         walkSpeedX = 0;
         walkSpeedY = 0;
      }

      // slideDir remembers the previous direction when the primary changes, and a secondary key
      // overrides it.
      if(primaryDir != saveClimbSpeed) {
         slideDir = saveClimbSpeed;
      }

      if(secondaryDir != -1) {
         slideDir = secondaryDir;
      }

      if(saveDashSpeed == walkSpeedX && savePushForce == walkSpeedY) {
      }

      if(player.state == 0 || player.state == 1) {
         if(player.altitude > floorHeight) {
            player.enterState(60);
         }

         if(!Game.isPressed(5) && !Game.isPressed(11)) {
            if(Game.isPressed(16)) {
               player.enterState(98);
            }
         } else {
            Actor2 zone = this;
            Actor2 other = slots[1];

            while(other != null) {
               if(other != null && other.kind == 13 && !other.dead && !other.hidden) {
                  if(other.state == 0 || other.sprite.getFrame() == 28) {
                     zone.buildHitbox();
                     other.getBox();
                  }

                  other = other.next;
                  continue;
               }

               other = other.next;
            }

            if(zone.target2 != null) {
               currentTile = -1;
               zone.enterState(15);
            } else {
               Actor2 actor = zone;
               if(zone.hasNearbyEnemy()) {
                  actor.enterState(63);
               } else if(actor.findAttackTarget()) {
                  targetX = bossEnemy.posX + ((bossEnemy.posX > actor.posX?-33:33) << 8);
                  targetY = bossEnemy.posY;
                  actor.enterState(108);
               } else {
                  actor.enterState(33);
               }
            }
         }

         if(player.state != 1) {
            return;
         }
      }

      int tileY = 0;
      switch(player.state) {
      case 1:
      case 23:
         tileY = 7;
         break;
      case 11:
         tileY = 8;
         break;
      default:
         break;
      }

      int testX = player.posX + dirX[primaryDir] * (tileY << 8);
      int testY = player.posY + dirY[primaryDir] * (tileY << 8);
      int aheadX = testX;
      int aheadY = testY;
      boolean testContent1 = player.canMoveTo(testX, testY, false);
      if(!player.canMoveTo(player.posX, player.posY, true)) {
         testContent1 = true;
      }

      boolean testContent2 = testContent1;
      boolean testContent3 = testContent1;
      if(secondaryDir != -1) {
         int testX2 = player.posX + dirX[secondaryDir] * (tileY << 8);
         int testY2 = player.posY + dirY[secondaryDir] * (tileY << 8);
         int testX3 = aheadX + dirX[secondaryDir] * (tileY << 8);
         int testY3 = aheadY + dirY[secondaryDir] * (tileY << 8);
         testContent2 = player.canMoveTo(testX2, testY2, false);
         testContent3 = player.canMoveTo(testX3, testY3, false);
      }

      // Directions 0 and 1 drive walkSpeedY (posY), and 2 and 3 drive walkSpeedX (posX). A blocked
      // direction zeroes its own axis.
      if(!testContent1 || !testContent2 || !testContent3) {
         if(!testContent1) {
            if(primaryDir <= 1) {
               walkSpeedY = 0;
            } else {
               walkSpeedX = 0;
            }
         }

         if(secondaryDir != -1) {
            if(secondaryDir <= 1) {
               walkSpeedY = 0;
            } else {
               walkSpeedX = 0;
            }
         }

         // On the ground and blocked ahead, the player slides sideways by half the probe distance
         // (<< 7 instead of << 8), for example 7 * 128 = 896. The slide uses the remembered side,
         // or the perpendicular primaryDir ^ 2 when there is none or it points backwards.
         if(!testContent1 && player.altitude <= floorHeight) {
            if(slideDir == -1 || slideDir == (primaryDir ^ 1)) {
               slideDir = primaryDir ^ 2;
            }

            int stepX = tileY * dirX[slideDir] << 7;
            int stepY = tileY * dirY[slideDir] << 7;
            if(!player.canMoveTo(player.posX + stepX, player.posY + stepY, false)) {
               if(primaryDir == 2 || primaryDir == 3) {
                  slideDir = 0 + Game.randomInRange(0, 2);
               } else {
                  slideDir = 2 + Game.randomInRange(0, 2);
               }

               stepX = tileY * dirX[slideDir] << 7;
               stepY = tileY * dirY[slideDir] << 7;
            }

            if(player.canMoveTo(player.posX + stepX, player.posY + stepY, false)) {
               walkSpeedX = stepX;
               walkSpeedY = stepY;
            }
         }

         if(player.state == 11) {
            if(walkSpeedX > 0) {
               player.facing = 1;
            } else if(walkSpeedX < 0) {
               player.facing = 0;
            }

            player.enterState(11);
         }

         if(player.state == 1) {
            if(walkSpeedX > 0) {
               player.facing = 1;
            } else if(walkSpeedX < 0) {
               player.facing = 0;
            }

            player.enterState(1);
         }
      }

      // queuedAction and pendingState are one-shot: they are consumed here and reset to -1 on every
      // call.
      if(queuedAction != -1) {
         player.setPrimaryDir(queuedAction);
      }

      if(pendingState == -1) {
         player.enterState(parachuteAngle);
      } else {
         player.enterState(pendingState);
      }

      pendingState = -1;
      queuedAction = -1;
   }

   private void activateZone() {
      Actor2 zone = slots[3];

      for(; zone != null; zone = zone.next) {
         if(posX > zone.bounds[0] && posX < zone.bounds[2] && posY > zone.bounds[1] && posY < zone.bounds[3]) {
            Game.lastZoneId = Game.activeZoneId = zone.entityId;
            Game.activeZone = findEnemy(Game.activeZoneId, 3);
            new StringBuffer().append("Activating battlezone: ").append(zone.entityId);
            if(zone.params[3] != 0) {
               maxPosY = zone.params[3];
            } else {
               maxPosY = 0;
            }

            if(zone.params[2] != 0) {
               minPosY = zone.params[2];
            } else {
               minPosY = 0;
            }

            zone.bounds[0] -= Actor.ZONE_MARGIN;
            Game.scriptPos = zone.bounds[0];
            Game.scriptEnd = zone.bounds[2];
            if(Game.player.posX > Game.scriptEnd - 3840) {
               Game.player.posX = Game.scriptEnd - 3840;
            }
            break;
         }
      }

      if(Game.activeZoneId != -1) {
         for(Actor2 entity = slots[1]; entity != null; entity = entity.next) {
            if(entity.kind != 6 && entity.kind != 8 && entity.kind != 31) {
               continue;
            }

            if(entity.kind == 6) {
               if(entity.health <= 0) {
                  continue;
               }

               if(entity.params[21] == Game.activeZoneId) {
                  entity.hidden = false;
                  entity.setState(0);
                  entity.animTimer = 5;
               }
            } else if(entity.kind == 8) {
               if(entity.params[0] == Game.activeZoneId) {
                  entity.dead = false;
                  entity.hidden = false;
               }
            } else if(entity.params[0] == Game.activeZoneId) {
               entity.dead = false;
               entity.hidden = false;
            }
         }
      }

   }

   private static void updateBonus() {
      if(attacking2) {
         ++comboCount;
         comboTimer = 2000;
      }

      if(Game.difficulty >= 30) {
         bonus += 3;
         if(comboCount > 2) {
            bonus += 5;
         }

         if(comboCount > 6) {
            bonus += 6;
         }

         if(comboCount > 8) {
            bonus += 7;
         }

         if(comboCount > 10) {
            bonus += 8;
         }

         if(comboCount > 12) {
            bonus += 10;
         }
      }

      if(Game.difficulty < 30) {
         bonus = 0;
      }

      if(bonus > 1000 && Game.difficulty < 60) {
         bonus = 1000;
      } else if(bonus > 2000 && Game.difficulty < 90) {
         bonus = 2000;
      } else if(bonus > 3000) {
         bonus = 3000;
      }

   }

   public final void resetVelocity() {
      walkSpeedX = 0;
      walkSpeedY = 0;
      moveX = 0;
      if(state != 2) {
         verticalSpeed = 0;
      }

   }

   private static void setContactTarget(Actor2 target) {
      if(target.health <= 0) {
         return;
      }

      lastHitActor = target;
      deathCounter = 5000;
   }

   private static void checkWaveTimer() {
      if(Game.effectEntity == null || Game.effectEntity.state == 7 || Game.activeZoneId != Game.effectEntity.params[0]) {
         Actor2 test;
         for(test = slots[1]; test != null; test = test.next) {
            if(test != null && test.kind == 6 && !test.dead && !test.hidden) {
               if(test.posX >= Game.scriptPos && test.posX <= Game.scriptEnd) {
                  if(test.params[21] == Game.activeZoneId) {
                     battleZoneTimer = 0;
                     return;
                  }
               }
            }
         }

         // Close the zone once no enemy of it is left
         if((battleZoneTimer += Game.frameDelta) > 1000) {
            Actor2 zone;
            if((zone = Game.activeZone) != null) {
               for(test = slots[1]; test != null; test = test.next) {
                  if(test != null && (test.kind == 6 || test.kind == 8) && !test.dead && !test.hidden) {
                     if(test.kind == 6) {
                        if(test.params[21] == Game.activeZoneId) {
                           test.kind = -1;
                        }
                     } else if(test.params[0] == Game.activeZoneId) {
                        test.kind = -1;
                     }
                  }
               }

               Game.zoneCleared = true;
               if(zone.params[0] != -1 && zone.params[0] != '\uffff') {
                  Game.cinematicId = -999;
                  Game.executeCommand(100, zone.params[1], zone.params[0], -1, -1);
               }

               zone.unlink();
            }

            battleZoneTimer = 0;
            Game.activeZone = null;
            Game.activeZoneId = -1;
         }

      } else {
         battleZoneTimer = 0;
      }
   }

   private boolean hasNearbyEnemy() {
      for(Actor2 test = slots[1]; test != null; test = test.next) {
         if(test != null && isKnockdownState(test.kind) && !test.dead && !test.hidden && test.health > 0) {
            if((test.posX - posX < 0?-(test.posX - posX):test.posX - posX) > 11264 || (test.posY - posY < 0?-(test.posY - posY):test.posY - posY) > 3840) {
               continue;
            }

            if(test.posX > posX && facing == 0 || test.posX <= posX && facing == 1) {
               facing = 1 - facing;
            }

            return true;
         }
      }

      return false;
   }

    // ---- members from piece Actor2.7 ----


    private boolean findAttackTarget()
    {
        for(Actor2 other = slots[1]; other != null;)
        {
            if(other != null && isKnockdownState(other.kind) && !other.dead && !other.hidden && other.health > 0 && (other.posX <= posX || facing != 0) && (other.posX > posX || facing != 1) && canMoveTo(other.posX, other.posY, false))
            {
                int i;
                if((i = other.posX - posX) < 0)
                    i = -i;
                if(i <= 0x4200)
                {
                    int j = other.posY - posY;
                    if(j < 0)
                        j = -j;
                    if(j <= 14592)
                    {
                        bossEnemy = other;
                        return true;
                    }
                }
            }
            other = other.next;
        }

        return false;
    }

    private void handleInput(boolean commit)
    {
        if(sprite.getAnimation() == 4 && coinFrameSkip == 0)
        {
            coinFrameSkip = 5;
        }
        if(Game.isPressed(5) || Game.isPressed(11))
            bossMode = true;
        if(Game.isPressed(1) || Game.isPressed(8))
            command = 1;
        if(Game.isPressed(3) || Game.isPressed(10))
            if(facing == 1)
                command = 2;
            else
                command = 4;
        if(Game.isPressed(4) || Game.isPressed(12))
            if(facing == 1)
                command = 4;
            else
                command = 2;
        if(Game.isPressed(2) || Game.isPressed(14))
            command = 3;
        if(commit)
        {
            if(state == 108)
                altitude = 0;
            if(!active3)
            {
                hurtTimer = 500;
                enterState(0);
            } else
            if(command != 0)
            {
                if(command == 1)
                {
                    clearInput();
                    enterState(67);
                } else
                if(command == 2)
                {
                    clearInput();
                    enterState(68);
                } else
                if(command == 3)
                {
                    clearInput();
                    enterState(69);
                } else
                if(command == 4)
                {
                    clearInput();
                    enterState(70);
                } else
                if(bossMode)
                {
                    bossMode = false;
                    clearInput();
                    if(!hasNearbyEnemy())
                    {
                        burstDelay -= 5;
                        enterState(33);
                    } else
                    {
                        switch(state)
                        {
                        default:
                            break;

                        case 63: 
                        case 108: 
                            enterState(64);
                            break;

                        case 64: 
                            enterState(65);
                            break;

                        case 65: 
                            // cycle through the attack sequence
                            enterState(attackSequence[sequenceIndex]);
                            sequenceIndex++;
                            if(sequenceIndex >= attackSequence.length)
                                sequenceIndex = 0;
                            break;

                        case 104: 
                            if(comboCount > 0 && (Game.isPressed(5) || Game.isPressed(11)))
                                enterState(63);
                            else
                                enterState(0);
                            cameraLocked = true;
                            breathTicks = 1500;
                            break;
                        }
                    }
                } else
                {
                    clearInput();
                    enterState(0);
                    cameraLocked = true;
                    breathTicks = 1000;
                }
            }
            command = -1;
        }
    }

    private void sendHit(int damage, int hitType)
    {
        // Kind 27 ignores all hits. Dead actors and those failing hasArea are skipped as well.
        switch(kind)
        {
        case 27: 
            return;

        default:
            if(!hasArea(getBox()) || dead)
                return;
            // ignore repeated hits within the same hit stamp while already reeling
            if((state == 2 || state == 78 || state == 32) && lastHitStamp == hitStamp && Game.player.state != 111)
                return;
            lastHitStamp = hitStamp;
            if(state == 3 || state == 21 ||state == 4 || state == 9 || state == 36 || state == 61 || state == 62 ||
               state == 71 || state == 108 || state == 113)
                return;
            if((state == 111 || state == 112 || state == 110) && Game.player.state == 109)
                Game.player.enterState(0);
            if(!active2)
                active2 = true;
            if(hidden)
                hidden = false;
            params[18]++;
            health -= damage;
            createAttack(0);
            if(params[23] == 26 || params[23] == 27 || params[23] == 28)
            {
                int tile = currentTile;
                boolean flag = false;
                switch(tile)
                {
                default:
                    if(Game.player.state == 104 || Game.player.state == 111)
                        flag = true;
                    break;

                case 12: // '\f'
                case 13: // '\r'
                case 14: // '\016'
                case 15: // '\017'
                    flag = true;
                    break;
                }
                if(flag && coins < 3)
                {
                    int j1 = Game.randomInRange(0, 2);
                    if(j1 == 0)
                    {
                        spawnAt(13, posX, posY - 20480);
                        coins += 3;
                    }
                }
            }
            if(state == 16 ||state == 17)
                return;
            // The actor held in grabbedEnemy is never counted as killed; its lethal hits go to
            // the non-kill branch.
            if(health <= 0 && grabbedEnemy != this)
            {
                killCount2++;
                if(Game.bonusCounter > 0 && Game.bonusCounter < Game.bonusTable.length)
                    Game.bonusCounter++;
                if(altitude > 0)
                {
                    setAction(35);
                    if(hitType != 59)
                        hitType = 106;
                }
                if(params[17] != 0 && params[2] != 3 && params[2] != 4)
                {
                    if(Game.player.state == 68 && (posX < Game.player.posX && Game.player.facing == 1 || posX > Game.player.posX && Game.player.facing == 0))
                        facing = Game.player.facing != 1 ? 0 : 1;
                    else
                        facing = Game.player.facing != 1 ? 1 : 0;
                    setAction(21);
                } else
                {
                    if(params[14] != -1)
                    {
                        params[14] = -1;
                    }
                    playOnce = true;
                    if(Game.player.state == 68 && (posX < Game.player.posX && Game.player.facing == 1 || posX > Game.player.posX && Game.player.facing == 0))
                        facing = Game.player.facing == 1 ? 1 : 0;
                    else
                        facing = Game.player.facing != 1 ? 1 : 0;
                    if(hitType == 88 || hitType == 57)
                    {
                        playAnim(hitType);
                        knockbackDy = 0;
                    } else
                    {
                        emitBurst(1, false);
                        knockbackDy = 0;
                        int k;
                        if((k = posY - Game.player.posY) < 0)
                            k = -k;
                        if(k < 256)
                            knockbackDy = 0;
                        else
                        if(posY - Game.player.posY < -3200)
                            knockbackDy = -22;
                        else
                        if(posY - Game.player.posY < 0)
                            knockbackDy = -10;
                        else
                        if(posY - Game.player.posY > 3200)
                            knockbackDy = 10;
                        else
                            knockbackDy = 22;
                        playAnim(61);
                    }
                    verticalSpeed = itemFlags << 8;
                    setAction(3);
                }
                Game.killCount++;
                // A kill counts as an air kill when the player's altitude is above floorHeight.
                if(Game.player.altitude > floorHeight)
                {
                    airKills++;
                    new StringBuffer().append("Air killed = ").append(airKills);
                }
                new StringBuffer().append("Killed :").append(Game.killCount);
                createAttack(itemTimer);
                if(animId == 3)
                {
                    Game.startSound(0, 9, false);
                    return;
                }
            } else
            {
                if(altitude > 0)
                {
                    setAction(35);
                } else
                if((hitType == 59 || hitType == 86) && health > 0)
                {
                    setAction(9);
                    playOnce = true;
                    playAnim(hitType);
                } else
                if(hitType == 88)
                {
                    setAction(36);
                } else
                if(hitType == 30)
                {
                    setAction(19);
                    health = 0;
                    unlink();
                } else
                {
                    playOnce = true;
                    if(target2 != null)
                    {
                        if(hitType == 55)
                            setAction(78);
                        else
                            playAnim(hitType);
                    } else
                    if(findEnemy(params[24], 4).params[13] > 0 && state != 29)
                    {
                        if(damage != 1)
                        {
                            if(health <= 0)
                            {
                                setAction(3);
                                emitBurst(1, false);
                            } else
                            {
                                setAction(2);
                                playAnim(hitType);
                            }
                            cooldown = 1000;
                        }
                    } else
                    {
                        int launchTime = 3000;
                        int launchAction = 29;
                        Actor2 launched = this;
                        copyTargetParams();
                        if(launched.kind == 6)
                        {
                            launched.pendingFinish = true;
                            launched.animTimer = 3000;
                            launched.setAction(29);
                        }
                        idleTime = 0;
                    }
                }
                createAttack(itemTimer);
                verticalSpeed = itemFlags << 8;
                if(altitude <= 0 && verticalSpeed > 0)
                    altitude = Actor.LIFT_HEIGHT;
            }
            return;
        }
    }

    private void setDirection(int i)
    {
        if(i == 3)
            facing = 1;
        if(i == 2)
            facing = 0;
        params[3] = i;
    }

    private void moveTowardPlayer()
    {
        int i = 0;
        if(params[3] == 0)
        {
            i = 3;
            velocityY = -params[26];
            velocityX = 0;
        } else
        if(params[3] == 1)
        {
            i = 5;
            velocityY = params[26];
            velocityX = 0;
        } else
        if(facing == 1 && posX > Game.player.posX)
        {
            setDirection(2);
            i = 9;
            velocityX = -params[26];
            velocityY = 0;
        } else
        if(facing == 0 && posX < Game.player.posX)
        {
            setDirection(3);
            i = 9;
            velocityX = params[26];
            velocityY = 0;
        } else
        {
            i = 7;
            velocityX = params[26];
            if(facing == 0)
                velocityX = -velocityX;
            velocityY = 0;
        }
        if(state == 76)
            i = 113;
        if(!canMoveTo(posX + (velocityX * Game.frameDelta >> 10), posY + (velocityY * Game.frameDelta >> 10), false))
            idle();
        playAnimLooped(i, -1);
        return;
    }

    private void idle()
    {
        if(altitude > 0)
        {
            setAction(35);
            return;
        }
        Game.randomInRange(0, 100);
        nearbyCount = 0;
        // count other actors of kind 6 crowding the player
        for(Actor2 other = slots[1]; other != null; other = other.next)
            if(other.kind == 6 && other != this && !other.dead && other.health > 0)
            {
                int i1 = other.posX - Game.player.posX;
                if(i1 < 0)
                    i1 = -i1;
                if(i1 < 0x4b00)
                {
                    int k1 = other.posY - Game.player.posY;
                    if(k1 < 0)
                        k1 = -k1;
                    if(k1 < 0x4b00)
                        nearbyCount++;
                }
            }

        if(nearbyCount >= 2)
        {
            setAction(0);
            animTimer = 2000;
        } else
        {
            params[20] = 0;
            animTimer = 5000;
        }
        if(inAttackRange())
        {
            chooseAttackAction();
            return;
        }
        setAction(1);
    }

    private void chooseAttackAction()
    {
        if(altitude > 0)
        {
            setAction(35);
            return;
        }
        if(health <= 0)
        {
            setAction(3);
            return;
        }
        int i = Game.randomInRange(0, 100);
        int j = 0;
        animTimer = secondarySpawn.params[7];
        // pick an action by weighted roll over the configured chances
        switch(params[20])
        {
        case 0: // '\0'
            j = 0;
            if(i < (j = j + prevMob.params[3]))
            {
                params[25] = 0;
                setAction(5);
                return;
            }
            if(i < (j = j + prevMob.params[4]))
            {
                params[25] = 3;
                setAction(5);
                return;
            }
            if(i < (j = j + prevMob.params[5]))
            {
                params[25] = 7;
                setAction(5);
                return;
            }
            if(i < (j = j + prevMob.params[6]))
                return;
            if(i < (j = j + prevMob.params[7]))
                return;
            if(i >= j + prevMob.params[15])
            {
                setAction(0);
                return;
            }
            break;

        case 1: // '\001'
            j = 0;
            if(i < (j = j + prevMob.params[10]))
            {
                setAction(5);
                return;
            }
            if(i < (j = j + prevMob.params[11] + prevMob.params[12]))
            {
                if(params[23] == 26)
                {
                    setAction(5);
                    return;
                } else
                {
                    setAction(5);
                    return;
                }
            }
            if(i >= j + prevMob.params[15])
            {
                setAction(0);
                return;
            }
            break;

        case 2: // '\002'
            j = 0;
            if(i < (j = j + prevMob.params[13]))
            {
                setAction(5);
                return;
            }
            if(i < (j = j + prevMob.params[14]))
                return;
            if(i >= j + prevMob.params[15])
            {
                setAction(0);
                return;
            }
            break;

        default:
            break;
        }
        idle();
    }

    // ---- members from piece Actor2.8 ----

    static Level[] spriteData = null;
    static boolean inputLocked;
    static boolean cameraFollow;

    private void updateEnemy()
    {
        if(rushCount > 0 && health > 0)
        {
            rushCount--;
            int direction;
            if(posX < Game.player.posX)
            {
                direction = 2;
                velocityX = -params[26];
            } else
            {
                direction = 3;
                velocityX = params[26];
            }
            setDirection(direction);
            setState(1);
        } else
        if((Game.player.state == 61 || Game.player.state == 2 || Game.player.state == 35 || Game.player.state == 36) && health > 0)
        {
            animTimer = 800;
            setState(46);
        }
        if(health <= 0 && state == 4)
            kind = -1;
        if(prevMob == null)
            prevMob = findEnemy(params[23], 4);
        if(secondarySpawn == null)
            secondarySpawn = findEnemy(params[24], 4);
        oddFrame = !oddFrame;
        playOnce = false;
        if(cooldown > 0)
            cooldown -= Game.frameDelta;
        int oldX = posX;
        int oldY = posY;
        int wasFree = 1;
        if(!canMoveTo(oldX, oldY, false))
            wasFree = 0;
        boolean animDone = sprite.isFinished();
        posX += velocityX * Game.frameDelta >> 10;
        posY += velocityY * Game.frameDelta >> 10;
        knockbackDx = 0;
        if(animTimer <= 0)
        {
            if(state != 28 && state != 1 && state != 37 && state != 18 && state != 5 && state != 0)
            {
                if(pendingFinish)
                {
                    pendingFinish = false;
                    animDone = false;
                }
            } else
            {
                chooseAttackAction();
            }
        } else
        {
            animTimer -= Game.frameDelta;
        }
        // keep the enemy inside the battlezone while it is active
        if(wasFree != 0 && state != 20 && state != 3 && state != 61 && state != 62 && Game.activeZoneId != -1 && posX > Game.scriptPos && posX < Game.scriptEnd
                && !canMoveTo(posX, posY, false))
        {
            if(!canMoveTo(posX, oldY, false))
            {
                if(velocityY == 0 && canMoveTo(oldX, posY + 512, false))
                    posY += 512;
                posX = oldX;
            }
            if(!canMoveTo(oldX, posY, false))
                posY = oldY;
            if(posX == oldX && posY == oldY)
            {
                params[20] = 0;
                chooseAttackAction();
                animTimer = 3000;
            }
        }
        if(state != 86)
        {
            Actor2 le = this;
            int stay;
            check: {
                if(!isOnScreen())
                {
                    stay = 1;
                } else
                if(!isActive())
                {
                    stay = 1;
                } else
                if(le.health != le.maxHealth)
                {
                    int checkX;
                    if(currentGround == null)
                    {
                        checkX = le.posX;
                    } else
                    {
                        int originY = currentGround.posY;
                        checkX = le.posX - -2 * (originY - le.posY);
                    }
                    Actor2 trigger = slots[1];
                    while(trigger != null)
                    {
                        if(trigger.kind != 19)
                        {
                            trigger = trigger.next;
                            continue;
                        }
                        if(checkX < trigger.bounds[0] || checkX > trigger.bounds[2])
                        {
                            trigger = trigger.next;
                            continue;
                        }
                        if(!trigger.dirty)
                        {
                            stay = 1;
                            break check;
                        }
                        break;
                    }
                    stay = 0;
                } else
                {
                    stay = 1;
                }
            }
            if(stay == 0)
            {
                if(health <= 0)
                    setState(21);
                else
                    setState(86);
            }
        }
        switch(state)
        {
        case 0:
            if(health < 0)
            {
                playOnce = true;
                onDefeated();
                setState(4);
            }
            if(altitude > 0)
                setState(35);
            break;

        case 1:
        case 71:
        {
            if(animId == 1 && Game.absValue(posX - Game.player.posX >> 8) <= 180 && Game.absValue(posX - Game.player.posX >> 8) >= 30)
            {
                facing = posX < Game.player.posX ? 1 : 0;
                setState(8);
                break;
            }
            checkOffscreen(false);
            if(!inAttackRange())
            {
                approachPlayer();
                break;
            }
            chooseAttackAction();
            break;
        }

        case 2:
        {
            boolean finished = checkOffscreen(animDone);
            stateTimer += Game.frameDelta;
            if(!finished && stateTimer <= 6000)
            {
                if(isMoving())
                    chooseAttackAction();
                knockbackDx = attackReach;
                break;
            }
            stateTimer = 0;
            if(altitude > 0)
            {
                setState(35);
                break;
            }
            setState(0);
            animTimer = 1000;
            break;
        }

        case 21:
            animDone = checkOffscreen(animDone);
            // falls through to the dying handling

        case 3:
            knockbackDy = 0;
            if(params[23] != 26 && params[23] != 27 && params[23] != 28)
            {
                Actor2 le = this;
                int invalid;
                switch(sprite.getAnimation())
                {
                case 57:
                case 58:
                case 59:
                case 60:
                case 61:
                case 62:
                case 63:
                case 64:
                case 88:
                case 89:
                case 90:
                case 91:
                case 107:
                case 108:
                case 137:
                case 138:
                case 145:
                case 146:
                    invalid = 0;
                    break;

                default:
                    invalid = 1;
                    break;
                }
                if(invalid != 0)
                {
                    new StringBuffer().append("DYING ENEMY NOT IN VALID DYING ANIMATION!!! ").append(sprite.getAnimation());
                    knockbackDx = 0;
                    playOnce = true;
                    playAnim(61);
                }
                if(sprite.getAnimation() == 137 || sprite.getAnimation() == 138)
                    knockbackDx = 0;
                if(animDone || state == 21)
                {
                    onDefeated();
                    setState(4);
                }
            } else
            {
                faceTarget();
                setState(108);
            }
            break;

        case 4:
            if(animDone)
            {
                if(0L <= 0L)
                    deathCounter += 10;
                if(deathCounter >= 0)
                    deathCounter = 0;
                if(this == lastHitActor)
                    lastHitActor = null;
                kind = -1;
            }
            break;

        case 5:
        {
            checkOffscreen(false);
            Actor2 le = this;
            if(params[15] > 0)
            {
                le.params[15]--;
                if(le.params[15] > 0)
                    break;
            }
            int moveH = -1;
            int moveV = -1;
            if(le.posX + le.params[10] >= Game.player.posX && le.screenX <= 220)
            {
                if(le.posX - le.params[10] > Game.player.posX || le.screenX < 20)
                    moveH = 2;
            } else
            {
                moveH = 3;
            }
            if(le.posY - (Game.player.posY - 768) >= 2304)
                moveV = 0;
            else
            if(Game.player.posY - 768 - le.posY >= 2304)
                moveV = 1;
            if(le.posX < Game.player.posX)
                le.setDirection(3);
            else
                le.setDirection(2);
            if(moveH == 3)
            {
                if(!le.canMoveTo(le.posX + (le.params[26] * Game.frameDelta >> 10), le.posY, false))
                    moveH = -1;
            } else
            if(moveH == 2 && !le.canMoveTo(le.posX - (le.params[26] * Game.frameDelta >> 10), le.posY, false))
            {
                moveH = -1;
            }
            if(moveV == 0)
            {
                if(!le.canMoveTo(le.posX, le.posY - (le.params[26] * Game.frameDelta >> 10), false))
                    moveV = -1;
            } else
            if(moveV == 1 && !le.canMoveTo(le.posX, le.posY + (le.params[26] * Game.frameDelta >> 10), false))
            {
                moveV = -1;
            }
            if(moveH == -1 && moveV == -1)
            {
                le.blocked = true;
                le.faceTarget();
            } else
            {
                le.blocked = false;
                if(le.params[25] == 1 || le.params[25] == 2)
                {
                    le.params[25] = -1;
                    le.chooseAttackAction();
                    break;
                }
                int roll;
                if((roll = Game.randomInRange(0, 2)) == 1)
                {
                    if(moveH == -1)
                        le.setDirection(moveV);
                    else
                        le.setDirection(moveH);
                } else
                if(moveV != -1)
                    le.setDirection(moveV);
                else
                    le.setDirection(moveH);
                le.moveTowardPlayer();
            }
            if(le.isMoving() && le.blocked)
            {
                le.setState(6);
                le.playOnce = true;
                switch(le.params[25])
                {
                case 0:
                    le.playAnim(20);
                    break;

                case 1:
                    le.playAnim(22);
                    break;

                case 2:
                case 3:
                    if(le.params[23] == 23)
                    {
                        le.playAnim(28);
                        break;
                    }
                    le.playAnim(24);
                    break;

                default:
                    break;
                }
            }
            break;
        }

        case 6:
        {
            int ownX = posX;
            int ownY = posY;
            int targetX = Game.player.posX;
            int targetY = Game.player.posY;
            int targetX2 = targetX;
            int ownY2 = ownY;
            int ownX2 = ownX;
            int dx = ownX - targetX2;
            int dy = ownY2 - targetY;
            if(dx < 0)
                dx = -dx;
            if(dy < 0)
                dy = -dy;
            // approximate distance to the player
            if((dy >= dx ? dy == 0 ? 0 : dy + (dx * dx * 110 / dy >> 8)
                    : dx == 0 ? 0 : dx + (dy * dy * 110 / dx >> 8)) > 15360 || animTimer <= 0 || sprite.getAnimation() == 1
                    || sprite.getAnimation() == 2)
            {
                animTimer = 1000;
                setState(1);
            }
            boolean finished = checkOffscreen(animDone);
            if(lastFrame != sprite.getFrame() && overlaps(getAttackBox(), Game.player.getBox()) && canAttack())
            {
                boolean heavy;
                switch(params[25])
                {
                case 2:
                case 3:
                    heavy = true;
                    break;

                default:
                    heavy = false;
                    break;
                }
                hitWithAlert(params[7] * (params[25] != 2 && params[25] != 3 ? 1 : 2), 20 * (facing == 1 ? 1 : -1), heavy);
                comboHits++;
                if(comboHits > 2)
                {
                    comboHits = 0;
                    rushCount = 0;
                }
            }
            if(finished)
            {
                switch(params[25])
                {
                case 0:
                    params[25] = 1;
                    setState(5);
                    break;

                case 1:
                    params[25] = 2;
                    setState(5);
                    break;

                case 2:
                case 3:
                    params[25] = -1;
                    setState(0);
                    chooseAttackAction();
                    break;

                default:
                    break;
                }
                faceTarget();
                params[15] = params[9];
            }
            break;
        }

        case 8:
            if(Game.absValue(posX - Game.player.posX >> 8) >= 30 && !sprite.isFinished())
            {
                if(sprite.getFrame() == 0)
                {
                    Game.startSound(0, 22, false);
                    createAttack(10);
                }
                break;
            }
            facing = posX < Game.player.posX ? 1 : 0;
            setState(0);
            break;

        case 9:
        {
            int[] box = getBox();
            Actor2 le = slots[1];
            while(le != null)
            {
                if(le.kind == 6 && le != this && !le.hidden && !le.dead)
                {
                    if(le.state != 9 && le.state != 3 && le.state != 4 && le.state != 2 && le.state != 10 && le.state != 124
                            && (posY - le.posY < 0 ? -(posY - le.posY) : posY - le.posY) < 6400 && overlaps(box, le.getBox()))
                    {
                        int startFrame = 0;
                        int reactAnim = 59;
                        int reactState = 10;
                        Actor2 target = le;
                        le.sendHit(10, 59);
                    }
                    le = le.next;
                    continue;
                }
                le = le.next;
            }
            stateTimer += Game.frameDelta;
            if(!animDone && stateTimer <= 6000)
            {
                if(sprite.getFrame() < 7)
                    knockbackDx = 0;
                break;
            }
            stateTimer = 0;
            setState(10);
            break;
        }

        case 10:
            if(animDone)
            {
                chooseAttackAction();
                faceTarget();
                break;
            }
            if(sprite.getFrame() >= 5 && sprite.getFrame() <= 7)
                knockbackDx = 128 * (facing == 1 ? 1 : -1);
            break;

        case 35:
            if(altitude <= 0)
            {
                playOnce = true;
                if(health > 0)
                {
                    setState(38);
                    animTimer = 1000;
                    break;
                }
                playAnim(107);
                setState(3);
            }
            break;

        case 36:
            stateTimer += Game.frameDelta;
            if(!animDone && stateTimer <= 6000)
            {
                knockbackDx = attackReach;
                break;
            }
            stateTimer = 0;
            setState(10);
            break;

        case 37:
        {
            Actor2 le = this;
            if(posY - Game.player.posY >= Actor.VERTICAL_RANGE)
                le.velocityY = -le.params[26];
            else
            if(Game.player.posY - le.posY >= Actor.VERTICAL_RANGE)
                le.velocityY = le.params[26];
            if((posY - Game.player.posY < 0 ? -(posY - Game.player.posY) : posY - Game.player.posY) <= Actor.VERTICAL_RANGE)
                setState(0);
            break;
        }

        case 38:
            if(animDone)
            {
                playOnce = true;
                setState(0);
            }
            break;

        case 46:
            if(animTimer <= 0)
                chooseAttackAction();
            break;

        case 73:
            switch(entryMode)
            {
            case 2:
                if(facing == 1)
                {
                    velocityX = params[26] * 200 / 100;
                    if(posX > Game.cameraEntity.posX + Actor.EDGE_MARGIN)
                        setState(74);
                    break;
                }
                velocityX = -(params[26] * 200 / 100);
                if(posX < Game.cameraEntity.posX + 61440 - Actor.EDGE_MARGIN)
                    setState(74);
                break;

            default:
                break;
            }
            break;

        case 74:
            if(facing == 1)
                velocityX = params[26];
            else
                velocityX = -params[26];
            if(animDone)
            {
                switch(entryMode)
                {
                case 2:
                    setState(0);
                    animTimer = 0;
                    break;

                default:
                    break;
                }
            }
            break;

        case 98:
        {
            checkOffscreen(false);
            Actor2 le = this;
            Game.randomInRange(0, 100);
            if(le.params[15] > 0)
            {
                le.params[15]--;
                if(le.params[15] > 0)
                    break;
            }
            if(le.state != 76 && le.state != 28 && le.state != 98)
            {
                if(le.posX - Game.player.posX > le.params[11] + 3584 && le.posX > Game.player.posX || le.posX + Game.cameraEntity.posX + 4096 > 61440)
                {
                    le.setDirection(2);
                    le.moveTowardPlayer();
                } else
                if(Game.player.posX - le.posX > le.params[11] + 3584 && le.posX < Game.player.posX || le.posX + Game.cameraEntity.posX - 4096 < 0)
                {
                    le.setDirection(3);
                    le.moveTowardPlayer();
                } else
                if(le.posY - Game.player.posY > 6400)
                {
                    le.setDirection(0);
                    le.moveTowardPlayer();
                } else
                if(Game.player.posY - le.posY > 6400)
                {
                    le.setDirection(1);
                    le.moveTowardPlayer();
                } else
                {
                    if(le.posX > Game.player.posX)
                        le.setDirection(2);
                    else
                        le.setDirection(3);
                    le.faceTarget();
                }
                if(le.isMoving())
                    le.setState(1);
            }
            break;
        }

        case 99:
            if(posX < Game.player.posX)
            {
                if(Game.player.posX - posX < 7424)
                {
                    new StringBuffer().append("Jump Kicking! ").append(Game.player.posX - posX >> 8);
                    faceTarget();
                    setState(100);
                    break;
                }
                new StringBuffer().append("run to Kicking!").append(Game.player.posX - posX >> 8);
                velocityX = params[26] * 200 / 100;
                break;
            }
            if(posX - Game.player.posX < 7424)
            {
                faceTarget();
                setState(100);
                break;
            }
            velocityX = -(params[26] * 200 / 100);
            break;

        case 100:
            if(lastFrame != sprite.getFrame() && overlaps(getAttackBox(), Game.player.getBox()) && canAttack())
            {
                hitWithAlert(params[7] << 1, 20 * (facing == 1 ? 1 : -1), true);
                comboHits++;
                if(comboHits > 2)
                {
                    comboHits = 0;
                    rushCount = 4;
                }
            }
            if(animDone)
                chooseAttackAction();
            break;

        default:
            approachPlayer();
            animTimer = 1000;
            setState(1);
            break;
        }
        int prevX = posX;
        int prevY = posY;
        posX += (knockbackDx << 8) * Game.frameDelta >> 10;
        posY += (knockbackDy << 8) * Game.frameDelta >> 10;
        if(!canMoveTo(posX, posY, true))
        {
            posX = prevX;
            posY = prevY;
        }
        altitude += (verticalSpeed << 4) * Game.frameDelta >> 10;
        if(altitude <= 0 && state != 86)
        {
            verticalSpeed = 0;
            altitude = 0;
        } else
        {
            verticalSpeed -= (Actor.gravity << 4) * Game.frameDelta >> 10;
        }
        // a grabbed enemy follows the player's height until released
        if(grabbedEnemy == this)
        {
            if(altitude > floorHeight)
            {
                altitude = Game.player.altitude;
                verticalSpeed = Game.player.verticalSpeed;
                return;
            }
            grabbedEnemy = null;
            if(health <= 0)
                setState(3);
        }
    }

    private boolean inAttackRange()
    {
        if(!isOnScreen())
            return false;
        switch(params[20])
        {
        case 0:
            if((posX - Game.player.posX < 0 ? -(posX - Game.player.posX) : posX - Game.player.posX) < 15360
                    && (posX - Game.player.posX < 0 ? -(posX - Game.player.posX) : posX - Game.player.posX) > 0)
                return true;
            return false;

        case 1:
            if((posX - Game.player.posX < 0 ? -(posX - Game.player.posX) : posX - Game.player.posX) < 30720
                    && (posX - Game.player.posX < 0 ? -(posX - Game.player.posX) : posX - Game.player.posX) > 12800)
                return true;
            return false;

        case 2:
            if((posX - Game.player.posX < 0 ? -(posX - Game.player.posX) : posX - Game.player.posX) < 38400
                    && (posX - Game.player.posX < 0 ? -(posX - Game.player.posX) : posX - Game.player.posX) > 23040)
                return true;
            return false;

        default:
            return false;
        }
    }

    private void approachPlayer()
    {
        int direction = -1;
        if(rushCount <= 0)
        {
            if(posX < Game.player.posX - 3840)
            {
                direction = 3;
                velocityX = params[26];
            } else
            if(posX > Game.player.posX + 3840)
            {
                direction = 2;
                velocityX = -params[26];
            } else
            {
                velocityX = 0;
            }
            if(posY > Game.player.posY + 1280)
                velocityY = -params[26];
            else
            if(posY < Game.player.posY - 1280)
                velocityY = params[26];
            else
                velocityY = 0;
        }
        setDirection(direction);
        if(velocityY == 0 && velocityX == 0 && rushCount <= 0)
        {
            faceTarget();
            setState(100);
            return;
        }
        playAnim(7);
    }

    private void onDefeated()
    {
        int lastInExit = 1;
        int lastInZone = 1;
        Actor2 le = slots[1];
        while(le != null)
        {
            if(le.kind != 6 && le.kind != 8 && le.kind != 31 || le.deathHandled || le == this)
            {
                le = le.next;
                continue;
            }
            if(kind == 6)
            {
                if(le.kind == 6 && le.params[21] == params[21] || le.kind == 8 && le.params[0] == params[21])
                    lastInZone = 0;
                if(le.kind == 6 && le.params[22] == params[22] || le.kind == 8 && le.params[10] == params[22])
                    lastInExit = 0;
            }
            le = le.next;
        }
        if(kind == 6)
        {
            // the last enemy of a battlezone releases it
            if(lastInZone != 0 && params[21] != 65535 && Game.activeZoneId != -1)
            {
                if(params[21] != Game.activeZoneId && params[21] != -1)
                    new StringBuffer().append("Battlezone ").append(Game.activeZoneId)
                            .append("  is not the same as enemy battlezone ").append(params[21]);
                new StringBuffer().append("Disabling battlezone ").append(params[21]);
                Actor2 zone;
                if((zone = Game.activeZone) != null)
                {
                    Game.battlezoneCleared = true;
                    if(zone.params[0] != -1 && zone.params[0] != 65535)
                    {
                        Game.cinematicId = -999;
                        Game.executeCommand(100, zone.params[1], zone.params[0], -1, -1);
                    }
                    zone.unlink();
                }
                Game.activeZone = null;
                Game.activeZoneId = -1;
                battleZoneTimer = 0;
            }
            if(lastInExit != 0 && params[22] != -1 && params[22] != 65535)
                Game.executeCommand(100, params[27], params[22], -1, -1);
        }
        deathHandled = true;
    }

    private void playAnim(int anim)
    {
        if(playOnce)
            sprite.play(anim + (facing == 1 ? 1 : 0), 1);
        else
            sprite.play(anim + (facing == 1 ? 1 : 0), -1);
        if(anim == 55)
            sprite.setFrame(0);
        int current;
        if((current = sprite.getAnimation()) != 3 && current != 5 && current != 9 && current != 4 && current != 6 && current != 10 && current != 7
                && current != 8 && current != 98 && current != 99 && current != 113 && current != 114 && current != 107 && current != 108)
        {
            velocityY = 0;
            velocityX = 0;
        }
    }

    private void playAnimLooped(int anim, int unused)
    {
        sprite.play(anim + (facing == 1 ? 1 : 0), -1);
    }

    // ---- members from piece Actor2.9 ----

    private boolean disabled = false;
    static boolean active3;
    private Actor2 linkedActor;

    private boolean checkOffscreen(boolean fallback) {
        if (Game.activeZoneId != -1 && (posX < Game.scriptPos || posX > Game.scriptEnd)) {
            new StringBuffer().append("OFFSCREEN Enemy ").append(entityId).append("  in state: ").append(state).append(" . X: ").append(posX).append("  spiderX: ").append(Game.player.posX);
            if (posX > Game.scriptEnd + 7680) {
                posX = Game.scriptEnd + 7680;
            } else if (posX < Game.scriptPos - 7680) {
                posX = Game.scriptPos - 7680;
            }
            params[20] = 0;
            chooseAttackAction();
            animTimer = 3000;
            return true;
        }
        return fallback;
    }

    void setAction(int action) {
        switch (action) {
        default:
            break;

        case 46:
        case 0:
            faceTarget();
            break;

        case 3:
            hidden = false;
            if (params[23] != 26 && params[23] != 28 && params[23] != 27) {
                break;
            }
            clearPush();
            animTimer = 3000;
            setAction(108);
            break;

        case 9:
            playOnce = true;
            playAnim(106);
            break;

        case 100:
            playOnce = true;
            playAnim(17);
            break;

        case 10:
            playOnce = true;
            playAnim(65);
            break;

        case 35:
            playOnce = true;
            playAnim(76);
            break;

        case 36:
            playOnce = true;
            playAnim(88);
            break;

        case 38:
            playOnce = true;
            playAnim(103);
            break;

        case 8:
            playOnce = true;
            playAnim(109);
            break;

        case 6:
            animTimer = 4000;
            break;

        case 99:
        case 73:
            playAnim(119);
            break;

        case 74:
            playAnim(121);
            break;

        case 21:
            playOnce = true;
            playAnim(30);
            break;

        case 5:
            playAnimLooped(7, -1);
            break;

        case 4:
            playOnce = true;
            if (sprite.getAnimation() == 137 || sprite.getAnimation() == 138 || sprite.getAnimation() == 145 || sprite.getAnimation() == 146) {
                attacking3 = true;
                break;
            }
            if (params[23] == 17 || params[23] == 14 || params[23] == 16) {
                playAnim(151);
            } else {
                playAnim(73);
            }
            break;
        }
        state = action;
    }

    private boolean isNear(int index) {
        if (target2 != null) {
            return false;
        }
        if (kind == 6) {
            if (health <= 0) {
                return false;
            }
            if (cooldown > 0) {
                return false;
            }
            switch (state) {
                case 33:
                case 72:
                case 45:
                case 2:
                case 3:
                case 75:
                case 4:
                case 13:
                case 34:
                case 61:
                case 62:
                case 47:
                case 36:
                case 21:
                case 39:
                case 28:
                case 42:
                case 10:
                case 31:
                case 77:
                case 32:
                case 9:
                case 30:
                    return false;
            }
            int roll = Game.randomInRange(0, 100);
            switch (index) {
                case 3:
                    break;

                case 0:
                    if (roll < findEnemy(params[24], 4).params[10]) {
                        return true;
                    }
                    break;

                case 1:
                    if (roll < findEnemy(params[24], 4).params[11]) {
                        return true;
                    }
                    break;

                case 2:
                    if (roll < findEnemy(params[24], 4).params[12]) {
                        return true;
                    }
                    break;
            }
        }
        return false;
    }

    private void faceTarget() {
        if (kind == 6) {
            switch (params[2]) {
                case 1:
                case 4:
                case 7:
                    playAnim(123);
                    break;

                case 5:
                case 8:
                    playAnim(125);
                    break;

                case 0:
                case 2:
                case 3:
                case 6:
                case 9:
                case 10:
                case 11:
                    playOnce = false;
                    playAnim(1);
                    break;
            }
        } else {
            playAnim(1);
        }
    }

    private boolean isMoving() {
        if (sprite.getAnimation() == 1 || sprite.getAnimation() == 2 || sprite.getAnimation() == 123 || sprite.getAnimation() == 124 || sprite.getAnimation() == 125 || sprite.getAnimation() == 126) {
            return true;
        }
        return false;
    }

    private void clearPush() {
        velocityX = 0;
        velocityY = 0;
        knockbackDx = 0;
        knockbackDy = 0;
    }

    private boolean canAttack() {
        if ((posY - Game.player.posY < 0 ? -(posY - Game.player.posY) : posY - Game.player.posY) < 0x1900) {
            return true;
        }
        return false;
    }

    private void updateWave() {
        int i;
        switch (state) {
            default:
                break;

            case 1:
                if (params[1] != -1) {
                    i = 0;
                    for (Actor2 actor2 = slots[1]; actor2 != null; actor2 = actor2.next) {
                        if (actor2.kind == 6 && !actor2.dead && !actor2.hidden && actor2.health > 0) {
                            i++;
                        }
                    }

                    if (i >= params[1]) {
                        return;
                    }
                    if (i + params[14] > params[1]) {
                        if (params[14] > params[1]) {
                            new StringBuffer().append("Wave size : ").append(params[8]);
                            new StringBuffer().append(params[14]).append(" : WAVE SIZE BIGGER THAN ENEMIES ALLOWED ON SCREEN! :").append(params[1]);
                        }
                        return;
                    }
                }
                if (animTimer > 0) {
                    new StringBuffer().append("moveTimer ").append(animTimer);
                    animTimer -= Game.frameDelta;
                } else {
                    setState(2);
                    params[14]--;
                    new StringBuffer().append("Wave enemy: ").append(params[14]);
                    if (params[14] == 0) {
                        params[14] = Game.minValue(Game.randomInRange(1, params[8] + 1), params[13]);
                        new StringBuffer().append("Readying next wave of ").append(params[14]);
                        animTimer = Game.randomInRange(0, params[9]);
                    }
                }
                break;

            case 2:
                int entrance;
                int[] spawnParams;
                (spawnParams = new int[17])[0] = 6;
                spawnParams[1] = Game.entityCount++;
                spawnParams[4] = 17;
                spawnParams[7] = 1;
                spawnParams[8] = 0;
                spawnParams[9] = 1;
                spawnParams[11] = params[0];
                spawnParams[12] = params[10];
                spawnParams[14] = params[15];
                spawnParams[10] = params[3 + Game.randomInRange(0, 3)];
                spawnParams[5] = findEnemy(setFrame(spawnParams[10]), 4).params[9];
                switch (spawnParams[10]) {
                    default:
                        break;

                    case 0:
                    case 1:
                    case 2:
                        spawnParams[13] = 0;
                        break;

                    case 3:
                    case 4:
                    case 5:
                        spawnParams[13] = 1;
                        break;

                    case 6:
                    case 7:
                    case 8:
                        spawnParams[13] = 2;
                        break;

                    case 9:
                    case 10:
                    case 11:
                        spawnParams[13] = 3;
                        break;
                }
                // pick one of the entrances allowed by the bit mask in params[7]
                do {
                    i = Game.randomInRange(0, 4);
                } while ((params[7] & 1 << i) == 0);
                new StringBuffer().append("Random Entrance: ").append(i);
                int spawnFacing = 1;
                int minX;
                int maxX = (minX = Game.cameraEntity.posX >> 8) + 240;
                entrance = i;
                switch (i) {
                    case 0:
                    case 1:
                        switch (params[6]) {
                            case 1:
                            case 2:
                            case 3:
                                spawnFacing = 1;
                                spawnParams[2] = minX;
                                break;
                        }
                        spawnParams[3] = Game.randomInRange(params[12] + 10, params[11] + 1);
                        new StringBuffer().append("Side enemy!  ").append(spawnParams[2]).append(" , ").append(spawnParams[3]);
                        break;

                    case 2:
                        spawnParams[3] = params[11];
                        spawnParams[2] = Game.randomInRange(minX, maxX);
                        spawnFacing = posX >= Game.player.posX ? 0 : 1;
                        new StringBuffer().append("Jumping enemy!  ").append(spawnParams[2]).append(" , ").append(spawnParams[3]);
                        break;

                    case 3:
                        spawnParams[3] = Game.randomInRange(params[12], params[11] + 1);
                        spawnParams[2] = Game.randomInRange(minX, maxX);
                        new StringBuffer().append("Falling enemy!  ").append(spawnParams[2]).append(" , ").append(spawnParams[3]);
                        spawnFacing = posX >= Game.player.posX ? 0 : 1;
                        break;
                }
                spawnParams[6] = 1;
                Actor2 spawned;
                (spawned = createEnemy(spawnParams)).facing = spawnFacing;
                spawned.initVisuals();
                new StringBuffer().append("Enemy added at : ").append(spawned.posX >> 8).append(" , ").append(spawned.posY >> 8);
                switch (entrance) {
                    default:
                        break;

                    case 0:
                        spawned.setAction(73);
                        spawned.entryMode = 2;
                        break;

                    case 1:
                        spawned.setAction(61);
                        break;

                    case 2:
                        spawned.setAction(62);
                        break;

                    case 3:
                        spawned.altitude = 0x14000;
                        spawned.setAction(35);
                        break;
                }
                params[13]--;
                new StringBuffer().append("Only : ").append(params[13]).append(" enemies left");
                setState(1);
                if (params[13] <= 0) {
                    deathHandled = true;
                    state = 0;
                }
                break;
        }
    }

    final void kill() {
        params[13] = params[2];
        params[14] = Game.randomInRange(1, params[8] + 1);
        deathHandled = false;
        state = 1;
    }

    private void emitBurst(int kind, boolean flag) {
        boolean fixedKind = false;

        for (int i = 0; i < 1; i++) {
            int burstKind;
            if (fixedKind) {
                burstKind = 3;
            } else {
                burstKind = 7;
            }
            spawnChild(burstKind, posX, posY);
        }
    }

    private void spawnChild(int kind, int startX, int startY) {
        int rand = Game.randomInRange(0, 100);
        int childKind;
        // kind 7 rolls a random child kind; some rolls spawn nothing
        if (kind == 7) {
            if (rand < 0) {
                childKind = 1;
            } else if (rand < 20) {
                childKind = 5;
            } else {
                rand -= 20;
                if (rand <= 5) {
                    childKind = 0;
                } else {
                    rand -= 5;
                    if (rand <= 75) {
                        childKind = 3;
                    } else {
                        return;
                    }
                }
            }
        } else {
            childKind = kind;
        }
        Actor2 child;
        (child = new Actor2()).kind = 24;
        child.animId = 14;
        child.sortLayer = 10;
        child.dead = false;
        child.animFrame = childKind;
        child.params = new int[6];
        child.params[0] = child.animFrame;
        child.params[2] = 0;
        child.hidden = false;
        child.params[1] = childKind;
        child.entityId = Game.entityCount++;
        child.posX = startX;
        child.posY = startY;
        child.bounceCount = Game.randomInRange(0, 35);
        Game.randomInRange(0, 35);
        child.altitude = Game.maxValue(altitude, 7680);
        child.initVisuals();
        child.verticalSpeed = Actor.gravity;
        linkIntoLayer(child, 1);
    }

    private void setAction2(int action) {
        lastFrame = (short)state;
        state = action;
        switch (state) {
            default:
                break;

            case 0:
                sprite.play(0 + facing, 2);
                break;

            case 1:
                // Each axis heads toward the farther of its two limits: arenaLeft/arenaRight for x,
                // arenaTop/arenaBottom for y. The speed is 1536 per tick, which is 6 px in the
                // 1/256-pixel position units used throughout.
                velocityX = posX - arenaLeft <= arenaRight - posX ? 1536 : -1536;
                velocityY = posY - arenaTop <= arenaBottom - posY ? 1536 : -1536;
                facing = velocityX <= 0 ? 0 : 1;
                sprite.play(4 + facing, -1);
                break;

            case 2:
                if (animFrame != 6 + facing) {
                    sprite.play(6 + facing, 1);
                } else {
                    sprite.play(8 + facing, 1);
                }
                break;

            case 3:
                sprite.play(12 + facing, 1);
                break;

            case 4:
                sprite.play(14 + facing, 1);
                break;

            case 5:
                sprite.play(40 + facing, 1);
                break;

            case 6:
                sprite.play(18 + facing, 1);
                break;

            case 7:
                if (animFrame != 20 + facing) {
                    sprite.play(20 + facing, 1);
                } else {
                    sprite.play(26 + facing, -1);
                }
                break;

            case 8:
                sprite.play(24 + facing, 1);
                break;

            case 9:
                if (animFrame != 34 + facing) {
                    sprite.play(34 + facing, 2);
                } else {
                    sprite.play(28 + facing, 1);
                }
                break;

            case 10:
                sprite.play(30 + facing, 1);
                break;

            case 11:
                sprite.play(32 + facing, 1);
                break;

            case 12:
                sprite.play(36 + facing, 1);
                break;

            case 13:
                sprite.play(38 + facing, 1);
                break;

            case 14:
                if (animFrame != 42) {
                    sprite.play(42, -1);
                } else {
                    sprite.play(43, 1);
                }
                break;
        }
        animFrame = (short)sprite.getAnimation();
    }

    private void updateAi() {
        Actor2 actor2 = null;
        boolean finished = sprite.isFinished();
        updateScreenPos();
        if (state == 0 && lastFrame != 13 || state == 1) {
            attackCooldown = -1;
        } else {
            attackCooldown = 3500;
        }
        switch (state) {
            default:
                break;

            case 7:
                if (finished) {
                    if (animFrame == 20 + facing) {
                        setAction2(7);
                        unlink();
                        for (Actor2 other = slots[1]; other != null; other = other.next) {
                            if (other.kind == 6) {
                                other.hidden = true;
                            }
                        }
                    }
                }
                break;

            case 6:
                if (finished) {
                    // thresholdsPassed counts the health thresholds already crossed: 3/4, 1/2 and 1/4
                    // of maxHealth. With maxHealth 40 these are health 30, 20 and 10. Each threshold sends
                    // state 11, which spawns one helper, and only once, because the counter only
                    // moves forward. After the third one, hits always go straight back to idle.
                    if (health <= maxHealth * 3 / 4 && thresholdsPassed == 0 || health <= maxHealth / 2 && thresholdsPassed == 1 || health <= maxHealth / 4 && thresholdsPassed == 2) {
                        thresholdsPassed++;
                        setAction2(11);
                        break;
                    }
                    facing = screenX >= Game.player.screenX ? 0 : 1;
                    setAction2(0);
                    lastFrame = 13;
                }
                break;

            case 8:
                if (finished) {
                    setAction2(2 + Game.randomInRange(0, 4));
                    lastFrame = 13;
                }
                break;

            case 0:
                if (finished) {
                    setAction2(lastFrame != 13 ? 1 : 2 + Game.randomInRange(0, 4));
                }
                break;

            case 1:
                if (posX > Behavior.getTargetX(1) << 8 && posX < Behavior.getTargetX(1) + 240 << 8) {
                    posX += velocityX;
                } else {
                    posX = velocityX > 0 ? (Behavior.getTargetX(1) + 240 << 8) - 4096 : (Behavior.getTargetX(1) << 8) + 4096;
                    velocityX = 0;
                }
                if (posY > arenaTop && posY < arenaBottom) {
                    posY += velocityY;
                } else {
                    posY = velocityY > 0 ? arenaBottom - 4096 : arenaTop + 4096;
                    velocityY = 0;
                }
                if (velocityX == 0 && velocityY == 0) {
                    facing = posX - arenaLeft <= arenaRight - posX ? 1 : 0;
                    setAction2(12);
                }
                break;

            case 2:
                if (finished) {
                    if (animFrame == 6 + facing) {
                        setAction2(2);
                    } else {
                        actor2 = new Actor2();
                        bodyXs[1] = Game.entityCount++;
                        bodyXs[9] = 0xffff;
                        actor2.load(bodyXs);
                        if (actor2.sprite == null) {
                            actor2.sprite = new Behavior();
                            actor2.sprite.setSprite(spriteFrames[actor2.animId]);
                        }
                        // The projectile appears 22 px (5632) in front of the boss. velocityX is
                        // in whole pixels here, because state 14 shifts it by 8 before adding it.
                        actor2.posX = facing != 1 ? posX - 5632 : posX + 5632;
                        actor2.posY = posY;
                        actor2.velocityX = facing != 1 ? -6 : 6;
                        actor2.setAction2(14);
                        linkIntoLayer(actor2, 1);
                        setAction2(0);
                        Game.startSound(0, 12, false);
                    }
                }
                break;

            case 9:
                if (finished) {
                    if (animFrame == 34 + facing) {
                        setAction2(9);
                    } else {
                        setAction2(0);
                    }
                }
                break;

            case 10:
                if (finished) {
                    setAction2(0);
                }
                break;

            case 11:
                if (sprite.getFrame() == 3) {
                    actor2 = new Actor2();
                    bodyYs[1] = Game.entityCount++;
                    bodyYs[11] = 0xffff;
                    bodyYs[7] = 1;
                    bodyYs[9] = 1;
                    actor2.load(bodyYs);
                    if (actor2.sprite == null) {
                        actor2.sprite = new Behavior();
                        actor2.sprite.setSprite(sprites[actor2.animId]);
                    }
                    actor2.posX = facing != 1 ? Behavior.getTargetX(1) + 240 - 44 << 8 : Behavior.getTargetX(1) + 44 << 8;
                    actor2.posY = posY - arenaTop >= arenaBottom - posY ? arenaTop + 4096 : arenaBottom - 4096;
                    actor2.facing = 1 - facing;
                    actor2.maxHealth = 40;
                    actor2.health = 40;
                    actor2.setAction(1);
                    actor2.copyTargetParams();
                    linkIntoLayer(actor2, 1);
                    setAction2(2 + Game.randomInRange(0, 4));
                }
                if (finished) {
                    if (health < maxHealth / 2) {
                        setAction2(9);
                    } else {
                        setAction2(0);
                    }
                }
                break;

            case 12:
                if (finished) {
                    screenY = Game.player.screenY;
                    if (Game.player.screenX < 120) {
                        screenX = Game.player.screenX + 44;
                        facing = 0;
                    } else {
                        screenX = Game.player.screenX - 44;
                        facing = 1;
                    }
                    posX = Behavior.getTargetX(1) + screenX << 8;
                    posY = Behavior.getTargetY(1) + screenY << 8;
                    setAction2(13);
                }
                break;

            case 13:
                if (finished) {
                    setAction2(0);
                }
                break;

            case 4:
                if (finished) {
                    // The body is moved by the frame table's pixel offset for the finished
                    // animation, so the actor stands where the animation ended. It is then kept 22
                    // px inside the 240 px view, and 1 px (256) inside arenaLeft..arenaRight, and
                    // turned to face inward.
                    posX += sprite.frameTable.getOffsetX(animFrame, sprite.getFrame()) << 8;
                    if (posX >> 8 < Behavior.getTargetX(1)) {
                        posX = Behavior.getTargetX(1) + 22 << 8;
                        if (posX < arenaLeft) {
                            posX = arenaLeft + 256;
                        }
                        facing = 1;
                    } else if (posX >> 8 > Behavior.getTargetX(1) + 240) {
                        posX = Behavior.getTargetX(1) + 240 - 22 << 8;
                        if (posX > arenaRight) {
                            posX = arenaRight - 256;
                        }
                        facing = 0;
                    }
                    // swingHit marks that this swing hit the player. A hit ends in state 10
                    // instead of idle, and the flag is cleared for the next swing.
                    setAction2(swingHit ? 10 : 0);
                    swingHit = false;
                } else if (sprite.getFrame() == 9) {
                    if (overlaps(getAttackBox(), Game.player.getBox()) && canAttack()) {
                        swingHit = true;
                        cameraLocked = false;
                        breathTicks = 0;
                        Game.player.setDelayedAction(36);
                        Game.startSound(0, 13, false);
                    }
                    Game.startSound(0, 24, false);
                }
                break;

            case 5:
                if (finished) {
                    posX += sprite.frameTable.getOffsetX(animFrame, sprite.getFrame()) << 8;
                    if (posX >> 8 < Behavior.getTargetX(1)) {
                        posX = Behavior.getTargetX(1) + 22 << 8;
                        if (posX < arenaLeft) {
                            posX = arenaLeft + 256;
                        }
                        facing = 1;
                    } else if (posX >> 8 > Behavior.getTargetX(1) + 240) {
                        posX = Behavior.getTargetX(1) + 240 - 22 << 8;
                        if (posX > arenaRight) {
                            posX = arenaRight - 256;
                        }
                        facing = 0;
                    }
                    setAction2(swingHit ? 10 : 0);
                    swingHit = false;
                } else if (sprite.getFrame() == 5) {
                    if (overlaps(getAttackBox(), Game.player.getBox()) && canAttack()) {
                        swingHit = true;
                        cameraLocked = false;
                        breathTicks = 0;
                        Game.player.setDelayedAction(36);
                        Game.startSound(0, 13, false);
                    }
                    Game.startSound(0, 24, false);
                }
                break;

            case 3:
                if (finished) {
                    posX += sprite.frameTable.getOffsetX(animFrame, sprite.getFrame()) << 8;
                    if (posX >> 8 < Behavior.getTargetX(1)) {
                        posX = Behavior.getTargetX(1) + 22 << 8;
                        if (posX < arenaLeft) {
                            posX = arenaLeft + 256;
                        }
                        facing = 1;
                    } else if (posX >> 8 > Behavior.getTargetX(1) + 240) {
                        posX = Behavior.getTargetX(1) + 240 - 22 << 8;
                        if (posX > arenaRight) {
                            posX = arenaRight - 256;
                        }
                        facing = 0;
                    }
                    setAction2(swingHit ? 10 : 0);
                    swingHit = false;
                } else if (sprite.getFrame() >= 3 && sprite.getFrame() <= 10 && !swingHit) {
                    if (overlaps(getAttackBox(), Game.player.getBox()) && canAttack()) {
                        swingHit = true;
                        cameraLocked = false;
                        breathTicks = 0;
                        Game.player.setDelayedAction(36);
                        Game.startSound(0, 13, false);
                    }
                    if (sprite.getFrame() == 3) {
                        Game.startSound(0, 24, false);
                    }
                }
                break;

            case 14:
                if (animFrame == 43) {
                    if (finished) {
                        unlink();
                    }
                } else {
                    updateScreenPos();
                    if (overlaps(computeBox(posX >> 8, posY >> 8, 0), Game.player.getBox()) && canAttack()) {
                        Game.player.setDelayedAction(36);
                        setAction2(14);
                        Game.startSound(0, 14, false);
                    }
                    // screenX is this actor's x offset in pixels from boundsX(1), as state 12 sets
                    // it. 0 and 240 are therefore the view edges, where the projectile is removed.
                    if (screenX <= 0 || screenX >= 240) {
                        unlink();
                    }
                    if (sprite.getFrame() >= 2) {
                        posX += velocityX << 8;
                    }
                }
                break;
        }
    }

    private void takeDamage(int amount) {
        if (state == 14) {
            return;
        }
        if (attackCooldown > 0) {
            if (state == 0) {
                facing = posX >= Game.player.posX ? 0 : 1;
                setAction2(8);
            }
        } else {
            health -= amount;
            if (health <= 0) {
                facing = screenX >= Game.player.screenX ? 0 : 1;
                setAction2(7);
                Game.animation.play(0, -1);
                Game.startSound(0, 10, false);
            } else {
                setAction2(6);
                Game.startSound(0, 11, false);
            }
            createAttack(0);
        }
    }

    private boolean isPlayer() {
        return this == Game.player;
    }

    private void computeStep() {
        // No piece shows what this did; walking already moves through walkSpeedX/walkSpeedY.
    }

    private static void clearInput() {
        command = -1;
        bossMode = false;
    }
}
