/*
 * Runs a MIDP canvas game whose frames are driven by the display's serial queue: startGameLoop
 * schedules run, and run repaints, sleeps out the rest of a fixed frame period and schedules
 * itself again until loopState turns negative, then frees data and destroys the MIDlet. paint
 * turns the key bits that keyPressed and keyReleased collect into per-frame masks. It then calls
 * handleState with step 0 once after a state change, 1 and 2 each frame, and 3 before a queued
 * state replaces the current one. Screen handlers such as the results and level-select screens
 * follow the same step numbers. A packed-resource reader gets entries through a header of segment
 * starts and per-segment little-endian offset tables, skipping forward in a stream to each entry.
 * Nearly all state is static and shared through the single instance.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Serves as both the drawing surface and the Runnable that the display calls once per frame; the
 * constructor stores the object in instance.
 */
public final class Game extends Canvas implements Actor, Runnable {
   /**
    * Receives the previous currentState when paint applies a queued state change.
    */
   private static int mode;
   /**
    * State number passed to handleState; the constructor starts it at 1.
    */
   public static int currentState;
   /**
    * State that becomes currentState when paint applies a pending change; -1 once that change is
    * applied.
    */
   private static int commandCode;
   /**
    * When true, paint ends the frame by leaving currentState and switching to commandCode, unless
    * the two-second hold postpones it.
    */
   private static boolean paused;
   /**
    * When true, the next processed frame runs step 0 of the current state and resets the frame
    * counters; it starts true and is set again after every state change.
    */
   private static boolean paused2;
   /**
    * Frames and milliseconds since the current state was entered; both are reset on entry, and
    * frameTime grows by the fixed 80 ms step.
    */
   private static int frameCount;
   private static int frameTime;
   /**
    * Time of the last state change out of states 1 or 2, used to hold those states for at least
    * two seconds.
    */
   private long frameTime2;
   public static int targetScreen;
   public static int targetPage;
   private static Level activeSprite;
   private static Level cursorSprite;
   /**
    * String index drawn bottom-right after the normal draw step; -1 draws nothing, -2 draws a
    * sprite frame instead.
    */
   private static int leftLabelId;
   /**
    * String index drawn bottom-left, with the same -1 and -2 meanings as leftLabelId.
    */
   private static int hoveredItem;
   private static int[] saveSlots;
   private static int mapWidth;
   private static int dialogState;
   private static int[] frameTable;
   public static final int[] directionIds;
   /**
    * Indexed by currentLevel - 1 to get the string shown as the level name; an entry of 92 makes
    * the results screen draw a sprite instead of the menu and ignore key 19.
    */
   private static int[] levelOffsets;
   private static int[] hiddenItems;
   private static int[] bonusValues;
   private static int[] coinIds;
   /**
    * While true, paint runs the dialog overlay in place of the state's normal update and draw
    * steps.
    */
   private static boolean isLoading;
   private static boolean active;
   /**
    * Chooses between the two overlay styles, 0 or 1, each with its own closing animation and text
    * layout.
    */
   private static int bubbleMode;
   private static String currentText;
   private static int dialogChoice;
   /**
    * With bubbleMode 1, lets key 19 close the overlay with choice 2.
    */
   private static boolean bossAlive;
   private static int scrollOffset;
   private static int savedAnimState;
   private static int[] enemyDelays;
   private static short[] cinematicIds;
   private static byte[] byteTable;
   private static short[] shortBuffer;
   private static byte[] byteBuffer;
   private static boolean[] trackActive;
   private static int[] indexTable;
   private static byte[] dataBytes;
   private static byte[] trackFlags;
   private static Actor2[] actors;
   private static boolean backgroundPlay;
   private static Actor2 activeSheet;
   private static Actor2 bossActor;
   static final int[] colorTable;
   private static boolean isDirty;
   static boolean debugMode;
   private static boolean canContinue;
   private static boolean facingLocked;
   public static boolean cheatUnlocked;
   private short[][] glyphTable;
   private static String appUrl;
   private int listScroll;
   private static long elapsedTime;
   public static long totalTime;
   private static int levelScore;
   public static int bonus;
   private static int ammoCount;
   private static boolean pendingExit;
   private static boolean alternateMode;
   public static boolean facingRight;
   private static boolean blinkState;
   private static int blinkTimer;
   private static boolean isHighlighted;
   private static Image[] images;
   public static Level[] sprites;
   private static Behavior animator;
   public static int killCount;
   private static int hitCount;
   private static int missCount;
   public static int cheatMultiplier;
   public static String appName;
   private static int coins;
   private static int energy;
   private static int ammo;
   private static int keys;
   private static boolean bubbleShown;
   public static int currentLevel;
   /**
    * Graphics of the paint call in progress; the static drawing helpers draw through it, so they
    * only work during paint.
    */
   public static Graphics g = null;
   private static Graphics clipGraphics = null;
   private static Graphics maskGraphics = null;
   /**
    * When true, run skips repainting and paint processes no frame.
    */
   static boolean isEnlarged;
   /**
    * Negative when the loop is stopped or has not started; run keeps rescheduling itself only
    * while it is zero or more, and any exception inside a frame sets it back to -1.
    */
   private static int loopState;
   private static long frameStartTime;
   /**
    * Forces the draw step even when nothing marked the screen as changed; run clears it after each
    * repaint.
    */
   private static boolean forceRedraw;
   private static int screenWidth2 = 240;
   private static int screenHeight2 = 320;
   private static Display display;
   /**
    * Guards frame processing: run clears it before each repaint, paint handles a frame only while
    * it is false and holds it true until the frame ends, so an extra paint in the same cycle does
    * nothing. The constructor sets it true so no frame runs before the loop starts.
    */
   private static boolean inFocus;
   static MIDlet midlet;
   /**
    * Used by run as the frame period in milliseconds.
    */
   private static int fontHeight = 66;
   private long lastFrame;
   /**
    * Milliseconds since the last frame, clamped to 0..1000 and then replaced by a fixed 80 before
    * the state handlers run.
    */
   static int frameDelta;
   private static long lastPaintTime;
   private static int accumulatedMs;
   private static int pageCount;
   static Game instance;
   /**
    * Per-frame snapshots taken by paint: new presses, releases and keys still down, each as one
    * bit per action.
    */
   private static int pressedKeys;
   private static int prevKeys;
   private static int heldKeys;
   /**
    * Bits of keys currently down, kept between frames.
    */
   private static int itemCursor;
   /**
    * Press bits collected since the last frame.
    */
   private static int menuCursor;
   /**
    * Release bits collected since the last frame.
    */
   private static int activeSlot;
   /**
    * While positive, input is thrown away every frame; the value Integer.MAX_VALUE never counts
    * down.
    */
   private static int timeoutMs;
   /**
    * Maps a key code to an action bit number; looked up first.
    */
   private static Hashtable cacheMap;
   /**
    * Consulted only when cacheMap has no entry for a key code.
    */
   private static Hashtable fallbackKeyMap;
   /**
    * Bit scans start below this value, so actions use bits 0 to 24.
    */
   private static int keyBitCount = 25;
   private static Random random;
   /**
    * Units per full circle for degreesToScale.
    */
   private static int angleScale = 256;
   private static String currentFile;
   private static InputStream currentStream;
   /**
    * Source kind for openResource: 1 reads a class resource, 3 wraps readBuffer starting at
    * resourceOffset, and 2 yields no stream.
    */
   private static int readCount;
   private static byte[] readBuffer;
   private static int resourceOffset;
   /**
    * Stream position that seekTo compares with entry offsets; closeStream resets it to 0.
    */
   private static int bytesRead;
   /**
    * First value of a resource header; serves as the end bound of the last segment's entries.
    */
   private static short dataStart;
   /**
    * Byte offsets of the current segment's entries, holding one more value than the entry count so
    * every entry's length is the next offset minus its own.
    */
   private static int[] intTable;
   private static short segmentCount;
   /**
    * Id of the first entry in each segment, in ascending order.
    */
   private static short[] segmentStarts;
   private static int segmentIndex;
   /**
    * First byte of the entry that seekTo last reached.
    */
   static int lastByte;
   private static boolean needsSeek;
   private static byte[][] byteRows;

