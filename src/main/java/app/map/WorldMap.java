/*
 * Holds the world map and its sub-level maps as static state, and draws them and handles their
 * input. load reads every level's nodes, labels, icon types, portal flags and path segments from a
 * stream, then restoreState picks the level from TileMap.mapLevel and TileMap.mapNode. Each paint
 * call eases the view toward the selected node, draws paths, node icons, link status markers, the
 * cursor and an info box, then reads keys to move the selection or leave. Level 0 is the world
 * map, and world node n opens level n+1. loadLevel must have run before paint or handleTouch,
 * because nodes and paths start null.
 */
package app.map;

import app.game.FormNode;
import app.game.Layout;
import game.SkillBar;
import main.GameCanvas;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.ui.CanvasGraphics;

/** 世界地图 */
public final class WorldMap{

	/**
	 * Stream layout per level: a short node count; if nonzero, then per node a UTF label, a byte
	 * icon type, two shorts x and y, and a byte portal flag; then a short segment count and four
	 * shorts per segment. Exceptions are printed and swallowed, which can leave the arrays partly
	 * filled.
	 */
	public static void load(DataInputStream dis) {

		try {

			// Read as a signed byte, so a value above 127 comes out negative and array creation
			// throws into the catch below.
			byte worldCount = dis.readByte();

			levelNodes 	= new short[worldCount][][];

			levelPaths 	= new short[worldCount][][];

			levelLabels 	= new String[worldCount][];

			iconTypes 	= new byte[worldCount][];

			portalFlags 	= new byte[worldCount][];

			extras 	= new short[worldCount][];

			for(int i = 0, pointCount = 0, segCount = 0; i < worldCount; i++) {

				pointCount = dis.readShort();

				// A level with no nodes reads no segment count either, so its arrays all stay null
				// and the next short starts the next level.
				if(pointCount != 0) {	// 没有节点的层不分配数据

					levelNodes[i] = new short[pointCount][2];

					levelLabels[i] = new String[pointCount];

					iconTypes[i] = new byte[pointCount];

					portalFlags[i] = new byte[pointCount];

					extras[i] = new short[pointCount];

					for(int j = 0, k = 0; j < pointCount; j++) {

						levelLabels[i][j] = dis.readUTF();

						iconTypes[i][j] = dis.readByte();

						for(k = 0; k < 2; k++) {

							levelNodes[i][j][k] = dis.readShort();

						}

						portalFlags[i][j] = dis.readByte();

					}

					segCount = dis.readShort();

					// Each segment row is x1, y1, x2, y2 in map coordinates, the two endpoints
					// paint joins.
					levelPaths[i] = new short[segCount][4];

					for(int j = 0, k = 0; j < segCount; j++) {

						for(k = 0; k < 4; k++) {

							levelPaths[i][j][k] = dis.readShort();

						}

					}

				}

			}

			// A failure here, such as loadLevel hitting a level with no nodes, is caught by the
			// handler below.
			restoreState();	// 恢复状态

		} catch (Exception e) {

			e.printStackTrace();

		}

	}

	/**
	 * Keys are "(level-1)-node"; for example, node 5 on level 2 is looked up as "1-5". The values
	 * "-1", "0" and "1" pick an animated status marker. It must be non-null before a sub-level is
	 * painted.
	 */
	public static Hashtable links = null;

	public static short[][] nodes = null ;
	private static short[][][] levelNodes = null;
	private static short[][][] levelPaths = null;
	private static String[][] levelLabels = new String[0][];
	private static byte[][] iconTypes;
	private static byte[][] portalFlags;
	private static short[][] extras;
	private static String[] labels = new String[0];
	private static byte[] currentIcons;
	private static short[][] paths = null ;
	/**
	 * Smoothed draw offset added to every node coordinate; centerOn eases it toward the selected
	 * node.
	 */
	private static int offsetX = 0;
	private static int offsetY = 0;
	private static int spareCounter = 0;
	/**
	 * Overwritten by loadLevel with the loaded level's node count; paint draws exactly this many
	 * icons.
	 */
	private static short nodeCount = 86;
	/**
	 * Key codes that findPressedKey turns into directions 0 to 3 (up, down, left, right).
	 */
	private static final byte[] keys = { 10, 11, 12, 13 };
	private static byte cursorSize = 15;
	private static int panX = 0;
	private static int panY = 0;
	private static int textHeight = 0;
	private static int hoverIndex;
	public static int current = 0;
	private static int level = 0;
	private static int returnNode = 0;
	private static String title = "世界地图";
	private static byte titleMode = 0;
	private static byte frame = 0;
	/**
	 * The last four pan targets, which centerOn averages to smooth movement.
	 */
	private static int[][] history = new int[4][2];

