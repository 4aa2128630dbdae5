package javax.microedition.ui;

import android.graphics.Bitmap;

/**
 * <code>MutableImage</code> represents image in memory.
 */
final class MutableImage extends Image {
	
	private CanvasGraphics cachedGraphics;

    /**
     * Generates a 32-bit blank image in memory.
     * 
     * @param width the image width
     * @param height the image height
     */
    MutableImage(int width, int height) {
        this.width = width;
        this.height = height;
        // ARGB_8888 takes 4 bytes per pixel, so a 100 by 50 image holds 20,000 bytes.
        this.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Indicates whether this image is mutable.
     * 
     * @return always <code>true</code>
     */
    @Override
    public final boolean isMutable() {
        return true;
    }

    /**
     * Gets a <code>CanvasGraphics</code> object for rendering on the
     * mutable <code>Image</code>.
     * 
     * @return the <code>CanvasGraphics</code> object to paint on.
     */
    @Override
    public final CanvasGraphics getGraphics() {
    	// One graphics object is made per image and reused. Later calls restore the previous
    	// caller's state before saving the canvas again.
    	if (cachedGraphics == null) {
            cachedGraphics = this == null ? new CanvasGraphics(Display.width, Display.height) : new BitmapCanvas(this);
            cachedGraphics.canvas.save();
    	}
    	else {
    		cachedGraphics.restoreState();
    		cachedGraphics.canvas.save();
    	}
    	
        return cachedGraphics;
    }
}
