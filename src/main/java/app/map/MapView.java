package app.map;

import game.ObjectManager;
import game.SkillBar;

import app.game.UiRenderer;
import main.GameData;
import main.GzipInflater;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Isometric geometry of the current level, plus the setup of the 3x3 block board around the
 * player.
 */
public final class MapView {


    /**
     * Static, so one name is shared by every instance; set from the map header packet.
     */
    public static String mapName = "";

    int startX;
    int startY;
    byte layer;
    int[][] doorPositions;
    String[] doorNames;
    boolean[] doorFlags;
    byte[] cellTypes;

    public int pixelWidth;
    public int pixelHeight;
    public int tileWidth;
    public int tileHeight;
    short roleIndex;
    byte cellCols;
    byte cellRows;
    private int isoTileW;
    private int isoTileH;
    private int isoOffset;
    String mapId = "";
    String mapDescription = "";
    private int originOffset;


    public MapView() {
        originOffset = 0;
    }

    /**
     * Label positions are door positions taken modulo the tile size, i.e. the offset inside one
     * block: (130, 45) with tileWidth 60 and tileHeight 20 gives (10, 5). A zero tile size throws
     * ArithmeticException.
     */
    private void scaleDoors() {
        TileMap.labelPositions = new int[doorPositions.length][2];
        // Names come from TileMap.level, positions from this instance; both must hold the same
        // door list.
        TileMap.labels = TileMap.level.doorNames;
        for (int i = 0; i < doorPositions.length; i++) {
            TileMap.labelPositions[i][0] = (short) (doorPositions[i][0] % tileWidth);
            TileMap.labelPositions[i][1] = (short) (doorPositions[i][1] % tileHeight);
        }
    }

    // [0]: three bytes per tile (tile id high, tile id low, attribute); [1]: object data or null
    private static byte[][] decodeTiles(byte abyte0[]) {
        byte abyte1[][] = new byte[2][];
        try {
            DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(abyte0));
            // Must run first: it sets isMap2, which decides the header length and whether object
            // data follows.
            TileMap.checkMapVersion(datainputstream.readUTF());
            if (!TileMap.isMap2) {
                datainputstream.readByte();
            }
            // Width and height in tiles; the three ints after them are skipped.
            int i = datainputstream.readInt();
            int j = datainputstream.readInt();
            datainputstream.readInt();
            datainputstream.readInt();
            datainputstream.readInt();
            // Multiplied as long so a large width times height cannot overflow before the check.
            // 100x50 needs 15000 bytes still unread.
            if (i < 0 || j < 0 || (long) i * j * 3 > datainputstream.available()) {
                throw new IOException("invalid tile size: " + i + "x" + j);
            }
            abyte1[0] = new byte[i * j * 3];
            int k = abyte1[0].length;
            for (int i1 = 0; i1 < k; i1++) {
                abyte1[0][i1] = datainputstream.readByte();
            }
            // Without isMap2, a short is skipped and every remaining byte becomes object data.
            if (!TileMap.isMap2) {
                abyte1[1] = null;
                datainputstream.readShort();
                abyte1[1] = new byte[datainputstream.available()];
                datainputstream.read(abyte1[1]);
                return abyte1;
            }
            abyte1[1] = null;
            return abyte1;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return abyte1;
    }

    /**
     * Inverse of cellToPixelX/Y. With isoTileW 64, isoTileH 32 and originOffset 0, cell (3, 1)
     * sits at pixel (64, 80): (64*32/64 + 80)/32 = 3.
     */
    public final short pixelToCellX(int i, int j) {
        return (short) ((((i - originOffset) * isoTileH) / isoTileW + j) / isoTileH);
    }

    /**
     * Block number of a cell. With tileWidth 20, tileHeight 20 and cellRows 3, cell (45, 10) gives
     * 2*3 + 0 = 6.
     */
    public final short cellToIndex(short word0, short word1) {
        return (short) ((word0 / tileWidth) * cellRows + word1 / tileHeight);
    }

