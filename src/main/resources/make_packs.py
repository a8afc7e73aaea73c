"""Builds the game's data packs. Encoders for the formats read by Level and Behavior.

Each encoder returns the payload of one pack entry (what Game.readByteArray returns, the
entry's lead byte not included). All integers are little-endian.
"""
import math
import struct

# javax.microedition.lcdui.Font sizes and styles
SMALL, MEDIUM, LARGE = 8, 0, 16
PLAIN, BOLD, ITALIC = 0, 1, 2


def _argb(colour):
    """0xRRGGBB -> opaque ARGB; None -> transparent (not drawn)."""
    return 0 if colour is None else 0xFF000000 | colour


def sprite(frames=(), anims=(), palettes=((0xFFFFFF,),), font_size=SMALL, font_style=PLAIN,
           line_height=0):
    """A Level sheet (also a font).

    frames:   (x, y, w, h, colour_index, boxes), boxes a list of (x, y, w, h); positions are
              relative to the point the frame is drawn at. boxes may be left out.
    anims:    lists of steps (frame, ms) or (frame, ms, dx, dy); dx, dy move the frame.
    palettes: lists of colours (0xRRGGBB or None), all the same length.

    Layout: u16 P, u16 C, P*C u32 ARGB;
            u16 F, per frame s16 x, s16 y, u16 w, u16 h, u16 colour, u16 B, B*(s16 x, s16 y, u16 w, u16 h);
            u16 A, per anim u16 N, N*(u16 frame, u16 ms, s16 dx, s16 dy);
            u16 font size, u16 font style, u16 line height (0 = the Font's height).
    """
    out = struct.pack('<HH', len(palettes), len(palettes[0]))
    for palette in palettes:
        out += b''.join(struct.pack('<I', _argb(c)) for c in palette)
    out += struct.pack('<H', len(frames))
    for frame in frames:
        x, y, w, h, colour = frame[:5]
        boxes = frame[5] if len(frame) > 5 else ()
        out += struct.pack('<hhHHHH', x, y, w, h, colour, len(boxes))
        out += b''.join(struct.pack('<hhHH', *box) for box in boxes)
    out += struct.pack('<H', len(anims))
    for anim in anims:
        out += struct.pack('<H', len(anim))
        for step in anim:
            frame, ms, dx, dy = (tuple(step) + (0, 0))[:4]
            out += struct.pack('<HHhh', frame, ms, dx, dy)
    return out + struct.pack('<HHH', font_size, font_style, line_height)


def font(colours, size=SMALL, style=PLAIN, line_height=0):
    """A text font: palette n draws text in colours[n]. Layout as sprite(), with no frames."""
    return sprite(palettes=[[c] for c in colours], font_size=size, font_style=style,
                  line_height=line_height)


def tileset(colours, size=16):
    """Tile n is a size x size box in colours[n] (None = not drawn). Layout as sprite()."""
    frames = [(0, 0, size, size, n) for n in range(len(colours))]
    return sprite(frames=frames, palettes=[colours])


def map_layers(width, height, tiles):
    """The three map blocks of a layer (level pack entries 0, 1, 2).

    tiles: width*height tile ids 0-254 row by row (255 = empty), or rows of them.
    Returns (a, b, c): a = u16 width, u16 height; b = one byte per tile; c = empty (unused).
    """
    flat = [t for row in tiles for t in row] if tiles and isinstance(tiles[0], (list, tuple)) else list(tiles)
    assert len(flat) == width * height
    return struct.pack('<HH', width, height), bytes(flat), b''


def sound(ms=200, freq=0, rate=8000, volume=0.3):
    """A mono 16-bit PCM WAV with the plain 44-byte header: a tone of freq Hz, or silence (0).

    Behavior reads the byte rate at offset 28 and the data size at offset 40.
    """
    n = rate * ms // 1000
    amp = int(32767 * volume)
    data = b''.join(struct.pack('<h', int(amp * math.sin(2 * math.pi * freq * i / rate)) if freq else 0)
                    for i in range(n))
    return (b'RIFF' + struct.pack('<I', 36 + len(data)) + b'WAVE'
            + b'fmt ' + struct.pack('<IHHIIHH', 16, 1, 1, rate, rate * 2, 2, 16)
            + b'data' + struct.pack('<I', len(data)) + data)
