/*
 * Implements Java ME-style drawing on an Android Canvas through one reusable Paint. Shape and text
 * calls set the paint style. Anchored calls turn their (x, y, anchor) arguments into Android
 * coordinates and text alignment. Every draw call except fillArc then pushes the running maxX/maxY
 * extent outward. drawString, drawImage and drawImageTransformed store the anchor with setAnchor
 * before horizontalOffset and verticalOffset read it back. Drawing, clipping and restoreState
 * dereference the canvas, so attachCanvas has to supply one first. Colour and font persist in the
 * shared paint, and the clip the getters report persists in clipRect.
 */
package javax.microedition.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

public class CanvasGraphics {
    private int clipY;
	private int clipX;
	/**
	 * Single paint reused by every call: colour and font stay in it, while style and text
	 * alignment are overwritten by whichever call needs them.
	 */
	private Paint paint;
	private Paint.FontMetrics fontMetrics;
	/**
	 * Never null once initPaint has run, because setFont swaps null for the default font; its
	 * height drives textOffset.
	 */
	private Font font;
	private int sizeCache;
	/**
	 * Last anchor given to setAnchor; horizontalOffset and verticalOffset read it, so it must be
	 * set before they run.
	 */
	private int alignment;
	/**
	 * Pixels added to y before drawText, which positions text by its baseline.
	 */
	private int textOffset;
	/**
	 * maxX and maxY start at 0 and are raised by extendBounds as drawing reaches further right or
	 * down.
	 */
	private int maxX;
	private int maxY;
	/**
	 * Grey level of the current colour, from 0 for black to 254 for white.
	 */
	private int luminance;
	/**
	 * Current colour as 24-bit RGB; any alpha given to setColor is not kept here.
	 */
	private int color;
	private int alphaMode;
	/**
	 * Reused by the round-rect and oval calls so they allocate nothing per draw.
	 */
	private RectF rectF = new RectF();
	private short[] coords = new short[4];
	/**
	 * Clip reported by the getClip methods: replaced by attachCanvas, set by setClip, refreshed
	 * from the canvas by clipRect(); restoreState leaves it alone.
	 */
	private Rect clipRect = new Rect();
	
	private boolean dirty = false;
	
    /**
     * Null until attachCanvas; every draw and clip call dereferences it.
     */
    Canvas canvas;	
	private short width, height;
	Image image;

	/**
	 * Fixed-point weighted sum with weights 76, 150 and 29 out of 256, close to the familiar
	 * 0.299/0.587/0.114 luma mix; the weights sum to 255, so white gives 65025 >> 8 = 254 and pure
	 * red gives 19380 >> 8 = 75.
	 */
	private static int luminance(int r, int g, int b) {
		return (r * 76 + g * 150 + b * 29) >> 8;
	}    

