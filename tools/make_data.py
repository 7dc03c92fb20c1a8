#!/usr/bin/env python3
"""Writes the placeholder data files of the game into src/main/resources (python3, stdlib only).

Everything is a plain placeholder: texts are neutral labels (mostly their own index), art is
solid blocks, records hold equal values. Formats follow the loaders in src/main/java:
string tables (loadStrings), packs (readEntry), sprite sheets (SpriteSheet.loadData),
palette-PNG blobs (createPaletteImage), the court map, the records and the layout script
(loadRecordData / runRecordScript). Run: python3 tools/make_data.py [output dir]
"""
import colorsys
import os
import struct
import sys
import zlib

OUT = sys.argv[1] if len(sys.argv) > 1 else os.path.join(
    os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

be16 = lambda v: struct.pack('>H', v)
le16 = lambda v: struct.pack('<H', v)


def write(name, data):
    with open(os.path.join(OUT, name.lstrip('/')), 'wb') as f:
        f.write(data)


def utf_table(strings):  # DataInputStream.readUnsignedShort + readUTF
    out = be16(len(strings))
    for s in strings:
        b = s.encode('utf-8')
        out += be16(len(b)) + b
    return out


def pack(*entries):  # u16 count, u32 end offsets, data
    out, end = be16(len(entries)), 0
    for e in entries:
        end += len(e)
        out += struct.pack('>I', end)
    return out + b''.join(entries)


def hsv(h, s, v):
    return tuple(int(c * 255) for c in colorsys.hsv_to_rgb(h % 1.0, s, v))


def rgb(v):
    return (v >> 16 & 255, v >> 8 & 255, v & 255)


# ---- PNG --------------------------------------------------------------------------------------
def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))


def png_parts(pixels, depth):  # pixels: rows of palette indices -> (head, tail)
    w, h, raw = len(pixels[0]), len(pixels), b''
    for row in pixels:
        bits = ''.join(format(p, '0%db' % depth) for p in row)
        bits += '0' * (-len(bits) % 8)
        raw += b'\0' + int(bits, 2).to_bytes(len(bits) // 8, 'big')
    head = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, depth, 3, 0, 0, 0))
    return head, chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b'')


def plte(colors, clear0):
    block = chunk(b'PLTE', b''.join(bytes(c) for c in colors))
    return block + (chunk(b'tRNS', b'\0') if clear0 else b'')


def png(pixels, depth, colors):
    head, tail = png_parts(pixels, depth)
    return head + plte(colors, False) + tail


def palette_png(pixels, depth, palettes, clear0=False):
    """createPaletteImage blob: u16le head, tail, block length; head; tail; u16 count; blocks."""
    head, tail = png_parts(pixels, depth)
    blocks = [plte(p, clear0) for p in palettes]
    assert len(set(map(len, blocks))) == 1
    return (le16(len(head)) + le16(len(tail)) + le16(len(blocks[0])) + head + tail
            + le16(len(blocks)) + b''.join(blocks))


def solid(w, h):
    return [[0] * w for _ in range(h)]


# ---- sprite sheets (SpriteSheet.loadData, little-endian) ---------------------------------------
def sheet(cells, frames, anims, rows=4, recs=(0,) * 8, flags=0x10100):
    """cells: ('fill', rgb, w, h) | ('img', w, h) | ('crop', ox, oy, w, h) | None (0x0 cell).
    frames: list of part lists [(cell, dx, dy)]. anims: animation count; every animation plays
    the same 8 records (frame recs[i], durations 1,2,1,2..), followed by 8 spare records. Every
    sheet has at least 64 animations: the game's objects pick animation ids beyond each sheet's own."""
    anims = max(anims, 64)
    out = le16(0) + struct.pack('<I', flags) + le16(len(cells))
    for c in cells:
        if c is None:
            out += b'\0\0'
        elif c[0] == 'fill':
            out += b'\xfe' + bytes(c[1][::-1]) + b'\xff' + bytes(c[2:])
        else:
            out += bytes(c[1:])
    parts, starts = [], {}
    for f in frames:
        key = tuple(f)
        if key not in starts:
            starts[key] = len(parts)
            parts += f
    out += le16(len(parts)) + b''.join(struct.pack('<BbbB', c & 255, dx, dy, (c >> 8) << 6)
                                       for c, dx, dy in parts)
    out += le16(len(frames)) + b''.join(bytes([len(f), 0]) + le16(starts[tuple(f)]) for f in frames)
    rec = [(recs[i], 1 + i % 2) for i in range(8)] + [(recs[-1], 1)] * 8
    out += le16(len(rec)) + b''.join(bytes([fr, d, 0, 0, 0]) for fr, d in rec)
    out += le16(anims) + (bytes([8, 0]) + le16(0)) * anims
    # palette: ARGB4444 marker, `rows` rows of one colour, no compression, empty pixel data
    return out + le16(0x4444) + bytes([rows, 1]) + b'\0\0' * rows + le16(0) + b'\0\0' * len(cells)


