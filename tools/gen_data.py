#!/usr/bin/env python3
# Writes the binary data files into src/main/resources/res/ (python3 stdlib only):
#   2049.bin          sine table: 360 x s32 big-endian, round(sin(i deg) * 65536)
#   16400-16402.bin   4-colour PLTE data recolouring match-game set 16391 (bg, outline, body, highlight)
#   actor sets        11265-11267 (101-103), 12290-12292 (201-203), 13313-13315 (301-303): chunk
#                     trees of class-113 building templates (tiles + collision boxes) and class-112
#                     buildings naming them; both keyed by message 11 (tag)
#   levels            10245 (demo), 11268-11270 (101-103), 12293/12294/12289 (201/202/203),
#                     13316-13318 (301-303): chunk trees of placements (chunk 10)
# Chunk trees: big-endian; -205 = container of chunks to the end (see Chunk.java).
import math, os, struct

RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'res')
os.makedirs(RES, exist_ok=True)


def put(rid, data):
    with open(os.path.join(RES, '%d.bin' % rid), 'wb') as f:
        f.write(data)


put(2049, b''.join(struct.pack('>i', round(math.sin(math.radians(i)) * 65536)) for i in range(360)))
put(16400, bytes([0, 0, 0, 64, 0, 0, 200, 32, 32, 255, 144, 128]))     # red
put(16401, bytes([0, 0, 0, 0, 16, 64, 32, 72, 208, 144, 176, 255]))    # blue
put(16402, bytes([0, 0, 0, 0, 48, 0, 32, 160, 32, 160, 255, 144]))     # green

ROOT = struct.pack('>h', -205)


def entity(cls, data, tag):
    # chunk 1: class, group 0, one child (message 11 = chunk 4 tag), data size, data
    return struct.pack('>hhhhi', 1, cls, 0, 1, len(data)) + data + struct.pack('>hhhh', 2, 11, 4, tag)


def template(gob, w, h, gap=None, tops=None, floor=0):
    # A building w x h tiles, y up from its base: wall cells (24 px blocks where a 2x2 fits,
    # else 12 px tiles), the top row in roof tiles; gap = (row, rows) left open. Boxes (tiles;
    # x, top, w, h, integrity): 0 solid, 1 roof ledge (2 rows, so a snapped hero clears the
    # solid), 2 grab zone (leaves a portal). tops = column heights: skyline without boxes.
    # floor = rows above the base with no box (chapter 1: the traffic lanes pass there).
    tops = tops or [h] * w
    cells = set((x, y) for x in range(w) for y in range(tops[x] - 1)
                if not gap or not gap[0] <= y < gap[0] + gap[1])
    kids, used = [], set()
    for y in range(max(tops)):
        for x in range(w):
            if (x, y) in cells and (x, y) not in used:
                quad = [(x, y), (x + 1, y), (x, y + 1), (x + 1, y + 1)]
                if all(c in cells and c not in used for c in quad):
                    used.update(quad)
                    kids.append((x, y + 2, gob, 2))
                else:
                    used.add((x, y))
                    kids.append((x, y + 1, gob, 0))
    kids += [(x, tops[x], gob, 1) for x in range(w)]
    boxes = []
    if tops == [h] * w:
        lo = gap[0] if gap else h - 2
        boxes = [(0, lo, w, lo - floor, 0)] if lo > floor else []
        boxes += [(0, h, w, 2, 1)]
        if gap:
            top = gap[0] + gap[1]
            boxes += [(0, h - 2, w, h - 2 - top, 0), (0, top, w, gap[1], 2)]
    data = bytes([len(kids)]) + bytes(v & 255 for k in kids for v in k)
    return data + bytes([len(boxes)]) + bytes(v & 255 for b in boxes for v in b)


BOXES = {}   # (actor set, building tag) -> boxes in tiles (x, top, w, h, integrity), for check()


def actor_set(sid, *blds):
    # template tag n (1, 2, ...) and its building tag 50 + n
    out = ROOT
    for n, args in enumerate(blds, 1):
        data = template(*args)
        k = 1 + 4 * data[0]
        BOXES[sid, 50 + n] = [tuple(data[k + 1 + 5 * i:k + 6 + 5 * i]) for i in range(data[k])]
        out += entity(113, data, n) + entity(112, struct.pack('>hhb', sid, n, 4), 50 + n)
    return out


