/*
 * Keeps a 3×3 window of map blocks in the shared TileMap tile, attribute and object arrays. Slot s
 * covers block row s/3 and block column s%3, and cells holds each slot's world block id, with the
 * centre at slot 4. Each step first finishes a pending load by rebuilding the image set. Then,
 * when the player's row or column nears a border, it shifts the window by one block. A shift
 * snapshots dropped blocks into an LRU cache of at most nine entries, moves tiles, 6-byte object
 * records, objects and traps, and fills the new outer slots from the cache or by server requests.
 */
package app.map;

import app.game.UiRenderer;
import game.GameObject;
import game.ObjectManager;
import game.SkillBar;
import game.Trap;
import main.GameCanvas;
import main.GameData;

import java.util.Vector;

/**
 * 九宫格地图系统
 * 管理9个地图块的加载、切换和平移
 * 
 * 核心概念：
 * - 9个Block对应9个9宫格位置，每个Block是 blockHeight x blockWidth 的瓦片区域
 * - 通过玩家移动触发地图边界检测，动态切换/加载地图块
 * - 使用blockHeight/blockWidth来计算实际的世界坐标
 **/
public final class PalaceBoard {

    // ==================== 块尺寸 ====================
    /** 每个地图块的行数，用于快速计算块内偏移 */
    public static int blockHeight;
    /** 每个地图块的列数 */
    public static int blockWidth;

    // ==================== 核心数据 ====================
    /** 每个平移方向对应的对象坐标偏移量 [x, y] */
    public short[][] shift;
    /** 地图总行数 */
    public short mapHeight;
    /** 地图总列数 */
    public short mapWidth;
    /** 当前处理的地图块ID */
    public short id;
    public boolean refreshFlag;
    /** 已向服务器请求地图块 */
    public boolean serverSent;
    /** 已从本地缓存载入地图块 */
    public boolean clientSent;
    /** 地图数据是否就绪 */
    public boolean ready;
    /** 缓存块全部载入后置位，触发重新整理 */
    public boolean resetFlag;
    /** 统计有效地图块数量的累计值 */
    public int blocksExpected;
    /** 待载入的缓存地图块计数 */
    public int loadCount;
    private short[] lastCells = new short[9];
    /** 3块一组的行/列 */
    private byte[][] slots3 = new byte[][] {
            {0, 3, 6},
            {1, 4, 7},
            {2, 5, 8},
            {0, 1, 2},
            {3, 4, 5},
            {6, 7, 8}
    };
    
    // 4个槽位的平移映射表（斜向平移）
    private byte[][] slots4 = new byte[][] {
            {0, 3, 4, 1},
            {4, 7, 8, 5},
            {2, 1, 4, 5},
            {4, 3, 6, 7}
    };
    
    // 斜向平移后需要清空的5个槽位
    private byte[][] slots5 = new byte[][] {
            {2, 1, 0, 3, 6},
            {6, 7, 8, 5, 2},
            {8, 5, 2, 1, 0},
            {0, 3, 6, 7, 8}
    };
    /** 各平移方向在 slots3/slots4 中的 [起始组, 步长] */
    private byte[][] tableIndex = new byte[][] {
            {0, 1}, {3, 1}, {2, 1}, {0, 1}, {0, 0}, {2, -1}, {3, -1}, {5, -1}, {1, -1}
    };
    /** 每个九宫格位置相对中心块的 [行, 列] 偏移 */
    private byte[][] slotOffsets = new byte[][] {
            {-1, -1}, {-1, 0}, {-1, 1}, {0, -1}, {}, {0, 1}, {1, -1}, {1, 0}, {1, 1}
    };
    /** 各方向（或中心块所在边界位置）对应的外侧九宫格位置 */
    public byte[][] chainCells = new byte[][] {
            {0, 1, 3, 2, 6},
            {1, 0, 2},
            {2, 1, 5, 0, 8},
            {3, 0, 6},
            {},
            {5, 2, 8},
            {6, 3, 7, 0, 8},
            {7, 6, 8},
            {8, 5, 7, 2, 6}
    };
    /** 块边界阈值，当玩家距离边界这么多像素时触发地图更新 */
    public short threshold = 30;
    public boolean enabled = true;
    /** 当前地图中出现过的图块ID集合 */
    public short[] tileIds = null;
    /** 是否统计活跃块 */
    public boolean countActiveCells = true;
    /** 9个地图块的映射索引（存储Block ID），-1表示无块 */
    public short[] cells = new short[9];
    /** 备份上一状态的地图块映射 */
    private short[] prev = new short[9];
    /** 等待服务器返回地图块的平移记录 */
    Vector pendingShifts = new Vector();
    /** 缓存的地图块对象列表（最多9个） */
    public Vector cache = new Vector();

