/*
 * Encodes and decodes the bodies of client-server messages chosen by a numeric type. handlePacket
 * reads a body with DataInputStream and, per type, updates state held on GameCanvas, GameData,
 * UiRenderer and ObjectManager, such as screens, text templates, images and object caches.
 * buildPacket writes an outgoing body for a type from that same state. The role list message fills
 * roleIndexes and roleInfo and builds the role selection screens from text templates. Unknown
 * types are ignored on input and give an empty body on output.
 */
package main;

import game.GameObject;
import game.ObjectManager;
import game.Unit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.ui.Image;

import app.game.BlockContainer;
import app.game.DataBlock;
import app.game.Form;
import app.game.FormNode;
import app.game.MenuItem;
import app.game.UiRenderer;

public final class PacketProtocol
{
    /**
     * Per role the index byte from the role list, -1 while unset.
     */
    static byte[]      roleIndexes;
    /**
     * Per role fieldCount strings in message order; field 6 holds the rewritten code from
     * buildRoleCode.
     */
    static String[][]  roleInfo;
    private static byte roleCount;
    /**
     * Number of strings read for each role.
     */
    private static byte fieldCount = 8;
    /**
     * Sent first in the login body; versionSuffix is sent last among its strings.
     */
    static String      version     = "2.0.0";
    static String      versionSuffix = ".013";

    // Appends "003", a three-digit value from Unit.sortTable picked by the number
    // at characters 9..11 (grouped by eights), and "000000".
    private static String buildRoleCode(String original)
    {
        // Needs at least twelve characters with digits at 9 to 11, or parsing throws.
        int n = Integer.parseInt(
                original.substring(9, 12));
        
        final byte[] indices = new byte[]
        { 14, 13, 2, 10, 11, 12, 16, 15, 17, 18, 19, 20 };
        
        int len = indices.length;
        
        // Maps n in 8i to 8i+7 to indices[i]; e.g. 19 falls in 16 to 23 and becomes 2. Values
        // outside 0 to 95 are used unchanged as the row.
        for (int i = 0; i < len; i++)
        {
            if (n >= (i << 3) && n <= (i << 3) + 7)
            {
                n = indices[i];
                break;
            }
        }
        StringBuilder sb = new StringBuilder(original);
        sb.append("003");
        n = Unit.sortTable[n][1];
        // Zero-pads to three digits: 7 becomes 007, 45 becomes 045.
        sb.append(n >= 100 ? Integer.toString(n) : (n >= 10 ? "0" + Integer.toString(n) : "00" + Integer.toString(n)));
        sb.append("000000");
        return sb.toString();
    }
    
    // Reads a length-prefixed byte block that must fit in the rest of the packet.
    private static byte[] readBlock(DataInputStream dIn) throws IOException
    {
        int length = dIn.readInt();
        // The length is checked against the bytes left before allocating, so a bad prefix fails
        // with IOException rather than a large allocation.
        if (length < 0 || length > dIn.available())
        {
            throw new IOException("Invalid block length: " + length);
        }
        byte[] buffer = new byte[length];
        dIn.readFully(buffer);
        return buffer;
    }

