package app.game;

import java.io.IOException;

import javax.microedition.ui.CanvasGraphics;
import org.xmlpull.v1.XmlPullParser;

/**
 * A table cell. It draws a background picked by "bc" or "style", then its children.
 */
public final class TableCell extends BlockContainer {
    short width;
    byte widthUnit;
    public String style;
    private String bgLogo;
    public String flashStyle;

    public TableCell(final FormNode p) {
        // Short.MIN_VALUE means no usable "w" was given. widthUnit is 0 for none, 1 for a percentage
        // and 2 for a plain number.
        this.width = Short.MIN_VALUE;
        this.widthUnit = 0;
        this.parent = p;
    }

    @Override
    public final Layout render(final CanvasGraphics g, Layout layout) {
        if (!this.visible) {
            return layout;
        }
        // Backgrounds start 1 pixel left of the cell and are 2 pixels wider than innerWidth.
        final int x = layout.x - 1;
        final int w = this.innerWidth + 2;
        // A "bc" colour takes precedence, and "style" is used only when no colour was given.
        if (this.backColor != -1) {
            g.setColor(this.backColor);
            g.fillRoundRect(x, layout.y, w, this.innerHeight, 5, 5);
        }
        else if (this.style != null) {
            if (this.style.equals("hb")) {
                g.setColor(FormNode.palettes[FormNode.typeTag][26]);
                g.fillRoundRect(x, layout.y, w, this.innerHeight, 5, 5);
            }
            else if (this.style.equals("b")) {
                g.setColor(FormNode.palettes[FormNode.typeTag][27]);
                g.fillRoundRect(x, layout.y, w, this.innerHeight, 5, 5);
            }
            else if (this.style.equals("nl")) {
                g.setColor(FormNode.palettes[FormNode.typeTag][28]);
                g.fillRoundRect(x, layout.y, w, this.innerHeight, 5, 5);
            }
            else if (this.style.equals("d")) {
                g.setColor(FormNode.palettes[FormNode.typeTag][29]);
                g.fillRoundRect(x, layout.y, w, this.innerHeight, 5, 5);
            }
            else if (this.style.equals("dd")) {
                g.setColor(FormNode.palettes[FormNode.typeTag][30]);
                g.fillRoundRect(x, layout.y, w, this.innerHeight, 5, 5);
            }
            else if (this.style.equals("g")) {
                // Vertical gradient with rounded-off top and bottom rows
                for (int i = 0; i < this.innerHeight; ++i) {
                    // Rows 0 and the last are inset by 2 pixels and rows 1 and the second to last
                    // by 1. With innerHeight 20, rows 0 and 19 are inset by 2, rows 1 and 18 by 1,
                    // and rows 2 to 17 are full width.
                    g.setColor(blendColor(palettes[typeTag][31], palettes[typeTag][32], i, this.innerHeight));
                    if (i != 0 && i != this.innerHeight - 1) {
                        if (i == 1 || i == this.innerHeight - 2) {
                            g.fillRect(x + 1, layout.y + i, w - 2, 1);
                        }
                        else {
                            g.fillRect(x, layout.y + i, w, 1);
                        }
                    }
                    else {
                        g.fillRect(x + 2, layout.y + i, w - 4, 1);
                    }
                }
            }
            else if (this.style.equals("gr")) {
                g.setColor(FormNode.palettes[FormNode.typeTag][33]);
                g.fillRoundRect(x, layout.y, w, this.innerHeight, 5, 5);
                g.setColor(FormNode.palettes[FormNode.typeTag][34]);
                // A grid with rows every 4 pixels from y + 2 and columns every 6 from x + 2. With
                // innerHeight 20 and w 30, lines fall at y + 2, 6, 10, 14, 18 and x + 2, 8, 14, 20,
                // 26.
                for (int i = 0; i <= (this.innerHeight - 4) / 4; ++i) {
                    g.drawLine(x, layout.y + 2 + i * 4, x + w - 1, layout.y + 2 + i * 4);
                }
                for (int i = 0; i <= (w - 4) / 6; ++i) {
                    g.drawLine(x + 2 + i * 6, layout.y, x + 2 + i * 6, layout.y + this.innerHeight - 1);
                }
            }
            else if (this.style.equals("btn")) {
                FormNode item = null;
                // The highlight colours apply only when the cell holds exactly one MenuItem and
                // that item has focus.
                if (this.childCount == 1 && this.getChild(0) instanceof MenuItem) {
                    item = this.getChild(0);
                }
                if (item != null && this.getForm().getFocusItem() == item) {
                    g.setColor(FormNode.palettes[FormNode.typeTag][35]);
                }
                else {
                    g.setColor(FormNode.palettes[FormNode.typeTag][24]);
                }
                g.fillRoundRect(x, layout.y, w, this.innerHeight / 2, 4, 4);
                if (item != null && this.getForm().getFocusItem() == item) {
                    g.setColor(FormNode.palettes[FormNode.typeTag][36]);
                }
                else {
                    g.setColor(FormNode.palettes[FormNode.typeTag][25]);
                }
                // The lower half is one pixel taller so that an odd innerHeight is fully covered.
                g.fillRoundRect(x, layout.y + this.innerHeight / 2, w, this.innerHeight / 2 + 1, 4, 4);
            }
            else if (this.style.equals("corner") && UiRenderer.menuSprites != null) {
                UiRenderer.menuSprites[0].draw(g, x + 3, layout.y + 3, 0, UiRenderer.FLIP_XY);
                UiRenderer.menuSprites[0].draw(g, x + w - 3 - 11, layout.y + 3, 0, UiRenderer.FLIP_Y);
                UiRenderer.menuSprites[0].draw(g, x + 3, layout.y + this.innerHeight - 3 - 12, 0, UiRenderer.FLIP_X);
                UiRenderer.menuSprites[0].draw(g, x + w - 3 - 11, layout.y + this.innerHeight - 3 - 12, 0, 0);
            }
        }
        if (this.bgLogo != null && UiRenderer.menuSprites != null && UiRenderer.menuSprites[1] != null) {
            g.drawImage(UiRenderer.menuSprites[1].image, (w >> 1) + x, layout.y + (this.innerHeight >> 1), 3);
        }
        if (this.flashStyle != null) {
            g.setColor(65280);
            if (this.flashStyle.equals("ff")) {
                // "ff" fills on 2 frames out of 3 and "fs" on 4 out of 5, which makes the cell
                // flash.
                if (main.GameCanvas.frameCount % 3 > 0) {
                    g.fillRoundRect(x, layout.y, w, this.innerHeight, 5, 5);
                }
            }
            else if (this.flashStyle.equals("fs")) {
                if (main.GameCanvas.frameCount % 5 > 0) {
                    g.fillRoundRect(x, layout.y, w, this.innerHeight, 5, 5);
                }
            }
        }
        for (int i = 0; i < this.childCount; ++i) {
            final FormNode fn = this.getChild(i);
            // Nested tables get a slightly larger area while they are drawn
            if (fn instanceof TableBox) {
                --this.innerX;
                --this.innerY;
                --layout.y;
                this.innerWidth += 2;
            }
            layout = this.getChild(i).render(g, layout);
            if (fn instanceof TableBox) {
                ++this.innerX;
                ++this.innerY;
                ++layout.y;
                this.innerWidth -= 2;
            }
        }
        return layout;
    }

