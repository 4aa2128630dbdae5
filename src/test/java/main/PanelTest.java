package main;

import static main.Driver.HOSTS;
import static main.Driver.app;
import static main.Driver.connect;
import static main.Driver.field;
import static main.Driver.launch;
import static main.Driver.shot;
import static main.Driver.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import app.game.BlockContainer;
import app.game.Form;
import app.game.FormNode;
import app.game.Image;
import app.game.MenuItem;
import app.game.UiRenderer;
import game.ObjectManager;
import game.SkillBar;
import game.Unit;
import port.DeviceSurface;
import port.Play;
import port.PortRunner;
import stubs.GameServer;

/**
 * Skills and the quick bar (B11), the quick commands 50-78 (B12) and the server-driven forms (B17),
 * through the start chain against the game server stand-in; the client's requests are seen on a
 * loopback relay between the two.
 */
@RunWith(PortRunner.class)
@Config(shadows = DeviceSurface.class)
public class PanelTest {
    private static final String HEAL = "0:heal:\u6cbb\u7597:201";
    private GameServer server;
    private Relay relay;

    private void start() throws Exception {
        server = new GameServer(0);
        relay = new Relay(server.port());
        launch(HOSTS);
        connect(relay.port());
        enter();
    }

    private void enter() throws Exception {
        Driver.enter(0);
        assertTrue(until(() -> SkillBar.skillTable != null && ObjectManager.findObject(3002) != null));
        Play.wait(app, 3);
    }

    /** Taps an item of an open form, as a finger does. */
    private void tap(String form, String item) throws Exception {
        Form f = GameCanvas.instance.findScreen(form);
        FormNode node = f.findByName(item);
        f.setFocusItem(node);
        node.onPointer(1, 1);
        Play.wait(app, 1);
    }

    /** Puts a slot string on bar 0 slot 0 and presses its key. */
    private void press(String slot) throws Exception {
        GameCanvas.instance.setScreen((Form) null);
        SkillBar.getInstance().slots[0][0] = slot;
        Play.step(app, "key 1");
        Play.wait(app, 2);
    }

    private static String notices() {
        return field("chatQueue").toString();
    }

    private static String title(String form, String item) {
        return ((MenuItem) GameCanvas.instance.findScreen(form).findByName(item)).getTitle();
    }

    @After
    public void end() throws Exception {
        Play.stop();
        if (relay != null) {
            relay.close();
        }
        if (server != null) {
            server.close();
        }
    }

    @Test
    public void theQuickBarIsLaidOutSavedPerRoleAndItsSkillCast() throws Exception {
        start();
        // the class skills and the hero's levels came with the entry
        assertEquals(3, SkillBar.skillTable.records.length);
        assertEquals(1, SkillBar.findSkill("heal").points);
        assertEquals(0, SkillBar.findSkill("bolt").points);
        // the menu's quick-key form: the skills on offer and the 3x9 bar
        GameCanvas.instance.onAction("g:import");
        assertNotNull(GameCanvas.instance.findScreen("ssk"));
        assertEquals("2:56:142:\u4efb\u52a1", ((MenuItem) GameCanvas.instance.findScreen("ssk").findByName("0a")).value2);
        tap("ssk", HEAL);
        tap("ssk", "1a");
        shot("quickbar");
        GameCanvas.instance.findScreen("ssk").getScript().run("save()");
        assertEquals(HEAL, SkillBar.getInstance().slots[0][1]);
        // kept in the role's own store
        assertTrue(new String(GameData.readRawBytes("1001"), StandardCharsets.UTF_8).startsWith("2:56:142:\u4efb\u52a1," + HEAL + ","));
        // its key casts it at once (no cast time): the cast and the skill are sent with the slot
        GameCanvas.instance.setScreen((Form) null);
        Play.step(app, "key 2");
        assertTrue(relay.waitFor(0x07000004, new byte[] {0, 1}));
        assertTrue(relay.waitFor(0x07000001, new byte[] {0, 1}));
        assertTrue(SkillBar.getInstance().cooldowns[0][1] > GameCanvas.currentTime + 3000);
        // back on the role list and in again: the bar is read from the role's store
        GameCanvas.instance.onAction("g:exit:1");
        assertTrue(until(() -> GameCanvas.gameState == 100 && GameCanvas.instance.findScreen("sr") != null));
        SkillBar.getInstance().slots[0][1] = "-1:-1:-1:-1";
        enter();
        assertEquals(HEAL, SkillBar.getInstance().slots[0][1]);
    }

