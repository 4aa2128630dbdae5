/*
 * Drives one movable unit of kind 3 from server data, key input and pointer taps. readState fills
 * the unit from a DataInputStream the first time its id is unknown to ObjectManager, registers it
 * and creates its animator. Each update then turns held keys into steps, skill-bar slot actions,
 * target changes or the default action, and counts down a pending cast in state 100. onMove maps
 * taps either to map cells, for routing and targeting, or to a bar slot. SkillBar's singleton
 * fields (castDuration, castStart, the pending indices and the target filter) are written when a
 * cast starts and read back by update and paint.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import app.game.GameCanvas;
import app.game.UiRenderer;
import app.map.TileMap;
import game.sprite.SpriteCache;
import javax.microedition.ui.CanvasGraphics;

/**
 * Kind 3 is also the target kind for which openLeftMenu loads the leftMenu5 layout.
 */
public final class Chariot extends Unit {

	public Chariot() {
		kind = 3;
	}

	/**
	 * Last cell sent to the server. update compares it with col and row before sending a position
	 * sync.
	 */
	private short lastMapY;
	private short lastMapX;
	/**
	 * Time of the last position sync. readState also resets it, so the first sync waits at least
	 * 1000 ms after a read.
	 */
	private long lastSyncTime = 0;
	/**
	 * Copied from the proxy unit with the same id. It selects the keyboard branch of update and
	 * makes bar taps go to runMenuAction instead of runShortcutAction.
	 */
	boolean controlled;
	/**
	 * Milliseconds that must pass between two interactions with a dead target in defaultAction.
	 */
	private static short interactDelay = 3000;
	boolean waiting;
	private static byte pathLimit = 30;
	/**
	 * While set and a target other than this unit exists, update calls defaultAction again on
	 * every tick.
	 */
	public boolean following;
	/**
	 * Set only when defaultAction has to route toward an out-of-range target. Every other action
	 * clears it.
	 */
	public boolean pathBlocked;
	/**
	 * Null until the first readState for a new id. defaultAction and setTrailerCount dereference
	 * it.
	 */
	game.Follower animator;

	/**
	 * Direction returned by the last firstPressedDir call on the attack keys, or -1.
	 */
	private byte pendingStep;
	/**
	 * Offset applied by the last stepToward. It is zero when no candidate cell was reachable.
	 */
	private int stepDx;
	private int stepDy;
	private long nextInteractTime;

	/**
	 * Scans keys in array order and returns the first held key's code minus base, or -1 when none
	 * is held. Earlier entries therefore win. With base 10, a held key code of 12 gives direction
	 * 2.
	 */
	private static byte firstPressedDir(byte[] keys, byte base) {
		for (int i = 0; i < keys.length; i++) {
			if (main.GameCanvas.instance.isKeyHeld(keys[i])) {
				return ((byte) (keys[i] - base));
			}
		}

		return -1;
	}