    public final void loadMap(byte tilemap[]) {
        try {

            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(tilemap);
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            // Geometry must be read before the door loop below, because cellToIndex divides by
            // tileWidth and tileHeight and uses cellRows.
            pixelWidth = datainputstream.readInt();
            pixelHeight = datainputstream.readInt();
            isoTileW = datainputstream.readInt();
            isoTileH = datainputstream.readInt();
            isoOffset = datainputstream.readInt();
            tileWidth = datainputstream.readInt();
            tileHeight = datainputstream.readInt();
            // Stored as bytes, so more than 127 blocks per side wraps.
            cellCols = (byte) (pixelWidth / tileWidth);
            cellRows = (byte) (pixelHeight / tileHeight);
            // Half of isoTileW times pixelHeight (multiply binds before shift), so that x stays
            // non-negative for cells whose i - j reaches -pixelHeight. 64 and 40 give 1280.
            originOffset = isoTileW * pixelHeight >> 1;
            datainputstream.close();
            bytearrayinputstream.close();

            // cellTypes is sized to the door list when the map header arrives, so each door gets
            // the number of the block it is in.
            int i = cellTypes.length;
            for (int j = 0; j < i; j++) {
                cellTypes[j] = (byte) cellToIndex((short) doorPositions[j][0], (short) doorPositions[j][1]);
            }
            // In mode 2 only the door labels are rescaled; other modes rebuild the board.
            if (TileMap.gameMode != 2) {


                PalaceBoard board = TileMap.session;
                // blockHeight takes tileWidth and blockWidth takes tileHeight; the loops in
                // applyTileUpdate index the first array dimension by blockHeight, so keep this
                // pairing.
                PalaceBoard.blockHeight = TileMap.level.tileWidth;
                PalaceBoard.blockWidth = TileMap.level.tileHeight;

                board.conversion.removeAllElements();
                board.data.removeAllElements();


                // The board is three blocks by three; the margin is half a block.
                board.threshold = (short) (PalaceBoard.blockHeight >> 1);
                board.mapHeight = (short) (3 * PalaceBoard.blockHeight);
                board.mapWidth = (short) (3 * PalaceBoard.blockWidth);
                TileMap.width = board.mapHeight;
                TileMap.height = board.mapWidth;
                TileMap.tileWidth = TileMap.level.isoTileW;
                TileMap.tileHeight = TileMap.level.isoTileH;
                TileMap.heightUnit = TileMap.level.isoOffset;
                TileMap.originX = TileMap.tileWidth * board.mapWidth >> 1;

                // Fresh arrays drop the old board; applyTileUpdate fills them one block at a time.
                TileMap.tiles = new short[board.mapHeight][board.mapWidth];
                TileMap.attributes = new byte[board.mapHeight][board.mapWidth];

                TileMap.objectData = null;

                TileMap.labelPositions = new int[TileMap.level.doorPositions.length][2];
                TileMap.labels = TileMap.level.doorNames;

                // The player's cell comes from its world position; the X and Y names are crossed,
                // so spanY holds the cell's first coordinate.
                SkillBar.getInstance().spanX = TileMap.level.pixelToCellY(SkillBar.getInstance().offsetX, SkillBar.getInstance().offsetY);
                System.out.println("Role.getRole().worRow:" + SkillBar.getInstance().spanX);
                SkillBar.getInstance().spanY = TileMap.level.pixelToCellX(SkillBar.getInstance().offsetX, SkillBar.getInstance().offsetY);
                System.out.println("Role.getRole().worCol:" + SkillBar.getInstance().spanY);
                int k2 = TileMap.level.cellToPixelX(SkillBar.getInstance().spanY, SkillBar.getInstance().spanX);
                int l2 = TileMap.level.cellToPixelY(SkillBar.getInstance().spanY, SkillBar.getInstance().spanX);
                // Taking the cell modulo the block size and adding one block puts it in the centre
                // block. With blockHeight 20, cell 45 becomes 25, inside 20..39.
                int i3 = TileMap.tileToScreenY(
                        (SkillBar.getInstance().spanY % PalaceBoard.blockHeight) + PalaceBoard.blockHeight,
                        (SkillBar.getInstance().spanX % PalaceBoard.blockWidth) + PalaceBoard.blockWidth);
                int j3 = TileMap.tileToScreenX(
                        (SkillBar.getInstance().spanY % PalaceBoard.blockHeight) + PalaceBoard.blockHeight,
                        (SkillBar.getInstance().spanX % PalaceBoard.blockWidth) + PalaceBoard.blockWidth);
                // Board position is the centre-block cell's screen point plus the player's offset
                // inside that cell.
                SkillBar.getInstance().worldX = j3 + SkillBar.getInstance().offsetX - k2;
                SkillBar.getInstance().worldY = i3 + SkillBar.getInstance().offsetY - l2;
                System.out.println("Role.getRole().cx:" + SkillBar.getInstance().worldX);
                System.out.println("Role.getRole().cy:" + SkillBar.getInstance().worldY);

                // Slot 4 is the centre of the 3x3 board and holds the block the player stands in.
                board.cells[4] = (short) TileMap.level.cellToIndex(SkillBar.getInstance().spanY, SkillBar.getInstance().spanX);

                System.out.println("\u4eba\u7269\u521d\u59cb\u5316\u65f6\u6240\u5728\u7684\u4e16\u754cID\u662f\uff1a" + board.cells[4]);
                board.refreshNeighbors();
                // Entry 8 - n is the negation of entry n, and entry 4 is {0, 0}. Values are cast
                // to short, so block sizes above 32767 pixels wrap.
                int k3 = PalaceBoard.blockHeight * TileMap.level.isoTileW;
                int l3 = PalaceBoard.blockWidth * TileMap.level.isoTileH;
                // pixel offsets of the nine blocks around the current one (index 4)
                board.shift = new short[][]
                        {
                                new short[]
                                {
                                        0, (short) l3
                                }, {(short) (k3 >> 1), (short) (l3 >> 1)}, new short[]
                                {
                                        (short) k3, 0
                                }, {(short) (-(k3 >> 1)), (short) (l3 >> 1)}, new short[2], {(short) (k3 >> 1), (short) (-(l3 >> 1))}, new short[]
                                {
                                        (short) (-k3), 0
                                }, {(short) (-(k3 >> 1)), (short) (-(l3 >> 1))}, new short[]
                                {
                                        0, (short) (-l3)
                                }
                        };
            } else {
                scaleDoors();

            }

            return;
        } catch (Exception exception) {
            // Errors are printed and swallowed, so fields read before the failure keep their new
            // values.
            exception.printStackTrace();
        }
    }

