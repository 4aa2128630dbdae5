package app.game;

import javax.microedition.ui.CanvasGraphics;

/** An image cut into width×height frames, in row-major order. */
public final class DataBlock {
    public javax.microedition.ui.Image image;
    public int width;
    public int height;

    public DataBlock(javax.microedition.ui.Image image) {
        this.image = image;
        this.width = image.getWidth();
        this.height = image.getHeight();
    }

    /** A page of the loaded pak; the next loadPak replaces the pages. */
    public DataBlock(String pageName) {
        this(UiRenderer.getPage(pageName));
    }

    public DataBlock(String pageName, int frameW, int frameH) {
        this(UiRenderer.getPage(pageName));
        this.width = frameW;
        this.height = frameH;
    }

    public void draw(CanvasGraphics g, int x, int y, int frame, int transform) {
        int columns = image.getWidth() / width;
        UiRenderer.drawAnchoredImage(g, image, frame % columns * width, frame / columns * height, width, height, transform, x, y);
    }
}
