package app.game;

import javax.microedition.ui.CanvasGraphics;

/**
 * Callback interface for painting the content of a form's panel (its "up" element).
 */
public interface ItemPainter {
    /**
     * Receives the owning form and the top-left corner of its panel.
     */
    void paintItem(Form form, CanvasGraphics g, int x, int y);
}
