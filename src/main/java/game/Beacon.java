/*
 * Draws a map marker of kind 1 as its typeId tile with two jittered overlay tiles, plus a name
 * label. A byte pulse counts up on each update and wraps from 127 back to -108. resetPulse sets it
 * to -128.
 */
package game;

import javax.microedition.ui.CanvasGraphics;
import main.GameCanvas;
import main.GameData;

import app.map.TileMap;

public final class Beacon extends GameObject {
  
  public static boolean showLabel;
  int labelColor = 0xFFFFFF;
  private byte pulse = -108;

  public Beacon() {
    this.kind = 1;
  }

  public final void resetPulse() {
    this.pulse = Byte.MIN_VALUE;
  }

  @Override
  public final void paint(CanvasGraphics g) {
    GameCanvas.drawHelper.drawTile(g, typeId, 
        this.getViewX() - 8, 
        this.getViewY() - 8, 0);
    GameCanvas.drawHelper.drawTile(g, 239, 
        this.getViewX() - 8 + GameData.randomInt(10), 
        this.getViewY() - 10 + GameData.randomInt(5), 0);
    GameCanvas.drawHelper.drawTile(g, 240,
        this.getViewX() - 8 + GameData.randomInt(10), 
        this.getViewY() - 12 + GameData.randomInt(5), 0);
    // The label also shows while the viewed unit stands on this tile, or within 31 pulse values of
    // -128: from -128 through -98.
    if (Beacon.showLabel || row == GameCanvas.instance.viewUnit.row && col == GameCanvas.instance.viewUnit.col
        || this.pulse - Byte.MIN_VALUE <= 30)
      GameData.drawOutlinedText(g, this.name, 
          this.getViewX() + 8, 
          this.getViewY() - 40, 0,
          this.labelColor, 17);
  }

  public final boolean isActive() {
    // After resetPulse this stays false for twenty updates, until pulse reaches -107; the wrap to
    // -108 makes it false again for one update.
    return this.pulse > -108;
  }

  @Override
  public final void update() {
    this.pulse++;
    if (this.pulse == 127)
      this.pulse = -108;

    TileMap.setMarker(this.row, this.col, true);
  }
}
