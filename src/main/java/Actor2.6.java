/**
 * Actors are chained through next into the per-category lists whose heads are held in slots.
 */
final class Actor2 implements Actor {

   int facing = 0;
   private static int idCounter = 0;
   private static int spawnCounter = 0;
   int health;
   int state;
   Actor2 next;
   private Actor2 attachedTo;
   int entityId;
   boolean dead = false;
   boolean hidden = false;
   boolean active = false;
   boolean paused = false;
   int altitude = 0;
   int verticalSpeed = 0;
   boolean visible = false;
   static boolean sharedFlag = false;
   int kind;
   int posX;
   int posY;
   int[] params;
   int[] bounds;
   private int[] cache;
   public Behavior sprite;
   static int bonus;
   private static boolean debugLog = false;
   private static boolean[] frameFlags = null;
   static Level[] sprites = null;
   static boolean[] frameFlagsB = null;

   // Entity lists by category; index 1 holds enemies, index 3 battle zones
   static Actor2[] slots = new Actor2[7];
   private boolean active2 = true;
   private static Actor2 cachedEnemy = null;
   private boolean dirty;
   private static boolean active3;
   private static int airRange;
   private static Actor2 grabbedEnemy;
   static Actor2 bossEnemy;
   private static int respawnTime;
   private static int healTimer;
   static Actor2 checkpointGround;
   private static boolean attacking2;
   static int comboLevel;
   static int goalY;
   static int battleZoneTimer;
   static int aggro;
   private static int chainLength;
   static boolean canJump;
   private static int climbSpeed;
   private static int fallSpeed;
   private static int newFacing;
   private static int queuedAction;
   private static int currentTile;
   private static int dashSpeed;
   private static int pushForce;
   private static int attackCooldown2;
   private int pad;
   private static int contactTimer;
   static Actor2 contactTarget_;
   Actor2 target2;
   private static int damage_;
   private static int[] dirX;
   private static int[] dirY;
   private int pendingDir1;
   private int pendingDir2;
   private static int[] controlKeys;
   int animTimer;
   private boolean attacking = false;
   static boolean canRespawn;
   private static int[] bodyYs;

