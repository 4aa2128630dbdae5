/*
 * Drives the payment and web commands of the running game through its screens and
 * `GameCanvas.onAction` commands, and checks the SMS, browser intents, socket bytes and messages
 * that result. Each test first calls `start()`, which opens a local passport server and launches
 * the game pointed at it. `message` and `shownMessage` turn a command into the text of the message
 * form it ends on. Tests then read `passport.lastQuery` to see what the game asked for, and
 * `end()` stops the game and closes the server after every test.
 */
package main;

import static main.Driver.app;
import static main.Driver.hosts;
import static main.Driver.key;
import static main.Driver.launch;
import static main.Driver.press;
import static main.Driver.screen;
import static main.Driver.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.SmsManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSmsManager;

import net.SocketClient;
import port.DeviceSurface;
import port.Play;
import port.PortRunner;
import stubs.PassportServer;

/** The payment (B16) and web (B18) jobs through the start chain, against the passport stand-in on loopback. */
@RunWith(PortRunner.class)
@Config(shadows = DeviceSurface.class)
public class PaymentWebTest {
    private PassportServer passport;

    private void start() throws Exception {
        // Port 0 lets the system pick a free port, which `port()` reads back so the host list can
        // name it.
        passport = new PassportServer(0, "127.0.0.1:9");
        launch(hosts("127.0.0.1:" + passport.port()));
    }

    @After
    public void end() throws Exception {
        // The game is stopped before the server closes, and the null check covers a test that
        // failed before `start()` set the field.
        Play.stop();
        if (passport != null) {
            passport.close();
        }
    }

    /** Runs a form's command and waits for the message it ends in, which it returns and closes. */
    private String message(String command) throws Exception {
        GameCanvas.instance.onAction(command);
        return shownMessage();
    }

    /**
     * The title of each child of the "msg" form is joined in order until `getChild` returns null.
     * Clearing the screen afterwards matters: otherwise the next wait for "msg" would find this
     * old form and return at once.
     */
    private String shownMessage() throws Exception {
        assertTrue(until(() -> screen("msg") != null));
        StringBuilder all = new StringBuilder();
        for (int i = 0; screen("msg").getChild(i) != null; i++) {
            all.append(screen("msg").getChild(i).getTitle());
        }
        GameCanvas.instance.setScreen(null);
        return all.toString();
    }

    /** The number and text of the last SMS sent. */
    private static ShadowSmsManager.TextSmsParams lastSms() {
        // This is null until some SMS has gone out, which is why the tests wait on it rather than
        // read it directly.
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    @Test
    public void chargePageSendsThePaymentSmsAndTheBalanceIsUnpaid() throws Exception {
        start();
        // the main menu's second item, points, loads the passport's charge page
        key("DPAD_DOWN");
        key("DPAD_CENTER");
        assertTrue(until(() -> screen("chr") != null));
        // The charge page request must carry the charge UI and a subgame parameter.
        assertTrue(passport.lastQuery.startsWith("ui=charge.xml") && passport.lastQuery.contains("&subgame="));
        press("chr", "sms");
        assertTrue(until(() -> screen("sp") != null));
        // The confirmation form has appeared by now, and one send is allowed at this point.
        assertEquals(1, SmsSender.sendLimit);
        press("sp", "ok");
        assertTrue(until(() -> lastSms() != null));
        assertEquals(PassportServer.SMS_NUMBER, lastSms().getDestinationAddress());
        assertEquals("CZnull", lastSms().getText());
        assertTrue(until(SmsSender::isDone));
        // the carrier's own number takes the sms command
        GameCanvas.instance.onAction("g:sms:1:CZ2");
        // The SMS from the charge page is still the last one recorded, so the wait is for the text
        // to change to the command's own text.
        assertTrue(until(() -> lastSms().getText().equals("CZ2")));
        assertEquals(SmsSender.secondaryNumber, lastSms().getDestinationAddress());
        // Focus stays on the points item, so clearing the screen and pressing centre opens the
        // charge page again.
        GameCanvas.instance.setScreen(null);
        key("DPAD_CENTER");
        assertTrue(until(() -> screen("chr") != null));
        press("chr", "bal");
        assertTrue(shownMessage().contains("\u672a\u652f\u4ed8"));
        // The server now reports the account as paid, so the same balance query gets different
        // text.
        passport.setPaid(true);
        assertTrue(message("g:yecx:0").contains("\u5df2\u652f\u4ed8"));
    }

    @Test
    public void purchaseAndChargeRequestsAnswerUnpaid() throws Exception {
        start();
        assertTrue(message("g:query:7:2:100").contains("\u672a\u652f\u4ed8"));
        // The command's arguments reach the passport as the tail of the query, after "&q=".
        assertTrue(passport.lastQuery.endsWith("&q=7:2:100"));
        assertTrue(message("g:lchr:amount=10&card=123").contains("\u672a\u652f\u4ed8"));
        assertTrue(passport.lastQuery.endsWith("&amount=10&card=123"));
        GameCanvas.instance.onAction("g:ldc");
        assertTrue(until(() -> screen("chr") != null));
        GameCanvas.instance.setScreen(null);
        // the carrier account comes first (10), then the charge (20, 12); send2 also asks the game server
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The game's connection is pointed at a local server with a backlog of one, so the
            // bytes that send2 writes can be read here.
            GameCanvas.connection = new SocketClient("socket://127.0.0.1:" + server.getLocalPort());
            GameCanvas.instance.onAction("g:send2");
            try (Socket peer = server.accept()) {
                // The first int on the wire must be exactly 0x0100000f.
                assertEquals(0x0100000f, new DataInputStream(peer.getInputStream()).readInt());
            }
            // The client is detached from `GameCanvas` before it is closed, so the game does not
            // go on using a closed socket.
            SocketClient client = GameCanvas.connection;
            GameCanvas.connection = null;
            client.close();
        }
        assertTrue(shownMessage().contains("\u672a\u652f\u4ed8"));
        assertTrue(GameCanvas.instance.userId.startsWith("c"));
        assertTrue(message("g:chr1").contains("\u672a\u652f\u4ed8"));
        // a page of its own address, which has no port (':' ends it), so none answers on loopback
        assertTrue(message("g:compa:127.0.0.1/passport/imitate:").contains("\u8054\u7f51\u5931\u8d25"));
        // A flow enqueued directly, with the passport's full address, gets the same answer as the
        // commands above.
        LoginFlow flow = new LoginFlow((byte) 4);
        flow.setUrl("http://127.0.0.1:" + passport.port() + "/passport/imitate");
        MessageQueue.enqueue(flow);
        assertTrue(shownMessage().contains("\u672a\u652f\u4ed8"));
        // without the passport the request fails and what was queued after it is dropped
        passport.close();
        GameCanvas.hasAccount = false;
        assertTrue(message("g:chr1").contains("\u8054\u7f51\u5931\u8d25"));
        // Twenty frames pass, and no message form is expected to appear for the work that was
        // queued behind the failed request.
        Play.wait(app, 20);
        assertNull(screen("msg"));
    }

