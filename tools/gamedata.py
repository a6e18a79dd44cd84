#!/usr/bin/env python3
"""Builds the game's data files and placeholder art in src/main/resources. Run from anywhere:

    python3 tools/gamedata.py

Every file is written at exactly the size the code reads (ResourceLoader.loadBytes reads a fixed
count). All numbers are little-endian. Layouts:
  /atan.bin        32 shorts: 8 (start, step) row pairs, a 128-bit step mask read MSB first,
                   4 diagonal values (each followed by an unused 0); angles in 512 per turn
  /sintab.bin      128 unsigned words, 65536 * sin(pi * i / 256): the first quarter wave
  /tables_jsr.bin  per table: count, then count entries of 5 shorts (a, b, c, d, kind << 8 | flags):
                   bounds (x0, y0 + 100, width, height), walls (kind 32, counter-clockwise, so the
                   normal (dy, -dx) points off the cloth), pockets (kind 34, flag 0x10 = two points),
                   pocket cameras (kind 33: yaw in 512 per turn, look x, y, distance) and the rack
                   origin (kind 5: x, y + 100)
  /chals.bin       per challenge: ball count, table, aim angle (512 per turn), then x, y, type
  rectangle tables 4 bytes per record: clip width, height, source x, y on the sheet
  palette sprites  the .bin holds the PLTE data offset (bytes 0-1), the frame length (bytes 4-5),
                   then frames of PLTE data + its CRC, patched over the PNG by loadSprite
"""
import math
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
LANGS = ['en', 'fr', 'de', 'it', 'es']


def write(name, data, size=None):
    if size is not None:
        assert len(data) <= size, (name, len(data), size)
        data += bytes(size - len(data))
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def shorts(values):
    return struct.pack('<%dh' % len(values), *values)

# ---------------------------------------------------------------- PNG


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))


def png(w, h, pixels, palette=None, alpha=None, size=None):
    """pixels(x, y) gives a palette index (8-bit image with a palette) or an RGB int. With size,
    a tEXt chunk pads the file to exactly size bytes. The PLTE data starts at byte 41."""
    if palette:
        depth = next(d for d in (1, 2, 4, 8) if len(palette) <= 1 << d)
        per = 8 // depth
        raw = b''
        for y in range(h):
            row = [pixels(x, y) for x in range(w)] + [0] * (-w % per)
            raw += b'\0' + bytes(sum(v << (8 - depth) - depth * i for i, v in enumerate(row[k:k + per]))
                                 for k in range(0, len(row), per))
        head = chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, depth, 3, 0, 0, 0))
        head += chunk(b'PLTE', b''.join(struct.pack('>I', c)[1:] for c in palette))
        if alpha:
            head += chunk(b'tRNS', bytes(alpha))
    else:
        raw = b''.join(b'\0' + b''.join(struct.pack('>I', pixels(x, y))[1:] for x in range(w)) for y in range(h))
        head = chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
    for level in range(9, 0, -1):
        data = b'\x89PNG\r\n\x1a\n' + head + chunk(b'IDAT', zlib.compress(raw, level))
        pad = (size or 0) - len(data) - 12
        if size is None or pad == 0 or pad >= 16:
            break
    if size is not None and pad:
        data += chunk(b'tEXt', b'Comment\0' + b'.' * (pad - 20))
    data += chunk(b'IEND', b'')
    assert size is None or len(data) == size, (len(data), size)
    return data


def flat(w, h, colour):
    return png(w, h, lambda x, y: colour)


def palette_frames(palettes):
    """The .bin for loadSprite: each frame is the PLTE data and its CRC, copied to offset 41."""
    frames = [b''.join(struct.pack('>I', c)[1:] for c in p) for p in palettes]
    frames = [f + struct.pack('>I', zlib.crc32(b'PLTE' + f)) for f in frames]
    return struct.pack('<HHHH', 41, 0, len(frames[0]), 0) + b''.join(frames)


def shade(c, f):
    return sum(min(255, int((c >> s & 255) * f)) << s for s in (16, 8, 0))

# ---------------------------------------------------------------- angle tables


def atan_bin():
    phi = [round(math.atan(t / 128) * 256 / math.pi) for t in range(129)]
    mask = 0
    for c in range(128):
        mask = mask << 1 | (phi[c + 1] - phi[c])
    rows = [0, 1, 128, -1, 256, -1, 128, 1, 0, -1, 384, 1, 256, 1, 384, -1]
    words = [(mask >> (112 - 16 * i)) & 0xFFFF for i in range(8)]
    words = [w - 65536 if w > 32767 else w for w in words]
    return shorts(rows + words + [64, 0, 192, 0, 448, 0, 320, 0])


