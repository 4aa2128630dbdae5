/*
 * Reads monsters and NPCs of kind 2 from server packets and draws them with an effect icon and a
 * speech bubble. Static state is shared by all instances. pageIndex maps a page id to the sortList
 * row where that page's data begins. cachePage appends a page's tile, frame, motion and sort rows
 * and its image. readState maps page-type ids through pageIndex, or to 74 when the page is not
 * cached. clearPageCache reports the cached ids and truncates the shared lists. baseTypeFor and
 * pickNpcFrames pick sprite data from type-id ranges.
 */
package game;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import app.game.FormNode;
import app.map.TileMap;
import javax.microedition.ui.Image;
import javax.microedition.ui.CanvasGraphics;
import main.GameCanvas;
import main.GameData;

public class Creature extends Unit {

  /**
   * Bubble width in pixels; renderLabel also shifts the bubble left by it.
   */
  public static byte bubbleWidth = 0x50;
  /**
   * 图片类型转换对应表
   */
  public static Hashtable pageIndex;
  public byte effect;
  public int timer;
  public byte level2;
  public boolean showText;
  public String[] text;
  private int offsetX2 = 0;
  private int offsetY2 = 0;
  /** Height of the text box: one line height per line of text */
  private int bubbleHeight = 0;
  /**
   * Stays -1 unless a page type arrives uncached; then holds the requested type while typeId shows
   * 74.
   */
  public long fallbackId = -1;

  public Creature() {
    this.kind = 2;
  }
  /**
   * 加载图片数据
   */
  public static void cachePage(DataInputStream dIn, short pageId) {
    try {
      if (pageIndex == null) pageIndex = new Hashtable();
      if (pageIndex.get("" + pageId) == null) {
        // Index recorded before this page's rows are appended: with 78 rows in sortList the page
        // maps to "78".
        pageIndex.put("" + pageId, "" + sortList.size());        
				// The stream holds tile triples, frame groups, motion arrays, sort rows and an
				// image, in that order.
				tileList = GameData.readShortTriples(dIn, tileList);
        frameList = GameData.readShortGroups(dIn, frameList);
        motionList = GameData.readShortArrays(dIn, motionList);        
        sortList = GameData.readShortRows(dIn, sortList);
        
        String key = (String) pageIndex.get("" + pageId);
        if (monsterImages == null)
        	monsterImages = new Hashtable();
				// The image is stored under the row-index key, the same string pageIndex now
				// holds.
				if (monsterImages.get(key) == null) 
          monsterImages.put(key, Image.createFromStream(dIn));
      }
    }
    catch (Exception ex) {
      // A page read only in part is not kept as cached; its creatures fall back as for an unloaded page.
      pageIndex.remove("" + pageId);
      ex.printStackTrace();
    }
  }
  /**
   * 根据类型分类，从默认图片数据中找到适合类型
   */
  public static short baseTypeFor(short typeId) {
    short baseType = typeId;
    // Only jadType 0 collapses types; other builds return the id unchanged.
    if (GameCanvas.jadType == 0) {
      if (typeId > 73) {
        baseType = 8;
      }
      else {
        // A type maps to the index of its range: 30 falls in {25,36} and gives 3, 73 gives 8;
        // negative ids match no range and stay as given.
        final byte[][] ranges = { { 0, 9 }, { 10, 16 }, { 17, 24 },
            { 25, 36 }, { 37, 44 }, { 45, 59 }, { 60, 68 }, { 69, 72 }, { 73, 73 } };

        for (int i = 0; i < ranges.length; ++i) {
          if (typeId >= ranges[i][0] && typeId <= ranges[i][1]) {
            baseType = (short) i;
            break;
          }
        }
      }
    }
    return baseType;
  }

