/*
 * Runs the app against a PassportServer on loopback and checks the account flows: login with a
 * wrong and then a right password, registration, guest accounts, reconnecting to the last server,
 * password change and binding. start() opens a ServerSocket that the passport's server list names,
 * then launches the app pointed at the passport. Each test drives forms with Driver's key, press
 * and until helpers, seeds accounts by calling the passport's pages directly with get(), and end()
 * stops the app before closing both sockets.
 */
package main;

import static main.Driver.hosts;
import static main.Driver.key;
import static main.Driver.launch;
import static main.Driver.press;
import static main.Driver.screen;
import static main.Driver.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import app.game.Image;
import port.DeviceSurface;
import port.Play;
import port.PortRunner;
import stubs.PassportServer;

/** The account jobs (B3) through the start chain, against the passport stand-in on loopback. */
@RunWith(PortRunner.class)
@Config(shadows = DeviceSurface.class)
public class AccountTest {
    /**
     * The passport server, set by start() only after game has been opened.
     */
    private PassportServer passport;
    /** Where the server list points: the test sees each connection the client opens. */
    private ServerSocket game;

    private void start() throws Exception {
        // Port 0 picks a free port; the backlog is 5 and the socket listens on loopback only.
        game = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // accept() waits at most 20 s, so a client that never connects fails the test with a
        // timeout instead of hanging.
        game.setSoTimeout(20000);
        // The passport is given the game socket's address to put into the server lists it returns.
        passport = new PassportServer(0, "127.0.0.1:" + game.getLocalPort());
        // The app's host list names only the passport, so every account request goes to it.
        launch(hosts("127.0.0.1:" + passport.port()));
    }

    @After
    public void end() throws Exception {
        Play.stop();
        // A non-null passport means start() had already opened game, so both can be closed here.
        if (passport != null) {
            passport.close();
            game.close();
        }
    }

    /** Types a value into a form's field, as the field's editor does. */
    private static void fill(String form, String field, String value) {
        // Both the submitted value and the drawn text are set, just as the field's editor sets
        // them.
        Image input = (Image) screen(form).findByName(field);
        input.setValue(value);
        input.setDisplayText(value);
    }

    /** A request of the test's own to the stand-in. */
    private String get(String page) throws Exception {
        // The URL goes straight to the passport's port under /passport/, without going through the
        // app; try-with-resources closes the stream.
        try (InputStream in = new URL("http://127.0.0.1:" + passport.port() + "/passport/" + page).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The whole response is read first and then decoded as UTF-8.
            in.transferTo(out);
            return out.toString("UTF-8");
        }
    }

    /** Opens the logon form from the main menu, whose first item is login. */
    private void logonForm() throws Exception {
        // The centre key selects the focused first item of the main menu.
        key("DPAD_CENTER");
        assertTrue(until(() -> screen("logon") != null));
    }

    /** Chooses the one server of the list shown; the client connects to the address it names. */
    private void chooseServer() throws Exception {
        assertTrue(until(() -> screen("sl") != null));
        key("DPAD_CENTER");
        // Blocks until the client opens its connection to the game socket, or fails after the 20 s
        // timeout.
        try (Socket client = game.accept()) {
            assertNotNull(GameCanvas.connection);
            assertEquals(game.getLocalPort(), client.getLocalPort());
        }
    }

    /** The text a form shows. */
    private static String text(String form) {
        // Joins the form title and each child's title with spaces, stopping at the first index
        // where getChild returns null.
        StringBuilder all = new StringBuilder(screen(form).formTitle);
        for (int i = 0; screen(form).getChild(i) != null; i++) {
            all.append(' ').append(screen(form).getChild(i).getTitle());
        }
        return all.toString();
    }

    @Test
    public void loginRefusesAWrongPasswordThenListsServersAndConnects() throws Exception {
        start();
        get("register?user=alice&pwd=pw1&game=other");
        logonForm();
        // the password field shows: the login button after it takes a row of its own
        Image password = (Image) screen("logon").findByName("password");
        Play.wait(Driver.app, 2);
        // Samples the pixel 8 in from the password field's right edge and 4 down from its top.
        int shown = Play.screen(Driver.app).getPixel(password.outerX + password.outerWidth - 8, password.outerY + 4);
        // Worked through, 0xFFFFD167 & 0xFFF0F0F0 is 0xFFF0D060, so only the top four bits of each
        // channel must match.
        assertEquals(0xFFFFD167 & 0xFFF0F0F0, shown & 0xFFF0F0F0); // the field's colour, to a low bit the drawing may round
        fill("logon", "name", "alice");
        fill("logon", "password", "bad");
        press("logon", "sub");
        assertTrue(until(() -> screen("msg") != null));
        // A refused login shows a message and no server list.
        assertNull(screen("sl"));
        // The right soft key closes the message, which brings the logon form back for the retry.
        key("SOFT_RIGHT");
        assertTrue(until(() -> screen("msg") == null));
        fill("logon", "name", "alice");
        fill("logon", "password", "pw1");
        press("logon", "sub");
        chooseServer();
        // After a successful login the "user" record holds the name and the password.
        assertArrayEquals(new String[]{"alice", "pw1"}, GameData.readStrings("user", 2));
        // The "old" record's second string must match the expected server name.
        assertEquals("\u4e00\u533a", GameData.readStrings("old", 2)[1]);
    }