	/**
	 * Returns true only when a live target other than this unit exists, and only then clears the
	 * follow flags. Kind 2 targets are just faced, without a menu. Kinds 0 and 3 get a menu layout
	 * whose $id placeholder is replaced by the target's id. The path and held keys are cleared in
	 * every case, including when false is returned.
	 */
	private boolean openLeftMenu() {
		resetPath();
		main.GameCanvas.instance.clearKeys();
		if (ObjectManager.target != null && ObjectManager.target != this) {
			turnToward(this, ObjectManager.target);
			if (!ObjectManager.target.dead) {
				if (ObjectManager.target.kind == 2) {
					following = false;
					pathBlocked = false;
					return true;
				} else {
					String content = "";
					if (ObjectManager.target.kind == 0) {
						content = main.GameData.readResourceText("/xml/leftMenu4.xml");
					} else if (ObjectManager.target.kind == 3) {
						content = main.GameData.readResourceText("/xml/leftMenu5.xml");
					}
					InputStream input = UiRenderer
							.utf8Stream(UiRenderer.replaceAll(content, "$id", Long.toString(ObjectManager.target.id)));
					main.GameCanvas.instance.loadStream(input);
					following = false;
					pathBlocked = false;
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Tries actions in a fixed order: a pick-up, then deselecting a self-target, then the target
	 * menu. Only when all three decline does it set animator pose 2 and, for a dead target whose
	 * interaction delay has passed, interact or walk toward it.
	 */
	private void defaultAction() {
		SkillBar.getInstance();
		if (!SkillBar.tryPickUp(this)) {
			if (this == ObjectManager.target) {
				ObjectManager.selectTarget(false);
			} else if (!openLeftMenu()) {
				animator.setPose((byte) 2);
				if (ObjectManager.target != null && ObjectManager.target != this && ObjectManager.target.dead
						&& nextInteractTime < GameCanvas.currentTime) {
					Unit current = ObjectManager.target;
					SkillBar.getInstance();
					if (ObjectManager.isInRange(current, SkillBar.reach)) {
						turnToward(this, ObjectManager.target);
						main.GameCanvas.connection.sendCommand(352321538, null);
						nextInteractTime = GameCanvas.currentTime + interactDelay;
						SpriteCache.addSpriteFor(ObjectManager.target, 75);
						// Keeping following set makes update repeat this action each tick while
						// the target stays selected.
						following = true;
						pathBlocked = false;
					} else {
						following = false;
						pathBlocked = true;
						// When out of range, the chariot walks to the target's cell instead.
						setRoute(ObjectManager.target.col, ObjectManager.target.row, true);
					}
				}
			}
		}
	}

	/**
	 * Direction is 0 to 3 and indexes moveOffsets. Each direction has three candidate unit
	 * offsets, tried in order, and the first one whose scaled position TileMap.canReach accepts is
	 * applied.
	 */
	private void stepToward(byte direction) {
		following = false;
		pathBlocked = false;
		setDirection(direction);
		setPose((byte) 9);
		boolean found = false;
		// try the three candidate offsets with the full step first
		for (int i = 0; i < 3; i++) {
			if (TileMap.canReach(worldX + SkillBar.moveOffsets[direction][i][0] * stepSize[0],
					worldY + SkillBar.moveOffsets[direction][i][1] * stepSize[0], row, col)) {
				stepDx = SkillBar.moveOffsets[direction][i][0] * stepSize[0];
				stepDy = SkillBar.moveOffsets[direction][i][1] * stepSize[0];
				found = true;
				break;
			}
		}
		// then with the half step on the vertical axis
		if (!found) {
			for (int i = 0; i < 3; i++) {
				if (TileMap.canReach(worldX + SkillBar.moveOffsets[direction][i][0] * stepSize[0],
						worldY + SkillBar.moveOffsets[direction][i][1] * stepSize[1], row, col)) {
					stepDx = SkillBar.moveOffsets[direction][i][0] * stepSize[0];
					stepDy = SkillBar.moveOffsets[direction][i][1] * stepSize[1];
					found = true;
					break;
				}
			}
		}
		// When no candidate is reachable the chariot stays put, but its cell is still recomputed
		// from the world position.
		if (!found) {
			stepDy = 0;
			stepDx = 0;
		}
		// The same step moves both the world position and the offset pair, so the two stay in
		// step.
		worldX += stepDx;
		worldY += stepDy;
		offsetX += stepDx;
		offsetY += stepDy;
		// As in readState, prevRow and col take the tile Y of the new position, and prevCol and
		// row take the tile X.
		prevRow = col = TileMap.screenToTileY(worldX, worldY);
		prevCol = row = TileMap.screenToTileX(worldX, worldY);
	}

	/**
	 * False for a hidden unit and for states 2 to 6. onMove and update accept input only when this
	 * returns true.
	 */
	private boolean isActiveState() {
		if (!isVisible()) {
			return false;
		}
		if (state == 3 || state == 4 || state == 5 || state == 6 || state == 2) {
			return false;
		}
		return true;
	}

	/**
	 * A slot string holds a type in field 0 and a code in field 1. Type 2 is an event number and
	 * type 1 a skill code. Paths that end in break, and skill casts that pass checkMenuAction,
	 * fall through to clearKeys. Early returns keep the held keys.
	 */
	private void runMenuAction(byte slot) {
		String code, slotType;
		code = SkillBar.getInstance().slots[SkillBar.getInstance().trIndex][slot];
		slotType = UiRenderer.getField(code, 0);
		code = UiRenderer.getField(code, 1);
		if (slotType.equals("2")) {
			short event = Short.parseShort(code);
			switch (event) {
			case 65:
			case 66:
			case 67:
			case 68:
				// Events 65 to 68 map to directions 0 to 3, so event 67 steps in direction 2.
				stepToward((byte) (event - 65));
				return;
			case 59:
				defaultAction();
				return;
			case 58:
				// Advances the mode by one modulo 3, so 2 wraps to 0, and shows the label for the
				// new mode.
				SkillBar.mode = (byte) ((mode + 1) % 3);
				flagNone = 0;
				main.GameCanvas.addMessage(main.GameData.menuLabels[1][mode], 4);
				return;
			case 64:
				main.GameCanvas.instance.setActive(false);
				main.GameCanvas.connection.sendCommand(201326595, null);
				break;
			case 63:
				main.GameCanvas.instance.sendWorldMap();
				break;
			case 73:
				main.GameCanvas.instance.setActive(false);
				main.GameCanvas.connection.sendCommand(352321536, null);
				break;
			default:
				return;
			}
		} else if (slotType.equals("1")) {
			// checkMenuAction must run first, because it sets the castDuration tested here.
			if (checkMenuAction(slot)) {
				if (SkillBar.getInstance().castDuration == 0) {
					main.GameCanvas.connection.sendCommand(117440516, null);
					SkillBar.getInstance().executeSkill(SkillBar.getInstance().trIndex, slot);
					SkillBar.getInstance().endCast();
				} else {
					SkillBar.getInstance().pendingTrIndex = SkillBar.getInstance().trIndex;
					SkillBar.getInstance().pendingIndex = slot;
					SkillBar.getInstance().castStart = GameCanvas.currentTime;
					setState((byte) 100);
					main.GameCanvas.connection.sendCommand(117440516, null);
				}
			} else {
				return;
			}
		} else
			return;
		main.GameCanvas.instance.clearKeys();
	}

	/**
	 * Accepts only a type 1 slot whose skill is known, has points, is off cooldown and matches the
	 * pose cost (-1 means any). There must also be enough mp, and the current target must pass the
	 * skill's filter and range check. When it accepts, it stores the cast time and target filter
	 * in SkillBar for the caller and for state 100.
	 */
	private boolean checkMenuAction(byte slot) {
		String code, slotType;
		code = SkillBar.getInstance().slots[SkillBar.getInstance().trIndex][slot];
		slotType = UiRenderer.getField(code, 0);
		code = UiRenderer.getField(code, 1);
		if (slotType.equals("1")) {
			Entity data = SkillBar.findSkill(code);
			if (data != null && data.points > 0
					&& SkillBar.getInstance().cooldowns[SkillBar.getInstance().trIndex][slot] <= GameCanvas.currentTime
					&& (data.cost == -1 || defaultPose == data.cost) && SkillBar.getInstance().mp >= data.manaCost()) {
				SkillBar.getInstance();
				if (SkillBar.targetMatches(data.placement, data.targetMode) && SkillBar.getInstance().isTargetInRange(data.skillKind)) {
					// castDuration is castTime seconds in ms, so a castTime of 2 gives 2000. A castTime of
					// 0 makes the caller execute the skill at once instead of entering cast state
					// 100.
					SkillBar.getInstance().castDuration = data.castTime * 1000;
					SkillBar.getInstance().targetPlacement = data.placement;
					SkillBar.getInstance().targetMode = data.targetMode;
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Same slot decoding as runMenuAction, but only event codes 58, 63 and 73 and skills have an
	 * effect. Movement events and the other commands are ignored here.
	 */
	private void runShortcutAction(byte slot) {
		String code, slotType;
		code = SkillBar.getInstance().slots[SkillBar.getInstance().trIndex][slot];
		slotType = UiRenderer.getField(code, 0);
		code = UiRenderer.getField(code, 1);
		if (slotType.equals("2")) {
			short event = Short.parseShort(code);
			switch (event) {
			case 58:
				SkillBar.mode = (byte) ((mode + 1) % 3);
				flagNone = 0;
				main.GameCanvas.addMessage(main.GameData.menuLabels[1][mode], 4);
				return;
			case 63:
				main.GameCanvas.instance.sendWorldMap();
				break;
			case 73:
				main.GameCanvas.instance.setActive(false);
				main.GameCanvas.connection.sendCommand(352321536, null);
				// Unlike runMenuAction, this case clears the keys itself and returns, skipping the
				// shared clearKeys below.
				main.GameCanvas.instance.clearKeys();
				return;
			default:
				return;
			}
		} else if (slotType.equals("1")) {
			if (checkMenuAction(slot)) {
				if (SkillBar.getInstance().castDuration == 0) {
					main.GameCanvas.connection.sendCommand(117440516, null);
					SkillBar.getInstance().executeSkill(SkillBar.getInstance().trIndex, slot);
					SkillBar.getInstance().endCast();
				} else {
					SkillBar.getInstance().pendingTrIndex = SkillBar.getInstance().trIndex;
					SkillBar.getInstance().pendingIndex = slot;
					SkillBar.getInstance().castStart = GameCanvas.currentTime;
					setState((byte) 100);
					main.GameCanvas.connection.sendCommand(117440516, null);
				}
			} else {
				return;
			}
		} else
			return;
		main.GameCanvas.instance.clearKeys();
	}

	/**
	 * Needs the animator, so it must not be called before the first readState for a new id.
	 */
	public final void setTrailerCount(byte count) {
		animator.count = count;
	}

	/**
	 * Last pointer y seen by onMove. onTurnEnd sets it to -1.
	 */
	private int pointerY;

	/**
	 * Highlights the skill bar when the last pointer position was within 35 px of the screen
	 * bottom and y is more than 6 px below it. With a 320 px screen, pointerY 300 and y 310
	 * qualify.
	 */
	@Override
	public final void onTick(int y) {
		if (pointerY > main.GameCanvas.screenHeight - 35 && y - pointerY > 6) {
			SkillBar.getInstance().highlight = true;
		}
	}

	/**
	 * Records the pointer y first, even when the tap is then ignored because a screen is open,
	 * input is inactive or the unit is hidden or busy.
	 */
	@Override
	public final void onMove(int px, int py) {
		pointerY = py;
		if (main.GameCanvas.instance.getScreen() != null || !main.GameCanvas.instance.isInteractive() || !isVisible()
				|| !isActiveState()) {
			return;
		}
		// Taps above the map view's bottom margin act on map cells. Taps in the bottom strip
		// select a bar slot.
		if (py <= TileMap.viewHeight - 5) {
			if (controlled) {
				following = false;
				pathBlocked = false;
				// The result packs the cell y in its high 16 bits and x in its low 16 bits, so
				// 0x00050003 gives y = 5 and x = 3.
				int map = TileMap.findNearestCandidate(TileMap.offsetX + px, TileMap.offsetY + py);
				int y = (short) ((map >> 16));
				int x = (short) (map & 0xFFFF);
				GameObject target = ObjectManager.findObjectAtCell((short) x, (short) y);
				if (target == null) {
					setRoute((short) x, (short) y, true);
					// Sprite 102 is placed at the tapped map point, not at the cell.
					SpriteCache.addSprite(TileMap.offsetX + px, TileMap.offsetY + py, 102);
				} else if (target == ObjectManager.target) {
					if (!openLeftMenu()) {
						if (SkillBar.getInstance().isTargetInRange((byte) 2)) {
							defaultAction();
						} else {
							// When the current target is out of range, the route goes to the cell
							// two columns and one row past the tapped one.
							x += 2;
							y++;
							setRoute((short) x, (short) y, true);
						}
					}
				} else if (target.kind != 1 && ObjectManager.isInRange((Unit) target, ObjectManager.targetRange)) {
					ObjectManager.setTarget((Unit) target, true);
					turnToward(this, (Unit) target);
				}
			} else {
				// Without control, a tap can only change the target. It never routes or acts.
				following = false;
				pathBlocked = false;
				int map = TileMap.findNearestCandidate(TileMap.offsetX + px, TileMap.offsetY + py);
				GameObject player = ObjectManager.findObjectAtCell((short) (map & 0xFFFF), (short) ((map >> 16)));
				if (player != null && player != ObjectManager.target && player.kind != 1
						&& ObjectManager.isInRange((Unit) player, ObjectManager.targetRange)) {
					ObjectManager.setTarget((Unit) player, true);
				}
			}
		} else if (py > main.GameCanvas.screenHeight - 21 && py < main.GameCanvas.screenHeight - 2 && px > 11
				&& px < main.GameCanvas.screenWidth - 11) {
			// The bar has nine equal slots between 9 px margins. On a 240 px screen, width is 24,
			// and a tap at px = 59 selects (59 - 11) / 24 = 2. The few pixels past the ninth slot
			// that width's rounding leaves select the ninth.
			int width = (main.GameCanvas.screenWidth - 18) / 9;
			SkillBar.getInstance().index = (byte) Math.min((px - 11) / width, 8);
			if (controlled) {
				runMenuAction(SkillBar.getInstance().index);
			} else {
				runShortcutAction(SkillBar.getInstance().index);
			}
		}
	}

	/**
	 * Only the id is read on every call. The other fields are read, in this fixed order, only when
	 * ObjectManager does not yet know that id, so the stream layout differs between the two cases.
	 */
	@Override
	public final void readState(DataInputStream input) {
		try {
			lastSyncTime = GameCanvas.currentTime;
			id = input.readLong();
			typeId = 1002;
			if (ObjectManager.findObject(id) == null) {
				if (main.GameCanvas.instance.proxyUnit != null && main.GameCanvas.instance.proxyUnit.id == id) {
					controlled = main.GameCanvas.instance.proxyUnit.controlled;
					main.GameCanvas.instance.setViewUnit(this);
				}
				// Mode 0 sends world coordinates directly. Mode 1 sends offsets, which are
				// converted to world coordinates.
				if (TileMap.gameMode == 0) {
					worldX = input.readInt();
					worldY = input.readInt();
				} else if (TileMap.gameMode == 1) {
					offsetX = input.readInt();
					offsetY = input.readInt();
					worldX = screenX(offsetX);
					worldY = screenY(offsetY);
				}
				dead = input.readByte() == 1;
				variant = input.readByte();
				level = input.readShort();
				name = input.readUTF();
				// This short is read only to keep the stream aligned and is discarded.
				input.readShort();
				hp = input.readInt();
				mp = input.readInt();
				maxHp = input.readInt();
				maxMp = input.readInt();
				stepSize[0] = input.readByte();
				// The arithmetic shift halves the step and rounds toward minus infinity, so 7
				// gives 3. The second pass of stepToward uses this half step vertically.
				stepSize[1] = (byte) (stepSize[0] >> 1);
				short tileX = TileMap.screenToTileX(worldX, worldY);
				row = tileX;
				lastMapX = tileX;
				extentY = tileX;
				prevCol = tileX;
				short tileY = TileMap.screenToTileY(worldX, worldY);
				col = tileY;
				lastMapY = tileY;
				extentX = tileY;
				prevRow = tileY;
				ObjectManager.addObject(this);
				setDirection((byte) 1);
				// typeId was set to 1002 above, so the frame code string is always read here.
				if (typeId == 1002) {
					String code = input.readUTF();
					// An empty code uses the SkillBar frames, with a height derived from their
					// frame offsets plus one line height. Any other code is parsed, and the height
					// is fixed at 65.
					if (code == null || code.equals("")) {
						frameIndexes = SkillBar.getInstance().frameIndexes;
						height = (short) (frameOffsetSpan(0, frameIndexes) + main.GameCanvas.lineHeight);
					} else {
						frameIndexes = main.GameData.parseCodes(code);
						height = 65;
					}
					hasAltPose = true;
				}
				setPose((byte) 0);
				clampHpMp();
				TileMap.setMarker(row, col, true);
				// The animator exists only after a first-time readState. defaultAction and
				// setTrailerCount depend on it.
				animator = new Follower(this);
			}
		} catch (IOException e) {
		}
	}

	@Override
	public final void paint(CanvasGraphics gr) {
		int viewX = getViewX();
		int viewY = getViewY();
		if (state == 100) {
			// cast progress ring
			gr.setRgb(71, 153, 243);
			// The sweep angle is elapsed ms × (380000 / castDuration) / 1000, so a 2000 ms castDuration
			// gives 190 per second. Within this class, state 100 is entered only from the branch
			// where castDuration is non-zero, which keeps this division defined.
			gr.fillArc(viewX - 32, viewY - 20, 64, 40, 180,
					(int) ((GameCanvas.currentTime - SkillBar.getInstance().castStart)
							* (380000L / SkillBar.getInstance().castDuration) / 1000L));
		}
		// The arc is drawn before super.paint, so whatever that draws lands on top of it.
		super.paint(gr);
	}

	/**
	 * Control input is handled first, then super.update runs on every call whatever the state.
	 */
	@Override
	public final void update() {
		if (controlled) {
			switch (state) {
			case 0:
			case 1:
			case 7:
			case 8:
			case 10:
			case 17:
				// Sends a position sync at most once per 1000 ms, and only when the cell differs
				// from the last one sent.
				if (GameCanvas.currentTime - lastSyncTime >= 1000) {
					if (lastMapY != col || lastMapX != row) {
						lastMapY = col;
						lastMapX = row;
						main.GameCanvas.connection.sendCommand(352321537, null);
						lastSyncTime = GameCanvas.currentTime;
					}
				}
				if (main.GameCanvas.instance.getScreen() == null && main.GameCanvas.instance.isInteractive()
						&& isVisible() && isActiveState()) {
					// Input priority is the attack keys (steps), then the move keys (bar slots),
					// then keys 14, 16, 17 and 0. Only the first match acts in a tick.
					if ((pendingStep = firstPressedDir(SkillBar.attackKeys, (byte) 10)) != -1) {
						stepToward(pendingStep);
					} else if ((SkillBar.getInstance().index = firstPressedDir(SkillBar.moveKeys, (byte) 1)) != -1) {
						runMenuAction(SkillBar.getInstance().index);
					} else if (main.GameCanvas.instance.isKeyHeld((byte) 14)) {
						defaultAction();
					} else if (main.GameCanvas.instance.isKeyHeld((byte) 16)) {
						ObjectManager.cycleTarget();
						if (this != ObjectManager.target) {
							turnToward(this, ObjectManager.target);
						}
						main.GameCanvas.instance.clearKeys();
					} else if (main.GameCanvas.instance.isKeyHeld((byte) 17)) {
						openLeftMenu();
					} else if (main.GameCanvas.instance.isKeyHeld((byte) 0)) {
						SkillBar.getInstance().highlight = true;
					}
					// A missing or self target cancels following. Otherwise following repeats
					// defaultAction.
					if (ObjectManager.target == null || ObjectManager.target == this) {
						following = false;
						pathBlocked = false;
					} else if (following) {
						defaultAction();
					}
				}
				// Pose 9 is set by stepToward. It is cleared once the reached cell passes
				// isAtTeleport and no map is loading.
				if (pose == 9 && SkillBar.isAtTeleport(col, row) && main.GameCanvas.subState == 0) {
					setPose((byte) 0);
					main.GameCanvas.resetGame((byte) 1);
					main.GameCanvas.connection.sendCommand(352321550, null);
				}
				break;
			case 100:
				// The pending skill fires once castDuration ms have elapsed since castStart. Movement,
				// target or skill keys below cancel the cast.
				if (GameCanvas.currentTime - SkillBar.getInstance().castStart >= SkillBar.getInstance().castDuration) {
					SkillBar.getInstance().executeSkill(SkillBar.getInstance().pendingTrIndex, SkillBar.getInstance().pendingIndex);
					setState((byte) 0);
				}
				// Any step, default action, target cycle or bar key ends the cast, even in the
				// tick in which it fired.
				if ((pendingStep = firstPressedDir(SkillBar.attackKeys, (byte) 10)) != -1) {
					stepToward(pendingStep);
					SkillBar.getInstance().endCast();
				} else if (main.GameCanvas.instance.isKeyHeld((byte) 14)) {
					defaultAction();
					SkillBar.getInstance().endCast();
				} else if (main.GameCanvas.instance.isKeyHeld((byte) 16)) {
					ObjectManager.cycleTarget();
					SkillBar.getInstance().endCast();
				} else {
					byte idx = firstPressedDir(SkillBar.moveKeys, (byte) 1);
					if (idx != -1) {
						SkillBar.getInstance().endCast();
						runMenuAction(idx);
					}
				}
				// The cast also ends when the target disappears or no longer matches the stored
				// filter.
				if (ObjectManager.target != null) {
					SkillBar.getInstance();
					if (!SkillBar.targetMatches(SkillBar.getInstance().targetPlacement, SkillBar.getInstance().targetMode)) {
						SkillBar.getInstance().endCast();
					}
				} else {
					SkillBar.getInstance().endCast();
				}
				// The path is cleared every tick while casting so the chariot cannot walk mid-cast.
				resetPath();
				break;
			// In every other state the path is dropped each tick.
			default:
				resetPath();
			}
		} else if (SkillBar.getInstance().state == 11) {
			switch (state) {
			case 0:
			case 1:
			case 7:
			case 8:
			case 10:
			case 17:
				if (main.GameCanvas.instance.getScreen() == null
						|| main.GameCanvas.instance.getScreen().kind.equals("sm")) {
					// This break leaves the switch, so super.update still runs.
					if (!main.GameCanvas.instance.isInteractive() || !isVisible()) {
						break;
					}
					if ((SkillBar.getInstance().index = firstPressedDir(SkillBar.moveKeys, (byte) 1)) != -1) {
						runShortcutAction(SkillBar.getInstance().index);
					} else if (main.GameCanvas.instance.isKeyHeld((byte) 0)) {
						SkillBar.getInstance().highlight = true;
					} else if (main.GameCanvas.instance.isKeyHeld((byte) 16)) {
						ObjectManager.cycleTarget();
						if (this != ObjectManager.target) {
							turnToward(this, ObjectManager.target);
						}
						main.GameCanvas.instance.clearKeys();
					} else if (main.GameCanvas.instance.isKeyHeld((byte) 14)) {
						// Key 14 only drops a self-target here. There is no pick-up or menu.
						if (this == ObjectManager.target) {
							ObjectManager.selectTarget(false);
						}
						main.GameCanvas.instance.clearKeys();
					}
				}
				break;
			case 100:
				if (GameCanvas.currentTime - SkillBar.getInstance().castStart >= SkillBar.getInstance().castDuration) {
					SkillBar.getInstance().executeSkill(SkillBar.getInstance().pendingTrIndex, SkillBar.getInstance().pendingIndex);
					setState((byte) 0);
				}
				// Casting without control can be interrupted only by cycling targets or by a bar
				// key.
				if (main.GameCanvas.instance.isKeyHeld((byte) 16)) {
					ObjectManager.cycleTarget();
					SkillBar.getInstance().endCast();
				} else {
					byte idx = firstPressedDir(SkillBar.moveKeys, (byte) 1);
					if (idx != -1) {
						SkillBar.getInstance().endCast();
						runMenuAction(idx);
					}
				}
				if (ObjectManager.target != null) {
					SkillBar.getInstance();
					if (!SkillBar.targetMatches(SkillBar.getInstance().targetPlacement, SkillBar.getInstance().targetMode)) {
						SkillBar.getInstance().endCast();
					}
				} else {
					SkillBar.getInstance().endCast();
				}
				resetPath();
				break;
			default:
				break;
			}
		}
		super.update();
	}

	/**
	 * With pointerY at -1, the threshold test in onTick fails until onMove records a new position.
	 */
	@Override
	public final void onTurnEnd() {
		pointerY = -1;
	}
}
