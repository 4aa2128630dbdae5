package main;

import static main.Driver.HOSTS;
import static main.Driver.app;
import static main.Driver.connect;
import static main.Driver.key;
import static main.Driver.launch;
import static main.Driver.press;
import static main.Driver.screen;
import static main.Driver.shot;
import static main.Driver.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import app.game.Form;
import app.map.TileMap;
import game.Avatar2;
import game.Creature;
import game.Decoration;
import game.Follower;
import game.GameObject;
import game.ObjectManager;
import game.SkillBar;
import game.Unit;
import port.DeviceSurface;
import port.Play;
import port.PortRunner;
import stubs.GameServer;

/** Targeting, the default action, party, pets and the chariot, through the start chain against the game server stand-in. */
@RunWith(PortRunner.class)
@Config(shadows = DeviceSurface.class)
public class CombatTest {
    private GameServer server;

    /** Starts the app, connects to the stand-in and enters the village with the first role. */
    private void enter() throws Exception {
        server = new GameServer(0);
        launch(HOSTS);
        connect(server.port());
        Driver.enter(0);
        Play.wait(app, 5);
    }

    /** Taps the cell (x, y) of the map. */
    private void tap(int x, int y) throws Exception {
        Play.step(app, "tap " + (TileMap.tileToScreenX(x, y) - TileMap.offsetX) + " " + (TileMap.tileToScreenY(x, y) - TileMap.offsetY));
    }

    private static Unit unit(long id) {
        return (Unit) ObjectManager.findObject(id);
    }

    /** An effect (Trap) of that id among the pending events. */
    private static GameObject mark(long id) {
        for (Object e : ObjectManager.pendingEvents) {
            if (((GameObject) e).id == id) {
                return (GameObject) e;
            }
        }
        return null;
    }

    @After
    public void end() throws Exception {
        Play.stop();
        if (server != null) {
            server.close();
        }
    }

    @Test
    public void targetsAreCycledAndTheDefaultActionTalksAttacksAndPicksUp() throws Exception {
        enter();
        // '#' cycles to the one target in range: the NPC; the default action talks to it
        key("POUND");
        assertEquals(3001, ObjectManager.target.id);
        key("DPAD_CENTER");
        assertTrue(until(() -> GameCanvas.instance.findScreen("npc") != null));
        assertTrue(until(() -> ((Creature) unit(3001)).showText));
        shot("npc");
        key("SOFT_RIGHT");
        Play.wait(app, 3);
        // walk left toward the monster (off the screen) until it is in range; '#' then targets it
        for (int i = 0; i < 60 && !ObjectManager.isInRange(unit(3002), ObjectManager.targetRange); i++) {
            key(unit(3002).worldY < SkillBar.stepDirection().worldY - 40 ? "DPAD_UP" : "DPAD_LEFT");
        }
        for (int i = 0; i < 5 && ObjectManager.target.id != 3002; i++) {
            key("POUND");
        }
        assertEquals(3002, ObjectManager.target.id);
        // the way there ends on the potion's cell: the default action picks it up first, then attacks
        assertEquals(8, SkillBar.stepDirection().row);
        assertEquals(12, SkillBar.stepDirection().col);
        key("DPAD_CENTER");
        assertTrue(until(() -> ObjectManager.findObject(4001) == null));
        key("DPAD_CENTER");
        assertTrue(until(() -> unit(3002).boundH < 100));
        shot("hit");
        assertTrue(until(() -> unit(3002).dead));
        shot("dead");
        // two blows of 50; the first one's answer cost the hero 5
        assertEquals(0, unit(3002).boundH);
        assertEquals(95, SkillBar.stepDirection().boundH);
        // the corpse's mark on the ground, until the monster stands again, whole
        assertTrue(mark(3002) != null);
        assertTrue(until(() -> unit(3002) != null && !unit(3002).dead && unit(3002).boundH == 100));
        assertNull(mark(3002));
        shot("respawned");
    }

