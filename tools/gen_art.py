#!/usr/bin/env python3
# Writes the placeholder art into src/main/resources/res/ (python3 stdlib only):
#   <id>.png + <id>.frames  sprite sets: flat-colour frames with a darker 1 px border
#   <id>.anim               animation tables (one sequence a line: loop|once frame:ms ...)
#   62464.png, 31746.png    208x208 images;  5120/5121/31748.mid  one-note MIDI files
# Frame line: offsetX offsetY pivotX pivotY w h hitX hitY hitW hitH; Sprite.draw puts the
# sheet at draw point + offset - pivot, so pivot = the frame's position in the sheet.
import os, struct, zlib

RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'res')


def chunk(t, d):
    return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)


def write_png(name, w, h, pixel, plte=None):
    # pixel(x, y) -> 0xRRGGBB, or a palette index when plte (indexed PNG) is given
    raw = bytearray()
    for y in range(h):
        raw.append(0)
        for x in range(w):
            p = pixel(x, y)
            raw += bytes([p]) if plte else bytes([p >> 16, p >> 8 & 255, p & 255])
    hdr = struct.pack('>IIBBBBB', w, h, 8, 3 if plte else 2, 0, 0, 0)
    with open(os.path.join(RES, name), 'wb') as f:
        f.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', hdr) + (chunk(b'PLTE', plte) if plte else b'')
                + chunk(b'IDAT', zlib.compress(bytes(raw), 9)) + chunk(b'IEND', b''))


def dark(c):
    return (c >> 17 & 0x7f) << 16 | (c >> 9 & 0x7f) << 8 | (c & 255) >> 1


