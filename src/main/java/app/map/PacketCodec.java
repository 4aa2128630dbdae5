/*
 * Decodes incoming map messages by type into the shared TileMap, MapView, SkillBar and GameCanvas
 * state, and builds outgoing map messages from that same state. Each body is read with a
 * DataInputStream. readLength and readCount reject negative sizes, and readLength also rejects
 * lengths beyond the remaining bytes, before any array is allocated from them. loaded is cleared
 * when encodePacket builds the door-index message. handlePacket sets it again once map bytes have
 * been passed to a loader. Types not handled here are ignored on input and produce an empty body
 * on output.
 */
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

public final class PacketCodec {

    public static boolean loaded;

    /**
     * available() on a byte-array stream is the exact number of bytes left, so a length of 12 with
     * 10 bytes left throws before any allocation.
     */
    private static int readLength(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 0 || n > in.available()) {
            throw new IOException("invalid length: " + n);
        }
        return n;
    }

    /**
     * The count is a signed byte, so only 0 to 127 entries pass.
     */
    private static int readCount(DataInputStream in) throws IOException {
        byte n = in.readByte();
        if (n < 0) {
            throw new IOException("invalid count: " + n);
        }
        return n;
    }

    public static void handlePacket(int type, byte body[])
            throws IOException {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(body);
        DataInputStream in = new DataInputStream(byteStream);
        switch (type) {
            // Reads the title, skips one byte, reads the weather type, then one x, y and name per
            // door label, then a length-prefixed map body for TileMap.loadMap.
            case 33558528:
                TileMap.mapTitle = in.readUTF();
                in.readByte();
                GameCanvas.self.weatherType = in.readByte();
                TileMap.labelPositions = null;
                TileMap.labelPositions = new int[readCount(in)][2];
                TileMap.labels = new String[TileMap.labelPositions.length];
                for (int k = 0; k < TileMap.labelPositions.length; k++) {
                    TileMap.labelPositions[k][0] = in.readInt();
                    TileMap.labelPositions[k][1] = in.readInt();
                    TileMap.labels[k] = in.readUTF();
                    System.out.println("Map45.doorName[" + k + "]" + TileMap.labels[k]);
                }

                byte mapBlob[] = new byte[readLength(in)];
                for (int l = 0; l < mapBlob.length; l++) {
                    mapBlob[l] = in.readByte();
                }

                TileMap.loadMap(mapBlob);
                loaded = true;
                break;

            // The player's world, offset and cursor positions all start at the sent point, and
            // mapLevel is one more than the sent value. If the map is already cached, the ids of
            // every cached map are sent back.
            case 33558529:
                TileMap.loadedImageIds = null;
                TileMap.gameMode = 0;
                TileMap.currentMapId = in.readUTF();
                TileMap.mapTitle = in.readUTF();
                TileMap.mapDescription = in.readUTF();
                SkillBar.getInstance().worldX = in.readInt();
                SkillBar.getInstance().worldY = in.readInt();
                SkillBar.getInstance().offsetX = SkillBar.getInstance().worldX;
                SkillBar.getInstance().offsetY = SkillBar.getInstance().worldY;
                SkillBar.getInstance().cursorX = SkillBar.getInstance().worldX;
                SkillBar.getInstance().cursorY = SkillBar.getInstance().worldY;
                TileMap.mapNode = in.readInt();
                TileMap.mapLevel = in.readInt() + 1;
                if (GameCanvas.gameState == 4 || GameCanvas.gameState == 7) {
                    GameCanvas.self.setState((byte) 3);
                }
                if (TileMap.hasCachedMap(TileMap.currentMapId)) {
                    GameCanvas.connection.sendCommand(33554438, null);
                }
                break;

            case 33558530:
                GameCanvas.resetGame((byte) 0);
                break;

            case 33558531:
                GameCanvas.self.weatherType = in.readByte();
                break;

            case 33558532:
                WorldMap.load(in);
                GameCanvas.gameState = 7;
                GameCanvas.self.setActive(true);
                GameCanvas.self.detachAll();
                break;

            case 33558533:
                // Java evaluates arguments from left to right, so the fields are read in stream
                // order: short, short, byte, byte, byte.
                TileMap.fillTerrain(in.readShort(), in.readShort(), in.readByte(), in.readByte(), in.readByte());

                break;
            case 33558544:
                // Board counters and flags are reset for a new level; when jadType is 0, mode 2 is
                // used and firstLoad is set.
                GameData.clearCache();
                TileMap.board.countActiveCells = true;
                TileMap.board.clientSent = false;
                TileMap.board.serverSent = false;
                TileMap.board.resetFlag = false;
                TileMap.board.ready = false;
                TileMap.board.loadCount = 0;
                TileMap.gameMode = 1;
                if (GameCanvas.jadType == 0) {
                    TileMap.gameMode = 2;
                    TileMap.firstLoad = true;
                }
                TileMap.board.enabled = true;
                // Every level field and the door list must be set before loadMap, which fills
                // doorBlocks from the door positions.
                TileMap.level.mapId = in.readUTF();
                System.out.println("Map45.wMap.roomId:" + TileMap.level.mapId);
                MapView.mapName = in.readUTF();
                System.out.println("Map45.wMap.name:" + MapView.mapName);
                TileMap.level.mapDescription = in.readUTF();
                System.out.println("Map45.wMap.description:" + TileMap.level.mapDescription);
                SkillBar.getInstance().offsetX = in.readInt();
                System.out.println("Role.getRole().wx:" + SkillBar.getInstance().offsetX);
                SkillBar.getInstance().offsetY = in.readInt();
                System.out.println("Role.getRole().wy:" + SkillBar.getInstance().offsetY);
                TileMap.level.startX = in.readInt();
                TileMap.level.startY = in.readInt();
                TileMap.level.layer = in.readByte();
                // The level body comes before the door list in the stream, but it is parsed only
                // after the doors have been read.
                byte levelBlob[] = new byte[readLength(in)];
                in.readFully(levelBlob);
                TileMap.level.doorPositions = null;
                TileMap.level.doorPositions = new int[readCount(in)][2];
                TileMap.level.doorFlags = null;
                TileMap.level.doorFlags = new boolean[TileMap.level.doorPositions.length];
                TileMap.level.doorBlocks = new byte[TileMap.level.doorPositions.length];
                TileMap.level.doorNames = new String[TileMap.level.doorPositions.length];
                for (int i1 = 0; i1 < TileMap.level.doorPositions.length; i1++) {
                    TileMap.level.doorPositions[i1][0] = in.readInt();
                    TileMap.level.doorPositions[i1][1] = in.readInt();
                    System.out.println("\u521d\u59cb\u5316\u4e16\u754c\u5730\u56fe\u5f97\u5230\u95e8\u7684\u5217\u884c\u503c\uff1a" + TileMap.level.doorPositions[i1][0] + "  " + TileMap.level.doorPositions[i1][1]);
                    TileMap.level.doorNames[i1] = in.readUTF();
                }

                TileMap.level.loadMap(levelBlob);
                // loadedImageIds is sized to the old image array and set to -1 throughout; the
                // image array is then replaced by an empty one of the same length.
                short imageCount = (short) TileMap.images.length;
                TileMap.loadedImageIds = new short[imageCount];
                for (int j1 = 0; j1 < imageCount; j1++) {
                    TileMap.loadedImageIds[j1] = -1;
                }

                TileMap.images = null;
                TileMap.images = new Image[imageCount];
                GameCanvas.self.setState((byte) 3);
                break;

            case 33558545:
                if (TileMap.gameMode == 2) {
                    GameCanvas.self.setState((byte) 3);
                }
                TileMap.level.mapId = in.readUTF();
                // blockId must be set before applyTileUpdate, which uses it to find the block.
                TileMap.level.blockId = in.readShort();
                byte blockBlob[] = new byte[readLength(in)];
                in.readFully(blockBlob);
                System.out.println("发来了数据");
                // In mode 2 the whole body goes to TileMap.loadMap; otherwise it is treated as a
                // single block for the board.
                if (TileMap.gameMode == 2) {
                    TileMap.loadMap(blockBlob);
                } else {
                    TileMap.level.applyTileUpdate(blockBlob);
                }

                loaded = true;
                break;
            case 33558546:
                TileMap.counter = in.readInt();
                break;

            case 33558547:
                // A length-prefixed map body passed straight to TileMap.loadMap.
                byte mapBody[] = new byte[readLength(in)];
                for (int k1 = 0; k1 < mapBody.length; k1++) {
                    mapBody[k1] = in.readByte();
                }

                TileMap.loadMap(mapBody);
                loaded = true;
                break;

            case 33558548:
                // Same header as the first case, but the map bytes come from the cache entry for
                // currentMapId; loaded is set only when that entry exists.
                TileMap.mapTitle = in.readUTF();
                in.readByte();
                GameCanvas.self.weatherType = in.readByte();
                TileMap.labelPositions = null;
                TileMap.labelPositions = new int[readCount(in)][2];
                TileMap.labels = new String[TileMap.labelPositions.length];
                for (int i2 = 0; i2 < TileMap.labelPositions.length; i2++) {
                    TileMap.labelPositions[i2][0] = in.readInt();
                    TileMap.labelPositions[i2][1] = in.readInt();
                    TileMap.labels[i2] = in.readUTF();
                    System.out.println("Map45.doorName[" + i2 + "]" + TileMap.labels[i2]);
                }
                MapData cached = TileMap.selectCachedMap(TileMap.currentMapId);
                if (cached != null) {
                    TileMap.loadMap(cached.data);
                    loaded = true;
                }


                break;
        }
        // The streams are closed only when the switch completes without throwing.
        in.close();
        byteStream.close();


    }

    public static byte[] encodePacket(int msgType)
            throws IOException {
        int n = 0;
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteStream);
        // Each case writes only the body; an unhandled type gives an empty array.
        switch (msgType) {
            default:
                break;

            case 33554438:

                // The cache size is cast to a byte, and that many ids are written from getMapIds.
                byte count = (byte) TileMap.mapCache.size();
                String ids[] = TileMap.getMapIds();
                out.writeByte(count);
                while (n < count) {
                    out.writeUTF(ids[n]);
                    n++;
                }
                break;

            case 33554439:
                out.writeUTF(TileMap.currentMapId);
                break;

            case 33554440:
                out.writeInt(WorldMap.current);
                break;

            case 33554448:
                out.writeUTF(TileMap.level.mapId);
                out.writeShort(TileMap.board.id);
                break;

            case 33554433:
                // Clearing loaded here lets handlePacket mark when the next map has been loaded.
                loaded = false;
                out.writeByte(TileMap.doorIndex);
                break;
        }
        // DataOutputStream writes straight through to the byte stream, so the array is complete
        // before the streams are closed.
        byte packet[] = byteStream.toByteArray();
        out.close();
        byteStream.close();
        return packet;
    }
}
