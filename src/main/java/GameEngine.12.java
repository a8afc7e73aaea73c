/**
 * Follows the current scene actor with a camera, and drives two menu screens, all through static
 * state that other code reads and writes. updateCamera moves the camera actor toward a target
 * taken from activeScene, limits it to a battlezone or a scroll limit, adds the shake set by
 * setShake, and copies the result into up to four sprite layers. runCheatScreen and runLevelSelect
 * are screen handlers called with a phase: 0 sets up, 1 handles input, 2 paints, and
 * runLevelSelect's phase 3 stores its cursor. Menu choices write the save bytes in configBytes and
 * set nextScreen, screenMode and transitionType before they call setPendingIndex.
 */
public final class GameEngine extends GameCanvas implements LayoutConstants, ScreenSize, Updatable {
   private static int menuTarget;
   public static int screenState;
   private static boolean menuHidden;
   private static int hitCount;
   public static int screenMode;
   public static int nextScreen;
   /**
    * Cursor positions kept per screen. Slot 0 is written by runLevelSelect; slots 2, 6 and 8 are
    * reset to 0 before the matching submenu opens.
    */
   private static int[] savedCursors = new int[9];
   /**
    * Rows of the toggle list. A row whose sign bit is set is skipped when the cursor advances;
    * phase 0 stores plain indices, so every row can be reached.
    */
   private static int[] scratchBuffer = new int[30];
   private static int lastIndex;
   private static int scrollOffset;
   private static int itemCount;
   private static int visibleRows;
   private static int transitionType;
   /**
    * Passed to showMenu with a count of 7. Its first entry decides whether the top choice takes
    * the new-game path (419) or the resume path (77).
    */
   private static int[] buttonIds = new int[]{419, 77, 33, 45, 38, 39, 41, 43, 49};
   /**
    * Read as directionOrder[configBytes[9]] when resuming, so configBytes[9] has to stay between 0
    * and 10.
    */
   public static final int[] directionOrder = new int[]{0, 8, 6, 4, 1, 3, 5, 7, 2, 9, 10};
   /**
    * Only its length (8) is used here, to size the per-icon reset of configBytes 52 to 67.
    */
   private static int[] iconIds = new int[]{130, 132, 136, 134, 131, 133, 135, 137};
   /**
    * Paired by index with cheatValues. The screen draws "label:value" for each entry, so
    * cheatValues needs at least as many slots.
    */
   private static String[] cheatLabels = new String[]{"Unlock All Level", "FLY", "GOLD", "Level Complete", "Show Actor Rect", "Show FPS & HEAP",
                                                      "Show Enemys Action", "Show Phy", "Super attack No Limit"};
   private static boolean actionPending;
   private static boolean backRequested;
   private static int dialogId;
   private static String statusText;
   private static int dialogSelection;
   private static boolean comboReady;
   private static boolean cursorMoved;
   private static boolean hasBonusB;
   private static int currentCinematic;
   /**
    * Used by GameEngine code outside this excerpt, if at all; nothing shown reads or writes it.
    */
   private static int[] frameCounters;
   private static byte[] bitBuffer;
   private static int[] cachedRows;
   static boolean clickable;
   static Actor activeScene;
   /**
    * Look-ahead distance added to the camera target; it grows by cameraStep each frame and is
    * capped at LayoutConstants.iconSize.
    */
   private static int cameraDelay;
   /**
    * The facing that the look-ahead follows. A value of 1 pushes the target right; anything else
    * pushes it left.
    */
   private static int lastFacing;
   /**
    * Last look-ahead target X. It is reused unchanged while a turn is being debounced.
    */
   private static int cameraX3;
   /**
    * Countdown, reduced by frameTime, before a new facing is accepted. It reloads to 300 whenever
    * the facing matches lastFacing.
    */
   static int cameraLock;
   private static boolean cameraLocked;
   /**
    * Amount added to cameraDelay each frame; it starts fast and decays, see updateCamera.
    */
   private static int cameraStep;
   static boolean cameraEnabled;
   /**
    * randomY, randomSpeed and colOffsets must hold at least 64 entries before initRandomTables
    * fills them.
    */
   private static int[] randomY;
   private static int[] randomSpeed;
   private static int[] colOffsets;
   private static int[] baseColors;
   /**
    * Two tables of 4096 entries. Each starts filled with the matching baseColors value.
    */
   private static int[][] colorTables;
   private static boolean fromSave;
   public static boolean exitRequested3;
   public static boolean goldMode;
   public static boolean isDebugMode;
   private static boolean showFps;
   private static boolean isCountingDown;
   private static boolean showPhysics;
   public static boolean finishedFlag;
   /**
    * Text for the toggle rows, rebuilt by refreshCheatValues after every toggle.
    */
   private static String[] cheatValues;
   private static boolean hasMusicChoice;
   private static boolean exitRequested;
   /**
    * Hit boxes for the seven menu slots. Entries for hidden optional slots stay null, and the
    * input loop skips them.
    */
   private static int[][] menuRects;
   private static boolean comboTriggered;
   private static long[] holdTimes;
   private static long[] maxTimeSpent;
   private static boolean effectsPending;
   private static boolean menuConfirmed;
   private static boolean hintShown;
   private static byte chapterStart;
   public static int cameraX2;
   public static int cameraY2;
   /**
    * Id of the actor whose bounds box the camera; -1 means no battlezone and the scroll limits
    * apply.
    */
   public static int activeBattlezone;
   private static boolean continueChosen;
   /**
    * Chooses the one scroll limit updateCamera uses: true stops the camera at cameraLeft, false
    * stops its right edge at cameraRight.
    */
   public static boolean trailX;
   public static boolean stateFlag;
   public static FrameSet[] sprites;
   public static FrameSet layerOne;
   public static FrameSet glowSprite;
   public static FrameSet fourthLayer;
   private static Sprite activeMenu2;
   private static Sprite secondarySprite;
   public static int barSlideX;
   public static int healthCounter;
   public static int playerZ;
   public static int comboCount2;
   private static int idleFrames;
   public static int bestScore;
   private static int coinsA;
   private static int elapsedB;
   private static int elapsedC;
   private static int ammo;
   private static boolean shotFired;
   static int cameraRight;
   static int cameraLeft;
   private static boolean menuDirty;
   public static int controlMode;
   private static boolean closing;
   public static int currentLevel;
   public static Actor camera;
   public static Actor playerEntity;
   public static int screenWidth2;
   public static int screenHeight2;
   /**
    * Save record. Bytes 20 to 35 hold coinsA, elapsedB, elapsedC and ammo as four big-endian ints.
    * Byte 9 indexes directionOrder. Bytes 52 to 67 hold the per-icon flags reset on a new game.
    */
   private static byte[] configBytes;
   /**
    * Shake amplitude in pixels, set by setShake.
    */
   private static int dashDir;
   /**
    * Frames of shake left. It is counted down only in updateCamera's normal branch.
    */
   private static int dashFrames;

