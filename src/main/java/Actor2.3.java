final class Actor2 implements Actor {

    int direction = 0;
    int health;
    int layer;
    int state;
    Actor2 next;
    /**
     * Previous actor in the chain; null for the head of slots[layerIndex].
     */
    private Actor2 parent;
    int entityId;
    boolean dead = false;
    boolean hidden = false;
    boolean paused = false;
    boolean attacking = false;
    int offsetY = 0;
    private short lastFrame;
    boolean active = false;
    // actor type id
    int kind;
    // world x position, stored in 24.8 sub-pixel form
    int posX;
    // world y position, stored in 24.8 sub-pixel form
    int posY;
    private int frameIndex;
    int energy;
    int deathDepth;
    private int cachedValue = -1;
    int flags;
    int[] params;
    // world-space collision/bounds box
    int[] bounds;
    // waypoints for path-following actors, world coordinates in 24.8 sub-pixel form
    private int[] path;
    private int[] cache;
    public Behavior sprite;

    // current animation to play; -1 none, high bits select the sprite sheet group
    int animId = -1;
    private int frame = 0;
    private int animFrame = 0;
    int bombCount = 0;
    private boolean disabled = false;

    static Level[] spriteFrames = null;
    private static boolean[] animLoaded = null;
    private static int[] animFrames = null;
    static Level[] sprites = null;
    static boolean[] frameFlagsA = null;
    private static int[] loadedCounts = null;
    static int slowLevel = 0;
    /**
     * Heads of the seven per-layer chains. unlink rewrites the head when the actor has no parent.
     */
    static Actor2[] slots = new Actor2[7];
    private int layerIndex = -1;
    private static Actor2 cachedEnemy = null;
    private boolean dirty;
    static boolean cameraLocked;
    Actor2 target2;
    int animTimer;
    static boolean stageFlag;
    private static int[] bodyXs;
    private static int[] bodyYs;
    private static int bossPhase;
    private static int bossTimer;
    private static int bossMax;
    private static int lastBossHit;
    private static int bossHp;

    /**
     * Removes this actor from its chain in O(1). When parent is null the actor is taken to be the
     * head of slots[layerIndex], so layerIndex must still be valid (0..6) at that point.
     */
    final void unlink() {
        if (parent != null) parent.next = next;
        else slots[layerIndex] = next;
        // stitch neighbours around the unlinked actor to keep the chain valid
        if (next != null) next.parent = parent;
        // -1 marks the actor as unlinked. It is cleared only after the head slot has been
        // rewritten above, because that write needs the old index.
        layerIndex = -1;
        next = null;
        parent = null;
    }

    final void load(int[] data) {
        // data layout: [0] kind, [1] entityId, [2],[3] position in whole units; kind-specific
        // fields follow from [5].
        kind = data[0];
        posX = Game.toFixed(data[2]);
        posY = Game.toFixed(data[3]);
        animId = -1;
        entityId = data[1];
        switch (kind) {
            case -11:
                frameIndex = 20;
                posY = 320 << 8;
                Game.versionText = Game.concat(Game.versionText = Game.loadString(80), Game.midlet.getAppProperty("MIDlet-Version"));
                Game.spriteBank[3].setText(Game.versionText);
                Game.versionCode = Game.spriteBank[3].readCode();
                Game.versionRef = Game.versionText;
                Game.budget = 9999;
                Game.versionOk = true;
                break;
            case -6:
                frameIndex = 11;
                params = new int[1];
                params[0] = -1;
                break;
            case 3:
                frameIndex = -1;
                break;
            case 4:   // trigger region
            {
                int i;
                // data[4] holds how many params follow; at most 15 fit. params[13] is overwritten
                // below, so a 14th value is lost.
                if ((i = data[4]) > 0) {
                    params = new int[15];
                    for (int j = 0; j < i; j++) {
                        params[j] = data[j + 5];
                    }
                }
                if (params[0] == 16) {
                    frameIndex = 100;
                } else {
                    frameIndex = 0;
                }
                // params[3] lands in the flag bits from 0x1000 upward. A value of 1 sets 0x1000,
                // the bit that onEvent 11 sets and 12 clears.
                flags |= (params[3] << 12);
                if (bounds == null) bounds = new int[4];
                if (params[0] != 10 && params[0] != 11) {
                    // Shifted by 8 straight from the whole-unit data rather than taken from posX.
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
                    // Rounds the min corner down and the max corner up to 16-unit tiles. For x=37,
                    // w=10 this gives 32..48. A max already on a boundary still grows a full tile,
                    // so 48 becomes 64.
                    cache[0] = ((cache[0] >> 4) << 4);
                    cache[1] = ((cache[1] >> 4) << 4);
                    cache[2] = ((cache[2] >> 4) + 1) << 4;
                    cache[3] = ((cache[3] >> 4) + 1) << 4;
                }
                params[13] = -20;
            }
            break;
            case 2:
                // Values 7 and 20 become negative markers that initVisuals resolves to sheets 1
                // and 2. While negative, they skip the loaded-flag marking at the end of load.
                if (data[5] == 7)
                    animId = -1000;
                else if (data[5] == 20)
                    animId = -1001;
                else
                    animId = data[5];
                // frameIndex becomes the top field of encodeKey.
                frameIndex = 10 + data[8];
                if (data[7] == 0) dead = true;
                animFrame = data[6];
                params = new int[1];
                params[0] = data[9];
                break;
            case 1:
                animId = data[5];
                frame = data[6];
                frameIndex = 10 + data[8];
                if (data[7] == 0) dead = true;
                params = new int[0];
                initVisuals();
                break;
            case 5:
            case 35:
                animId = 0;
                frameIndex = 10 + data[8];
                if (data[7] == 0) dead = true;
                animFrame = data[6];
                bombCount = data[5];
                // A count of exactly 1 is kept in hard mode; any other value becomes 3.
                if (bombCount != 1) {
                    if (Game.hardMode)
                        bombCount = 3;
                }
                // Only an enabled actor of this kind becomes Game.player, and the last one loaded
                // wins.
                if (data[9] == 0)
                {
                    disabled = true;
                    hidden = true;
                } else {
                    health = 180;
                    layer = 180;
                    Game.player = this;
                }
                params = new int[0];
                break;
            case 24:
                animId = data[5];
                frameIndex = 10 + data[8];
                if (data[7] == 0) dead = true;
                animFrame = Game.mapFrame(5, data[6]);
                params = new int[6];
                params[0] = animFrame;
                if (data[9] == 0)
                    hidden = true;
                // Values 0..5 map to themselves; anything else maps to 6.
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
                    offsetY = 0;
                else
                    offsetY = (params[2] << 8);
                if (params[1] == 3) Game.pendingCount++;
                break;
            case 6:
                // Copied only once, and only on stage 4; later loads keep the first copy.
                if (bodyYs == null && Game.stage == 4) {
                    bodyYs = new int[data.length];
                    for (int i = 0; i < data.length; i++) {
                        bodyYs[i] = data[i];
                    }
                }
                animId = 1 + data[13];
                frameIndex = 10 + data[8];
                if (data[7] == 0) dead = true;
                animFrame = data[6];
                bombCount = data[5];
                // Clamps the count to at most 1, and to 0 for animId 3.
                if (bombCount >= 2) bombCount = 1;
                if (animId == 3 && bombCount >= 1) bombCount = 0;
                params = new int[31];
                hidden = data[9] == 0;
                params[21] = data[11];
                params[22] = data[12];
                params[14] = -1;
                params[2] = data[10];
                params[27] = data[14];
                // Must follow the allocation of params and the write of params[2], since setFrame
                // stores into params[23] and [24] for this kind. copyTargetParams later looks up
                // params[24].
                setFrame(params[2]);
                params[16] = 100;
                params[28] = data[15];
                params[29] = data[16];
                playSound(0);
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
                // Ensures params[11] >= params[12].
                if (params[12] > params[11]) // swap them
                {
                    int temp = params[11];
                    params[11] = params[12];
                    params[12] = temp;
                }
                params[14] = Game.randomRange(1, params[8] + 1);
                playSound(1);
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
                frameIndex = 10 + data[7];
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
                layer = 100;
                health = 100;
                direction = 0;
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
                // 1 when data[8] is 1, 2 or 3.
                params[0] = (dirty || data[8] == 3) ? 1 : 0;
                attacking = data[9]==0;
                // Fields 10 and 11 are read only when data has at least 12 entries; otherwise
                // params[1] and [2] stay 0.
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
                    // Four waypoints given as whole-unit offsets from the spawn point, shifted
                    // into 24.8 form.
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
                // Unknown kinds are marked -1, the same value event 24 uses to disable an actor.
                kind = -1;
                break;
        }
        if (animId > -1) {
            if (kind == 5 || kind == 35) {
                // The mask strips the top four group bits. The static flag and count arrays must
                // already be allocated.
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
        // Values outside 0..9 fall back to the same pair as 0.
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
                // Only creates a sprite when none exists, so a second call keeps the current one.
                if (sprite == null) {
                    if (animId == -1001) {
                        sprite = new Behavior(sprites[2], energy, deathDepth);
                        animId = 2;
                    } else if (animId == -1000) {
                        sprite = new Behavior(sprites[1], energy, deathDepth);
                        animId = 1;
                    } else {
                        // The top four bits pick the source: 0 for spriteFrames, 1 for
                        // Game.spriteBank. Layer-0 id 35 is read from spriteBank[10] instead.
                        int layer = (animId & 0xf0000000) >>> 28;
                        int id = animId & 0x0fffffff;
                        if (layer == 0) {
                            String debug = id + " Object: " + entityId;
                            if (id == 35) {
                                sprite = new Behavior(Game.spriteBank[10], energy, deathDepth);
                            } else
                                sprite = new Behavior(spriteFrames[id], energy, deathDepth);
                        } else if (layer == 1)
                            sprite = new Behavior(Game.spriteBank[id], energy, deathDepth);
                    }
                    sprite.play(animFrame, -1);
                    updateBounds();
                }
                break;
            case 3:
                Game.activeActor = null;
                Game.activeTrigger = -1;
                break;
            case 5:
            case 35:
                direction = 1;
                if (sprite == null) {
                    sprite = new Behavior(sprites[animId], energy, deathDepth);
                    sprite.play(animFrame, -1);
                }
                updateBounds();
                break;

            case 24:
                if (sprite == null) {
                    int layer = (animId & 0xf0000000) >>> 28;
                    int id = animId & 0x0fffffff;
                    if (layer == 0) {
                        sprite = new Behavior(spriteFrames[id], energy, deathDepth);
                    } else if (layer == 1)
                        sprite = new Behavior(Game.spriteBank[id], energy, deathDepth);
                    sprite.play(animFrame, -1);
                    playSound(0);
                    updateBounds();
                }
                break;
            case 6:
            {
                if (sprite == null) {
                    sprite = new Behavior(sprites[animId], energy, deathDepth);
                }
                // Must run before the next line, because params[6] is filled by copyTargetParams.
                copyTargetParams();
                sendAnimEvent(animFrame, -1);
                layer = health = params[6];
                updateBounds();
                state = 0;
                animTimer = 500;
                if (params[28] != 0)
                {
                    // A linked actor of kind 13 switches this actor to action 75 and plays the
                    // linked actor's next animation once.
                    target2 = findByEntityId(params[28]);
                    if (target2 != null && target2.kind == 13) {
                        setAction(75);

                        target2.sprite.play(target2.params[0] + 1, 1);
                        target2.playSound(2);
                    } else {
                        String debug = "Enemy: " + entityId + " has an invalid object ID: " + params[28];
                    }
                }
            }
            break;
            case 20: // fill the path with the positions of the linked actors
            {
                // Follows the params[0] chain from actor to actor. Every actor on it must exist
                // and have params, for count-1 steps.
                int count = path.length >> 1;
                Actor2 le = Actor2.findByEntityId(params[0]);

                for (int i = 1; i < count; ++i) {
                    path[i << 1] = le.posX;
                    path[(i << 1) + 1] = le.posY;
                    le = Actor2.findByEntityId(le.params[0]);
                }
            }
            break;
            case 27:
            {
                int layer = (animId & 0xf0000000) >>> 28;
                int id = this.animId & 0x0fffffff;
                if (layer == 0) {
                    sprite = new Behavior(spriteFrames[id], energy, deathDepth);
                } else if (layer == 1)
                    sprite = new Behavior(Game.spriteBank[id], energy, deathDepth);
                bossHp = 0;
                setAction2(0);
                updateBounds();
                // Reads the linked actor's bounds and params into static fields, so all actors of
                // this kind share one set of boss values.
                Actor2 le = findByEntityId(params[0]);
                bossPhase = le.bounds[0];
                bossTimer = le.bounds[2];
                bossMax = le.params[2];
                lastBossHit = le.params[3];
                Game.cameraTarget = this;
            }
            break;
        }
    }

    private void copyTargetParams() {
        Actor2 src = findEnemy(params[24], 4);
        params[3] = posX < Game.player.energy ? direction : 0;
        params[4] = src.params[0];
        params[6] = src.params[1];
        params[7] = src.params[2];
        params[8] = src.params[3];
        params[9] = src.params[4];
        // For a source value of 2 this is 8 << 8 = 2048.
        params[10] = (6 + src.params[5]) << 8;
        params[11] = src.params[6] << 8;
        params[12] = 0;
        params[26] = src.params[8] << 8;
    }

    final void moveTo(int targetX, int targetY, int speed) {
        int dx = targetX - posX;
        int dy = targetY - posY;
        int stepScale = slowLevel > 0 ? (Game.speedScale >> 1) : Game.speedScale;
        // step is speed scaled by Game.speedScale/1024 and halved while slowLevel > 0. For speed
        // 512 and speedScale 1024 the step is 512, which is 2 px in 24.8 form, or 256 when slowed.
        int step = (speed * stepScale) >> 10;
        // Each axis is clamped on its own, so a diagonal move can cover step on both axes at once.
        // A target nearer than step is reached exactly.
        if (Game.absValue(dx) > step) dx = (dx < 0 ? -1 : 1) * step;
        if (Game.absValue(dy) > step) dy = (dy < 0 ? -1 : 1) * step;
        posX += dx;
        posY += dy;
    }

    // true when two boxes (min x,y / max x,y) overlap
    private static boolean overlaps(int[] a, int[] b) {
        // Edges are inclusive, so boxes that merely touch count as overlapping.
        if (a[0] > b[2]) return false;
        if (a[2] < b[0]) return false;
        if (a[1] > b[3]) return false;
        if (a[3] < b[1]) return false;
        return true;
    }

    // recompute the screen-space position from the world position and camera
    final void updateScreenPos() {
        // energy and deathDepth receive the screen x and y in whole pixels. isOnScreen and
        // updateBounds read them from here.
        energy = (posX >> 8) - Behavior.getOffsetX(1);
        deathDepth = (posY >> 8) - Behavior.getOffsetY(1);
    }

    // sort key built from frameIndex, world row and entity id
    private int encodeKey() {
        // frameIndex fills bits 20 and up, the pixel row bits 10-19, and entityId % 50 the low
        // bits. For example, 12, row 100, id 123 gives 12582912 + 102400 + 23 = 12685335. Rows of
        // 1024 or more spill into the frameIndex bits, and a negative id gives a negative
        // remainder.
        return (frameIndex << 20) + ((posY >> 8) << 10) + (entityId % 50);
    }

    // true when the actor's screen position lies within a margin around the screen
    private boolean isOnScreen() {
        // Group 1, id 0 is always treated as on-screen.
        if (animId == (1 << 28)) return true;
        // tiles get a larger margin above the screen
        if (kind == 1 || kind == 2) {
            // Kinds 1 and 2 keep a 240-pixel margin past the bottom edge instead of 120. offsetY
            // shifts the vertical test for every kind.
            if (deathDepth + 120 - (offsetY >> 8) < 0 || deathDepth - 240 - (offsetY >> 8) > Game.screenHeight ||
                    energy + 120 < 0 || energy - 120 > Game.screenWidth)
                return false;
        } else {
            if (deathDepth + 120 - (offsetY >> 8) < 0 || deathDepth - 120 - (offsetY >> 8) > Game.screenHeight ||
                    energy + 120 < 0 || energy - 120 > Game.screenWidth)
                return false;
        }
        return true;
    }

    private int[] updateBounds() {
        if (bounds == null) bounds = new int[4];
        if (animId != -1) {
            switch (kind) {
                case 1:
                    // Uses animId unmasked, so kind 1 ids must not carry group bits. The result is
                    // in world pixels, unlike kinds 2 and 24 below, which are offset by the screen
                    // position.
                    spriteFrames[animId].fillFrame(frame, 0, bounds, flags);
                    // A frame with no size is turned into a box whose max lies before its min. For
                    // id 5 the box is min -5, max -10 before the offset, so checkBounds rejects it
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
                    sprite.getLevel().fillFrame(sprite.getAnimIndex(), 0, 0, bounds, flags);
                    if (bounds[2] + bounds[3] <= 0) {
                        bounds[0] = -entityId;
                        bounds[2] = -entityId;
                    }
                    bounds[2] = bounds[0] + bounds[2];
                    bounds[3] = bounds[1] + bounds[3];
                    bounds[0] = bounds[0] + energy;
                    bounds[1] = bounds[1] + deathDepth;
                    bounds[2] = bounds[2] + energy;
                    bounds[3] = bounds[3] + deathDepth;
                    break;
                case 24:
                    updateScreenPos();
                    sprite.getLevel().fillFrame(sprite.getAnimIndex(), 0, 0, bounds, flags);
                    if (bounds[2] + bounds[3] <= 0) {
                        bounds[0] = -entityId;
                        bounds[2] = -entityId;
                    }
                    bounds[2] = bounds[0] + bounds[2];
                    bounds[3] = bounds[1] + bounds[3];
                    bounds[0] = bounds[0] + energy;
                    bounds[1] = bounds[1] + deathDepth;
                    bounds[2] = bounds[2] + energy;
                    bounds[3] = bounds[3] + deathDepth;
                    break;
            }
        }
        return bounds;
    }

    // true when the point lies on the inner side of every edge of the convex polygon
    private static boolean inRange(int x, int y, int[] poly) {
        int px = x >> 8;
        int py = y >> 8;
        for (int i = 0; i < poly.length; i += 2) {
            int x0 = (poly[i]) >> 8;
            int y0 = (poly[i + 1]) >> 8;
            // The modulo wraps the last vertex back to the first to close the polygon. poly must
            // hold an even number of values.
            int x1 = (poly[(i + 2) % poly.length]) >> 8;
            int y1 = (poly[(i + 3) % poly.length]) >> 8;
            // Cross product of the edge with the point. A negative value means the point lies
            // outside that edge, so the polygon's vertices must be ordered so that the inside is
            // non-negative. Points exactly on an edge count as inside.
            if ((py - y0) * (x1 - x0) - (y1 - y0) * (px - x0) < 0) return false;
        }
        return true;
    }

    /**
     * Trigger events 10-12 return early and never reach the generic events below.
     */
    final void onEvent(int event, int param) {
        if (kind == 4) {
            switch (event) {
                case 10: // force activate trigger
                    new StringBuffer().append("trigger #").append(entityId).append(" activated");
                    // 0x4000 is cleared before the script runs.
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
            case 25: // set frameIndex and reset the cached value
                frameIndex = param;
                // Event 25 writes -99999 here, not the initial -1.
                cachedValue = -99999;
                break;
        }
    }

    // true when the bounds have a non-zero area
    private static boolean checkBounds(int[] box) {
        // Zero width or height counts as empty.
        if (box[2] - box[0] <= 0) return false;
        if (box[3] - box[1] <= 0) return false;
        return true;
    }

}
