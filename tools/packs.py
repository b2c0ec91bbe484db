#!/usr/bin/env python3
"""Builds the game's resource packs from the readable sources in tools/data.

  packs.py OUTDIR            writes /d1 /d2 /s0 /s1sk /s1bk /s1lm /s2 /l1 ... /l12 into OUTDIR
  packs.py --jad JAR         writes the JAD beside the MIDlet jar, from its manifest

Pack: u16 N, N u32 offsets (the last one is the data's length), then the chunks; little-endian.
The art is placeholder boxes in plain colours.
"""
import os, struct, sys

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = os.path.join(HERE, 'data')


def u16(v):
    return struct.pack('<H', v & 0xffff)


def u32(v):
    return struct.pack('<I', v & 0xffffffff)


def pack(chunks):
    offsets, data = [], b''
    for c in chunks:
        offsets.append(len(data))
        data += c or b''
    offsets.append(len(data))
    return u16(len(offsets)) + b''.join(u32(o) for o in offsets) + data


# ---- sprites -------------------------------------------------------------

def box(w, h, fill, border=None):
    """A module: w x h palette indices, a border of another index if given."""
    px = bytearray()
    for y in range(h):
        for x in range(w):
            edge = border is not None and (x in (0, w - 1) or y in (0, h - 1))
            px.append(border if edge else fill)
    return (w, h, bytes(px))


def sprite(palettes, modules, frames, anims=()):
    """palettes: lists of ARGB; modules: (w, h, pixel bytes); frames: lists of (module, dx, dy);
    anims: (id, [(frame, dx, dy), ...])."""
    out = bytes([len(palettes), len(palettes[0])])
    for p in palettes:
        out += b''.join(u32(c) for c in p)
    out += u16(len(modules))
    image, offs = b'', []
    for w, h, px in modules:
        offs.append(len(image))
        image += px
    for (w, h, _), o in zip(modules, offs):
        out += bytes([w, h]) + u16(o)
    out += u32(len(image)) + image
    out += u16(len(frames))
    for f in frames:
        out += bytes([len(f)]) + b''.join(struct.pack('<Bbb', *p) for p in f)
    out += bytes([len(anims)])
    for aid, steps in anims:
        out += bytes([aid, len(steps)]) + b''.join(struct.pack('<Bbb', *s) for s in steps)
    return out


