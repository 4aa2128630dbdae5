/*
 * Holds one isometric tile map in static state and renders it, scrolls it and finds paths on it.
 * The constructor reads a bundled element table that says how each tile id is built from sprite
 * parts or animation frames. loadMap decompresses a map blob into per-cell tile words and
 * attribute bytes, loads every sprite its tiles and second-layer records use, and keeps recent
 * blobs in a most-recent-last cache. Tiles with bit 15 set are painted into a wrapping scroll
 * buffer by drawTileLayer, and setViewOffset repaints only the newly exposed strips when the view
 * moves less than one buffer size. draw then lays that buffer, second-layer objects, ground
 * objects, the route, the remaining tiles (via drawTiles) and labels over one another, while
 * findPath runs A* over cells numbered x * height + y using the climb and walk rules of
 * hasLineOfSight.
 */
package app.map;

import game.SkillBar;
import game.GameObject;
import game.ObjectManager;
import game.Trap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.ui.Image;
import javax.microedition.ui.CanvasGraphics;

import main.GameCanvas;
import main.GameData;
import main.GzipInflater;

/**
 * All state is static, so one map is live at a time; the constructor must run first because only
 * it sets up elementData, images, imageSizes, board and level, which the static methods read.
 */
public final class TileMap {

	public static MapView level;
	/**
	 * Bytes per sprite part of a still element: a 2-byte image id, a signed 1-byte x offset, a
	 * 2-byte y offset, and the flip byte at position recordSize - 1.
	 */
	private static byte recordSize = 6;
	/**
	 * Begins with headerCount 4-byte big-endian offsets, one per element id, followed by element
	 * records; each offset is relative to indexOffset, and a record holds the anim type at +0,
	 * height at +2, width at +3, entry count at +4 and entries from +5.
	 */
	private static byte[] elementData;// 地图文件字节流
	private static int indexOffset;// 索引文件偏移量
	private static short headerCount = 0;// 索引数量
	/**
	 * Each 6-byte record holds the tile x at byte 0, the tile y at byte 1, the flip at byte 3 and
	 * a 2-byte element id at bytes 4-5.
	 */
	public static byte[] objectData = null; // 第二层图层数据
	private static ScreenBuffer scroller;// 滚动缓冲
	public static int width = 0, height = 0, tileWidth = 0, tileHeight = 0,
			heightUnit = 0; // 地图宽高
	/**
	 * Each short packs the element id in bits 0-9, a flip type in bits 10-11, the direction or
	 * animation frame in bits 12-13, the walkable flag in bit 14, and in bit 15 a mark that the
	 * tile is painted into the scroll buffer rather than by drawTiles.
	 */
	public static short[][] tiles; // 第一层地图数据
	/**
	 * The low 4 bits hold the terrain height (0-15, multiplied by heightUnit to get pixels); bit 4
	 * marks a cell that an object stands on.
	 */
	public static byte[][] attributes; // 地图属性
	public static int[][] labelPositions; // 标签坐标
	public static String[] labels; // 标签
	public static Image[] images; // 地图元素集合
	private static Random random = new Random();
	/**
	 * Filled by findNearestCandidate with one packed (x << 16 | y) key for each of the 16 probed
	 * rows.
	 */
	private static int[] candidateKeys = new int[16];// 候选格子的网格坐标
	/**
	 * Two triangle errors per probed row, at index row*2 (upper half of the diamond) and row*2+1
	 * (lower half).
	 */
	private static int[] candidateErrors = new int[32];// 候选数组的误差值
	public static short[] loadedImageIds = null;
	/**
	 * Width at 2*id and height at 2*id+1, stored as bytes and read back unsigned, so each
	 * dimension is kept modulo 256.
	 */
	private static byte[] imageSizes; // 地图元素的宽高
	public static int viewWidth, viewHeight, offsetX, offsetY, originX = 0;// 地图初始偏移位置
	/**
	 * Global cell coordinates worked out by isWalkable when the player steps off a block edge;
	 * centerOnPlayer later copies them into spanY and spanX.
	 */
	public static short targetX, targetY;// 临时存储转向角色X坐标，Y坐标
	public static String currentMapId = "1";// 当前需要请求的地图Id
	public static String mapTitle = "";
	public static String mapDescription = "description";
	public static boolean loaded, scrollEnabled, isMap2;
	public static int mapNode = 10, mapLevel = 10;
	private static boolean resourcesReady = false;
	public static byte gameMode = 0;
	public static PalaceBoard board;
	public static byte doorIndex;
	public static int counter = 0;
	public static boolean firstLoad = true;// 记录第一次加载地图，初始化人物位置
	/**
	 * MapData entries ordered oldest first: a map that is used again is moved to the end, a new
	 * one is appended, and index 0 is evicted when the cache is full.
	 */
	public static Vector mapCache = new Vector();
	private String name = null;
	private int[][] corners = new int[4][2];// 四个点的坐标X/Y
	/**
	 * Indexed by a flip value from 0 to 3; drawObjectTiles treats bit 0 as a horizontal mirror
	 * when it shifts the x offset.
	 */
	private int[] flipTransforms = { GameData.ANCHOR_NONE, GameData.FLIP_X,
			GameData.FLIP_Y, GameData.FLIP_XY };// 图片翻转值对应的变换
	private int pathState = 0;

	/**
	 * scrollEnabled has to be set before construction, because this is the only place the scroll
	 * buffer is created; loadResource also sizes images, which loadMap later reallocates at the
	 * same length.
	 */
	public TileMap() {
		loadResource("/localrefe.refx");
		if (scrollEnabled) {
			scroller = new ScreenBuffer(this);
		}
		board = new PalaceBoard();
		level = new MapView();
	}

	/**
	 * Returns the sum of the doubled areas of the three sub-triangles the point forms with the
	 * edges, minus the doubled area of the whole triangle, so the result is 0 for a point inside
	 * or on an edge and grows the further out it lies. Example: triangle (0,0),(4,0),(0,4) has
	 * area term 16; point (1,1) gives 8+4+4-16 = 0, while point (4,4) gives 16+16+16-16 = 32.
	 */
	private static int triangleError(int p, int q, int[][] tri) {
		int area = Math.abs((tri[0][0] - tri[2][0]) * (tri[1][1] - tri[2][1])
				- (tri[0][1] - tri[2][1]) * (tri[1][0] - tri[2][0]));
		int sub1 = Math.abs((p - tri[2][0]) * (tri[1][1] - tri[2][1])
				- (q - tri[2][1]) * (tri[1][0] - tri[2][0]));
		int sub2 = Math.abs((tri[0][0] - tri[2][0]) * (q - tri[2][1])
				- (tri[0][1] - tri[2][1]) * (p - tri[2][0]));
		int sub3 = Math.abs((tri[0][0] - p) * (tri[1][1] - q)
				- (tri[0][1] - q) * (tri[1][0] - p));
		return (sub1 + sub2 + sub3) - area;
	}

	/**
	 * Bounds come from level.tileWidth and level.tileHeight, not from this class's width and
	 * height; cells off that grid read as 0, and the low 10 bits give the element id.
	 */
	public static final int tileAt(int x, int y, short[][] grid) {
		if (x < 0 || x >= level.tileWidth || y < 0 || y >= level.tileHeight) {
			return 0;
		}
		return grid[x][y] & 1023;
	}

	/**
	 * Returns the first node with the lowest total, because a later node replaces the current best
	 * only when its total is strictly lower; vec must not be empty, since element 0 is read
	 * without a check.
	 */
	private static Segment cheapestNode(Vector vec) {
		Segment best = (Segment) vec.elementAt(0);
		int count = vec.size();

		for (int i = 0; i < count; i++) {
			Segment cur = (Segment) vec.elementAt(i);
			if (cur.total >= best.total) {
				cur = best;
			}
			best = cur;
		}

		return best;
	}

