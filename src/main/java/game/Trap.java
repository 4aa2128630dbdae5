/*
 * Keeps an animated sprite for a map event of kind 11. load reads the sprite's data according to
 * placement. It then records the trap in ObjectManager.pendingEvents, replacing the entry found by
 * indexOfPendingEvent or appending one. Every paint advances the sprite a step and draws it.
 */
package game;

import java.io.DataInputStream;

import app.map.TileMap;
import game.sprite.SpriteEntry;
import javax.microedition.ui.CanvasGraphics;

/**
 * placement 1 draws a sprite on a linked object; placement 0 draws one at a fixed position.
 */
public final class Trap extends GameObject {
	public SpriteEntry shape;
  public byte        placement;
  long linkId;
  GameObject linked;
  public byte flag;

  /**
   * This constructor leaves linked null, so a placement 1 load reads nothing.
   */
  public Trap(long id, byte placement) {
    this.placement = placement;
    this.kind = 11;
    this.id = id;
  }

  public Trap(long linkId, long id, byte placement, byte flag) {
    this.placement = placement;
    this.kind = 11;
    this.id = id;
    this.linkId = linkId;
    // Resolved once at construction; null if no such object exists yet.
    this.linked = ObjectManager.findObject(linkId);
    this.flag = flag;
  }

  public final void load(DataInputStream dIn) {
    try {
      if (this.placement == 1) {
        // When the linked object is missing or hidden nothing is read, the stream is untouched,
        // and no sprite is set.
        if (this.linked != null && this.linked.visible) {
          int frame = dIn.readInt();
          this.shape = new SpriteEntry(this.linked, frame, false);
          int index = ObjectManager.indexOfPendingEvent(this);
          if (index >= 0) 
            ObjectManager.pendingEvents.setElementAt(this, index);
          else
            ObjectManager.pendingEvents.addElement(this);
          // The linked object points back to this trap.
          this.linked.attachment = this;
        }
      }
      else if (this.placement == 0) {
        int posX = dIn.readInt();
        int posY = dIn.readInt();
        int frame = dIn.readInt();
        this.shape = new SpriteEntry(posX, posY, frame, false);
        // The tile comes from the sprite's position, x tile into row and y tile into col.
        this.row = (short) (TileMap.screenToTileX(this.shape.posX, this.shape.posY));
        this.col = (short) (TileMap.screenToTileY(this.shape.posX, this.shape.posY));
        int index = ObjectManager.indexOfPendingEvent(this);
        if (index >= 0) 
          ObjectManager.pendingEvents.setElementAt(this, index);
        else
          ObjectManager.pendingEvents.addElement(this);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public final void paint(CanvasGraphics g) {
    if (this.shape != null) {
      // Advancing on every paint ties the animation speed to the paint rate.
      this.shape.advance();
      this.shape.draw(g);
    }
  }
}