   // Positions are fixed point; toFixed/toPixels convert between pixels and that format.
   private static void updateCamera() {
      // Without an active scene the camera stays put. An active shake still moves the camera when
      // cameraEnabled is false.
      if (activeScene != null) {
         if (cameraEnabled || dashFrames > 0) {
            if (Actor.isTransitionMode()) {
               // In transition mode the camera drifts instead of chasing X: (v<<4)*62>>10 is
               // v*992/1024, so a scroll of 100 adds 96. The shift binds after the multiply.
               camera.posX += (Actor.getScrollX() << 4) * 62 >> 10;
               camera.posY += (Actor.currentLevel << 4) * 62 >> 10;
               // Only Y eases toward the scene in this mode.
               int targetY = GameCanvas.subPixels(activeScene.posY, cameraY2);
               camera.approachY(targetY, LayoutConstants.cameraEaseY);
               // Collision is resolved before the layers take the position, so no layer ever shows
               // an unresolved camera position.
               resolveCameraCollision();
               // Layer 0 is always placed; layers 1 to 3 are placed only when their FrameSet is
               // loaded. All four share the camera position, so there is no parallax.
               Sprite.setLayerPosition(0, GameCanvas.toPixels(camera.posX), GameCanvas.toPixels(camera.posY));
               if (layerOne != null) {
                  Sprite.setLayerPosition(1, GameCanvas.toPixels(camera.posX), GameCanvas.toPixels(camera.posY));
               }

               if (glowSprite != null) {
                  Sprite.setLayerPosition(2, GameCanvas.toPixels(camera.posX), GameCanvas.toPixels(camera.posY));
               }

               if (fourthLayer != null) {
                  Sprite.setLayerPosition(3, GameCanvas.toPixels(camera.posX), GameCanvas.toPixels(camera.posY));
               }

               updateViewBounds();
            } else {
               // The target puts the scene actor at (cameraX2, cameraY2) from the view's top-left
               // corner.
               int targetX = GameCanvas.subPixels(activeScene.posX, cameraX2);
               int targetY = GameCanvas.subPixels(activeScene.posY, cameraY2);
               // Cleared when a second easing pass should run after collision this frame.
               byte singleApproach = 1;
               if (activeScene == playerEntity) {
                  // The altitude is subtracted so the view rises with the player during a jump.
                  targetY = GameCanvas.subPixels(targetY - activeScene.altitude, LayoutConstants.buttonWidth);
                  // High in the air and still rising (negative verticalSpeed): aim lower, and run
                  // the easing twice this frame so the camera covers more ground.
                  if (playerEntity.altitude > GameCanvas.toFixed(180) && playerEntity.state != 101 && !Actor.alertPlayer && playerEntity.verticalSpeed < 0) {
                     targetY += LayoutConstants.buttonSpacing;
                     singleApproach = 0;
                  }

                  Actor boss = null;

                  // Takes the first unit in list 1 of type 41 that is alive, not frozen and has
                  // health left.
                  for (Actor unit = Actor.unitLists[1]; unit != null; unit = unit.next) {
                     if (!unit.dead && !unit.frozen && unit.health > 0 && unit.type == 41) {
                        boss = unit;
                        break;
                     }
                  }

                  if (boss != null) {
                     // keep both the player and the boss in view
                     targetX = GameCanvas.subPixels(activeScene.posX + boss.posX >> 1, cameraX2);
                     if (targetX + GameCanvas.toFixed(GameCanvas.getScreenWidth()) - GameCanvas.toFixed(20) < activeScene.posX) {
                        targetX = activeScene.posX - GameCanvas.toFixed(GameCanvas.getScreenWidth()) + GameCanvas.toFixed(20);
                     } else if (targetX + GameCanvas.toFixed(20) > activeScene.posX) {
                        targetX = activeScene.posX - GameCanvas.toFixed(20);
                     }
                  } else if (playerEntity.state != 101 && playerEntity.state != 102 && !playerEntity.frozen) {
                     // A turn is debounced. While the facing differs, the look-ahead freezes and
                     // cameraLock runs down by frameTime (about 6 frames at 50). Only at zero does
                     // lastFacing flip. Each frozen frame resets cameraStep to 30 px and
                     // cameraDelay to 0, so the new look-ahead starts from nothing.
                     if (playerEntity.facing != lastFacing) {
                        if (cameraLock > 0) {
                           cameraLock -= GameCanvas.frameTime;
                           cameraLocked = true;
                           cameraStep = GameCanvas.toFixed(30);
                           cameraDelay = 0;
                        } else {
                           lastFacing = playerEntity.facing;
                           cameraLocked = false;
                        }
                     } else {
                        cameraLock = 300;
                        cameraLocked = false;
                     }

                     // look ahead in the facing direction
                     if (!cameraLocked) {
                        // With the step starting at 30 px: delay goes to 30 and the step to 10,
                        // then delay 40 and the step drops to 2. From then on it creeps by 2 px a
                        // frame, capped at iconSize.
                        cameraDelay += cameraStep;
                        if (cameraStep > GameCanvas.toFixed(10)) {
                           cameraStep -= GameCanvas.toFixed(20);
                        } else {
                           cameraStep = GameCanvas.toFixed(2);
                           if (cameraStep <= 0) {
                              cameraStep = 0;
                           }

                           if (cameraDelay > LayoutConstants.iconSize) {
                              cameraDelay = LayoutConstants.iconSize;
                           }
                        }

                        if (lastFacing == 1) {
                           cameraX3 = GameCanvas.addPixels(targetX, cameraDelay);
                        } else {
                           cameraX3 = GameCanvas.subPixels(targetX, cameraDelay);
                        }
                     }

                     // While a turn is locked, cameraX3 still holds the old target, so the camera
                     // holds still horizontally.
                     targetX = cameraX3;
                  }
               }

               // Bounds are read as left, top, right, bottom in fixed point, and the whole screen
               // is kept inside them. If the zone is narrower than the screen, the right-edge
               // check wins because it runs second.
               if (activeBattlezone != -1) {
                  Actor zone;
                  if ((zone = Actor.findById(activeBattlezone)) != null) {
                     if (targetX < zone.bounds[0]) {
                        targetX = zone.bounds[0];
                     }

                     if (targetX + GameCanvas.toFixed(screenWidth2) > zone.bounds[2]) {
                        targetX = zone.bounds[2] - GameCanvas.toFixed(screenWidth2);
                     }

                     if (targetY < zone.bounds[1]) {
                        targetY = zone.bounds[1];
                     }

                     if (targetY + GameCanvas.toFixed(screenHeight2) > zone.bounds[3]) {
                        targetY = zone.bounds[3] - GameCanvas.toFixed(screenHeight2);
                     }
                  }
               } else if (trailX && targetX < cameraLeft) {
                  targetX = cameraLeft;
               } else if (!trailX && targetX > cameraRight - GameCanvas.toFixed(GameCanvas.getScreenWidth())) {
                  targetX = cameraRight - GameCanvas.toFixed(GameCanvas.getScreenWidth());
               }

               int shakeX;
               int shakeY;
               // random(0, 2*dashDir) minus dashDir centres the offset on zero. It is added to the
               // target, not to the camera, so the easing softens it.
               if (dashFrames > 0) {
                  dashFrames--;
                  shakeX = GameCanvas.toFixed(GameCanvas.random(0, dashDir << 1) - dashDir);
                  shakeY = GameCanvas.toFixed(GameCanvas.random(0, dashDir << 1) - dashDir);
               } else {
                  shakeX = 0;
                  shakeY = 0;
               }

               // Keeps the view from going below the bottom of layer 0.
               int layerHeight = Sprite.getLayerHeight(0);
               if (targetY > GameCanvas.toFixed(layerHeight - screenHeight2)) {
                  targetY = GameCanvas.toFixed(layerHeight - screenHeight2);
               }

               // While paused only X follows; Y is held at the camera's current position.
               if (!Actor.isPaused()) {
                  camera.approachXY(targetX + shakeX, targetY + shakeY, LayoutConstants.bannerWidth);
               } else {
                  camera.approachXY(targetX + shakeX, camera.posY, LayoutConstants.bannerWidth);
               }

               // Runs between the two passes so the second pass starts from a resolved position.
               resolveCameraCollision();
               if (singleApproach == 0) {
                  if (!Actor.isPaused()) {
                     camera.approachXY(targetX + shakeX, targetY + shakeY, LayoutConstants.bannerWidth);
                  } else {
                     camera.approachXY(targetX + shakeX, camera.posY, LayoutConstants.bannerWidth);
                  }
               }

               Sprite.setLayerPosition(0, GameCanvas.toPixels(camera.posX), GameCanvas.toPixels(camera.posY));
               if (layerOne != null) {
                  Sprite.setLayerPosition(1, GameCanvas.toPixels(camera.posX), GameCanvas.toPixels(camera.posY));
               }

               if (glowSprite != null) {
                  Sprite.setLayerPosition(2, GameCanvas.toPixels(camera.posX), GameCanvas.toPixels(camera.posY));
               }

               if (fourthLayer != null) {
                  Sprite.setLayerPosition(3, GameCanvas.toPixels(camera.posX), GameCanvas.toPixels(camera.posY));
               }

               updateViewBounds();
            }
         }
      }
   }