   /**
    * Follows the state step protocol: 0 sets up the screen, copies the counters to display values
    * and saves; 1 reads keys; 2 draws; 3 clears the scores and times.
    */
   private static void updateResultsScreen(int step) {
      if(step == 0) {
         setView(-1, -1, true);
         animator.setAnimation(9);
         bubbleShown = true;
         blinkTimer = 0;
         blinkState = true;
         coins = killCount;
         energy = hitCount;
         ammo = missCount;
         keys = cheatMultiplier;
         Behavior.select(0);
         Behavior.update();
         selectItem(0, 1, false);
         writeSave();
      }

      if(step == 3) {
         levelScore = 0;
         bonus = 0;
         totalTime = 0L;
         elapsedTime = 0L;
         pendingExit = false;
      }

      if(step == 1) {
         int key;
         // Only the highest pressed action bit counts, so if keys 18 and 19 arrive in the same
         // frame, 19 wins.
         if((key = highestPressedKey()) == 18) {
            targetScreen = 3;
            setCommand(4);
            animator.playAnimation(11, 1);
         } else if(key == 19 && levelOffsets[currentLevel - 1] != 92) {
            targetScreen = 2;
            targetPage = 6;
            setCommand(4);
            animator.playAnimation(11, 1);
         }
      }

      if(step == 2) {
         // Draws the menu background unless the level entry is 92, which draws sprite frame 22
         // instead.
         drawFilledRect(g, 0, 0, 240, 320, 0);
         if(levelOffsets[currentLevel - 1] != 92) {
            paintMenu(g, 0, 0);
         } else {
            sprites[14].draw(g, 22, 120, 165, 0);
         }

         // Anchor 17 centres the titles horizontally at x 120.
         drawLabel(3, 1, getStringAt(127), 120, 20, 17);
         drawLabel(3, 0, getStringAt(levelOffsets[currentLevel - 1]), 120, 35, 17);
         String prefix = "";
         String timeText;
         // elapsed time shown as hh:mm:ss
         if(elapsedTime / 3600L == 0L) {
            timeText = prefix + "00" + ":";
         } else {
            timeText = prefix + "0" + elapsedTime / 3600L + ":";
         }

         // Worked example: 3725 seconds gives 3725/3600 = 1 as "01:", 62 % 60 = 2 as "02:", and 5
         // as "05", so "01:02:05".
         if(elapsedTime / 60L % 60L < 10L) {
            timeText = timeText + "0" + elapsedTime / 60L % 60L + ":";
         } else {
            timeText = timeText + elapsedTime / 60L % 60L + ":";
         }

         if(elapsedTime % 60L < 10L) {
            timeText = timeText + "0" + elapsedTime % 60L;
         } else {
            timeText = timeText + elapsedTime % 60L;
         }

         // Captions use anchor 20 (top-left at x 25) and values use anchor 24 (top-right at x
         // 215), so the columns line up at both edges.
         drawLabel(3, 0, getStringAt(135), 25, 65, 20);
         drawLabel(3, 0, timeText, 215, 65, 24);
         drawLabel(3, 0, getStringAt(136), 25, 85, 20);
         drawLabel(3, 0, "" + totalTime, 215, 85, 24);
         drawLabel(3, 0, getStringAt(138), 25, 105, 20);
         drawLabel(3, 0, "" + bonus, 215, 105, 24);
      }

   }

