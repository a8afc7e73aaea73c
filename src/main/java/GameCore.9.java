/*
 * Runs the game's menu screens and its per-frame camera and label logic, all from shared static
 * state. Each screen handler is called with a step: 0 builds its menu items, 1 polls input and
 * acts on the chosen item, and 2 redraws. Some handlers also take step 3, which stores the cursor
 * in mapState. Choosing an item mostly sets itemCount, levelId, phase or setLevel to pass control
 * on, and starting a game clears the run counters. updateCamera moves avatarSprite toward a point
 * led ahead of the followed actor, clamps it to zone or level edges, pushes it out of blocking
 * actors and then moves layer 1 to match.
 */
import javax.microedition.lcdui.Graphics;

public final class GameCore extends Settings implements GameSettings, LayoutConstants {

   public static int x;
   private static int bonusTimer;
   public static int phase;
   public static int levelId;
   private static boolean isReady;
   private static boolean isLoaded;
   private static boolean isActive;
   private static int lastKey = -1;
   /**
    * Remembered cursor positions per screen: runMenuScreen restores its cursor from entry 6 and
    * runSettingsScreen from entry 3, while the start and level screens record into entries 11 and
    * 0.
    */
   private static int[] mapState = new int[12];
   // the low 28 bits of each entry hold the text id of a menu item
   private static int[] itemFlags = new int[30];
   /**
    * Index into itemFlags of the highlighted menu item, compared against text ids after masking.
    */
   private static int cursorIndex;
   private static int itemCount;
   /**
    * In runSettingsScreen, 1 is the top list, and 2 and 3 are the two yes/no questions whose
    * answers live in bits 1 and 2 of saveData[1].
    */
   private static int inputState;
   /**
    * Result of pollInput: 5, 11 and 18 all count as confirming the item, 19 leaves for another
    * screen, and 3 and 4 step the menu screen's selection down and up.
    */
   private static int hitResult;
   /**
    * Text ids of the level screen's items; runLevelScreen matches the chosen item against these
    * same values.
    */
   private static int[] colorTable = {126, 76, 132, 38, 49, 128};
   private static int[] buttonIds = {33, 45};
   /**
    * Indexed by saveData[9]; runLevelScreen maps an entry of 5 to 4, and length minus 2 is the
    * highest choice runMenuScreen offers once debugDraw is set.
    */
   public static final int[] directionIds = {0, 1, 2, 3, 4, 5};
   private static int[] bgItemIds = {88, 89, 90, 91, 92, 92};
   /**
    * runMenuScreen draws description text 104 plus the entry at hintCount.
    */
   private static int[] indexMap = {0, 1, 2, 3, 4, 5};
   private static int[] animFrames3 = {130, 129, 31, 38};
   private static int[] buttonStates;
   private static int[] bonusIds;
   private static int[] cursorIds;
   private static int[] exitIds;
   private static boolean isHelpShown;
   private static boolean actionPressed;
   private static int keyCode;
   private static int bestScore;
   static int cinematicVariant;
   /**
    * The actor updateCamera follows; while it is null the camera does not move.
    */
   private static Actor activeSprite;
   private static boolean hasTarget;
   private static int cameraStyle;
   private static int bannerFrames;
   /**
    * Facing value the camera currently leads toward; it only catches up with cinematicActor.x
    * after actionTimer runs out.
    */
   private static int exp;
   /**
    * Lead-adjusted target x, kept between frames so the old lead holds while a facing change is
    * pending.
    */
   private static int kills;
   static int actionTimer;
   private static boolean actionLocked;
   static boolean cameraActive;
   private static int hintCount;
   private static long elapsedTicks;
   public static long score;
   private static int bulletCount;
   public static int levelIndex;
   private static boolean endingShown;
   private static boolean altMode;
   private static int centerX;
   private static int centerY;
   /**
    * Id of the actor whose bounds clamp the camera, or -1 for no zone.
    */
   public static int activeBattlezoneId;
   private static boolean hardMode;
   public static boolean facingLeft;
   public static LevelLayer[] sprites;
   private static Camera animPlayer;
   public static int curSlot;
   private static int coinCount;
   private static int keyCount;
   public static int livesLeft;
   private static int dialogStep;
   private static int scoreValue;
   private static int recordLow;
   private static int bulletSpeed;
   private static int enemyCount;
   private static boolean inputLocked;
   private static boolean isEditMode;
   private static int[] itemSizes;
   static int levelMaxX;
   static int edgeCounter;
   private static boolean needsRedraw;
   public static int battlezoneState;
   public static int lastScore;
   private static boolean inLevelSetup;
   public static int levelIndex2;
   public static Actor avatarSprite;
   public static Actor cinematicActor;
   public static int screenWidth;
   public static int screenHeight;
   private static byte[] saveData;
   private static Camera progressBar;
   private static int barValue;
   private static int barMax;
   public static String appVersion;
   /**
    * Result of wrapping the message; entry 0 becomes barMax.
    */
   private static short[] hintBounds;
   public static int barStep;
   private static int barState;
   static int liveCounter;
   private static boolean action3Held;
   private static int curPointerX;
   private static int curPointerY;
   /**
    * Each entry holds four rectangle values passed to isPointInRect; runLevelScreen expects them
    * touched in array order.
    */
   private static int[][] pathPoints;
   /**
    * Once set, runMenuScreen lets the selection reach every entry of directionIds but the last,
    * not just the unlocked ones.
    */
   private static boolean debugDraw;
   private static int pathLength;
   /**
    * Time of the last correct touch in the path; more than 3000 ms after it the path restarts.
    */
   private static long lastStepTime;