	// An alignment whose checks match no transform falls through to the next case.
	private int horizontalOffset(Image img, int transform) {
		// Returns the x shift that puts the stored anchor at x for an image drawn with the given
		// transform. Anchors 17, 3, 33 and 10 chain by fall-through into 24, which always returns,
		// and 36 chains into 6. Example: anchor 17, transform 0 and a 40-pixel-wide image give
		// -20, centring the image on x. Unlisted anchors give 0.
		switch(this.alignment) {
	        case 0:
	        case 20: 
	        	return 0;
	        // Breaks to the shared return at the end, a left shift by half the width.
	        case 2:
	        	break;
	        case 17:
	            if(transform == 0)
	                return -(img.getWidth() >> 1);
	            if(transform == 5)
	                return 0;
	            if(transform == 3)
	                return img.getWidth() >> 1;
	            if(transform == 6)
	                return 0;
	            if(transform == 2)
	                return img.getWidth() >> 1;
	            if(transform == 7)
	                return 0;
	            if(transform == 1)
	                return -(img.getWidth() >> 1);
	            if(transform == 4)
	                return 0;
	        case 3:
	            if(transform == 0)
	                return -(img.getWidth() >> 1);
	            if(transform == 5)
	                return -(img.getWidth() >> 1);
	            if(transform == 3)
	                return img.getWidth() >> 1;
	            if(transform == 6)
	                return img.getWidth() >> 1;
	            if(transform == 2)
	                return img.getWidth() >> 1;
	            if(transform == 7)
	                return img.getWidth() >> 1;
	            if(transform == 1)
	                return -(img.getWidth() >> 1);
	            if(transform == 4)
	                return -(img.getWidth() >> 1);
	        case 33:
	            if(transform == 0)
	                return -(img.getWidth() >> 1);
	            if(transform == 5)
	                return -img.getWidth();
	            if(transform == 3)
	                return img.getWidth() >> 1;
	            if(transform == 6)
	                return img.getWidth();
	            if(transform == 2)
	                return img.getWidth() >> 1;
	            if(transform == 7)
	                return img.getWidth();
	            if(transform == 1)
	                return -(img.getWidth() >> 1);
	            if(transform == 4)
	                return -img.getWidth();
	        case 10:
	            if(transform == 0)
	                return -img.getWidth();
	            if(transform == 5)
	                return -(img.getWidth() >> 1);
	            if(transform == 3)
	                return img.getWidth();
	            if(transform == 6)
	                return img.getWidth() >> 1;
	            if(transform == 2)
	                return img.getWidth();
	            if(transform == 7)
	                return img.getWidth() >> 1;
	            if(transform == 1)
	                return -img.getWidth();
	            if(transform == 4)
	                return -(img.getWidth() >> 1);
	        // End of the chain from 17: transforms 0 and 1 shift left by the full width, 2 and 3
	        // right by it, and anything else gives 0.
	        case 24:
	            if(transform == 0)
	                return -img.getWidth();
	            if(transform == 3 || transform == 2)
	                return img.getWidth();
	            if(transform == 1)
	                return -img.getWidth();
	            return 0;
	        case 36:
	            if(transform == 0)
	                return 0;
	            if(transform == 5)
	                return -img.getWidth();
	            if(transform == 3)
	                return 0;
	            if(transform == 6)
	                return img.getWidth();
	            if(transform == 2)
	                return 0;
	            if(transform == 7)
	                return img.getWidth();
	            if(transform == 1)
	                return 0;
	            if(transform == 4)
	                return -img.getWidth();
	        // Reached directly or from 36; a transform outside 0 to 7 breaks to the half-width
	        // shift at the end.
	        case 6:
	            if(transform == 0)
	                return 0;
	            // Unary minus applies before the shift, so an odd width rounds away from zero:
	            // width 5 gives -5 >> 1 = -3, whereas -(5 >> 1) gives -2.
	            if(transform == 5 || transform == 4)
	                return -img.getWidth() >> 1;
	            if(transform == 3)
	                return 0;
	            if(transform == 6)
	                return img.getWidth() >> 1;
	            if(transform == 2)
	                return 0;
	            if(transform == 7)
	                return img.getWidth() >> 1;
	            if(transform == 1)
	                return 0;
	            break;
	        case 40:
	            if(transform == 0 || transform == 5 || transform == 1 || transform == 4)
	                return -img.getWidth();
	            if(transform == 3 || transform == 6 || transform == 2 || transform == 7)
	                return img.getWidth();
	            return 0;
	        default:
	            return 0;
		}
		// Reached from case 2, and from case 6 with a transform outside 0 to 7.
		return -img.getWidth() >> 1;
	}
    
