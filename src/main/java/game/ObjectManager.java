/*
 * Keeps the scene's objects in one shared static list, with side lists for cached, reserved and
 * pending event objects, and tracks the current target. updateAll calls each object's update, then
 * sets its visibility from the hero's state, SkillBar.mode and the object's kind. It then falls
 * back to the view unit as target when the target is gone, hidden or out of range. selectTarget
 * and cycleTarget filter candidates through isInRange and apply their pick through setTarget,
 * which also clears the hero's move flags and can recenter the view. Objects are matched by id
 * throughout, and the add, cache and reserve paths replace a same-id entry rather than adding a
 * second one.
 */
package game;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.ui.CanvasGraphics;
import main.GameCanvas;

/**
 * 对象管理器
 */
public final class ObjectManager {

    /**
     * Main list that updateAll, paintAll and the lookups walk in order. Many paths cast its
     * entries to Unit, so anything that is not kind 1 or 9 must be a Unit.
     */
    public static Vector objects = new Vector(10); // 对象列表

    /**
     * Filled only by cacheObject while connected, and capped by GameCanvas.monsterCacheLimit.
     */
    public static Vector cachedObjects = new Vector(10);   // 缓存对象列表

    /**
     * Filled only by reserveObject while connected, and capped by GameCanvas.playerCacheLimit.
     */
    public static Vector reservedObjects = new Vector(10); // 保留对象列表

    /**
     * Looked up by id through findPendingEvent; updateEvent and removePendingEvent act only on
     * entries that are Traps.
     */
    public static Vector pendingEvents = new Vector(10);     // 待处理事件列表

    /**
     * Radius in world units that selectTarget, cycleTarget and updateAll pass to isInRange, where
     * it is compared squared.
     */
    public static int targetRange = 80;  // 目标范围

    /**
     * Cleared by reset, and by removeObject when ids match. It may hold the view unit itself.
     */
    public static Unit target;

    // 获取指定索引的对象
    public static GameObject getObjectAt(int index) {
        // Only indexes at or past the end map to null; a valid index returns the element as
        // stored.
        return index < objects.size() ? (GameObject) objects.elementAt(index) : null;
    }

    // 查找指定ID的对象
    public static GameObject findObject(long id) {

        // Linear scan in list order, and the first object whose id matches is returned. addObject
        // keeps ids unique among the objects it adds.
        int objectCount = objects.size();

        GameObject foundObject;

        for (int i = 0; i < objectCount; ++i) {

            // 获取当前对象
            foundObject = (GameObject) objects.elementAt(i);

            // 检查ID是否匹配
            if (id == foundObject.id) {
                return foundObject;
            }
        }

        // Returned when the list is empty or no id matches.
        return null;
    }

    // 查找指定位置的对象
    public static GameObject findObjectAtCell(short cellX, short cellY) {

        // 定义偏移数组
        byte[][] offsets = new byte[][]
                {
                        {0, 0},
                        {-1, 0},
                        {0, -1},
                        {-1, -1},
                        {-2, -1},
                        {-1, -2},
                        {-2, -2},
                        {-3, -2},
                        {-2, -3},
                        {-3, -3}
                };

        // 获取对象数量
        int objectCount = objects.size();

        // 遍历对象数组
        for (int i = 0; i < objectCount; ++i) {

            // 获取当前对象
            GameObject foundObject = (GameObject) objects.elementAt(i);

            // 遍历偏移数组
            for (int j = 0, directionCount = offsets.length; j < directionCount; ++j) {

                // 检查是否，对象可见，且与指定位置匹配
                if (foundObject.visible && foundObject.row + offsets[j][0] == cellY && foundObject.col + offsets[j][1] == cellX) {

                    // offsets[j][0] is added to row and matched to cellY, and offsets[j][1] is added to col
                    // and matched to cellX. An object at row 5, col 5 is hit from cell x=3, y=2
                    // through {-3, -2}. The first visible object in list order wins.
                    return foundObject;
                }
            }
        }

        // Reached when no visible object, shifted by any of the ten offsets, lands on the cell.
        // Hidden objects never match.
        return null;
    }

    // 重置对象管理器
    public static void reset() {

        // 清空对象列表
        target = null;
        // The target is cleared first, then the three object lists. pendingEvents and targetRange
        // keep their contents.
        objects.removeAllElements();
        cachedObjects.removeAllElements();
        reservedObjects.removeAllElements();
    }