   /**
    * Puts the avatar into animation 23 and clears lastKey. It stops cinematicActor's motion only
    * when cinematicVariant is negative, then unfreezes and reactivates it. setScreen(0) here also
    * saves the previous battlezoneState in lastScore.
    */
   private static void resetLevelState() {
      avatarSprite.setAnimation(23, -1);
      lastKey = -1;
      if(cinematicVariant < 0) {
         cinematicActor.setMotion(0);
      }

      setScreen(0);
      cinematicActor.inactive = false;
      cinematicActor.frozen = false;
   }

   static void updateObjectState(int objectId, int animation, int mode, int extra) {
      // An id with no actor is ignored.
      Actor actor = Actor.findById(objectId);
      if(actor != null) {
         actor.setAnimation(animation, mode);
      }

   }

   /**
    * Draws each group-1 actor's label above it. The raise starts at 49, grows for some types, and
    * also subtracts altitude shifted right by 8 and a further 18. Example in edit mode: a type 5
    * actor in animation state 1 with cameraStyle 0 gets 49 + 25 - 15 = 59, so with altitude 2560
    * its label sits at screenY - 59 - 10 - 18 = screenY - 87.
    */
   private static void drawObjectLabels() {
      Actor actor;
      int offset;
      // In edit mode every actor with a label id of 0 or more is drawn; otherwise only those whose
      // labelTimer is still positive.
      if(isEditMode) {
         for(actor = Actor.groups[1]; actor != null; actor = actor.next) {
            offset = 49;
            if(actor.type == 27 || actor.type == 18 || actor.type == 2 && (actor.subtype == 16 || actor.subtype == 9)) {
               offset += 15;
            }

            if(actor.type == 2 && actor.subtype == 15) {
               ;
            }

            if(actor.type == 5 || actor.type == 35) {
               offset += 25;
               if(actor.type == 5 && (actor.animation.getState() == 1 || actor.animation.getState() == 2 || actor.animation.getState() == 0)) {
                  offset -= 15;
               }

               // These two camera styles cancel the extra 25.
               if(cameraStyle == 1 || cameraStyle == 3) {
                  offset -= 25;
               }
            }

            if(actor.labelId >= 0) {
               drawLabel(actor.labelId, actor.x, actor.screenX, actor.screenY - offset - (actor.altitude >> 8) - 18);
            }
         }
      } else {
         for(actor = Actor.groups[1]; actor != null; actor = actor.next) {
            if(actor.labelTimer > 0) {
               // The timer counts down by the frame time even on the frame it crosses zero, so the
               // label is drawn one last time.
               actor.labelTimer -= Settings.frameTime;
               offset = 49;
               if(actor.type == 27 || actor.type == 18) {
                  offset += 15;
               }

               if(actor.type == 5 || actor.type == 35) {
                  offset += 25;
                  if(actor.type == 5 && (actor.animation.getState() == 1 || actor.animation.getState() == 2 || actor.animation.getState() == 0)) {
                     offset -= 15;
                  }
               }

               drawLabel(actor.labelId, actor.x, actor.screenX, actor.screenY - offset - (actor.altitude >> 8) - 18);
               // When the label expires during state 1, setScreen(lastScore) swaps the two values:
               // state 1 with lastScore 0 becomes state 0 with lastScore 1.
               if(battlezoneState == 1 && actor.labelTimer <= 0) {
                  actor.labelId = -1;
                  setScreen(lastScore);
               }
            }
         }

      }
   }

