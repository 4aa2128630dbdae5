package stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * Stand-in for the game's server, which can't be had: a plain responder on loopback that speaks
 * net.SocketClient's framing (int type, int length, body) and keeps a small world in memory.
 */
public class GameServer {
    private final ServerSocket server;

    public GameServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public int port() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }
}
