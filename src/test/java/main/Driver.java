package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import app.game.Form;
import port.Play;

/** What the tests of main/ share: the app started as Android starts it, its input and its screen. */
final class Driver {
    /** The app properties that point the code's fixed hosts at this machine, where nothing listens on port 9. */
    static final String HOSTS = hosts("127.0.0.1:9");
    static Activity app;

    private Driver() {
    }

    /** The app properties that point the passport host and the cmwap gateway at this address, and sockets at loopback. */
    static String hosts(String passport) {
        return "passport=" + passport + ",cmwap=" + passport + ",loopback=127.0.0.1,game=jzol-cm";
    }

    /** Starts the app with these properties and waits for the main menu. */
    static void launch(String props) throws Exception {
        app = Play.start(props);
        assertTrue(until(() -> GameCanvas.gameState == 2));
    }

    static boolean until(BooleanSupplier condition) throws Exception {
        return Play.waitFor(app, condition, 300);
    }

    static void key(String name) throws Exception {
        Play.step(app, "key " + name);
    }

    /** Saves the screen as target/shots/NAME.png. */
    static void shot(String name) throws Exception {
        new File("target/shots").mkdirs();
        try (FileOutputStream f = new FileOutputStream("target/shots/" + name + ".png")) {
            Play.screen(app).compress(Bitmap.CompressFormat.PNG, 100, f);
        }
    }

    static Form screen(String name) {
        return GameCanvas.instance.findScreen(name);
    }

    /** Focuses the form's item and presses the centre key on it. */
    static void press(String form, String item) throws Exception {
        screen(form).setFocusItem(screen(form).findByName(item));
        key("DPAD_CENTER");
    }

    /** A field of GameCanvas that the code keeps private: the instance's, or for a static one, the class's. */
    static Object field(String name) {
        try {
            Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(GameCanvas.instance);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Logs in to the game server stand-in on this port with the account a passport step leaves behind, and waits for the roles. */
    static void connect(int port) throws Exception {
        GameCanvas.instance.onAction("g:get:hero:pw");
        GameCanvas.instance.onAction("n:127.0.0.1:" + port + ":1:test");
        assertTrue(until(() -> GameCanvas.gameState == 100 && GameCanvas.instance.findScreen("sr") != null));
    }

    /** Chooses role i on the role list (its command runs on the game thread, as a key's does) and waits until the hero stands in the world. */
    static void enter(int i) throws Exception {
        press("sr", "p:" + i);
        assertEquals(3, GameCanvas.gameState);
        assertTrue(until(() -> GameCanvas.gameState == 4));
    }
}