   /**
    * The key matching the current climbSpeed becomes the primary direction. Any other key becomes
    * the secondary, and because keys are queued in ascending order the last one queued wins.
    */
   private void queueDirection(int dir) {
      if(dir == climbSpeed) {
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
      // Sweeping states stretch the attack box to the screen: facing 1 moves the right edge to 240
      // past Behavior.getScreenX(1), and facing 0 moves the left edge to Behavior.getScreenX(1).
      if(attacker.state == 33 || attacker.state == 116 || attacker.state == 117) {
         if(attacker.facing == 1) {
            atkBox[2] = Behavior.getScreenX(1) + 240;
         } else {
            atkBox[0] = Behavior.getScreenX(1);
         }
      }

      if(checkBounds(atkBox) || aggro > 0 && attacker.state == 61) {
         // stun is passed to sendHit and maxRange to shouldKnockDown. Any state not listed below
         // keeps 55 and 0.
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
               // A target is usable only if it is kind 6 or 27, is alive, is not the attacker and
               // is not flagged dead. The one exception is a kind 6 with no health that is still
               // airborne (altitude > 0), which can still be juggled. A kind 6 lying in state 71
               // on the ground, or with params[29] == 1, is never usable.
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
                     // Enemies more than 6400 away in posY are skipped before the box test.
                     if((attacker.posY - enemyEntry.posY < 0?-(attacker.posY - enemyEntry.posY):attacker.posY - enemyEntry.posY) > 6400) {
                        enemyEntry = enemyEntry.next;
                        continue;
                     }
                  } else if((attacker.posY - enemyEntry.posY < 0?-(attacker.posY - enemyEntry.posY):attacker.posY - enemyEntry.posY) > 10240) {
                     enemyEntry = enemyEntry.next;
                     continue;
                  }

                  // While aggro > 0, state 61 hits every usable enemy without any box overlap
                  // test.
                  if(boxesOverlap(atkBox, enemyEntry.getBox()) || aggro > 0 && attacker.state == 61) {
                     active3 = true;
                     // States 33, 116, 117, 98 and 115, and any hit while aggro > 0, strike every
                     // overlapping enemy at once. All other states defer to the nearest-enemy pass
                     // after the loop.
                     if(attacker.state != 33 && attacker.state != 116 && attacker.state != 117 && attacker.state != 98 && attacker.state != 115 && aggro <= 0) {
                        // Plain hits only strike the nearest enemy in the facing direction
                        pendingNearest = true;
                        // Facing 1 keeps the overlapping enemy with the smallest posX, and facing
                        // 0 keeps the largest. Only that one enemy is struck after the loop.
                        if(foundEnemy == null || foundEnemy.posX > enemyEntry.posX && attacker.facing == 1 || foundEnemy.posX < enemyEntry.posX && attacker.facing == 0) {
                           foundEnemy = enemyEntry;
                        }

                        enemyEntry = enemyEntry.next;
                        continue;
                     }

                     if(Game.attackMode != 0 && Game.attackMode != 2 && Game.attackMode != 4
                           || attacker.state != 33 && attacker.state != 115 && attacker.state != 116 && attacker.state != 117) {
                        if(attacker.hasPowerHit()) {
                           if(attacker.state == 67 && (Game.attackMode == 0 || Game.attackMode == 2 || Game.attackMode == 4)) {
                              Game.sendCommand(0, 18, false);
                           } else {
                              Game.sendCommand(0, 19, false);
                           }
                        } else {
                           Game.sendCommand(0, 20, false);
                        }
                     } else {
                        Game.sendCommand(0, 17, false);
                     }

                     // A knockdown sends the enemy to state 71 and sets only grabbed, not hitAny.
                     // The caller still gets true, but attacking2 and the combo are not advanced.
                     if(enemyEntry.shouldKnockDown(maxRange) && attacker.state != 68 && attacker.state != 33 && attacker.state != 116 && attacker.state != 117 && attacker.state != 98) {
                        enemyEntry.enterState(71);
                        setContactTarget(enemyEntry);
                        enemyEntry.spawnEffect(999);
                        grabbed = true;
                     } else {
                        // State 68 striking an enemy behind it uses stun 55. stun is not restored
                        // afterwards, so every later target in this call also gets 55.
                        if(attacker.state == 68 && (enemyEntry.posX < attacker.posX && attacker.facing == 1 || enemyEntry.posX > attacker.posX && attacker.facing == 0)) {
                           stun = 55;
                        }

                        if(attacker.state == 67 && enemyEntry.kind == 6) {
                           grabbedEnemy = enemyEntry;
                        }

                        new StringBuffer().append("Enemy take damage: ").append(damage_);
                        if(enemyEntry.kind == 27) {
                           enemyEntry.damageBoss(damage_);
                        } else {
                           enemyEntry.sendHit(damage_, stun);
                        }

                        if(attacker.state == 67 && enemyEntry.kind == 6) {
                           // Pull the grabbed enemy to contact distance
                           if((attacker.posX - enemyEntry.posX < 0?-(attacker.posX - enemyEntry.posX):attacker.posX - enemyEntry.posX) > Actor.CONTACT_DISTANCE) {
                              // Each side closes half of the excess distance. For example, if the
                              // pair stands 1000 beyond CONTACT_DISTANCE, each moves 500 toward
                              // the other. An odd excess leaves one unit because of the shift.
                              int gap = (attacker.posX - enemyEntry.posX < 0?-(attacker.posX - enemyEntry.posX):attacker.posX - enemyEntry.posX) - Actor.CONTACT_DISTANCE;
                              if(attacker.posX < enemyEntry.posX) {
                                 attacker.posX += gap >> 1;
                                 enemyEntry.posX -= gap >> 1;
                              } else {
                                 attacker.posX -= gap >> 1;
                                 enemyEntry.posX += gap >> 1;
                              }
                           }

                           // The grabbed enemy copies the attacker's height, depth and vertical
                           // speed so the two stay together in the air.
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

                        // The attacker steps 256 toward the enemy's posY, or away from it when the
                        // two are level. If canMoveTo rejects the new spot, both coordinates are
                        // restored.
                        attacker.posY += 256 * (attacker.posY < enemyEntry.posY?1:-1);
                        if(!attacker.canMoveTo(attacker.posX, attacker.posY, false)) {
                           attacker.posX = savedX;
                           attacker.posY = savedY;
                        }

                        // The enemy's new spot is tested with the attacker's canMoveTo and rolled
                        // back the same way.
                        if(!attacker.canMoveTo(enemyEntry.posX, enemyEntry.posY, false)) {
                           enemyEntry.posX = enemySavedX;
                           enemyEntry.posY = enemySavedY;
                        }
                     }

                     attackCooldown2 = 500;
                  }
               }
            }

            enemyEntry = enemyEntry.next;
         }

