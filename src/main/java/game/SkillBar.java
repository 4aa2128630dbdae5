/*
 * Controls the singleton unit that the device's keys and pointer steer, together with three bars
 * of nine action slots drawn at the bottom of the screen. Each slot is a colon-separated string.
 * Its field 0 selects a skill record ("0"), an item definition ("1"), a built-in command code from
 * 50 to 78 ("2"), or an empty slot ("-1"). Key polling in update and pointer handling in onMove
 * both feed activateSlot. That method either runs a built-in command, or passes the slot through
 * canCastSlot and then fires executeSkill at once or after a timed cast in state 100. Cooldowns
 * are end timestamps per slot, mirrored per record in the static itemCooldowns and itemTimers so
 * restoreTimers can rebuild them. paintBar draws the bar, and partyMembers holds up to ten party
 * units.
 */
package game;

import app.game.FormNode;
import app.game.Layout;
import app.game.UiRenderer;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.ui.CanvasGraphics;

import main.GameCanvas;
import main.GameData;
import main.GzipInflater;
import app.map.TileMap;
import game.sprite.SpriteCache;

/**
 * Position, state, pose, hp/mp and route fields come from Unit; kind 5 is set in the constructor
 * and again on every readState.
 */
public final class SkillBar extends Unit
{
    // 返回第一个按下的键减去偏移后的值，没有则返回-1
    private static byte firstPressedDir(
        byte[] keys,
        byte offset)
    {
        int length = keys.length;
        for (int i = 0; i < length; i++)
            if (GameCanvas.instance.isKeyHeld(
                    keys[i]))
                return (byte)(keys[i] - offset);
        return -1;
    }

    /**
     * Created by the first getInstance call; the constructor is private.
     */
    private static SkillBar instance;
    /**
     * Cooldown end times indexed like skillTable.records (see findSkillIndex). loadSkills
     * reallocates it zeroed, executeSkill writes it and restoreTimers copies it back into
     * cooldowns.
     */
    private static long[] itemCooldowns;
    /**
     * Skill records searched by exact name in findSkill and findSkillIndex. It is null until
     * loadSkills succeeds, and again after resetState with a kind other than 1.
     */
    public static RecordTable skillTable;
    /**
     * Item definitions searched by name; itemTimers is indexed the same way through findItemIndex.
     */
    public static Player[] itemDefs;
    /**
     * When set, the wantsRefresh branch of update turns toward the chosen target without opening
     * the left-click menu.
     */
    public static boolean autoWalk;
    public static boolean needsRefresh;
    /**
     * Item cooldown end times parallel to itemDefs, written by executeSkill for type "1" slots and
     * read by restoreTimers.
     */
    public static long[] itemTimers;
    /**
     * Id of the ground object most recently requested for pickup, stored right before the pickup
     * command is sent from tryPickUp or onMove.
     */
    public static long targetId;
    /**
     * Set to 0, 1 or 2 by built-in commands 60, 61 and 62 before the stance command is sent.
     */
    public static byte stance;
    /**
     * Four directions, each a list of three {dx, dy} unit steps. The first is the straight step
     * and the other two are diagonal fallbacks that stepToward tries in order. alignToGrid reuses
     * the same table with the steps doubled.
     */
    public static byte[][][] moveOffsets;
    /**
     * Key codes 10 to 13; subtracting 10 gives the direction index into moveOffsets used by
     * stepToward.
     */
    public static final byte[] attackKeys;
    /**
     * Key codes 1 to 9; subtracting 1 gives the slot index 0..8 on the displayed bar.
     */
    public static final byte[] moveKeys;
    /**
     * Static base reach added into the range-2 test of isTargetInRange; it is 30 until readState
     * overwrites it from the stream.
     */
    public static byte reach;
    /**
     * Cast time in milliseconds from canCastSlot (castTime seconds * 1000); 0 means the skill
     * fires at once.
     */
    public long castDuration;
    /**
     * Bar and slot kept for a timed cast; update passes them to executeSkill once the cast time
     * has elapsed.
     */
    public byte pendingTrIndex;
    public byte pendingIndex;
    /**
     * Copied from the entity by canCastSlot and rechecked with targetMatches on every state-100
     * tick, so a cast is dropped when its target requirement stops holding.
     */
    public byte targetPlacement;
    public byte targetMode;
    public long lastTick;
    /**
     * When true and a target other than this unit exists, update calls useSkill with pendingTr and
     * pendingIdx on every tick. This repeats attacks until the target is gone or the flag is
     * cleared.
     */
    public boolean pendingMove;
    /**
     * Set when useSkill finds the target out of range and starts a route toward it; cleared by a
     * key step, a successful attack or a menu.
     */
    public boolean moveCancelled;
    public int cursorX;
    public int cursorY;
    /**
     * Starts the slide animation in paintBar that switches to the next bar; set by key 0 or by a
     * press in the bottom-right corner in onMove.
     */
    public boolean highlight;
    /**
     * While true, paintBar blinks slots whose string ends in "背包"; built-in command 52 sends an
     * extra command and clears it.
     */
    public boolean bagMode;
    /**
     * Cell last reported by update, which sends a position command when col or row differs from
     * it, at most once per 1000 ms.
     */
    private short lastRow;
    private short lastCol;
    /**
     * Last step applied by stepToward, in world units, after diagonal scaling.
     */
    private int stepX;
    private int stepY;
    /**
     * Earliest currentTime at which useSkill may start another automatic attack or default-slot
     * cast.
     */
    private long nextActionTime;
    private byte keyIndex;
    /**
     * Arguments replayed by update while pendingMove is set; -1 keeps the replay on the default
     * slot (bar 0, slot 4).
     */
    private byte pendingTr;
    public byte pendingIdx;
    /**
     * canCastSlot refuses every slot while this is true.
     */
    private boolean busy;
    /**
     * Phase of the bar slide: false while slideOffset shrinks, true while it grows back.
     */
    private boolean blinkUp;
    private int blinkCounter;
    /**
     * Last pointer y from onMove; onTurnEnd sets it to -1.
     */
    private int mouseY;
    /**
     * The bar fill is progress / duration of the strip width; both come from readState, and
     * paintBar turns a zero duration into 1.
     */
    public int progress;
    public int duration;
    /**
     * update consumes this once: it targets this unit, then tries selectTarget(true).
     */
    boolean wantsRefresh;

    public byte trIndex; // 使用的tr
    public byte index; // 使用的技能
    public int spawnX;
    public int spawnY;
    public int spawnRange;
    public int energy;
    public byte skillPoints;
    public byte totalPoints;
    /**
     * Seconds between automatic default-slot uses in useSkill; 2 spaces them 2000 ms apart.
     */
    public byte delaySeconds;
    /**
     * currentTime when the timed cast began; paint and update measure elapsed time from it.
     */
    public long castStart;
    public byte tier = 0;
    public byte stage = 0;
    public byte attackMode;
    public byte pickupMode;
    private byte lastStage = 0;
    /**
     * Cooldown end times per [bar][slot]; a slot is ready when its value is at most
     * GameCanvas.currentTime. Slots holding the same string share one cooldown through
     * executeSkill.
     */
    public long[][] cooldowns;
    /**
     * Three bars of nine slots, each holding type:code and two more fields, plus an optional fifth
     * field. paintBar reads field 3 as the icon of an item slot and a fifth field "x" as a red
     * cross. "-1:-1:-1:-1" marks an empty slot.
     */
    public String[][] slots;
    /**
     * Party menu line; buildMenu fills $name, $pid, $id and $m for each member.
     */
    private String menuTemplate;
    /**
     * Milliseconds between plain attacks in useSkill.
     */
    public short attackInterval;
    /**
     * currentTime of the last position report; readState sets it too.
     */
    private long lastRefresh;
    /**
     * Pixels the slot row is drawn above the screen bottom. It is 21 at rest and is animated below
     * zero and back while highlight is set.
     */
    private int slideOffset;
    private boolean blinkOn;
    /**
     * Ten fixed entries, where null marks a free place. addUnit fills the first free one and
     * removeUnit clears one by id.
     */
    public Unit[] partyMembers;

    /**
     * Private; getInstance calls it once.
     */
    private SkillBar()
    {
        cooldowns = new long[3][9];
        slots = (new String[][] { {
                "-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1"
            }, {
                "-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1"
            }, {
                "-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1"
            }
        });
        menuTemplate = "<a pic='$pid' pl='min' cmd='r1:$m:$id' oc='setOpe(false)'>$name</a>`";
        attackInterval = 3000;
        lastRefresh = 0L;
        slideOffset = 21;
        blinkOn = false;
        kind = 5;
        partyMembers = new Unit[10];
        // Every slot starts with a cooldown end of 1000 ms, so slots are ready as soon as
        // currentTime passes 1000.
        for (int i = 0; i < cooldowns.length; i++)
            for (int j = 0; j < 9; j++)
                cooldowns[i][j] = 1000L;
    }