    // An alignment whose checks match no transform falls through to the next case.
    private int verticalOffset(Image img, int transform) {
    	// Vertical counterpart of horizontalOffset. 17, 3, 33 and 10 chain by fall-through, and 10
    	// ends in 0; 36 falls into 6 and then into default. Example: anchor 33, transform 0 and a
    	// 30-pixel-tall image give -30, so the image's bottom edge sits on y.
    	switch(this.alignment) {
        case 0:
        case 20:
            return 0;
        case 17:
            if(transform == 0)
                return 0;
            if(transform == 5)
                return img.getHeight() >> 1;
            if(transform == 3)
                return 0;
            if(transform == 6)
                return -(img.getHeight() >> 1);
            if(transform == 2)
                return 0;
            if(transform == 7)
                return img.getHeight() >> 1;
            if(transform == 1)
                return 0;
            if(transform == 4)
                return -(img.getHeight() >> 1);
        case 3:
            if(transform == 0)
                return -(img.getHeight() >> 1);
            if(transform == 5)
                return img.getHeight() >> 1;
            if(transform == 3)
                return img.getHeight() >> 1;
            if(transform == 6)
                return -(img.getHeight() >> 1);
            if(transform == 2)
                return -(img.getHeight() >> 1);
            if(transform == 7)
                return img.getHeight() >> 1;
            if(transform == 1)
                return img.getHeight() >> 1;
            if(transform == 4)
                return -(img.getHeight() >> 1);
        case 33:
            if(transform == 0)
                return -img.getHeight();
            if(transform == 5)
                return img.getHeight() >> 1;
            if(transform == 3)
                return img.getHeight();
            if(transform == 6)
                return -(img.getHeight() >> 1);
            if(transform == 2)
                return -img.getHeight();
            if(transform == 7)
                return img.getHeight() >> 1;
            if(transform == 1)
                return img.getHeight();
            if(transform == 4)
                return -(img.getHeight() >> 1);
        case 10:
            if(transform == 0)
                return -(img.getHeight() >> 1);
            if(transform == 5)
                return img.getHeight();
            if(transform == 3)
                return img.getHeight() >> 1;
            if(transform == 6)
                return -img.getHeight();
            // Same precedence as above: height 7 gives -7 >> 1 = -4.
            if(transform == 2)
                return -img.getHeight() >> 1;
            if(transform == 7)
                return img.getHeight();
            if(transform == 1)
                return img.getHeight() >> 1;
            if(transform == 4)
                return -img.getHeight();
            return 0;
        case 36:
            if(transform == 0)
                return -img.getHeight();
            if(transform == 5)
                return 0;
            if(transform == 3)
                return img.getHeight();
            if(transform == 6)
                return 0;
            if(transform == 2)
                return -img.getHeight();
            if(transform == 7)
                return 0;
            if(transform == 1)
                return img.getHeight();
            if(transform == 4)
                return 0;
        // Transforms 4, 5 and 6 match nothing here and reach the default's 0.
        case 6:
            if(transform == 0)
                return -(img.getHeight() >> 1);
            if(transform == 3)
                return img.getHeight() >> 1;
            if(transform == 2)
                return -(img.getHeight() >> 1);
            if(transform == 7)
                return 0;
            if(transform == 1)
                return img.getHeight() >> 1;
        // The default sits mid-switch, so it also catches fall-through from case 6; cases 24 and
        // 40 below are reached only directly.
        default:
            return 0;
        case 24:
            if(transform == 5 || transform == 7)
                return img.getHeight();
            if(transform == 6 || transform == 4)
                return -img.getHeight();
            return 0;
        case 40:
            if(transform == 0 || transform == 6 || transform == 2 || transform == 4)
                return -img.getHeight();
            if(transform == 5 || transform == 3 || transform == 7 || transform == 1)
                return img.getHeight();
            return 0;
	    }	
    }
    
    // Tracks the furthest point drawn so far.
    private void extendBounds(int x, int y) {
        // Each coordinate only grows; a smaller value leaves the stored maximum unchanged.
        if(this.maxY < y) 
        	this.maxY = y;
        if(this.maxX < x)
        	this.maxX = x;
    }
    
    /**
     * Stores the anchor for the offset methods and sets text placement. Anchors 0, 20, 17 and 24
     * treat y as the text top by lowering the baseline by the font height less 6, so height 20
     * gives 14. 33, 36 and 40 raise it 3 pixels, and 65, 68 and 72 raise it 4.
     */
    private void setAnchor(int anchor) {
    	this.alignment = anchor;
    	// Reset first so an unlisted anchor draws with offset 0, though the paint keeps whatever
    	// text alignment the previous call left.
    	this.textOffset = 0;
    	
        switch(anchor) {
        case 0:
        case 20: 
        	paint.setTextAlign(Align.LEFT);
        	textOffset = font.getHeight()-6;
        break;
        
        case 17:
        	paint.setTextAlign(Align.CENTER);
        	textOffset = font.getHeight()-6; 
        break;
        
        case 24:
        	paint.setTextAlign(Align.RIGHT);
        	textOffset = font.getHeight()-6;
        break;
        
        case 33: 
        	paint.setTextAlign(Align.CENTER);
        	// textOffset is 0 at this point, so this yields -3.
        	textOffset -= 3;
        break;
        
        case 36:
        	paint.setTextAlign(Align.LEFT);
        	textOffset -= 3;
        break;
        
        case 40: 
        	paint.setTextAlign(Align.RIGHT);
        	textOffset -= 3;
        break;	
        
        case 65: 
        	paint.setTextAlign(Align.CENTER);
        	textOffset = -4;
        break;
        
        case 68: 
        	paint.setTextAlign(Align.LEFT);
        	textOffset = -4;
        break;
        
        case 72:
        	paint.setTextAlign(Align.RIGHT);
        	textOffset = -4;
        break;	
        
        default:
        break;
        }
    }
    
