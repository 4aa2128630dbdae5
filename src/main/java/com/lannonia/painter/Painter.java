package com.lannonia.painter;

import javax.microedition.ui.Image;

public interface Painter {
  /**
   * CanvasPainter maps transformType to a context transform number.
   */
  public abstract void drawImage(Image image, int x, int y, int anchor, int transformType);
}
