package main;

import static main.Driver.HOSTS;
import static main.Driver.app;
import static main.Driver.enter;
import static main.Driver.field;
import static main.Driver.key;
import static main.Driver.launch;
import static main.Driver.press;
import static main.Driver.shot;
import static main.Driver.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import app.game.BlockContainer;
import app.game.Form;
import app.game.MenuItem;
import app.map.PacketCodec;
import app.map.TileMap;
import app.map.WorldMap;
import game.ObjectManager;
import game.SkillBar;
import port.DeviceSurface;
import port.Play;
import port.PortRunner;
import stubs.GameServer;

/** The jobs of the game world, through the start chain, against the game server stand-in on loopback. */
@RunWith(PortRunner.class)
@Config(shadows = DeviceSurface.class)
public class WorldTest {
    private GameServer server;

    private void start() throws Exception {
        server = new GameServer(0);
        launch(HOSTS);
    }

    /** Connects as the server list does and waits for the role list. */
    private void connect() throws Exception {
        connect(false);
    }

    private void connect(boolean remember) throws Exception {
        // the account the passport step leaves behind ("get" keeps the name and password)
        GameCanvas.instance.onAction("g:get:hero:pw");
        if (remember) {
            // as a passport login leaves it, so the server is remembered
            Field requested = GameCanvas.class.getDeclaredField("loginRequested");
            requested.setAccessible(true);
            requested.set(null, true);
        }
        GameCanvas.instance.onAction("n:127.0.0.1:" + server.port() + ":1:test");
        assertTrue(until(() -> GameCanvas.gameState == 100 && GameCanvas.instance.findScreen("sr") != null));
    }

    @After
    public void end() throws Exception {
        Play.stop();
        if (server != null) {
            server.close();
        }
    }

    @Test
    public void connectRemembersTheServerChoosesAndWalksWithKeys() throws Exception {
        start();
        connect(true);
        shot("roles");
        assertEquals(2, PacketProtocol.roleInfo.length);
        assertEquals("\u82f1\u96c4", PacketProtocol.roleInfo[0][0]);
        Field info = GameCanvas.class.getDeclaredField("loginInfo");
        info.setAccessible(true);
        assertEquals("127.0.0.1:" + server.port() + ":1:test", ((String[]) info.get(null))[0]);
        enter(0);
        Play.wait(app, 5);
        shot("world");
        assertEquals("1", TileMap.currentMapId);
        assertEquals(20, TileMap.width);
        // the NPC, the monster, the other player and the item stand there, and the NPC is on the minimap
        assertNotNull(ObjectManager.findObject(3001));
        assertNotNull(ObjectManager.findObject(3002));
        assertNotNull(ObjectManager.findObject(2002));
        assertNotNull(ObjectManager.findObject(4001));
        short row = SkillBar.getInstance().row;
        short col = SkillBar.getInstance().col;
        for (int i = 0; i < 6; i++) {
            key("DPAD_RIGHT");
        }
        Play.wait(app, 12);
        shot("walked");
        assertTrue(row != SkillBar.getInstance().row || col != SkillBar.getInstance().col);
        // the server was told where the hero went (move sync)
        assertTrue(until(() -> server.heroCell(1001)[0] == SkillBar.getInstance().row && server.heroCell(1001)[1] == SkillBar.getInstance().col));
        // the login form offers the remembered server ("上次服务器"), whose item connects again
        GameCanvas.instance.onAction("g:back");
        assertEquals(2, GameCanvas.gameState);
        key("DPAD_CENTER");
        assertTrue(until(() -> GameCanvas.instance.findScreen("logon") != null));
        String last = null;
        for (Object node : BlockContainer.collectLeaves(GameCanvas.instance.findScreen("logon"), null)) {
            if (node instanceof MenuItem && ((MenuItem) node).cmd != null && ((MenuItem) node).cmd.startsWith("n:")) {
                last = ((MenuItem) node).cmd;
            }
        }
        assertEquals("n:127.0.0.1:" + server.port() + ":1:test", last);
        GameCanvas.instance.onAction(last);
        assertTrue(until(() -> GameCanvas.gameState == 100 && GameCanvas.instance.findScreen("sr") != null));
        enter(0);
        assertTrue(until(() -> GameCanvas.gameState == 4));
        assertEquals("1", TileMap.currentMapId);
    }

