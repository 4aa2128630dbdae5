/*
 * Reads a static map object of kind 0 from a packet. It parses the fields in a fixed order, takes
 * its frame codes from a UTF string, sizes its height from them, then registers and marks its
 * tile.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;

import app.map.TileMap;
import main.GameCanvas;
import main.GameData;

public final class Decoration extends Unit {
  public Decoration() {
    this.kind = 0;
  }

  @Override
  public final void readState(DataInputStream dIn) {
    try {
      this.id = dIn.readLong();
      // Mode 0 sends world coordinates and mode 1 sends offsets; any other mode reads no
      // coordinates.
      if (TileMap.gameMode == 0) {
        this.worldX = dIn.readInt();
        this.worldY = dIn.readInt();
      }
      else if (TileMap.gameMode == 1) {
        this.offsetX = dIn.readInt();
        this.offsetY = dIn.readInt();

        this.worldX = this.screenX(this.offsetX);
        this.worldY = this.screenY(this.offsetY);

      }
      this.dead = dIn.readByte() == 1;
      this.variant = dIn.readByte();
      this.flag = dIn.readByte();
      this.colorIndex = dIn.readByte();
      this.level = dIn.readShort();
      this.name = dIn.readUTF();
      this.hp = dIn.readInt();
      this.mp = dIn.readInt();
      this.maxHp = dIn.readInt();
      this.maxMp = dIn.readInt();
      this.setState(dIn.readByte());
      this.stepSize[0] = dIn.readByte();
      // Vertical step is half the horizontal: 8 gives 4.
      this.stepSize[1] = (byte) (this.stepSize[0] >> 1);
      this.defaultPose = dIn.readByte();
      this.frameIndexes = GameData.parseCodes(dIn.readUTF());

      // Height adds one text line above the frame span.
      this.height = (short) (this.frameOffsetSpan(0, this.frameIndexes) + GameCanvas.lineHeight);

      this.clampHpMp();
      // Unlike Creature, extentX and extentY are not set here.
      this.prevCol = this.row = (short) TileMap.screenToTileX(this.worldX, this.worldY);
      this.prevRow = this.col = (short) TileMap.screenToTileY(this.worldX, this.worldY);

      // A read failure lands in the empty catch, before this line, so the object is then neither
      // registered nor marked.
      ObjectManager.addObject(this);
      TileMap.setMarker(this.row, this.col, true);
      this.setPose((byte) 0);
      this.setDirection((byte) 1);

    }
    catch (IOException ex) {
    }
  }
}
