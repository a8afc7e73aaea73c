final class Actor2 
    implements Actor
{
    int facing = 0;
    int health;
    int maxHealth;
    int state;
    Actor2 next;
    private Actor2 prev;
    boolean hidden = false;
    boolean dead = false;
    boolean active = false;
    boolean frozen = false;
    int altitude = 0;
    int verticalSpeed = 0;
    private short lastHitFrame;
    boolean alerted = false;
    int kind;
    int posX;
    int posY;
    int screenX;
    int screenY;
    int[] params;
    int[] bounds;
    public Sprite sprite;
    int variant = -1;
    static boolean initialized;
    private static boolean[] spriteLoaded = null;
    static SpriteData[] spriteData = null;
    static boolean[] spriteInUse = null;
    private static boolean suspended;
    static Actor2[] lists = new Actor2[7];
    static boolean spawningEnabled;
    private boolean triggered;
    private static int grabAltitude;
    private static Actor2 grabbed;
    static boolean throwing;
    static Actor2 slopeOrigin;
    private static boolean cameraLocked;
    static int battlezoneEnemies;
    private static int deathCounter;
    static boolean spawnLocked;
    static boolean cameraFollow;
    static Actor2 focused;
    private static int scrollSpeed;
    private static boolean bossMode;
    private int entryMode;
    private boolean facingLocked;
    private int cooldown;
    private int moveY;
    private boolean playOnce;
    private int velocityX;
    private int velocityY;
    private int moveX;
    private boolean deathHandled;
    private boolean pendingFinish;
    private int stateTimer;
    int actionTimer;
    private boolean blocked;
    private Actor2 primarySpawn = null;
    private Actor2 secondarySpawn = null;
    private int comboHits = 0;
    private int rushCount = 0;
    private boolean oddFrame = false;
    static boolean demoMode;
    private static int[] tempBox;

    private void updateEnemy()
    {
        // While rushCount is positive the enemy is driven away from the player: direction 2 with
        // negative speed when it is left of the player, mirrored otherwise. Case 100 sets it to 4
        // after the third hit, and approachPlayer leaves the velocities alone while it runs.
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
            actionTimer = 800;
            setState(46);
        }
        // This is the same kind value that state 4 sets once its animation ends.
        if(health <= 0 && state == 4)
            kind = -1;
        if(primarySpawn == null)
            primarySpawn = spawn(params[23], 4);
        if(secondarySpawn == null)
            secondarySpawn = spawn(params[24], 4);
        oddFrame = !oddFrame;
        // Cleared every update, so only a playAnim call made after playOnce is set this update
        // plays once instead of looping.
        playOnce = false;
        if(cooldown > 0)
            cooldown -= Game.frameTime;
        int oldX = posX;
        int oldY = posY;
        // The free test is taken before moving, so the push back below only applies to an enemy
        // that started in a free spot. One that is already stuck is not snapped back every frame.
        int wasFree = 1;
        if(!canMoveTo(oldX, oldY, false))
            wasFree = 0;
        boolean animDone = sprite.isFinished();
        // Velocity moves happen before the state logic. oldX and oldY keep the pre-move spot for
        // the battlezone push back.
        posX += velocityX * Game.frameTime >> 10;
        posY += velocityY * Game.frameTime >> 10;
        moveX = 0;
        if(actionTimer <= 0)
        {
            // When actionTimer has run out, only these states pick a new action. Any other state
            // just drops a pending finish and treats the animation as unfinished for this update.
            if(state != 28 && state != 1 && state != 37 && state != 18 && state != 5 && state != 0)
            {
                if(pendingFinish)
                {
                    pendingFinish = false;
                    animDone = false;
                }
            } else
            {
                chooseAction();
            }
        } else
        {
            actionTimer -= Game.frameTime;
        }
        // keep the enemy inside the battlezone while it is active
        if(wasFree != 0 && state != 20 && state != 3 && state != 61 && state != 62 && Game.battlezoneId != -1 && posX > Game.leftBound && posX < Game.rightBound
                && !canMoveTo(posX, posY, false))
        {
            if(!canMoveTo(posX, oldY, false))
            {
                // With no vertical speed and the side blocked, try a 512 step down, which is 2 in
                // the >> 8 scale, before giving up the x move.
                if(velocityY == 0 && canMoveTo(oldX, posY + 512, false))
                    posY += 512;
                posX = oldX;
            }
            if(!canMoveTo(oldX, posY, false))
                posY = oldY;
            if(posX == oldX && screenY == oldY && params[20] != params[20])
            {
                params[20] = 0;
                startAttack();
                actionTimer = 3000;
            }
        }
        if(state != 86)
        {
            Actor2 le = this;
            int stay;
            // stay ends as 0 only for a damaged enemy that is on screen under scroll lock. The
            // first kind 19 trigger whose x span holds checkX decides: untriggered keeps it,
            // triggered releases it. Finding no such trigger also releases it.
            check: {
                if(!isOnScreen())
                {
                    stay = 1;
                } else
                if(!isScrollLocked())
                {
                    stay = 1;
                } else
                if(le.health != le.maxHealth)
                {
                    int checkX;
                    if(slopeOrigin == null)
                    {
                        checkX = le.posX;
                    } else
                    {
                        int originY = slopeOrigin.posY;
                        // checkX shifts by twice the height gap to slopeOrigin. Example: origin Y
                        // 5120 and posY 4096 give checkX = posX + 2048.
                        checkX = le.posX - -2 * (originY - le.posY);
                    }
                    Actor2 trigger = lists[1];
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
                        if(!trigger.triggered)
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
            // Only strictly negative health triggers defeat here; 0 does not.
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
            // Variant 1 fires from a distance of 30 to 180 after the >> 8 shift instead of closing
            // in.
            if(variant == 1 && Game.abs(posX - Game.player.posX >> 8) <= 180 && Game.abs(posX - Game.player.posX >> 8) >= 30)
            {
                facing = posX < Game.player.posX ? 1 : 0;
                setState(8);
                break;
            }
            updateAnim(false);
            if(!inAttackRange())
            {
                approachPlayer();
                break;
            }
            startAttack();
            break;
        }

        case 2:
        {
            boolean finished = updateAnim(animDone);
            stateTimer += Game.frameTime;
            // Leaves after the animation ends or after 6000 of frame time, whichever is first. The
            // timer is zeroed on the way out.
            if(!finished && stateTimer <= 6000)
            {
                if(reachedTarget())
                    chooseAction();
                moveX = scrollSpeed;
                break;
            }
            stateTimer = 0;
            if(altitude > 0)
            {
                setState(35);
                break;
            }
            setState(0);
            actionTimer = 1000;
            break;
        }

        // The animation update result replaces animDone, and the dying code in case 3 then runs as
        // well.
        case 21:
            animDone = updateAnim(animDone);
            // falls through to the dying handling

        case 3:
            moveY = 0;
            // Enemies with params[23] 26, 27 or 28 skip the dying animation check and face the
            // player in state 108.
            if(params[23] != 26 && params[23] != 27 && params[23] != 28)
            {
                Actor2 le = this;
                int invalid;
                switch(sprite.currentAnim())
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
                // A dying enemy outside the listed animations is forced into a single play of 61
                // with no drift.
                if(invalid != 0)
                {
                    new StringBuffer().append("DYING ENEMY NOT IN VALID DYING ANIMATION!!! ").append(sprite.currentAnim());
                    moveX = 0;
                    playOnce = true;
                    playAnim(61);
                }
                if(sprite.currentAnim() == 137 || sprite.currentAnim() == 138)
                    moveX = 0;
                // State 21 finishes without waiting for the animation.
                if(animDone || state == 21)
                {
                    onDefeated();
                    setState(4);
                }
            } else
            {
                facePlayer();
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
                // Clears focused so it is not left on an actor whose kind is set to -1.
                if(this == focused)
                    focused = null;
                kind = -1;
            }
            break;

        case 5:
        {
            updateAnim(false);
            Actor2 le = this;
            // params[15] counts down once per update and the chase only runs once it reaches 0. It
            // is reloaded from params[9] when an attack ends.
            if(params[15] > 0)
            {
                le.params[15]--;
                if(le.params[15] > 0)
                    break;
            }
            // -1 means no move on that axis; other values are setDirection codes. Each axis is
            // dropped again if one frame of movement at params[26] would be blocked.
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
                if(!le.canMoveTo(le.posX + (le.params[26] * Game.frameTime >> 10), le.posY, false))
                    moveH = -1;
            } else
            if(moveH == 2 && !le.canMoveTo(le.posX - (le.params[26] * Game.frameTime >> 10), le.posY, false))
            {
                moveH = -1;
            }
            if(moveV == 0)
            {
                if(!le.canMoveTo(le.posX, le.posY - (le.params[26] * Game.frameTime >> 10), false))
                    moveV = -1;
            } else
            if(moveV == 1 && !le.canMoveTo(le.posX, le.posY + (le.params[26] * Game.frameTime >> 10), false))
            {
                moveV = -1;
            }
            if(moveH == -1 && moveV == -1)
            {
                le.blocked = true;
                le.stopMoving();
            } else
            {
                le.blocked = false;
                // A combo already past its first stage is abandoned as soon as the enemy can move
                // again.
                if(le.params[25] == 1 || le.params[25] == 2)
                {
                    le.params[25] = -1;
                    le.chooseAction();
                    break;
                }
                int roll;
                if((roll = Game.random(0, 2)) == 1)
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
                le.walk();
            }
            // The attack only starts when the enemy is blocked on both axes and reachedTarget
            // holds. The animation comes from the combo stage in params[25].
            if(le.reachedTarget() && le.blocked)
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
                    : dx == 0 ? 0 : dx + (dy * dy * 110 / dx >> 8)) > 15360 || actionTimer <= 0 || sprite.currentAnim() == 1
                    || sprite.currentAnim() == 2)
            {
                actionTimer = 1000;
                setState(1);
            }
            boolean finished = updateAnim(animDone);
            if(lastHitFrame != sprite.frame() && overlaps(attackBox(), Game.player.bodyBox()) && canHitPlayer())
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
                // Stages 2 and 3 count as heavy and deal double params[7]. Knockback is 20, signed
                // by facing.
                hitPlayer(params[7] * (params[25] != 2 && params[25] != 3 ? 1 : 2), 20 * (facing == 1 ? 1 : -1), heavy);
                comboHits++;
                // The third hit of this combo resets the count and cancels any rush, unlike case
                // 100, which starts one.
                if(comboHits > 2)
                {
                    comboHits = 0;
                    rushCount = 0;
                }
            }
            if(finished)
            {
                // The combo advances 0 → 1 → 2 through state 5. Stages 2 and 3 end it at -1 and
                // pick a new action.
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
                    chooseAction();
                    break;

                default:
                    break;
                }
                stopMoving();
                params[15] = params[9];
            }
            break;
        }

        case 8:
            // Firing happens on frame 0 while the player stays at least 30 away. Closer, or once
            // the animation ends, the enemy turns to face the player and goes back to state 0.
            if(Game.abs(posX - Game.player.posX >> 8) >= 30 && !sprite.isFinished())
            {
                if(sprite.frame() == 0)
                {
                    Game.playSound(0, 22, false);
                    fire(10);
                }
                break;
            }
            facing = posX < Game.player.posX ? 1 : 0;
            setState(0);
            break;

        case 9:
        {
            int[] box = bodyBox();
            Actor2 le = lists[1];
            while(le != null)
            {
                if(le.kind == 6 && le != this && !le.hidden && !le.dead)
                {
                    // Other live kind 6 enemies not already in the listed states are knocked into
                    // state 10 with animation 59. They must be within 6400 vertically and overlap
                    // this body box.
                    if(le.state != 9 && le.state != 3 && le.state != 4 && le.state != 2 && le.state != 10 && le.state != 124
                            && (posY - le.posY < 0 ? -(posY - le.posY) : posY - le.posY) < 6400 && overlaps(box, le.bodyBox()))
                    {
                        int startFrame = 0;
                        int reactAnim = 59;
                        int reactState = 10;
                        Actor2 target = le;
                        le.react(10, 59);
                    }
                    le = le.next;
                    continue;
                }
                le = le.next;
            }
            stateTimer += Game.frameTime;
            if(!animDone && stateTimer <= 6000)
            {
                if(sprite.frame() < 7)
                    moveX = 0;
                break;
            }
            stateTimer = 0;
            setState(10);
            break;
        }

        case 10:
            if(animDone)
            {
                chooseAction();
                stopMoving();
                break;
            }
            // Frames 5 to 7 carry a forward push of 128 in the facing direction.
            if(sprite.frame() >= 5 && sprite.frame() <= 7)
                moveX = 128 * (facing == 1 ? 1 : -1);
            break;

        case 35:
            if(altitude <= 0)
            {
                playOnce = true;
                if(health > 0)
                {
                    setState(38);
                    actionTimer = 1000;
                    break;
                }
                playAnim(107);
                setState(3);
            }
            break;

        case 36:
            stateTimer += Game.frameTime;
            if(!animDone && stateTimer <= 6000)
            {
                moveX = scrollSpeed;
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
            if(actionTimer <= 0)
                chooseAction();
            break;

        case 73:
            switch(entryMode)
            {
            case 2:
                if(facing == 1)
                {
                    // Entry mode 2 runs in at twice params[26] until it is EDGE_MARGIN inside the
                    // camera edge it came from. camera.posX + 61440 is the far edge tested.
                    velocityX = params[26] * 200 / 100;
                    if(posX > Game.camera.posX + Actor.EDGE_MARGIN)
                        setState(74);
                    break;
                }
                velocityX = -(params[26] * 200 / 100);
                if(posX < Game.camera.posX + 61440 - Actor.EDGE_MARGIN)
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
                    actionTimer = 0;
                    break;

                default:
                    break;
                }
            }
            break;

        case 98:
        {
            updateAnim(false);
            Actor2 le = this;
            Game.random(0, 100);
            if(le.params[15] > 0)
            {
                le.params[15]--;
                if(le.params[15] > 0)
                    break;
            }
            if(le.state != 76 && le.state != 28 && le.state != 98)
            {
                // Keeps the enemy within params[11] + 3584 of the player horizontally, or turns it
                // back near either end of the 0..61440 range. Vertical gaps over 6400 are closed
                // next.
                if(le.posX - Game.player.posX > le.params[11] + 3584 && le.posX > Game.player.posX || le.posX + Game.camera.posX + 4096 > 61440)
                {
                    le.setDirection(2);
                    le.walk();
                } else
                if(Game.player.posX - le.posX > le.params[11] + 3584 && le.posX < Game.player.posX || le.posX + Game.camera.posX - 4096 < 0)
                {
                    le.setDirection(3);
                    le.walk();
                } else
                if(le.posY - Game.player.posY > 6400)
                {
                    le.setDirection(0);
                    le.walk();
                } else
                if(Game.player.posY - le.posY > 6400)
                {
                    le.setDirection(1);
                    le.walk();
                } else
                {
                    if(le.posX > Game.player.posX)
                        le.setDirection(2);
                    else
                        le.setDirection(3);
                    le.stopMoving();
                }
                if(le.reachedTarget())
                    le.setState(1);
            }
            break;
        }

        case 99:
            if(posX < Game.player.posX)
            {
                // Closer than 7424 the jump kick starts. Farther out it runs in at double
                // params[26].
                if(Game.player.posX - posX < 7424)
                {
                    new StringBuffer().append("Jump Kicking! ").append(Game.player.posX - posX >> 8);
                    facePlayer();
                    setState(100);
                    break;
                }
                new StringBuffer().append("run to Kicking!").append(Game.player.posX - posX >> 8);
                velocityX = params[26] * 200 / 100;
                break;
            }
            if(posX - Game.player.posX < 7424)
            {
                facePlayer();
                setState(100);
                break;
            }
            velocityX = -(params[26] * 200 / 100);
            break;

        case 100:
            if(lastHitFrame != sprite.frame() && overlaps(attackBox(), Game.player.bodyBox()) && canHitPlayer())
            {
                hitPlayer(params[7] << 1, 20 * (facing == 1 ? 1 : -1), true);
                comboHits++;
                // The third kick hit sets rushCount 4, which sends the enemy away from the player
                // for four updates.
                if(comboHits > 2)
                {
                    comboHits = 0;
                    rushCount = 4;
                }
            }
            if(animDone)
                chooseAction();
            break;

        default:
            approachPlayer();
            actionTimer = 1000;
            setState(1);
            break;
        }
        // moveX and moveY are shifted up 8 to match the position scale, then scaled by frame time.
        // Example: moveX 128 and frameTime 40 give 32768·40 >> 10 = 1280. Both axes are restored
        // together when canMoveTo(..., true) fails.
        int prevX = posX;
        int prevY = posY;
        posX += (moveX << 8) * Game.frameTime >> 10;
        posY += (moveY << 8) * Game.frameTime >> 10;
        if(!canMoveTo(posX, posY, true))
        {
            posX = prevX;
            posY = prevY;
        }
        altitude += (verticalSpeed << 4) * Game.frameTime >> 10;
        if(altitude <= 0 && state != 86)
        {
            verticalSpeed = 0;
            altitude = 0;
        } else
        {
            verticalSpeed -= (Actor.GRAVITY << 4) * Game.frameTime >> 10;
        }
        // a grabbed enemy follows the player's height until released
        if(grabbed == this)
        {
            if(altitude > grabAltitude)
            {
                altitude = Game.player.altitude;
                verticalSpeed = Game.player.verticalSpeed;
                return;
            }
            grabbed = null;
            // A grabbed enemy that ran out of health only falls into state 3 once it is let go.
            if(health <= 0)
                setState(3);
        }
    }

    private boolean inAttackRange()
    {
        if(!isOnScreen())
            return false;
        // params[20] selects a horizontal band in the >> 8 scale. 0 is (0, 60), so exactly equal x
        // does not count. 1 is (50, 120) and 2 is (90, 150).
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
            // The dead zones are 3840 on x and 1280 on y. Inside both, with no rush, the enemy
            // switches straight to the kick in state 100.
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
        // direction stays -1 while rushing.
        setDirection(direction);
        if(velocityY == 0 && velocityX == 0 && rushCount <= 0)
        {
            facePlayer();
            setState(100);
            return;
        }
        playAnim(7);
    }

    private void onDefeated()
    {
        int lastInExit = 1;
        int lastInZone = 1;
        Actor2 le = lists[1];
        while(le != null)
        {
            // Only live kinds 6, 8 and 31 that have not been handled yet count as remaining. Kind
            // 8 entries match the zone on params[0] and the exit on params[10].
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
            if(lastInZone != 0 && params[21] != 65535 && Game.battlezoneId != -1)
            {
                if(params[21] != Game.battlezoneId && params[21] != -1)
                    new StringBuffer().append("Battlezone ").append(Game.battlezoneId)
                            .append("  is not the same as enemy battlezone ").append(params[21]);
                new StringBuffer().append("Disabling battlezone ").append(params[21]);
                Actor2 zone;
                if((zone = Game.battlezone) != null)
                {
                    Game.battlezoneCleared = true;
                    if(zone.params[0] != -1 && zone.params[0] != 65535)
                    {
                        // scriptDelay is set before the zone script of params[1] and params[0]
                        // runs. The values -1 and 65535 mean the zone has no script.
                        Game.scriptDelay = -999;
                        Game.runScript(100, zone.params[1], zone.params[0], -1, -1);
                    }
                    zone.finish();
                }
                Game.battlezone = null;
                Game.battlezoneId = -1;
                battlezoneEnemies = 0;
            }
            if(lastInExit != 0 && params[22] != -1 && params[22] != 65535)
                Game.runScript(100, params[27], params[22], -1, -1);
        }
        // Set last so that this enemy is skipped by the scans of later defeats.
        deathHandled = true;
    }

    private void playAnim(int anim)
    {
        // facing 1 uses the next animation id. playOnce chooses one play instead of looping with
        // -1.
        if(playOnce)
            sprite.play(anim + (facing == 1 ? 1 : 0), 1);
        else
            sprite.play(anim + (facing == 1 ? 1 : 0), -1);
        if(anim == 55)
            sprite.setFrame(0);
        int current;
        // The test uses the resolved id, including the facing offset, so both ids of each listed
        // pair keep their velocity. Any other animation stops the enemy.
        if((current = sprite.currentAnim()) != 3 && current != 5 && current != 9 && current != 4 && current != 6 && current != 10 && current != 7
                && current != 8 && current != 98 && current != 99 && current != 113 && current != 114 && current != 107 && current != 108)
        {
            velocityY = 0;
            velocityX = 0;
        }
    }

    private void playAnimLooped(int anim, int unused)
    {
        // The second argument is not used; this always loops.
        sprite.play(anim + (facing == 1 ? 1 : 0), -1);
    }
}
