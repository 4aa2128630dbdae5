package main;

import static main.Driver.HOSTS;
import static main.Driver.app;
import static main.Driver.field;
import static main.Driver.key;
import static main.Driver.screen;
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
import app.game.Image;
import app.game.MenuItem;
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
        assertEquals("grp", MIDlet.getAppProperty("gn"));
        assertEquals("jzol", GameCanvas.gameName);
        assertEquals("cm", GameCanvas.channelId);
        toMenu();
        // pauseApp lets go of held keys
        key("DPAD_UP");
        app.getWindow().getDecorView().findFocus().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        Play.wait(app, 1);
        Play.controller.pause();
        assertFalse(GameCanvas.instance.isKeyHeld((byte) 11));
        // codes 21 and 22 are let go as the softkeys are
        GameCanvas.instance.keyPressed(21);
        GameCanvas.instance.keyPressed(22);
        GameCanvas.instance.onKeyUp(21);
        GameCanvas.instance.onKeyUp(22);
        assertFalse(GameCanvas.instance.actionHeld);
        assertEquals(0, GameCanvas.instance.heldKeys & (131072 | 262144));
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
        assertTrue((boolean) field("soundOn"));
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
        // the exit screen is up for two frames before each key: a menu frame still under way takes
        // the key and clears it, and the released key is not seen again
        GameCanvas.instance.setScreen(null);
        GameCanvas.instance.setState((byte) 9);
        Play.wait(app, 2);
        key("SOFT_LEFT");
        assertTrue(until(() -> GameCanvas.gameState == 2));
        GameCanvas.instance.setState((byte) 9);
        Play.wait(app, 2);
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
        assertEquals(5, game.SkillBar.getInstance().delaySeconds);
        // a record never stored before is kept from its first save
        GameData.saveBytes(new byte[]{7}, "fresh");
        assertEquals(7, GameData.readRawBytes("fresh")[0]);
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

    @Test
    public void formsFromStreamsLayOutTabsFieldsAndCells() throws Exception {
        start("");
        toMenu();
        // an item whose command was taken off does nothing when tapped
        show("<form nm='u'><a type='menu' nm='x' cmd='g:chaUI:3'>X</a></form>");
        ((MenuItem) screen("u").findByName("x")).setCommand(null);
        screen("u").findByName("x").onPointer(1, 1);
        // a tab form with a nameless form beside its tabs shows its first tab
        show("<form nm='w' lab='1'><form><a cmd='g:chaUI:3'>N</a></form><form nm='0'><a nm='a0' cmd='g:chaUI:1'>A</a></form></form>");
        assertNotNull(screen("w").findByName("a0"));
        // a tab's key reaches it past a tab with no form
        show("<form nm='k' lab='3'><form nm='0'><a cmd='g:chaUI:1'>A</a></form><form nm='2' labkey='2'><a nm='c2' cmd='g:chaUI:2'>C</a></form></form>");
        key("2");
        assertNotNull(screen("k").findByName("c2"));
        // a numeric field of length 3 takes three digits
        show("<form nm='n'><i t='n' nm='q' len='3'/></form>");
        screen("n").setFocusItem(screen("n").findByName("q"));
        key("5");
        key("5");
        assertEquals("55", ((Image) screen("n").findByName("q")).value);
        // a cell 100 wide is 100 wide
        show("<form nm='t'><tb><tr><td nm='c' w='100'><a cmd='g:chaUI:1'>A</a></td><td><a cmd='g:chaUI:2'>B</a></td></tr></tb></form>");
        assertEquals(100, screen("t").findByName("c").outerWidth);
    }

    private void show(String form) throws Exception {
        GameCanvas.instance.setScreen(null);
        GameCanvas.instance.loadStream(new ByteArrayInputStream(form.getBytes("UTF-8")));
        Play.wait(app, 2);
    }
}