    // 更新事件
    public static void updateEvent(long oldId, long newId, int newLevel) {
        // 查找待处理事件
        GameObject event = findPendingEvent(oldId);

        // 检查事件是否存在，且为Trap类型
        if (event != null && event instanceof Trap) {
            // 更新事件ID
            event.id = newId;
            ((Trap) event).shape.spriteId = newLevel;
        }
    }

    // 设置目标
    public static void setTarget(Unit target, boolean reset) {

        // 检查目标是否存在且不是死亡玩家
        if (target != null && (!target.dead || target.state != 2)) {

            // 设置目标
            ObjectManager.target = target;

            // 重置步进方向
            SkillBar.getInstance().pendingMove = false;
            // Both flags are reset together whenever a target is accepted. A null target, or one
            // that is dead with state 2, leaves them and the target untouched.
            SkillBar.getInstance().moveCancelled = false;

            // 如果世界中存在玩家，则设置跟随状态为false
            if (GameCanvas.instance.proxyUnit != null) {
                // proxyUnit may be absent. Its following and pathBlocked flags are cleared only
                // when it exists.
                GameCanvas.instance.proxyUnit.following = false;
                GameCanvas.instance.proxyUnit.pathBlocked = false;
            }

            // 如果需要重置，则居中视图
            if (reset) {
                // selectTarget and cycleTarget pass true, so a new pick recenters the view. The
                // fallback in updateAll passes false.
                GameCanvas.instance.centerView();
            }

        }
    }

    /**
     * 添加对象到列表
     *
     * @param object 对象
     */
    public static void addObject(GameObject object) {

        // 检查列表大小是否超过200
        if (objects.size() < 200) {

            // 初始化临时对象
            GameObject tempObject = null;

            // 遍历列表中的对象
            for (int i = 0, size = objects.size(); i < size; ++i) {

                // Reached only while fewer than 200 objects are held. At 200 the new object is
                // dropped without replacing anything, even a same-id entry.
                tempObject = (GameObject) objects.elementAt(i);

                // The loop stops at the first same-id object. If none matches, tempObject ends as
                // the last element, so the check below compares ids again instead of testing only
                // for null.
                if (object.id == tempObject.id) {
                    break;
                }
            }

            // 如果已存在相同ID的对象，则移除该对象
            if (tempObject != null && object.id == tempObject.id) {
                // removeObject also clears the target when its id matches, and for kind 3 it drops
                // the Chariot's animator. The new object is then appended, so a replaced object
                // moves to the end of the update and paint order.
                removeObject(tempObject);
            }

            // 将对象添加到列表中
            objects.addElement(object);
        }
    }

    // 绘制所有对象
    public static void paintAll(CanvasGraphics g) {
        // 获取对象数量
        int objectCount = objects.size();

        // 遍历对象数组
        for (int i = 0; i < objectCount; ++i) {
            // 获取当前对象
            GameObject gameObject = (GameObject) objects.elementAt(i);

            // 检查对象类型为怪物，且对象有文本
            if (gameObject.kind == 2 && ((Creature) gameObject).showText) {
                // 绘制文本
                ((Creature) gameObject).renderLabel(g);
            }
        }
    }

