"""Writes the game's data set into src/main/resources: the tables, scripts and map, zlib-packed
animations, blank placeholder art in the .p layout and silent MIDI. Run from the project's root:
python3 tools/data.py"""
import os, struct, zlib, sys

OUT = sys.argv[1] if len(sys.argv) > 1 else 'src/main/resources'

def put(path, data):
    full = os.path.join(OUT, path.lstrip('/'))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, 'wb') as f:
        f.write(data)

def utf(s):
    b = bytearray()
    for ch in s:
        c = ord(ch)
        if c == 0:
            b += b'\xc0\x80'
        else:
            b += ch.encode('utf-8')
    return struct.pack('>H', len(b)) + bytes(b)

def s16(*v): return b''.join(struct.pack('>h', x) for x in v)
def s32(*v): return b''.join(struct.pack('>i', x) for x in v)
def u8(*v): return bytes(v)

# ---- images: blank transparent PNGs in the .p layout GraphicsUtil.loadImageResource reads
def png(w, h):
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    raw = b''.join(b'\x00' + b'\x00' * (w * 4) for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))

def p_encode(data):
    body = data[16:-12]
    n = len(body)
    out = struct.pack('>I', n)
    k, r = divmod(n, 100)
    if r:
        out += body[k * 100:]
    for i in range(k - 1, -1, -1):
        out += body[i * 100:(i + 1) * 100]
    return out

BLANK = p_encode(png(96, 32))
for n in 'logo1 logo2 logo back cover option'.split():
    put('/%s.p' % n, BLANK)
for n in ('tile bgframe gmbgframe talkframe arrow_d arrow_l s1 s2 s3 menuword optionbg rolehead0 rolename role num sign '
          'attributeicon fighticon stoneframe uiicon label dynamicframe armicon word magicstone systemword otherrole1 '
          'otherrole2 schedule fightsign fightmenu bg1 pic1 head0 head1 head2 head3 head4 head5 head6 head7 effect1 effect2').split():
    put('/gameRes/%s.p' % n, BLANK)
for n in 'r1 bq eye'.split():
    put('/action/%s.p' % n, BLANK)
put('/map/m1tiles', BLANK)

# ---- animations (.a, zlib-packed): one 16x16 part, one sprite, `actions` actions of `frames` frames
def anim(actions, frames):
    d = bytearray()
    d += struct.pack('>b', 1) + s16(1) + s16(0, 0) + u8(16, 16)
    d += s16(1) + u8(1) + u8(0) + s16(0) + u8(0) + s16(0, 0) + u8(1) + s16(0, 0, 16, 16) + s16(0, 0, 16, 16)
    d += u8(16, 16)
    d += s16(actions)
    for _ in range(actions):
        d += u8(frames) + s16(*([0] * frames)) + u8(0) + u8(1)
    return zlib.compress(bytes(d))
put('/action/r0.a', anim(9, 1))
put('/action/bq.a', anim(9, 1))
put('/action/eye.a', anim(9, 1))
put('/action/fx.a', anim(4, 20))

# ---- silent MIDI
MIDI = bytes.fromhex('4D546864000000060000000100604D54726B0000000460FF2F00')
put('/main.mid', MIDI)
put('/ft.mid', MIDI)

# ---- /script.tbd
VARS = ('money keyNum sms type jixing sprNum key level optionIndex dir equipFlag eye event isST tankNum currentMap '
        'jinU joined').split()
put('/script.tbd', s32(len(VARS)) + b''.join(utf(v) for v in VARS))

# ---- /item.tbd: c0, name, c1..c13, desc
# c1 owner (99 any), c2 type (0-3 slot, 4 one +HP/MP, 5 all, 6 one %, 7 all %, 8 not usable in battle),
# c3 battle buff, c4 turns, c5 price, c6 level, c7 HP, c8 MP, c9 atk, c10 def, c11 agi, c12 drop weight, c13 attack anim
items = {}
def item(i, name, desc, c1=99, c2=8, c3=0, c4=0, c5=0, c6=1, c7=0, c8=0, c9=0, c10=0, c11=0, c12=0, c13=3):
    items[i] = (name, desc, [c1, c2, c3, c4, c5, c6, c7, c8, c9, c10, c11, c12, c13])