   /**
    * Amplitude is in pixels and duration in camera frames. A new call replaces any shake still
    * running instead of adding to it.
    */
   static void setShake(int amplitude, int duration) {
      dashDir = amplitude;
      dashFrames = duration;
   }

   /**
    * Fills the 64-entry random tables, then replaces colorTables with new arrays on each call.
    * baseColors needs at least two entries.
    */
   private static void initRandomTables() {
      for (int index = 0; index < 64; ++index) {
         randomY[index] = GameCanvas.random(0, 241);
         randomSpeed[index] = GameCanvas.random(0, 321);
         colOffsets[index] = GameCanvas.random(5, 18);
      }

      colorTables = new int[2][];

      for (int table = 0; table < 2; ++table) {
         colorTables[table] = new int[4096];

         for (int entry = 0; entry < 4096; ++entry) {
            colorTables[table][entry] = baseColors[table];
         }
      }
   }

   private static boolean isButtonHit(int frame, int x, int y) {
      // The button only counts while the pointer query for this area, the full 400x240 view,
      // succeeds.
      if (GameCanvas.isPointerInArea(2, 0, 0, 400, 240)) {
         int[] rect = new int[4];
         sprites[21].getFrameRect(rect, frame, x, y, 0);
         // getFrameRect gives corner coordinates; subtracting turns right and bottom into width
         // and height for the rectangle test.
         rect[2] -= rect[0];
         rect[3] -= rect[1];
         return GameCanvas.isPointerInRect(rect);
      } else {
         return false;
      }
   }