    /**
     * 判断对象是否在范围内
     *
     * @param targetCenter 目标对象
     * @param range        范围
     * @return Boolean 是否在范围内
     */
    public static boolean isInRange(Unit targetCenter, int range) {

        // 检查目标对象是否为空或不可见，若是则返回 false
        if (targetCenter == null || !targetCenter.isVisible()) {
            // Null and hidden objects are rejected before any position is read.
            return false;
        }

        // 检查目标对象是否死亡，若死亡则返回 false
        if (targetCenter.dead && targetCenter.state == 2) {
            // Dead alone is not enough: an object that is dead with a state other than 2 still
            // counts.
            return false;
        }

        // 检查目标对象的类型，若为 9 或 10 则返回 false
        if (targetCenter.kind == 9 || targetCenter.kind == 10) {
            // Kinds 9 and 10 are never in range, whatever their position.
            return false;
        }

        // 检查目标对象的位置是否在屏幕内
        int screenX = targetCenter.getViewX();
        // getViewY also subtracts terrain height at the object's row and col times heightUnit. The
        // screen test therefore uses the raised position, while the distance below uses raw worldX
        // and worldY.
        int screenY = targetCenter.getViewY();
        // Both bounds are inclusive: 0 to screenWidth and 0 to screenHeight.
        if (screenX >= 0 && screenX <= GameCanvas.screenWidth && screenY >= 0 && screenY <= GameCanvas.screenHeight) {

            // 计算目标对象与中心对象的距离，若小于范围则返回 true
            int distance = Math.abs(targetCenter.worldX - GameCanvas.instance.viewUnit.worldX) * Math.abs(targetCenter.worldX - GameCanvas.instance.viewUnit.worldX) + Math.abs(targetCenter.worldY - GameCanvas.instance.viewUnit.worldY) * Math.abs(targetCenter.worldY - GameCanvas.instance.viewUnit.worldY);
            // Squared distance is compared with the squared range, so no square root is needed.
            // With range 80, dx 30 and dy 40 give 2500 < 6400, which is in range. dx 80 and dy 0
            // give 6400, which is not strictly less, so it is out.
            if (distance < range * range) {
                return true;
            }
        }

        // Also returned for objects on screen but too far, or inside the range but off screen.
        return false;
    }

