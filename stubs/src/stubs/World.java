package stubs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The game server stand-in's world, in memory: the roles of the one account, two small maps joined
 * by a door, a big world of 3x3 blocks, and the world map that lists them. Map bodies are written
 * in the client's map format (TileMap.loadMap: "MAP2", size, tile size, then per cell a short tile
 * and a byte of attributes) and gzipped; element 1 of /localrefe.refx is the grass diamond and 2
 * the tree.
 */
final class World {
    static final int TILE_W = 64, TILE_H = 32, HEIGHT_UNIT = 8;
    /** Tile bits: 14 walkable, 15 drawn into the ground buffer; 0-9 the element. */
    static final short GRASS = (short) 0xC001, TREE = 0x0002;

    /** A role of the account: [0] name ... [7] role id, as the role list sends them. */
    static final class Role {
        String name;
        long id;
        int level = 1, hp, maxHp = 100;
        String appearance;
        String map = "1";
        int x, y;
        /** Panels: its level of each of Panels.SKILLS and its unspent points; letters, quests taken, friends. */
        final byte[] skills = {1, 1, 0};
        int points = 1;
        final List<String> mail = new ArrayList<>(java.util.Arrays.asList("\u6751\u957f:\u5c71\u6d1e\u91cc\u6709\u86c7"));
        final boolean[] quests = new boolean[1];
        final List<String> friends = new ArrayList<>();
        /** A new role sees the opening poem on its first entry. */
        boolean entered;
        /** Its pet and chariot (0: none), the monster it last struck, the corpses on the chariot's trailer, the pet merged into it. */
        long pet, chariot, target;
        int trailer;
        boolean merged;
        /** The leader of its party (its own id when it leads), 0 outside a party. */
        long leader;

        Role(String name, long id, int hp, String appearance) {
            this.name = name;
            this.id = id;
            this.hp = hp;
            this.appearance = appearance;
        }
    }

    /** Something on a map: kind 0 player, 1 item, 2 monster or NPC (typeId >= 1000). */
    static final class Thing {
        final int kind;
        final long id;
        final String name;
        final int x, y, type;
        final String appearance;
        /** A monster's health; 0 is a corpse until it respawns. */
        int hp = 100;

        Thing(int kind, long id, String name, int x, int y, int type, String appearance) {
            this.kind = kind;
            this.id = id;
            this.name = name;
            this.x = x;
            this.y = y;
            this.type = type;
            this.appearance = appearance;
        }
    }

    /** A door: the cells x..x+1, y..y+1 of its map lead to (toX, toY) of map to. */
    static final class Door {
        final int x, y;
        final String name, to;
        final int toX, toY;

        Door(int x, int y, String name, String to, int toX, int toY) {
            this.x = x;
            this.y = y;
            this.name = name;
            this.to = to;
            this.toX = toX;
            this.toY = toY;
        }
    }

    static final class GameMap {
        final String id, title;
        final int w, h;
        /** [x][y], as the map body lists its cells. */
        final short[][] cells;
        final List<Door> doors = new ArrayList<>();
        final List<Thing> things = new ArrayList<>();
        /** Where on the world map: level (1 + region) and node. */
        final int level, node;

        GameMap(String id, String title, int w, int h, int level, int node) {
            this.id = id;
            this.title = title;
            this.w = w;
            this.h = h;
            this.level = level;
            this.node = node;
            cells = new short[w][h];
            for (int x = 0; x < w; x++) {
                for (int y = 0; y < h; y++) {
                    boolean edge = x == 0 || y == 0 || x == w - 1 || y == h - 1;
                    cells[x][y] = edge ? TREE : GRASS;
                }
            }
        }

        GameMap tree(int x, int y) {
            cells[x][y] = TREE;
            return this;
        }