  /**
   * Sends the cached page ids joined by ':', such as "80:95", in Hashtable order, then drops all
   * page data and trims sortList to its first 78 rows.
   */
  public static void clearPageCache() {// clear cache
    String pageIds = "";
    // With no cached pages nothing is sent, but the lists are still reset.
    if (Creature.pageIndex != null && Creature.pageIndex.size() > 0) {
      Enumeration keys = Creature.pageIndex.keys();
      while (keys.hasMoreElements()) {
        pageIds += keys.nextElement() + ":";
      }
      // Removes the trailing ':' left by the loop.
      pageIds = pageIds.substring(0, pageIds.length() - 1);
      GameCanvas.connection.sendCommand(201326597, pageIds);
    }
    tileList = null;
    frameList = null;
    motionList = null;
    for (int row = Creature.sortList.size() - 1; row >= 78; row--)
      Creature.sortList.removeElementAt(row);

    Creature.monsterImages = null;
    Creature.pageIndex = null;
  }
  /**
   * 读取接受到的数据包，npc或者怪物状态
   */
  @Override
  public final void readState(DataInputStream dIn) {
    try {
      this.id = dIn.readLong();
      if (TileMap.gameMode == 0) {
        this.worldX = dIn.readInt();
        this.worldY = dIn.readInt();
      }
      else {
        this.offsetX = dIn.readInt();
        this.offsetY = dIn.readInt();

        this.worldX = this.screenX(this.offsetX);
        this.worldY = this.screenY(this.offsetY);

      }
      this.dead = dIn.readByte() == 1;
      this.level = dIn.readShort();
      this.name = dIn.readUTF();
      this.typeId = dIn.readShort();
      // hostile is decided from the raw type, before page mapping replaces it.
      this.hostile = this.typeId < 1000;

			if (this.typeId < 1000 && this.typeId >= 78) {
	      if (Creature.pageIndex == null
	          || Creature.pageIndex.get("" + this.typeId) == null) {
	        this.fallbackId = (long) this.typeId;
	        this.typeId = 74;
	      }
	      else {
	        this.typeId = Short.parseShort((String) Creature.pageIndex.get("" + this.typeId));
	      }
			}
        
      this.hp = dIn.readInt();
      this.mp = dIn.readInt();
      this.maxHp = dIn.readInt();
      this.maxMp = dIn.readInt();
      this.setState(dIn.readByte());
      
      this.stepSize[0] = dIn.readByte();
      // Steps of 10 or more become 8; the vertical step is half the horizontal, so 6 gives 3.
      if(this.stepSize[0] >= 10)
      	this.stepSize[0] = 8;
      this.stepSize[1] = (byte) (this.stepSize[0] >> 1);
      this.effect = dIn.readByte();
      
      this.clampHpMp();
      this.extentY = this.row = (short) TileMap.screenToTileX(this.worldX, this.worldY);
      this.extentX = this.prevRow = (short) TileMap.screenToTileY(this.worldX, this.worldY);
      this.prevCol = this.row;
      this.col = this.prevRow;

      TileMap.setMarker(this.row, this.col, true);
      ObjectManager.addObject(this);
      this.setDirection((byte) 1);
      this.setPose((byte) 0);
      if (this.typeId < 1000) {
        this.typeId = Creature.baseTypeFor(this.typeId);
        // Height is taken from element 1 of the first frame in the type's sortList row.
        this.height = (short) (this.vectorHeight(((short[]) this.getFrameList((short) this.typeId)
            .elementAt(((short[]) this.sortList.elementAt((short) this.typeId))[0]))[1],
            (short) this.typeId) + GameCanvas.lineHeight);
      }
      else {
        String path = dIn.readUTF();
        if (path != null && !path.equals("")) {
          this.setImage(this.typeId, path);
          this.height = 65;
        }
        else {
          this.pickNpcFrames(this.typeId);
          this.height = (short) (this.frameOffsetSpan(0, this.frameIndexes) + GameCanvas.lineHeight);
          // Reach is half the current frame's extent.
          this.range = (byte) (this.currentFrameExtent(this.frameIndexes) >> 1);
        }
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  @Override
  public void paint(CanvasGraphics g) {
    super.paint(g);
    // Effects 0 and 5 draw no icon; others draw tile effect + 248, 10 px left of half the text
    // width.
    if (this.effect != 0 && this.effect != 5) {
      int centerX =  getViewX() - (textWidth() >> 1) - 10;
			GameCanvas.drawHelper.drawTile(g,
						this.effect + 195 + 53, 
						centerX, 
						this.getViewY() - this.height, 0);
    }
  }
  /**
   * 根据怪物不同使用不同的定义图片动作
   */
  public final void pickNpcFrames(short typeId) {
    // In jadType 0, ids 1000 to 1049 use npcData[0] and 1050 to 1099 use npcData[1], both stunned;
    // ids 1100 and up use npcData[0].
    if (GameCanvas.jadType == 0) {
      if (typeId >= 1000 && typeId < 1100) {
        if (typeId <= 1049)
          this.frameIndexes = npcData[0];
        else
          this.frameIndexes = npcData[1];
        this.stunned = true;
      }
      else if (typeId >= 1100 && typeId < 1500) {
        this.frameIndexes = npcData[0];
      }
      else if (typeId >= 1500) {
        this.frameIndexes = npcData[0];
      }
    }
    else {
      if (typeId >= 1000 && typeId < 1100) {
        if (typeId <= 1049) {
          if (typeId == 1001)
            this.frameIndexes = npcData[0];
          else if (typeId == 1002)
            this.frameIndexes = npcData[1];
          else
            this.frameIndexes = npcData[2];
        }
        else
          this.frameIndexes = npcData[19];
        this.stunned = true;
      }
      else if (typeId >= 1100 && typeId < 1500) {
        // 1100 to 1499 cycle over 19 entries: 1125 gives 25 % 19 = 6.
        this.frameIndexes = npcData[(typeId % 1100) % 0x13];
      }
      else if (typeId >= 1500) {
        // 1500 and up start at entry 19 and wrap at 23: 1500 gives 19, 1504 gives 0.
        this.frameIndexes = npcData[(typeId + 19 - 1500) % 23];
      }

      byte[] poses = { 14, 13, 2, 10, 11,
          12, 16, 15, 17, 18 };

      // frameIndexes[3] picks the pose by blocks of eight: 0 to 7 give 14, 8 to 15 give 13, and so
      // on to 72 to 79 giving 18; other values keep defaultPose.
      for (int block = 0, length = poses.length; block < length; block++) {
        if (this.frameIndexes[3] >= (byte) (block << 3)
            && this.frameIndexes[3] <= (byte) (block << 3) + 7) {
          this.defaultPose = poses[block];
          break;
        }
      }
    }
  }
  /**
   * 读取图片信息
   */
  public final void setImage(short typeId, String path) {
    if (typeId >= 1000 && typeId < 1100) {
      this.stunned = true;
    }    
    try {
      // On a parse failure frameIndexes keeps its previous value.
      this.frameIndexes = GameData.parseCodes(path);      
    }
    catch (Exception e) {
      e.printStackTrace();
    }    
  }
  public final void renderLabel(CanvasGraphics g) {
    if (this.showText) {
      // timer is only incremented here, so the bubble hides after about 36 calls unless timer is
      // reset elsewhere.
      if (this.timer++ > 0x23)
        this.showText = false;

      // The bubble sits left of the creature: with width 80 its left edge is viewX - 98.
      int x =  getViewX() - 0x12 - Creature.bubbleWidth;
      int y =  getViewY() - this.height - 5;
      byte align = 1;
      FormNode.drawTextBox(g, this.text, Creature.bubbleWidth, this.bubbleHeight, x, y, align);
    }
  }

  public final void updateBubbleHeight() {
    // Must be called after text changes: 3 lines at lineHeight 16 give 48.
    this.bubbleHeight = this.text.length * GameCanvas.lineHeight;
  }
}
