package javax.microedition.ui;

import android.graphics.Canvas;

/**
 * <code>BitmapCanvas</code> is a wrapper on the top of a <code>Canvas</code>.
 * <BR>
 * It paints on the bitmap of a mutable <code>Image</code>.
 */
final class BitmapCanvas extends CanvasGraphics {
	/**
	 * Creates a new instance of <code>Graphics</code> to
	 * paint on the specified <code>Image</code>.
	 * 
	 * @param image the <code>Image</code> to paint on
	 */
    BitmapCanvas(Image image) {
        // The image's size is passed to the superclass, so this graphics object matches the bitmap
        // it draws on.
        super(image.getWidth(), image.getHeight());
        this.image = image;
        // The Android canvas draws straight into the image's bitmap, so that bitmap must be
        // mutable.
        this.canvas = new Canvas(image.bitmap);
    }

}
