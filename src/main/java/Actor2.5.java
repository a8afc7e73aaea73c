/**
 * Most of the player's movement, combo, checkpoint and life state is held in static fields. Every
 * Actor2 instance shares it, and only the per-actor fields such as position, state and sprite are
 * separate.
 */
final class Actor2 implements Actor {
    int facing = 0;
    int flashTimer;
    int depth;
    int state;
    Actor2 next;
    int id;
    boolean dead = false;
    boolean lethal = false;
    boolean paused = false;
    boolean disabled = false;
    int altitude = 0;
    int verticalSpeed = 0;
    private short lastFrame;
    boolean marked = false;
    static boolean chainFlag = false;
    int kind;
    int posX;
    int posY;
    int screenX;
    int screenY;
    int flags;
    int[] hitRect;
    int[] rect;
    private int[] attackRect;
    public Sprite sprite;
    int groundId = 0;
    private boolean locked = false;
    private static boolean frozen = false;
    private static boolean[] activeFlags = null;
    private static int[] sharedValues = null;
    static Asset[] assets = null;
    static boolean[] loadedFlags = null;
    private static boolean groundChanged;
    /**
     * Heads of singly linked lists chained through next. The ground search in update walks
     * lists[1] and picks out entries of kind 19.
     */
    static Actor2[] lists = new Actor2[7];
    private boolean enabled = true;
    private static Actor2 target = null;
    private static int wallTop;
    static boolean hitFlag;
    private boolean attacking;
    private static int hoverTimer;
    private static int lastCollisionType;
    private static int lastCollisionIndex;
    private static boolean battleFlag;
    private static int cooldown;
    private static int floorHeight;
    private static Actor2 attachedActor;
    static boolean killRequested;
    private static int elapsed;
    private static int pushSpeed;
    private static int idleTime;
    private static int targetX;
    private static int targetY;
    private static int airTime;
    private static int airCounter;
    static int checkpointX;
    static int checkpointY;
    private static int checkpointAltitude;
    static Actor2 checkpointGround;
    private static int graceTimer;
    static Actor2 currentGround;
    private static boolean attackHit;
    static int comboCount;
    static int comboTimer;
    private int recoverTimer;
    private static int blockTime;
    static int lives;
    private static int deathTimer;
    static int invincibleTimer;
    private static int nextAttack;
    static boolean halted;
    private static int moveMode;
    static boolean toggled;
    private static int stunCount;
    private static int driftX;
    private static int driftY;
    private static int stunDelay;
    static boolean afterAttack;
    private static int afterAttackTimer;
    private static int hitTimer;
    private int moveX;
    private int moveY;
    private static int lastHitTimer;
    static Actor2 lastHitActor;
    private int prevX;
    private int prevY;
    private static int effectTimer;
    private static Actor2 lastTarget;
    private static int attackLevel;
    private static int hitPower;
    private static int[] keyMap;
    private static int holdCount;
    private int throwStep;
    private int moveStep;
    int attackTimer;
    static boolean flying;
    int damageTimer;
    private static boolean spawned;

