package stubs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import javax.imageio.ImageIO;

/**
 * The game server stand-in's answers to skills, the quick commands' panels and server-driven forms.
 * The hero's class has the skills of SKILLS (its levels and points are kept per role); the panels
 * are forms pushed whole (0x01001004), patched (0x01001006) by the requests their items send, a
 * templated form (character), a guide that clicks through the menu (0x01001010) and notices.
 */
final class Panels {
    /**
     * The class skills, as RecordTable reads them: name, title, description, skillKind (0 passive,
     * 1 active, 2 struck at range), needed level, parent skill and its level, placement (0 on the
     * caster, 2 on the target), cast seconds, cooldown seconds, effect sprite, target (1 a foe,
     * 2 anyone), mana at level 1, mana per level, icon.
     */
    static final Object[][] SKILLS = {
        {"fire", "\u706b\u7403", "\u8fdc\u5904\u7684\u654c\u4eba\u53d7\u706b\u7130\u4f24\u5bb3", 2, 1, "-1", 0, 2, 1, 3, 163, 1, 10, 5, 200},
        {"heal", "\u6cbb\u7597", "\u6062\u590d\u81ea\u8eab\u751f\u547d", 1, 1, "-1", 0, 0, 0, 5, 99, 2, 20, 10, 201},
        {"bolt", "\u96f7\u51fb", "\u53ec\u96f7\u51fb\u6253\u654c\u4eba", 1, 2, "fire", 1, 2, 0, 8, 163, 1, 30, 10, 202},
    };
    /** The character panel's template (0x01001011) and its placeholders' values, in order. */
    static final String ROLE_TEMPLATE = "<form nm='ch' tl='{name}'>\u7b49\u7ea7 {lev}`\u751f\u547d {hp}/{mhp}`\u5730\u56fe {map}</form>";
    static final String[] ROLE_FIELDS = {"name", "lev", "hp", "mhp", "map"};

    private Panels() {
    }

    private static GameServer.Body body() {
        return new GameServer.Body();
    }