	/**
	 * On a hit the entry moves to the end of mapCache, marking it most recently used, and is
	 * returned; on a miss the server command is sent and null is returned, so the caller has to
	 * wait for the map data to arrive.
	 */
	public static MapData selectCachedMap(String mapName) {
		int size = mapCache.size();
		MapData selected = null;

		for (int i = 0; i < size; i++) {
			selected = (MapData) mapCache.elementAt(i);
			if (mapName.equals(selected.name)) {
				mapCache = moveMapToEnd(i);
				return selected;
			}
		}

		GameCanvas.connection.sendCommand(33554439, null);
		return null;
	}

	/**
	 * This inverts tileToScreenX/Y: skew equals tileHeight*(x-y)/2 and the screen y is about
	 * tileHeight*(x+y)/2, so their sum divided by tileHeight gives x. Example with tileWidth 64,
	 * tileHeight 32, originX 0: screen (64,80) gives skew 32, and (32+80)/32 = 3.
	 */
	public static final short screenToTileX(int mouseX, int mouseY) {
		int skew = (mouseX - originX) * tileHeight / tileWidth;
		return (short) ((skew + mouseY) / tileHeight);
	}

	/**
	 * Linear search of the open list by flat cell number; returns null when no node is for that
	 * cell.
	 */
	private static Segment findNode(Vector vec, int targetKey) {
		int len = vec.size();
		for (int i = 0; i < len; i++) {
			Segment cur = (Segment) vec.elementAt(i);
			if (cur.cell == targetKey) {
				return cur;
			}
		}
		return null;
	}

	/**
	 * Same linear search as findNode, used against the closed list.
	 */
	private static Segment findClosedNode(Vector vec, int targetKey) {
		int len = vec.size();
		for (int i = 0; i < len; i++) {
			Segment cur = (Segment) vec.elementAt(i);
			if (cur.cell == targetKey) {
				return cur;
			}
		}
		return null;
	}