# Sprite sets: id -> (default anchor, frames). Anchor 'c' centres the frame on the draw
# point (fly and match game actors), 't' puts its top-left there (UI). A frame is
# (w, h, colour[, offsetX, offsetY]) or an int k = same as frame k. In the indexed set
# 16391 the colour is a palette index (border is index 1).
Y, R, O = 0xffe040, 0xe03030, 0xff8020          # items / targets / explosions
SETS = {
    # UI: 0 pause tile, 1 loader icon, 2/3 title arrows, 4/7 arrows up/down (4 is also the
    # corner pause icon), 8/9 selected/normal item bar (row height), 10 bar/panel/logo, 11 line
    2050: ('t', [(16, 16, 0x182038), (24, 24, 0xf0a020, -12, -12), (8, 10, 0xe0e0e0), 2,
                 (12, 8, 0xc0c0c0, -6, 0), (12, 12, 0xffff00), 5, 4, (176, 20, 0x3868b8),
                 (176, 20, 0x182848), (160, 16, 0x2850a0), (208, 2, 0x808080)]),
    3072: ('t', [(208, 208, 0x102050, -104, -104), (208, 208, 0x501020, -104, -104)]),
    4096: ('t', [(24, 12, 0x40a040), (24, 12, 0xa04040), (176, 12, 0x2850a0)]),
    30720: ('c', [(28, 28, c) for c in (0x404040, 0xb06020, 0xc0c0c0, 0xffd020) * 3 + (0x404040, 0xffd020)]),
    # fly game: 38 icons/markers, 34 hero, 41 power-ups + HUD timers, 42 HUD, 74 debris
    10248: ('c', [(10, 6, 0xffff80), (20, 20, 0xff00ff), (20, 20, 0xc000c0), (16, 16, O),
                  (16, 16, 0xffc040), (8, 8, 0x808080), (10, 10, 0xff00ff), 5,
                  (16, 16, 0xffd020, 0, 0), (16, 6, 0xe8e8f0), (24, 8, 0xd0d8e8), (8, 8, 0xff2020),
                  (10, 10, 0xff4040), (10, 10, O), (8, 8, 0xffffff, -8, 0), (8, 8, 0xffffff, -8, -4),
                  (8, 8, 0xffffff, -8, -8), (8, 8, 0xffffff, -4, -8), (12, 12, 0xffff00),
                  (8, 8, 0xffffa0), (6, 6, 0x40ff40, -3, -6), (10, 10, 0xffc040)]),
    10250: ('c', [(18, 26, 0x2060ff), (18, 26, 0x40a0ff), (18, 26, 0x8060ff), (18, 26, 0xa0d0ff)] + [0] * 34),
    10252: ('c', [(14, 14, 0x40ff40), (14, 14, 0x40ffff), (14, 14, Y), (14, 14, 0xff80ff), (12, 12, Y),
                  (12, 12, Y, 0, 0), (12, 12, 0x40ffff, 0, 0), (12, 12, 0x40ff40, 0, 0)]),
    10251: ('t', [(120, 26, 0x203048), (2, 9, 0xffff00)]),
    10247: ('c', [(8, 8, 0x808080), (6, 6, 0x606060), 0, (14, 14, O), (10, 10, 0xffe080)]),
    # projectiles (items) 43/58, turrets 39/51/40/47, guns 44, flares/mines 45/46/50/59-63/65/70-72/19
    15364: ('c', [(12, 12, 0x00e0a0), (10, 10, 0x00ffc0), (16, 16, O)]),
    15368: ('c', [(12, 12, 0x00a0e0), (16, 16, O)]),
    15367: ('c', [(20, 16, R), (20, 16, 0x602020), (16, 16, R)]),
    15366: ('c', [(20, 16, 0xd04020), (20, 16, 0x602010)]),
    20486: ('c', [(20, 16, 0xe05020), (20, 16, 0x603010)]),
    14341: ('c', [(20, 24, 0xff6000), (20, 24, 0x603000), (20, 24, 0xffffff), 0]),
    19457: ('c', [(24, 12, 0xc02040), (24, 12, 0xc04060), (24, 12, 0xc06080), (24, 12, 0x402020)] + [0] * 6),
    18435: ('c', [(16, 16, 0xe02080), (14, 14, 0xff4080), (16, 16, O)]),
    18434: ('c', [(12, 12, 0x80ff80), (16, 16, 0xe020a0)]),
    22529: ('c', [(16, 16, 0xff3030), (16, 16, 0x601818), (16, 16, 0xff5050), (16, 16, 0x602828)]),
    20484: ('c', [(16, 16, 0xff2060)]),
    23554: ('c', [(16, 16, 0xff6060)]), 23552: ('c', [(16, 16, 0xff8060)]), 23553: ('c', [(16, 16, 0xffa060)]),
    12295: ('c', [(16, 16, 0x00c0c0)]),
    20485: ('c', [(16, 16, 0xe04040)]), 20483: ('c', [(16, 16, 0xe06040)]), 20487: ('c', [(16, 16, 0xe08040)]),
    25600: ('c', [(14, 14, 0x800000 + 0x101010 * i) for i in range(7)]),
    12301: ('c', [(20, 20, 0xc08040), (20, 20, 0x604020)]),
    # bosses 48/55, boss effect 69, parallax strips 8/15 (tiles: see TILES)
    21504: ('c', [(48, 32, 0x7020b0), (48, 32, 0x9040d0), (48, 32, 0xb060f0)]),
    16390: ('c', [(40, 32, 0x8030c0)]),
    17409: ('c', [(24, 24, 0xa040a0), (24, 24, 0x502050)]),
    10254: ('c', [(16, 16, 0xffff00), (16, 16, O)]),
    # match game: 80 player, 85 floor strip, 16391 targets (indexed), 89 balls/hitboxes, 90 splashes
    16389: ('c', [(20, 32, 0x2060ff), (20, 32, 0x3070ff), (20, 32, 0x60a0ff), (20, 32, 0x4080ff)]),
    16388: ('t', [(104, 24, 0x305030, 0, 184)]),
    16391: ('c', [(28, 18, 2), (24, 16, 2), (20, 14, 2), (28, 18, 3), (24, 16, 3), (20, 14, 3)]),
    16393: ('c', [(10, 10, 0xffffff), 0, (8, 8, 0xffffff), 2, (6, 6, 0xffffff), 4, (12, 4, 0x202020)]),
    16392: ('c', [(16, 8, 0xa0c0ff), (12, 6, 0xa0c0ff), (10, 5, 0xa0c0ff)]),
    31745: ('t', [(16, 120, 0xff8000)]),
    # font sets: GameCanvas draws text with the system font, so one glyph-sized frame each
    2051: ('t', [(8, 14, 0xffffff)]), 10253: ('t', [(8, 14, 0xff4040)]),
    10249: ('t', [(8, 14, 0x40ff40)]), 10246: ('t', [(8, 14, 0xffffff)]),
}
# Building tiles named by the actor-set data (top-left anchored): 0 wall, 1 roof row, 2 block
TILES = {9216: 0x283850, 12298: 0x384828, 12296: 0x706050, 14340: 0x606070, 14337: 0x707080,
         14338: 0x505868, 14339: 0x807060, 11278: 0x605040, 11277: 0x506050, 11271: 0x686868,
         11272: 0x787060, 11273: 0x586070, 11274: 0x706858, 11275: 0x605868, 12297: 0x587058,
         12300: 0x686050, 12302: 0x605060}
for tid, c in TILES.items():
    SETS[tid] = ('t', [(12, 12, c), (12, 12, dark(c) + 0x202020), (24, 24, c)])
for tid in (9216, 12298):                   # sets 8 and 15: the parallax strip
    SETS[tid] = ('t', [(104, 40, TILES[tid])])
PALETTE = bytes([0, 0, 0, 32, 32, 32, 160, 160, 160, 255, 255, 255])   # replaced by 16400-16402


