/*
 * A sprite sheet that is also used as a text font, plus the static image-cache pools that
 * Game.clearSpriteCache empties. The art is a placeholder: a frame is drawn as one flat box in a
 * colour of the current palette, and text is drawn and measured with the phone's own Font.
 *
 * Data read by load, all little-endian, counts and sizes unsigned 16-bit, positions signed
 * 16-bit:
 *   u16 paletteCount P, u16 colourCount C, then P x C u32 ARGB colours (alpha 0 = not drawn)
 *   u16 frameCount, then per frame: x, y, w, h, colour index, u16 boxCount B, then B boxes
 *       of x, y, w, h. Positions are relative to the point the frame is drawn at.
 *   u16 animCount, then per animation: u16 length N, then N entries of
 *       u16 frame, u16 duration in ms, s16 dx, s16 dy (where that frame is drawn)
 *   u16 font size, u16 font style (javax.microedition.lcdui.Font SIZE_ and STYLE_ values),
 *   u16 line height in pixels (0 = the height of that Font)
 * Frames, boxes and animations past the end of their lists are empty, and a palette index past
 * the last palette uses the last one. Flags bit 0 mirrors left to right, bit 1 top to bottom.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Level {
    /** Per pool: the number of slots in use. Its length is the number of pools. */
    static int[] rowCounts;
    /** Per pool slot: the cached image's id (row << 10 | column), or -1 when empty. */
    static int[][] tileIds;
    /** Per pool slot: the Level that owns the cached image. */
    static Level[][] tileSprites;

    private static int textWidth;
    private static int textHeight;
    private static final int[] NONE = new int[0];

    /** Cached images [row][column]. Placeholder art caches nothing, so this stays null. */
    Image[][] cacheTiles;

    private int[][] palettes;
    private int[][] frames;
    private int[][] boxes;
    private int[][] anims;
    private Font font;
    private int lineHeight;
    private int palette;
    private int lineSpacing;
    private byte[] data;
    private int at;

    public Level()
    {
    }

    /**
     * Creates n empty image-cache pools.
     */
    static void setMode(int n)
    {
        rowCounts = new int[n];
        tileIds = new int[n][0];
        tileSprites = new Level[n][0];
    }

    /**
     * Gives pool a size slots, all empty.
     */
    static void setSpan(int pool, int size)
    {
        tileIds[pool] = new int[size];
        for (int i = 0; i < size; i++)
        {
            tileIds[pool][i] = -1;
        }
        tileSprites[pool] = new Level[size];
    }

    /** Width of the text measured by the last prepareText. */
    static int getTextWidth()
    {
        return textWidth;
    }

    /** Height of the text measured by the last prepareText. */
    static int getTextHeight()
    {
        return textHeight;
    }

    /**
     * Returns w x h ARGB pixels made from rgb. Bit 2 of transform turns the source (h pixels
     * wide, w high) a quarter turn clockwise; bits 0 and 1 then mirror the result left to right
     * and top to bottom. Without bit 2 the source is w x h.
     */
    static int[] transformRgb(int[] rgb, int w, int h, int transform)
    {
        int[] out = new int[w * h];
        boolean turn = (transform & 4) != 0;
        int srcW = turn ? h : w;
        for (int y = 0; y < h; y++)
        {
            for (int x = 0; x < w; x++)
            {
                int ox = (transform & 1) != 0 ? w - 1 - x : x;
                int oy = (transform & 2) != 0 ? h - 1 - y : y;
                int sx = turn ? oy : ox;
                int sy = turn ? w - 1 - ox : oy;
                out[y * w + x] = rgb[sy * srcW + sx];
            }
        }
        return out;
    }

    public void load(byte[] bytes, int offset)
    {
        data = bytes;
        at = offset;
        int count = next();
        int colours = next();
        palettes = new int[count][colours];
        for (int p = 0; p < count; p++)
        {
            for (int c = 0; c < colours; c++)
            {
                palettes[p][c] = next() | next() << 16;
            }
        }
        count = next();
        frames = new int[count][];
        boxes = new int[count][];
        for (int f = 0; f < count; f++)
        {
            frames[f] = new int[] {(short) next(), (short) next(), next(), next(), next()};
            boxes[f] = new int[next() * 4];
            for (int i = 0; i < boxes[f].length; i += 4)
            {
                boxes[f][i] = (short) next();
                boxes[f][i + 1] = (short) next();
                boxes[f][i + 2] = next();
                boxes[f][i + 3] = next();
            }
        }
        count = next();
        anims = new int[count][];
        for (int a = 0; a < count; a++)
        {
            anims[a] = new int[next() * 4];
            for (int i = 0; i < anims[a].length; i += 4)
            {
                anims[a][i] = next();
                anims[a][i + 1] = next();
                anims[a][i + 2] = (short) next();
                anims[a][i + 3] = (short) next();
            }
        }
        int size = next();
        font = Font.getFont(Font.FACE_SYSTEM, next(), size);
        lineHeight = next();
        if (lineHeight == 0)
        {
            lineHeight = font.getHeight();
        }
        data = null;
    }

    private int next()
    {
        int v = (data[at] & 0xff) | (data[at + 1] & 0xff) << 8;
        at += 2;
        return v;
    }

    /**
     * Builds the cached images of a region; (0, 0, -1, -1) is the whole sheet. Flat boxes need
     * no images, so nothing is built.
     */
    public void buildCache(int x, int y, int w, int h)
    {
    }

    /**
     * Drops the raw data once cached. load keeps no raw data, so nothing is left to drop.
     */
    public void freeData()
    {
    }

    public void unload()
    {
        palettes = null;
        frames = null;
        boxes = null;
        anims = null;
        cacheTiles = null;
    }

    /**
     * Adds a palette variant of palette source and returns its index, for setPalette. The other
     * arguments would say how the colours change; flat boxes keep the colours of source.
     */
    public int createAnim(int source, int effect, int amount, boolean keep, boolean alpha)
    {
        int[][] more = new int[palettes.length + 1][];
        System.arraycopy(palettes, 0, more, 0, palettes.length);
        more[palettes.length] = palettes[Math.min(source, palettes.length - 1)];
        palettes = more;
        return palettes.length - 1;
    }

    /** Called with 1 on each loaded animation sheet; flat boxes have nothing to switch. */
    public void setActive(int mode)
    {
    }

    /** Selects module map n before drawing. Flat boxes look the same with every map. */
    public void setVariant(int n)
    {
    }

    /**
     * Takes module map n of a character sheet (one pack entry, any bytes). Flat boxes have no
     * modules to remap, so the map is not kept.
     */
    public void setModuleMap(int n, byte[] map)
    {
    }

    public void setPalette(int n)
    {
        palette = n;
    }

    public int getStyle()
    {
        return palette;
    }

    /** Takes the font's character map. The phone's Font needs none, so it is not kept. */
    public void setCharMap(short[] map)
    {
    }

    public void setLineSpacing(int n)
    {
        lineSpacing = n;
    }

    /** Takes the spacing between characters. The phone's Font keeps its own, so it is not kept. */
    public void setCharSpacing(int n)
    {
    }

    /** Height of one line of text, without the line spacing. */
    public int getLineHeight()
    {
        return lineHeight;
    }

    public int getLineSpacing()
    {
        return lineSpacing;
    }

    /** Distance from one line of text to the next, the line spacing included. */
    public int readCode()
    {
        return lineHeight + lineSpacing;
    }

    /**
     * Measures text with its own line breaks; getTextWidth and getTextHeight give the result.
     */
    public void prepareText(String text)
    {
        short[] lines = layoutText(text, 0, -1);
        textWidth = 0;
        for (int i = 0; i < lines[0]; i++)
        {
            int w = font.substringWidth(text, lines[1 + 2 * i], lines[2 + 2 * i] - lines[1 + 2 * i]);
            if (w > textWidth)
            {
                textWidth = w;
            }
        }
        textHeight = lines[0] * (lineHeight + lineSpacing) - lineSpacing;
    }

    /**
     * Returns text with line breaks put in so that no line is wider than width.
     */
    public String wrapText(String text, int width)
    {
        short[] lines = layoutText(text, width, -1);
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < lines[0]; i++)
        {
            if (i > 0)
            {
                out.append('\n');
            }
            out.append(text.substring(lines[1 + 2 * i], lines[2 + 2 * i]));
        }
        return out.toString();
    }

    /**
     * Splits text into lines no wider than width (0 or less: only at its own line breaks), at
     * most maxLines of them (0 or less: no limit). Element 0 is the line count; line i runs
     * from element 1 + 2i to element 2 + 2i (exclusive) in text.
     */
    public short[] layoutText(String text, int width, int maxLines)
    {
        int length = text.length();
        short[] lines = new short[2 * length + 3];
        int count = 0;
        int start = 0;
        while (start <= length && (maxLines <= 0 || count < maxLines))
        {
            int stop = text.indexOf('\n', start);
            if (stop < 0)
            {
                stop = length;
            }
            int fit = start;
            while (fit < stop && (width <= 0 || font.substringWidth(text, start, fit + 1 - start) <= width))
            {
                fit++;
            }
            int end = fit;
            int next = fit;
            if (fit == stop)
            {
                next = stop + 1;
            }
            else if (text.charAt(fit) == ' ')
            {
                next = fit + 1;
            }
            else
            {
                int space = text.lastIndexOf(' ', fit - 1);
                if (space > start)
                {
                    end = space;
                    next = space + 1;
                }
                else if (fit == start)
                {
                    end = next = start + 1;
                }
            }
            lines[1 + 2 * count] = (short) start;
            lines[2 + 2 * count] = (short) end;
            count++;
            start = next;
        }
        lines[0] = (short) count;
        return lines;
    }

    /**
     * Draws count lines (-1: all that are left) of a layoutText table from line first. The
     * anchor places the block: HCENTER or RIGHT for each line, VCENTER or BOTTOM for the block,
     * TOP and LEFT otherwise.
     */
    public void drawLayout(Graphics g, String text, short[] lines, int x, int y, int first, int count, int anchor)
    {
        int n = lines[0] - first;
        if (count >= 0 && count < n)
        {
            n = count;
        }
        if (n <= 0)
        {
            return;
        }
        int step = lineHeight + lineSpacing;
        int height = n * step - lineSpacing;
        if ((anchor & Graphics.VCENTER) != 0)
        {
            y -= height / 2;
        }
        else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0)
        {
            y -= height;
        }
        for (int i = 0; i < n; i++)
        {
            int start = lines[1 + 2 * (first + i)];
            drawLine(g, text.substring(start, lines[2 + 2 * (first + i)]), x, y + i * step, anchor);
        }
    }

    /** Draws text as one line. */
    public void drawString(Graphics g, String text, int x, int y, int anchor)
    {
        if ((anchor & Graphics.VCENTER) != 0)
        {
            y -= lineHeight / 2;
        }
        else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0)
        {
            y -= lineHeight;
        }
        drawLine(g, text, x, y, anchor);
    }

    /** Draws text split at its own line breaks. */
    public void drawText(Graphics g, String text, int x, int y, int anchor)
    {
        drawLayout(g, text, layoutText(text, 0, -1), x, y, 0, -1, anchor);
    }

    /**
     * Draws one line with its top at y, in colour 0 of the current palette, and leaves the
     * Graphics colour and font as they were.
     */
    private void drawLine(Graphics g, String line, int x, int y, int anchor)
    {
        int colour = colour(0);
        if (colour >>> 24 == 0)
        {
            return;
        }
        if ((anchor & Graphics.HCENTER) != 0)
        {
            x -= font.stringWidth(line) / 2;
        }
        else if ((anchor & Graphics.RIGHT) != 0)
        {
            x -= font.stringWidth(line);
        }
        int oldColour = g.getColor();
        Font oldFont = g.getFont();
        g.setColor(colour & 0xffffff);
        g.setFont(font);
        g.drawString(line, x, y + (lineHeight - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        g.setFont(oldFont);
        g.setColor(oldColour);
    }

    /**
     * Draws frame as a flat box in its colour, unless that colour is transparent.
     */
    public void drawFrame(Graphics g, int frame, int x, int y, int flags)
    {
        if (frame < 0 || frame >= frames.length)
        {
            return;
        }
        int[] f = frames[frame];
        int colour = colour(f[4]);
        if (colour >>> 24 == 0)
        {
            return;
        }
        int[] r = new int[4];
        place(r, f[0], f[1], f[2], f[3], flags);
        int oldColour = g.getColor();
        g.setColor(colour & 0xffffff);
        g.fillRect(x + r[0], y + r[1], r[2], r[3]);
        g.setColor(oldColour);
    }

    /**
     * Writes box index (x, y, w, h) of the frame shown at step frame of animation anim, the
     * step's dx, dy included; an absent box gives 0, 0, 0, 0.
     */
    public void getModuleRect(int anim, int frame, int index, int[] out, int flags)
    {
        int[] a = anim(anim);
        if (frame * 4 >= a.length)
        {
            out[0] = out[1] = out[2] = out[3] = 0;
            return;
        }
        box(a[frame * 4], index, a[frame * 4 + 2], a[frame * 4 + 3], out, flags);
    }

    /** Writes box index (x, y, w, h) of frame; an absent box gives 0, 0, 0, 0. */
    public void fillFrame(int frame, int index, int[] out, int flags)
    {
        box(frame, index, 0, 0, out, flags);
    }

    /**
     * Writes the area (x, y, w, h) that step frame of animation anim covers when drawn at x, y.
     */
    public void computeBounds(int[] out, int anim, int frame, int x, int y, int flags)
    {
        int[] a = anim(anim);
        out[0] = out[1] = out[2] = out[3] = 0;
        if (frame * 4 < a.length && a[frame * 4] < frames.length)
        {
            int[] f = frames[a[frame * 4]];
            place(out, a[frame * 4 + 2] + f[0], a[frame * 4 + 3] + f[1], f[2], f[3], flags);
        }
        out[0] += x;
        out[1] += y;
    }

    /** The x displacement (pixels) of step frame of animation anim. */
    public int getOffsetX(int anim, int frame)
    {
        int[] a = anim(anim);
        return frame * 4 < a.length ? a[frame * 4 + 2] : 0;
    }

    private void box(int frame, int index, int dx, int dy, int[] out, int flags)
    {
        out[0] = out[1] = out[2] = out[3] = 0;
        if (frame < frames.length && index * 4 < boxes[frame].length)
        {
            int[] b = boxes[frame];
            place(out, dx + b[index * 4], dy + b[index * 4 + 1], b[index * 4 + 2], b[index * 4 + 3], flags);
        }
    }

    /** Writes x, y, w, h into out, mirrored about the drawing point by flags bits 0 and 1. */
    private static void place(int[] out, int x, int y, int w, int h, int flags)
    {
        out[0] = (flags & 1) != 0 ? -x - w : x;
        out[1] = (flags & 2) != 0 ? -y - h : y;
        out[2] = w;
        out[3] = h;
    }

    /** Colour index of the current palette (ARGB). */
    private int colour(int index)
    {
        return palettes[Math.min(palette, palettes.length - 1)][index];
    }

    /** The steps of animation n, four ints each: frame, duration, dx, dy. */
    int[] anim(int n)
    {
        return n >= 0 && n < anims.length ? anims[n] : NONE;
    }
}