   private static void drawScreen() {
      Graphics graphics = Settings.canvas;
      drawHud(graphics);
   }

   /**
    * Draws a 7-pixel-high bar 56 or 112 wide: first a full-width background, then a fill of value
    * * width / max, so max must not be zero. With colored set, the fill colour depends on which
    * third of max the value is in. Example: max 90, value 40 gives 40 < 60 and 40 >= 30, so the
    * middle colour, and a fill of 40 * 112 / 90 = 49 on the large bar.
    */
   private static void drawProgressBar(int left, int top, int max, int value, boolean small, boolean colored) {
      int color = 260821;
      if(value < max * 2 / 3 && value >= max / 3 && colored) {
         color = 16752133;
      } else if(value < max / 3 && colored) {
         color = 15074565;
      }

      int width = small?56:112;
      fillRect(Settings.canvas, left, top, width, 7, 0);
      fillRect(Settings.canvas, left, top, value * width / max, 7, color);
      // Restores the full 400 by 240 clip that the other drawing code also uses.
      Settings.setClip(0, 0, 400, 240);
   }

   /**
    * Saves the outgoing state in lastScore unless the new screen is 3 or the state is unchanged.
    * Passing through screen 3 therefore keeps the state to return to. Screen 2 also switches the
    * avatar to animation 22.
    */
   static void setScreen(int screen) {
      if(screen != 3 && battlezoneState != screen) {
         lastScore = battlezoneState;
      }

      switch(screen) {
      case 2:
         avatarSprite.setAnimation(22, -1);
         break;
      default:
         break;
      }

      battlezoneState = screen;
   }

   /**
    * Stores the message, wraps it with font 3 and restarts progressBar from value 0. bannerFrames
    * also goes back to zero, so the banner begins again.
    */
   private static void setMessage(String message) {
      appVersion = message;
      barStep = 3;
      hintBounds = sprites[3].wrapLines(appVersion, 290, 50);
      barMax = hintBounds[0];
      barValue = 0;
      barState = 1;
      progressBar.start(3, 1);
      bannerFrames = 0;
   }