    /**
     * Copies the block in the given slot out of TileMap into a new MapTable tagged with blockId,
     * for the cache. Object records are matched by the slot their row and column fall in. Only the
     * first run of matching records is taken, so it relies on one slot's records lying together.
     * Their coordinates are then reduced to block-local ones. With no matching records, pieces
     * becomes an empty array.
     */
    private MapTable snapshotBlock(int blockId, int slot) {

        MapTable data = new MapTable(this);
        // Slot s starts at tile row (s/3)*blockHeight and column (s%3)*blockWidth; e.g. slot 5
        // with blockHeight 10 and blockWidth 12 starts at row 10, column 24.
        int srcRow = slot / 3 * blockHeight;
        int srcEnd = blockHeight + srcRow;
        int srcCol = slot % 3 * blockWidth;

        // row indexes the snapshot and srcRow indexes the board, so both advance together for
        // blockHeight rows.
        for(int row = 0; srcRow < srcEnd; ++row) {
            System.arraycopy(TileMap.tiles[srcRow], srcCol, data.tiles[row], 0, blockWidth);
            System.arraycopy(TileMap.attributes[srcRow], srcCol, data.attributes[row], 0, blockWidth);
            ++srcRow;
        }

        if (TileMap.objectData != null) {
            int count = 0;
            int start = 0;

            for(int i = 0; i < TileMap.objectData.length; i += 6) {
                // Each record is 6 bytes; bytes 0 and 1 are its row and column, masked with 255 so
                // that values above 127 are not read as negative.
                int pieceSlot = (TileMap.objectData[i] & 255) / blockHeight * 3 + (TileMap.objectData[i + 1] & 255)
                        / blockWidth;
                if (pieceSlot == slot) {
                    if (count == 0) {
                        start = i;
                    }
                    ++count;
                } else if (count > 0) {
                    break;
                }
            }

            data.pieces = new byte[count * 6];
            System.arraycopy(TileMap.objectData, start, data.pieces, 0, count * 6);

            for(int i = 0; i < data.pieces.length; i += 6) {
                // Back to block-local coordinates, e.g. board row 27 with blockHeight 10 becomes
                // 7; addBlockPieces adds the slot offset back when the block is restored.
                data.pieces[i] = (byte) ((data.pieces[i] & 255) % blockHeight);
                data.pieces[i + 1] = (byte) ((data.pieces[i + 1] & 255) % blockWidth);
            }
        }

        data.blockId = blockId;
        return data;
    }

    // 将9格地图块（3×3布局）中指定位置的地图块中的Y坐标 转换为地图行索引
    public static short blockToCell(int value, byte slot) {
        // Slot row times blockHeight plus the in-block offset; e.g. value 5 in slot 7 with
        // blockHeight 10 gives 2*10+5 = 25. Taking value modulo blockHeight also accepts a
        // board-wide value.
        return (short) (slot / 3 * blockHeight + value % blockHeight);
    }

    /**
     * Removes one slot's object records from TileMap.objectData by rebuilding the array without
     * them, and sets it to null when nothing remains. It counts every matching record but cuts out
     * a single span starting at the first match, so the slot's records must be contiguous.
     */
    private static void removeBlockPieces(byte slot) {
        if (TileMap.objectData != null) {
            int count = 0;
            int start = 0;

            for(int i = 0; i < TileMap.objectData.length; i += 6) {
                int pieceSlot = (TileMap.objectData[i] & 255) / blockHeight * 3 + (TileMap.objectData[i + 1] & 255) / blockWidth;
                if (pieceSlot == slot) {
                    if (count == 0) {
                        start = i;
                    }

                    ++count;
                }
            }

            // The matching span runs to the end of the array: drop everything when it also starts
            // at 0, otherwise truncate at start.
            if (count * 6 + start == TileMap.objectData.length) {
                if (start == 0) {
                    TileMap.objectData = null;
                    return;
                }

                byte[] data = new byte[TileMap.objectData.length - count * 6];
                System.arraycopy(TileMap.objectData, 0, data, 0, start);
                TileMap.objectData = data;
                return;
            }

            // No matching records leaves the array as it is; otherwise the span is cut out of the
            // middle and the tail is moved down over it.
            if (count * 6 + start >= TileMap.objectData.length || count <= 0) {
                return;
            }

            byte[] data = new byte[TileMap.objectData.length - count * 6];
            System.arraycopy(TileMap.objectData, 0, data, 0, start);
            System.arraycopy(TileMap.objectData, count * 6 + start, data, start, TileMap.objectData.length - (count * 6 + start));
            TileMap.objectData = data;
        }
    }