   /**
    * Shows seven pages of text chosen by ammoCount: step 0 resets to page 0 and loads one sprite
    * once, step 1 pages with the keys, and step 2 redraws only when something changed.
    */
   private void updateLevelSelect(int step) {
      if(step == 0) {
         mapWidth = 0;
         setView(2, -1, false);
         animator.setAnimation(15);
         bubbleShown = true;
         ammoCount = 0;
         // The frame array is shared through Actor2 and is created only once, with 51 slots.
         if(Actor2.spriteFrames == null) {
            Actor2.spriteFrames = new Level[51];
         }

         // The resource is opened only for this sprite and released right after, so the reader
         // holds no stream when step 0 returns.
         if(null == Actor2.spriteFrames[14]) {
            loadResource("/10");
            Actor2.spriteFrames[14] = createSprite(14, 3, false, false);
            releaseResource();
         }
      }

      if(step == 1) {
         updateCursor();
         int key;
         // Keys 18, 5 and 11 do nothing in this branch; handleMenuAction still runs after it.
         if((key = highestPressedKey()) != 18 && key != 5 && key != 11) {
            if(key == 19) {
               if(alternateMode) {
                  targetPage = 8;
               } else {
                  targetPage = 10;
               }

               dialogState = 4;
               animator.playAnimation(17, 1);
            } else if(key != 3 && key != 10) {
               if(key == 4 || key == 12) {
                  bubbleShown = true;
                  // Pages wrap forward, so page index 6 goes to 0.
                  ammoCount = (ammoCount + 1) % 7;
                  selectItem(0, 21, false);
               }
            } else {
               bubbleShown = true;
               // Adding 6 mod 7 steps back without going negative, so page index 0 goes to 6.
               ammoCount = (ammoCount + 6) % 7;
               selectItem(0, 21, false);
            }
         }

         handleMenuAction(true);
      }

      if(step == 2 && (bubbleShown || forceRedraw)) {
         drawFilledRect(g, 0, 0, 240, 320, 0);
         if(!isLoading) {
            showMenuAt(120, 160);
            drawSpriteText(sprites[2], getStringAt(39), 0, 120, 10, 17);
            if(animator.getAnimation() == 15 || animator.getAnimation() == 16 && animator.getFrame() > 0) {
               // Each page uses two consecutive strings, title at 110 + 2n and description at 111
               // + 2n; page index 3 uses 116 and 117.
               sprites[3].drawText(g, getStringAt(110 + (ammoCount << 1)), 120, 83, 3);
               sprites[3].setFrame(0);
               String description = sprites[3].wrapText(getStringAt(111 + (ammoCount << 1)), 170);
               sprites[3].drawText(g, description, 123, 120, 17);
               // Only pages 4, 5 and 7 (ammoCount 3, 4 and 6) add a picture under the title.
               switch(ammoCount + 1) {
               case 4:
                  Actor2.spriteFrames[14].draw(g, 0, 120, 105, 0);
                  break;
               case 5:
                  Actor2.spriteFrames[14].draw(g, 2, 110, 105, 0);
                  Actor2.spriteFrames[14].draw(g, 1, 130, 105, 0);
                  break;
               case 7:
                  sprites[5].draw(g, 19, 120, 105, 0);
               }

               sprites[3].setFrame(0);
               // For ammoCount 2 this shows "< 3 / 7 >", numbered from one.
               sprites[3].drawString(g, "< " + (ammoCount + 1) + " / " + 7 + " >", 120, 265, 33);
            }

            setClipArea(0, 0, 240, 320);
         }

         // Cleared so the following frames skip drawing until a key or forceRedraw asks again.
         bubbleShown = false;
      }

   }