	/**
	 * Walks an element's record: an animated element (type 1) holds 2-byte element ids, one per
	 * frame, and each is loaded recursively; a still element holds recordSize-byte parts whose
	 * first two bytes are the image id.
	 */
	public static void loadTileImages(int tileId) {
		int offset = readHeaderOffset(tileId); // 获取索引
		byte animType = elementData[indexOffset + offset];
		byte entries = elementData[indexOffset + offset + 4];
		int first = offset + indexOffset + 4 + 1;

		for (int i = 0; i < entries; i++) {
			if (animType == 1) { // 动画元素，每帧引用另一个元素
				int index = i * 2 + first;
				loadTileImages((short) (((elementData[index] & 0xFF) << 8) | (elementData[index + 1] & 0xFF)));
			} else { // 非动画元素
				try {
					// 元素ID 2 字节
					int index = i * recordSize + first;
					short spriteId = (short) (((elementData[index] & 0xFF) << 8) | (elementData[index + 1] & 0xFF));

					// Each sprite is loaded once and its size cached for drawObjectTiles; a
					// failure while loading one part is printed and the loop moves on to the next
					// part.
					if (images[spriteId] == null) {
						images[spriteId] = GameData.getPage("p" + spriteId + ".png");
						imageSizes[2 * spriteId] = (byte) images[spriteId].getWidth();
						imageSizes[2 * spriteId + 1] = (byte) images[spriteId].getHeight();
					}

					// In gameMode 1, loadedImageIds records which sprites have been loaded; -1
					// marks a slot not yet used, and compact can later strip those slots.
					if (gameMode == 1 && loadedImageIds[spriteId] == -1) {
						loadedImageIds[spriteId] = spriteId;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Any direction above 3 becomes 0 and any below 0 becomes 3, so callers can step by one and
	 * wrap; only bits 12-13 of the tile are rewritten, and cells off the map are ignored.
	 */
	private static void setTileDirection(int x, int y, int direction) {
		if (x >= 0 && x < width && y >= 0 && y < height) {
			if (direction > 3)
				direction = 0;
			if (direction < 0) {
				direction = 3;
			}
			short shift = (short) ((direction << 12) & 0x3000);
			short value = (short) (tiles[x][y] & ~0x3000);
			tiles[x][y] = (short) (shift | value);
		}
	}

	public static final short screenToTileY(int mouseX, int mouseY) {
		int skew = (mouseX - originX) * tileHeight / tileWidth;
		return (short) ((mouseY - skew) / tileHeight);
	}

	/**
	 * Reads the big-endian 4-byte offset for an element id from the table at the start of
	 * elementData; tileId must be below headerCount.
	 */
	private static final int readHeaderOffset(int tileId) {// 4个字节
		int t1 = (elementData[tileId * 4] & 0xFF) << 24;
		int t2 = (elementData[tileId * 4 + 1] & 0xFF) << 16;
		int t3 = (elementData[tileId * 4 + 2] & 0xFF) << 8;
		int t4 = elementData[tileId * 4 + 3] & 0xFF;
		return t1 | t2 | t3 | t4;
	}

	public static boolean containsShort(short[] vals, int target) {
		for (int i = 0; i < vals.length; i++) {
			if (vals[i] == target)
				return true;
		}
		return false;
	}

	/**
	 * Inside the map the answer is bit 14 of the tile. Off the map in gameMode 2, when the current
	 * block's edge type is 4, the step is turned into global coordinates: the block span plus the
	 * step's distance from the player's row and col. With autoWalking the player is moved into the
	 * new block at once (coordinates modulo the block size) and true is returned; otherwise a map
	 * switch is requested and false is returned.
	 */
	public static final boolean isWalkable(int x, int y) {
		boolean flag;

		if (x >= 0 && x < width && y >= 0 && y < height) {
			flag = ((tiles[x][y] & 0x4000) >> 14) != 0;
		} else {
			// 走出地图边界时切换到相邻的地图
			if (gameMode == 2 && level.edgeType(SkillBar.getInstance().spanY, SkillBar.getInstance().spanX) == 4) {
				targetX = SkillBar.getInstance().spanY;
				targetY = SkillBar.getInstance().spanX;

				// Example: spanY 20, row 0, x -1 gives targetX 19, one cell into the neighbouring
				// block.
				targetX += x - SkillBar.getInstance().row;
				targetY += y - SkillBar.getInstance().col;

				board.id = level.tileIndex(targetX, targetY);
				if (SkillBar.getInstance().autoWalking) {
					SkillBar.getInstance().row = (short) (targetX % level.tileWidth);
					SkillBar.getInstance().col = (short) (targetY % level.tileHeight);

					SkillBar.getInstance().worldX = tileToScreenX(
							SkillBar.getInstance().row, SkillBar.getInstance().col);
					SkillBar.getInstance().worldY = tileToScreenY(
							SkillBar.getInstance().row, SkillBar.getInstance().col);

					return true;
				}
				if (!SkillBar.getInstance().autoWalking) {
					GameCanvas.connection.sendCommand(33554448, null);// 请求切换地图
					GameCanvas.resetGame((byte) 1);
				}
				System.out.println("发送了请求地图的信息");
			}

			flag = false;
		}

		return flag;
	}

	/**
	 * x and y are screen pixels, converted to a tile with the same formulas as screenToTileX/Y,
	 * but without the short cast.
	 */
	public static final boolean canReach(int x, int y, int fromX,
			int fromY) {
		int tileX = (x - originX) * tileHeight / tileWidth;
		tileX = (tileX + y) / tileHeight;

		int tileY = y - (x - originX) * tileHeight / tileWidth;
		tileY = tileY / tileHeight;

		return hasLineOfSight(tileX, tileY, fromX, fromY);
	}

	// 相邻格子高度差不超过2且可行走时才能通过
	private static boolean hasLineOfSight(int x, int y, int fromX, int fromY) {
		// The height check only limits climbing: a neighbour more than 2 terrain units higher
		// blocks the step, while a drop of any size is allowed if the cell is walkable. The same
		// cell always passes.
		if (x == fromX && y == fromY) {
			return true;
		}
		if (getTerrainHeight(x, y) - getTerrainHeight(fromX, fromY) > 2) {
			return false;
		}
		return isWalkable(x, y);
	}

	/**
	 * A null header counts as MAP2; any other string except "MAP2" selects the older format, for
	 * which loadMap skips one extra byte and reads a second layer.
	 */
	public static boolean checkMapVersion(String header) {
		if (header == null) {
			isMap2 = true;
			return isMap2;
		}
		if (header.equals("MAP2")) {
			isMap2 = true;
			return isMap2;
		}
		isMap2 = false;
		return isMap2;
	}

	/**
	 * Off-map cells report height 0; on the map the result is in 0-15 because only 4 bits are
	 * kept.
	 */
	public static final byte getTerrainHeight(int x, int y) {
		if (x >= 0 && x < width && y >= 0 && y < height) {
			return (byte) (attributes[x][y] & 0xf);
		}
		return 0;
	}

	/**
	 * Returns a new Vector in which the entry at index is moved last, or the same Vector when it
	 * is already last; the caller must assign the result back to mapCache. Example: [a,b,c] with
	 * index 0 gives [b,c,a].
	 */
	private static Vector moveMapToEnd(int index) {
		int size = mapCache.size();
		if (index == size - 1) {
			return mapCache;
		}
		Vector newVec = new Vector();
		MapData movedMap = null;
		for (int i = 0; i < size; i++) {
			if (i == index) {
				movedMap = (MapData) mapCache.elementAt(i);
			} else {
				newVec.addElement(mapCache.elementAt(i));
			}
		}
		newVec.addElement(movedMap);

		return newVec;
	}

	// A*寻路，格子按 x * height + y 扁平编号
	public static final Vector findPath(int startX, int startY, int endX, int endY) {
		// Cell numbers are x * height + y, so with height 10 the tile (2,3) is cell 23. Each
		// node's total is its cost plus its estimate, and nodes move from open to closed as they
		// are expanded.
		int start = startY + startX * height;
		int goal = height * endX + endY;
		Vector open = new Vector();
		Vector closed = new Vector();
		Vector path = new Vector();
		open.addElement(new Segment(start, 0, 0));
		int steps = 0;
		boolean found = false;

		// steps++ is checked before the increment, so at most 501 nodes are expanded; a longer
		// search ends as not found.
		while (open.size() != 0 && steps++ <= 500) {
			Segment current = cheapestNode(open);
			open.removeElement(current);
			closed.addElement(current);
			if (current.cell == goal) {
				found = true;
				break;
			}
			// dir 5 gives the offset (0,0), the node itself; it is already in closed, so
			// findClosedNode rejects it.
			for (int dir = 1; dir <= 9; dir++) {
				int dCol = (dir - 1) % 3 - 1;
				int dRow = (dir - 1) / 3 - 1;
				// dRow moves along x and dCol along y. Example with height 10: cell 23 and dir 9
				// give 34, tile (3,4). Cell 29 (tile (2,9)) with dCol +1 gives 30, whose nY is 0,
				// not 10, so the step is rejected.
				int neighbor = current.cell + height * dRow + dCol;
				int curX = current.cell / height;
				int curY = current.cell % height;
				int nX = neighbor / height;
				int nY = neighbor % height;
				// nY == curY + dCol keeps a step off a column's top or bottom edge from wrapping
				// into the next column
				if (neighbor > 0 && neighbor < height * width && nY == curY + dCol
						&& hasLineOfSight(nX, nY, curX, curY)
						&& findClosedNode(closed, neighbor) == null) {
					Segment existing = findNode(open, neighbor);
					if (existing == null) {
						// Manhattan distance to the goal, in the same units as the step costs (10
						// per straight step).
						int estimate = (Math.abs(goal % height - neighbor % height)
								+ Math.abs(goal / height - neighbor / height)) * 10;
						Segment node;
						// Diagonal steps cost 14 and straight steps 10, a whole-number
						// approximation of 10 times the square root of 2 against 10.
						if (Math.abs(dCol) == Math.abs(dRow)) {
							node = new Segment(neighbor, current.cost + 14, estimate);
						} else {
							node = new Segment(neighbor, current.cost + 10, estimate);
						}
						node.parent = current;
						open.addElement(node);
					} else {
						// A cell difference of ±height±1 means both x and y changed, so the step
						// is diagonal and costs 14; a cheaper route found this way updates the
						// node's parent, cost and total.
						int delta = existing.cell - current.cell;
						int cost;
						if (delta != -height - 1 && delta != -height + 1
								&& delta != height - 1 && delta != height + 1) {
							cost = current.cost + 10;
						} else {
							cost = current.cost + 14;
						}
						if (existing.cost > cost) {
							existing.parent = current;
							existing.cost = cost;
							existing.total = existing.cost + existing.estimate;
						}
					}
				}
			}
		}

		if (found) {
			// The goal was the last node added to closed before the break. Following parent links
			// gives a path ordered from the goal back toward the start, with the start itself left
			// out; start equal to goal gives an empty path.
			Segment node = (Segment) closed.elementAt(closed.size() - 1);
			while (node.cell != start) {
				path.addElement(node);
				node = node.parent;
			}
		} else {
			// When the open list runs out or the step limit is hit, the command is sent and an
			// empty Vector is returned.
			GameCanvas.connection.sendCommand(50331657, null);
		}
		return path;
	}

	private static void centerOnPlayer() {
		// On the first load the block span comes from the player's pixel offset; after that it
		// comes from targetX and targetY, which isWalkable saved when the player stepped across a
		// block edge.
		if (firstLoad) {
			SkillBar.getInstance().spanX = level.pixelToCellY(SkillBar.getInstance().offsetX, SkillBar.getInstance().offsetY);
			SkillBar.getInstance().spanY = level.pixelToCellX(SkillBar.getInstance().offsetX, SkillBar.getInstance().offsetY);
			firstLoad = false;
		} else {
			SkillBar.getInstance().spanY = targetX;
			SkillBar.getInstance().spanX = targetY;
		}
		// Only the door whose block equals level.blockId is flagged, and draw in gameMode 1 shows
		// labels only for flagged doors.
		int length = level.doorBlocks.length;
		for (int i = 0; i < length; i++) {
			if (level.blockId == level.doorBlocks[i]) {
				level.doorFlags[i] = true;
			} else {
				level.doorFlags[i] = false;
			}
		}
		// The player's local cell is the global span modulo the block size; the world pixel
		// position is then derived from it.
		SkillBar.getInstance().row = (short) (SkillBar.getInstance().spanY % level.tileWidth);
		SkillBar.getInstance().col = (short) (SkillBar.getInstance().spanX % level.tileHeight);
		SkillBar.getInstance().worldX = tileToScreenX(SkillBar.getInstance().row, SkillBar.getInstance().col);
		SkillBar.getInstance().worldY = tileToScreenY(SkillBar.getInstance().row, SkillBar.getInstance().col);
	}

	public static boolean hasCachedMap(String mapName) {
		int size = mapCache.size();
		for (int i = 0; i < size; i++) {
			if (mapName.equals(((MapData) mapCache.elementAt(i)).name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Searches the ids in cache order, so the returned index matches a position in mapCache; a
	 * name that is not found falls back to the last index, which is -1 for an empty cache.
	 */
	private static int indexOfMap(String mapName) {

		String[] mapArray = getMapIds();
		for (int i = 0, len = mapArray.length; i < len; i++) {
			if (mapArray[i].equals(mapName)) {
				return i;
			}
		}

		return mapArray.length - 1;
	}

	/**
	 * Cells off the map read as 0, which every drawing path treats as empty.
	 */
	public static final int getTileId(int x, int y) {
		int tileId = 0;

		if (x >= 0 && x < width && y >= 0 && y < height) {
			tileId = tiles[x][y] & 0x3ff;
		}
		return tileId;
	}

	public static final void setMarker(int x, int y, boolean on) {
		if (x >= 0 && x < width && y >= 0 && y < height) {
			int bit = on ? 1 : 0;
			// Bit 4 is cleared and then set from on, and the terrain bits are left as they are;
			// drawTiles reads this bit to decide whether to paint objects on the cell.
			attributes[x][y] = (byte) (attributes[x][y] & ~0x10 | bit << 4);// 第4位
		}
	}

	/**
	 * The scroll buffer is a wrapping image: baseX/baseY are the world position of its origin and
	 * wrapX/wrapY the buffer point where the view's top-left corner lands. A move of at most one
	 * buffer size on a clean buffer repaints just the exposed rows, then the exposed columns; a
	 * larger move or a dirty buffer repaints the whole buffer.
	 */
	public static void setViewOffset(int x, int y) {
		offsetX = x;
		offsetY = y;
		if (scroller != null) {
			ScreenBuffer buf = scroller;
			int viewX = offsetX;
			int viewY = offsetY;
			if (!buf.dirty && Math.abs(viewX - buf.lastX) <= buf.width
					&& Math.abs(viewY - buf.lastY) <= buf.height) {
				// 纵向移动：重绘新露出的行
				int right = buf.width + viewX;
				int top;
				// Moving down exposes rows from lastY + height to viewY + height; moving up
				// exposes viewY to lastY. Example with height 320: lastY 0 and viewY 10 give rows
				// 320 to 330.
				if (viewY > buf.lastY) {
					top = buf.lastY + buf.height;
				} else {
					top = viewY;
				}
				int bottom;
				if (viewY > buf.lastY) {
					bottom = buf.height + viewY;
				} else {
					bottom = buf.lastY;
				}
				// splitX is the world x where the buffer's wrap seam falls, so the strip is drawn
				// in two pieces, one on each side. Example with width 240, baseX 0, viewX 100:
				// (480 - 100) % 240 + 100 = 240.
				int splitX = (buf.width * 2 - (viewX - buf.baseX)) % buf.width + viewX; // 原点可能落后一屏，取两倍宽度使余数非负
				int splitY = buf.lastY;
				int newBaseY = buf.lastY;
				// When the exposed strip crosses a multiple of the buffer height past baseY, it is
				// drawn in two parts and wrapY is advanced between them, so each part is written
				// under the base it belongs to.
				if (top != bottom) {
					boolean wrapped;
					if (viewY > buf.lastY) {
						// These two tests check whether the move from lastY to viewY crossed baseY
						// + height or baseY.
						if (viewY - (buf.baseY + buf.height) > 0 && buf.lastY - (buf.baseY + buf.height) < 0) {
							splitY = buf.baseY + buf.height * 2;
							newBaseY = buf.baseY + buf.height;
							wrapped = true;
						} else if (viewY - buf.baseY > 0 && buf.lastY - buf.baseY < 0) {
							splitY = buf.baseY + buf.height;
							newBaseY = buf.baseY;
							wrapped = true;
						} else {
							wrapped = false;
						}
						if (wrapped) {
							buf.flushRegion(viewX, top, splitX, splitY);
							buf.flushRegion(splitX, top, right, splitY);
							buf.wrapY = (buf.wrapY + (newBaseY - buf.lastY) + buf.height) % buf.height;
							if (buf.wrapY == 0) {
								buf.baseY = newBaseY;
							}
							buf.flushRegion(viewX, splitY, splitX, bottom);
							buf.flushRegion(splitX, splitY, right, bottom);
						}
					} else if (viewY < buf.lastY) {
						int edge;
						// Moving up, the crossed line is baseY or baseY - height; the part below
						// that line is drawn before the wrap shift and the part above it after.
						if (buf.baseY - viewY > 0 && buf.lastY - buf.baseY > 0) {
							edge = buf.baseY;
							wrapped = true;
							newBaseY = edge;
						} else if (buf.baseY - buf.height - viewY > 0 && buf.lastY - (buf.baseY - buf.height) > 0) {
							edge = buf.baseY - buf.height;
							wrapped = true;
							newBaseY = edge;
						} else {
							edge = splitY;
							wrapped = false;
						}
						if (wrapped) {
							buf.flushRegion(viewX, edge, splitX, bottom);
							buf.flushRegion(splitX, edge, right, bottom);
							buf.wrapY = (buf.wrapY + (newBaseY - buf.lastY) + buf.height) % buf.height;
							if (buf.wrapY == 0) {
								buf.baseY = newBaseY;
							}
							buf.flushRegion(viewX, top, splitX, edge);
							buf.flushRegion(splitX, top, right, edge);
						}
					} else {
						wrapped = false;
					}
					if (!wrapped) {
						buf.flushRegion(viewX, top, splitX, bottom);
						buf.flushRegion(splitX, top, right, bottom);
					}
				}
				// 横向移动：重绘新露出的列
				int bottom2 = buf.height + viewY;
				int left;
				if (viewX > buf.lastX) {
					left = buf.lastX + buf.width;
				} else {
					left = viewX;
				}
				int rightEdge;
				if (viewX > buf.lastX) {
					rightEdge = buf.width + viewX;
				} else {
					rightEdge = buf.lastX;
				}
				// splitY2 places the horizontal seam for the exposed columns, the same way splitX
				// does for the rows.
				int splitY2 = (buf.height * 2 - (viewY - buf.baseY)) % buf.height + viewY; // 同上
				int splitX2 = buf.lastX;
				int newBaseX = buf.lastX;
				if (left != rightEdge) {
					boolean wrapped;
					if (viewX > buf.lastX) {
						// These two tests check whether the move from lastX to viewX crossed baseX
						// + width or baseX, matching the vertical case.
						if (viewX - (buf.baseX + buf.width) > 0 && buf.lastX - (buf.baseX + buf.width) < 0) {
							splitX2 = buf.baseX + buf.width * 2;
							newBaseX = buf.baseX + buf.width;
							wrapped = true;
						} else if (viewX - buf.baseX > 0 && buf.lastX - buf.baseX < 0) {
							splitX2 = buf.baseX + buf.width;
							newBaseX = buf.baseX;
							wrapped = true;
						} else {
							wrapped = false;
						}
						if (wrapped) {
							buf.flushRegion(left, viewY, splitX2, splitY2);
							buf.flushRegion(left, splitY2, splitX2, bottom2);
							buf.wrapX = (buf.wrapX + (newBaseX - buf.lastX) + buf.width) % buf.width;
							if (buf.wrapX == 0) {
								buf.baseX = newBaseX;
							}
							buf.flushRegion(splitX2, viewY, rightEdge, splitY2);
							buf.flushRegion(splitX2, splitY2, rightEdge, bottom2);
						}
					} else if (viewX < buf.lastX) {
						if (buf.baseX - viewX > 0 && buf.lastX - buf.baseX > 0) {
							newBaseX = buf.baseX;
							wrapped = true;
							splitX2 = newBaseX;
						} else if (buf.baseX - buf.width - viewX > 0 && buf.lastX - (buf.baseX - buf.width) > 0) {
							newBaseX = buf.baseX - buf.width;
							wrapped = true;
							splitX2 = newBaseX;
						} else {
							wrapped = false;
						}
						if (wrapped) {
							buf.flushRegion(splitX2, viewY, rightEdge, splitY2);
							buf.flushRegion(splitX2, splitY2, rightEdge, bottom2);
							buf.wrapX = (buf.wrapX + (newBaseX - buf.lastX) + buf.width) % buf.width;
							if (buf.wrapX == 0) {
								buf.baseX = newBaseX;
							}
							buf.flushRegion(left, viewY, splitX2, splitY2);
							buf.flushRegion(left, splitY2, splitX2, bottom2);
						}
					} else {
						wrapped = false;
					}
					if (!wrapped) {
						buf.flushRegion(left, viewY, rightEdge, splitY2);
						buf.flushRegion(left, splitY2, rightEdge, bottom2);
					}
				}
				// The wrap offsets are then set from the view's distance to the new base; when an
				// offset comes out as 0, the base snaps to the view so later splits are measured
				// from it.
				buf.wrapX = (viewX - newBaseX + buf.wrapX + buf.width) % buf.width;
				buf.wrapY = (viewY - newBaseY + buf.wrapY + buf.height) % buf.height;
				if (buf.wrapX == 0) {
					buf.baseX = viewX;
				}
				if (buf.wrapY == 0) {
					buf.baseY = viewY;
				}
			} else {
				// 移动过大或缓冲失效时整体重绘
				buf.wrapX = 0;
				// A full repaint starts the buffer unwrapped at the current view; clearing dirty
				// lets the next small move take the incremental path.
				buf.wrapY = 0;
				buf.baseX = viewX;
				buf.baseY = viewY;
				buf.tileMap.drawTileLayer(buf.graphics, 0, 0, viewX, viewY, buf.width, buf.height);
				buf.dirty = false;
			}
			buf.lastX = viewX;
			buf.lastY = viewY;
		}
	}

	/**
	 * No bounds check is made, so the rectangle must lie inside the map; terrain should fit in 4
	 * bits, since it is ORed in after only the low nibble is cleared.
	 */
	public static final void fillTerrain(int startX, int startY, int sizeX, int sizeY, byte terrain) {
		for (int x = startX; x < startX + sizeX; x++) {
			for (int y = startY; y < startY + sizeY; y++) {
				attributes[x][y] = (byte) (attributes[x][y] & ~0xf | terrain);
			}
		}
	}

	/**
	 * Isometric projection: each step in x moves half a tile right, each step in y half a tile
	 * left. Example with tileWidth 64 and originX 0: tile (3,1) maps to x 64.
	 */
	public static int tileToScreenX(int x, int y) {
		return (tileWidth * (x - y) >> 1) + originX;
	}

	/**
	 * Example with tileHeight 32: tile (3,1) maps to y 32*4/2 + 16 = 80.
	 */
	public static int tileToScreenY(int x, int y) {
		return (tileHeight * (x + y) >> 1) + (tileHeight >> 1);
	}

	// 求出触控点最接近的位
	public static int findNearestCandidate(int touchX, int touchY) {

		// Raised tiles are drawn higher than their base, so the 16 rows at and below the touch
		// point are probed, each one tileHeight lower on screen, and the tile under each probe is
		// tested with its terrain lift applied.
		for (int row = 0; row < 16; row++) {
			int baseY = tileHeight * row + touchY;
			short tx = screenToTileX(touchX, baseY);
			short ty = screenToTileY(touchX, baseY);

			// Terrain height is at most 15, so heightUnit * 15 is the largest lift any tile can
			// have.
			int terrainOffset = heightUnit
					* getTerrainHeight(tx, ty);

			int halfW = tileWidth >> 1;
			int halfH = tileHeight >> 1;

			int[][] tileA = new int[3][2];
			int[][] tileB = new int[3][2];

			// tileA is the upper half of the lifted diamond (top, left and right vertices); tileB
			// below is the lower half (left, right and bottom vertices).
			tileA[0][0] = originX + (tx - ty) * halfW;
			tileA[0][1] = (tx + ty) * halfH - terrainOffset - halfH;

			tileA[1][0] = tileA[0][0] - halfW;
			tileA[1][1] = tileA[0][1] + halfH;

			tileA[2][0] = halfW + tileA[0][0];
			tileA[2][1] = halfH + tileA[0][1];

			tileB[0][0] = tileA[1][0];
			tileB[0][1] = tileA[1][1];

			tileB[1][0] = tileA[2][0];
			tileB[1][1] = tileA[2][1];

			tileB[2][0] = tileA[0][0];
			tileB[2][1] = tileA[0][1] + tileHeight;

			candidateErrors[row * 2] = triangleError(touchX, touchY, tileA);
			candidateErrors[row * 2 + 1] = triangleError(touchX, touchY, tileB);

			// The key packs tile x in the high 16 bits and tile y in the low 16.
			candidateKeys[row] = (tx << 16) | ty;

			// An error of 0 means the touch lies inside that triangle, so the first such row wins
			// at once.
			if ((candidateErrors[row * 2] == 0)
					|| (candidateErrors[row * 2 + 1] == 0)) {
				return candidateKeys[row];
			}
		}

		// Here all 32 errors have been rewritten during this call, so the row with the lowest
		// error is chosen; on a tie the earliest row wins, because the test is strictly less than.
		int minError = 1000000;
		int index = 0;
		for (int i = 0; i < 32; i++) {
			if (candidateErrors[i] < minError) {
				minError = candidateErrors[i];
				index = i;
			}
		}
		return candidateKeys[index / 2];
	}

	/**
	 * Bits 10-11 give a value from 0 to 3, passed to drawObjectTiles as the transform that is
	 * XORed with each part's flip.
	 */
	private static int getTileType(int x, int y) {
		int type = 0;

		if (x >= 0 && x < width && y >= 0 && y < height) {
			type = (tiles[x][y] & 0xc00) >> 10;
		}
		return type;

	}

	/**
	 * Bit 15 set means the tile belongs to the scroll-buffer layer painted by drawTileLayer;
	 * drawTiles skips painting such tiles itself.
	 */
	private static boolean hasFlagBit(int x, int y) {
		boolean flag = false;

		if (x >= 0 && x < width && y >= 0 && y < height) {
			flag = ((tiles[x][y] & 0x8000) >> 15) != 0;
		}
		return flag;
	}

	/**
	 * Paints only the tiles with bit 15 set, for the world rectangle at (screenX, screenY), into g
	 * at (clipX, clipY). The starting tile is found from the rectangle's corner and moved 2 tiles
	 * back in x so that partly visible tiles at the left edge are included.
	 */
	public final void drawTileLayer(CanvasGraphics g, int clipX, int clipY,
			int screenX, int screenY, int drawW, int drawH) {
		int tileX = ((screenX - originX) * tileHeight / tileWidth + screenY)
				/ tileHeight - 2;
		int tileY = (screenY - (screenX - originX) * tileHeight / tileWidth)
				/ tileHeight;

		// The area is cleared to black first, because empty tiles and tiles without bit 15 leave
		// their area untouched.
		g.setColor(0);
		g.setClip(clipX, clipY, drawW, drawH);
		g.fillRect(clipX, clipY, drawW, drawH);
		int baseX = (tileWidth * (tileX - tileY) >> 1) + originX
				- (tileWidth >> 1);
		int baseY = (tileHeight * (tileX + tileY) >> 1);
		int drawX = clipX - (screenX - baseX) + (tileWidth >> 1);
		int drawY = clipY - (screenY - baseY) + tileHeight;

		// Each pass draws one screen column: the next column starts one tile further in x and one
		// less in y, which is exactly one tileWidth to the right. Three extra columns cover tiles
		// that overlap the edges.
		for (int col = 0; col < drawW / tileWidth + 3; col++) {
			int row = 0;
			boolean keepDrawing = true;

			while (keepDrawing) {
				// rhomb 0 is tile (tileX+row, tileY+row) and rhomb 1 is the neighbour with x + 1,
				// drawn half a tile lower and half a tile right, so the column is filled in a
				// zigzag.
				for (int rhomb = 0; rhomb < 2; rhomb++) {
					int mapX = tileX + row + rhomb;
					int mapY = tileY + row;

					// Cells before the map are skipped but the walk goes on, because later rows
					// can enter the map.
					if (mapX < 0 || mapY < 0) {
						continue;
					}
					// Passing the far edge of either axis ends the column after this row.
					if (mapX >= width || mapY >= height) {
						keepDrawing = false;
						continue;
					}

					int tileId = getTileId(mapX, mapY);
					if (tileId == 0) {
						continue;
					}
					// 计算实际屏幕位置
					int py = drawY + tileHeight * row + (tileHeight >> 1)
							* rhomb
							- getTerrainHeight(mapX, mapY) * heightUnit;

					if (hasFlagBit(mapX, mapY)) {
						drawObjectTiles(g, tileId, drawX + (tileWidth >> 1)
								* rhomb, py, 0, getTileType(mapX, mapY));
					}

					// 超出绘制区域底部时结束这一列
					if (rhomb > 0 && py - drawY - tileHeight - 4 > drawH) {
						keepDrawing = false;
					}
				}
				row++;
			}

			drawX += tileWidth;
			tileY--;
			tileX++;
		}

		// The clip is reset to the full view, because this method may have narrowed it to a buffer
		// strip.
		g.setClip(0, 0, viewWidth, viewHeight);
	}

	public final void draw(CanvasGraphics canvas) {
		// A newly loaded map marks the buffer dirty, so the next setViewOffset repaints it
		// completely instead of scrolling stale tiles.
		if (loaded) {
			if (scroller != null) {
				scroller.dirty = true;
			}
			loaded = false;
		}

		// The camera is raised by the player's terrain lift so that the player stays centred on a
		// raised tile; during autoWalking the lift is left out.
		int lift = heightUnit * getTerrainHeight(GameCanvas.self.viewUnit.row,
				GameCanvas.self.viewUnit.col);
		if (SkillBar.getInstance().autoWalking) {
			lift = 0;
		}
		if (GameCanvas.gameState == 4) {
			setViewOffset(GameCanvas.self.viewUnit.worldX - (viewWidth >> 1),
					GameCanvas.self.viewUnit.worldY - (viewHeight >> 1) - lift);// 计算视图偏移
		}

		// When subState is 0 and autoWalking is on, the map is skipped and only the player and the
		// flying text are drawn.
		if (!(GameCanvas.subState == 0 && SkillBar.getInstance().autoWalking)) {
			// The visible tile range is stretched by heightMargin below the view, because a tile
			// lifted by up to 15 terrain units can appear on screen while its base lies below it.
			int heightMargin = heightUnit * 15;
			int leftTileX = (offsetY + (offsetX - originX) * tileHeight
					/ tileWidth)
					/ tileHeight;
			int rightTileX = (offsetY + heightMargin + viewHeight + (offsetX + viewWidth
					- originX)
					* tileHeight / tileWidth)
					/ tileHeight;
			int leftTileY = (offsetY - (offsetX + viewWidth - originX)
					* tileHeight / tileWidth)
					/ tileHeight;
			int rightTileY = (offsetY + heightMargin + viewHeight - (offsetX - originX)
					* tileHeight / tileWidth)
					/ tileHeight;

			if (leftTileX < 0)
				leftTileX = 0;
			if (leftTileY < 0)
				leftTileY = 0;

			if (rightTileX > width)
				rightTileX = width;
			if (rightTileY > height)
				rightTileY = height;
			// 从滚动缓冲中分四块绘制底层
			ScreenBuffer buf = scroller;

			if (buf == null) {
				// 没有滚动缓冲时直接绘制底层
				drawTileLayer(canvas, 0, 0, offsetX, offsetY, viewWidth, viewHeight);
			} else {
				// The buffer content is rotated by (wrapX, wrapY), so it is drawn in four pieces
				// split at width - wrapX and height - wrapY. Example with width 240 and wrapX 40:
				// the split is at 200.
				int sx = buf.wrapX;
				int dstRight = buf.width - sx;
				int sy = buf.wrapY;
				int dstBottom = buf.height - sy;

				buf.drawClipped(canvas, buf.image, dstRight, dstBottom, dstRight, dstBottom, sx,
						sy);
				buf.drawClipped(canvas, buf.image, 0, dstBottom, -sx, dstBottom, dstRight, sy);
				buf.drawClipped(canvas, buf.image, dstRight, 0, dstRight, -sy, sx, dstBottom);
				buf.drawClipped(canvas, buf.image, 0, 0, -sx, -sy, dstRight, dstBottom);
			}

			// 绘制第二层（板块模式下首个地图块到达前可能为空）
			if (!isMap2 && objectData != null) {
				// The second layer is only present in the older format; records outside the
				// visible tile range are skipped.
				for (int i = 0; i < objectData.length; i += 6) {
					int x = objectData[i] & 0xFF;
					int y = objectData[i + 1] & 0xFF;

					if (x < leftTileX || x > rightTileX || y < leftTileY
							|| y > rightTileY) {
						continue;
					}

					int imgId = ((objectData[i + 4] & 0xFF) << 8)
							| (objectData[i + 5] & 0xFF);
					byte flip = objectData[i + 3];

					// Same projection as tileToScreenX/Y, offset by the view and lifted by the
					// tile's terrain height; the y uses + tileHeight instead of + tileHeight/2.
					int px = (tileWidth * (x - y) >> 1) + originX - offsetX;
					int py = (tileHeight * (x + y) >> 1) + tileHeight
							- offsetY - getTerrainHeight(x, y)
							* heightUnit;

					drawObjectTiles(canvas, imgId, px, py, 0, flip);
				}
			}

			// 绘制地面上的对象
			int count = ObjectManager.pendingEvents.size();
			// Only traps with placement 0 inside the visible range are painted here, before the
			// tiles, so tiles and objects drawn later overlap them.
			for (int x = 0; x < count; x++) {
				Trap candidate = (Trap) ObjectManager.pendingEvents.elementAt(x);
				if (candidate.placement != 0 || candidate.row < leftTileX
						|| candidate.row > rightTileX
						|| candidate.col < leftTileY
						|| candidate.col > rightTileY) {
					continue;
				}
				candidate.paint(canvas);
			}
			Vector route = GameCanvas.self.viewUnit.route;

			// Each route cell is turned back into x = cell / height and y = cell % height and
			// marked with a 3x3 red square at its lifted screen position.
			if (GameCanvas.pathPending) {
				int size = route.size();
				if (size > 0) {
					for (int i = 0; i < size; i++) {
						Segment node = (Segment) route.elementAt(i);
						int nodex = node.cell % height;// 扁平编号转换成X,Y坐标是反转的
						int nodey = node.cell / height;

						canvas.setColor(0xff0000);
						// 转换为屏幕坐标
						int px = tileToScreenX(nodey, nodex) - offsetX;
						int py = tileToScreenY(nodey, nodex)
								- offsetY
								- getTerrainHeight(nodey, nodex)
								* heightUnit;
						canvas.fillRect(px - 2, py - 1, 3, 3);
					}
				}
			}

			// Tiles without bit 15, and the objects standing on them, are drawn after the ground
			// layers so they cover them.
			drawTiles(canvas, leftTileX, leftTileY, rightTileX, rightTileY);

			// 绘制标签
			canvas.setColor(0xffffff);
			// Labels are drawn 50 pixels above their lifted tile; gameMode 0 shows every visible
			// label, gameMode 1 only labels whose door flag is set, and other modes show none.
			if (gameMode == 0) {
				int labelCount = labelPositions.length;
				for (int i = 0; i < labelCount; i++) {
					if (labelPositions[i][0] >= leftTileX
							&& labelPositions[i][0] <= rightTileX
							&& labelPositions[i][1] >= leftTileY
							&& labelPositions[i][1] <= rightTileY) {
						GameData.drawOutlinedText(
								canvas,
								labels[i],
								tileToScreenX(labelPositions[i][0],
										labelPositions[i][1])
										- offsetX,
								tileToScreenY(labelPositions[i][0],
										labelPositions[i][1])
										- offsetY
										- 50
										- getTerrainHeight(
												labelPositions[i][0],
												labelPositions[i][1])
												* heightUnit, 0, 0xffffff,
								17);
					}
				}
				return;
			}
			if (gameMode == 1) {
				int labelCount = labelPositions.length;
				for (int i = 0; i < labelCount; i++) {
					if (level.doorFlags[i] && labelPositions[i][0] >= leftTileX
							&& labelPositions[i][0] <= rightTileX
							&& labelPositions[i][1] >= leftTileY
							&& labelPositions[i][1] <= rightTileY) {
						GameData.drawOutlinedText(
								canvas,
								labels[i],
								tileToScreenX(labelPositions[i][0],
										labelPositions[i][1])
										- offsetX,
								tileToScreenY(labelPositions[i][0],
										labelPositions[i][1])
										- offsetY
										- 50
										- getTerrainHeight(
												labelPositions[i][0],
												labelPositions[i][1])
												* heightUnit, 0, 0xffffff,
								17);
					}
				}
			}
			return;
		}

		// 绘制自己
		SkillBar.getInstance().paint(canvas);
		// Flying state: the player and a centred status text are drawn instead of the map.
		canvas.setColor(0x00ffff);
		canvas.drawString("飞行中……", GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 17);
	}

	/**
	 * Returns false if decompression, parsing or image loading throws; by then tiles, attributes
	 * and objectData have already been cleared. On success the player is re-added to a reset
	 * ObjectManager and the still-compressed buffer is cached under currentMapId.
	 */
	public static final boolean loadMap(byte[] buffer) {
		// The board's pending shifts and cache belong to the previous map, so they are cleared
		// before anything is parsed.
		board.pendingShifts.removeAllElements();
		board.cache.removeAllElements();

		attributes = null; // 地图属性
		tiles = null; // 地图数据
		objectData = null;

		try {
			// 开始解压
			byte[] unpacked = new GzipInflater().decompress(buffer);

			ByteArrayInputStream byteArrayStream = new ByteArrayInputStream(
					unpacked);
			DataInputStream mapStream = new DataInputStream(byteArrayStream);

			// images is reallocated at the same length so that every sprite is reloaded for the
			// new map through loadTileImages.
			int imagelen = TileMap.images.length;
			TileMap.images = null;
			TileMap.images = new Image[imagelen];
			System.gc();

			// Formats other than MAP2 have one extra byte after the header string, which is
			// skipped.
			if (!TileMap.checkMapVersion(mapStream.readUTF()))
				mapStream.readByte();

			width = mapStream.readInt();
			height = mapStream.readInt();

			tileWidth = mapStream.readInt();
			tileHeight = mapStream.readInt();

			heightUnit = mapStream.readInt();

			// 每个格子占 3 字节，尺寸不得超出剩余数据
			int remaining = mapStream.available();
			// Each cell takes 3 bytes (a 2-byte tile and a 1-byte attribute), so these checks
			// reject sizes the remaining data cannot hold before the arrays are allocated; the
			// long cast keeps width * height * 3 from overflowing.
			if (width < 0 || height < 0 || width > remaining || height > remaining
					|| (long) width * height * 3 > remaining) {
				throw new IOException("地图尺寸无效");
			}

			// 原点位于地图顶部中间
			originX = (tileWidth * height) >> 1;

			// With originX as set above, tile (0, height-1) projects to x = tileWidth/2, so the
			// left corner of the map lies at x 0.
			tiles = new short[width][height];
			attributes = new byte[width][height];

			for (int x = 0; x < width; x++) {
				for (int y = 0; y < height; y++) {
					short tile = mapStream.readShort(); // 2 字节 tiles
					byte attrs = mapStream.readByte(); // 1 字节 attrs
					tiles[x][y] = tile;
					attributes[x][y] = attrs;
					// 随机初始方向
					int dir = random.nextInt();
					// The modulus is taken before abs, so dir is always between 0 and 3. This
					// replaces the direction bits read from the file.
					dir = Math.abs(dir % 4);
					setTileDirection(x, y, dir);
				}
			}

			// 读取第二层的数据
			if (!isMap2) {
				objectData = null;

				// 获取第二层数据的个数
				short count = mapStream.readShort();

				// The count is only logged; the layer's size comes from the bytes left in the
				// stream, 6 per record.
				System.out.println("第二层数据个数：" + count);

				objectData = new byte[mapStream.available()];
				mapStream.read(objectData);
			}

			// Every element used by a cell, and then every second-layer element, is loaded; tile
			// id 0 is processed like any other id.
			GameData.loadPak("png");
			for (int x = 0; x < width; x++) {
				for (int y = 0; y < height; y++) {
					loadTileImages(getTileId(x, y)); // 加载所有地图元素
				}
			}

			// 加载第二层的图片
			int offset = 0;
			while (objectData != null && offset < objectData.length) {
				loadTileImages((short) (((objectData[offset + 4] & 0xFF) << 8) | (objectData[offset + 5] & 0xFF)));

				offset += 6;
			}
			GameData.clearCache();

			mapStream.close();
			byteArrayStream.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		// Only gameMode 2 places the player from the block span; the other modes keep its
		// position.
		if (gameMode == 2) {
			centerOnPlayer();
		}
		// Tells draw to mark the scroll buffer dirty on the next frame.
		loaded = true;

		ObjectManager.reset();
		ObjectManager.addObject(SkillBar.getInstance());
		SkillBar.getInstance().snapToTile();
		System.out.println("初始化地图！");

		// 更新地图缓存
		if (GameCanvas.mapCacheLimit > 0) {
			// The cache is most-recent-last: a map already cached is moved to the end, a new one
			// is appended, and when the limit is reached the oldest entry at index 0 is dropped
			// first.
			int len = mapCache.size();
			if (hasCachedMap(currentMapId)) {
				mapCache = moveMapToEnd(indexOfMap(currentMapId));
			} else {
				// 缓冲地图没有该地图，此时判断缓冲区是否已经满了
				if (GameCanvas.mapCacheLimit > 0) {
					if (len < GameCanvas.mapCacheLimit) {
						MapData mapData = new MapData();
						mapData.name = currentMapId;
						mapData.data = buffer;
						mapCache.addElement(mapData);
					} else {
						// 已满,移除最前地图并添加最新地图
						mapCache.removeElementAt(0);
						MapData mapData = new MapData();
						mapData.name = currentMapId;
						mapData.data = buffer;
						mapCache.addElement(mapData);
					}
				}
			}

			System.out.println("缓冲中地图的最大数量是："
					+ GameCanvas.mapCacheLimit + "已经使用的缓冲量是：" + mapCache.size()
					+ "剩下的缓冲数量是:"
					+ ((GameCanvas.mapCacheLimit) - mapCache.size()));
			// 在控制台输出缓冲的地图ID
			System.out.println("地图缓冲中从旧到新的地图ID排序是：");
			for (int i = 0; i < mapCache.size(); i++) {
				MapData mapData = (MapData) mapCache.elementAt(i);
				System.out.print(mapData.name + "  ");
			}
			System.out.println();
		}
		return true;
	}

	/**
	 * The first short is the element count, which sets the size of the offset table (4 bytes
	 * each); the second is the sprite count, which sizes images and imageSizes. After those 4
	 * bytes everything left in the stream becomes elementData, read in 2048-byte chunks. Failures
	 * are only printed, leaving these fields unset.
	 */
	private final void loadResource(String path) {
		try {
			InputStream inputStream = getClass().getResourceAsStream(path);
			DataInputStream dataInputStream = new DataInputStream(inputStream);

			headerCount = dataInputStream.readShort();
			indexOffset = headerCount * 4;
			short spriteCount = dataInputStream.readShort();

			images = new Image[spriteCount];
			imageSizes = new byte[2 * spriteCount];

			int read;
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

			byte[] buf = new byte[2048];
			do {
				read = inputStream.read(buf);
				if (read > 0) {
					byteArrayOutputStream.write(buf, 0, read);
				}
			} while (read > 0);

			// elementData therefore begins with the offset table, and readHeaderOffset indexes it
			// from 0.
			elementData = byteArrayOutputStream.toByteArray();

			dataInputStream.close();
			inputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Draws tiles without bit 15 column by column, each column going down in y, together with the
	 * objects standing on each cell. An element wider than one cell triggers a redraw of the cells
	 * it covers, so that nearer content is painted over it.
	 */
	private final void drawTiles(CanvasGraphics g, int fromX, int fromY, int toX, int toY) {
		if (gameMode == 1) {
			boolean topOpen = true;// 是否限制上边界
			// In gameMode 1, if every cell of chain group 3 on the board is negative, drawing
			// starts at row level.tileHeight, so the rows of the first block are not drawn.
			int groupLen = board.chainCells[3].length;
			for (int t = 0; t < groupLen; t++) {
				if (board.cells[board.chainCells[3][t]] >= 0) {
					topOpen = false;
					break;
				}
			}

			if (topOpen && fromY <= level.tileHeight) {
				fromY = level.tileHeight;
			}
		}

		for (int x = fromX; x < toX; x++) {
			for (int y = fromY; y < toY; y++) {
				int tileId = getTileId(x, y);
				// An empty cell ends the column unless the next cell holds an element whose
				// footprint is at least 2; two empty cells in a row simply move on, and otherwise
				// the cell is processed like any other.
				if (tileId == 0) {
					int nextY = y + 1;
					if (nextY >= toY) {
						break;
					}

					int nextTileId = getTileId(x, nextY);
					if (nextTileId == 0) {
						continue;
					}
					// 下一格元素的占用宽度，不足2格则结束这一列
					int offset = readHeaderOffset(nextTileId);
					byte upperHeight = elementData[indexOffset + offset + 2];
					byte upperWidth = elementData[offset + indexOffset + 3];
					int upperType = getTileType(x, nextY);
					// Types 1 and 3 have the horizontal-flip bit set, so the element's width byte
					// is used as its footprint instead of its height byte.
					if ((upperType != 0 && upperType != 2 ? upperHeight : upperWidth) < 2) {
						pathState = 0;
						break;
					}
				}

				boolean visible = !hasFlagBit(x, y);// 未画在底层缓冲中的才在此绘制

				int offset = readHeaderOffset(tileId);
				byte animType = elementData[indexOffset + offset];
				byte frames = elementData[indexOffset + offset + 4];
				int type = getTileType(x, y);
				byte elementHeight = elementData[indexOffset + offset + 2];
				byte elementWidth = elementData[offset + indexOffset + 3];
				if (visible) {
					int x2 = (tileWidth * (x - y) >> 1) + originX - offsetX;
					int y2 = (tileHeight * (x + y) >> 1) + tileHeight - offsetY;
					// 高度
					byte terrain = getTerrainHeight(x, y);
					// 帧
					int frame = 0;

					// 动画元素
					if (animType == 1) {
						// Animated tiles step one frame each time they are drawn: the frame stored
						// in bits 12-13 is increased by 1, wraps to 0 at the frame count, and is
						// written back.
						if (x >= 0 && x < width && y >= 0
								&& y < height) {
							frame = (tiles[x][y] & 0x3000) >> 12;
						} else {
							frame = 0;
						}
						frame++;
						if (frame >= frames) {
							frame = 0;
						}

						setTileDirection(x, y, frame);
					}

					// The element is drawn at its projected position, raised by terrain height
					// times heightUnit.
					drawObjectTiles(g, tileId, x2,
							y2 - heightUnit * terrain, frame, type);
				}

				// 绘制站在该格上的对象
				if (x >= 0 && x < width && y >= 0 && y < height
						&& ((attributes[x][y] & 0x10) >> 4) != 0) {
					// The bit 4 marker limits this scan of all objects to cells known to have an
					// occupant.
					int len = ObjectManager.getObjectCount();
					for (int i = 0; i < len; i++) {
						GameObject obj = ObjectManager.getObjectAt(i);
						if (obj.isVisible() && x == obj.row && y == obj.col) {
							obj.paint(g);
						}
					}
				}

				if (visible) {
					if (type != 0 && type != 2) {
						elementHeight = elementWidth;
					}
					// 占用多格的元素，先补画被压住的格子
					if (elementHeight > 1) {
						// Example: an element with footprint 3 at (5,2) redraws columns 3 and 4
						// from row 3 down to toY, so tiles nearer the viewer are painted over it
						// again.
						drawTiles(g, x - elementHeight + 1, y + 1, x, toY);
					}
				}
			}

		}
	}

	/**
	 * tileId may name an animated element; the loop follows the frame reference until it reaches a
	 * still element, whose parts are then drawn. A frame at or past an animation's entry count
	 * draws nothing.
	 */
	private void drawObjectTiles(CanvasGraphics g, int tileId, int x,
			int y, int frame, int transform) {
		int index = tileId;

		while (true) {
			int offset = readHeaderOffset(index);
			byte animatedType = elementData[indexOffset + offset];
			byte entries = elementData[indexOffset + offset + 4];

			int arrayOffset = offset + indexOffset + 4 + 1;

			if (animatedType == 0) {
				for (int part = 0; part < entries; part++) {
					// 当前元素的翻转值
					int flip = elementData[part * recordSize + arrayOffset
							+ recordSize - 1]
							^ transform;

					// tx is a signed byte and ty a signed 16-bit value, both offsets from the
					// anchor point (x, y).
					int tx = elementData[part * recordSize + arrayOffset + 2];
					short ty = (short) (((elementData[part * recordSize + arrayOffset + 3] & 0xFF) << 8)
							| (elementData[part * recordSize + arrayOffset + 4] & 0xFF));

					// imgId must already be loaded through loadTileImages, because images and
					// imageSizes are read here without a check.
					short imgId = (short) (((elementData[part * recordSize + arrayOffset] & 0xFF) << 8)
							| (elementData[part * recordSize + arrayOffset + 1] & 0xFF));

					Image img = images[imgId];

					// 图片宽度
					int imgWidth = (imageSizes[2 * imgId] & 0xFF);

					// Mirroring reflects the part around the anchor. Example: tx -10 with width 30
					// spans -10..20 and becomes -20, which spans -20..10.
					if ((flip & 0x01) != 0) {
						// 水平翻转时调整偏移
						tx = -tx - imgWidth;
					}

					// The XOR of the part's flip with the tile transform must stay within 0-3,
					// because it indexes flipTransforms.
					if (flip == 0) {
						g.drawImage(img, x + tx, y + ty, 0);
					} else {
						GameData.drawImage(g, img,
								flipTransforms[flip], tx + x, ty + y);
					}
				}
				return;
			}
			if (frame >= entries) {
				return;
			}
			// 动画元素：取当前帧引用的元素
			int frameRef = arrayOffset + frame * 2;
			// The same frame number is used at every level of nested animation.
			index = (short) (((elementData[frameRef] & 0xFF) << 8) | (elementData[frameRef + 1] & 0xFF));
		}
	}

	/**
	 * Removes every -1 entry and keeps the order of the rest; two passes let the result be
	 * allocated at its exact size, and an input of only -1 values gives an empty array.
	 */
	public static short[] compact(short[] input) {
		// 先统计有效数量（跳过 -1）
		int count = 0;
		for (int i = 0; i < input.length; i++) {
			if (input[i] != -1) {
				count++;
			}
		}

		// 分配新数组并填充
		short[] result = new short[count];
		int idx = 0;
		for (int i = 0; i < input.length; i++) {
			if (input[i] != -1) {
				result[idx++] = input[i];
			}
		}
		return result;
	}

	/**
	 * Returns the ids in cache order, oldest first, so an index here matches the same position in
	 * mapCache.
	 */
	public static String[] getMapIds() {
		int count = mapCache.size();
		String[] idArray = new String[count];
		for (int i = 0; i < count; i++) {
			MapData mapData = (MapData) mapCache.elementAt(i);
			idArray[i] = mapData.name;
		}
		return idArray;
	}
}
