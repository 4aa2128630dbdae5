package game;

import javax.microedition.ui.CanvasGraphics;
import app.map.TileMap;

/**
 * 对象类 (用于管理玩家或NPC怪物等逻辑)
 */
public class GameObject {

    public static byte mode = 1;    // 模式
    public static byte flagNone = 0;     // 无标志

    public byte kind; // 种类
    public long id;          // ID
    public String name;          // 名称
    public short row;             // 行
    public short col;            // 列
    public short prevRow;        // 上一位置行
    public short prevCol;      // 上一位置列

    public int worldX;             // 世界X
    public int worldY;             // 世界Y

    public short spanX;           // 宽度范围
    public short spanY;           // 高度范围
    public short extentX;       // 宽度扩展
    public short extentY;        // 高度扩展

    public short typeId;          // 类型编号（精灵与图片）
    public byte state;      // 对象状态

    public boolean dead;      // 是否死亡
    public boolean visible = true;   // 是否可见

    public int offsetX;        // X偏移
    public int offsetY;        // Y偏移

    public Trap attachment; // 附着对象

    /**
     * Kind 5 ignores the argument and uses its own worldX. For other kinds, 100 with the hero's
     * offsetX 40 and worldX 10 gives 70.
     */
    public final int screenX(int coordinate) {
        // 返回屏幕X坐标
        return (kind == 5) ? this.worldX : coordinate - SkillBar.getInstance().offsetX + SkillBar.getInstance().worldX;
    }

    /**
     * x goes to col and y goes to row.
     */
    public final void setTile(short x, short y) {
        this.col = x;
        this.row = y;
    }

    public final int screenY(int y) {
        // 返回屏幕Y坐标
        return (kind == 5) ? this.worldY : y - SkillBar.getInstance().offsetY + SkillBar.getInstance().worldY;
    }

    public final void setSpan(short x, short y) {
        this.spanX = x;
        this.spanY = y;
    }

    // 设置尽头
    public final void setExtent(short x, short y) {
        // x is stored in prevCol and y in prevRow. extentX and extentY are not touched.
        this.prevRow = y;
        this.prevCol = x;
    }

    // 渲染对象
    public void paint(CanvasGraphics g) {
    }

    public void update() {
    }

    public final int getViewX() {
        return this.worldX - TileMap.offsetX;
    }

    public final int getViewY() {
        // Terrain height at the object's cell, times heightUnit, raises it on screen. Height 2
        // with unit 8 lifts it 16.
        int offset = TileMap.getTerrainHeight(row, col) * TileMap.heightUnit;
        return this.worldY - TileMap.offsetY - offset;
    }

    public final boolean isVisible() {
        return this.visible;
    }
}