   /**
    * Works in coordinates shifted left by 8 (posX >> 8 is used for the layer). The target starts
    * as the followed actor's position offset by the screen centre. For cinematicActor it is lifted
    * by altitude and led ahead in the facing direction, then clamped and pushed out of blocking
    * areas before layer 1 is moved.
    */
   private static void updateCamera() {
      if(activeSprite == null) {
         return;
      }

      if(!cameraActive) {
         return;
      }

      int targetX = Settings.offsetBack(activeSprite.posX, centerX);
      int targetY = Settings.offsetBack(activeSprite.posY, centerY);
      boolean settled = true;
      if(activeSprite == cinematicActor && Actor.lockTimer <= 0) {
         targetY = Settings.offsetBack(targetY - activeSprite.altitude, GameSettings.CAMERA_OFFSET_Y);
         // High altitude with negative velocityY drops the target further and marks the move
         // unsettled, so moveTo runs again after the block push-out.
         if(cinematicActor.altitude > 46080 && cinematicActor.state != 99 && cinematicActor.state != 101 && !Actor.cameraLocked && cinematicActor.velocityY < 0) {
            targetY += GameSettings.CAMERA_DROP;
            settled = false;
         }

         if(cinematicActor.state != 101 && cinematicActor.state != 102 && !cinematicActor.inactive) {
            // a change of facing only takes effect after it has lasted for a while
            if(cinematicActor.x != exp) {
               // Example with frameTime 50: the timer goes 300, 250 … 0 over six differing frames,
               // and the new facing is adopted on the seventh.
               if(actionTimer > 0) {
                  actionTimer -= Settings.frameTime;
                  actionLocked = true;
               } else {
                  exp = cinematicActor.x;
                  actionLocked = false;
               }
            } else {
               actionTimer = 300;
               actionLocked = false;
            }

            // While locked, kills keeps the old lead so the view does not swing on a brief turn.
            if(!actionLocked) {
               if(exp == 1) {
                  kills = Settings.offsetAhead(targetX, GameSettings.CAMERA_LEAD);
               } else {
                  kills = Settings.offsetBack(targetX, GameSettings.CAMERA_LEAD);
               }
            }

            targetX = kills;
         }
      }

      Actor zone;
      if(activeBattlezoneId != -1) {
         zone = Actor.findById(activeBattlezoneId);
         if(zone != null) {
            // The zone lets the view reach 20480 past its left and right bounds but holds it
            // strictly inside vertically. Example: bounds[0] 100000 and target 70000 give a target
            // of 79520.
            if(targetX < zone.bounds[0] - 20480) {
               targetX = zone.bounds[0] - 20480;
            }

            if(targetX + (screenWidth << 8) > zone.bounds[2] + 20480) {
               targetX = zone.bounds[2] - (screenWidth << 8) + 20480;
            }

            if(targetY < zone.bounds[1]) {
               targetY = zone.bounds[1];
            }

            if(targetY + (screenHeight << 8) > zone.bounds[3]) {
               targetY = zone.bounds[3] - (screenHeight << 8);
            }
         }
      } else if(facingLeft && targetX < edgeCounter - 20480) {
         targetX = edgeCounter - 20480;
      } else if(!facingLeft && targetX > levelMaxX - 102400 + 20480) {
         targetX = levelMaxX - 102400 + 20480;
      }

      avatarSprite.moveTo(targetX, targetY, GameSettings.CAMERA_SPEED);

      // keep the view out of blocking areas
      for(Actor block = Actor.groups[6]; block != null; block = block.next) {
         // The view box is 102400 by 61440 (400 and 240 shifted by 8) from avatarSprite's
         // position; any active blocker overlapping it is handled.
         if(!block.inactive && !block.removed && block.bounds[0] < avatarSprite.posX + 102400 && block.bounds[2] > avatarSprite.posX && block.bounds[1] < avatarSprite.posY + 61440 && block.bounds[3] > avatarSprite.posY) {
            // Wider-than-tall blocks push the view vertically and others horizontally, to
            // whichever side of the block the view's middle (posY + 30720 or posX + 51200) lies
            // on.
            if(block.bounds[2] - block.bounds[0] > block.bounds[3] - block.bounds[1]) {
               if(block.bounds[1] < avatarSprite.posY + 30720) {
                  avatarSprite.posY = block.bounds[3];
               } else {
                  avatarSprite.posY = block.bounds[1] - 61440;
               }
            } else if(block.bounds[0] < avatarSprite.posX + 51200) {
               avatarSprite.posX = block.bounds[2];
            } else {
               avatarSprite.posX = block.bounds[0] - 102400;
            }
         }
      }

      if(!settled) {
         avatarSprite.moveTo(targetX, targetY, GameSettings.CAMERA_SPEED);
      }

      // The layer is positioned in pixels, with 50 added to y.
      Camera.moveLayer(1, avatarSprite.posX >> 8, (avatarSprite.posY >> 8) + 50);
   }

