package app.map;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import game.SkillBar;
import javax.microedition.ui.Image;
import main.GameCanvas;
import main.GameData;

/**
 * Reads map packets into TileMap and MapView, and builds map request bodies.
 */
public final class PacketCodec {

    public static boolean loaded;

    /**
     * The length is checked after its four bytes are consumed. With 10 bytes left, 11 is rejected
     * before anything is allocated.
     */
    private static int readLength(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 0 || n > in.available()) {
            throw new IOException("invalid length: " + n);
        }
        return n;
    }

    /**
     * Signed byte, so counts run from 0 to 127.
     */
    private static int readCount(DataInputStream in) throws IOException {
        byte n = in.readByte();
        if (n < 0) {
            throw new IOException("invalid count: " + n);
        }
        return n;
    }

    public static void handlePacket(int i, byte abyte0[])
            throws IOException {
        // Unknown message types read nothing. close on byte array streams has no effect, so an
        // exception that skips it loses nothing.
        ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
        DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
        switch (i) {
            case 33558528:
                TileMap.mapTitle = datainputstream.readUTF();
                datainputstream.readByte();
                GameCanvas.self.weatherType = datainputstream.readByte();
                TileMap.labelPositions = null;
                TileMap.labelPositions = new int[readCount(datainputstream)][2];
                TileMap.labels = new String[TileMap.labelPositions.length];
                for (int k = 0; k < TileMap.labelPositions.length; k++) {
                    TileMap.labelPositions[k][0] = datainputstream.readInt();
                    TileMap.labelPositions[k][1] = datainputstream.readInt();
                    TileMap.labels[k] = datainputstream.readUTF();
                    System.out.println("Map45.doorName[" + k + "]" + TileMap.labels[k]);
                }

                // The map blob follows the labels, and loaded is set only after it is parsed.
                byte abyte1[] = new byte[readLength(datainputstream)];
                for (int l = 0; l < abyte1.length; l++) {
                    abyte1[l] = datainputstream.readByte();
                }

                TileMap.loadMap(abyte1);
                loaded = true;
                break;

            case 33558529:
                TileMap.loadedImageIds = null;
                TileMap.gameMode = 0;
                TileMap.currentMapId = datainputstream.readUTF();
                TileMap.mapTitle = datainputstream.readUTF();
                TileMap.mapDescription = datainputstream.readUTF();
                SkillBar.getInstance().worldX = datainputstream.readInt();
                SkillBar.getInstance().worldY = datainputstream.readInt();
                // World, offset and cursor all start at the same point.
                SkillBar.getInstance().offsetX = SkillBar.getInstance().worldX;
                SkillBar.getInstance().offsetY = SkillBar.getInstance().worldY;
                SkillBar.getInstance().cursorX = SkillBar.getInstance().worldX;
                SkillBar.getInstance().cursorY = SkillBar.getInstance().worldY;
                TileMap.minViewWidth = datainputstream.readInt();
                TileMap.minViewHeight = datainputstream.readInt() + 1;
                if (GameCanvas.gameState == 4 || GameCanvas.gameState == 7) {
                    GameCanvas.self.setState((byte) 3);
                }
                if (TileMap.hasCachedMap(TileMap.currentMapId)) {
                    // Type 33554438 is the one encodePacket fills with the ids of cached maps.
                    GameCanvas.connection.sendCommand(33554438, null);
                }
                break;

            case 33558530:
                GameCanvas.resetGame((byte) 0);
                break;

            case 33558531:
                GameCanvas.self.weatherType = datainputstream.readByte();
                break;

            case 33558532:
                WorldMap.load(datainputstream);
                GameCanvas.gameState = 7;
                GameCanvas.self.setActive(true);
                GameCanvas.self.detachAll();
                break;

            case 33558533:
                TileMap.fillTerrain(datainputstream.readShort(), datainputstream.readShort(), datainputstream.readByte(), datainputstream.readByte(), datainputstream.readByte());

                break;
            case 33558544:
                GameData.clearCache();
                TileMap.session.countActiveCells = true;
                TileMap.session.clientSent = false;
                TileMap.session.serverSent = false;
                TileMap.session.resetFlag = false;
                TileMap.session.ready = false;
                TileMap.session.loadCount = 0;
                TileMap.gameMode = 1;
                if (GameCanvas.jadType == 0) {
                    TileMap.gameMode = 2;
                    TileMap.firstLoad = true;
                }
                TileMap.session.enabled = true;
                // Every level field and the door list must be set before loadMap, which fills
                // cellTypes from the door positions.
                TileMap.level.mapId = datainputstream.readUTF();
                System.out.println("Map45.wMap.roomId:" + TileMap.level.mapId);
                MapView.mapName = datainputstream.readUTF();
                System.out.println("Map45.wMap.name:" + MapView.mapName);
                TileMap.level.mapDescription = datainputstream.readUTF();
                System.out.println("Map45.wMap.description:" + TileMap.level.mapDescription);
                SkillBar.getInstance().offsetX = datainputstream.readInt();
                System.out.println("Role.getRole().wx:" + SkillBar.getInstance().offsetX);
                SkillBar.getInstance().offsetY = datainputstream.readInt();
                System.out.println("Role.getRole().wy:" + SkillBar.getInstance().offsetY);
                TileMap.level.startX = datainputstream.readInt();
                TileMap.level.startY = datainputstream.readInt();
                TileMap.level.layer = datainputstream.readByte();
                // The map blob comes before the door list in the stream but is parsed only after
                // it.
                byte abyte2[] = new byte[readLength(datainputstream)];
                datainputstream.readFully(abyte2);
                TileMap.level.doorPositions = null;
                TileMap.level.doorPositions = new int[readCount(datainputstream)][2];
                TileMap.level.doorFlags = null;
                TileMap.level.doorFlags = new boolean[TileMap.level.doorPositions.length];
                TileMap.level.cellTypes = new byte[TileMap.level.doorPositions.length];
                TileMap.level.doorNames = new String[TileMap.level.doorPositions.length];
                for (int i1 = 0; i1 < TileMap.level.doorPositions.length; i1++) {
                    TileMap.level.doorPositions[i1][0] = datainputstream.readInt();
                    TileMap.level.doorPositions[i1][1] = datainputstream.readInt();
                    System.out.println("\u521d\u59cb\u5316\u4e16\u754c\u5730\u56fe\u5f97\u5230\u95e8\u7684\u5217\u884c\u503c\uff1a" + TileMap.level.doorPositions[i1][0] + "  " + TileMap.level.doorPositions[i1][1]);
                    TileMap.level.doorNames[i1] = datainputstream.readUTF();
                }

                TileMap.level.loadMap(abyte2);
                // The new id table takes its size from the old image array and starts at -1; the
                // images are then replaced by an empty array of that size.
                short word0 = (short) TileMap.images.length;
                TileMap.loadedImageIds = new short[word0];
                for (int j1 = 0; j1 < word0; j1++) {
                    TileMap.loadedImageIds[j1] = -1;
                }

                TileMap.images = null;
                TileMap.images = new Image[word0];
                GameCanvas.self.setState((byte) 3);
                break;

            case 33558545:
                if (TileMap.gameMode == 2) {
                    GameCanvas.self.setState((byte) 3);
                }
                TileMap.level.mapId = datainputstream.readUTF();
                // roleIndex must be set before applyTileUpdate, which uses it to find the block.
                TileMap.level.roleIndex = datainputstream.readShort();
                byte abyte3[] = new byte[readLength(datainputstream)];
                datainputstream.readFully(abyte3);
                System.out.println("发来了数据");
                if (TileMap.gameMode == 2) {
                    TileMap.loadMap(abyte3);
                } else {
                    TileMap.level.applyTileUpdate(abyte3);
                }

                loaded = true;
                break;
            case 33558546:
                TileMap.counter = datainputstream.readInt();
                break;

            case 33558547:
                byte abyte4[] = new byte[readLength(datainputstream)];
                for (int k1 = 0; k1 < abyte4.length; k1++) {
                    abyte4[k1] = datainputstream.readByte();
                }

                TileMap.loadMap(abyte4);
                loaded = true;
                break;

            case 33558548:
                // Same header as type 33558528, but the map body comes from the cache, and loaded
                // is set only if currentMapId is cached.
                TileMap.mapTitle = datainputstream.readUTF();
                datainputstream.readByte();
                GameCanvas.self.weatherType = datainputstream.readByte();
                TileMap.labelPositions = null;
                TileMap.labelPositions = new int[readCount(datainputstream)][2];
                TileMap.labels = new String[TileMap.labelPositions.length];
                for (int i2 = 0; i2 < TileMap.labelPositions.length; i2++) {
                    TileMap.labelPositions[i2][0] = datainputstream.readInt();
                    TileMap.labelPositions[i2][1] = datainputstream.readInt();
                    TileMap.labels[i2] = datainputstream.readUTF();
                    System.out.println("Map45.doorName[" + i2 + "]" + TileMap.labels[i2]);
                }
                MapData wmapcache = TileMap.selectCachedMap(TileMap.currentMapId);
                if (wmapcache != null) {
                    TileMap.loadMap(wmapcache.data);
                    loaded = true;
                }


                break;
        }
        datainputstream.close();
        bytearrayinputstream.close();


    }

    public static byte[] encodePacket(int msgType)
            throws IOException {
        int i = 0;
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        switch (msgType) {
            default:
                break;

            case 33554438:

                // The count is a single byte; it holds only up to 127 cached maps.
                byte byte0 = (byte) TileMap.mapCache.size();
                String as[] = TileMap.getMapIds();
                dataoutputstream.writeByte(byte0);
                while (i < byte0) {
                    dataoutputstream.writeUTF(as[i]);
                    i++;
                }
                break;

            case 33554439:
                dataoutputstream.writeUTF(TileMap.currentMapId);
                break;

            case 33554440:
                dataoutputstream.writeInt(WorldMap.current);
                break;

            case 33554448:
                dataoutputstream.writeUTF(TileMap.level.mapId);
                dataoutputstream.writeShort(TileMap.session.id);
                break;

            case 33554433:
                // Cleared before the request, so a reply that loads a map sets it again.
                loaded = false;
                dataoutputstream.writeByte(TileMap.version);
                break;
        }
        // Unknown types give an empty array.
        byte abyte0[] = bytearrayoutputstream.toByteArray();
        dataoutputstream.close();
        bytearrayoutputstream.close();
        return abyte0;
    }
}