   /**
    * Maps the number keys 48 to 57, '#' (35) and '*' (42), along with some negative device codes,
    * to action bits. The later putKeyMapping calls then remap keys 2, 4, 6, 8 and 5, so for
    * example code 50 first maps to bit 1 and ends up at bit 8.
    */
   Game(Object midletObject, Object displayObject) {
      super();
      instance = this;
      loopState = -1;
      inFocus = true;
      midlet = (MIDlet)midletObject;
      display = (Display)displayObject;
      this.enterFullScreen();
      fallbackKeyMap = new Hashtable();
      (cacheMap = new Hashtable()).put(new Integer(48), new Integer(6));
      cacheMap.put(new Integer(49), new Integer(7));
      cacheMap.put(new Integer(50), new Integer(1));
      cacheMap.put(new Integer(51), new Integer(9));
      cacheMap.put(new Integer(52), new Integer(3));
      cacheMap.put(new Integer(53), new Integer(5));
      cacheMap.put(new Integer(54), new Integer(4));
      cacheMap.put(new Integer(55), new Integer(13));
      cacheMap.put(new Integer(56), new Integer(2));
      cacheMap.put(new Integer(57), new Integer(15));
      cacheMap.put(new Integer(35), new Integer(17));
      cacheMap.put(new Integer(42), new Integer(16));
      cacheMap.put(new Integer(-6), new Integer(18));
      cacheMap.put(new Integer(-7), new Integer(19));
      cacheMap.put(new Integer(-8), new Integer(24));
      fallbackKeyMap.put(new Integer(-5), new Integer(5));
      fallbackKeyMap.put(new Integer(-1), new Integer(1));
      fallbackKeyMap.put(new Integer(-2), new Integer(2));
      fallbackKeyMap.put(new Integer(-3), new Integer(3));
      fallbackKeyMap.put(new Integer(-4), new Integer(4));
      lastPaintTime = System.currentTimeMillis();
      this.lastFrame = lastPaintTime;
      this.frameTime2 = System.currentTimeMillis();
      this.glyphTable = new short[2][];
      this.listScroll = 0;
      putKeyMapping(false, 50, 8);
      putKeyMapping(false, 52, 10);
      putKeyMapping(false, 54, 12);
      putKeyMapping(false, 56, 14);
      putKeyMapping(false, 53, 11);
      mode = -1;
      commandCode = -1;
      paused = false;
      // Set so the first processed frame runs step 0 of state 1.
      paused2 = true;
      frameCount = 0;
      frameTime = 0;
      currentState = 1;
   }

   private static void drawFilledRect(Graphics target, int left, int top, int width, int height, int color) {
      g.setColor(color);
      fillRectangle(target, left, top, width, height);
   }

   private static void openUrl(String url) {
      try {
         ((MIDlet)GloftAVEN.instance).platformRequest(url);
      } catch (Exception ignored) {
         ;
      }

   }