    @Test
    public void aCastWaitsForManaCooldownRangeAndItsCastTime() throws Exception {
        start();
        SkillBar hero = SkillBar.getInstance();
        Unit wolf = (Unit) ObjectManager.findObject(3002);
        ObjectManager.setTarget(wolf, true);
        // too little mana for the heal (20)
        hero.mp = 19;
        press(HEAL);
        assertFalse(relay.waitFor(0x07000004, null));
        // enough: cast, then its cooldown holds the next one back
        hero.mp = 100;
        press(HEAL);
        assertTrue(relay.waitFor(0x07000004, null));
        relay.clear();
        press(HEAL);
        assertFalse(relay.waitFor(0x07000004, null));
        // the fire ball is struck at range: not while the wolf is far off
        ObjectManager.setTarget(wolf, true);
        press("0:fire:\u706b\u7403:200");
        assertFalse(relay.waitFor(0x07000004, null));
        // next to it: a cast of one second, then the skill
        wolf.setPosition(hero.worldX, hero.worldY);
        wolf.resetPath();
        ObjectManager.setTarget(wolf, true);
        press("0:fire:\u706b\u7403:200");
        assertTrue(relay.waitFor(0x07000004, null));
        assertEquals(100, hero.state);
        assertTrue(relay.waitFor(0x07000001, null));
        assertEquals(0, hero.state);
    }

    @Test
    public void skillsAreLearnedOnThePanelWhilePointsLast() throws Exception {
        start();
        // the menu's skill entry asks for the panel
        GameCanvas.instance.onAction("r:7000000");
        assertTrue(until(() -> GameCanvas.instance.findScreen("sk") != null));
        assertEquals("\u96f7\u51fb 0\u7ea7", title("sk", "2"));
        GameCanvas.instance.onAction("r:7000002:bolt");
        // the level, the points, and the panel's item replaced
        assertTrue(until(() -> SkillBar.findSkill("bolt").points == 1 && SkillBar.getInstance().totalPoints == 0));
        assertTrue(until(() -> "\u96f7\u51fb 1\u7ea7".equals(title("sk", "2"))));
        assertTrue(until(() -> notices().contains("\u96f7\u51fb 1\u7ea7")));
        shot("skills");
        // its details: cast, cooldown, mana and the skill before it
        tap("sk", "2");
        assertNotNull(GameCanvas.instance.findScreen("skd"));
        // no points left
        GameCanvas.instance.onAction("r:7000002:heal");
        assertTrue(until(() -> notices().contains("\u6280\u80fd\u70b9\u4e0d\u8db3")));
        assertEquals(1, SkillBar.findSkill("heal").points);
    }

    @Test
    public void theDefaultLayoutComesBackAndTheAutoSkillRepeats() throws Exception {
        start();
        GameCanvas.instance.onAction("g:import");
        tap("ssk", HEAL);
        tap("ssk", "0a");
        GameCanvas.instance.findScreen("ssk").getScript().run("save()");
        assertEquals(HEAL, SkillBar.getInstance().slots[0][0]);
        GameCanvas.instance.setScreen((Form) null);
        // reset: the form's bar goes back to the default layout, which is saved
        GameCanvas.instance.onAction("g:import");
        GameCanvas.instance.onAction("g:rbk");
        GameCanvas.instance.findScreen("ssk").getScript().run("save()");
        assertEquals("2:56:142:\u4efb\u52a1", SkillBar.getInstance().slots[0][0]);
        GameCanvas.instance.setScreen((Form) null);
        // auto-skill: the heal on the attack key, every 2 seconds while there is a target
        GameCanvas.instance.onAction("g:popAutoSk");
        assertNotNull(GameCanvas.instance.findScreen("ask"));
        Form ask = GameCanvas.instance.findScreen("ask");
        for (Object node : BlockContainer.collectLeaves(ask, null)) {
            if (node instanceof MenuItem && String.valueOf(((MenuItem) node).value2).startsWith(HEAL + ":")) {
                ask.setFocusItem((FormNode) node);
                ((FormNode) node).onPointer(1, 1);
            }
        }
        ((Image) ask.findByName("t")).setValue("2");
        ask.getScript().run("go()");
        assertEquals(HEAL, SkillBar.getInstance().slots[0][4]);
        assertEquals(2, SkillBar.getInstance().delaySeconds);
        GameCanvas.instance.setScreen((Form) null);
        // the wolf on the hero's cell, so the attack key keeps it as the target
        Unit wolf = (Unit) ObjectManager.findObject(3002);
        wolf.setPosition(SkillBar.getInstance().worldX, SkillBar.getInstance().worldY);
        wolf.resetPath();
        Play.wait(app, 3);
        ObjectManager.setTarget(wolf, true);
        Play.step(app, "key DPAD_CENTER");
        assertTrue(relay.waitFor(0x07000004, new byte[] {0, 4}));
        relay.clear();
        // again when its cooldown (5 s) is over, with no key pressed
        assertTrue(Play.waitFor(app, () -> relay.count(0x07000004) > 0, 80));
    }

