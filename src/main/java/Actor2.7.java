/**
 * Actors are chained through next and walked from slots[1]. The static fields are shared by every
 * instance.
 */
final class Actor2 implements Constants
{
    int facing = 0;
    int health;
    int action;
    private static int nearbyCount;
    Actor2 next;
    private Actor2 parent;
    boolean dead = false;
    boolean hidden = false;
    boolean attacking = false;
    int altitude = 0;
    int verticalSpeed = 0;
    boolean active = false;
    static boolean bossAlive = false;
    int kind;
    int posX;
    int posY;
    int[] params;
    private int[] cache;
    public Behavior sprite;
    int animId = -1;
    int bombCount = 0;
    static boolean bossActive;
    static int stageTimer = 0;
    static Actor2[] slots = new Actor2[7];
    private boolean active2 = true;
    private static Actor2 cachedEnemy = null;
    private boolean dirty;
    private static boolean active3;
    private static int hurtTimer;
    private static int airRange;
    private static Actor2 cachedSprite2;
    private static int killCount2;
    private static int burstDelay;
    static Actor2 bossEnemy;
    private static int airHold;
    private static boolean attacking2;
    static int comboLevel;
    private static int currentTile;
    private static int hitStamp;
    static boolean canRespawn;
    static boolean cameraLocked;
    private static int breathTicks;
    Actor2 target2;
    private static int itemFlags;
    private static int itemTimer;
    private static boolean bossMode;
    private static int command;
    private int sequenceIndex = 0;
    private static int[] attackSequence;
    private int idleTime;
    private boolean attacking3;
    private int hearRange;
    private int knockbackDy;
    private boolean engaging;
    private int pushDelta;
    private int dyVel;
    private boolean attacking4;
    int animTimer;
    private int lastHitStamp;
    private Actor2 prevMob = null;
    private Actor2 floorSensor = null;
    static boolean stateFlag;