   /**
    * Each tile id packs a row in the bits above bit 10 and a column in the low 10 bits; id 2051
    * clears the owner's cacheTiles[2][3]. Every slot is then marked empty with -1 and null, and
    * each row count is zeroed before collecting garbage.
    */
   private static void clearSpriteCache() {
      int column;
      for(int row = 0; row < Level.rowCounts.length; ++row) {
         for(column = 0; column < Level.tileIds[row].length; ++column) {
            int tileId;
            int tileRow = (tileId = Level.tileIds[row][column]) >> 10;
            int tileColumn = tileId & 1023;
            Level owner;
            if(tileId >= 0 && (owner = Level.tileSprites[row][column]) != null && owner.cacheTiles != null) {
               owner.cacheTiles[tileRow][tileColumn] = null;
            }

            Level.tileIds[row][column] = -1;
            Level.tileSprites[row][column] = null;
         }

         Level.rowCounts[row] = 0;
      }

      System.gc();
   }

   /**
    * Does nothing if the loop is already running; otherwise it seeds the random generator with the
    * clock and queues the first run.
    */
   protected final void startGameLoop() {
      if(loopState >= 0) {
         ;
      } else {
         screenWidth2 = 240;
         screenHeight2 = 320;
         seedRandom(System.currentTimeMillis());
         loopState = 0;
         if(display != null) {
            display.callSerially(this);
         }

      }
   }

   public final void hideNotify() {
      startGame();
   }

   public final void showNotify() {
      tick();
   }

   public final void sizeChanged(int width, int height) {
      screenWidth2 = width;
      screenHeight2 = height;
   }

   private void enterFullScreen() {
      super.setFullScreenMode(true);
      if(display != null) {
         if(display.getCurrent() != this) {
            display.setCurrent(this);
         }
      }

   }

   /**
    * With loopState at -1, the next run skips rescheduling and destroys the MIDlet.
    */
   private static void resetStartFlag() {
      loopState = -1;
   }

   /**
    * Each pass repaints synchronously, then sleeps what remains of the frame period, at least 1
    * ms. A frame that took 20 ms sleeps 46. The pass then queues itself again.
    */
   public final void run() {
      try {
         inFocus = false;
         if(loopState >= 0) {
            long now;
            if(!isEnlarged) {
               super.repaint();
               super.serviceRepaints();
               forceRedraw = false;
               now = System.currentTimeMillis();
               // Clamping stops a clock that went backwards from making the elapsed time negative,
               // which would stretch the sleep beyond one period.
               this.lastFrame = Math.min(this.lastFrame, now);
               Thread.sleep(Math.max(1L, (long)fontHeight - (now - this.lastFrame)));
               this.lastFrame = System.currentTimeMillis();
            } else {
               this.lastFrame = Math.min(this.lastFrame, System.currentTimeMillis());
               Thread.sleep(1L);
            }

            // Returning here means the cleanup below runs only when the loop has stopped or a
            // frame threw an exception.
            display.callSerially(this);
            return;
         }
      } catch (Exception failure) {
         loopState = -1;
      }

      byteRows = null;
      System.gc();
      midlet.notifyDestroyed();
   }

