/*
 * Checks record stores and the http, socket and file schemes of Connector, using servers bound to
 * loopback ports the system picks, so the tests need no outside network. Each test starts
 * TestMidlet first.
 */
package javax.microedition;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.recordstore.RecordStore;
import javax.microedition.recordstore.RecordStoreNotFoundException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import port.PortRunner;

@RunWith(PortRunner.class)
public class StorageAndConnectionTest {
    @Before
    public void start() {
        TestMidlet.start();
    }

    private static String read(InputStream in) throws IOException {
        // readAllBytes reads to the end of the stream, so the whole reply is returned as one
        // string.
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void recordStoreKeepsRecordsAcrossReopen() throws Exception {
        RecordStore s = RecordStore.openStore("rs");
        s.addRecord(new byte[] {1, 2}, 2);
        s.addRecord(new byte[] {3}, 1);
        s.addRecord(new byte[] {4}, 1);
        // Three adds give three records; setRecord replaces the record that getRecord() reads, so
        // after reopening the count stays 3 and the read returns {9, 8, 7}, showing both survived
        // the close.
        s.setRecord(new byte[] {9, 8, 7}, 3);
        s.closeStore();
        s = RecordStore.openStore("rs");
        assertEquals(3, s.getNumRecords());
        assertArrayEquals(new byte[] {9, 8, 7}, s.getRecord());
        s.closeStore();
    }

    @Test
    public void emptyStoreReopensWithNoRecords() throws Exception {
        RecordStore s = RecordStore.openStore("empty");
        assertNull(s.getRecord()); // no record 1 yet
        s.closeStore();
        // Closing a store that never held a record keeps it, and it reopens empty.
        assertEquals(0, RecordStore.openStore("empty").getNumRecords());
    }

    @Test(expected = RecordStoreNotFoundException.class)
    public void deletingAMissingStoreSaysNotFound() throws Exception {
        RecordStore.deleteStore("never");
    }

    @Test
    public void httpGetAndPost() throws Exception {
        // Port 0 lets the system choose a free port. The handler answers with the method, a space
        // and the request body, so a GET with no body reads back "GET ".
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            byte[] b = (x.getRequestMethod() + " " + read(x.getRequestBody())).getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/q";
            HttpConnection get = (HttpConnection) Connector.open(url);
            assertEquals(200, get.getResponseCode());
            assertEquals("GET ", read(get.openInputStream()));
            get.close();
            HttpConnection post = (HttpConnection) Connector.open(url);
            post.setRequestMethod("POST");
            post.openOutputStream().write("abc".getBytes(StandardCharsets.UTF_8));
            assertEquals(200, post.getResponseCode());
            // getLength is the Content-Length the handler sent: "POST abc" is 8 bytes.
            assertEquals(8, post.getLength());
            assertEquals("POST abc", read(post.openInputStream()));
            post.close();
            HttpConnection wap = (HttpConnection) Connector.open("http://127.0.0.1:9/q"); // cmwap: gateway URL, real host in the header
            // The assertion can only pass if the request goes to the header's host and port rather
            // than port 9 of the url.
            wap.setRequestProperty("X-Online-Host", "127.0.0.1:" + server.getAddress().getPort());
            assertEquals("GET ", read(wap.openInputStream()));
            wap.close();
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void socketRoundTrip() throws Exception {
        // The echo thread serves one client, reading one byte and writing it back plus one, so
        // writing 41 must read 42.
        try (ServerSocket ss = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            Thread echo = new Thread(() -> {
                try (Socket s = ss.accept()) {
                    s.getOutputStream().write(s.getInputStream().read() + 1);
                } catch (IOException e) {
                }
            });
            echo.start();
            StreamConnection c = (StreamConnection) Connector.open("socket://127.0.0.1:" + ss.getLocalPort());
            c.openOutputStream().write(41);
            assertEquals(42, c.openInputStream().read());
            c.close();
            // Joining lets the echo thread finish before try-with-resources closes the server
            // socket.
            echo.join();
        }
    }

    @Test
    public void fileReadFromAppFiles() throws Exception {
        try (FileOutputStream out = GameCore.activity.openFileOutput("save.txt", 0)) {
            out.write("hi".getBytes(StandardCharsets.UTF_8));
        }
        StreamConnection c = (StreamConnection) Connector.open("file://save.txt");
        assertEquals("hi", read(c.openInputStream()));
    }

    @Test(expected = IOException.class)
    public void unsupportedSchemeThrows() throws Exception {
        // An unknown scheme must fail with IOException rather than return a connection.
        Connector.open("ftp://127.0.0.1/x");
    }
}