    private void update() {
        preUpdate();
        flags &= ~1;
        if (cooldown > 0 && (cooldown -= Game.frameTime) < 0) {
            cooldown = 0;
        }
        if (damageTimer > 0) {
            damageTimer -= Game.frameTime;
            if (damageTimer < 0) {
                damageTimer = 0;
            }
        }
        elapsed += Game.frameTime;
        if (state == 11 && altitude > floorHeight) {
            setState(5);
        }
        if (Game.battleZone == -1) {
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
                    // The foot X is posX + 2 * (groundLevel - posY). When posY is 2560 (10 px)
                    // below groundLevel, footX is posX + 5120 (20 px). This value, not posX, is
                    // tested against the ground's rect[0]..rect[2].
                    footX = actor.posX - -2 * (groundLevel - actor.posY);
                }
                if (currentGround == null || footX < currentGround.rect[0] || footX > currentGround.rect[2]) {
                    if (currentGround != null) {
                        new StringBuffer().append("getting new ground. Old ground ID: ").append(currentGround.id);
                    }
                    for (Actor2 ground = lists[1]; ground != null; ground = ground.next) {
                        if (ground.kind == 19 && !ground.disabled) {
                            // Precedence makes this (searchAll && dead) || no current ground. With
                            // no current ground, the first enabled kind-19 entry is adopted and
                            // footX is recomputed against its posY before the range test.
                            if (searchAll != 0 && ground.dead || currentGround == null) {
                                actor.groundId = ground.id;
                                currentGround = ground;
                                int groundLevel = ground.posY;
                                footX = actor.posX - -2 * (groundLevel - actor.posY);
                            }
                            if (footX >= ground.rect[0] && footX <= ground.rect[2]) {
                                if (actor.kind == 5 || actor.kind == 35) {
                                    int heightDiff;
                                    // A negative heightDiff means the new ground's rect[1] is
                                    // below the current one's. If altitude cannot make up the
                                    // difference, the actor cannot step across and is pushed back
                                    // into wall-climb state 99. State 100 is excluded so a ledge
                                    // climb already under way is not restarted.
                                    if ((heightDiff = ground.rect[1] - currentGround.rect[1]) < 0 && heightDiff + actor.altitude < 0 && actor.state != 100) {
                                        actor.resetMotion();
                                        int groundLevel = currentGround.posY;
                                        if (ground.rect[0] < currentGround.rect[0]) {
                                            new StringBuffer().append("X = ").append(actor.posX >> 8)
                                                    .append("  m_currentGround.m_rect[0]:").append(currentGround.rect[0] >> 8)
                                                    .append("   (groundLevel - Y) : ").append(groundLevel - actor.posY >> 8);
                                            // The offset cancels the depth term of footX, so the
                                            // foot ends 256 (1 px) inside the old ground's left
                                            // edge. It is computed with currentGround.posY, the
                                            // same baseline footX used.
                                            actor.posX = currentGround.rect[0] + 256 + -2 * (groundLevel - actor.posY);
                                            new StringBuffer().append("NEW X = ").append(actor.posX >> 8);
                                        } else {
                                            new StringBuffer().append("X = ").append(actor.posX >> 8)
                                                    .append("  ovl.m_rect[0]:").append(ground.rect[0] >> 8)
                                                    .append("   (groundLevel - Y) : ").append(groundLevel - actor.posY >> 8);
                                            // The foot lands 1 px left of the new ground's left
                                            // edge, which keeps it on the old ground.
                                            actor.posX = ground.rect[0] - 256 + -2 * (groundLevel - actor.posY);
                                            new StringBuffer().append("NEW X = ").append(actor.posX >> 8);
                                        }
                                        // wallTop is the wall height less 12032 (47 px). A
                                        // difference of 25600 (100 px) gives 13568. State 99
                                        // starts the ledge climb once altitude passes this value.
                                        wallTop = (heightDiff < 0 ? -heightDiff : heightDiff) - 12032;
                                        new StringBuffer().append("topOfWall = ").append(wallTop);
                                        if (ground.rect[0] > currentGround.rect[0]) {
                                            actor.facing = 1;
                                        } else {
                                            actor.facing = 0;
                                        }
                                        actor.setState(99);
                                        // Leaving the loop here skips the assignment below.
                                        // currentGround stays on the old ground while climbing,
                                        // and no 125 event is sent.
                                        break;
                                    }
                                    // Moving onto a ground with a larger rect[1] starts state 107
                                    // only from the listed states, or on levels 0 and 5.
                                    if (heightDiff > 0 && Game.battleZone == -1 && (actor.state == 1 || actor.state == 11 || actor.state == 19 || actor.state == 59
                                            || actor.state == 14 || Game.level == 0 || Game.level == 5)) {
                                        actor.resetMotion();
                                        actor.setState(107);
                                    }
                                }
                                groundChanged = true;
                                // Reports the ground switch with the actor id and the new ground
                                // id. groundChanged is then cleared only once no key is pressed.
                                Game.addEvent(125, actor.id, ground.id, -1, -1);
                                currentGround = ground;
                                break;
                            }
                        }
                    }
                }
            }
        }
        // The checkpoint is only saved while standing or walking on a free, non-lethal spot in one
        // of the listed animations. Bit 0x200 of the clock limits saving to alternate 512 ms
        // windows, so the respawn point can trail the player by up to about half a second.
        if ((state == 11 || state == 1) && altitude == 0 && canMoveTo(posX, posY, false) && (currentGround == null || !currentGround.lethal) && (sprite.getAnimation() == 1
                || sprite.getAnimation() == 2 || sprite.getAnimation() == 5 || sprite.getAnimation() == 6 || sprite.getAnimation() == 70 || sprite.getAnimation() == 71
                || sprite.getAnimation() == 72 || sprite.getAnimation() == 73) && (System.currentTimeMillis() & 0x200L) != 0L) {
            flying = false;
            checkpointX = posX;
            checkpointY = posY;
            checkpointGround = currentGround;
        }
        if (graceTimer > 0) {
            graceTimer -= Game.frameTime;
        }
        // Air time grows only above the floor and outside states 99 and 101, the climbing and
        // hovering states.
        if (altitude > floorHeight && state != 101 && state != 99) {
            airTime += Game.frameTime;
        } else {
            airTime = 0;
            airCounter = 0;
        }
        if (Game.battleZone != -1) {
            clampToZone();
        }
        // Dead or lethal actors return here, so their timers and input are not processed.
        if (this.dead) {
            return;
        }
        if (lethal) {
            return;
        }
        if (lastHitTimer <= 0) {
            lastHitActor = null;
        } else {
            lastHitTimer -= Game.frameTime;
        }
        comboTimer -= Game.frameTime;
        if (invincibleTimer > 0) {
            invincibleTimer -= Game.frameTime;
        }
        if (recoverTimer > 0) {
            recoverTimer -= Game.frameTime;
        }
        if (sprite.getAnimation() != 5 && sprite.getAnimation() != 6) {
            blockTime = 0;
        } else {
            blockTime += Game.frameTime;
        }
        // blockTime is positive only while animation 5 or 6 plays. When that animation finishes,
        // the actor returns to state 11.
        if (blockTime > 0 && sprite.isFinished()) {
            setState(11);
        }
        if (attackTimer >= 0) {
            attackTimer -= Game.frameTime;
        }
        if (comboTimer <= 0) {
            comboCount = 0;
        }
        if (afterAttack && (afterAttackTimer -= Game.frameTime) <= 0) {
            afterAttack = false;
        }
        if (Game.battleZone == -1) {
            handleInput();
        }
        if (state != 0 && state != 22 && state != 82) {
            idleTime = 0;
        }
        // stunDelay and stunCount count updates, not frameTime. stunCount starts falling only
        // after stunDelay reaches zero.
        if (stunDelay > 0) {
            stunDelay--;
        } else if (stunCount > 0) {
            stunCount--;
        }
        if (effectTimer > 0) {
            effectTimer -= Game.frameTime;
        }
        if (hitTimer > 0) {
            hitTimer -= Game.frameTime;
        }
        boolean animationDone = sprite.isFinished();
        prevX = posX;
        prevY = posY;
        // This records whether the start of the frame was already blocked. Movement is only undone
        // when the actor began free, so an actor stuck inside a collision can still move out.
        int wasFree = 1;
        int oldCollisionType = -1;
        int oldCollisionIndex = -1;
        if (!canMoveTo(prevX, prevY, false)) {
            oldCollisionType = lastCollisionType;
            oldCollisionIndex = lastCollisionIndex;
            wasFree = 0;
        } else {
            lastCollisionType = -1;
            lastCollisionIndex = -1;
        }
        if (Game.getPressedKey() == 0) {
            Game.resetInput();
        }
        if (groundChanged && Game.getPressedKey() == -1) {
            groundChanged = false;
        }
        // These states advance 192 (0.75 px) per update. This is a per-frame step, not a per-time
        // one.
        if (state == 59 || state == 103) {
            if (facing == 1) {
                posX += 192;
            } else {
                posX -= 192;
            }
            driftY = 0;
        }
        if (flying && state == 4) {
            moveStep = 0;
            moveX = 0;
        }
        // The drift, move and push terms scale by frameTime / 1024. driftX 2933 at frameTime 64
        // moves posX by (2933 << 4) * 64 >> 10 = 2933 (about 11 px). moveX 110 moves it by 1760.
        posX += (driftX << 4) * Game.frameTime >> 10;
        posY += (driftY << 4) * Game.frameTime >> 10;
        posX += (moveX << 8) * Game.frameTime >> 10;
        if (pushSpeed != 0) {
            posX += (pushSpeed << 8) * Game.frameTime >> 10;
            if (pushSpeed > 0) {
                // pushSpeed decays by 10 toward zero once per update, whatever frameTime is.
                if ((pushSpeed -= 10) < 0) {
                    pushSpeed = 0;
                }
            } else if ((pushSpeed += 10) > 0) {
                pushSpeed = 0;
            }
        }
        // States 2 and 107 are exempt, so their movement is never reverted by a collision.
        if (wasFree != 0 && state != 2 && state != 107 && !canMoveTo(posX, posY, false)) {
            new StringBuffer().append("Collision: Resetting! ").append(state);
            new StringBuffer().append("OldColType = ").append(oldCollisionType).append(" newCollType = ").append(lastCollisionType)
                    .append("  OldCollNB: ").append(oldCollisionIndex).append(" newCollNB : ").append(lastCollisionIndex);
            posX = prevX;
            posY = prevY;
        }
        if (Game.battleZone != -1) {
            // Inside a battle zone the leading edge is clamped as well. The check below always
            // clamps the trailing edge, 256 (1 px) inside the limit.
            if (posX >= Game.rightLimit && Game.scrollForward) {
                posX = Game.rightLimit - 256;
            } else if (posX <= Game.leftLimit && !Game.scrollForward) {
                posX = Game.leftLimit + 256;
            }
        }
        if (posX <= Game.leftLimit && Game.scrollForward) {
            posX = Game.leftLimit + 256;
        } else if (posX >= Game.rightLimit && !Game.scrollForward) {
            posX = Game.rightLimit - 256;
        }
        switch (state) {
            case 2:
                flashTimer = 0;
                if (animationDone) {
                    resetMotion();
                    Actor2 zone;
                    // While a battle zone is active, a checkpoint lying outside the zone's
                    // rectangle (zoneWidth/zoneHeight in pixels, shifted to 1/256 units) is moved
                    // to the current spot. This keeps the respawn point inside the zone.
                    if (Game.battleZone != -1 && canMoveTo(posX, posY, false) && (currentGround == null || !currentGround.lethal) && (zone = getActor(Game.battleZone)) != null && (checkpointX
                            < zone.rect[0] || checkpointX > zone.rect[0] + (Game.zoneWidth << 8) || checkpointY < zone.rect[1] || checkpointY > zone.rect[1] + (Game.zoneHeight << 8))) {
                        checkpointX = posX;
                        checkpointY = posY;
                        checkpointGround = currentGround;
                    }
                    // Respawn and game over wait until deathTimer has run out. Until then it only
                    // counts down.
                    if (deathTimer <= 0) {
                        if (lives > 0) {
                            Actor2 actor = this;
                            killRequested = false;
                            lives--;
                            actor.flashTimer = 180;
                            actor.resetMotion();
                            lastTarget = null;
                            lastHitActor = null;
                            actor.facing = 1;
                            new StringBuffer().append(Game.level).append(" Last Battle Zone ").append(Game.lastBattleZone);
                            new StringBuffer().append("Setting X to :").append(checkpointX >> 8);
                            actor.posX = checkpointX;
                            actor.posY = checkpointY;
                            if (flying) {
                                actor.altitude = checkpointAltitude;
                                actor.setState(101);
                                flying = false;
                            } else {
                                // A normal respawn drops in from 81920 (320 px) in state 60. After
                                // a death while flying, the saved altitude is restored in hover
                                // state 101 instead.
                                actor.altitude = 81920;
                                actor.setState(60);
                            }
                            if (checkpointGround != null) {
                                currentGround = checkpointGround;
                                actor.groundId = checkpointGround.id;
                            }
                            // Respawning gives 3000 of invincibility. In state 60 this suppresses
                            // the screen-edge wrap, and the landing hit fires only while it lasts.
                            invincibleTimer = 3000;
                            Game.comboActive = false;
                            Game.comboScore = 0;
                            Game.bonusActive = false;
                            Game.bonusScore = 0;
                        } else {
                            Game.playSound(0, 2, false);
                            Game.menuId = 14;
                            Game.menuOption = 3;
                            Game.setGameState(20);
                        }
                        Game.deathCount++;
                        break;
                    }
                    deathTimer -= Game.frameTime;
                }
                break;
            case 4:
                hitTimer = 0;
                // The attack ends when the animation is no longer 39 + facing, when it has
                // finished, or when attackTimer has run out. It then returns to hover, fall or
                // idle depending on flying and altitude.
                if (sprite.getAnimation() != 39 + facing || animationDone || attackTimer <= 0) {
                    attackTimer = 0;
                    moveStep = 0;
                    moveX = 0;
                    if (flying) {
                        setState(101);
                        flying = false;
                    } else if (altitude > floorHeight) {
                        switchState(5);
                    } else {
                        setState(0);
                    }
                }
                attackHit = false;
                // Each update in state 4 refreshes the combo window to 2000. comboTimer otherwise
                // counts down every update and may go negative, and comboCount resets once it is
                // not positive.
                comboTimer = 2000;
                break;
            case 16:
                if (lastFrame != sprite.getFrame()) {
                    checkHit(true);
                }
                break;
            case 27:
                if (animationDone) {
                    setState(22);
                }
                break;
            case 29:
                if (lastFrame != sprite.getFrame()) {
                    checkHit(true);
                }
                if (animationDone) {
                    endAttack();
                    setState(0);
                }
                break;
            case 33:
                if (sprite.getFrame() == 3) {
                    if (Game.level == 0 || Game.level == 2 || Game.level == 4) {
                        Game.playSound(0, 17, false);
                    }
                    checkHit(true);
                }
                // Pressing 5 or 11 while a combo is running queues the next attack. When the
                // animation ends, canChain() diverts it to 63 instead.
                if (comboCount > 0 && (Game.wasKeyPressed(5) || Game.wasKeyPressed(11))) {
                    nextAttack = 116;
                }
                if (animationDone) {
                    endAttack();
                    if (nextAttack == 116) {
                        if (canChain()) {
                            setState(63);
                            break;
                        }
                        setState(116);
                        break;
                    }
                    setState(0);
                }
                break;
            case 35:
                updateScreenPos();
                if (screenX <= 0) {
                    // 3840 and 57600 are 15 px and 225 px from camera.posX. These states pull the
                    // actor back onto a 240-px-wide view.
                    posX = Game.camera.posX + 3840;
                } else if (screenX > 240) {
                    posX = Game.camera.posX + 57600;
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
                moveStep = 0;
                moveX = 0;
                setState(36);
                break;
            case 36:
                updateScreenPos();
                if (screenX <= 0) {
                    posX = Game.camera.posX + 3840;
                } else if (screenX > 240) {
                    posX = Game.camera.posX + 57600;
                }
                if (animationDone) {
                    setState(0);
                    recoverTimer = 750;
                }
                break;
            case 59:
                if (Game.wasKeyPressed(5) || Game.wasKeyPressed(11)) {
                    setState(0);
                    setState(103);
                }
                if (!animationDone && (sprite.getAnimation() == 72 || sprite.getAnimation() == 73)) {
                    break;
                }
                setState(0);
                break;
            case 60:
                updateScreenPos();
                if (invincibleTimer <= 0) {
                    if (screenX <= 15) {
                        posX = Game.camera.posX + 3840;
                    } else if (screenX > 225) {
                        posX = Game.camera.posX + 57600;
                    }
                    Actor2 actor = this;
                    Actor2 mover = this;
                    int allowed;
                    if (!canEnterZone()) {
                        mover.posX = mover.prevX;
                        mover.posY = mover.prevY;
                        mover.resetMotion();
                        mover.switchState(5);
                        allowed = 0;
                    } else {
                        allowed = 1;
                    }
                    int wrapped;
                    if (allowed != 0) {
                        // Leaving on the left puts the actor 768 (3 px) right of layer 1's left
                        // edge. Leaving on the right puts it 1 px left of layer 1's X + 240 px.
                        // Both then start state 92.
                        if (Game.scrollForward && actor.posX < Game.leftLimit || !Game.scrollForward && actor.screenX < 5 || Game.battleZone != -1 && actor.posX < Game.leftLimit + 256) {
                            actor.posX = (Sprite.getLayerX(1) << 8) + 768;
                            actor.facing = 0;
                            actor.setState(92);
                            wrapped = 1;
                        } else if (Game.scrollForward && (actor.screenX > 239 || Game.battleZone != -1 && actor.posX > Game.rightLimit - 256)
                                || !Game.scrollForward && actor.posX > Game.rightLimit - 256) {
                            actor.facing = 1;
                            actor.posX = (Sprite.getLayerX(1) + 240 << 8) - 256;
                            actor.setState(92);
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
                // A landing in animation 31 or 31 + facing goes to 61. While invincible, it also
                // hits with power 20.
                if (altitude <= floorHeight) {
                    if (sprite.getAnimation() != 31 && sprite.getAnimation() != 31 + facing) {
                        setState(0);
                        break;
                    }
                    setState(61);
                    // Both 31 and 31 + facing are accepted, so facing 0 and 1 both count as the
                    // landing animation.
                    if (invincibleTimer > 0) {
                        hitPower = 20;
                        checkHit(true);
                    }
                }
                break;
            case 61:
                moveX = 0;
                if (animationDone) {
                    setState(0);
                }
                break;
            case 63:
            case 64:
            case 65:
            case 103:
            case 104:
            case 111:
                if (lastFrame != sprite.getFrame()) {
                    checkHit(true);
                }
                finishMove(animationDone);
                break;
            case 66:
                break;
            case 67:
                if (sprite.getFrame() == 1 && (Game.level == 0 || Game.level == 2 || Game.level == 4)) {
                    Game.playSound(0, 23, false);
                }
                if (4 == sprite.getFrame()) {
                    Game.playSound(0, 18, false);
                    checkHit(true);
                }
                if (animationDone) {
                    endAttack();
                    if (comboCount > 0 && (Game.wasKeyPressed(5) || Game.wasKeyPressed(11))) {
                        setState(63);
                    } else {
                        setState(0);
                    }
                    afterAttack = true;
                    afterAttackTimer = 1500;
                }
                break;
            case 68:
                if (lastFrame != sprite.getFrame()) {
                    checkHit(true);
                }
                if (animationDone) {
                    endAttack();
                    if (comboCount > 0 && (Game.wasKeyPressed(5) || Game.wasKeyPressed(11))) {
                        setState(63);
                        break;
                    }
                    setState(0);
                }
                break;
            case 69:
                if (sprite.getFrame() >= 3 && sprite.getFrame() < 6) {
                    moveX = Game.attackTable[attackLevel][0] * (facing == 1 ? 1 : -1);
                } else {
                    moveX = 0;
                }
                if (lastFrame != sprite.getFrame()) {
                    checkHit(true);
                }
                if (animationDone) {
                    endAttack();
                    if (comboCount > 0 && (Game.wasKeyPressed(5) || Game.wasKeyPressed(11))) {
                        setState(63);
                        break;
                    }
                    setState(0);
                }
                break;
            case 70:
                if (lastFrame != sprite.getFrame()) {
                    checkHit(true);
                }
                if (animationDone) {
                    endAttack();
                    setState(0);
                }
                break;
            case 89:
                {
                    checkHit(true);
                    updateScreenPos();
                    if (screenX < 0) {
                        facing = 0;
                        posX = Sprite.getLayerX(1) << 8;
                        setState(92);
                        break;
                    }
                    if (screenX > 240) {
                        facing = 1;
                        posX = Sprite.getLayerX(1) + 240 << 8;
                        setState(92);
                        break;
                    }
                    if (animationDone) {
                        setState(60);
                    }
                    break;
                }
            case 92:
                verticalSpeed = 0;
                if (animationDone) {
                    moveX = 110 * (facing == 1 ? -1 : 1);
                    // The upward speed 2560 is only given when the sprite's top (screenY minus
                    // altitude in pixels) is at least 82 px down the screen.
                    if (screenY - (altitude >> 8) < 82) {
                        new StringBuffer().append("Less than! ").append(screenY - (altitude >> 8));
                        verticalSpeed = 0;
                    } else {
                        new StringBuffer().append("More than! ").append(screenY - (altitude >> 8));
                        verticalSpeed = 2560;
                    }
                    // Facing is flipped only after moveX has taken its sign from the old facing.
                    facing = facing == 1 ? 0 : 1;
                    Game.scrollSpeed = 0;
                    switchState(5);
                }
                break;
            case 98:
                if (sprite.getFrame() == 1 && (Game.level == 0 || Game.level == 2 || Game.level == 4)) {
                    Game.playSound(0, 23, false);
                }
                if (animationDone) {
                    endAttack();
                    if (comboCount > 0 && (Game.wasKeyPressed(5) || Game.wasKeyPressed(11))) {
                        setState(63);
                    } else {
                        setState(0);
                    }
                    afterAttack = true;
                    afterAttackTimer = 1500;
                    break;
                }
                // One step before the last frame, the frame's X offset is committed to posX and
                // undone if that spot is blocked. The hit result is kept in attackHit.
                if (sprite.getFrame() == sprite.getFrameCount() - 2) {
                    posX += sprite.data.getOffsetX(sprite.getAnimation(), sprite.getFrame()) << 8;
                    if (!canMoveTo(posX, posY, false)) {
                        posX -= sprite.data.getOffsetX(sprite.getAnimation(), sprite.getFrame()) << 8;
                    }
                    attackHit = checkHit(true);
                    Game.playSound(0, 16, false);
                }
                break;
            case 99:
                {
                    int onLethalGround = 0;
                    // On lethal ground below SAFE_HEIGHT the actor can neither climb down nor
                    // leave the wall, only climb up.
                    if (currentGround != null && currentGround.lethal && altitude < Actor.SAFE_HEIGHT) {
                        onLethalGround = 1;
                    }
                    // Key checks are nested, so down (2/14) outranks up (1/8), and both outrank
                    // the leave-wall keys. A press this frame is checked before a held key.
                    if (!Game.wasKeyPressed(2) && !Game.wasKeyPressed(14)) {
                        if (!Game.isKeyHeld(2) && !Game.isKeyHeld(14)) {
                            if (!Game.wasKeyPressed(1) && !Game.wasKeyPressed(8)) {
                                if (!Game.isKeyHeld(1) && !Game.isKeyHeld(8)) {
                                    // Keys 11, 5 and 6 leave the wall in either facing. Keys 12/4
                                    // leave it only when facing is 0, and 10/3 only when facing is
                                    // 1.
                                    if (!Game.wasKeyPressed(11) && !Game.wasKeyPressed(5) && !Game.wasKeyPressed(6) && (facing != 0 || !Game.wasKeyPressed(12) && !Game.wasKeyPressed(4))
                                            && (facing != 1 || !Game.wasKeyPressed(10) && !Game.wasKeyPressed(3))) {
                                        if (sprite.getAnimation() != 53 && sprite.getAnimation() != 54) {
                                            sprite.setAnimation(53 + facing, -1);
                                        }
                                    } else if (onLethalGround == 0) {
                                        setState(92);
                                    }
                                } else {
                                    altitude += Actor.CLIMB_SPEED * Game.frameTime >> 10;
                                    if (sprite.getAnimation() != 50 && sprite.getAnimation() != 51) {
                                        sprite.setAnimation(50 + facing, -1);
                                    }
                                }
                            } else {
                                sprite.setAnimation(50 + facing, -1);
                                altitude += Actor.CLIMB_SPEED * Game.frameTime >> 10;
                            }
                        } else if (onLethalGround == 0) {
                            altitude -= Actor.CLIMB_SPEED * Game.frameTime >> 10;
                            if (altitude <= floorHeight) {
                                setState(0);
                                altitude = floorHeight;
                            }
                            if (sprite.getAnimation() != 50 && sprite.getAnimation() != 51) {
                                sprite.setAnimation(50 + facing, -1);
                            }
                        }
                    } else if (onLethalGround == 0) {
                        sprite.setAnimation(50 + facing, -1);
                        altitude -= Actor.CLIMB_SPEED * Game.frameTime >> 10;
                        if (altitude <= floorHeight) {
                            altitude = floorHeight;
                            setState(0);
                        }
                    }
                    // Above wallTop the actor climbs onto the ledge when there is a current
                    // ground. Without one, it is held at wallTop.
                    if (altitude > wallTop) {
                        if (currentGround != null) {
                            verticalSpeed = Actor.LEDGE_SPEED;
                            setState(100);
                            break;
                        }
                        sprite.setAnimation(53 + facing, -1);
                        altitude = wallTop;
                    }
                    break;
                }
            case 100:
                moveX = 73 * (facing == 1 ? 1 : -1);
                if (verticalSpeed <= 0) {
                    switchState(5);
                }
                break;
            case 101:
                {
                    if (altitude < 0) {
                        altitude = 0;
                    }
                    if (hoverTimer > 0) {
                        hoverTimer -= Game.frameTime;
                    }
                    // A death while hovering saves position and altitude and sets flying. The
                    // respawn in state 2 then returns to state 101 at that altitude.
                    if (killRequested) {
                        setState(2);
                        checkpointY = posY;
                        checkpointX = posX;
                        checkpointAltitude = altitude;
                        flying = true;
                        killRequested = false;
                        break;
                    }
                    int oldAltitude = altitude;
                    // moveX set here is applied at the top of the next update, because this
                    // frame's position has already been advanced.
                    moveX = 0;
                    moveY = 0;
                    if (Game.isKeyDown(keyMap[0])) {
                        moveY = Actor.CLIMB_SPEED;
                    }
                    if (Game.isKeyDown(keyMap[1])) {
                        moveY = -Actor.CLIMB_SPEED;
                    }
                    if (Game.isKeyDown(keyMap[2])) {
                        // moveX is shifted left by 8 when applied and moveY is used as is, so
                        // CLIMB_SPEED >> 8 gives both axes the same rate.
                        moveX = -(Actor.CLIMB_SPEED >> 8);
                    }
                    if (Game.isKeyDown(keyMap[3])) {
                        moveX = Actor.CLIMB_SPEED >> 8;
                    }
                    // Diagonal keys
                    switch (Game.getPressedKey()) {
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
                        sprite.setAnimation(69, -1);
                    } else {
                        sprite.setAnimation(52, -1);
                    }
                    altitude += moveY * Game.frameTime >> 10;
                    // The projected Y may not pass the last row of layer 1 plus 15 px. For 20 rows
                    // the limit is (320 + 15) << 8 = 85760.
                    if (posY - altitude > (Sprite.getLayerRows(1) << 4) + 15 << 8) {
                        posY = (Sprite.getLayerRows(1) << 4) + 15 << 8;
                        altitude = 0;
                    }
                    // Horizontal movement is kept between screen X 35 and 205 unless it points
                    // back inward. A blocked or out-of-range spot reverts X and altitude.
                    if (canMoveTo(posX, posY - altitude, false) && (screenX >= 35 || moveX >= 0) && (screenX <= 205 || moveX <= 0)) {
                        break;
                    }
                    posX = prevX;
                    altitude = oldAltitude;
                    moveX = 0;
                    break;
                }
            case 107:
                driftX = 2933 * (facing == 1 ? 1 : -1);
                if (animationDone) {
                    switchState(5);
                }
                break;
            case 108:
                {
                    checkHit(true);
                    // Each axis snaps to the target once within 2048 (8 px) in Y or 2816 (11 px)
                    // in X. Otherwise it drifts at GLIDE_SPEED.
                    if ((targetY - posY < 0 ? -(targetY - posY) : targetY - posY) < 2048) {
                        driftY = 0;
                        posY = targetY;
                    } else {
                        driftY = Actor.GLIDE_SPEED * (targetY > posY ? 1 : -1);
                    }
                    if ((targetX - posX < 0 ? -(targetX - posX) : targetX - posX) < 2816) {
                        driftX = 0;
                        posX = targetX;
                    } else {
                        driftX = Actor.GLIDE_SPEED * (targetX > posX ? 1 : -1);
                    }
                    finishMove(animationDone);
                    break;
                }
            case 115:
                if (!Game.isKeyHeld(5) && !Game.isKeyHeld(11)) {
                    if (sprite.getAnimation() != 96 + facing) {
                        if (sprite.getAnimation() == 98 + facing) {
                            sprite.setAnimation(96 + facing, 1);
                        } else {
                            setState(0);
                        }
                        holdCount = 0;
                    }
                } else {
                    // holdCount counts updates with key 5 or 11 held, not time.
                    holdCount++;
                }
                if (sprite.getAnimation() == 94 + facing && sprite.isFinished()) {
                    sprite.setAnimation(98 + facing, -1);
                    if (Game.level != 0 && Game.level != 2 && Game.level != 4) {
                        break;
                    }
                    Game.playSound(0, 18, false);
                    break;
                }
                if (sprite.getAnimation() == 96 + facing) {
                    if (sprite.getFrame() == 2) {
                        if (Game.level == 0 || Game.level == 2 || Game.level == 4) {
                            Game.playSound(0, 17, false);
                        }
                        checkHit(true);
                        break;
                    }
                    if (sprite.isFinished()) {
                        setState(0);
                        holdCount = 0;
                        break;
                    }
                    // throwStep (20 px, or 0 on levels 0, 2 and 4) is added on each update while
                    // frames 2 to 5 show and the target spot is free.
                    if (canMoveTo(posX + throwStep, posY, false) && sprite.getFrame() > 1 && sprite.getFrame() < 6) {
                        posX += throwStep;
                    }
                }
                break;
            case 116:
                if (sprite.getFrame() == 4) {
                    if (Game.level == 0 || Game.level == 2 || Game.level == 4) {
                        Game.playSound(0, 17, false);
                    }
                    checkHit(true);
                }
                if (comboCount > 0 && (Game.wasKeyPressed(5) || Game.wasKeyPressed(11))) {
                    nextAttack = 117;
                }
                if (animationDone) {
                    endAttack();
                    if (nextAttack == 117) {
                        if (canChain()) {
                            setState(63);
                            break;
                        }
                        setState(117);
                        break;
                    }
                    setState(0);
                }
                break;
            case 117:
                {
                    int offsetX = sprite.getData().getOffsetX(sprite.getAnimation(), sprite.getFrame()) << 8;
                    if (sprite.getFrame() == 6) {
                        if (Game.level == 0 || Game.level == 2 || Game.level == 4) {
                            Game.playSound(0, 17, false);
                        }
                        checkHit(true);
                    }
                    // When the next offset is blocked, the part of the offset gained since the
                    // previous frame is taken back.
                    if (!canMoveTo(posX + offsetX, posY, false)) {
                        if (sprite.getFrame() == 0) {
                            posX -= offsetX;
                        } else {
                            posX -= offsetX - (sprite.getData().getOffsetX(sprite.getAnimation(), sprite.getFrame() - 1) << 8);
                        }
                    }
                    if (animationDone) {
                        // The animation's final X offset is added to posX only when the animation
                        // ends.
                        posX += offsetX;
                        endAttack();
                        setState(0);
                    }
                    updateScreenPos();
                    break;
                }
            default:
                {
                    if (killRequested) {
                        setState(2);
                        killRequested = false;
                        break;
                    }
                    moveX = 0;
                    moveStep = 0;
                    if (!Game.isKeyHeld(5) && !Game.isKeyHeld(11)) {
                        holdCount = 0;
                    } else if (++holdCount >= 5) {
                        Actor2 actor;
                        int step;
                        if (Game.level != 0 && Game.level != 2 && Game.level != 4) {
                            actor = this;
                            step = facing == 1 ? 5120 : -5120;
                        } else {
                            actor = this;
                            step = 0;
                        }
                        actor.throwStep = step;
                        setState(115);
                        break;
                    }
                    if (state == 0 || state == 22 || state == 82) {
                        // After more than 5000 of idling, idleTime restarts and the walk update is
                        // skipped for that frame.
                        if (idleTime > 5000) {
                            idleTime = 0;
                            break;
                        }
                        if (0L <= 0L) {
                            idleTime += Game.frameTime;
                        }
                    }
                    if (state != 22 && state != 23) {
                        if (state != 80 && state != 82) {
                            if (state == 11) {
                                updateWalk(0, 11);
                            } else {
                                updateWalk(0, 1);
                            }
                        } else {
                            updateWalk(82, 80);
                        }
                    } else {
                        updateWalk(22, 23);
                    }
                    if (state != 1 && state != 11 || moveMode != 2 && moveMode != 3) {
                        break;
                    }
                    computeStep();
                    break;
                }
        }
        // controlEnabled is cleared every update and set again only for the states listed below.
        Game.controlEnabled = false;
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
                Game.controlEnabled = true;
                break;
            default:
                break;
        }
        updateScreenPos();
        // Upward speed stops once the sprite's top is within 90 px of the top of the screen.
        if (verticalSpeed > 0 && screenY - (altitude >> 8) - 90 <= 0) {
            verticalSpeed = 0;
        }
        int oldAltitude = altitude;
        Actor2 self = this;
        int noGravity;
        // These states handle altitude themselves and get no gravity.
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
            altitude += (verticalSpeed << 4) * Game.frameTime >> 10;
            // State 102 is not clamped to floorHeight, so it can sink below the floor. Below, it
            // is only stopped at the bottom row of layer 1.
            if (altitude <= floorHeight && state != 102) {
                attachedActor = null;
                verticalSpeed = 0;
                altitude = floorHeight;
            } else if (Game.isKeyHeld(6)) {
                verticalSpeed -= (Actor.GRAVITY_HELD << 4) * Game.frameTime >> 10;
            } else {
                verticalSpeed -= (Actor.GRAVITY << 4) * Game.frameTime >> 10;
            }
        }
        // Touching down on lethal ground sends Game.player, not necessarily this actor, to state 2
        // while lives remain. With no lives left, the game-over path is taken. States 106 and 2
        // are exempt.
        if (altitude <= floorHeight && isPlayer() && currentGround != null && currentGround.lethal && state != 106 && state != 2) {
            new StringBuffer().append("Fell on ").append(currentGround.id).append(" and died");
            resetMotion();
            if (lives > 0) {
                Game.player.setState(2);
                flying = false;
                return;
            }
            Game.playSound(0, 2, false);
            this.dead = true;
            Game.menuId = 14;
            Game.menuOption = 3;
            Game.setGameState(20);
            return;
        }
        if (state == 102 && posY - altitude > Sprite.getLayerRows(1) << 4 << 8) {
            altitude = oldAltitude;
        }
        // While flying, a blocked projected position reverts both X and altitude.
        if (flying && !canMoveTo(posX, posY - altitude, false)) {
            posX = prevX;
            altitude = oldAltitude;
        }
    }
}