    public final short pixelToCellY(int i, int j) {
        return (short) ((j - (((i - originOffset) * isoTileH) / isoTileW)) / isoTileH);
    }

    /**
     * Writes one gzip-compressed block into its slot on the board. The block is chosen by
     * roleIndex, so that must be set before this call.
     */
    public final void applyTileUpdate(byte tilemap[]) {
        try {
            byte abyte1[][] = decodeTiles((new GzipInflater()).decompress(tilemap));
            // Anything shorter than three bytes per tile of one block is ignored.
            if (abyte1[0] == null || abyte1[0].length < PalaceBoard.blockHeight * PalaceBoard.blockWidth * 3) {
                return;
            }
            // The first update after a new map fills every attribute with 32, and refreshFlag makes
            // this call reset the objects once the block is placed.
            if (TileMap.session.enabled) {
                PalaceBoard palaceboard = TileMap.session;
                for (int l = 0; l < palaceboard.mapHeight; l++) {
                    for (int j2 = 0; j2 < palaceboard.mapWidth; j2++) {
                        TileMap.attributes[l][j2] = (byte) 32;
                    }

                }

                TileMap.session.refreshFlag = true;
                TileMap.session.enabled = false;
            }
            PalaceBoard palaceboard1 = TileMap.session;
            byte byte0 = palaceboard1.findCellIndex(roleIndex);
            // A negative index means the block is not on the board, and the data is dropped.
            if (byte0 < 0) {
                return;
            }
            {
                short aword1[][] = new short[PalaceBoard.blockHeight][PalaceBoard.blockWidth];
                byte abyte2[] = abyte1[0];
                int i3 = 0;
                for (int k3 = 0; k3 < PalaceBoard.blockHeight; k3++) {
                    for (int j4 = 0; j4 < PalaceBoard.blockWidth; j4++) {
                        // The tile id is big-endian in the first two bytes of each triple; the
                        // third byte is the attribute, so the next loop starts at offset 2.
                        aword1[k3][j4] = (short) (((abyte2[i3] & 0xff) << 8) | (abyte2[i3 + 1] & 0xff));
                        i3 += 3;
                    }

                }

                byte abyte3[][] = new byte[PalaceBoard.blockHeight][PalaceBoard.blockWidth];
                byte abyte4[] = abyte1[0];
                int k4 = 2;
                for (int l4 = 0; l4 < PalaceBoard.blockHeight; l4++) {
                    for (int i5 = 0; i5 < PalaceBoard.blockWidth; i5++) {
                        abyte3[l4][i5] = abyte4[k4];
                        k4 += 3;
                    }

                }

                for (int j5 = 0; j5 < PalaceBoard.blockHeight; j5++) {
                    // Block n lands in board rows (n / 3) * blockHeight on and columns from (n %
                    // 3) * blockWidth; block 5 with 20x20 blocks starts at row 20, column 40.
                    System.arraycopy(aword1[j5],
                            0,
                            TileMap.tiles[(byte0 / 3) * PalaceBoard.blockHeight + j5],
                            (byte0 % 3) * PalaceBoard.blockWidth,
                            PalaceBoard.blockWidth);

                    System.arraycopy(abyte3[j5],
                            0,
                            TileMap.attributes[(byte0 / 3) * PalaceBoard.blockHeight + j5],
                            (byte0 % 3) * PalaceBoard.blockWidth,
                            PalaceBoard.blockWidth);

                }

                PalaceBoard.addBlockPieces(byte0, abyte1[1]);
                if (UiRenderer.pageData == null)
                    GameData.loadPak("png");
                // With updates still pending, or a piece count other than 1, ids not yet filled
                // and object ids are queued; otherwise the board is reset.
                if (palaceboard1.conversion.size() > 0) {
                    for (int k5 = 0; k5 < TileMap.level.tileWidth; k5++) {
                        for (int l5 = 0; l5 < TileMap.level.tileHeight; l5++) {
                            short word0 = (short) TileMap.tileAt(k5, l5, aword1);
                            if (PalaceBoard.notContains(word0, palaceboard1.cellIds)) {
                                TileMap.loadTileImages(word0);
                            }
                        }

                    }

                    if (abyte1[1] != null) {
                        int i4 = abyte1[1].length;
                        // Objects are 6-byte records with the id in bytes 4 and 5; a short
                        // trailing record is skipped.
                        for (int i6 = 0; i6 + 5 < i4; i6 += 6) {
                            TileMap.loadTileImages((short) (((abyte1[1][i6 + 4] & 0xff) << 8) | (abyte1[1][i6 + 5] & 0xff)));
                        }

                    }
                } else if (palaceboard1.size - 1 != 0) {
                    for (int k6 = 0; k6 < TileMap.level.tileWidth; k6++) {
                        for (int l6 = 0; l6 < TileMap.level.tileHeight; l6++) {
                            short word1 = (short) TileMap.tileAt(k6, l6, aword1);
                            if (PalaceBoard.notContains(word1, palaceboard1.cellIds)) {
                                TileMap.loadTileImages(word1);
                            }
                        }

                    }

                    if (abyte1[1] != null) {
                        int j3 = abyte1[1].length;
                        for (int j6 = 0; j6 + 5 < j3; j6 += 6) {
                            TileMap.loadTileImages((short) (((abyte1[1][j6 + 4] & 0xff) << 8) | (abyte1[1][j6 + 5] & 0xff)));
                        }

                    }
                } else {
                    palaceboard1.resetBoard();
                    GameData.clearCache();
                }
                if (palaceboard1.refreshFlag) {
                    ObjectManager.reset();
                    ObjectManager.addObject(SkillBar.getInstance());
                    SkillBar.getInstance().snapToTile();
                    palaceboard1.refreshFlag = false;
                    System.out.println("\u521d\u59cb\u5316\u5730\u56fe\uff01");
                }
                if (palaceboard1.countActiveCells) {
                    // Counting stops once size reaches zero.
                    palaceboard1.size--;
                    if (palaceboard1.size <= 0)
                        palaceboard1.countActiveCells = false;
                }
                if (palaceboard1.conversion.size() > 0) {
                    byte abyte0[] = (byte[]) palaceboard1.conversion.elementAt(0);
                    // Byte 1 of the first pending update counts down; at zero the update is
                    // removed and the map is marked ready.
                    abyte0[1] = (byte) (abyte0[1] - 1);
                    if (abyte0[1] <= 0) {
                        palaceboard1.conversion.removeElementAt(0);
                        palaceboard1.ready = true;
                    }
                }
            }
        } catch (IOException e) {
            // Only IOException is caught; runtime exceptions leave the method.
            e.printStackTrace();
        }
    }