         // pendingNearest is only ever set together with foundEnemy, so enemy is non-null here.
         if(pendingNearest) {
            Actor2 enemy = foundEnemy;
            if(Game.attackMode != 0 && Game.attackMode != 2 && Game.attackMode != 4 || attacker.state != 33 && attacker.state != 115 && attacker.state != 116 && attacker.state != 117) {
               if(attacker.hasPowerHit()) {
                  if(attacker.state == 67 && (Game.attackMode == 0 || Game.attackMode == 2 || Game.attackMode == 4)) {
                     Game.sendCommand(0, 18, false);
                  } else {
                     Game.sendCommand(0, 19, false);
                  }
               } else {
                  Game.sendCommand(0, 20, false);
               }
            } else {
               Game.sendCommand(0, 17, false);
            }

            if(enemy.shouldKnockDown(maxRange) && attacker.state != 68 && attacker.state != 33 && attacker.state != 116 && attacker.state != 117 && attacker.state != 98) {
               enemy.enterState(71);
               setContactTarget(enemy);
               enemy.spawnEffect(999);
               grabbed = true;
            } else {
               if(attacker.state == 68 && (enemy.posX < attacker.posX && attacker.facing == 1 || enemy.posX > attacker.posX && attacker.facing == 0)) {
                  stun = 55;
               }

               if(attacker.state == 67 && enemy.kind == 6) {
                  grabbedEnemy = enemy;
               }

               new StringBuffer().append("Enemy take damage: ").append(damage_);
               if(enemy.kind == 27) {
                  enemy.damageBoss(damage_);
               } else {
                  enemy.sendHit(damage_, stun);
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

         attackCooldown2 = 500;
      }

      // attacking2 is only set here. updateBonus reads it to raise comboLevel and does not clear
      // it.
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
      int saveDashSpeed = dashSpeed;
      int savePushForce = pushForce;
      player.pendingDir1 = -1;
      player.pendingDir2 = -1;

      for(int direction = 0; direction < 4; ++direction) {
         // controlKeys, dirX and dirY are all indexed by direction 0..3.
         if(Game.isKeyDown(controlKeys[direction])) {
            player.queueDirection(direction);
         }
      }

      // Only the first diagonal key held is used. Each diagonal queues one vertical and one
      // horizontal direction.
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

      int saveClimbSpeed = climbSpeed;
      if(player.pendingDir1 == -1) {
         if(player.pendingDir2 == -1) {
            player.handleIdle(noAngle);
         } else {
            newFacing = -1;
            if(player.state == noAngle) {
               player.setAnimation(player.pendingDir2, noAngle);
            } else {
               player.setAnimation(player.pendingDir2, angleHorz);
            }
         }
      } else {
         // Directions pair up as 0/1 and 2/3, so pendingDir1 ^ 1 is the reverse of the primary
         // direction; a reverse secondary is dropped so that holding both keys keeps only the
         // primary.
         if(player.pendingDir2 == (player.pendingDir1 ^ 1)) {
            player.pendingDir2 = -1;
         }

         newFacing = player.pendingDir2;
         if(newFacing == 2) {
            player.facing = 0;
         }

         if(newFacing == 3) {
            player.facing = 1;
         }

         player.setAnimation(player.pendingDir1, angleHorz);
      }

      if(player.state == noAngle) {
         dashSpeed = 0;
         pushForce = 0;
      }

      // fallSpeed remembers the previous direction when the primary changes, and a secondary key
      // overrides it.
      if(climbSpeed != saveClimbSpeed) {
         fallSpeed = saveClimbSpeed;
      }

      if(newFacing != -1) {
         fallSpeed = newFacing;
      }

      if(saveDashSpeed == dashSpeed && savePushForce == pushForce) {
      }

      // States 0 and 1 handle jump and attack input here. State 0 returns before the movement
      // code, and state 1 falls through to it.
      if(player.state == 0 || player.state == 1) {
         if(player.altitude > airRange) {
            player.playAnimation(60);
         }

         if(!Game.isKeyPressed(5) && !Game.isKeyPressed(11)) {
            if(Game.isKeyPressed(16)) {
               player.playAnimation(98);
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
               zone.playAnimation(15);
            } else {
               Actor2 actor = zone;
               if(zone.hasNearbyEnemy()) {
                  actor.playAnimation(63);
               } else if(actor.findAttackTarget()) {
                  // The attack target point is placed 33 << 8 = 8448 from the boss, on the actor's
                  // side. For example, a boss at 20000 and an actor at 10000 give 11552.
                  respawnTime = bossEnemy.posX + ((bossEnemy.posX > actor.posX?-33:33) << 8);
                  healTimer = bossEnemy.posY;
                  actor.playAnimation(108);
               } else {
                  actor.playAnimation(33);
               }
            }
         }

         if(player.state != 1) {
            return;
         }
      }

      // This is the probe distance in tiles: 7 for states 1 and 23, and 8 for state 11. In any
      // other state it is 0, so every probe tests the current spot. tileY << 8 gives 1792 for 7.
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

      int testX = player.posX + dirX[climbSpeed] * (tileY << 8);
      int testY = player.posY + dirY[climbSpeed] * (tileY << 8);
      int aheadX = testX;
      int aheadY = testY;
      boolean testContent1 = player.canMoveTo(testX, testY, false);
      // If the current spot itself fails the check, the way ahead is treated as open so the player
      // is not locked in place.
      if(!player.canMoveTo(player.posX, player.posY, true)) {
         testContent1 = true;
      }

      boolean testContent2 = testContent1;
      boolean testContent3 = testContent1;
      if(newFacing != -1) {
         int testX2 = player.posX + dirX[newFacing] * (tileY << 8);
         int testY2 = player.posY + dirY[newFacing] * (tileY << 8);
         int testX3 = aheadX + dirX[newFacing] * (tileY << 8);
         int testY3 = aheadY + dirY[newFacing] * (tileY << 8);
         testContent2 = player.canMoveTo(testX2, testY2, false);
         testContent3 = player.canMoveTo(testX3, testY3, false);
      }

      // Directions 0 and 1 drive pushForce (posY), and 2 and 3 drive dashSpeed (posX). A blocked
      // direction zeroes its own axis.
      if(!testContent1 || !testContent2 || !testContent3) {
         if(!testContent1) {
            if(climbSpeed <= 1) {
               pushForce = 0;
            } else {
               dashSpeed = 0;
            }
         }

         if(newFacing != -1) {
            if(newFacing <= 1) {
               pushForce = 0;
            } else {
               dashSpeed = 0;
            }
         }

         // On the ground and blocked ahead, the player slides sideways by half the probe distance
         // (<< 7 instead of << 8), for example 7 * 128 = 896. The slide uses the remembered side,
         // or the perpendicular climbSpeed ^ 2 when there is none or it points backwards.
         if(!testContent1 && player.altitude <= airRange) {
            if(fallSpeed == -1 || fallSpeed == (climbSpeed ^ 1)) {
               fallSpeed = climbSpeed ^ 2;
            }

            int stepX = tileY * dirX[fallSpeed] << 7;
            int stepY = tileY * dirY[fallSpeed] << 7;
            // If that side is blocked too, a perpendicular direction is picked at random. The
            // slide is applied only when the new spot passes canMoveTo.
            if(!player.canMoveTo(player.posX + stepX, player.posY + stepY, false)) {
               if(climbSpeed == 2 || climbSpeed == 3) {
                  fallSpeed = 0 + Game.randomInt(0, 2);
               } else {
                  fallSpeed = 2 + Game.randomInt(0, 2);
               }

               stepX = tileY * dirX[fallSpeed] << 7;
               stepY = tileY * dirY[fallSpeed] << 7;
            }

            if(player.canMoveTo(player.posX + stepX, player.posY + stepY, false)) {
               dashSpeed = stepX;
               pushForce = stepY;
            }
         }

         if(player.state == 11) {
            if(dashSpeed > 0) {
               player.facing = 1;
            } else if(dashSpeed < 0) {
               player.facing = 0;
            }

            player.playAnimation(11);
         }

         if(player.state == 1) {
            if(dashSpeed > 0) {
               player.facing = 1;
            } else if(dashSpeed < 0) {
               player.facing = 0;
            }

            player.playAnimation(1);
         }
      }

      // queuedAction and chainLength are one-shot: they are consumed here and reset to -1 on every
      // call.
      if(queuedAction != -1) {
         player.climbTo(queuedAction);
      }

      if(chainLength == -1) {
         player.playAnimation(parachuteAngle);
      } else {
         player.playAnimation(chainLength);
      }

      chainLength = -1;
      queuedAction = -1;
   }

   private void activateZone() {
      Actor2 zone = slots[3];

      for(; zone != null; zone = zone.next) {
         // The first zone whose bounds strictly contain this actor is activated, and the loop
         // stops there.
         if(posX > zone.bounds[0] && posX < zone.bounds[2] && posY > zone.bounds[1] && posY < zone.bounds[3]) {
            Game.lastZoneId = Game.activeZoneId = zone.entityId;
            Game.activeZone = findEnemy(Game.activeZoneId, 3);
            new StringBuffer().append("Activating battlezone: ").append(zone.entityId);
            if(zone.params[3] != 0) {
               idCounter = zone.params[3];
            } else {
               idCounter = 0;
            }

            if(zone.params[2] != 0) {
               spawnCounter = zone.params[2];
            } else {
               spawnCounter = 0;
            }

            // The left bound is widened by ZONE_MARGIN. This is applied again on every activation
            // of the same zone.
            zone.bounds[0] -= Actor.ZONE_MARGIN;
            Game.zoneLeft = zone.bounds[0];
            Game.zoneRight = zone.bounds[2];
            // The player is kept at least 3840 inside the right edge of the zone.
            if(Game.player.posX > Game.zoneRight - 3840) {
               Game.player.posX = Game.zoneRight - 3840;
            }
            break;
         }
      }

      // This runs whenever a zone id is set, including one left from before this call when no zone
      // matched.
      if(Game.activeZoneId != -1) {
         for(Actor2 entity = slots[1]; entity != null; entity = entity.next) {
            if(entity.kind != 6 && entity.kind != 8 && entity.kind != 31) {
               continue;
            }

            // Kind 6 members of the zone are revealed only if they still have health. Kinds 8 and
            // 31 are revived and revealed regardless.
            if(entity.kind == 6) {
               if(entity.health <= 0) {
                  continue;
               }

               if(entity.params[21] == Game.activeZoneId) {
                  entity.hidden = false;
                  entity.playSound(0);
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
         ++comboLevel;
         goalY = 2000;
      }

      // At difficulty 30 or above, each call adds 3 plus one amount for each combo tier passed.
      // For example, comboLevel 9 adds 3 + 5 + 6 + 7 = 21.
      if(Game.difficulty >= 30) {
         bonus += 3;
         if(comboLevel > 2) {
            bonus += 5;
         }

         if(comboLevel > 6) {
            bonus += 6;
         }

         if(comboLevel > 8) {
            bonus += 7;
         }

         if(comboLevel > 10) {
            bonus += 8;
         }

         if(comboLevel > 12) {
            bonus += 10;
         }
      }

      if(Game.difficulty < 30) {
         bonus = 0;
      }

      // The cap is 1000 below difficulty 60, 2000 below 90, and 3000 otherwise.
      if(bonus > 1000 && Game.difficulty < 60) {
         bonus = 1000;
      } else if(bonus > 2000 && Game.difficulty < 90) {
         bonus = 2000;
      } else if(bonus > 3000) {
         bonus = 3000;
      }

   }

   public final void resetVelocity() {
      dashSpeed = 0;
      pushForce = 0;
      pad = 0;
      // State 2 keeps its vertical speed.
      if(state != 2) {
         verticalSpeed = 0;
      }

   }

   private static void setContactTarget(Actor2 target) {
      // Targets with no health are ignored, so the previous contact target and its timer remain.
      if(target.health <= 0) {
         return;
      }

      contactTarget_ = target;
      contactTimer = 5000;
   }

   private static void checkWaveTimer() {
      // The wave check runs when there is no hero, when the hero is in state 7, or when the hero's
      // params[0] differs from the active zone. Otherwise the timer stays at 0.
      if(Game.hero == null || Game.hero.state == 7 || Game.activeZoneId != Game.hero.params[0]) {
         Actor2 test;
         for(test = slots[1]; test != null; test = test.next) {
            if(test != null && test.kind == 6 && !test.dead && !test.hidden) {
               if(test.posX >= Game.zoneLeft && test.posX <= Game.zoneRight) {
                  if(test.params[21] == Game.activeZoneId) {
                     battleZoneTimer = 0;
                     return;
                  }
               }
            }
         }

         // Close the zone once no enemy of it is left
         if((battleZoneTimer += Game.zoneStep) > 1000) {
            Actor2 zone;
            if((zone = Game.activeZone) != null) {
               for(test = slots[1]; test != null; test = test.next) {
                  if(test != null && (test.kind == 6 || test.kind == 8) && !test.dead && !test.hidden) {
                     if(test.kind == 6) {
                        if(test.params[21] == Game.activeZoneId) {
                           // Setting kind to -1 takes leftover members out of every kind check
                           // without unlinking them.
                           test.kind = -1;
                        }
                     } else if(test.params[0] == Game.activeZoneId) {
                        test.kind = -1;
                     }
                  }
               }

               Game.zoneCleared = true;
               // A params[0] of -1 or 65535 sends no event.
               if(zone.params[0] != -1 && zone.params[0] != '\uffff') {
                  Game.lastEvent = -999;
                  Game.sendEvent(100, zone.params[1], zone.params[0], -1, -1);
               }

               zone.unlink();
            }

            // The zone state is cleared even when Game.activeZone was already null.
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
         if(test != null && isEnemyKind(test.kind) && !test.dead && !test.hidden && test.health > 0) {
            // Only enemies within 11264 in posX and 3840 in posY count. The first match turns this
            // actor to face it, so the call changes facing.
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

}
