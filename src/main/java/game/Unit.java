/*
 * Models one map character, whether player, monster or other unit: its stats, status flags,
 * animation state, tile and pixel position, and how it moves and draws. Static tables filled by
 * loadData, loadMonsterData and loadImages feed every frame lookup and draw routine, so those
 * loaders must run before any unit is painted or animated. update() picks a movement strategy
 * (auto-walk path, route following through takeAction(1), or greedy tile stepping through
 * takeAction(0)), then refreshes the tile position, advances the animation frame and reapplies the
 * pose the state demands. paint() draws the selection marker, the body through a kind-specific
 * path, the labels and one floating number per call.
 */
package game;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.ui.Image;
import javax.microedition.ui.CanvasGraphics;

import main.GameCanvas;
import main.GameData;
import app.map.PalaceBoard;
import app.map.Segment;
import app.map.TileMap;
import game.sprite.SpriteCache;
import game.sprite.SpriteEntry;

/**
 * A GameObject subclass that adds character behaviour. Movement targets live in prevCol and
 * prevRow, the current tile in row and col, and the level cell in spanX and spanY. Direction codes
 * 0..7 are shared by the directions table, stepDirection and turnToward.
 */
public class Unit extends GameObject {

    /**
     * Fill colours for the head bar that paint draws only when jadType is 0, indexed by
     * colorIndex. There are six entries, so colorIndex must stay in 0..5.
     */
    private static int[] markerColors = {16737792, 16776960, 13209, 10079743, 104756, 10898373};

    /** 动作索引 */
    public static short[][] motionData;
    /** 对应的贴图 */
    public static short[][] tileData;
    /** 本地整型数据 */
    public static short[][] frameData;
    /** 人物和怪物的序列表 */
    public static byte[][] sortTable;
    /**
     * Per-type rows for typeId below 1000. Entry pose*3 + clampDirection(direction) of row typeId
     * selects a motion row in getFrameList(typeId). drawSpellEffect reads entry 1.
     */
    public static Vector sortList; //序列
    /**
     * Equipment-slot arrays for ids of 1000 and up. npcGroup picks the row, and drawFrame uses it
     * as the slot array.
     */
    public static short[][] npcData;
    /**
     * Per-face index into partImages. drawFrame turns a -1 entry into 0 in place, so that face
     * draws from the first image from then on.
     */
    private static byte[] spellSlots;
    /**
     * Tile headers for ids 78..999; other ids use baseTileList. Entry [2] of each short[] packs
     * the width in its high byte and the height in its low byte.
     */
    public static Vector tileList; //贴图头指针
    /**
     * Frame part lists for ids 78..999, chosen through frameListOf. Each short[] holds triples: a
     * word whose bits from 6 up give the tile index, then the x offset, then the y offset.
     */
    public static Vector frameList; //贴图各种动作信息头指针
    /**
     * Motion rows for ids 78..999, returned by getFrameList. Each element is a short[] of frame
     * indexes into frameListOf(id).
     */
    public static Vector motionList;
    /**
     * Body-part image pages s0.png upward. loadImages sizes the array at 10, 7 or 1 according to
     * GameCanvas.jadType.
     */
    public static Image[] partImages;
    /**
     * Images for ids 78..999, keyed by the id written as a decimal string. getImageFor looks them
     * up.
     */
    public static Hashtable monsterImages;
    public static byte mode2;
    /**
     * When false, paint skips the body of kind 0 units other than ObjectManager.target.
     */
    public static boolean drawOthers = true;

    /**
     * Indexed [slot][equipped item][column], this yields a form index into tileData[face]. A value
     * of -1 means that item has no image for that part.
     */
    private static byte[][][] equipTable;
    /**
     * For each face, a pair {slot, column}. The slot selects the entry of the unit's slot array,
     * and the column selects the form within equipTable.
     */
    private static byte[][] equipGroups;
    /**
     * Tile, frame and motion lists for ids outside 78..999, loaded once by loadMonsterData.
     */
    private static Vector baseTileList;
    private static Vector baseFrameList;
    private static Vector baseMotionList;
    /**
     * Single image page m.png, returned by getImageFor for ids outside 78..999.
     */
    private static Image bodyImage;

    /**
     * Chooses the animated head-marker tiles: 0 uses tiles 211..213, anything else uses 214..216.
     */
    public byte variant;
    public byte colorIndex;

    public byte flag;

    public short level;

    /**
     * When set, setPose turns requested pose 0 into 8 and pose 1 into 9, unless a status flag or
     * auto-walk overrides them later.
     */
    public boolean hasAltPose;
    /** 身体编号 */
    public short[] frameIndexes;

    /**
     * clampHpMp keeps 0 <= hp <= maxHp with maxHp at least 1. setPose zeroes hp whenever the
     * resulting pose is 3.
     */
    public int maxHp;
    public int hp;
    public int maxMp;
    public int mp;

    public boolean partyLeader;

    /**
     * nameText is drawn left of the name in its own colour. titleText is drawn one character
     * further left when nameText is also present.
     */
    public String nameText;
    public String titleText;
    /** 计数器 */
    public int counter;

    public Avatar pet;

    /**
     * Status flags that setPose checks in the order stunned, frozen, poisoned, silenced. The first
     * flag set replaces idle and walk poses with that status's variants.
     */
    public boolean stunned;
    public boolean frozen;
    public boolean silenced;
    public boolean poisoned;
    /**
     * Switches the target marker tile, the name colour and the kind 2 label branch in paint.
     */
    public boolean hostile;

    /**
     * While set, update walks autoPath (kind 5) or heads for the movement target with moveToward.
     * setPose then locks walking and idle poses to 23.
     */
    public boolean autoWalking;
    /** 自动行走的路径点: {x, y, 抬高} */
    public Vector autoPath;

    /**
     * Index into the current motion row. It is a byte, and advanceFrame and paint wrap it to 0
     * once it reaches the row length.
     */
    private byte frame;
    /** 朝向 */
    public byte direction;
    /**
     * Row of sortTable, or pose*3 in a sortList row. It is changed only through setPose, which
     * applies status and auto-walk remapping.
     */
    public byte pose;
    /**
     * For kind 2, setPose refuses to leave a pose of 4 or more while this is 1. advanceFrame
     * resets it to 0 when such an animation ends.
     */
    public byte comboCount;
    /**
     * Axis preference recorded by tryMoveWithFacing. takeAction(0) reads it when no direct move
     * worked: 1 favours directions 7 and 4, which change the row, and 0 favours 6 and 5, which
     * change the column.
     */
    private byte facingPref;
    /**
     * When it is not 9, setPose replaces any standing pose with this value before status
     * remapping.
     */
    public byte defaultPose = 9;
    /**
     * Pixels moved per step along x ({0}) and y ({1}). A diagonal step in stepDirection moves by
     * both.
     */
    public byte[] stepSize = {4, 2};
    /**
     * Ten effect slots, where 0 marks a free slot. addEffect fills the lowest free slot,
     * removeEffect clears the first match, and buffLevel reads the highest occupied index.
     */
    public short[] effects = new short[10];
    /**
     * Vertical distance from the draw origin to where names and head markers sit.
     */
    public short height = 40;
    /**
     * Added with SkillBar.reach and the target's range to decide whether a proxy-controlled player
     * is close enough to stop routing.
     */
    public byte range = 5;
    /**
     * Eased toward the terrain height: paint lowers it by 2 per call while it is above, otherwise
     * it snaps to the current height.
     */
    public byte terrainLevel = 0;

    /**
     * Tile delta {row, col} for each direction code. For example, code 0 is (-1,-1), code 1 is
     * (1,1) and code 7 is (1,0). tryMove and findFreeDirection test the neighbour tile row+d[0],
     * col+d[1].
     */
    private static final byte[][] directions = new byte[][]{
            new byte[]{-1, -1},
            new byte[]{1, 1},
            new byte[]{-1, 1},
            new byte[]{1, -1},
            new byte[]{-1, 0},
            new byte[]{0, -1},
            new byte[]{0, 1},
            new byte[]{1, 0},
    };
    /**
     * Segments from TileMap.findPath, consumed from the end, so the last element is the next cell
     * to reach.
     */
    public Vector route = new Vector();
    /**
     * Queued short[]{col target, row target} pairs. takeAction(1) pops the head into prevCol and
     * prevRow whenever the current target is reached or the route runs out.
     */
    public Vector waypoints = new Vector();
    /** 飘字类型 */
    byte[] popupTypes = new byte[5];
    /** 飘字数值 */
    int[] popupValues = new int[5];
    /**
     * Rise in pixels of each popup: 7 per paint below 20, then 4. A popup is cleared once this
     * reaches 30, so it shows on six paints (0, 7, 14, 21, 25, 29, then 33).
     */
    byte[] popupOffsets = new byte[5];//飘字偏移
    /** 上一个方向控制 */
    private byte lastDir = -1;
    /**
     * The reversed direction that moveToward and update are turning toward, or -1 when no turn is
     * pending. pendingTurn holds the sideways direction walked meanwhile.
     */
    private byte pendingDir = -1;
    private byte pendingTurn = -1;
    /**
     * Set by moveToTile when the target differs from the current tile. takeAction(1) then calls
     * TileMap.findPath once and clears it.
     */
    private boolean needRoute;
    /**
     * Sprite shown for the current state. openDialog replaces it and closeDialog removes it from
     * SpriteCache, so at most one is registered per unit.
     */
    private SpriteEntry activeDialog;
    /**
     * Counts steps taken along pendingTurn. On the fifth counted step the unit switches to
     * pendingDir and the counter returns to 0.
     */
    private int stepCount;
    /**
     * Ticks spent in takeAction(0) without arriving. At 60 the unit jumps straight to the target
     * tile's world position.
     */
    private byte waitTicks;

