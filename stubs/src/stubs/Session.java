package stubs;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * One client connection of the game server stand-in: reads SocketClient frames and answers each
 * request with the messages the client handles for it (see GameServer).
 */
final class Session implements Runnable {
    final GameServer server;
    final World world;
    private final Socket socket;
    private DataOutputStream out;
    /** The chosen role, null on the role list. */
    World.Role hero;
    /** Channels 0-6 this client has blocked (0x12000002). */
    final boolean[] blocked = new boolean[7];
    private boolean spawned;
    /** The maps this client keeps (it caches each body it is sent, and lists them in 0x02000006). */
    private final java.util.Set<String> cached = new java.util.HashSet<>();
    private short bigBlock;

    Session(GameServer server, Socket socket) {
        this.server = server;
        this.world = server.world;
        this.socket = socket;
    }

    public void run() {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
            while (true) {
                int type = in.readInt();
                int length = in.readInt();
                if (length < 0 || length > 1 << 20) {
                    break;
                }
                byte[] body = new byte[length];
                in.readFully(body);
                synchronized (world) {
                    answer(type, new DataInputStream(new ByteArrayInputStream(body)), body);
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            close();
            synchronized (server.sessions) {
                server.sessions.remove(this);
            }
        }
    }

    void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    synchronized void send(int type, GameServer.Body body) {
        byte[] b = body.get();
        try {
            out.writeInt(type);
            out.writeInt(b.length);
            out.write(b);
            out.flush();
        } catch (IOException e) {
            close();
        }
    }

    synchronized void sendRaw(byte[] bytes) {
        try {
            out.write(bytes);
            out.flush();
        } catch (IOException e) {
            close();
        }
    }

    private static GameServer.Body body() {
        return new GameServer.Body();
    }

    private void answer(int type, DataInputStream in, byte[] raw) throws IOException {
        switch (type) {
            case 0x01000000: // login
            case 0x01000009: // back to the role list
                hero = null;
                roles();
                break;
            case 0x01000001: // log out
                close();
                break;
            case 0x01000002: { // create a role: "n=<name>"
                String name = field(GameServer.text(raw), "n");
                if (name.length() == 0 || world.roles.size() >= 6) {
                    send(0x01001003, body().b(2).u(name.length() == 0 ? "\u8bf7\u8f93\u5165\u540d\u5b57" : "\u89d2\u8272\u5df2\u6ee1"));
                } else {
                    world.roles.add(new World.Role(name, world.nextRoleId++, 100, "000000000000"));
                    roles();
                }
                break;
            }
            case 0x01000004: { // delete a role: its index
                int i = Integer.parseInt(GameServer.text(raw).trim());
                if (i >= 0 && i < world.roles.size()) {
                    world.roles.remove(i);
                }
                roles();
                break;
            }
            case 0x01000003: // choose a role
                hero = world.roles.get(in.readByte());
                enter(hero.map, -1, -1);
                break;
            case 0x01000008: // keepalive: the server's clock
                send(0x0F001000, body().l(Long.parseLong(GameServer.text(raw).trim()) + 1));
                break;
            case 0x02000001: { // through a door
                World.GameMap m = world.map(hero.map);
                World.Door d = m.doors.get(in.readByte());
                enter(d.to, d.toX, d.toY);
                break;
            }
            case 0x02000002: // the client is ready: what stands on the map
                spawns();
                break;
            case 0x02000003: // world map data
                send(0x02001004, worldMap());
                break;
            case 0x26000000: // world map markers
                links();
                break;
            case 0x02000005: { // travel: "returnNode-current"
                String[] rn = GameServer.text(raw).split("-");
                travel(Integer.parseInt(rn[0]) + 1, Integer.parseInt(rn[1]));
                break;
            }
            case 0x02000008: // travel to a node of the hero's level
                travel(world.map(hero.map) != null ? world.map(hero.map).level : World.BIG_LEVEL, in.readInt());
                break;
            case 0x02000006: { // the maps the client holds in its cache
                int n = in.readByte();
                for (int i = 0; i < n; i++) {
                    cached.add(in.readUTF());
                }
                break;
            }
            case 0x02000007: // map body
                send(0x02001013, body().block(world.map(in.readUTF()).body()));
                break;
            case 0x02000010: { // a block of the big world
                in.readUTF();
                short n = in.readShort();
                send(0x02001011, body().u(World.BIG).s(n).block(World.block(n)));
                break;
            }
            case 0x03000000: // move sync: the hero's cell
                move(in.readShort(), in.readShort());
                break;
            case 0x03000009: // no path
                send(0x01001003, body().b(2).u("\u65e0\u6cd5\u5230\u8fbe"));
                break;
            case 0x06000019: // potion or revive: full health
                hero.hp = hero.maxHp;
                send(0x03001003, body().i(hero.hp).i(100));
                send(0x03001005, body().b(0));
                break;
            case 0x12000000: // public chat: byte channel, UTF text
                chat(in.readByte(), in.readUTF());
                break;
            case 0x12000001: // private chat: long id, UTF text ("name:text" when the id is 0)
                whisper(in.readLong(), in.readUTF());
                break;
            case 0x12000002: // channel filters: channels 0-4, 5, 6
                for (int i = 0; i < 7; i++) {
                    blocked[i] = in.readByte() == 1;
                }
                break;
            default:
                if (!Combat.answer(this, type, in, raw)) {
                    Panels.answer(this, type, in, raw);
                }
        }
    }

    private GameServer.Body worldMap() throws IOException {
        GameServer.Body b = body();
        b.out.write(world.worldMap());
        return b;
    }

    /** A "name=value" field of a form's command text. */
    private static String field(String text, String name) {
        for (String f : text.split(":")) {
            if (f.startsWith(name + "=")) {
                return f.substring(name.length() + 1);
            }
        }
        return "";
    }

    /** The role list (0x01001007): per role its index and 8 fields. */
    private void roles() throws IOException {
        GameServer.Body b = body().b(world.roles.size());
        for (int i = 0; i < world.roles.size(); i++) {
            World.Role r = world.roles.get(i);
            World.GameMap m = world.map(r.map);
            b.b(i).u(r.name).u("\u7b49\u7ea7 " + r.level).u(m != null ? m.title : World.BIG_TITLE)
                    .u("\u751f\u547d").u(Integer.toString(r.hp)).u(":").u(r.appearance).u(Long.toString(r.id));
        }
        send(0x01001007, b);
    }

    private GameServer.Body mapHeader(World.GameMap m) throws IOException {
        GameServer.Body b = body().u(m.title).b(0).b(0).b(m.doors.size());
        for (World.Door d : m.doors) {
            b.i(d.x).i(d.y).u(d.name);
        }
        return b;
    }

    /** Puts the hero on a map, at a cell or (-1) where it stood, and sends the map and the hero. */
    void enter(String id, int x, int y) throws IOException {
        spawned = false;
        hero.map = id;
        World.GameMap m = world.map(id);
        if (m == null) {
            enterBig(x, y);
            return;
        }
        if (x < 0 || !m.walkable(hero.x, hero.y)) {
            x = x < 0 && m.walkable(hero.x, hero.y) ? hero.x : m.w / 2;
            y = y < 0 && m.walkable(hero.x, hero.y) ? hero.y : m.h / 2;
        }
        hero.x = x;
        hero.y = y;
        send(0x02001001, body().u(m.id).u(m.title).u("description").i(World.px(x, y, m.h)).i(World.py(x, y))
                .i(m.node).i(m.level - 1));
        if (cached.contains(m.id)) {
            send(0x02001014, mapHeader(m));
        } else {
            send(0x02001000, mapHeader(m).block(m.body()));
            cached.add(m.id);
        }
        heroState();
        if (!hero.entered) {
            hero.entered = true;
            send(0x01001009, body());
        }
    }

    /** The big world: its geometry and doors, then the blocks around the hero. */
    private void enterBig(int x, int y) throws IOException {
        int size = World.BLOCK * World.BLOCKS;
        x = x < 0 ? size / 2 : x;
        y = y < 0 ? size / 2 : y;
        hero.x = x;
        hero.y = y;
        byte[] geometry = body().i(size).i(size).i(World.TILE_W).i(World.TILE_H).i(World.HEIGHT_UNIT)
                .i(World.BLOCK).i(World.BLOCK).get();
        send(0x02001010, body().u(World.BIG).u(World.BIG_TITLE).u("description").i(World.bigPx(x, y)).i(World.py(x, y))
                .i(x).i(y).b(0).block(geometry).b(0));
        heroState();
        bigBlock = (short) (x / World.BLOCK * World.BLOCKS + y / World.BLOCK);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                int bx = x / World.BLOCK + dx, by = y / World.BLOCK + dy;
                if (bx >= 0 && by >= 0 && bx < World.BLOCKS && by < World.BLOCKS) {
                    short n = (short) (bx * World.BLOCKS + by);
                    send(0x02001011, body().u(World.BIG).s(n).block(World.block(n)));
                }
            }
        }
    }

    /** The hero record (0x03001000); state 2 is dead; its reach (SkillBar.reach) is 80 pixels. */
    private void heroState() throws IOException {
        send(0x03001000, body().i(0).i(100).l(hero.id).b(0).b(0).b(0).s(hero.level).u(hero.name)
                .i(hero.hp).i(100).i(hero.maxHp).i(100).b(hero.hp <= 0 ? 2 : 0).b(8).b(0).b(80).u(hero.appearance));
    }

    /** What stands on the hero's map (0x04001000 per thing), the NPC marks of the minimap, and the other heroes there. */
    private void spawns() throws IOException {
        World.GameMap m = world.map(hero.map);
        if (spawned || m == null) {
            return;
        }
        spawned = true;
        int npcs = 0;
        for (World.Thing t : m.things) {
            send(0x04001000, thing(t.kind, t.id, t.name, t.x, t.y, t.type, t.appearance, m.h));
            npcs += t.type >= 1000 ? 1 : 0;
        }
        GameServer.Body marks = body().s(npcs);
        for (World.Thing t : m.things) {
            if (t.type >= 1000) {
                marks.b(t.x).b(t.y).b(2);
            }
        }
        send(0x0C001001, marks);
        synchronized (server.sessions) {
            for (Session s : server.sessions) {
                if (s != this && s.hero != null && s.hero.map.equals(hero.map)) {
                    send(0x04001000, thing(0, s.hero.id, s.hero.name, s.hero.x, s.hero.y, 0, s.hero.appearance, m.h));
                    s.send(0x04001000, thing(0, hero.id, hero.name, hero.x, hero.y, 0, hero.appearance, m.h));
                }
            }
        }
    }

    static GameServer.Body thing(int kind, long id, String name, int x, int y, int type, String appearance, int h) throws IOException {
        GameServer.Body b = body().b(kind).l(id).i(World.px(x, y, h)).i(World.py(x, y)).b(0);
        switch (kind) {
            case 0: // player
                return b.b(0).b(0).b(0).s(5).u(name).i(100).i(100).i(100).i(100).b(0).b(8).b(0).u(appearance);
            case 1: // item: name, sprite, label colour
                return b.u(name).s(type).u(appearance);
            default: // monster or NPC
                b.s(3).u(name).s(type).i(100).i(100).i(100).i(100).b(0).b(4).b(type >= 1000 ? 2 : 0);
                return type >= 1000 ? b.u(appearance) : b;
        }
    }

    /** Move sync: kept, and shown to the other heroes on the map (0x04001002). */
    private void move(int x, int y) throws IOException {
        hero.x = x;
        hero.y = y;
        World.GameMap m = world.map(hero.map);
        if (m == null) {
            return;
        }
        synchronized (server.sessions) {
            for (Session s : server.sessions) {
                if (s != this && s.hero != null && s.hero.map.equals(hero.map)) {
                    s.send(0x04001002, body().l(hero.id).i(World.px(x, y, m.h)).i(World.py(x, y)));
                }
            }
        }
    }

    private void travel(int level, int node) throws IOException {
        String id = world.mapAt(level, node);
        if (id == null) {
            send(0x01001003, body().b(2).u("\u65e0\u6cd5\u4f20\u9001"));
        } else {
            enter(id, -1, -1);
        }
    }

    /** World map markers (0x26010004): 1 where the hero is, 0 elsewhere. */
    private void links() throws IOException {
        int nodes = World.BIG_NODE + 1;
        GameServer.Body b = body().s(nodes);
        for (int i = 0; i < nodes; i++) {
            b.u((World.BIG_LEVEL - 1) + "-" + i).b(hero != null && hero.map.equals(world.mapAt(World.BIG_LEVEL, i)) ? 1 : 0);
        }
        send(0x26010004, b);
    }

    /** Public chat: back to everyone on the channel's scope (4 scene: same map) who has not blocked it. */
    private void chat(int channel, String text) {
        synchronized (server.sessions) {
            for (Session s : server.sessions) {
                boolean inScope = channel == 6 || channel == 5 || s == this
                        || channel == 4 && s.hero != null && hero != null && s.hero.map.equals(hero.map);
                if (s.hero != null && inScope && !s.blocked[channel]) {
                    s.send(0x12001000, msg(channel, hero.id, hero.name, text));
                }
            }
        }
    }

    /** Private chat: to the hero of that id, or of that name when the id is 0. */
    private void whisper(long id, String text) throws IOException {
        String name = null;
        if (id == 0 && text.indexOf(':') > 0) {
            name = text.substring(0, text.indexOf(':'));
            text = text.substring(text.indexOf(':') + 1);
        }
        synchronized (server.sessions) {
            for (Session s : server.sessions) {
                if (s != this && s.hero != null && (s.hero.id == id || s.hero.name.equals(name))) {
                    if (!s.blocked[0]) {
                        s.send(0x12001000, msg(0, hero.id, hero.name, text));
                    }
                    return;
                }
            }
        }
        send(0x01001003, body().b(2).u("\u5bf9\u65b9\u4e0d\u5728\u7ebf"));
    }

    private static GameServer.Body msg(int channel, long id, String name, String text) {
        try {
            return body().b(channel).l(id).u(name).u(text);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
