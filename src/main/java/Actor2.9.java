final class Actor2 implements Actor {
    static Level[] spriteFrames = null;
    static Actor2[] slots = new Actor2[7];
    static boolean bossActive;
    Actor2 target2;
    private int moveMax;
    boolean dead = false;
    boolean hidden = false;
    int altitude = 0;
    int verticalSpeed = 0;
    boolean active = false;
    int posX;
    int posY;
    int energy;
    public Behavior sprite;
    int animId = -1;
    private boolean disabled = false;
    private boolean attacking3;
    private int cooldown2;
    private int dyVel;
    private boolean engaging;
    private int pushDelta;
    private int hearRange;
    private int alertTicks;
    private boolean alerted;
    int animTimer;
    private static boolean[] animLoaded = null;
    static Level[] sprites = null;
    static boolean[] frameFlagsB = null;
    private static Actor2 cachedEnemy = null;
    static boolean hudVisible;
    static boolean inRange;
    static Actor2 bossEnemy;
    static boolean canRespawn;
    private static int[] bodyXs;
    private static int[] bodyYs;
    int facing = 0;
    int health;
    int layer;
    int state;
    Actor2 next;
    private Actor2 linkedActor;
    int entityId;
    private short lastFrame;
    boolean marked = false;
    int kind;
    private int frameIndex;
    int deathDepth;
    int[] params;
    private int animFrame = 0;
    private static boolean sharedFlag = false;
    private int attackCooldown;
    static boolean cameraLocked;
    private static int breathTicks;
    private int spawnJitter;
    private static int bossPhase;
    private static int bossTimer;
    private static int bossHp;
    private static int bossMax;
    private static boolean bossEnraged;
    private static int lastBossHit;

    /**
     * This applies only while the scroll lock is set. An actor outside leftBound..rightBound is
     * pulled to within 30 px (7680) of the nearer bound and forced into a new attack choice with a
     * 3000 timer. Otherwise the caller's value passes through.
     */
    private boolean checkOffscreen(boolean fallback) {
        if (Game.scrollLock != -1 && (posX < Game.leftBound || posX > Game.rightBound)) {
            new StringBuffer().append("OFFSCREEN Enemy ").append(entityId).append("  in state: ").append(state).append(" . X: ").append(posX).append("  spiderX: ").append(Game.player.posX);
            if (posX > Game.rightBound + 7680) {
                posX = Game.rightBound + 7680;
            } else if (posX < Game.leftBound - 7680) {
                posX = Game.leftBound - 7680;
            }
            params[20] = 0;
            chooseAttackAction();
            animTimer = 3000;
            return true;
        }
        return fallback;
    }

    private void setAction(int action) {
        switch (action) {
        default:
            break;

        case 46:
        case 0:
            faceTarget();
            break;

        case 3:
            hidden = false;
            // Only params[23] values 26, 27 and 28 clear motion and chain to action 108. Every
            // other value just unhides the actor.
            if (params[23] != 26 && params[23] != 28 && params[23] != 27) {
                break;
            }
            clearPush();
            animTimer = 3000;
            setAction(108);
            break;

        case 9:
            engaging = true;
            setAnimState(106);
            break;

        case 100:
            engaging = true;
            setAnimState(17);
            break;

        case 10:
            engaging = true;
            setAnimState(65);
            break;

        case 35:
            engaging = true;
            setAnimState(76);
            break;

        case 36:
            engaging = true;
            setAnimState(88);
            break;

        case 38:
            engaging = true;
            setAnimState(103);
            break;

        case 8:
            engaging = true;
            setAnimState(109);
            break;

        case 6:
            animTimer = 4000;
            break;

        case 99:
        case 73:
            setAnimState(119);
            break;

        case 74:
            setAnimState(121);
            break;

        case 21:
            engaging = true;
            setAnimState(30);
            break;

        case 5:
            sendAnimEvent(7, -1);
            break;

        case 4:
            engaging = true;
            // While one of frames 137, 138, 145 or 146 is showing, the current animation is kept
            // and only attacking3 is set.
            if (sprite.getFrame() == 137 || sprite.getFrame() == 138 || sprite.getFrame() == 145 || sprite.getFrame() == 146) {
                attacking3 = true;
                break;
            }
            if (params[23] == 17 || params[23] == 14 || params[23] == 16) {
                setAnimState(151);
            } else {
                setAnimState(73);
            }
            break;
        }
        // This assignment comes after the switch, so it overrides any state set by a nested
        // setAction call.
        state = action;
    }

    /**
     * This returns true only for a kind 6 actor that has no target2 and is alive, off cooldown and
     * not in one of the busy states below. index 0..2 then rolls against a percentage from
     * params[10..12] of the kind 4 actor found through params[24]. A value of 30 means roughly a
     * 30 in 100 chance. index 3 never passes.
     */
    private boolean isNear(int index) {
        if (target2 != null) {
            return false;
        }
        if (kind == 6) {
            if (health <= 0) {
                return false;
            }
            if (cooldown2 > 0) {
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
            int roll = Game.random(0, 100);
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
            // params[2] values not listed leave the current animation unchanged.
            switch (params[2]) {
                case 1:
                case 4:
                case 7:
                    setAnimState(123);
                    break;

                case 5:
                case 8:
                    setAnimState(125);
                    break;

                case 0:
                case 2:
                case 3:
                case 6:
                case 9:
                case 10:
                case 11:
                    engaging = false;
                    setAnimState(1);
                    break;
            }
        } else {
            setAnimState(1);
        }
    }

    private boolean isMoving() {
        // This is true for the idle animations that faceTarget starts (1, 123, 125) and for 2, 124
        // and 126.
        if (sprite.getFrame() == 1 || sprite.getFrame() == 2 || sprite.getFrame() == 123 || sprite.getFrame() == 124 || sprite.getFrame() == 125 || sprite.getFrame() == 126) {
            return true;
        }
        return false;
    }

    private void clearPush() {
        pushDelta = 0;
        hearRange = 0;
        alertTicks = 0;
        dyVel = 0;
    }

    private boolean canAttack() {
        // The absolute vertical distance must be below 0x1900, which is 6400 = 25 px << 8.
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
                // params[1] caps the number of live, visible kind 6 actors, and -1 turns the cap
                // off. A wave also waits while adding params[14] more would go over the cap.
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
                // The delay counts down by frame time. After it runs out, params[14] counts down.
                // When params[14] reaches 0, a new wave size is picked and a new random delay up
                // to params[9] is set.
                if (animTimer > 0) {
                    new StringBuffer().append("moveTimer ").append(animTimer);
                    animTimer -= Game.frameDelta;
                } else {
                    playSound(2);
                    params[14]--;
                    new StringBuffer().append("Wave enemy: ").append(params[14]);
                    if (params[14] == 0) {
                        params[14] = Game.pickWaveSize(Game.random(1, params[8] + 1), params[13]);
                        new StringBuffer().append("Readying next wave of ").append(params[14]);
                        animTimer = Game.random(0, params[9]);
                    }
                }
                break;

            case 2:
                int entrance;
                int[] spawnParams;
                (spawnParams = new int[17])[0] = 6;
                spawnParams[1] = Game.nextId++;
                spawnParams[4] = 17;
                spawnParams[7] = 1;
                spawnParams[8] = 0;
                spawnParams[9] = 1;
                spawnParams[11] = params[0];
                spawnParams[12] = params[10];
                spawnParams[14] = params[15];
                spawnParams[10] = params[3 + Game.random(0, 3)];
                spawnParams[5] = findEnemy(setFrame(spawnParams[10]), 4).params[9];
                // The type index is grouped in threes: 0-2 gives tier 0, 3-5 gives 1, 6-8 gives 2
                // and 9-11 gives 3.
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
                    i = Game.random(0, 4);
                } while ((params[7] & 1 << i) == 0);
                new StringBuffer().append("Random Entrance: ").append(i);
                int spawnFacing = 1;
                int minX;
                // The camera position is converted to pixels, and the spawn span is the 240 px
                // view.
                int maxX = (minX = Game.camera.posX >> 8) + 240;
                entrance = i;
                switch (i) {
                    case 0:
                    case 1:
                        // Side entries set x only for params[6] values 1 to 3. Otherwise x stays 0
                        // from the new array.
                        switch (params[6]) {
                            case 1:
                            case 2:
                            case 3:
                                spawnFacing = 1;
                                spawnParams[2] = minX;
                                break;
                        }
                        spawnParams[3] = Game.random(params[12] + 10, params[11] + 1);
                        new StringBuffer().append("Side enemy!  ").append(spawnParams[2]).append(" , ").append(spawnParams[3]);
                        break;

                    case 2:
                        spawnParams[3] = params[11];
                        spawnParams[2] = Game.random(minX, maxX);
                        spawnFacing = posX >= Game.player.posX ? 0 : 1;
                        new StringBuffer().append("Jumping enemy!  ").append(spawnParams[2]).append(" , ").append(spawnParams[3]);
                        break;

                    case 3:
                        spawnParams[3] = Game.random(params[12], params[11] + 1);
                        spawnParams[2] = Game.random(minX, maxX);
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
                        spawned.moveMax = 2;
                        break;

                    case 1:
                        spawned.setAction(61);
                        break;

                    case 2:
                        spawned.setAction(62);
                        break;

                    case 3:
                        // Falling enemies start 320 px up (0x14000).
                        spawned.altitude = 0x14000;
                        spawned.setAction(35);
                        break;
                }
                // params[13] counts the enemies left to spawn. At zero the spawner goes idle and
                // alerted is set.
                params[13]--;
                new StringBuffer().append("Only : ").append(params[13]).append(" enemies left");
                playSound(1);
                if (params[13] <= 0) {
                    alerted = true;
                    state = 0;
                }
                break;
        }
    }

    /**
     * This restarts the spawn cycle. The remaining count is reloaded from params[2], a first wave
     * size is rolled, and the spawner waits again in state 1.
     */
    final void kill() {
        params[13] = params[2];
        params[14] = Game.random(1, params[8] + 1);
        alerted = false;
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
        int rand = Game.random(0, 100);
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
        child.frameIndex = 10;
        child.dead = false;
        child.animFrame = childKind;
        // Slots 0 and 1 both hold the child kind.
        child.params = new int[6];
        child.params[0] = child.animFrame;
        child.params[2] = 0;
        child.hidden = false;
        child.params[1] = childKind;
        child.entityId = Game.nextId++;
        child.posX = startX;
        child.posY = startY;
        child.spawnJitter = Game.random(0, 35);
        Game.random(0, 35);
        child.altitude = Game.jitter(altitude, 7680);
        child.initVisuals();
        child.verticalSpeed = Actor.gravity;
        applyDamage(child, 1);
    }

    private void setAction2(int action) {
        // The previous state is kept. Callers may overwrite it with 13 to mark a return from a hit
        // or block.
        lastFrame = (short)state;
        state = action;
        switch (state) {
            default:
                break;

            case 0:
                sprite.playAnim(0 + facing, 2);
                break;

            case 1:
                // Each axis heads toward the farther of its two limits: bossPhase/bossTimer for x,
                // bossHp/bossMax for y. The speed is 1536 per tick, which is 6 px in the
                // 1/256-pixel position units used throughout.
                pushDelta = posX - bossPhase <= bossTimer - posX ? 1536 : -1536;
                hearRange = posY - bossHp <= bossMax - posY ? 1536 : -1536;
                facing = pushDelta <= 0 ? 0 : 1;
                sprite.playAnim(4 + facing, -1);
                break;

            case 2:
                if (animFrame != 6 + facing) {
                    sprite.playAnim(6 + facing, 1);
                } else {
                    sprite.playAnim(8 + facing, 1);
                }
                break;

            case 3:
                sprite.playAnim(12 + facing, 1);
                break;

            case 4:
                sprite.playAnim(14 + facing, 1);
                break;

            case 5:
                sprite.playAnim(40 + facing, 1);
                break;

            case 6:
                sprite.playAnim(18 + facing, 1);
                break;

            case 7:
                if (animFrame != 20 + facing) {
                    sprite.playAnim(20 + facing, 1);
                } else {
                    sprite.playAnim(26 + facing, -1);
                }
                break;

            case 8:
                sprite.playAnim(24 + facing, 1);
                break;

            case 9:
                if (animFrame != 34 + facing) {
                    sprite.playAnim(34 + facing, 2);
                } else {
                    sprite.playAnim(28 + facing, 1);
                }
                break;

            case 10:
                sprite.playAnim(30 + facing, 1);
                break;

            case 11:
                sprite.playAnim(32 + facing, 1);
                break;

            case 12:
                sprite.playAnim(36 + facing, 1);
                break;

            case 13:
                sprite.playAnim(38 + facing, 1);
                break;

            case 14:
                // Entering a state that is already playing advances to its follow-up animation.
                // Here, 42 loops until the projectile connects, and a repeat call plays 43 once.
                // States 2, 7 and 9 use the same pattern with their own pairs.
                if (animFrame != 42) {
                    sprite.playAnim(42, -1);
                } else {
                    sprite.playAnim(43, 1);
                }
                break;
        }
        // The animation just started is recorded here. Repeat-call checks and the finish checks in
        // updateAi compare against it.
        animFrame = (short)sprite.getFrame();
    }

    private void updateAi() {
        Actor2 actor2 = null;
        boolean finished = sprite.isFinished();
        updateScreenPos();
        // Every tick this decides whether a hit can hurt. The value is -1 (vulnerable) only while
        // moving in state 1, or while idle in state 0 when not just back from a hit or block.
        // States 6 and 8 set lastFrame to 13 so that the next idle stays guarded, and takeDamage
        // then blocks instead of losing health.
        if (state == 0 && lastFrame != 13 || state == 1) {
            attackCooldown = -1;
        } else {
            attackCooldown = 3500;
        }
        switch (state) {
            default:
                break;

            case 7:
                // On the first finish of animation 20, state 7 is entered again to loop animation
                // 26. The boss then unlinks and hides every kind 6 actor on the slots[1] list.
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
                    // lastBossHit counts the health thresholds already crossed: 3/4, 1/2 and 1/4
                    // of layer. With layer 40 these are health 30, 20 and 10. Each threshold sends
                    // state 11, which spawns one helper, and only once, because the counter only
                    // moves forward. After the third one, hits always go straight back to idle.
                    if (health <= layer * 3 / 4 && lastBossHit == 0 || health <= layer / 2 && lastBossHit == 1 || health <= layer / 4 && lastBossHit == 2) {
                        lastBossHit++;
                        setAction2(11);
                        break;
                    }
                    facing = energy >= Game.player.energy ? 0 : 1;
                    setAction2(0);
                    lastFrame = 13;
                }
                break;

            case 8:
                if (finished) {
                    setAction2(2 + Game.random(0, 4));
                    lastFrame = 13;
                }
                break;

            case 0:
                if (finished) {
                    setAction2(lastFrame != 13 ? 1 : 2 + Game.random(0, 4));
                }
                break;

            case 1:
                // boundsX(1) is in pixels, so it is shifted left by 8 before comparing with posX.
                // When an axis leaves its open interval, it is put back 16 px (4096) inside and
                // its speed is zeroed. State 12 starts only once both speeds are zero.
                if (posX > Behavior.boundsX(1) << 8 && posX < Behavior.boundsX(1) + 240 << 8) {
                    posX += pushDelta;
                } else {
                    posX = pushDelta > 0 ? (Behavior.boundsX(1) + 240 << 8) - 4096 : (Behavior.boundsX(1) << 8) + 4096;
                    pushDelta = 0;
                }
                if (posY > bossHp && posY < bossMax) {
                    posY += hearRange;
                } else {
                    posY = hearRange > 0 ? bossMax - 4096 : bossHp + 4096;
                    hearRange = 0;
                }
                if (pushDelta == 0 && hearRange == 0) {
                    facing = posX - bossPhase <= bossTimer - posX ? 1 : 0;
                    setAction2(12);
                }
                break;

            case 2:
                if (finished) {
                    if (animFrame == 6 + facing) {
                        setAction2(2);
                    } else {
                        actor2 = new Actor2();
                        // A fresh id is written into the shared template before each load, so
                        // every projectile gets its own id.
                        bodyXs[1] = Game.nextId++;
                        bodyXs[9] = 0xffff;
                        actor2.load(bodyXs);
                        if (actor2.sprite == null) {
                            actor2.sprite = new Behavior();
                            actor2.sprite.setSprite(spriteFrames[actor2.animId]);
                        }
                        // The projectile appears 22 px (5632) in front of the boss. pushDelta is
                        // in whole pixels here, because state 14 shifts it by 8 before adding it.
                        actor2.posX = facing != 1 ? posX - 5632 : posX + 5632;
                        actor2.posY = posY;
                        actor2.pushDelta = facing != 1 ? -6 : 6;
                        actor2.setAction2(14);
                        applyDamage(actor2, 1);
                        setAction2(0);
                        Game.triggerEvent(0, 12, false);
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
                // The helper is spawned on animation frame 3. Switching straight to another attack
                // means the spawn cannot repeat while frame 3 is still showing.
                if (sprite.currentFrame() == 3) {
                    actor2 = new Actor2();
                    bodyYs[1] = Game.nextId++;
                    bodyYs[11] = 0xffff;
                    bodyYs[7] = 1;
                    bodyYs[9] = 1;
                    actor2.load(bodyYs);
                    if (actor2.sprite == null) {
                        actor2.sprite = new Behavior();
                        actor2.sprite.setSprite(sprites[actor2.animId]);
                    }
                    // The helper enters 44 px from the edge the boss faces away from. It also
                    // enters 16 px inside whichever vertical limit is farther from the boss.
                    actor2.posX = facing != 1 ? Behavior.boundsX(1) + 240 - 44 << 8 : Behavior.boundsX(1) + 44 << 8;
                    actor2.posY = posY - bossHp >= bossMax - posY ? bossHp + 4096 : bossMax - 4096;
                    actor2.facing = 1 - facing;
                    actor2.layer = 40;
                    actor2.health = 40;
                    actor2.setAction(1);
                    actor2.copyTargetParams();
                    applyDamage(actor2, 1);
                    setAction2(2 + Game.random(0, 4));
                }
                if (finished) {
                    if (health < layer / 2) {
                        setAction2(9);
                    } else {
                        setAction2(0);
                    }
                }
                break;

            case 12:
                if (finished) {
                    deathDepth = Game.player.deathDepth;
                    // The boss reappears 44 px from the player, on the side with more room. Below
                    // 120 means the player is in the left half of the 240 px view, so the boss
                    // goes right and faces left (0).
                    if (Game.player.energy < 120) {
                        energy = Game.player.energy + 44;
                        facing = 0;
                    } else {
                        energy = Game.player.energy - 44;
                        facing = 1;
                    }
                    posX = Behavior.boundsX(1) + energy << 8;
                    posY = Behavior.boundsY(1) + deathDepth << 8;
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
                    // px inside the 240 px view, and 1 px (256) inside bossPhase..bossTimer, and
                    // turned to face inward.
                    posX += sprite.frameTable.offset(animFrame, sprite.currentFrame()) << 8;
                    if (posX >> 8 < Behavior.boundsX(1)) {
                        posX = Behavior.boundsX(1) + 22 << 8;
                        if (posX < bossPhase) {
                            posX = bossPhase + 256;
                        }
                        facing = 1;
                    } else if (posX >> 8 > Behavior.boundsX(1) + 240) {
                        posX = Behavior.boundsX(1) + 240 - 22 << 8;
                        if (posX > bossTimer) {
                            posX = bossTimer - 256;
                        }
                        facing = 0;
                    }
                    // bossEnraged also marks "this swing hit the player". A hit ends in state 10
                    // instead of idle, and the flag is cleared for the next swing.
                    setAction2(bossEnraged ? 10 : 0);
                    bossEnraged = false;
                } else if (sprite.currentFrame() == 9) {
                    // A hit needs both the box overlap and a vertical distance under 25 px (see
                    // canAttack).
                    if (overlaps(getAttackBox(), Game.player.getBox()) && canAttack()) {
                        bossEnraged = true;
                        cameraLocked = false;
                        breathTicks = 0;
                        Game.player.setDelayedAction(36);
                        Game.triggerEvent(0, 13, false);
                    }
                    Game.triggerEvent(0, 24, false);
                }
                break;

            case 5:
                if (finished) {
                    posX += sprite.frameTable.offset(animFrame, sprite.currentFrame()) << 8;
                    if (posX >> 8 < Behavior.boundsX(1)) {
                        posX = Behavior.boundsX(1) + 22 << 8;
                        if (posX < bossPhase) {
                            posX = bossPhase + 256;
                        }
                        facing = 1;
                    } else if (posX >> 8 > Behavior.boundsX(1) + 240) {
                        posX = Behavior.boundsX(1) + 240 - 22 << 8;
                        if (posX > bossTimer) {
                            posX = bossTimer - 256;
                        }
                        facing = 0;
                    }
                    setAction2(bossEnraged ? 10 : 0);
                    bossEnraged = false;
                } else if (sprite.currentFrame() == 5) {
                    if (overlaps(getAttackBox(), Game.player.getBox()) && canAttack()) {
                        bossEnraged = true;
                        cameraLocked = false;
                        breathTicks = 0;
                        Game.player.setDelayedAction(36);
                        Game.triggerEvent(0, 13, false);
                    }
                    Game.triggerEvent(0, 24, false);
                }
                break;

            case 3:
                if (finished) {
                    posX += sprite.frameTable.offset(animFrame, sprite.currentFrame()) << 8;
                    if (posX >> 8 < Behavior.boundsX(1)) {
                        posX = Behavior.boundsX(1) + 22 << 8;
                        if (posX < bossPhase) {
                            posX = bossPhase + 256;
                        }
                        facing = 1;
                    } else if (posX >> 8 > Behavior.boundsX(1) + 240) {
                        posX = Behavior.boundsX(1) + 240 - 22 << 8;
                        if (posX > bossTimer) {
                            posX = bossTimer - 256;
                        }
                        facing = 0;
                    }
                    setAction2(bossEnraged ? 10 : 0);
                    bossEnraged = false;
                } else if (sprite.currentFrame() >= 3 && sprite.currentFrame() <= 10 && !bossEnraged) {
                    if (overlaps(getAttackBox(), Game.player.getBox()) && canAttack()) {
                        bossEnraged = true;
                        cameraLocked = false;
                        breathTicks = 0;
                        Game.player.setDelayedAction(36);
                        Game.triggerEvent(0, 13, false);
                    }
                    if (sprite.currentFrame() == 3) {
                        Game.triggerEvent(0, 24, false);
                    }
                }
                break;

            case 14:
                // Animation 43 is the impact. The projectile stays until that animation finishes,
                // then unlinks.
                if (animFrame == 43) {
                    if (finished) {
                        unlink();
                    }
                } else {
                    updateScreenPos();
                    if (overlaps(computeBox(posX >> 8, posY >> 8, 0), Game.player.getBox()) && canAttack()) {
                        Game.player.setDelayedAction(36);
                        setAction2(14);
                        Game.triggerEvent(0, 14, false);
                    }
                    // energy is this actor's x offset in pixels from boundsX(1), as state 12 sets
                    // it. 0 and 240 are therefore the view edges, where the projectile is removed.
                    if (energy <= 0 || energy >= 240) {
                        unlink();
                    }
                    if (sprite.currentFrame() >= 2) {
                        // Movement starts at animation frame 2, so the projectile first shows in
                        // place.
                        posX += pushDelta << 8;
                    }
                }
                break;
        }
    }

    private void takeDamage(int amount) {
        // Projectiles in state 14 ignore damage. While guarded, only an idle boss reacts, by
        // turning toward the player and blocking. Other states simply absorb the hit.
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
            // Health at or below zero starts the death sequence and stops the music track.
            if (health <= 0) {
                facing = energy >= Game.player.energy ? 0 : 1;
                setAction2(7);
                Game.audio.setTrack(0, -1);
                Game.triggerEvent(0, 10, false);
            } else {
                setAction2(6);
                Game.triggerEvent(0, 11, false);
            }
            createAttack(0);
        }
    }

}
