"""Builds the game's data packs: run it to rewrite the packs beside this file (the build uses the
committed packs and does not run it). Art is flat placeholder boxes, text short placeholders.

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


# ---- pack container, typed values, strings ----

def pack(entries):
    """A one-segment pack: u16 count, u16 1, u16 0, (count+1) u32 absolute offsets, then each
    entry as a lead byte 0 and its payload."""
    body = [b'\0' + e for e in entries]
    at = 6 + 4 * (len(body) + 1)
    offsets = []
    for e in body:
        offsets.append(at)
        at += len(e)
    offsets.append(at)
    return struct.pack('<HHH', len(body), 1, 0) + struct.pack('<%dI' % len(offsets), *offsets) + b''.join(body)


def shorts(values):
    """Typed short[] (u16 elements)."""
    return struct.pack('<BH', 0x19, len(values)) + struct.pack('<%dH' % len(values), *values)


def ints(values):
    """Typed int[] (s32 elements)."""
    return struct.pack('<BH', 0x2A, len(values)) + struct.pack('<%di' % len(values), *values)


def strings(texts):
    """A string table: u32 N, u32 end offset of each string, UTF-8 pool."""
    pool, ends = b'', []
    for t in texts:
        pool += t.encode('utf-8')
        ends.append(len(pool))
    return struct.pack('<%dI' % (len(ends) + 1), len(ends), *ends) + pool


def table(count, named):
    """count placeholder strings: the role where the code names it, else the id."""
    return strings([named.get(i, 'TEXT %d' % i) for i in range(count)])


def png(w, h, grey=128):
    """A plain grey greyscale PNG."""
    import zlib
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xFFFFFFFF)
    raw = b''.join(b'\0' + bytes([grey]) * w for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 0, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def words(*records):
    """Entity records: lists of u16 words [kind, id, x, y, n, p0..p(n-1)]; n is filled in."""
    out = b''
    for r in records:
        r = list(r[:4]) + [len(r) - 4] + list(r[4:])
        out += struct.pack('<%dH' % len(r), *[v & 0xFFFF for v in r])
    return out


def cinematics(cines):
    """cines: {id: [(frame, [(op, s16 args...)])]}, one track of type 0 each."""
    out = bytes([len(cines)])
    for cid in cines:
        out += struct.pack('<HB', cid, 1)
    for cid, events in cines.items():
        out += struct.pack('<BBH', 0, 0, len(events))
        for frame, ops in events:
            out += struct.pack('<HB', frame, len(ops))
            for op in ops:
                out += struct.pack('<B%dh' % (len(op) - 1), *op)
    return out


# ---- the game's data ----

FULL = (-120, -160, 240, 320)                   # a frame drawn at the screen centre covers it all


def box_sheet(frames, anims, colours):
    return sprite(frames=frames, anims=anims, palettes=[colours])


def one_anim(count, frame, ms=100, steps=1):
    return [[(frame(a) if callable(frame) else frame, ms)] * steps for a in range(count)]


def character(colour, odd_right=True):
    """A character: body box (box 0), fixed hit box (1) and attack box (2), ahead of the facing
    side: the player's animations are 1 + base + facing (odd faces left), the enemies' base +
    facing (odd faces right). Every animation is two steps of one frame."""
    body, hit = (-12, -44, 24, 44), (-12, -6, 24, 14)
    frames = [(-12, -44, 24, 44, 0, [body, hit, (0, 0, 0, 0)]),
              (-12, -44, 24, 44, 0, [body, hit, (8, -40, 36, 28)]),
              (-12, -44, 24, 44, 0, [body, hit, (-44, -40, 36, 28)])]
    return box_sheet(frames, one_anim(160, lambda a: 1 if (a % 2 == 1) == odd_right else 2, 150, 2), [colour])


def menu_sheet():
    """sprites[14]: frame 0 round slots (main and play menus), 1 list rows, 2 panel with list
    rows (dialogs, options), 22 dialog box, 23 selection bar. Box n of a frame is menu row n."""
    rnd = [(-45, -120 + 56 * r, 90, 20) for r in range(6)]
    lst = [(-85, -100 + 34 * r, 170, 24) for r in range(7)]
    frames = [(0, 0, 0, 0, 0, rnd), (0, 0, 0, 0, 0, lst), (-105, -110, 210, 220, 1, lst)]
    frames += [(0, 0, 0, 0, 0)] * 19 + [(-100, -60, 200, 120, 1), (-85, -12, 170, 24, 2)]
    pick = lambda a: 2 if a in (6, 7, 9, 10) else 0 if a in (0, 1, 2, 21, 22, 23) else 1
    return box_sheet(frames, one_anim(46, pick), [None, 0x203A70, 0x3060C0])


def hud_sheet():
    """sprites[5]: 0 bubble tail, 2/3 level icon, 4/5 soft-key icons, 13-18 portraits, 19 help
    picture, 20 message panel (dialog animator at 120,-150, animations 0-5)."""
    frames = [(0, 0, 6, 10, 0), (0, 0, 0, 0, 3), (-116, -147, 36, 16, 1), (-116, -147, 36, 16, 2),
              (-116, 143, 12, 10, 1), (-113, 143, 12, 10, 1)]
    frames += [(0, 0, 0, 0, 3)] * 7 + [(0, 0, 40, 40, 2)] * 6 + [(-10, -10, 20, 20, 2), (-115, 190, 230, 110, 4)]
    return box_sheet(frames, one_anim(6, 20, 150), [0xFFFFFF, 0xFFD040, 0x40C0E0, None, 0x203A70])


def effect_sheet(count, w, colour, ms=100):
    return box_sheet([(-w // 2, -w // 2, w, w, 0)], one_anim(count, 0, ms, 2), [colour])


def ui_pack():
    """/5: e0 effects (HUD animation 29), e1 HUD, e4 hit sparks, e5 dialog scene (animation 44 the
    level-select bar), e10 menus, e11 menu background; e8 records: per enemy type a stats
    template (p1 health, p2 hit damage, p4 pause, p5 reach, p8 speed; health 100 outlasts the three
    20-point landing hits of a player's respawns) and an AI template (attack
    weights p3-p7), then the 31 attack rows (kind 17: reach 30, damage 20)."""
    e8 = words(*[[4, t, 0, 0, 0, 100, 10, 0, 10, 10, 20, 500, 20] for t in (8, 9, 13, 11, 12, 3, 19, 18, 4, 7)],
               *[[4, t, 0, 0, 0, 0, 0, 30, 20, 0, 25, 25, 0, 0, 0, 0, 0, 0, 0]
                 for t in (22, 23, 29, 28, 26, 27, 14, 17, 16, 15)],
               *[[17, 200 + r, 0, 0, 0, r, 0, 0, 30, 0, 20, 0, 0, 0, 0, 0, 0] for r in range(31)])
    scene = box_sheet([(-12, -12, 24, 24, 0), (-60, -8, 120, 16, 0)],
                      one_anim(46, lambda a: 1 if a == 44 else 0, 200, 2), [0x3060C0])
    return pack([effect_sheet(41, 12, 0xFFE060), hud_sheet(), b'', b'', effect_sheet(16, 10, 0xFFFFFF), scene,
                 b'', b'', e8, b'', menu_sheet(), box_sheet([FULL + (0,)], [], [0x101830])])


UI = {0: 'SELECT', 1: 'OK', 2: 'BACK', 5: 'SKIP', 6: 'RETRY', 7: 'MENU', 14: 'OPTIONS', 15: 'MUSIC',
      19: 'ON', 20: 'OFF', 22: 'LOADING', 24: 'PRESS 5', 25: 'EXIT?', 26: 'PRESS 5 TO RETRY', 29: ' TO START',
      30: 'GAME OVER', 31: 'MAIN MENU', 33: 'STORY', 38: 'EXTRAS', 39: 'HELP', 41: 'CREDITS', 43: 'EXIT',
      45: 'LEVEL SELECT', 49: 'MORE GAMES', 65: 'ERASE PROGRESS', 68: 'ERASE PROGRESS?', 69: 'PROGRESS ERASED',
      70: 'START AGAIN?', 71: 'ALL LEVELS OPEN', 72: 'CHEAT ON', 73: 'CHEAT', 74: 'PAUSED', 76: 'CONTINUE',
      77: 'RESUME', 78: 'QUIT TO MENU?', 79: 'RESTART LEVEL?', 80: 'CREDITS TEXT\nVERSION %dd', 95: 'ENEMY',
      96: 'ENEMY', 98: 'BOSS', 127: 'LEVEL COMPLETE', 128: 'NEW GAME', 129: 'SOUND FX', 130: 'MORE',
      131: 'RESTART', 132: 'SUPPORT', 134: 'PLAY', 135: 'TIME', 136: 'SCORE', 138: 'BONUS', 139: 'MORE GAMES?'}
for n in range(6):
    UI[88 + n], UI[104 + n] = 'LEVEL %d' % (n + 1), 'LEVEL %d INFO' % (n + 1)
    UI.setdefault(99 + n, 'LEVEL %d BRIEFING' % (n + 1))
for n in range(7):
    UI[110 + 2 * n], UI[111 + 2 * n] = 'HELP %d' % (n + 1), 'HELP TEXT %d' % (n + 1)


def pickup(id, x, type):
    """A pickup (kind 24): [24, id, x, y, sheet, type, alive, z, shown, height, p3, event, p5] with
    sheet 1 of /10 (its animation n shows type n), type 0 health, 1 extra life, 3 coin; height 0
    keeps it on the floor, where the player's feet box takes it; event 65535 is none."""
    return [24, id, x, 250, 1, type, 1, 0, 1, 0, 0, 65535, 0]