	/**
	 * Saves the world-map selection so returnToWorld can restore it; level current+1 is the one
	 * opened by that world node.
	 */
	public static void openSubLevel() {

		returnNode = current;	// 记录当前节点索引

		loadLevel(current+1);	// 切换地图

	}

	/**
	 * current keeps its index across levels when it is still in range and falls back to 0
	 * otherwise. A level with no nodes has null arrays and throws at nodes.length.
	 */
	private static void loadLevel(int i) {

		nodes = levelNodes[i];	// 更新节点数据

		labels = levelLabels[i];	// 更新文字

		currentIcons = iconTypes[i];	// 更新图标

		paths = levelPaths[i];	// 更新连接线

		level = i;	// 更新层信息

		nodeCount = (short) nodes.length;	// 更新节点数量

		if(current > nodes.length-1) current = 0;	// 选中节点超出范围时重置

		if(i == 0) {	// 如果是返回到世界地图

			title = "世界地图";

			titleMode = 0;

		}else {

			// A sub-level's title is the label of the world node that opens it, and titleMode 2
			// selects the palette row for the background gradient.
			title = levelLabels[0][i-1];	// 否则更新标题文字

			titleMode = 2;

		}

	}

	public static void paint(CanvasGraphics g) {

		// 绘制背景渐变

		for (int i = 0; i < GameCanvas.screenHeight - 28; ++i) {

			// Blends the palette pair across screenHeight-28 rows, one 1-pixel row at a time,
			// starting at y=14.
			g.setColor(FormNode.blendColor(FormNode.palettes[titleMode][0], FormNode.palettes[titleMode][1], i, GameCanvas.screenHeight - 28));

			g.fillRect(0, i + 14, GameCanvas.screenWidth, 1);

		}

		// Runs every frame, so offsetX and offsetY converge on the selected node over several
		// frames.
		centerOn(current);

		g.setClip(5, 5, GameCanvas.screenWidth - 10, GameCanvas.screenHeight - 10);

		g.setColor(0xff00);

		g.setColor(0xff0036);

		// 绘制节点间连接线

		for (int i = 0, size = paths.length; i < size; ++i) {

			// Subtracting 8 turns a node centre into its icon's top-left; the +8 in each fillRect
			// goes back to the centre line.
			int x1 = offsetX + paths[i][0] - 8;	// 当前坐标

			int y1 = offsetY + paths[i][1] - 8;

			int x2 = offsetX + paths[i][2] - 8;	// 下一个坐标

			int y2 = offsetY + paths[i][3] - 8;

			// Endpoints within 8 pixels horizontally get one 2-pixel vertical bar running from the
			// upper point to the lower.
			if (Math.abs(x1 - x2) < 8) {	// 如果两个节点是垂直的

				x1 = x1 < x2 ? x1 : x2;

				g.fillRect(x1 + 8, y1 > y2 ? y2 + 8 : y1 + 8, 2, y1 > y2 ? y1 - y2 : y2 - y1);

			} else if (Math.abs(y1 - y2) < 8) {	// 如果是水平的

				int startX = x1 > x2 ? x2 + 8 : x1 + 8;

				y1 = y1 < y2 ? y1 : y2;

				g.fillRect(startX, y1 + 8, x1 > x2 ? x1 - x2 : x2 - x1, 2);

			} else if (Math.abs(x1 - x2) < 8 || Math.abs(y1 - y2) < 8) {	// 其他情况什么都不做

			} else if (Math.abs(x1 - x2) > Math.abs(y1 - y2)) {	// 如果水平距离较大

				// Mostly horizontal links are drawn as an elbow whose vertical leg sits halfway
				// across. For example, x1=100 and x2=40 give offset 30, so the leg is at
				// x2+8+30=78.
				if (x1 > x2) {	// 起点在右侧

					int offset = Math.abs(x1 - x2) >> 1;	// 进行折半

					if (y1 > y2) {

						g.fillRect(x2 + 8 + offset, y1 + 2, offset, 2);

						g.fillRect(x2 + 8 + offset, y2 + 13, 2, y1 - y2 - 11);

						g.fillRect(x2 + 8, y2 + 13, offset + 2, 2);

					} else {

						g.fillRect(x2 + 8 + offset, y1 + 13, offset, 2);

						g.fillRect(x2 + 8 + offset, y1 + 13, 2, y2 - y1 - 11);

						g.fillRect(x2 + 8, y2 + 2, offset + 2, 2);

					}

				} else {	// 起点在左侧

					int offset = Math.abs(x1 - x2) >> 1;

					if (y1 > y2) {

						g.fillRect(x1 + 8, y1 + 2, offset + 2, 2);

						g.fillRect(x1 + 8 + offset, y2 + 13, 2, y1 - y2 - 11);

						g.fillRect(x1 + 8 + offset, y2 + 13, offset, 2);

					} else {

						g.fillRect(x1 + 8, y1 + 13, offset + 2, 2);

						g.fillRect(x1 + 8 + offset, y1 + 13, 2, y2 - y1 - 11);

						g.fillRect(x1 + 8 + offset, y2 + 2, offset, 2);

					}

				}

			} else {

				// Mostly vertical links use the same elbow with the horizontal leg halfway down,
				// at offset half the vertical distance.
				if (y1 > y2) {

					int offset = Math.abs(y1 - y2) >> 1;

					if (x1 > x2) {

						g.fillRect(x1 + 2, y2 + 8 + offset, 2, offset);

						g.fillRect(x2 + 13, y2 + 8, 2, offset);

						g.fillRect(x2 + 13, y2 + 8 + offset, x1 - x2 - 11, 2);

					} else {

						g.fillRect(x1 + 13, y2 + 8 + offset, 2, offset);

						g.fillRect(x1 + 15, y2 + 8 + offset, x2 - x1 - 11, 2);

						g.fillRect(x2 + 2, y2 + 8, 2, offset);

					}

				} else {

					int offset = Math.abs(y1 - y2) >> 1;

					if (x1 > x2) {

						g.fillRect(x1 + 2, y1 + 8, 2, offset + 2);

						g.fillRect(x2 + 13, y1 + 8 + offset, x1 - x2 - 11, 2);

						g.fillRect(x2 + 13, y1 + 8 + offset, 2, offset);

					} else {

						g.fillRect(x1 + 13, y1 + 8, 2, offset + 2);

						g.fillRect(x1 + 13, y1 + 8 + offset, x2 - x1 - 11, 2);

						g.fillRect(x2 + 2, y1 + 8 + offset, 2, offset);

					}

				}

			}

		}

		// 绘制节点图标

		for(byte drawn = 0; drawn < nodeCount; drawn++){

			int drawX = nodes[drawn][0];	// 节点的地图坐标

			int drawY = nodes[drawn][1];

			int boxX = drawX - 8 - 1;	// 节点外框的左上角点

			int boxY = drawY - 8 - 1;

			boxX += offsetX;	// 加入偏移量

			boxY += offsetY;

			g.setColor(0);

			// World nodes and portals are drawn as 17-pixel squares, other nodes as circles, both
			// centred on the node.
			if(level == 0 || portalFlags[level][drawn] == 1)	// 世界地图节点和传送点为方形

				g.fillRect(boxX, boxY, 17, 17);	// 绘制底色

			else g.fillArc(boxX, boxY, 17, 17, 0, 360);

			// On the world map the player is shown on node mapLevel-1, the node that opens the
			// player's level; on that level itself, the player is shown on mapNode.
			if(level == 0 && drawn == TileMap.mapLevel-1 || level == TileMap.mapLevel && drawn == TileMap.mapNode) {	// 如果是玩家所在节点

				SkillBar.getInstance();

				SkillBar.drawShadow(g, SkillBar.getInstance().frameIndexes, drawX + offsetX, drawY + offsetY);	// 绘制玩家小头像

			} else {

				// Icon type 6 draws tile 68; other types draw 66 or 67 depending on parity.
				GameCanvas.drawHelper.drawTile(g, (currentIcons[drawn] == 6) ? 68 : currentIcons[drawn] % 2 + 66,

						drawX-8 + offsetX, drawY-7 + offsetY, 0);	// 绘制图标

			}

			if(level != 0 && portalFlags[level][drawn] != 1) {	// 如果不是传送锚点

				final String link = (String) links.get((level-1) + "-" + drawn);	// 按层和节点索引查找状态

				if(link != null) {

					final int linkX = drawX - 3 + offsetX, linkY = drawY - 2 + offsetY;	// 状态图标位置

					// frameCount % 3 cycles through three consecutive tiles to animate the marker.
					if(link.equals("-1")) GameCanvas.drawHelper.drawTile(g, GameCanvas.frameCount % 3 + 211, linkX, linkY, 0);

					else if(link.equals("0")) GameCanvas.drawHelper.drawTile(g, GameCanvas.frameCount % 3 + 208, linkX, linkY, 0);

					else if(link.equals("1")) GameCanvas.drawHelper.drawTile(g, GameCanvas.frameCount % 3 + 214, linkX, linkY, 0);

				}

			}

			g.setColor(0x80673f);

			if(level == 0 || portalFlags[level][drawn] == 1) {

				g.drawRect(boxX, boxY, 17, 17);

			}else g.drawOval(boxX, boxY, 17, 17);	// 绘制外观层

			boxX = drawX - 6 - 1 + offsetX;

			boxY = drawY - 6 - 1 + offsetY;

			if(level == 0 || portalFlags[level][drawn] == 1) {

				g.drawRect(boxX, boxY, 13, 13);

			}else g.drawOval(boxX, boxY, 13, 13);	// 绘制内外观层

		}

		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

		final int mapWidth = GameCanvas.screenWidth;

		final int mapHeight = GameCanvas.screenHeight;

		g.setColor(0x0e0a05);

		g.drawRect(-1, -1, mapWidth+3, mapHeight+3);

		g.setColor(0x907347);

		g.drawRect(0, 0, mapWidth, mapHeight);

		GameCanvas.drawHelper.drawPanel(g, 0, 0, mapWidth, mapHeight, 1);

		final int currentNode = current;

		// frame counts 0 to 14. Since frame%4 is 0 or 1 for half the frames and 2 or 3 for the
		// other half, the cursor pulses between sizes 15 and 17.
		if((++frame & 0x0f) == 15) frame = 0;

		if(frame % 4 < 2) {

			cursorSize = 15;

		} else {

			cursorSize = 17;

		}

		short currentX = nodes[currentNode][0];

		short currentY = nodes[currentNode][1];

		g.setColor(0xffe739);	// 高光醒目颜色

		// Centring uses half the cursor size (7 or 8), so the ring stays around the node as it
		// pulses.
		g.drawOval(currentX - (cursorSize >> 1) - 1 + offsetX,

				currentY - (cursorSize >> 1) - 1 + offsetY,

				cursorSize, cursorSize);	// 高亮选中的节点图标

		final String name = labels[currentNode];

		int fromX;	// 提示框起点

		int fromY = 0;

		// One text line plus 6 pixels of padding; portals add a second line for the "通往" heading.
		textHeight = Layout.lineHeight + 6;

		if(portalFlags[level][currentNode] == 1) textHeight += Layout.lineHeight;	// 如果传送点，多加一行字

		// Width is based on at least four characters, so a two-character name still gets
		// 4*charWidth+10.
		final int boxWidth = ((name.length() < 4) ? 4 : name.length()) * Layout.charWidth + 10;

		fromX = 10;

		fromY = 30;

		g.setColor(1184274);

		g.fillRect(fromX, fromY, boxWidth, textHeight);

		g.setColor(0xe7ac5f);

		int textY = fromY;

		if(level != 0 && portalFlags[level][currentNode] == 1) {	// 如果处于区域地图且是传送点

			g.drawString("通往", fromX + (boxWidth >> 1), fromY + 3, 0x11);	// 绘制"通往"

			textY += Layout.lineHeight;

		}

		g.drawString(name, fromX + (boxWidth >> 1), textY + 3, 0x11);	// 绘制文字

		if(level == 0) g.drawString("选择进入",

				fromX + (boxWidth >> 1), textY + 3 + Layout.lineHeight, 0x11);

		g.setColor(0x80673f);

		g.drawRect(fromX, fromY, boxWidth, textHeight);

		g.drawRect(fromX + 2, fromY + 2, boxWidth - 4, textHeight - 4);	// 绘制盒子和外观层

		g.setColor(0xf9fe86);

		g.drawString(title, GameCanvas.screenWidth >> 1, 8, 0x11);	// 绘制地图标题

		if(GameCanvas.self.getScreen() == null) {

			g.drawString("返回", GameCanvas.screenWidth - (Layout.charWidth << 1) - 8,

					GameCanvas.screenHeight - Layout.lineHeight - 8, 0x14);	// 返回

		}

		g.drawString("操作", 12, GameCanvas.screenHeight - Layout.lineHeight - 8, 0x14);	// 操作

		// If no direction key is held, key 18 sets gameState to 4 and key 17 or 14 runs the
		// action. With none of these held, it returns without clearing keys.
		if(GameCanvas.self.getTopScreen() == null && GameCanvas.self.isInteractive()) {	// 没有弹出层且控制器可用时处理按键

			byte keyInput = findPressedKey(keys);

			if(keyInput == -1) {

				if (GameCanvas.self.isKeyHeld((byte) 18)) {

					GameCanvas.gameState = 4;

				} else if(GameCanvas.self.isKeyHeld((byte) 17) || GameCanvas.self.isKeyHeld((byte) 14)) {

					switch(level) {

					case 0:

						GameCanvas.self.loadFormByName("/xml/searchWorld.xml");

						break;

					default: {

						// On a sub-level, the action on a portal goes back to the world map; on
						// other nodes it opens the world form.
						if(portalFlags[level][current] == 1) {	// 传送点返回世界地图

							returnToWorld();

						} else GameCanvas.self.loadFormByName("/xml/world.xml");

					}

					}

				} else return;

				GameCanvas.self.clearKeys();

				return;

			}

			// findNeighbor returns current when no node lies in that direction, so the selection
			// then stays where it is.
			int newIndex = current;

			switch(keyInput) {

			case 0:

				hoverIndex = findNeighbor((byte) 0);

				if (hoverIndex != -1) {

					newIndex = hoverIndex;

				}

				break;

			case 1:

				hoverIndex = findNeighbor((byte) 1);

				if (hoverIndex != -1) {
					newIndex = hoverIndex;
				}

				break;
			case 2:
				hoverIndex = findNeighbor((byte) 2);
				if (hoverIndex != -1) {
					newIndex = hoverIndex;
				}

				break;
			case 3:

				hoverIndex = findNeighbor((byte) 3);

				if (hoverIndex != -1) {

					newIndex = hoverIndex;

				}

				break;
			}

			if (newIndex != current) {

				textHeight = 0;

			}

			// Called before current changes, so the view starts moving toward the new node on this
			// frame.
			centerOn(newIndex);

			current = newIndex;

			GameCanvas.self.clearKeys();

		}

	}