    // 选择目标
    public static boolean selectTarget(boolean includeAdjacent) {

        // 保存当前目标
        Unit previousTarget = ObjectManager.target;

        // 获取中心对象
        Unit centerObject = GameCanvas.instance.viewUnit;

        // 初始化可选目标列表
        Vector select = new Vector();

        // 遍历所有对象
        int objectSize = objects.size();

        // found marks a candidate on the player's own cell, or, with includeAdjacent, a kind 2
        // candidate in the surrounding 3x3 cells. Such a match skips the direction search.
        boolean found = false;

        // The loop does not break, so a later match in list order overwrites an earlier one.
        Unit selectedObject = null;

        for (int i = 0; i < objectSize; ++i) {

            // 获取当前对象
            GameObject object = (GameObject) objects.elementAt(i);

            // This excludes the player itself, kinds 1 and 9, dead type 2 objects and anything
            // isInRange rejects. Every other object is cast to Unit.
            if ((!object.dead || object.state != 2) && object != centerObject && object.kind != 1 && object.kind != 9 && isInRange((Unit) object, targetRange)) {

                // 将对象添加到列表中
                select.addElement(object);

                // A same-cell match accepts any kind that passed the filter. The adjacency branch
                // runs only when the cells differ and requires kind 2.
                if (object.row == centerObject.row && object.col == centerObject.col) {
                    found = true;
                    selectedObject = (Unit) object;
                } else if (includeAdjacent && Math.abs(object.row - centerObject.row) <= 1 && Math.abs(object.col - centerObject.col) <= 1 && object.kind == 2) {
                    found = true;
                    selectedObject = (Unit) object;
                }

            }
        }

        if (!found) {

            int j;

            int targetSize;

            int bestScore;
            // 根据中心对象的面向偏好，选择目标
            switch (centerObject.direction) {
                // direction 0 keeps only candidates with smaller worldY, 1 larger worldY, 2
                // smaller worldX and 3 larger worldX. Any other value picks nothing.
                case 0:

                    // 遍历可选目标列表
                    targetSize = select.size();

                    // 遍历所有目标
                    bestScore = 1000000;
                    // Facing up or down doubles dx. Kind 2 multiplies the score by 3 and other
                    // live candidates by 10, while dead ones not in state 2 keep the raw score.
                    // For dx 10, dy 20 the raw score is 40: 120 for kind 2, 400 for another live
                    // kind, 40 if dead.
                    for (j = 0; j < targetSize; ++j) {

                        // 获取当前目标
                        Unit candidate = (Unit) select.elementAt(j);

                        if (!candidate.dead || candidate.state != 2) {

                            // 计算当前目标与中心对象的距离
                            int score = Math.abs(centerObject.worldX - candidate.worldX) * 2 + Math.abs(centerObject.worldY - candidate.worldY);

                            // 根据目标类型调整距离权重
                            if (candidate.kind == 2) {
                                score *= 3;
                            } else if (!candidate.dead) {
                                score *= 10;
                            }

                            // The strict comparison keeps the earlier candidate on a tie. A
                            // candidate with the same worldY as the player is never picked. A
                            // score of 1000000 or more can never win.
                            if (bestScore > score && centerObject.worldY > candidate.worldY) {
                                selectedObject = candidate;
                                bestScore = score;
                            }
                        }
                    }
                    break;
                // Same scoring as direction 0, with the half-plane flipped to larger worldY.
                case 1:

                    // 遍历可选目标列表
                    targetSize = select.size();

                    // 遍历所有目标
                    bestScore = 1000000;
                    for (j = 0; j < targetSize; ++j) {

                        Unit candidate = (Unit) select.elementAt(j);

                        if (!candidate.dead || candidate.state != 2) {
                            int score = Math.abs(centerObject.worldX - candidate.worldX) * 2 + Math.abs(centerObject.worldY - candidate.worldY);
                            if (candidate.kind == 2) {
                                score *= 3;
                            } else if (!candidate.dead) {
                                score *= 10;
                            }

                            if (bestScore > score && centerObject.worldY < candidate.worldY) {
                                selectedObject = candidate;
                                bestScore = score;
                            }
                        }
                    }
                    break;
                // Facing sideways swaps the weights so dy is doubled. dx 10, dy 20 scores 50
                // before the kind multiplier.
                case 2:

                    // 遍历可选目标列表
                    targetSize = select.size();

                    // 遍历所有目标
                    bestScore = 1000000;

                    for (j = 0; j < targetSize; ++j) {

                        // 获取当前目标
                        Unit candidate = (Unit) select.elementAt(j);

                        if (!candidate.dead || candidate.state != 2) {

                            // 计算当前目标与中心对象的距离
                            int score = Math.abs(centerObject.worldX - candidate.worldX) + Math.abs(centerObject.worldY - candidate.worldY) * 2;

                            // 根据目标类型调整距离权重
                            if (candidate.kind == 2) {
                                score *= 3;
                            } else if (!candidate.dead) {
                                score *= 10;
                            }

                            // 比较当前目标与中心对象的距离，选择距离较小的目标
                            if (bestScore > score && centerObject.worldX > candidate.worldX) {
                                selectedObject = candidate;
                                bestScore = score;
                            }
                        }
                    }
                    break;
                // Same scoring as direction 2, requiring a larger worldX.
                case 3:

                    // 遍历可选目标列表
                    targetSize = select.size();

                    // 遍历所有目标
                    bestScore = 1000000;

                    for (j = 0; j < targetSize; ++j) {

                        // 获取当前目标
                        Unit candidate = (Unit) select.elementAt(j);

                        if (!candidate.dead || candidate.state != 2) {

                            // 计算当前目标与中心对象的距离
                            int score = Math.abs(centerObject.worldX - candidate.worldX) + Math.abs(centerObject.worldY - candidate.worldY) * 2;

                            // 根据目标类型调整距离权重
                            if (candidate.kind == 2) {
                                score *= 3;
                            } else if (!candidate.dead) {
                                score *= 10;
                            }

                            // 比较当前目标与中心对象的距离，选择距离较小的目标
                            if (bestScore > score && centerObject.worldX < candidate.worldX) {
                                selectedObject = candidate;
                                bestScore = score;
                            }
                        }
                    }
                    break;
                default:
                    // selectedObject is already null here because found is false.
                    selectedObject = null;
            }
        }

        // With no directional pick, the old target is kept. If there was none, the player itself
        // becomes the pick, so selectedObject is never null below.
        if (selectedObject == null) {

            if (previousTarget == null) {
                selectedObject = centerObject;
            } else {
                selectedObject = previousTarget;
            }
        }

        // 切换目标
        if (previousTarget == null || previousTarget == centerObject) {
            // With no previous target, or the player as target, the pick is applied without
            // comparing distances. It may be the player itself.
            setTarget(selectedObject, true);
        } else if (!previousTarget.dead) {

            // A live previous target is only replaced by a strictly closer pick, without kind
            // multipliers. direction 0 or 1 doubles dx, 2 or 3 doubles dy, and any other value
            // doubles both. A dead previous target is never replaced here.
            int weightX;

            // 计算权重
            if (centerObject.direction == 2 || centerObject.direction == 3) {
                weightX = 1;
            } else {
                weightX = 2;
            }

            int weightY;

            if (centerObject.direction == 0 || centerObject.direction == 1) {
                weightY = 1;
            } else {
                weightY = 2;
            }

            // With direction 0, a previous target at dx 20, dy 5 scores 45 and a pick at dx 10,
            // dy 10 scores 30, so the pick wins. setTarget can still reject it, so the return
            // value reflects the real change.
            if (Math.abs(centerObject.worldX - previousTarget.worldX) * weightX + Math.abs(centerObject.worldY - previousTarget.worldY) * weightY > weightX * Math.abs(centerObject.worldX - selectedObject.worldX) + Math.abs(centerObject.worldY - selectedObject.worldY) * weightY) {
                setTarget(selectedObject, true);
            }
        }

        // 返回是否切换目标
        return ObjectManager.target != previousTarget;
    }

