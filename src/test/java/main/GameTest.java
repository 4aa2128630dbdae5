package main;

import static main.Driver.HOSTS;
import static main.Driver.app;
import static main.Driver.field;
import static main.Driver.key;
import static main.Driver.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import app.game.FormNode;
import net.SocketClient;
import port.DeviceSurface;
import port.Play;
import port.PortRunner;

/** The jobs that run without a server, through the start chain the program uses. */
@RunWith(PortRunner.class)
@Config(shadows = DeviceSurface.class)
public class GameTest {
    private void start(String props) throws Exception {
        app = Play.start(HOSTS + props);
    }

    private void toMenu() throws Exception {
        assertTrue(until(() -> GameCanvas.gameState == 2));
    }

    @After
    public void end() throws Exception {
        Play.stop();
    }

    @Test
    public void appRunsFromTheLauncherWithItsProperties() throws Exception {
        start(",gn=grp");
        assertTrue(app instanceof MainMidlet);
        assertEquals("grp", MIDlet.b("gn"));
        assertEquals("jzol", GameCanvas.gameName);
        assertEquals("cm", GameCanvas.channelId);
        toMenu();
        // pauseApp lets go of held keys
        key("DPAD_UP");
        app.getWindow().getDecorView().findFocus().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        Play.wait(app, 1);
        Play.controller.pause();
        assertFalse(GameCanvas.instance.isKeyHeld((byte) 11));
        Play.controller.resume();
        // a URL opens in the browser
        GameCanvas.instance.onAction("g:vsm:example.org/page");
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://example.org/page", view.getDataString());
        // destroyApp finishes the activity
        Play.controller.pause().stop().destroy();
        assertTrue(app.isFinishing());
    }

    @Test
    public void startShowsLogosSoundPromptLoadingAndMenu() throws Exception {
        start("");
        assertEquals(0, GameCanvas.gameState);
        assertTrue(until(() -> (int) field("logoStep") == 1));
        key("SOFT_LEFT");
        assertTrue((boolean) field("muted"));
        assertTrue(until(() -> GameCanvas.gameState == 1));
        toMenu();
        // the menu turns round: up from the first item is the last, exit
        key("DPAD_UP");
        key("DPAD_CENTER");
        assertTrue(until(() -> GameCanvas.gameState == 9));
    }

    @Test
    public void mainMenuOpensHelpAboutNetworkSettingAndQuits() throws Exception {
        start("");
        toMenu();
        for (int i = 0; i < 5; i++) {
            key("DPAD_DOWN");
        }
        key("DPAD_CENTER");
        assertNotNull(GameCanvas.instance.findScreen("help"));
        key("SOFT_RIGHT");
        assertTrue(until(() -> GameCanvas.instance.getTopScreen() == null));
        key("DPAD_DOWN");
        key("DPAD_CENTER");
        assertNotNull(GameCanvas.instance.findScreen("about"));
        key("SOFT_RIGHT");
        assertTrue(until(() -> GameCanvas.instance.getTopScreen() == null));
        for (int i = 0; i < 3; i++) {
            key("DPAD_UP");
        }
        key("DPAD_CENTER");
        assertNotNull(GameCanvas.instance.findScreen("cm"));
        // the form starts on the mode in use, CMNET; the other is CMWAP
        key("DPAD_DOWN");
        key("DPAD_CENTER");
        assertEquals(0, GameCanvas.instance.netType);
        assertEquals(0, GameData.readRawBytes("http")[0]);
        // exit: the confirm screen, no goes back, yes goes on to "more games", which quits
        GameCanvas.instance.setScreen(null);
        GameCanvas.instance.setState((byte) 9);
        key("SOFT_LEFT");
        assertTrue(until(() -> GameCanvas.gameState == 2));
        GameCanvas.instance.setState((byte) 9);
        key("SOFT_RIGHT");
        assertTrue(until(() -> GameCanvas.gameState == 10));
        key("SOFT_RIGHT");
        assertTrue(until(app::isFinishing));
    }

    @Test
    public void settingsAndColoursAreSavedAndRestored() throws Exception {
        start("");
        toMenu();
        try (ServerSocket sink = new ServerSocket(0)) {
            GameCanvas.connection = new SocketClient("socket://127.0.0.1:" + sink.getLocalPort());
            GameCanvas.instance.onAction("g:setting:2:1:0:0:1:0:0:0:0:1:0:2:0:0:0:0:0:0:0:0:0:5:1:0");
            GameCanvas.instance.onAction("g:adduic:ff0000:00ff00:0000ff:111111:222222:333333:444444:555555:666666:777777");
            GameCanvas.connection.close();
            GameCanvas.connection = null;
        }
        assertEquals(4, FormNode.typeTag);
        assertEquals(1, ChatMessages.blocked[0]);
        // a colour that is no hex number leaves the theme as it was
        FormNode.typeTag = 2;
        GameCanvas.instance.onAction("g:adduic:red");
        assertEquals(2, FormNode.typeTag);
        // loading again, as a new start does, reads both back
        FormNode.typeTag = 0;
        FormNode.palettes[4][0] = 0;
        ChatMessages.blocked[0] = 0;
        Field step = GameCanvas.class.getDeclaredField("loadStep");
        step.setAccessible(true);
        step.set(null, 0);
        GameCanvas.instance.setState((byte) 1);
        toMenu();
        assertEquals(2, FormNode.typeTag);
        assertEquals(0xff0000, FormNode.palettes[4][0]);
        assertEquals(1, ChatMessages.blocked[0]);
        assertEquals(5, game.SkillBar.stepDirection().delaySeconds);
    }

    @Test
    public void formFromAStreamIsShownAndRunsItsCommand() throws Exception {
        start("");
        toMenu();
        GameCanvas.instance.loadStream(new ByteArrayInputStream(("<form nm='t' tl='T'>"
                + "<s>function go(n){form.notifyListener('g:chaUI:'+(n+1));}</s>"
                + "<a type='menu' cmd='g:chaUI:1'>A</a><br/><a type='menu' cmd='' oc='go(1)'>B</a></form>").getBytes("UTF-8")));
        assertNotNull(GameCanvas.instance.findScreen("t"));
        key("DPAD_CENTER");
        assertEquals(1, FormNode.typeTag);
        // an item's script, defined in the form's <s>, sends the command
        key("DPAD_DOWN");
        key("DPAD_CENTER");
        assertEquals(2, FormNode.typeTag);
    }
}