    static
    {
        moveOffsets = (new byte[][][] {
            {{
                    0, -1
                }, {
                    -1, -1
                }, { 1, -1
                }
            }, {{
                    0, 1
                }, {
                    -1, 1
                }, { 1, 1
                }
            }, {{
                    -1, 0
                }, {
                    -1, -1
                }, { -1, 1
                }
            }, {{
                    1, 0
                }, {
                    1, -1
                }, { 1, 1
                }
            }
        });
        attackKeys = new byte[] { 10, 11, 12, 13 };
        moveKeys = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9 };
        reach = 30;
    }

    /**
     * Lazily creates the single instance. Static helpers such as isAtTeleport read position from it,
     * not from their arguments.
     */
    public static SkillBar getInstance()
    {
        if (instance == null)
            instance = new SkillBar();
        return instance;
    }

    public static Entity findSkill(
        String name)
    {
        // Linear search by exact name. It returns null both when no table is loaded and when
        // nothing matches.
        if (skillTable != null)
        {
            for (int i = 0; i < skillTable.records.length; i++)
                if (skillTable.records[i].name.equals(name)) return skillTable.records[i];
            return null;
        }
        return null;
    }

    public static final void loadSkills(byte compressed[])
    {
        try
        {
            // The decompressed data starts with one byte, the record count given to RecordTable,
            // followed by the records that readRecords parses.
            byte data[] = (new GzipInflater()).decompress(compressed);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream dataStream = new DataInputStream(byteStream);
            skillTable = new RecordTable(dataStream.readByte());
            skillTable.readRecords(dataStream);
            dataStream.close();
            byteStream.close();
            // A fresh zeroed array sized to the new table, so earlier skill cooldown timestamps
            // are dropped on every reload.
            itemCooldowns = null;
            itemCooldowns = new long[skillTable.records.length];
            return;
        }
        catch (IOException e)
        {
            // On failure the error is printed and swallowed. If readRecords fails, skillTable
            // already refers to the new table while itemCooldowns keeps its previous contents.
            System.out.println("技能数据载入错误");
            e.printStackTrace();
        }
    }

    public static boolean targetMatches(
        byte placement,
        byte mode)
    {
        // Placements 0 and 1 need no target, so they pass in any mode. Otherwise mode 0 wants a
        // non-hostile target, mode 1 a hostile one, mode 2 passes even with no target, and other
        // modes fail. Example: placement 2 and mode 1 give true with a hostile target and false
        // with none.
        if (placement == 0 || placement == 1)
            return true;
        switch (mode)
        {
            case 0:
                if (ObjectManager.target != null && !ObjectManager.target.hostile) return true;
                break;
            case 1:
                if (ObjectManager.target != null && ObjectManager.target.hostile) return true;
                break;
            case 2:
                return true;
            default:
                break;
        }
        return false;
    }

    private static boolean isStanceCommand(
        short code)
    {
        // Codes 60 to 62 are the commands that set stance and carry their own slot cooldowns (20
        // s, 20 s and 5 s).
        return code == 60 || code == 61 || code == 62;
    }

    // 停在原地时，判断(i, j)是否处在某个传送点上
    public static boolean isAtTeleport(
        short i,
        short j)
    {
        // Compares row with prevCol and col with prevRow. stepToward and snapToTile write prevCol
        // from the same value as row and prevRow from the same value as col, so the test holds
        // while the unit has not changed cell since then. When it fails, the method returns false
        // without looking at labels.
        if (SkillBar.getInstance().row == SkillBar.getInstance().prevCol &&
                SkillBar.getInstance().col == SkillBar.getInstance().prevRow)
        {
            // Each label covers a 2 by 2 block: i must equal labelPositions[k][1] or one more, and
            // j must equal labelPositions[k][0] or one more. Example: label {5, 8} matches i 8 or
            // 9 with j 5 or 6. The first matching label wins.
            for (byte b = (byte)TileMap.labelPositions.length, k = 0; k < b; k++)
                if ((i == TileMap.labelPositions[k][1] || i == TileMap.labelPositions[k][1] + 1) &&
                        (j == TileMap.labelPositions[k][0] || j == TileMap.labelPositions[k][0] + 1))
                {
                    // Side effect: the matching label index is left in TileMap.doorIndex, even when
                    // the caller only probes a cell.
                    TileMap.doorIndex = k;
                    return true;
                }
        }
        else
            return false;
        return false;
    }

    public static int findSkillIndex(String name)
    {
        if (skillTable != null)
        {
            // The result indexes itemCooldowns, which loadSkills sizes to the same record array;
            // it is -1 for a missing name or table.
            for (int i = 0; i < skillTable.records.length; i++)
                if (skillTable.records[i].name.equals(name)) return i;
            return -1;
        }
        return -1;
    }

    public static int findItemIndex(String name)
    {
        if (itemDefs != null)
        {
            // The result indexes itemTimers; it is -1 for a missing name or list.
            for (int i = 0; i < itemDefs.length; i++)
                if (itemDefs[i].name.equals(name)) return i;
            return -1;
        }
        return -1;
    }

    public static boolean tryPickUp(Unit unit)
    { // 如果脚底有可捡的，拾起
        // Only kind-1 objects are checked, and they are cast to Beacon. The first active one on
        // the unit's exact cell is taken.
        for (int i = 0, k = ObjectManager.getObjectCount(); i < k; i++)
        {
            GameObject obj = ObjectManager.getObjectAt(i);
            if (obj.kind == 1 && obj.row == unit.row && obj.col == unit.col && ((Beacon)obj).isActive())
            {
                targetId = obj.id;
                GameCanvas.connection.sendCommand(0x6000018, null);
                // Keys are cleared so the press that started the pickup does not also trigger an
                // attack or slot on the next tick.
                GameCanvas.instance.clearKeys();
                ((Beacon)obj).resetPulse();
                // A true result makes useSkill stop before any targeting or attack.
                return true;
            }
        }
        return false;
    }

    public static Player findItem(String name)
    {
        if (itemDefs != null)
        {
            for (int i = 0; i < itemDefs.length; i++)
                if (itemDefs[i].name.equals(name)) return itemDefs[i];
            return null;
        }
        else
            return null;
    }

    public static void alignToGrid(Unit unit)
    { // 移到第一个不是传送点且可行走的相邻格子
        // found works as a flag to leave the outer loop after the first fitting cell.
        int found = 0;
        // Candidates are two cells away. A hit on a label also writes TileMap.doorIndex through
        // isAtTeleport. If no candidate fits, the unit is not moved.
        for (int i = 0; i < SkillBar.moveOffsets.length; ++i)
        {
            // isAtTeleport receives (col + 2dx, row + 2dy), while isWalkable and the tile
            // conversions receive row first. Directions are tried in moveOffsets order, straight
            // before diagonal.
            for (int j = 0; j < SkillBar.moveOffsets[i].length; ++j)
                if (!SkillBar.isAtTeleport((short)(unit.col + SkillBar.moveOffsets[i][j][0] * 2), (short)(unit.row + SkillBar.moveOffsets[i][j][1] * 2))
                        &&
                        TileMap.isWalkable((short)(unit.row + SkillBar.moveOffsets[i][j][1] * 2), (short)(unit.col + SkillBar.moveOffsets[i][j][0] * 2)))
                {
                    // The unit is placed by screen coordinates computed from the chosen cell, not
                    // by writing row and col directly.
                    unit.setTile(TileMap.tileToScreenX(unit.row + SkillBar.moveOffsets[i][j][1] * 2, unit.col + SkillBar.moveOffsets[i][j][0] * 2),
                            TileMap.tileToScreenY(unit.row + SkillBar.moveOffsets[i][j][1] * 2, SkillBar.moveOffsets[i][j][0] * 2 + unit.col));
                    TileMap.loaded = true;
                    found = 1;
                    break;
                }
            if (found == 1) break;
        }
    }

    private void stepToward(
        byte direction)
    {
        // Any key step cancels pending automatic attacks and the out-of-range chase.
        moveCancelled = false;
        pendingMove = false;
        setDirection(direction);
        setPose((byte)1);
        int j = 0;
        // First pass: the full stepSize[0] on both axes, trying the straight step and then the two
        // diagonals. The first reachable candidate is kept.
        for (int i = 0; i < 3; ++i)
            if (TileMap.canReach(worldX + SkillBar.moveOffsets[direction][i][0] * stepSize[0],
                    worldY + SkillBar.moveOffsets[direction][i][1] * stepSize[0], row, col))
            {
                stepX = SkillBar.moveOffsets[direction][i][0] * stepSize[0];
                stepY = SkillBar.moveOffsets[direction][i][1] * stepSize[0];
                j = 1;
                break;
            }
        // The second pass uses stepSize[1] for y, which readState sets to half of stepSize[0]. For
        // example, stepSize 8 tries a 4-unit vertical component.
        if (j == 0) for (int i = 0; i < 3; ++i)
            if (TileMap.canReach(worldX + SkillBar.moveOffsets[direction][i][0] * stepSize[0],
                    worldY + SkillBar.moveOffsets[direction][i][1] * stepSize[1], row, col))
            {
                stepX = SkillBar.moveOffsets[direction][i][0] * stepSize[0];
                stepY = SkillBar.moveOffsets[direction][i][1] * stepSize[1];
                j = 1;
                break;
            }
        // If neither pass finds a reachable step, the unit stays put, though direction and walking
        // pose are already set.
        if (j == 0)
            stepX = stepY = 0;
        int keyCount = 0;
        for (int i = 0; i < SkillBar.attackKeys.length; ++i)
            if (GameCanvas.instance.isKeyHeld(SkillBar.attackKeys[i])) keyCount++;
        // With two or more direction keys held, the step is scaled by √2/2 and truncated, so stepX
        // 8 becomes (int)(8 * 1.414 / 2) = 5. update calls this once per held key, so two keys
        // give two scaled steps per tick.
        if (keyCount > 1)
        {
            stepX = (int)((stepX * Math.sqrt(2)) / 2);
            stepY = (int)((stepY * Math.sqrt(2)) / 2);
        }
        // World position and draw offset move together.
        worldX += stepX;
        worldY += stepY;
        offsetX += stepX;
        offsetY += stepY;
        // prev and current are set to the same cell, so isAtTeleport treats the unit as standing
        // still right after a key step.
        prevRow = col = TileMap.screenToTileY(worldX, worldY);
        prevCol = row = TileMap.screenToTileX(worldX, worldY);
        // Queued waypoints from a pointer route are dropped, so keys take over from path
        // following.
        waypoints.removeAllElements();
    }

    /**
     * Checks every condition for casting a slot, in this order: state, readiness (points > 0),
     * slot cooldown, required pose, mana, target, range, busy. On success it records the cast time
     * and target requirements.
     */
    private boolean canCastSlot(
        byte index)
    {
        // Reads the slot from the displayed bar trIndex; callers pass only the slot index.
        String s = slots[trIndex][index];
        String temp = UiRenderer.getField(s, 0);
        String code = UiRenderer.getField(s, 1);
        Entity entity = null;
        // Type "1" looks up an item and any type ending in "0" looks up a skill. Other types, and
        // names not found, fail.
        if (temp.equals("1"))
            entity = findItem(code);
        else if (temp.endsWith("0"))
            entity = findSkill(code);
        else
            return false;
        if (entity == null) return false;
        // cost is compared with defaultPose unless it is -1. States 7 and 8 block casting even
        // where isActiveState allows it.
        if (isActiveState() && state != 7 && entity.points > 0
                && state != 8 && cooldowns[trIndex][index] <= GameCanvas.currentTime && (entity.cost == -1 || defaultPose == entity.cost) &&
                mp >= entity.manaCost() && targetMatches(entity.placement, entity.targetMode) && isTargetInRange(entity.skillKind) && !busy)
        {
            // These writes happen only on success. castTime seconds become milliseconds, for
            // example 2 → 2000, and the target requirements are saved for the state-100 checks.
            castDuration = entity.castTime * 1000;
            targetPlacement = entity.placement;
            targetMode = entity.targetMode;
            return true;
        }
        return false;
    }

    private void activateSlot(
        byte index)
    { // 使用第index技能
        // Slot indexes from 0 to 8 are handled; 9 and above are ignored.
        if (index < 9)
        {
            String s = slots[trIndex][index];
            String temp = UiRenderer.getField(s, 0);
            String code = UiRenderer.getField(s, 1);
            if (!temp.equals("-1")) // 本地判断是否有技能
            {
                // Type "2" holds a built-in command code; it bypasses canCastSlot and returns
                // after dispatch.
                if (temp.equals("2"))
                {
                    short v = Short.parseShort(code);
                    // Only the stance codes 60 to 62 wait for their slot's cooldown; other
                    // commands run whenever pressed.
                    if (!SkillBar.isStanceCommand(v) || cooldowns[trIndex][index] <= GameCanvas.currentTime)
                    {
                        // Most cases turn canvas interaction off with setActive(false) before
                        // sending a request. They also clear held keys so the same press does not
                        // repeat on the next tick.
                        switch (v)
                        {
                            case 50:
                                GameCanvas.instance.setActive(false);
                                if (getState() == 9)
                                    GameCanvas.connection.sendCommand(0x8000001, null);
                                else
                                    GameCanvas.connection.sendCommand(0x8000004, null);
                                GameCanvas.instance.clearKeys();
                                break;
                            case 51:
                                GameCanvas.instance.setActive(false);
                                GameCanvas.connection.sendCommand(0x11000009, null);
                                break;
                            case 52:
                                GameCanvas.instance.setActive(false);
                                GameCanvas.connection.sendCommand(0x6000000, null);
                                if (bagMode)
                                {
                                    GameCanvas.connection.sendCommand(0x6000001, "0:0");
                                    bagMode = false;
                                }
                                GameCanvas.instance.clearKeys();
                                break;
                            case 53:
                                GameCanvas.instance.setActive(false);
                                GameCanvas.connection.sendCommand(0x3000002, null);
                                GameCanvas.instance.clearKeys();
                                break;
                            case 54:
                                GameCanvas.instance.openTeamForm();
                                GameCanvas.instance.clearKeys();
                                break;
                            case 55:
                                GameCanvas.instance.setActive(false);
                                GameCanvas.connection.sendCommand(0x9000004, null);
                                GameCanvas.instance.clearKeys();
                                break;
                            case 56:
                                GameCanvas.instance.setActive(false);
                                GameCanvas.connection.sendCommand(0xB000005, null);
                                break;
                            case 57:
                                GameCanvas.instance.setActive(false);
                                GameCanvas.connection.sendCommand(0x17000000, null);
                                GameCanvas.instance.clearKeys();
                                break;
                            case 58:
                                // Cycles mode through 0..6 (6 wraps to 0) and shows the matching
                                // label from GameData.menuLabels[1].
                                mode = (byte)((mode + 1) % 7);
                                flagNone = 0;
                                GameCanvas.addMessage(GameData.menuLabels[1][mode], 4);
                                GameCanvas.instance.clearKeys();
                                break;
                            case 59: // 使用
                                useSkill(trIndex, index);
                                break;
                            case 60:
                                stance = 0;
                                GameCanvas.connection.sendCommand(0x6000019, null);
                                break;
                            case 61:
                                stance = 1;
                                GameCanvas.connection.sendCommand(0x6000019, null);
                                break;
                            case 62:
                                stance = 2;
                                GameCanvas.connection.sendCommand(0x6000019, null);
                                break;
                            case 63:
                                GameCanvas.instance.sendWorldMap();
                                GameCanvas.instance.clearKeys();
                                break;
                            case 64:
                                GameCanvas.instance.setActive(false);
                                GameCanvas.connection.sendCommand(0xC000003, null);
                                GameCanvas.instance.clearKeys();
                                break;
                            // Codes 65 to 68 step in direction v - 65 (0..3) like a direction key,
                            // but only when no screen is open. In state 9 they open the exit form
                            // instead.
                            case 65:
                            case 66:
                            case 67:
                            case 68:
                                if (GameCanvas.instance.getScreen() == null)
                                {
                                    if (state == 9)
                                    {
                                        GameCanvas.instance.loadFormByName("/xml/exitMin.xml");
                                        break;
                                    }
                                    stepToward((byte)(v - 65));
                                }
                                break;
                            case 69:
                                ObjectManager.setTarget(this, true);
                                break;
                            case 70:
                                GameCanvas.instance.setActive(false);
                                GameCanvas.connection.sendCommand(0xD000000, null);
                                GameCanvas.instance.clearKeys();
                                break;
                            case 71:
                                ObjectManager.cycleTarget();
                                if (this != ObjectManager.target) turnToward(this, ObjectManager.target);
                                GameCanvas.instance.clearKeys();
                                break;
                            case 72: // 队伍
                            {
                                if (partyMembers == null) ObjectManager.setTarget(this, true);
                                // The cycle list holds the non-null party members in array order,
                                // followed by this unit.
                                Vector vector = new Vector();
                                for (int k = 0; k < partyMembers.length; ++k)
                                    if (partyMembers[k] != null) vector.addElement(partyMembers[k]);
                                vector.addElement(this);
                                int start = -1;
                                if (ObjectManager.target != null) // 如果目标不在队伍和自己中,则指到自己
                                    if (findUnit(ObjectManager.target.id) == null && ObjectManager.target.id != getInstance().id)
                                    {
                                        ObjectManager.setTarget(getInstance(), true);
                                        break;
                                    }
                                    else // 在的话,要寻找在cycle中的坐标
                                    {
                                        // start becomes the list position of the current target,
                                        // which the check above guarantees is a member or this
                                        // unit.
                                        for (int k = vector.size(), pos = 0; pos < k; ++pos)
                                            if (((Unit)vector.elementAt(pos)).id == ObjectManager.target.id) start = pos;
                                        // Walks the list starting at the current target's position
                                        // (start). Every member still on the map and in range is set as
                                        // target in turn, so the last one visited stays selected.
                                        for (int k = vector.size(), step = 0; step < k; ++step)
                                        {
                                            Unit member = (Unit)vector.elementAt(
                                                    (start + step) % k);
                                            if (ObjectManager.findObject(member.id) != null && ObjectManager.isInRange(member, ObjectManager.targetRange))
                                                ObjectManager.setTarget(member, true);
                                        }
                                    }
                                break;
                            }
                            case 73:
                                GameCanvas.instance.setActive(false);
                                GameCanvas.connection.sendCommand(0x15000008, ":");
                                GameCanvas.instance.clearKeys();
                                break;
                            case 74:
                                if (getInstance().pet != null)
                                    GameCanvas.connection.sendCommand(0x20000001, ":");
                                else
                                    GameCanvas.connection.sendCommand(0x20000000, ":");
                                GameCanvas.instance.clearKeys();
                                break;
                            case 75:
                                if (getInstance().pet != null)
                                    GameCanvas.connection.sendCommand(0x2000000E, null);
                                GameCanvas.instance.clearKeys();
                                break;
                            case 76:
                                if (ObjectManager.target != null && ObjectManager.target.kind == 0)
                                    GameCanvas.connection.sendCommand(0x23000001, "1:" + ObjectManager.target.id);
                                GameCanvas.instance.clearKeys();
                                break;
                            case 77:
                                GameCanvas.connection.sendCommand(0x20000010, "");
                                GameCanvas.instance.clearKeys();
                                break;
                            case 78:
                                GameCanvas.connection.sendCommand(0x20000011, "");
                                GameCanvas.instance.clearKeys();
                                break;
                            default:
                                break;
                        }
                        // After a stance command, every slot on any bar holding the same string
                        // gets a new cooldown from its code. Codes 60 and 61 wait 20 s and 62
                        // waits 5 s; for example, currentTime 50000 becomes 70000 for code 60.
                        if (SkillBar.isStanceCommand(v))
                            for (int i = 0; i < slots.length; i++)
                                for (int j = 0; j < 9; j++)
                                    if (slots[trIndex][index].equals(slots[i][j]))
                                    {
                                        String slot = slots[i][j];
                                        UiRenderer.getField(slot, 0);
                                        short command = Short.parseShort(UiRenderer.getField(slot, 1));
                                        switch (command)
                                        {
                                            case 50:
                                                cooldowns[i][j] = GameCanvas.currentTime + 60000L;
                                                break;
                                            case 60:
                                            case 61:
                                                cooldowns[i][j] = GameCanvas.currentTime + 20000L;
                                                break;
                                            case 62:
                                                cooldowns[i][j] = GameCanvas.currentTime + 5000L;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                    }
                    return;
                }
                // Bar 0 slot 4 is the default action slot that useSkill uses for key 14 and target
                // clicks, so it goes through useSkill's targeting and range logic.
                if (trIndex == 0 && index == 4)
                {
                    useSkill((byte)0, (byte)4);
                }
                else
                {
                    // Other skill and item slots are cast only when canCastSlot passes. On failure
                    // nothing is sent and the keys are not cleared.
                    if (canCastSlot(index)) // 其他技能
                    {
                        // Instant skills fire now. Timed ones enter state 100, and update fires
                        // them once clockTime - castStart reaches castDuration.
                        if (castDuration == 0L)
                        {
                            // The same command is sent before an instant cast and when a timed
                            // cast starts; executeSkill then sends its own command.
                            GameCanvas.connection.sendCommand(0x7000004, null);
                            executeSkill(trIndex, index);
                            endCast();
                        }
                        else
                        {
                            pendingTrIndex = trIndex;
                            pendingIndex = index;
                            castStart = GameCanvas.currentTime;
                            setState((byte)100);
                            GameCanvas.connection.sendCommand(0x7000004, null);
                        }
                        GameCanvas.instance.clearKeys();
                    }
                }
            }
        }
    }

    private boolean isActiveState()
    {
        // States 7 and 8 are not excluded here; canCastSlot, onMove and paintBar test them
        // separately.
        if (!isVisible()) return false;
        if (state == 3 || state == 4 || state == 5 || state == 6 || state == 2) return false;
        return true;
    }

    private void useSkill(
        byte tr,
        byte index)
    {
        // The steps run in order and any early return ends the action: a pickup underfoot, then
        // selectTarget(false), then the menu for a non-hostile target.
        if (tryPickUp(this)) return;
        if (ObjectManager.selectTarget(false)) return;
        if (openLeftMenu()) return;
        turnToward(this, ObjectManager.target);
        // State 8 still allows the pickups, targeting and menus above but stops attacks.
        if (state == 8) return;
        // -1 arguments stand for the default slot, bar 0 slot 4. pendingTr and pendingIdx keep the
        // -1 so update's replay stays on the default.
        if (tr == -1)
        {
            pendingTr = -1;
            tr = 0;
        }
        else
            pendingTr = tr;
        if (index == -1)
        {
            pendingIdx = -1;
            index = 4;
        }
        else
            pendingIdx = index;
        // The slot type is read from bar tr, but the cast below goes through canCastSlot and
        // executeSkill with the displayed bar trIndex and slot 4.
        String s = slots[tr][index];
        String temp = UiRenderer.getField(s, 0);
        if (temp.equals("0") || temp.equals("1"))
        {
            // Automatic action needs a live hostile target other than this unit (state 2 is
            // excluded), and nextActionTime must have passed.
            if (ObjectManager.target != null && ObjectManager.target != this && ObjectManager.target.state != 2 && ObjectManager.target.hostile &&
                    nextActionTime < GameCanvas.currentTime)
            {
                // Overwrites the public index field with 4, which currentSkill later reads.
                this.index = 4;
                byte idx = this.index;
                if (canCastSlot(idx))
                {
                    if (castDuration == 0L)
                    {
                        GameCanvas.connection.sendCommand(0x7000004, null);
                        executeSkill(trIndex, idx);
                        endCast();
                    }
                    else
                    {
                        pendingTrIndex = trIndex;
                        pendingIndex = idx;
                        castStart = GameCanvas.currentTime;
                        setState((byte)100);
                        GameCanvas.connection.sendCommand(0x7000004, null);
                    }
                    GameCanvas.instance.clearKeys();
                }
                // The delay starts even when canCastSlot refuses, so a failed cast waits
                // delaySeconds * 1000 ms before the next try; pendingMove keeps update retrying.
                nextActionTime = GameCanvas.currentTime + delaySeconds * 1000;
                pendingMove = true;
            }
        }
        else
        {
            // Slots of other types, including empty ones, fall back to a plain attack with pose 2.
            setPose((byte)2);
            if (ObjectManager.target != null && ObjectManager.target != this && ObjectManager.target.state != 2 && ObjectManager.target.hostile &&
                    nextActionTime < GameCanvas.currentTime)
            {
                // Range 2 adds reach and the target's range (see isTargetInRange).
                if (isTargetInRange((byte)2))
                {
                    GameCanvas.connection.sendCommand(0x5000000, null); // 普通攻击
                    // Plain attacks repeat every attackInterval ms, 3000 by default.
                    nextActionTime = GameCanvas.currentTime + attackInterval;
                    // Sprite 163 is attached to the target with each plain attack.
                    SpriteCache.addSpriteFor(ObjectManager.target, 163);
                    pendingMove = true;
                    moveCancelled = false;
                }
                else
                {
                    // Out of range: a route toward the target's cell starts, with setRoute
                    // receiving col before row, and moveCancelled marks the chase.
                    moveCancelled = true;
                    setRoute(ObjectManager.target.col, ObjectManager.target.row, true);
                }
            }
        }
    }

    private boolean openLeftMenu()
    { // 左键菜单
        // Path and keys are reset first, even when the method then returns false.
        resetPath();
        GameCanvas.instance.clearKeys();
        if (ObjectManager.target != null && ObjectManager.target != this)
        {
            turnToward(this, ObjectManager.target);
            // Hostile targets return false so useSkill goes on to attack.
            if (ObjectManager.target.hostile) return false;
            // Kind 2 targets send a request instead of opening a menu.
            if (ObjectManager.target.kind == 2)
            {
                GameCanvas.connection.sendCommand(0xC000001, null);
                pendingMove = false;
                moveCancelled = false;
                return true;
            }
            String s = "";
            // Kind 0 targets get menu 1 when their variant equals this unit's and menu 2
            // otherwise, and kind 3 gets menu 3. Other kinds keep the empty string and still load
            // it.
            if (ObjectManager.target.kind == 0)
                s = ObjectManager.target.variant == variant ? GameData.readResourceText("/xml/leftMenu1.xml") : GameData.readResourceText("/xml/leftMenu2.xml");
            else if (ObjectManager.target.kind == 3)
                s = GameData.readResourceText("/xml/leftMenu3.xml");
            // "$id" in the menu text becomes the target id before the form is loaded.
            InputStream is = UiRenderer.utf8Stream(UiRenderer.replaceAll(s, "$id", Long.toString(ObjectManager.target.id)));
            GameCanvas.instance.loadStream(is);
            pendingMove = false;
            moveCancelled = false;
            return true;
        }
        else
        {
            return false;
        }
    }

    public final void setCooldown(
        byte index,
        boolean onOff)
    {
        for (int i = 0; i < slots.length; i++)
            for (int j = 0; j < 9; j++)
            {
                // Matches type "2" slots whose code is 60 + index, so index 0..2 maps to codes
                // 60..62.
                if (UiRenderer.getField(slots[i][j], 0).equals("2") && Short.parseShort(UiRenderer.getField(slots[i][j], 1)) == index + 60)
                {
                    // Codes 60 and 61 wait 20 s and 62 waits 5 s; index 2 at currentTime 10000
                    // gives 15000.
                    switch (index)
                    {
                        case 0:
                        case 1:
                            cooldowns[i][j] = GameCanvas.currentTime + 20000L;
                            break;
                        case 2:
                            cooldowns[i][j] = GameCanvas.currentTime + 5000L;
                            break;
                        default:
                            break;
                    }
                    // onOff false makes the slot ready at once, overriding the value just set.
                    if (!onOff) cooldowns[i][j] = GameCanvas.currentTime;
                }
            }
    }

    @Override
    public final void onTick(
        int tick)
    {
    }

    @Override
    public final void onMove(
        int mx,
        int my)
    {
        mouseY = my;
        // Pointer input is ignored while a screen is open, while canvas interaction is off, while
        // the unit cannot act, or while it is auto-walking.
        if (GameCanvas.instance.getScreen() == null && GameCanvas.instance.isInteractive() && isVisible() && isActiveState() && !autoWalking)
        {
            // A press in the 30 by 50 pixel bottom-right corner starts the bar switch.
            if (my < GameCanvas.screenHeight && my >= GameCanvas.screenHeight - 50 && mx > GameCanvas.screenWidth - 30 && mx < GameCanvas.screenWidth)
                highlight = true;
            else if (my <= TileMap.viewHeight - 21 - 5)
            {
                // This is the map area above the bar (viewHeight - 26). Presses left of x 110 and
                // below screenHeight - 150 are skipped, and so is every press while the joystick
                // is active.
                if ((mx >= 110 || my <= GameCanvas.screenHeight - 150) && !GameCanvas.isJoystickActive())
                {
                    pendingMove = false;
                    moveCancelled = false;
                    int cell = TileMap.findNearestCandidate(TileMap.offsetX + mx, TileMap.offsetY + my); // 获得该点的格子坐标
                    // The packed result holds the column in the high 16 bits and the row in the
                    // low 16 bits: 0x00050003 gives col 5 and row 3.
                    short cellCol = (short)(cell >> 16);
                    short cellRow = (short)(cell & 0xFFFF);
                    GameObject obj = ObjectManager.findObjectAtCell(cellRow, cellCol);
                    if (obj == null)
                    {
                        // An empty cell gets a route and marker sprite 102 at the map point,
                        // unless the pointer is over buttons 1 to 3.
                        if (GameCanvas.hitTestButton(GameCanvas.pointerX, GameCanvas.pointerY) != 1 &&
                                GameCanvas.hitTestButton(GameCanvas.pointerX, GameCanvas.pointerY) != 2 &&
                                GameCanvas.hitTestButton(GameCanvas.pointerX, GameCanvas.pointerY) != 3)
                        {
                            setRoute(cellRow, cellCol, true);
                            SpriteCache.addSprite(TileMap.offsetX + mx, TileMap.offsetY + my, 102);
                        }
                    }
                    else if (obj == ObjectManager.target)
                    {
                        // Clicking the current target opens its menu, or attacks with the default
                        // slot when openLeftMenu returns false for a hostile target.
                        if (!openLeftMenu()) useSkill((byte)-1, (byte)-1);
                    }
                    else
                    {
                        // Kind 1 objects request a pickup without moving. Units within targetRange
                        // become the target, and farther ones start a route to their cell.
                        if (obj.kind == 1)
                        {
                            targetId = obj.id;
                            GameCanvas.connection.sendCommand(0x6000018, null);
                        }
                        else if (ObjectManager.isInRange((Unit)obj, ObjectManager.targetRange))
                        {
                            ObjectManager.setTarget((Unit)obj, true); // 设为目标
                            turnToward(this, (Unit)obj);
                        }
                        else
                        {
                            setRoute(cellRow, cellCol, true);
                            SpriteCache.addSprite(TileMap.offsetX + mx, TileMap.offsetY + my, 102);
                        }
                    }
                }
            }
            else if (my > GameCanvas.screenHeight - 21 && my < GameCanvas.screenHeight - 2 && isActiveState() &&
                    state != 7 &&
                    state != 8 &&
                    state != 9 &&
                    !GameCanvas.isJoystickActive() &&
                    mx > GameCanvas.sideBarWidth / 2 - 20 &&
                    mx < GameCanvas.screenWidth - GameCanvas.sideBarWidth / 2 + 20)
            {
                // The slot under the pointer is (mx - (sideBarWidth/2 - 10)) / (cellSize +
                // slotGap). With sideBarWidth 40, cellSize 20, slotGap 4 and mx 70 this is (70 -
                // 10) / 24 = 2. Slot 2 is painted from x 68, so hit areas sit 10 px left of the
                // drawn cells.
                index = (byte) ((mx -
                        (GameCanvas.sideBarWidth / 2 -
                            10)) / (GameCanvas.cellSize +
                        GameCanvas.slotGap));

                activateSlot(index);
            }
        }
    }

    public final void removeUnit(
        long id)
    {
        // Only the first member with the id is removed.
        for (int i = 0; i < 10; i++)
        {
            if (partyMembers[i] != null && partyMembers[i].id == id)
            {
                // The unit is hidden when it is still in ObjectManager and mode is 3 to 6; in
                // other modes it keeps its visibility.
                if (ObjectManager.findObject(id) != null &&
                        (mode == 3 ||
                        mode == 4 ||
                        mode == 5 ||
                        mode == 6))
                    partyMembers[i].visible = false;
                partyMembers[i] = null;
                break;
            }
        }
    }

    public final void addUnit(
        Unit unit)
    { // 加人
        // Fills the first free entry and makes the unit visible. With all ten entries taken the
        // unit is not added, and a unit already present can be added a second time.
        for (int i = 0; i < 10; i++)
            if (partyMembers[i] == null)
            {
                partyMembers[i] = unit;
                partyMembers[i].visible = true;
                break;
            }
    }

    @Override
    public final void readState(
        DataInputStream stream)
    {
        try
        {
            // Status flags are cleared before reading. The read order below is the record layout
            // and must match the sender field for field.
            stunned = (false);
            frozen = (false);
            silenced = (false);
            poisoned = (false);
            // Counts as a position report, so update waits 1000 ms before reporting a cell change.
            lastRefresh = GameCanvas.currentTime;
            progress = stream.readInt();
            duration = stream.readInt();
            id = stream.readLong();
            kind = 5;
            // Skill data is loaded for the new id before the rest of the record is read.
            GameCanvas.loadSkillData(id);
            variant = stream.readByte();
            flag = stream.readByte();
            colorIndex = stream.readByte();
            level = stream.readShort();
            name = stream.readUTF();
            hp = stream.readInt();
            mp = stream.readInt();
            maxHp = stream.readInt();
            maxMp = stream.readInt();
            state = stream.readByte();
            // State 2 is stored without setState; other states also go through setState.
            if (state != 2) setState(state);
            stepSize[0] = stream.readByte();
            // The secondary step is half the primary, for example 9 → 4; stepToward uses it for
            // vertical fallback steps.
            stepSize[1] = (byte)(stepSize[0] >> 1);
            defaultPose = stream.readByte();
            // Writes the static reach used by isTargetInRange.
            reach = stream.readByte();
            frameIndexes = GameData.parseCodes(stream.readUTF());
            for (int i = 0; i < frameIndexes.length; i++)
                System.out.print(frameIndexes[i] + " ");
            // Every state read empties the party and turns canvas interaction back on through
            // clearUnits.
            getInstance().clearUnits();
            // Height is the span of the frame offsets plus one text line height.
            height = (byte)(frameOffsetSpan(0, frameIndexes) + GameCanvas.lineHeight);
            // The unit is added to ObjectManager only when its id is absent, with idle pose and
            // direction 1, so repeated reads update fields without adding a second object.
            if (ObjectManager.findObject(id) == null)
            {
                setPose((byte)0);
                setDirection((byte)1);
                ObjectManager.addObject(this);
            }
            // If a read fails, the exception is ignored and the fields read before it keep their
            // new values.
            return;
        }
        catch (IOException e)
        {
        }
    }

    @Override
    public final void paint(
        CanvasGraphics g)
    {
        int vx = getViewX();
        int vy = getViewY();
        if (state == 100)
        {
            // 吟唱进度圈
            g.setRgb(0x47, 0x99, 0xF3);
            // Cast progress scaled to 380 at the end. With castDuration 2000, 380000 / 2000 = 190, so
            // after 1000 ms the value is 190 * 1000 / 1000 = 190. This class enters state 100 only
            // when castDuration is nonzero.
            g.fillArc(vx - 32, vy - 20, 64, 40, 180, (int)(((GameCanvas.currentTime - castStart) * (380000L / castDuration)) / 1000L));
        }
        // The unit is drawn after the cast arc, so it appears on top of it.
        super.paint(g);
    }

    /**
     * The range-2 limit is reach + 2 + the target's range, since range itself equals 2 there;
     * reach 30 and target range 8 give 40. Other range values pass without a check.
     */
    public final boolean isTargetInRange(
        byte range)
    {
        // Only range 2 is checked: the target must be within reach plus both body radii, for
        // example 30 + 8 + 8 = 46. Range 2 expects a non-null target.
        if (range == 2)
            if (!ObjectManager.isInRange(ObjectManager.target, reach + range + ObjectManager.target.range))
                return false;
        return true;
    }

    public final Unit findUnit(
        long id)
    {
        // Matches this unit first, then party members by id.
        if (id == this.id) return this;
        for (int i = 0; i < 10; i++)
            if (partyMembers[i] != null && partyMembers[i].id == id) return partyMembers[i];
        return null;
    }

    public final void snapToTile()
    { // 按世界坐标重算所在格子
        System.out.println("cx:" + worldX);
        System.out.println("cy:" + worldY);
        // The chained assignments make prevCol, extentY, lastCol and row equal, and prevRow,
        // extentX, lastRow and col equal. isAtTeleport then sees the unit as standing, and update
        // does not report this cell as a change.
        row = (lastCol = (extentY = (prevCol = TileMap.screenToTileX(worldX, worldY))));
        col = (lastRow = (extentX = (prevRow = TileMap.screenToTileY(worldX, worldY))));
        System.out.println("curcol:" + row);
        System.out.println("currow:" + col);
        TileMap.setMarker(row, col, true);
    }

    public final void resetState(
        byte kind)
    {
        // For any kind, this clears pending attacks, the chase, the popup arrays (five entries
        // each), the route and the waypoints.
        pendingMove = false;
        moveCancelled = false;
        popupTypes = new byte[5];
        popupValues = new int[5];
        popupOffsets = new byte[5];
        route.removeAllElements();
        waypoints.removeAllElements();
        // Kind 1 keeps names, tables and effects. Any other kind drops the skill and item tables
        // with their cooldown arrays, so lookups return null or -1 until they are loaded again.
        if (kind != 1)
        {
            nameText = null;
            titleText = null;
            skillTable = null;
            itemDefs = null;
            itemCooldowns = null;
            itemTimers = null;
            for (int i = 0, j = effects.length; i < j; i++)
                effects[i] = 0;
        }
    }

    public final void executeSkill(
        byte trIndex,
        byte index)
    { // 使用
        // Storing the bar and slot in the public fields also switches the bar that paintBar shows
        // to trIndex.
        System.out.println("trIndex:" + trIndex);
        System.out.println("index:" + index);
        this.trIndex = trIndex; // 使用的tr
        this.index = index; // 使用的技能
        String s = slots[trIndex][index];
        String temp = UiRenderer.getField(s, 0);
        String code = UiRenderer.getField(s, 1);
        // Items and skills place the effect by placement: 0 on this unit, 1 at its map point, 2
        // attached to the target, 3 at the target's map point. Placements 2 and 3 need a target.
        if (temp.equals("1"))
        {
            Player item = findItem(code);
            switch (item.placement)
            {
                case 0:
                    // Items with placement 0 attach to proxyUnit while in state 11 or 12.
                    if (state != 11 && state != 12)
                        SpriteCache.addSpriteFor(this, item.effectId);
                    else
                        SpriteCache.addSpriteFor(GameCanvas.instance.proxyUnit, item.effectId);
                    break;
                case 1:
                    SpriteCache.addSprite(getViewX() + TileMap.offsetX, getViewY() + TileMap.offsetY, item.effectId);
                    break;
                case 2:
                    SpriteCache.addSpriteFor(ObjectManager.target, item.effectId);
                    break;
                case 3:
                    SpriteCache.addSprite(ObjectManager.target.getViewX() + TileMap.offsetX, ObjectManager.target.getViewY() + TileMap.offsetY, item.effectId);
                    break;
                default:
                    break;
            }
        }
        else if (temp.equals("0"))
        {
            Entity entity = findSkill(code);
            switch (entity.placement)
            {
                case 0:
                    SpriteCache.addSpriteFor(this, entity.effectId);
                    break;
                case 1:
                    SpriteCache.addSprite(getViewX() + TileMap.offsetX, getViewY() + TileMap.offsetY, entity.effectId);
                    break;
                case 2:
                    SpriteCache.addSpriteFor(ObjectManager.target, entity.effectId);
                    break;
                case 3:
                    SpriteCache.addSprite(ObjectManager.target.getViewX() + TileMap.offsetX, ObjectManager.target.getViewY() + TileMap.offsetY,
                            entity.effectId);
                    break;
                default:
                    break;
            }
        }
        // Sent on every execution, including slot types that fall through without a sprite.
        GameCanvas.connection.sendCommand(0x7000001, null);
        // Every slot on any bar holding exactly the same string gets the same cooldown, so copies
        // of a skill on several bars cool down together. A copy changed by an ":x" suffix no
        // longer matches.
        for (int i = 0; i < slots.length; i++)
            for (int l = 0; l < 9; l++)
            {
                String slotText = slots[trIndex][index];
                String temp1 = UiRenderer.getField(slotText, 0);
                String v1 = UiRenderer.getField(slotText, 1);
                if (slots[trIndex][index].equals(slots[i][l]))
                {
                    // cooldown is in seconds; 5 gives now + 5000. The timestamp is also stored per
                    // table record so restoreTimers can reapply it.
                    if (temp1.equals("0"))
                        cooldowns[i][l] = itemCooldowns[findSkillIndex(v1)] = GameCanvas.currentTime + (findSkill(v1).cooldown * 1000);
                    else if (temp1.equals("1")) cooldowns[i][l] = itemTimers[findItemIndex(v1)] = GameCanvas.currentTime + (findItem(v1).cooldown * 1000);
                }
            }
    }

    public final void paintBar(
        CanvasGraphics g)
    {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight); // 设置裁剪区
        // Slide animation, one step per paint: slideOffset goes 21 → 11 → 1 → -9. At -9 the bar
        // index advances (2 wraps to 0), then it climbs 1 → 11 → 21, where highlight ends.
        if (highlight)
        {
            // 显示TR
            if (blinkUp)
            {
                slideOffset += 10;
                if (slideOffset >= 20)
                {
                    highlight = false;
                    blinkUp = false;
                }
            }
            else
                slideOffset -= 10;
            if (slideOffset <= 0)
            {
                blinkUp = true;
                trIndex++;
                if (trIndex > 2) trIndex = 0;
            }
        }
        g.setColor(0);
        // A black band 25 px tall lies behind the bar, then the 21 px palette fill is drawn over
        // it.
        g.fillRect(0, GameCanvas.screenHeight - 21 - 4, GameCanvas.screenWidth, 25);
        g.setColor(FormNode.palettes[FormNode.typeTag][7]);
        g.fillRect(0, GameCanvas.screenHeight - 21, GameCanvas.screenWidth, 21);
        if (!GameCanvas.compactMode)
        {
            GameCanvas.drawHelper.drawIcon(g, 1, 0, GameCanvas.screenHeight - 21 - 3, 0);
            GameCanvas.drawHelper.drawIcon(g, 1, GameCanvas.screenWidth - GameCanvas.drawHelper.glyphWidth(1), GameCanvas.screenHeight - 21 -
                    3, GameData.FLIP_X);
        }
        // A zero duration becomes 1 with progress 0, so the division below cannot divide by zero
        // and the strip shows empty.
        if (duration == 0)
        {
            duration = 1;
            progress = 0;
        }
        int blockSize = (GameCanvas.screenWidth - 30) / 10; // 分解为 多个块（顺便留边距）
        // With screenWidth 240, blockSize is 21 and the strip is 210 px wide starting at x 15.
        // Progress 1 of duration 3 fills 70 px, each 1 px column blended along the gradient.
        long total = blockSize * 10;
        if (progress < duration) total = total * progress / duration;
        for (int i = 0; i < total; i++)
        {
            int color = FormNode.blendColor(0xFA02FF, 0x74FFFD, i, (int)(total));
            g.setColor(color);
            g.fillRect((GameCanvas.screenWidth - blockSize * 10 >> 1) + i, GameCanvas.screenHeight - 21 - 4, 1, 2);
        }
        g.setColor(FormNode.palettes[FormNode.typeTag][10]);
        // Draws blockSize tick boxes 10 px apart over the strip.
        for (int i = 0; i < blockSize; i++)
            g.drawRect((GameCanvas.screenWidth - blockSize * 10 >> 1) + i * 10, GameCanvas.screenHeight - 21 - 5, 10, 3);
        // 线
        g.drawLine(20, GameCanvas.screenHeight - 21 - 1, GameCanvas.screenWidth - 20, GameCanvas.screenHeight - 21 - 1);
        // Offset that centres an 18 px icon in a cell; cellSize 24 gives 3.
        byte skillIcon = (byte)((GameCanvas.cellSize - 18) >> 1);
        byte slide = -1;
        // When the pointer rests on the bar row and no drag is active, a cursor image marks the
        // slot under it. In an unusable state the method returns here and the slots are not drawn.
        if (!InputState.dragging && GameCanvas.pointerPos[1] > GameCanvas.screenHeight - 21 && GameCanvas.pointerPos[1] < GameCanvas.screenHeight - 2)
        {
            if (!isActiveState() || state == 7 || state == 8 || state == 9) return;
            if (GameCanvas.pointerPos[0] > GameCanvas.sideBarWidth / 2 && GameCanvas.pointerPos[0] < GameCanvas.screenWidth - GameCanvas.sideBarWidth / 2)
            {
                // Same slot formula as onMove, so the cursor marks the slot a press would
                // activate.
                slide =
                        (byte)((GameCanvas.pointerPos[0] - (GameCanvas.sideBarWidth / 2 - 10)) / (GameCanvas.cellSize + GameCanvas.slotGap));
                int curX = (GameCanvas.sideBarWidth / 2) + (GameCanvas.cellSize + GameCanvas.slotGap) * slide;
                // 画光标图片
                g.drawImage(GameCanvas.instance.ball1Image,
                        curX + skillIcon +
                        1 + 8,
                        GameCanvas.screenHeight - slideOffset +
                        skillIcon +
                        1 - 32,
                        3);
            }
        }
        for (int i = 0, length = slots[0].length; i < length; i++)
        {
            /** 开始坐标 */
            int startX = (GameCanvas.sideBarWidth / 2) + (GameCanvas.cellSize + GameCanvas.slotGap) * i;
            String s = slots[trIndex][i];
            String temp = UiRenderer.getField(s, 0);
            String code = UiRenderer.getField(s, 1);
            // Field 3 is the icon id for item slots, and field 4 is the "x" error marker.
            String iconCode = UiRenderer.getField(s, 3);
            String cooType = UiRenderer.getField(s, 4);
            g.drawRect(startX, GameCanvas.screenHeight - slideOffset, GameCanvas.cellSize + 3, GameCanvas.cellSize);
            // 画图标
            if (!temp.equals("-1")) // 本地判断是否有技能
            {
                if (temp.equals("0"))
                {
                    Entity entity = findSkill(code);
                    if (entity != null)
                    {
                        GameCanvas.drawHelper.drawIcon(g, entity.iconId, startX + skillIcon + 2, GameCanvas.screenHeight - slideOffset +
                                skillIcon + 1, 0);
                        // 划到预览技能
                        if (i == slide)
                            GameCanvas.drawHelper.drawIcon(g, entity.iconId, startX + skillIcon, GameCanvas.screenHeight - slideOffset + skillIcon + 4 -
                                    41, 0);
                    }
                    else
                    {
                        // A skill missing from the table empties the slot and saves the slots at
                        // once, during painting.
                        slots[trIndex][i] = "-1:-1:-1:-1";
                        GameCanvas.saveSkillSlots();
                    }
                }
                else if (temp.equals("1")) // 自定义技能图标
                {
                    // Item slots draw the icon id stored in field 3, so they still show when the
                    // item definition is missing.
                    short v = Short.parseShort(iconCode);
                    GameCanvas.drawHelper.drawIcon(g, v, startX + skillIcon + 2, GameCanvas.screenHeight - slideOffset + skillIcon +
                            1, 0);
                    // 划到预览技能
                    if (i == slide)
                        GameCanvas.drawHelper.drawIcon(g, v, startX + skillIcon, GameCanvas.screenHeight - slideOffset + skillIcon + 4 -
                                41, 0);
                    Player item = findItem(code);
                    if (item == null && !slots[trIndex][i].endsWith(":x")) slots[trIndex][i] += ":x"; // 尾加X
                }
                else if (temp.equals("2")) // 通用技能
                {
                    int acc = 0;
                    // Built-in codes index GameData.skillEntries from 50, so code 58 reads entry
                    // 8. Icon ids 7, 10, 28 and 29 are drawn 2 px lower and further right.
                    int line = Integer.parseInt(GameData.skillEntries[Short.parseShort(code) - 50][1]);
                    if (line == 7 || line == 10 || line == 28 ||
                            line == 29) acc = 2;
                    GameCanvas.drawHelper.drawIcon(g, Integer.parseInt(GameData.skillEntries[Short.parseShort(code) - 50][1]), startX + skillIcon + acc + 2, GameCanvas.screenHeight - slideOffset +
                            skillIcon + acc, 0);
                    // 划到预览技能
                    if (i == slide)
                        GameCanvas.drawHelper.drawIcon(g, Integer.parseInt(GameData.skillEntries[Short.parseShort(code) - 50][1]), startX + skillIcon + acc, GameCanvas.screenHeight -
                                slideOffset +
                                skillIcon + acc + 3 - 41, 0);
                }
                if (cooType.equals("x"))
                {
                    int color = g.getColor();
                    g.setColor(0xFF0000);
                    // 画红叉代表发生错误
                    g.drawLine(startX, GameCanvas.screenHeight - slideOffset, GameCanvas.cellSize + startX, GameCanvas.screenHeight -
                            slideOffset +
                            GameCanvas.cellSize);
                    g.drawLine(startX + 1, GameCanvas.screenHeight - slideOffset, startX + 1 + GameCanvas.cellSize, GameCanvas.screenHeight -
                            slideOffset +
                            GameCanvas.cellSize);
                    g.drawLine(startX, GameCanvas.screenHeight - slideOffset + GameCanvas.cellSize, GameCanvas.cellSize + startX, GameCanvas.screenHeight -
                            slideOffset);
                    g.drawLine(startX + 1, GameCanvas.screenHeight - slideOffset + GameCanvas.cellSize, startX + 1 + GameCanvas.cellSize, GameCanvas.screenHeight -
                            slideOffset);
                    g.setColor(color);
                }
            }
            // Cooldown sweeps are drawn for skills, items and stance commands; an empty slot
            // parses as -1 and gets none.
            if (temp.equals("0") || temp.equals("1") || SkillBar.isStanceCommand(Short.parseShort(code)))
            {
                // The default 20000 ms matches codes 60 and 61, while 50 uses 60000 and 62 uses
                // 5000, the same values activateSlot assigns.
                long cooldown = 20000L;
                if (temp.equals("0"))
                {
                    Entity entity = findSkill(code);
                    if (entity != null) cooldown = entity.cooldown * 1000;
                }
                else if (temp.equals("1"))
                {
                    Player item = findItem(code);
                    if (item != null) cooldown = item.cooldown * 1000;
                }
                else if (temp.equals("2"))
                {
                    if (Short.parseShort(code) == 50)
                        cooldown = 60000L;
                    else if (Short.parseShort(code) == 62)
                        cooldown = 5000L;
                }
                // 技能时间
                int startY = GameCanvas.screenHeight - slideOffset;
                // unit is milliseconds per degree: 20000 gives 55, and 11000 ms remaining draws a
                // 200-degree sector that shrinks to nothing as the cooldown ends.
                int unit = (int)(cooldown / 360L);
                long remaining = cooldowns[trIndex][i] - GameCanvas.currentTime;
                int angle = 0;
                if (remaining <= 0L) angle = 0;
                else
                    angle = (int)(remaining / unit);
                if (angle > 0)
                {
                    int savedColor = g.getColor(); // 保存现有分量
                    g.setColor(0x4799F3);
                    int clipX = g.getClipX();
                    int clipY = g.getClipY();
                    int clipWidth = g.getClipWidth();
                    int clipHeight = g.getClipHeight();
                    // The clip is narrowed to the cell interior so the oversized arc fills only
                    // the slot, then the previous clip is restored.
                    g.setClip(startX + 1, GameCanvas.screenHeight - slideOffset + 1, GameCanvas.cellSize + 2, GameCanvas.cellSize - 1);
                    // 按剩余冷却时间画扇形
                    g.fillArc(startX - 2, startY - 2, GameCanvas.cellSize + 4, GameCanvas.cellSize + 4, 0, angle);
                    g.setClip(clipX, clipY, clipWidth, clipHeight);
                    g.setColor(savedColor); // 还原
                }
            }
            // 画背包闪烁
            if (bagMode)
            {
                // Only slot strings whose last two characters are "背包" blink.
                if (s.substring(s.length() - 2).equals("背包"))
                {
                    if (blinkOn)
                    { // 亮色
                        g.setColor(0xFFFF);
                        g.drawRect(startX, GameCanvas.screenHeight - slideOffset, GameCanvas.cellSize, GameCanvas.cellSize);
                    }
                    // The counter wraps at 10000 and toggles blinkOn on every fourth step. It
                    // advances once per matching slot per paint.
                    if (blinkCounter < 10000)
                        blinkCounter++;
                    else
                        blinkCounter = 0;
                    if (blinkCounter % 4 == 0) blinkOn = !blinkOn;
                }
                g.setColor(FormNode.palettes[FormNode.typeTag][10]);
            }
        }
        g.setColor(0);
    }

    public final boolean containsUnit(
        Unit unit)
    {
        // Compares references, not ids.
        for (int i = 0; i < 10; i++)
            if (partyMembers[i] == unit) return true;
        return false;
    }

    /**
     * At most one of the player and the party members ends up marked as the party leader.
     */
    public final void markLeader(
        long id)
    {
        if (id == this.id)
            partyLeader = true;
        else
            partyLeader = false;
        // An id that matches nobody clears the flag on the player and on all members.
        for (int i = 0; i < 10; i++)
            if (partyMembers[i] != null)
            {
                if (partyMembers[i].id == id)
                    partyMembers[i].partyLeader = true;
                else
                    partyMembers[i].partyLeader = false;
            }
    }

    public final void paintUnits(
        CanvasGraphics g)
    {
        int shifted = 0;
        for (int i = 0; i < 10; i++)
            if (partyMembers[i] != null)
            {
                // Once the message queue has entries, names shift down by Layout.lineHeight + 4
                // px; the info block drawn below does not shift.
                if (GameCanvas.messageQueue.size() > 0) shifted = 1;
                g.setColor(0x1F37EB);
                String name = partyMembers[i].name;
                // Names longer than two characters are cut to two characters plus "..".
                if (partyMembers[i].name.length() > 2) name = partyMembers[i].name.substring(0, 2) + "..";
                // 画队员名字
                g.drawString(name, 39, buffLevel() * 11 + 20 + i * 25 + (shifted == 1 ? Layout.lineHeight + 4 : 0) +
                        GameCanvas.instance.topOffset, 20);
                // Rows are 25 px apart by array position, so a freed entry leaves an empty row;
                // buffLevel() adds 11 px per level above the list.
                GameCanvas.instance.drawUnitInfo(g, partyMembers[i], 0, GameCanvas.instance.topOffset + (i + 1) * 25 + buffLevel() * 11, 3);
            }
    }

    public final boolean hasParty()
    {
        for (int i = 0; i < 10; i++)
            if (partyMembers[i] != null) return true;
        return false;
    }

    public final void clearUnits()
    { // 清除队伍
        // Clearing the party also turns canvas interaction back on and drops leader status.
        GameCanvas.instance.setActive(true);
        for (int i = 0; i < 10; i++)
            partyMembers[i] = null;
        if (partyLeader) partyLeader = false;
        needsRefresh = false;
    }

    public final String buildMenu(
        String menuStyle)
    {
        StringBuffer sb = new StringBuffer();
        // An 80 by 100 form wrapper holding one template line per non-null member, in array order.
        sb.append("<form pl='fw' w='80' h='100'>");
        for (int i = 0; i < 10; i++)
            if (partyMembers[i] != null)
            {
                String line = UiRenderer.replaceAll(
                        menuTemplate,
                        "$name",
                        partyMembers[i].name);
                // The leader gets picture 70, others -1.
                if (partyMembers[i].partyLeader)
                    line = UiRenderer.replaceAll(
                            line,
                            "$pid",
                            "70");
                else
                    line = UiRenderer.replaceAll(
                            line,
                            "$pid",
                            "-1");
                // "$pid" is replaced before "$id" because "$pid" contains "$id"; in the other
                // order the picture placeholder would receive the id. For member 42 who is not
                // leader, with style "a", the line gets pic='-1' and cmd='r1:a:42'.
                line = UiRenderer.replaceAll(
                        line,
                        "$id",
                        Long.toString(partyMembers[i].id));
                line = UiRenderer.replaceAll(line, "$m", menuStyle);
                sb.append(line);
            }
        sb.append("</form>");
        return sb.toString();
    }

    @Override
    public final void update()
    {
        // While auto-walking, held keys are dropped every tick so they cannot interrupt the walk.
        if (autoWalking) GameCanvas.instance.clearKeys();
        switch (state)
        {
            case 0:
            case 1:
            case 7:
            case 8:
            case 10:
            case 17:
                // A position report needs 1000 ms since the last one and a cell different from
                // lastRow/lastCol. The stored cell updates even when the cell is not walkable and
                // nothing is sent.
                if (GameCanvas.currentTime - lastRefresh >= 1000L)
                    if (lastRow != col || lastCol != row)
                    {
                        lastRow = col;
                        lastCol = row;
                        if (TileMap.isWalkable(row, col) || autoWalking)
                        {
                            GameCanvas.connection.sendCommand(0x3000000, null);
                            lastRefresh = GameCanvas.currentTime;
                        }
                    }
                // Input is read only when no screen is open or the screen kind is "sm", when
                // interaction is on, and when the unit can act.
                if ((GameCanvas.instance.getScreen() == null ||
                        GameCanvas.instance.getScreen().kind.equals("sm")) &&
                        GameCanvas.instance.isInteractive() && isVisible() && isActiveState())
                {
                    keyIndex = firstPressedDir(
                            SkillBar.attackKeys, (byte)10);
                    if (keyIndex != -1)
                    {
                        // Every held direction key produces its own step, so two keys move
                        // diagonally with the scaled steps from stepToward.
                        int i = 0, j = SkillBar.attackKeys.length;
                        for (; i < j; i++)
                            if (GameCanvas.instance.isKeyHeld(
                                    SkillBar.attackKeys[i]))
                                stepToward((byte)(SkillBar.attackKeys[i] -
                                        10));
                    }
                    else if (GameCanvas.instance.isKeyHeld(
                            (byte)14))
                    {
                        // Key 14 runs the default action (bar 0, slot 4) through useSkill.
                        useSkill((byte)-1, (byte)-1);
                    }
                    else if (GameCanvas.instance.isKeyHeld(
                            (byte)16))
                    {
                        ObjectManager.cycleTarget();
                        if (this != ObjectManager.target) turnToward(this, ObjectManager.target);
                        GameCanvas.instance.clearKeys();
                    }
                    else
                    {
                        // Slot keys 1..9 activate slots 0..8 of the displayed bar, key 0 starts
                        // the bar switch and key 17 opens the target menu. With no key held and
                        // the cell unchanged, a moving pose returns to idle.
                        index = firstPressedDir(
                                SkillBar.moveKeys, (byte)1);
                        if (index != -1) // 使用技能
                            activateSlot(index);
                        else if (GameCanvas.instance.isKeyHeld(
                                (byte)0))
                            highlight = true;
                        else if (GameCanvas.instance.isKeyHeld(
                                (byte)17))
                            openLeftMenu();
                        else if (!isStanding(pose))
                            if (prevCol == row && prevRow == col) setPose((byte)0);
                    }
                    // Replays useSkill while pendingMove is set and a target other than this unit
                    // exists; losing the target clears both flags.
                    if (ObjectManager.target != null && ObjectManager.target != this)
                    {
                        if (pendingMove) useSkill(pendingTr, pendingIdx);
                    }
                    else
                    {
                        pendingMove = false;
                        moveCancelled = false;
                    }
                }
                // This unit becomes the target first, then selectTarget(true) may pick another.
                // Only when it succeeds does the unit turn toward it and, unless autoWalk is set,
                // open its menu.
                if (wantsRefresh)
                {
                    ObjectManager.setTarget(getInstance(), true);
                    wantsRefresh = false;
                    if (ObjectManager.selectTarget(true))
                    {
                        turnToward(this, ObjectManager.target);
                        if (!SkillBar.autoWalk) openLeftMenu();
                    }
                }
                // While walking or in one of the listed poses, standing on a teleport label in
                // subState 0 resets the game, sends two requests and stops walking. isAtTeleport
                // gets (col, row) here.
                if (GameCanvas.walking || pose == 1 || pose == 6 || pose == 25 ||
                        pose == 29 || pose == 25 || pose == 33)
                {
                    if (SkillBar.isAtTeleport(col, row) && GameCanvas.subState == 0)
                    {
                        setPose((byte)0);
                        GameCanvas.resetGame((byte)1);
                        GameCanvas.connection.sendCommand(0x3000000, null);
                        GameCanvas.connection.sendCommand(0x2000001, null);
                        GameCanvas.walking = false;
                        System.out.println("发送了要过地图的命令");
                    }
                }
                break;
            case 2:
                // The death form is loaded only when no "death" screen is found, so it does not
                // stack every tick, and paths are cleared so the unit does not move.
                if (GameCanvas.instance.findScreen("death") == null)
                    GameCanvas.instance.loadFormByName("/xml/deathatn.xml");
                resetPath();
                break; // 死亡了就不处理技能
            case 9:
                if (GameCanvas.instance.getScreen() == null)
                {
                    // In state 9, direction keys open the exit form, and slot keys work only for
                    // command 50 or the direction commands 65..68.
                    if (firstPressedDir(
                            SkillBar.attackKeys, (byte)10) != -1)
                        GameCanvas.instance.loadFormByName("/xml/exitMin.xml");
                    else
                    {
                        index = firstPressedDir(
                                SkillBar.moveKeys, (byte)1);
                        if (index != -1)
                        {
                            String s = slots[trIndex][index];
                            String temp = UiRenderer.getField(s, 0);
                            String code = UiRenderer.getField(s, 1);
                            if (temp.equals("2") && (Short.parseShort(code) == 50 ||
                                    Short.parseShort(code) == 65 ||
                                    Short.parseShort(code) == 66 ||
                                    Short.parseShort(code) == 67 ||
                                    Short.parseShort(code) == 68)) activateSlot(index);
                        }
                    }
                }
                resetPath();
                break;
            // Any movement, attack, target or slot key cancels the cast. Losing the target of a
            // skill placed on it (placement 2 or 3), or its requirement, also cancels it.
            case 100:// 吟唱中
                setPose((byte)4);
                // When the cast time elapses, the saved slot executes and state returns to 0. The
                // key checks below still run this tick, but endCast then has no effect.
                if (GameCanvas.currentTime - castStart >= castDuration)
                { // 吟唱后发送命令
                    executeSkill(pendingTrIndex, pendingIndex);
                    setState((byte)0);
                }
                keyIndex = firstPressedDir(
                        SkillBar.attackKeys, (byte)10);
                // A direction key steps first and then ends the cast.
                if (keyIndex != -1)
                {
                    stepToward(keyIndex);
                    endCast();
                }
                else if (GameCanvas.instance.isKeyHeld(
                        (byte)14))
                {
                    useSkill((byte)-1, (byte)-1);
                    endCast();
                }
                else if (GameCanvas.instance.isKeyHeld(
                        (byte)16))
                {
                    ObjectManager.cycleTarget();
                    endCast();
                }
                else
                {
                    byte slot = firstPressedDir(
                            SkillBar.moveKeys, (byte)1);
                    if (slot != -1)
                    {
                        endCast();
                        index = slot;
                        activateSlot(index);
                    }
                }
                // Parsed as (no target and placement > 1) or the requirement now failing.
                if (ObjectManager.target == null && targetPlacement > 1 || !targetMatches(targetPlacement, targetMode)) endCast();
                resetPath();
                break;
            default:
                // Other states only clear the path.
                resetPath();
                break;
        }
        // The base update is skipped whenever GameCanvas.subState is not 0.
        if (GameCanvas.subState == 0) super.update();
    }

    @Override
    public final void onTurnEnd()
    {
        mouseY = -1;
    }

    public final void saveCommand(
        String command)
    {
        String slotType = UiRenderer.getField(command, 0);
        String code = UiRenderer.getField(command, 1);
        String color = UiRenderer.getField(command, 2);
        String cooType = UiRenderer.getField(command, 3);
        // Writes into bar 0 slot 4, the default action slot, and saves at once. Fields after the
        // fourth are dropped, so an ":x" marker on the command is not copied.
        slots[0][4] = slotType + ":" + code + ":" + color + ":" + cooType;
        GameCanvas.saveSkillSlots();
    }

    public final Entity currentSkill()
    {
        // Reads the public trIndex and index, last set by a slot key, a bar press, useSkill (slot
        // 4) or executeSkill. The type must be exactly "0" for a skill here, while canCastSlot
        // accepts any type ending in "0".
        String s = slots[trIndex][index];
        String temp = UiRenderer.getField(s, 0);
        String code = UiRenderer.getField(s, 1);
        Entity entity = null;
        if (temp.equals("1"))
            entity = findItem(code);
        else if (temp.equals("0"))
            entity = findSkill(code);
        else
            return null;
        return entity;
    }

    public final void refreshReady()
    {
        // Only bars 0 and 1 are checked. Skills with points <= 0 get ":x" once.
        for (int i = 0; i < 2; i++)
            for (int j = 0; j < 9; j++)
            {
                String s = slots[i][j];
                String temp = UiRenderer.getField(s, 0);
                String code = UiRenderer.getField(s, 1);
                if (temp.equals("0"))
                {
                    Entity entity = findSkill(code);
                    // Appending ":x" adds a fifth field that paintBar draws as a red cross. The
                    // slot string then differs from copies without it, so executeSkill no longer
                    // shares cooldowns between them.
                    if (entity != null && entity.points <= 0 && !slots[i][j].endsWith(":x")) slots[i][j] += ":x";
                }
            }
    }

    public final void endCast()
    {
        // Only a cast in progress is ended; state is set to 0 directly rather than through
        // setState, and the pose returns to idle.
        if (state == 100)
        {
            state = 0;
            setPose((byte)0);
        }
    }

    public final void restoreTimers()
    {
        // With neither timer array loaded, bars 0 and 1 become ready while bar 2 keeps its values.
        if (itemCooldowns == null && itemTimers == null)
        {
            for (int i = 0; i < 2; i++)
                for (int j = 0, length = cooldowns[i].length; j < length; j++)
                    cooldowns[i][j] = GameCanvas.currentTime;
            return;
        }
        // Otherwise every slot is rebuilt: skills from itemCooldowns and items from itemTimers, by
        // table index. A name not found keeps the slot's current value, while a missing array, an
        // empty slot or a built-in command becomes ready at currentTime.
        int length1 = slots.length;
        for (int i = 0; i < length1; i++)
        {
            int length2 = slots[i].length;
            for (int j = 0; j < length2; j++)
            {
                String s = slots[i][j];
                String temp = UiRenderer.getField(s, 0);
                String code = UiRenderer.getField(s, 1);
                if (temp.equals("0"))
                    if (itemCooldowns != null)
                    {
                        int skillIdx = findSkillIndex(code);
                        if (skillIdx >= 0) cooldowns[i][j] = itemCooldowns[skillIdx];
                    }
                    else
                        cooldowns[i][j] = GameCanvas.currentTime;
                else if (temp.equals("1")) // 物品
                    if (itemTimers != null)
                    {
                        int itemIdx = findItemIndex(code);
                        if (itemIdx >= 0) cooldowns[i][j] = itemTimers[itemIdx];
                    }
                    else
                        cooldowns[i][j] = GameCanvas.currentTime;
                else
                    cooldowns[i][j] = GameCanvas.currentTime;
            }
        }
    }
}
