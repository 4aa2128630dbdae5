package app.game;

import javax.microedition.ui.CanvasGraphics;

/**
 * Callback interface for painting item content.
 */
public interface ItemPainter {
    /**
     * Receives the owning form, the item index and the x position to paint at.
     */
    void paintItem(Form form, CanvasGraphics g, int index, int x);
}
