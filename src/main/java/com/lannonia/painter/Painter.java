package com.lannonia.painter;

import javax.microedition.ui.au;

public interface Painter {
  /**
   * CanvasPainter maps transform_type to a context transform number.
   */
  public abstract void drawImage(au image, int x, int y, int anchor, int transform_type);
}
