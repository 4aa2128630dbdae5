/*
 * Draws onto a blank 40x40 Image through CanvasGraphics and reads the pixels back as ARGB ints to
 * check fills, lines, clipping, anchored images, triangles and text; also checks Font sizes and
 * faces, and the IOException for a missing image path.
 */
package javax.microedition.ui;

import static org.junit.Assert.*;

import java.io.IOException;
import org.junit.Test;
import org.junit.runner.RunWith;
import port.PortRunner;

@RunWith(PortRunner.class)
public class GraphicsTest {
    @Test
    public void drawingIsReadBackAsPixels() {
        Image img = Image.createBlank(40, 40);
        CanvasGraphics g = img.getGraphics();
        // Colours are set as RGB without alpha, yet drawn pixels read back opaque, with 0xFF in
        // the top byte.
        g.setColor(0xFF0000);
        g.fillRect(0, 0, 10, 10);
        g.setColor(0x0000FF);
        g.drawLine(0, 12, 39, 12);
        g.setClip(20, 0, 5, 5);
        g.fillRect(15, 0, 20, 20); // only 20..24 x 0..4 is inside the clip
        g.setClip(0, 0, 40, 40);
        g.drawImage(Image.createFromRgb(new int[] {0xFF00FF00, 0xFF00FF00, 0xFF00FF00, 0xFF00FF00}, 2, 2), 35, 5, 3);
        g.setColor(0x00FF00);
        g.fillTriangle(28, 28, 39, 28, 28, 39);
        g.setColor(0xFFFFFF);
        g.drawString("MW", 0, 14, 20);
        int[] px = new int[40 * 40];
        img.readPixels(px, 40, 40, 40);
        // Pixels are row-major, so (x, y) is px[y * 40 + x]; (5, 5) lies in the red 10x10 square.
        assertEquals(0xFFFF0000, px[5 * 40 + 5]);
        assertEquals(0xFF0000FF, px[12 * 40 + 30]);
        // Blue is still the colour here, so (22, 2) inside the clip is blue, while (17, 2) and
        // (22, 8) fall outside it and stay 0 as on the blank image.
        assertEquals(0xFF0000FF, px[2 * 40 + 22]);
        assertEquals(0, px[2 * 40 + 17]);
        assertEquals(0, px[8 * 40 + 22]);
        assertEquals(0xFF00FF00, px[4 * 40 + 34]); // centred on (35, 5)
        assertEquals(0xFF00FF00, px[5 * 40 + 35]);
        assertEquals(0xFF00FF00, px[31 * 40 + 31]); // inside the triangle, off its edges
        boolean text = false; // white glyph pixels within one font height below the top anchor
        // The bound also stops at px.length, so a font taller than the rows left cannot index past
        // the image.
        for (int i = 14 * 40; i < (14 + Font.getDefaultFont().getHeight()) * 40 && i < px.length; i++)
            text |= px[i] == 0xFFFFFFFF;
        assertTrue(text);
    }

    @Test
    public void fontsKeepTheirSizeAndFace() {
        assertEquals(21, Font.getFont(0, 0, 12).getSize());
        assertEquals(17, Font.getFont(0, 4, 8).getSize()); // underlined 8: the same bits as 12
        Font mono = Font.getFont(32, 0, 8);
        // With face 32, "iiii" and "MMMM" measure the same width.
        assertEquals(mono.stringWidth("iiii"), mono.stringWidth("MMMM"));
    }

    @Test(expected = IOException.class)
    public void missingImageResourceThrows() throws IOException {
        Image.createFromPath("/no/such.png");
    }
}