    /** Answers the request if it is one of these; false otherwise. */
    static boolean answer(Session session, int type, DataInputStream in, byte[] raw) throws IOException {
        World.Role hero = session.hero;
        String text = GameServer.text(raw);
        switch (type) {
            case 0x03000007: // entering the world: the class skills and the hero's levels
                session.send(0x07001004, skillTable());
                session.send(0x07001000, levels(hero));
                return true;
            case 0x07000004: // a cast begins: byte bar, byte slot; the client times it
                return true;
            case 0x07000001: // a skill fires: the others on the map see its effect on the caster
                Combat.toOthers(session, 0x07001001, body().l(hero.id).l(hero.id).b(99));
                return true;
            case 0x07000000: // the skill panel
                form(session, skillPanel(hero));
                return true;
            case 0x07000002: { // learn or raise a skill: its name
                int i = skill(text);
                if (i < 0 || hero.points <= 0) {
                    notice(session, i < 0 ? "\u65e0\u6b64\u6280\u80fd" : "\u6280\u80fd\u70b9\u4e0d\u8db3");
                    return true;
                }
                hero.points--;
                hero.skills[i]++;
                session.send(0x07001009, record(body().b(0).b(hero.skills[i]).u(text), i));
                session.send(0x07001000, levels(hero));
                patch(session, 2, "sk." + i, skillItem(hero, i));
                notice(session, SKILLS[i][1] + " " + hero.skills[i] + "\u7ea7");
                return true;
            }
            case 0x07000003: // guide: the menu's quick-key entry, clicked for the player
                session.send(0x01001010, body().u("main.man"));
                notice(session, "\u8bf7\u8bbe\u7f6e\u5feb\u6377\u952e");
                return true;
            case 0x08000004: // gather
            case 0x08000001: // stop gathering
                notice(session, type == 0x08000004 ? "\u9644\u8fd1\u6ca1\u6709\u53ef\u91c7\u96c6\u7684\u4e1c\u897f" : "\u505c\u6b62\u91c7\u96c6");
                return true;
            case 0x11000009: // fuse
                form(session, "<form nm='fuse' tl='\u878d\u5408'>\u6ca1\u6709\u53ef\u878d\u5408\u7684\u7269\u54c1</form>");
                return true;
            case 0x06000000: { // bag: the icon it shows, then the bag
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB), "png", png);
                session.send(0x0100100F, body().s(1).u("bag0").block(png.toByteArray()));
                form(session, "<form nm='bag' tl='\u80cc\u5305'><a nm='i0' pic='195'>\u836f\u6c34</a></form>");
                return true;
            }
            case 0x06000001: // the bag's page: shown with the bag
                return true;
            case 0x03000002: // character: the values of its template; the client asks for the template once
                GameServer.Body values = body().u("ch").s(ROLE_FIELDS.length);
                for (String v : roleValues(session)) {
                    values.u(v);
                }
                session.send(0x01001012, values);
                return true;
            case 0x01000019: { // a template: then its values, and show it
                if (!text.equals("ch")) {
                    return false;
                }
                session.send(0x01001011, body().u("ch").u(ROLE_TEMPLATE));
                GameServer.Body update = body().u("ch").s(ROLE_FIELDS.length);
                String[] v = roleValues(session);
                for (int i = 0; i < v.length; i++) {
                    update.u(ROLE_FIELDS[i]).u(v[i]);
                }
                session.send(0x01001013, update);
                session.send(0x01001014, body().u("ch"));
                return true;
            }
            case 0x09000004: { // friends, and a field to add one
                StringBuilder f = new StringBuilder("<form nm='fr' tl='\u597d\u53cb'>");
                for (int i = 0; i < hero.friends.size(); i++) {
                    f.append("<a nm='f").append(i).append("'>").append(hero.friends.get(i)).append("</a><br/>");
                }
                form(session, f.append("\u540d\u5b57<i nm='n' t='e' len='12'/><br/><a type='but' cmd='r:9000005'>\u6dfb\u52a0</a></form>").toString());
                return true;
            }
            case 0x09000005: { // add a friend: "n=<name>", a role or a player on the map
                String name = text.substring(text.indexOf('=') + 1);
                if (!known(session, name) || hero.friends.contains(name)) {
                    notice(session, "\u67e5\u65e0\u6b64\u4eba");
                    return true;
                }
                hero.friends.add(name);
                patch(session, 0, "fr.n", "<a nm='f" + (hero.friends.size() - 1) + "'>" + name + "</a>");
                notice(session, "\u5df2\u6dfb\u52a0\u597d\u53cb " + name);
                return true;
            }
            case 0x0B000005: // quests
                form(session, "<form nm='qs' tl='\u4efb\u52a1'>" + questItem(hero) + "</form>");
                return true;
            case 0x0B000006: // take the quest
            case 0x0B000007: // give it up
                hero.quests[0] = type == 0x0B000006;
                if (hero.quests[0]) {
                    patch(session, 2, "qs.q0", questItem(hero));
                } else {
                    patch(session, 1, "qs.q0", "");
                }
                notice(session, (hero.quests[0] ? "\u63a5\u53d7" : "\u653e\u5f03") + "\u4efb\u52a1");
                return true;
            case 0x17000000: // mount
                notice(session, "\u60a8\u8fd8\u6ca1\u6709\u5750\u9a91");
                return true;
            case 0x0C000003: { // auto-path: to the nearest monster on the map
                World.GameMap m = session.world.map(hero.map);
                World.Thing near = null;
                for (World.Thing t : m != null ? m.things : new java.util.ArrayList<World.Thing>()) {
                    if (t.kind == 2 && t.type < 1000 && (near == null || dist(hero, t) < dist(hero, near))) {
                        near = t;
                    }
                }
                if (near == null) {
                    notice(session, "\u9644\u8fd1\u6ca1\u6709\u76ee\u6807");
                } else {
                    session.send(0x0300100A, body().i(1).s(near.x - 1).s(near.y));
                    notice(session, "\u81ea\u52a8\u5bfb\u5f84: " + near.name);
                }
                return true;
            }
            case 0x0D000000: { // mail: the letters, each opened by its item
                StringBuilder f = new StringBuilder("<form nm='mail' tl='\u4fe1\u4ef6'>");
                for (int i = 0; i < hero.mail.size(); i++) {
                    String from = hero.mail.get(i).split(":")[0];
                    f.append("<a type='menu' nm='m").append(i).append("' cmd='u:d000001:").append(i).append("'>").append(from).append("</a><br/>");
                }
                form(session, f.append(hero.mail.isEmpty() ? "\u6ca1\u6709\u4fe1\u4ef6" : "").append("</form>").toString());
                return true;
            }
            case 0x0D000001: { // read a letter: it takes the mail panel's place
                int i = Integer.parseInt(text.trim());
                String[] letter = hero.mail.get(i).split(":", 2);
                patch(session, 3, "mail.m" + i, "<form nm='mr' tl='" + letter[0] + "'>" + letter[1]
                        + "`<a type='menu' cmd='r:d000002:" + i + "'>\u5220\u9664</a></form>");
                return true;
            }
            case 0x0D000002: // delete a letter: the letter closes
                hero.mail.remove(Integer.parseInt(text.trim()));
                patch(session, 4, "mr.", "");
                notice(session, "\u4fe1\u4ef6\u5df2\u5220\u9664");
                return true;
            case 0x23000001: { // report a player: "1:<id>"
                long id = Long.parseLong(text.substring(text.indexOf(':') + 1));
                session.send(0x01001002, body().u("").u("\u5df2\u4e3e\u62a5 " + name(session, id)));
                return true;
            }
            default:
                return false;
        }
    }

    static void notice(Session session, String text) throws IOException {
        session.send(0x01001003, body().b(2).u(text));
    }

    /** Pushes a whole form (0x01001004: the rest of the body is its XML). */
    static void form(Session session, String xml) throws IOException {
        GameServer.Body b = body();
        b.out.write(xml.getBytes(StandardCharsets.UTF_8));
        session.send(0x01001004, b);
    }

    /** Patches an open form (0x01001006): 0 add, 1 remove, 2 replace, 3 put a form in its place, 4 close. */
    static void patch(Session session, int op, String path, String xml) throws IOException {
        session.send(0x01001006, body().b(op).u(path).u(xml));
    }

    static int skill(String name) {
        for (int i = 0; i < SKILLS.length; i++) {
            if (SKILLS[i][0].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /** A skill's record, as RecordTable reads it (0x07001004, 0x07001009). */
    static GameServer.Body record(GameServer.Body b, int i) throws IOException {
        Object[] s = SKILLS[i];
        return b.b(0).u((String) s[0]).u((String) s[1]).u((String) s[2]).b(0).b((int) s[3]).b((int) s[4]).u((String) s[5])
                .b((int) s[6]).b((int) s[7]).b((int) s[8]).s((int) s[9]).s((int) s[10]).b((int) s[11]).b(-1)
                .s((int) s[12]).s((int) s[13]).s((int) s[14]);
    }

    /** 0x07001004: short length + gzip of the record count and the records. */
    static GameServer.Body skillTable() throws IOException {
        GameServer.Body records = body().b(SKILLS.length);
        for (int i = 0; i < SKILLS.length; i++) {
            record(records, i);
        }
        byte[] z = GameServer.gzip(records.get());
        GameServer.Body b = body().s(z.length);
        b.out.write(z);
        return b;
    }

    /** 0x07001000: the points, a byte the client skips, a level per skill. */
    static GameServer.Body levels(World.Role hero) throws IOException {
        GameServer.Body b = body().b(hero.points).b(0);
        for (byte level : hero.skills) {
            b.b(level);
        }
        return b;
    }

    /** The skill panel: points, per skill its item (field 8 of its value is the name, for g:skill2) and a learn button. */
    static String skillPanel(World.Role hero) {
        StringBuilder f = new StringBuilder("<form nm='sk' tl='\u6280\u80fd'>\u6280\u80fd\u70b9 <a nm='skillPoints' val='")
                .append(hero.points).append("'>").append(hero.points).append("</a><br/>");
        for (int i = 0; i < SKILLS.length; i++) {
            f.append(skillItem(hero, i)).append("<a type='but' cmd='r:7000002:").append(SKILLS[i][0]).append("'>\u5347\u7ea7</a><br/>");
        }
        return f.append("<a type='menu' cmd='r:7000003'>\u8bbe\u7f6e\u5feb\u6377\u952e</a></form>").toString();
    }

    static String skillItem(World.Role hero, int i) {
        return "<a type='menu' nm='" + i + "' val='" + hero.skills[i] + ":0:0:0:0:0:0:0:" + SKILLS[i][0] + "' cmd='g:skill2'>"
                + SKILLS[i][1] + " " + hero.skills[i] + "\u7ea7</a>";
    }

    static String questItem(World.Role hero) {
        return hero.quests[0] ? "<a type='menu' nm='q0' cmd='r:b000007:0'>\u6e05\u9664\u91ce\u72fc(\u5df2\u63a5\u53d7)</a>"
                : "<a type='menu' nm='q0' cmd='r:b000006:0'>\u6e05\u9664\u91ce\u72fc</a>";
    }

    static String[] roleValues(Session session) {
        World.Role hero = session.hero;
        World.GameMap m = session.world.map(hero.map);
        return new String[] {hero.name, Integer.toString(hero.level), Integer.toString(hero.hp), Integer.toString(hero.maxHp),
            m != null ? m.title : World.BIG_TITLE};
    }

    static int dist(World.Role hero, World.Thing t) {
        return Math.abs(hero.x - t.x) + Math.abs(hero.y - t.y);
    }

    /** The name of a role or of a thing on the hero's map. */
    static String name(Session session, long id) {
        for (World.Role r : session.world.roles) {
            if (r.id == id) {
                return r.name;
            }
        }
        World.GameMap m = session.world.map(session.hero.map);
        World.Thing t = m != null ? m.thing(id) : null;
        return t != null ? t.name : Long.toString(id);
    }

    static boolean known(Session session, String name) {
        for (World.Role r : session.world.roles) {
            if (r.name.equals(name)) {
                return true;
            }
        }
        World.GameMap m = session.world.map(session.hero.map);
        for (World.Thing t : m != null ? m.things : new java.util.ArrayList<World.Thing>()) {
            if (t.kind == 0 && t.name.equals(name)) {
                return true;
            }
        }
        return false;
    }
}
