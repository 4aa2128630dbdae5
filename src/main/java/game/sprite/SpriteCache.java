/*
 * Holds sprite data and the queue of sprite animations drawn each frame. Fixed data for IDs below
 * 164 comes from loadAssets, which must run first because loadSkill appends to motions and uses
 * its size; loadSkill adds data read from a stream, and reset drops it again. SpriteEntry objects
 * turn their ID into an index of motions and read frames, tiles and images through the lookups
 * here, while updateAll advances and draws them.
 */
package game.sprite;

import game.GameObject;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.ui.Image;
import javax.microedition.ui.CanvasGraphics;

import main.GameData;

/**
 * 精灵资源缓存与播放队列。
 *
 * <p>精灵 ID 小于 164 时使用启动时加载的固定资源，否则使用由 {@link #loadSkill}
 * 动态读入的数据；{@link #updateAll} 逐帧推进并绘制队列中的 {@link SpriteEntry}。</p>
 */
public final class SpriteCache {

    // ---- 技能 ID 翻译表：index = (spriteId - spriteIdBase)，value = 实际精灵 ID -----
    public static byte[] skillIds;
    // ---- 动画定义：每项为一组帧序号 (short[]) --------
    public static Vector motions;
    // ---- 动态精灵映射：键为精灵 ID 字符串，值为其在 motions 中下标的字符串 --
    public static Hashtable idMap;

    // ---- 固定精灵图（ID < 164） -----
    private static Image sheet;
    // ---- 固定分块数据 ----
    private static Vector tiles;
    // ---- 固定帧数据 ----
    private static Vector frames;
    // ---- 动态加载的精灵图像（键为 motions 下标字符串） ----
    private static Hashtable skillImages;
    // ---- 动态加载的分块/帧数据 ----
    private static Vector skillTiles;
    private static Vector skillFrames;
    // ---- 当前活跃的精灵绘制队列 -----
    private static Vector entries = new Vector();

    // ---- 不小于该值的精灵 ID 经 skillIds 翻译 ----
    public static byte spriteIdBase = 104;

    /** 返回帧数据：ID 小于 164 用固定资源，否则用动态加载的数据。 */
    public static Vector frameListFor(int spriteId) {
        return spriteId < 164 ? frames : skillFrames;
    }

    /** 加载固定资源与精灵图。 */
    public static void loadAssets() {
        sheet = GameData.getPage("p.png");
        tiles = GameData.loadShortTriples("/tile2.dat", null);
        frames = GameData.loadShortGroups("/frame2.dat", null);
        motions = GameData.loadShortArrays("/motion2.dat", null);
        skillIds = GameData.loadByteWithHeader("/skillId.dat");
    }

    /**
     * Negative IDs are ignored, and once 20 entries are queued new ones are dropped; entries added
     * here are one-shot.
     */
    public static void addSprite(int x, int y, int spriteId) {
        if (spriteId < 0) {
            return;
        }
        if (entries.size() < 20) {
            entries.addElement(new SpriteEntry(x, y, spriteId, true));
        }
    }

    public static void addSpriteFor(GameObject owner, int spriteId) {
        if (owner == null || spriteId < 0 || !owner.visible) {
            return;
        }
        if (entries.size() < 20) {
            entries.addElement(new SpriteEntry(owner, spriteId, true));
        }
    }

    /**
     * Unlike addSprite and addSpriteFor, this skips the 20-entry cap and keeps the caller's
     * oneShot flag.
     */
    public static void addEntry(SpriteEntry e) {
        entries.addElement(e);
    }

    /** 从流中读入一组动态精灵数据（分块、帧、动画与图像），同一 ID 只读入一次。 */
    public static void loadSkill(DataInputStream dis, short spriteId) {
        // Exceptions are printed and are not passed on to the caller.
        try {
            if (idMap == null) {
                idMap = new Hashtable();
            }

            // The value stored is the size of motions before reading, which is the index the first
            // motion read for this ID will take; with 164 fixed motions, the first skill maps to
            // "164".
            if (idMap.get(spriteId + "") == null) {
                idMap.put(spriteId + "", motions.size() + "");
                // Tiles, frames, motions and then one image are read from the same stream, in the
                // order the data must be laid out.
                skillTiles = GameData.readShortTriples(dis, skillTiles);
                skillFrames = GameData.readShortGroups(dis, skillFrames);
                motions = GameData.readShortArrays(dis, motions);
                String key = (String) idMap.get(spriteId + "");
                if (skillImages == null) {
                    skillImages = new Hashtable();
                }

                if (skillImages.get(key) == null) {
                    skillImages.put(key, Image.createFromStream(dis));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 遍历活跃实体：未播完的推进一帧并绘制，播完的一次性实体移出队列。 */
    public static void updateAll(CanvasGraphics g) {
        // A copy is walked, so an entry removed here does not make the next one be passed over.
        Enumeration e = ((Vector) entries.clone()).elements();
        // A one-shot entry is finished once frame reaches the motion's length minus 1: a 5-frame
        // motion is removed on the update after frame 4 has been drawn.
        while (e.hasMoreElements()) {
            SpriteEntry entry = (SpriteEntry) e.nextElement();
            boolean finished = entry.oneShot
                    && entry.frame >= ((short[]) motions.elementAt(entry.spriteId)).length - 1;
            if (!finished) {
                entry.advance();
                entry.draw(g);
            } else {
                removeEntry(entry);
            }
        }
    }

    /** 返回分块数据：ID 小于 164 用固定资源，否则用动态加载的数据。 */
    public static Vector tileListFor(int spriteId) {
        return spriteId < 164 ? tiles : skillTiles;
    }

    /** 丢弃动态加载的数据，motions 截回前 164 项。 */
    public static void reset() {
        skillTiles = null;
        skillFrames = null;

        // Elements are removed from the end so the indexes still to visit do not shift; the first
        // 164 fixed motions stay.
        for (int i = motions.size() - 1; i >= 164; i--) {
            motions.removeElementAt(i);
        }

        skillImages = null;
        idMap = null;
    }

    public static void removeEntry(SpriteEntry e) {
        entries.removeElement(e);
    }

    /** 返回精灵图：ID 小于 164 用固定精灵图，否则用动态加载的图像。 */
    public static Image imageFor(int spriteId) {
        // skillImages is keyed by motions index, which is the value SpriteEntry holds after its
        // idMap lookup.
        return spriteId < 164 ? sheet : (Image) skillImages.get(spriteId + "");
    }

    /** 清空绘制队列。 */
    public static void clearEntries() {
        if (entries.size() > 0) {
            entries.removeAllElements();
        }

    }
}
