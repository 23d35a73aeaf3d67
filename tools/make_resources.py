#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources: arrays.st, l.wad, pal.wad, gfx.wad,
dat.wad, umap.wad, uent.wad and snd.wad. Run it from the project's root after changing the data
below: python3 tools/make_resources.py

Packed files (.wad) hold a big-endian entry count, then an offset and a size per entry; offsets
count from the end of that table (GameCanvas.openResource). Images are blank placeholders.
"""
import os, struct, zlib, math

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def wad(entries, sizes=None):
    table, offset = b'', 0
    for i, data in enumerate(entries):
        table += struct.pack('>ii', offset, len(data) if sizes is None else sizes[i])
        offset += len(data)
    return struct.pack('>i', len(entries)) + table + b''.join(entries)


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


# ---- arrays.st: read in this order by GameCanvas() and then GameScreen.initGameData() ----
def ints(values):
    return struct.pack('>h', len(values)) + b''.join(struct.pack('>i', v) for v in values)

def shorts(values):
    return struct.pack('>h', len(values)) + b''.join(struct.pack('>h', v) for v in values)

def strings(values):
    out = struct.pack('>h', len(values))
    for s in values:
        b = s.encode('utf-8')
        out += struct.pack('>H', len(b)) + b
    return out

def table(rows, one):
    return struct.pack('>b', len(rows)) + b''.join(one(r) for r in rows)

def byte_rows(rows):
    return table(rows, lambda r: struct.pack('>h', len(r)) + bytes(r))

# key bits of GameCanvas: digit d is 1 << d, '*' 1024, '#' 2048, then the game actions
UP, LEFT, RIGHT, DOWN, FIRE = 4096, 8192, 16384, 32768, 65536
def digit(d):
    return 1 << d

# actor type of each of the 187 pool slots (see Actor's class comment and spawnInRange)
enemies = [14] * 4 + [15] * 4 + [16] * 4 + [17] * 3 + [30] * 5 + [23] * 3 + [31] * 3 + [32] * 2
actor_types = ([4] * 12 + [5] * 12          # 0..23 effects
               + [7, 8, 0, 1]                # 24 dock, 25, 26 player, 27 wingman
               + [2] * 4 + [3] * 8 + [40] * 11   # 28..31 missiles, 32..39 shots, 40..50 spread
               + [9, 10, 11, 12, 29, 54]     # 51..56 pickups
               + [18] * 20 + [19] * 10 + [20] * 12   # 57..98 enemy bullets
               + enemies                     # 99..126 enemies (114..118 type 30)
               + [53] * 6 + [33, 34, 35, 36, 37] + [21] * 4   # 127..141
               + enemies                     # 142..169 more enemies
               + [38, 38, 39, 39, 39] + list(range(41, 53)))  # 170..186
assert len(actor_types) == 187 and actor_types[114:119] == [30] * 5

score = [0] * 55
for t, s in {14: 500, 15: 300, 16: 400, 17: 600, 23: 800, 30: 700, 31: 1000, 32: 500, 53: 200,
             33: 20000, 34: 25000, 35: 30000, 36: 35000, 37: 50000, 38: 5000, 39: 5000}.items():
    score[t] = s

# [left, right, up, down, fire/missile, special, bomb, up-left, up-right, down-left, down-right]
key_bindings = [[LEFT | digit(4), RIGHT | digit(6), UP | digit(2), DOWN | digit(8), FIRE | digit(5),
                 digit(0), 1024, digit(1), digit(3), digit(7), digit(9)]]
key_names = ([[digit(d), -(d + 1)] for d in range(10)]
             + [[1024, 42], [2048, 43], [UP, 49], [LEFT, 50], [RIGHT, 51], [DOWN, 52], [FIRE, 41],
                [0, 0], [0, 0]])
sin_table = [int(round(4096 * math.sin(i * math.pi / 60))) for i in range(31)]
# start states (0 straight, 1..4 turning) of the type-53 flyers of spawners 41..52
flight = [[0, 1, 0, 3, 0, 2], [0, 3, 0, 1, 0, 4], [1, 1, 3, 3, 0, 0], [3, 3, 1, 1, 0, 0],
          [2, 0, 4, 0, 2, 0], [4, 0, 2, 0, 4, 0], [0, 0, 1, 3, 1, 3], [0, 0, 3, 1, 3, 1],
          [1, 0, 0, 0, 3, 0], [3, 0, 0, 0, 1, 0], [2, 4, 2, 4, 0, 0], [4, 2, 4, 2, 0, 0]]

arrays = (ints([1]) + strings(['English']) + ints([0])
          + table([['Exit', 'OK']], strings)
          + table([['OK', 'Are you sure?', 'No', 'Yes']], strings)
          + ints([35, 49, 35, 51, 35])        # cheat key codes: # 1 # 3 #
          + ints([8, 8])                      # player speed limits, x and y
          + shorts(actor_types) + ints(score)
          + ints([300, 300, 350, 350, 400])   # boss health per level
          + table(key_bindings, ints) + table(key_names, ints)
          + strings([]) * 4 + strings([]) + strings([])
          + ints(sin_table) + byte_rows(flight))
write('arrays.st', arrays)

# ---- l.wad: one language, 110 lines ending in CR LF ----
texts = [''] * 110
texts[16:41] = ['About', 'Credits', 'Producer', '', 'Programming', 'Graphics', 'Testing', '',
                'Play the tutorial first? It shows the controls.', 'Show help', 'Play',
                'Play, tutorial off', 'Select', 'Back', 'Continue', 'Skip', 'Help', 'Start game',
                'Pause', '', 'Paused', 'Resume', 'Quit', 'Controls', 'Options']
texts[41:44] = ['Fire', '*', '#']
texts[49:53] = ['Up', 'Left', 'Right', 'Down']
texts[56:60] = ['Up-left', 'Up-right', 'Down-left', 'Down-right']
texts[61:88] = ['High scores', 'Your rank', 'Exit', 'Sound', 'On', 'Off', 'Difficulty',
                'Easy', 'Normal', 'Hard', 'Level', 'Select level', 'Level complete', 'Game over',
                'Mission',
                'Fly north through enemy space and destroy the guardian at the end of each zone.',
                'Weapons', 'Your guns fire by themselves. Missiles fly at the nearest enemy:',
                'Missiles are limited; pick up more on the way.',
                'The bomb hits everything on the screen:', 'You get one bomb per level.',
                'The special turns enemy aim away from you for a while:',
                'Energy drains as you fly. When it runs low a dock comes: fly into it to refuel.',
                'Pickups restore health, add missiles, raise your shot level, shield you or bring a wingman.',
                'Lose all health or energy and you lose a life.', 'Tips',
                'Keep moving, and watch the bars at the top and bottom of the screen.']
texts[89:92] = ['Missile', 'Bomb', 'Special']
texts[93:95] = ['Briefing', 'Loading']
texts[96:101] = ['Clear the border patrol and break through to the outer fleet.',
                 'The fleet guards the way in. Its flagship waits at the end.',
                 'The twin towers of the inner wall fire beams across the sky.',
                 'Three hunters guard the inner sea. Strike them all.',
                 'The command ship itself. End the war here.']
texts[101] = 'The command ship is gone and the war is over. Well done, pilot.'
texts[103:109] = ['Border', 'Outer fleet', 'Inner wall', 'Inner sea', 'Command', 'Tutorial']
write('l.wad', wad([''.join(t + '\r\n' for t in texts).encode('ascii')]))


# ---- pal.wad and gfx.wad: paletted PNGs split into header chunks and the rest ----
def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))

def palette(tiles):
    # index 0 transparent, 1 light grey (sprites), 2 the level's ground colour
    return chunk(b'PLTE', bytes([0, 0, 0, 192, 192, 192] + tiles)) + chunk(b'tRNS', b'\x00')

grounds = [[32, 48, 64], [24, 56, 32], [40, 40, 72], [64, 32, 32], [32, 64, 72], [48, 48, 48]]
write('pal.wad', wad([palette(g) for g in grounds]))

def image(width, height, index=1):
    header = chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 3, 0, 0, 0))
    raw = (b'\x00' + bytes([index]) * width) * height
    rest = chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b'')
    return struct.pack('>i', len(header)) + header + rest

tiles = image(48, 8, 2)   # 6 tiles of 8 x 8
gfx = [image(128, 80), image(16, 24), image(16, 8), image(16, 16), image(96, 8), tiles, tiles,
       tiles, tiles, image(64, 16), image(96, 96), image(48, 12), image(48, 12), image(8, 24),
       image(8, 24), image(16, 8), image(48, 16), image(36, 16), image(16, 16), image(24, 24),
       image(16, 16), image(24, 24), image(16, 48)]
# an entry's size leaves out its 4-byte header length (GameScreen.loadImage)
write('gfx.wad', wad(gfx, [len(g) - 4 for g in gfx]))


# ---- dat.wad: frame tables (x, y, width, height, full width, full height, offset x, offset y) ----
def frames(sizes, columns):
    out = struct.pack('>H', len(sizes))
    for i, (w, h) in enumerate(sizes):
        out += bytes([i % columns * 16, i // columns * 16, w, h, w, h, 0, 0])
    return out

sheet = ([(16, 16)] * 4 + [(2, 6)] + [(4, 4)] * 12 + [(6, 6)] * 4 + [(8, 8)] + [(16, 16)] * 4
         + [(12, 12)] + [(8, 8)] * 8 + [(10, 10)])
assert len(sheet) == 36
glyphs = b'0123456789 *'
font = bytes([8, 0, 0, len(glyphs)]) + glyphs + b''.join(
    bytes([i * 8, 0, 0, 0, 0 if c == ord(' ') else 7, 8, 8]) for i, c in enumerate(glyphs))
write('dat.wad', wad([frames(sheet, 6), frames([(16, 16)] * 4, 4), frames([(16, 16)] * 3, 3), font]))


# ---- umap.wad: maps 16 tiles wide, row 0 at the bottom ----
def level_map(rows):
    tiles = bytes((r * 7 + c) // 5 % 6 for r in range(rows) for c in range(16))
    return struct.pack('>bbhhi', 0, 0, 16, rows, len(tiles)) + tiles

MAP_ROWS = [180, 48, 56, 64]   # map 0 serves levels 1 and 2
write('umap.wad', wad([level_map(r) for r in MAP_ROWS]))


# ---- uent.wad: spawn lists of (type, x / 16, row), sorted by row ----
def spawns(entries):
    entries = sorted(entries, key=lambda e: e[2])
    return struct.pack('>bbhhh', 0, 0, 0, 0, len(entries)) + b''.join(bytes(e) for e in entries)

def wave(types, first, last, step):
    return [(types[i % len(types)], 3 + (i * 5) % 11, row)
            for i, row in enumerate(range(first, last, step))]

pickups = [(54, 8, 24), (29, 5, 30), (12, 11, 36), (11, 4, 42), (10, 12, 48), (9, 8, 54)]
levels = [
    wave([15, 16, 23, 17], 22, 176, 4) + pickups + [(41, 0, 34), (42, 0, 70), (43, 0, 110), (44, 0, 150)],
    wave([15, 16, 30, 32], 22, 176, 4) + pickups + [(45, 0, 60), (46, 0, 120)],
    wave([14, 15, 16, 17, 31], 22, 40, 3) + pickups[:3] + [(38, 4, 44), (38, 11, 44), (47, 0, 40)],
    wave([15, 16, 17, 23, 30], 22, 52, 3) + pickups[3:] + [(48, 0, 30), (49, 0, 50)],
    wave([14, 23, 30, 31], 22, 60, 3) + pickups[1:4] + [(50, 0, 30), (51, 0, 45), (52, 0, 55)],
]
write('uent.wad', wad([spawns(l) for l in levels]))


# ---- snd.wad: sound 0, a little-endian length and the data handed to Sound ----
tune = bytes([2, 74, 58, 64, 4, 0, 13, 24, 28, 32, 36, 40, 44, 48, 0, 0])
write('snd.wad', wad([struct.pack('<i', len(tune)) + tune]))
