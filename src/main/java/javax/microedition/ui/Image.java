package javax.microedition.ui;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;

/**
 * Represents a static (unchanging) image. This can be read from a path, a
 * stream, a byte array or an RGB array.
 */
public class Image {

	protected Bitmap bitmap;
	int width;
	int height;

	Image() {
	}

	/**
	 * Creates a new Image of given dimensions
	 */
	public static Image createBlank(int width, int height) {
		if (width <= 0 || height <= 0)
			throw new IllegalArgumentException();
		return new MutableImage(width, height);
	}

	/**
	 * Create a new Image from an open stream.
	 */

	public static Image createFromStream(InputStream source) throws IOException {
		try {
			return new DecodedImage(source);
		} catch (IllegalArgumentException e) {
			// Decoding failures surface as IOException without the original cause.
			throw new IOException();
		}
	}

	/** Create a new image from a path */
	public static Image createFromPath(String source) throws IOException {
		try {
			Image image = new DecodedImage(source);
			// A missing or undecodable resource leaves the image without a bitmap.
			if (image.bitmap == null)
				throw new IOException(source);
			return image;
		} catch (IllegalArgumentException e) {
			throw new IOException();
		}
	}

	/**
	 * Create a new Image from a byte array.
	 */

	public static Image createFromBytes(byte[] source, int length) {
		// The array must be non-empty and length must lie between 0 and source.length.
		if (source.length <= 0 || length < 0 || 0 + length > source.length) {
			throw new ArrayIndexOutOfBoundsException();
		}
		return new DecodedImage(source, length);
	}

	/**
	 * Create a new Image from an integer RGB array, given dimensions.
	 */

	public static Image createFromRgb(int[] source, int width, int height) {
		if (width <= 0 || height <= 0)
			throw new IllegalArgumentException();
		// Needs at least width*height entries. For example, 10x20 needs 200.
		if ((width * height) > source.length)
			throw new ArrayIndexOutOfBoundsException();
		return new DecodedImage(source, width, height);

	}

	/**
	 * Fill the given buffer with the pixels of the top-left width x height
	 * area, using an int RGB color encoding. The offset is used as the row
	 * stride.
	 */
	public final void readPixels(int[] rgb, int offset, int width, int height) {
		// offset is the row stride, so it must be at least width. Pixels are written from index 0.
		bitmap.getPixels(rgb, 0, offset, 0, 0, width, height);
	}

	/** Can this Image be read/written */
	public boolean isMutable() {
		// Base images refuse drawing, and getGraphics throws.
		return false;
	}

	/** Get a canvas for drawing off-screen */
	public CanvasGraphics getGraphics() {
		throw new IllegalStateException();
	}

	/** Image width */
	public final int getWidth() {
		// Re-read from the bitmap on each call, refreshing the cached field.
		this.width = this.bitmap.getWidth();
		return this.width;
	}

	/** Image height */
	public final int getHeight() {
		this.height = this.bitmap.getHeight();
		return this.height;
	}
}
