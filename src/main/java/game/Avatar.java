/*
 * Models a pet that trails its owner Unit by replaying a ten-point history of recent positions.
 * The constructor reads the pet from the stream and links it to the owner. It seeds the history
 * behind the owner, registers the pet when the mode allows, and resolves its sprite type. While
 * idle, update moves the pet to the oldest point and appends the target's offset position. After
 * moveTo, update instead walks a route with takeAction until pose 0, then either falls back to
 * trailing the owner or turns to face the target. paint draws the name and, when set, a short chat
 * box.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;

import app.game.FormNode;
import app.game.Layout;
import app.map.TileMap;
import javax.microedition.ui.CanvasGraphics;
import main.GameCanvas;
import main.GameData;

public final class Avatar extends Creature {
  public boolean      showChat;
	/**
	 * Ten rows of x, y and direction; row 0 is the oldest point, where the pet stands while idle,
	 * and row 9 the newest.
	 */
	private short[][] trail		= new short[10][3];
  public int          colorId	= 22014;
	public String[]			messages	=	new String[]{"升级了！"};
	/**
	 * True while update replays the trail; moveTo clears it, and it is set again only when pose
	 * reaches 0 with the owner as target.
	 */
	private boolean					idle			=	true;

	public long            ownerId;
	/**
	 * Null when no object has ownerId; then the constructor stops after colorId, with no trail,
	 * registration, type mapping or image path.
	 */
	Unit       								owner;
	private Unit							  target;

  /**
   * Stream order: long owner id, short level, UTF name, short type, int colour, then one more UTF
   * image path only when the resolved type is 1000 or more.
   */
  public Avatar(long id, DataInputStream dIn) {
	  this.id = id;
	  try {
	    this.ownerId = dIn.readLong();
	    this.level = dIn.readShort();
	    
	    this.name = dIn.readUTF();
	    this.typeId = dIn.readShort();
	    this.colorId = dIn.readInt();

	    this.kind = 9;
	    // Starting with the owner as target makes idle updates trail the owner.
	    this.target = this.owner = (Unit) ObjectManager.findObject(this.ownerId);
	    if (this.owner != null) {
	      this.owner.pet = this;
	      // Each direction pushes ten points with i from 9 down to 0, so trail[0] lies nine steps
	      // from the owner along the facing axis and trail[9] sits on the owner: +y for 0, -y for
	      // 1, +x for 2, -x for 3.
	      if (this.owner.direction == 0) {
	      	for (int i = 9; i >= 0; i--)
	      		this.pushTrailPoint(this.owner.worldX, this.owner.worldY + this.stepSize[1] * i, 0);
	      }
	      if (this.owner.direction == 1) {
	      	for (int i = 9; i >= 0; i--)
	      		this.pushTrailPoint(this.owner.worldX, this.owner.worldY - this.stepSize[1] * i, 1);
	      }
	      if (this.owner.direction == 2) {
      		for (int i = 9; i >= 0; i--)
	      		this.pushTrailPoint(this.owner.worldX + this.stepSize[0] * i, this.owner.worldY, 2);
	      }
	      if (this.owner.direction == 3) {
      		for (int i = 9; i >= 0; i--)
	      		this.pushTrailPoint(this.owner.worldX - this.stepSize[0] * i, this.owner.worldY, 3);
	      }
	      // Outside mode 4, the current player's own pet is registered here only in the world; while a
	      // map loads, the end of the load registers it.
	      if (GameObject.mode == 4) {
	        this.register();
	      }
	      else {
	        if (this.owner.id != SkillBar.getInstance().id || GameCanvas.gameState == 4) 
	        	this.register();
	      }
	      this.typeId = Creature.baseTypeFor(this.typeId);
	      // A non-empty path gives parsed frame codes and a fixed height of 65; an empty one picks
	      // NPC frames and sizes height from their frame span.
	      if (this.typeId >= 1000) {
	        String imagePath = dIn.readUTF();
	        if (imagePath != null && !imagePath.equals("")) {
	          this.setImage(this.typeId, imagePath);
	          this.height = 65;
	        }
	        else {
	          this.pickNpcFrames(this.typeId);
	          this.height = (short) (this.frameOffsetSpan(0, this.frameIndexes) + GameCanvas.lineHeight);
	        }
	      }
	      else {
					// Types 78 to 999 name cached pages: a cached page maps the type to its row
					// index, otherwise the type becomes 74 and fallbackId keeps the requested
					// type.
					if (this.typeId < 1000 && this.typeId >= 78) {
						if (Creature.pageIndex == null
	          || Creature.pageIndex.get("" + this.typeId) == null) {
	        		this.fallbackId = (long) this.typeId;
	        		this.typeId = 74;
	      		}
	      		else 
	        		this.typeId = Short.parseShort((String) Creature.pageIndex.get("" + this.typeId));
					}
	        // Height comes from the first frame listed in this type's sortList row, plus one text
	        // line for the name.
	        this.height = (short) (this.vectorHeight(((short[]) this.getFrameList((short) this.typeId)
	            .elementAt(((short[]) this.sortList.elementAt((short) this.typeId))[0]))[0], (short) this.typeId) + GameCanvas.lineHeight);
	      }
	    }
		}
		catch (IOException ex) {
	    ex.printStackTrace();
		}
  }

	/**
	 * Drops trail[0], shifts rows 1 to 9 down one, and writes the new point at row 9; coordinates
	 * are cut to short.
	 */
	private void pushTrailPoint(int x, int y, int direction) {
		for (int i = 0; i < 9; i++) {
				this.trail[i][0] = this.trail[i + 1][0];
				this.trail[i][1] = this.trail[i + 1][1];
				this.trail[i][2] = this.trail[i + 1][2];
		}
		this.trail[9][0] = (short) x;
		this.trail[9][1] = (short) y;
		this.trail[9][2] = (short) direction;
	}

	/**
	 * Places the avatar at the oldest trail point, fixes both step sizes at 4, registers it and
	 * marks its tile. Needs owner non-null.
	 */
	public final void register() {
		this.setPosition((int) this.trail[0][0], (int) this.trail[0][1]);
		// extentY and extentX remember the marked tile so update can clear it when the pet moves.
		this.extentY = this.row = (short) TileMap.screenToTileX(this.trail[0][0], this.trail[0][1]);
		this.extentX = this.prevRow = (short) TileMap.screenToTileY(this.trail[0][0], this.trail[0][1]);
		this.prevCol = this.row;
		this.col = this.prevRow;
	  // Uses owner, so this throws if owner is null.
	  this.setDirection(this.owner.direction);
	  this.stepSize[0] = (byte) 4;
	  this.stepSize[1] = (byte) 4;
	  ObjectManager.addObject(this);
	  TileMap.setMarker(this.row, this.col, true);
	}

	public final void moveTo(Unit newTarget) {
		this.target = newTarget;
	  // The route ends two rows above the target's row, in its column; a null target throws here.
	  this.setRoute(this.target.col, (short) (this.target.row - 2), true);
	  this.setPose((byte) 1);
		this.idle = false;
	}

	@Override
	public final void paint(CanvasGraphics g) {
	  super.paint(g);
	  // draw name
    if (SkillBar.mode == 0) {
    	GameData.drawOutlinedText(g, this.name, this.getViewX(), this.getViewY() - this.height, 0, this.colorId, 17);
    }
    else {
	    // In other SkillBar modes only the current player's pet shows its name.
	    if (this.ownerId == SkillBar.getInstance().id) 
	    	GameData.drawOutlinedText(g, this.name, this.getViewX(), this.getViewY() - this.height, 0, this.colorId,
	          17);
    }
    if (showChat) {
    	// The box is as wide as the first message times charWidth and centred on the pet: 4
    	// characters at charWidth 12 give width 48, left edge at viewX - 24.
    	FormNode.drawTextBox(g, messages, ((messages[0].length()) * Layout.charWidth), GameCanvas.lineHeight + 1, 
					getViewX() - (((messages[0].length()) * Layout.charWidth) >> 1), 
					getViewY() - this.height - GameCanvas.lineHeight - 1,	(byte) 0);
      
    	// Clears on the first paint with frameCount % 10 equal to 9, so the box lasts at most ten
    	// frames.
    	if (GameCanvas.frameCount % 10 > 8)
    		showChat = false;
    }
	}

	@Override
	public final void update() {
    if (!this.idle)
      this.takeAction((byte) 0);
    else {
    	this.setPosition((int) this.trail[0][0], (int) this.trail[0][1]);
    	this.setDirection((byte) this.trail[0][2]);
      // While idle the pet always stands where the target was ten pushes ago, offset 10 left and
      // 10 up.
      this.pushTrailPoint(this.target.worldX - 10, this.target.worldY - 10, this.target.direction);
    }

	  if (this.pose == 0) {
	    // Returning to the owner refills all ten points with the owner's offset position, so
	    // trailing restarts from there.
	    if (this.target == this.owner) {
	    	this.idle = true;
      	for (int i = 9; i >= 0; i--) 
      		this.pushTrailPoint(this.owner.worldX - 10, this.owner.worldY - 10, this.target.direction);
	      this.setPose((byte) 1);
	    }
	    else
	      this.setPose((byte) 2);
	  }
	  else if (this.pose == 2)// look at the target
	    this.turnToward(this, this.target);
	  this.setTile((short) (TileMap.screenToTileY(this.worldX, this.worldY)),
      (short) (TileMap.screenToTileX(this.worldX, this.worldY)));
	  // On a tile change the old marker is cleared; terrainLevel changes only when the new tile is
	  // at least as high, so it never drops here.
	  if (this.row != this.extentY || this.col != this.extentX) {
	    TileMap.setMarker(this.extentY, this.extentX, false);
	    this.extentY = this.row;
	    this.extentX = this.col;
	    byte terrain = TileMap.getTerrainHeight(this.row, this.col);
	    if (this.terrainLevel <= terrain) 
	      this.terrainLevel = (byte) TileMap.getTerrainHeight(this.extentY, this.extentX);
	  }
	  this.advanceFrame();
	  // The current tile is marked again on every update, even without a move.
	  TileMap.setMarker(this.row, this.col, true);
	}

}
