/**
 * Holds the game's shared static state (the camera, the player, sprite models and a small registry
 * of active actors) and draws HUD elements. resetState returns the camera, level, scene and player
 * to a starting condition. register and clearActive manage the actor registry. drawNumber and
 * drawGauge render a two-digit counter and a layered bar from the sprites and maxValue fields.
 */
public final class GameEngine extends GameCanvas implements LayoutConstants, ScreenSize, Updatable {

    private static boolean active;
    private static int[] scratchBuffer = new int[30];
    private static byte currentMode;
    static int delayTicks;
    /**
     * Allocated lazily by register with room for ten actors, so at most ten fit between
     * clearActive calls.
     */
    private static Actor[] activeItems;
    private static int activeCount;
    private static int maxValue;
    public static Model[] sprites;
    public static Actor camera;
    public static Actor playerEntity;

    private static void resetState() {
        camera.clearLastEvent(23, -1);
        setLevel(-2, -1, false);
        // The player's new type depends on whether its current state counts as defeated, so this
        // check must run before setType changes anything.
        if (Actor.isDefeatState(playerEntity.state)) {
            playerEntity.setType(139);
        } else {
            playerEntity.setType(0);
        }
        delayTicks = 0;
        setScene(0);
        playerEntity.frozen = false;
        playerEntity.stunned = false;
    }

    static void updatePanel(int i1, int i2, int i3, int i4) {
        Actor lj;
        // The panel is only touched when an actor with id i1 exists; an unknown id does nothing.
        if ((lj = Actor.findById(i1)) != null) {
            lj.clearLastEvent(i2, i3);
        }
    }

    static void clearActive() {
        activeItems = null;
        activeCount = 0;
    }

    private static void register(Actor actor, int targetId, int lastEvent) {
        if (activeItems == null) {
            activeItems = new Actor[10];
        }
        // New actors are appended in call order, and their target and last event are set as they
        // are added.
        activeItems[activeCount++] = actor;
        actor.targetId = targetId;
        actor.lastEvent = lastEvent;
    }

    /** Draws a two-digit number; fully opaque at alpha 100, blended otherwise. */
    private static void drawNumber(int value, int x, int y, int alpha) {
        // Only the last two digits are shown, so 123 draws as 23.
        int tens = value % 100 / 10;
        int ones = value % 10;
        sprites[6].drawFrame(GameCanvas.graphics, 84, x, y, 0);
        // The tens digit is left out when it is zero, so 7 draws only its ones digit at x + 8.
        if (tens > 0) {
            if (alpha == 100) {
                sprites[6].drawFrame(GameCanvas.graphics, tens + 74, x + 8, y, 8);
                sprites[6].drawFrame(GameCanvas.graphics, ones + 74, x + 16, y, 8);
                return;
            }
            sprites[6].drawFrameBlended(GameCanvas.graphics, tens + 74, x + 8, y, 8, alpha);
            sprites[6].drawFrameBlended(GameCanvas.graphics, ones + 74, x + 16, y, 8, alpha);
            return;
        }
        if (alpha == 100) {
            sprites[6].drawFrame(GameCanvas.graphics, ones + 74, x + 8, y, 8);
            return;
        }
        sprites[6].drawFrameBlended(GameCanvas.graphics, ones + 74, x + 8, y, 8, alpha);
    }

    public static int toStage(int value) {
        // Values are clamped to 300, giving stages 0 to 3; for example, 250 maps to 2 and 300 maps
        // to 3.
        if (value > 300) {
            value = 300;
        }
        return value / 100;
    }

    /** Draws a three-layer gauge bar; each layer covers one multiple of the total. */
    private static void drawGauge(int x, int y, int total, int value) {
        if (value > total * 3) {
            value = total * 3;
        }
        int fullWidth = GameCanvas.capValue(maxValue, total) * 210 / maxValue;
        int partialWidth;
        if (total == 0) {
            partialWidth = 0;
        } else {
            // The expression (value - 1) % c + 1 keeps an exact multiple of the layer size full
            // rather than empty: with c = 100 and maxValue = 100, 250 gives 105 pixels and 200
            // gives 210.
            partialWidth = ((value - 1) % GameCanvas.capValue(maxValue, total) + 1) * 210 / maxValue;
        }
        GameCanvas.setColor(188638);
        GameCanvas.fillRect(x, y - 1, fullWidth, 1);
        GameCanvas.setColor(370600);
        GameCanvas.fillRect(x, y + 7, fullWidth, 1);
        GameCanvas.setColor(68885);
        GameCanvas.fillRect(x, y, fullWidth, 7);
        // Above two layers, the second colour fills the whole bar and the third colour covers only
        // the partial width.
        if (value > GameCanvas.capValue(maxValue, total) << 1) {
            GameCanvas.setColor(16764451);
            GameCanvas.fillRect(x, y, fullWidth, 7);
            GameCanvas.setColor(2359082);
            GameCanvas.fillRect(x, y, partialWidth, 7);
            return;
        }
        if (value > GameCanvas.capValue(maxValue, total)) {
            GameCanvas.setColor(16322820);
            GameCanvas.fillRect(x, y, fullWidth, 7);
            GameCanvas.setColor(16764451);
            GameCanvas.fillRect(x, y, partialWidth, 7);
            return;
        }
        GameCanvas.setColor(16322820);
        GameCanvas.fillRect(x, y, partialWidth, 7);
    }
}