   /**
    * Handles one frame per run pass: it latches input, measures time, runs the overlay or the
    * state's update and draw steps, draws the corner labels and applies any pending state change.
    */
   public final void paint(Graphics screen) {
      Graphics target = screen;
      Game self = this;
      maskGraphics = screen;
      if(!isEnlarged && !inFocus) {
         inFocus = true;
         // latch the key presses and releases collected since the last frame
         pressedKeys = menuCursor;
         prevKeys = activeSlot;
         heldKeys = itemCursor;
         menuCursor = 0;
         activeSlot = 0;
         // The countdown uses the previous frame's frameDelta, which is always the fixed 80 by
         // then, because the new measurement happens below.
         if(timeoutMs > 0) {
            if(timeoutMs != Integer.MAX_VALUE) {
               timeoutMs -= frameDelta;
            }

            clearInput();
         }

         // Real elapsed time is clamped to 0..1000 ms before it is added to accumulatedMs, so a
         // 1500 ms stall counts as 1000.
         if((frameDelta = (int)((frameStartTime = System.currentTimeMillis()) - lastPaintTime)) < 0) {
            frameDelta = 0;
         }

         if(frameDelta > 1000) {
            frameDelta = 1000;
         }

         lastPaintTime = frameStartTime;
         accumulatedMs += frameDelta;
         ++pageCount;

         try {
            clipGraphics = target;
            g = target;
            Game game = self;
            Actor2.cachedId = -2147483648;
            // State handlers always see a fixed 80 ms step, whatever the real frame time.
            frameDelta = 80;
            // Step 0 runs once after a state change, before that frame's update.
            if(paused2) {
               paused2 = false;
               frameCount = 0;
               frameTime = 0;
               game.handleState(0);
            }

            overlay: {
               int key;
               if(isLoading) {
                  // Key 18 closes the overlay with choice 1 and plays the closing animation that
                  // matches bubbleMode.
                  if((key = highestPressedKey()) == 18) {
                     dialogState = 3;
                     active = true;
                     selectItem(0, 8, false);
                     dialogChoice = 1;
                     switch(bubbleMode) {
                     case 0:
                        animator.playAnimation(8, 1);
                        break;
                     case 1:
                        animator.playAnimation(11, 1);
                     }
                  }

                  if(bubbleMode == 1 && bossAlive && key == 19) {
                     active = true;
                     dialogState = 3;
                     dialogChoice = 2;
                     switch(bubbleMode) {
                     case 0:
                        animator.playAnimation(8, 1);
                        break;
                     case 1:
                        animator.playAnimation(11, 1);
                     }
                  }

                  handleMenuAction(true);
                  // On a forced redraw the choice goes back to savedAnimState.
                  if(forceRedraw) {
                     dialogChoice = savedAnimState;
                  }

                  // The state's draw step runs first so the overlay text appears on top of it.
                  if(bubbleShown || forceRedraw) {
                     game.handleState(2);
                     bubbleShown = false;
                     Graphics dialogGraphics;
                     if(isLoading) {
                        dialogGraphics = g;
                        setClipArea(0, 0, 240, 320);
                        int textY = 161;
                        if(currentState == 3) {
                           textY -= 5;
                        }

                        int boxHeight = scrollOffset + 24;
                        animator.render();
                        if(bubbleMode == 0) {
                           sprites[2].drawText(dialogGraphics, appName, 120, textY, 3);
                        } else if(bubbleMode == 1 && (animator.getAnimation() == 9 || animator.getAnimation() == 10 && animator.getFrame() > 3)) {
                           // Style 1 adds 72 to the box and raises the text by half the box; with
                           // scrollOffset 0 the box is 96, textY becomes 113, and the text is
                           // drawn at y 147.
                           textY -= (boxHeight += 72) >> 1;
                           sprites[2].setFrame(0);
                           sprites[2].drawText(dialogGraphics, appName, 120, textY + 12 - 2 + (scrollOffset >> 1) + 15 + 9, 3);
                        }
                     }
                  }

                  // Once the overlay has closed, input is cleared so the closing key does not also
                  // reach the state's update.
                  if(!isLoading) {
                     clearInput();
                     game.handleState(1);
                  }
                  break overlay;
               }

               game.handleState(1);
               if(!isLoading) {
                  game.handleState(2);
                  Graphics labelGraphics = g;
                  // The corner labels need sprites 2, 3 and 5 loaded; otherwise they are skipped
                  // for this frame.
                  if(sprites == null || sprites[2] == null || sprites[5] == null || sprites[3] == null) {
                     break overlay;
                  }

                  sprites[2].setFrame(0);
                  if(leftLabelId != -1) {
                     if(leftLabelId == -2) {
                        sprites[5].draw(g, 5, 335, 165, 0);
                     } else {
                        sprites[3].setFrame(0);
                        sprites[3].drawString(labelGraphics, getStringAt(leftLabelId), 232, 316, 40);
                     }
                  }

                  if(hoveredItem != -1) {
                     if(hoveredItem == -2) {
                        sprites[5].draw(g, 4, 120, 165, 0);
                     } else {
                        sprites[3].setFrame(0);
                        sprites[3].drawString(labelGraphics, getStringAt(hoveredItem), 8, 316, 32 | 4);
                     }
                  }
                  break overlay;
               }
            }

            // apply a pending state change; states 1 and 2 stay at least two seconds
            stateChange: {
               if(paused) {
                  if(currentState == 1 || currentState == 2) {
                     // A change requested earlier than two seconds after frameTime2 is postponed;
                     // paused stays true, so it is tried again each frame.
                     if(System.currentTimeMillis() - game.frameTime2 <= 2000L) {
                        break stateChange;
                     }

                     game.frameTime2 = System.currentTimeMillis();
                  }

                  // The old state gets its step 3 before currentState changes, and paused2 makes
                  // the new state run step 0 on the next frame.
                  game.handleState(3);
                  paused = false;
                  paused2 = true;
                  mode = currentState;
                  currentState = commandCode;
                  commandCode = -1;
               }
            }

            Behavior.update();
            ++frameCount;
            frameTime += frameDelta;
         } catch (Exception failure) {
            loopState = -1;
         }

         // Marks the frame as finished, so only the next run pass can start another.
         inFocus = false;
         maskGraphics = null;
      }
   }