    /**
     * Dispatches one received body on msgType; fields are read in the order written, and bytes a
     * case leaves unread are dropped with the stream.
     */
    public static void handlePacket(int msgType, byte[] data) throws IOException
    {
        ByteArrayInputStream bIn = new ByteArrayInputStream(data);
        DataInputStream dIn = new DataInputStream(bIn);
        
        switch (msgType)
        {
            case 16781313:
            {
                GameCanvas.instance.leaveGame((byte)0);
                break;
            }
            case 16781314:
            {
                // The first string is read only to reach the second, which is shown.
                dIn.readUTF();
                String s = dIn.readUTF();
                GameCanvas.instance.showMessage(s);
                break;
            }
            case 16781315:
            {
                byte playMode = dIn.readByte();
                GameCanvas.addMessage(dIn.readUTF(), playMode);
                GameCanvas.instance.setActive(true);
                break;
            }
            case 16781316:
            {
                // The rest of the body is handed to the canvas as markup.
                GameCanvas.instance.loadStream(dIn);
                break;
            }
            case 16781318:
            {
                // Body: operation byte, target path written as screen.node, then node markup that
                // may be empty.
                byte operation = dIn.readByte();
                String targetPath = dIn.readUTF();
                String nodeSource = dIn.readUTF();

                Form lastForm = null;
                Form targetScreen = null;
                int dot = targetPath.indexOf('.');
                
                // A path without a dot never finds a screen.
                if (dot >= 0)
                    targetScreen = GameCanvas.instance.findScreen(targetPath.substring(0, dot));
                    
                if (targetScreen != null)
                {
                    FormNode targetNode;
                    
                    // Looks the screen up again and resolves the node named after the dot within
                    // it.
                    if ((dot = targetPath.indexOf('.')) >= 0 && (lastForm = 
                            GameCanvas.instance.findScreen(targetPath.substring(0, dot))) != null )
                    {
                        targetNode = lastForm.findByName(targetPath.substring(dot + 1));
                    } else
                    {
                        targetNode = null;
                    }
                    
                    FormNode node = null;
                    
                    // Empty markup means the operation has no new node.
                    if (nodeSource.length() > 0)
                    {
                        node = FormNode.parse(UiRenderer.utf8Stream(nodeSource),
                                GameCanvas.instance, GameCanvas.instance);
                    } else
                    {
                        node = null;
                    }
                    
                    // Operation 0 adds the node inside the target if it is a BlockContainer, else
                    // directly to the screen.
                    if (operation == 0)
                    {
                        if (node != null)
                        {
                            if (targetNode instanceof BlockContainer)
                            {
                                ((BlockContainer) targetNode).addChild(node);
                            } else
                            {
                                targetScreen.addChild(node);
                            }
                        }
                    } else if (operation == 1)
                    { 
                        // The neighbour of the focused item is taken before removal, while the
                        // tree still holds the target; focus moves to it or is cleared.
                        FormNode focus = targetScreen.getNeighbourItem(
                                targetScreen.getFocusItem());
                        targetScreen.removeChild(targetNode);
                        
                        if (focus != null)
                        {
                            targetScreen.setFocusItem(focus);
                        } else
                        {
                            targetScreen.setFocusItem(null);
                        }
                        
                    } else if (operation == 2)
                    { 
                        if (targetNode != null && node != null)
                        {
                            FormNode focus = targetScreen.getFocusItem();
                            
                            targetScreen.replaceById(targetNode.getName(), node);
                            
                            // A replaced leaf passes focus to the new node only if it had focus; a
                            // replaced container may have held the focus, so the focused name is
                            // looked up again in the new tree and focus is cleared if it is gone.
                            if (!(targetNode instanceof BlockContainer))
                            {
                                if (focus == targetNode)
                                {
                                    targetScreen.setFocusItem(node);
                                }
                            } else if (focus != null)
                            {
                                focus = targetScreen.findByName(focus.getName());
                                if (focus != null)
                                {
                                    targetScreen.setFocusItem(focus);
                                } else
                                {
                                    targetScreen.setFocusItem(null);
                                }
                            }
                        }
                    } else if (operation == 3)
                    { 
                        // Operation 3 needs the markup to parse to a Form, which becomes the
                        // screen of the target's parent.
                        if (node != null && node instanceof Form)
                        {
                            targetScreen.getParent().setScreen((Form) node);
                            ((Form) node).setScreen(targetScreen.getParentForm());
                        }
                    } else if (operation == 4)
                    {
                        targetScreen.close();
                    }
                    // Runs for every operation code once the screen is found, including unknown
                    // codes.
                    Form.setNavEnabled(true);
                } else
                {
                    // A missing screen ends handling here, before the stream close calls at the
                    // end.
                    return;
                }
                break;
            }
            case 16781319:
            {
                GameCanvas.instance.leaveGame((byte)1);

                // Body: a count byte, then per role an index byte and fieldCount strings.
                roleCount = dIn.readByte();
                roleIndexes = new byte[roleCount];
                
                for (int i = 0, len = roleIndexes.length; i < len; i++)
                {
                    roleIndexes[i] = -1;
                }
                roleInfo = null;
                roleInfo = new String[roleCount][fieldCount];

                // With no roles the sr screen's action runs if present and the role creation form
                // is loaded instead.
                if (roleCount == 0)
                {
                    Form selectForm = GameCanvas.instance.findScreen("sr");
                    if (selectForm != null)
                    {
                        selectForm.handleAction();
                    }
                    
                    GameCanvas.instance.loadFormByName("/xml/creatRole.xml");
                    return;
                } else
                {
                    for (int i = 0; i < roleCount; i++)
                    {
                        roleIndexes[i] = dIn.readByte();
                        for (int j = 0; j < fieldCount; j++)
                        {
                            roleInfo[i][j] = dIn.readUTF();
                        }
                        // Field 6 is rewritten once, right after the role's strings are read.
                        roleInfo[i][6] = buildRoleCode(roleInfo[i][6]);
                    }

                    String formText;
                    
                    // Screens at least 300 pixels high use the larger template.
                    if (GameCanvas.screenHeight >= 300)
                        formText = GameData.readResourceText("/xml/selectRole.xml");
                    else
                        formText = GameData.readResourceText("/xml/selectRole2.xml");

                    // Six slots: $e and $v placeholders take the role code and index, or 0 and -1
                    // when empty; e.g. two roles fill slots 0 and 1 and mark 2 to 5 empty.
                    for (int i = 0; i < 6; i++)
                    {
                        if (i < roleCount)
                        {
                            formText = UiRenderer.replaceAll(
                                    UiRenderer.replaceAll(formText, "$e" + i,
                                            roleInfo[i][6]), "$v" + i, 
                                            Integer.toString(roleIndexes[i]));
                        } else
                        {
                            formText = UiRenderer.replaceAll(
                                    UiRenderer.replaceAll(formText, "$e" + i,
                                            "0"), "$v" + i, "-1");
                        }
                    }

                    // Roles past the sixth are listed by field 0 as table rows in $other.
                    if (roleCount > 6)
                    {
                        final StringBuffer s = new StringBuffer();
                        s.append("<tb>");
                        for (int i = 6; i < roleCount; i++)
                        {
                            s.append("<tr><td><a>").append(roleInfo[i][0]).append(
                                    "</a></td></tr>");
                        }
                        s.append("</tb>");
                        formText = UiRenderer.replaceAll(formText, "$other",
                                s.toString());
                    } else
                    {
                        formText = UiRenderer.replaceAll(formText, "$other",
                                "<tb></tb>");
                    }

                    Form selectScreen;
                    
                    // Open sr and cr screens are closed before the new markup is loaded.
                    selectScreen = GameCanvas.instance.findScreen("sr");
                    
                    if (selectScreen != null)
                    {
                        selectScreen.close();
                    }
                    
                    selectScreen = GameCanvas.instance.findScreen("cr");
                    if (selectScreen != null)
                    {
                        selectScreen.close();
                    }
                    
                    GameCanvas.instance.loadStream(UiRenderer.utf8Stream(formText));

                    // The lookups below need the loaded markup to define screens sr and role with
                    // items creat and p:0 to p:5, or they throw.
                    if (roleCount >= 6)
                    {
                        ((MenuItem) GameCanvas.instance.findScreen("sr").findByName(
                                "creat")).setCommand(null);
                    } else
                    {
                        // Clears commands of empty slots; e.g. four roles clear p:4 and p:5.
                        for (int i = 0; i < 6 - roleCount; i++)
                        {
                            ((MenuItem) GameCanvas.instance.findScreen("role").findByName(
                                    "p:" + (roleCount + i))).setCommand(null);
                        }
                    }
                    // Copies each slot command from role to sr after the clearing, so cleared
                    // slots stay cleared on sr.
                    for (int i = 0; i < 6; i++)
                    {
                        String cmd = ((MenuItem) GameCanvas.instance.findScreen("role").findByName(
                                "p:" + i)).cmd;
                        ((MenuItem) GameCanvas.instance.findScreen("sr").findByName("p:"
                                + i)).setCommand(cmd);
                    }
                    
                    formText = null;
                }
                break;
            }
            case 16781321:
            {
                GameCanvas.instance.leaving = true;
                break;
            }
            case 16781324:
            {
                dIn.readUTF();
                // A leading string is skipped before the form is read.
                GameCanvas.mainForm = GameCanvas.instance.readForm(dIn);
                break;
            }
            case 16781325:
            {
                GameCanvas.instance.labelHitBoxes = null;
                break;
            }
            case 16781327:
            {
                short imageCount = dIn.readShort();
                for (int i = 0; i < imageCount; i++)
                {
                    String imageName = dIn.readUTF();
                    byte[] imageBuffer = readBlock(dIn);
                    // The image is built with length - 1, where the 16781335 case passes the full
                    // length.
                    UiRenderer.putImage(imageName, Image.createFromBytes(imageBuffer,
                            imageBuffer.length - 1));
                    imageBuffer = null;
                }
                break;
            }
            case 16781328:
            {
                GameCanvas.pendingForms = new Vector<String>();
                
                String[] res;
                
                // Replaces the pending list with the colon-separated parts.
                res = GameData.splitChars(dIn.readUTF(), ':');
                for (int j = 0; j < res.length; j++)
                {
                    GameCanvas.pendingForms.addElement(res[j]);
                }
                
                res = null;
                break;
            }
            case 16781329:
            {
                GameData.putStringPieces(dIn.readUTF(), dIn.readUTF());
                break;
            }
            case 16781330:
            {
                String s = dIn.readUTF();
                GameData.readStringTable(s, dIn);
                
                // An unknown key is requested with command 16777241 and nothing is loaded;
                // otherwise its stored pieces are loaded as UTF-8 markup when not empty.
                if (GameCanvas.templatePieces == null
                        || GameCanvas.templatePieces.get(s) == null)
                {
                    GameCanvas.connection.sendCommand(16777241, s);
                    break;
                }
                
                s = GameData.getStringPieces(s);
                
                if (s != null && !s.equals(""))
                {
                    GameCanvas.instance.loadStream(new ByteArrayInputStream(s.getBytes("UTF-8")));
                }

                s = null;
                break;
            }
            case 16781331:
            {
                String key = dIn.readUTF();
                
                if (GameCanvas.templateValues != null
                        && GameCanvas.templateValues.get(key) != null)
                {
                    // Updates are read only for a known key; otherwise the rest of the body is
                    // left unread.
                    GameData.readStringUpdates(key, dIn);
                }
                key = null;
                break;
            }
            case 16781332:
            {
                String s = dIn.readUTF();
                
                // Same as 16781330 but without a string table in the body.
                if (GameCanvas.templatePieces == null
                        || GameCanvas.templatePieces.get(s) == null)
                {
                    GameCanvas.connection.sendCommand(16777241, s);
                    break;
                }
                
                s = GameData.getStringPieces(s);
                
                if (s != null && !s.equals(""))
                {
                    GameCanvas.instance.loadStream(new ByteArrayInputStream(s.getBytes("UTF-8")));
                }
                
                s = null;
                break;
            }
            case 16781333:
            {
                byte count;
                
                // Two lists, each a signed count byte and that many ids; a negative count reads
                // none.
                count = dIn.readByte();
                for (int i = 0; i < count; i++)
                {
                    ObjectManager.removeCachedObject(dIn.readLong());
                }
                
                count = dIn.readByte();
                for (int i = 0; i < count; i++)
                {
                    ObjectManager.removeReservedObject(dIn.readLong());
                }
                break;
            }
            case 16781334:
            {
                GameCanvas.connected = true;
                GameCanvas.connection.sendCommand(16777248, null);
                break;
            }
            case 16781335:
            {
                byte imageIdx = dIn.readByte(); 
                byte[] imageBuffer = readBlock(dIn);
                // Keyed by the index in decimal, e.g. -3 gives "-3".
                GameData.imageTable.put(imageIdx + "", new DataBlock(
                        Image.createFromBytes(imageBuffer, imageBuffer.length)));
                break;
            }
        }
        
        dIn.close();
        dIn = null;
        bIn.close();
        bIn = null;
    }

