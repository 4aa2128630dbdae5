package stubs;

import static stubs.Panels.notice;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The game server stand-in's answers to targeting, attacks, pick-ups, NPC talk, party, pets and the
 * chariot. Its rules: a blow takes HIT from a monster within REACH cells, which strikes back for
 * BITE; a slain monster lies as a corpse (with a mark on the ground) until RESPAWN_MS have passed,
 * or a chariot loads it on its trailer; items are picked up within REACH cells; NPCs answer with
 * their form and a word; a hero on the map invited (0x0A000001) joins the inviter's party at once, the
 * leader can put a member out (0x0A000002) and a member leave (0x0A000003), the leader's leaving breaks
 * the party up; the pet and the chariot are the hero's own, one of each.
 */
final class Combat {
    static final int HIT = 50, BITE = 5, REACH = 3, RESPAWN_MS = 8000;
    /** The ground mark of a corpse (0x25010000 type 0) and the sprite of a merge. */
    static final int CORPSE_SPRITE = 3, MERGE_SPRITE = 99;

    private Combat() {
    }

    private static GameServer.Body body() {
        return new GameServer.Body();
    }

    /** Answers the request if it is one of these; false otherwise. */
    static boolean answer(Session session, int type, DataInputStream in, byte[] raw) throws IOException {
        World.Role hero = session.hero;
        World.GameMap m = hero != null ? session.world.map(hero.map) : null;
        switch (type) {
            case 0x05000000: // plain attack: long target
                attack(session, m, in.readLong());
                return true;
            case 0x06000018: { // pick up: long item
                World.Thing t = m != null ? m.thing(in.readLong()) : null;
                if (t == null || t.kind != 1) {
                    notice(session, "\u7269\u54c1\u5df2\u4e0d\u5728");
                } else if (!near(hero, t)) {
                    notice(session, "\u8ddd\u79bb\u592a\u8fdc");
                } else {
                    m.things.remove(t);
                    toMap(session, 0x04001001, body().l(t.id));
                    notice(session, "\u83b7\u5f97" + t.name);
                }
                return true;
            }
            case 0x0C000001: { // talk to an NPC: long id → its form, and a word over its head
                World.Thing t = m != null ? m.thing(in.readLong()) : null;
                if (t == null || t.type < 1000) {
                    notice(session, "\u65e0\u4eba\u5e94\u7b54");
                } else {
                    Panels.form(session, "<form nm='npc' tl='" + t.name + "'>" + t.name + ": \u52c7\u58eb" + hero.name
                            + "\uff0c\u5c71\u6d1e\u91cc\u6709\u86c7\u3002</form>");
                    toMap(session, 0x0400100A, body().l(t.id).b(0).u("\u4f60\u597d\uff0c" + hero.name));
                }
                return true;
            }
            case 0x0C000005: // the monster sprite pages the client dropped: nothing to answer
                return true;
            case 0x0A000001: { // party invite: the decimal id of a hero on the map, outside a party; the inviter leads
                long id = Long.parseLong(GameServer.text(raw).trim());
                Session other = null;
                synchronized (session.server.sessions) {
                    for (Session s : session.server.sessions) {
                        other = s.hero != null && s.hero.id == id && s.hero.map.equals(hero.map) && s.hero.leader == 0 ? s : other;
                    }
                }
                if (other == null || hero.leader != 0 && hero.leader != hero.id) {
                    notice(session, "\u5bf9\u65b9\u4e0d\u5728");
                } else {
                    hero.leader = hero.id;
                    for (Session s : party(session)) {
                        s.send(0x0A001001, member(other.hero));
                        other.send(0x0A001001, member(s.hero));
                    }
                    other.hero.leader = hero.id;
                    for (Session s : party(session)) {
                        s.send(0x0A001004, body().l(hero.id));
                    }
                    notice(session, other.hero.name + "\u52a0\u5165\u961f\u4f0d");
                }
                return true;
            }
            case 0x0A000002: // the leader puts a member out: its decimal id
            case 0x0A000003: { // leave the party; the leader leaving breaks it up
                long out = type == 0x0A000003 ? hero.id : Long.parseLong(GameServer.text(raw).trim());
                long leader = hero.leader;
                List<Session> party = party(session);
                String name = null;
                for (Session s : party) {
                    name = s.hero.id == out ? s.hero.name : name;
                }
                if (name == null || type == 0x0A000002 && (leader != hero.id || out == hero.id)) {
                    notice(session, "\u4e0d\u80fd\u8fd9\u6837\u505a");
                    return true;
                }
                for (Session s : party) {
                    if (out == leader || s.hero.id == out) {
                        s.send(0x0A001003, body());
                    } else {
                        s.send(0x0A001002, body().l(out));
                    }
                }
                for (Session s : party) {
                    s.hero.leader = out == leader || s.hero.id == out ? 0 : leader;
                }
                notice(session, name + "\u79bb\u5f00\u961f\u4f0d");
                return true;
            }
            case 0x20000000: // pet out
                if (hero.pet != 0 || hero.merged) {
                    notice(session, "\u5ba0\u7269\u5df2\u5728");
                } else {
                    hero.pet = 5000000 + hero.id;
                    petOut(session, hero);
                }
                return true;
            case 0x20000001: // pet rest: back to its owner, then gone
                if (hero.pet != 0) {
                    toMap(session, 0x20001003, body().l(hero.pet));
                    toMap(session, 0x20001002, body().l(hero.pet));
                    hero.pet = 0;
                }
                return true;
            case 0x2000000E: { // pet attacks the monster its owner last struck
                World.Thing t = m != null ? m.thing(hero.target) : null;
                if (hero.pet == 0 || t == null || t.hp <= 0) {
                    notice(session, "\u6ca1\u6709\u76ee\u6807");
                } else {
                    strike(session, m, hero.pet, t);
                }
                return true;
            }
            case 0x20000010: // merge: the pet goes into its owner
                if (hero.pet == 0) {
                    notice(session, "\u6ca1\u6709\u5ba0\u7269");
                } else {
                    toMap(session, 0x20001002, body().l(hero.pet));
                    toMap(session, 0x0400100F, body().l(hero.id).s(MERGE_SPRITE));
                    hero.pet = 0;
                    hero.merged = true;
                }
                return true;
            case 0x20000011: // split: the merged pet comes out again
                if (!hero.merged) {
                    notice(session, "\u6ca1\u6709\u5408\u4f53");
                } else {
                    hero.merged = false;
                    hero.pet = 5000000 + hero.id;
                    petOut(session, hero);
                }
                return true;
            case 0x15000008: // board the chariot: the hero rides (state 12), the chariot is its view
                if (hero.chariot == 0 && m != null) {
                    hero.chariot = 6000000 + hero.id;
                    session.send(0x03001005, body().b(12));
                    session.send(0x15001000, chariot(hero, m));
                    GameServer.Body seen = body().b(3);
                    seen.out.write(chariot(hero, m).get());
                    toOthers(session, 0x04001000, seen);
                }
                return true;
            case 0x15000001: // the chariot's cell: short x, short y
                hero.x = in.readShort();
                hero.y = in.readShort();
                if (hero.chariot != 0 && m != null) {
                    toOthers(session, 0x04001002, body().l(hero.chariot).i(World.px(hero.x, hero.y, m.h)).i(World.py(hero.x, hero.y)));
                }
                return true;
            case 0x15000002: { // the chariot loads a corpse on its trailer (icons: the trailer, then one a corpse): long target
                World.Thing t = m != null ? m.thing(in.readLong()) : null;
                if (hero.chariot == 0 || t == null || t.kind != 2 || t.hp > 0) {
                    notice(session, "\u6ca1\u6709\u5c38\u4f53");
                } else {
                    hero.trailer++;
                    toMap(session, 0x04001001, body().l(t.id));
                    toMap(session, 0x15001001, body().l(hero.chariot).b(1 + hero.trailer));
                }
                return true;
            }
            case 0x15000000: // leave the chariot: the hero stands again where it stood
                if (hero.chariot != 0) {
                    toMap(session, 0x04001005, body().l(hero.id).b(0));
                    toMap(session, 0x04001001, body().l(hero.chariot));
                    hero.chariot = 0;
                }
                return true;
            case 0x1500000E: { // the chariot on a door's cells: through it, on foot
                World.Door d = m != null ? door(m, hero.x, hero.y) : null;
                if (d == null) {
                    notice(session, "\u6b64\u5904\u6ca1\u6709\u4f20\u9001\u70b9");
                } else {
                    hero.chariot = 0;
                    session.enter(d.to, d.toX, d.toY);
                }
                return true;
            }
            default:
                return false;
        }
    }