   private static void loadSettings() {
      // Any exception skips the remaining steps and is swallowed. Clearing saveData[1] clears both
      // option bits that runSettingsScreen sets.
      try {
         initSlots();
         resetSlots();
         Settings.loadResource("/1", 0, 1);
         Settings.setEncoding("UTF-8");
         saveData[1] = 0;
         endingShown = false;
      } catch (Exception e) {
         ;
      }

   }

   private void openPage() {
      try {
         String path;
         // The text path is "/" followed by the language code for saveData[0]; a failed load
         // leaves the text as it was.
         Settings.loadText(path = (new StringBuffer()).append("/").append(Settings.languageCode(saveData[0])).toString(), 0);
      } catch (Exception e) {
         return;
      }
   }

   /**
    * Step 0 lists the two buttonIds items. In step 1 a confirmed item 33 starts a new game when
    * saveData[9] is 0 and otherwise calls enterMode, and item 45 sets hard mode and goes to
    * levelId 7. Both then call moveToSlot(0, 8, false). Step 2 draws the background and the HUD.
    */
   private void runStartScreen(int step) {
      if(step == 0) {
         lastKey = 2;
         setMenuItems(11, buttonIds, 2, 1);
      } else {
         if(step == 1) {
            pollInput();
            if(actionPressed) {
               actionPressed = false;
               dialogStep = 1;
               // keyCode 70 with bestScore 1 starts a fresh run: counters cleared, three lives,
               // saveData[9] reset, and four ints stored before saveProgress.
               if(keyCode == 70 && bestScore == 1) {
                  mapState[11] = 0;
                  itemCount = 5;
                  levelIndex2 = 0;
                  applyIfEnabled(0);
                  levelId = 14;
                  phase = 1;
                  setLevel(4);
                  bulletCount = 0;
                  levelIndex = 0;
                  score = 0L;
                  elapsedTicks = 0L;
                  scoreValue = 0;
                  curSlot = 0;
                  recordLow = 0;
                  coinCount = 0;
                  bulletSpeed = 0;
                  keyCount = 0;
                  enemyCount = 0;
                  Actor.bonusPoints = 0;
                  livesLeft = 0;
                  saveData[36] = 3;
                  Actor.lives = 3;
                  saveData[9] = 0;
                  // Each int is stored big-endian in four bytes, so 0x01020304 would give 1, 2, 3,
                  // 4. The byte cast keeps only the low 8 bits, so >> and >>> give the same bytes
                  // here.
                  saveData[20] = (byte)(scoreValue >> 24);
                  saveData[21] = (byte)(scoreValue >>> 16);
                  saveData[22] = (byte)(scoreValue >>> 8);
                  saveData[23] = (byte)scoreValue;
                  saveData[24] = (byte)(recordLow >> 24);
                  saveData[25] = (byte)(recordLow >>> 16);
                  saveData[26] = (byte)(recordLow >>> 8);
                  saveData[27] = (byte)recordLow;
                  saveData[28] = (byte)(bulletSpeed >> 24);
                  saveData[29] = (byte)(bulletSpeed >>> 16);
                  saveData[30] = (byte)(bulletSpeed >>> 8);
                  saveData[31] = (byte)bulletSpeed;
                  saveData[32] = (byte)(enemyCount >> 24);
                  saveData[33] = (byte)(enemyCount >>> 16);
                  saveData[34] = (byte)(enemyCount >>> 8);
                  saveData[35] = (byte)enemyCount;
                  mapState[6] = 0;
                  saveProgress();
               }
            } else if(hitResult != 11 && hitResult != 18 && hitResult != 5) {
               if(hitResult == 19) {
                  itemCount = 4;
                  levelId = 6;
               }
            } else {
               if((itemFlags[cursorIndex] & 268435455) == 33) {
                  hasTarget = false;
                  mapState[11] = cursorIndex;
                  hardMode = false;
                  itemCount = 5;
                  if(saveData[9] == 0) {
                     levelIndex2 = 0;
                     applyIfEnabled(0);
                     levelId = 14;
                     phase = 1;
                     setLevel(4);
                     bulletCount = 0;
                     levelIndex = 0;
                     score = 0L;
                     elapsedTicks = 0L;
                     scoreValue = 0;
                     curSlot = 0;
                  } else {
                     enterMode(70, 0, true);
                  }
               } else if((itemFlags[cursorIndex] & 268435455) == 45) {
                  hardMode = true;
                  hasTarget = false;
                  mapState[11] = cursorIndex;
                  mapState[6] = 0;
                  itemCount = 4;
                  levelId = 7;
               }

               moveToSlot(0, 8, false);
            }

            flushFrame(true);
         } else if(step == 2) {
            sprites[16].drawFrame(Settings.canvas, 0, 0, 0, 0);
            if(!isHelpShown && !actionPressed) {
               Graphics graphics = Settings.canvas;
               drawHud(graphics);
            }
         }

      }
   }