   /**
    * Sets the action's bit in both the press mask and the down mask; codes with no mapping set bit
    * 0.
    */
   protected final void keyPressed(int keyCode) {
      int mask = 1 << getKeyMapping(keyCode);
      menuCursor |= mask;
      itemCursor |= mask;
   }

   /**
    * Records the release and clears the bit from the down mask.
    */
   protected final void keyReleased(int keyCode) {
      int mask = 1 << getKeyMapping(keyCode);
      activeSlot |= mask;
      itemCursor &= ~mask;
   }

   /**
    * Always writes to cacheMap, replacing any earlier entry for the key code.
    */
   private static void putKeyMapping(boolean replace, int keyCode, int action) {
      Integer key = new Integer(keyCode);
      Hashtable table;
      Integer previous;
      if((previous = (Integer)(table = cacheMap).get(key)) != null) {
         table.remove(key);
      }

      table.put(key, new Integer(action));
   }

   /**
    * Returns 0 when the tables do not exist yet or neither table knows the code.
    */
   private static byte getKeyMapping(int keyCode) {
      Integer key = new Integer(keyCode);
      if(cacheMap == null) {
         return 0;
      } else {
         Integer action;
         if((action = (Integer)cacheMap.get(key)) != null) {
            return action.byteValue();
         } else {
            return (action = (Integer)fallbackKeyMap.get(key)) != null?action.byteValue():0;
         }
      }
   }

   public static void clearInput() {
      activeSlot = menuCursor = itemCursor = heldKeys = prevKeys = pressedKeys = 0;
   }

   /**
    * Scans down from bit 24 and returns the highest held bit, or -1; with bits 5 and 18 held it
    * returns 18.
    */
   public static int highestHeldKey() {
      int bit = keyBitCount;

      do {
         if(--bit < 0) {
            return -1;
         }
      } while((heldKeys & 1 << bit) == 0);

      return bit;
   }

   public static boolean isHeld(int bit) {
      return (heldKeys & 1 << bit) != 0;
   }

   /**
    * Same scan over this frame's presses, returning -1 at once when nothing was pressed.
    */
   private static int highestPressedKey() {
      if(pressedKeys == 0) {
         return -1;
      } else {
         int bit = keyBitCount;

         do {
            if(--bit < 0) {
               return -1;
            }
         } while((pressedKeys & 1 << bit) == 0);

         return bit;
      }
   }

   public static boolean isPressed(int bit) {
      return (pressedKeys & 1 << bit) != 0;
   }

   /**
    * Reads the release mask latched for this frame, so it is true in the frame a key goes up.
    */
   private static boolean wasPressed(int bit) {
      return (prevKeys & 1 << bit) != 0;
   }

   /**
    * Fixed point with 8 fraction bits: 3 becomes 768.
    */
   static final int toFixed(int value) {
      return value << 8;
   }

   /**
    * Rounds to the nearest integer: 384 (1.5) becomes 2.
    */
   private static int fromFixed(int value) {
      return value + 128 >> 8;
   }

   private static void seedRandom(long seed) {
      if(random == null) {
         random = new Random(seed);
      } else {
         random.setSeed(seed);
      }

   }

   /**
    * Returns a value from low up to but not including high; for 2 and 5, value % 3 gives 2, 3 or
    * 4. Equal bounds return high.
    */
   static int randomInRange(int low, int high) {
      if(high != low) {
         int value;
         if((value = random.nextInt()) < 0) {
            value = -value;
         }

         return low + value % (high - low);
      } else {
         return high;
      }
   }

   /**
    * Converts to angleScale units per circle, truncating: 90 degrees gives 64.
    */
   private static int degreesToScale(int degrees) {
      return degrees * angleScale / 360;
   }

   /**
    * Shifts one extra bit, adds 1 and halves, so the quotient is rounded in 8.8 fixed point: 3 and
    * 2 give 384, which is 1.5.
    */
   private static int fixedDivide(int dividend, int divisor) {
      return (int)(((long)dividend << 8 << 1) / (long)divisor + 1L) >> 1;
   }

   static final int absValue(int value) {
      return Math.abs(value);
   }

   static final int maxValue(int first, int second) {
      return Math.max(first, second);
   }

   static final int minValue(int first, int second) {
      return Math.min(first, second);
   }

