#!/usr/bin/env python3
"""Writes the game's resource files into src/main/resources: the texts (locale.txt), blank
placeholder art, the maps, animations, scenes, scripts, quest board, map screen and demon-space
data. The byte layouts are the ones the game's readers consume (Scene, Animation, TileMap, Actor,
Script, QuestBoard, MapNavigator, DemonSpace, GraphicsUtils).

Run from the project root:  python3 tools/make_resources.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


# ---------------------------------------------------------------- PNG (placeholders)
def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)


def png(w, h, rgb, border=None, indexed=False):
    """A flat box of one colour, with an optional one-pixel border; index 0 is transparent."""
    colours = [(0, 0, 0), rgb, border or rgb]
    rows = b''
    for y in range(h):
        row = bytearray([0])
        for x in range(w):
            edge = border is not None and (x in (0, w - 1) or y in (0, h - 1))
            row.append(2 if edge else 1)
        rows += bytes(row)
    if indexed:
        plte = b''.join(bytes(c) for c in colours)
        body = chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0)) + chunk(b'PLTE', plte)
        body += chunk(b'tRNS', b'\x00') + chunk(b'IDAT', zlib.compress(rows))
    else:
        data = b''
        for y in range(h):
            data += b'\x00' + b''.join(bytes(colours[i]) + b'\xff' for i in rows[y * (w + 1) + 1:(y + 1) * (w + 1)])
        body = chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0)) + chunk(b'IDAT', zlib.compress(data))
    return b'\x89PNG\r\n\x1a\n' + body + chunk(b'IEND', b'')


def pack(images):
    """GraphicsUtils.readImages: int count, then int length + PNG bytes per entry."""
    out = struct.pack('>i', len(images))
    for img in images:
        out += struct.pack('>i', len(img)) + img
    return out


# ---------------------------------------------------------------- animations
def tables(w, h, frames, durations=2):
    """One rectangle (the whole picture), two part lists (the second one a pixel higher) and 64
    sequences of `frames` entries, feet at the actor position."""
    out = struct.pack('>i', 1) + struct.pack('>iiii', 0, 0, w, h)
    out += bytes([2])
    for lift in (0, 1):
        out += b'\x00\x00' + bytes([1]) + struct.pack('>HHhh', 0, 0, -(w // 2), -h - lift)
    out += bytes([64])
    for s in range(64):
        out += b'\x00' + bytes([frames])
        for i in range(frames):
            out += struct.pack('<H', (durations << 10) | (i & 1))
        out += struct.pack('>hh', 0, 0)
    return out


NAMES = ['tiles.png', 'hero.png', 'npc.png', 'foe.png', 'marker.png', 'chest.png', 'door.png',
         'fx.png', 'boss.png']
SHEETS = [(48, 16, (90, 140, 70), None), (20, 32, (40, 80, 220), (255, 255, 255)),
          (20, 32, (40, 180, 60), (255, 255, 255)), (24, 24, (210, 40, 40), (60, 0, 0)),
          (12, 12, (250, 230, 40), (120, 90, 0)), (24, 16, (150, 90, 30), (70, 40, 10)),
          (24, 32, (140, 60, 170), (60, 20, 80)), (24, 24, (255, 160, 40), None),
          (40, 40, (150, 20, 20), (40, 0, 0))]


def sheet_of(anim):
    if anim == 0:
        return 1
    if anim in (3, 5):
        return 4
    if anim in (1, 2, 4, 116):
        return 6
    if 6 <= anim <= 22:
        return 3
    if 23 <= anim <= 38:
        return 8
    if anim == 39:
        return 5
    if 40 <= anim <= 71:
        return 2
    return 7


def scene_animations():
    out = struct.pack('>H', 121)
    for a in range(121):
        s = sheet_of(a)
        w, h = SHEETS[s][0], SHEETS[s][1]
        rec = struct.pack('>H', s) + tables(w, h, 12 if a == 0 else 2, 1 if a == 0 else 3)
        out += struct.pack('>h', len(rec)) + rec
    return out


def tiles_png():
    """Tile 0 floor, tile 1 wall, tile 2 stairs; 16 px each."""
    w, h = 48, 16
    cols = [(110, 160, 90), (70, 70, 80), (160, 140, 100)]
    data = b''
    for y in range(h):
        data += b'\x00'
        for x in range(w):
            c = cols[x // 16]
            if x % 16 in (0, 15) or y in (0, 15):
                c = tuple(v // 2 for v in c)
            data += bytes(c) + b'\xff'
    body = chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0)) + chunk(b'IDAT', zlib.compress(data))
    return b'\x89PNG\r\n\x1a\n' + body + chunk(b'IEND', b'')


# ---------------------------------------------------------------- maps
def tile_map(w, h, anims, walls=()):
    """Border of walls (type 0), floor inside (type 8: walked on layer 0, and the type the 0 key
    reads to bring the hero back from layer 8 to layer 0); `walls` adds wall runs (x, y, length)."""
    low = high = 0
    for a in anims:
        if a < 64:
            low |= 1 << a
        else:
            high |= 1 << (a - 64)
    solid = set()
    for (x, y, n) in walls:
        for i in range(n):
            solid.add((x + i, y))
    layer0, types = [], []
    for y in range(h):
        for x in range(w):
            wall = x in (0, w - 1) or y in (0, h - 1) or (x, y) in solid
            layer0.append(1 if wall else 0)
            types.append(0 if wall else 8)
    out = struct.pack('>qq', low - (1 << 64) if low >= 1 << 63 else low, high)
    out += struct.pack('>BBHHBB', 0, 0, w, h, 16, 16)
    out += struct.pack('>%dh' % (w * h), *layer0)
    out += struct.pack('>%dh' % (w * h), *([-1] * (w * h)))
    out += struct.pack('>%db' % (w * h), *types)
    return out


# ---------------------------------------------------------------- scenes (/s, /common)
def actor(anim, x, y, args=(), state=0, done=True, half=(10, 28, 10, 0)):
    l, t, r, b = half
    body = struct.pack('>BBBB', anim, state, 16 | (8 if done else 0), 0)  # flag 16: layer 0
    body += struct.pack('>hhhhhh', x, y, x - l, y - t, x + r, y + b)
    body += struct.pack('>%dh' % len(args), *args)
    return struct.pack('>h', len(body)) + body


def ends(records):
    """An int table of where each record ends (counted from the end of the table), then the records."""
    out, total = b'', 0
    for r in records:
        total += len(r)
        out += struct.pack('>i', total)
    return out + b''.join(records)


def scene(actors):
    return struct.pack('>H', len(actors)) + b''.join(actors)


# Town (scene 14, copied as 78 and as the run exits 89-92). Actor indices matter: doors and the
# quest board return name them as entry points.
TOWN = [
    actor(0, 120, 200),                                 # 0 hero
    actor(3, 0, 0, done=False),                         # 1 "press 5" marker
    actor(40, 80, 110, (1,)),                           # 2 villager: script 1
    actor(41, 160, 110, (2, 0)),                        # 3 bounty board keeper: script 2 + board
    actor(42, 40, 200, (3,)),                           # 4 side-quest giver: script 3
    actor(39, 240, 110),                                # 5 chest
    actor(2, 400, 100, (15, 1, 1, 0, 10, 0), state=0),  # 6 door to scene 15
    actor(2, 400, 300, (0,), state=6),                  # 7 demon-space altar
    actor(2, 300, 60, (15, 1, 1, 0, 11, 1, 8, 8, 8, 8), state=4),  # 8 gate: needs title rank 1
    actor(2, 200, 330, (15, 1, 1, 0, 13, 1), state=0),  # 9 door barred by flag 13: script 8
    actor(6, 300, 230),                                 # 10-13 foes
    actor(6, 340, 260),
    actor(7, 260, 280),
    actor(7, 360, 200),
]
SECOND = [
    actor(0, 80, 160),                                  # 0 hero
    actor(2, 40, 40, (14, 6, 1, 0, 10, 0), state=0),    # 1 door back to the town
    actor(3, 0, 0, done=False),                         # 2 marker
    actor(6, 200, 200),
    actor(6, 240, 120),
    actor(7, 160, 260),
]
FLOOR = [actor(3, 0, 0, done=False)]
FLOORS = [99, 100, 101, 103, 105, 106, 107, 109, 110]


def scenes():
    recs = [scene([])] * 111
    for sid in (14, 78, 89, 90, 91, 92):
        recs[sid] = scene(TOWN)
    recs[15] = scene(SECOND)
    for sid in FLOORS:
        recs[sid] = scene(FLOOR)
    return struct.pack('>H', len(recs)) + ends(recs)


def common():
    blobs = [b''] * 117
    blobs[0] = actor(0, 100, 100)
    for a in range(6, 39):
        blobs[a] = actor(a, 100, 100)
    blobs[116] = actor(116, 100, 100)
    return struct.pack('>h', len(blobs)) + ends(blobs)


# ---------------------------------------------------------------- scripts (/r.bin)
def s(text):
    return (13, text)


def v(n):
    return (11, n)


def var(i):
    return (10, i)


def term(t):
    kind, val = t
    if kind in (13, 14):
        return struct.pack('>bh', kind, len(val)) + ''.join(val).encode('utf-16-be')
    return struct.pack('>bh', kind, val)


def instr(cmd, *terms):
    return struct.pack('>hb', cmd, len(terms)) + b''.join(term(t) for t in terms)


def cond(left, op, right, jump):
    """-1: if left op right fails, skip `jump` instructions (10 ==, 11 !=, 12 <, 13 >, 14 <=, 15 >=)."""
    return struct.pack('>hb', -1, 1) + term(left) + struct.pack('>b', op) + term(right) + struct.pack('>h', jump)


def assign(index, value):
    return instr(-7, v(index), v(value))


STOP = instr(-4)
TEXT, SCENE, GOTO, GIVE, HEAL, TIMER, DEMON, SAVE, MUSIC, SOUND, QUEST, PENDING, LOG, STORY, BOSS, SKILL = range(1, 17)


def script(*instrs):
    return struct.pack('>h', len(instrs)) + b''.join(instrs)


def scripts():
    data = [0] * 64
    data[10] = 1      # doors that are always open
    data[11] = 1      # the rank gate is shown
    data[33] = 16     # map screen: scene 15 has the "!" mark
    bodies = {
        65: script(instr(GOTO, v(14), v(0), v(1)), instr(SKILL, v(0), v(0), v(0)), instr(TEXT, s('\u4f60\u9192\u4e86\u8fc7\u6765\u3002\u6751\u5b50\u91cc\u7684\u4eba\u4eec\u90fd\u5728\u7b49\u4f60\u3002\\p\u65b9\u5411\u952e\u884c\u8d70\uff0c5\u952e\u653b\u51fb\u548c\u5bf9\u8bdd\u3002')), STOP),
        0: script(instr(SCENE), STOP),
        # The first talk also teaches skills 1 and 2 (keys 3 and 7).
        1: script(cond(var(20), 10, v(0), 5),
                  instr(TEXT, s('\u6751\u6c11\uff1a\u5c71\u91cc\u6709\u5996\u602a\u51fa\u6ca1\uff0c\u5c0f\u5fc3\u3002\\p\u6211\u6559\u4f60\u4e24\u62db\u9632\u8eab\u7684\u672c\u4e8b\uff0c\u75283\u952e\u548c7\u952e\u65bd\u5c55\u3002')),
                  instr(SKILL, v(1), v(0), v(0)), instr(SKILL, v(2), v(0), v(0)),
                  assign(20, 1), STOP,
                  instr(TEXT, s('\u6751\u6c11\uff1a\u53c8\u662f\u4f60\u554a\uff0c\u8def\u4e0a\u5c0f\u5fc3\u3002')), STOP),
        2: script(instr(TEXT, s('\u8d4f\u91d1\u5802\uff1a\u770b\u770b\u6709\u4ec0\u4e48\u60ac\u8d4f\u5427\u3002')), STOP),
        3: script(cond(var(21), 10, v(0), 5),
                  instr(QUEST, s('\u5996\u4e39'), v(81), v(3), v(14), v(6)),
                  instr(PENDING, s('\u5996\u4e39'), s('\u6253\u8d25\u6751\u5916\u7684\u5996\u602a\uff0c\u6536\u96c6\u4e09\u9897\u5996\u4e39\u3002')),
                  assign(21, 1),
                  instr(TEXT, s('\u9053\u58eb\uff1a\u8bf7\u5e2e\u6211\u6536\u96c6\u4e09\u9897\u5996\u4e39\u3002')), STOP,
                  instr(TEXT, s('\u9053\u58eb\uff1a\u5996\u4e39\u6536\u96c6\u5f97\u600e\u4e48\u6837\u4e86\uff1f')), STOP),
        6: script(instr(TEXT, s('\u7b49\u7ea7\u4e0d\u591f\uff0c\u8fd8\u4e0d\u80fd\u8fdb\u53bb\u3002')), STOP),
        7: script(instr(TEXT, s('\u95e8\u9501\u7740\u3002')), STOP),
        8: script(instr(TEXT, s('\u8fd9\u91cc\u6682\u65f6\u8fdb\u4e0d\u53bb\u3002')), STOP),
        50: script(instr(TEXT, s('\u6b64\u8def\u4e0d\u901a\u3002')), STOP),
        200: script(instr(TEXT, s('\u5b9d\u7bb1\u662f\u7a7a\u7684\u3002')), STOP),
        213: script(instr(TEXT, s('\u60ac\u8d4f\u5b8c\u6210\uff0c\u8bf7\u9886\u53d6\u5956\u52b1\u3002')), STOP),
        214: script(instr(TEXT, s('\u4f60\u653e\u5f03\u4e86\u60ac\u8d4f\u3002')), instr(SCENE), STOP),
    }
    count = 215
    out = struct.pack('>h', len(data)) + bytes(data) + struct.pack('>h', count)
    default = script(STOP)
    table_end = len(out) + 4 * count
    blob = b''
    where = {}
    offsets = []
    for i in range(count):
        body = bodies.get(i, default)
        if body not in where:
            where[body] = len(blob)
            blob += body
        # measured from the end of the entry itself
        entry_end = len(out) + 4 * (i + 1)
        offsets.append(table_end + where[body] - entry_end)
    return out + b''.join(struct.pack('>i', o) for o in offsets) + blob


# ---------------------------------------------------------------- quest board
def utf(text):
    raw = text.encode('utf-8')
    return struct.pack('>H', len(raw)) + raw


def quest_board():
    index = struct.pack('>hh', 2, 2)
    index += utf('\u65b0\u624b\u60ac\u8d4f') + utf('') + struct.pack('>hhh', 0, 1, 0)
    index += utf('\u7cbe\u82f1\u60ac\u8d4f') + utf('\u79f0\u53f7\u8fbe\u5230\u6e38\u4fa0\u65b9\u53ef\u63a5\u53d6') + struct.pack('>hhh', 2, 1, 1)
    index += struct.pack('>hhhb', -1, 0, 0, 1) + struct.pack('>hhhb', 0, 2, 0, 1)
    records = []
    # The first bounty also pays title points (9003), enough for the first title rank.
    for name, goal, reward, pay in (('\u6e05\u527f\u5c71\u8d3c', 2, ' \u79f0\u53f7\u70b9100', (9003, 100)),
                                    ('\u8ba8\u4f10\u5996\u738b', 3, '', ())):
        r = utf(name) + utf('\u5230\u5c71\u91cc\u6d88\u706d\u4f5c\u4e71\u7684\u5996\u602a\u3002')
        r += utf('\u2605') + utf('\u91d1\u5e01100 \u7ecf\u9a8c50' + reward) + utf('\u51fb\u8d25 ') + utf('\u6536\u96c6 ')
        r += struct.pack('>hhbh', 15, 1, 1, -1)
        r += struct.pack('>b', 2) + struct.pack('>hh', goal, 6)
        r += struct.pack('>b', 0)
        r += struct.pack('>b', 0)
        events = (9001, 100, 9002, 50) + pay + (1060, 2)
        r += struct.pack('>b', len(events)) + struct.pack('>%dh' % len(events), *events)
        records.append(r)
    data = b''.join(struct.pack('>h', len(r)) for r in records) + b''.join(records)
    return index, data


# ---------------------------------------------------------------- map screen
def slot(label, type_id, kind, x, y, w, h):
    return utf(label) + struct.pack('>hbhhhh', type_id, kind, x, y, w, h)


def map_file(name, w, h, slots=(), rooms=(), rects=(), texts=(), lines=()):
    out = utf(name) + struct.pack('>hh', w, h)
    out += struct.pack('>h', len(slots)) + b''.join(slots)
    out += struct.pack('>h', len(rooms))
    for r, links in rooms:
        out += r + struct.pack('>b', len(links)) + bytes(links)
    out += struct.pack('>h', len(rects)) + b''.join(struct.pack('>hhhh', *r) for r in rects)
    out += struct.pack('>h', 0)
    out += struct.pack('>h', len(texts)) + b''.join(utf(t) + struct.pack('>hh', x, y) for t, x, y in texts)
    out += struct.pack('>h', len(lines)) + b''.join(struct.pack('>h', len(l)) + struct.pack('>%dh' % len(l), *l) for l in lines)
    return out


def maps():
    midx = struct.pack('>h', 1) + struct.pack('>h', 3) + struct.pack('>hhh', 14, 78, 15)
    map0 = map_file('\u9752\u77f3\u6751', 320, 360,
                    slots=[slot('\u6751\u5b50', 14, 0, 40, 60, 100, 60), slot('\u6751\u5b50', 78, 0, 40, 60, 100, 60),
                           slot('\u5c71\u8def', 15, 1, 180, 220, 100, 60)],
                    rects=[(176, 116, 8, 8)], texts=[('\u9752\u77f3\u6751', 160, 20)],
                    lines=[(140, 90, 180, 250)])
    world = map_file('\u4e16\u754c', 240, 280,
                     rooms=[(slot('\u9752\u77f3\u6751', 0, 0, 30, 40, 80, 40), (0, 1, 0, 1)),
                            (slot('\u8352\u539f', -1, 1, 130, 180, 80, 40), (0, 1, 0, 1))])
    return midx, map0, world


# ---------------------------------------------------------------- sound
def midi(note):
    track = b'\x00\x90' + bytes([note, 100]) + b'\x60\x80' + bytes([note, 0]) + b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>ihhh', 6, 0, 1, 96) + b'MTrk' + struct.pack('>i', len(track)) + track


def main():
    os.makedirs(OUT, exist_ok=True)
    write('30.png', png(240, 320, (30, 40, 70)))
    write('31.png', png(48, 16, (250, 210, 90)))
    write('1.png', png(120, 60, (230, 120, 40), (120, 40, 0)))
    write('2.png', png(120, 60, (40, 120, 230), (0, 40, 120)))
    write('202.png', png(12, 12, (120, 80, 40)))
    write('265.png', png(96, 32, (255, 255, 255)))
    write('420.png', png(120, 40, (60, 20, 80)))
    write('421.png', png(120, 160, (255, 255, 255)))
    write('tanhao.png', png(16, 16, (255, 60, 60)))
    frame = png(12, 12, (60, 40, 30), (230, 200, 120))
    status = [png(120, 150, (60, 40, 30), (230, 200, 120))] + [frame] * 15
    write('status.png', pack(status))
    main_png = [png(12, 12, (200, 200, 200), (90, 90, 90))] * 40
    main_png[7] = png(16, 8, (0, 0, 0))
    main_png[9] = png(24, 10, (0, 0, 0))
    for i in range(19, 25):
        main_png[i] = png(400, 48, (255, 220, 120))
    main_png[35] = png(40, 16, (250, 200, 60))
    main_png[36] = png(130, 104, (255, 255, 255))
    for i in (10, 11, 12):
        main_png[i] = frame
    write('main.png', pack(main_png))
    write('weapon.png', pack([png(20, 8, (200, 200, 220))] * 36))
    write('res.png', pack([tiles_png()] + [png(w, h, c, b) for (w, h, c, b) in SHEETS[1:]]))
    names = struct.pack('>h', len(NAMES)) + b''.join(utf(n) for n in NAMES)
    write('names', names)
    write('a', scene_animations())
    for n in ('fire', 'xuanfeng', 'foeflash0', 'fireball', 'ice', 'cobweb', 'shifa', 'poison', 'shunyi',
              'award', 'fenshencao', 'hero2', 'luoxuan', 'rush', 'foeheart0', 'hero3', 'lvlup', 'dizzy', 'skillup'):
        img = png(32, 32, (255, 200, 80), (200, 80, 0), indexed=True)
        write(n + '.bin', tables(32, 32, 4, 1) + struct.pack('>i', len(img)) + img)
    town_anims = [0, 3, 40, 41, 42, 39, 2, 6, 7]
    write('m14', tile_map(30, 24, town_anims, walls=[(6, 14, 8), (18, 8, 4)]))
    for sid in (78, 89, 90, 91, 92):
        write('m%d' % sid, tile_map(30, 24, town_anims, walls=[(6, 14, 8), (18, 8, 4)]))
    write('m15', tile_map(20, 20, [0, 2, 3, 6, 7]))
    for sid in FLOORS:
        write('m%d' % sid, tile_map(24, 40, [0, 3]))
    write('s', scenes())
    write('common', common())
    write('r.bin', scripts())
    index, data = quest_board()
    write('msindex.bin', index)
    write('msdata.bin', data)
    midx, map0, world = maps()
    write('midx', midx)
    write('map0', map0)
    write('map9', world)
    write('9.mid', midi(60))
    write('14.mid', midi(72))


if __name__ == '__main__':
    main()