    /**
     * Takes the smallest part top and the largest part bottom (top plus tile height from the low
     * byte of the tile header) and returns their difference. For example, parts at -30 with height
     * 20 and at -10 with height 25 give 15 - (-30) = 45. A frame with no parts returns -1000 -
     * 1000 = -2000.
     */
    public static int vectorHeight(int index, short id) {
        int bottom = -1000;
        int partCount = ((short[]) frameListOf(id).elementAt(index)).length / 3;
        short top = 1000;

        for (int part = 0; part < partCount; part++) {
            short tile = (short) (((short[]) frameListOf(id).elementAt(index))[part * 3] >> 6);
            byte tileHeight = (byte) (((short[]) tileListOf(id).elementAt(tile))[2] & 255);
            short partTop = ((short[]) frameListOf(id).elementAt(index))[part * 3 + 2];
            if (top > partTop) {
                top = partTop;
            }
            bottom = bottom < partTop + tileHeight ? partTop + tileHeight : bottom;
        }
        return bottom - top;
    }
    /**
     * Horizontal extent of frameData[index] with the given slot array. Each drawn part spans from
     * its x offset minus originX to that plus the width. Parts with a negative face, an empty slot
     * or form -1 are skipped, so a frame with nothing drawn returns -2000. For example, parts
     * spanning -12..8 and -4..14 give 14 - (-12) = 26.
     */
    public static int frameExtent(int index, short[] equip) {
        int right = -1000;
        int partCount = frameData[index].length / 3;
        int left = 1000;

        for (int part = 0; part < partCount; part++) {
            byte face;
            if ((face = (byte) (frameData[index][part * 3] >> 8)) >= 0) {
                if (equip[equipGroups[face][0]] >= 0) {
                    byte form = equipTable[equipGroups[face][0]][equip[equipGroups[face][0]]][equipGroups[face][1]];
                    if (face != -1 && form != -1) {
                        byte width = (byte) (tileData[face][form * 4 + 2] >> 8);
                        byte originX = (byte) (tileData[face][form * 4 + 3] >> 8);
                        int partLeft = frameData[index][part * 3 + 1] - originX;
                        if (left > partLeft) {
                            left = partLeft;
                        }
                        right = right < partLeft + width ? partLeft + width : right;
                    }
                }
            }
        }
        return right - left;
    }
    /**
     * Returns 0 for a null array. The same array serves as the slot array passed to frameExtent,
     * so its leading entries must be slot values while its tail holds the animation state.
     */
    public static int currentFrameExtent(short[] indexArray) {
        if (indexArray == null)
            return 0;

        short id = 0;
        // The tail of the index array holds the animation state. indexArray[len-2] is the frame counter. At
        // 10000 or more, the counter minus 10000 indexes the motion row named by indexArray[len-3]. Below
        // 10000, it indexes the row named by indexArray[len-4]. An overrun wraps to 10000 or to 0, so the
        // counter stays in its own range. The wrap is written back into the caller's array.
        if (indexArray[indexArray.length - 2] >= 10000) {
            if (indexArray[indexArray.length - 2] % 10000 >= motionData[indexArray[indexArray.length - 3]].length) {
                indexArray[indexArray.length - 2] = 10000;
            }
            id = motionData[indexArray[indexArray.length - 3]][indexArray[indexArray.length - 2] % 10000];
        } else {
            if (indexArray[indexArray.length - 2] >= motionData[indexArray[indexArray.length - 4]].length) {
                indexArray[indexArray.length - 2] = 0;
            }
            id = motionData[indexArray[indexArray.length - 4]][indexArray[indexArray.length - 2]];
        }

        return frameExtent(id, indexArray);
    }
    /**
     * Ids 78..999 read frameList and every other id reads baseFrameList. tileListOf and
     * getFrameList use the same split, so an id's tiles, frames and motions always come from
     * matching lists.
     */
    private static Vector frameListOf(short id) {
        return id >= 78 && id < 1000 ? frameList : baseFrameList;
    }
    /**
     * Moves one step along the current direction, including the four diagonals 4..7. Both
     * worldX/worldY and offsetX/offsetY change by the same amounts, which keeps tile and level
     * coordinates in step. It sets pose 1 first, so any step plays the walk animation.
     */
    private void stepDirection() {
        setPose((byte) 1);
        switch (direction) {
            case 0:
                worldY -= stepSize[1];
                offsetY -= stepSize[1];
                break;
            case 1:
                worldY += stepSize[1];
                offsetY += stepSize[1];
                break;
            case 2:
                worldX -= stepSize[0];
                offsetX -= stepSize[0];
                break;
            case 3:
                worldX += stepSize[0];
                offsetX += stepSize[0];
                break;
            case 4:
                worldX -= stepSize[0];
                worldY -= stepSize[1];
                offsetX -= stepSize[0];
                offsetY -= stepSize[1];
                break;
            case 5:
                worldX += stepSize[0];
                worldY -= stepSize[1];
                offsetX += stepSize[0];
                offsetY -= stepSize[1];
                break;
            case 6:
                worldX -= stepSize[0];
                worldY += stepSize[1];
                offsetX -= stepSize[0];
                offsetY += stepSize[1];
                break;
            case 7:
                worldX += stepSize[0];
                worldY += stepSize[1];
                offsetX += stepSize[0];
                offsetY += stepSize[1];
                break;
            default:
                break;
        }


    }

    /** 按像素逐步走向目标格子 */
    private void moveToward(int tx, int ty, byte mode) {
        // Acts only when the target differs from the current position and lies inside the map.
        // Mode 0 compares against col/row and TileMap width/height; other modes compare against
        // spanX/spanY and the level's world size.
        if (mode == 0 ? (ty != col || tx != row) && ty >= 0 && ty <= TileMap.height && tx >= 0
                && tx <= TileMap.width
                : (ty != spanX || tx != spanY) && ty >= 0 && ty <= TileMap.level.worldHeight && tx >= 0
                && tx <= TileMap.level.worldWidth) {
            int incX;
            int incY;
            int targetX;
            int targetY;
            // Mode 0 measures the gap in world pixels from the tile's screen position. Other modes
            // measure it in level pixels against offsetX/offsetY.
            if (mode == 0) {
                targetX = TileMap.tileToScreenX(tx, ty);
                targetY = TileMap.tileToScreenY(tx, ty);
                incX = targetX - worldX;
                incY = targetY - worldY;
            } else {
                targetX = TileMap.level.cellToPixelX(tx, ty);
                targetY = TileMap.level.cellToPixelY(tx, ty);
                incX = targetX - offsetX;
                incY = targetY - offsetY;
            }
            // Starts from the current axis direction, so an equal lead on both axes keeps the unit
            // heading the same way.
            byte mainDir = (byte) (direction % 4);
            int sideDir;

            // A lead of two tile widths or more on x gives a straight horizontal move. For
            // example, with a tile width of 16, incX 50 and incY 10 differ by 40 >= 32, so mainDir
            // becomes 3 with no side step; incX 30 and incY 10 differ by 20, so mainDir is 3 and
            // sideDir is 1.
            if (absValue(incX) - absValue(incY) >= TileMap.tileWidth * 2) {
                if (incX > 0) {
                    sideDir = -1;
                    mainDir = 3;
                } else if (incX < 0) {
                    sideDir = -1;
                    mainDir = 2;
                } else {
                    sideDir = -1;
                }
            } else if (absValue(incX) - absValue(incY) > 0
                    && absValue(incX) - absValue(incY) < TileMap.tileWidth * 2) {
                if (absValue(incX) >= absValue(incY)) {
                    if (incX >= 0) {
                        mainDir = 3;
                    } else if (incX < 0) {
                        mainDir = 2;
                    } else {
                        mainDir = -1;
                    }

                    if (incY > 0) {
                        sideDir = 1;
                    } else if (incY < 0) {
                        sideDir = 0;
                    } else {
                        sideDir = -1;
                    }
                } else if (absValue(incX) < absValue(incY)) {
                    if (incY > 0) {
                        mainDir = 1;
                    } else if (incY < 0) {
                        mainDir = 0;
                    }

                    if (incX > 0) {
                        sideDir = 3;
                    } else if (incX < 0) {
                        sideDir = 2;
                    } else {
                        sideDir = -1;
                    }
                } else {
                    sideDir = -1;
                }
            } else if (absValue(incY) - absValue(incX) >= TileMap.tileHeight * 2) {
                if (incY > 0) {
                    sideDir = -1;
                    mainDir = 1;
                } else if (incY < 0) {
                    sideDir = -1;
                    mainDir = 0;
                } else {
                    sideDir = -1;
                }
            } else if (absValue(incY) - absValue(incX) > 0
                    && absValue(incY) - absValue(incX) < TileMap.tileHeight * 2) {
                if (absValue(incY) >= absValue(incX)) {
                    int vertDir;
                    if (incY >= 0) {
                        vertDir = 1;
                    } else if (incY < 0) {
                        vertDir = 0;
                    } else {
                        vertDir = -1;
                    }

                    if (incX > 0) {
                        mainDir = (byte) vertDir;
                        sideDir = 3;
                    } else if (incX < 0) {
                        mainDir = (byte) vertDir;
                        sideDir = 2;
                    } else {
                        mainDir = (byte) vertDir;
                        sideDir = -1;
                    }
                } else if (absValue(incY) < absValue(incX)) {
                    if (incX > 0) {
                        mainDir = 3;
                    } else if (incX < 0) {
                        mainDir = 2;
                    }

                    if (incY > 0) {
                        sideDir = 1;
                    } else if (incY < 0) {
                        sideDir = 0;
                    } else {
                        sideDir = -1;
                    }
                } else {
                    sideDir = -1;
                }
            } else {
                sideDir = -1;
            }

            // If no main axis could be chosen, the side axis is promoted to main, and failing that
            // the unit heads direction 1.
            if (mainDir < 0) {
                if (sideDir >= 0) {
                    mainDir = (byte) sideDir;
                    sideDir = -1;
                } else {
                    mainDir = 1;
                }
            }
            // 反向转身时先经过一个侧向，持续 5 步
            if (mainDir != lastDir) {
                if ((lastDir == 0) && (mainDir == 1)) {
                    pendingDir = mainDir;
                    if (sideDir != -1) {
                        pendingTurn = (byte) sideDir;
                    } else {
                        pendingTurn = 3;
                    }
                } else if ((lastDir == 1) && (mainDir == 0)) {
                    pendingDir = mainDir;
                    if (sideDir != -1) {
                        pendingTurn = (byte) sideDir;
                    } else {
                        pendingTurn = 2;
                    }
                } else if ((lastDir == 2) && (mainDir == 3)) {
                    pendingDir = mainDir;
                    if (sideDir != -1) {
                        pendingTurn = (byte) sideDir;
                    } else {
                        pendingTurn = 1;
                    }
                } else if ((lastDir == 3) && (mainDir == 2)) {
                    pendingDir = mainDir;
                    if (sideDir != -1) {
                        pendingTurn = (byte) sideDir;
                    } else {
                        pendingTurn = 0;
                    }
                }
            }

            // While a turn is pending, each call walks pendingTurn. For example, going from 0 to 1
            // with no side lead walks direction 3 on four calls and direction 1 on the fifth.
            // Later calls do not restart the turn, because lastDir is by then the sideways
            // direction and not one of the reversal pairs.
            if (pendingDir != -1)
            {
                stepCount++;
                mainDir = pendingTurn;
                if (stepCount >= 5) {
                    stepCount = 0;
                    mainDir = pendingDir;
                    pendingDir = -1;
                    pendingTurn = -1;
                }
            }

            // lastDir records what was actually walked, including a sideways detour, so the next
            // reversal check compares against the real last step.
            setDirection(mainDir);
            lastDir = mainDir;

            // applyDirection moves only along axes 0..3, so a diagonal is two calls. A sideDir of
            // -1 moves nothing but still sets pose 1.
            if (mode == 0) {
                if ((ty >= 0) && (ty <= TileMap.height) && (tx >= 0)
                        && (tx <= TileMap.width)) {
                    applyDirection(mainDir);
                    applyDirection(sideDir);
                }

                // The tile is recomputed from the new world pixels. In other modes the level cell
                // is also recomputed from the level pixels.
                setTile(TileMap.screenToTileY(worldX, worldY), TileMap
                        .screenToTileX(worldX, worldY));
            } else {
                if ((ty >= 0) && (ty <= TileMap.level.worldHeight) && (tx >= 0)
                        && (tx <= TileMap.level.worldWidth)) {
                    applyDirection(mainDir);
                    applyDirection(sideDir);
                }

                setTile(TileMap.screenToTileY(worldX, worldY), TileMap
                        .screenToTileX(worldX, worldY));

                setSpan(TileMap.level.pixelToCellY(offsetX, offsetY), TileMap.level
                        .pixelToCellX(offsetX, offsetY));
            }
        }
    }
    /**
     * Faces unit toward target by their row and column signs. For example, unit at (5,5) and
     * target at (3,3) gives code 0, matching the directions delta (-1,-1). When both units share a
     * tile, the direction is left unchanged.
     */
    public static void turnToward(Unit unit, Unit target) {
        if ((unit.row != target.row) && (unit.col != target.col)) {
            if ((unit.row > target.row) && (unit.col > target.col)) {
                unit.setDirection((byte) 0);
            } else if ((unit.row < target.row) && (unit.col < target.col)) {
                unit.setDirection((byte) 1);
            } else if ((unit.row > target.row) && (unit.col < target.col)) {
                unit.setDirection((byte) 2);
            } else if ((unit.row < target.row) && (unit.col > target.col)) {
                unit.setDirection((byte) 3);
            }
        } else if ((unit.row != target.row) && (unit.col == target.col)) {
            if (unit.row > target.row) {
                unit.setDirection((byte) 4);
            } else {
                unit.setDirection((byte) 7);
            }
        } else if ((unit.row == target.row) && (unit.col != target.col)) {
            if (unit.col > target.col) {
                unit.setDirection((byte) 5);
            } else {
                unit.setDirection((byte) 6);
            }
        }
    }