    @Test
    public void rolesAreCreatedAndDeleted() throws Exception {
        start();
        connect();
        GameCanvas.instance.onAction("g:creatRole");
        assertNotNull(GameCanvas.instance.findScreen("cr"));
        // the create button sends its form's fields; the answer is a new role list
        Form roles = GameCanvas.instance.findScreen("sr");
        GameCanvas.instance.onAction("r:1000002:n=\u65b0\u4eba");
        assertTrue(until(() -> GameCanvas.instance.findScreen("sr") != roles && GameCanvas.instance.findScreen("sr") != null));
        assertEquals(3, PacketProtocol.roleInfo.length);
        assertEquals("\u65b0\u4eba", PacketProtocol.roleInfo[2][0]);
        assertNull(GameCanvas.instance.findScreen("cr"));
        // the delete form's item for role 3
        Form three = GameCanvas.instance.findScreen("sr");
        GameCanvas.instance.onAction("g:del:0:2");
        GameCanvas.instance.onAction("r:1000004:2");
        assertTrue(until(() -> GameCanvas.instance.findScreen("sr") != three && GameCanvas.instance.findScreen("sr") != null));
        assertEquals(2, PacketProtocol.roleInfo.length);
        // the keys pass over the empty slots (角色3–6): they stay on the last role, which is chosen
        key("DPAD_DOWN");
        key("DPAD_DOWN");
        assertEquals("p:1", GameCanvas.instance.findScreen("sr").getFocusItem().getName());
        key("DPAD_CENTER");
        assertTrue(until(() -> GameCanvas.gameState == 4));
    }

    @Test
    public void firstEntryShowsThePoemAndADeadHeroTheDeathNotice() throws Exception {
        start();
        connect();
        Form roles = GameCanvas.instance.findScreen("sr");
        GameCanvas.instance.onAction("r:1000002:n=\u65b0\u4eba");
        assertTrue(until(() -> GameCanvas.instance.findScreen("sr") != roles && GameCanvas.instance.findScreen("sr") != null));
        press("sr", "p:2");
        assertTrue(until(() -> GameCanvas.gameState == 3 && (int) field("loadStep") > 0));
        shot("loading");
        assertTrue(until(() -> GameCanvas.gameState == 8));
        shot("poem");
        Play.step(app, "tap 100 100");
        assertTrue(until(() -> GameCanvas.gameState == 4));
        // back to the roles, then the dead one
        GameCanvas.instance.onAction("g:exit:1");
        assertTrue(until(() -> GameCanvas.gameState == 100 && GameCanvas.instance.findScreen("sr") != null));
        enter(1);
        assertTrue(until(() -> GameCanvas.instance.findScreen("death") != null));
        shot("death");
        // revive in town
        GameCanvas.instance.onAction("g:exit:3");
        assertTrue(until(() -> SkillBar.getInstance().state == 0));
    }

    @Test
    public void tapWalksAPathToTheDoorAndTheDoorChangesTheMap() throws Exception {
        start();
        connect();
        enter(0);
        Play.wait(app, 5);
        // the far cell of the door's square on the screen
        int x = TileMap.tileToScreenX(13, 13) - TileMap.offsetX;
        int y = TileMap.tileToScreenY(13, 13) - TileMap.offsetY;
        Play.step(app, "tap " + x + " " + y);
        // A* walks the hero there, and the door takes it through
        assertTrue(until(() -> "2".equals(TileMap.currentMapId)));
        assertTrue(until(() -> GameCanvas.gameState == 4));
        Play.wait(app, 5);
        shot("cave");
        assertEquals(16, TileMap.width);
        assertEquals(4, SkillBar.getInstance().row);
        assertEquals(8, SkillBar.getInstance().col);
        // back through the cave's door with the keys (one up to two left: toward x - 1): the village comes
        // from the client's map cache (0x02001014)
        for (int i = 0; i < 30 && "2".equals(TileMap.currentMapId); i++) {
            key(i % 3 == 0 ? "DPAD_UP" : "DPAD_LEFT");
        }
        assertTrue(until(() -> "1".equals(TileMap.currentMapId) && GameCanvas.gameState == 4));
        assertEquals(20, TileMap.width);
        assertTrue(TileMap.hasCachedMap("2"));
    }