    @Test
    public void pagesAndRecommendationsShowAndErrorsTellSo() throws Exception {
        start();
        // An address with an explicit port reaches the passport, and its charge UI opens the "chr"
        // form.
        GameCanvas.instance.onAction("g:htp:127.0.0.1:" + passport.port() + "/passport/ui?ui=charge.xml");
        assertTrue(until(() -> screen("chr") != null));
        GameCanvas.instance.setScreen(null);
        // For a path the server does not serve, only the showing of some message is checked, not
        // its text.
        assertNotNull(message("g:htp:127.0.0.1:" + passport.port() + "/passport/none"));
        // a recommendation's address has no port (':' ends it), so none answers on loopback
        assertTrue(message("g:tuijian:127.0.0.1/passport/tuijian").contains("\u8054\u7f51\u5931\u8d25"));
        LoginFlow flow = new LoginFlow((byte) 9);
        // Unlike the command above, this push address carries the port, so the recommendation form
        // "tj" appears.
        flow.setPushUrl("127.0.0.1:" + passport.port() + "/passport/tuijian");
        MessageQueue.enqueue(flow);
        assertTrue(until(() -> screen("tj") != null));
    }

    @Test
    public void siteAndUpdateOpenTheBrowser() throws Exception {
        start();
        GameCanvas.instance.onAction("g:vsm:games.example/news");
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://games.example/news", view.getDataString());
        // the update leaves the game, as a MIDlet does after platformRequest
        GameCanvas.instance.onAction("g:upd:games.example/jzol.jad");
        // The update starts its activity later, so the test waits for it before taking it.
        assertTrue(until(() -> shadowOf(app).peekNextStartedActivity() != null));
        assertEquals("http://games.example/jzol.jad", shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(until(app::isFinishing));
    }

    @Test
    public void moreGamesOpensThePromoPage() throws Exception {
        start();
        // the main menu's fifth item
        for (int i = 0; i < 4; i++) {
            key("DPAD_DOWN");
        }
        key("DPAD_CENTER");
        // The fifth item moves the game to state 10 before the left soft key opens the page.
        assertTrue(until(() -> GameCanvas.gameState == 10));
        key("SOFT_LEFT");
        assertTrue(until(() -> shadowOf(app).peekNextStartedActivity() != null));
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().startsWith("http://games.example/more?game=jzol"));
        assertTrue(until(app::isFinishing));
    }

    @Test
    public void trafficCounterCountsBothWays() throws Exception {
        start();
        // The count is taken after launch, so only this exchange has to add exactly 2048.
        int before = GameCanvas.trafficBytes;
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            SocketClient client = new SocketClient("socket://127.0.0.1:" + server.getLocalPort());
            // The body is 1016 'x' characters.
            client.sendCommand(0x7f000000, new String(new char[1016]).replace('\0', 'x'));
            try (Socket peer = server.accept()) {
                DataInputStream in = new DataInputStream(peer.getInputStream());
                in.readInt();
                // The frame is read as a type int, then a length int, then that many bytes, and
                // all of it is thrown away.
                in.readFully(new byte[in.readInt()]);
                DataOutputStream out = new DataOutputStream(peer.getOutputStream());
                // The reply frame is 4 + 4 + 1016 = 1024 bytes. Together with the sent frame this
                // gives the expected total of 2048.
                out.writeInt(0x7f001000);
                out.writeInt(1016);
                out.write(new byte[1016]);
                out.flush();
                assertTrue(until(() -> GameCanvas.trafficBytes - before == 2048));
            }
            client.close();
        }
        // The flow message shows the count in kilobytes: `trafficBytes >> 10`, for example 2048 >>
        // 10 = 2, shown as "2k".
        assertTrue(message("g:flow").contains((GameCanvas.trafficBytes >> 10) + "k"));
        assertTrue(GameCanvas.trafficBytes >= 2048);
    }
}
