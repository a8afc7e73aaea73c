/*
 * Three jobs in one class. The static part holds the tile layers of the level map with the view
 * (camera) position of each, and plays sounds through javax.microedition.media. An instance
 * plays the animations of one Level sheet at a screen position.
 *
 * A layer comes from three pack entries: a = u16 width, u16 height (in tiles, little-endian);
 * b = width x height tile ids, one byte each, row by row, 255 = empty; c = unused (may be
 * empty). Tile id n is drawn as frame n of the layer's tileset Level, its frame rectangle taken
 * from the tile's top-left corner.
 *
 * A sound (pack "/3", entry = sound id) is a PCM WAV file with the plain 44-byte header. A
 * channel counts as playing until the sound's length has passed since it started, whether or
 * not an audio device could play it; failures to play are ignored.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class Behavior {
    private static final int LAYERS = 4;
    private static final int CHANNELS = 4;

    private static int viewWidth;
    private static int viewHeight;
    private static int tileWidth;
    private static int tileHeight;
    private static int[] layerWidth = new int[LAYERS];
    private static int[] layerHeight = new int[LAYERS];
    private static byte[][] layerTiles = new byte[LAYERS][];
    private static Level[] tilesets = new Level[LAYERS];
    private static int[] targetX = new int[LAYERS];
    private static int[] targetY = new int[LAYERS];

    private static byte[][] sounds;
    private static int volume = 100;
    private static Player[] players = new Player[CHANNELS];
    private static long[] endTimes = new long[CHANNELS];

    /** Drawing flags: bit 0 mirrors left to right, bit 1 top to bottom. */
    public int flags;
    /** The sheet whose animations this plays. */
    public Level frameTable;
    private int x;
    private int y;
    private int anim = -1;
    private int frame;
    private int time;
    private int loops = -1;
    private int playsLeft;
    private boolean finished;

    public Behavior()
    {
    }

    public Behavior(Level sheet, int x, int y)
    {
        frameTable = sheet;
        this.x = x;
        this.y = y;
    }

    // ---- tile layers and view ----

    static void initMap(int viewW, int viewH, int tileW, int tileH)
    {
        viewWidth = viewW;
        viewHeight = viewH;
        tileWidth = tileW;
        tileHeight = tileH;
    }

    /**
     * Loads layer from the blocks a and b (see the top of this file) with its tileset. The
     * other arguments describe the original map format; this format needs none of them.
     */
    static void loadLayer(int layer, byte[] a, byte[] b, byte[] c, Level tileset, boolean wrap, int tileSize,
            int x, int y)
    {
        layerWidth[layer] = (a[0] & 0xff) | (a[1] & 0xff) << 8;
        layerHeight[layer] = (a[2] & 0xff) | (a[3] & 0xff) << 8;
        layerTiles[layer] = b;
        tilesets[layer] = tileset;
        targetX[layer] = 0;
        targetY[layer] = 0;
    }

    /** Takes the level's start values for layer; this map format does not use them. */
    static void setLayerStart(int layer, int a, int b)
    {
    }

    static void unloadLayer(int layer)
    {
        layerWidth[layer] = 0;
        layerHeight[layer] = 0;
        layerTiles[layer] = null;
        tilesets[layer] = null;
    }

    /**
     * Moves the view of layer to x, y (pixels), kept inside the map; getTargetX and getTargetY
     * give the position it took.
     */
    static void setTarget(int layer, int x, int y)
    {
        targetX[layer] = Math.max(0, Math.min(x, layerWidth[layer] * tileWidth - viewWidth));
        targetY[layer] = Math.max(0, Math.min(y, layerHeight[layer] * tileHeight - viewHeight));
    }

    static int getTargetX(int layer)
    {
        return targetX[layer];
    }

    static int getTargetY(int layer)
    {
        return targetY[layer];
    }

    static int getWidthInTiles(int layer)
    {
        return layerWidth[layer];
    }

    static int getLayerHeight(int layer)
    {
        return layerHeight[layer];
    }

    /** Tile id at tile column tx, row ty, which must lie on the map; 255 is empty. */
    static int getTile(int layer, int tx, int ty)
    {
        return layerTiles[layer][ty * layerWidth[layer] + tx] & 0xff;
    }

    /** Draws the tiles of layer that the view shows, shifted by x, y on the screen. */
    static void drawLayer(Graphics g, int x, int y, int layer)
    {
        byte[] tiles = layerTiles[layer];
        if (tiles == null)
        {
            return;
        }
        int width = layerWidth[layer];
        int left = targetX[layer];
        int top = targetY[layer];
        int lastColumn = Math.min(width, (left + viewWidth + tileWidth - 1) / tileWidth);
        int lastRow = Math.min(layerHeight[layer], (top + viewHeight + tileHeight - 1) / tileHeight);
        for (int row = top / tileHeight; row < lastRow; row++)
        {
            for (int column = left / tileWidth; column < lastColumn; column++)
            {
                int tile = tiles[row * width + column] & 0xff;
                if (tile < 255)
                {
                    tilesets[layer].drawFrame(g, tile, x + column * tileWidth - left, y + row * tileHeight - top, 0);
                }
            }
        }
    }

    // ---- sound ----

    static void initSounds(int n)
    {
        sounds = new byte[n][];
    }

    /** Master volume, 0 to 100. */
    static void setVolume(int v)
    {
        volume = v;
    }

    /**
     * Reads sound id from pack with Game's pack reader. The pack is left closed; every Game
     * reader that follows opens its own pack first. A missing pack or entry leaves the slot
     * silent.
     */
    static void loadSound(String pack, int id)
    {
        try
        {
            Game.loadResource(pack);
            sounds[id] = Game.readByteArray(id);
            Game.releaseResource();
        }
        catch (Throwable t)
        {
        }
    }

    static void unloadSound(int id)
    {
        sounds[id] = null;
    }

    /**
     * Plays sound id on channel ch (stopping what it played), loops times (-1: until stopped),
     * at vol percent of the master volume. Priority is left to the caller. A sound that is
     * not loaded, or cannot be played, plays nothing and throws nothing.
     */
    static void playSound(int ch, int id, int loops, int vol, int prio)
    {
        halt(ch);
        try
        {
            byte[] wav = sounds[id];
            // bytes per second at 28, data size at 40
            long length = (wav[40] & 0xff | (wav[41] & 0xff) << 8 | (wav[42] & 0xff) << 16 | (wav[43] & 0xff) << 24)
                    * 1000L / (wav[28] & 0xff | (wav[29] & 0xff) << 8 | (wav[30] & 0xff) << 16 | (wav[31] & 0xff) << 24);
            endTimes[ch] = loops < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + length * Math.max(loops, 1);
            Player player = Manager.createPlayer(new ByteArrayInputStream(wav), "audio/x-wav");
            if (player != null)
            {
                players[ch] = player;
                player.realize();
                VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
                if (control != null)
                {
                    control.setLevel(volume * vol / 100);
                }
                if (loops != 1)
                {
                    player.setLoopCount(loops);
                }
                player.start();
            }
        }
        catch (Throwable t)
        {
        }
    }

    static boolean isSoundPlaying(int ch)
    {
        return System.currentTimeMillis() < endTimes[ch];
    }

    /** Stops channel ch. */
    static void updateSound(int ch)
    {
        halt(ch);
    }

    /**
     * Pauses channel ch (the pause menu). Nothing resumes a channel, since the game starts its
     * music again itself, so this stops it.
     */
    static void stopSound(int ch)
    {
        halt(ch);
    }

    /** Stops channel ch before the results jingle. */
    static void select(int ch)
    {
        halt(ch);
    }

    /** Per frame: closes the channels whose sound has ended. */
    static void update()
    {
        for (int ch = 0; ch < CHANNELS; ch++)
        {
            if (players[ch] != null && !isSoundPlaying(ch))
            {
                halt(ch);
            }
        }
    }

    static void flushSounds()
    {
        for (int ch = 0; ch < CHANNELS; ch++)
        {
            halt(ch);
        }
    }

    /** Called when the application is hidden: stops every channel. */
    static void suspend()
    {
        flushSounds();
    }

    private static void halt(int ch)
    {
        endTimes[ch] = 0;
        Player player = players[ch];
        players[ch] = null;
        if (player != null)
        {
            try
            {
                player.close();
            }
            catch (Throwable t)
            {
            }
        }
    }

    // ---- animation player ----

    public Level getSprite()
    {
        return frameTable;
    }

    public void setSprite(Level sheet)
    {
        frameTable = sheet;
    }

    /**
     * Starts animation a from its first frame, to play loops times (-1: forever). Asking again,
     * with the same loops, for the animation that is still playing changes nothing.
     */
    public void play(int a, int loops)
    {
        if (a == anim && loops == this.loops && !isFinished())
        {
            return;
        }
        anim = a;
        frame = 0;
        time = 0;
        this.loops = loops;
        playsLeft = loops;
        finished = false;
    }

    /** Starts animation a, looping forever. */
    public void play(int a)
    {
        play(a, -1);
    }

    public int getAnimation()
    {
        return anim;
    }

    /** Index of the shown frame within the animation. */
    public int getFrame()
    {
        return frame;
    }

    public void setFrame(int n)
    {
        frame = n;
        time = 0;
        finished = false;
    }

    public int getFrameCount()
    {
        return steps().length / 4;
    }

    /**
     * True once the animation has played its loop count, and then it stays on its last frame. A
     * forever-looping animation never finishes; an empty one finishes at once unless looping.
     */
    public boolean isFinished()
    {
        return finished || loops >= 0 && steps().length == 0;
    }

    /** Advances the animation by dt milliseconds. */
    public void update(int dt)
    {
        int[] steps = steps();
        if (finished || steps.length == 0)
        {
            return;
        }
        time += dt;
        while (time >= Math.max(1, steps[frame * 4 + 1]))
        {
            time -= Math.max(1, steps[frame * 4 + 1]);
            if ((frame + 1) * 4 < steps.length)
            {
                frame++;
            }
            else if (loops < 0 || --playsLeft > 0)
            {
                frame = 0;
            }
            else
            {
                finished = true;
                time = 0;
                return;
            }
        }
    }

    public void setPosition(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    /** Draws the shown frame at the position, with flags, on Game.screenGraphics. */
    public void render()
    {
        int[] steps = steps();
        if (frame * 4 >= steps.length)
        {
            return;
        }
        int dx = (flags & 1) != 0 ? -steps[frame * 4 + 2] : steps[frame * 4 + 2];
        int dy = (flags & 2) != 0 ? -steps[frame * 4 + 3] : steps[frame * 4 + 3];
        frameTable.drawFrame(Game.screenGraphics, steps[frame * 4], x + dx, y + dy, flags);
    }

    /** The steps of the current animation (frame, duration, dx, dy each); none without a sheet. */
    private int[] steps()
    {
        return frameTable == null ? new int[0] : frameTable.anim(anim);
    }
}