    /**
     * Appends a cached block's records to TileMap.objectData. Block-local row and column become
     * board ones by adding the slot's origin, and the other four bytes are copied unchanged. A
     * null pieces array changes nothing.
     */
    public static void addBlockPieces(byte slot, byte[] pieces) {
        if (pieces != null) {
            int objectLen;
            byte[] merged;
            int newLen;
            int startIdx;
            int i;
            
            if (TileMap.objectData == null) { 
                // 当前没有对象数据
                TileMap.objectData = new byte[pieces.length];
                objectLen = pieces.length;

                for(i = 0; i < objectLen; i += 6) {
                    // e.g. a record at block row 3 placed in slot 7 with blockHeight 10 lands at
                    // board row 23.
                    TileMap.objectData[i] = (byte) (pieces[i] + slot / 3 * blockHeight);
                    TileMap.objectData[i + 1] = (byte) (pieces[i + 1] + slot % 3 * blockWidth);
                    TileMap.objectData[i + 2] = pieces[i + 2];
                    TileMap.objectData[i + 3] = pieces[i + 3];
                    TileMap.objectData[i + 4] = pieces[i + 4];
                    TileMap.objectData[i + 5] = pieces[i + 5];
                }
                return;
            }

            // Existing records stay first and new ones follow as one run, so one slot's records
            // stay together, as removeBlockPieces and snapshotBlock need.
            objectLen = TileMap.objectData.length;
            startIdx = pieces.length;
            newLen = objectLen + startIdx;
            merged = new byte[newLen];

            // 把原有对象数据先拷到新数组前面
            System.arraycopy(TileMap.objectData, 0, merged, 0, objectLen);

            // 追加新对象（转换坐标）
            for(i = 0; i < startIdx; i += 6) {
                merged[objectLen + i] = (byte) (pieces[i] + slot / 3 * blockHeight);
                merged[objectLen + i + 1] = (byte) (pieces[i + 1] + slot % 3 * blockWidth);
                merged[objectLen + i + 2] = pieces[i + 2];
                merged[objectLen + i + 3] = pieces[i + 3];
                merged[objectLen + i + 4] = pieces[i + 4];
                merged[objectLen + i + 5] = pieces[i + 5];
            }
            TileMap.objectData = merged;
        }
    }

