/*
 * Builds MIDP-style fonts over an Android Paint and Typeface and caches one per face, style and
 * size. getFont checks the face and style, then looks up or creates the font under Display.lock.
 * The constructor turns the requested size into a text size, measures the line height and picks
 * the typeface that the Paint measures widths with. The default font is created directly and is
 * not put in the cache.
 */
package javax.microedition.ui;

import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.Hashtable;

/**
 * MIDP Style font for drawing text.
 */
public final class Font {

	private static final Font defaultFont = new Font(0, 0, 12);
	/**
	 * Keys are packed face, style and size values, and this class never removes an entry.
	 */
	private static Hashtable cache = new Hashtable(4);

	private Paint paint = new Paint();
	private int face;
	private int style;
	private int size;
	private int height;
	private Typeface typeface;

	private Font(int face, int style, int size) {
		this.face = face;
		this.style = style;
		// The stored size, which getSize returns, is the requested size plus 9, so the default 12
		// becomes a text size of 21.
		this.size = size + 9;
		paint.setTextSize(this.size);
		Paint.FontMetrics metrics = paint.getFontMetrics();
		// Height runs from the top of the tallest glyphs to the lowest descent, rounded up, plus 2
		// pixels.
		height = (int) Math.ceil(metrics.descent - metrics.top) + 2;
		// face: 0 system, 32 monospace, 64 proportional; style: 0 plain, 1 bold, 2 italic, 4 underlined
		switch (face) {
		case 0:
			switch (style) {
			case 0:
				typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
				break;
			case 1:
				typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
				break;
			case 2:
				typeface = Typeface.create(Typeface.DEFAULT, Typeface.ITALIC);
				break;
			case 4:
				typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
				break;
			}
			break;
		case 32:
			switch (style) {
			case 0:
				typeface = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
				break;
			case 1:
				typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);
				break;
			case 2:
				typeface = Typeface.create(Typeface.MONOSPACE, Typeface.ITALIC);
				break;
			case 4:
				typeface = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
				break;
			}
			break;
		case 64:
			switch (style) {
			case 0:
				typeface = Typeface.create(Typeface.SERIF, Typeface.NORMAL);
				break;
			case 1:
				typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD);
				break;
			case 2:
				typeface = Typeface.create(Typeface.SERIF, Typeface.ITALIC);
				break;
			case 4:
				typeface = Typeface.create(Typeface.SERIF, Typeface.NORMAL);
				break;
			}
			break;
		}
		// Combined styles (bold and italic, or with underlined) take Android's matching style.
		if (typeface == null)
			typeface = Typeface.create(face == 32 ? Typeface.MONOSPACE : face == 64 ? Typeface.SERIF : Typeface.DEFAULT, style & 3);
		// Widths are measured with the typeface the text is drawn with.
		paint.setTypeface(typeface);
	}

	public static Font getDefaultFont() {
		return defaultFont;
	}

	public static Font getFont(int face, int style, int size) {
		// Only the three faces the constructor handles are accepted.
		if (face == 0 || face == 32 || face == 64) {
		} else {
			throw new IllegalArgumentException("Unsupported face");
		}
		// Rejects any bit outside the low three, so 8 fails while 7 (bold, italic and underlined)
		// passes.
		if ((style & 7) != style) {
			throw new IllegalArgumentException("Illegal style");
		}
		synchronized (Display.lock) {
			// Face and style take the low 7 bits, the size the bits above them.
			Integer tag = new Integer(face | style | size << 7);
			// The lookup and the insert share one lock, so two callers never build separate fonts
			// for the same key. For example, face 32, style 1 and size 8 give the key 32|1|1024 =
			// 1057.
			Font font = (Font) cache.get(tag);
			if (font == null) {
				font = new Font(face, style, size);
				cache.put(tag, font);
			}
			return font;
		}
	}

	public final int charWidth(char ch) {
		char[] chars = new char[1];
		chars[0] = ch;
		// The cast truncates the float width toward zero.
		return (int) paint.measureText(chars, 0, 1);
	}

	public final int stringWidth(String str) {
		return (int) paint.measureText(str);
	}

	public final int getSize() {
		return size;
	}

	public final int getFace() {
		return face;
	}

	public final int getHeight() {
		return height;
	}

	protected final Typeface getTypeface() {
		return typeface;

	}
}