def centred(m, w, h):
    return [(m, -(w // 2), -(h // 2))]


def standing(m, w, h):
    return [(m, -(w // 2), -h)]


def boxes(sizes, colours):
    """A sprite of one box a frame, standing on its anchor, colour i for box i."""
    pal = [0] + colours
    mods = [box(w, h, 1 + i) for i, (w, h) in enumerate(sizes)]
    return sprite([pal], mods, [standing(i, w, h) for i, (w, h) in enumerate(sizes)])


OPAQUE = 0xff000000

# font: 7 rows a glyph (rows 5-6 for descenders), '#' is ink
GLYPHS = {
    'A': '.##.|#..#|####|#..#|#..#', 'B': '###.|#..#|###.|#..#|###.', 'C': '.###|#...|#...|#...|.###',
    'D': '###.|#..#|#..#|#..#|###.', 'E': '####|#...|###.|#...|####', 'F': '####|#...|###.|#...|#...',
    'G': '.###|#...|#.##|#..#|.###', 'H': '#..#|#..#|####|#..#|#..#', 'I': '###|.#.|.#.|.#.|###',
    'J': '..##|...#|...#|#..#|.##.', 'K': '#..#|#.#.|##..|#.#.|#..#', 'L': '#...|#...|#...|#...|####',
    'M': '#...#|##.##|#.#.#|#...#|#...#', 'N': '#..#|##.#|#.##|#..#|#..#', 'O': '.##.|#..#|#..#|#..#|.##.',
    'P': '###.|#..#|###.|#...|#...', 'Q': '.##.|#..#|#..#|#.#.|.#.#', 'R': '###.|#..#|###.|#.#.|#..#',
    'S': '.###|#...|.##.|...#|###.', 'T': '#####|..#..|..#..|..#..|..#..', 'U': '#..#|#..#|#..#|#..#|.##.',
    'V': '#...#|#...#|.#.#.|.#.#.|..#..', 'W': '#...#|#...#|#.#.#|##.##|#...#', 'X': '#..#|#..#|.##.|#..#|#..#',
    'Y': '#...#|.#.#.|..#..|..#..|..#..', 'Z': '####|...#|.##.|#...|####',
    'a': '....|.###|#..#|#..#|.###', 'b': '#...|###.|#..#|#..#|###.', 'c': '...|.##|#..|#..|.##',
    'd': '...#|.###|#..#|#..#|.###', 'e': '....|.##.|####|#...|.###', 'f': '..#|.#.|###|.#.|.#.',
    'g': '....|.###|#..#|#..#|.###|...#|.##.', 'h': '#...|###.|#..#|#..#|#..#', 'i': '#|.|#|#|#',
    'j': '.#|..|.#|.#|.#|.#|#.', 'k': '#...|#..#|#.#.|###.|#..#', 'l': '#.|#.|#.|#.|.#',
    'm': '.....|####.|#.#.#|#.#.#|#.#.#', 'n': '....|###.|#..#|#..#|#..#', 'o': '....|.##.|#..#|#..#|.##.',
    'p': '....|###.|#..#|#..#|###.|#...|#...', 'q': '....|.###|#..#|#..#|.###|...#|...#',
    'r': '...|#.#|##.|#..|#..', 's': '....|.###|##..|..##|###.', 't': '.#..|###.|.#..|.#..|..##',
    'u': '....|#..#|#..#|#..#|.###', 'v': '.....|#...#|#...#|.#.#.|..#..', 'w': '.....|#...#|#.#.#|#.#.#|.#.#.',
    'x': '....|#..#|.##.|.##.|#..#', 'y': '....|#..#|#..#|#..#|.###|...#|.##.', 'z': '....|####|..#.|.#..|####',
    '0': '.##.|#..#|#..#|#..#|.##.', '1': '.#.|##.|.#.|.#.|###', '2': '###.|...#|.##.|#...|####',
    '3': '###.|...#|.##.|...#|###.', '4': '#..#|#..#|####|...#|...#', '5': '####|#...|###.|...#|###.',
    '6': '.##.|#...|###.|#..#|.##.', '7': '####|...#|..#.|.#..|.#..', '8': '.##.|#..#|.##.|#..#|.##.',
    '9': '.##.|#..#|.###|...#|.##.',
    '.': '.|.|.|.|#', ',': '..|..|..|..|.#|#.', '!': '#|#|#|.|#', '?': '###.|...#|.##.|....|.#..',
    ':': '.|#|.|#|.', '-': '...|...|###|...|...', '/': '...#|..#.|..#.|.#..|#...', '^': '.#.|#.#',
    '\u00a9': '.#####.|#.....#|#.###.#|#.#...#|#.###.#|#.....#|.#####.',
}
FONT_ORDER = [chr(c) for c in range(ord('A'), ord('Z') + 1)] + \
    [chr(c) for c in range(ord('0'), ord('9') + 1)] + list('.,!?:-/^\u00a9') + \
    [chr(c) for c in range(ord('a'), ord('z') + 1)]
FONT_COLOURS = [0xffffff, 0xffcc44, 0xff6644, 0xcccccc, 0xffee66, 0xff9933, 0xeebb55,
                0x666666, 0xddccaa, 0xffff99, 0xff8800, 0x99ccff, 0xffdd55, 0x88ffee]


def font():
    mods = []
    for ch in FONT_ORDER:
        rows = GLYPHS[ch].split('|')
        w = max(len(r) for r in rows)
        rows += ['.' * w] * (7 - len(rows))
        mods.append((w, 7, bytes(1 if c == '#' else 0 for r in rows for c in r.ljust(w, '.'))))
    pals = [[0, OPAQUE | c] for c in FONT_COLOURS]
    table = bytearray([255] * 224)
    for i, ch in enumerate(FONT_ORDER):
        table[ord(ch) - 32] = i
    return bytes(table), sprite(pals, mods, [[(i, 0, 0)] for i in range(len(mods))])


# ---- sounds ---------------------------------------------------------------

def midi(notes, tempo=400000):
    """A one-track MIDI file: (note, sixteenths) pairs, note 0 is a rest."""
    def vlq(n):
        out = [n & 0x7f]
        n >>= 7
        while n:
            out.insert(0, (n & 0x7f) | 0x80)
            n >>= 7
        return bytes(out)
    track = b'\x00\xff\x51\x03' + tempo.to_bytes(3, 'big') + b'\x00\xc0\x30'
    rest = 0
    for note, length in notes:
        if note == 0:
            rest += 24 * length
            continue
        track += vlq(rest) + bytes([0x90, note, 100]) + vlq(24 * length) + bytes([0x80, note, 0])
        rest = 0
    track += b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


SOUNDS = [
    [(57, 4), (60, 4), (64, 4), (69, 8), (67, 4), (64, 8)],
    [(76, 1)],
    [(50, 2), (53, 2), (57, 2), (53, 2), (50, 2), (55, 2), (58, 4)],
    [(45, 2), (48, 2), (52, 4), (51, 2), (48, 2), (45, 4)],
    [(62, 2), (65, 2), (69, 2), (72, 4), (69, 2), (65, 4)],
]


# ---- texts ----------------------------------------------------------------

def read_texts(path):
    """Lines 'id<TAB>text' ('\\n' for a line break) -> bank chunks: u16 lengths, UTF-8 texts."""
    texts = {}
    with open(path, encoding='utf-8') as f:
        for line in f:
            line = line.rstrip('\n')
            if not line or line.startswith('#'):
                continue
            k, _, v = line.partition('\t')
            texts[int(k)] = v.replace('\\n', '\n')
    return bank(texts)


def bank(texts):
    if not texts:
        return None, None
    enc = [texts.get(i, '').encode('utf-8') for i in range(max(texts) + 1)]
    return b''.join(u16(len(e)) for e in enc), b''.join(enc)


# ---- packs ----------------------------------------------------------------

def build_d1():
    table, fnt = font()
    intro = sprite([[0, OPAQUE | 0x884411, OPAQUE | 0xffcc66]], [box(90, 30, 1, 2)], [centred(0, 90, 30)])
    title = sprite([[0, OPAQUE | 0x663311, OPAQUE | 0xffdd88]], [box(100, 30, 1, 2)], [centred(0, 100, 30)])
    loading = sprite([[0, OPAQUE | 0xcc0000]], [box(8, 8, 1)], [centred(0, 8, 8)])
    return pack([table, intro, title, loading, fnt] + [midi(s) for s in SOUNDS])


def build_s0():
    logo = sprite([[0, OPAQUE | 0x774422, OPAQUE | 0xffcc66]], [box(100, 26, 1, 2)], [[(0, -50, 0)]])
    bar = 0x2b210f
    hud_pal = [0, OPAQUE | bar, OPAQUE | 0x5d461c, OPAQUE | 0xdd3322, OPAQUE | 0x33aaee,
               OPAQUE | 0x44ff44, OPAQUE | 0x335533, OPAQUE | 0x887744]
    hud = sprite([hud_pal],
                 [box(130, 10, 1), box(10, 10, 2, 1), box(130, 10, 1), box(7, 3, 3), box(7, 3, 4),
                  box(8, 7, 5, 7), box(8, 7, 6, 7), box(130, 1, 7)],
                 [[(7, -60, 9)], [(0, -60, 0)], [(3, -62, -8), (4, -62, -5)], [(2, -64, -10)],
                  [(5, 48, -9)], [(6, 48, -9)]])
    border = sprite([[0, OPAQUE | 0x553311, OPAQUE | 0xccaa55]], [box(130, 5, 1, 2)],
                    [[(0, -65, 0)], [(0, -65, -5)]])
    pic_colours = [0x335577, 0x775533, 0x446633, 0x663355, 0x887722]
    pictures = sprite([[0, OPAQUE | 0xddcc99] + [OPAQUE | c for c in pic_colours]],
                      [box(100, 70, 1 + i, 0) for i in range(5)], [centred(i, 100, 70) for i in range(5)])
    return pack([logo, hud, border, pictures])


HERO_FRAMES = [(8, 15), (8, 15), (8, 14), (8, 13), (8, 15), (8, 15), (15, 5), (8, 10), (8, 15), (8, 12)]
ENEMY_COLOURS = [(0xcc3333, 0x661111), (0x33aa33, 0x115511), (0x9944cc, 0x442266), (0x3366dd, 0x112266),
                 (0x999999, 0x444444), (0xee8822, 0x774411), (0x22cccc, 0x116666), (0x333333, 0x111111)]


def walk(frames, dx, dy, n):
    return [(frames[i % len(frames)], dx, dy) for i in range(n)]


def leap(dx):
    """The jump's arc, dx world units a frame, then two frames standing."""
    return [(3, dx, d) for d in (-6, -5, -4, -3, -1, 1, 3, 4, 5, 6)] + [(0, 0, 0)] * 2


def build_hero():
    # palette: 0 clear, 1 body, 2 trim, 3 blade
    mods = [box(w, h, 1, 2) for w, h in HERO_FRAMES] + [box(7, 2, 3), box(2, 5, 1)]
    frames = [standing(i, w, h) for i, (w, h) in enumerate(HERO_FRAMES)]
    frames[4] = frames[4] + [(10, 4, -10)]          # strike: the blade held out
    frames[8] = frames[8] + [(11, -1, -20), (11, 3, -20)]  # hanging: arms up
    anims = [(0, [(0, 0, 0)]), (1, walk([1, 2], 0, 0, 2)), (2, [(3, 0, 0)]), (3, [(4, 0, 0)] * 3 + [(0, 0, 0)]),
             (4, [(5, 0, 0)] * 3), (5, [(5, 0, 0)] * 2 + [(6, 0, 0)] * 6), (6, [(7, 0, 0)]),
             (47, [(0, 0, 0)]), (63, [(8, 0, 0)]), (65, [(8, 0, 0), (9, 0, 0)]), (107, [(9, 0, 0)] * 2 + [(0, 0, 0)]),
             # demo moves, which carry the actor: walk, jump, strike, crouch, climb, drop, roll, running leap
             (10, walk([1, 2], 5, 0, 12)),
             (11, leap(3)),
             (12, [(4, 0, 0)] * 3 + [(0, 0, 0)] * 3),
             (13, [(7, 0, 0)] * 6 + [(0, 0, 0)] * 2),
             (14, [(8, 0, 0)] * 3 + [(9, 0, -8)] * 4 + [(0, 5, 0)] * 2),
             (15, [(8, 0, 0)] * 3 + [(3, 0, 4)] * 4 + [(0, 0, 0)] * 2),
             (16, walk([7, 6], 5, 0, 8)),
             (17, leap(6))]
    pal = [0, OPAQUE | 0xe0a050, OPAQUE | 0x704010, OPAQUE | 0xe0e0f0]
    return sprite([pal], mods, frames, anims), [
        b''.join(u32(c) for c in [0, OPAQUE | a, OPAQUE | b, OPAQUE | 0xe0e0f0]) for a, b in ENEMY_COLOURS]


def build_s2():
    hero, enemy_palettes = build_hero()
    one = lambda w, h, c: boxes([(w, h)], [OPAQUE | c])
    icon_colours = [0xffcc00, 0x66ccff, 0xff4444, 0x44dd44, 0xcc66ff, 0xffffff, 0xff9900, 0x999999, 0x44ffcc]
    icons = sprite([[0] + [OPAQUE | c for c in icon_colours]], [box(8, 8, 1 + i) for i in range(9)],
                   [centred(i, 8, 8) for i in range(9)])
    glass = sprite([[0, OPAQUE | 0xddbb55, OPAQUE | 0x885522]], [box(6, 8, 1, 2), box(6, 8, 2, 1), box(6, 8, 2)],
                   [centred(i, 6, 8) for i in range(3)])
    door = lambda c: sprite([[0, OPAQUE | c, OPAQUE | 0x222222]], [box(5, 30, 1, 2), box(5, 4, 1, 2)],
                            [[(0, -2, -30)], [(1, -2, -30)]])
    sprites = [hero, one(6, 6, 0x888888), one(6, 6, 0x888888), door(0x8a6a3a), one(10, 4, 0xbbbbbb),
               door(0x6a6a8a), one(6, 6, 0x888888), one(6, 6, 0x888888), one(6, 6, 0x888888), icons,
               one(8, 8, 0xdddddd), one(4, 10, 0xff8800), one(6, 6, 0x888888), one(6, 6, 0x888888),
               one(6, 6, 0x888888), glass, one(6, 16, 0x998877), one(10, 20, 0x993399)]
    return pack(sprites + enemy_palettes)


# block tiles: (RLE rows as (colour, count) runs over 100 pixels, collision kind)
BLOCKS = [
    ([(1, 10), (2, 80), (3, 10)], 1),                         # 0 stone, solid
    ([(4, 20), (5, 30), (4, 10), (5, 40)], 1),                # 1 brick floor, solid
    ([(6, 30), (0, 70)], 1),                                  # 2 plank, solid
    ([(0, 70), (7, 30)], 0),                                  # 3 sand heap, passable
    ([(0, 3), (8, 4), (0, 6), (8, 4), (0, 6), (8, 4), (0, 6), (8, 4), (0, 6), (8, 4), (0, 6), (8, 4),
      (0, 6), (8, 4), (0, 6), (8, 4), (0, 6), (8, 4), (0, 6), (8, 4), (0, 3)], 0),   # 4 column, passable
]
BLOCK_PALETTE = [0, OPAQUE | 0x8a7a5a, OPAQUE | 0x6a5a3a, OPAQUE | 0x4a3a2a, OPAQUE | 0xa05a3a,
                 OPAQUE | 0x80482a, OPAQUE | 0x7a5a2a, OPAQUE | 0xc8a860, OPAQUE | 0xb0a080]


def rle(runs):
    out = bytearray()
    for colour, n in runs:
        out += bytes([128 + n, colour]) if n > 1 else bytes([colour])
    return bytes(out)


def build_tiles():
    back_pal = [OPAQUE | 0x2a2238, OPAQUE | 0x3a3048, OPAQUE | 0x4466aa, OPAQUE | 0x6688cc, OPAQUE | 0x08080c]
    back = sprite([back_pal], [box(10, 10, 0, 1), box(10, 10, 1, 0), box(10, 10, 2, 3), box(10, 10, 4)],
                  [[(i, 0, 0)] for i in range(4)])
    blocks = [(10, 10, rle(r)) for r, _ in BLOCKS]
    block = sprite([BLOCK_PALETTE], blocks, [[(i, 0, 0)] for i in range(len(blocks))])
    lights = [bytes(50), bytes([0x11] * 50), bytes([0x22] * 20 + [0x11] * 30)]
    light = sprite([[0, 0x202020, 0x404040]], [(10, 5, l) for l in lights], [])
    return pack([back]), pack([block]), pack([light]), bytes(k for _, k in BLOCKS)


def build_d2(tile_kinds):
    import math
    sines = b''.join(u16(round(256 * math.sin(math.radians(d)))) for d in range(181))
    menu = read_texts(os.path.join(DATA, 'menu.txt'))
    game = read_texts(os.path.join(DATA, 'game.txt'))
    return pack([sines, menu[0], menu[1], game[0], game[1], tile_kinds])


# ---- levels ---------------------------------------------------------------

# map characters: (block tile or -1, back tile, light module)
LEGEND = {'#': (0, 0, 2), '=': (1, 0, 0), '-': (2, 1, 0), '~': (3, 0, 0), '|': (4, 1, 0),
          '.': (-1, 0, 0), ',': (-1, 1, 1), 'o': (-1, 2, 1), ' ': (-1, 3, 0)}
# placement kinds, and where their names put x and y: standing things at a cell's foot centre,
# zones at its top left with width and height in cells
KINDS = {'hero': 0, 'foe': 1, 'hint': 4, 'door': 5, 'spikes': 6, 'gate': 7, 'torch': 8, 'blade': 9,
         'cmd': 10, 'checkpoint': 11, 'pit': 12, 'pickup': 13, 'item': 14, 'totem': 15, 'pillar': 16}
ZONES = ('hint', 'cmd', 'checkpoint', 'pit')
OPS = {'camera': (11, 'WWB'), 'actor': (21, 'BBBWWB'), 'remove': (22, 'B'), 'flags': (23, 'BI'),
       'unflags': (24, 'BI'), 'anims': (25, 'BBB'), 'anim': (26, 'BB'), 'animvar': (27, 'BBB'),
       'restart': (29, 'B'), 'pos': (30, 'BWW'), 'action': (33, 'BB'), 'waitanim': (41, 'B'),
       'wait': (42, 'B'), 'cmd': (43, 'BB'), 'var': (46, 'BB')}
UNITS = {'camera': (0, 1), 'actor': (3, 4), 'pos': (1, 2)}


def level_table(ids):
    return bytes([0, 0, len(ids)]) + b''.join(u16(i) for i in ids)


def build_level(path):
    section, rows, objects, scripts, hints = None, [], [], [], {}
    with open(path, encoding='utf-8') as f:
        for line in f:
            line = line.rstrip('\n')
            if line.startswith('['):
                section = line.strip('[]').split()
                if section[0] == 'script':
                    scripts.append(b'')
                continue
            if section is None or line.startswith('#') and section[0] != 'map' or not line.strip():
                continue
            if section[0] == 'map':
                rows.append(line)
            elif section[0] == 'objects':
                objects.append(line.split())
            elif section[0] == 'hints':
                k, _, v = line.partition('\t')
                hints[int(k)] = v.replace('\\n', '\n')
            else:
                scripts[-1] += script_op(line.split())
    w, h = max(len(r) for r in rows), len(rows)
    cells = [LEGEND[r.ljust(w, '.')[x]] for r in rows for x in range(w)]
    back_ids = sorted({c[1] for c in cells})
    block_ids = sorted({c[0] for c in cells})
    light_ids = sorted({c[2] for c in cells})
    chunks = [level_table(back_ids), bytes(back_ids.index(c[1]) for c in cells),
              bytes([w, h]) + level_table(block_ids)[2:], bytes(block_ids.index(c[0]) for c in cells),
              level_table(light_ids), bytes(light_ids.index(c[2]) for c in cells),
              b''.join(placement(o) for o in objects),
              bytes([len(scripts)]) + b''.join(u16(len(s)) + s for s in scripts)]
    return pack(chunks + list(bank(hints)))


def placement(words):
    name, nums = words[0], [int(v) for v in words[1:]]
    if name == 'round':
        vals = [17, 0, 0, nums[0]]
    elif name in ZONES:
        col, row, cw, ch = nums[:4]
        vals = [KINDS[name], col * 10, row * 10, cw * 10, ch * 10] + nums[4:]
    else:
        vals = [KINDS[name], nums[0] * 10 + 5, nums[1] * 10] + nums[2:]
    return bytes([len(vals)]) + b''.join(struct.pack('<h', v) for v in vals)


def script_op(words):
    code, form = OPS[words[0]]
    args = [int(v, 0) for v in words[1:]]
    for i in UNITS.get(words[0], ()):
        args[i] = args[i] * 8 // 5          # pixels to world units
    out = bytes([code])
    for kind, v in zip(form, args):
        out += {'B': lambda v: bytes([v & 0xff]), 'W': u16, 'I': u32}[kind](v)
    return out


# ---- JAD --------------------------------------------------------------------

def write_jad(jar):
    """The JAD: the jar manifest's MIDlet and MicroEdition attributes, the jar's URL and size."""
    import zipfile
    with zipfile.ZipFile(jar) as z:
        manifest = z.read('META-INF/MANIFEST.MF').decode('utf-8')
    lines = [l for l in manifest.replace('\r\n', '\n').split('\n') if l.startswith(('MIDlet-', 'MicroEdition-'))]
    lines += ['MIDlet-Jar-URL: ' + os.path.basename(jar), 'MIDlet-Jar-Size: %d' % os.path.getsize(jar)]
    with open(jar[:-4] + '.jad', 'w', encoding='utf-8') as f:
        f.write(''.join(l + '\n' for l in lines))


def main(args):
    if args[0] == '--jad':
        write_jad(args[1])
        return
    out = args[0]
    os.makedirs(out, exist_ok=True)
    sk, bk, lm, kinds = build_tiles()
    packs = {'d1': build_d1(), 's0': build_s0(), 's2': build_s2(), 'd2': build_d2(kinds),
             's1sk': sk, 's1bk': bk, 's1lm': lm}
    for n in range(1, 13):
        path = os.path.join(DATA, 'l%d.txt' % n)
        if os.path.exists(path):
            packs['l%d' % n] = build_level(path)
    for name, data in packs.items():
        with open(os.path.join(out, name), 'wb') as f:
            f.write(data)


if __name__ == '__main__':
    main(sys.argv[1:])