    @Override
    public final void readContent(final xml.XmlReader parser) throws IOException {
        // The depth is saved so that the loop below ends only at this cell's own td end tag, not
        // at one inside a nested table.
        this.depth = parser.getDepth();
        this.readName(parser);
        String w = parser.getAttributeValue(null, "w");
        if (w != null) {
            w = w.trim();
            if (w.length() != 0) {
                try {
                    // 37 is '%'. A trailing percent sign is dropped and the width is taken as a
                    // percentage.
                    if (w.indexOf(37) >= 0) {
                        w = w.substring(0, w.length() - 1);
                        this.widthUnit = 1;
                    }
                    else {
                        this.widthUnit = 2;
                    }
                    final int v = Integer.parseInt(w);
                    this.width = (short)v;
                }
                catch (Exception ex) {
                    // A width that does not parse leaves widthUnit at 0 and width unset.
                    this.widthUnit = 0;
                }
            }
        }
        final String style = parser.getAttributeValue(null, "style");
        if (style != null && !style.equals("")) {
            this.style = style;
        }
        this.bgLogo = parser.getAttributeValue(null, "bglogo");
        this.flashStyle = parser.getAttributeValue(null, "flash");
        final String color = parser.getAttributeValue(null, "bc");
        if (color != null && !color.equals("")) {
            this.backColor = Integer.parseInt(color, 16);
        }
        final String visible = parser.getAttributeValue(null, "hide");
        if (visible != null && !visible.equals("n")) {
            this.visible = false;
        }
        do {
            parser.next();
            final String name = parser.getName();
            this.addText(parser);
            // For a start tag, a child is parsed and parser.require then checks that the position
            // is at its end tag with the same name.
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                this.parseChild(parser);
                parser.require(XmlPullParser.END_TAG, null, name);
            }
        } while (parser.getEventType() != XmlPullParser.END_TAG || !parser.getName().equals("td") || this.depth != parser.getDepth());
    }
}
