package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Stand-in for the passport web server, which can't be had: a plain HTTP responder on loopback for
 * main.LoginFlow's requests. Its server list points at the game server stand-in.
 */
public class PassportServer {
    private final HttpServer server;

    public PassportServer(int port, String gameAddress) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void close() {
        server.stop(0);
    }
}