    // 获取对象数量
    public static int getObjectCount() {
        return objects.size();
    }

    // 移除待处理事件
    public static void removePendingEvent(long id) {

        // 查找指定ID的待处理事件
        GameObject event = findPendingEvent(id);

        // 检查事件是否存在，且为陷阱
        if (event != null && event instanceof Trap) {

            // 检查事件类型
            if (((Trap) event).placement == 0) {

                // 移除事件列表中的事件
                pendingEvents.removeElement(event);
            } else if (((Trap) event).placement == 1) {

                // 断开陷阱链接
                ((Trap) event).linked = null;

                // For placement 1 the link is broken on both sides before removal. Events with any
                // other placement, or events that are not Traps, stay in pendingEvents.
                GameObject foundObject = findObject(((Trap) event).linkId);
                if (foundObject != null) {
                    // findObject searches only objects, so the attachment is cleared only if the
                    // linked object is still in the main list.
                    foundObject.attachment = null;
                }

                // 移除事件列表中的事件
                pendingEvents.removeElement(event);
            }
        }
    }

    // 移除对象
    public static void removeObject(GameObject gameObject) {

        // 若为目标，则清除
        if (target != null && target.id == gameObject.id) {
            // Matched by id, not by reference, so removing any same-id object clears the target.
            target = null;
        }

        // 若为角色，则同时移除该角色的动画
        if (gameObject.kind == 3) {
            // Kind 3 is cast to Chariot. Its animator sits in the same list and is removed by
            // reference before the field is nulled.
            objects.removeElement(((Chariot) gameObject).animator);
            ((Chariot) gameObject).animator = null;
        }

        // Vector.removeElement removes only the first equal entry.
        objects.removeElement(gameObject);
    }

    // 设置所有对象活跃状态
    public static void setAllActive(boolean active) {

        // 获取对象数量
        int objectCount = objects.size();

        // 遍历对象数组
        for (int i = 0; i < objectCount; ++i) {

            // 获取当前对象
            GameObject object = (GameObject) objects.elementAt(i);

            // 设置对象活跃状态
            object.visible = active;
        }
    }

    // 获取待处理事件索引
    public static int indexOfPendingEvent(GameObject event) {

        // 遍历待处理事件列表
        int index = 0;
        // Entries are compared by id, not by reference, and the index of the first match is
        // returned. size() is read on every pass.
        while (index < pendingEvents.size()) {

            // 获取当前事件
            GameObject pendingEvent = (GameObject) pendingEvents.elementAt(index);

            // 检查事件ID
            if (pendingEvent.id == event.id) {

                // 返回索引
                return index;
            }

            // 递增索引
            ++index;
        }

        // 返回 -1 表示未找到
        return -1;
    }

    // 查找缓存对象
    public static GameObject findCachedObject(long id) {

        // 遍历缓存对象列表
        int cachedObjectCount = cachedObjects.size();
        // Returns the first entry with a matching id, or null if none matches.
        for (int i = 0; i < cachedObjectCount; ++i) {

            // 获取当前缓存对象
            GameObject cachedObject = (GameObject) cachedObjects.elementAt(i);

            // 检查缓存对象ID
            if (id == cachedObject.id) {

                // 返回缓存对象
                return cachedObject;
            }
        }

        // 返回 null 表示未找到
        return null;
    }