    @Test
    public void theQuickCommandsSendTheirRequestsAndShowTheAnswers() throws Exception {
        start();
        String[] e = new String[79];
        for (String[] entry : GameData.skillEntries) {
            e[Integer.parseInt(UiRenderer.getField(entry[0], 1))] = entry[0];
        }
        press(e[50]); // gather: a notice
        assertTrue(until(() -> notices().contains("\u91c7\u96c6")));
        press(e[51]); // fuse: its form
        assertTrue(until(() -> GameCanvas.instance.findScreen("fuse") != null));
        press(e[52]); // bag: its icon, then the bag
        assertTrue(until(() -> GameCanvas.instance.findScreen("bag") != null));
        Field named = UiRenderer.class.getDeclaredField("namedImages");
        named.setAccessible(true);
        assertNotNull(((Hashtable<?, ?>) named.get(null)).get("bag0"));
        press(e[53]); // character: the templated form
        assertTrue(until(() -> GameCanvas.instance.findScreen("ch") != null));
        press(e[54]); // team: the client's own form
        assertNotNull(GameCanvas.instance.findScreen("team"));
        press(e[55]); // friends
        assertTrue(until(() -> GameCanvas.instance.findScreen("fr") != null));
        press(e[56]); // quests
        assertTrue(until(() -> GameCanvas.instance.findScreen("qs") != null));
        press(e[57]); // mount: a notice
        assertTrue(until(() -> notices().contains("\u5750\u9a91")));
        byte mode = game.GameObject.mode;
        press(e[58]); // display mode: the next one, told
        assertEquals((mode + 1) % 7, game.GameObject.mode);
        press(e[60]); // red potion: stance 0, and 20 s before the next
        assertTrue(relay.waitFor(0x06000019, new byte[] {0}));
        assertTrue(SkillBar.getInstance().cooldowns[0][0] > GameCanvas.currentTime + 15000);
        press(e[64]); // auto-path: a waypoint beside the wolf
        assertTrue(until(() -> notices().contains("\u81ea\u52a8\u5bfb\u5f84")));
        press(e[70]); // mail
        assertTrue(until(() -> GameCanvas.instance.findScreen("mail") != null));
        press(e[74]); // pet out
        assertTrue(relay.waitFor(0x20000000, ":".getBytes(StandardCharsets.UTF_8)));
        press(e[77]); // pet merge, split
        assertTrue(relay.waitFor(0x20000010, new byte[0]));
        press(e[78]);
        assertTrue(relay.waitFor(0x20000011, new byte[0]));
        // report the other player: the answer is a message box
        ObjectManager.setTarget((Unit) ObjectManager.findObject(2002), true);
        press(e[76]);
        assertTrue(relay.waitFor(0x23000001, "1:2002".getBytes(StandardCharsets.UTF_8)));
        assertTrue(until(() -> GameCanvas.instance.findScreen("msg") != null));
        shot("report");
        GameCanvas.instance.setScreen((Form) null);
        press(e[73]); // chariot, last: the hero rides it
        assertTrue(relay.waitFor(0x15000008, ":".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void pushedFormsArePatchedReplacedAndClosedByTheirItems() throws Exception {
        start();
        // mail: a letter takes the panel's place, and its delete closes it
        GameCanvas.instance.onAction("r:d000000");
        assertTrue(until(() -> GameCanvas.instance.findScreen("mail") != null));
        tap("mail", "m0");
        assertTrue(until(() -> GameCanvas.instance.findScreen("mr") != null));
        assertNull(GameCanvas.instance.findScreen("mail"));
        shot("letter");
        GameCanvas.instance.onAction("r:d000002:0");
        assertTrue(until(() -> GameCanvas.instance.findScreen("mr") == null && notices().contains("\u5220\u9664")));
        // quests: taking one replaces its item, giving it up removes it
        GameCanvas.instance.onAction("r:b000005");
        assertTrue(until(() -> GameCanvas.instance.findScreen("qs") != null));
        tap("qs", "q0");
        assertTrue(until(() -> title("qs", "q0").contains("\u5df2\u63a5\u53d7")));
        tap("qs", "q0");
        assertTrue(until(() -> GameCanvas.instance.findScreen("qs").findByName("q0") == null));
        GameCanvas.instance.setScreen((Form) null);
        // friends: a known name is added to the list, an unknown one is refused
        GameCanvas.instance.onAction("r:9000004");
        assertTrue(until(() -> GameCanvas.instance.findScreen("fr") != null));
        GameCanvas.instance.onAction("r:9000005:n=\u8def\u4eba");
        assertTrue(until(() -> GameCanvas.instance.findScreen("fr").findByName("f0") != null));
        GameCanvas.instance.onAction("r:9000005:n=nobody");
        assertTrue(until(() -> notices().contains("\u67e5\u65e0\u6b64\u4eba")));
        assertNull(GameCanvas.instance.findScreen("fr").findByName("f1"));
        // the back key leaves the panel for the world, as it leaves the game's own forms
        Driver.key("SOFT_RIGHT");
        assertNull(GameCanvas.instance.findScreen("fr"));
    }

    @Test
    public void aTemplatedFormIsAskedForOnceAndFilledFromItsValues() throws Exception {
        start();
        GameCanvas.instance.onAction("u:3000002");
        assertTrue(until(() -> GameCanvas.instance.findScreen("ch") != null));
        assertEquals(1, relay.count(0x01000019));
        Form ch = GameCanvas.instance.findScreen("ch");
        assertNotNull(GameCanvas.templatePieces.get("ch"));
        shot("character");
        GameCanvas.instance.setScreen((Form) null);
        // the second time the template is at hand
        GameCanvas.instance.onAction("u:3000002");
        assertTrue(until(() -> GameCanvas.instance.findScreen("ch") != null));
        Play.wait(app, 3);
        assertEquals(1, relay.count(0x01000019));
        assertTrue(ch != GameCanvas.instance.findScreen("ch"));
        assertEquals("\u82f1\u96c4\u6751\u5e84", String.join("", (String[]) GameCanvas.templateValues.get("ch")).replaceAll("null|[0-9]", ""));
    }

    @Test
    public void theServersGuideClicksThroughTheMenu() throws Exception {
        start();
        GameCanvas.instance.onAction("r:7000000");
        assertTrue(until(() -> GameCanvas.instance.findScreen("sk") != null));
        // the panel's quick-key item: the server names the menu item to click, and the client does
        GameCanvas.instance.onAction("r:7000003");
        assertTrue(until(() -> GameCanvas.instance.findScreen("ssk") != null));
        assertTrue(GameCanvas.pendingForms.isEmpty());
    }

    /** A loopback relay between the client and the stand-in that keeps the client's requests. */
    static final class Relay {
        private final ServerSocket socket;
        private final List<Object[]> sent = new ArrayList<>();
        private final List<Socket> open = new ArrayList<>();

        Relay(int target) throws IOException {
            socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            Thread accept = new Thread(() -> {
                try {
                    while (true) {
                        Socket client = socket.accept();
                        Socket up = new Socket(InetAddress.getLoopbackAddress(), target);
                        synchronized (open) {
                            open.add(client);
                            open.add(up);
                        }
                        pump(up.getInputStream(), client.getOutputStream());
                        Thread t = new Thread(() -> {
                            try {
                                DataInputStream in = new DataInputStream(client.getInputStream());
                                java.io.DataOutputStream out = new java.io.DataOutputStream(up.getOutputStream());
                                while (true) {
                                    int type = in.readInt();
                                    byte[] body = new byte[in.readInt()];
                                    in.readFully(body);
                                    synchronized (sent) {
                                        sent.add(new Object[] {type, body});
                                    }
                                    out.writeInt(type);
                                    out.writeInt(body.length);
                                    out.write(body);
                                    out.flush();
                                }
                            } catch (IOException e) {
                                // closed
                            }
                        });
                        t.setDaemon(true);
                        t.start();
                    }
                } catch (IOException e) {
                    // closed
                }
            });
            accept.setDaemon(true);
            accept.start();
        }

        private static void pump(InputStream in, OutputStream out) {
            Thread t = new Thread(() -> {
                byte[] b = new byte[4096];
                try {
                    for (int n; (n = in.read(b)) > 0; ) {
                        out.write(b, 0, n);
                        out.flush();
                    }
                } catch (IOException e) {
                    // closed
                }
            });
            t.setDaemon(true);
            t.start();
        }

        int port() {
            return socket.getLocalPort();
        }

        int count(int type) {
            int n = 0;
            synchronized (sent) {
                for (Object[] m : sent) {
                    n += (int) m[0] == type ? 1 : 0;
                }
            }
            return n;
        }

        void clear() {
            synchronized (sent) {
                sent.clear();
            }
        }

        /** Whether the client sent that request (with that body, unless null) within 2 s. */
        boolean waitFor(int type, byte[] body) throws Exception {
            for (int i = 0; i < 20; i++) {
                synchronized (sent) {
                    for (Object[] m : sent) {
                        if ((int) m[0] == type && (body == null || java.util.Arrays.equals(body, (byte[]) m[1]))) {
                            return true;
                        }
                    }
                }
                Thread.sleep(100);
            }
            return false;
        }

        void close() throws IOException {
            socket.close();
            synchronized (open) {
                for (Socket s : open) {
                    s.close();
                }
            }
        }
    }
}
