#!/usr/bin/env python3
"""Writes the placeholder data files into src/main/resources (stdlib only).

Formats (see gaps/main.md 4, ui.md 5, map.md 4): PNG; pak = short n, n x UTF name,
per page 3 x LE u16 part lengths + parts, bytes stored as 127-b; XML = int length +
bytes XOR 0xFF; tables = big-endian DataOutput as read by main.GameData.load*."""
import os, struct, zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

def out(path, data):
    p = os.path.join(ROOT, path.lstrip('/'))
    os.makedirs(os.path.dirname(p), exist_ok=True)
    with open(p, 'wb') as f:
        f.write(data)

# ---- images -------------------------------------------------------------------------------
FONT = {  # 3x5 glyphs, rows top to bottom
    '0': '111101101101111', '1': '010110010010111', '2': '111001111100111', '3': '111001111001111',
    '4': '101101111001001', '5': '111100111001111', '6': '111100111101111', '7': '111001001001001',
    '8': '111101111101111', '9': '111101111001111', '+': '000010111010000', '-': '000000111000000',
    'O': '111101101101111', 'K': '101101110101101', 'B': '110101110101110', 'A': '010101111101101',
    'C': '111100100100111'}

class Img:
    def __init__(s, w, h, c=None):
        s.w, s.h, s.px = w, h, [[c] * w for _ in range(h)]
    def rect(s, x, y, w, h, c):
        for j in range(max(y, 0), min(y + h, s.h)):
            for i in range(max(x, 0), min(x + w, s.w)):
                s.px[j][i] = c
        return s
    def frame(s, x, y, w, h, c):
        s.rect(x, y, w, 1, c); s.rect(x, y + h - 1, w, 1, c); s.rect(x, y, 1, h, c); s.rect(x + w - 1, y, 1, h, c)
        return s
    def disc(s, cx, cy, r, c, r0=-1):
        for j in range(s.h):
            for i in range(s.w):
                d = (i + .5 - cx) ** 2 + (j + .5 - cy) ** 2
                if r0 * r0 <= d <= r * r or (r0 < 0 and d <= r * r):
                    s.px[j][i] = c
        return s
    def tri(s, x, y, w, h, c, d):  # d: 'l','r','u','d' = the way it points
        for k in range(w if d in 'lr' else h):
            n = (h if d in 'lr' else w) * (k + 1) // (w if d in 'lr' else h)
            if d in 'lr':
                col = x + (w - 1 - k if d == 'l' else k)
                s.rect(col, y + (h - n) // 2, 1, n, c)
            else:
                row = y + (h - 1 - k if d == 'u' else k)
                s.rect(x + (w - n) // 2, row, n, 1, c)
        return s
    def text(s, x, y, t, c):
        for ch in t:
            g = FONT[ch]
            for j in range(5):
                for i in range(3):
                    if g[j * 3 + i] == '1':
                        s.rect(x + i, y + j, 1, 1, c)
            x += 4
        return s
    def png(s):
        raw = b''.join(b'\0' + b''.join(struct.pack('>I', p)[:] if p is not None else b'\0\0\0\0'
                                          for p in row) for row in s.px)
        def chunk(t, d):
            return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
        return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', s.w, s.h, 8, 6, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))

def C(rgb):  # opaque RGBA from 0xRRGGBB
    return (rgb << 8) | 0xff

WHITE, BLACK, GREY, DARK = C(0xffffff), C(0x000000), C(0x909090), C(0x303030)
RED, GREEN, BLUE, YELLOW = C(0xe03030), C(0x30c040), C(0x3070e0), C(0xf0d020)
ORANGE, PURPLE, CYAN, BROWN = C(0xf08020), C(0x9040c0), C(0x30c0c0), C(0x8a5a2a)
SHADOW = 0x00000080

def pak(pages):
    d = struct.pack('>h', len(pages))
    for n in pages:
        nb = n.encode('utf-8'); d += struct.pack('>H', len(nb)) + nb
    for n, b in pages.items():
        assert len(b) < 32768
        d += struct.pack('<HHH', len(b), 0, 0) + bytes((127 - x) & 255 for x in b)
    return d

# ---- tables -------------------------------------------------------------------------------
def i32(n): return struct.pack('>i', n)
def shorts(a): return b''.join(struct.pack('>h', v) for v in a)
def rows(rs, per=1):  # int n; n x (int k; k x per shorts)
    return i32(len(rs)) + b''.join(i32(len(r) // per) + shorts(r) for r in rs)
def brows(rs): return i32(len(rs)) + b''.join(i32(len(r)) + bytes(v & 255 for v in r) for r in rs)

def xml(text):
    d = text.encode('utf-8')
    return struct.pack('>i', len(d)) + bytes(b ^ 255 for b in d)

def midi(notes):
    trk = b'\x00\xc0\x00'
    for n in notes:
        trk += b'\x00\x90' + bytes([n, 80]) + b'\x60\x80' + bytes([n, 0])
    trk += b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(trk)) + trk

def main():
    # logos, splash, overlay, /ui images
    logo_cols = [RED, ORANGE, YELLOW, GREEN, CYAN, BLUE, PURPLE, BROWN, RED, GREEN, BLUE, YELLOW, CYAN, PURPLE]
    for i, c in enumerate(logo_cols):
        out('/logo/logo%d.png' % i, Img(60, 40).disc(30, 20, 18, c).png())
    out('/logo/lt.png', Img(60, 40).rect(4, 8, 52, 24, RED).png())
    out('/logo/dl.png', Img(60, 40).rect(4, 8, 52, 24, BLUE).png())
    out('/logon0.png', Img(120, 80).rect(0, 20, 120, 40, C(0x204060)).tri(40, 24, 40, 32, YELLOW, 'u').png())
    out('/logon1.png', Img(120, 80).rect(0, 20, 120, 40, C(0x602040)).tri(40, 24, 40, 32, YELLOW, 'u').png())
    out('/ball.png', Img(100, 100).disc(50, 50, 49, C(0x8080a0), 44).png())       # joystick ring
    out('/ball1.png', Img(24, 24).disc(12, 12, 11, GREY).png())
    out('/ball2.png', Img(40, 40).disc(20, 20, 19, C(0xc0c0e0)).png())             # knob
    out('/ball3.png', Img(48, 48).disc(24, 24, 23, C(0x305080)).png())             # labelled button
    out('/arrow1.png', Img(12, 12).tri(0, 0, 12, 12, YELLOW, 'r').png())
    out('/arrow.png', Img(7, 7).tri(0, 1, 7, 5, WHITE, 'd').png())
    out('/ui/ok.png', Img(11, 9, DARK).frame(0, 0, 11, 9, GREEN).text(2, 2, 'OK', GREEN).png())
    out('/ui/back.png', Img(19, 9, DARK).frame(0, 0, 19, 9, RED).text(2, 2, 'BACK', RED).png())
    out('/ui/smallMaptrim.png', Img(15, 4).rect(0, 0, 15, 4, YELLOW).png())
    out('/ui/smallMapFrom.png', Img(12, 12).frame(0, 0, 12, 12, YELLOW).png())
    out('/ui/icon0.png', Img(5, 5).disc(2.5, 2.5, 2.5, YELLOW).png())
    out('/ui/icon1.png', Img(5, 5).disc(2.5, 2.5, 2.5, RED).png())
    themes = [PURPLE, C(0xd09070), C(0x50a0e0), GREY]  # typeTag 0..3 (colour names in GameData.menuLabels[0])
    for t, c in enumerate(themes):
        ui = [Img(11, 12).rect(0, 10, 11, 2, c).rect(9, 0, 2, 12, c),        # 0 form corner (bottom-right)
              Img(40, 40).disc(20, 20, 18, c & 0xffffff40),                   # 1 table background logo
              Img(11, 8).rect(0, 0, 11, 2, c).rect(9, 0, 2, 8, c),           # 2,5 frame corner (top-right)
              Img(6, 4).rect(0, 0, 6, 2, c),                                 # 3,6 top edge
              Img(4, 3).rect(2, 0, 2, 3, c)]                                 # 4,7 right edge
        for i, im in enumerate(ui + ui[2:]):
            out('/ui/%d.png' % (t * 10 + i), im.png())

    # ---- xfui.pak + uiId.dat (tiles < 195) ----
    x = {}
    x[0] = Img(6 * 13, 9)                                   # 6x9: digits 0-9, cursor frames 10-12
    for d in range(10):
        x[0].text(d * 6, 0, str(d), WHITE)
    for k in range(3):
        x[0].tri(60 + k * 6 + k, 1, 4, 7, YELLOW, 'r')
    x[1] = Img(7, 7).rect(0, 0, 7, 2, YELLOW).rect(0, 0, 2, 7, YELLOW)       # panel corner (top-left)
    x[3] = Img(5, 5).rect(0, 0, 5, 1, ORANGE).rect(0, 0, 1, 5, ORANGE)      # bevel corner
    x[4] = Img(8, 8).rect(0, 0, 8, 8, GREY)
    x[5] = Img(8, 8).rect(0, 0, 8, 8, GREY)
    x[7] = Img(20, 7).tri(0, 0, 5, 7, YELLOW, 'l').tri(5, 0, 5, 7, YELLOW, 'r').tri(10, 1, 5, 5, YELLOW, 'u').tri(15, 1, 5, 5, YELLOW, 'd')
    x[8] = Img(16, 16, C(0x404060)).frame(0, 0, 16, 16, GREY)               # generic tile / icon frame
    x[9] = Img(37, 22, C(0x202030)).frame(0, 0, 37, 22, C(0x8080a0))        # unit frame
    x[10] = Img(4, 11).rect(0, 0, 4, 11, C(0x8080a0))                         # bar end cap
    x[11] = Img(8, 18).tri(0, 0, 8, 18, YELLOW, 'l')                          # menu arrow
    x[12] = Img(12, 8).rect(0, 0, 12, 8, RED)                                 # combo badge
    for s in (13, 14, 15, 19, 21, 24, 25, 28, 29, 32):
        x[s] = Img(8, 8).rect(0, 0, 8, 8, GREY)
    x[16] = Img(18, 11).rect(0, 0, 18, 11, GREY)
    x[17] = Img(16 * 6, 16)                                                   # 16x16: world icons, HUD, busy
    for k, c in enumerate([GREEN, BLUE, RED, CYAN, ORANGE, WHITE]):
        x[17].rect(k * 16 + 2, 2, 12, 12, c)
    x[18] = Img(36, 18).rect(2, 8, 3, 8, GREY).rect(7, 4, 3, 12, GREY).rect(12, 0, 3, 16, GREY).rect(20, 8, 3, 8, RED).rect(25, 4, 3, 12, RED)
    x[20] = Img(18, 17).disc(9, 8.5, 8, BLUE)
    x[33] = Img(13 * 20, 15)                                                  # 13x15: chat faces, 2 frames each
    for f in range(20):
        x[33].disc(f * 13 + 6.5, 7.5, 6, [YELLOW, ORANGE][f % 2]).rect(f * 13 + 4, 9 + f % 2, 5, 1, BLACK)
    out('/xfui.pak', pak({'%d.png' % k: v.png() for k, v in sorted(x.items())}))
    m = [(8, 0)] * 195                                        # default: sprite 8
    for d in range(10): m[16 + d] = (0, d)
    for t in (151, 152, 153): m[t] = (0, 10 + t - 151)
    for t in [1, 2, 3, 4] + list(range(162, 174)): m[t] = (1, 0)
    m[5] = (3, 0); m[7] = (7, 0); m[29] = (7, 1); m[10] = (7, 2); m[28] = (7, 3)
    m[9] = (9, 0); m[26] = (10, 0); m[27] = (12, 0); m[69] = (11, 0)
    m[66], m[67], m[68], m[63], m[174] = (17, 0), (17, 1), (17, 2), (17, 3), (17, 4)
    m[6], m[14] = (18, 0), (18, 1)
    m[11], m[12], m[13] = (20, 0), (20, 0), (20, 0)
    for f in range(20): m[175 + f] = (33, f)
    out('/uiId.dat', i32(34) + i32(390) + bytes(b for p in m for b in p))

    # ---- sui.pak + uiId1.dat (icons = tile ids 195+) ----
    s = {}
    s[0] = Img(16 * 8, 16)                                   # 16x16 icons, 8 colours
    for k, c in enumerate([GREY, RED, GREEN, BLUE, YELLOW, ORANGE, PURPLE, CYAN]):
        s[0].disc(k * 16 + 8, 8, 7, c)
    s[1] = Img(16, 16).rect(0, 0, 16, 16, GREY)
    s[3] = Img(9 * 9, 8)                                     # 9x8 markers: yellow/red/green x 3 frames
    for k in range(9):
        s[3].tri(k * 9 + (k % 3 == 1), 1 + k % 3, 9 - (k % 3 == 1) * 2, 6, [YELLOW, RED, GREEN][k // 3], 'd')
    s[4] = Img(5 * 11, 7 * 4)                                # 5x7 number glyphs, 4 colour rows
    for r, c in enumerate([WHITE, GREEN, RED, GREY]):
        for d in range(10): s[4].text(d * 5, r * 7 + 1, str(d), c)
        s[4].text(50, r * 7 + 1, '+' if r == 1 else '-', c)
    s[5] = Img(5, 6).rect(0, 0, 5, 6, CYAN)
    for k in (2, 6, 7): s[k] = Img(10, 12).rect(1, 1, 8, 10, BROWN)
    s[8] = Img(8, 8).rect(0, 0, 8, 8, WHITE); s[9] = Img(8, 8).rect(0, 0, 8, 8, GREY)
    s[10] = Img(40, 27).disc(20, 13.5, 12, BLUE); s[11] = Img(8, 8).rect(0, 0, 8, 8, GREY)
    s[12] = Img(10, 18).rect(2, 2, 6, 14, GREEN)
    sp = {'%d.png' % k: v.png() for k, v in sorted(s.items())}
    fx = Img(24, 12).disc(6, 6, 5, YELLOW).disc(18, 6, 6, ORANGE)            # p.png: sprite effect frames
    sp['p.png'] = fx.png()
    out('/sui.pak', pak(sp))
    u = [(0, i % 8) for i in range(256)]                    # icons 0..255
    for k in range(9): u[13 + k] = (3, k)                   # markers 208..216
    for base, r in ((2, 0), (22, 1), (33, 2), (61, 3)):      # Unit.drawNumber sets
        for d in range(11): u[base + d] = (4, r * 11 + d)
    out('/uiId1.dat', i32(13) + i32(512) + bytes(b for p in u for b in p))

    # ---- units: role.pak, tile/frame/motion/spell/equip/eg/sort, monsters, NPCs ----
    # parts: 0 body, 1 head; 4 colour forms each (equip id % 4): blue hero, green NPC, red, yellow
    forms = [BLUE, GREEN, RED, YELLOW]
    sheet = Img(40, 28)
    for f, c in enumerate(forms):
        sheet.rect(f * 10, 0, 10, 18, c).frame(f * 10, 0, 10, 18, DARK)     # body 10x18
        sheet.disc(f * 10 + 5, 23, 4, C(0xf0c8a0)).rect(f * 10 + 1, 19, 8, 2, c)  # head 8x8 at y 19
    out('/role.pak', pak(dict([('s%d.png' % i, sheet.png()) for i in range(10)]
                              + [('m.png', Img(16, 14).rect(0, 2, 16, 12, RED).rect(3, 4, 3, 3, BLACK).rect(10, 4, 3, 3, BLACK).png()),
                                 ('p.png', fx.png())])))
    tile = [sum([[f * 10, 0, 10 << 8 | 18, 5 << 8 | 18] for f in range(4)], []),
            sum([[f * 10 + 1, 19, 8 << 8 | 8, 4 << 8 | 8] for f in range(4)], [])]
    out('/tile.dat', rows(tile, 4))
    out('/spell.dat', i32(2) + bytes([0, 0]))
    none = [-1, 0, 0]
    fr = lambda dy: [0 << 8, 0, dy] + none * 8 + [1 << 8, 0, dy - 17] * 3      # 12 entries; 9-11 = head
    out('/frame.dat', rows([fr(0), fr(-2)], 3))
    out('/motion.dat', rows([[0, 0], [0, 1]]))
    out('/equip.dat', i32(1) + i32(64) + b''.join(i32(2) + bytes([e % 4, e % 4]) for e in range(64)))
    out('/eg.dat', i32(2) + bytes([0, 0, 0, 1]))
    walk = {1, 6, 23, 25, 29, 33}
    out('/sort.dat', brows([[int(p in walk)] * 3 for p in range(40)]))
    out('/tile1.dat', i32(1) + shorts([0, 0, 16 << 8 | 14]))
    out('/frame1.dat', rows([[0 << 6, -8, -14], [0 << 6, -8, -16]], 3))
    out('/motion1.dat', rows([[0, 0], [0, 1]]))
    out('/sort1.dat', rows([[int(p in walk) for p in range(40) for _ in range(3)]] * 78))
    out('/npcData.dat', bytes([23]) + b''.join(bytes([5, 1, 0, 0, 0, 0]) for _ in range(23)))

    # ---- sprite effects (SpriteCache) ----
    out('/tile2.dat', i32(2) + shorts([0, 0, 12 << 8 | 12, 12, 0, 12 << 8 | 12]))
    out('/frame2.dat', rows([[0 << 6, -6, -20], [1 << 6, -6, -22]], 3))
    out('/motion2.dat', rows([[0, 1, 0, 1]] * 164))
    out('/skillId.dat', bytes([104]) + i32(60) + bytes((104 + i if i < 24 else 40 + i) for i in range(60)))

    # ---- map objects: localrefe.refx + png.pak ----
    el = [bytes([0, 0, 1, 1, 0]),
          bytes([0, 0, 1, 1, 1]) + struct.pack('>hbhb', 0, -32, -32, 0),
          bytes([0, 0, 1, 1, 1]) + struct.pack('>hbhb', 1, -12, -40, 0)]
    offs, o = [], 0
    for e in el: offs.append(o); o += len(e)
    out('/localrefe.refx', struct.pack('>hh', len(el), 2) + b''.join(i32(k) for k in offs) + b''.join(el))
    dia = Img(64, 32)
    for j in range(32):
        n = (j + 1) * 2 if j < 16 else (32 - j) * 2
        dia.rect(32 - n, j, 2 * n, 1, C(0x4a8a3a))
    out('/png.pak', pak({'p0.png': dia.png(), 'p1.png': Img(24, 28).rect(2, 4, 20, 24, BROWN).rect(0, 0, 24, 6, C(0x2f6f2f)).png()}))

    # ---- sound ----
    out('/hill.mid', midi([60, 64, 67, 72]))
    out('/open.mid', midi([72, 67, 64, 60]))

    # ---- forms ----
    for name, text in FORMS.items():
        out('/xml/%s.xml' % name, xml(text))
        out('/res/xml/%s.xml' % name, xml(text))

def menu(nm, tl, items, extra='', js=''):
    return "<form nm='%s' tl='%s'%s>" % (nm, tl, extra) + js + '<br/>'.join(
        "<a type='menu'%s cmd='%s'>%s</a>" % (" nm='%s'" % n if n else '', c, t) for n, c, t in items) + '</form>'

GAME_MENU = [('man', 'g:import', '快捷键'), ('', 'r:7000000', '技能'), ('', 'g:popSet', '游戏设置'), ('', 'g:popAutoSk', '自动技能'),
             ('', 'g:team', '组队'), ('', 'g:chat', '聊天'), ('', 'g:worldmap', '世界地图'),
             ('', 'g:help:帮助:方向键移动，确定键攻击或对话。', '帮助'), ('', 'g:flow', '流量统计'),
             ('', 'g:exit:1', '返回角色'), ('', 'g:exit:0', '退出登录')]
CHARGE = [('', 'g:chr', '充值')]
# the form scripts build the exact commands GameCanvas reads: g:logon:user:pwd, g:register:user:pwd, g:modifypd:user:pwd:new
FIELD = "function v(n){return form.findByName(n).value;} "
LOGIN = "<s>" + FIELD + "function check(){form.notifyListener('g:logon:'+v('name')+':'+v('password'));} function check1(){check();}</s>"
LOGON = ("<form nm='logon' tl='登录'>" + LOGIN +
         "帐号<i nm='name' t='e' len='16' isno='1'/>密码<i nm='password' t='p' len='16'/>"
         "<br/><a type='but' nm='sub' cmd='' oc='$oc'>登录</a><br/><a type='menu' nm='old' cmd='$act'>上次服务器:$old</a><br/>"
         "<a type='menu' nm='reg' cmd='g:pop:/xml/reg.xml'>注册</a><br/><a type='menu' nm='guest' cmd='g:pop:/xml/guestReg.xml'>游客</a><br/>"
         "<a type='menu' nm='modify' cmd='m:mp'>修改密码</a><br/>网络:$net<br/><a type='menu' cmd='g:back'>返回</a>"
         "<form nm='mp' tl='修改密码'><s>" + FIELD + "</s>帐号<i nm='name' t='e' len='16' isno='1'/><br/>"
         "旧密码<i nm='password' t='p' len='16'/><br/>新密码<i nm='newPwd' t='p' len='16'/><br/><a type='but' nm='sub' cmd='' "
         "oc=\"form.notifyListener('g:modifypd:'+v('name')+':'+v('password')+':'+v('newPwd'))\">修改</a></form></form>")
REG = ("<form nm='login' tl='%s'><s>" + FIELD + "</s>帐号<i nm='name' t='e' len='16' isno='1'/>密码<i nm='password' t='p' len='16'/>"
       "确认<i nm='password1' t='p' len='16'/>%s<br/><a type='but' nm='sub' cmd='' "
       "oc=\"form.notifyListener('g:register:'+v('name')+':'+v('password'))\">注册</a></form>")
# setform: each item cycles its value through GameData.menuLabels[row]; save() sends g:setting with 24 values
SETJS = ("<s>function cyc(k,r){var it=form.findByName(''+k);var l=Packages.main.GameData.menuLabels[r];"
         "var v=(parseInt(it.value2)+1)%l.length;it.value2=''+v;it.setTitle(l[v]);}"
         "function val(k){var it=form.findByName(''+k);var c=['cc','tban'];for(var i=0;it==null&amp;&amp;i&lt;2;i++)"
         "{var f=form.findChildByName(c[i]);if(f!=null)it=f.findByName(''+k);}return it!=null&amp;&amp;it.value2!=null?it.value2:''+Packages.main.GameCanvas.self.settings[k];}"
         "function save(){var s='g:setting';for(var k=0;k&lt;24;k++)s+=':'+val(k);form.notifyListener(s);}</s>")
SETITEM = "%s<a type='menu' nm='%d' cmd='' oc='cyc(%d,%d)'>-</a><br/>"
TEAM = lambda items, js='': menu('team', '组队', items, js=js)
# the member list (SkillBar.buildMenu) runs setOpe(false) once an entry's command is sent: the list closes
OPE = "<s>function setOpe(b){if(!b)form.setScreen(null);}</s>"
# chat: tab i shows channel CHAT_TABS[i] (ChatMessages.updateTick's label order) in its table ctb<channel>;
# opening a tab selects its channel (g:chach), send builds g:say:<channel>:<text>:<id>:<name>
CHAT_TABS = [(6, '公共'), (0, '私聊'), (1, '队伍'), (3, '公会'), (2, '家族'), (4, '场景')]
CHATJS = ("<s>function say(c){var t=form.findByName('t'+c).value;form.notifyListener('g:say:'+c+':'+(t==null?'':t)+':0:');}"
          "function pri(){var t=form.findByName('talk1').value;var n=form.findByName('othName').value;"
          "form.notifyListener('g:say:0:'+(t==null?'':t)+':0:'+(n==null?'':n));}"
          "function cs(){var s='g:chatset';for(var k=4;k&lt;10;k++)s+=':'+form.findByName(''+k).value;form.notifyListener(s);}</s>")
CHAT = ("<form nm='chat' tl='聊天' lab='%d'>" % len(CHAT_TABS) + ''.join(
    "<form nm='%d' labtxt='%s' open=\"form.notifyListener('g:chach:%d')\">" % (i, t, c) + CHATJS + "<tb nm='ctb%d'></tb>" % c +
    ("对象<i nm='othName' t='e' len='12'/>内容<i nm='talk1' t='e' len='60'/><br/><a type='but' cmd='' oc='pri()'>发送</a>" if c == 0 else
     "内容<i nm='t%d' t='e' len='60'/><br/><a type='but' cmd='' oc='say(%d)'>发送</a>" % (c, c)) +
    "<br/><a type='menu' cmd='m:set'>频道设置</a></form>" for i, (c, t) in enumerate(CHAT_TABS)) +
    "<form nm='set' tl='频道设置'>" + CHATJS + ''.join("频道%d<i nm='%d' t='n' len='1' v='0'/><br/>" % (i - 4, i) for i in range(4, 10)) +
    "<a type='but' cmd='' oc='cs()'>保存</a></form></form>")
# skillKey: tap an entry of $fun (named by its slot string), then a slot 0a..26a of the 3x9 bar; save sends
# g:export with the 27 slot strings joined by commas (GameCanvas.saveSkills). Empty cells (pic 10000) run 'of'.
SSKJS = ("<s>var sel=null;function ope(){var it=form.getFocusItem();var n=''+it.getName();"
         "if(/^[0-9]+a$/.test(n)){if(sel!=null){var f=sel.split(':');it.value2=sel;it.setTitle(f[0]=='-1'?'':f[f[0]=='2'?3:2]);"
         "it.onTimer(f[0]=='-1'?10000:parseInt(f[0]=='2'?f[2]:f[3]));}}else sel=n.indexOf(':')&lt;0?'-1:-1:-1:-1':n;}"
         "function save(){var s='';for(var k=0;k&lt;27;k++)s+=(k?',':'')+form.findByName(k+'a').value2;form.notifyListener('g:export:'+s);}</s>")
SSK = ("<form nm='ssk' tl='快捷键'>" + SSKJS + "<tb>$fun</tb>快捷栏<tb>" + ''.join(
    "<tr>" + ''.join("<td><a nm='%da' pic='10000' cmd='' val='-1:-1:-1:-1' type='cell' oc='ope()' of='ope()'></a></td>" % (r * 9 + c)
                     for c in range(9)) + "</tr>" for r in range(3)) +
    "</tb><a type='menu' cmd='' oc='save()'>保存</a><br/><a type='menu' cmd='g:rbk'>默认</a></form>")
# autoskill: tap a skill, set the interval; start saves the interval (g:saveAutoSk) and puts the skill on
# the attack slot (g:autoskill:<slot string>); stop puts the attack key back.
ASK = ("<form nm='ask' tl='自动技能'><s>var sel='$defsk';function ope(){var v=''+form.getFocusItem().value2;"
       "if(v.charAt(0)!='-'){var f=v.split(':');sel=f[0]+':'+f[1]+':'+f[2]+':'+f[3];form.findByName('skn').setTitle(f[2]);}}"
       "function go(){form.notifyListener('g:saveAutoSk:'+form.findByName('t').value);"
       "form.notifyListener('g:autoskill:'+(sel=='-1'?'':sel));}</s>"
       "技能 <a nm='skn'>$skname</a>`间隔<i nm='t' t='n' len='2' v='$sktime'/>秒<tb>$skill</tb>"
       "<a type='but' cmd='' oc='go()'>开始</a><br/><a type='menu' cmd='' oc=\"form.notifyListener('g:autoskill:')\">停止</a></form>")
FORMS = {
    'mainMenu': menu('main', '菜单', GAME_MENU + CHARGE),
    'mainMenu_zw': menu('main', '菜单', GAME_MENU + CHARGE),
    'mainMenu_dx': menu('main', '菜单', GAME_MENU),
    'mainMenu_dl': menu('main', '菜单', GAME_MENU + CHARGE),
    'chat': CHAT,
    'gamehelp': menu('help', '帮助', [('', 'g:help:操作:方向键移动，确定键攻击或对话。', '操作'), ('', 'g:help:聊天:按*键打开聊天。', '聊天')]),
    'gamehelp_dx': menu('help', '帮助', [('', 'g:help:操作:方向键移动，确定键攻击或对话。', '操作')]),
    'gamehelp_lt': menu('help', '帮助', [('', 'g:help:操作:方向键移动，确定键攻击或对话。', '操作')]),
    'about': "<form nm='about' tl='关于'>网络游戏客户端`版本 1.0</form>",
    'about_zw': "<form nm='about' tl='关于'>网络游戏客户端`版本 1.0</form>",
    'setCm': menu('cm', '网络设置', [('0', 'g:cm:0', 'CMWAP'), ('1', 'g:cm:1', 'CMNET')]),
    'setCm_dx': menu('cm', '网络设置', [('0', 'g:cm:0', 'CMWAP'), ('1', 'g:cm:1', 'CMNET')]),
    'logon_fw': LOGON, 'logon_lt': LOGON, 'logon_zw': LOGON,
    'logon_dx': ("<form nm='logon' tl='登录'>" + LOGIN + "帐号<i nm='name' t='e' len='16' isno='1'/>密码<i nm='password' t='p' len='16'/>"
                 "<br/><a type='but' nm='sub' cmd='' oc='check()'>登录</a><br/><a type='menu' cmd='g:back'>返回</a></form>"),
    'reg': REG % ('注册', ''),
    'guestReg': REG % ('游客注册', "昵称<i nm='ni' t='e' len='12'/>"),
    'creatRole': ("<form nm='cr' tl='创建角色'>名字<i nm='n' t='e' len='12' isno='1'/>"
                  "<br/><a type='but' cmd='r:1000002'>创建</a><br/><a type='menu' cmd='g:exit:2'>返回</a></form>"),
    'selectRole': None, 'selectRole2': None,
    'skillKey': SSK,
    'skillDetail': ("<form nm='skd' tl='$name'><a pic='$pic'/>等级 $lev`需要等级 $rl`类型 $ty`吟唱 $sg`冷却 $cd`"
                    "法力 $mp`前置 $ps`$de</form>"),
    'setform': ("<form nm='setf' tl='游戏设置'>" + SETJS + ''.join(SETITEM % (t, k, k, r) for k, t, r in
                ((0, '主题', 0), (1, '显示', 1), (2, '自动攻击', 2), (3, '聊天显示', 3), (10, '声音', 4), (11, '聊天行数', 5),
                 (12, '自动拾取', 2), (20, '阵营标识', 6), (22, '小地图', 4), (23, '隐藏小地图', 4))) +
                "<a type='menu' cmd='m:cc'>频道</a><br/><a type='menu' cmd='m:tban'>屏蔽</a><br/>快捷技能 $skname"
                "<tb>$skill</tb><a type='but' cmd='' oc='save()'>保存</a>"
                "<form nm='cc' tl='频道'>" + SETJS + ''.join(SETITEM % ('频道', k, k, 4) for k in range(4, 10)) + "</form>"
                "<form nm='tban' tl='屏蔽'>" + SETJS + ''.join(SETITEM % ('屏蔽', k, k, 4) for k in range(13, 20)) + "</form>"
                "</form>"),
    'autoskill': ASK,
    'helpc': "<form nm='helpc' tl='$tl'>$con</form>",
    'message': "<form nm='msg' tl='提示' lc='3'>$text</form>",
    # outside a party: a party is formed by inviting a player from that player's menu
    'team0': TEAM([('', 'g:help:创建队伍:选中玩家（#键），按确定键走近，选邀请组队。', '创建队伍')]),
    # the leader's member list puts the chosen one out (r1:a000002:<id>); a leader leaving breaks the party up
    'team1': TEAM([('out', 'g:team1:a000002', '请离队员'), ('', 'r:a000003', '解散队伍')], OPE),
    'team2': TEAM([('', 'r:a000003', '离开队伍')]),
    'group1': menu('group', '队伍', [('out', 'g:team1:a000002', '请离队员'), ('', 'r:a000003', '解散队伍')], js=OPE),
    'group2': menu('group', '队伍', [('', 'r:a000003', '离开队伍')]),
    'banHelp': "<form nm='ban' tl='帮助'>请联系客服。</form>",
    'dianMenu': menu('dian', '点数', [('', 'g:chr', '充值'), ('', 'g:yecx:0', '余额查询')]),
    'deathatn': menu('death', '死亡', [('', 'g:exit:3', '回城复活'), ('', 'g:sendC:4', '原地复活')]),
    'exitMin': menu('exitm', '离开', [('', 'g:world:0', '返回世界'), ('', 'g:exit:2', '取消')]),
    'searchWorld': menu('sw', '世界', [('', 'g:world:1', '前往'), ('', 'g:world:3', '进入')]),
    'world': menu('world', '世界', [('', 'g:world:2', '传送'), ('', 'g:world:0', '返回')]),
}
# the target's menu ($id: its id); 3 and 5 are for a chariot, the others for a player, whom they invite
for k in range(1, 6):
    FORMS['leftMenu%d' % k] = menu('lm', '战车' if k in (3, 5) else '玩家', [('inv', 'r:a000001:$id', '邀请组队')] * (k not in (3, 5)) +
                                   [('', 'g:priChat', '私聊'), ('', 'g:trade', '交易')])
SR = ("<form nm='sr' tl='选择角色'><up w='100' h='40' t='b'/>" +
      ''.join("<a type='menu' nm='p:%d' val='$v%d' cmd='g:enter:%d'>角色%d</a><br/>" % (i, i, i, i + 1) for i in range(6)) +
      ''.join("<a nm='s%d'> </a><br/>" % i for i in range(4)) +
      "<a type='menu' nm='creat' cmd='g:creatRole'>创建角色</a><br/><a type='menu' cmd='m:dl'>删除角色</a><br/>"
      "<a type='menu' cmd='g:exit:0'>返回</a>$other"
      # delete: the role's saved bar (g:del) and, on the server, the role (0x01000004 with its index)
      "<form nm='dl' tl='删除角色'><s>function del(i){if(i&gt;=0){form.notifyListener('g:del:0:'+i);"
      "form.notifyListener('r:1000004:'+i);}}</s>" +
      ''.join("<a type='menu' nm='d%d' cmd='' oc='del($v%d)'>角色%d</a><br/>" % (i, i, i + 1) for i in range(6)) + "</form>"
      "<form nm='role' tl='角色'>" + ''.join("<a nm='p:%d' cmd='g:enter:%d'>$e%d</a>" % (i, i, i) for i in range(6)) + "</form></form>")
FORMS['selectRole'] = FORMS['selectRole2'] = SR

if __name__ == '__main__':
    main()
