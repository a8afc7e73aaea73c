// Game actor: spawning, hitboxes, animation and tileset loading, and script triggers.
final class Actor2 implements Actor {
    int x = 0;
    private static int idCounter = 0;
    private static int spawnCounter = 0;
    int moveTicks;
    int layer;
    int state;
    private static int nearbyCount;
    Actor2 next;
    private Actor2 parent;
    int entityId;
    boolean dead = false;
    boolean hidden = false;
    boolean paused = false;
    boolean attacking = false;
    int altitude = 0;
    int verticalSpeed = 0;
    private short lastFrame;
    boolean active = false;
    static boolean globalFlag = false;
    static int debugMode = 0;
    int kind;
    int posX;
    int posY;
    private int frameIndex;
    int energy;
    int deathDepth;
    private int cachedValue = -1;
    private int lastAnim = -1;
    int flags;
    int[] params;
    int[] bounds;
    private int[] path;
    private int[] cache;
    public Behavior sprite;
    int animId = -1;
    private int frame = 0;
    private int animFrame = 0;
    int bombCount = 0;
    int coins = 0;
    private boolean locked = false;
    int target = -1;
    int delay = 0;
    static int bonus;
    private static boolean debugLog = false;
    static boolean bossAlive;
    static Level[] spriteFrames = null;
    private static boolean[] animLoaded = null;
    private static boolean[] animReady = null;
    private static boolean[] animLoop = null;
    private static int[] animFrames = null;
    static Level[] sprites = null;
    static boolean[] frameFlagsA = null;
    static boolean[] frameFlagsB = null;
    private static int[] loadedCounts = null;
    static int spawnTimer = 0;
    private static boolean flipped;
    /**
     * There are seven actor lists, each linked through next. Height zones are read from list 1.
     */
    static Actor2[] slots = new Actor2[7];
    private int layerIndex = -1;
    private boolean active2 = true;
    private static Actor2 cachedEnemy = null;
    static int cachedId = Integer.MIN_VALUE;
    private static int stunTimer;
    static boolean hudVisible;
    static int lastEvent;
    private boolean dirty;
    private static int knockback;
    private static int collType;
    private static int collIndex;
    private static boolean active3;
    private static int hurtTimer;
    private static int airRange = 0;
    private static Actor2 cachedSprite2;
    static boolean withinRange = false;
    private static int weaponId;
    private static int killCount2;
    private static int ageTicks;
    private static int ammo;
    private static int burstCount;
    private static int burstDelay;
    static Actor2 bossEnemy;
    private static int respawnTime;
    private static int healTimer;
    private static int airTime = 0;
    private static int airHold = 0;
    static int checkpointX;
    static int checkpointY;
    private static int animSpeed;
    static Actor2 checkpointGround;
    private static int lifeTicks;
    static Actor2 currentGround;
    private static boolean attacking2 = false;
    static int comboLevel;
    static int goalY;
    private int attackCooldown;
    private static int holdTime;
    static int battleZoneTimer;
    static int bonusCount;
    private static int cooldown;
    static int aggro;
    static int missCount;
    private static int chainLength;
    private static int chainIndex;
    static boolean canJump;
    private static int climbSpeed;
    private static int fallSpeed;
    private static int newFacing;
    private static int queuedAction;
    private static int killCount;
    private static int currentTile;
    private static int frameCounter;
    static boolean bossActive;
    private static int jumpBuffer;
    private static int dashSpeed;
    private static int pushForce;
    private static int landBuffer;
    static boolean cameraLocked;
    private static int breathTicks;
    private static int attackCooldown2;
    private int pad;
    private int respawnDelay;
    private static int contactTimer;
    static Actor2 chaseTarget;
    private int attackRange;
    private int attackDamage;
    private static int attackCooldown3;
    private static Actor2 doorMob;
    Actor2 target2;
    private static int animIndex;
    private static int hitStun;
    private static int itemFlags;
    private static int damage;
    private static int itemTimer;
    /**
     * Index 0 to 3 steps up, down, left and right, with y growing downward.
     */
    private static int[] dirX = new int[] { 0, 0, -1, 1 };
    private static int[] dirY = new int[] { -1, 1, 0, 0 };

