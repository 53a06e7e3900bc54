#!/usr/bin/env python3
"""Writes the game's resource files into this folder (placeholder art, texts, tables and levels).

Run from anywhere:  python3 src/main/resources/make_resources.py
Every image is a blank single-colour placeholder, the font's glyphs are plain blocks and the music
is a short placeholder tune. All numbers are big-endian, as DataInputStream reads them.
"""
import os, struct, zlib

HERE = os.path.dirname(os.path.abspath(__file__))


def write(name, data):
    with open(os.path.join(HERE, name), 'wb') as f:
        f.write(data)


def shorts(values):
    return b''.join(struct.pack('>h', v) for v in values)


def signed_bytes(values):
    return bytes(v & 255 for v in values)


# ---- images -------------------------------------------------------------------------------

def chunk_body(kind, data):
    return data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)


def png_chunks(width, height, rgb):
    """IHDR and IDAT data of a single-colour 8-bit RGB image."""
    ihdr = struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0)
    raw = (b'\0' + bytes(rgb) * width) * height
    return ihdr, zlib.compress(raw, 9)


def stripped_png(width, height, rgb):
    """The layout decodeImage rebuilds: IHDR, PLTE, tRNS, IDAT, each as s16 length (-1 absent),
    data and the chunk's CRC."""
    ihdr, idat = png_chunks(width, height, rgb)
    out = struct.pack('>h', len(ihdr)) + chunk_body(b'IHDR', ihdr)
    out += struct.pack('>hh', -1, -1)
    return out + struct.pack('>h', len(idat)) + chunk_body(b'IDAT', idat)