   private void runLevelScreen(int step) {
      if(step == 0) {
         // addMenuItem(id, true) takes an item off the list: 49 and 128 go when the matching Extras
         // check returns false, and 76 or 126 goes depending on whether saveData[9] is 0.
         setMenuItems(0, colorTable, 9, 0);
         if(saveData[9] == 0) {
            addMenuItem(76, true);
         } else {
            addMenuItem(126, true);
         }

         if(!Extras.isAvailable()) {
            addMenuItem(49, true);
         }

         if(!Extras.isLinkAvailable()) {
            addMenuItem(128, true);
         }

         fillRect(Settings.canvas, 0, 0, 400, 240, 0);
         lastKey = 43;
         if(inLevelSetup) {
            moveToSlot(0, 0, false);
            inLevelSetup = false;
         }

         dialogStep = 1;
         needsRedraw = true;
      }

      // Step 3 saves the cursor so the screen can return to it.
      if(step == 3) {
         mapState[0] = cursorIndex;
      }

      if(step == 1) {
         if(actionPressed) {
            actionPressed = false;
            dialogStep = 1;
            // keyCode 25 with bestScore 1 exits the application at once.
            if(keyCode == 25 && bestScore == 1) {
               applyIfEnabled(0);
               Settings.exitApp();
               return;
            }
         } else {
            // touching the areas of pathPoints in order, each within 3 seconds, sets debugDraw
            int[] area = pathPoints[pathLength];
            // A press inside the expected rectangle advances the path and restarts the 3 s window;
            // a press elsewhere restarts the path. After the last rectangle, pathLength stays at
            // the last index so the array read stays in range. debugDraw stays set until a later
            // hit short of the end.
            boolean hit = action3Held && isPointInRect(curPointerX, curPointerY, area[0], area[1], area[2], area[3]);
            if(hit) {
               ++pathLength;
               lastStepTime = System.currentTimeMillis();
               if(pathLength >= pathPoints.length) {
                  pathLength = pathPoints.length - 1;
                  debugDraw = true;
               } else {
                  debugDraw = false;
               }
            } else if(action3Held) {
               pathLength = 0;
            }

            if(System.currentTimeMillis() - lastStepTime > 3000L) {
               pathLength = 0;
            }

            pollInput();
            // inputLocked blocks confirming. hitResult is cleared first so the same press is not
            // handled twice.
            if((hitResult == 5 || hitResult == 11 || hitResult == 18) && !inputLocked) {
               hitResult = 0;
               moveToSlot(0, 8, false);
               if((itemFlags[cursorIndex] & 268435455) == 126) {
                  mapState[0] = cursorIndex;
                  hardMode = false;
                  itemCount = 5;
                  levelIndex2 = 0;
                  applyIfEnabled(0);
                  levelId = 14;
                  phase = 1;
                  setLevel(4);
                  hasTarget = true;
                  bulletCount = 0;
                  levelIndex = 0;
                  score = 0L;
                  elapsedTicks = 0L;
               } else if((itemFlags[cursorIndex] & 268435455) == 132) {
                  itemCount = 4;
                  levelId = 29;
                  mapState[11] = 0;
               } else if((itemFlags[cursorIndex] & 268435455) == 76) {
                  hardMode = false;
                  // Continues at the saved level from directionIds, mapping 5 to 4: saveData[9] of
                  // 5 gives 4 and 2 gives 2. saveData[9] must be 0 to 5 to index the table.
                  levelIndex2 = directionIds[saveData[9]] == 5?directionIds[saveData[9]] - 1:directionIds[saveData[9]];
                  applyIfEnabled(0);
                  Settings.setMode(bonusTimer);
                  levelId = 14;
                  phase = 1;
                  setLevel(4);
               } else if((itemFlags[cursorIndex] & 268435455) == 38) {
                  altMode = true;
                  mapState[2] = 0;
                  itemCount = 4;
                  levelId = 8;
               } else if((itemFlags[cursorIndex] & 268435455) == 49) {
                  applyIfEnabled(0);
                  Extras.open("", 0);
                  setLevel(27);
                  lastKey = -1;
               } else if((itemFlags[cursorIndex] & 268435455) == 128 && Extras.isLinkAvailable()) {
                  applyIfEnabled(0);

                  try {
                     // Calls stopAll with 50 ms pauses until nothing plays on channel 0; an
                     // exception ends the wait early, and the extras page opens either way.
                     while(Camera.isPlaying(0)) {
                        Camera.stopAll();
                        Thread.sleep(50L);
                     }
                  } catch (Exception e) {
                     ;
                  }

                  Extras.prepare();
                  Extras.setPage(0);
                  Extras.show(Settings.canvas);
               }
            }
         }

         flushFrame(true);
      }

      // Redraws only after a change or when Settings asks for a full redraw.
      if(step == 2 && (needsRedraw || Settings.fullRedraw)) {
         sprites[16].drawFrame(Settings.canvas, 0, 0, 0, 0);
         if(!isHelpShown && !actionPressed) {
            Graphics graphics = Settings.canvas;
            drawHud(graphics);
         }

         needsRedraw = false;
      }

   }

