package javax.microedition.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * <code>DecodedImage</code> is an immutable <code>Image</code> decoded from
 * data or copied from another <code>Image</code>.
 */
final class DecodedImage extends Image {
	
	private DecodedImage() {
	}
	
	/**
	 * Creates a new instance of <code>DecodedImage</code> from the provided image 
	 * <code>InputStream</code>.
	 * 
	 * @param stream image <code>InputStream</code>
	 * @exception IOException if <code>stream</code> is <code>null</code> or cannot be read
	 */
	DecodedImage(InputStream stream) throws IOException {
		readStream(stream);
	}
	
	/**
	 * Creates a new instance of <code>DecodedImage</code> from a resource
	 * with the provided name/location.<br>
	 * Errors are printed and leave the image without a bitmap.
	 * 
	 * @param filePath name/location of the image resource
	 */
	DecodedImage(String filePath) {
		try {
			// A leading slash makes the path absolute, so "a.png" is looked up as "/a.png". An
			// empty path throws, and the exception is only printed.
			if(filePath.charAt(0) != '/') filePath = '/' + filePath;
			
			InputStream inStream = getClass().getResourceAsStream(filePath);
			// A missing resource gives null, which readStream turns into an IOException.
			readStream(inStream);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates a new instance of <code>DecodedImage</code> as a copy of an
	 * existing <code>Image</code>.
	 * 
	 * @param source the <code>Image</code> to copy
	 */
	DecodedImage(Image source) {
		this.width = source.getWidth();
		this.height = source.getHeight();
		// Copies a width by height region from the source's top-left corner.
		this.bitmap = Bitmap.createBitmap(source.bitmap, 0, 0, width, height);
	}
	
	/**
	 * Creates a new instance of <code>DecodedImage</code> from the provided image data.
	 * 
	 * @param stream image data
	 * @param len number of bytes to decode
	 */
	DecodedImage(byte[] stream, int len) {	
		decodeBytes(stream, len);
	}
	
	/**
	 * Creates a new instance of <code>DecodedImage</code> from an array of pixels.<br>
	 * A pixel is represented as a 32-bit integer where alpha, red, green, blue are the 4 components, one byte each.
	 * 
	 * @param rgb array of pixels
	 * @param w width
	 * @param h height
	 */
	DecodedImage(int[] rgb, int w, int h) {
		this.width = w;
		this.height = h;

		// rgb must hold at least w * h pixels, for example 12 for a 4 by 3 image.
		this.bitmap = Bitmap.createBitmap(rgb, width, height, Bitmap.Config.ARGB_8888);
	}
	
	/**
	 * Reads an image from an input stream, decodes it and closes the stream.
	 * 
	 * @param is the stream to read from
	 * @throws IOException if <code>is</code> is <code>null</code> or an I/O error occurs
	 */
	private void readStream(InputStream is) throws IOException {
		if (is == null) {
            throw new IOException();
		}
        
		// The extra byte leaves room for the end-of-stream read. If available() reports 100, the
		// 101-byte buffer takes all 100 bytes without growing.
		byte[] buffer = new byte[is.available() + 1];
        
        int total = 0;
        do {
            int read = 0;
            read = is.read(buffer, total, buffer.length - total);
            if (read == -1) {
                break;
            }
            total += read;
            // The buffer grows as soon as it is full, so read is never asked for zero bytes. Such
            // a read would return 0 and loop forever.
            if (total == buffer.length) {
                byte[] newBuffer = new byte[buffer.length + 4096];
                System.arraycopy(buffer, 0, newBuffer, 0, total);
                buffer = newBuffer;
            }
        } while (true);

        // Only the first total bytes are decoded. Data that cannot be decoded leaves bitmap null.
        decodeBytes(buffer, total);
        
        is.close();		
	}
	
	private void decodeBytes(byte[] buffer, int len) {
		this.bitmap = BitmapFactory.decodeByteArray(buffer, 0, len);
	}
}