    /**
     * Linear search; a null array counts as holding nothing, so the result is then true.
     */
    public static boolean notContains(short value, short[] values) {
        if (values != null) {
            for(int i = 0; i < values.length; ++i) {
                if (values[i] == value) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Linear search of the cache by block id; returns null when the block was never snapshotted or
     * has been evicted.
     */
    private MapTable findCached(short blockId) {
        for(int i = 0; i < cache.size(); ++i) {
            MapTable data = (MapTable) this.cache.elementAt(i);
            if (data.blockId == blockId) {
                return data;
            }
        }
        return null;
    }

    // 将9格地图块（3×3布局）中指定位置的地图块中的X坐标 转换为地图列索引
    public static short blockToCellCol(int value, byte slot) {
        // Column counterpart of blockToCell; e.g. value 4 in slot 5 with blockWidth 12 gives
        // 2*12+4 = 28.
        return (short) (slot % 3 * blockWidth + value % blockWidth);
    }

    // 平移后把旧块中的对象坐标移到新块
    private static void shiftPieces(int from, int to) {
        // Moves the records of slot from into slot to by adding whole block sizes. A difference of
        // ±1 is a horizontal neighbour and changes the column; ±3 is a vertical one and changes
        // the row, e.g. from 1 to 4 adds blockHeight to the row. Any other difference leaves the
        // records as they are.
        for(int i = 0; TileMap.objectData != null && i < TileMap.objectData.length; i += 6) {
            // 检查这个对象数据是否属于旧块
            if ((TileMap.objectData[i] & 255) / blockHeight * 3 + (TileMap.objectData[i + 1] & 255) / blockWidth == from) {
                if (Math.abs(to - from) == 1) {
                    TileMap.objectData[i + 1] = (byte) ((TileMap.objectData[i + 1] & 255) + blockWidth * (to - from));
                } else if (Math.abs(to - from) == 3) {
                    TileMap.objectData[i] = (byte) ((TileMap.objectData[i] & 255) + blockHeight * ((to - from) / 3));
                }
            }
        }
    }

    /**
     * Recomputes the eight outer block ids from the centre in cells[4], then marks with -1 the
     * slots that fall outside the world and re-places the doors. Vertical neighbours differ by
     * TileMap.level.cellRows and horizontal ones by 1, so with cellRows 5 a centre of 12 gives 6,
     * 7, 8 above it and 16, 17, 18 below it.
     */
    public final void refreshNeighbors() {
        for(int slot = 0; slot < 9; ++slot) {
            if (slot != 4) {
                cells[slot] = (short) (cells[4] + slotOffsets[slot][0] * TileMap.level.cellRows + slotOffsets[slot][1]);
            }
        }

        // 中心块在世界地图中的边界位置
        short center = cells[4];
        // edge is the slot matching the centre's place on the world border: 0, 2, 6 and 8 for
        // corners, 1, 3, 5 and 7 for sides, 4 for inside. Corners are tested first because a
        // corner would also pass a side test.
        int edge;
        if (center == 0) {
            edge = 0;
        } else if (center == TileMap.level.cellRows - 1) {
            edge = 2;
        } else if (center == (TileMap.level.cellCols - 1) * TileMap.level.cellRows) {
            edge = 6;
        } else if (center == TileMap.level.cellCols * TileMap.level.cellRows - 1) {
            edge = 8;
        } else if (center > 0 && center < TileMap.level.cellRows - 1) {
            edge = 1;
        } else if ((center + 1) % TileMap.level.cellRows == 0) {
            edge = 5;
        } else if (center < TileMap.level.cellCols * TileMap.level.cellRows - 1 && center > (TileMap.level.cellCols - 1) * TileMap.level.cellRows) {
            edge = 7;
        } else if (center % TileMap.level.cellRows == 0) {
            edge = 3;
        } else {
            edge = 4;
        }

        // chainCells[edge] lists the outer slots beyond that border, and the interior entry is
        // empty. e.g. with cellRows 5 and cellCols 4, centre 2 is on the top side and slots 1, 0,
        // 2 become -1. Centre 9 has (9+1)%5 == 0, so it clears the right column 5, 2, 8.
        for(int i = 0; i < chainCells[edge].length; ++i) {
            cells[chainCells[edge][i]] = -1;
        }

        // blocksExpected is only ever added to, so it sums the non-empty slots over every call
        // made while countActiveCells is set.
        if (countActiveCells) {
            for(int slot = 0; slot < 9; ++slot) {
                if (cells[slot] != -1) {
                    ++blocksExpected;
                }
            }
        }

        // Each door starts hidden with label position -1, -1. It is turned on only if its block is
        // now in one of the nine slots, and its block-local position is then converted to a board
        // row and column.
        for(int cell = 0; cell < TileMap.level.doorBlocks.length; ++cell) {
            TileMap.level.doorFlags[cell] = false;
            TileMap.labelPositions[cell][0] = -1;
            TileMap.labelPositions[cell][1] = -1;

            for(int i = 0; i < 9; ++i) {
                if (cells[i] == TileMap.level.doorBlocks[cell]) {
                    TileMap.level.doorFlags[cell] = true;

                    TileMap.labelPositions[cell][0] = blockToCell(TileMap.level.doorPositions[cell][0], (byte) i);
                    TileMap.labelPositions[cell][1] = blockToCellCol(TileMap.level.doorPositions[cell][1], (byte) i);
                    System.out.println("重新计算九宫格世界ID后门的列行值：" + TileMap.labelPositions[cell][0] + TileMap.labelPositions[cell][1]);
                    break;
                }
            }
        }
    }

    /**
     * Returns the slot 0–8 showing the given block id, or -1 when that block is not in the window;
     * an id of -1 matches the first empty slot.
     */
    public final byte findCellIndex(short blockId) {
        for(byte index = 0; index < 9; ++index) {
            if (cells[index] == blockId) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Finishes any load whose blocks are in. Then, when no shift is waiting on the server, it
     * tests the player's position and performs at most one shift. The finishing branches rely on
     * flags set by earlier shifts: clientSent and resetFlag come from cache loads, serverSent from
     * server requests, and ready is only ever cleared in this class.
     */
    public final void step() {
        // The player's tile row and column are read once; the border tests below compare them with
        // mapHeight and mapWidth.
        short row = SkillBar.getInstance().row;
        short col = SkillBar.getInstance().col;
        SkillBar.getInstance();
        SkillBar.getInstance();
        boolean left = false;
        
        // 缓存块与服务器块都已处理
        if (clientSent && serverSent) {
            // With both cache and server blocks in play, the rebuild waits until every cached
            // block is in (resetFlag) and ready is set. It reloads images for the whole board,
            // drops every image no longer listed, then clears the flags and the tile id list for
            // the next shift.
            if (resetFlag && ready) {
                System.out.println("两条通道！！！！！！！！！！！");
                resetBoard();
                // resetBoard has just refilled loadedImageIds for the current board; each image
                // slot not in its compacted list is released.
                short[] usedIds = TileMap.compact(TileMap.loadedImageIds);

                for(int i = 0; i < TileMap.images.length; ++i) {
                    if (TileMap.images[i] != null && !TileMap.containsShort(usedIds, i)) {
                        TileMap.images[i] = null;
                    }
                }

                GameData.clearCache();
                loadCount = 0;
                resetFlag = false;
                ready = false;
                clientSent = false;
                serverSent = false;
                tileIds = null;
            }
        }
        // 只从本地缓存载入了地图块
        else if (clientSent) {
            // Cache only: no server data is awaited, so resetFlag alone starts the rebuild, and
            // ready is left as it is.
            if (resetFlag) {
                System.out.println("客户端缓冲通道！！！！！！！！！！！");
                resetBoard();
                short[] usedIds = TileMap.compact(TileMap.loadedImageIds);

                for(int i = 0; i < TileMap.images.length; ++i) {
                    if (TileMap.images[i] != null && !TileMap.containsShort(usedIds, i)) {
                        TileMap.images[i] = null;
                    }
                }

                GameData.clearCache();
                loadCount = 0;
                resetFlag = false;
                clientSent = false;
                tileIds = null;
            }
        // 服务器发送地图
        } else if (serverSent && ready) {
            // Server only: there is nothing to count down, so ready alone starts the rebuild, and
            // loadCount is left untouched.
            System.out.println("服务器发送地图通道！！！！！！！！！！！");
            resetBoard();
            short[] usedIds = TileMap.compact(TileMap.loadedImageIds);

            for(int i = 0; i < TileMap.images.length; ++i) {
                if (TileMap.images[i] != null && !TileMap.containsShort(usedIds, i)) {
                    TileMap.images[i] = null;
                }
            }

            GameData.clearCache();
            ready = false;
            serverSent = false;
            tileIds = null;
        }

        // A new shift starts only while pendingShifts is empty, so a second shift never begins
        // while blocks requested from the server are still outstanding.
        if (pendingShifts.size() <= 0) {  // 如果当前无未处理的块平移
            boolean top = false;
            boolean bottom = false;
            boolean right = false;
            byte edgeCount = 0;
            // Each side counts once. A row under threshold is the top border, and a row over
            // mapHeight - threshold is the bottom one; e.g. with threshold 30 and mapHeight 100,
            // rows 0–29 and rows 71 and above trigger.
            if (row < threshold) {
                top = true;
                ++edgeCount;
            }
            if (col < threshold) {
                left = true;
                ++edgeCount;
            }
            if (row > mapHeight - threshold) {
                ++edgeCount;
                System.out.println("向下更新了！！");
                bottom = true;
            }
            if (col > mapWidth - threshold) {
                right = true;
                ++edgeCount;
            }
            
            // 有边界被触发，需要平移
            if (edgeCount > 0) {
                // [0]=平移方向（九宫格位置），[1]=待处理块数，之后改为向服务器请求的块数
                byte[] move = new byte[2];
                // One side gives an orthogonal shift toward the slot on that side, with three
                // blocks to fetch. Two sides give a diagonal shift toward the corner slot, with
                // five blocks to fetch.
                if (edgeCount == 1) {
                    if (top) {
                        move[0] = 1;
                    } else if (bottom) {
                        move[0] = 7;
                    } else if (right) {
                        move[0] = 5;
                    } else if (left) {
                        move[0] = 3;
                    }

                    move[1] = 3;
                } else if (edgeCount == 2) {
                    if (right && top) {
                        move[0] = 2;
                    } else if (right && bottom) {
                        move[0] = 8;
                    } else if (left && top) {
                        move[0] = 0;
                    } else if (left && bottom) {
                        move[0] = 6;
                    }

                    move[1] = 5;
                }
                // prev keeps the old ids, because the snapshots below must be tagged with the
                // blocks the slots held before the shift.
                System.arraycopy(cells, 0, prev, 0, prev.length);
                // The centre moves one block toward the chosen slot, e.g. toward slot 1 it becomes
                // cells[4] - cellRows; refreshNeighbors then derives the rest of cells from it.
                cells[4] = (short) (cells[4] + slotOffsets[move[0]][0] * TileMap.level.cellRows + slotOffsets[move[0]][1]);
                refreshNeighbors();
                // Odd slots 1, 3, 5 and 7 are the sides and even ones are corners; 4 is never
                // chosen.
                if (move[0] % 2 != 0) {
                    // 横向或纵向平移：移动3块
                    byte from = tableIndex[move[0]][0];
                    byte delta = tableIndex[move[0]][1];

                    // 缓存即将被覆盖的块
                    for(int k = 0; k < 3; ++k) {
                        // tableIndex gives the slots3 group for the incoming side (from) and the
                        // step toward the far side; from+2*delta is the group that falls off. e.g.
                        // toward slot 1 it is {3,1}: 0,1,2 is incoming, 3,4,5 is the middle and
                        // 6,7,8 is dropped. Each dropped block is snapshotted before it is
                        // overwritten, unless it is already cached.
                        if (prev[slots3[from + delta + delta][k]] >= 0) {
                            boolean cached = false;
                            for(int idx = 0; idx < cache.size(); ++idx) {
                                if (((MapTable) cache.elementAt(idx)).blockId == prev[slots3[from + delta + delta][k]]) {
                                    cached = true;
                                    break;
                                }
                            }

                            if (!cached) {
                                // The cache holds at most nine blocks. Index 0 is the least
                                // recently used one, because blocks loaded from the cache are
                                // moved to the end.
                                if (cache.size() >= 9) {
                                    cache.removeElementAt(0);
                                }

                                MapTable table = snapshotBlock(prev[slots3[from + delta + delta][k]], slots3[from + delta + delta][k]);
                                cache.addElement(table);
                            }
                        }
                    }

                    // The middle group is copied onto the far one first, then the incoming one
                    // onto the middle. In the reverse order the middle would be overwritten before
                    // it was moved, and its records would be moved twice.
                    for(int k = 0; k < 3; ++k) {
                        int dstRow = slots3[from + delta + delta][k] / 3 * blockHeight;
                        int dstCol = slots3[from + delta + delta][k] % 3 * blockWidth;
                        int srcRow = slots3[from + delta][k] / 3 * blockHeight;
                        int srcCol = slots3[from + delta][k] % 3 * blockWidth;
                        int srcEnd = blockHeight + srcRow;

                        while (srcRow < srcEnd) {
                            System.arraycopy(TileMap.tiles[srcRow], srcCol, TileMap.tiles[dstRow], dstCol, blockWidth);
                            System.arraycopy(TileMap.attributes[srcRow], srcCol, TileMap.attributes[dstRow], dstCol, blockWidth);
                            ++srcRow;
                            ++dstRow;
                        }

                        // The dropped block's records are removed before the middle's records are
                        // moved in; otherwise the moved records would be removed with them.
                        if (prev[slots3[from + delta + delta][k]] >= 0) {
                            removeBlockPieces(slots3[from + delta + delta][k]);
                        }

                        shiftPieces(slots3[from + delta][k], slots3[from + delta + delta][k]);
                    }

                    for(int k = 0; k < 3; ++k) {
                        int dstRow = slots3[from + delta][k] / 3 * blockHeight;
                        int dstCol = slots3[from + delta][k] % 3 * blockWidth;
                        int srcRow = slots3[from][k] / 3 * blockHeight;
                        int srcEnd = blockHeight + srcRow;
                        int srcCol = slots3[from][k] % 3 * blockWidth;

                        while (srcRow < srcEnd) {
                            System.arraycopy(TileMap.tiles[srcRow], srcCol, TileMap.tiles[dstRow], dstCol, blockWidth);
                            System.arraycopy(TileMap.attributes[srcRow], srcCol, TileMap.attributes[dstRow], dstCol, blockWidth);
                            ++srcRow;
                            ++dstRow;
                        }

                        shiftPieces(slots3[from][k], slots3[from + delta][k]);
                    }

                    // 清空移出的块
                    for(int k = 0; k < 3; ++k) {
                        // The incoming side's contents now live in the middle, so it is blanked
                        // with tile 0 and attribute 32 until its new block is loaded; its records
                        // were already moved.
                        int rowStart = slots3[from][k] / 3 * blockHeight;
                        int rowEnd = blockHeight + rowStart;
                        int colStart = slots3[from][k] % 3 * blockWidth;
                        int colEnd = blockWidth + colStart;

                        for(int r = rowStart; r < rowEnd; ++r) {
                            for(int c = colStart; c < colEnd; ++c) {
                                TileMap.tiles[r][c] = 0;
                                TileMap.attributes[r][c] = 32;
                            }
                        }
                    }

                    System.out.println("进行了3平移");
                } else {
                    // 斜向平移：移动4块，清空5块
                    byte from = tableIndex[move[0]][0];
                    byte delta = tableIndex[move[0]][1];

                    // 缓存即将被覆盖的块
                    for(int k = 0; k < 4; ++k) {
                        // Diagonal case: slots4[from][k] is copied to slots4[from+delta][k] for
                        // the four blocks that stay, each moving one block away from the target
                        // corner. e.g. toward slot 0 the pairs are 0→4, 3→7, 4→8 and 1→5. The
                        // destination blocks are snapshotted first.
                        if (prev[slots4[from + delta][k]] >= 0) {
                            boolean cached = false;
                            for(int idx = 0; idx < cache.size(); ++idx) {
                                if (((MapTable) cache.elementAt(idx)).blockId == prev[slots4[from + delta][k]]) {
                                    cached = true;
                                    break;
                                }
                            }

                            if (!cached) {
                                if (cache.size() >= 9) {
                                    cache.removeElementAt(0);
                                }

                                MapTable table = snapshotBlock(prev[slots4[from + delta][k]], slots4[from + delta][k]);
                                cache.addElement(table);
                            }
                        }
                    }

                    // The centre is copied onward before a corner is copied into it: toward the
                    // top (delta 1) the pairs run from the last, otherwise from the first.
                    for(int k = delta > 0 ? 3 : 0; k >= 0 && k < 4; k -= delta) {
                        int dstRow = slots4[from + delta][k] / 3 * blockHeight;
                        int dstCol = slots4[from + delta][k] % 3 * blockWidth;
                        int srcRow = slots4[from][k] / 3 * blockHeight;
                        int srcEnd = blockHeight + srcRow;
                        int srcCol = slots4[from][k] % 3 * blockWidth;

                        while (srcRow < srcEnd) {
                            System.arraycopy(TileMap.tiles[srcRow], srcCol, TileMap.tiles[dstRow], dstCol, blockWidth);
                            System.arraycopy(TileMap.attributes[srcRow], srcCol, TileMap.attributes[dstRow], dstCol, blockWidth);
                            ++srcRow;
                            ++dstRow;
                        }

                        // The destination's old records go before the source's records are moved
                        // in, so the moved ones survive.
                        if (prev[slots4[from + delta][k]] >= 0) {
                            removeBlockPieces(slots4[from + delta][k]);
                        }

                        // Each record moves only once, because a destination filled earlier in
                        // this loop is never a later source, given the order above.
                        for(int idx = 0; TileMap.objectData != null && idx < TileMap.objectData.length; idx += 6) {
                            int pieceSlot = (TileMap.objectData[idx] & 255) / blockHeight * 3
                                    + (TileMap.objectData[idx + 1] & 255) / blockWidth;
                            if (pieceSlot == slots4[from][k]) {
                                // A slot difference of ±4 moves a record along the main diagonal,
                                // changing row and column the same way. A difference of ±2 moves
                                // it along the other diagonal, so the column changes opposite to
                                // the row; e.g. 2→4 adds blockHeight to the row and takes
                                // blockWidth off the column. Byte arithmetic keeps the low 8 bits,
                                // which the unsigned reads expect.
                                if (Math.abs(slots4[from + delta][k] - slots4[from][k]) == 4) {
                                    TileMap.objectData[idx] += blockHeight * ((slots4[from + delta][k] - slots4[from][k]) / 4);
                                    TileMap.objectData[idx + 1] += blockWidth * ((slots4[from + delta][k] - slots4[from][k]) / 4);
                                } else if (Math.abs(slots4[from + delta][k] - slots4[from][k]) == 2) {
                                    TileMap.objectData[idx] += blockHeight * ((slots4[from + delta][k] - slots4[from][k]) / 2);
                                    TileMap.objectData[idx + 1] -= blockWidth * ((slots4[from + delta][k] - slots4[from][k]) / 2);
                                }
                            }
                        }
                    }

                    // 清空移出的块
                    for(int k = 0; k < 5; ++k) {
                        // slots5[from] lists the five slots on the two sides meeting at the target
                        // corner, which are blanked before loading; e.g. toward slot 0 these are
                        // 2, 1, 0, 3, 6.
                        int rowStart = slots5[from][k] / 3 * blockHeight;
                        int rowEnd = blockHeight + rowStart;
                        int colStart = slots5[from][k] % 3 * blockWidth;
                        int colEnd = blockWidth + colStart;

                        for(int r = rowStart; r < rowEnd; ++r) {
                            for(int c = colStart; c < colEnd; ++c) {
                                TileMap.tiles[r][c] = 0;
                                TileMap.attributes[r][c] = 32;
                            }
                        }
                    }

                    System.out.println("进行了5平移");
                }

                // tileIds collects each distinct positive tile id left on the board after the
                // shift, so their images are not loaded again when the new blocks arrive.
                for(int r = 0; r < mapHeight; ++r) {
                    for(int c = 0; c < mapWidth; ++c) {
                        short tileId = (short) TileMap.getTileId(r, c);
                        if (tileId > 0) {
                            if (tileIds == null) {
                                tileIds = new short[1];
                                tileIds[0] = tileId;
                            } else if (notContains(tileId, tileIds)) {
                                short[] grown = new short[tileIds.length + 1];
                                System.arraycopy(tileIds, 0, grown, 0, tileIds.length);
                                grown[tileIds.length] = tileId;
                                tileIds = grown;
                            }
                        }
                    }
                }

                byte direction = move[0];
                int objectCount = ObjectManager.objects.size();

                for(int k = 0; k < objectCount; ++k) {
                    boolean moved = true;
                    GameObject obj = (GameObject) ObjectManager.objects.elementAt(k);
                    if (obj.prevCol == obj.row && obj.prevRow == obj.col) {
                        moved = false;
                    }

                    // Each game object's world position gets shift[direction] added, so it stays
                    // on the same map spot after the board moves; its tile is then recomputed from
                    // the new position.
                    obj.worldX += shift[direction][0];
                    obj.worldY += shift[direction][1];
                    obj.setTile(TileMap.screenToTileY(obj.worldX, obj.worldY),
                            TileMap.screenToTileX(obj.worldX, obj.worldY));
                    // When prevCol equals row and prevRow equals col, the extent is reset to the
                    // new tile. Otherwise it is rebuilt from prevCol, prevRow, the new row and
                    // col, and extentY and extentX.
                    if (moved) {
                        obj.setExtent((short) (obj.prevCol + obj.row - obj.extentY),
                                (short) (obj.prevRow + obj.col - obj.extentX));
                    } else {
                        obj.setExtent(obj.row, obj.col);
                    }
                }

                TileMap.setMarker(GameCanvas.self.viewUnit.row, GameCanvas.self.viewUnit.col, true);

                // Pending traps get the same offset, so they stay over the same map spot.
                int trapCount = ObjectManager.pendingEvents.size();
                for(int k = 0; k < trapCount; ++k) {
                    Trap trap = (Trap) ObjectManager.pendingEvents.elementAt(k);
                    trap.shape.posX += shift[direction][0];
                    trap.shape.posY += shift[direction][1];
                }

                TileMap.loaded = true;

                // loadCount is raised first by the number of outer blocks the cache can supply.
                // The decrement below then reaches zero only at the last of them, which sets
                // resetFlag.
                for(int k = 0; k < chainCells[move[0]].length; ++k) {
                    id = cells[chainCells[move[0]][k]];
                    if (id >= 0 && findCached(id) != null) {
                        ++loadCount;
                    }
                }

                byte requested = 0;

                // chainCells[move[0]] lists the blanked outer slots; a slot whose id is -1 lies
                // outside the world and stays blank.
                for(int k = 0; k < chainCells[move[0]].length; ++k) {
                    id = cells[chainCells[move[0]][k]];
                    if (id >= 0) {
                        MapTable table = findCached(id);
                        if (table == null) {
                            // A block missing from the cache is requested from the server with one
                            // command per block; requested counts these requests for the
                            // pendingShifts record.
                            serverSent = true;
                            GameCanvas.connection.sendCommand(33554448, null);
                            ++requested;
                        } else {
                            clientSent = true;
                            // The image pack is loaded when UiRenderer.pageData is null, before
                            // the tile images below are requested.
                            if (UiRenderer.pageData == null) {
                                GameData.loadPak("png");
                            }

                            byte slot = chainCells[move[0]][k];

                            // The cached block is written back into the slot's rectangle, and its
                            // records are appended with board coordinates.
                            for(int r = 0; r < blockHeight; ++r) {
                                System.arraycopy(table.tiles[r], 0, TileMap.tiles[slot / 3 * blockHeight + r],
                                        slot % 3 * blockWidth, blockWidth);
                                System.arraycopy(table.attributes[r], 0, TileMap.attributes[slot / 3 * blockHeight + r],
                                        slot % 3 * blockWidth, blockWidth);
                            }

                            addBlockPieces(slot, table.pieces);

                            // 把刚使用的缓存块移到列表末尾
                            int total = this.cache.size();
                            // The used entry moves to the end so that eviction at index 0 takes
                            // the least recently used block. index defaults to the last entry,
                            // which needs no move. e.g. with entries A, B, C and B used, the order
                            // becomes A, C, B.
                            int index = total - 1;

                            for(int idx = 0; idx < total; ++idx) {
                                if (((MapTable) this.cache.elementAt(idx)).blockId == id) {
                                    index = idx;
                                    break;
                                }
                            }

                            Vector reordered;
                            if (index != total - 1) {
                                reordered = new Vector();
                                MapTable last = null;

                                for(int idx = 0; idx < total; ++idx) {
                                    if (idx == index) {
                                        last = (MapTable) this.cache.elementAt(idx);
                                    } else {
                                        reordered.addElement(this.cache.elementAt(idx));
                                    }
                                }

                                reordered.addElement(last);
                            } else {
                                reordered = this.cache;
                            }

                            this.cache = reordered;

                            short tileId;
                            // Images are loaded only for tile ids that tileIds does not already
                            // list.
                            for(int x = 0; x < TileMap.level.tileWidth; ++x) {
                                for(int y = 0; y < TileMap.level.tileHeight; ++y) {
                                    tileId = (short) TileMap.tileAt(x, y, table.tiles);
                                    if (notContains(tileId, tileIds)) {
                                        TileMap.loadTileImages(tileId);
                                    }
                                }
                            }

                            if (table.pieces != null) {
                                int length = table.pieces.length;

                                for(int idx = 0; idx < length; idx += 6) {
                                    // Bytes 4 and 5 of a record hold its image id, high byte
                                    // first; e.g. 0x01 and 0x2C give 300.
                                    tileId = (short) (((table.pieces[idx + 4] & 255) << 8)
                                            | table.pieces[idx + 5] & 255);
                                    TileMap.loadTileImages(tileId);
                                }
                            }

                            --loadCount;
                            // When the last cached block is in, resetFlag lets the next step
                            // rebuild the image set.
                            if (loadCount <= 0) {
                                resetFlag = true;
                            }
                        }
                    }
                }

                // move[1] now holds the number of server blocks requested. A shift is queued only
                // when that number is above zero, which holds back further shifts.
                move[1] = requested;
                if (move[1] > 0) {
                    pendingShifts.addElement(move);
                }
            }
        }
    }

    /**
     * Marks every loaded image id as -1, then requests the images of each tile on the board and of
     * each object record. step calls it right before releasing images that are not in the
     * resulting list.
     */
    public final void resetBoard() {
        for(int i = 0; i < TileMap.loadedImageIds.length; ++i) {
            TileMap.loadedImageIds[i] = -1;
        }

        for(int row = 0; row < mapHeight; ++row) {
            for(int col = 0; col < mapWidth; ++col) {
                TileMap.loadTileImages(TileMap.getTileId(row, col));
            }
        }

        for(int i = 0; TileMap.objectData != null && i < TileMap.objectData.length; i += 6) {
            // Image id from record bytes 4 and 5, high byte first, as in step.
            short imageId = (short) (((TileMap.objectData[i + 4] & 255) << 8) | TileMap.objectData[i + 5] & 255);
            TileMap.loadTileImages(imageId);
        }
    }
}