TALL, LOW, PORTAL, MID = (4, 13), (8, 7), (6, 11, (2, 4)), (6, 9)
put(11265, actor_set(101, (9, 4, 15), (10,) + LOW, (11,) + PORTAL, (12,) + MID, (13, 4, 11), (14, 10, 5)))
put(11266, actor_set(102, (7, 10, 12, None, [6, 10, 8, 12, 4, 4, 9, 9, 5, 5])))   # skyline, tag 51
put(13313, actor_set(301, (3,) + TALL, (4,) + LOW, (5,) + PORTAL, (6,) + MID))
# Chapter 1: the spawners' cars (FlyGameActor.setSpawnPattern) drive at rowToY(62) (layer 8)
# and rowToY(80) (layer 7), 16 px high: 32..60 px; buildings stand on row 3 (36 px), so no box
# may reach below row 6 (72 px): a car touching a box costs 6 points every frame
# (onCollideFlare -> awardPoints(false, 5)).
put(12290, actor_set(201, (2, 8, 7, None, None, 3), (16, 6, 10, (3, 4), None, 3)))
put(12291, actor_set(202, (17, 4, 7, None, None, 3)))
put(12292, actor_set(203, (18, 10, 6, None, None, 3)))
for rid in (11267, 13314, 13315):      # sets 103, 302, 303: never loaded
    put(rid, ROOT)

# Placement kinds: name -> (actor set, tag, layer). Layers 4-6 and 10-12 are the hero's collision
# layers (streamed levels may use only these). Sets defined in FlyGameScreen.addStageObjects:
# 10 finish line; 11 power-ups; 2001/2002 projectiles 11/10 (pick up, throw); 4001 guns 37/36
# (+12 when hit by projectile 10), 4005 gun 40; 4002 towers 30 (patrols)/32, 4003 tower 33,
# 4004 tower 34 (touch: +10/+8/+10/+8); 3xxx/5xxx flares (obstacles, -3..-6; 114 hands out
# projectiles); 1001/5001-5003 tag 11+ beams (inactive scenery), 1011/1012 beams 210/211 that
# leave flares 103 (-4) / 104 (shield). Buildings: crashing into a solid box costs 10.
K = {'fin': (10, 52, 12), 'pu0': (11, 80, 10), 'pu1': (11, 81, 10), 'pu2': (11, 82, 10), 'pu3': (11, 83, 10),
     'p10': (2002, 10, 10), 'p11': (2001, 10, 10), 'g36': (4001, 13, 6), 'g37': (4001, 12, 6), 'g40': (4005, 10, 6),
     't30': (4002, 10, 6), 't32': (4002, 11, 6), 't33': (4003, 10, 6), 't34': (4004, 10, 6),
     'f101': (3010, 10, 11), 'f102': (3010, 11, 11), 'f105': (3110, 10, 11), 'f106': (5002, 10, 11),
     'f107': (5003, 10, 11), 'f108': (5001, 10, 11), 'f114': (3111, 10, 10), 'f120': (3001, 10, 11),
     'f121': (3002, 10, 11), 'f122': (3003, 10, 11), 'f130': (3112, 10, 11),
     'b201': (1001, 20, 5), 'b205': (1001, 30, 5), 'b206': (1001, 40, 5), 'b210': (1011, 10, 5),
     'b211': (1012, 10, 5), 'b212': (5002, 11, 5), 'b213': (5001, 11, 5), 'b214': (5003, 11, 5)}


# Flares that sit in or move through scene layers 7-9 are tested against building boxes every
# frame (FlyGameLayer.collideWithSegment) and each contact costs points (onCollideFlare:
# awardPoints(false, 4/5)): 120-122 fly left at SCROLL_RANGE from when they come on screen until
# the camera passes them (~115 px), 130 sits in layer 8 and bounces 80 px right and down when
# hit. Area swept around the tile point (px): left, right, down, up.
SWEEP = {'f120': (135, 20, 16, 16), 'f121': (135, 20, 16, 16), 'f122': (127, 12, 12, 12),
         'f130': (10, 90, 90, 10)}