	/**
	 * Keys are tested in array order and the first held one wins. Subtracting 10 maps codes 10 to
	 * 13 onto directions 0 to 3; -1 means none are held.
	 */
	private static byte findPressedKey(byte[] keys) {

		for(int i = 0, len = keys.length; i < len; i++) {

			if (GameCanvas.self.isKeyHeld(keys[i])) {

				return (byte) (keys[i] - 10);

			}

		}

		return (byte) -1;

	}

	/** 按方向寻找最近节点 */
	private static int findNeighbor(byte direction) {

		// Only nodes strictly on the requested side qualify. Distance off the movement axis counts
		// three times, so aligned nodes are preferred. For example, moving up from (50,100), a
		// node at (80,60) costs 30*3+40=130 and one at (50,20) costs 80, so the second wins. Costs
		// of 1000 or more never qualify, and ties keep the lower index.
		int targetIndex = current;

		int nodeCount = nodes.length;

		short nodeX = nodes[current][0];

		short nodeY = nodes[current][1];

		switch(direction) {

		case 0:

			int bestUp = 1000;

			for (int i = 0, dx, dy, cost; i < nodeCount; i++) {

				if (i == current) {

					continue;

				}

				dx = nodeX - nodes[i][0];

				dy = nodeY - nodes[i][1];

				cost = Math.abs(dx) * 3 + Math.abs(dy);

				if (bestUp > cost && nodeY > nodes[i][1]) {

					targetIndex = i;

					bestUp = cost;

				}

			}

			break;

		case 1:

			int bestDown = 1000;

			for (int i = 0, dx, dy, cost; i < nodeCount; i++) {

				if (i == current) {

					continue;

				}

				dx = nodeX - nodes[i][0];

				dy = nodes[i][1] - nodeY;

				cost = Math.abs(dx) * 3 + Math.abs(dy);

				if (bestDown > cost && nodeY < nodes[i][1]) {

					targetIndex = i;

					bestDown = cost;

				}

			}

			break;

		case 2:

			int bestLeft = 1000;

			for (int i = 0, dx, dy, cost; i < nodeCount; i++) {

				if (i == current) {

					continue;

				}

				dx = nodeX - nodes[i][0];

				dy = nodeY - nodes[i][1];

				cost = Math.abs(dx) + Math.abs(dy) * 3;

				if (bestLeft > cost && nodeX > nodes[i][0]) {

					targetIndex = i;

					bestLeft = cost;

				}

			}

			break;

		case 3:

			int bestRight = 1000;

			for (int i = 0, dx, dy, cost; i < nodeCount; i++) {

				if (i == current) {

					continue;

				}

				dx = nodeX - nodes[i][0];

				dy = nodeY - nodes[i][1];

				cost = Math.abs(dx) + Math.abs(dy) * 3;

				if (bestRight > cost && nodeX < nodes[i][0]) {

					targetIndex = i;

					bestRight = cost;

				}

			}

			break;

		}

		return targetIndex;

	}