        GameMap door(Door d) {
            doors.add(d);
            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < 2; j++) {
                    cells[d.x + i][d.y + j] = GRASS;
                }
            }
            return this;
        }

        Thing thing(long id) {
            for (Thing t : things) {
                if (t.id == id) {
                    return t;
                }
            }
            return null;
        }

        boolean walkable(int x, int y) {
            return x >= 0 && y >= 0 && x < w && y < h && (cells[x][y] & 0x4000) != 0;
        }

        /** The gzipped map body of 0x02001000 / 0x02001013. */
        byte[] body() throws IOException {
            return GameServer.gzip(cellsBody(cells, w, h));
        }
    }

    static byte[] cellsBody(short[][] cells, int w, int h) throws IOException {
        GameServer.Body b = new GameServer.Body().u("MAP2").i(w).i(h).i(TILE_W).i(TILE_H).i(HEIGHT_UNIT);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                b.s(cells[x][y]).b(0);
            }
        }
        return b.get();
    }

    /** A cell's pixel point on a map h cells high (TileMap.tileToScreenX/Y). */
    static int px(int x, int y, int h) {
        return TILE_W * (x - y) / 2 + TILE_W * h / 2;
    }

    static int py(int x, int y) {
        return TILE_H * (x + y) / 2 + TILE_H / 2;
    }

    /** The big world: BLOCKS x BLOCKS blocks of BLOCK x BLOCK cells, streamed block by block. */
    static final String BIG = "w";
    static final String BIG_TITLE = "\u8352\u91ce";
    static final int BLOCK = 60, BLOCKS = 3, BIG_LEVEL = 1, BIG_NODE = 2;

    /** The cells of block n (row n / BLOCKS, column n % BLOCKS): grass, with a tree every 7 cells. */
    static byte[] block(int n) throws IOException {
        short[][] cells = new short[BLOCK][BLOCK];
        for (int x = 0; x < BLOCK; x++) {
            for (int y = 0; y < BLOCK; y++) {
                int wx = n / BLOCKS * BLOCK + x, wy = n % BLOCKS * BLOCK + y;
                cells[x][y] = wx % 7 == 3 && wy % 7 == 3 ? TREE : GRASS;
            }
        }
        return GameServer.gzip(cellsBody(cells, BLOCK, BLOCK));
    }

    /** Pixel point of a world cell in the big world (MapView.cellToPixelX/Y). */
    static int bigPx(int x, int y) {
        return TILE_W * (x - y) / 2 + TILE_W * BLOCK * BLOCKS / 2;
    }

    final List<Role> roles = new ArrayList<>();
    long nextRoleId = 1003;
    final List<GameMap> maps = new ArrayList<>();
    /** World map level 0: the regions; level 1: the places of region 0, in node order. */
    final String[] regions = {"\u4e2d\u539f"};

    World() {
        roles.add(new Role("\u82f1\u96c4", 1001, 100, "000000000000"));
        roles.add(new Role("\u4ea1\u9b42", 1002, 0, "000000000000"));
        for (Role r : roles) {
            r.entered = true;
        }
        GameMap village = new GameMap("1", "\u6751\u5e84", 20, 20, 1, 0).tree(5, 5).tree(6, 14).tree(14, 6);
        GameMap cave = new GameMap("2", "\u5c71\u6d1e", 16, 16, 1, 1).tree(8, 4);
        village.door(new Door(12, 12, "\u5c71\u6d1e", "2", 4, 8));
        cave.door(new Door(1, 8, "\u6751\u5e84", "1", 10, 10));
        village.things.add(new Thing(2, 3001, "\u6751\u957f", 8, 8, 1001, ""));
        village.things.add(new Thing(2, 3002, "\u91ce\u72fc", 6, 12, 0, null));
        village.things.add(new Thing(0, 2002, "\u8def\u4eba", 11, 7, 0, "002002002002"));
        village.things.add(new Thing(1, 4001, "\u836f\u6c34", 8, 12, 1, "ffff00"));
        cave.things.add(new Thing(2, 3003, "\u86c7", 10, 10, 0, null));
        maps.add(village);
        maps.add(cave);
    }

    GameMap map(String id) {
        for (GameMap m : maps) {
            if (m.id.equals(id)) {
                return m;
            }
        }
        return null;
    }

    /** The map id at a world-map node of a level, the big world after the small maps. */
    String mapAt(int level, int node) {
        for (GameMap m : maps) {
            if (m.level == level && m.node == node) {
                return m.id;
            }
        }
        return level == BIG_LEVEL && node == BIG_NODE ? BIG : null;
    }

    /** The world map (0x02001004): per level its points and the segments joining them. */
    byte[] worldMap() throws IOException {
        GameServer.Body b = new GameServer.Body().b(2);
        b.s(regions.length);
        for (int i = 0; i < regions.length; i++) {
            b.u(regions[i]).b(6).s(60 + 40 * i).s(60).b(0);
        }
        b.s(0);
        String[] names = new String[BIG_NODE + 1];
        for (GameMap m : maps) {
            names[m.node] = m.title;
        }
        names[BIG_NODE] = BIG_TITLE;
        b.s(names.length + 1);
        for (int i = 0; i < names.length; i++) {
            b.u(names[i]).b(i % 2).s(40 + 50 * i).s(50 + 20 * i).b(0);
        }
        b.u(regions[0]).b(6).s(40).s(140).b(1);
        b.s(names.length - 1);
        for (int i = 0; i + 1 < names.length; i++) {
            b.s(40 + 50 * i).s(50 + 20 * i).s(90 + 50 * i).s(70 + 20 * i);
        }
        return b.get();
    }
}