   private static boolean isMenuButtonHit() {
      // Frame 59 sits at the left edge with its bottom at mid-height, the same place
      // runCheatScreen draws it.
      return isButtonHit(59, 0, GameCanvas.getScreenHeight() / 2 - sprites[21].frameHeight(59));
   }

   /**
    * Turns each flag into "YES" or "NO" at its row's index. It must run after any toggle, or the
    * list shows stale values.
    */
   private static void refreshCheatValues() {
      if (fromSave) {
         cheatValues[0] = "YES";
      } else {
         cheatValues[0] = "NO";
      }

      if (exitRequested3) {
         cheatValues[1] = "YES";
      } else {
         cheatValues[1] = "NO";
      }

      if (goldMode) {
         cheatValues[2] = "YES";
      } else {
         cheatValues[2] = "NO";
      }

      if (isDebugMode) {
         cheatValues[4] = "YES";
      } else {
         cheatValues[4] = "NO";
      }

      if (showFps) {
         cheatValues[5] = "YES";
      } else {
         cheatValues[5] = "NO";
      }

      if (isCountingDown) {
         cheatValues[6] = "YES";
      } else {
         cheatValues[6] = "NO";
      }

      if (showPhysics) {
         cheatValues[7] = "YES";
      } else {
         cheatValues[7] = "NO";
      }

      if (finishedFlag) {
         cheatValues[8] = "YES";
      } else {
         cheatValues[8] = "NO";
      }
   }

