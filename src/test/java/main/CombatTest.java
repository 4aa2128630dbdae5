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


import android.graphics.Bitmap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import app.game.Form;
import app.map.TileMap;
import game.Chariot;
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

    /** Sends the client a message of the stand-in's framing: type, body length, body. */
    private void push(int type, WorldTest.Fields fields) throws Exception {
        byte[] body = WorldTest.body(fields);
        server.sendRaw(ByteBuffer.allocate(8 + body.length).putInt(type).putInt(body.length).put(body).array());
    }

    /** A monster (kind 2) of that sprite type at world (x, y), as the stand-in sends one (0x04001000). */
    private static WorldTest.Fields creature(long id, int type, int x, int y) {
        return body -> {
            body.writeByte(2); body.writeLong(id); body.writeInt(x); body.writeInt(y); body.writeByte(0);
            body.writeShort(3); body.writeUTF("\u91ce\u72fc"); body.writeShort(type);
            body.writeInt(100); body.writeInt(100); body.writeInt(100); body.writeInt(100); body.writeByte(0); body.writeByte(4); body.writeByte(0);
        };
    }

    private static int count(Vector list, long id) {
        int n = 0;
        for (Object o : list.toArray()) {
            n += ((GameObject) o).id == id ? 1 : 0;
        }
        return n;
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
            key(unit(3002).worldY < SkillBar.getInstance().worldY - 40 ? "DPAD_UP" : "DPAD_LEFT");
        }
        for (int i = 0; i < 5 && ObjectManager.target.id != 3002; i++) {
            key("POUND");
        }
        assertEquals(3002, ObjectManager.target.id);
        // the way there ends on the potion's cell: the default action picks it up first, then attacks
        assertEquals(8, SkillBar.getInstance().row);
        assertEquals(12, SkillBar.getInstance().col);
        key("DPAD_CENTER");
        assertTrue(until(() -> ObjectManager.findObject(4001) == null));
        key("DPAD_CENTER");
        assertTrue(until(() -> unit(3002).hp < 100));
        shot("hit");
        assertTrue(until(() -> unit(3002).dead));
        shot("dead");
        // two blows of 50; the first one's answer cost the hero 5
        assertEquals(0, unit(3002).hp);
        assertEquals(95, SkillBar.getInstance().hp);
        // the corpse's mark on the ground, until the monster stands again, whole
        assertTrue(mark(3002) != null);
        assertTrue(until(() -> unit(3002) != null && !unit(3002).dead && unit(3002).hp == 100));
        assertNull(mark(3002));
        shot("respawned");
    }

    @Test
    public void otherPlayersPartyPetAndChariot() throws Exception {
        enter();
        SkillBar hero = SkillBar.getInstance();
        // another player comes and walks up; targeted ('#'), the centre key opens its menu, whose invite
        // makes both members, the inviter leading
        WorldTest.Peer peer = new WorldTest.Peer(server.port(), 1);
        assertTrue(until(() -> ObjectManager.findObject(1002) instanceof Decoration));
        // a look of one group keeps its last 1, the parts' path (as jad type 0 reads it)
        GameCanvas.jadType = 0;
        short[] look = GameData.parseCodes("015");
        GameCanvas.jadType = 2;
        assertEquals(1, look[1]);
        // a page's frame parts read after two held rows point past them: region 1, flags 5 gives region 3
        Vector frames = new Vector();
        frames.addElement(new short[3]);
        frames.addElement(new short[3]);
        GameData.readShortGroups(new DataInputStream(new ByteArrayInputStream(new byte[]{0, 0, 0, 1, 0, 0, 0, 1, 0, 1 << 6 | 5, 0, 0, 0, 0})), frames);
        assertEquals(3 << 6 | 5, ((short[]) frames.elementAt(2))[0]);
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
        assertTrue(until(() -> screen("team").getParentForm() == null));
        GameCanvas.instance.setScreen((Form) null);
        // quick commands on the bar: 74 pet, 77 merge, 78 split, 73 chariot
        hero.slots[0][0] = "2:74:130:\u5ba0\u7269";
        hero.slots[0][1] = "2:77:133:\u5408\u4f53";
        hero.slots[0][2] = "2:78:131:\u89e3\u4f53";
        hero.slots[0][3] = "2:73:130:\u6218\u8f66";
        // the pet comes out beside the hero and greets it
        key("1");
        assertTrue(until(() -> hero.pet != null && "\u4e3b\u4eba\u597d".equals(hero.pet.messages[0])));
        assertNotNull(ObjectManager.findObject(hero.pet.id));
        shot("pet");
        key("2");
        assertTrue(until(() -> hero.pet == null));
        key("3");
        assertTrue(until(() -> hero.pet != null));
        // the chariot: boarded, it is the view and takes the keys; its moves reach the server
        key("4");
        assertTrue(until(() -> GameCanvas.instance.proxyUnit != null && GameCanvas.instance.viewUnit == GameCanvas.instance.proxyUnit));
        Unit chariot = GameCanvas.instance.proxyUnit;
        // a tap on the last pixels of the bar's strip runs its ninth slot: 58 turns the view mode
        byte mode = SkillBar.mode;
        Play.step(app, "tap " + (GameCanvas.screenWidth - 12) + " " + (GameCanvas.screenHeight - 10));
        assertEquals((mode + 1) % 3, SkillBar.mode);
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
        // Chariot sends it: the corpse goes onto the trailer, whose icons count it
        assertFalse(ObjectManager.isInRange(unit(3002), ObjectManager.targetRange));
        ObjectManager.target = unit(3002);
        GameCanvas.connection.sendCommand(0x15000002, null);
        assertTrue(until(() -> ObjectManager.findObject(3002) == null));
        Field animator = Chariot.class.getDeclaredField("animator");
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

    @Test
    public void thingsSentAgainReplaceTheOnesKeptAndACastOnTheHeroOutlivesTheTarget() throws Exception {
        enter();
        SkillBar hero = SkillBar.getInstance();
        GameObject potion = ObjectManager.findObject(4001);
        Unit wolf = unit(3002);
        Unit passer = unit(2002);
        WorldTest.Fields item = body -> {
            body.writeByte(1); body.writeLong(4001); body.writeInt(potion.worldX); body.writeInt(potion.worldY); body.writeByte(0);
            body.writeUTF("\u836f\u6c34"); body.writeShort(1); body.writeUTF("ffff00");
        };
        WorldTest.Fields monster = creature(3002, 0, wolf.worldX, wolf.worldY);
        WorldTest.Fields player = body -> {
            body.writeByte(0); body.writeLong(2002); body.writeInt(passer.worldX); body.writeInt(passer.worldY); body.writeByte(0);
            body.writeByte(0); body.writeByte(0); body.writeByte(0); body.writeShort(5); body.writeUTF("\u8def\u4eba");
            body.writeInt(100); body.writeInt(100); body.writeInt(100); body.writeInt(100); body.writeByte(0); body.writeByte(8); body.writeByte(0);
            body.writeUTF("002002002002");
        };
        // the potion sent again while shown takes the shown one's place
        push(0x04001000, item);
        assertTrue(until(() -> ObjectManager.objects.lastElement() != potion && ((GameObject) ObjectManager.objects.lastElement()).id == 4001));
        assertEquals(1, count(ObjectManager.objects, 4001));
        // a heal on the hero with a cast of three seconds, begun with the NPC targeted ('#'), which then goes out of sight
        assertTrue(until(() -> SkillBar.skillTable != null));
        SkillBar.findSkill("heal").castTime = 3;
        hero.slots[0][0] = "0:heal:\u6cbb\u7597:201";
        key("POUND");
        assertEquals(3001, ObjectManager.target.id);
        key("1");
        assertEquals(100, hero.state);
        push(0x04001001, body -> body.writeLong(3001));
        // the server keeps what goes out of sight (0x01001016); out, back and out again, the last seen is kept, once
        push(0x01001016, body -> { });
        for (int i = 0; i < 2; i++) {
            GameObject shown = ObjectManager.findObject(2002);
            GameObject seen = unit(3002);
            push(0x04001001, body -> body.writeLong(2002));
            push(0x04001001, body -> body.writeLong(3002));
            assertTrue(until(() -> ObjectManager.findObject(2002) == null && ObjectManager.findObject(3002) == null));
            assertEquals(1, count(ObjectManager.reservedObjects, 2002));
            assertEquals(1, count(ObjectManager.cachedObjects, 3002));
            assertTrue(ObjectManager.findReservedObject(2002) == shown && ObjectManager.findCachedObject(3002) == seen);
            push(0x04001000, player);
            push(0x04001000, monster);
            assertTrue(until(() -> ObjectManager.findObject(2002) != null && ObjectManager.findObject(3002) != null));
        }
        // the NPC gone left no target, yet the heal was cast
        assertTrue(until(() -> hero.state != 100));
        assertTrue(hero.cooldowns[0][0] > GameCanvas.currentTime);
    }

    @Test
    public void aSpritePageResolvesEveryMonsterWaitingOnIt() throws Exception {
        enter();
        SkillBar hero = SkillBar.getInstance();
        // two monsters of sprite 80, whose page the client lacks: both wait on it
        push(0x04001000, creature(3101, 80, hero.worldX, hero.worldY));
        push(0x04001000, creature(3102, 80, hero.worldX, hero.worldY));
        assertTrue(until(() -> unit(3101) != null && unit(3102) != null));
        assertEquals(80, ((Creature) unit(3102)).fallbackId);
        // the page (0x0C001002): a 4x4 tile, a frame of it, a motion of that frame, the poses' row, the image
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        push(0x0C001002, body -> {
            body.writeShort(80);
            body.writeInt(1); body.writeShort(0); body.writeShort(0); body.writeShort(0x0404);
            body.writeInt(1); body.writeInt(1); body.writeShort(0); body.writeShort(0); body.writeShort(-4);
            body.writeInt(1); body.writeInt(2); body.writeShort(0); body.writeShort(0);
            body.writeInt(1); body.writeInt(30); body.write(new byte[60]);
            body.write(png.toByteArray());
        });
        assertTrue(until(() -> ((Creature) unit(3101)).fallbackId == -1));
        Play.wait(app, 2);
        assertEquals(-1, ((Creature) unit(3102)).fallbackId);
        assertEquals(unit(3101).typeId, unit(3102).typeId);
    }
}