    private int jumpCount = 0;
    private int airTicks = 0;

    private static boolean bossMode = false;
    private static int command = -1;

    private int pendingDir1;
    private int pendingDir2;
    private static int[] controlKeys = new int[] { 0x404, 0x900, 0x1010, 0x2040 };

    private int sequenceIndex = 0;
    private static int[] attackSequence = new int[] {
            0x68, 0x62, 0x44, 0x21,
            0x68, 0x43, 0x44, 0x21 };
    private static int moveMode;
    private int idleTime;
    private int moveMax;
    private boolean attacking3;
    private int cooldown2;
    private static int moveBase;
    private int dyVel;
    private boolean engaging;
    private int pushDelta;
    private int hearRange;
    private int alertTicks;
    private boolean alerted;
    private boolean attacking4;
    private int fleeTicks;
    int animTimer;
    private int lastTick;
    private boolean regenerating;
    private Actor2 prevMob = null;
    private Actor2 floorSensor = null;
    private int attackCount = 0;
    private int cooldownTimer = 0;
    private boolean blinkPhase = false;
    static boolean canRespawn = false;
    int blinkTimer;
    private int bounceCount = 0;
    private static int[] bodyXs;
    private static int[] bodyYs;
    private static int bossPhase;
    private static int bossTimer;
    private static int bossHp;
    private static int bossMax;
    private static boolean bossEnraged;
    private static int lastBossHit;

    Actor2() {
        this.sprite = null;
    }