def write_set(sid, anchor, frames):
    frames = [frames[f] if isinstance(f, int) else f for f in frames]
    blocks, lines = [], []
    for f in frames:
        if f[:3] not in blocks:
            blocks.append(f[:3])
    xs = [sum(b[0] for b in blocks[:i]) for i in range(len(blocks))]
    for f in frames:
        w, h = f[:2]
        ox, oy = f[3:] if len(f) > 3 else ((-(w // 2), -(h // 2)) if anchor == 'c' else (0, 0))
        lines.append('%d %d %d 0 %d %d 0 0 %d %d' % (ox, oy, xs[blocks.index(f[:3])], w, h, w, h))
    sw, sh = sum(b[0] for b in blocks), max(b[1] for b in blocks)
    plte = PALETTE if sid == 16391 else None

    def pixel(x, y):
        i = max(k for k in range(len(blocks)) if xs[k] <= x)
        w, h, c = blocks[i]
        if y >= h:
            return 0
        edge = x == xs[i] or x == xs[i] + w - 1 or y == 0 or y == h - 1
        return (1 if edge else c) if plte else (dark(c) if edge else c)
    write_png('%d.png' % sid, sw, sh, pixel, plte)
    with open(os.path.join(RES, '%d.frames' % sid), 'w') as f:
        f.write('\n'.join(lines) + '\n')


# Animation tables: id -> sequences. Sequences the code waits on are 'once'.
def seqs(*frames, kind='loop', ms=300):
    return ['%s %s' % (kind, ' '.join('%d:%d' % (f, ms) for f in fs)) for fs in frames]


# hero (10242): default / carrying projectile 10 / carrying projectile 11 use frames 0 / 1 / 2;
# every hero move waits for the previous one to finish, so all its sequences end
HERO = [1 if s in (9, 10, 11, 13, 14, 15, 16, 17, 28, 32, 33, 39, 40) else
        2 if 18 <= s <= 26 or s in (29, 34, 35, 41, 42) else 0 for s in range(45)]
ANIMS = {
    10240: seqs((0, 1), (3, 4), kind='once', ms=150),       # debris, hero impact effect
    10241: seqs((1, 2), (3, 4), (8,), (9,), (10,)),          # portal, beam, popup icon, 2 clouds
    10242: ['once %d:200' % f for f in HERO[:44]] + ['once 3:200'],   # 44 = throw flash
    10243: seqs((0,), (1,), (2,), (3,)), 10244: seqs((0, 1), ms=150),
    11264: seqs((0,)), 12288: seqs((0,)), 22528: seqs((0,)),
    14336: seqs((0,), (1,), (1,), (0,), (0,)),
    15360: seqs((0,), kind='loop') + seqs((2,), kind='once', ms=200) + seqs((0,)),
    15361: seqs((0,), (1,), (0,)), 15362: seqs((0,), (1,), (1,), (0,)),
    15363: seqs((0,)) + seqs((1,), kind='once', ms=200),
    18432: seqs((0,)), 18433: seqs((0,), (0,), (0,)) + seqs((2,), kind='once', ms=200) + seqs((0,)),
    19456: seqs((0,)) + seqs((3,), kind='once') + seqs((1,), (2,)) + seqs((3,), kind='once') + seqs((0,)),
    20480: seqs((0,)), 20481: seqs((0,)), 20482: seqs((0,), (1,), (0,)),
    16384: seqs((1,)) + seqs((2,), kind='once') + seqs((0,)) + seqs((3,), kind='once'),  # aim throw stand ready
    16385: seqs((3,), (4,), (5,), kind='once', ms=400),      # target hit (bottom, mid, top)
    16386: seqs((0,), (2,), (1,), kind='once', ms=400),      # splash (bottom, top, mid)
    16387: seqs((4,), (2,), (0,), (0,)),                     # falling top, mid, ball, bottom
    31744: seqs((0,)),
}

# One-note MIDI (format 0, one track): note on, note off, end of track
MIDI = (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 12)
        + bytes([0, 0x90, 60, 64, 96, 0x80, 60, 0, 0, 0xff, 0x2f, 0]))

if __name__ == '__main__':
    os.makedirs(RES, exist_ok=True)
    for sid, (anchor, frames) in sorted(SETS.items()):
        write_set(sid, anchor, frames)
    for aid, lines in ANIMS.items():
        with open(os.path.join(RES, '%d.anim' % aid), 'w') as f:
            f.write('\n'.join(lines) + '\n')
    write_png('62464.png', 208, 208, lambda x, y: 0x2040a0 if 60 < y < 148 else 0x101830)
    write_png('31746.png', 208, 208, lambda x, y: 0x6080c0 if y < 120 else 0x408040)
    for mid in (5120, 5121, 31748):
        with open(os.path.join(RES, '%d.mid' % mid), 'wb') as f:
            f.write(MIDI)
