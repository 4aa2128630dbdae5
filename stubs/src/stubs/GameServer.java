package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in for the game's server, which can't be had. It is NOT a rebuilt game server: it is a
 * plain responder on loopback that speaks net.SocketClient's framing (int type, int length, body;
 * big-endian; the client's text bodies are UTF-8) and keeps a small world in memory (World): two
 * small maps joined by a door, a big world of 3x3 blocks, a world map, the roles, the hero, an
 * NPC, a monster, another player and a ground item. Each request is answered with the messages the
 * client's handlers read for that job (PacketProtocol, PacketCodec, PacketDispatcher,
 * ChatMessages), their values computed from the request and the world; nothing else is simulated.
 */
public class GameServer {
    private final ServerSocket server;
    final World world = new World();
    final List<Session> sessions = new ArrayList<>();

    public GameServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Session s = new Session(this, server.accept());
                    synchronized (sessions) {
                        sessions.add(s);
                    }
                    Thread t = new Thread(s, "game-session");
                    t.setDaemon(true);
                    t.start();
                }
            } catch (IOException closed) {
                // the server socket was closed
            }
        }, "game-server");
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Drops every client connection, as a server that goes away does. */
    public void dropClients() {
        synchronized (sessions) {
            for (Session s : sessions) {
                s.close();
            }
        }
    }

    /** The cell where the world holds a role's hero, as its move syncs told: {x, y}. */
    public int[] heroCell(long id) {
        synchronized (world) {
            for (World.Role r : world.roles) {
                if (r.id == id) {
                    return new int[] {r.x, r.y};
                }
            }
        }
        return null;
    }

    /** Writes bytes to every client as they stand, for the tests of the protocol's error paths. */
    public void sendRaw(byte[] bytes) {
        synchronized (sessions) {
            for (Session s : sessions) {
                s.sendRaw(bytes);
            }
        }
    }

    public void close() throws IOException {
        server.close();
        dropClients();
    }

    /** A message body written field by field, as the client's DataInputStream reads it. */
    static final class Body {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);

        Body b(int v) throws IOException { out.writeByte(v); return this; }
        Body s(int v) throws IOException { out.writeShort(v); return this; }
        Body i(int v) throws IOException { out.writeInt(v); return this; }
        Body l(long v) throws IOException { out.writeLong(v); return this; }
        Body u(String v) throws IOException { out.writeUTF(v); return this; }
        Body block(byte[] v) throws IOException { out.writeInt(v.length); out.write(v); return this; }
        byte[] get() { return bytes.toByteArray(); }
    }

    static byte[] gzip(byte[] raw) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream z = new GZIPOutputStream(out)) {
            z.write(raw);
        }
        return out.toByteArray();
    }

    static String text(byte[] body) {
        return new String(body, StandardCharsets.UTF_8);
    }
}