	/**
	 * A bottom-right box leaves the map and a bottom-left box runs the same action as the key. Any
	 * other point selects the first node whose 17-pixel box contains it; a box whose corner is at
	 * or beyond the top or left edge cannot be hit. The view recentres on the next paint.
	 */
	public static void handleTouch(int x, int y) {

		if(GameCanvas.self.isInteractive()) {	// 如果控制器可以用

			if (x > GameCanvas.screenWidth - 36 && x < GameCanvas.screenWidth - 6

					&& y > GameCanvas.screenHeight - 5 - GameCanvas.lineHeight - 6

					&& y < GameCanvas.screenHeight - 5) {	// 取消

				GameCanvas.gameState = 4;

			} else if (x > 5 && x < 5 + 5 + 32

					&& y > GameCanvas.screenHeight - 5 - GameCanvas.lineHeight - 6

					&& y < GameCanvas.screenHeight - 5) {	// 操作

				if(level == 0) GameCanvas.self.loadFormByName("/xml/searchWorld.xml");

				else {

					if(portalFlags[level][current] == 1) returnToWorld();

					else GameCanvas.self.loadFormByName("/xml/world.xml");

				}

				GameCanvas.self.clearKeys();

			} else {

				int hit = -1;

				for (int i = 0, len = nodes.length; i < len; i++) {

					final short nodeX = nodes[i][0], nodeY = nodes[i][1];

					int boxX = nodeX - 8 - 1;

					int boxY = nodeY - 8 - 1;

					boxX += offsetX;

					boxY += offsetY;

					if (boxX > 0 && boxY > 0 && x > boxX && y > boxY

							&& x < boxX + 17 && y < boxY + 17) {

						hit = i;

						break;

					}

				}

				if (hit != -1) {	// 如果点中了

					current = hit;

				}

			}

		}

	}