    /**
     * Walks objects from the current target's index with wraparound and picks the first in-range
     * object that is not kind 1 or 9 and whose id differs from the target's. The target must be
     * set, because target.id is read for each object visited.
     */
    public static void cycleTarget() {

        // 获取当前目标索引
        int targetIndex = objects.indexOf(ObjectManager.target);
        // A target missing from the list starts the walk at index 0.
        if (targetIndex < 0) {
            targetIndex = 0;
        }

        // 遍历对象数组
        int objectCount = objects.size();

        // With 5 objects and the target at index 3, the visit order is 3, 4, 0, 1, 2. The target's
        // own slot is visited first and skipped by id.
        for (int i = 0; i < objectCount; ++i) {

            // 计算当前对象索引
            int currentIndex = (targetIndex + i) % objectCount;

            // 获取当前对象
            GameObject currentObject = (GameObject) objects.elementAt(currentIndex);

            // 检查对象类型
            if ((currentObject.kind != 9) && (currentObject.kind != 1) && (currentObject.id != ObjectManager.target.id)) {

                // 检查对象范围
                if (isInRange((Unit) currentObject, targetRange)) {

                    // 设置目标
                    setTarget((Unit) currentObject, true);
                    // The walk stops at the first match even if setTarget rejects it. With no
                    // match the target is unchanged.
                    break;
                }

            }
        }

    }

    // 查找保留对象
    public static GameObject findReservedObject(long id) {

        // 遍历保留对象列表
        int reservedObjectCount = reservedObjects.size();

        // Returns the first entry with a matching id, or null if none matches.
        for (int i = 0; i < reservedObjectCount; ++i) {

            // 获取当前保留对象
            GameObject reservedObject = (GameObject) reservedObjects.elementAt(i);

            // 检查保留对象ID
            if (id == reservedObject.id) {

                // 返回保留对象
                return reservedObject;
            }
        }

        return null;
    }

    // 更新所有对象
    public static void updateAll() {

        // 遍历对象数组
        Enumeration elements = objects.elements();
        // Each object is updated, then its visibility is set. A continue skips the final visible =
        // true and leaves the value just assigned, or the earlier one, in place.
        while (elements.hasMoreElements()) {

            // 获取当前对象
            GameObject object = (GameObject) elements.nextElement();

            // 更新对象
            object.update();
            // Visibility is recomputed for each object right after its update. The hero
            // object hides only at type 11 or 12.
            if (object.id == SkillBar.getInstance().id) {

                if (object.state != 11 && object.state != 12) {
                    object.visible = true;
                } else {
                    object.visible = false;
                }

            } else {
                // Kind 9 objects are cast to Avatar, and visibility depends on whether their owner
                // is the hero.
                if (object.kind == 9) {
                    // A kind 9 object owned elsewhere shows only outside modes 2 to 6 and when its
                    // owner's type is not 10, 11 or 12. One owned by the hero follows that
                    // object's type 11 or 12.
                    if (((Avatar) object).ownerId != SkillBar.getInstance().id) {
                        if (SkillBar.mode != 3 && SkillBar.mode != 2 && SkillBar.mode != 4 && SkillBar.mode != 5 && SkillBar.mode != 6) {

                            // owner is dereferenced directly, so it must be set for every kind 9
                            // object not owned by the hero.
                            Unit owner = ((Avatar) object).owner;
                            if (owner.state != 11 && owner.state != 12 && owner.state != 10) {
                                object.visible = true;
                            } else {
                                object.visible = false;
                            }

                        } else {
                            object.visible = false;
                        }

                    } else if (SkillBar.getInstance().state == 12 || SkillBar.getInstance().state == 11) {
                        object.visible = false;
                    } else {
                        object.visible = true;
                    }
                } else {
                    // Kind 3 skips every check below and is always made visible.
                    if (object.kind != 3) {

                        // In mode 3, non-dead objects other than kinds 2, 3 and 10 stay visible
                        // only if the hero's findUnit knows their id. Dead ones and kinds 2 or 10
                        // go through the state checks that follow instead.
                        if (SkillBar.mode == 3 && object.kind != 3 && object.kind != 10 && object.kind != 2 && !object.dead) {

                            if (SkillBar.getInstance().findUnit(object.id) == null) {
                                object.visible = false;
                                continue;
                            }

                        } else if ((SkillBar.mode != 4 && SkillBar.mode != 5 && SkillBar.mode != 6) || object.kind == 2) {

                            // Outside modes 4 to 6, or for kind 2 in any mode, states 10, 11 and
                            // 12 hide the object.
                            if (object.state == 11 || object.state == 12 || object.state == 10) {
                                object.visible = false;
                                continue;
                            }

                            // 此情况下保持原有可见状态
                            if (object.typeId >= 78 && object.state == 2) {
                                // An object with typeId 78 or above in state 2 keeps whatever
                                // visibility it already had. For example, typeId 80 hidden earlier
                                // stays hidden.
                                continue;
                            }

                        } else if (SkillBar.getInstance().findUnit(object.id) == null) {

                            // In modes 4 to 6, objects other than kind 2 stay visible only if the
                            // hero's findUnit knows their id.
                            object.visible = false;
                            continue;

                        }

                    }

                    object.visible = true;
                }
            }

        }

        // 检查目标是否存在、可见且在范围内，否则以玩家为目标
        if (target == null || !target.isVisible() || !isInRange(target, targetRange)) {
            // When the player is the target, it stays while visible and on screen. Otherwise
            // setTarget runs again on each update and clears the hero's move flags each time.
            setTarget(GameCanvas.instance.viewUnit, false);
        }

    }