    private void initPaint() {
		// No anti-aliasing (Paint() turns it on since Android 10), so 1-pixel lines and outlines
		// land on whole pixels as in J2ME.
		paint = new Paint(0);
		fontMetrics = paint.getFontMetrics();
		// The paint gets the default font's size and typeface, the ones Font measures text with.
		setFont(null);
	}
    
    /**
     * Leaves canvas null and clipRect empty; attachCanvas must follow before anything is drawn.
     */
    protected CanvasGraphics() {
		initPaint();
	}
    
    CanvasGraphics(int width, int height) {
    
    	image = null;
		
		// Masking to 15 bits keeps the short cast non-negative: 40000 becomes 7232.
		this.width = (short)(width & 0x7fff);
		this.height = (short)(height & 0x7fff);
		
		initPaint();
		
        int fullWidth = this.width;
        int fullHeight = this.height;
        this.clipX = 0;
        this.clipY = 0;
        this.font = Font.getDefaultFont();
        this.sizeCache = 0;
        this.luminance = 0;
        this.color = 0;
        this.alphaMode = 0;
        // The clip starts as the whole surface; setClip would also touch the canvas, so without
        // one only clipRect is set and the getClip methods report the full size.
        if(this.canvas != null)
            this.setClip(0, 0, fullWidth, fullHeight);
        else
            this.clipRect.set(0, 0, fullWidth, fullHeight);
	}	
    
    /**
     * Pops canvas state pushed by an earlier save; calling it with no matching save is an error in
     * Canvas. clipRect is not reread, so the getClip methods keep reporting the clip from before
     * the restore.
     */
    final void restoreState() {
    	this.clipY = 0;
    	this.clipX = 0;
    	this.canvas.restore();
    }
   
    /**
     * Always left-aligned with y as the top through anchor 20, which also replaces the stored
     * anchor for later calls; bounds assume a glyph 20 pixels wide whatever the character.
     */
    public final void drawChar(char ch, int x, int y) {
    	setAnchor(20);
    	paint.setStyle(Style.STROKE);
    	
    	this.canvas.drawText(new char[] { ch }, 0, 1, x, y+textOffset, this.paint);
    	extendBounds(x+20, y+textOffset);
    }
    
    public final void setColor(int argb) {
        // Example: 0x80FF8000 splits into alpha 128, red 255, green 128, blue 0; color becomes
        // 0xFF8000 and luminance (19380 + 19200) >> 8 = 150.
        int red = argb >> 16 & 255;
        int green = argb >> 8 & 255;
        int blue = argb & 255;
        int alpha = argb >> 24 & 255;
        // An alpha byte of 0 counts as opaque, so a plain RGB value such as 0xFF0000 draws solid
        // red.
        if (alpha == 0) alpha = 255;
        this.color = 0xffffff & argb;
        this.luminance = luminance(red, green, blue);
        this.alphaMode = 0;
        this.paint.setARGB(alpha, red, green, blue);
    }

    public final void setRgb(int red, int green, int blue) {
        // Each component must lie in 0 to 255; the paint is then made fully opaque.
        if ((red < 0 || red > 255) || (green < 0 || green > 255) || (blue < 0 || blue > 255)) {
            throw new IllegalArgumentException("Value out of range");
        }
        this.color = (blue | (red << 16) | (green << 8)) & 0xffffff;
        this.luminance = luminance(red, green, blue);
        this.alphaMode = 0;
        this.paint.setARGB(255, red, green, blue);
    }
    
    public final void clipRect(int x, int y, int w, int h) {
        // Canvas.clipRect intersects with the current clip. The bounds are read back so the
        // getters report the intersection: a 0,0–100,100 clip cut by (50, 50, 100, 100) leaves
        // 50,50–100,100.
        this.canvas.clipRect(x, y, x + w, y + h);
        this.canvas.getClipBounds(this.clipRect);
	}
    