    /** A blow of the hero at a monster: the blow, the damage, its health; the monster strikes back or dies. */
    private static void attack(Session session, World.GameMap m, long id) throws IOException {
        World.Role hero = session.hero;
        World.Thing t = m != null ? m.thing(id) : null;
        if (t == null || t.kind != 2 || t.type >= 1000 || t.hp <= 0) {
            notice(session, "\u65e0\u6cd5\u653b\u51fb");
            return;
        }
        if (!near(hero, t)) {
            notice(session, "\u8ddd\u79bb\u592a\u8fdc");
            return;
        }
        hero.target = t.id;
        strike(session, m, hero.id, t);
        if (t.hp > 0) {
            hero.hp = Math.max(1, hero.hp - BITE);
            toMap(session, 0x05001002, body().l(t.id).l(hero.id));
            session.send(0x05001001, body().l(t.id).b(0).i(BITE));
            session.send(0x03001003, body().i(hero.hp).i(100));
        }
    }

    /** A blow of an attacker (the hero or its pet) at a monster; at 0 health it dies and respawns later. */
    private static void strike(Session session, World.GameMap m, long attacker, World.Thing t) throws IOException {
        t.hp = Math.max(0, t.hp - HIT);
        toMap(session, 0x05001002, body().l(attacker).l(t.id));
        toMap(session, 0x05001000, body().l(t.id).b(0).i(HIT));
        toMap(session, 0x04001004, body().l(t.id).i(t.hp).i(100));
        if (t.hp == 0) {
            toMap(session, 0x04001008, body().l(t.id).b(1));
            toMap(session, 0x04001005, body().l(t.id).b(2));
            toMap(session, 0x25010000, body().b(0).l(t.id).i(World.px(t.x, t.y, m.h)).i(World.py(t.x, t.y)).i(CORPSE_SPRITE));
            respawnLater(session.server, m, t);
        }
    }

