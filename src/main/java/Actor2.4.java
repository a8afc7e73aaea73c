/**
 * A single actor (the player or any other entity). Positions and altitude are fixed point with 8
 * fractional bits, so ">> 8" gives pixels. Actors of one group are chained through next, starting
 * from an entry in slots.
 */
final class Actor2 implements Actor {
   int facing = 0;
   private static int maxPosY = 0;
   private static int minPosY = 0;
   int health;
   int state;
   Actor2 next;
   int entityId;
   boolean dead = false;
   boolean hidden = false;
   boolean paused = false;
   int altitude = 0;
   int verticalSpeed = 0;
   private short lastFrame;
   boolean enabled = false;
   int kind;
   int posX;
   int posY;
   int flags;
   int[] params;
   int[] bounds;
   /**
    * Read by canMoveTo through slotAt(...).path to test a blocker's area instead of its
    * rectangular bounds.
    */
   private int[] path;
   private int[] shape;
   public Behavior sprite;
   private static boolean debugLog = false;
   static boolean bossAlive;
   private static boolean[] animLoaded = null;
   private static boolean[] animReady = null;
   private static int[] animFrames = null;
   private static boolean flipped;
   static Actor2[] slots = new Actor2[7];
   private boolean active2 = true;
   private static Actor2 cachedEnemy = null;
   static boolean hudVisible;
   private static int reviveTimer;
   private static int collType;
   private static int collIndex;
   private static boolean active3;
   private static int hurtTimer;
   private static int airRange;
   private static Actor2 cachedSprite2;
   static boolean playerDown;
   private static int weaponId;
   private static int killCount2;
   private static int ageTicks;
   private static int burstDelay;
   static int deathX;
   static int deathY;
   private static int deathAltitude;
   static Actor2 currentGround;
   private static boolean attacking2;
   static int checkpointY;
   static int checkpointX;
   private int attackCooldown;
   private static int pad;
   static int aggro;
   static int missCount;
   private static int chainLength;
   private static int chainIndex;
   private static int climbSpeed;
   private static int newFacing;
   private static int lastDirection;
   private static int queuedAction;
   private static int frameCounter;
   private static int dashSpeed;
   private static int pushForce;
   static boolean cameraLocked;
   private static int breathTimer;
   private int attackVelX;
   private int attackVelY;
   private static int contactTimer;
   static Actor2 chaseTarget;
   private static int attackCooldown3;
   Actor2 target2;
   private static int animIndex;
   private static int attackReach;
   private static int itemFlags;
   private static int damage;
   private static int itemTimer;
   private static int[] dirX;
   private static int[] dirY;
   /**
    * jumpCount and airTicks hold the last position canMoveTo tested, not jump or air counts.
    */
   private int jumpCount = 0;
   private int airTicks = 0;
   private static int actionCounter;
   private static int moveMode;
   private int alertTicks;
   int animTimer;
   static boolean canRespawn;
   private static boolean bossEnemy;

