/*
 * Translates between the client's shared game state and binary message bodies. buildPacket turns
 * an outgoing opcode into a body by reading whatever SkillBar, ObjectManager or GameCanvas hold at
 * that moment, so callers must set that state before calling it. dispatch wraps a received body in
 * a DataInputStream and branches on the opcode. Each branch reads its fields in a fixed big-endian
 * order and writes them into the local player from SkillBar.getInstance(), into objects looked up
 * in ObjectManager, into party units, skill slot strings or canvas flags. Unknown opcodes read
 * nothing, and most lookups that find no object leave the rest of the body unread.
 */
package game;

import app.game.Form;
import app.game.FormNode;
import app.game.MenuItem;
import app.game.UiRenderer;
import app.map.TileMap;
import app.map.WorldMap;
import game.sprite.SpriteCache;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import main.GameCanvas;
import main.GameData;

/**
 * Holds no state of its own. Both methods are static and work only on static fields of the classes
 * they touch.
 */
public final class PacketDispatcher {
   /**
    * The body of a request sent with none, from the state its sender sets just before: the target
    * of a pick-up, attack, talk or chariot strike, the skill slot of a cast, the potion stance, the
    * hero's or the chariot's tile. Other requests have an empty body.
    */
   public static byte[] buildPacket(int opcode) throws IOException {
      // The byte stream grows as needed. For an opcode with no case below, nothing is written and
      // an empty array comes back.
      java.io.ByteArrayOutputStream bOut = new java.io.ByteArrayOutputStream();
      java.io.DataOutputStream dOut = new java.io.DataOutputStream(bOut);
      switch(opcode) {
      case 0x06000018:
         // writeLong emits the id as 8 big-endian bytes, so this body is always 8 bytes long.
         dOut.writeLong(SkillBar.targetId);
         break;
      case 0x05000000:
      case 0x0C000001:
      case 0x15000002:
         // ObjectManager.target must be set before these three opcodes are sent. If it is null,
         // the dereference throws NullPointerException before any byte is written.
         dOut.writeLong(ObjectManager.target.id);
         break;
      case 0x07000001:
      case 0x07000004:
         // Two one-byte fields, trIndex then index. writeByte keeps only the low 8 bits of each
         // value.
         dOut.writeByte(SkillBar.getInstance().trIndex);
         dOut.writeByte(SkillBar.getInstance().index);
         break;
      case 0x06000019:
         dOut.writeByte(SkillBar.stance);
         break;
      case 0x03000000:
         // row then col, each as a two-byte short, giving a 4-byte body. Values outside the short
         // range keep only their low 16 bits.
         dOut.writeShort(SkillBar.getInstance().row);
         dOut.writeShort(SkillBar.getInstance().col);
         break;
      case 0x15000001:
         // Same layout as the hero tile above, taken from the chariot proxy.
         // GameCanvas.instance.proxyUnit must be non-null here.
         dOut.writeShort(GameCanvas.instance.proxyUnit.row);
         dOut.writeShort(GameCanvas.instance.proxyUnit.col);
      }
      return bOut.toByteArray();
   }