def sintab_bin():
    return struct.pack('<128H', *[round(65536 * math.sin(math.pi * i / 256)) for i in range(128)])

# ---------------------------------------------------------------- tables
# Each table is its ball-centre outline, counter-clockwise (x right, y towards the rack), as
# (x, y, pocket) corners; a pocket corner leaves a gap between the walls either side of it.
# The cue ball starts at (0, -100), the rack is centred on (0, 100).

TABLES = [
    # standard: 6 walls, 4 corner and 2 middle pockets
    [(-94, -194, 1), (94, -194, 1), (94, 0, 1), (94, 194, 1), (-94, 194, 1), (-94, 0, 1)],
    # L-shaped: a wing on the top right, 8 walls, 7 pockets (the inner corner is closed)
    [(-94, -194, 1), (94, -194, 1), (94, -50, 1), (94, 94, 0), (254, 94, 1), (254, 194, 1),
     (80, 194, 1), (-94, 194, 1)],
    # zig-zag: each long side bent out halfway between its pockets, 10 walls, 6 pockets (bent in,
    # the inner corner between two slanted walls lets a slow ball through in simulateStep)
    [(-94, -194, 1), (94, -194, 1), (112, -97, 0), (94, 0, 1), (112, 97, 0), (94, 194, 1),
     (-94, 194, 1), (-112, 97, 0), (-94, 0, 1), (-112, -97, 0)],
    # hexagonal: pockets on the 6 corners; pocket 1 lies on y = 0, the centre line
    [(70, -194, 1), (120, 0, 1), (70, 194, 1), (-70, 194, 1), (-120, 0, 1), (-70, -194, 1)],
]
HALF_GAP = 8.5      # half the pocket mouth, measured across it
MOUTH = 10.5        # pocket point to either jaw: any path through the mouth passes within 14 u


def unit(x, y):
    n = math.hypot(x, y)
    return x / n, y / n


def table_record(corners):
    n = len(corners)
    walls, pockets, cams = [], [], []
    start = [None] * n
    end = [None] * n
    for i, (x, y, pocket) in enumerate(corners):
        px, py, _ = corners[i - 1]
        nx, ny, _ = corners[(i + 1) % n]
        ux, uy = unit(x - px, y - py)           # along the wall arriving here
        vx, vy = unit(nx - x, ny - y)           # along the wall leaving
        if not pocket:
            end[i - 1] = start[i] = (x, y)
            continue
        half = math.acos(max(-1, min(1, -ux * vx - uy * vy))) / 2     # half the inner angle
        g = HALF_GAP / math.sin(half)
        a, b = (x - ux * g, y - uy * g), (x + vx * g, y + vy * g)
        end[i - 1], start[i] = a, b
        mx, my = (a[0] + b[0]) / 2, (a[1] + b[1]) / 2
        ox, oy = unit(uy + vy, -ux - vx)        # out of the table: the sum of the wall normals
        w = math.sqrt(MOUTH ** 2 - HALF_GAP ** 2)
        pockets.append((round(mx + ox * w), round(my + oy * w)))
        # the pocket camera looks from behind the pocket into the table, at a point 15 u in
        yaw = round(math.atan2(ox, -oy) * 256 / math.pi) % 512
        cams.append([yaw, round(mx - ox * 15), round(my - oy * 15), 120, 33 << 8])
    for i in range(n):
        (x0, y0), (x1, y1) = (round(v) for v in start[i]), (round(v) for v in end[i])
        walls.append([x0, y0, x1, y1, 32 << 8])
    xs, ys = [c[0] for c in corners], [c[1] for c in corners]
    x0, y0 = min(xs) - 6, min(ys) - 6
    entries = [[x0, y0 + 100, max(xs) + 6 - x0, max(ys) + 6 - y0, 0]] + walls
    for k in range(0, len(pockets), 2):
        pair = pockets[k:k + 2]
        entries.append([*pair[0], *(pair[1] if len(pair) > 1 else (0, 0)), 34 << 8 | (0x10 if len(pair) > 1 else 0)])
    entries += cams + [[0, 200, 0, 0, 5 << 8]]
    return [len(entries)] + [v for e in entries for v in e]


def tables_bin():
    return shorts([v for t in TABLES for v in table_record(t)])

# ---------------------------------------------------------------- challenges
# (table, balls as x, y, type): type 0 red (a foul to pot), 1 yellow target, 2 cue ball (first),
# 3 black (fails the challenge), 4 bottle, 5 bottle with an object (a target) on it. The aim
# starts at the first target. Challenge k is solved by the shot PoolCanvas.levelConfig stores for
# it, potting requiredPots[k] = 1,1,1,2,1,2,1,1,1,2,1,1,2,2,1 targets; the layouts were found by
# trying layouts round that shot in the game's own physics, whose balls touch at 12 u.