    /**
     * Draws a preview figure whose top-left is (x, y). Ids below 1000 use the base type's first
     * frame from motion entry 1 of its sortList row. Ids of 1000 and up draw frameData with an
     * npcData slot row chosen by npcGroup. Half the width and the full height are added because
     * both draw routines expect a bottom-centre origin.
     */
    public static void drawSpellEffect(CanvasGraphics canvasGraphics, int spellId, int x, int y) {
        if (spellId < 1000) {
            short baseType = Creature.baseTypeFor((short) spellId);

            // vectorDepth gives the horizontal extent and vectorHeight the vertical one. The extra
            // 2 pixels lower the composite slightly below y + height.
            int width = vectorDepth(((short[]) getFrameList(baseType).elementAt(((short[]) sortList.elementAt(baseType))[1]))[0], baseType);
            int height = vectorHeight(((short[]) getFrameList(baseType).elementAt(((short[]) sortList.elementAt(baseType))[1]))[0], baseType);

            GameData.drawComposite(canvasGraphics, getImageFor(baseType), frameListOf(baseType), ((short[]) getFrameList(baseType).elementAt(((short[]) sortList
                    .elementAt(baseType))[1]))[0], tileListOf(baseType), x + (width >> 1), y + height + 2, false);
        } else {
            int width = frameExtent(motionData[sortTable[0][1]][0], npcData[npcGroup(spellId)]);
            int height = frameOffsetSpan(motionData[sortTable[0][1]][0], npcData[npcGroup(spellId)]);
            drawFrame(canvasGraphics, partImages, frameData[motionData[sortTable[0][1]][0]], tileData, npcData[npcGroup(spellId)], x + (width >> 1), height + y, false);
        }
    }
    /** 数字绘制 */
    private static void drawNumber(CanvasGraphics canvasGraphics, int x, int y, int value, byte type, boolean luck, boolean halt) {
        // A halted value arrives negative from paint and is made positive here before its digits
        // are split.
        if (halt) {
            value = 0 - value;
        }

        // One slot more than the digit count, because slot 0 holds the leading glyph. For example,
        // 345 gives 4 slots: slot 1 = 345/100 = 3, slot 2 = (345-300)/10 = 4, slot 3 = (345-40)%10
        // = 5. A single digit such as 7 uses only the first branch, 7/1 = 7.
        byte slotCount = digitCount(value);

        byte[] digits = new byte[slotCount];

        for (int slot = 1; slot < digits.length; slot++) {
            if (slot == 1) {
                digits[slot] = (byte) (value / powerOfTen(slotCount - 2));
            } else {
                if (slot != digits.length - 1) {
                    int leading = 0;
                    for (int place = 2; place <= slot; place++) {
                        leading += digits[place - 1] * powerOfTen(slotCount - place);
                    }
                    digits[slot] = (byte) ((value - leading) / powerOfTen(slotCount - slot - 1));
                } else {
                    digits[slot] = (byte) ((value - digits[slot - 1] * powerOfTen(slotCount - slot)) % 10);
                }
            }
        }

        // Glyph tiles start at 195 plus this set. Slot 0 draws set+10 and each digit draws
        // set+digit, 10 pixels apart. halt picks set 61, type 3 picks 22, luck picks 33, and
        // anything else picks 2.
        byte glyphSet;
        if (halt) {
            glyphSet = 61;
        } else {
            if (type != 3) {
                if (luck) {
                    glyphSet = 33;
                } else {
                    glyphSet = 2;
                }
            } else {
                glyphSet = 22;
            }
        }

        // 第一位绘制符号，其后为各位数字
        for (int slot = 0; slot < digits.length; slot++) {
            if (slot == 0) {
                GameCanvas.drawHelper.drawTile(canvasGraphics, 195 + glyphSet + 10, x + slot * 10, y, 0);
            } else {
                GameCanvas.drawHelper.drawTile(canvasGraphics, 195 + glyphSet + digits[slot], x + slot * 10, y, 0);
            }

        }

    }
    /** 绘制动作 */
    public static void drawFrame(CanvasGraphics canvasGraphics, Image[] images, short[] motion, short[][] equipFrames, short[] sub, int cx, int cy, boolean isAttack) {
        // Transform table indexed [flip][rotation], so rotation must be 0..3 for a valid lookup.
        int[][] transforms = new int[][] { { GameData.ANCHOR_NONE, GameData.ROTATE_90, GameData.FLIP_XY, GameData.ROTATE_180 },
                { GameData.FLIP_X, GameData.ROTATE_270, GameData.FLIP_Y, GameData.ROTATE_ALT } };

        byte column = 0;
        // motion holds triples: a packed word (face in the high byte, flip in bits 4..7, rotation
        // in bits 0..3), an x offset and a y offset from (cx, cy).
        int partCount = motion.length / 3;

        for (int part = 0; part < partCount; part++) {
            // The face is taken as a signed byte: -1 marks an empty part, and other negative
            // values are masked back to 0..255. For example, a high byte that reads as -56 becomes
            // face 200.
            short face = (byte) (motion[part * 3] >> 8);

            if (face != -1) {
                if (face < 0) {
                    face &= 255;
                }

                // equipGroups gives the slot and column for this face. sub[slot] is the equipped
                // item, and a negative value means nothing is shown for this part.
                column = equipGroups[face][1];
                byte slot = equipGroups[face][0];

                short equip = sub[slot];

                if (equip >= 0) {
                    byte form;

                    // A table lookup that throws is logged and treated as form -1, so the part is
                    // skipped and the rest of the frame still draws.
                    try {
                        form = (equipTable[slot][equip][column]);
                    } catch (Exception ex2) {
                        ex2.printStackTrace();
                        form = -1;
                    }

                    if (form != -1) {
                        // Only a value of exactly 1 in bits 4..7 flips the part.
                        boolean flip = (motion[part * 3] & 255) >> 4 == 1;
                        byte rotation = (byte) (motion[part * 3] & 15);

                        // Each form uses four shorts in equipFrames[face]: source x, source y,
                        // width and height packed high/low, then origin x and origin y packed
                        // high/low.
                        byte w = (byte) (equipFrames[face][form * 4 + 2] >> 8);
                        byte h = (byte) (equipFrames[face][form * 4 + 2] & 255);
                        byte originX = (byte) (equipFrames[face][form * 4 + 3] >> 8);
                        byte originY = (byte) (equipFrames[face][form * 4 + 3] & 255);
                        short dx = motion[part * 3 + 1];
                        short dy = motion[part * 3 + 2];

                        byte mw;
                        byte mh;

                        // Rotations 1 and 3 turn the image on its side, so the drawn box swaps
                        // width and height before the origin offsets are worked out.
                        if (rotation != 1 && rotation != 3) {
                            mh = h;
                            mw = w;
                        } else {
                            mh = w;
                            mw = h;
                        }

                        // Mirroring a whole unit negates every part offset, toggles each part's
                        // flip and swaps rotations 1 and 3; 0 and 2 are unchanged. For example,
                        // rotation 1 becomes (4-1)%4 = 3.
                        if (isAttack) {
                            dx = (short) -dx;
                            rotation = (byte) ((4 - rotation) % 4);
                            flip = !flip;
                        }

                        byte offX;
                        byte offY;

                        // The origin is re-expressed in the rotated and mirrored box, then
                        // subtracted from the part's position so the part's anchor lands at
                        // (cx+dx, cy+dy).
                        switch (rotation) {
                            case 1: {
                                offX = (byte) (mw - originY);
                                if (isAttack) {
                                    offY = (byte) (mh - originX);
                                } else {
                                    offY = originY;
                                }
                                break;
                            }
                            case 2: {
                                offY = (byte) (mh - originY);
                                if (isAttack) {
                                    offX = originX;
                                } else {
                                    offX = (byte) (mw - originX);
                                }
                                break;
                            }
                            case 3: {
                                if (isAttack) {
                                    offY = originY;
                                    offX = originX;
                                } else {
                                    offY = (byte) (mh - originX);
                                    offX = originY;
                                }
                                break;
                            }
                            default: {
                                offY = originY;
                                offX = flip ? (byte) (mw - originX) : originX;
                                break;
                            }
                        }

                        if (spellSlots[face] == -1) {
                            spellSlots[face] = 0;
                        }

                        GameData.drawAnchoredImage(canvasGraphics, images[spellSlots[face]], equipFrames[face][form * 4], equipFrames[face][form * 4 + 1], w, h,
                                transforms[flip ? 1 : 0][rotation], cx + (dx - offX), cy + (dy - offY));
                    }
                }
            }
        }
    }
    public static void drawShadow(CanvasGraphics canvasGraphics, short[] frames, int cx, int cy) {
        // The shadow frame word depends on the build's jadType: 30, 27 or 33. frameData[0] at that
        // position supplies the face.
        int word = GameCanvas.jadType == 2 ? 30 : GameCanvas.jadType == 1 ? 27 : 33;
        byte face = (byte) (frameData[0][word] >> 8);

        // With the slot empty, tile 195 is drawn offset by (-8,-7). Otherwise the part image is
        // centred on (cx, cy), and a negative form falls back to form 0.
        if (frames[equipGroups[face][0]] < 0) {
            GameCanvas.drawHelper.drawTile(canvasGraphics, 195, cx - 8, cy - 7, 0);
        } else {
            byte form = equipTable[equipGroups[face][0]][frames[equipGroups[face][0]]][equipGroups[face][1]];

            if (form < 0) {
                form = 0;
            }

            if (form >= 0) {
                byte width = (byte) (tileData[face][form * 4 + 2] >> 8);
                byte height = (byte) (tileData[face][form * 4 + 2] & 255);

                GameData.drawAnchoredImage(canvasGraphics, partImages[spellSlots[face]], tileData[face][form * 4], tileData[face][form * 4 + 1], width, height, 0, cx - (width >> 1), cy - (height >> 1));
            }
        }

    }

    /** 绘制动画 */
    public static void advanceAndDraw(CanvasGraphics canvasGraphics, short[] indices, int power, int localTick, int spellIndex, int effectIndex) {
        // Advances the counter stored in the array's tail, then looks up the frame the same way
        // currentFrameExtent does.
        short id = 0;
        if (indices == null)
            return;

        // The counter is incremented before the lookup, so a fresh counter of 0 first shows frame
        // 1. For example, 10005 on a 6-frame row becomes 10006; 6 >= 6, so it wraps to 10000 and
        // frame 0 of that row.
        indices[indices.length - 2]++;
        if (indices[indices.length - 2] >= 10000) {
            if (indices[indices.length - 2] % 10000 >= motionData[indices[indices.length - 3]].length) {
                indices[indices.length - 2] = 10000;
            }

            id = motionData[indices[indices.length - 3]][indices[indices.length - 2] % 10000];
        } else {
            if (indices[indices.length - 2] >= motionData[indices[indices.length - 4]].length) {
                indices[indices.length - 2] = 0;
            }

            id = motionData[indices[indices.length - 4]][indices[indices.length - 2]];
        }

        // Vertical extent of the frame just chosen. It feeds the y placement explained below,
        // while x is power plus half of spellIndex.
        int span = currentFrameDepth(indices);

        // The shift binds after the subtraction, so this is effectIndex - ((effectIndex - span) >>
        // 1). For example, effectIndex 40 and span 20 give localTick + 30.
        drawFrame(canvasGraphics, partImages, frameData[id], tileData, indices, power + (spellIndex >> 1), localTick + (effectIndex - (effectIndex - span >> 1)), false);
    }


    /**
     * Only tests the neighbour tile and sets the direction. The actual pixel step happens later in
     * stepDirection.
     */
    private boolean tryMove(byte dir) {
        if (!TileMap.isWalkable(row + directions[dir][0], col + directions[dir][1])) {
            return false;
        }

        setDirection(dir);
        return true;
    }

    /**
     * Like tryMove, but also records which axis was preferred in facingPref for later fallback
     * choices in takeAction(0).
     */
    private boolean tryMoveWithFacing(byte dir, byte facing) {
        if (!TileMap.isWalkable(row + directions[dir][0], col + directions[dir][1])) {
            return false;
        }

        setDirection(dir);
        this.facingPref = facing;
        return true;
    }

    /**
     * Returns true if either direction is walkable. When both are, a coin flip picks each about
     * half the time; when only one is, that one is always taken.
     */
    private boolean tryMoveEither(byte first, byte firstFacing, byte second, byte secondFacing) {
        if (GameData.randomInt(2) == 0 && tryMoveWithFacing(first, firstFacing)) {
            return true;
        }

        return tryMoveWithFacing(second, secondFacing)
                || tryMoveWithFacing(first, firstFacing);
    }

