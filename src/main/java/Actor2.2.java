/**
 * Actor kept in one of seven doubly linked layer lists through next and parent. Positions are 8.8
 * fixed point, so a value >> 8 gives whole pixels.
 */
final class Actor2 implements Actor {
    /**
     * 0 or 1, added to animation bases such as 1, 5 and 31.
     */
    int facing = 0;
    int health;
    int level;
    int state;
    Actor2 next;
    private Actor2 parent;
    int entityId;
    boolean dead = false;
    boolean hidden = false;
    boolean paused = false;
    boolean frozen = false;
    int altitude = 0;
    int verticalSpeed = 0;
    private short subType;
    boolean triggered = false;
    static boolean debugColliders = false;
    static int forcedAnim = 0;
    int kind;
    int posX;
    int posY;
    int energy;
    int deathDepth;
    /**
     * cachedValue and lastAnim hold the posX and posY seen by killAll's last pass.
     */
    private int cachedValue = -1;
    private int lastAnim = -1;
    int flags;
    int[] intParams;
    int[] hitbox;
    private int[] scratchPad;
    public Behavior sprite;
    int animId = -1;
    private int frame = 0;
    private int initialAnim = 0;
    int bombCount = 0;
    private boolean overlay = false;
    static int bonus;
    private static boolean listsDirty = false;

    // Sprites/animations
    static Level[] images = null;
    static Level[] sprites = null;
    static boolean[] imagesLoaded = null;
    static boolean[] spritesLoaded = null;

    static int coinFrameSkip = 0;
    private static boolean sceneFlag;

    /** Heads of the actor layer lists. */
    static Actor2[] layers = new Actor2[7];

    /** Index of the layer list the actor is linked into (-1 = none). */
    private int layer = -1;

    /** True if the actor is on-screen and should be updated/drawn this frame. */
    private boolean onScreen = true;

    // Cache of the last id lookup
    private static Actor2 cachedEnemy = null;
    /**
     * Integer.MIN_VALUE marks an empty cache.
     */
    static int cachedId = Integer.MIN_VALUE;

    static int frameTime;
    private static boolean bossFlag;
    private static int airRange;
    private static Actor2 focusActor;
    static int bonusCount;
    static int aggro;
    static boolean levelFlag;
    private int bounceState;
    private static boolean inputLocked;
    private static int[] tempPoints;
    private boolean attacking3;
    private boolean engaging;
    int blinkTimer;
    private int bounceCount = 0;
    private static int[] tempBox;