CHALLENGES = [
    (0, [(53, 176, 2), (86, 44, 1), (-61, 143, 3), (59, -72, 0)]),
    (0, [(-70, 156, 2), (39, 2, 1), (43, -130, 0), (5, -100, 0)]),
    (0, [(77, -166, 2), (-48, 104, 5), (12, 64, 0), (-85, 112, 4)]),
    (1, [(-60, 146, 2), (-60, -12, 1), (-64, -146, 1), (42, 65, 3), (0, -104, 0), (75, -26, 0)]),
    (2, [(0, 5, 2), (69, -72, 1), (25, -130, 4), (-85, 90, 0)]),
    (3, [(-29, 50, 2), (-29, -79, 1), (-36, -130, 1), (-81, -120, 0), (51, 90, 3), (27, 184, 4)]),
    (0, [(35, 84, 2), (49, 187, 1), (56, -78, 3)]),
    (1, [(45, 184, 2), (57, -54, 1), (42, 127, 0), (-53, 168, 4), (18, -152, 4)]),
    (2, [(14, -59, 2), (-37, 152, 1), (-60, -85, 0), (-5, -100, 0), (31, -152, 3)]),
    (0, [(-41, -42, 2), (-10, -41, 1), (-4, -126, 1), (50, 97, 3), (1, 185, 0)]),
    (3, [(88, 7, 2), (77, 81, 1), (-77, -128, 4), (-3, 36, 0)]),
    (1, [(168, 167, 2), (94, 176, 1), (29, -66, 0), (3, -86, 3)]),
    (2, [(-34, 87, 2), (39, 143, 1), (42, 181, 1), (-95, 50, 0), (-15, 52, 0)]),
    (0, [(-5, -163, 2), (-19, 107, 1), (-6, 39, 1), (47, -156, 3), (-81, -50, 0), (-82, 146, 0)]),
    (3, [(86, -82, 2), (64, 128, 1), (45, -29, 0), (-80, 109, 4)]),
]


def chals_bin():
    out = []
    for table, balls in CHALLENGES:
        (cx, cy, _), (tx, ty, _) = balls[:2]
        aim = round(math.atan2(cx - tx, ty - cy) * 256 / math.pi) % 512    # at the first target
        out += [len(balls), table, aim] + [v for b in balls for v in b]
    return shorts(out)

# ---------------------------------------------------------------- sprites

BALL_COLOURS = [0xFFFFFF, 0xFFDD11, 0x33AADD, 0xFF0000, 0xFF66FF, 0xFF7700, 0x00FF33, 0x660022, 0x000000,
                0xFFDD11, 0x33AADD, 0xFF0000, 0xFF66FF, 0xFF7700, 0x00AA22, 0x550011]
CLOTH = [0x1E7A3C, 0x1E5A9A, 0x8A2A2A, 0x5A2A7A]          # per table; US rules use a lighter shade


def ball_cells():
    """(size, x, y) for sizes 32..2 on a 128 x 115 sheet, and the 32 records of /balls.bin
    (record r for size 32 - r; record 31, size 1, reuses the size-2 cell)."""
    cells, x, y, row = [], 0, 0, 0
    for s in range(32, 1, -1):
        if x + s > 128:
            x, y = 0, y + row
            row = 0
        cells.append((s, x, y))
        x, row = x + s, max(row, s)
    recs = b''.join(bytes([s, s, x, y]) for s, x, y in cells) + bytes([1, 1, cells[-1][1], cells[-1][2]])
    return cells, recs


def ball_sheet(cells, striped):
    def pixel(px, py):
        for s, x, y in cells:
            if x <= px < x + s and y <= py < y + s:
                r = s / 2
                dx, dy = px - x + 0.5 - r, py - y + 0.5 - r
                d = math.hypot(dx, dy)
                if d > r:
                    return 0
                if d > r - 1 and s > 4:
                    return 1                                    # rim
                if math.hypot(dx + r / 3, dy + r / 3) < r / 4:
                    return 4                                    # highlight
                return 3 if not striped or abs(dy) < r / 2 else 2    # colour (stripe: white caps)
        return 0
    return pixel


def ball_palettes(colours, n):
    return [[0, shade(c, 0.5) if c else 0x333333, 0xF0F0F0, c, shade(c, 1.6) if c else 0x666666] + [0] * (n - 5)
            for c in colours]