def level(n, last=False):
    """Level n: a 2-screen floor (tile 0 wall, 1 floor, 2 border) closed on the right by a
    2-tile wall, so an enemy never stands in the screen's last 20 px (there its chase heads
    right, into the wall, and it never closes in again); start triggers that fade the scene in
    and set the scroll limits; a dialog trigger; a battle zone from x 160 to the end whose hidden
    enemy (char sprite 1, or 3 on odd levels) shows when the player walks in; clearing it runs
    cinematic 1: command 114 to the results and the next level, or to the end of the game
    (param 50) on the last level. Before the zone, on the player's walking line, lie three coins
    (each adds 1 to the level's score) and an extra life, or a health pickup on even levels.

    Ground marker (kind 19): [19, id, x, y, w, h, start, type, enabled, (y min, y max)]. An
    actor stands on it when its foot x, posX + 2 * (y - posY), lies in x..x+w; type 0 is plain
    floor (1 is lethal to the player; 1 and 2 send a hurt enemy over it to state 86); enabled
    must be non-zero. One plain marker with its baseline on the floor's front edge (y 304)
    covers the whole floor (rows 11-18, x 0-448): foot x runs from posX to posX + 256, so
    w = 448 + 2 * 128. The player takes it as its ground, and a hurt enemy over it keeps
    fighting (with no marker at all it would flip between states 1 and 86)."""
    tiles = [[0] * 30] * 11 + [[1] * 28 + [0] * 2] * 8 + [[2] * 30]
    a, b, c = map_layers(30, 20, tiles)
    ents = words([5, 101, 40, 250, 1, 0, 1, 0, 1],                      # player
                 [19, 107, 0, 304, 704, 0, 0, 0, 1],                     # ground marker: the floor
                 [4, 105, 0, 0, 1, 100, 320, 1, 0, 0, 121, 1, 1, 0],     # fade in (command 121)
                 [4, 106, 0, 0, 1, 100, 320, 1, 0, 0, 139, 2, 0, 0],     # scroll limits (command 139)
                 [4, 104, 70, 0, 1, 40, 320, 1, 0, 0, 111, 0, 0, 65535],   # dialog: text 141
                 [7, 103, 160, 0, 320, 320, 1, 0, 0, 0],                 # battle zone -> cinematic 1
                 [6, 102, 330, 250, 0, 0, 1, 0, 0, 0, 103, 0, 2 if n % 2 else 0, 0, 0, 0],  # enemy
                 *[pickup(110 + k, 90 + 20 * k, 3) for k in range(3)], pickup(113, 150, 1 if n % 2 == 0 else 0))
    end = (114, 50, 0) if last else (114, n + 1, -1)
    return pack([a, b, c, bytes([0x80, 0x80]), ents, cinematics({1: [(0, [(39,) + end])]})])