    // 缓存对象
    public static void cacheObject(GameObject object) {

        // 检查是否允许缓存
        if (GameCanvas.connected) {

            // 检查缓存对象列表是否超过限制
            if (cachedObjects.size() < GameCanvas.monsterCacheLimit) {

                // 检查缓存对象是否存在
                if (findCachedObject(object.id) != null) {

                    // 移除缓存对象
                    removeCachedObject(object.id);
                }

                // 添加缓存对象
                cachedObjects.addElement(object);
            }
        }
    }

    // 移除缓存对象
    public static void removeCachedObject(long id) {

        // 遍历缓存对象列表
        int listSize = cachedObjects.size();

        // Only the first match is removed. The break is needed because removeElementAt shifts
        // later entries, which makes listSize stale.
        for (int i = 0; i < listSize; ++i) {

            // 检查缓存对象ID
            if (id == ((GameObject) cachedObjects.elementAt(i)).id) {

                // 移除缓存对象
                cachedObjects.removeElementAt(i);
                break;
            }
        }
    }

    // 保留对象
    public static void reserveObject(GameObject object) {

        // 检查是否允许保留
        if (GameCanvas.connected) {

            // 检查保留对象列表是否超过限制
            if (reservedObjects.size() < GameCanvas.playerCacheLimit) {

                // 检查保留对象是否存在
                if (findReservedObject(object.id) != null) {

                    // 移除保留对象
                    removeReservedObject(object.id);
                }

                // 添加保留对象
                reservedObjects.addElement(object);
            }
        }
    }

    // 移除保留对象
    public static void removeReservedObject(long id) {

        // 遍历保留对象列表
        int reservedObjectCount = reservedObjects.size();
        // Removes only the first entry with a matching id and then stops, as in
        // removeCachedObject.
        for (int i = 0; i < reservedObjectCount; ++i) {

            // 检查保留对象ID
            if (id == ((GameObject) reservedObjects.elementAt(i)).id) {

                // 移除保留对象
                reservedObjects.removeElementAt(i);
                break;
            }
        }
    }

    /**
     * Does nothing while disconnected, and no list is changed either way.
     */
    public static void logObjectId(long id) {
        if (GameCanvas.connected) {
            // The id is sent as decimal text, and only while connected is set.
            GameCanvas.connection.sendCommand(0x1000021, "" + id);
        }

    }

    // 查找待处理事件
    private static GameObject findPendingEvent(long id) {

        // 遍历待处理事件列表
        int pendingEventCount = pendingEvents.size();

        // updateEvent and removePendingEvent use this lookup, so with duplicate ids only the first
        // entry is changed or removed.
        for (int i = 0; i < pendingEventCount; ++i) {

            // 获取当前待处理事件
            GameObject pendingEvent = (GameObject) pendingEvents.elementAt(i);

            // 检查待处理事件ID
            if (pendingEvent.id == id) {

                // 返回待处理事件
                return pendingEvent;
            }
        }

        // 返回 null 表示未找到
        return null;
    }
}
