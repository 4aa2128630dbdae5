/*
 * Creates a CanvasPainter that draws onto the given graphics context.
 */
package com.lannonia.painter;

import javax.microedition.ui.CanvasGraphics;

public abstract class PainterFactory {
  public static Painter create(CanvasGraphics g) {
    return new CanvasPainter(g);
  }
}