def main():
    import os
    here = os.path.dirname(os.path.abspath(__file__))
    files = {}
    files['0'] = bytes([26]) + b''.join(bytes([len(s)]) + s for s in (b'SOUND %d' % i for i in range(26)))
    files['1'] = pack([ints([0]), ints([0])])
    files['2'] = pack([shorts([0]), shorts([0]), font([0xFFFFFF, 0x808080], MEDIUM, BOLD),
                       font([0xFFFFFF, 0xFFD040, 0x000000])])
    files['3'] = pack([sound(80, 0 if 3 <= i <= 7 else 440 + 40 * i) for i in range(26)])
    files['4'] = pack([box_sheet([FULL + (0,)], [], [0x402020]), box_sheet([FULL + (0,)], [], [0x204060])])
    files['5'] = ui_pack()
    files['EN'] = pack([table(30, {22: 'LOADING', 24: 'PRESS 5', 27: 'TITLE', 29: ' TO START'}), table(141, UI)]
                       + [strings(['LEVEL %d DIALOG' % (k + 1)]) for k in range(5)] + [b'', strings(['LEVEL 6 DIALOG'])])
    files['logo1.png'] = png(100, 40)
    for name, colours in (('7', [0x303848, 0x605040, 0x202020]), ('8', [0x304030, 0x506050, 0x202020]),
                          ('9', [0x403040, 0x605060, 0x202020])):
        files[name] = pack([tileset(colours)])
    objects = box_sheet([(-8, -8, 16, 16, 0)] * 3, one_anim(4, 0), [0x909090])
    pickups = box_sheet([(-6, -6, 12, 12, c, [(-6, -6, 12, 12)]) for c in range(3)],
                        one_anim(4, lambda a: (0, 1, 2, 2)[a]), [0xE04040, 0x40E040, 0xFFD040])
    files['10'] = pack([objects, pickups] + [objects] * 45)
    files['11'] = pack([character(0x3070FF, False), character(0x30A0FF, False)])
    files['12'] = pack([b'', character(0xD03030)])
    files['13'] = pack([b'', b'', b'', character(0xA030D0)])
    files['14'] = pack([b'\0', b'\0'])
    files['15'] = pack([b'\0', b'\0'])
    files['17'] = pack([b'\0'])
    for n, name in enumerate(('18', '19', '20', '21', '22', '24')):
        files[name] = level(n, last=(n == 5))
    for name, data in files.items():
        with open(os.path.join(here, name), 'wb') as f:
            f.write(data)


if __name__ == '__main__':
    main()
