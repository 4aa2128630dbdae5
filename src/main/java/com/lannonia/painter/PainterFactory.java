package com.lannonia.painter;

import javax.microedition.ui.s;

public abstract class PainterFactory {
  /**
   * Every call wraps the context in a new CanvasPainter.
   */
  public static Painter create(s g) {
    return new CanvasPainter(g);
  }
}