    /**
     * True only when both tiles flanking the diagonal are blocked. It is called with (col, row),
     * so tileX is the row and tileY is the column, matching the directions table. Codes other than
     * 0..3 return false.
     */
    private static boolean isDiagonalBlocked(int tileY, int tileX, int dir) {
        switch (dir) {
            case 0: {
                return !TileMap.isWalkable(tileX - 1, tileY)
                        && !TileMap.isWalkable(tileX, tileY - 1);
            }
            case 1: {
                return !TileMap.isWalkable(tileX + 1, tileY)
                        && !TileMap.isWalkable(tileX, tileY + 1);
            }
            case 2: {
                return !TileMap.isWalkable(tileX - 1, tileY)
                        && !TileMap.isWalkable(tileX, tileY + 1);
            }
            case 3: {
                return !TileMap.isWalkable(tileX + 1, tileY)
                        && !TileMap.isWalkable(tileX, tileY - 1);
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Scans codes 1..7 for the first walkable neighbour and never tries code 0. It returns -1 when
     * all seven are blocked.
     */
    private byte findFreeDirection() {
        int len = directions.length;

        for (int i = 1; i < len; i++) {
            if (TileMap.isWalkable(row + directions[i][0], col + directions[i][1])) {
                return (byte) i;
            }
        }

        return -1;
    }

    /**
     * Sprite tables hold three facing columns: codes 0 and 1 keep their own, and every other code
     * uses column 2. isFlipped then mirrors codes 3, 5 and 7.
     */
    private static byte clampDirection(byte dir) {
        return dir < 2 ? dir : 2;
    }

    /**
     * Horizontal counterpart of vectorHeight. Width comes from the high byte of the tile header
     * and the left edge from each part's x offset, so an empty frame returns -2000.
     */
    public static int vectorDepth(int index, short id) {

        int right = -1000;
        int partCount = ((short[]) frameListOf(id).elementAt(index)).length / 3;
        short left = 1000;

        for (int part = 0; part < partCount; part++) {
            short tile = (short) (((short[]) frameListOf(id).elementAt(index))[part * 3] >> 6);
            byte tileWidth = (byte) (((short[]) tileListOf(id).elementAt(tile))[2] >> 8);
            short partLeft = ((short[]) frameListOf(id).elementAt(index))[part * 3 + 1];
            if (left > partLeft) {
                left = partLeft;
            }

            right = right < partLeft + tileWidth ? partLeft + tileWidth : right;
        }

        return right - left;
    }
    /**
     * Vertical extent of frameData[index], measured upward with the y offsets negated. Rotations 2
     * and 3 re-derive originY for the turned image. Both bounds start at 0, so the result always
     * includes the baseline. For example, one part at y -40 with height 30 and originY 10 reaches
     * 50 above and 20 above (no lower than 0), giving 50.
     */
    public static int frameOffsetSpan(int index, short[] equip) {
        int[] array = new int[2];

        int partCount = frameData[index].length / 3;
        for (int part = 0; part < partCount; part++) {
            byte face;
            if ((face = (byte) (frameData[index][part * 3] >> 8)) >= 0) {
                if (equip[equipGroups[face][0]] >= 0) {
                    byte form = equipTable[equipGroups[face][0]][equip[equipGroups[face][0]]][equipGroups[face][1]];
                    if (face != -1 && form != -1) {

                        byte rotation = (byte) (frameData[index][part * 3] & 15);
                        byte tileHeight = (byte) (tileData[face][form * 4 + 2] & 255);
                        byte originX = (byte) (tileData[face][form * 4 + 3] >> 8);
                        byte originY = (byte) (tileData[face][form * 4 + 3] & 255);

                        int partY = -frameData[index][part * 3 + 2];
                        switch (rotation) {
                            case 2: {
                                originY = (byte) (tileHeight - originY);
                                break;
                            }
                            case 3: {
                                originY = (byte) (tileHeight - originX);
                                break;
                            }
                            default:
                                break;
                        }

                        if (array[0] < partY + originY) {
                            array[0] = partY + originY;
                        }
                        if (array[1] > partY - (tileHeight - originY)) {
                            array[1] = partY - (tileHeight - originY);
                        }
                    }
                }
            }
        }

        return array[0] - array[1];
    }
    /**
     * Returns 0 for null. Otherwise it applies the same tail-state wrap as currentFrameExtent and
     * measures the chosen frame vertically with the array as its slot array.
     */
    public static int currentFrameDepth(short[] indexArray) {
        if (indexArray == null)
            return 0;

        short id = 0;
        if (indexArray[indexArray.length - 2] >= 10000) {
            if (indexArray[indexArray.length - 2] % 10000 >= motionData[indexArray[indexArray.length - 3]].length) {
                indexArray[indexArray.length - 2] = 10000;
            }

            id = motionData[indexArray[indexArray.length - 3]][indexArray[indexArray.length - 2] % 10000];
        } else {
            if (indexArray[indexArray.length - 2] >= motionData[indexArray[indexArray.length - 4]].length) {
                indexArray[indexArray.length - 2] = 0;
            }

            id = motionData[indexArray[indexArray.length - 4]][indexArray[indexArray.length - 2]];
        }
        return frameOffsetSpan(id, indexArray);
    }
    /**
     * Ids 78..999 use tileList and all other values use baseTileList.
     */
    private static Vector tileListOf(short value) {
        return (value >= 78) && (value < 1000) ? tileList : baseTileList;
    }

    /**
     * Draws one part image with its top-left at (cx, cy), or tile 195 at that same point when the
     * slot is empty. It uses the same jadType-dependent frame word as drawShadow.
     */
    public static void drawSimpleShadow(CanvasGraphics canvasGraphics, short[] motion, int cx, int cy) {
        int word = GameCanvas.jadType == 2 ? 30 : GameCanvas.jadType == 1 ? 27 : 33;
        byte face = (byte) (frameData[0][word] >> 8);

        if (motion[equipGroups[face][0]] < 0) {
            GameCanvas.drawHelper.drawTile(canvasGraphics, 195, cx, cy, 0);
        } else {
            byte form = equipTable[equipGroups[face][0]][motion[equipGroups[face][0]]][equipGroups[face][1]];
            byte width = (byte) (tileData[face][form * 4 + 2] >> 8);
            byte height = (byte) (tileData[face][form * 4 + 2] & 255);
            GameData.drawAnchoredImage(canvasGraphics, partImages[spellSlots[face]], tileData[face][form * 4], tileData[face][form * 4 + 1], width, height, 0, cx, cy);
        }
    }

    /**
     * Sets the movement target to a walkable tile and leaves everything unchanged when the tile is
     * blocked. In game mode 1 without useRoute, the cell is first mapped through the palace
     * board's block layout. ty lands in prevRow and tx in prevCol, so prevCol pairs with row and
     * prevRow with col.
     */
    private void moveToTile(short ty, short tx, boolean useRoute) {
        short ny;
        if (!useRoute && (TileMap.gameMode == 1)) {
            ny = PalaceBoard.blockToCellCol(ty, TileMap.board.findCellIndex(TileMap.level.cellToIndex(tx, ty)));
            tx = PalaceBoard.blockToCell(tx, TileMap.board.findCellIndex(TileMap.level.cellToIndex(tx, ty)));
        } else {
            ny = ty;
        }

        if (!TileMap.isWalkable(tx, ny)) {
            return;
        }

        prevRow = ny;
        prevCol = tx;
        waitTicks = 0;
        // A real new target clears the viewed unit's pending skill move (kind 5) or the proxy's
        // following flag, and asks takeAction(1) for a fresh path.
        if ((prevRow != col) || (prevCol != row)) {
            if (GameCanvas.instance.viewUnit.id == id) {
                if (kind == 5) {
                    SkillBar.getInstance().pendingMove = false;
                } else if (GameCanvas.instance.proxyUnit != null) {
                    GameCanvas.instance.proxyUnit.following = false;
                }
            }
            needRoute = true;
        }
    }

    /**
     * Width of the part whose face comes from word 27 of frameData[0], for whatever item the slot
     * array holds. partHeight reads the low byte of the same header.
     */
    public static int partWidth(short[] motion) {
        byte face = (byte) (frameData[0][27] >> 8);
        byte form = equipTable[equipGroups[face][0]][motion[equipGroups[face][0]]][equipGroups[face][1]];

        return tileData[face][form * 4 + 2] >> 8;
    }

    /**
     * Codes 3, 5 and 7 share the mirrored sprite column; the result is passed to drawFrame as its
     * mirroring flag.
     */
    private boolean isFlipped() {
        return (direction == 3) || (direction == 5) || (direction == 7);
    }

    public static int partHeight(short[] motion) {
        byte face = (byte) (frameData[0][27] >> 8);
        byte form = equipTable[equipGroups[face][0]][motion[equipGroups[face][0]]][equipGroups[face][1]];

        return tileData[face][form * 4 + 2] & 255;
    }

    /**
     * Replaces any current state sprite with a new SpriteEntry for spriteId and registers it with
     * SpriteCache.
     */
    private void openDialog(int spriteId) {
        if (activeDialog != null) {
            closeDialog();
        }

        activeDialog = new SpriteEntry(this, spriteId, false);
        SpriteCache.addEntry(activeDialog);
    }



    private static int absValue(int value) {
        return value < 0 ? -value : value;
    }

    public static Vector getFrameList(short value) {
        return (value >= 78) && (value < 1000) ? motionList : baseMotionList;
    }

    /**
     * For ids 78..999 the key is the decimal string of the id; for example, 120 looks up "120".
     * Other ids use bodyImage.
     */
    private static Image getImageFor(short value) {
        return (value >= 78) && (value < 1000) ? (Image) monsterImages.get("" + (int) value)
                : bodyImage;
    }



    /**
     * Moves along one axis only (codes 0..3). Diagonals are made from two calls, and any other
     * code, including -1, moves nothing but still sets pose 1.
     */
    private void applyDirection(int dir) {
        setPose((byte) 1);
        switch (dir) {
            case 0 : {
                worldY -= stepSize[1];
                offsetY -= stepSize[1];
                break;
            }
            case 1 : {
                worldY += stepSize[1];
                offsetY += stepSize[1];
                break;
            }
            case 2 : {
                worldX -= stepSize[0];
                offsetX -= stepSize[0];
                break;
            }
            case 3 : {
                worldX += stepSize[0];
                offsetX += stepSize[0];
                break;
            }
            default:
                break;
        }
    }

    /**
     * Returns the digit count plus one, the extra slot being drawNumber's leading glyph. For
     * example, 7 gives 2 and 345 gives 4. Negative values give 2, and values of 10^8 or more fall
     * through to 1, which leaves only the glyph.
     */
    private static byte digitCount(int value) {
        for (int i = 1; i <= 8; i++) {
            if (value < powerOfTen(i)) {
                return (byte) (i + 1);
            }
        }

        return 1;
    }

    /**
     * Poses treated as standing: 2, 10..20, 22, 26, 30 and 34. setPose ignores a switch from one
     * standing pose to another, and advanceFrame returns to pose 0 when a standing animation ends.
     */
    public static boolean isStanding(byte pose) {
        return (pose == 2) || ((pose >= 10) && (pose <= 20)) || (pose == 22)
                || (pose == 26) || (pose == 30) || (pose == 26) || (pose == 34);
    }

    /**
     * Returns 1 for 0 and 10^exp for positive exp. Callers pass at most 8, which stays within int
     * range.
     */
    private static int powerOfTen(int exp) {
        if (exp == 0) {
            return 1;
        }

        int result = 10;
        for (int i = 1; i < exp; i++) {
            result *= 10;
        }

        return result;
    }

    /**
     * Maps an id to an npcData row. 1000..1049 give 0 and 1050..1099 give 19. 1100..1499 give
     * (id-1100)%19, so 1120 gives 1. From 1500 up the result is (id-1481)%23, so 1500 gives 19 and
     * 1504 gives 0. Ids below 1000 give 0.
     */
    private static int npcGroup(int value) {
        if ((value >= 1000) && (value < 1100)) {
            return ( value <= 1049) ? 0 : 19;
        }

        if ((value >= 1100) && (value < 1500)) {
            return value % 1100 % 19;
        }

        if (value >= 1500) {
            return (value + 19 - 1500) % 23;
        }

        return 0;
    }

    public static void loadData() {
        // Loading happens only while tileData is null, so repeat calls do nothing. Every table the
        // part-based draw routines index is filled here, so it must run before they are used.
        if ((tileData == null)) {
            tileData = GameData.loadShortGrid4("/tile.dat");
            spellSlots = GameData.loadByteArray("/spell.dat");
            frameData = GameData.loadShortGrid3("/frame.dat");
            motionData = GameData.loadShortGrid("/motion.dat");

            equipTable = GameData.loadByteCube("/equip.dat");
            equipGroups = GameData.loadBytePairs("/eg.dat");
            sortTable = GameData.loadByteGrid("/sort.dat");
        }
    }
    public static void loadMonsterData() {
        // Guarded by baseTileList being null, so the monster lists, sortList and npcData load
        // once, before any composite or spell-effect draw.
        if ((baseTileList == null)) {
            baseTileList = GameData.loadShortTriples("/tile1.dat", (Vector) null);
            baseFrameList = GameData.loadShortGroups("/frame1.dat", (Vector) null);
            baseMotionList = GameData.loadShortArrays("/motion1.dat", null);
            sortList = GameData.loadShortRows("/sort1.dat", null);
            npcData = GameData.loadShortGridByte("/npcData.dat");
        }
    }

    public static void loadImages() {
        // Opens the role pack first, because the pages below come from it. Unlike the two data
        // loaders this one has no guard and reloads on each call.
        GameData.loadPak("role");

        partImages = new Image[GameCanvas.jadType == 2 ? 10 : GameCanvas.jadType == 1 ? 7 : 1];
        for (int i = 0; i < partImages.length; i++) {
            partImages[i] = GameData.getPage("s" + i + ".png");
        }

        bodyImage = GameData.getPage("m.png");
    }

    /**
     * Puts a floating number in the first slot whose value is 0. important stores it negated, and
     * paint draws negative values with the halt glyph set. Type 1 always stores 1, which paint
     * treats as active. A zero value of another type leaves the slot reading as free.
     */
    public final void addPopup(byte type, int value, boolean important) {
        boolean slotFull = true;

        if (important) {
            value = -value;
        }

        for (byte i = 0; i < 5; i++) {
            if (popupValues[i] == 0) {
                popupTypes[i] = type;
                popupValues[i] = value;
                popupOffsets[i] = 0;
                slotFull = false;

                if (type == 1) {
                    popupValues[i] = 1;
                }
                break;
            }
        }

        // 没有空位时覆盖第一个
        if (slotFull) {
            // With all five slots busy, slot 0 is overwritten and its rise restarts at 0.
            popupTypes[0] = type;
            popupValues[0] = value;
            popupOffsets[0] = 0;

            if (type == 1) {
                popupValues[0] = 1;
            }
        }
    }

    /**
     * Empty hooks here. onTick, onMove, onTurnEnd, readState and release do nothing at this level
     * unless a subclass overrides them.
     */
    public void onTick(int value) {

    }

    public void onMove(int offsetX, int offsetY) {

    }

    public void onTurnEnd() {
    }

    public void readState(DataInputStream dis) {
    }

    @Override
    public void paint(CanvasGraphics canvasGraphics) {
        int cx;
        int cy;

        // The target marker alternates between two tiles each frame, 241/242 when hostile and
        // 243/244 otherwise. It is hidden during auto-walk.
        if ((this == ObjectManager.target) && (!autoWalking)) {
            cx = getViewX();
            cy = getViewY();
            if (hostile) {
                GameCanvas.drawHelper.drawTile(canvasGraphics, GameCanvas.frameCount % 2 + 241, cx - 20, cy - 13, 0);
            } else {
                GameCanvas.drawHelper.drawTile(canvasGraphics, GameCanvas.frameCount % 2 + 243, cx - 20, cy - 13, 0);
            }
        }

        // An auto-walking unit gets a filled 20 by 15 ellipse at its view position, drawn before
        // the body so the body covers it.
        if (autoWalking) {
            canvasGraphics.setColor(3224372);
            canvasGraphics.fillArc(getViewX(), getViewY(), 20, 15, 0, 360);
        }

        // Easing example: terrainLevel 10 over ground height 4 paints at 8, then 6, then 4, where
        // it snaps and stays level with the ground.
        byte rawHeight = TileMap.getTerrainHeight(row, col);

        if (terrainLevel > rawHeight) {
            terrainLevel -= 2;
        } else {
            terrainLevel = rawHeight;
        }

        // While the unit is in state 2, its attachment's pending event is removed on each paint.
        if ((state == 2) && (attachment != null)) {
            ObjectManager.removePendingEvent(
                    attachment.id);
        }

        // An attachment with flag 0 is drawn before the body and one with flag 1 after it, so the
        // flag chooses behind or in front.
        if ((attachment != null) && (attachment.flag == 0)) {
            attachment.paint(canvasGraphics);
        }

        switch (kind) {
            case 0:
                // A pose change can leave frame past the end of the new row, so it is wrapped
                // before indexing.
                if (frame >= motionData[sortTable[pose][clampDirection(direction)]].length) {
                    frame = 0;
                }

                if (drawOthers || this == ObjectManager.target) {
                    // Auto-walking kind 0 units are drawn 50 pixels above their world position
                    // relative to the map offset.
                    cy = autoWalking ? worldY - TileMap.offsetY - 50 : getViewY();

                    drawFrame(canvasGraphics,
                            partImages, frameData[motionData[sortTable[pose][clampDirection(direction)]][frame]],
                            tileData, frameIndexes, getViewX(),
                            cy, isFlipped());
                }
                break;
            case 2:
            case 3:
            case 9:
            case 10:
                // Ids of 1000 and up are assembled from parts with the unit's slot array. Lower
                // ids draw a composite from the monster lists and images.
                if (typeId >= 1000) {

                    // 没有这个动作
                    if (frame >= motionData[sortTable[pose][clampDirection(direction)]].length) {
                        frame = 0;
                    }

                    drawFrame(canvasGraphics,
                            partImages, frameData[motionData[sortTable[pose][clampDirection(direction)]][frame]],
                            tileData, frameIndexes, getViewX(),
                            getViewY(), isFlipped());
                } else {
                    // 没有这个动作
                    if (frame >= ((short[]) getFrameList(typeId).elementAt(((short[]) sortList.elementAt(typeId))[(pose * 3 + clampDirection(direction))])).length) {
                        frame = 0;
                    }
                    GameData.drawComposite(canvasGraphics, getImageFor(typeId), frameListOf(typeId), ((short[]) getFrameList(typeId).elementAt(((short[]) sortList
                            .elementAt(typeId))[(pose * 3 + clampDirection(direction))]))[frame], tileListOf(typeId),
                            getViewX(), getViewY(), isFlipped());
                }
                break;
            case 5:
                if (frame >= motionData[sortTable[pose][clampDirection(direction)]].length) {
                    frame = 0;
                }

                // While auto-walking on a path, the body is raised by the third value of the next
                // path point.
                cy = autoWalking && (autoPath != null) && (autoPath.size() > 0) ? worldY - TileMap.offsetY - ((int[]) autoPath.elementAt(0))[2]
                        : getViewY();

                drawFrame(canvasGraphics,
                        partImages, frameData[motionData[sortTable[pose][clampDirection(direction)]][frame]],
                        tileData, frameIndexes, getViewX(),
                        cy, isFlipped());
                break;
            default:
                break;
        }

        if ((attachment != null) && (attachment.flag == 1)) {
            attachment.paint(canvasGraphics);
        }

        // Head markers are drawn for kinds 0 and 5 only, at the same raised height used for the
        // body.
        if ((kind == 5) || (kind == 0)) {
            cy = autoWalking && (autoPath != null) && (autoPath.size() > 0) ? worldY - TileMap.offsetY - ((int[]) autoPath.elementAt(0))[2]
                    : autoWalking && (autoPath == null) ? worldY - TileMap.offsetY
                    - 50 : getViewY();
            // The unit whose id equals SkillBar's lastTick gets the animated tiles 208..210 in
            // place of the bar and variant tiles.
            if (id == SkillBar
                    .getInstance().lastTick) {
                GameCanvas.drawHelper.drawTile(canvasGraphics, GameCanvas.frameCount % 3 + 208, getViewX() - 5, cy - height
                        + GameCanvas.lineHeight - 1, 0);
            } else {
                if (GameCanvas.jadType == 0) {
                    canvasGraphics.setColor(markerColors[colorIndex]);
                    canvasGraphics.fillRect(getViewX() - 6, cy - height + GameCanvas.lineHeight + 0, 10, 5);
                }

                if (variant == 0) {
                    GameCanvas.drawHelper.drawTile(canvasGraphics, GameCanvas.frameCount % 3 + 211, getViewX() - 3, cy - height + GameCanvas.lineHeight - 1 + 0, 0);
                } else {
                    GameCanvas.drawHelper.drawTile(canvasGraphics, GameCanvas.frameCount % 3 + 214, getViewX() - 3, cy - height + GameCanvas.lineHeight - 1 + 0, 0);
                }
            }
        }

        // Non-hostile kind 2 units always show their name in one colour; both branches draw the
        // same text.
        if ((kind == 2) && (!hostile)) {
            if ((mode != 0) && (this != ObjectManager.target)) {
                GameData.drawOutlinedText(canvasGraphics, name, getViewX(), getViewY() - height, 0, 22781, 17);
            } else {
                GameData.drawOutlinedText(canvasGraphics, name, getViewX(), getViewY() - height, 0, 22781, 17);
            }
        } else if ((kind != 9) && ((mode == 0) || (this == ObjectManager.target))) {
            int color = 16776960;

            if (hostile) {
                color = 16711680;
                if ((kind == 2) && (state == 14)) {
                    color = 16758456;
                }
            } else if (kind == 2) {
                color = 22781;
            }

            cy = autoWalking && (autoPath != null) && (autoPath.size() > 0) ? worldY - TileMap.offsetY - ((int[]) autoPath.elementAt(0))[2]
                    : autoWalking && (autoPath == null) ? worldY - TileMap.offsetY
                    - 50 : getViewY();

            GameData.drawOutlinedText(canvasGraphics, name, getViewX(), cy - height + 0, 0, color, 17);

            if ((kind == 5) || (kind == 0)) {
                int x;
                // nameText starts half the name width plus half a character left of centre.
                if (nameText != null) {
                    x = getViewX()
                            - (textWidth() >> 1)
                            - (GameCanvas.cnWidth >> 1);

                    GameData.drawOutlinedText(canvasGraphics, nameText, x, cy - height + 0, 0, 65297, 17);
                }

                // The title sits one character width further left when nameText is also shown, so
                // the two do not overlap.
                if (titleText != null) {
                    x = nameText == null ? getViewX()
                            - (textWidth() >> 1)
                            - (GameCanvas.cnWidth >> 1)
                            : getViewX()
                            - (textWidth() >> 1)
                            - (GameCanvas.cnWidth >> 1)
                            - GameCanvas.cnWidth;
                    GameData.drawOutlinedText(canvasGraphics, titleText, x, cy - height
                            + 0, 0, 16711934, 17);
                }
            }
        }

        // 每帧只绘制一个飘字
        for (byte i = 0; i < 5; i++) {
            // Positive values draw normally, and the loop stops at the first active popup, so only
            // one popup rises per paint while the others wait.
            if (popupValues[i] > 0) {

                // With icon popups on, types 2 and 4 and states 3..8 show fixed tiles and type 1
                // shows tile 196. Any other type falls back to digits.
                if (GameCanvas.iconPopups) {
                    if (popupTypes[i] == 2) {
                        GameCanvas.drawHelper.drawTile(canvasGraphics, 253, getViewX() - 8, getViewY()
                                - 30 - popupOffsets[i], 0);
                    } else if (popupTypes[i] == 4) {
                        GameCanvas.drawHelper.drawTile(canvasGraphics, 254, getViewX() - 8, getViewY()
                                - 30 - popupOffsets[i], 0);
                    } else if ((state == 4) || (state == 3) || (state == 5)
                            || (state == 6) || (state == 7) || (state == 8)) {
                        GameCanvas.drawHelper.drawTile(canvasGraphics, 255, getViewX() - 8, getViewY()
                                - 30 - popupOffsets[i], 0);
                    } else if (popupTypes[i] == 1) {
                        GameCanvas.drawHelper.drawTile(canvasGraphics, 196, getViewX() - 8, getViewY()
                                - 30 - popupOffsets[i], 0);
                    } else {
                        // Centred by half of digitCount times 10, the 10-pixel glyph spacing
                        // including the leading glyph.
                        drawNumber(canvasGraphics, getViewX()
                                        - (digitCount(popupValues[i])
                                        * 10 >> 1),
                                getViewY() - 30 - popupOffsets[i], popupValues[i], popupTypes[i],
                                hostile, false);
                    }
                } else {
                    drawNumber(canvasGraphics,
                            getViewX()
                                    - (digitCount(popupValues[i])
                                    * 10 >> 1), getViewY()
                                    - 30 - popupOffsets[i], popupValues[i], popupTypes[i], hostile, false);
                }

                if (popupOffsets[i] < 20) {
                    popupOffsets[i] = (byte) (popupOffsets[i] + 7);
                } else {
                    popupOffsets[i] = (byte) (popupOffsets[i] + 4);
                }

                if (popupOffsets[i] >= 30) {
                    popupValues[i] = 0;
                }
                break;
            }

            // Negative values are the important ones. drawNumber is told to halt, which turns the
            // value positive again and uses its separate glyph set.
            if (popupValues[i] < 0) {
                drawNumber(canvasGraphics, getViewX()
                        - (digitCount(-popupValues[i])
                        * 10 >> 1), getViewY() - 30
                        - popupOffsets[i], popupValues[i], popupTypes[i], false, true);

                if (popupOffsets[i] < 20) {
                    popupOffsets[i] = (byte) (popupOffsets[i] + 7);
                } else {
                    popupOffsets[i] = (byte) (popupOffsets[i] + 4);
                }

                if (popupOffsets[i] >= 30) {
                    popupValues[i] = 0;
                }
                break;
            }
        }

    }

    /**
     * Retargets through moveToTile and then drops every queued waypoint, so a caller's later
     * waypoints must be added after this call.
     */
    public final void setRoute(short targetY, short targetX, boolean connected) {
        moveToTile(targetY, targetX, connected);
        waypoints.removeAllElements();
    }

    /**
     * In game mode 1 (dx, dy) become the new level offsets, and the world position shifts by the
     * old offset minus the new one. For example, offsetX 100 to 110 lowers worldX by 10. Mode 0
     * sets the world position directly. Other modes change nothing.
     */
    public final void setPosition(int dx, int dy) {
        if (TileMap.gameMode == 1) {
            worldX += offsetX - dx;
            worldY += offsetY - dy;
            offsetX = dx;
            offsetY = dy;

            setTile(TileMap.screenToTileY(worldX, worldY), TileMap
                    .screenToTileX(worldX, worldY));

            setSpan(TileMap.level.pixelToCellY(offsetX, offsetY), TileMap.level
                    .pixelToCellX(offsetX, offsetY));
        } else if ((TileMap.gameMode == 0)) {
            worldX = (short) dx;
            worldY = (short) dy;

            setTile(TileMap.screenToTileY(worldX, worldY), TileMap.screenToTileX(worldX, worldY));
        }
    }

    /**
     * Any value maps into 0..7: -1 becomes 1, 9 becomes 1 and -3 becomes 3.
     */
    public final void setDirection(byte dir) {
        direction = (byte) (Math.abs(dir) % 8);
    }

    /**
     * Converts the given pixel pair to a tile in the current mode and passes it to setRoute, so
     * besides retargeting it also clears waypoints. Modes other than 0 and 1 do nothing.
     */
    public final void setTile(int i, int j) {
        if (TileMap.gameMode == 1)
            setRoute(TileMap.level.pixelToCellY(i, j), TileMap.level.pixelToCellX(i, j), false);
        else if (TileMap.gameMode == 0) {
            setRoute(TileMap.screenToTileY(i, j), TileMap.screenToTileX(i, j), true);
        }
    }

    /**
     * Stores the index in the first free slot. With all ten slots full the call is dropped.
     */
    public final void addEffect(short index) {
        int len = effects.length;

        for (int i = 0; i < len; i++) {
            if (effects[i] == 0) {
                effects[i] = index;
                break;
            }
        }
    }
    public final void setState(byte newState) {
        // Player-only transitions compare the old state before it is overwritten. Leaving state 2
        // respawns the hero, closes screens and returns to game sub-state 0.
        if (id == GameCanvas.instance.viewUnit.id) {
            if ((state == 2) && (newState != 2)) {
                SpriteCache.addSpriteFor(this, 98);

                GameCanvas.instance.setScreen(null);

                SkillBar.getInstance().snapToTile();

                GameCanvas.instance.setActive(true);
                GameCanvas.resetGame((byte) 0);

                TileMap.loaded = true;
            }
            else if ((state == 9) && (newState != 9)) {
                GameCanvas.instance.setScreen(null);

                GameCanvas.instance.setActive(true);
            } else if ((state != 9) && (newState == 9)) {
                GameCanvas.instance.setActive(true);
            } else if (newState == 12) {
                GameCanvas.instance.setActive(true);
            }
            else if ((state == 11) && (newState != 11)) {
                GameCanvas.instance.setActive(true);
            }
        } else if ((state == 2) && (newState != 2)) {
            SpriteCache.addSpriteFor(this, 98);
        }

        // States 1 and 3..8 open a state sprite and return early; every other state ends by
        // closing any open one. State 2 moves targeting to the viewed unit, plays pose 3 (which
        // zeroes hp), shows the death form for the viewed unit and restarts the frame.
        state = newState;
        switch (newState) {
            case 0: {
                setPose((byte) 0);

                break;
            }
            case 1: {
                openDialog(95);
                return;
            }
            case 2: {
                if (this == ObjectManager.target) {
                    ObjectManager.setTarget(GameCanvas.instance.viewUnit, false);

                }

                setPose((byte) 3);

                if (id == GameCanvas.instance.viewUnit.id) {
                    GameCanvas.instance.loadFormByName("/xml/deathatn.xml");
                }
                closeDialog();
                setPose((byte) 3);

                frame = 0;
                break;
            }
            case 3: {
                openDialog(93);
                return;
            }
            case 4: {
                openDialog(92);
                return;
            }
            case 5: {
                openDialog(97);
                return;
            }
            case 6: {
                openDialog(22);
                return;
            }
            case 7: {
                openDialog(96);
                return;
            }
            case 8: {
                openDialog(94);
                return;
            }
            case 9: {
                setPose((byte) 7);

                break;
            }
            default:
                break;
        }

        closeDialog();
    }

    /**
     * Clears only the first matching slot, so an index added twice needs two calls.
     */
    public final void removeEffect(short index) {
        int len = effects.length;

        for (int i = 0; i < len; i++) {
            if (effects[i] == index) {
                effects[i] = 0;
                break;
            }
        }
    }

    @Override
    public void update() {
        // A labelled block: break step ends this tick's movement early, but the tile, marker,
        // frame and pose bookkeeping after the block still runs.
        step: {
            if (state == 2) {
                autoWalking = false;
            }
            else if (kind == 5) {
                // Kind 5 follows autoPath while auto-walking. Otherwise it follows its route
                // through takeAction(1).
                if (autoWalking) {
                    if ((autoPath == null) || (autoPath.size() <= 0)) {
                        autoWalking = false;
                        // An empty path ends auto-walking once. In mode 2, the hero's level tile
                        // becomes the entry tile before sub-state 1 waits for the map.
                        GameCanvas.connection.sendCommand(671088640, null);

                        if (TileMap.gameMode == 2) {
                            TileMap.targetY = SkillBar.getInstance().spanX = TileMap.level.pixelToCellY(SkillBar.getInstance().offsetX, SkillBar.getInstance().offsetY);

                            TileMap.targetX = SkillBar.getInstance().spanY = TileMap.level.pixelToCellX(SkillBar.getInstance().offsetX, SkillBar.getInstance().offsetY);

                            GameCanvas.resetGame((byte) 1);
                        }
                    } else {

                        byte mode = TileMap.gameMode;
                        if ((autoPath != null) && (autoPath.size() > 0)) {
                            // Each path point is int[]{x, y, raise}. Reaching it removes it and
                            // ends movement for this tick.
                            int[] targetPos = (int[]) autoPath
                                    .elementAt(0);

                            int tileX = targetPos[0];
                            int tileY = targetPos[1];

                            int incX;
                            int incY;

                            int targetX;
                            int targetY;
                            int levelX;
                            int levelY;

                            if (mode == 0) {
                                if ((tileY == col) && (tileX == row)) {
                                    autoPath.removeElementAt(0);
                                    break step;
                                }

                                // An out-of-map point empties the whole path. This tick's step is
                                // then skipped by the bounds checks below, and the next tick ends
                                // auto-walking.
                                if ((tileY < 0) || (tileY > TileMap.height)
                                        || (tileX < 0)
                                        || (tileX > TileMap.width)) {
                                    autoPath.removeAllElements();
                                }

                                targetX = TileMap.tileToScreenX(tileX, tileY);

                                targetY = TileMap.tileToScreenY(tileX, tileY);

                                incX = targetX - worldX;
                                incY = targetY - worldY;
                            } else {
                                if ((tileY == spanX)
                                        && (tileX == spanY)) {
                                    autoPath.removeElementAt(0);
                                    break step;
                                }

                                if ((tileY < 0) || (tileY > TileMap.level.worldHeight) || (tileX < 0) || (tileX > TileMap.level.worldWidth)) {
                                    autoPath.removeAllElements();
                                }

                                levelX = TileMap.level.cellToPixelX(tileX, tileY);

                                levelY = TileMap.level.cellToPixelY(tileX, tileY);

                                incX = levelX - offsetX;
                                incY = levelY - offsetY;
                            }


                            byte mainDir = (byte) (direction % 4);
                            int sideDir;

                            // A lead of two tile widths or more on one axis moves straight along
                            // it. A smaller lead moves diagonally, with sideDir as the secondary axis.
                            if (absValue(incX) - absValue(incY) >= TileMap.tileWidth * 2) {
                                if (incX > 0) {
                                    sideDir = -1;
                                    mainDir = 3;
                                } else if (incX < 0) {
                                    sideDir = -1;
                                    mainDir = 2;
                                } else {
                                    sideDir = -1;
                                }
                            } else if (absValue(incX) - absValue(incY) > 0
                                    && absValue(incX) - absValue(incY) < TileMap.tileWidth * 2) {
                                if (absValue(incX) >= absValue(incY)) {
                                    if (incX >= 0) {
                                        mainDir = 3;
                                    } else if (incX < 0) {
                                        mainDir = 2;
                                    } else {
                                        mainDir = -1;
                                    }

                                    if (incY > 0) {
                                        sideDir = 1;
                                    } else if (incY < 0) {
                                        sideDir = 0;
                                    } else {
                                        sideDir = -1;
                                    }
                                } else if (absValue(incX) < absValue(incY)) {
                                    if (incY > 0) {
                                        mainDir = 1;
                                    } else if (incY < 0) {
                                        mainDir = 0;
                                    }

                                    if (incX > 0) {
                                        sideDir = 3;
                                    } else if (incX < 0) {
                                        sideDir = 2;
                                    } else {
                                        sideDir = -1;
                                    }
                                } else {
                                    sideDir = -1;
                                }
                            } else if (absValue(incY) - absValue(incX) >= TileMap.tileHeight * 2) {
                                if (incY > 0) {
                                    sideDir = -1;
                                    mainDir = 1;
                                } else if (incY < 0) {
                                    sideDir = -1;
                                    mainDir = 0;
                                } else {
                                    sideDir = -1;
                                }
                            } else if (absValue(incY) - absValue(incX) > 0
                                    && absValue(incY) - absValue(incX) < TileMap.tileHeight * 2) {
                                if (absValue(incY) >= absValue(incX)) {
                                    int vertDir;
                                    if (incY >= 0) {
                                        vertDir = 1;
                                    } else if (incY < 0) {
                                        vertDir = 0;
                                    } else {
                                        vertDir = -1;
                                    }

                                    if (incX > 0) {
                                        mainDir = (byte) vertDir;
                                        sideDir = 3;
                                    } else if (incX < 0) {
                                        mainDir = (byte) vertDir;
                                        sideDir = 2;
                                    } else {
                                        mainDir = (byte) vertDir;
                                        sideDir = -1;
                                    }
                                } else if (absValue(incY) < absValue(incX)) {
                                    if (incX > 0) {
                                        mainDir = 3;
                                    } else if (incX < 0) {
                                        mainDir = 2;
                                    }

                                    if (incY > 0) {
                                        sideDir = 1;
                                    } else if (incY < 0) {
                                        sideDir = 0;
                                    } else {
                                        sideDir = -1;
                                    }
                                } else {
                                    sideDir = -1;
                                }
                            } else {
                                sideDir = -1;
                            }

                            if (mainDir < 0) {
                                if (sideDir >= 0) {
                                    mainDir = (byte) sideDir;
                                    sideDir = -1;
                                } else {
                                    mainDir = 1;
                                }
                            }

                            // A direct reversal (0↔1 or 2↔3) is not taken at once. pendingTurn
                            // names a sideways axis, taken from sideDir or a fixed perpendicular, that
                            // is walked first.
                            if (mainDir != lastDir) {
                                if ((lastDir == 0) && (mainDir == 1)) {
                                    pendingDir = mainDir;
                                    if (sideDir != -1) {
                                        pendingTurn = (byte) sideDir;
                                    } else {
                                        pendingTurn = 3;
                                    }
                                } else if ((lastDir == 1) && (mainDir == 0)) {
                                    pendingDir = mainDir;
                                    if (sideDir != -1) {
                                        pendingTurn = (byte) sideDir;
                                    } else {
                                        pendingTurn = 2;
                                    }
                                } else if ((lastDir == 2) && (mainDir == 3)) {
                                    pendingDir = mainDir;
                                    if (sideDir != -1) {
                                        pendingTurn = (byte) sideDir;
                                    } else {
                                        pendingTurn = 1;
                                    }
                                } else if ((lastDir == 3) && (mainDir == 2)) {
                                    pendingDir = mainDir;
                                    if (sideDir != -1) {
                                        pendingTurn = (byte) sideDir;
                                    } else {
                                        pendingTurn = 0;
                                    }
                                }
                            }

                            if (pendingDir != -1)
                            {
                                stepCount++;
                                mainDir = pendingTurn;
                                if (stepCount >= 5) {
                                    stepCount = 0;
                                    mainDir = pendingDir;
                                    pendingDir = -1;
                                    pendingTurn = -1;
                                }
                            }

                            setDirection(mainDir);
                            lastDir = mainDir;

                            // Pixels move only in game mode 2, when the unit is outside the tile
                            // grid, or when its current tile attribute is anything but 32.
                            if ((TileMap.gameMode == 2) || (row < 0)
                                    || (row > TileMap.width)
                                    || (col < 0)
                                    || (col > TileMap.height)
                                    || (TileMap.attributes[row][col] != 32)) {

                                if (mode == 0) {
                                    if ((tileY >= 0) && (tileY <= TileMap.height) && (tileX >= 0) && (tileX <= TileMap.width)) {
                                        applyDirection(mainDir);
                                        // sideDir may be -1, which moves nothing but still sets pose 1
                                        // inside applyDirection.
                                        applyDirection(sideDir);
                                    }

                                    setTile(TileMap.screenToTileY(worldX, worldY), TileMap.screenToTileX(worldX, worldY));

                                    // The point is also dropped right after a step that lands on
                                    // it, so the next tick already heads for the following point.
                                    if ((tileY == col) && (tileX == row)) {
                                        autoPath.removeElementAt(0);
                                    }
                                } else {
                                    if ((tileY >= 0) && (tileY <= TileMap.level.worldHeight) && (tileX >= 0) && (tileX <= TileMap.level.worldWidth)) {
                                        applyDirection(mainDir);
                                        applyDirection(sideDir);
                                    }

                                    setTile(TileMap.screenToTileY(worldX, worldY), TileMap.screenToTileX(worldX, worldY));

                                    setSpan(TileMap.level.pixelToCellY(offsetX, offsetY), TileMap.level.pixelToCellX(offsetX, offsetY));

                                    if ((tileY == spanX) && (tileX == spanY)) {
                                        autoPath.removeElementAt(0);
                                    }
                                }

                            }
                        }
                    }
                } else {
                    takeAction((byte) 1);
                }
            } else if (kind == 3) {
                // Kind 3 units are Chariot instances. Controlled or waiting ones follow a route;
                // others use the greedy step of takeAction(0).
                if ((((Chariot) this).controlled)
                        || (((Chariot) this).waiting)) {
                    // Kind 3 is a Chariot. A controlled or waiting one follows its route; any
                    // other uses the greedy step toward its target.
                    takeAction((byte) 1);
                } else {
                    takeAction((byte) 0);
                }
            } else if (!autoWalking) {
                takeAction((byte) 0);
            } else if (TileMap.gameMode == 0) {
                if ((row == prevCol) && (col == prevRow)) {
                    autoWalking = false;
                } else {
                    moveToward(prevCol, prevRow, TileMap.gameMode);
                }
            } else if ((spanY == prevCol) && (spanX == prevRow)) {
                autoWalking = false;
            } else {
                moveToward(prevCol, prevRow, TileMap.gameMode);
            }
        }


        // Runs every tick, so the tile and level cell always reflect the latest pixel position,
        // whatever branch ran above.
        setTile(TileMap.screenToTileY(worldX, worldY), TileMap.screenToTileX(worldX, worldY));

        if (TileMap.gameMode != 0) {
            setSpan(TileMap.level.pixelToCellY(offsetX, offsetY),
                    TileMap.level.pixelToCellX(offsetX, offsetY));
        }

        // On a tile change the old tile's marker is cleared and the tile is remembered. In mode 1
        // a unit of the viewed unit's kind advances the board. terrainLevel is raised when the new
        // ground is higher.
        if ((row != extentY) || (col != extentX)) {

            TileMap.setMarker(extentY, extentX, false);
            if ((kind == GameCanvas.instance.viewUnit
                    .kind)
                    && (TileMap.gameMode == 1)) {
                TileMap.board.step();
            }

            extentY = row;
            extentX = col;

            byte rawHeight = TileMap.getTerrainHeight(row, col);

            if (terrainLevel <= rawHeight) {
                terrainLevel = TileMap.getTerrainHeight(extentY, extentX);
            }
        }
        // The frame advances and the current tile is marked even on ticks with no movement.
        advanceFrame();
        TileMap.setMarker(row, col, true);

        // Dead (2) and state 9 units are pushed back to poses 3 and 7, in case a movement step set
        // the walk pose.
        switch (state) {
            case 2: {
                if (pose != 3) {
                    setPose((byte) 3);
                }
                break;
            }
            case 9: {
                if (pose != 7) {
                    setPose((byte) 7);
                }
                break;
            }
            default:
                break;
        }
    }
    public final void takeAction(byte type) {
        switch (type) {
            case 0: {
                // Standing on the target tile: the unit returns to pose 0 unless already in a
                // standing pose.
                if ((prevCol == row) && (prevRow == col)) {
                    if (!isStanding(pose)) {
                        setPose((byte) 0);
                    }
                } else if (waitTicks >= 60) {
                    worldX = (short) TileMap.tileToScreenX(prevCol, prevRow);
                    worldY = (short) TileMap.tileToScreenY(prevCol, prevRow);

                    setPose((byte) 0);

                    waitTicks = 0;
                } else {
                    boolean checkside = false;
                    // Looks up to 19 tiles along the four diagonals for the target. For example, a
                    // target 3 rows and 3 columns ahead matches the first test at i = 3, and the
                    // unit tries direction 1.
                    for (int i = 0; i < 20; i++) {
                        if ((prevRow - i == col)
                                && (prevCol - i == row)) {
                            if (tryMove((byte) 1)) {
                                // isDiagonalBlocked is true only when both tiles flanking the diagonal are
                                // blocked. A diagonal step is kept when at least one flank is
                                // open.
                                if (!isDiagonalBlocked(col, row, 1)) {
                                    checkside = true;
                                    break;
                                }
                            } else if (tryMoveEither((byte) 6, (byte) 0, (byte) 7, (byte) 1)) {
                                checkside = true;
                                break;
                            }

                            checkside = true;
                            break;
                        } else if ((prevRow + i == col)
                                && (prevCol + i == row)) {
                            if (tryMove((byte) 0)) {
                                if (!isDiagonalBlocked(col, row, 0)) {
                                    checkside = true;
                                    break;
                                }
                            } else if (tryMoveEither((byte) 4, (byte) 1, (byte) 5, (byte) 0)) {
                                checkside = true;
                                break;
                            }
                        } else if ((prevRow - i == col)
                                && (prevCol + i == row)) {
                            if (tryMove((byte) 2)) {
                                if (!isDiagonalBlocked(col, row, 2)) {
                                    checkside = true;
                                    break;
                                }
                            } else if (tryMoveEither((byte) 4, (byte) 1, (byte) 6, (byte) 0)) {
                                checkside = true;
                                break;
                            }
                        } else if ((prevRow + i == col)
                                && (prevCol - i == row)) {
                            if (tryMove((byte) 3)) {
                                if (!isDiagonalBlocked(col, row, 3)) {
                                    checkside = true;
                                    break;
                                }
                            } else if (tryMoveEither((byte) 7, (byte) 1, (byte) 5, (byte) 0)) {
                                checkside = true;
                                break;
                            }
                        }
                    }

                    // No diagonal move: first try the straight line when the target shares a
                    // column (codes 7 and 4) or a row (codes 6 and 5). Otherwise sidestep,
                    // recording the axis in facingPref.
                    if (!checkside) {
                        boolean moved = false;

                        if (prevRow == col) {
                            if (prevCol > row) {
                                if (TileMap.isWalkable(row + 1, col)) {
                                    setDirection((byte) 7);

                                    moved = true;
                                } else if (tryMoveEither((byte) 6, (byte) 1, (byte) 5, (byte) 1)) {
                                    moved = true;
                                }
                            } else if (prevCol < row) {
                                if (TileMap.isWalkable(row - 1, col)) {
                                    setDirection((byte) 4);

                                    moved = true;
                                } else if (tryMoveEither((byte) 6, (byte) 1, (byte) 5, (byte) 1)) {
                                    moved = true;
                                }
                            }
                        } else if (prevCol == row) {
                            if (prevRow > col) {
                                if (TileMap.isWalkable(row, col + 1)) {
                                    setDirection((byte) 6);

                                    moved = true;
                                } else if (tryMoveEither((byte) 4, (byte) 0, (byte) 7, (byte) 0)) {
                                    moved = true;
                                }
                            } else if (prevRow < col) {
                                if (TileMap.isWalkable(row, col - 1)) {
                                    setDirection((byte) 5);

                                    moved = true;
                                } else if (tryMoveEither((byte) 4, (byte) 0, (byte) 7, (byte) 0)) {
                                    moved = true;
                                }
                            }
                        }

                        // Still stuck: facingPref decides which axis to try again. When everything
                        // fails, findFreeDirection's -1 becomes direction 1 through setDirection.
                        if (moved == false) {
                            if (facingPref == 1) {
                                if (prevCol > row) {
                                    if (!tryMove((byte) 7)) {
                                        if (!tryMoveEither((byte) 6, (byte) 1, (byte) 5, (byte) 1)) {
                                            setDirection(findFreeDirection());
                                        }
                                    }

                                } else if (prevCol < row) {
                                    if (!tryMove((byte) 4)) {
                                        if (!tryMoveEither((byte) 6, (byte) 1, (byte) 5, (byte) 1)) {
                                            setDirection(findFreeDirection());
                                        }
                                    }
                                }
                            } else if (facingPref == 0) {
                                if (prevRow > col) {
                                    if (!tryMove((byte) 6)) {
                                        if (!tryMoveEither((byte) 4, (byte) 0, (byte) 7, (byte) 0)) {
                                            setDirection(findFreeDirection());
                                        }
                                    }
                                } else if (prevRow < col) {
                                    if (!tryMove((byte) 5)) {
                                        if (!tryMoveEither((byte) 4, (byte) 0, (byte) 7, (byte) 0)) {
                                            setDirection(findFreeDirection());
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // The pixel step is taken in whatever direction was last set, even when every
                    // walkability test failed.
                    stepDirection();

                    waitTicks++;
                }
                break;
            }
            case 1: {
                // On reaching the target, walking stops and the route is dropped. The next
                // waypoint, if any, becomes the target through moveToTile.
                if ((prevCol == row) && (prevRow == col)) {
                    GameCanvas.walking = false;
                    route.removeAllElements();

                    if (waypoints.size() == 0) {
                        break;
                    }

                    short[] nextSpot = (short[]) waypoints
                            .elementAt(0);

                    prevCol = nextSpot[0];
                    prevRow = nextSpot[1];

                    waypoints.removeElementAt(0);

                    if (TileMap.gameMode == 1)
                        moveToTile(nextSpot[1], nextSpot[0], false);
                    else if (TileMap.gameMode == 0) {
                        moveToTile(nextSpot[1], nextSpot[0], true);
                    }
                }

                boolean corner;
                // The path runs from (row, col) to (prevCol, prevRow) and is fetched only once per
                // new target.
                if (needRoute) {
                    route = TileMap.findPath(row, col, prevCol,
                            prevRow);

                    needRoute = false;
                }

                // 玩家自身：已进入攻击范围则停止寻路
                if (GameCanvas.instance.viewUnit.id == id) {

                    // A kind 5 viewed unit that cancelled its move and whose target is within
                    // skill range stops and flags a pending skill move.
                    if (kind == 5) {
                        if ((SkillBar.getInstance().moveCancelled) && (SkillBar.getInstance().isTargetInRange((byte) 2))) {
                            SkillBar.getInstance().pendingMove = true;

                            route.removeAllElements();
                            break;
                        }

                    } else if (GameCanvas.instance.proxyUnit.pathBlocked) {
                        Unit target = ObjectManager.target;
                        SkillBar.getInstance();
                        if (ObjectManager.isInRange(
                                target, SkillBar.reach + range
                                        + ObjectManager.target.range)) {
                            GameCanvas.instance.proxyUnit.following = true;
                            route.removeAllElements();
                            break;
                        }
                    }
                }

                if (route.size() > 0) {
                    GameCanvas.walking = true;
                    int last = route.size() - 1;
                    Segment mapDirectionInfo = (Segment) route.elementAt(last);

                    // The next cell's index is split by TileMap.height into column (remainder) and
                    // row (quotient). For example, height 50 and cell 1234 give column 34 and row
                    // 24.
                    int tx = mapDirectionInfo.cell % TileMap.height;
                    int ty = mapDirectionInfo.cell / TileMap.height;

                    // Standing on the cell removes it. Standing one tile away in any of eight
                    // directions faces that way. Any other position is treated as off-route and no
                    // step is taken.
                    if ((col == tx) && (row == ty)) {
                        route.removeElementAt(last);

                        corner = true;
                    } else if ((col == tx - 1) && (row == ty - 1)) {
                        setDirection((byte) 1);

                        corner = true;
                    } else if ((col == tx + 1) && (row == ty + 1)) {
                        setDirection((byte) 0);

                        corner = true;
                    } else if ((col == tx + 1) && (row == ty - 1)) {
                        setDirection((byte) 3);

                        corner = true;
                    } else if ((col == tx - 1) && (row == ty + 1)) {
                        setDirection((byte) 2);

                        corner = true;
                    } else if ((col == tx) && (row == ty - 1)) {
                        setDirection((byte) 7);

                        corner = true;
                    } else if ((col == tx) && (row == ty + 1)) {
                        setDirection((byte) 4);

                        corner = true;
                    } else if ((col == tx - 1) && (row == ty)) {
                        setDirection((byte) 6);

                        corner = true;
                    } else if ((col == tx + 1) && (row == ty)) {
                        setDirection((byte) 5);

                        corner = true;
                    } else {
                        corner = false;
                    }

                    // When the last segment is being walked and no waypoints remain, SkillBar is
                    // asked to refresh.
                    if ((last == 0) && (waypoints.size() == 0)) {
                        SkillBar.getInstance().wantsRefresh = true;
                    }
                } else {
                    // An empty route with waypoints pending takes the next waypoint and waits for
                    // the following tick to route to it.
                    if (waypoints.size() > 0) {

                        short[] nextSpot = (short[]) waypoints
                                .elementAt(0);

                        prevCol = nextSpot[0];
                        prevRow = nextSpot[1];

                        waypoints.removeElementAt(0);

                        if (TileMap.gameMode == 1) {
                            moveToTile(nextSpot[1], nextSpot[0],
                                    false);
                            break;
                        }
                        if (TileMap.gameMode == 0) {
                            moveToTile(nextSpot[1], nextSpot[0],
                                    true);
                        }
                        break;
                    }
                    GameCanvas.walking = false;
                    if (GameCanvas.pathPending) {
                        GameCanvas.addMessage("寻径进行中，请稍后！",
                                4);
                        GameCanvas.pathPending = false;
                    }
                    corner = false;
                }

                // Only a direction set this tick, or arrival on a cell, leads to a pixel step.
                if (corner) {
                    stepDirection();
                }
                break;
            }
            default:
                break;
        }
    }

    public void release() {

    }

    public final void setPose(byte pose) {
        // Auto-walk pose 23 cannot be replaced while auto-walking is on.
        if (autoWalking
                && (this.pose == 23)) {
            return;
        }

        // Switching between two standing poses is ignored, which keeps an idle loop from
        // restarting.
        if (isStanding(this.pose) && isStanding(pose)) {
            return;
        }

        // A kind 2 unit with comboCount 1 keeps an action pose of 4 or more until advanceFrame
        // resets it. Any other request clears the combo count.
        if (kind == 2) {
            if ((this.pose >= 4)
                    && (comboCount == 1)) {
                return;
            }
            comboCount = 0;
        }

        this.pose = pose;

        // A standing pose gives way to defaultPose, except for kind 2 ids below 1000. Then the
        // first status flag set picks its own standing pose; poisoned uses 26 or 30 by jadType.
        if (isStanding(this.pose)) {
            if (defaultPose != 9) {
                this.pose = defaultPose;
            }

            if ((kind == 2) && (typeId < 1000)) {
                this.pose = pose;
            }

            if (stunned) {
                this.pose = 22;
            } else if (frozen) {
                this.pose = 26;
            } else if (poisoned) {
                if (GameCanvas.jadType == 1) {
                    this.pose = 26;
                } else {
                    this.pose = 30;
                }
            } else if (silenced) {
                this.pose = 34;
            }
        }

        if (hasAltPose) {
            if (pose == 0) {
                this.pose = 8;
            } else if (pose == 1) {
                this.pose = 9;
            }
        }

        // pose 3 is the state 2 pose, and it zeroes hp.
        if (this.pose == 3) {
            hp = 0;
        }

        // Requested poses 0, 1 and 4 take status variants with precedence stunned, frozen,
        // poisoned, silenced. For example, frozen with request 1 gives 25, even when hasAltPose
        // first chose 9.
        if (stunned) {
            if (pose == 0) {
                this.pose = 5;
            } else if (pose == 1) {
                this.pose = 6;
            } else if (pose == 4) {
                this.pose = 21;
            }
        } else if (frozen) {
            if (pose == 0) {
                this.pose = 24;
            } else if (pose == 1) {
                this.pose = 25;
            } else if (pose == 4) {
                this.pose = 27;
            }
        } else if (poisoned) {
            if (pose == 0) {
                if (GameCanvas.jadType == 1) {
                    this.pose = 24;
                } else {
                    this.pose = 28;
                }
            } else if (pose == 1) {
                if (GameCanvas.jadType == 1) {
                    this.pose = 25;
                } else {
                    this.pose = 29;
                }
            } else if (pose == 4) {
                if (GameCanvas.jadType == 1) {
                    this.pose = 27;
                } else {
                    this.pose = 31;
                }
            }
        } else if (silenced) {
            if (pose == 0) {
                this.pose = 32;
            } else if (pose == 1) {
                this.pose = 33;
            } else if (pose == 4) {
                this.pose = 35;
            }
        }

        // Applied last, so auto-walking overrides every other choice for requested poses 0, 1 and
        // 4.
        if ((autoWalking) && ((pose == 0) || (pose == 1) || (pose == 4))) {
            this.pose = 23;
        }
    }

    /**
     * Unregisters the current state sprite and forgets it.
     */
    public final void closeDialog() {
        SpriteCache.removeEntry(activeDialog);
        activeDialog = null;
    }

    public final byte getState() {
        return state;
    }
    public final void advanceFrame() {
        // Kinds 0 and 5 step through their motion row and wrap to 0. A standing pose then returns
        // to pose 0, so standing animations play once.
        switch (kind) {
            case 0:
            case 5:
                if (++frame >= motionData[sortTable[pose][clampDirection(direction)]].length) {
                    frame = 0;

                    if (isStanding(pose)) {
                        setPose((byte) 0);
                    }
                }
                break;
            case 2:
            case 3:
            case 9:
            case 10:
                // Part-based units (typeId 1000 and up) wrap the same way. Standing poses end in
                // pose 0, and pose 3 stays on frame 0.
                if (typeId >= 1000) {
                    if (++frame >= motionData[sortTable[pose][clampDirection(direction)]].length) {
                        frame = 0;
                        if (isStanding(pose)) {
                            setPose((byte) 0);
                            break;
                        }
                        if (pose == 3) {
                            frame = 0;
                        }
                    }
                    break;
                }

                // Composite units wrap a stale frame before incrementing, because a pose change
                // may have shortened the row.
                if (frame >= ((short[]) getFrameList(typeId).elementAt(((short[]) sortList.elementAt(typeId))[pose * 3 + clampDirection(direction)])).length) {
                    frame = 0;
                }

                if (++frame >= ((short[]) getFrameList(typeId).elementAt(((short[]) sortList.elementAt(typeId))[pose * 3 + clampDirection(direction)])).length) {
                    frame = 0;

                    // At the end of the row, a standing pose returns to 0. Kind 2 with typeId 78
                    // or more in pose 3 becomes invisible, and a kind 2 action pose of 4 or more
                    // ends its combo and returns to pose 0.
                    if (isStanding(pose)) {
                        setPose((byte) 0);
                    } else if (pose == 3) {
                        if ((kind == 2) && (typeId >= 78)) {
                            visible = false;
                        }
                        break;
                    } else if ((kind == 2) && (pose >= 4)) {
                        comboCount = 0;
                        setPose((byte) 0);
                    }
                }
                break;
            default:
                break;
        }
    }
    /**
     * Pixel width of name in the game font, summed one character at a time. paint uses it to place
     * nameText and titleText.
     */
    public final int textWidth() {
        int totalWidth = 0;
        int length = name.length();
        for (int i = 0; i < length; i++) {
            totalWidth += GameCanvas.instance.gameFont
                    .charWidth(name.charAt(i));
        }
        return totalWidth;
    }

    /**
     * Makes the current tile the target and drops the route and waypoints, so both takeAction
     * modes see the unit as arrived.
     */
    public final void resetPath() {
        route.removeAllElements();

        waypoints.removeAllElements();

        prevCol = row;
        prevRow = col;

        // Diagonal codes 4..7 are replaced by GameData.randomInt(4) when the path is reset.
        if (direction >= 4) {
            direction = (byte) GameData.randomInt(4);
        }

        needRoute = false;
    }

    /**
     * The highest occupied effect slot decides: index 0 or no effect gives 0, 1..4 give 1, and
     * 5..9 give 2. For example, an effect only in slot 6 gives 2.
     */
    public final byte buffLevel() {
        byte level = 0;
        for (int i = effects.length - 1; i >= 0; i--) {
            if (effects[i] > 0) {
                level = (byte) i;
                break;
            }
        }

        return level == 0 ? 0 : level < 5 ? (byte) 1 : 2;
    }

    public final void clampHpMp() {
        // An invalid pair (negative hp, maxHp ≤ 0, or maxHp below hp) resets both to 1, and so for mp.
        // For example, hp 5 of 3 becomes 1 of 1.
        if ((hp < 0) || (maxHp <= 0) || (maxHp < hp)) {
            maxHp = 1;
            hp = 1;
        }

        if ((mp < 0) || (maxMp <= 0) || (maxMp < mp)) {
            maxMp = 1;
            mp = 1;
        }
    }
}
