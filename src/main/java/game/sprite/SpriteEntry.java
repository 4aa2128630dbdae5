package game.sprite;

import game.GameObject;

import app.map.TileMap;

import javax.microedition.ui.CanvasGraphics;

import main.GameCanvas;
import main.GameData;

/**
 * 一段精灵动画：无挂载对象时按世界坐标（减去地图偏移）绘制，
 * 挂载在 {@link GameObject} 上时按对象的视口坐标绘制。
 */
public final class SpriteEntry {

    private GameObject owner;
    public int spriteId;
    public int posX;
    public int posY;
    /** 当前播放帧（初始 -1，绘制时不小于 0） */
    public byte frame = -1;
    /** 为 true 时播完一遍后由 SpriteCache 移出队列；为 false 时播完从第 0 帧重新开始 */
    public boolean oneShot;

    /** 构造在世界坐标 (x, y) 处绘制的精灵。 */
    public SpriteEntry(int x, int y, int spriteId, boolean oneShot) {
        this.posX = x;
        this.posY = y;
        // IDs below spriteIdBase are kept, as is any ID when jadType is 2. For example, 110
        // reads skillIds[6], as 0 to 255.
        this.spriteId = spriteId < SpriteCache.spriteIdBase || GameCanvas.jadType == 2
                ? spriteId : SpriteCache.skillIds[spriteId - SpriteCache.spriteIdBase] & 255;
        // Only IDs already loaded through loadSkill become their motions index. Other IDs of 164
        // or more stay as they are.
        if (this.spriteId >= 164 && (SpriteCache.idMap != null && SpriteCache.idMap.get(this.spriteId + "") != null)) {
            this.spriteId = Integer.parseInt((String) SpriteCache.idMap.get(this.spriteId + ""));
        }
        this.oneShot = oneShot;
    }

    /** 构造挂载在游戏对象上的精灵，绘制于对象的视口坐标。 */
    public SpriteEntry(GameObject owner, int spriteId, boolean oneShot) {
        this.owner = owner;
        // As above, IDs below spriteIdBase are kept, and the table byte is read as 0 to 255.
        this.spriteId = spriteId < SpriteCache.spriteIdBase || GameCanvas.jadType == 2
                ? spriteId : SpriteCache.skillIds[spriteId - SpriteCache.spriteIdBase] & 255;
        if (this.spriteId >= 164 && (SpriteCache.idMap != null && SpriteCache.idMap.get(this.spriteId + "") != null)) {
            this.spriteId = Integer.parseInt((String) SpriteCache.idMap.get(this.spriteId + ""));
        }
        this.oneShot = oneShot;
    }

    /** 将播放帧推进一格；oneShot 为 false 时播完从 0 重新开始。 */
    public final void advance() {
        frame++;
        // For example, with a motion of length 5 the frames run 0 to 3 and then wrap to 0, so
        // index 4 is never drawn.
        if (!oneShot && frame >= ((short[]) SpriteCache.motions.elementAt(spriteId)).length - 1) {
            frame = 0;
        }
    }

    /** 绘制当前帧。 */
    public final void draw(CanvasGraphics g) {
        // Covers a draw before the first advance, while frame still holds -1.
        if (frame < 0) {
            frame = 0;
        }
        if (owner == null) {
            // Unowned entries use world coordinates shifted by the map offset.
            GameData.drawComposite(g, SpriteCache.imageFor(spriteId), SpriteCache.frameListFor(spriteId), ((short[]) SpriteCache.motions.elementAt(spriteId))[frame], SpriteCache.tileListFor(spriteId), posX - TileMap.offsetX, posY - TileMap.offsetY, false);
        } else {
            GameData.drawComposite(g, SpriteCache.imageFor(spriteId), SpriteCache.frameListFor(spriteId), ((short[]) SpriteCache.motions.elementAt(spriteId))[frame], SpriteCache.tileListFor(spriteId), owner.getViewX(), owner.getViewY(), false);
        }
    }
}