def full_png(width, height, pixels):
    """A complete PNG file; pixels is a list of rows of (r, g, b, a)."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + chunk_body(kind, data)
    raw = b''.join(b'\0' + b''.join(bytes(p) for p in row) for row in pixels)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


# ---- "/f": texts and font 0 ---------------------------------------------------------------

CHARS = '0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ.?:,-!'   # glyph code = index: digits are codes 0-9
GLYPH_W, GLYPH_H = 5, 8

TEXTS = {
    1: 'PLEASE WAIT',
    2: 'CONTINUE',
    3: 'NEW GAME',
    4: 'OPTIONS',
    6: 'HELP',
    7: 'ABOUT',
    8: 'WEB LINK',
    9: 'EXIT',
    10: 'UPGRADE WEAPON 1',
    11: 'UPGRADE WEAPON 2',
    12: 'UPGRADE WEAPON 3',
    13: 'EXTRA LIFE',
    14: 'HEALTH PACK',
    15: 'ARMOUR UPGRADE',
    17: 'SHOP',
    18: 'COST',
    20: 'A PLATFORM GAME./PLACEHOLDER ART, TEXT AND MUSIC, MADE BY THE RESOURCE GENERATOR.',
    22: 'PLAY MUSIC?',
    23: 'QUIT GAME?',
    24: 'SELECT STAGE',
    26: 'MUSIC',
    27: 'OFF',
    28: 'ON',
    31: 'EASY',
    32: 'NORMAL',
    33: 'HARD',
    34: 'DIFFICULTY',
    35: 'SOUND FX',
    37: '4 AND 6: WALK./2: JUMP./8: CROUCH./5: FIRE./7: NEXT WEAPON./9: USE A SWITCH.'
        '/LEFT SOFT KEY: PAUSE./RIGHT SOFT KEY: MENU./PICK UP ITEMS ON THE WAY.'
        '/MONEY BUYS UPGRADES IN THE SHOP./REACH THE EXIT TO FINISH A LEVEL./GOOD LUCK!',
    61: 'NO LIVES LEFT',
    63: 'STAGE',
    64: 'LEVEL',
    67: 'GAME OVER',
}
for level in range(16):
    TEXTS[43 + level] = 'LEVEL %d./REACH THE EXIT OF THIS LEVEL./PRESS THE LEFT SOFT KEY TO PLAY.' % (level + 1)
TEXT_COUNT = 73   # ids 0..72; lineStarts holds one more entry


def encode(text):
    # A space is -1 (the wrap point) and '/' stands for -2, a forced line break.
    return [-1 if c == ' ' else -2 if c == '/' else CHARS.index(c) for c in text]


def font_file():
    starts, codes = [], []
    for i in range(TEXT_COUNT):
        starts.append(len(codes))
        codes += encode(TEXTS.get(i, ''))
    starts.append(len(codes))
    per_row = 16
    rows = (len(CHARS) + per_row - 1) // per_row
    width, height = per_row * GLYPH_W, rows * GLYPH_H
    # Each glyph cell is a white block with a clear right column and bottom row.
    pixels = [[(255, 255, 255, 255) if x % GLYPH_W < GLYPH_W - 1 and y % GLYPH_H < GLYPH_H - 1
               and (y // GLYPH_H) * per_row + x // GLYPH_W < len(CHARS) else (0, 0, 0, 0)
               for x in range(width)] for y in range(height)]
    png = full_png(width, height, pixels)
    out = struct.pack('>H', len(starts)) + shorts(starts)
    out += struct.pack('>H', len(codes)) + signed_bytes(codes)
    out += struct.pack('>H', len(png)) + png
    n = len(CHARS)
    out += bytes([n]) + bytes((i % per_row) * GLYPH_W for i in range(n))
    out += bytes((i // per_row) * GLYPH_H for i in range(n)) + bytes([GLYPH_W] * n)
    return out + signed_bytes([GLYPH_H, 3, 0])   # height, space width, tracking


# ---- "/ch": sprites and frames --------------------------------------------------------------

SPRITES = 130          # ids 0..129: 0-2, 73, 75, 104 and 129 are the special overlay slots
FRAMES = 467           # frames 0..466; frame 0 stays empty


def frame_parts(f):
    if f == 0:
        return []
    body = (3, -4, -8)
    special = {2: [(0, 4, -6)], 31: [(0, 4, -6)], 3: [(0, 4, -6), (73, -4, -16), (75, 4, -16)],
               8: [(0, 4, -6), (104, 0, -16)], 9: [(0, 4, -6), (129, 0, -16)]}
    if f in special:
        return [body] + special[f]
    if f in (422, 424, 425, 426, 432):        # drawn at (128, 160)
        return [(3, -8, -8)]
    if f in (423, 427, 428, 433, 465, 466):   # drawn at (x, 160)
        return [(3, 0, -8)]
    if f == 430:
        return [(3, -8, 0)]
    if 203 <= f <= 212 or f in (420, 421, 429, 431) or 434 <= f <= 464:
        return [(3, 0, 0)]
    return [body]


def sprite_file():
    out = struct.pack('>h', SPRITES)
    out += bytes(SPRITES) * 3                  # sheet m0, source x 0, source y 0
    out += bytes([8] * SPRITES) * 2            # width, height
    out += shorts([0] * SPRITES)               # transform
    starts, parts = [], []
    for f in range(FRAMES):
        starts.append(len(parts))
        parts += frame_parts(f)
    starts.append(len(parts))
    out += struct.pack('>h', len(starts)) + shorts(starts)
    out += struct.pack('>h', len(parts)) + shorts(p[0] for p in parts)
    return out + signed_bytes(p[1] for p in parts) + signed_bytes(p[2] for p in parts)


# ---- "/dw": the table behind getTableValue(row, col) ------------------------------------------

def table_rows():
    rows = [[] for _ in range(149)]
    rows[0] = [1] * 70
    rows[0][57] = rows[0][58] = 0                  # path markers 107, 108 are not drawn
    rows[1] = [1] * 8                              # item bob x (value - 1)
    rows[2] = [1, 1, 0, 0, 1, 1, 2, 2]             # item bob y
    for t in range(1, 8):
        rows[3 + t] = [4]                          # shots
    rows[11] = [5]                                 # flame
    rows[13] = [5]                                 # blast
    for t in range(16, 21):
        rows[3 + t] = [1]                          # drops
    rows[24] = [4, 5, 6, 7]                        # weapon overlays
    rows[25] = [0, 0, 4, 4, 4, 4, 4, 4, 0, 0, 16, 0, 0, 0, 0, 0, 8, 8, 8, 8, 8]
    rows[26] = [0, 8, 8, 8, 8, 8, 8, 8, 16, 0, 16, 0, 0, 0, 0, 0, 16, 16, 16, 16, 16]
    rows[27] = [0, 5, 10, 10, 15, 20, 20, 25, 1, 0, 20]
    rows[28] = [0] * 13
    rows[29] = [0] * 13
    for r in range(30, 50):
        rows[r] = [2]                              # player states (base 30)
    rows[37] = [31]                                # shooting pose
    for r in range(50, 70):
        rows[r] = [3]                              # every other actor (base 50)
    rows[70] = [3] * 16                            # warp rows, states 20 and 21
    rows[71] = [3] * 17
    rows[72] = [1]                                 # objects
    rows[97] = [1]
    rows[113] = [1] * 20
    rows[123] = [1] * 17
    rows[128] = [1] * 8
    rows[133] = [72] * 120
    for kind in list(range(0, 34)) + [38]:
        rows[133][kind] = 50
    rows[133][1] = 30
    rows[134] = [0, 0, 0] + [17] * 10              # enemies drop money
    rows[136] = [1, 1, 1, 1, 1, 1]                 # shop prices
    rows[137] = [1, 1, 1, 0, 0, 1]                 # price steps
    rows[140] = [0, 0, 1, 1, 1, 1]                 # ammo per shot
    rows[141] = [10, 10, 10]                       # ammo per pick-up
    rows[142] = [99, 99, 99]                       # ammo maximum
    rows[143] = [99, 20, 20]                       # starting ammo
    rows[144] = [0, 0, 0, 20, 20, 20, 10, 10, 10, 20, 20, 20, 2, 2, 2, 20, 20, 20]   # energy cost
    rows[145] = [8] * 18                           # frames between shots
    rows[146] = ([0, 100, 0] + [20] * 9 + [100, 20, 50, 50, 10, 0, 30, 30, 1, 1, 40, 200, 0]
                 + [0] * 14)                       # health by kind, 0..38
    rows[148] = ([-1, 30, 24] + [30] * 10 + [16, 32, 32, 16, 16, 32, 32, 32, 32, 24, 48, 16]
                 + [16] * 14)                      # height by kind, 0..38
    return rows


def table_file():
    rows = table_rows()
    starts, values = [], []
    for row in rows:
        starts.append(len(values))
        values += row
    starts.append(len(values))
    return struct.pack('>hh', len(starts), len(values)) + shorts(starts) + shorts(values)


# ---- "/pas", "/w" and "/bin": tiles and levels ---------------------------------------------

TILE_TYPES = [0, 13]                               # world 0: tile 0 air, tile 1 solid


def heights_file():
    count = 16 * (max(TILE_TYPES) + 1)             # flat surfaces for every type
    return struct.pack('>i', count) + bytes(count)


def world_file():
    n = len(TILE_TYPES)
    return bytes([n]) + bytes(16 * i for i in range(n)) + bytes(n) + signed_bytes(TILE_TYPES)


def level_block(boss=False):
    width, height = 20, 11
    tiles = ([0] * 19 + [1]) * 8 + ([1, 0] + [1] * 18) * 3   # wall at the right, pit in column 1
    # (kind, x, y, flags, parent): player, enemy, start platform, money, weapon slot 1 (so key 7
    # has a second weapon to switch to), the platform's two path markers, exit
    entities = [(1, 48, 128, 7, 2), (3, 200, 128, 7, 0), (34, 48, 132, 7, 0), (92, 96, 128, 7, 0),
                (97, 128, 128, 7, 0), (107, 48, 132, 7, 2), (108, 48, 132, 7, 2), (120, 280, 128, 7, 0)]
    actors = 3
    if boss:
        # The last level's boss (kind 12, weapon 0): its health shows in a bar while it lives.
        entities = [(k, x, y, f, 3 if p == 2 else p) for k, x, y, f, p in entities]
        entities.insert(2, (12, 240, 128, 7, 0))
        # Its refill spot (kind 76), where it stands at the start: the boss goes back to it to
        # heal, up to its full health.
        entities.insert(4, (76, 240, 128, 7, 0))
        actors = 4
        # The player drops in onto the start platform, which spans a wider pit (columns 1-4) and
        # where the enemy walks to and fro.
        tiles = ([0] * 19 + [1]) * 8 + ([1] + [0] * 4 + [1] * 15) * 3
        entities[0] = (1, 48, 64, 7, 3)
        entities[1] = (3, 48, 128, 7, 0)
    body = struct.pack('>bhh', 0, width, height) + bytes(tiles) + bytes([len(entities)])
    body += signed_bytes(e[0] for e in entities) + bytes(e[1] // 8 for e in entities)
    body += shorts(e[2] for e in entities) + bytes(e[3] for e in entities)
    body += bytes(e[4] for e in entities) + bytes([actors])
    return struct.pack('>h', len(body)) + body


def levels_file():
    return level_block() * 15 + level_block(boss=True)


# ---- music ----------------------------------------------------------------------------------

def midi(track):
    """A one-track MIDI file of four short notes."""
    events = b''
    for step in range(4):
        note = 60 + (track + step * 2) % 12
        events += b'\x00\x90' + bytes([note, 80]) + b'\x60\x80' + bytes([note, 0])
    events += b'\x00\xff\x2f\x00'
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
            + b'MTrk' + struct.pack('>I', len(events)) + events)


def main():
    write('l0', stripped_png(128, 160, (255, 255, 255)))
    write('l1', stripped_png(128, 160, (0, 64, 160)))
    write('head', stripped_png(128, 160, (40, 80, 40)))
    write('win', stripped_png(128, 160, (160, 120, 0)))
    write('m0', stripped_png(8, 8, (200, 60, 60)))
    write('m1', stripped_png(8, 8, (60, 60, 200)))
    write('t0', stripped_png(16 * len(TILE_TYPES), 16, (110, 90, 70)))
    write('f', font_file())
    write('ch', sprite_file())
    write('dw', table_file())
    write('pas', heights_file())
    write('w', world_file())
    write('bin', levels_file())
    for track in range(12):
        write('%d.mid' % track, midi(track))


if __name__ == '__main__':
    main()