def check(base, items):
    # no swept flare area may touch a building box (edges touching count, as in the code)
    for it in items:
        if it[0] not in SWEEP:
            continue
        l, r, d, u = SWEEP[it[0]]
        x, y = it[1] * 12, it[2] * 12
        for b in items:
            if b[0] in K:
                continue
            for bx, top, w, h, _ in BOXES[b[0], b[1]]:
                bl, bt = (b[2] + bx) * 12, (base + top) * 12
                assert x + r < bl or x - l > bl + w * 12 or y + u < bt - h * 12 or y - d > bt, (it, b)


def level(base, items):
    # items: (kind, tileX, tileY) or (actor set, building tag, tileX) standing on row base
    check(base, items)
    out = ROOT
    for it in items:
        s, t, l = K[it[0]] if it[0] in K else (it[0], it[1], 4)
        x, y = it[1:] if it[0] in K else (it[2], base)
        out += struct.pack('>hhhhhb', 10, s, t, x, y, l)
    return out


# Level 103 has no cars 106-109: their character intro (code 12) shows gob set 60, which only
# chapter 1 and the levels that load group 5001 have (FlyGameScreen.isReady step 7).
# Normal levels: 4-7 buildings (one or two with a portal), towers/guns worth well over the
# target (101..302: -50, 20, 30, 40, 50, 70, 80; 201/202 also gain 0.5 a second), obstacles, the
# finish line, and scenery 100 tiles past it so the camera stays inside the occupied segments.
# Objects are centred on their tile; ground objects sit on row 5 (row 4 in chapter 1).
put(11268, level(4, [(301, 52, 30), ('t30', 50, 14), ('b201', 62, 5), (301, 54, 75), ('t32', 78, 14),
    ('p10', 95, 16), ('f101', 100, 22), ('g36', 118, 5), (301, 53, 130), ('pu0', 145, 20),
    ('t33', 160, 12), ('b205', 170, 5), (301, 51, 185), ('f102', 200, 10), ('t34', 215, 18),
    ('pu1', 230, 22), (301, 52, 240), ('f108', 260, 15), ('fin', 300, 4), ('b201', 400, 5)]))
put(11269, level(4, [(301, 54, 35), ('b206', 50, 5), ('t30', 60, 16), (301, 51, 80), ('pu2', 90, 24),
    ('t33', 100, 14), ('f120', 110, 20), (301, 53, 120), ('p10', 140, 18), ('f108', 150, 24),
    ('g37', 160, 5), (301, 52, 170), ('t34', 173, 12), ('p11', 205, 18), ('pu3', 215, 20),
    (301, 54, 225), ('f120', 230, 16), ('t32', 245, 20), (301, 51, 265), ('fin', 310, 4), ('b201', 410, 5)]))
put(11270, level(4, [(301, 52, 30), ('t30', 50, 16), ('f101', 60, 24), (301, 51, 70), ('p10', 90, 18),
    ('g36', 100, 5), (301, 54, 110), ('t32', 113, 14), ('b211', 120, 26), ('f101', 130, 22),
    ('pu0', 140, 24), (301, 53, 150), ('b210', 165, 8), ('t33', 175, 18), ('p10', 190, 14),
    (301, 51, 200), ('g37', 215, 5), ('t30', 225, 20), ('f102', 235, 12), (301, 52, 245), ('t34', 248, 12),
    ('pu1', 260, 22), ('f102', 270, 18), ('b212', 275, 5), (301, 54, 285), ('fin', 320, 4), ('b201', 420, 5)]))
put(12293, level(3, [(201, 51, 30), ('p10', 50, 12), ('b201', 55, 4), ('f130', 60, 13), (202, 51, 70),
    ('g36', 92, 4), (201, 52, 110), ('pu2', 120, 15), ('p10', 130, 14), ('f108', 140, 15), (203, 51, 150),
    ('f114', 170, 14), ('g37', 180, 4), ('f130', 185, 10), (202, 51, 200), ('p10', 215, 12),
    ('pu0', 230, 15), (201, 52, 240), ('f107', 250, 14), ('g40', 262, 4), (201, 51, 285),
    ('g36', 300, 4), ('fin', 330, 3), ('b213', 430, 4)]))