    /** After RESPAWN_MS the corpse and its mark go, and the monster stands again at full health where it first stood. */
    private static void respawnLater(GameServer server, World.GameMap m, World.Thing t) {
        Thread respawn = new Thread(() -> {
            try {
                Thread.sleep(RESPAWN_MS);
                synchronized (server.world) {
                    t.hp = 100;
                    GameServer.Body mark = body().l(t.id);
                    GameServer.Body gone = body().l(t.id);
                    GameServer.Body back = Session.thing(t.kind, t.id, t.name, t.x, t.y, t.type, t.appearance, m.h);
                    synchronized (server.sessions) {
                        for (Session s : server.sessions) {
                            if (s.hero != null && s.hero.map.equals(m.id)) {
                                s.send(0x25010001, mark);
                                s.send(0x04001001, gone);
                                s.send(0x04001000, back);
                            }
                        }
                    }
                }
            } catch (InterruptedException | IOException e) {
                // the server went away
            }
        }, "respawn");
        respawn.setDaemon(true);
        respawn.start();
    }

    /** The heroes of the session's party, itself included. */
    private static List<Session> party(Session session) {
        List<Session> party = new ArrayList<>();
        synchronized (session.server.sessions) {
            for (Session s : session.server.sessions) {
                if (s.hero != null && session.hero.leader != 0 && s.hero.leader == session.hero.leader) {
                    party.add(s);
                }
            }
        }
        return party;
    }

    /** A party member (0x0A001001): id, name, hp/mp, level, appearance. */
    private static GameServer.Body member(World.Role r) throws IOException {
        return body().l(r.id).u(r.name).i(r.hp).i(100).i(r.maxHp).i(100).s(r.level).u(r.appearance);
    }

    /** The pet (0x20001000): id, owner, level, name, type, colour; then its greeting. */
    private static void petOut(Session session, World.Role hero) throws IOException {
        toMap(session, 0x20001000, body().l(hero.pet).l(hero.id).s(1).u("\u5c0f\u72fc").s(3).i(0x55AAFF));
        toMap(session, 0x20001005, body().l(hero.pet).u("\u4e3b\u4eba\u597d"));
    }

    /** The chariot record after its id (Chariot.readState): pos, dead, variant, level, name, a short, hp/mp, step, appearance. */
    private static GameServer.Body chariot(World.Role hero, World.GameMap m) throws IOException {
        return body().l(hero.chariot).i(World.px(hero.x, hero.y, m.h)).i(World.py(hero.x, hero.y)).b(0).b(0).s(1)
                .u("\u6218\u8f66").s(0).i(100).i(100).i(100).i(100).b(8).u("");
    }

    private static World.Door door(World.GameMap m, int x, int y) {
        for (World.Door d : m.doors) {
            if (x >= d.x && x <= d.x + 1 && y >= d.y && y <= d.y + 1) {
                return d;
            }
        }
        return null;
    }

    private static boolean near(World.Role hero, World.Thing t) {
        return Math.abs(hero.x - t.x) <= REACH && Math.abs(hero.y - t.y) <= REACH;
    }

    /** To every hero on the session's map, itself included. */
    private static void toMap(Session session, int type, GameServer.Body b) {
        send(session, type, b, true);
    }

    /** To every other hero on the session's map. */
    static void toOthers(Session session, int type, GameServer.Body b) {
        send(session, type, b, false);
    }

    private static void send(Session session, int type, GameServer.Body b, boolean self) {
        synchronized (session.server.sessions) {
            for (Session s : session.server.sessions) {
                if ((self || s != session) && s.hero != null && s.hero.map.equals(session.hero.map)) {
                    s.send(type, b);
                }
            }
        }
    }
}