item(0, '木剑', '普通的木剑，攻击+5', c2=0, c5=100, c9=5, c12=2)
item(1, '布衣', '普通的布衣，防御+5', c2=1, c5=80, c10=5, c12=2)
item(2, '头巾', '普通的头巾，灵力+10', c2=2, c5=60, c8=10, c12=2)
item(3, '铁剑', '锋利的铁剑，攻击+15，需要5级', c2=0, c5=500, c6=5, c9=15)
for i in range(4, 26):
    item(i, '装备%d' % i, '普通的装备', c2=i % 3, c5=50 + i, c10=1)
item(26, '小还丹', '恢复一名队员50点血值', c2=4, c5=20, c7=50, c12=5)
item(27, '回灵丹', '恢复一名队员30点灵力', c2=4, c5=30, c8=30, c12=5)
item(28, '大还丹', '恢复一名队员一半血值', c2=6, c5=80, c7=50)
item(29, '群体还丹', '恢复全体队员40点血值', c2=5, c5=100, c7=40)
item(30, '群体回灵丹', '恢复全体队员三成血值和灵力', c2=7, c5=150, c7=30, c8=30)
for i in range(31, 37):
    item(i, '丹药%d' % i, '恢复一名队员20点血值', c2=4, c5=10, c7=20)
item(37, '仙丹', '完全恢复一名队员', c2=4, c5=300)
item(38, '血灵石碎片', '可合成血灵石', c5=20)
item(39, '攻防石碎片', '可合成攻防石', c5=20)
item(40, '敏捷石碎片', '可合成敏捷石', c5=20)
item(41, '鹰眼石', '可以眺望整个地图', c5=50)
STONES = '初级血灵石 中级血灵石 高级血灵石 初级攻防石 中级攻防石 高级攻防石 初级敏捷石 中级敏捷石 高级敏捷石'.split()
for i in range(42, 51):
    item(i, STONES[i - 42], '可镶嵌的魔石', c3=i - 42, c5=500 * (1 + (i - 42) % 3))
tbl = s32(len(items))
for i in range(len(items)):
    name, desc, c = items[i]
    tbl += s16(i) + utf(name) + s16(*c) + utf(desc)
put('/item.tbd', tbl)

# ---- /spr.tbd: short, name, anim, images (0-2 the party, then NPCs)
spr = [('黑毛', 'r0', 'r1'), ('红孩儿', 'r0', 'r1'), ('紫霞', 'r0', 'r1'), ('村民', 'r0', 'r1'), ('小妖', 'r0', 'r1')]
put('/spr.tbd', s32(len(spr)) + b''.join(s16(i) + utf(a) + utf(b) + utf(c) for i, (a, b, c) in enumerate(spr)))

# ---- /fightSpr.tbd: int c0, name, c1 effect sprite, HP, MP, atk, def, agi, anim, images
fs = [('黑毛', 0, 120, 50, 30, 10, 20), ('红孩儿', 0, 100, 60, 25, 8, 25), ('紫霞', 0, 90, 80, 20, 8, 30),
      ('小妖', 0, 40, 10, 12, 4, 10)]
put('/fightSpr.tbd', s32(len(fs)) + b''.join(s32(i) + utf(n) + s32(e, hp, mp, at, df, ag) + utf('r0') + utf('r1')
                                             for i, (n, e, hp, mp, at, df, ag) in enumerate(fs)))

# ---- /skill.tbd: short c0, name, c1..c7 (c2 type, c3 target, c4 cost, c5 base, c6 growth, c7 per level), desc, anim, images
sk = []
for i in range(10):
    heal = i in (4, 7)
    sk.append(('技能%d' % i, [0, 2 if heal else 1, 2 if i in (1, 2, 8, 9) else 1, 5 + i, 30 + 5 * i, 0, 0],
               ('恢复己方血值' if heal else '对敌人造成伤害')))