    public final void drawRoundRect(int x, int y, int w, int h, int arcWidth, int arcHeight) {
        this.paint.setStyle(Style.STROKE);
        this.rectF.set(x, y, x + w, y + h);
        // arcWidth and arcHeight go unchanged to drawRoundRect, which takes them as the x and y
        // corner radii.
        this.canvas.drawRoundRect(this.rectF, (float)arcWidth, (float)arcHeight, this.paint);
        extendBounds(x + w, y + h);
    	
    }
    
    /**
     * Takes the canvas's current clip bounds as the reported clip, replacing whatever setClip or
     * the sized constructor stored.
     */
    protected final void attachCanvas(Canvas canvas) {
		this.canvas = canvas;
		this.clipRect = canvas.getClipBounds();
	}
	
	public final void drawString(String text, int x, int y, int anchor) {
        setAnchor(anchor);
        paint.setStyle(Style.STROKE);
        // drawText puts y on the baseline, so textOffset from setAnchor moves it to the anchor's
        // line.
        this.canvas.drawText(text, x, y+textOffset, paint);
        // The right edge is x plus the measured width whatever the alignment, and the bottom is
        // the drawn baseline plus one font height.
        extendBounds((int)paint.measureText(text)+x, y+textOffset+font.getHeight());
    }
	
	public final void drawImage(Image img, int x, int y, int anchor) {
		 this.setAnchor(anchor);
	     // Uses the untransformed offsets: with anchor 17 a 40x30 image at (100, 50) lands at (80,
	     // 50) and bounds grow to (120, 80).
	     this.canvas.drawBitmap(img.bitmap, x + this.horizontalOffset(img, 0), y + this.verticalOffset(img, 0), this.paint);
	     extendBounds(img.getWidth() + x+this.horizontalOffset(img, 0), 
		              img.getHeight() + y+this.verticalOffset(img, 0));
		
	}
	
	public final void drawImageTransformed(Image img, int regionWidth, int regionHeight, int transform, int x, int y, int anchor) {
        // Matched by the restore at the end, which undoes both the flip or rotation and the region
        // clip.
        this.canvas.save();
        this.setAnchor(anchor);
        int shiftX;
        int shiftY;

        // Each transform flips and/or rotates about (x, y), and shiftX/shiftY move the drawn
        // rectangle so that after turning it still lands beside the anchor point. For transform 3
        // with zero offsets, the rectangle (x - w, y - h) to (x, y) turned 180 degrees about (x,
        // y) covers (x, y) to (x + w, y + h).
        switch(transform) {
            case 0:
                shiftX = 0;
                shiftY = 0;
                break;
            case 1:
                this.canvas.scale(-1.0F, 1.0F, (float)x, (float)y);
                this.canvas.rotate(180.0F, (float)x, (float)y);
                shiftX = 0;
                shiftY = regionHeight;
                break;
            case 2:
                this.canvas.scale(-1.0F, 1.0F, (float)x, (float)y);
                shiftY = 0;
                shiftX = regionWidth;
                break;
            case 3:
                this.canvas.rotate(180.0F, (float)x, (float)y);
                shiftY = regionHeight;
                shiftX = regionWidth;
                break;
            case 4:
                this.canvas.scale(-1.0F, 1.0F, (float)x, (float)y);
                this.canvas.rotate(90.0F, (float)x, (float)y);
            // Case 4 falls into default and keeps zero shifts; an unknown transform leaves the
            // canvas unturned.
            default:
                shiftX = 0;
                shiftY = 0;
                break;
            case 5:
                this.canvas.rotate(90.0F, (float)x, (float)y);
                shiftX = 0;
                shiftY = regionHeight;
                break;
            case 6:
                this.canvas.rotate(270.0F, (float)x, (float)y);
                shiftY = 0;
                shiftX = regionWidth;
                break;
            case 7:
                this.canvas.scale(-1.0F, 1.0F, (float)x, (float)y);
                this.canvas.rotate(270.0F, (float)x, (float)y);
                shiftY = regionHeight;
                shiftX = regionWidth;
                break;
        }

        int drawX = this.horizontalOffset(img, transform) + x;
        int drawY = this.verticalOffset(img, transform) + y;
        // Clipping to regionWidth by regionHeight at the draw origin shows only the top-left
        // region of the bitmap of that size.
        this.canvas.clipRect(drawX - shiftX, drawY - shiftY, drawX - shiftX + regionWidth, drawY - shiftY + regionHeight);
        this.canvas.drawBitmap(img.bitmap, drawX - shiftX, drawY - shiftY, this.paint);
        // Bounds use the pre-turn coordinates handed to the canvas, not where the pixels end up
        // after the rotation or flip.
        this.extendBounds(drawX - shiftX + regionWidth, drawY - shiftY + regionHeight);
        this.canvas.restore();
	}
	