    @Test
    public void registerFillsAnAccountKeepsItAndRefusesItTwice() throws Exception {
        start();
        logonForm();
        press("logon", "reg");
        assertTrue(until(() -> screen("login") != null));
        // The login form's name field holds the account the registration generated.
        String account = ((Image) screen("login").findByName("name")).value;
        key("DPAD_CENTER");
        assertTrue(until(() -> screen("sl") != null));
        // the phone query before it gave the carrier id and number
        assertTrue(GameCanvas.instance.userId.startsWith("c"));
        // Carrier id and phone number come from the phone query that runs before registration.
        assertTrue(GameCanvas.phoneNumber.startsWith("139"));
        // A registered account is kept with the name as its password too.
        assertArrayEquals(new String[]{account, account}, GameData.readStrings("user", 2));
        // The passport's own login with name as password returns the server entry for the game
        // socket, so the account exists there.
        assertTrue(get("login?user=" + account + "&pwd=" + account).contains("n:127.0.0.1:" + game.getLocalPort()));
        // Back out of the server list and confirm the same account again, which the passport
        // refuses with a message.
        key("SOFT_RIGHT");
        assertTrue(until(() -> screen("sl") == null));
        key("DPAD_CENTER");
        assertTrue(until(() -> screen("msg") != null));
        assertTrue(text("msg").contains("\u5df2\u5b58\u5728"));
    }

    @Test
    public void guestGetsAnAccountAndTheServerList() throws Exception {
        start();
        logonForm();
        press("logon", "guest");
        assertTrue(until(() -> screen("login") != null));
        String account = ((Image) screen("login").findByName("name")).value;
        // The "ni" field equals the last six characters of the generated account.
        assertEquals(account.substring(account.length() - 6), ((Image) screen("login").findByName("ni")).value);
        key("DPAD_CENTER");
        chooseServer();
        // The guest account becomes the client's passport user once a server is chosen.
        assertEquals(account, GameCanvas.passportUser);
        // the passport's own guest page names a new account with the list
        GameCanvas.instance.setScreen(null);
        // Enqueues LoginFlow 13 with no screen shown, and the server list it brings up has a title
        // starting with "guest".
        MessageQueue.enqueue(new LoginFlow((byte) 13));
        assertTrue(until(() -> screen("sl") != null));
        assertTrue(screen("sl").formTitle.startsWith("guest"));
    }

    @Test
    public void quickEnterConnectsToTheLastServer() throws Exception {
        start();
        get("register?user=carol&pwd=pw1&game=jzol");
        logonForm();
        fill("logon", "name", "carol");
        fill("logon", "password", "pw1");
        press("logon", "sub");
        chooseServer();
        // the server went away: the client is back at the logon form, which offers the last server
        assertTrue(until(() -> screen("msg") != null));
        key("SOFT_RIGHT");
        assertTrue(until(() -> screen("msg") == null && screen("logon") != null));
        // The logon form's text names the last server chosen.
        assertTrue(text("logon").contains("\u4e0a\u6b21\u670d\u52a1\u5668:\u4e00\u533a"));
        // The name field is filled in with the account that logged in last.
        assertEquals("carol", ((Image) screen("logon").findByName("name")).value);
        // The "old" button connects with no server list, which the accept below proves.
        press("logon", "old");
        try (Socket client = game.accept()) {
            assertNotNull(GameCanvas.connection);
        }
    }

    @Test
    public void changePasswordRefusesAWrongOneAndKeepsTheNew() throws Exception {
        start();
        get("register?user=bob&pwd=old1&game=jzol");
        logonForm();
        press("logon", "modify");
        assertTrue(until(() -> screen("mp") != null));
        fill("mp", "name", "bob");
        fill("mp", "password", "bad");
        fill("mp", "newPwd", "new1");
        press("mp", "sub");
        assertTrue(until(() -> screen("msg") != null));
        // A wrong current password produces an error message.
        assertTrue(text("msg").contains("\u9519\u8bef"));
        key("SOFT_RIGHT");
        assertTrue(until(() -> screen("msg") == null));
        // The name and new password stay filled in, so only the current password is corrected.
        fill("mp", "password", "old1");
        press("mp", "sub");
        assertTrue(until(() -> screen("msg") != null));
        assertTrue(text("msg").contains("\u6210\u529f"));
        // After the change, the passport answers the old password with a message and the new one
        // with a server entry.
        assertTrue(get("login?user=bob&pwd=old1").contains("msg"));
        assertTrue(get("login?user=bob&pwd=new1").contains("n:127.0.0.1:"));
    }

    @Test
    public void bindAccountThenItsStatus() throws Exception {
        start();
        get("register?user=dan&pwd=pw1&game=other");
        // the main menu's third item, bind, loads the passport's bind page
        key("DPAD_DOWN");
        key("DPAD_DOWN");
        key("DPAD_CENTER");
        assertTrue(until(() -> screen("bd") != null));
        fill("bd", "name", "dan");
        fill("bd", "password", "pw1");
        press("bd", "sub");
        // A successful bind leads to the server list.
        assertTrue(until(() -> screen("sl") != null));
        key("SOFT_RIGHT");
        assertTrue(until(() -> screen("sl") == null));
        // The "ste" button on the bind form opens the status form "bdste".
        press("bd", "ste");
        // Waits until the status form's n field has been filled with "dan", the name that was just
        // bound.
        assertTrue(until(() -> screen("bdste") != null && "dan".equals(((Image) screen("bdste").findByName("n")).value)));
        press("bdste", "sub");
        assertTrue(until(() -> screen("msg") != null));
        // The message names dan as bound.
        assertTrue(text("msg").contains("dan\u5df2\u7ed1\u5b9a"));
        key("SOFT_RIGHT");
        assertTrue(until(() -> screen("msg") == null));
        // eve was never registered or bound, so the status answer for her differs.
        fill("bdste", "n", "eve");
        press("bdste", "sub");
        assertTrue(until(() -> screen("msg") != null));
        assertTrue(text("msg").contains("eve\u672a\u7ed1\u5b9a"));
    }
}