def blocks(color, w, h, ncells, nframes, anims, centre=True, rows=4, recs=(0,) * 8):
    cells = [('fill', color(i) if callable(color) else color, w, h) for i in range(ncells)]
    dx, dy = (-(w // 2), -(h // 2)) if centre else (0, 0)
    return sheet(cells, [[(min(f, ncells - 1), dx, dy)] for f in range(nframes)], anims, rows, recs)


def kit(k):  # team colour of kit palette k: hue by team, home (even) light, away (odd) dark
    return hsv(k // 2 * 0.382, 0.75, 1.0 if k % 2 == 0 else 0.55)


# ---- font: 3x5 glyphs scaled x2 in 7x10 cells, atlas PNG with 4 colour palettes ---------------
GLYPHS = dict(zip('0123456789', '75557 26227 71747 71317 55711 74717 74757 71111 75757 75717'.split()))
GLYPHS.update(zip('ABCDEFGHIJKLMNOPQRSTUVWXYZ', (
    '25755 65656 34443 65556 74647 74644 34553 55755 72227 11152 55655 44447 57755 65555 25552 '
    '65644 25553 65655 34216 72222 55557 55552 55775 55255 55222 71247').split()))
GLYPHS.update({'.': '00002', ',': '00024', ':': '02020', ';': '02024', '!': '22202', '?': '71202',
               '-': '00700', '+': '02720', '/': '11244', '(': '12221', ')': '42224', '=': '07070',
               '%': '51245', "'": '22000', '"': '55000', '#': '57575', '*': '05250', '<': '12421',
               '>': '42124', '_': '00007', '?unknown': '77777'})


def font():
    names = list(GLYPHS)
    cols, rows = 16, (len(names) + 15) // 16
    pix = solid(cols * 7, rows * 10)
    for n, g in enumerate(names):
        for y, row in enumerate(GLYPHS[g]):
            for x in range(3):
                if int(row) >> (2 - x) & 1:
                    for py in (0, 1):
                        for px in (0, 1):
                            pix[n // cols * 10 + 2 * y + py][n % cols * 7 + 2 * x + px] = 1
    cells = [('crop', n % cols * 7, n // cols * 10, 7, 10) for n in range(len(names))]
    cell = lambda ch: names.index(ch if ch in GLYPHS else '?unknown')
    # frame f = character f+33 ('!'..'z', lower case drawn as upper case), 122..131 = digits
    frames = [[(cell(chr(f + 33).upper() if f < 90 else '0123456789'[f - 122] if 122 <= f < 132
                     else '?unknown'), 0, 0)] for f in range(133)]
    colours = [0xFFFFFF, 0xFFE000, 0x80FF80, 0xFF9030]
    return pack(sheet(cells, frames, 8, rows=1, flags=0x10102),
                palette_png(pix, 1, [[(0, 0, 0), rgb(c)] for c in colours], clear0=True))


# ---- string tables -----------------------------------------------------------------------------
N_FILES = 53
files = ['/s1.bin'] * N_FILES          # unused slots point at a pack with a sheet + 2 palette PNGs
files[0] = '/s23.bin'
files[1] = files[3] = files[5] = '/tileA.bin'
files[2] = files[4] = files[6] = '/tileB.bin'
files[7] = files[8] = files[9] = '/court.bin'
files[10], files[11], files[12], files[13] = '/teams.bin', '/cards.bin', '/s0.bin', '/s1.bin'
for slot, sheet_no in {18: 2, 19: 3, 20: 4, 25: 9, 26: 10, 27: 11, 29: 12, 30: 13, 31: 14,
                       32: 16, 33: 17, 34: 18, 36: 22, 45: 24, 46: 21, 48: 15, 49: 20}.items():
    files[slot] = '/s%d.bin' % sheet_no
files[21] = files[22] = files[23] = files[40] = files[43] = '/font.bin'
files[50], files[51], files[52] = '/pnames.bin', '/tnames.bin', '/layout.bin'

text = files + [str(i) for i in range(N_FILES, 406)]


def label(s):  # extra strings after 405, used only by the layout script
    text.append(s)
    return len(text) - 1


# ---- layout script (loadRecordData / runRecordScript) ------------------------------------------
# Menu item counts (first byte + 1); other elements have 1.
COUNT = {3: 6, 6: 3, 11: 8, 12: 10, 14: 2, 15: 10, 17: 5, 24: 2, 26: 8, 27: 5, 29: 7, 31: 6,
         32: 9, 33: 8, 34: 2, 35: 3, 41: 8, 42: 5, 44: 6, 45: 2, 49: 2}
CODE_DRAWS_ITEMS = {12, 15, 34, 41, 42}   # these screens draw their own item texts
r = lambda a, b: list(range(a, b))
# Entry indices that the screens draw text into (drawText/drawOption/drawLabel/drawTextAt).
TEXTS = {3: r(21, 26), 5: [20] + r(23, 35), 6: [2, 12, 14], 7: [1], 10: [13] + r(43, 50),
         11: r(26, 34), 12: r(18, 28) + [61, 62, 63, 66, 67, 68, 70] + r(74, 81) + r(88, 95),
         15: r(12, 22) + [35, 40, 46], 16: [10], 17: [17, 18, 19, 30],
         19: [9, 27, 70] + r(77, 91), 23: [9], 25: [6, 9, 12, 13], 28: [1, 4, 6], 30: [6, 8],
         31: [17, 18, 19, 20, 21, 22, 24], 32: [21], 35: [12, 13, 14], 37: [3, 6, 7],
         38: [6] + r(20, 36), 39: [2, 3, 4, 5, 7, 8] + r(9, 26), 40: [2, 6, 7, 8, 9],
         41: r(10, 18), 42: r(10, 15), 43: [1, 4, 6, 7], 44: [25, 29], 46: [2, 3], 47: [2, 3, 4],
         48: [2, 3, 4, 5]}
PANEL = {1, 4, 6, 18, 25, 26, 27, 29, 44}                  # drawn over the court or a menu
HUD = {7: 230, 16: 200, 28: 44, 37: 44, 39: 44, 40: 44, 43: 200, 46: 44, 47: 240, 48: 44}


def rect(x, y, w, h, colour):
    body = bytes([0, 0, 0]) + be16(x) + be16(y) + struct.pack('>I', colour) + be16(w) + be16(h)
    return bytes([len(body)]) + body


def textentry(x, y, text_id, flags=0, item=None, align=0, width=112):
    menu = bytes([item, 0, 0, 0, 0]) if item is not None else b''
    body = bytes([3, 0, flags]) + menu + be16(x) + be16(y) + b'\0' + be16(text_id) + be16(width)
    body += bytes([14, align])
    return bytes([len(body)]) + body


def element(e):
    n = COUNT.get(e, 1)
    texts = TEXTS.get(e, [])
    entries = {}
    if e in HUD:
        y0, x0 = HUD[e], 4
    else:
        top = 40 if e in PANEL else 0
        items = [] if e in CODE_DRAWS_ITEMS or e not in COUNT else list(range(n))
        free = [i for i in range(1, 128) if i not in texts][:len(items)]
        y0 = top + 24 + 16 * len(items) + (6 if items else 0)
        x0 = 16 if e in PANEL else 12      # 12: the lineup shifts the cursor row 7 px left
        rows = (306 - y0) // 14
        height = 320 if top == 0 else y0 - top + 14 * min(len(texts), rows) + 4
        entries[0] = rect(8, top, 224, height, 0x203050) if top else rect(0, 0, 240, 320, 0)
        for k, i in enumerate(items):
            entries[free[k]] = textentry(x0 + 16, top + 22 + 16 * k, label('%d.%d' % (e, i)), 4, i)
    rows = max(1, (306 - y0) // 14)
    for k, i in enumerate(texts):
        col = x0 if k < rows else 122
        entries[i] = textentry(col, y0 + 14 * (k % rows), label('%d:%d' % (e, i)), 0x10)
    last = max(entries) + 1 if entries else 0
    out = [entries.get(i, b'\x03\x00\x00\x10') for i in range(last)]  # 0x10 = skipped filler
    if e not in HUD:
        out.append(textentry(x0 - 8, (40 if e in PANEL else 0) + 4, label('L%d' % e)))
    assert len(out) < 128
    return bytes([n - 1, len(out)]) + b''.join(out)


def layout():
    body, offsets = b'', []
    for e in range(50):
        body += element(e)
        offsets.append(len(body))           # start of the next element
    assert len(body) + 100 < 32768
    return be16(100 + len(body)) + b''.join(be16(o) for o in offsets) + body


# ---- court: tiles, map ---------------------------------------------------------------------------
def tiles_a():  # 0 floor, 1 outside, 2 horizontal line, 3 vertical line, 4 crossing
    pix = solid(80, 16)
    for y in range(16):
        for x in range(80):
            t, tx = divmod(x, 16)
            line = (t in (2, 4) and y in (7, 8)) or (t in (3, 4) and tx in (7, 8))
            pix[y][x] = 2 if line else (0 if t == 1 else 1)
    return palette_png(pix, 2, [[rgb(0x402818), rgb(0xC08848), rgb(0xFFFFFF), (0, 0, 0)]])


def court(w=45, h=30, top=8, bottom=22):
    cells = b''
    for y in range(h):
        for x in range(w):
            inside = top <= y <= bottom and 1 <= x <= w - 2
            hline, vline = y in (top, bottom), x in (1, w // 2, w - 2)
            tile = 4 if inside and hline and vline else 2 if inside and hline else \
                3 if inside and vline else 0 if inside else 1
            if inside and 12 <= y <= 18 and (2 <= x <= 6 or w - 7 <= x <= w - 3):
                cells += b'\x20\x00'       # paint area: tile 0 of sheet B (colour by palette)
            else:
                cells += bytes([0, tile])
    return pack(be16(w) + be16(h) + cells)


# ---- sheets per slot ----------------------------------------------------------------------------
def sheets():
    grow = [('fill', (255, 255, 255), 8 * (i + 1), 8) for i in range(8)]
    s = {23: sheet(grow, [[(i, -4 * (i + 1), -4)] for i in range(8)], 8, recs=range(8))}
    # players: cell 0 = kit image (team palette), 1 = head image, 4 = hand marker (typeId 4)
    player = [('img', 10, 20), ('img', 8, 8)] + [None] * 95
    s[0] = sheet(player, [[(0, -5, -28), (1, -4, -36), (4, 5, -22)]] * 16, 256)
    s[1] = sheet([None] * 128, [[(0, 0, 0)]], 1)
    ball = [('fill', (255, 128, 0), 6, 6)] * 15 + [('fill', (0, 0, 0), 6, 2)]
    s[2] = sheet(ball, [[(15 if f == 10 else 0, -3, 0 if f == 10 else -3)] for f in range(16)], 16)
    # hoop: pole, board, rim, marker cell 6 where the ball is drawn (typeId 6)
    hoop = [('fill', (255, 255, 255), 3, 24), ('fill', (255, 0, 0), 14, 3),
            ('fill', (128, 128, 128), 3, 100)] + [None] * 5
    s[3] = sheet(hoop, [[(2, -7, 0), (0, -4, -20), (1, -1, 0), (6, 6, 0)]] * 16, 16)
    s[4] = sheet([('fill', (80, 80, 80), 120, 16)] * 16, [[(0, -60, 0)]] * 16, 16)   # C >= 12
    s[9] = blocks((160, 0, 0), 160, 28, 1, 8, 112)
    s[10] = blocks(lambda i: kit(2 * i), 40, 20, 34, 40, 40)
    s[11] = blocks(kit, 12, 12, 78, 78, 8, centre=False)
    s[12] = blocks((160, 160, 160), 10, 4, 8, 8, 8, rows=2)
    s[13] = blocks((128, 128, 128), 8, 8, 24, 24, 24)
    s[14] = blocks((48, 80, 128), 60, 14, 1, 8, 32)
    badge = [('fill', kit(2 * i), 16, 16) for i in range(41)] + [('fill', (255, 255, 255), 8, 8)]
    s[15] = sheet(badge, [[(min(f, 41), 0, 0)] for f in range(67)], 8, recs=(66,) * 8)
    s[16] = blocks((64, 192, 64), 8, 8, 8, 8, 8)
    frame = [('fill', (255, 255, 255), 40, 1), ('fill', (255, 255, 255), 1, 49),
             ('fill', (200, 200, 0), 4, 4), ('fill', (200, 200, 0), 10, 10),
             ('fill', (200, 200, 0), 10, 10)]
    s[17] = sheet(frame, [[(0, 0, 0), (0, 0, 48), (1, 0, 0), (1, 39, 0)]]
                  + [[(min(f, 4), 0, 0)] for f in range(1, 8)], 8)
    s[18] = blocks((96, 64, 128), 220, 30, 16, 16, 16, centre=False)
    s[20] = sheet([('fill', (64, 96, 64), 200, 20)], [[(0, -100, 0)]] * 8, 8)
    s[21] = blocks((192, 192, 64), 16, 8, 8, 8, 8)
    s[22] = blocks((255, 255, 0), 10, 10, 8, 8, 24)
    s[24] = blocks((96, 160, 160), 20, 20, 8, 8, 8)
    return s


def main():
    os.makedirs(OUT, exist_ok=True)
    for no, data in sheets().items():
        if no == 1:                            # + kit palettes (78) and head palettes (4)
            data = pack(data, palette_png(solid(10, 20), 1, [[kit(k)] for k in range(78)]),
                        palette_png(solid(8, 8), 1, [[hsv(0.08, 0.5, v)] for v in (1, .8, .6, .45)]))
        elif no == 9:                          # + one palette image (loadImages(path, 1))
            data = pack(data, palette_png(solid(8, 8), 1, [[(160, 0, 0)]]))
        else:
            data = pack(data)
        write('/s%d.bin' % no, data)
    write('/IGP.bin', pack(blocks((128, 64, 192), 20, 20, 25, 25, 8, centre=False)))
    write('/font.bin', font())
    write('/tileA.bin', tiles_a())
    write('/tileB.bin', palette_png(solid(16, 16), 1, [[hsv(i / 10, .6, .6)] for i in range(10)]))
    write('/court.bin', court())
    write('/teams.bin', pack((bytes(12) + bytes([50] * 7)) * 39))
    write('/cards.bin', pack((bytes(5) + bytes([50] * 9)) * 390))
    write('/pnames.bin', utf_table(['P%d' % i for i in range(390)]))
    write('/tnames.bin', utf_table(['T%d.%d' % divmod(i, 3) for i in range(120)]))
    igp = [str(i) for i in range(45)]
    igp[32:44] = ['PROMO1', 'PROMO2', 'PROMO3', 'WN1', 'WN2', 'WN3', 'WN4',
                  'BS1', 'BS2', 'BS3', 'BS4', 'DEMO1']
    write('/IGP0.bin', utf_table(igp))
    write('/layout.bin', layout())             # adds its labels to the string table
    write('/0str.bin', utf_table(text))
    write('/splash.png', png(solid(240, 320), 1, [rgb(0x203060)]))
    for name, colour in (('SP0', 0xC04040), ('SP1', 0x40C040), ('SP2', 0x4040C0), ('DEMO', 0x808080)):
        write('/%s.png' % name, png(solid(48, 24), 1, [rgb(colour)]))


if __name__ == '__main__':
    main()
