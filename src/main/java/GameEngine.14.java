/*
 * Runs the game's screens on a GameCanvas. A numeric state picks the screen handler, and each
 * handler is called with phase 0 to enter, 1 for input and 2 to draw. render() draws the current
 * state through runState(2), then a modal overlay and the softkey bar when one is shown, and an
 * FPS counter when enabled. Key events are folded into bit masks through keyToMask. Touch input is
 * tested against rectangles taken from Hud widgets. Almost every field is static, so all helpers
 * share one set of screen, softkey, overlay, shake, fade and profiler values.
 */
import javax.microedition.lcdui.Graphics;

public final class GameEngine extends GameCanvas implements LayoutConstants, ScreenSize, Updatable {
    /**
     * Sub-state read by showNotify: while state is 21, a value of 11 keeps the menu from opening
     * on return to the foreground.
     */
    private static int menuState;
    /**
     * Current screen id. The constructor sets it to 1, and showNotify compares against it to
     * decide what to do on resume.
     */
    public static int state;
    public static int nextState;
    private static boolean stateChanged;
    private static boolean firstFrame;
    private static int offsetX;
    private static int offsetY;
    /**
     * Choice handed to state 4. The game-over screen sets 3 for key 18 and 2 for key 19.
     */
    public static int resultAction;
    /**
     * State to come back to afterwards. Both result screens set it to 6.
     */
    public static int returnState;
    private static boolean fadeActive;
    private static String statusText = "";
    /**
     * Per-slot delays that the constructor passes to Model.setDelay. A value of -1 makes that slot
     * keep its default and skips it. The array must hold six entries to match Model.initDelays(6).
     */
    static int[] spriteDelays = {200, -1, -1, -1, 200, 200};
    /**
     * Text id of the left softkey label. A value of -1 hides it, and -2 draws a sprite frame
     * instead of text, as handleResultsScreen shows.
     */
    public static int leftSoftkey = -1;
    private static int rightSoftkey = -1;
    private static int[] options = new int[9];
    private static int[] scratch = new int[30];
    private static int nextMenu;
    private static int menuType;
    public static final int[] directionOrder = {0, 8, 6, 4, 1, 3, 5, 7, 2, 9, 10};
    private static int[] progress;
    private static boolean overlayShown;
    private static int overlayMode;
    private static String message;
    private static boolean secondToggle;
    private static boolean thirdToggle;
    private static byte[] saveData;
    private static byte[] recordData;
    private static short[] mapData;
    private static byte[] levelBytes;
    private static int[] tempInts;
    private static int[] cacheInts;
    private static int[] rowInts;
    private static boolean loaded;
    private static boolean loading;
    static boolean soundEnabled;
    private static boolean restarting;
    static Actor activeScene;
    private static Actor[] actors;
    private static boolean redrawPending;
    private static boolean resumePending;
    private static int[] drawOrder;
    private static boolean inputLocked;
    private static boolean skipFrame;
    public static boolean touchEnabled;
    public static boolean introSeen;
    private static boolean showFps;
    private static boolean profilerVisible;
    private static Sprite menuAnimation;
    static int[] hudValues;
    private static String pendingText;
    private static boolean selectionConfirmed;
    /**
     * Touch zones by control: 0 is the direction pad, centred on centerX/centerY. Zones 1, 2 and 4
     * are tested by isActionTouched, isAltTouched and isSpecialTouched.
     */
    public static int[][] touchRects;
    private static int centerX;
    private static int centerY;
    /**
     * Last sector, 0 to 7, computed by isTouchDirection. isDirection compares against this cached
     * value, so it reflects only the most recent pad hit.
     */
    public static int touchDirection;
    private static int[] leftButtonRect;
    private static int[] rightButtonRect;
    private static int[][] optionRects;
    private static int[][] toggleRects;
    private static int[][] itemRects;
    private static int[][] extraRects;
    private static String[] profileLabels;
    /**
     * Milliseconds collected per profiler section by endSection. maxSectionTimes keeps the largest
     * value drawProfiler has seen for each of the eight sections.
     */
    private static long[] sectionTimes;
    private static long[] maxSectionTimes;
    private static long sectionStart;
    private static boolean profilingActive;
    private static boolean profilingEnabled;
    private static int frameCounter;
    private static int fps;
    private static long fpsWindowStart;
    private static boolean resumed;
    private static String timeText;
    public static int[] scores;
    public static Model[] sprites;
    private static Sprite menuSprite;
    public static boolean levelFinished;
    private static int finalScore;
    private static int finishTime;
    private static boolean dimBackground;
    public static String overlayTitle;
    private static boolean redraw;
    public static Actor player;
    private static byte[] savedOptions;
    private static Sprite effectSprite;
    /**
     * Row 0 holds score thresholds and row 1 time limits in seconds. There are five of each, one
     * per star drawn in handleResultsScreen.
     */
    private static int[][] starThresholds;
    /**
     * isKeyDown tests this mask, not the masks that keyPressed and keyReleased fill.
     */
    private static int keyState;
    /**
     * keyPressed sets these bits. keysPressedLatch gathers them, and keysHeld keeps them until
     * keyReleased clears them.
     */
    private static int keysPressedNow;
    private static int keysHeld;
    private static int keysPressedLatch;
    private static int keysReleased;
    /**
     * Shake magnitude and frames left. startShake sets 2 for 5 frames, and updateShake counts the
     * frames down before clearing the magnitude.
     */
    private static int shakeAmount;
    private static int shakeFrames;
    /**
     * Remaining fade time. Each drawFade call reduces it by GameCanvas.frameTime and stops it at
     * 0.
     */
    public static int fadeTime;
    private static int fadeColor;