	/**
	 * The target offset places the node at the centre of the screen width and height minus 13.
	 * That target enters the four-entry history, and the offset moves halfway to the history's
	 * average. Example: from offset 0 and an empty history, a target of 100 gives averages 25, 50,
	 * 75, 100, and offsets 12, 31, 53, 76.
	 */
	private static void centerOn(int targetIndex) {

		short targetX = nodes[targetIndex][0];

		short targetY = nodes[targetIndex][1];

		int newPanX = targetX - ((GameCanvas.screenWidth - 13) >> 1);	// 计算居中偏移量

		newPanX *= -1;

		panX = newPanX;	// 更新面板坐标

		int newPanY = targetY - ((GameCanvas.screenHeight - 13) >> 1);

		newPanY *= -1;

		panY = newPanY;

		final int limit = history.length-1;

		for(int i = 0; i < limit; i++) {

			history[i][0] = history[i+1][0];

			history[i][1] = history[i+1][1];	// 平滑偏移量

		}

		history[limit][0] = newPanX;

		history[limit][1] = newPanY;

		int totalX = 0, totalY = 0;

		for(int i = 0; i <= limit; i++) {

			totalX += history[i][0];

			totalY += history[i][1];

		}

		int avgX = totalX / (limit+1), avgY = totalY / (limit+1);

		offsetX = (avgX + offsetX) >> 1;

		offsetY = (offsetY + avgY) >> 1;

	}

	/**
	 * Gives the saved world node and the current index joined by a dash, for example "3-5".
	 */
	public static String encodeState() {

		return returnNode + "-" + current;

	}

	public static void restoreState() {

		// mapNode and mapLevel hold the current map's node and level on the world map.
		// returnNode becomes the world node that opens that level.
		current = TileMap.mapNode;

		// level is set first so that loadLevel loads it; loadLevel may still reset current to 0 if
		// mapNode is out of range.
		returnNode = (level = TileMap.mapLevel) - 1;

		loadLevel(level);

	}

	/** 地图切换 */

	public static void returnToWorld() {

		// current is assigned after loadLevel, so the saved world node overrides any reset made by
		// loadLevel.
		loadLevel(0);

		current = returnNode;

	}

}