put(12294, level(3, [(202, 51, 30), ('p10', 50, 12), ('b212', 60, 4), (201, 52, 75), ('f130', 90, 14),
    ('g37', 100, 4), (203, 51, 115), ('f106', 130, 16), ('p10', 140, 13), ('g36', 150, 4), (201, 51, 160),
    ('pu1', 170, 16), ('f114', 180, 14), (201, 52, 205), ('f107', 220, 15), ('p10', 230, 12),
    ('g40', 240, 4), (202, 51, 250), ('b214', 265, 4), ('p10', 275, 14), ('f108', 285, 11),
    (203, 51, 295), ('pu3', 310, 15), ('g36', 320, 4), ('fin', 360, 3), ('b213', 460, 4)]))
put(13316, level(4, [('b206', 20, 5), (101, 52, 30), ('t30', 50, 18), ('f101', 60, 26), (101, 55, 70),
    ('t32', 72, 16), ('p10', 90, 18), ('g36', 100, 5), (101, 53, 110), ('f105', 120, 24), ('t33', 135, 20),
    ('pu0', 140, 22), (101, 56, 150), ('t34', 155, 10), ('f108', 160, 26), ('b211', 170, 28),
    ('p10', 175, 16), ('g37', 185, 5), (101, 51, 195), ('f120', 200, 21), ('t30', 215, 22),
    ('b210', 225, 6), (101, 54, 235), ('t33', 238, 14), ('pu2', 250, 24), ('p10', 255, 18),
    ('g36', 265, 5), (101, 53, 275), ('f102', 290, 12), ('t32', 300, 20), (101, 52, 320),
    ('t34', 323, 12), ('f120', 330, 22), ('pu3', 345, 18), ('fin', 380, 4), ('b201', 480, 5)]))
put(13317, level(4, [(101, 54, 30), ('t32', 33, 14), ('t33', 50, 20), ('f101', 60, 28), (101, 53, 70),
    ('p10', 85, 24), ('t30', 92, 22), ('g37', 100, 5), (101, 51, 110), ('t34', 112, 20), ('f121', 120, 21),
    ('t33', 135, 22), ('pu1', 145, 26), (101, 56, 150), ('p10', 170, 18), ('f122', 180, 22),
    ('g36', 190, 5), (101, 55, 200), ('t32', 202, 16), ('f102', 215, 12), ('t30', 225, 24),
    ('b211', 235, 30), (101, 53, 240), ('pu0', 250, 26), ('f121', 260, 16), ('p10', 262, 20),
    ('g37', 275, 5), (101, 52, 285), ('t34', 288, 12), ('pu2', 300, 26), ('t33', 310, 22),
    ('p10', 318, 16), ('g36', 324, 5), (101, 51, 330), ('f122', 340, 21), ('t30', 350, 20),
    ('fin', 390, 4), ('b201', 490, 5)]))

# Streamed levels (demo, 203, 303) loop their segments: no portal buildings, no beams 210/211
# (both drop actors at the pre-shift position), no finish; 203/303 end with their boss.
put(10245, level(4, [(301, 52, 20), ('t30', 35, 10), (301, 54, 55), ('f101', 70, 8), ('p10', 80, 6),
    (301, 51, 95), ('g36', 110, 5), ('t32', 125, 8), (301, 52, 140), ('f108', 155, 10)]))
put(12289, level(3, [(203, 51, 20), ('p10', 35, 12), ('f130', 50, 14), (202, 51, 60), ('f114', 80, 13),
    (201, 51, 100), ('p10', 115, 12), ('f107', 128, 15), (203, 51, 140), ('p10', 155, 13), ('f108', 165, 10)]))
put(13318, level(4, [(101, 56, 25), ('p10', 40, 14), ('f108', 55, 16), ('t30', 70, 14), ('p11', 85, 12),
    (101, 52, 95), ('p10', 112, 16), ('f106', 125, 12), ('t33', 140, 16), ('p10', 155, 14), ('pu1', 165, 16)]))