   /**
    * The entry count is the gap to the next segment's start, or to dataStart for the last segment.
    * With starts {0, 40}, segment 0 holds 40 entries and reads 41 offsets.
    */
   private static void loadSegmentTable() {
      int entryCount;
      if(segmentIndex == segmentCount - 1) {
         entryCount = dataStart - segmentStarts[segmentIndex];
      } else {
         entryCount = segmentStarts[segmentIndex + 1] - segmentStarts[segmentIndex];
      }

      intTable = new int[entryCount + 1];

      // little-endian offsets of each entry in the segment
      for(int entry = 0; entry < entryCount + 1; ++entry) {
         intTable[entry] = readByte() & 255 | (readByte() & 255) << 8 | (readByte() & 255) << 16 | (readByte() & 255) << 24;
      }

   }

   /**
    * Setting readCount to 1 makes reads come from class resources. A path that is already open is
    * not reopened. Otherwise the header is read in order: dataStart, the segment count, each
    * segment start, then segment 0's offset table.
    */
   static final void loadResource(String path) {
      readCount = 1;
      int index = 0;
      if(currentFile == null || path == null || path.compareTo(currentFile) != 0) {
         releaseResource();
         currentFile = path;
         readBuffer = null;
         resourceOffset = index;
         currentStream = openResource(currentFile);
         dataStart = (short)readShort();
         segmentStarts = new short[segmentCount = (short)readShort()];

         for(index = 0; index < segmentCount; ++index) {
            segmentStarts[index] = (short)readShort();
         }

         segmentIndex = 0;
         loadSegmentTable();
      }
   }

   private static InputStream openResource(String path) {
      InputStream stream = null;
      if(readCount == 3) {
         stream = new ByteArrayInputStream(readBuffer, resourceOffset, readBuffer.length - resourceOffset);
      } else if(readCount == 2) {
         ;
      } else if(readCount == 1) {
         // A path starting with '/' resolves from the root of the application's resources.
         stream = "".getClass().getResourceAsStream(path);
      }

      return stream;
   }

   private static void releaseResource() {
      closeStream();
      // An in-memory buffer is dropped along with its stream.
      if(readCount == 3) {
         readBuffer = null;
      }

      System.gc();
   }

   private static final void closeStream() {
      if(currentStream != null) {
         try {
            currentStream.close();
         } catch (Exception ignored) {
            ;
         }

         currentStream = null;
      }

      bytesRead = 0;
   }

   /**
    * Moves the reader to an entry and returns its length minus the first byte, which goes into
    * lastByte. Segment 0 lives in the base file, and segment n lives in the file named path + "."
    * + n. With starts {0, 40, 80}, entry 45 is entry 5 of segment 1.
    */
   private static int seekTo(int entryId) {
      int segment;
      for(segment = segmentCount - 1; segment >= 0 && segmentStarts[segment] > entryId; --segment) {
         ;
      }

      if(segmentIndex != segment) {
         segmentIndex = segment;
         releaseResource();
         if(segmentIndex == 0) {
            // Clearing currentFile makes loadResource reopen the base file and read its header
            // again.
            String fileName = currentFile;
            currentFile = null;
            loadResource(fileName);
         } else {
            currentStream = openResource(currentFile + "." + segmentIndex);
            loadSegmentTable();
         }
      } else if(currentStream == null) {
         if(segmentIndex == 0) {
            String fileName = currentFile;
            currentFile = null;
            loadResource(fileName);
         } else {
            // The same segment's stream was closed, so only the file is reopened; its offset table
            // is still in intTable.
            currentStream = openResource(currentFile + "." + segmentIndex);
         }
      }

      int entry = entryId - segmentStarts[segmentIndex];
      int offset = intTable[entry];
      int length = intTable[entry + 1] - intTable[entry];
      int skip = offset;
      // With bytesRead 100 and an offset of 60, the stream is reopened and 60 bytes are skipped;
      // with bytesRead 20, 40 bytes are skipped.
      if(bytesRead != offset) {
         // streams only go forward, so reopen when the entry lies behind the read position
         if(bytesRead > offset) {
            closeStream();
            if(segmentIndex == 0) {
               currentStream = openResource(currentFile);
            } else {
               currentStream = openResource(currentFile + "." + segmentIndex);
            }
         } else {
            skip = offset - bytesRead;
         }

         skipBytes(skip);
      }

      needsSeek = false;
      // A zero-length entry returns 0 and leaves lastByte unchanged.
      if(length > 0) {
         lastByte = readByte() & 255;
         --length;
      }

      return length;
   }
}