    @Test
    public void joystickDragWalks() throws Exception {
        start();
        connect();
        enter(0);
        Play.wait(app, 5);
        int x = SkillBar.getInstance().worldX;
        int y = SkillBar.getInstance().worldY;
        int cx = GameCanvas.joystickX, cy = GameCanvas.joystickY;
        Play.step(app, "drag " + cx + " " + cy + " " + (cx + 45) + " " + cy);
        Play.wait(app, 5);
        assertTrue(x != SkillBar.getInstance().worldX || y != SkillBar.getInstance().worldY);
    }

    @Test
    public void worldMapOpensAndTravels() throws Exception {
        start();
        connect();
        enter(0);
        GameCanvas.instance.onAction("g:worldmap");
        assertTrue(until(() -> GameCanvas.gameState == 7));
        assertTrue(until(() -> WorldMap.links != null));
        Play.wait(app, 3);
        shot("worldmap");
        assertEquals("1", WorldMap.links.get("0-0"));
        // travel to the cave, node 1 of the hero's region
        WorldMap.current = 1;
        GameCanvas.instance.onAction("g:world:2");
        assertTrue(until(() -> "2".equals(TileMap.currentMapId) && GameCanvas.gameState == 4));
        // and by "returnNode-current" to the big world, streamed in blocks
        GameCanvas.instance.onAction("g:worldmap");
        assertTrue(until(() -> GameCanvas.gameState == 7));
        WorldMap.current = 2;
        GameCanvas.instance.onAction("g:world:1");
        assertTrue(until(() -> TileMap.gameMode == 1 && GameCanvas.gameState == 4));
        Play.wait(app, 5);
        shot("bigworld");
        assertEquals(180, TileMap.width);
        assertEquals(4, TileMap.board.cells[4]);
        // a block asked for, as the board does when it shifts
        TileMap.board.id = 8;
        PacketCodec.loaded = false;
        GameCanvas.connection.sendCommand(0x02000010, null);
        assertTrue(until(() -> PacketCodec.loaded));
        short row = SkillBar.getInstance().row;
        key("DPAD_DOWN");
        key("DPAD_DOWN");
        Play.wait(app, 5);
        assertTrue(row != SkillBar.getInstance().row || GameCanvas.gameState == 4);
        // the game thread stopped: no frame moves the hero or the board under the checks below
        Thread game = (Thread) field("gameThread");
        Play.stop();
        game.join(10000);
        // a path from a column's top edge to the far end of the column before walks the 178 cells
        // between them (it wrapped across in 2 steps)
        assertEquals(178, TileMap.findPath(10, 0, 9, TileMap.height - 2).size());
        // the hero near the board's upper-left corner: the board shifts diagonally and the centre
        // block moves on whole to the lower-right (a corner overwrote it first)
        short[][] centre = new short[60][];
        for (int r = 0; r < 60; r++) {
            centre[r] = Arrays.copyOfRange(TileMap.tiles[60 + r], 60, 120);
        }
        SkillBar.getInstance().row = 10;
        SkillBar.getInstance().col = 10;
        TileMap.board.step();
        assertEquals(0, TileMap.board.cells[4]);
        for (int r = 0; r < 60; r++) {
            assertArrayEquals(centre[r], Arrays.copyOfRange(TileMap.tiles[120 + r], 120, 180));
        }
        // a big world of 20-cell blocks, the hero at cell 30,30: each block, marked by its
        // attribute, lands whole in its slot, and so do the cached ones the board takes back after
        // moving up and down again (rows of 60 overran the board)
        PacketCodec.handlePacket(0x02001010, body(b -> {
            b.writeUTF("w"); b.writeUTF("t"); b.writeUTF("d");
            b.writeInt(1920); b.writeInt(976); b.writeInt(30); b.writeInt(30); b.writeByte(0);
            b.writeInt(28);
            for (int v : new int[] {60, 60, 64, 32, 8, 20, 20}) {
                b.writeInt(v);
            }
            b.writeByte(0);
        }));
        for (int n = 0; n < 9; n++) {
            int id = n;
            ByteArrayOutputStream gz = new ByteArrayOutputStream();
            try (GZIPOutputStream z = new GZIPOutputStream(gz)) {
                z.write(body(b -> {
                    b.writeUTF("MAP2"); b.writeInt(20); b.writeInt(20); b.writeInt(64); b.writeInt(32); b.writeInt(8);
                    for (int i = 0; i < 400; i++) {
                        b.writeShort(0xC001); b.writeByte(id);
                    }
                }));
            }
            PacketCodec.handlePacket(0x02001011, body(b -> {
                b.writeUTF("w"); b.writeShort(id); b.writeInt(gz.size()); b.write(gz.toByteArray());
            }));
        }
        assertBlocksInPlace();
        SkillBar.getInstance().row = 5;
        SkillBar.getInstance().col = 30;
        TileMap.board.step();
        assertEquals(1, TileMap.board.cells[4]);
        SkillBar.getInstance().row = 55;
        TileMap.board.step();
        assertBlocksInPlace();
    }