    @Test
    public void otherPlayersPartyPetAndChariot() throws Exception {
        enter();
        SkillBar hero = SkillBar.stepDirection();
        // another player comes and walks up; targeted ('#'), the centre key opens its menu, whose invite
        // makes both members, the inviter leading
        WorldTest.Peer peer = new WorldTest.Peer(server.port(), 1);
        assertTrue(until(() -> ObjectManager.findObject(1002) instanceof Decoration));
        int x = unit(1002).worldX;
        peer.send(0x03000000, body -> {
            body.writeShort(12);
            body.writeShort(10);
        });
        assertTrue(until(() -> unit(1002).worldX != x));
        for (int i = 0; i < 5 && (ObjectManager.target == null || ObjectManager.target.id != 1002); i++) {
            key("POUND");
        }
        key("DPAD_CENTER");
        assertTrue(until(() -> screen("lm") != null));
        press("lm", "inv");
        assertTrue(until(() -> hero.findUnit(1002) != null));
        assertTrue(peer.waitFor(0x0A001001, "\u82f1\u96c4"));
        // the leader's team form: its member list puts the other out, whose party is gone
        GameCanvas.instance.onAction("g:team");
        press("team", "out");
        key("DPAD_CENTER");
        assertTrue(until(() -> hero.findUnit(1002) == null));
        assertTrue(peer.waitFor(0x0A001003, ""));
        // once the command is sent the member list is closed
        assertTrue(until(() -> screen("team").getParent2() == null));
        GameCanvas.instance.setScreen((Form) null);
        // quick commands on the bar: 74 pet, 77 merge, 78 split, 73 chariot
        hero.slots[0][0] = "2:74:130:\u5ba0\u7269";
        hero.slots[0][1] = "2:77:133:\u5408\u4f53";
        hero.slots[0][2] = "2:78:131:\u89e3\u4f53";
        hero.slots[0][3] = "2:73:130:\u6218\u8f66";
        // the pet comes out beside the hero and greets it
        key("1");
        assertTrue(until(() -> hero.extraBox != null && "\u4e3b\u4eba\u597d".equals(hero.extraBox.messages[0])));
        assertNotNull(ObjectManager.findObject(hero.extraBox.id));
        shot("pet");
        key("2");
        assertTrue(until(() -> hero.extraBox == null));
        key("3");
        assertTrue(until(() -> hero.extraBox != null));
        // the chariot: boarded, it is the view and takes the keys; its moves reach the server
        key("4");
        assertTrue(until(() -> GameCanvas.instance.proxyUnit != null && GameCanvas.instance.viewUnit == GameCanvas.instance.proxyUnit));
        Unit chariot = GameCanvas.instance.proxyUnit;
        for (int i = 0; i < 6; i++) {
            key("DPAD_RIGHT");
        }
        Play.wait(app, 30);
        shot("chariot");
        assertTrue(until(() -> server.heroCell(1001)[0] == chariot.row && server.heroCell(1001)[1] == chariot.col));
        // the chariot drives up to the monster, which the other player slays
        for (int i = 0; i < 80 && !ObjectManager.isInRange(unit(3002), ObjectManager.targetRange); i++) {
            key(unit(3002).worldY < chariot.worldY - 40 ? "DPAD_UP" : "DPAD_LEFT");
        }
        peer.send(0x03000000, body -> {
            body.writeShort(7);
            body.writeShort(12);
        });
        for (int i = 0; i < 2; i++) {
            peer.send(0x05000000, body -> body.writeLong(3002));
        }
        assertTrue(until(() -> unit(3002).dead));
        // the dead monster can't be targeted (dead, state 2), so the chariot's strike is sent as
        // Avatar2 sends it: the corpse goes onto the trailer, whose icons count it
        assertFalse(ObjectManager.isInRange(unit(3002), ObjectManager.targetRange));
        ObjectManager.target = unit(3002);
        GameCanvas.connection.sendCommand(0x15000002, null);
        assertTrue(until(() -> ObjectManager.findObject(3002) == null));
        Field animator = Avatar2.class.getDeclaredField("animator");
        animator.setAccessible(true);
        Field count = Follower.class.getDeclaredField("count");
        count.setAccessible(true);
        assertEquals((byte) 2, count.get(animator.get(chariot)));
        shot("trailer");
        // off again: the hero is the view where the chariot stood
        key("4");
        assertTrue(until(() -> GameCanvas.instance.viewUnit == hero && ObjectManager.findObject(chariot.id) == null));
        assertEquals(chariot.row, hero.row);
        peer.close();
    }
}