   // phase 0: init, 1: input, 2: paint
   private void runCheatScreen(int phase) {
      if (phase == 0) {
         // Uses at most seven visible rows for the list.
         itemCount = cheatLabels.length;
         setScrollPosition(7, cheatLabels.length);

         for (int index = 0; index < itemCount; ++index) {
            scratchBuffer[index] = index;
         }

         setLevel(2, 0, false);
         idleFrames = 1;
         lastIndex = 0;
      }

      if (phase == 1) {
         int key = GameCanvas.getKeyCode();
         if (backRequested) {
            backRequested = false;
            idleFrames = 1;
         } else if (key == 5 || key == 11 || key == 18 || isButtonHit(51, GameCanvas.getScreenWidth() - sprites[21].frameWidth(51), GameCanvas.getScreenHeight() / 2 - sprites[21].frameHeight(51))) {
            int levelArg = 0;
            switch(lastIndex) {
            case 0:
               fromSave = !fromSave;
               break;
            case 1:
               exitRequested3 = !exitRequested3;
               break;
            case 2:
               // Also mirrors the flag into effectsPending and drops earlier timings by allocating
               // new 8-slot arrays.
               goldMode = !goldMode;
               effectsPending = goldMode;
               holdTimes = new long[8];
               maxTimeSpent = new long[8];
               break;
            case 3:
               // Maps currentLevel 0 to 10 to the argument of command 114. Any other level sends
               // 0.
               switch(currentLevel) {
               case 0:
                  levelArg = 8;
                  break;
               case 1:
                  levelArg = 3;
                  break;
               case 2:
                  levelArg = 6;
                  break;
               case 3:
                  levelArg = 5;
                  break;
               case 4:
                  levelArg = 1;
                  break;
               case 5:
                  levelArg = 7;
                  break;
               case 6:
                  levelArg = 4;
                  break;
               case 7:
                  levelArg = 9;
                  break;
               case 8:
                  levelArg = 2;
                  break;
               case 9:
                  levelArg = 10;
                  break;
               case 10:
                  levelArg = 50;
               }

               runCommand(114, levelArg, -1, -1, -1);
               break;
            case 4:
               isDebugMode = !isDebugMode;
               break;
            case 5:
               showFps = !showFps;
               break;
            case 6:
               isCountingDown = !isCountingDown;
               break;
            case 7:
               showPhysics = !showPhysics;
               break;
            case 8:
               finishedFlag = !finishedFlag;
            }

            // Text is refreshed before the screen repaints.
            refreshCheatValues();
            transitionType = 3;
            actionPending = false;
         } else if (key == 19 || isButtonHit(14, SceneObjects.layouts[17][0][2], SceneObjects.layouts[17][0][3])) {
            setPendingIndex(menuTarget);
         }

         // Both halves reduce to a tap on the left button, whatever screenState is.
         if (screenState != 7 && isMenuButtonHit() || screenState == 7 && isMenuButtonHit()) {
            if (screenState != 21) {
               startStage21();
            }

            // move to the next selectable entry, wrapping around
            do {
               // Advances the cursor, scrolling once it passes the last visible row. With 7 rows
               // and scrollOffset 0, moving from 6 to 7 sets scrollOffset to 1. Past the end it
               // wraps to row 0 and the top, then keeps going while the row is marked skipped.
               if (++lastIndex > scrollOffset + visibleRows - 1) {
                  ++scrollOffset;
               }

               if (lastIndex == itemCount) {
                  lastIndex = 0;
                  scrollOffset = 0;
               }
            } while((scratchBuffer[lastIndex] & 0x80000000) == Integer.MIN_VALUE);

            menuDirty = true;
         }
      }

      if (phase == 2) {
         GameCanvas.setColor(0);
         GameCanvas.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
         GameCanvas.setColor(16711680);
         // The outline sits on row lastIndex; rows are 20 px apart starting at y 30, the same
         // spacing the labels use.
         GameCanvas.drawRect(0, 30 + lastIndex * 20, GameCanvas.getScreenWidth() - 1, 15);

         for (int index = 0; index < cheatLabels.length; ++index) {
            drawText(1, 0, cheatLabels[index] + ":" + cheatValues[index], GameCanvas.getScreenWidth() >> 1, 30 + index * 20, 17);
         }

         // The buttons are drawn where isMenuButtonHit and the confirm test look for them.
         sprites[21].drawFrame(GameCanvas.graphics, 59, 0, GameCanvas.getScreenHeight() / 2 - sprites[21].frameHeight(59), 0);
         sprites[21].drawFrame(GameCanvas.graphics, 51, GameCanvas.getScreenWidth() - sprites[21].frameWidth(51), GameCanvas.getScreenHeight() / 2 - sprites[21].frameHeight(51), 0);
      }
   }