    /**
     * Updates every actor of layers 1 and 2 that lies near the camera.
     */
    static void spawnWave() {
        for (int layerIndex = 1; layerIndex < 3; layerIndex++) {
            Actor2 next;
            for (Actor2 actor = layers[layerIndex]; actor != null; actor = next) {
                // Read before the body, because cases -1 and -11 unlink the actor.
                next = actor.next;

                int actorX = actor.posX >> 8;
                int actorY = actor.posY >> 8;

                // Compute screen-visibility window
                int cameraX = Game.camera.posX >> 8;
                int cameraY = Game.camera.posY >> 8;
                // Example: camera at pixel 1000,500 gives x 870..1250 and y 460..970. Kind 27
                // actors of the active group widen x by 80 on each side.
                int left = cameraX - 120 - 10;
                int right = cameraX + 240 + 10;
                int top = cameraY - 40;
                int bottom = cameraY + 320 + 150;

                if (actor.kind == 27 && Game.activeGroup == actor.intParams[0]) {
                    left -= 80;
                    right += 80;
                }

                // Never culled: kinds 5 and 35, anything while the camera is at pixel x 0, the
                // id-0 kind -11 actor on level 7, and kind 4 on level 10. Kind 4 at x 32000 or
                // more is never culled. Otherwise kind 4 is culled only when its whole span
                // x..x+intParams[1] lies left of left or begins right of right.
                if (actor.kind != 5 && actor.kind != 35 && Game.camera.posX >> 8 != 0
                        && (Game.levelIndex != 7 || actor.kind != -11 || actor.entityId != 0)
                        && (Game.levelIndex != 10 || actor.kind != 4)
                        && (actorX <= left || actorX >= right || actorY <= top || actorY >= bottom)
                        && (actor.kind != 4 || actorX < 32000)
                        && (actor.kind != 4 || actorX > right || actorX + actor.intParams[1] < left)) {
                    actor.onScreen = false;
                } else {
                    actor.onScreen = true;
                    // Both break and break skipCheck reach updateScreenPos. continue skips it for
                    // this frame.
                    skipCheck: {
                        kindSwitch: switch (actor.kind) {
                            case -11:
                                // Scrolling text
                                if (!actor.hidden) {
                                    if (Game.textDirty) {
                                        Game.gameRefSizes = Game.fonts[3].wrapText(Game.scrollText, 210, 999999);
                                        Game.textDirty = false;
                                    }
                                    // Scrolls upward by scrollSpeed * frameTime / 1024.
                                    actor.posY -= Actor.scrollSpeed * frameTime >> 10;
                                    // Limit is the wrapped text's total height in fixed point plus
                                    // 76500 units (about 299 pixels). Once posY passes it, the
                                    // actor is removed and the saved game state restored.
                                    long highestY = -(Game.genericStringHeight * Game.gameRefSizes[0] << 8) - 76500;
                                    if (actor.posY < highestY) {
                                        new StringBuffer().append("Y ").append(actor.posY);
                                        new StringBuffer()
                                                .append("-I2F(cGame.m_genericStringHeight * cGame.gameRefSizes[0]) ")
                                                .append(-(Game.genericStringHeight * Game.gameRefSizes[0] << 8));
                                        actor.unlink();
                                        Game.setState(Game.savedState);
                                    }
                                }
                                continue;

                            case -4:
                                if (!actor.paused) {
                                    actor.sprite.update(Game.frameDelta);
                                }
                                if (actor.sprite.isFinished()) {
                                    // Kind -1 only marks removal. Case -1 unlinks the actor on a
                                    // later pass.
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
                                // Actors with animId 42 are skipped entirely, screen position
                                // included.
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
                                    if (actor.intParams[0] != 6 && actor.intParams[0] != 7 && actor.intParams[0] != 8
                                            && (actor.flags & 0x1000) != 0) {
                                        int targetX = 0;
                                        int targetY = 0;

                                        // Follow the anchor actor
                                        Actor2 anchor;
                                        if ((anchor = findById(actor.intParams[13])) != null) {
                                            // Centres the zone on the anchor. intParams[1] and [2]
                                            // are width and height in pixels. Width 64 gives 32
                                            // pixels, 8192 units, on each side.
                                            actor.posX = anchor.posX - (actor.intParams[1] >> 1 << 8);
                                            actor.posY = anchor.posY - (actor.intParams[2] >> 1 << 8);
                                            if (actor.intParams[11] > 0) {
                                                // Custom polygon area
                                                Actor2 area = findById(actor.intParams[11]);
                                                // Moves every x,y pair of the polygon by one offset,
                                                // so the first vertex lands on the zone's new
                                                // position.
                                                int offsetX = actor.posX - area.scratchPad[0];
                                                int offsetY = actor.posY - area.scratchPad[1];
                                                int length = area.scratchPad.length;
                                                for (int i = 0; i < length; i += 2) {
                                                    area.scratchPad[i] = area.scratchPad[i] + offsetX;
                                                    area.scratchPad[i + 1] = area.scratchPad[i + 1] + offsetY;
                                                }
                                            } else {
                                                // Rectangular bounds
                                                actor.hitbox[0] = anchor.posX - (actor.intParams[1] >> 1 << 8);
                                                actor.hitbox[1] = anchor.posY - (actor.intParams[2] >> 1 << 8);
                                                actor.hitbox[2] = anchor.posX + (actor.intParams[1] >> 1 << 8);
                                                actor.hitbox[3] = anchor.posY + (actor.intParams[2] >> 1 << 8);
                                            }
                                        }

                                        if (actor.intParams[4] > 0) {
                                            // Triggered by another actor
                                            Actor2 target;
                                            // If the target actor is gone, targetX and targetY
                                            // stay 0 and the zone test runs on the origin.
                                            if ((target = findById(actor.intParams[4])) != null) {
                                                targetX = target.posX;
                                                targetY = target.posY;
                                                // With intParams[12] == 1, a target off the ground
                                                // is ignored and flag 0x4000 is left as it is.
                                                if (actor.intParams[12] == 1 && target.altitude > 0) {
                                                    break;
                                                }
                                            }
                                        } else {
                                            // Triggered by the player
                                            targetX = Game.player.posX;
                                            // In player states 99 and 101 the altitude is
                                            // subtracted, so the raised height counts.
                                            if (Game.player.state != 101 && Game.player.state != 99) {
                                                targetY = Game.player.posY;
                                            } else {
                                                targetY = Game.player.posY - Game.player.altitude;
                                            }
                                            if (actor.intParams[12] == 1 && Game.player.altitude > 0) {
                                                break;
                                            }
                                        }

                                        // Check if the target is outside the area
                                        if (actor.intParams[11] > 0) {
                                            if (!inRange(targetX, targetY, findById(actor.intParams[11]).scratchPad)) {
                                                // Being outside clears 0x4000. Nothing in this
                                                // method sets it.
                                                actor.flags &= ~0x4000;
                                                break;
                                            }
                                            if (actor.intParams[12] == 1 && Game.player.altitude > 0) {
                                                actor.flags &= ~0x4000;
                                                break;
                                            }
                                        } else {
                                            if (targetX < actor.hitbox[0]) {
                                                actor.flags &= ~0x4000;
                                                break;
                                            }
                                            if (targetX > actor.hitbox[2]) {
                                                actor.flags &= ~0x4000;
                                                break;
                                            }
                                            if (targetY < actor.hitbox[1]) {
                                                actor.flags &= ~0x4000;
                                                break;
                                            }
                                            if (targetY > actor.hitbox[3]) {
                                                actor.flags &= ~0x4000;
                                                break;
                                            }
                                        }

                                        // The script runs on every frame the target is inside,
                                        // except in play modes 1 and 2. The player triggers it
                                        // only while health is above 0.
                                        if (Game.playMode != 2 && Game.playMode != 1
                                                && (actor.intParams[4] > 0 || Game.player.health > 0)) {
                                            actor.runScriptEvent();
                                        }
                                    }
                                }
                                break;

                            case 5:
                            case 35:
                                if (Game.playMode == 0 && Game.gameState == 14) {
                                    Game.idleFlag = false;
                                }
                                // debugColliders freezes players: no animation, control or
                                // physics.
                                if (!debugColliders) {
                                    if (!actor.paused) {
                                        actor.sprite.update(Game.frameDelta);
                                    }
                                    // Normal control needs a visible, non-overlay player and a
                                    // play mode other than 1, 2, 3 and 5.
                                    if (!actor.hidden && !actor.overlay && Game.playMode != 1 && Game.playMode != 5
                                            && Game.playMode != 2 && Game.playMode != 3) {
                                        anyActive();
                                        actor.update();
                                        // Counts down once per updated player per frame.
                                        if (Game.cooldown > 0) {
                                            Game.cooldown--;
                                        }
                                        if (Game.checkpointPending && actor.posX > Game.checkpointX) {
                                            Game.checkpointPending = false;
                                        }
                                    } else if (Game.playMode == 5) {
                                        Game.levelEnding = true;
                                        // In play mode 5 the player first drops to airRange, then
                                        // walks to the exit marker.
                                        if (actor.altitude > airRange) {
                                            // Fall down to the ground
                                            actor.altitude += (actor.verticalSpeed << 4) * Game.frameDelta >> 10;
                                            actor.sprite.setAnimation(31 + actor.facing, -1);
                                            if (actor.altitude > airRange) {
                                                actor.verticalSpeed -= (Actor.gravity << 4) * Game.frameDelta >> 10;
                                            } else {
                                                actor.verticalSpeed = 0;
                                                actor.altitude = airRange;
                                                actor.sprite.setAnimation(1 + actor.facing, -1);
                                                actor.setPhase(0);
                                            }
                                        } else {
                                            // Walk towards the exit marker
                                            int movementX = 0;
                                            int movementY = 0;
                                            int diffX = Game.exitMarker.posX - actor.posX;
                                            int diffY = Game.exitMarker.posY - actor.posY;
                                            // Step = moveSpeed * frameDelta >> 10, e.g. 512 * 40
                                            // >> 10 = 20 units. An axis within one step of the
                                            // marker does not move. When both are within a step,
                                            // the player snaps onto the marker and the saved state
                                            // returns.
                                            if (Game.abs(diffX) > Actor.moveSpeed * Game.frameDelta >> 10) {
                                                movementX = (diffX < 0 ? -1 : 1) * (Actor.moveSpeed * Game.frameDelta >> 10);
                                            }
                                            if (Game.abs(diffY) > Actor.moveSpeed * Game.frameDelta >> 10) {
                                                movementY = (diffY < 0 ? -1 : 1) * (Actor.moveSpeed * Game.frameDelta >> 10);
                                            }
                                            int savedFacing = actor.facing;
                                            // facing changes only to pick the walk animation, 6
                                            // when the marker lies to the right, and is then
                                            // restored.
                                            actor.facing = actor.posX < Game.exitMarker.posX ? 1 : 0;
                                            actor.sprite.setAnimation(5 + actor.facing, -1);
                                            actor.facing = savedFacing;
                                            actor.posX += movementX;
                                            actor.posY += movementY;
                                            if (movementX == 0 && movementY == 0) {
                                                actor.posX = Game.exitMarker.posX;
                                                actor.posY = Game.exitMarker.posY;
                                                actor.sprite.setAnimation(1 + actor.facing, -1);
                                                actor.setPhase(0);
                                                new StringBuffer().append("!!!!!!!!!!!! Set state back to ")
                                                        .append(Game.savedState);
                                                Game.setState(Game.savedState);
                                            }
                                        }
                                    }
                                    actor.applyPhysics();
                                }
                                break;

                            case 6:
                                if (!actor.paused) {
                                    actor.sprite.update(Game.frameDelta);
                                }
                                if (!actor.hidden && !actor.dead) {
                                    actor.updateAi2();
                                    actor.applyPhysics();
                                }
                                break;

                            case 8:
                                if (!actor.hidden) {
                                    actor.updateSpawn();
                                }
                                break;

                            case 24: {
                                // Pickup
                                if (!actor.paused) {
                                    actor.sprite.update(Game.frameDelta);
                                }
                                switch (actor.state) {
                                    case 0: {
                                        // A pickup still in its first flight cannot be collected:
                                        // nonzero verticalSpeed, intParams[2] of 0 and no bounce
                                        // yet.
                                        if (actor.verticalSpeed != 0 && actor.intParams[2] == 0 && actor.bounceCount <= 0) {
                                            break;
                                        }
                                        boolean hit;
                                        if (Game.player.health <= 0) {
                                            hit = false;
                                        } else if (actor.dead) {
                                            hit = false;
                                        } else {
                                            boolean overlapping;
                                            // Uses the player's attack hitbox for ground pickups
                                            // unless the player is in state 99, otherwise the
                                            // plain box.
                                            if (actor.intParams[2] == 0 && actor.intParams[2] == 0 && Game.player.state != 99) {
                                                overlapping = overlaps(actor.getBox(), Game.player.buildHitbox());
                                            } else {
                                                overlapping = overlaps(actor.getBox(), Game.player.getBox());
                                            }
                                            // With intParams[2] above 1, a vertical gap over 10240
                                            // units (40 pixels) prevents collection.
                                            if (actor.intParams[2] > 1 && (actor.posY - Game.player.posY < 0
                                                    ? -(actor.posY - Game.player.posY)
                                                    : actor.posY - Game.player.posY) > 10240) {
                                                overlapping = false;
                                            }
                                            hit = overlapping;
                                        }
                                        if (hit) {
                                            actor.playSound(1);
                                            switch (actor.intParams[1]) {
                                                case 0: // Health
                                                    Game.player.health += 30;
                                                    // level acts as the health cap.
                                                    if (Game.player.health > Game.player.level) {
                                                        Game.player.health = Game.player.level;
                                                    }
                                                    Game.playSound(0, 15, false);
                                                    break;
                                                case 1: // Extra life
                                                    bonusCount++;
                                                    break;
                                                case 3: // Coin
                                                    bonus += 75;
                                                    // The bonus grows by 75 and is capped by streakTime.
                                                    // Below 30 it resets to 0. Otherwise the cap is 1000
                                                    // below 60, 2000 below 90 and 3000 from there on.
                                                    // E.g. 2500 at 70 becomes 2000, and 1500 at 70
                                                    // stays.
                                                    if (Game.streakTime < 30) {
                                                        bonus = 0;
                                                    } else if (bonus > 1000 && Game.streakTime < 60) {
                                                        bonus = 1000;
                                                    } else if (bonus > 2000 && Game.streakTime < 90) {
                                                        bonus = 2000;
                                                    } else if (bonus > 3000) {
                                                        bonus = 3000;
                                                    }
                                                    Game.totalPickups += 1L;
                                                    // Every 30 coins become one bonusCount, and the
                                                    // count keeps the remainder.
                                                    if (++Game.coinCount >= 30) {
                                                        Game.coinCount -= 30;
                                                        bonusCount++;
                                                    }
                                                    if (Game.coinCount > 999) {
                                                        Game.coinCount = 999;
                                                    }
                                                    Game.playSound(0, 25, false);
                                                    break;
                                                case 5: // Small health
                                                    Game.player.health += 5;
                                                    if (Game.player.health > Game.player.level) {
                                                        Game.player.health = Game.player.level;
                                                    }
                                                    Game.playSound(0, 15, false);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            // Both -1 and 65535 mean no event.
                                            if (actor.intParams[4] != -1 && actor.intParams[4] != 65535) {
                                                Game.triggerEvent(100, actor.intParams[5], actor.intParams[4], -1, -1);
                                            }
                                        }
                                        break;
                                    }
                                    // States 1, 2 and 3 advance one per frame before removal.
                                    // Types other than 0, 1, 3 and 5 are removed at state 2.
                                    case 1:
                                        actor.state = 2;
                                        break;
                                    case 2:
                                        if (actor.intParams[1] != 3 && actor.intParams[1] != 1
                                                && actor.intParams[1] != 5 && actor.intParams[1] != 0) {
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
                                // Gravity applies only to free pickups (intParams[2] 0) above the
                                // ground.
                                if (actor.altitude > 0 && actor.intParams[2] == 0) {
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
                                        actor.blinkTimer = 3000;
                                        actor.verticalSpeed = 0;
                                        actor.altitude = 0;
                                    }
                                }
                                if (actor.bounceCount > 1) {
                                    actor.bounceState = 0;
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
                        // A pickup just moved to state 3 skips updateScreenPos for this frame.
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

    static void deleteDead() {
        // Full 240x320 clip before and after, so drawing starts and ends with the whole screen
        // whatever the layers change.
        Game.setClip(0, 0, 240, 320);

        setWave(1);
        setWave(2);

        Game.setClip(0, 0, 240, 320);
    }

    /**
     * Draws the visible actors of one layer.
     */
    private static void setWave(int layerIndex) {
        for (Actor2 actor = layers[layerIndex]; actor != null; actor = actor.next) {
            if (actor.onScreen) {
                // Kinds 3, 4 and -11 are drawn even when dead or when isOnScreen is false. Only
                // onScreen, set by spawnWave, gates them.
                if (!actor.dead && actor.isOnScreen() || actor.kind == 3 || actor.kind == 4 || actor.kind == -11) {
                    switch (actor.kind) {
                        case -11:
                            // Scrolling text
                            if (Game.gameState == 14) {
                                if (Game.textDirty) {
                                    Game.gameRefSizes = Game.fonts[3].wrapText(Game.scrollText, 220, 999999);
                                    Game.textDirty = false;
                                }
                                Game.fonts[3].drawWrapped(Game.graphics, Game.scrollText, Game.gameRefSizes, 120,
                                        actor.posY >> 8, 0, Game.textColor, 17);
                            }
                            break;

                        case -4:
                            actor.sprite.setPosition(actor.energy, actor.deathDepth);
                            actor.sprite.draw();
                            break;

                        case 1:
                            if (actor.animId != 42 && images[actor.animId] != null) {
                                images[actor.animId].drawFrame(Game.graphics, actor.frame, actor.energy,
                                        actor.deathDepth, 0, 0, 0);
                            }
                            break;

                        case 2:
                            if (actor.sprite != null) {
                                if (actor.kind == 2 && actor.intParams[0] > 0) {
                                    // Only display if player within a certain radius
                                    int playerX = Game.player.energy;
                                    int playerY = Game.player.deathDepth + (Game.player.altitude >> 8);
                                    int areaRadius = actor.intParams[0];
                                    // A square test, not a radius. The player more than
                                    // intParams[0] pixels away on either axis hides the sprite.
                                    // Player y includes altitude >> 8.
                                    if ((Game.abs(actor.energy - playerX) > areaRadius ? 0
                                            : Game.abs(actor.deathDepth - playerY) > areaRadius ? 0 : 1) == 0) {
                                        break;
                                    }
                                }
                                actor.sprite.setPosition(actor.energy, actor.deathDepth);
                                actor.sprite.draw();
                            }
                            break;

                        case 3: {
                            // Shaking background
                            int dustEffectScrollY = 0;
                            if (Game.shakeTimer > 0) {
                                // Offset over four frames: +, -, -, +. shakeTimer drops once per
                                // draw.
                                switch (Game.shakeTimer % 4) {
                                    case 0:
                                        dustEffectScrollY = 0 + Game.shakeAmount;
                                        break;
                                    case 1:
                                    case 2:
                                        dustEffectScrollY = 0 - Game.shakeAmount;
                                        break;
                                    case 3:
                                        dustEffectScrollY = 0 + Game.shakeAmount;
                                        break;
                                }
                                Game.shakeTimer--;
                            }
                            Behavior.drawLayer(Game.graphics, 0, dustEffectScrollY + 0, 1);
                            break;
                        }

                        case 4:
                            if (actor.intParams[0] == 16) {
                                // Filled region
                                Game.setColor(actor.intParams[7], actor.intParams[8], actor.intParams[9]);
                                Game.fillRect(actor.energy, actor.deathDepth, actor.intParams[1], actor.intParams[2]);
                            }
                            break;

                        case 5:
                        case 35:
                            if (debugColliders) {
                                actor.sprite.setAnimation(forcedAnim, -1);
                            }
                            if (actor.sprite == null) {
                                // Created on first draw from sprites. Kinds 6 and 27 use images
                                // instead.
                                actor.sprite = new Behavior(sprites[actor.animId], actor.energy, actor.deathDepth);
                                actor.sprite.setAnimation(actor.initialAnim, -1);
                            }
                            actor.sprite.flags = actor.flags;
                            // Raised by the altitude in pixels.
                            actor.sprite.setPosition(actor.energy, actor.deathDepth - (actor.altitude >> 8));
                            if (aggro <= 0 && actor.blinkTimer <= 0 || (System.currentTimeMillis() & 0x40L) != 0L
                                    || (System.currentTimeMillis() & 0x40L) == 0L || Game.playMode != 0
                                    || Game.gameState != 14) {
                                if (actor.state == 67 && actor.sprite.isFinished()) {
                                    actor.sprite.selectAnimation(1 + actor.facing);
                                }
                                actor.sprite.draw();
                            }
                            break;

                        case 6:
                        case 27:
                            if (actor.sprite == null) {
                                actor.sprite = new Behavior(images[actor.animId], actor.energy, actor.deathDepth);
                                actor.sprite.setAnimation(actor.initialAnim, -1);
                            }
                            actor.sprite.flags = actor.flags;
                            if (actor.kind == 6) {
                                actor.sprite.getSheet().setVariant(actor.bombCount);
                            }
                            actor.sprite.setPosition(actor.energy, actor.deathDepth - (actor.altitude >> 8));
                            // Blink while flagged
                            if (actor.attacking3 && (System.currentTimeMillis() & 0x40L) == 0L
                                    && Game.playMode == 0 && Game.gameState == 14) {
                                break;
                            }
                            actor.sprite.draw();
                            break;

                        case 24: {
                            // Pickup
                            int[] coinAABB = new int[4];
                            actor.sprite.getSheet().computeBounds(coinAABB, actor.sprite.getAnimation(),
                                    actor.sprite.getFrame(), actor.energy, actor.deathDepth - (actor.altitude >> 8),
                                    actor.flags);
                            // Blink during the last part of the linger time
                            if (actor.blinkTimer != 0 && actor.blinkTimer <= 1500
                                    && (System.currentTimeMillis() & 0x40L) == 0L
                                    && Game.playMode == 0 && Game.gameState == 14) {
                                break;
                            }
                            // Drawn 10 pixels above its altitude position.
                            actor.sprite.setPosition(actor.energy, actor.deathDepth - (actor.altitude >> 8) - 10);
                            actor.sprite.draw();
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
            // Layer 4 is left intact.
            if (i != 4) {
                int layerIndex = i;
                // unlink is expected to move layers[i] to the next actor. The loop ends only when
                // the head becomes null.
                while (layers[layerIndex] != null) {
                    layers[layerIndex].unlink();
                }
            }
        }
    }

    /**
     * Links the actor into the given layer list. Layer 1 is kept sorted by the actors' keys.
     */
    static void applyDamage(Actor2 actor, int layer) {
        // Both links are overwritten without unlinking, so the actor must not be linked in any
        // list when this is called.
        actor.layer = layer;

        Actor2 prev = null;
        Actor2 prevNode = layers[layer];

        if (layer == 1) {
            int actorKey = actor.encodeKey();
            // Layer 1 stays in ascending encodeKey order. An actor goes before the first node with
            // an equal or larger key, so among equal keys the newest comes first. Every other
            // layer inserts at the head.
            while (prevNode != null) {
                if (actorKey <= prevNode.encodeKey()) {
                    break;
                }

                prev = prevNode;
                prevNode = prevNode.next;
            }
        }

        // parent is the previous node, or null at the head.
        actor.parent = prev;
        actor.next = prevNode;

        if (prev == null) {
            layers[layer] = actor;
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

        for (Actor2 actor = layers[layer]; actor != null; actor = actor.next) {
            if (actor.entityId == entityId) {
                cachedId = entityId;
                cachedEnemy = actor;
                return actor;
            }
        }

        // A miss in this one layer empties the cache, so the id cached before must be searched
        // again afterwards.
        cachedId = Integer.MIN_VALUE;
        return null;
    }

    /**
     * Re-links every actor of layer 1 that moved since the last call, so the layer stays sorted.
     */
    static void killAll(int death) {
        Actor2 actor = layers[1];
        Actor2 movedActors = null;
        Actor2 nextActor;
        for (; actor != null; actor = nextActor) {
            nextActor = actor.next;
            // Compares with the coordinates stored on the previous pass. The -1 start values make
            // the first pass re-link every actor except one at exactly -1,-1. Kind 3 actors are
            // never moved, so they keep their place.
            if ((actor.cachedValue != actor.posX || actor.lastAnim != actor.posY) && actor.kind != 3) {
                actor.cachedValue = actor.posX;
                actor.lastAnim = actor.posY;
                actor.unlink();
                if (movedActors == null) {
                    movedActors = actor;
                } else {
                    // After unlink, moved actors are chained through their own next field as a
                    // stack in reverse order. This reuses the list link, so the second loop must
                    // read it before re-inserting.
                    actor.next = movedActors;
                    movedActors = actor;
                }
            }
        }

        Actor2 nextMoved;
        for (Actor2 moved = movedActors; moved != null; moved = nextMoved) {
            // Read before applyDamage overwrites next with the layer link.
            nextMoved = moved.next;
            applyDamage(moved, 1);
        }
    }
}