    /**
     * Clears the static per-stage combat state. It writes to Game.player, so the player must exist
     * before this is called.
     */
    public static void resetState() {
        canRespawn = false;
        Game.scrollLeft = true;
        Game.scrollMinX = 0;
        checkpointX = 0;
        checkpointY = 0;
        burstDelay = 100;
        currentGround = null;
        contactTimer = 0;
        chaseTarget = null;
        Game.introDone = false;
        Game.bossSpawned = false;
        Game.fightStarted = false;
        Game.gateOpen = false;
        Game.rescueActive = false;
        cachedSprite2 = null;
        Game.player.dead = false;
        bossAlive = false;
        weaponId = 0;
        killCount2 = 0;
        ageTicks = 0;
        playerDown = false;
        moveMode = 0;
        missCount = 0;
        debugLog = false;
        Game.pendingCount = 0;
        hudVisible = false;
        aggro = 0;
        Game.player.blinkTimer = 0;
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

   /**
    * True on every stage except the one stored at Game.stageTable[3].
    */
   private static boolean isActive() {
      return Game.stageId != Game.stageTable[3];
   }

   /**
    * Only runs during a cutscene. A limit of 0 turns that side's clamp off. Kind 6 in state 62 may
    * go below maxPosY.
    */
   private void clampY() {
      if (Game.cutscene != -1 && !this.hidden && !this.dead && !this.paused) {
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

   private void hitWithAlert(int damage, int alertTicks, boolean fallAnim) {
      this.takeHit(damage, alertTicks, 0, fallAnim);
   }

   /**
    * The order matters. Every immunity check returns before anything is changed, so a blocked hit
    * leaves no flash, timer or state change.
    */
   final void takeHit(int damage, int alertTicks, int lifetime, boolean fallAnim) {
      int knockbackLift = 0;
      int hitDamage = damage * 100 / 100;
      if(!Game.gameLocked && Game.player.state != 2) {
         if(hitDamage <= 0) {
            return;
         }
         // Once a hit lands, cameraLocked is set, and later hits return here for as long as it
         // stays set.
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
         // A bossEnemy hit ignores every state-based immunity below.
         if(!bossEnemy) {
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
         // A hit taken in state 101 enables respawn, so the death position below gets recorded.
         if(Game.player.state == 101) {
            canRespawn = true;
         }

         // The screen flag is only raised for hits that got past every immunity check.
         Game.screenFlags |= 32;
         if(cameraLocked && hitDamage <= 100) {
            hitDamage = 0;
         }

         Game.player.createAttack(0);
         Game.player.alertTicks = alertTicks;
         Game.player.verticalSpeed += knockbackLift;
         new StringBuffer().append("Taking damage ").append(hitDamage);
         Game.player.health -= hitDamage;
         Game.playerHurt = true;
         cameraLocked = true;
         breathTimer = 1500;
         // In state 115 a hit that leaves health above 0 only takes the damage, with no reaction
         // state.
         if(Game.player.state != 115 || Game.player.health <= 0) {
            if(Game.player.health <= 0) {
               Game.player.health = 0;
               // The death position is saved only when respawn is enabled.
               if(canRespawn) {
                  deathX = Game.player.posX;
                  deathY = Game.player.posY;
                  deathAltitude = Game.player.altitude;
               }

               pad = 3000;
               // The player turns toward the attacker: facing 0 if the attacker is on the left, 1
               // otherwise.
               if(this.posX < Game.player.posX) {
                  Game.player.facing = 0;
               } else {
                  Game.player.facing = 1;
               }

               Game.player.enterState(2);
               playerDown = true;
            } else {
               // Because && binds tighter than ||, the target2 state test applies only to state
               // 15. States 14, 18, 19 and 17 always switch to 17 here.
               if(Game.player.target2 != null && (Game.player.state == 14 || Game.player.state == 18 || Game.player.state == 19 || Game.player.state == 17 || Game.player.state == 15 && Game.player.target2.state != 3 && Game.player.target2.state != 6)) {
                  Game.player.enterState(17);
                  return;
               }

               if(Game.player.state == 80 || Game.player.state == 82) {
                  Game.player.enterState(81);
                  return;
               }

               // The sign of alertTicks follows the facing chosen, so the fall reaction goes in
               // one direction for each side.
               if(fallAnim) {
                  if(this.posX < Game.player.posX) {
                     Game.player.facing = 0;
                     Game.player.alertTicks = 100;
                  } else {
                     Game.player.facing = 1;
                     Game.player.alertTicks = -100;
                  }

                  Game.player.enterState(35);
               }

               Game.playEffect(0, 13, false);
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
    * The previous state is kept in chainIndex. Most animations come in left/right pairs picked by
    * base + facing, so facing must be set before this call.
    */
   final void enterState(int nextState) {
      chainIndex = this.state;
      this.state = nextState;
      int animId = -1;
      boolean loop = false;
      animIndex = -1;
      switch (nextState) {
         case 0:
            animId = 1 + this.facing;
            actionCounter = -1;
            break;
         case 1:
            animId = 5 + this.facing;
            break;
         case 2:
            if (Game.stageId == 5) {
               animId = 90 + this.facing;
            } else {
               animId = 37 + this.facing;
            }
            loop = true;
            break;
         case 4:
            animId = 39 + this.facing;
            loop = true;
            // A very large timer that keeps state 4 from expiring under normal play.
            this.animTimer = 999999;
            break;
         case 5:
            Game.lockCounter = 0;
            flipped = true;
            pushForce = 0;
            this.verticalSpeed = Actor.liftSpeed;
            this.altitude = Game.clamp(this.altitude, Actor.groundLevel + airRange);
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
            // The animation id is picked before facing is flipped, so this state plays the
            // pre-flip side's animation.
            this.verticalSpeed = Game.attackTable[animIndex][1] << 8;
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
            reviveTimer = 0;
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
            pushForce = 0;
            // The dash goes toward the facing side: +2933 for facing 1, -2933 for facing 0.
            dashSpeed = 2933 * (this.facing == 1 ? 1 : -1);
            animId = 17 + this.facing;
            loop = true;
            if (this.target2 != null && (this.target2.state == 2 || Game.player.target2.state == 1)) {
               // Moves the held target 8960 (35 pixels) against the facing direction.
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
            flipped = false;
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

      // animIndex picks a row of Game.attackTable. Every attack value for the new state comes from
      // that row.
      if (animIndex != -1) {
         // Doubling and then shifting right once gives back the table value with the facing sign.
         // For example, 5 with facing 0 gives -10 and then -5.
         this.attackVelX = 2 * Game.attackTable[animIndex][0] * (this.facing == 1 ? 1 : -1);
         this.attackVelX >>= 1;
         this.attackVelY = Game.attackTable[animIndex][1] << 8;
         attackReach = 2 * Game.attackTable[animIndex][2] * (this.facing == 1 ? 1 : -1);
         itemFlags = Game.attackTable[animIndex][3];
         // Damage is 3/5 of the table value using integer division. For example, 10 gives 6 and 7
         // gives 4.
         damage = Game.attackTable[animIndex][4] * 3 / 5;
         itemTimer = Game.attackTable[animIndex][7];
         burstDelay = Game.clamp(0, burstDelay - Game.attackTable[animIndex][9]);
         attacking2 = false;
         queuedAction = animIndex;
         // The low three digits keep animIndex while it stays under 1000. For example, index 16
         // with roll 42 gives 42016.
         frameCounter = queuedAction + 1000 * Game.randomRange(0, 100);
      }

      // Only the listed movement states keep their dash and push. Every other state starts with no
      // momentum.
      if (nextState != 1 && nextState != 11 && nextState != 59 && nextState != 103 && nextState != 19 && nextState != 80 && nextState != 81 && nextState != 110 && nextState != 5 && nextState != 60 && nextState != 107 && nextState != 108) {
         dashSpeed = 0;
         pushForce = 0;
      }

      if (animId != -1) {
         // A looping state passes 1 to setSequence, and a one-shot state passes -1.
         if (loop) {
            this.sprite.setSequence(animId, 1);
         } else {
            this.sprite.setSequence(animId, -1);
         }
      }
   }

   /**
    * In states 0, 22 and 82 the new state starts at once and no chain is pending (-1). Any other
    * state stores it in chainLength to be taken up later.
    */
   private void queueChain(int nextState) {
      if (this.state == 0 || this.state == 22 || this.state == 82) {
         this.enterState(nextState);
         chainLength = -1;
      } else {
         chainLength = nextState;
      }
   }

   private void setAnimation(int direction, int nextState) {
      this.setClimb(direction);
      this.enterState(nextState);
      lastDirection = direction;
      this.queueChain(nextState);
      int nState = nextState;
      int speedAdjust = 71;
      byte boostScale = 100;
      // State 11 moves faster (2048) than the other states (1792).
      int boostSpeed = nextState == 11 ? 2048 : 1792;
      int boostBonus = boostSpeed;
      // With a second direction held, both components are scaled to 71%, close to 1/√2, so
      // diagonal speed roughly matches straight speed. For example, 1792 becomes 1272.
      if(newFacing != -1) {
         boostSpeed = boostSpeed * speedAdjust / boostScale;
         boostBonus = boostSpeed;
      }

      dashSpeed = dirX[climbSpeed] * boostSpeed;
      pushForce = dirY[climbSpeed] * boostSpeed;
      if(newFacing != -1) {
         dashSpeed += dirX[newFacing] * boostBonus;
         pushForce += dirY[newFacing] * boostBonus;
      }
   }

   /**
    * Returns false when the spot is blocked, and for the player records why in collType: 0 for
    * terrain, 1 for the scroll edge, 2 for a blocker actor (its id goes in collIndex).
    */
   private boolean canMoveTo(int posX, int posY, boolean onLadder) {
      // The last checked position is remembered and counts as free
      if (this.jumpCount != posX || this.airTicks != posY) {
         this.jumpCount = posX;
         this.airTicks = posY;
         // && binds tighter than ||, so only the player skips the terrain test, and only while
         // respawn is enabled or it is in state 101.
         if (!canRespawn && this.state != 101 || this != Game.player) {
            // At or below airRange the tile must be solid and not blocked. Above it, only solidity
            // matters.
            if (this.altitude <= airRange && (!Game.isSolid(posX >> 8, posY >> 8) || Game.isBlocked(posX >> 8, posY >> 8))) {
               if (this == Game.player) {
                  collType = 0;
               }

               return false;
            }

            if (this.altitude > airRange && !Game.isSolid(posX >> 8, posY >> 8)) {
               if (this == Game.player) {
                  collType = 0;
               }

               return false;
            }
         }

         // Only kinds 5 and 35 are held back by the scroll limit, on the side that scrollLeft
         // selects.
         if ((posX < Game.scrollMinX && Game.scrollLeft || posX > Game.scrollMaxX && !Game.scrollLeft) && (this.kind == 5 || this.kind == 35)) {
            if (this == Game.player) {
               collType = 1;
            }

            return false;
         }

         if (posY < 0) {
            return false;
         }

         // The map height is rows × 16 pixels × 256. For example, 20 rows give 81920.
         if (posY >= Behavior.rowCount(1) << 4 << 8) {
            return false;
         }

         Actor2 boss;
         if (Game.cutscene != -1 && (this.kind == 5 || this.kind == 35) && (boss = Game.cachedBoss) != null) {
            int[] bounds = boss.bounds;
            // The 1792 margin (7 pixels) keeps the whole body inside the boss arena, not just its
            // centre.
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

            // 61440 is 240 pixels to the right of the camera's x.
            if ((posX < Game.camera.posX || posX > Game.camera.posX + 61440) && this.kind == 6 && this.state == 2) {
               return false;
            }
         }

         for (Actor2 current = slots[1]; current != null; current = current.next) {
            if (current.active2) {
               if (current.kind == 4) {
                  // Only active kind 4 actors with flag bit 4096 set block movement. Whether a
                  // given mover is affected depends on params[0].
                  if ((current.params[0] == 0 || current.params[0] == 12 && onLadder && this.kind == 6 || current.params[0] == 13 && (this.kind == 6 || this.kind == 5 || this.kind == 35) && current.params[7] << 8 > this.altitude + 15) && (current.flags & 4096) != 0) {
                     if (current.params[11] > 0) {
                        if (inRange(posX, posY, slotAt(current.params[11]).path)) {
                           // A blocker with params[12] set to 1 can be passed over when the
                           // mover's altitude is above airRange.
                           if (current.params[12] == 1 && this.altitude > airRange) {
                              return true;
                           }

                           if (this == Game.player) {
                              collType = 2;
                              collIndex = current.entityId;
                           }

                           return false;
                        }
                     } else {
                        int[] currentBounds = current.bounds;
                        if (posX >= currentBounds[0] && posX <= currentBounds[2] && posY >= currentBounds[1] && posY <= currentBounds[3]) {
                           if (current.params[12] == 1 && this.altitude > airRange) {
                              return true;
                           }

                           if (this == Game.player) {
                              collType = 2;
                              collIndex = current.entityId;
                           }

                           return false;
                        }
                     }
                  }
               }
            }
         }

         return true;
      } else {
         return true;
      }
   }

   /**
    * Directions 3 and 2 also set facing (1 and 0) and restart attackCooldown3 at 600. Other
    * directions leave facing unchanged.
    */
   private void setClimb(int direction) {
      climbSpeed = direction;
      if (direction == 3) {
         this.facing = 1;
         attackCooldown3 = 600;
      }

      if (climbSpeed == 2) {
         this.facing = 0;
         attackCooldown3 = 600;
      }

   }
}