   // phase 0: init, 1: input, 2: paint, 3: save cursor
   private void runLevelSelect(int phase) {
      if (phase == 0) {
         menuConfirmed = false;
         // Rebuilds scene group 0 and shows the first seven buttonIds in group 4.
         SceneObjects.reset(0);
         SceneObjects.init(0);
         sprites[4] = null;
         Actor.matchOver = false;
         controlMode = -1;
         showMenu(0, buttonIds, 7);
         // The top entry becomes the new-game choice (419) when configBytes[9] is 0, and the
         // resume choice (77) otherwise.
         if (configBytes[9] == 0) {
            SceneObjects.setValue(4, 8, 419);
         } else {
            SceneObjects.setValue(4, 8, 77);
         }

         if (bestScore == 0) {
            SceneObjects.setEnabled(47, false);
         }

         SceneObjects.currentSlot = 1;
         if (Features.isExtraEnabled()) {
            hasMusicChoice = true;
         } else {
            hasMusicChoice = false;
         }

         // Slots 5 and 6 appear only when their feature checks pass. Otherwise their state and
         // value are cleared and their box stays null.
         menuRects = new int[7][4];
         menuRects[0] = buildHitBox(4, 1, 1);
         menuRects[1] = buildHitBox(4, 2, 1);
         menuRects[2] = buildHitBox(4, 3, 1);
         menuRects[3] = buildHitBox(4, 4, 1);
         if (Features.isBonusEnabled()) {
            menuRects[4] = buildHitBox(4, 5, 1);
         } else {
            SceneObjects.setState(4, 5, 0);
            SceneObjects.setValue(4, 12, -1);
         }

         if (hasMusicChoice) {
            menuRects[5] = buildHitBox(4, 6, 1);
         } else {
            SceneObjects.setState(4, 6, 0);
            SceneObjects.setValue(4, 13, -1);
         }

         menuRects[6] = buildHitBox(4, 7, 1);
         setLevel(-1, 0, false);
         idleFrames = 1;
         if (Features.isActive()) {
            // Byte 48 mirrors Features.isActive() so the save records it.
            configBytes[48] = 1;
         } else {
            configBytes[48] = 0;
         }

         menuDirty = true;
      }

      if (phase == 3) {
         // Stores the cursor so the menu can return to the same entry.
         savedCursors[0] = lastIndex;
      }

      if (phase == 1) {
         // Calls switchStage each frame until currentCinematic reports 19.
         if (closing) {
            int stage = 19;
            switchStage(0, stage, false);
            if (currentCinematic == 19) {
               closing = false;
            }
         }

         for (int slot = 0; slot < menuRects.length; ++slot) {
            // A pointer over an enabled slot selects it and confirms this frame. When boxes
            // overlap, the later slot wins.
            if (SceneObjects.getState(4, slot + 1) != 0 && menuRects[slot] != null && isInsideRect(2, menuRects[slot])) {
               SceneObjects.currentSlot = slot;
               comboTriggered = true;
            }
         }

         // Set when a dialog closes. Dialog 25 with answer 1 exits the app; dialog 71 with answer
         // 1 starts a new game.
         if (backRequested) {
            backRequested = false;
            idleFrames = 1;
            if (dialogId == 25 && dialogSelection == 1) {
               GameCanvas.exitApp();
               return;
            }

            if (dialogId == 71 && dialogSelection == 1) {
               // start a new game: clear the saved progress
               transitionType = 5;
               coinsA = 0;
               barSlideX = 0;
               elapsedB = 0;
               healthCounter = 0;
               elapsedC = 0;
               playerZ = 0;
               ammo = 0;
               Actor.score = 0;
               comboCount2 = 0;
               configBytes[36] = 3;
               Actor.rightBound = 3;
               configBytes[9] = 0;
               // Each int is stored high byte first: 0x01020304 becomes 1, 2, 3, 4. On this path
               // every value is 0.
               configBytes[20] = (byte)(coinsA >> 24);
               configBytes[21] = (byte)(coinsA >>> 16);
               configBytes[22] = (byte)(coinsA >>> 8);
               configBytes[23] = (byte)coinsA;
               configBytes[24] = (byte)(elapsedB >> 24);
               configBytes[25] = (byte)(elapsedB >>> 16);
               configBytes[26] = (byte)(elapsedB >>> 8);
               configBytes[27] = (byte)elapsedB;
               configBytes[28] = (byte)(elapsedC >> 24);
               configBytes[29] = (byte)(elapsedC >>> 16);
               configBytes[30] = (byte)(elapsedC >>> 8);
               configBytes[31] = (byte)elapsedC;
               configBytes[32] = (byte)(ammo >> 24);
               configBytes[33] = (byte)(ammo >>> 16);
               configBytes[34] = (byte)(ammo >>> 8);
               configBytes[35] = (byte)ammo;

               // Only icon slot 0 is flagged 1. All eight entries at 60 and above become -1.
               for (int icon = 0; icon < iconIds.length; ++icon) {
                  if (icon == 0) {
                     configBytes[52] = 1;
                  } else {
                     configBytes[52 + icon] = 0;
                  }

                  configBytes[60 + icon] = -1;
               }

               // The reset is written before the switch, which sends the game to screen 13 through
               // pending index 4.
               saveData(false);
               currentLevel = 0;
               nextScreen = 13;
               screenMode = 1;
               setPendingIndex(4);
            }
         } else {
            // shotFired blocks key confirms until the pointer is released.
            if (GameCanvas.getPointerState() == -1 && shotFired) {
               shotFired = false;
               GameCanvas.releasePointer();
            }

            int key;
            if (((key = GameCanvas.getKeyCode()) == 18 || key == 5 || key == 11) && !shotFired || comboTriggered) {
               comboTriggered = false;
               startStage22();
               int itemId;
               // The value read from group 4, slot 7, chooses the action.
               if ((itemId = SceneObjects.getValue(4, 7)) == 430) {
                  savedCursors[8] = 0;
                  transitionType = 4;
                  nextScreen = 25;
                  activeMenu2.startAnimation(2, 1);
               } else if (itemId == 33) {
                  clickable = false;
                  savedCursors[0] = lastIndex;
                  continueChosen = false;
                  // Without progress it resets and starts at once. With progress, dialog 71 asks
                  // first, and its yes answer takes the same reset in the backRequested branch.
                  if (configBytes[9] == 0) {
                     transitionType = 5;
                     coinsA = 0;
                     barSlideX = 0;
                     elapsedB = 0;
                     healthCounter = 0;
                     elapsedC = 0;
                     playerZ = 0;
                     ammo = 0;
                     Actor.score = 0;
                     comboCount2 = 0;
                     configBytes[36] = 3;
                     Actor.rightBound = 3;
                     configBytes[9] = 0;
                     configBytes[20] = (byte)(coinsA >> 24);
                     configBytes[21] = (byte)(coinsA >>> 16);
                     configBytes[22] = (byte)(coinsA >>> 8);
                     configBytes[23] = (byte)coinsA;
                     configBytes[24] = (byte)(elapsedB >> 24);
                     configBytes[25] = (byte)(elapsedB >>> 16);
                     configBytes[26] = (byte)(elapsedB >>> 8);
                     configBytes[27] = (byte)elapsedB;
                     configBytes[28] = (byte)(elapsedC >> 24);
                     configBytes[29] = (byte)(elapsedC >>> 16);
                     configBytes[30] = (byte)(elapsedC >>> 8);
                     configBytes[31] = (byte)elapsedC;
                     configBytes[32] = (byte)(ammo >> 24);
                     configBytes[33] = (byte)(ammo >>> 16);
                     configBytes[34] = (byte)(ammo >>> 8);
                     configBytes[35] = (byte)ammo;
                     saveData(false);
                     currentLevel = 0;
                     nextScreen = 13;
                     screenMode = 1;
                     setPendingIndex(4);
                  } else {
                     transitionType = 5;
                     showMessage(71, 0, true);
                  }
               } else if (itemId == 77) {
                  clickable = false;
                  continueChosen = false;
                  // Resumes at the level found by passing directionOrder[configBytes[9]] through
                  // normalizeKey.
                  currentLevel = normalizeKey(directionOrder[configBytes[9]]);
                  GameCanvas.selectOption(hitCount);
                  nextScreen = 13;
                  screenMode = 1;
                  setPendingIndex(4);
               } else if (itemId == 49 || itemId == 50 || itemId == 51) {
                  closeStage(0);
                  chapterStart = 1;
                  saveData(false);
                  setPendingIndex(26);
               } else if (itemId == 420 && hasMusicChoice) {
                  exitRequested = true;
                  closeStage(0);
                  saveData(false);
                  setPendingIndex(26);
               } else if (itemId == 45) {
                  continueChosen = true;
                  clickable = false;
                  savedCursors[6] = 0;
                  transitionType = 4;
                  nextScreen = 7;
                  // Submenu choices play animation 2 on activeMenu2 instead of calling
                  // setPendingIndex directly.
                  activeMenu2.startAnimation(2, 1);
               } else if (itemId == 38) {
                  savedCursors[2] = 0;
                  transitionType = 4;
                  nextScreen = 8;
                  activeMenu2.startAnimation(2, 1);
               } else if (itemId == 43) {
                  transitionType = 5;
                  showMessage(25, 0, true);
               } else if (itemId == 44) {
                  closeStage(0);
                  nextScreen = 17;
                  screenMode = 1;
                  setPendingIndex(4);
               } else if (itemId == 419) {
                  clickable = true;
                  continueChosen = false;
                  transitionType = 5;
                  coinsA = 0;
                  barSlideX = 0;
                  elapsedB = 0;
                  healthCounter = 0;
                  elapsedC = 0;
                  playerZ = 0;
                  ammo = 0;
                  Actor.score = 0;
                  comboCount2 = 0;
                  configBytes[36] = 3;
                  Actor.rightBound = 3;
                  configBytes[9] = 0;
                  configBytes[20] = (byte)(coinsA >> 24);
                  configBytes[21] = (byte)(coinsA >>> 16);
                  configBytes[22] = (byte)(coinsA >>> 8);
                  configBytes[23] = (byte)coinsA;
                  configBytes[24] = (byte)(elapsedB >> 24);
                  configBytes[25] = (byte)(elapsedB >>> 16);
                  configBytes[26] = (byte)(elapsedB >>> 8);
                  configBytes[27] = (byte)elapsedB;
                  configBytes[28] = (byte)(elapsedC >> 24);
                  configBytes[29] = (byte)(elapsedC >>> 16);
                  configBytes[30] = (byte)(elapsedC >>> 8);
                  configBytes[31] = (byte)elapsedC;
                  configBytes[32] = (byte)(ammo >> 24);
                  configBytes[33] = (byte)(ammo >>> 16);
                  configBytes[34] = (byte)(ammo >>> 8);
                  configBytes[35] = (byte)ammo;
                  saveData(false);
                  currentLevel = 0;
                  nextScreen = 13;
                  screenMode = 1;
                  setPendingIndex(4);
               } else if (itemId == 39) {
                  hintShown = true;
                  transitionType = 4;
                  nextScreen = 21;
                  activeMenu2.startAnimation(2, 1);
               }
            }
         }

         // Runs every input frame, including frames with no confirm.
         updateGameMenu(true);
      }

      if (phase == 2) {
         boolean active = Features.isActive();
         // Groups 18 and 4 are redrawn, in that order, only when something may have changed or a
         // full redraw is due, and never while the menu is hidden.
         if ((menuDirty || active || GameCanvas.fullRedraw) && !menuHidden) {
            SceneObjects.draw(18);
            SceneObjects.draw(4);
         }
      }
   }

}
