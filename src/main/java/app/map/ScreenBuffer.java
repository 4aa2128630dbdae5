package app.map;

import main.GameCanvas;

import javax.microedition.ui.Image;
import javax.microedition.ui.CanvasGraphics;

public final class ScreenBuffer{

	public boolean dirty;

	Image image;

	int width;

	int height;

	TileMap tileMap;

	CanvasGraphics graphics;

	public ScreenBuffer(TileMap tileMap) {

		this.tileMap = tileMap;

		width = GameCanvas.screenWidth;

		height = GameCanvas.screenHeight;

		image = Image.createBlank(width, height);

		graphics = image.getGraphics();

	}

	public final void flushRegion(int startX, int startY, int endX, int endY) {

		// Maps map coordinates into the wrapping buffer relative to its origin baseX/baseY; this
		// holds while start is no more than one buffer size behind the origin.
		int bufferX = (startX - baseX + width) % width;

		int bufferY = (startY - baseY + height) % height;

		// A span equal to the buffer size is kept; one pixel more wraps to 0 and nothing is drawn.
		int regionWidth = (endX - startX) % (width + 1);

		int regionHeight = (endY - startY) % (height + 1);

		if (regionWidth != 0 && regionHeight != 0)

			tileMap.drawTileLayer(graphics, bufferX, bufferY, startX, startY, regionWidth, regionHeight);	// 区域非空时才绘制

	}

	public final void drawClipped(CanvasGraphics g, Image img, int clipX, int clipY, int dx, int dy, int clipWidth, int clipHeight) {

		g.setClip(clipX, clipY, clipWidth, clipHeight);

		g.drawImage(img, dx, dy, 20);

		// Restores the clip to the full buffer for later draws.
		g.setClip(0, 0, width, height);

	}

	int lastX;

	int lastY;

	int wrapX;

	int wrapY;

	int baseX;

	int baseY;

}