   private void runMenuScreen(int step) {
      if(step == 0) {
         setMenuItems(6, bgItemIds, 1, 3);
         lastKey = 2;
         hintCount = 0;
         // The cursor comes back from entry 6, while the shown selection hintCount always starts
         // at 0.
         cursorIndex = mapState[6];
         needsRedraw = true;
      }

      if(step == 3) {
         mapState[6] = 0;
      }

      if(step == 1) {
         pollInput();
         byte lastUnlocked;
         // lastUnlocked is saveData[9] capped at 4, the highest selectable entry unless debugDraw
         // is set.
         if(saveData[9] >= 5) {
            lastUnlocked = 4;
         } else {
            lastUnlocked = saveData[9];
         }

         // Confirming starts the selected level with cleared run counters.
         if(hitResult == 18 || hitResult == 5 || hitResult == 11) {
            moveToSlot(0, 8, false);
            levelIndex2 = hintCount;
            bulletCount = 0;
            levelIndex = 0;
            score = 0L;
            elapsedTicks = 0L;
            applyIfEnabled(0);
            levelId = 14;
            phase = 1;
            setLevel(4);
         } else if(hitResult == 19) {
            itemCount = 4;
            levelId = 29;
         } else if(hitResult == 3) {
            // Stepping wraps both ways: with saveData[9] 2, moving up from 2 returns to 0, and
            // moving down from 0 goes to 2.
            --hintCount;
            if(hintCount < 0) {
               if(debugDraw) {
                  hintCount = directionIds.length - 2;
               } else {
                  hintCount = lastUnlocked;
               }
            }
         } else if(hitResult == 4) {
            ++hintCount;
            if(hintCount > (debugDraw?directionIds.length - 2:lastUnlocked)) {
               hintCount = 0;
            }
         }

         flushFrame(true);
      }

      if(step == 2 && (needsRedraw || Settings.fullRedraw)) {
         sprites[16].drawFrame(Settings.canvas, 0, 0, 0, 0);
         if(!isHelpShown) {
            Settings.canvas.setColor(2172459);
            Settings.fillArea(Settings.canvas, 122, 42, 160, 30);
            Settings.canvas.setColor(35573);
            Settings.drawLine(122, 42, 282, 42);
            Settings.drawLine(122, 72, 282, 72);
            LevelLayer font = sprites[3];
            drawText(font, Settings.getText(45), 0, 200, 23, 3);
            // The title is the text id in the low bits of the selected item's flags; the
            // description is wrapped to 340 and centred below it.
            String title = Settings.getText(itemFlags[hintCount] & 268435455);
            sprites[3].setColorIndex(0);
            sprites[3].drawString(Settings.canvas, title, 201, 51, 17);
            String description = sprites[3].wrapText(Settings.getText(104 + indexMap[hintCount]), 340);
            sprites[3].drawWrapped(Settings.canvas, description, 200, 120, 3);
            Settings.setClip(0, 0, 400, 240);
            Graphics graphics = Settings.canvas;
            drawHud(graphics);
         }

         needsRedraw = false;
      }

   }