   /**
    * The opcode alone decides how the body is read. A body shorter than its branch expects throws
    * EOFException out of this method, except in the few branches that catch it. Extra trailing
    * bytes are ignored.
    */
   public static void dispatch(int opcode, byte[] data) throws IOException {
      ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
      DataInputStream in = new DataInputStream(byteIn);
      switch(opcode) {
      // Full state of the local player. readState consumes the body, then the player becomes the
      // view unit and the canvas is switched active.
      case 50335744:
         SkillBar.getInstance().readState(in);
         GameCanvas.instance.setViewUnit(SkillBar.getInstance());
         GameCanvas.instance.setActive(true);
         break;
      case 50335745: {
         int x = in.readInt();
         int y = in.readInt();
         byte mode = 0;

         try {
            mode = in.readByte();
         } catch (Exception e) {
            // the trailing mode byte is optional
         }

         // Mode 1 treats x and y as a tile. Any other value, including the default 0 when the byte
         // is absent, treats them as a position.
         if(mode == 1) {
            SkillBar.getInstance().setTile(x, y);
         } else {
            SkillBar.getInstance().setPosition(x, y);
         }

         // The map flag is raised after either kind of placement.
         TileMap.loaded = true;
         break;
      }
      case 50335746:
         // Wire order is short level, int progress, int duration. Sprite 99 is then attached to
         // the player.
         SkillBar.getInstance().level = in.readShort();
         SkillBar.getInstance().progress = in.readInt();
         SkillBar.getInstance().duration = in.readInt();
         SpriteCache.addSpriteFor(SkillBar.getInstance(), 99);
         break;
      case 50335747:
         SkillBar.getInstance().hp = in.readInt();
         SkillBar.getInstance().mp = in.readInt();
         break;
      case 50335748:
         SkillBar.getInstance().progress = in.readInt();
         break;
      case 50335749: {
         // The state byte is read into a local first and then passed to setState.
         byte state = in.readByte();
         SkillBar.getInstance().setState(state);
         break;
      }
      case 50335750:
         SkillBar.getInstance().maxHp = in.readInt();
         break;
      case 50335751:
         SkillBar.getInstance().maxMp = in.readInt();
         break;
      case 50335753:
         // The instance returned here is discarded. reach is a static field set straight from the
         // next byte.
         SkillBar.getInstance();
         SkillBar.reach = in.readByte();
         break;
      case 50335754: {
         // A signed int count. Zero or a negative value adds no points.
         int count = in.readInt();

         for(int n = 0; n < count; ++n) {
            short[] point = new short[]{in.readShort(), in.readShort()};
            // Each point is stored as a short[2] of two shorts in wire order. Points are appended
            // to the existing waypoints rather than replacing them.
            SkillBar.getInstance().waypoints.addElement(point);
         }

         // Cleared only after every point is read. If the body ends early, EOFException leaves the
         // method and the flag stays set.
         GameCanvas.pathPending = false;
         break;
      }
      case 67112960:
         // A subtype byte selects the record. 0 is a decoration, 1 a beacon, 2 a creature, 3 a
         // chariot. Any other value reads nothing more.
         switch(in.readByte()) {
         case 0: {
            Decoration decoration = new Decoration();
            decoration.readState(in);
            // A decoration only replaces a unit that already has the same id, keeping its leader
            // flag and counter. Otherwise it is read and discarded.
            Unit existing = SkillBar.getInstance().findUnit(decoration.id);
            if(existing != null) {
               if(existing.partyLeader) {
                  decoration.partyLeader = true;
               }

               decoration.counter = existing.counter;
               SkillBar.getInstance().removeUnit(decoration.id);
               SkillBar.getInstance().addUnit(decoration);
            }

            System.out.println("增加一个玩家");
            break;
         }
         case 1: {
            Beacon beacon = new Beacon();

            // Any exception in this block is printed and swallowed, so a bad beacon record is
            // dropped without ending dispatch.
            try {
               beacon.id = in.readLong();
               // gameMode 0 carries world coordinates directly. Mode 1 carries offsets that
               // screenX and screenY convert. In any other mode no coordinates are read, and the
               // next byte is taken as the dead flag.
               if(TileMap.gameMode == 0) {
                  beacon.worldX = in.readInt();
                  beacon.worldY = in.readInt();
               } else if(TileMap.gameMode == 1) {
                  beacon.offsetX = in.readInt();
                  beacon.offsetY = in.readInt();
                  beacon.worldX = beacon.screenX(beacon.offsetX);
                  beacon.worldY = beacon.screenY(beacon.offsetY);
               }

               beacon.dead = in.readByte() == 1;
               beacon.name = in.readUTF();
               beacon.typeId = in.readShort();
               // The label colour arrives as hex text. For example, "FF0000" parses to 16711680.
               // Text that is not hex throws NumberFormatException, which the catch below absorbs
               // before the beacon is added.
               beacon.labelColor = Integer.parseInt(in.readUTF(), 16);
               // row comes from screenToTileX and col from screenToTileY. The cached-object
               // restore branch below uses the same pairing.
               beacon.row = TileMap.screenToTileX(beacon.worldX, beacon.worldY);
               beacon.col = TileMap.screenToTileY(beacon.worldX, beacon.worldY);
               // The tile is marked on the map before the beacon joins the object list.
               TileMap.setMarker(beacon.row, beacon.col, true);
               ObjectManager.addObject(beacon);
            } catch (Exception e) {
               e.printStackTrace();
            }

            System.out.println("增加一件物品");
            break;
         }
         // The new instance is not kept here, so any effect of this branch comes from readState
         // itself.
         case 2:
            (new Creature()).readState(in);
            System.out.println("增加一个妖怪");
            break;
         case 3:
            (new Chariot()).readState(in);
            System.out.println("增加一辆战车");
            break;
         default:
            break;
         }
         break;
      case 67112961: {
         long objectId = in.readLong();
         GameObject object = ObjectManager.findObject(objectId);
         if(object != null) {
            // For units, the open dialog is closed, the pet is removed, and any pending event
            // keyed by the attachment's id is dropped before the unit itself goes.
            if(object instanceof Unit) {
               ((Unit)object).closeDialog();
               if(((Unit)object).pet != null) {
                  ObjectManager.removeObject(((Unit)object).pet);
               }

               if(object.attachment != null) {
                  ObjectManager.removePendingEvent(object.attachment.id);
               }
            }

            ObjectManager.removeObject(object);
            // After removal, kind 2 objects move to the cache and kind 0 to the reserve, where the
            // restore branch 67112976 finds them by source 2 and 0. Objects of other kinds are
            // simply dropped.
            if(object.kind == 2) {
               ObjectManager.cacheObject(object);
            } else if(object.kind == 0) {
               ObjectManager.reserveObject(object);
            }
         }

         break;
      }
      case 67112962: {
         long unitId = in.readLong();
         // The cast throws ClassCastException if the id belongs to an object that is not a Unit.
         Unit unit = (Unit)ObjectManager.findObject(unitId);
         if(unit != null) {
            // This is kind 5, or kind 3 and controlled, since && binds tighter than ||. The
            // Chariot cast runs only for kind 3. Returning here leaves the coordinates unread and
            // skips the stream closes.
            if(unit.kind == 5 || unit.kind == 3 && ((Chariot)unit).controlled) {
               return;
            }

            // Java evaluates arguments left to right, so the first int on the wire becomes
            // setTile's first argument.
            unit.setTile(in.readInt(), in.readInt());
            // Leaves the switch so the party-list fallback below is not also tried.
            break;
         }

         // This falls back to the list kept by SkillBar.getInstance(). Such entries take
         // setPosition rather than setTile.
         unit = SkillBar.getInstance().findUnit(unitId);
         if(unit != null) {
            unit.setPosition(in.readInt(), in.readInt());
         }

         break;
      }
      case 67112963: {
         long unitId = in.readLong();
         Unit unit = (Unit)ObjectManager.findObject(unitId);
         if(unit != null) {
            // Only units found in ObjectManager get sprite 99. A party-list unit just takes the
            // new level.
            unit.level = in.readShort();
            SpriteCache.addSpriteFor(unit, 99);
            break;
         }

         unit = SkillBar.getInstance().findUnit(unitId);
         if(unit != null) {
            unit.level = in.readShort();
         }

         break;
      }
      case 67112964: {
         long unitId = in.readLong();
         Unit unit = (Unit)ObjectManager.findObject(unitId);
         if(unit != null) {
            // hp then mp, both ints. The same layout is read for the party-list fallback below.
            unit.hp = in.readInt();
            unit.mp = in.readInt();
            break;
         }

         unit = SkillBar.getInstance().findUnit(unitId);
         if(unit != null) {
            unit.hp = in.readInt();
            unit.mp = in.readInt();
         }

         break;
      }
      case 67112965: {
         Unit unit = (Unit)ObjectManager.findObject(in.readLong());
         // The id and the state byte are both read before the null check, so the body is consumed
         // either way.
         byte state = in.readByte();
         if(unit != null) {
            // When the local player returns to state 0 while a chariot proxy exists, the view
            // switches back from the proxy to the player and sprite 101 is attached.
            if(unit.id == SkillBar.getInstance().id && GameCanvas.instance.proxyUnit != null && state == 0) {
               GameCanvas.instance.setViewUnit(SkillBar.getInstance());
               SpriteCache.addSpriteFor(SkillBar.getInstance(), 101);
               TileMap.loaded = true;
            }

            unit.setState(state);
         }

         break;
      }
      case 67112966: {
         Unit unit = (Unit)ObjectManager.findObject(in.readLong());
         if(unit != null) {
            unit.maxHp = in.readInt();
         }

         break;
      }
      case 67112967: {
         Unit unit = (Unit)ObjectManager.findObject(in.readLong());
         if(unit != null) {
            unit.maxMp = in.readInt();
         }

         break;
      }
      case 67112968: {
         Unit unit = (Unit)ObjectManager.findObject(in.readLong());
         if(unit != null) {
            // Only the value 1 marks the unit dead. Any other byte clears the flag.
            unit.dead = in.readByte() == 1;
         }

         break;
      }
      case 67112970: {
         Creature creature = (Creature)ObjectManager.findObject(in.readLong());
         if(creature != null) {
            // A level2 byte, then text wrapped to Creature.bubbleWidth with the game font.
            // showText is raised and timer reset to 0 before the bubble height is recomputed from
            // the new lines.
            creature.level2 = in.readByte();
            creature.text = null;
            creature.text = FormNode.wrapText(in.readUTF(), Creature.bubbleWidth, GameCanvas.instance.gameFont);
            creature.showText = true;
            creature.timer = 0;
            creature.updateBubbleHeight();
         }

         break;
      }
      case 67112971: {
         Unit unit = (Unit)ObjectManager.findObject(in.readLong());
         if(unit != null) {
            // The frame codes arrive as one string that GameData.parseCodes turns into the unit's
            // frameIndexes.
            unit.frameIndexes = GameData.parseCodes(in.readUTF());
         }

         break;
      }
      case 67112972: {
         Unit unit = (Unit)ObjectManager.findObject(in.readLong());
         if(unit != null) {
            unit.titleText = in.readUTF();
            // An empty title is stored as null. The name branch below does the same.
            if("".equals(unit.titleText)) {
               unit.titleText = null;
            }
         }

         break;
      }
      case 67112973: {
         Unit unit = (Unit)ObjectManager.findObject(in.readLong());
         if(unit != null) {
            unit.nameText = in.readUTF();
            if("".equals(unit.nameText)) {
               unit.nameText = null;
            }
         }

         break;
      }
      case 67112974: {
         Unit unit = (Unit)ObjectManager.findObject(in.readLong());
         if(unit != null) {
            // The step is forced even. For example, 7 becomes 6 and stepSize[1] becomes 3. A
            // negative odd byte such as -3 has remainder -1, becomes -4 and halves to -2.
            unit.stepSize[0] = in.readByte();
            if(unit.stepSize[0] % 2 != 0) {
               --unit.stepSize[0];
            }

            unit.stepSize[1] = (byte)(unit.stepSize[0] >> 1);
            // viewUnit must be non-null here. A byte of 0 or 1 ends as 0 and never raises the map
            // flag. Any even value of 2 or more does, for a unit of the view unit's kind.
            if(unit.kind == GameCanvas.instance.viewUnit.kind && unit.stepSize[0] != 0 && unit.stepSize[1] != 0) {
               TileMap.loaded = true;
            }
         }

         break;
      }
      case 67112975: {
         Unit unit = (Unit)ObjectManager.findObject(in.readLong());
         if(unit != null) {
            // The sprite id is a short read straight into addSpriteFor.
            SpriteCache.addSpriteFor(unit, in.readShort());
         }

         break;
      }
      case 67112976: {
         long objectId = in.readLong();
         // Source 2 restores from the cache and source 0 from the reserve, matching where the
         // removal branch put them. Any other source ends the branch with the rest unread.
         byte source = in.readByte();
         Unit unit;
         if(source == 2) {
            unit = (Unit)ObjectManager.findCachedObject(objectId);
         } else {
            if(source != 0) {
               break;
            }

            unit = (Unit)ObjectManager.findReservedObject(objectId);
         }

         if(unit != null) {
            // Same coordinate rule as beacons, except that any mode other than 0 is treated as
            // offsets.
            if(TileMap.gameMode == 0) {
               unit.worldX = in.readInt();
               unit.worldY = in.readInt();
            } else {
               unit.offsetX = in.readInt();
               unit.offsetY = in.readInt();
               unit.worldX = unit.screenX(unit.offsetX);
               unit.worldY = unit.screenY(unit.offsetY);
            }

            // col and prevRow both get screenToTileY, and row and prevCol both get screenToTileX,
            // so the current and previous tile fields start equal.
            unit.col = unit.prevRow = TileMap.screenToTileY(unit.worldX, unit.worldY);
            unit.row = unit.prevCol = TileMap.screenToTileX(unit.worldX, unit.worldY);
            unit.setState(in.readByte());
            // Only cache restores carry the dead byte and the hp and mp ints after the state byte.
            if(source == 2) {
               unit.dead = in.readByte() == 1;
               unit.hp = in.readInt();
               unit.mp = in.readInt();
            }

            // The unit goes back into the live list and is taken out of whichever holding list it
            // came from, so it sits in only one of them.
            ObjectManager.objects.addElement(unit);
            if(source == 2) {
               ObjectManager.cachedObjects.removeElement(unit);
            } else if(source == 0) {
               ObjectManager.reservedObjects.removeElement(unit);
            }
         } else {
            // An id found in neither holding list is logged, and its coordinates are left unread.
            ObjectManager.logObjectId(objectId);
         }

         break;
      }
      case 83890176: {
         Unit unit = (Unit)ObjectManager.findObject(in.readLong());
         if(unit != null) {
            // A type byte and an int value. False here marks damage, while the heal branches near
            // the end pass true.
            unit.addPopup(in.readByte(), in.readInt(), false);
         }

         break;
      }
      case 83890177:
         // The attacker id is skipped and the popup goes to the local player. attackAlert is
         // cleared after one message, so later hits add none while it stays false.
         in.readLong();
         SkillBar.getInstance().addPopup(in.readByte(), in.readInt(), false);
         if(GameCanvas.instance.getScreen() != null && GameCanvas.attackAlert) {
            GameCanvas.addMessage("您正在被攻击", 3);
            GameCanvas.attackAlert = false;
         }

         break;
      case 83890178: {
         // Both ids are read before either lookup, so the body is fully consumed.
         long attackerId = in.readLong();
         long targetId = in.readLong();
         Unit attacker = (Unit)ObjectManager.findObject(attackerId);
         Unit target = (Unit)ObjectManager.findObject(targetId);
         if(attacker != null && target != null) {
            Unit.turnToward(attacker, target);
            // A kind 9 attacker is an Avatar and also moves toward its target.
            if(attacker.kind == 9) {
               ((Avatar)attacker).moveTo(target);
            }
         }

         if(attacker != null) {
            // A kind 0 attacker in state 11 or 12, or a controlled chariot, returns at once. No
            // attack pose and no hit sprite are applied in that case.
            if(attacker.kind == 0 && (attacker.state == 11 || attacker.state == 12)) {
               return;
            }

            if(attacker.kind == 3) {
               if(((Chariot)attacker).controlled) {
                  return;
               }

               ((Chariot)attacker).animator.setPose((byte)2);
            } else {
               attacker.setPose((byte)2);
            }
         }

         // Hit sprite 75 marks a chariot attacker and 3 any other, shown only on a visible target.
         // With an unknown attacker the target still gets sprite 3.
         if(target != null && target.visible) {
            if(attacker != null && attacker.kind == 3) {
               SpriteCache.addSpriteFor(target, 75);
            } else {
               SpriteCache.addSpriteFor(target, 3);
            }
         }

         break;
      }
      case 83890184:
         // A single int replaces the player's energy.
         SkillBar.getInstance().energy = in.readInt();
         break;
      case 117444608: {
         SkillBar.getInstance();
         // Without a skill table, the body is ignored apart from activating the canvas.
         if(SkillBar.skillTable == null) {
            GameCanvas.instance.setActive(true);
            return;
         }

         // Both point totals take the same byte, and the following byte is skipped. After that
         // comes exactly one points byte per spell slot, so the payload length must match
         // records.length.
         SkillBar.getInstance().skillPoints = SkillBar.getInstance().totalPoints = in.readByte();
         in.readByte();
         int slotCount = SkillBar.skillTable.records.length;

         for(int n = 0; n < slotCount; ++n) {
            byte points = in.readByte();
            SkillBar.skillTable.records[n].points = points;
            SkillBar.skillTable.records[n].visible = true;
         }

         // Ready states are refreshed only after every slot's points have been set.
         SkillBar.getInstance().refreshReady();
         // Items on the "sk" screen are named by slot index as text, "0", "1" and so on. Field 0
         // of each item's value2 is replaced with that slot's points.
         Form skillScreen = GameCanvas.instance.findScreen("sk");
         if(skillScreen != null) {
            for(int n = 0; n < SkillBar.skillTable.records.length; ++n) {
               MenuItem item = (MenuItem)skillScreen.findByName("" + n);
               if(item != null) {
                  item.value2 = UiRenderer.replaceField(item.value2, 0, "" + SkillBar.skillTable.records[n].points);
               }
            }

            MenuItem pointsItem = (MenuItem)skillScreen.findByName("skillPoints");
            if(pointsItem != null) {
               pointsItem.value2 = "" + SkillBar.getInstance().totalPoints;
            }
         }

         // Each slot string holds colon-separated fields. Only type "0" slots whose skill is
         // found, has points above 0 and a non-zero skillKind are rebuilt.
         for(int row = 0; row < SkillBar.getInstance().slots.length; ++row) {
            for(int col = 0; col < SkillBar.getInstance().slots[row].length; ++col) {
               String slot = SkillBar.getInstance().slots[row][col];
               String slotType = UiRenderer.getField(slot, 0);
               String slotKey = UiRenderer.getField(slot, 1);
               String slotTitle = UiRenderer.getField(slot, 2);
               String slotExtra = UiRenderer.getField(slot, 3);
               if(slotType.equals("0")) {
                  Entity skill = SkillBar.findSkill(slotKey);
                  if(skill != null && skill.points > 0 && skill.skillKind != 0) {
                     // rebuilding from the four fields drops a trailing ":x" marker
                     SkillBar.getInstance().slots[row][col] = new StringBuilder(String.valueOf(slotType)).append(":").append(slotKey).append(":").append(slotTitle).append(":").append(slotExtra).toString();
                  }
               }
            }
         }

         SkillBar.getInstance();
         // The slots are saved once after the whole scan, whether or not any slot changed.
         GameCanvas.saveSkillSlots();
         break;
      }
      case 117444609: {
         long sourceId = in.readLong();
         long targetId = in.readLong();
         byte effectId = in.readByte();
         Unit source = (Unit)ObjectManager.findObject(sourceId);
         Unit target = (Unit)ObjectManager.findObject(targetId);
         if(source != null && target != null) {
            // A self-targeted effect plays on the source without turning. Otherwise the source
            // turns toward the target, which gets the effect.
            if(sourceId == targetId) {
               SpriteCache.addSpriteFor(source, effectId);
            } else {
               Unit.turnToward(source, target);
               SpriteCache.addSpriteFor(target, effectId);
            }
         }

         break;
      }
      case 117444610: {
         System.out.println("添加一个buffer图");
         long unitId = in.readLong();
         Unit unit = (Unit)ObjectManager.findObject(unitId);
         if(unit != null) {
            // The effect id is a short. The removal opcode below reads the same layout.
            unit.addEffect(in.readShort());
         }

         break;
      }
      case 117444611: {
         long unitId = in.readLong();
         Unit unit = (Unit)ObjectManager.findObject(unitId);
         if(unit != null) {
            unit.removeEffect(in.readShort());
         }

         break;
      }
      case 117444612: {
         // The length prefix is a signed short, so at most 32767 bytes fit. A negative length
         // throws NegativeArraySizeException, and readFully throws EOFException if fewer bytes
         // follow.
         byte[] skillData = new byte[in.readShort()];
         in.readFully(skillData);
         SkillBar.loadSkills(skillData);
         break;
      }
      case 117444614: {
         // Reads one full skill record in wire order, ending with the points byte and a visible
         // boolean.
         Player skill = new Player();

         // An IOException is printed and swallowed, so a truncated record is still registered with
         // the fields read so far.
         try {
            skill.type = in.readByte();
            skill.name = in.readUTF();
            skill.title = in.readUTF();
            skill.description = in.readUTF();
            skill.rarity = in.readByte();
            skill.skillKind = in.readByte();
            skill.level = in.readByte();
            skill.parentKey = in.readUTF();
            skill.parentLevel = in.readByte();
            skill.placement = in.readByte();
            skill.castTime = in.readByte();
            skill.cooldown = in.readShort();
            // cooldown is still read first so the stream stays aligned. For skillKind 2 it is then
            // replaced by attackInterval/1000; for example, 4500 gives 4.
            if(skill.skillKind == 2) {
               skill.cooldown = (short)(SkillBar.getInstance().attackInterval / 1000);
            }

            skill.effectId = in.readShort();
            skill.targetMode = in.readByte();
            skill.cost = in.readByte();
            skill.manaBase = in.readShort();
            skill.manaPerLevel = in.readShort();
            skill.iconId = in.readShort();
            skill.points = in.readByte();
            skill.visible = in.readBoolean();
         } catch (IOException e) {
            e.printStackTrace();
         }

         // itemDefs and itemTimers grow together by one so that indexes stay paired. A name
         // already present ends the branch, so duplicates are never added.
         if(SkillBar.itemDefs != null) {
            int existingIndex = SkillBar.findItemIndex(skill.name);
            if(existingIndex != -1) {
               break;
            }

            int oldLength = SkillBar.itemDefs.length;
            Player[] oldDefs = SkillBar.itemDefs;
            SkillBar.itemDefs = new Player[oldLength + 1];

            for(int n = 0; n < oldDefs.length; ++n) {
               SkillBar.itemDefs[n] = oldDefs[n];
            }

            SkillBar.itemDefs[oldLength] = skill;
            // Old timers are copied across. The new last timer keeps the array default of 0.
            long[] oldTimers = SkillBar.itemTimers;
            SkillBar.itemTimers = new long[oldLength + 1];

            for(int n = 0; n < oldTimers.length; ++n) {
               SkillBar.itemTimers[n] = oldTimers[n];
            }
         } else {
            // The first skill starts both arrays at length 1.
            SkillBar.itemDefs = new Player[1];
            SkillBar.itemDefs[0] = skill;
            SkillBar.itemTimers = new long[1];
         }

         // The "got skill" message is shown before any bar placement, including for passive
         // skills.
         GameCanvas.addMessage("得到技能" + skill.title, 2);
         // skillKind 0 (passive) skills are recorded but never placed on the bar.
         if(skill.skillKind == 0) {
            return;
         }

         boolean assigned = false;

         for(int row = 0; row < SkillBar.getInstance().slots.length; ++row) {
            for(int col = 0; col < SkillBar.getInstance().slots[row].length; ++col) {
               String slot = SkillBar.getInstance().slots[row][col];
               String slotType = UiRenderer.getField(slot, 0);
               String slotKey = UiRenderer.getField(slot, 1);
               String slotTitle = UiRenderer.getField(slot, 2);
               String slotExtra = UiRenderer.getField(slot, 3);
               // A type "1" slot already naming this skill is rebuilt from its four fields, which
               // drops any trailing ":x". Every such slot is reported, not only the first.
               if(slotType.equals("1") && skill.name.equals(slotKey)) {
                  SkillBar.getInstance().slots[row][col] = new StringBuilder(String.valueOf(slotType)).append(":").append(slotKey).append(":").append(slotTitle).append(":").append(slotExtra).toString();
                  GameCanvas.addMessage("设置在第" + (row + 1) + "栏第" + (col + 1) + "键位上", 2);
                  assigned = true;
               }
            }
         }

         // Slots are saved once after all matches. The skill is then not also placed in an empty
         // slot.
         if(assigned) {
            SkillBar.getInstance();
            GameCanvas.saveSkillSlots();
            return;
         }

         // place the new skill in the first empty slot
         for(int row = 0; row < SkillBar.getInstance().slots.length; ++row) {
            for(int col = 0; col < SkillBar.getInstance().slots[row].length; ++col) {
               // "-1:-1:-1:-1" marks an empty slot. Slots hold type:name:title:iconId. If no slot
               // is empty, the skill stays off the bar without a message.
               if(SkillBar.getInstance().slots[row][col].equals("-1:-1:-1:-1")) {
                  // The new slot follows the type:name:title:iconId layout with type 1.
                  SkillBar.getInstance().slots[row][col] = "1:" + skill.name + ":" + skill.title + ":" + skill.iconId;
                  SkillBar.getInstance();
                  GameCanvas.saveSkillSlots();
                  GameCanvas.addMessage("设置在第" + (row + 1) + "栏第" + (col + 1) + "键位上", 2);
                  return;
               }
            }
         }

         break;
      }
      case 117444615: {
         // The first byte is skipped, and the name that follows is the key matched against
         // itemDefs.
         in.readByte();
         String skillName = in.readUTF();
         // With no definitions, the branch returns without reaching the stream closes.
         if(SkillBar.itemDefs != null && SkillBar.itemDefs.length != 0) {
            int oldLength = SkillBar.itemDefs.length;
            int index = SkillBar.findItemIndex(skillName);
            if(index == -1) {
               break;
            }

            Player removed = SkillBar.itemDefs[index];
            GameCanvas.addMessage("取消技能" + removed.title, 2);
            // Removing the last entry sets both arrays to null rather than to empty ones, so a
            // later add takes the first-skill path above.
            if(oldLength != 1) {
               Player[] oldDefs = SkillBar.itemDefs;
               SkillBar.itemDefs = new Player[oldLength - 1];
               long[] oldTimers = SkillBar.itemTimers;
               SkillBar.itemTimers = new long[oldLength - 1];

               // Entries before index copy across unchanged and later ones shift down by one. For
               // example, removing index 1 from [a, b, c] gives [a, c], with the timers moving the
               // same way.
               for(int n = 0; n < index; ++n) {
                  SkillBar.itemDefs[n] = oldDefs[n];
                  SkillBar.itemTimers[n] = oldTimers[n];
               }

               while(index < SkillBar.itemDefs.length) {
                  SkillBar.itemDefs[index] = oldDefs[index + 1];
                  SkillBar.itemTimers[index] = oldTimers[index + 1];
                  ++index;
               }
            } else {
               SkillBar.itemDefs = null;
               SkillBar.itemTimers = null;
            }

            // Passive skills never sat on the bar, so no slot needs marking.
            if(removed.skillKind == 0) {
               return;
            }

            // mark the slots holding the removed skill as disabled
            for(int row = 0; row < SkillBar.getInstance().slots.length; ++row) {
               for(int col = 0; col < SkillBar.getInstance().slots[row].length; ++col) {
                  String slot = SkillBar.getInstance().slots[row][col];
                  String slotType = UiRenderer.getField(slot, 0);
                  String slotKey = UiRenderer.getField(slot, 1);
                  // Only slots not already ending in ":x" are marked, and the slots are saved
                  // after each single change.
                  if(slotType.equals("1") && skillName.equals(slotKey) && !SkillBar.getInstance().slots[row][col].endsWith(":x")) {
                     String[] rowSlots = SkillBar.getInstance().slots[row];
                     String current = rowSlots[col];
                     rowSlots[col] = new StringBuilder(String.valueOf(current)).append(":x").toString();
                     SkillBar.getInstance();
                     GameCanvas.saveSkillSlots();
                  }
               }
            }

            break;
         }

         return;
      }
      case 117444616:
         // Arguments evaluate left to right, so the short is consumed before loadSkill reads the
         // rest of the stream.
         SpriteCache.loadSkill(in, in.readShort());
         break;
      case 117444617: {
         // A slot type byte, a points byte and the key of the skill being replaced come first.
         // Then follows a record laid out like 117444614's, up to iconId.
         byte slotType = in.readByte();
         byte points = in.readByte();
         String skillKey = in.readUTF();
         Entity skill = new Entity();
         skill.type = in.readByte();
         skill.name = in.readUTF();
         skill.title = in.readUTF();
         skill.description = in.readUTF();
         skill.rarity = in.readByte();
         skill.skillKind = in.readByte();
         skill.level = in.readByte();
         skill.parentKey = in.readUTF();
         skill.parentLevel = in.readByte();
         skill.placement = in.readByte();
         skill.castTime = in.readByte();
         skill.cooldown = in.readShort();
         if(skill.skillKind == 2) {
            skill.cooldown = (short)(SkillBar.getInstance().attackInterval / 1000);
         }

         skill.effectId = in.readShort();
         skill.targetMode = in.readByte();
         skill.cost = in.readByte();
         skill.manaBase = in.readShort();
         skill.manaPerLevel = in.readShort();
         skill.iconId = in.readShort();
         // Points come from the byte read before the key, not from the record. Unlike 117444614,
         // this record has no points or visible fields.
         skill.points = points;
         skill.visible = true;
         // A key missing from the skill table drops the record.
         int skillIndex = SkillBar.findSkillIndex(skillKey);
         if(skillIndex >= 0) {
            SkillBar.skillTable.records[skillIndex] = skill;
            boolean changed = false;

            for(int row = 0; row < SkillBar.getInstance().slots.length; ++row) {
               // Every row is scanned to the width of row 0.
               for(int col = 0; col < SkillBar.getInstance().slots[0].length; ++col) {
                  String slot = SkillBar.getInstance().slots[row][col];
                  String currentType = UiRenderer.getField(slot, 0);
                  String currentKey = UiRenderer.getField(slot, 1);
                  // The slot type byte is compared as decimal text, so byte 1 matches "1".
                  if(currentType.equals("" + slotType) && currentKey.equals(skillKey)) {
                     SkillBar.getInstance().slots[row][col] = new StringBuilder(String.valueOf(slotType)).append(":").append(skill.name).append(":").append(skill.title).append(":").append(skill.iconId).toString();
                     // A skill with zero or fewer points gets ":x" appended to its rebuilt slot.
                     if(skill.points <= 0 && !SkillBar.getInstance().slots[row][col].endsWith(":x")) {
                        String[] rowSlots = SkillBar.getInstance().slots[row];
                        String current = rowSlots[col];
                        rowSlots[col] = new StringBuilder(String.valueOf(current)).append(":x").toString();
                     }

                     changed = true;
                  }
               }
            }

            if(changed) {
               SkillBar.getInstance();
               GameCanvas.saveSkillSlots();
            }
         }

         break;
      }
      case 167776257: {
         long unitId = in.readLong();
         Unit unit = (Unit)ObjectManager.findObject(unitId);
         if(unit != null) {
            // A unit already in ObjectManager joins the party unless it is kind 5, and nothing
            // more is read. Only an id unknown to both lists carries the full profile that
            // follows.
            if(unit.kind != 5 && SkillBar.getInstance().findUnit(unit.id) == null) {
               SkillBar.getInstance().addUnit(unit);
            }
         } else if(SkillBar.getInstance().findUnit(unitId) == null) {
            unit = new Unit();
            unit.id = unitId;
            unit.name = in.readUTF();
            unit.hp = in.readInt();
            unit.mp = in.readInt();
            unit.maxHp = in.readInt();
            unit.maxMp = in.readInt();
            unit.level = in.readShort();
            unit.frameIndexes = GameData.parseCodes(in.readUTF());
            SkillBar.getInstance().addUnit(unit);
         }

         break;
      }
      case 167776258:
         // Party removal by id. The next two opcodes clear the whole list and mark a leader.
         SkillBar.getInstance().removeUnit(in.readLong());
         break;
      case 167776259:
         SkillBar.getInstance().clearUnits();
         break;
      case 167776260:
         SkillBar.getInstance().markLeader(in.readLong());
         break;
      case 167776261: {
         Unit unit = SkillBar.getInstance().findUnit(in.readLong());
         if(unit != null) {
            // The counter is set only on party members. Decorations copy this value when replacing
            // a member.
            unit.counter = in.readInt();
         }

         break;
      }
      case 167776262:
         // A single byte sets the static Unit.mode2.
         Unit.mode2 = in.readByte();
         break;
      case 167776263:
         SkillBar.needsRefresh = in.readBoolean();
         break;
      case 201330688: {
         Unit unit = (Unit)ObjectManager.findObject(in.readLong());
         // The object must be a Creature, or the cast throws ClassCastException.
         if(unit != null) {
            ((Creature)unit).effect = in.readByte();
         }

         break;
      }
      case 201330689: {
         // Each NPC entry is three bytes, and the whole table replaces npcPoints. A negative count
         // throws NegativeArraySizeException.
         short npcCount = in.readShort();
         System.out.println("NPCSIze=" + npcCount);
         byte[][] npcTable = new byte[npcCount][3];

         for(int n = 0; n < npcCount; ++n) {
            npcTable[n][0] = in.readByte();
            npcTable[n][1] = in.readByte();
            npcTable[n][2] = in.readByte();
         }

         GameCanvas.instance.npcPoints = null;
         GameCanvas.instance.npcPoints = npcTable;
         break;
      }
      case 201330690: {
         short spriteId = in.readShort();
         // cachePage reads the page data first. Then each kind 2 creature whose fallbackId equals
         // spriteId takes its page number from Creature.pageIndex.
         Creature.cachePage(in, spriteId);
         int objectCount = ObjectManager.objects.size();

         for(int n = 0; n < objectCount; ++n) {
            GameObject object = (GameObject)ObjectManager.objects.elementAt(n);
            if(object != null && object.kind == 2 && ((Creature)object).fallbackId == spriteId) {
               // If pageIndex has no entry for spriteId, Short.parseShort gets null and throws
               // NumberFormatException.
               short page = Short.parseShort((String)Creature.pageIndex.get("" + spriteId));
               object.typeId = page;
               ((Creature)object).fallbackId = -1;
               // Only pages below 1000 recompute height, from the first sort entry's frame plus
               // one text line.
               if(page < 1000) {
                  ((Creature)object).height = (short)(Creature.vectorHeight(((short[])Unit.getFrameList(page).elementAt(((short[])Unit.sortList.elementAt(page))[0]))[1], page) + GameCanvas.lineHeight);
               }
            }
         }

         break;
      }
      case 201330691: {
         long unitId = in.readLong();
         // The id, pose and combo count are all read before the check, so the body is consumed
         // either way.
         byte pose = in.readByte();
         byte comboCount = in.readByte();
         Unit unit = (Unit)ObjectManager.findObject(unitId);
         // Each pose takes three shorts in the unit's sortList entry, so pose p needs p*3+3
         // entries. For example, an entry of length 9 accepts poses 0 to 2 and ignores pose 3.
         if(unit != null && unit.kind == 2 && pose * 3 + 3 <= ((short[])Unit.sortList.elementAt(unit.typeId)).length) {
            unit.pose = pose;
            unit.comboCount = comboCount;
         }

         break;
      }
      case 251662336:
         // A single long replaces the player's lastTick.
         SkillBar.getInstance().lastTick = in.readLong();
         break;
      case 352325632: {
         // A fresh Chariot reads the record. If an object with that id already exists, that object
         // becomes the proxy and the fresh one is discarded. The existing object must be a
         // Chariot.
         GameCanvas.instance.proxyUnit = new Chariot();
         GameCanvas.instance.proxyUnit.readState(in);
         GameObject existing = ObjectManager.findObject(GameCanvas.instance.proxyUnit.id);
         if(existing != null) {
            GameCanvas.instance.proxyUnit = (Chariot)existing;
         }

         GameCanvas.instance.setViewUnit(GameCanvas.instance.proxyUnit);
         // Player state 12 makes the proxy controlled, which the tile and attack branches above
         // then skip. Any other state only sets it waiting.
         if(SkillBar.getInstance().state == 12) {
            GameCanvas.instance.proxyUnit.controlled = true;
         } else {
            GameCanvas.instance.proxyUnit.waiting = true;
         }

         // Any open screen is closed before sprite 100 is attached and the map is flagged.
         GameCanvas.instance.setScreen((Form)null);
         SpriteCache.addSpriteFor(GameCanvas.instance.proxyUnit, 100);
         TileMap.loaded = true;
         break;
      }
      case 352325633: {
         long unitId = in.readLong();
         Unit unit = (Unit)ObjectManager.findObject(unitId);
         // The object must be a Chariot. The trailer count is one byte.
         if(unit != null) {
            ((Chariot)unit).setTrailerCount(in.readByte());
         }

         break;
      }
      case 385880064: {
         Unit unit = (Unit)ObjectManager.findObject(in.readLong());
         if(unit != null) {
            // An enabled flag, then a status type. With status 0 or jadType 0, only stunned is
            // set. Otherwise type 1 sets stunned on jadType 1 and frozen on others, type 2 sets
            // poisoned, and any other type sets stunned on jadType 1 and silenced on others.
            boolean enabled = in.readBoolean();
            byte statusType = in.readByte();
            if(statusType != 0 && GameCanvas.jadType != 0) {
               if(statusType == 1) {
                  if(GameCanvas.jadType == 1) {
                     unit.stunned = enabled;
                  } else {
                     unit.frozen = enabled;
                  }
               } else if(statusType == 2) {
                  unit.poisoned = enabled;
               } else if(GameCanvas.jadType == 1) {
                  unit.stunned = enabled;
               } else {
                  unit.silenced = enabled;
               }
            } else {
               unit.stunned = enabled;
            }

            // Pose 274, or 123 when jadType is 0, sizes the height while any status is on. With
            // none, the pose resets to 0 and pose 0 sizes it.
            int poseId = 274;
            if(GameCanvas.jadType == 0) {
               poseId = 123;
            }

            if(!unit.stunned && !unit.frozen && !unit.poisoned && !unit.silenced) {
               unit.setPose((byte)0);
               poseId = 0;
            }

            // Compares by identity with the singleton. The local player in state 2 is left as it
            // is.
            if(unit == SkillBar.getInstance() && SkillBar.getInstance().state != 2) {
               GameCanvas.instance.setActive(true);
               GameCanvas.instance.setScreen((Form)null);
               SpriteCache.addSpriteFor(unit, 100);
            }

            // The sum is cast to byte, so values above 127 wrap to negative numbers.
            unit.height = (byte)(Unit.frameOffsetSpan(poseId, unit.frameIndexes) + GameCanvas.lineHeight);
         }

         break;
      }
      case 536875008: {
         long avatarId = in.readLong();
         Unit unit = (Unit)ObjectManager.findObject(avatarId);
         // An unknown id builds a new Avatar and hands the rest of the stream to its constructor.
         if(unit == null) {
            new Avatar(avatarId, in);
         } else {
            Avatar avatar = (Avatar)unit;

            // A known avatar takes owner id, level, name, type and colour in that order. IO
            // failures are printed and the fields read so far are kept.
            try {
               avatar.ownerId = in.readLong();
               avatar.level = in.readShort();
               avatar.name = in.readUTF();
               avatar.typeId = in.readShort();
               avatar.colorId = in.readInt();
            } catch (IOException e) {
               e.printStackTrace();
            }
         }

         break;
      }
      case 536875009: {
         Unit unit = (Unit)ObjectManager.findObject(in.readLong());
         if(unit != null) {
            SpriteCache.addSpriteFor(unit, 99);
         }

         break;
      }
      case 536875010: {
         Unit unit = (Unit)ObjectManager.findObject(in.readLong());
         if(unit != null) {
            ((Avatar)unit).owner.pet = null;
            ObjectManager.removeObject(unit);
         }

         break;
      }
      case 536875011: {
         Unit unit = (Unit)ObjectManager.findObject(in.readLong());
         if(unit != null) {
            ((Avatar)unit).moveTo(((Avatar)unit).owner);
         }

         break;
      }
      case 536875012: {
         Unit unit = (Unit)ObjectManager.findObject(in.readLong());
         if(unit != null) {
            unit.name = in.readUTF();
         }

         break;
      }
      case 536875013: {
         Unit unit = (Unit)ObjectManager.findObject(in.readLong());
         if(unit != null) {
            ((Avatar)unit).messages[0] = in.readUTF();
            ((Avatar)unit).showChat = true;
         }

         break;
      }
      case 536875014:
         SkillBar.autoWalk = in.readBoolean();
         break;
      case 620822528: {
         // Type 0 carries one id. Type 1 carries two ids and a byte. Any other type builds nothing
         // and reads no more.
         byte trapType = in.readByte();
         Trap trap = null;
         if(trapType == 0) {
            trap = new Trap(in.readLong(), trapType);
         } else if(trapType == 1) {
            // Arguments evaluate left to right, so the two longs and the byte are read in wire
            // order.
            trap = new Trap(in.readLong(), in.readLong(), trapType, in.readByte());
         }

         if(trap != null) {
            // load reads the remaining trap fields from the same stream.
            trap.load(in);
         }

         break;
      }
      case 620822529: {
         long eventId = in.readLong();
         ObjectManager.removePendingEvent(eventId);
         break;
      }
      case 620822530: {
         long eventId = in.readLong();
         // The second long is read before the int, following the same left-to-right rule.
         ObjectManager.updateEvent(eventId, in.readLong(), in.readInt());
         break;
      }
      // Same as a type 1 trap, without the leading type byte.
      case 620822531:
         (new Trap(in.readLong(), in.readLong(), (byte)1, in.readByte())).load(in);
         break;
      case 637599744:
         // The score display turns on with four ints read in wire order.
         GameCanvas.showScore = true;
         GameCanvas.progressValue = in.readInt();
         GameCanvas.progressMax = in.readInt();
         GameCanvas.hitCount = in.readInt();
         GameCanvas.missCount = in.readInt();
         break;
      case 637599745:
      case 637599746:
         // Both opcodes hide the score and reset it, with progressValue set to -1 rather than 0.
         GameCanvas.showScore = false;
         GameCanvas.hitCount = 0;
         GameCanvas.missCount = 0;
         GameCanvas.progressValue = -1;
         break;
      case 637599747: {
         GameCanvas.cursorFrame = in.readByte();
         int tileX = in.readInt();
         int tileY = in.readInt();
         // The tile goes to screen space and back through the same TileMap helpers used for units,
         // so targetRow and targetCol share the axes of unit.row and unit.col.
         int screenX = TileMap.tileToScreenX(tileX, tileY);
         int screenY = TileMap.tileToScreenY(tileX, tileY);
         GameCanvas.targetCol = TileMap.screenToTileY(screenX, screenY);
         GameCanvas.targetRow = TileMap.screenToTileX(screenX, screenY);
         break;
      }
      case 637599748: {
         // The link table is replaced whole. Each value is the byte's decimal text, for example 3
         // becomes "3", and a repeated name keeps the last value.
         WorldMap.links = new Hashtable();
         short linkCount = in.readShort();

         for(int n = 0; n < linkCount; ++n) {
            WorldMap.links.put(in.readUTF(), "" + in.readByte());
         }

         break;
      }
      case 671092736: {
         Unit unit = (Unit)ObjectManager.findObject(in.readLong());
         if(unit != null) {
            unit.autoWalking = in.readBoolean();
            // Turning off clears the path and resets to pose 0. Turning on sets pose 23 and closes
            // the screen. Both cases attach sprite 100 to the local player, even when the unit is
            // another one.
            if(!unit.autoWalking) {
               unit.autoPath = null;
               unit.setPose((byte)0);
               SpriteCache.addSpriteFor(SkillBar.getInstance(), 100);
            } else {
               unit.setPose((byte)23);
               SpriteCache.addSpriteFor(SkillBar.getInstance(), 100);
               GameCanvas.instance.setScreen((Form)null);
            }
         }

         break;
      }
      case 671092737: {
         Unit self = SkillBar.getInstance();
         // A fresh path starts only while autoWalking is on. Otherwise steps are appended to the
         // existing autoPath, which must already be non-null.
         if(self.autoWalking) {
            self.autoPath = new Vector();
         }

         int stepCount = in.readInt();

         for(int n = 0; n < stepCount; ++n) {
            // Each step is x and y ints followed by a byte widened to int.
            int[] step = new int[]{in.readInt(), in.readInt(), in.readByte()};
            self.autoPath.addElement(step);
         }

         break;
      }
      case 822149120:
         System.out.println("玩家回血！");
         // True marks the popup as a heal. The next branch does the same for another unit found by
         // id.
         SkillBar.getInstance().addPopup(in.readByte(), in.readInt(), true);
         break;
      case 822149121: {
         System.out.println("邻居回血！");
         Unit unit = (Unit)ObjectManager.findObject(in.readLong());
         if(unit != null) {
            unit.addPopup(in.readByte(), in.readInt(), true);
         }

         break;
      }
      default:
         break;
      }

      // Closing byte-array streams has no effect in the standard library, so branches that return
      // before these lines leave nothing open.
      in.close();
      byteIn.close();
   }
}