def shadow_cells():
    cells, x, y, row = [], 0, 0, 0
    for s in range(32, 7, -1):
        h = max(2, s // 4)
        if x + s > 96:
            x, y = 0, y + row
            row = 0
        cells.append((s, h, x, y))
        x, row = x + s, max(row, h)
    return cells


def shadow_pixel(cells):
    def pixel(px, py):
        for w, h, x, y in cells:
            if x <= px < x + w and y <= py < y + h:
                return int(((px - x + 0.5) / w * 2 - 1) ** 2 + ((py - y + 0.5) / h * 2 - 1) ** 2 <= 1)
        return 0
    return pixel

# ---------------------------------------------------------------- main


def main():
    write('atan.bin', atan_bin(), 64)
    write('sintab.bin', sintab_bin(), 256)
    write('tables_jsr.bin', tables_bin(), 838)
    write('chals.bin', chals_bin(), 960)

    cells, recs = ball_cells()
    write('balls.bin', recs, 128)
    write('solid.png', png(128, 115, ball_sheet(cells, False), [0] * 7, [0], 1929))
    write('solidpal.bin', palette_frames(ball_palettes(BALL_COLOURS[:9], 7)), 233)
    write('stripe.png', png(128, 115, ball_sheet(cells, True), [0] * 9, [0], 2057))
    write('stripepal.bin', palette_frames(ball_palettes(BALL_COLOURS[9:], 9)), 225)

    shadows = shadow_cells()
    write('shadow.bin', b''.join(bytes([w, h, x, y]) for w, h, x, y in shadows), 100)
    write('shadow.png', png(96, 33, shadow_pixel(shadows), [0, 0], [0, 96], 288))
    write('shadpals.bin', palette_frames([[0, shade(c, 0.4)] for c in CLOTH]), 48)
    # cloth texture for the table and cushion meshes: frame t for UK rules, t + 4 for US rules
    cloth = [[shade(c, 0.6 + i / 300) for i in range(252)] for c in CLOTH]
    cloth += [[shade(c, 0.8 + i / 300) for i in range(252)] for c in CLOTH]
    write('tables_all.png', png(64, 64, lambda x, y: 200, [0] * 252, None, 5917))
    write('tables_allpal.bin', palette_frames(cloth), 6088)

    # rectangle sheets: HUD group icons, spin panel icons, player panels
    write('icons.bin', bytes([12, 12, 0, 0, 12, 12, 12, 0, 12, 12, 24, 0]))
    write('icons.png', png(36, 12, lambda x, y: [0xFF0000, 0xFFDD11, 0xFFFFFF][x // 12]))
    write('icons2.png', png(36, 12, lambda x, y: [0x33AADD, 0xFFDD11, 0xFFFFFF][x // 12]))
    write('spinjump.bin', bytes([16, 16, 0, 0, 16, 16, 16, 0, 16, 16, 32, 0]))
    write('spinjump.png', png(48, 16, lambda x, y: [0x33AADD, 0xDD33AA, 0xFFDD11][x // 16]))
    for lang in LANGS:
        # left panel, right panel, turn marker (drawn one row above its record: a spare row)
        write('hud_%s.bin' % lang, bytes([80, 18, 0, 0, 80, 18, 0, 18, 80, 4, 0, 37]))
        write('hud_%s.png' % lang, png(80, 42, lambda x, y: 0x202040 if y < 36 else 0xFFDD11))
        for name in ('spin', 'power', 'swerve', 'jump'):
            write('%s_%s.png' % (name, lang), flat(20, 60, 0xFFFFFF))

    # plain placeholders
    for i in range(3):
        write('logo%d.png' % i, flat(160, 80, [0xFFFFFF, 0x202020, 0x004080][i]))
    for n in range(3):
        for kind in 'btg':
            write('char%d%s.png' % (n, kind), flat(64, 80, [0x806040, 0x604080, 0x408060][n]))
    write('cue.png', flat(10, 150, 0xC8A060))
    write('cueball.png', flat(31, 33, 0xFFFFFF))
    write('rip.png', flat(20, 40, 0x900010))
    write('mys.png', flat(9, 11, 0xFFFFFF))
    write('9balls.png', png(162, 18, lambda x, y: BALL_COLOURS[x // 18 + 1]))
    write('gs.png', flat(24, 16, 0xFFFFFF))
    write('gm.png', flat(24, 16, 0xFFFFFF))
    write('cam.png', flat(24, 16, 0xFFFFFF))
    for i, c in enumerate([0x604020, 0x203040, 0x402030]):
        write('room_0%d.png' % (i + 1), flat(32, 32, c))
    write('bottle_label.png', flat(32, 32, 0x208020))


if __name__ == '__main__':
    main()