   /**
    * inputState 1 lists buttonStates, and the two questions list bonusIds. On entry the cursor
    * starts on the first item when that question's bit is already set. Input here comes from
    * Settings.getKey rather than hitResult.
    */
   private void runSettingsScreen(int step) {
      if(step == 0) {
         setMenuItems(3, inputState == 1?buttonStates:bonusIds, 3, 1);
         lastKey = -1;
         if(inputState == 2) {
            cursorIndex = (saveData[1] & 1) == 1?0:1;
         } else if(inputState == 3) {
            cursorIndex = (saveData[1] & 2) == 2?0:1;
         } else {
            cursorIndex = mapState[3];
         }
      }

      if(step == 1) {
         pollInput();
         int key;
         if((key = Settings.getKey()) != 18 && key != 5 && key != 11) {
            // Leaving from the top list goes to levelId 10; from a question it returns to the top
            // list.
            if(key == 19) {
               itemCount = 4;
               if(inputState == 1) {
                  levelId = 10;
                  mapState[3] = 0;
               } else {
                  inputState = 1;
                  levelId = 12;
               }
            }
         } else {
            if((itemFlags[cursorIndex] & 268435455) == 15) {
               inputState = 2;
               mapState[3] = 0;
            } else if((itemFlags[cursorIndex] & 268435455) == 127) {
               inputState = 3;
               mapState[3] = 1;
            } else if((itemFlags[cursorIndex] & 268435455) == 19) {
               // Sets bit 1 for the first question or bit 2 for the second, stops playback, then
               // moves to the slot from itemSizes for the current level or to slot 8.
               byte flags = saveData[1];
               int bit = inputState == 2?1:2;
               saveData[1] = (byte)(flags | bit);
               applyIfEnabled(0);
               Camera.stopAll();
               moveToSlot(0, inputState == 2?itemSizes[levelIndex2]:8, false);
               inputState = 1;
            } else if((itemFlags[cursorIndex] & 268435455) == 20) {
               if(inputState == 2) {
                  applyIfEnabled(0);
               }

               // ANDs the flags with the other question's bit, so only that bit survives: flags 3
               // in state 2 give 3 & 2 = 2.
               byte flags = saveData[1];
               int mask = inputState == 2?2:1;
               saveData[1] = (byte)(flags & mask);
               inputState = 1;
            }

            // Picks other than 19 and 20 move to slot 8 here, since those two chose their slot
            // above.
            if((itemFlags[cursorIndex] & 268435455) != 19 && (itemFlags[cursorIndex] & 268435455) != 20) {
               moveToSlot(0, 8, false);
            }

            itemCount = 4;
            levelId = 12;
         }

         flushFrame(true);
      }

      // Clears to black, draws animPlayer at the centre and the heading text above the HUD.
      if(step == 2 && (needsRedraw || Settings.fullRedraw)) {
         Settings.fillRect(Settings.canvas, 0, 0, 400, 240, 0);
         Settings.setClip(0, 0, 400, 240);
         animPlayer.setPosition(200, 125);
         animPlayer.draw();
         LevelLayer font = sprites[3];
         drawText(font, Settings.getText(14), 0, 200, 33, 3);
         drawScreen();
         Settings.setClip(0, 0, 400, 240);
         needsRedraw = false;
      }

   }

}