    /**
     * Draws two regions of sprite 14, both with height rowHeight, the second placed from x + 10.
     */
    private static void drawSideBars(int x, int y, int rowHeight) {
        sprites[14].drawRegion(GameCanvas.graphics, 14, 0, 380, rowHeight, 0);
        sprites[14].drawRegion(GameCanvas.graphics, x + 10, 0, 380, rowHeight, 0);
    }

    // phase 0: enter, 1: input, 2: draw
    private static void handleGameOverScreen(int phase) {
        // On entry, shows softkey labels 31 and 9 and flags the dimmed background for the first
        // draw.
        if (phase == 0) {
            setSoftkeys(31, 9, false);
            redraw = true;
            dimBackground = true;
        }
        if (phase == 1) {
            int key;
            // Keys 18 and 19 both leave through state 4, and resultAction tells that state which
            // one was used. Only the key-19 path sets returnState to 6.
            if ((key = GameCanvas.getKey()) == 18) {
                resultAction = 3;
                setState(4);
            } else if (key == 19) {
                resultAction = 2;
                returnState = 6;
                setState(4);
            }
        }
        if (phase == 2) {
            // The dim fill is painted once. Clearing dimBackground keeps later frames from
            // painting it again.
            if (dimBackground) {
                setOverlayColor(1342177280);
                fillOverlay(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
                dimBackground = false;
            }
            redraw = true;
            if (true != false) {
                GameCanvas.setColor(0);
                GameCanvas.fillRect(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
                redraw = false;
                drawOutlinedText(2, 0, GameCanvas.text(331), GameCanvas.screenWidth() >> 1, 125, 17);
                // Five stars centred on the screen: the first is 60 px left of centre and each
                // next one 30 px further. On a 400 px wide screen they sit at x = 140, 170, 200,
                // 230 and 260.
                int starX = (GameCanvas.screenWidth() >> 1) - 60;
                int stars = 0;
                int elapsed = Actor.elapsedTime;
                for (int i = 0; i < 5; i++) {
                    stars++;
                    sprites[12].drawFrame(GameCanvas.graphics, 6, starX, 154, 33);
                    starX += 30;
                }
                int totalSeconds;
                // Turns milliseconds into m:ss. For example, 83500 ms is 83 s, which is 1 min 23
                // s, shown as "1:23". 65000 ms becomes "1:05" through the zero pad.
                int seconds = (totalSeconds = elapsed / 1000) % 60;
                int minutes = totalSeconds / 60;
                String minutesText = new StringBuffer().append("").append(minutes).append(":").toString();
                String elapsedText;
                if (seconds < 10) {
                    elapsedText = new StringBuffer().append(minutesText).append("0").append(seconds).toString();
                } else {
                    elapsedText = new StringBuffer().append(minutesText).append(seconds).toString();
                }
                int finishSeconds;
                // finishTime is formatted the same way into the shared timeText field, which is
                // then used in the finish line below.
                int finishSec = (finishSeconds = finishTime / 1000) % 60;
                int finishMin = finishSeconds / 60;
                timeText = new StringBuffer().append("").append(finishMin).append(":").toString();
                if (finishSec < 10) {
                    timeText = new StringBuffer().append(timeText).append("0").append(finishSec).toString();
                } else {
                    timeText = new StringBuffer().append(timeText).append(finishSec).toString();
                }
                // With no health left the player gets the single line of text 339. Otherwise both
                // the finish time (text 337) and the elapsed time (text 338) are listed.
                if (player.health <= 0) {
                    sprites[1].drawString(GameCanvas.graphics, GameCanvas.text(339), GameCanvas.screenWidth() >> 1, 177, 17);
                } else {
                    sprites[1].drawString(GameCanvas.graphics, new StringBuffer().append(GameCanvas.text(337)).append(" ").append(timeText).toString(), 50, 164,
                            20);
                    sprites[1].drawString(GameCanvas.graphics, new StringBuffer().append(GameCanvas.text(338)).append(" ").append(elapsedText).toString(), 50, 177,
                            20);
                }
                if (player.health > 0) {
                    // The rating text id is 342 plus the star count, so each count selects its own
                    // line.
                    sprites[1].drawString(GameCanvas.graphics, GameCanvas.text(stars + 342), GameCanvas.screenWidth() >> 1, 192, 17);
                }
                redraw = true;
            }
        }
    }

    // phase 0: enter, 1: input, 2: draw
    private static void handleResultsScreen(int phase) {
        if (phase == 0) {
            setSoftkeys(2, -1, true);
            redraw = true;
        }
        if (phase == 1) {
            int key;
            // Key 19 resets input, queues menu 4 in nextMenu with returnState 6, and starts
            // animation 2 on menuSprite. state itself is not changed here.
            if ((key = GameCanvas.getKey()) == 19) {
                resetInput();
                nextMenu = 4;
                returnState = 6;
                menuSprite.setAnimation(2, 1);
            }
            // pollInput runs on every input frame, whether or not key 19 was pressed.
            pollInput(true);
        }
        // Draws only when redraw is flagged or the canvas asks for a full redraw, so an unchanged
        // results screen is not repainted each frame.
        if (phase == 2 && (redraw || GameCanvas.fullRedraw)) {
            GameCanvas.setColor(0);
            GameCanvas.fillRect(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
            Graphics g = GameCanvas.graphics;
            // Softkey labels are drawn only when the needed sprites exist. A side set to -1 is
            // hidden, and -2 draws a centred frame instead of text: 56 for the left side, 55 for
            // the right.
            if (sprites != null && sprites[2] != null && sprites[6] != null && sprites[1] != null) {
                sprites[2].setPalette(0);
                if (leftSoftkey != -1) {
                    if (leftSoftkey == -2) {
                        sprites[6].drawFrame(GameCanvas.graphics, 56, GameCanvas.screenWidth() >> 1, GameCanvas.screenHeight() >> 1, 0);
                    } else {
                        int labelId;
                        sprites[1].drawString(g, GameCanvas.text(labelId = leftSoftkey), 4, GameCanvas.screenHeight(), 36);
                    }
                }
                if (rightSoftkey != -1) {
                    if (rightSoftkey == -2) {
                        sprites[6].drawFrame(GameCanvas.graphics, 55, GameCanvas.screenWidth() >> 1, GameCanvas.screenHeight() >> 1, 0);
                    } else {
                        int labelId;
                        sprites[1].drawString(g, GameCanvas.text(labelId = rightSoftkey), GameCanvas.screenWidth() - 4, GameCanvas.screenHeight(), 40);
                    }
                }
            }
            redraw = false;
            Model titleFont = sprites[2];
            Graphics titleGraphics = GameCanvas.graphics;
            int titleId = 351;
            titleFont.drawString(titleGraphics, GameCanvas.text(351), GameCanvas.screenWidth() >> 1, Updatable.HEADER_Y + 10, 3);
            Model timeFont = sprites[2];
            Graphics timeGraphics = GameCanvas.graphics;
            int timeTitleId = 331;
            timeFont.drawString(timeGraphics, GameCanvas.text(331), GameCanvas.screenWidth() >> 1, Updatable.HEADER_Y + 10 + 75, 3);
            int starX = (GameCanvas.screenWidth() >> 1) - 60;
            int time = finishTime;
            for (int i = 0; i < 5; i++) {
                int frame;
                // A time star is lit (frame 6) when the finish time in whole seconds is within
                // that star's limit. For example, 95000 ms against a limit of 100 lights it. A
                // time of 0 never earns a star, so an unset finishTime shows only unlit frames
                // (31).
                if (time / 1000 <= starThresholds[1][i] && time != 0) {
                    frame = 6;
                } else {
                    frame = 31;
                }
                sprites[12].drawFrame(GameCanvas.graphics, frame, starX, 115, 33);
                starX += 30;
            }
            int scoreStarX = (GameCanvas.screenWidth() >> 1) - 60;
            int totalSeconds;
            int seconds = (totalSeconds = time / 1000) % 60;
            int minutes = totalSeconds / 60;
            String minutesText = new StringBuffer().append("").append(minutes).append(":").toString();
            String formattedTime;
            if (seconds < 10) {
                formattedTime = new StringBuffer().append(minutesText).append("0").append(seconds).toString();
            } else {
                formattedTime = new StringBuffer().append(minutesText).append(seconds).toString();
            }
            drawOutlinedText(1, 0, new StringBuffer().append(GameCanvas.text(337)).append(" ").append(formattedTime).toString(), GameCanvas.screenWidth() >> 1, 127, 17);
            Model scoreFont = sprites[2];
            Graphics scoreGraphics = GameCanvas.graphics;
            int scoreTitleId = 332;
            scoreFont.drawString(scoreGraphics, GameCanvas.text(332), GameCanvas.screenWidth() >> 1, 190, 3);
            int score = finalScore;
            for (int i = 0; i < 5; i++) {
                int frame;
                // A score star is lit once finalScore reaches starThresholds[0][i], and reaching
                // it exactly counts. For example, a score of 500 against a threshold of 500 is
                // lit.
                if (score < starThresholds[0][i]) {
                    frame = 31;
                } else {
                    frame = 6;
                }
                sprites[12].drawFrame(GameCanvas.graphics, frame, scoreStarX, 216, 33);
                scoreStarX += 30;
            }
            // timeText is reused here to hold the score as a string.
            timeText = new StringBuffer().append("").append(score).toString();
            drawOutlinedText(1, 0, new StringBuffer().append(GameCanvas.text(335)).append(" ").append(timeText).toString(), GameCanvas.screenWidth() >> 1, 226, 17);
        }
    }

    /**
     * Clears the pending text. Once hudValues exists, it also sets slot 4 to 100 and slot 3 to 0;
     * before that, only the text is cleared.
     */
    private static void resetHud() {
        pendingText = null;
        if (hudValues == null) {
            return;
        }
        hudValues[4] = 100;
        hudValues[3] = 0;
    }

    private static boolean isScreenTouched() {
        // True when a touch event of type 2 lands anywhere in the fixed 400 by 240 area.
        if (GameCanvas.touched(2, 0, 0, 400, 240)) {
            return true;
        }
        return false;
    }

    public static final boolean isTouchIn(int event, int[] rect) {
        // rect must hold the four values that getWidgetRect returns. They are passed on in that
        // order.
        return GameCanvas.touched(event, rect[0], rect[1], rect[2], rect[3]);
    }

    // Returns {left, top, right, bottom} of a widget item, or null if it can't be resolved
    public static int[] getWidgetRect(int widget, int item, int mode) {
        int[] rect = new int[4];
        int right = -1;
        int bottom = -1;
        // Mode 0 measures a sprite item and mode 1 a plain item. Any other mode keeps -1 for right
        // and bottom and takes the position as is.
        switch (mode) {
            case 0:
                right = Hud.getSpriteRight(widget, item);
                bottom = Hud.getSpriteBottom(widget, item);
                break;
            case 1:
                right = Hud.getRight(widget, item);
                bottom = Hud.getBottom(widget, item);
                break;
            default:
                break;
        }
        // Any failure in the lookups returns null instead of a partly filled rect.
        try {
            // Mode 0 adds the frame's own offset to the item position, so the rect starts where
            // the frame's pixels start.
            if (mode == 0) {
                Model sprite = Hud.getSprite(widget, item);
                rect[0] = Hud.getX(widget, item) + sprite.getFrameX(Hud.getFrame(widget, item));
                rect[1] = Hud.getY(widget, item) + sprite.getFrameY(Hud.getFrame(widget, item));
            } else {
                rect[0] = Hud.getX(widget, item);
                rect[1] = Hud.getY(widget, item);
            }
            rect[2] = right;
            rect[3] = bottom;
            return rect;
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isTouched(int[] rect) {
        // True for touch events of type 3, 4 or 1 inside rect. updateOptionsMenu uses this for
        // highlighting and type 2 alone for confirming.
        if (!isTouchIn(3, rect) && !isTouchIn(4, rect) && !isTouchIn(1, rect)) {
            return false;
        }
        return true;
    }

    // Maps the angle from (fromX, fromY) to (toX, toY) onto one of eight sectors
    private static int directionTo(int fromX, int fromY, int toX, int toY) {
        int angle;
        int sector;
        int direction;
        // The angle (screen y flipped so that up is positive) is shifted by a sixteenth of the
        // full range, centring each sector, then scaled into eighths, rotated by 6 and wrapped. If
        // angleRange were 256, angle 0 gives (0+16)*8/256 = 0, then 6; angle 64 gives
        // (64+16)*8/256 = 2, then (2+6)%8 = 0.
        return direction = ((sector = ((angle = GameCanvas.angle(toX - fromX, fromY - toY)) + (GameCanvas.angleRange >> 4) << 3) / GameCanvas.angleRange) + 6) % 8;
    }

    public static boolean isTouchDirection(int event, int direction) {
        // Each event type tests the pad rect with that same type, caches the sector in
        // touchDirection and reports whether it matches direction. touchDirection changes even
        // when the answer is false, and stays as it was when the touch misses the pad.
        switch (event) {
            case 1:
                if (isTouchIn(1, touchRects[0])) {
                    touchDirection = directionTo(centerX, centerY, GameCanvas.touchX, GameCanvas.touchY);
                    if (direction == touchDirection) {
                        return true;
                    }
                }
                break;
            case 2:
                if (isTouchIn(2, touchRects[0])) {
                    touchDirection = directionTo(centerX, centerY, GameCanvas.touchX, GameCanvas.touchY);
                    if (direction == touchDirection) {
                        return true;
                    }
                }
                break;
            case 3:
                if (isTouchIn(3, touchRects[0])) {
                    touchDirection = directionTo(centerX, centerY, GameCanvas.touchX, GameCanvas.touchY);
                    if (direction == touchDirection) {
                        return true;
                    }
                }
                break;
            case 4:
                if (isTouchIn(4, touchRects[0])) {
                    touchDirection = directionTo(centerX, centerY, GameCanvas.touchX, GameCanvas.touchY);
                    if (direction == touchDirection) {
                        return true;
                    }
                }
                break;
            default:
                break;
        }
        return false;
    }

    public static boolean isActionTouched() {
        // Needs HUD item 1 of widget 16 to be visible and a type-1 touch in zone 1.
        if (Hud.isVisible(16, 1) && isTouchIn(1, touchRects[1])) {
            return true;
        }
        return false;
    }

    public static boolean isSpecialTouched() {
        // Needs its HUD item visible, Actor.isSpecialReady() and a type-2 touch in zone 4. The
        // checks stop at the first one that fails, in that order.
        if (Hud.isVisible(16, 4) && Actor.isSpecialReady() && isTouchIn(2, touchRects[4])) {
            return true;
        }
        return false;
    }

    public static boolean isAltTouched() {
        if (Hud.isVisible(16, 2) && isTouchIn(1, touchRects[2])) {
            return true;
        }
        return false;
    }

    public static boolean isDirection(int direction) {
        if (direction == touchDirection) {
            return true;
        }
        return false;
    }

    private static void drawSoftkeyBar() {
        // The left label counts only when it is above -1, so -2 does not trigger the bar from that
        // side. On the right, any value but -1 counts.
        if (leftSoftkey > -1 || rightSoftkey != -1) {
            Hud.draw(17);
        }
    }

    private static boolean isLeftButtonTapped() {
        // A type-2 touch event inside the left softkey rect. isRightButtonTapped does the same for
        // the right.
        if (isTouchIn(2, leftButtonRect)) {
            return true;
        }
        return false;
    }

    public static boolean isRightButtonTapped() {
        if (isTouchIn(2, rightButtonRect)) {
            return true;
        }
        return false;
    }

    private static void initOptionsMenu() {
        (optionRects = new int[7][4])[0] = getWidgetRect(10, 1, 1);
        optionRects[1] = getWidgetRect(10, 2, 1);
        optionRects[2] = getWidgetRect(10, 3, 1);
        optionRects[3] = getWidgetRect(10, 4, 1);
        optionRects[4] = getWidgetRect(10, 5, 1);
        optionRects[5] = getWidgetRect(10, 6, 1);
        Hud.setFlags(10, 7, 0);
        Hud.setTextId(10, 14, -1);
        // In state 8, items 4 and 5 get flags -1 and text ids 66 and 41. Any other state sets both
        // back to 0 and -1, so calling this after a state change restores them.
        if (state == 8) {
            Hud.setFlags(10, 4, -1);
            Hud.setTextId(10, 11, 66);
            Hud.setFlags(10, 5, -1);
            Hud.setTextId(10, 12, 41);
            return;
        }
        Hud.setFlags(10, 4, 0);
        Hud.setTextId(10, 11, -1);
        Hud.setFlags(10, 5, 0);
        Hud.setTextId(10, 12, -1);
    }

    private static void updateOptionsMenu() {
        // Rect i belongs to widget 10 item i + 1, and only items whose Hud state is non-zero
        // react. The type-2 test runs after the broader isTouched one and sets selectionConfirmed,
        // and a later overlapping item overrides an earlier one.
        for (int i = 0; i < optionRects.length; i++) {
            if (Hud.getState(10, i + 1) != 0) {
                if (isTouched(optionRects[i])) {
                    Hud.selectedIndex = i;
                    selectionConfirmed = false;
                }
                if (isTouchIn(2, optionRects[i])) {
                    Hud.selectedIndex = i;
                    selectionConfirmed = true;
                }
            }
        }
    }

    private static void initToggleMenu() {
        (toggleRects = new int[2][4])[0] = getWidgetRect(13, 1, 1);
        toggleRects[1] = getWidgetRect(13, 2, 1);
        // menuType picks the flag behind the two frames: 2 reads savedOptions[3] == 1, 4 reads
        // secondToggle, 5 reads thirdToggle. When on, item 1 shows frame 56 and item 2 frame 22;
        // when off, 20 and 57. Other types leave the frames as they were.
        switch (menuType) {
            case 2:
                if (savedOptions[3] == 1) {
                    Hud.setFrame(13, 1, 56);
                    Hud.setFrame(13, 2, 22);
                    return;
                }
                Hud.setFrame(13, 1, 20);
                Hud.setFrame(13, 2, 57);
                break;
            case 4:
                if (secondToggle) {
                    Hud.setFrame(13, 1, 56);
                    Hud.setFrame(13, 2, 22);
                    return;
                }
                Hud.setFrame(13, 1, 20);
                Hud.setFrame(13, 2, 57);
                return;
            case 5:
                if (thirdToggle) {
                    Hud.setFrame(13, 1, 56);
                    Hud.setFrame(13, 2, 22);
                    return;
                }
                Hud.setFrame(13, 1, 20);
                Hud.setFrame(13, 2, 57);
                return;
            default:
                break;
        }
    }

    private static void updateToggleMenu() {
        for (int i = 0; i < toggleRects.length; i++) {
            // A type-2 touch on either toggle selects and confirms it at once.
            if (isTouchIn(2, toggleRects[i])) {
                Hud.selectedIndex = i;
                selectionConfirmed = true;
            }
        }
    }

    private static void drawToggleMenu() {
        // Widget 18 is drawn before widget 13, as in render's overlay path. The text id of item 3
        // is set from menuType before widget 13 draws, so the label matches the menu.
        Hud.draw(18);
        switch (menuType) {
            case 2:
                Hud.setTextId(13, 3, 67);
                break;
            case 4:
                Hud.setTextId(13, 3, 15);
                break;
            case 5:
                Hud.setTextId(13, 3, 423);
                break;
            default:
                break;
        }
        Hud.draw(13);
    }

    private static void updateItemMenu() {
        for (int i = 0; i < itemRects.length; i++) {
            // Follows the same rule as the options menu, on widget 7. itemRects must already be
            // built, since this method does not fill it.
            if (Hud.getState(7, i + 1) != 0 && isTouchIn(2, itemRects[i])) {
                Hud.selectedIndex = i;
                selectionConfirmed = true;
            }
        }
    }

    private void drawPausedOverlay() {
        // Any exception while drawing this layer is caught, so a frame may show it only in part.
        try {
            setOverlayColor(1342177280);
            drawBackground();
            Hud.draw(21);
            return;
        } catch (Exception e) {
            return;
        }
    }

    // Adds the time spent since the last mark to the given profiler section
    private static void endSection(int section) {
        int unused = 0;
        int index = section;
        // Works only once profilingActive is set by drawProfiler. Each call charges the time since
        // the last mark to section and moves the mark, so calls must follow the order in which
        // sections run. Marks at 1000 and 1012, for example, add 12 ms.
        if (profilingActive) {
            long currentTimeMillis = System.currentTimeMillis();
            sectionTimes[index] += currentTimeMillis - sectionStart;
            sectionStart = currentTimeMillis;
        }
    }

    private static void drawProfiler(Graphics graphics) {
        // Folds the current times into the maxima before drawing. It then lists eight rows 15 px
        // apart from y = 20, so all three arrays need at least eight entries.
        for (int i = 0; i < 8; i++) {
            maxSectionTimes[i] = Math.max(maxSectionTimes[i], sectionTimes[i]);
        }
        profilingActive = true;
        int y = 20;
        graphics.setColor(0);
        graphics.fillRect(0, 20, 400, 135);
        graphics.setColor(65280);
        for (int i = 0; i < 8; i++) {
            graphics.drawString(new StringBuffer().append("MAX: ").append(maxSectionTimes[i]).toString(), 0, y, 0);
            graphics.drawString(new StringBuffer().append(profileLabels[i]).append(sectionTimes[i]).toString(), 200, y, 0);
            y += 15;
        }
        graphics.drawString(new StringBuffer().append("MSG: ").append((String) null).toString(), 0, y, 0);
    }

    GameEngine(Object o1, Object o2) {
        super(o1, o2);
        // Binds key codes 50, 52, 54, 56 and 53 (digits 2, 4, 6, 8 and 5) to game codes 8, 10, 12,
        // 14 and 11.
        GameCanvas.bindKey(false, 50, 8);
        GameCanvas.bindKey(false, 52, 10);
        GameCanvas.bindKey(false, 54, 12);
        GameCanvas.bindKey(false, 56, 14);
        GameCanvas.bindKey(false, 53, 11);
        // The delay table is created before the setDelay calls that fill it.
        Model.initDelays(6);
        for (int i = 0; i < 6; i++) {
            if (spriteDelays[i] != -1) {
                Model.setDelay(i, spriteDelays[i]);
            }
        }
        // Starts in state 1 with no pending next state and marks the first frame.
        menuState = -1;
        nextState = -1;
        stateChanged = false;
        firstFrame = true;
        offsetX = 0;
        offsetY = 0;
        state = 1;
    }

    final void render() {
        GameEngine engine = this;
        // Cleared at the start of every frame.
        Hud.frameFlags = 0;
        if (profilingEnabled) {
            // Marks the frame start, so endSection calls during this frame measure from here.
            sectionStart = System.currentTimeMillis();
        }
        if (overlayShown) {
            engine.runState(2);
            // Checked again because the state's draw may have closed the overlay. Only an overlay
            // still open is drawn on top, with the whole screen invalidated.
            if (overlayShown) {
                GameCanvas.invalidate(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
                Hud.draw(18);
                // Mode 0 sets overlayTitle as the label of item 2 on widget 15. Other modes draw
                // widget 15 as it is.
                if (overlayMode == 0) {
                    Hud.setLabel(sprites[2], 15, 2, overlayTitle);
                } else {
                    Hud.draw(15);
                }
                drawSoftkeyBar();
            }
        } else if (!overlayShown) {
            engine.runState(2);
            drawSoftkeyBar();
        }
        if (showFps) {
            frameCounter++;
            long currentTimeMillis;
            // Recomputed once more than a second has passed. For example, 31 frames over 1033 ms
            // gives 1000*31/1033 = 30.
            if ((currentTimeMillis = System.currentTimeMillis()) - fpsWindowStart > 1000L) {
                fps = (int) (1000L * frameCounter / (currentTimeMillis - fpsWindowStart));
                frameCounter = 0;
                fpsWindowStart = currentTimeMillis;
            }
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.fillRect(0, 0, 200, 50);
            GameCanvas.graphics.setColor(65280);
            GameCanvas.graphics.drawString(String.valueOf(fps), 0, 0, 0);
        }
    }

    // Translates a device key code into the game's key bit mask
    private static int keyToMask(int keyCode) {
        // Digit codes 48 to 57 take bits 1 to 512 in order, and '*' and '#' take 262144 and
        // 524288. Codes -1 to -8 take bits from 1024 upward, but -5 gives 16416, which also holds
        // bit 32, the bit of the 5 key. Unknown codes give 0 and change nothing.
        switch (keyCode) {
            case -8:
                return 131072;
            case -7:
                return 65536;
            case -6:
                return 32768;
            case -5:
                return 16416;
            case -4:
                return 8192;
            case -3:
                return 4096;
            case -2:
                return 2048;
            case -1:
                return 1024;
            case 35:
                return 524288;
            case 42:
                return 262144;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            default:
                return 0;
        }
    }

    protected final void keyPressed(int keyCode) {
        super.keyPressed(keyCode);
        // Each press bit is ORed into the current-press mask, the latch and the held set.
        keysPressedNow |= keyToMask(keyCode);
        keysPressedLatch |= keysPressedNow;
        keysHeld |= keysPressedNow;
    }

    protected final void keyReleased(int keyCode) {
        super.keyReleased(keyCode);
        // Released bits gather in keysReleased, and keysHeld drops every bit in that whole set.
        keysReleased |= keyToMask(keyCode);
        keysHeld &= ~keysReleased;
    }

    public static boolean isKeyDown(int mask) {
        if ((keyState & mask) != 0) {
            return true;
        }
        return false;
    }

    public static void startShake(int x, int y) {
        shakeAmount = 2;
        shakeFrames = 5;
    }

    public static void updateShake() {
        // Counts shakeFrames down once per call, and the call that finds 0 clears shakeAmount. A
        // shake from startShake therefore lasts five calls plus one to clear. A negative count is
        // left unchanged.
        if (shakeFrames == 0) {
            shakeAmount = 0;
            return;
        }
        if (shakeFrames > 0) {
            shakeFrames--;
        }
    }

    public static int shakeStrength() {
        // The result is at least 1, even when no shake is active.
        if (shakeAmount < 1) {
            return 1;
        }
        return shakeAmount;
    }

    public static void startFade(int type, int duration) {
        fadeColor = 0;
        fadeTime = duration;
    }

    public static void drawFade() {
        // Fills the screen with fadeColor and subtracts the frame time. The count stops at 0: for
        // example, 30 left with a 50 ms frame becomes 0, not -20.
        GameCanvas.setColor(fadeColor);
        GameCanvas.fillRect(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
        if ((fadeTime -= GameCanvas.frameTime) < 0) {
            fadeTime = 0;
            fadeTime = 0;
        }
    }

    public static void resetFade() {
        fadeTime = 0;
        fadeColor = 0;
    }

    static boolean contains(int x, int y, int[] rect) {
        // Inclusive on all four edges, with rect as {left, top, right, bottom}.
        if (x >= rect[0] && x <= rect[2]) {
            if (y >= rect[1] && y <= rect[3]) {
                return true;
            }
            return false;
        }
        return false;
    }

    public final void showNotify() {
        super.showNotify();
        int current = state;
        // On return to the foreground, play in any listed state opens menu 19, unless
        // Settings.mode is 1. State 3 counts only with no overlay shown, and state 21 only when
        // menuState is not 11.
        if (isPlaying() && (current == 6 || current == 3 && !overlayShown || current == 21 && menuState != 11 || current == 14 || current == 8 || current == 7 || current == 9
                || current == 25) && Settings.mode != 1) {
            int menu = 19;
            int unused = 0;
            openMenu(0, menu, false);
        }
        // State 13 instead marks resumed, stops the music, clears options[4], resets keys and
        // moves to state 10.
        if (current == 13) {
            resumed = true;
            GameCanvas.stopMusic();
            options[4] = 0;
            GameCanvas.resetKeys();
            setState(10);
        }
    }
}