	public final void setFont(Font newFont) {
        // Null selects the default font; the font's height feeds the next setAnchor.
        this.font = newFont == null?Font.getDefaultFont():newFont;
        this.paint.setTypeface(font.getTypeface());
        this.paint.setTextSize(font.getSize());
    }

	public final int getColor() {
		// RGB only; alpha passed to setColor is not returned.
		return this.color;
	}

	public final void setClip(int x, int y, int w, int h) {
        // Recorded first so the getters report exactly this rectangle; REPLACE discards the
        // current clip, whereas clipRect() intersects with it.
        this.clipRect.set(x, y, x+w, y+h);
        this.canvas.clipRect(clipRect, Region.Op.REPLACE);
    	
	}
	
	public final void fillRoundRect(int x, int y, int w, int h, int arcWidth, int arcHeight) {
        this.paint.setStyle(Style.FILL);
        this.rectF.set(x, y, x + w, y + h);
        this.canvas.drawRoundRect(this.rectF, (float)arcWidth, (float)arcHeight, this.paint);
        extendBounds(x + w, y+h);
    	
	}
	
	public final int getClipX() {
		// Like the other clip getters, reads the stored clipRect rather than querying the canvas.
		return this.clipRect.left;
	}
	
	public final void drawLine(int x1, int y1, int x2, int y2) {
        this.paint.setStyle(Style.STROKE);
        this.canvas.drawLine(x1, y1, x2, y2, this.paint);
        this.extendBounds(x1, y1);
        this.extendBounds(x2, y2);
    	
	}
	
	public final void fillArc(int x, int y, int w, int h, int startAngle, int arcAngle) {
        this.paint.setStyle(Style.FILL);
        // Angles go to drawArc in degrees as start and sweep, and useCenter true fills a pie
        // wedge; unlike the other fills it allocates its own RectF and leaves the tracked bounds
        // unchanged.
        this.canvas.drawArc(new RectF(x, y, x + w, y + h), (float)startAngle, (float)arcAngle, true, this.paint);
    	
	}
	
	public final int getClipY() {
		return this.clipRect.top;
	}
	
	public final void fillRect(int x, int y, int w, int h) {
        this.paint.setStyle(Style.FILL);
        this.canvas.drawRect(x, y, x + w, y + h, this.paint);
        this.extendBounds(x + w, y+h);
	}
	
	public final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        this.paint.setStyle(Style.FILL);
        // A fresh closed path per call; bounds then grow to each of the three vertices.
        Path path = new Path();
        path.moveTo(x1, y1);
        path.lineTo(x2, y2);
        path.lineTo(x3, y3);
        path.close();
        this.canvas.drawPath(path, this.paint);
        this.extendBounds(x1, y1);
        this.extendBounds(x2, y2);
        this.extendBounds(x3, y3);
    	
	}
	
	public final int getClipWidth() {
		return this.clipRect.right - this.clipRect.left;
	}
	
	public final void drawRect(int x, int y, int w, int h) {
        this.paint.setStyle(Style.STROKE);
        this.canvas.drawRect(x, y, x + w, y + h, this.paint);
        // Only the bottom-right corner is offered to extendBounds, since the maxima never shrink.
        this.extendBounds(x + w, y + h);
    	
	}
	
	public final int getClipHeight() {
		return this.clipRect.bottom - this.clipRect.top;
	}
	
	public final void drawOval(int x, int y, int w, int h) {
		paint.setStyle(Style.STROKE);
        this.rectF.set(x, y, x + w, y + h);
        this.canvas.drawOval(this.rectF, this.paint);
        this.extendBounds(x + w, y + h);
    	
	}
}