    /**
     * Writes the outgoing body for msgType; unknown types return an empty array.
     */
    public static byte[] buildPacket(int msgType) throws IOException
    {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        DataOutputStream dOut = new DataOutputStream(bOut);
        
        switch (msgType)
        {
            case 16777216:
            {
                dOut.writeUTF(version);
                dOut.writeUTF(GameCanvas.passportUser);
                dOut.writeUTF(GameCanvas.passportPassword);
                dOut.writeUTF(GameCanvas.channelId);
                dOut.writeUTF(GameCanvas.platformName);
                dOut.writeUTF(Integer.toString(GameCanvas.jadType));
                dOut.writeUTF(GameCanvas.emptyText);
                dOut.writeUTF(GameCanvas.instance.userId);
                dOut.writeUTF(GameCanvas.instance.userKey);
                dOut.writeUTF(GameCanvas.gameGroup);
                // A null phone number is sent as an empty string.
                dOut.writeUTF(GameCanvas.phoneNumber == null ? ""
                        : GameCanvas.phoneNumber);
                dOut.writeUTF(PacketProtocol.versionSuffix);
                
                // The role byte is appended only during a pending login, making the body one byte
                // longer.
                if (GameCanvas.loginPending)
                {
                    dOut.writeByte(GameCanvas.instance.lastRole);
                }
                break;
            }
            case 16777219:
            {
                dOut.writeByte(GameCanvas.instance.lastRole);
                break;
            }
            case 16777223:
            {
                // Strings are written with no count in front.
                for (int i = 0, len = GameCanvas.instance.keyStrings.length; i < len; i++)
                {
                    dOut.writeUTF(GameCanvas.instance.keyStrings[i]);
                }
                break;
            }
            case 16777239:
            {
                dOut.writeByte(GameObject.mode);
                break;
            }
            case 16777248:
            {
                // Entry count, then four name and limit pairs.
                dOut.writeByte(4);
                
                dOut.writeUTF("monster");
                dOut.writeByte(GameCanvas.monsterCacheLimit);
                
                dOut.writeUTF("player");
                dOut.writeByte(GameCanvas.playerCacheLimit);
                
                dOut.writeUTF("map");
                dOut.writeByte(GameCanvas.mapCacheLimit);
                
                dOut.writeUTF("ui");
                dOut.writeByte(GameCanvas.uiCacheLimit);
                break;
            }
            case 16777250:
            {
                byte size;
                
                // The size is cast to a byte: 130 objects give -126, which is written and makes
                // the loop run zero times.
                size = (byte) ObjectManager.cachedObjects.size();
                dOut.writeByte(size);                
                for (int i = 0; i < size; i++)
                {
                    dOut.writeLong(((GameObject) ObjectManager.cachedObjects.elementAt(i)).id);
                }
                size = (byte) ObjectManager.reservedObjects.size();
                dOut.writeByte(size);
                for (int i = 0; i < size; i++)
                {
                    dOut.writeLong(((GameObject) ObjectManager.reservedObjects.elementAt(i)).id);
                }
                break;
            }
        }
        
        // The bytes are copied out before the streams are closed.
        byte[] buffer = bOut.toByteArray();
        
        dOut.close();
        dOut = null;

        bOut.close();
        bOut = null;
        
        return buffer;
    }
}