    static Actor2 createEnemy(int[] sData) {
        Actor2 obj = new Actor2();
        // The damage value depends on kind, which is known only after load.
        obj.load(sData);
        if (obj.kind == 29)
            applyDamage(obj, 6);
        else if (obj.kind == 7)
            applyDamage(obj, 3);
        else
            applyDamage(obj, 1);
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
            newActor.sprite = new Behavior(Game.spriteDefs[9], x, y);
            newActor.sprite.setAnim(10 + Game.randomInt(0, 4), 1);
        } else {
            newActor.animId = 4;
            newActor.sprite = new Behavior(Game.spriteDefs[4], x, y);
            newActor.sprite.setAnim(type, 1);
        }
        newActor.updateScreenPos();
        applyDamage(newActor, 1);
        newActor.frameIndex = 11;
    }

    private Actor2 createAttack(int animId) {
        Actor2 addObj = new Actor2();
        addObj.posX = posX;
        // The attack spawns 40 px (0x2800) above the actor's position, raised further by its
        // altitude.
        addObj.posY = (posY - 0x2800) - altitude;
        addObj.kind = -4;
        if (animId == 0 || animId == 999) {
            addObj.entityId = 66666;
            addObj.animId = 9;
            addObj.sprite = new Behavior(Game.spriteDefs[9], energy, deathDepth);
            if (animId == 999) {
                addObj.sprite.setAnim(15, 1);
            } else {
                boolean cropMode;
                // Tiles 0, 1, 24 and 25 get one of the random animations starting at 10. Every
                // other tile uses animation 14.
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
                    addObj.sprite.setAnim(14, 1);
                else
                    addObj.sprite.setAnim(10 + Game.randomInt(0, 4), 1);
            }
        } else {
            addObj.animId = 4;
            addObj.sprite = new Behavior(Game.spriteDefs[4], energy, deathDepth);
            addObj.sprite.setAnim(animId, 1);
        }
        addObj.updateScreenPos();
        applyDamage(addObj, 2);
        return addObj;
    }

    /**
     * These counts must match the loops in clearAll: 51 animation slots and 4 tileset slots.
     */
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

    /**
     * Indices 7 and 35 are never loaded. Others load only when requested in animLoaded and not yet
     * ready, so repeated calls are cheap.
     */
    static void loadAnimation(int idx) {
        if ((idx == 7) || (idx == 35))
            return;
        if (animLoaded[idx] && !animReady[idx]) {
            if (animLoop[idx]) {
                // Looping animations use a fixed frame count: 9 for index 3 and 3 for the rest.
                // Non-looping ones use animFrames.
                if (idx == 3) {
                    spriteFrames[idx] = Game.createSprite(idx, 9, false, false);
                    spriteFrames[idx].setFrame(spriteFrames[idx].createAnim(0, 3, 0, true, false));
                } else {
                    spriteFrames[idx] = Game.createSprite(idx, 3, false, false);
                    spriteFrames[idx].setFrame(spriteFrames[idx].createAnim(0, 1, 0, true, false));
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
            // In world types 1 and 3, tileset slot 0 loads the data of tileset 1.
            if (idx == 0 && (Game.worldType == 1 || Game.worldType == 3))
                sprites[idx].load(Game.tilesetFor(1), 0);
            else
                sprites[idx].load(Game.tilesetFor(idx), 0);
            // Slots 1 and 3 are loaded without a region or build step.
            if (idx != 3 && idx != 1) {
                sprites[idx].setRegion(0, 0, -1, -1);
                sprites[idx].build();
            }
            frameFlagsB[idx] = true;
        }
    }

    /**
     * This can be called repeatedly because every array is null-checked. Afterwards the loaders
     * fail on the null tables until allocateTables runs again.
     */
    static void clearAll() {
        if (Actor2.sprites != null) {
            for (int i = 0; i < 4; i++) {
                if (Actor2.sprites[i] != null)
                    Actor2.sprites[i].release();
                Actor2.sprites[i] = null;
            }
        }
        Actor2.frameFlagsA = null;
        Actor2.frameFlagsB = null;
        Actor2.loadedCounts = null;
        if (Actor2.spriteFrames != null) {
            for (int i = 0; i < 51; i++) {
                if (Actor2.spriteFrames[i] != null)
                    Actor2.spriteFrames[i].release();
                Actor2.spriteFrames[i] = null;
            }
        }
        Actor2.animLoaded = null;
        Actor2.animReady = null;
        Actor2.animFrames = null;
        Actor2.animLoop = null;
    }

    /**
     * This stores soundId as the new state. Only kind 6 entering state 5 also switches to
     * animation state 7.
     */
    final void playSound(int soundId) {
        int i;
        state = soundId;
        i = kind;
        switch (i) {
            case 6: {
                switch (soundId) {
                    case 5:
                        setAnimState(7);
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
        // Kinds 5 and 35 in state 0x46 get a degenerate hitbox with every edge at -entityId. It
        // returns before the position offset, so it does not follow the actor.
        if (boxType == 1 && (kind == 5 || kind == 35) && state == 0x46) {
            boxArray[0] = -entityId;
            boxArray[1] = -entityId;
            boxArray[2] = -entityId;
            boxArray[3] = -entityId;
            return boxArray;
        }
        // The box is raised by the altitude in pixels. An altitude of 0x0A00 lifts it 10 px.
        yPos = yPos - (altitude >> 8);
        // Kind 33 never uses a fixed hitbox; it always takes the sprite path. Any other kind not
        // listed below keeps an all-zero box, which becomes a single point at the actor's
        // position.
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
            sprite.getModel().computeBounds( sprite.currentFrame(), sprite.currentAnim(), boxType, boxArray, flags);
            // An empty frame box is pushed far off by entityId so it cannot overlap anything. Only
            // entries 0 and 2 are moved, so top and bottom stay as returned.
            if (boxArray[2] + boxArray[3] <= 0) {
                boxArray[0] = -entityId;
                boxArray[2] = -entityId;
            }
            // Entries 2 and 3 come back as extents and are turned into right and bottom edges.
            // Left -8 with width 16 gives right 8.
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
        // Bit 0x4000 marks the trigger as fired, so each trigger runs at most once. Only types 0
        // and 2 clear it again below, which lets them fire on every call.
        if ((flags & 0x4000) != 0) {
            return;
        }
        flags = flags | 0x4000;
        // Bit 0x2000 makes a fired trigger also drop bit 0x1000.
        if ((flags & 0x2000) != 0) {
            flags = flags & ~0x1000;
        }
        switch (params[0]) {
            case 14: {
                // Transformation only starts from the ground and never while already in state 101.
                // The player is lifted 10 px (2560) and gets altitude 1280 (5 px).
                if (!Game.transformed && Game.player.state != 101 && Game.player.altitude <= 0) {
                    Game.transformed = true;
                    Game.
                            player.changeState(101);
                    Game.player.altitude = 1280;
                    // The linked actor is moved down 10 px to keep its screen offset from the
                    // player, unless it is in state 3 or 6.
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
                    // Altitude is folded back into posY plus a further 50 px (12800) before it is
                    // reset to 1 px (256).
                    Game.
                            player.posY = Game.player.posY - (Game.player.altitude + 12800);
                    Game.player.changeState(5);
                    // The checkpoint position is stored before event 129 runs, and the ground is
                    // read only after that event.
                    checkpointX = Game.player.posX;
                    checkpointY = Game.player.posY;
                    Game.triggerEvent(129, params[7], -1, -1, -1);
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
                    // A positive params[5] targets one actor by id. Otherwise the event goes out
                    // with params[6..9].
                    if (params[5] <= 0) {
                        new StringBuffer().append("Execute Action Trigger Event ").append(entityId);
                        Game.triggerEvent(params[6], params[7], params[8], params[9], -1);
                    } else {
                        new StringBuffer().append("Execute Action Trigger Event for ID = ").append(params[5]);
                        Game.triggerEventById(params[5], params[6], params[7], params[8]);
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
    private static boolean anyActive() {
        Actor2 closest = null;
        int closestY = 0;
        for (Actor2 entity = slots[1]; entity != null; entity = entity.next) {
            if (entity.kind != 4 || entity.hidden || entity.params[0] != 13) {
                continue;
            }

            Actor2 boundTo;
            if ((boundTo = findById(entity.params[13])) != null) {
                // Half the size moves into fixed point. A width of 64 gives 32 px, which is 8192,
                // so posX becomes the left edge.
                entity.posX = boundTo.posX - (entity.params[1] >> 1 << 8);
                entity.posY = boundTo.posY - (entity.params[2] >> 1 << 8);
                // When params[11] names a path actor, its whole path is translated so that its
                // first point lands on the zone's new top-left. Otherwise the rectangle bounds are
                // rebuilt around the bound actor.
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
                if (!inRange(px, py, grid.path))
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
            // The strict comparison keeps the first zone among equal heights. A zone of height 0
            // or less can never be chosen, because closestY starts at 0.
            if (entity.params[7] << 8 > closestY) {
                closest = entity;
                closestY = entity.params[7] << 8;
            }
        }

        if (closest != null) {
            // The player passes when altitude in pixels plus 15 reaches the zone height. At
            // altitude 0x1000 (16 px), a zone of height 31 passes and a zone of height 32 does
            // not. With no zone containing the player, the result is true and airRange is 0.
            if ((Game.player.altitude >> 8) + 15 < closest.params[7]) {
                airRange = 0;
                return false;
            }
            airRange = closest.params[7] << 8;
            return true;
        }
        airRange = 0;
        return true;
    }

    static void updateLayers() {
        for (int layerIdx = 0; layerIdx < 7; layerIdx++) {
            for (Actor2 obj = slots[layerIdx]; obj != null; obj = obj.next) {
                obj.initVisuals();
            }
        }
    }
}
