/*
 * Implements Painter by turning the caller's transformType flags into the transform number taken
 * by CanvasGraphics.drawImageTransformed, then drawing the whole image with it; PainterFactory
 * creates instances.
 */
package com.lannonia.painter;

import javax.microedition.ui.Image;
import javax.microedition.ui.CanvasGraphics;

/*
 * Painter 的实现：换算变换编号后交给图形上下文绘制整幅图像
 */
public final class CanvasPainter implements Painter {
	private CanvasGraphics target = null;

	protected CanvasPainter(CanvasGraphics g) {
		this.target = g;
	}

	@Override
	public final void drawImage(Image image, int x, int y, int anchor, int transformType) {
		// 将调用方的翻转/旋转标志换算为图形上下文使用的变换编号
		int transform;
		if (transformType == 0) {
			transform = 0;
		} else if (transformType == 1) {
			transform = 2;
		} else if (transformType == 16) {
			transform = 1;
		} else if (transformType == 18) {
			transform = 4;
		} else if (transformType == 24) {
			transform = 7;
		} else if ((transformType & 1) != 0) {
			// Odd values not matched above use bits 1 to 3: 3 maps to 7, 5 to 1 and 9 to 4, and
			// any other mix maps to 0.
			switch (transformType & 0xE) {
			case 2:
				transform = 7;
				break;
			case 4:
				transform = 1;
				break;
			case 8:
				transform = 4;
				break;
			default:
				transform = 0;
				break;
			}
		} else {
			switch (transformType) {
			case 2:
				transform = 6;
				break;
			case 4:
				transform = 3;
				break;
			case 8:
				transform = 5;
				break;
			default:
				transform = 0;
				break;
			}
		}
		target.drawImageTransformed(image, image.getWidth(), image.getHeight(), transform, x, y, anchor);
	}
}