put('/skill.tbd', s32(len(sk)) + b''.join(s16(i) + utf(n) + s16(*c) + utf(d) + utf('fx') + utf('r1')
                                          for i, (n, c, d) in enumerate(sk)))

# ---- scripts: one writeUTF per command line, opcode in the first char
def script(name, *lines):
    for l in lines:
        assert l, name
    put('/script' + name, b''.join(utf(l) for l in lines))
op = lambda n: chr(n)
script('/start.s', op(5) + '/m1.s')
script('/m1.s',
       op(6) + '/m1',
       op(0x38) + 'true,1,6',
       op(9) + '5,5,d,0,0',
       op(0) + 'joined=0,1',
       op(0x0b) + '红孩儿,1,d,,4,5,6,0,0',
       op(0x23) + '红孩儿,true,true,false',
       op(3) + 'joined=1',
       op(1) + '1',
       op(0x0b) + 'npc,3,d,/npc.s,2,9,5,0,0',
       op(0x0b) + 'shop,3,d,/shop.s,2,3,5,0,0',
       op(0x0b) + 'item,3,d,/itemshop.s,2,3,8,0,0',
       op(0x0b) + 'save,3,d,/save.s,2,7,9,0,0',
       op(0x0b) + 'craft,3,d,/craft.s,2,5,11,0,0',
       op(0x0b) + 'monster,4,d,/monster.s,1,16,19,0,0',
       op(0x0b) + 'yao,4,d,/wild.s,1,6,17,0,0',
       op(0x19) + 'bg1',
       op(0x24) + '3',
       op(7))
script('/npc.s',
       op(0x11) + '村民,你好！这里是神木山脚下。,0,head0',
       op(0x1b) + '/answer.s,帮忙,离开')
script('/answer.s',
       op(0) + 'optionIndex=0,1',
       op(0x1d) + '26,2,true',
       op(0x1f) + '50,true',
       op(0x1e) + '0,1,true',
       op(2),
       op(1) + '1',
       op(0x12) + '下次再来吧。,0,true')
script('/shop.s', op(0x20) + '0,0')
script('/itemshop.s', op(0x20) + '1,0')
script('/save.s', op(0x2f), op(0x32))
script('/craft.s', op(0x33))
script('/monster.s', op(0x10) + '3,0,,,/win.s,1,0,0,0,0,0,0')
script('/wild.s', op(0x10) + '0,0,,,/win.s,2,0,0,0,0,0,0')
script('/gate.s', op(0) + 'isST=0,1', op(0x34), op(2), op(1) + '1', op(0x31) + '10,12,true', op(0x31) + '11,12,true')
script('/win.s', op(0x12) + '战斗胜利！,1000,true')
script('/end.s', op(0x2f), op(0x12) + '胜败乃兵家常事，再来一次吧。,0,true', op(5) + '/m1.s')
script('/door.s', op(0x39) + 'pic1,0,false')

# ---- map /map/m1: 16x16 tiles, 20x24 cells, a wall round the edge and a short wall, a door and the
# story gate in front of the short wall (its script opens two of the wall's tiles once isST is 1)
cols, rows = 20, 24
lower = bytes([0] * (cols * rows))
upper = bytes([255] * (cols * rows))
flags = bytearray(cols * rows)
for x in range(cols):
    flags[x] = flags[(rows - 1) * cols + x] = 1
for y in range(rows):
    flags[y * cols] = flags[y * cols + cols - 1] = 1
for x in range(8, 13):
    flags[12 * cols + x] = 1
labels = [(3 * cols + 12, 'door.s'), (11 * cols + 10, 'gate.s')]
m = s16(16, 16, cols, rows) + utf('/m1tiles') + utf('神木山脚') + lower + upper + bytes(flags) + s16(len(labels))
m += b''.join(s16(t) + utf(l) for t, l in labels)
put('/map/m1', m)