    private boolean findAttackTarget()
    {
        for(Actor2 other = slots[1]; other != null;)
        {
            // Only live, visible actors of a valid kind on the side being faced count: facing 0
            // accepts posX at or below its own, facing 1 accepts posX above. They must be within
            // 0x4200 on x and 14592 on y. The first match in list order wins and is stored in the
            // shared bossEnemy.
            if(other != null && isValidKind(other.kind) && !other.dead && !other.hidden && other.health > 0 && (other.posX <= posX || facing != 0) && (other.posX > posX || facing != 1) && canMoveTo(other.posX, other.posY, false))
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
        if(sprite.getMode() == 4 && stageTimer == 0)
        {
            stageTimer = 5;
        }
        if(Game.keyPressed(5) || Game.keyPressed(11))
            bossMode = true;
        if(Game.keyPressed(1) || Game.keyPressed(8))
            command = 1;
        // Commands 2 and 4 depend on facing: keys 3/10 give 2 when facing is 1 and 4 otherwise,
        // and keys 4/12 give the reverse. Later checks overwrite earlier ones, so if several keys
        // are down, keys 2/14 win.
        if(Game.keyPressed(3) || Game.keyPressed(10))
            if(facing == 1)
                command = 2;
            else
                command = 4;
        if(Game.keyPressed(4) || Game.keyPressed(12))
            if(facing == 1)
                command = 4;
            else
                command = 2;
        if(Game.keyPressed(2) || Game.keyPressed(14))
            command = 3;
        if(commit)
        {
            // A commit in action 108 resets altitude to 0 before the new state is chosen.
            if(action == 108)
                altitude = 0;
            if(!active3)
            {
                hurtTimer = 500;
                setState(0);
            } else
            if(command != 0)
            {
                if(command == 1)
                {
                    clearInput();
                    setState(67);
                } else
                if(command == 2)
                {
                    clearInput();
                    setState(68);
                } else
                if(command == 3)
                {
                    clearInput();
                    setState(69);
                } else
                if(command == 4)
                {
                    clearInput();
                    setState(70);
                } else
                if(bossMode)
                {
                    bossMode = false;
                    clearInput();
                    if(!hasNearbyEnemy())
                    {
                        // burstDelay drops by 5 each time an attack starts with no enemy nearby.
                        burstDelay -= 5;
                        setState(33);
                    } else
                    {
                        switch(action)
                        {
                        default:
                            break;

                        case 63: 
                        case 108: 
                            setState(64);
                            break;

                        case 64: 
                            setState(65);
                            break;

                        case 65: 
                            // cycle through the attack sequence
                            setState(attackSequence[sequenceIndex]);
                            sequenceIndex++;
                            // sequenceIndex wraps to 0 after the last entry. attackSequence must
                            // hold at least one entry or the read above throws.
                            if(sequenceIndex >= attackSequence.length)
                                sequenceIndex = 0;
                            break;

                        case 104: 
                            // Holding the attack key with comboLevel > 0 chains into state 63.
                            // Either way the camera locks with breathTicks 1500.
                            if(comboLevel > 0 && (Game.keyPressed(5) || Game.keyPressed(11)))
                                setState(63);
                            else
                                setState(0);
                            cameraLocked = true;
                            breathTicks = 1500;
                            break;
                        }
                    }
                } else
                {
                    clearInput();
                    setState(0);
                    cameraLocked = true;
                    breathTicks = 1000;
                }
            }
            // command is reset to -1, not 0, so the command != 0 guard passes on every later
            // commit; with no direction pressed, control falls to the bossMode branch or to the
            // fallback that returns to state 0 with breathTicks 1000.
            command = -1;
        }
    }

    private void sendHit(int damage, int hitType)
    {
        // Kind 27 ignores all hits. Dead actors and those failing checkBounds are skipped as well.
        switch(kind)
        {
        case 27: 
            return;

        default:
            if(!checkBounds(params()) || dead)
                return;
            // ignore repeated hits within the same hit stamp while already reeling
            if((action == 2 || action == 78 || action == 32) && lastHitStamp == hitStamp && Game.player.action != 111)
                return;
            // The stamp is stored before the immune-action check below, so a hit absorbed by one
            // of those actions still uses up this stamp.
            lastHitStamp = hitStamp;
            if(action == 3 || action == 21 ||action == 4 || action == 9 || action == 36 || action == 61 || action == 62 ||
               action == 71 || action == 108 || action == 113)
                return;
            // A hit during actions 110 to 112 takes the player out of action 109.
            if((action == 111 || action == 112 || action == 110) && Game.player.action == 109)
                Game.player.setState(0);
            if(!active2)
                active2 = true;
            if(hidden)
                hidden = false;
            params[18]++;
            health -= damage;
            createAttack(0);
            // Drops happen only for params[23] 26 to 28, and only while the current tile is 12 to
            // 15 or the player is in action 104 or 111.
            if(params[23] == 26 || params[23] == 27 || params[23] == 28)
            {
                int tile = currentTile;
                boolean flag = false;
                switch(tile)
                {
                default:
                    if(Game.player.action == 104 || Game.player.action == 111)
                        flag = true;
                    break;

                case 12: // '\f'
                case 13: // '\r'
                case 14: // '\016'
                case 15: // '\017'
                    flag = true;
                    break;
                }
                // bombCount starts at 0 and rises by 3 per spawn, so after one spawn the < 3 test
                // fails and an actor drops at most one item here.
                if(flag && bombCount < 3)
                {
                    int j1 = Game.randomInt(0, 2);
                    if(j1 == 0)
                    {
                        spawnAt(13, posX, posY - 20480);
                        bombCount += 3;
                    }
                }
            }
            // In actions 16 and 17 the damage and params[18] still apply, but no death or reaction
            // handling runs, even if health is now 0 or below.
            if(action == 16 ||action == 17)
                return;
            // The actor held in cachedSprite2 is never counted as killed; its lethal hits go to
            // the non-kill branch.
            if(health <= 0 && cachedSprite2 != this)
            {
                killCount2++;
                // bonusCounter advances only once it is above 0, and stops growing at
                // bonusTable.length.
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
                    // facing 1 is the +posX side. In player action 68, an actor behind the player
                    // takes the player's facing. Otherwise it takes the facing opposite the
                    // player's.
                    if(Game.player.action == 68 && (posX < Game.player.posX && Game.player.facing == 1 || posX > Game.player.posX && Game.player.facing == 0))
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
                    engaging = true;
                    if(Game.player.action == 68 && (posX < Game.player.posX && Game.player.facing == 1 || posX > Game.player.posX && Game.player.facing == 0))
                        facing = Game.player.facing == 1 ? 1 : 0;
                    else
                        facing = Game.player.facing != 1 ? 1 : 0;
                    if(hitType == 88 || hitType == 57)
                    {
                        setAnimState(hitType);
                        knockbackDy = 0;
                    } else
                    {
                        emitBurst(1, false);
                        knockbackDy = 0;
                        // knockbackDy follows dy = posY - player.posY: |dy| < 256 gives 0, dy <
                        // -3200 gives -22, other negatives -10, dy > 3200 gives 10, other
                        // positives 22. For example, dy = -4000 gives -22, dy = 1000 gives 22 and
                        // dy = 5000 gives 10.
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
                        setAnimState(61);
                    }
                    // verticalSpeed is itemFlags shifted left 8; itemFlags 3 gives 768.
                    verticalSpeed = itemFlags << 8;
                    setAction(3);
                }
                Game.killCount++;
                // A kill counts as an air kill when the player's altitude is above airRange.
                if(Game.player.altitude > airRange)
                {
                    airHold++;
                    new StringBuffer().append("Air killed = ").append(airHold);
                }
                new StringBuffer().append("Killed :").append(Game.killCount);
                createAttack(itemTimer);
                if(animId == 3)
                {
                    Game.triggerEvent(0, 9, false);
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
                    engaging = true;
                    setAnimState(hitType);
                } else
                if(hitType == 88)
                {
                    setAction(36);
                } else
                if(hitType == 30)
                {
                    // Hit type 30 zeroes health and unlinks the actor without going through the
                    // kill counting above.
                    setAction(19);
                    health = 0;
                    unlink();
                } else
                {
                    engaging = true;
                    if(target2 != null)
                    {
                        if(hitType == 55)
                            setAction(78);
                        else
                            setAnimState(hitType);
                    } else
                    if(findEnemy(params[24], 4).params[13] > 0 && action != 29)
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
                                setAnimState(hitType);
                            }
                            hearRange = 1000;
                        }
                    } else
                    {
                        int launchTime = 3000;
                        int launchAction = 29;
                        Actor2 launched = this;
                        prepareLaunch();
                        // Only kind 6 actors go into action 29 with animTimer 3000; idleTime
                        // resets for every kind.
                        if(launched.kind == 6)
                        {
                            launched.attacking4 = true;
                            launched.animTimer = 3000;
                            launched.setAction(29);
                        }
                        idleTime = 0;
                    }
                }
                createAttack(itemTimer);
                verticalSpeed = itemFlags << 8;
                // A grounded actor given positive verticalSpeed is set to LIFT_HEIGHT, so its next
                // hits take the altitude > 0 path to action 35.
                if(altitude <= 0 && verticalSpeed > 0)
                    altitude = Constants.LIFT_HEIGHT;
            }
            return;
        }
    }

    /**
     * Only directions 3 and 2 change facing, to 1 and 0. Any value is still stored in params[3].
     */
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
        // params[3] values 0 and 1 move on posY only. Otherwise the actor turns toward the player
        // when facing away (animation 9), or walks on (7).
        if(params[3] == 0)
        {
            i = 3;
            dyVel = -params[26];
            pushDelta = 0;
        } else
        if(params[3] == 1)
        {
            i = 5;
            dyVel = params[26];
            pushDelta = 0;
        } else
        if(facing == 1 && posX > Game.player.posX)
        {
            setDirection(2);
            i = 9;
            pushDelta = -params[26];
            dyVel = 0;
        } else
        if(facing == 0 && posX < Game.player.posX)
        {
            setDirection(3);
            i = 9;
            pushDelta = params[26];
            dyVel = 0;
        } else
        {
            i = 7;
            pushDelta = params[26];
            if(facing == 0)
                pushDelta = -pushDelta;
            dyVel = 0;
        }
        if(action == 76)
            i = 113;
        // The probe adds speed * frameTime >> 10, so speed 512 with frameTime 40 moves 20. When
        // blocked it falls back to idle(), but the animation event below is still sent.
        if(!canMoveTo(posX + (pushDelta * Game.frameTime >> 10), posY + (dyVel * Game.frameTime >> 10), false))
            idle();
        sendAnimEvent(i, -1);
        return;
    }

    private void idle()
    {
        if(altitude > 0)
        {
            setAction(35);
            return;
        }
        Game.randomInt(0, 100);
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

        // With two or more crowding, the actor waits in action 0 for 2000. Otherwise params[20]
        // resets to 0 with 5000. An in-range attack choice below overrides either.
        if(nearbyCount >= 2)
        {
            setAction(0);
            animTimer = 2000;
        } else
        {
            params[20] = 0;
            animTimer = 5000;
        }
        // idle and chooseAttackAction call each other. The cycle ends only when a roll picks an
        // action or isInAttackRange is false.
        if(isInAttackRange())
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
        int i = Game.randomInt(0, 100);
        int j = 0;
        // floorSensor and prevMob must be set before this runs, since both are dereferenced
        // without a check.
        animTimer = floorSensor.params[7];
        // pick an action by weighted roll over the configured chances
        switch(params[20])
        {
        case 0: // '\0'
            j = 0;
            // The weights add up. With params[3..5] of 20, 30 and 10, rolls 0-19 set params[25] to
            // 0, 20-49 to 3, and 50-59 to 7.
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
            // Rolls in the params[6] and params[7] bands leave the action unchanged.
            if(i < (j = j + prevMob.params[6]))
                return;
            if(i < (j = j + prevMob.params[7]))
                return;
            // A roll past all bands plus params[15] returns to action 0. A roll inside the
            // params[15] band falls through to idle().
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

        // Any other params[20] goes straight to idle().
        default:
            break;
        }
        idle();
    }
}