    public final int cellToPixelX(int i, int j) {
        // 3x3 block.
        return ((isoTileW * (i - j)) >> 1) + originOffset;
    }

    public final int cellToPixelY(int i, int j) {
        return ((isoTileH * (i + j)) >> 1) + (isoTileH >> 1);
    }

    // place of the cell in the grid as in a 3x3 layout: 0-8 for corners and edges, 4 for inner cells
    public final byte edgeType(int i, int j) {
        // k is a linear cell index, but the comparisons use TileMap.level's size. With a 3x3 grid
        // the result equals k: 0, 2, 6 and 8 are corners, 1, 3, 5 and 7 are edges, 4 is interior.
        int k = pixelHeight * i + j;
        return k != 0 ? k != TileMap.level.pixelHeight - 1 ? k != (TileMap.level.pixelWidth - 1) * TileMap.level.pixelHeight ? k != TileMap.level.pixelWidth * TileMap.level.pixelHeight - 1 ? k <= 0 || k >= TileMap.level.pixelHeight - 1 ? (k + 1) % TileMap.level.pixelHeight != 0 ? k >= TileMap.level.pixelWidth * TileMap.level.pixelHeight - 1 || k <= (TileMap.level.pixelWidth - 1) * TileMap.level.pixelHeight ? k % TileMap.level.pixelHeight != 0 ? (byte) 4 : (byte) 3 : (byte) 7 : (byte) 5 : (byte) 1 : (byte) 8 : (byte) 6 : (byte) 2 : (byte) 0;
    }

    public final byte tileIndex(int i, int j) {
        // Same block number as cellToIndex, with i and j recovered from k; cast to byte.
        int k = pixelHeight * i + j;
        return (byte) ((k / pixelHeight / tileWidth) * cellRows + (k % pixelHeight) / tileHeight);
    }
}
