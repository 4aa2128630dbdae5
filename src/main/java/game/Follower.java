/*
 * Follows a Chariot using a five-point trail seeded behind the leader. The follower shares the
 * leader's stepSize array. update moves it to the oldest point and records the leader's position
 * only when that has changed, so the follower halts when the leader halts. paint draws count small
 * icons above it.
 */
package game;

import app.map.TileMap;
import javax.microedition.ui.CanvasGraphics;
import main.GameCanvas;

/**
 * Trails a Chariot by five recorded positions and draws count icons above itself.
 */
public final class Follower extends Unit {
	private short[][] trail	= new short[5][3];
  byte count = 1;
	private Chariot leader;
	
	public Follower(Chariot leader) {
		this.leader = leader;
		// Type 73, or 8 under jadType 0, the base type baseTypeFor gives 73 there.
		this.typeId = 73;
    if(GameCanvas.jadType == 0)
    	this.typeId = 8;
		this.kind = 10;
		
	  // Seeding uses this follower's own stepSize, before it is replaced by the leader's array.
	  if (this.leader.direction == 0) {
    	for (int i = 4; i >= 0; i--)
    		this.pushTrailPoint(this.leader.worldX, this.leader.worldY + this.stepSize[1] * i, 0);
    }
    if (this.leader.direction == 1) {
    	for (int i = 4; i >= 0; i--)
    		this.pushTrailPoint(this.leader.worldX, this.leader.worldY - this.stepSize[1] * i, 1);
    }
    if (this.leader.direction == 2) {
			for (int i = 4; i >= 0; i--)
    		this.pushTrailPoint(this.leader.worldX + this.stepSize[0] * i, this.leader.worldY, 2);
    }
    if (this.leader.direction == 3) {
			for (int i = 4; i >= 0; i--)
    		this.pushTrailPoint(this.leader.worldX - this.stepSize[0] * i, this.leader.worldY, 3);
    }

    this.setPosition((int) this.trail[0][0], (int) this.trail[0][1]);
    this.extentY = this.row = (short) TileMap.screenToTileX(this.trail[0][0], this.trail[0][1]);
		this.extentX = this.prevRow = (short) TileMap.screenToTileY(this.trail[0][0], this.trail[0][1]);
		this.prevCol = this.row;
		this.col = this.prevRow;
	  this.setDirection(this.leader.direction);
	  // Shares the leader's array, so later step changes on the leader apply here as well.
	  this.stepSize = this.leader.stepSize;
	  ObjectManager.addObject(this);
	  TileMap.setMarker(this.row, this.col, true);
    this.height = (short) (this.vectorHeight(((short[]) this.getFrameList((short) this.typeId)
        .elementAt(((short[]) this.sortList.elementAt((short) this.typeId))[0]))[0],
        (short) this.typeId) + GameCanvas.lineHeight);
	}

	private void pushTrailPoint(int x, int y, int direction) {
		for (int i = 0; i < 4; i++) {
				this.trail[i][0] = this.trail[i + 1][0];
				this.trail[i][1] = this.trail[i + 1][1];
				this.trail[i][2] = this.trail[i + 1][2];
		}
		this.trail[4][0] = (short) x;
		this.trail[4][1] = (short) y;
		this.trail[4][2] = (short) direction;
	}
	
	@Override
	public final void paint(CanvasGraphics g) {
		super.paint(g);
		// Base sprite 211 when the leader's variant is 0, else 214, cycling three frames by tick; icons are 7
		// px apart.
		int base	=	(this.leader.variant == 0) ? 16 : 19;
		// Icons start 15 px left of the view x, 7 px apart: count 3 puts them at -15, -8 and -1.
		for(int i = 0; i < this.count; i++)
			GameCanvas.drawHelper.drawTile(g, GameCanvas.frameCount % 3 + (base + 195), 
					i * 7 + (this.getViewX() - 15),
					this.getViewY() - this.height + GameCanvas.lineHeight - 1, 0);
	}

	@Override
	public final void update() {
    // Sets world coordinates directly, from the oldest trail point.
    this.worldX = this.trail[0][0];
    this.worldY = this.trail[0][1];
    this.setDirection((byte) this.trail[0][2]);
    final int leaderX = this.leader.worldX;
    final int leaderY = this.leader.worldY;
    // With no leader movement the trail is unchanged and the follower stays put.
    if (this.trail[4][0] != leaderX
				|| this.trail[4][1] != leaderY)
      this.pushTrailPoint(leaderX, leaderY, this.leader.direction);

	  if (this.pose == 1) {
      this.takeAction((byte) 0);
    }
	  this.setTile((short) (TileMap.screenToTileY(this.worldX, this.worldY)),
      (short) (TileMap.screenToTileX(this.worldX, this.worldY)));
	  // Same tile bookkeeping as Avatar: clear the old marker, keep terrainLevel from dropping,
	  // then mark the current tile.
	  if (this.row != this.extentY || this.col != this.extentX) {
	    TileMap.setMarker(this.extentY, this.extentX, false);
	    this.extentY = this.row;
	    this.extentX = this.col;
	    byte terrain = TileMap.getTerrainHeight(this.row, this.col);
	    if (this.terrainLevel <= terrain) {
	      this.terrainLevel = (byte) TileMap.getTerrainHeight(this.extentY, this.extentX);
	    }
	  }
	  this.advanceFrame();
	  TileMap.setMarker(this.row, this.col, true);
	}
}