    /** Each cell of a board of 20-cell blocks holds its block's number as its attribute (the hero's cell also its mark). */
    private static void assertBlocksInPlace() {
        for (int r = 0; r < 60; r++) {
            for (int c = 0; c < 60; c++) {
                assertEquals(r / 20 * 3 + c / 20, TileMap.attributes[r][c] & 15);
            }
        }
    }

    /** A message body written by these fields. */
    static byte[] body(Fields fields) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        fields.write(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    @Test
    public void chatGoesBackOnItsChannelPrivateToItsTargetAndFiltersHold() throws Exception {
        start();
        connect();
        enter(0);
        Peer peer = new Peer(server.port(), 1);
        // '*' opens the chat form
        key("STAR");
        assertTrue(until(() -> GameCanvas.instance.getScreen() == ChatMessages.chatForm));
        Play.wait(app, 3);
        // world channel: delivered back to the speaker and to the other hero (short words: the
        // panel keeps the last line of a message)
        GameCanvas.instance.onAction("g:say:6:hi:0:");
        assertTrue(until(() -> ChatMessages.messages.toString().contains("hi")));
        assertTrue(peer.waitFor(0x12001000, "hi"));
        shot("chat");
        // private, by name: only the target gets it
        GameCanvas.instance.onAction("g:say:0:psst:0:\u4ea1\u9b42");
        assertTrue(peer.waitFor(0x12001000, "psst"));
        // the other hero whispers back by id, and speaks on the world channel
        peer.send(0x12000001, body -> {
            body.writeLong(1001);
            body.writeUTF("yo");
        });
        assertTrue(until(() -> ChatMessages.messages.toString().contains("yo")));
        // the world channel blocked: the other hero's words don't come (short words: the panel wraps lines)
        GameCanvas.instance.onAction("g:chatset:0:0:0:0:0:1");
        Play.wait(app, 2);
        peer.send(0x12000000, body -> {
            body.writeByte(6);
            body.writeUTF("no6");
        });
        peer.send(0x12000000, body -> {
            body.writeByte(4);
            body.writeUTF("ok4");
        });
        assertTrue(until(() -> ChatMessages.messages.toString().contains("ok4")));
        assertFalse(ChatMessages.messages.toString().contains("no6"));
        // a tag left open takes the rest of the words, not the message
        peer.send(0x12000000, body -> {
            body.writeByte(4);
            body.writeUTF("ok5<b c");
        });
        assertTrue(until(() -> ChatMessages.messages.toString().contains("ok5")));
        peer.close();
    }

    @Test
    public void keepaliveIsAnsweredAndTheBusyIndicatorClears() throws Exception {
        start();
        connect();
        enter(0);
        Field idle = GameCanvas.class.getDeclaredField("idleTicks");
        idle.setAccessible(true);
        idle.set(GameCanvas.instance, 249);
        assertTrue(until(() -> SkillBar.getInstance().lastTick != 0));
        // a request that waits for its answer: busy until the server's notice comes
        GameCanvas.instance.onAction("r:1000002:n=");
        assertFalse(GameCanvas.instance.isInteractive());
        shot("busy");
        assertTrue(until(() -> GameCanvas.instance.isInteractive()));
    }

    @Test
    public void logoutAndLostConnectionReturnToLogin() throws Exception {
        start();
        connect();
        enter(0);
        GameCanvas.instance.onAction("g:exit:1");
        assertTrue(until(() -> GameCanvas.gameState == 100 && GameCanvas.instance.findScreen("sr") != null));
        enter(0);
        server.dropClients();
        assertTrue(until(() -> GameCanvas.gameState == 2));
        shot("lost");
        assertNotNull(GameCanvas.instance.findScreen("logon"));
        connect();
        enter(0);
        net.SocketClient connection = GameCanvas.connection;
        GameCanvas.instance.onAction("g:exit:0");
        assertEquals(2, GameCanvas.gameState);
        assertTrue(connection.isClosed());
    }

    @Test
    public void aBadBlockLengthIsDroppedAndABadFrameClosesTheConnection() throws Exception {
        start();
        connect();
        enter(0);
        // pushed images (0x0100100F) whose block claims more bytes than the message has
        ByteBuffer bad = ByteBuffer.allocate(8 + 2 + 3 + 4);
        bad.putInt(0x0100100F).putInt(9).putShort((short) 1).putShort((short) 1).put((byte) 'a').putInt(1000);
        server.sendRaw(bad.array());
        // then a notice, which is still read: the bad message cost only itself
        ByteBuffer notice = ByteBuffer.allocate(8 + 1 + 4);
        notice.putInt(0x01001003).putInt(5).put((byte) 2).putShort((short) 2).put((byte) 'o').put((byte) 'k');
        server.sendRaw(notice.array());
        assertTrue(until(() -> field("chatQueue").toString().contains("ok")));
        assertEquals(4, GameCanvas.gameState);
        // a frame with a negative length: the connection ends and the game goes back to login
        server.sendRaw(ByteBuffer.allocate(8).putInt(0x01001003).putInt(-5).array());
        assertTrue(until(() -> GameCanvas.gameState == 2));
    }

    interface Fields {
        void write(DataOutputStream body) throws IOException;
    }

    /** Another player's client on raw SocketClient framing: logs in, chooses a role and keeps what it is sent. */
    static final class Peer {
        private final Socket socket;
        private final DataOutputStream out;
        private final List<Object[]> received = new ArrayList<>();

        Peer(int port, int role) throws IOException {
            socket = new Socket(InetAddress.getLoopbackAddress(), port);
            out = new DataOutputStream(socket.getOutputStream());
            Thread reader = new Thread(() -> {
                try {
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    while (true) {
                        int type = in.readInt();
                        byte[] body = new byte[in.readInt()];
                        in.readFully(body);
                        synchronized (received) {
                            received.add(new Object[] {type, body});
                        }
                    }
                } catch (IOException e) {
                    // closed
                }
            });
            reader.setDaemon(true);
            reader.start();
            send(0x01000011, body -> body.write("1".getBytes(StandardCharsets.UTF_8)));
            send(0x01000000, body -> body.writeUTF("2.0.0"));
            send(0x01000003, body -> body.writeByte(role));
            send(0x02000002, body -> { });
        }

        void send(int type, Fields fields) throws IOException {
            byte[] bytes = body(fields);
            synchronized (out) {
                out.writeInt(type);
                out.writeInt(bytes.length);
                out.write(bytes);
                out.flush();
            }
        }

        boolean waitFor(int type, String text) throws Exception {
            for (int i = 0; i < 100; i++) {
                synchronized (received) {
                    for (Object[] m : received) {
                        if ((int) m[0] == type && new String((byte[]) m[1], StandardCharsets.UTF_8).contains(text)) {
                            return true;
                        }
                    }
                }
                Thread.sleep(50);
            }
            return false;
        }

        void close() throws IOException {
            socket.close();
        }
    }
}
