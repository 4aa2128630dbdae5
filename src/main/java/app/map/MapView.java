/*
 * Holds the geometry of a level made of rectangular blocks of cells, decodes the tile data of each
 * block, and converts between isometric pixel positions and cell coordinates. loadMap reads the
 * geometry header, derives the block counts and the origin offset, and tags each door with its
 * block. In modes other than 2 it then sizes the shared PalaceBoard and TileMap grids to three by
 * three blocks and moves the player into the centre block. applyTileUpdate then decodes each
 * compressed block as it arrives, copies it into the board slot that blockId selects, loads its
 * images and advances the board's counters. State is shared through static TileMap fields and the
 * SkillBar singleton, so the door list and blockId must be set before the call that reads them.
 */
package app.map;

import game.ObjectManager;
import game.SkillBar;

import app.game.UiRenderer;
import main.GameData;
import main.GzipInflater;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class MapView {


    /**
     * Set by PacketCodec when a new level arrives.
     */
    public static String mapName = "";

    int startX;
    int startY;
    byte layer;
    /**
     * One (x, y) cell pair per door, in the coordinates that cellToIndex takes.
     */
    int[][] doorPositions;
    String[] doorNames;
    boolean[] doorFlags;
    /**
     * Block number of each door, filled in by loadMap.
     */
    byte[] doorBlocks;

    public int worldWidth;
    public int worldHeight;
    /**
     * Size of one block in cells; cellCols and cellRows are the world size divided by it.
     */
    public int tileWidth;
    public int tileHeight;
    short blockId;
    byte cellCols;
    byte cellRows;
    /**
     * Pixel width and height of one isometric tile, read from the geometry header and used by
     * every pixel and cell conversion.
     */
    private int isoTileW;
    private int isoTileH;
    private int heightUnit;
    String mapId = "";
    String mapDescription = "";
    /**
     * Pixel x added to every projected cell so that the leftmost cells stay at x of zero or more;
     * set in loadMap.
     */
    private int originOffset;


    public MapView() {
        originOffset = 0;
    }

    /**
     * Used only in mode 2. Copies the door names to TileMap's labels and reduces each door
     * position to its remainder within one block, so door (25, 7) with 10 by 10 blocks gives (5,
     * 7).
     */
    private void scaleDoors() {
        TileMap.labelPositions = new int[doorPositions.length][2];
        TileMap.labels = TileMap.level.doorNames;
        for (int i = 0; i < doorPositions.length; i++) {
            TileMap.labelPositions[i][0] = (short) (doorPositions[i][0] % tileWidth);
            TileMap.labelPositions[i][1] = (short) (doorPositions[i][1] % tileHeight);
        }
    }

    // [0]: three bytes per tile (tile id high, tile id low, attribute); [1]: object data or null
    private static byte[][] decodeTiles(byte data[]) {
        byte layers[][] = new byte[2][];
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // The version string sets isMap2, and the layout of the rest of the stream depends on
            // that flag.
            TileMap.checkMapVersion(in.readUTF());
            // The older layout has one extra byte after the version.
            if (!TileMap.isMap2) {
                in.readByte();
            }
            int width = in.readInt();
            int height = in.readInt();
            in.readInt();
            in.readInt();
            in.readInt();
            // The product is widened to long so that it cannot overflow int; a 10 by 10 block
            // needs 300 tile bytes still in the stream.
            if (width < 0 || height < 0 || (long) width * height * 3 > in.available()) {
                throw new IOException("invalid tile size: " + width + "x" + height);
            }
            layers[0] = new byte[width * height * 3];
            int length = layers[0].length;
            for (int i1 = 0; i1 < length; i1++) {
                layers[0][i1] = in.readByte();
            }
            // In the older layout a short is skipped, and every byte after it becomes the object
            // layer.
            if (!TileMap.isMap2) {
                layers[1] = null;
                in.readShort();
                layers[1] = new byte[in.available()];
                in.read(layers[1]);
                return layers;
            }
            layers[1] = null;
            return layers;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return layers;
    }

    /**
     * Inverse of cellToPixelX and cellToPixelY. With isoTileW 64, isoTileH 32 and originOffset
     * 1280, pixel (1344, 80) gives ((64 * 32) / 64 + 80) / 32 = 3.
     */
    public final short pixelToCellX(int x, int y) {
        return (short) ((((x - originOffset) * isoTileH) / isoTileW + y) / isoTileH);
    }

    /**
     * Block number in column-major order. With 10 by 10 blocks and cellRows 4, cell (25, 7) gives
     * 2 * 4 + 0 = 8.
     */
    public final short cellToIndex(short x, short y) {
        return (short) ((x / tileWidth) * cellRows + y / tileHeight);
    }

    /**
     * The geometry header is seven ints in this order: world width and height, isometric tile
     * width and height, height unit, then block width and height.
     */
    public final void loadMap(byte geometry[]) {
        try {

            ByteArrayInputStream byteStream = new ByteArrayInputStream(geometry);
            DataInputStream in = new DataInputStream(byteStream);
            worldWidth = in.readInt();
            worldHeight = in.readInt();
            isoTileW = in.readInt();
            isoTileH = in.readInt();
            heightUnit = in.readInt();
            tileWidth = in.readInt();
            tileHeight = in.readInt();
            cellCols = (byte) (worldWidth / tileWidth);
            cellRows = (byte) (worldHeight / tileHeight);
            // Half of isoTileW times worldHeight (multiply binds before shift), so that x stays
            // non-negative for cells whose i - j reaches -worldHeight. 64 and 40 give 1280.
            originOffset = isoTileW * worldHeight >> 1;
            in.close();
            byteStream.close();

            // doorBlocks is sized to the door list when the map header arrives, so each door gets
            // the number of the block it is in.
            int count = doorBlocks.length;
            for (int j = 0; j < count; j++) {
                doorBlocks[j] = (byte) cellToIndex((short) doorPositions[j][0], (short) doorPositions[j][1]);
            }
            // Mode 2 only turns the doors into labels; every other mode rebuilds the three by
            // three board around the player.
            if (TileMap.gameMode != 2) {


                PalaceBoard board = TileMap.board;
                // blockHeight takes the block's width in cells and blockWidth its height; the rest
                // of this method and applyTileUpdate keep that pairing.
                PalaceBoard.blockHeight = TileMap.level.tileWidth;
                PalaceBoard.blockWidth = TileMap.level.tileHeight;

                // Pending shifts and cached entries from the previous map are dropped.
                board.pendingShifts.removeAllElements();
                board.cache.removeAllElements();


                board.threshold = (short) (PalaceBoard.blockHeight >> 1);
                // The board spans three blocks each way, so 10-cell blocks give a 30 by 30 grid.
                board.mapHeight = (short) (3 * PalaceBoard.blockHeight);
                board.mapWidth = (short) (3 * PalaceBoard.blockWidth);
                TileMap.width = board.mapHeight;
                TileMap.height = board.mapWidth;
                TileMap.tileWidth = TileMap.level.isoTileW;
                TileMap.tileHeight = TileMap.level.isoTileH;
                TileMap.heightUnit = TileMap.level.heightUnit;
                // Same formula as originOffset, applied to the board instead of the whole world.
                TileMap.originX = TileMap.tileWidth * board.mapWidth >> 1;

                // New, empty grids replace the previous map's; applyTileUpdate fills them one
                // block at a time.
                TileMap.tiles = new short[board.mapHeight][board.mapWidth];
                TileMap.attributes = new byte[board.mapHeight][board.mapWidth];

                TileMap.objectData = null;

                // In this branch the label positions are allocated but left at zero.
                TileMap.labelPositions = new int[TileMap.level.doorPositions.length][2];
                TileMap.labels = TileMap.level.doorNames;

                // spanX gets the player's row from pixelToCellY and spanY the column from
                // pixelToCellX, both taken from the world pixel position in offsetX and offsetY.
                SkillBar.getInstance().spanX = TileMap.level.pixelToCellY(SkillBar.getInstance().offsetX, SkillBar.getInstance().offsetY);
                System.out.println("Role.getRole().worRow:" + SkillBar.getInstance().spanX);
                SkillBar.getInstance().spanY = TileMap.level.pixelToCellX(SkillBar.getInstance().offsetX, SkillBar.getInstance().offsetY);
                System.out.println("Role.getRole().worCol:" + SkillBar.getInstance().spanY);
                // cellX and cellY give the pixel position of that cell in the world, and boardX
                // and boardY give the same cell inside the board's centre block. Adding one block
                // to the remainder puts it there, so column 23 with 10-cell blocks becomes 3 + 10
                // = 13.
                int cellX = TileMap.level.cellToPixelX(SkillBar.getInstance().spanY, SkillBar.getInstance().spanX);
                int cellY = TileMap.level.cellToPixelY(SkillBar.getInstance().spanY, SkillBar.getInstance().spanX);
                int boardY = TileMap.tileToScreenY(
                        (SkillBar.getInstance().spanY % PalaceBoard.blockHeight) + PalaceBoard.blockHeight,
                        (SkillBar.getInstance().spanX % PalaceBoard.blockWidth) + PalaceBoard.blockWidth);
                int boardX = TileMap.tileToScreenX(
                        (SkillBar.getInstance().spanY % PalaceBoard.blockHeight) + PalaceBoard.blockHeight,
                        (SkillBar.getInstance().spanX % PalaceBoard.blockWidth) + PalaceBoard.blockWidth);
                // The player keeps its pixel offset within the cell while moving from world to
                // board coordinates.
                SkillBar.getInstance().worldX = boardX + SkillBar.getInstance().offsetX - cellX;
                SkillBar.getInstance().worldY = boardY + SkillBar.getInstance().offsetY - cellY;
                System.out.println("Role.getRole().cx:" + SkillBar.getInstance().worldX);
                System.out.println("Role.getRole().cy:" + SkillBar.getInstance().worldY);

                // The centre slot holds the number of the block that contains the player; it is
                // set before refreshNeighbors is called.
                board.cells[4] = (short) TileMap.level.cellToIndex(SkillBar.getInstance().spanY, SkillBar.getInstance().spanX);

                System.out.println("\u4eba\u7269\u521d\u59cb\u5316\u65f6\u6240\u5728\u7684\u4e16\u754cID\u662f\uff1a" + board.cells[4]);
                board.refreshNeighbors();
                // Pixel spans of one block, used below to build the offsets of the nine slots.
                int blockSpanX = PalaceBoard.blockHeight * TileMap.level.isoTileW;
                int blockSpanY = PalaceBoard.blockWidth * TileMap.level.isoTileH;
                // pixel offsets of the nine blocks around the current one (index 4)
                board.shift = new short[][]
                        {
                                new short[]
                                {
                                        0, (short) blockSpanY
                                }, {(short) (blockSpanX >> 1), (short) (blockSpanY >> 1)}, new short[]
                                {
                                        (short) blockSpanX, 0
                                }, {(short) (-(blockSpanX >> 1)), (short) (blockSpanY >> 1)}, new short[2], {(short) (blockSpanX >> 1), (short) (-(blockSpanY >> 1))}, new short[]
                                {
                                        (short) (-blockSpanX), 0
                                }, {(short) (-(blockSpanX >> 1)), (short) (-(blockSpanY >> 1))}, new short[]
                                {
                                        0, (short) (-blockSpanY)
                                }
                        };
            } else {
                scaleDoors();

            }

            return;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * With the numbers used for pixelToCellX, pixel (1344, 80) gives (80 - (64 * 32) / 64) / 32 =
     * 1, so (1344, 80) maps back to cell (3, 1).
     */
    public final short pixelToCellY(int x, int y) {
        return (short) ((y - (((x - originOffset) * isoTileH) / isoTileW)) / isoTileH);
    }

    /**
     * Writes one gzip-compressed block into its slot on the board. The block is chosen by
     * blockId, so that must be set before this call.
     */
    public final void applyTileUpdate(byte block[]) {
        try {
            // The block is decompressed, then split into the tile layer and the object layer.
            byte layers[][] = decodeTiles((new GzipInflater()).decompress(block));
            // The update is dropped if the tile layer is missing or too short for a full block; a
            // 10 by 10 block needs 300 bytes.
            if (layers[0] == null || layers[0].length < PalaceBoard.blockHeight * PalaceBoard.blockWidth * 3) {
                return;
            }
            // The first update after a new map fills every attribute with 32, and refreshFlag makes
            // this call reset the objects once the block is placed.
            if (TileMap.board.enabled) {
                PalaceBoard board = TileMap.board;
                for (int l = 0; l < board.mapHeight; l++) {
                    for (int j2 = 0; j2 < board.mapWidth; j2++) {
                        TileMap.attributes[l][j2] = 32;
                    }

                }

                TileMap.board.refreshFlag = true;
                TileMap.board.enabled = false;
            }
            PalaceBoard board = TileMap.board;
            // findCellIndex gives the board slot from 0 to 8 that holds blockId; a negative result
            // means the block is not on the board, and the update is dropped.
            byte slot = board.findCellIndex(blockId);
            if (slot < 0) {
                return;
            }
            {
                short blockTiles[][] = new short[PalaceBoard.blockHeight][PalaceBoard.blockWidth];
                byte tileBytes[] = layers[0];
                int offset = 0;
                for (int row = 0; row < PalaceBoard.blockHeight; row++) {
                    for (int col = 0; col < PalaceBoard.blockWidth; col++) {
                        // The first two bytes of each triple form a big-endian tile id, so 0x01
                        // and 0x2C give 300.
                        blockTiles[row][col] = (short) (((tileBytes[offset] & 0xff) << 8) | (tileBytes[offset + 1] & 0xff));
                        offset += 3;
                    }

                }

                byte blockAttributes[][] = new byte[PalaceBoard.blockHeight][PalaceBoard.blockWidth];
                // The attribute is the third byte of each triple, so reading starts at offset 2.
                int attributeOffset = 2;
                for (int row = 0; row < PalaceBoard.blockHeight; row++) {
                    for (int col = 0; col < PalaceBoard.blockWidth; col++) {
                        blockAttributes[row][col] = tileBytes[attributeOffset];
                        attributeOffset += 3;
                    }

                }

                // slot / 3 picks the block row and slot % 3 the block column of the board. Slot 5
                // with 10 by 10 blocks fills board rows 10 to 19 and columns 20 to 29.
                for (int row = 0; row < PalaceBoard.blockHeight; row++) {
                    System.arraycopy(blockTiles[row],
                            0,
                            TileMap.tiles[(slot / 3) * PalaceBoard.blockHeight + row],
                            (slot % 3) * PalaceBoard.blockWidth,
                            PalaceBoard.blockWidth);

                    System.arraycopy(blockAttributes[row],
                            0,
                            TileMap.attributes[(slot / 3) * PalaceBoard.blockHeight + row],
                            (slot % 3) * PalaceBoard.blockWidth,
                            PalaceBoard.blockWidth);

                }

                PalaceBoard.addBlockPieces(slot, layers[1]);
                // The png pack is loaded only when UiRenderer.pageData is null.
                if (UiRenderer.pageData == null)
                    GameData.loadPak("png");
                // Images for the block's tiles are loaded while a shift is pending or while
                // blocksExpected is not 1; otherwise the board is reset and the data cache
                // cleared.
                if (board.pendingShifts.size() > 0) {
                    for (int x = 0; x < TileMap.level.tileWidth; x++) {
                        for (int y = 0; y < TileMap.level.tileHeight; y++) {
                            short tileId = (short) TileMap.tileAt(x, y, blockTiles);
                            if (PalaceBoard.notContains(tileId, board.tileIds)) {
                                TileMap.loadTileImages(tileId);
                            }
                        }

                    }

                    if (layers[1] != null) {
                        int length = layers[1].length;
                        // The object layer is read as six-byte records, and bytes 4 and 5 of each
                        // record form a big-endian image id; a short final record is skipped.
                        for (int pos = 0; pos + 5 < length; pos += 6) {
                            TileMap.loadTileImages((short) (((layers[1][pos + 4] & 0xff) << 8) | (layers[1][pos + 5] & 0xff)));
                        }

                    }
                } else if (board.blocksExpected - 1 != 0) {
                    for (int x = 0; x < TileMap.level.tileWidth; x++) {
                        for (int y = 0; y < TileMap.level.tileHeight; y++) {
                            short tileId = (short) TileMap.tileAt(x, y, blockTiles);
                            if (PalaceBoard.notContains(tileId, board.tileIds)) {
                                TileMap.loadTileImages(tileId);
                            }
                        }

                    }

                    if (layers[1] != null) {
                        int length = layers[1].length;
                        for (int pos = 0; pos + 5 < length; pos += 6) {
                            TileMap.loadTileImages((short) (((layers[1][pos + 4] & 0xff) << 8) | (layers[1][pos + 5] & 0xff)));
                        }

                    }
                } else {
                    board.resetBoard();
                    GameData.clearCache();
                }
                // refreshFlag is set only by the first update after the board is enabled, so the
                // object list is rebuilt once per new map, with the player added back and snapped
                // to its tile.
                if (board.refreshFlag) {
                    ObjectManager.reset();
                    ObjectManager.addObject(SkillBar.getInstance());
                    SkillBar.getInstance().snapToTile();
                    board.refreshFlag = false;
                    System.out.println("\u521d\u59cb\u5316\u5730\u56fe\uff01");
                }
                if (board.countActiveCells) {
                    // Counting stops once blocksExpected reaches zero.
                    board.blocksExpected--;
                    if (board.blocksExpected <= 0)
                        board.countActiveCells = false;
                }
                // The first pending shift stores in index 1 how many blocks it still waits for;
                // when that count reaches zero, the shift is removed and the board is marked
                // ready.
                if (board.pendingShifts.size() > 0) {
                    byte pending[] = (byte[]) board.pendingShifts.elementAt(0);
                    pending[1] = (byte) (pending[1] - 1);
                    if (pending[1] <= 0) {
                        board.pendingShifts.removeElementAt(0);
                        board.ready = true;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Isometric projection. With isoTileW 64 and originOffset 1280, cell (3, 1) gives (64 * 2 >>
     * 1) + 1280 = 1344.
     */
    public final int cellToPixelX(int x, int y) {
        // 3x3 block.
        return ((isoTileW * (x - y)) >> 1) + originOffset;
    }

    /**
     * Half a tile is added to reach the cell's centre row; with isoTileH 32, cell (3, 1) gives (32
     * * 4 >> 1) + 16 = 80.
     */
    public final int cellToPixelY(int x, int y) {
        return ((isoTileH * (x + y)) >> 1) + (isoTileH >> 1);
    }

    // place of the cell in the grid as in a 3x3 layout: 0-8 for corners and edges, 4 for inner cells
    public final byte edgeType(int x, int y) {
        // cell is a linear cell index, but the comparisons use TileMap.level's size. With a 3x3 grid
        // the result equals cell: 0, 2, 6 and 8 are corners, 1, 3, 5 and 7 are edges, 4 is interior.
        int cell = worldHeight * x + y;
        // The tests run in this order: the four corner cells, then the inner cells of the first
        // run (1), then the last cell of each run (5), then the inner cells of the last run (7),
        // then the first cell of each run (3); anything left gives 4.
        return cell != 0 ? cell != TileMap.level.worldHeight - 1 ? cell != (TileMap.level.worldWidth - 1) * TileMap.level.worldHeight ? cell != TileMap.level.worldWidth * TileMap.level.worldHeight - 1 ? cell <= 0 || cell >= TileMap.level.worldHeight - 1 ? (cell + 1) % TileMap.level.worldHeight != 0 ? cell >= TileMap.level.worldWidth * TileMap.level.worldHeight - 1 || cell <= (TileMap.level.worldWidth - 1) * TileMap.level.worldHeight ? cell % TileMap.level.worldHeight != 0 ? (byte) 4 : (byte) 3 : (byte) 7 : (byte) 5 : (byte) 1 : (byte) 8 : (byte) 6 : (byte) 2 : (byte) 0;
    }

    public final byte tileIndex(int x, int y) {
        // Same block number as cellToIndex, with x and y recovered from cell; cast to byte.
        int cell = worldHeight * x + y;
        // With worldHeight 40 and 10 by 10 blocks, x 25 and y 7 give cell 1007, then block column
        // 1007 / 40 / 10 = 2 and block row (1007 % 40) / 10 = 0.
        return (byte) ((cell / worldHeight / tileWidth) * cellRows + (cell % worldHeight) / tileHeight);
    }
}
