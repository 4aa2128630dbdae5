/*
 * Shows a form entry made of an icon, a title or both, and runs a command string when the entry is
 * chosen by key or pointer. readContent fills the fields from an XML element's attributes and
 * text. Each frame, render places the icon through layoutItem and lays out the title in one of
 * three text modes. It draws according to type, focus and flash mode, and collects hit boxes that
 * containsPoint tests later. animFrame, cellWidth, cellHeight and textOffset carry over from one
 * render to the next. executeCommand joins cmd with the form's Image values and commandArg, then
 * acts on its first segment and sends the optional script hooks.
 */
package app.game;

import java.io.IOException;
import java.util.Vector;

import app.game.command.Command;
import javax.microedition.ui.CanvasGraphics;
import main.GameCanvas;
import xml.XmlReader;

/**
 * Reads and sets inherited fields such as title, parent, visible, backColor, hitBoxes and the
 * inner and outer box bounds directly.
 */
public final class MenuItem extends FormNode {
    /**
     * Blink mode from the "flash" attribute. Only "ff" and "fs" make drawing steps skip frames;
     * null or any other value draws on every frame.
     */
    String flashMode;
    /**
     * Render counter held in 0..126. Its parity picks the inset or outset focus outline, and
     * animFrame / 2 steps the two- and three-tile animations.
     */
    private byte animFrame;
    /**
     * Marquee offset for layout mode 2. It starts at 0 and changes only while the title is wider
     * than outerWidth.
     */
    private short scrollOffset;
    private byte state;
    /**
     * Set from a non-empty "pica" attribute. In render it only lets the entry be laid out when
     * there is no pic and no title.
     */
    private String picAlt;
    /**
     * Written during a layout mode 1 pass and read by the type 1 cursor on the following render.
     */
    private int textOffset;
    /**
     * Any non-null "del" value makes render return before drawing, so hitBoxes keep whatever the
     * last full render left.
     */
    private String deleteCondition;
    /**
     * From "btn". The value "lr" makes type 3 and 6 frames take the full outerWidth even for a
     * single short line.
     */
    private String buttonStyle;
    /**
     * From "num". A positive value is drawn at the parent cell's inner top-left, but only when the
     * parent is a TableCell.
     */
    public byte num;
    /**
     * Set by readContent: menu 1, cell 2, but 3, chat 4, undln 5, rim 6; anything else stays 0.
     */
    private byte type;
    /**
     * 0 flows the text character by character, 1 ("min") centres word-wrapped lines, 2 ("s") shows
     * one centred or scrolling line.
     */
    private byte layoutMode;
    /**
     * Tile drawn over the icon at the same spot; -1 means none.
     */
    public byte cover;
    /**
     * When set, prepended to the element text before it becomes the title.
     */
    public char hotkey;
    /**
     * Title colour. It starts at palette slot 3 of the node's palette, and render checks for that
     * default.
     */
    int color;
    /**
     * A null cmd makes the entry unfocusable, and executeCommand returns at once.
     */
    public String cmd;
    /**
     * Script hooks from "oc", "ot" and "of", run by executeCommand after or instead of the main
     * dispatch.
     */
    private String onCmd;
    private String onTapCmd;
    private String onFinishCmd;
    /**
     * From "val". The value "showFight" adds the 10000 flag to the second-to-last code.
     */
    public String value2;
    /**
     * Three-digit codes parsed from "eq" by setCodes. When non-null, they replace the pic tile as
     * the icon.
     */
    private short[] codes;
    /**
     * Tile index of the icon; -1 means no icon. executeCommand treats 10000 and 10010 specially.
     */
    private short pic;
    private short cellX;
    /**
     * Frame size for types 3 and 6. It is computed while the title is laid out and is first used
     * at the start of the next render.
     */
    private short cellWidth;
    private short cellHeight;

    public MenuItem(FormNode parentNode) {
        // Sets defaults only; readContent supplies the real values. The parent link is needed
        // before any render, which reads the parent's inner box.
        num = 0;
        type = 0;
        layoutMode = 0;
        cover = -1;
        hotkey = '\0';
        color = palettes[typeTag][3];
        cmd = null;
        onCmd = null;
        onTapCmd = null;
        onFinishCmd = null;
        value2 = null;
        codes = null;
        pic = -1;
        cellX = 0;
        cellWidth = 0;
        cellHeight = 0;
        parent = parentNode;
    }

    /**
     * Returns the icon width: the tile's glyph width when codes is null, otherwise the width of
     * the whole code run.
     */
    private int measureWidth(Layout layout) {
        int width = 0;
        if (codes == null) {
            width = layout.renderer.getGlyphWidth(pic);
        } else {
            // The second-to-last code holds a +10000 flag. It is stripped here and added back only
            // while value2 is "showFight", so it always follows the current value2. For example,
            // 10345 becomes 345, then 10345 again. This indexes length - 2, so it relies on at
            // least two codes.
            codes[codes.length - 2] %= 10000;
            if (value2 != null && value2.equals("showFight")) {
                codes[codes.length - 2] += 10000;
            }
            width = layout.renderer.getTextWidth(codes);
        }
        return width;
    }

    /**
     * Places the icon at layout.x and layout.y, records its hit box, raises rowHeight to the icon
     * height and draws it when the layout is visible. It returns the same Layout moved past the
     * icon. Nothing happens when pic is negative, even if codes are set.
     */
    private Layout layoutItem(CanvasGraphics g, Layout layout, Vector boxes) {
        boolean hasFocus;
        if (getForm().getFocusItem() == this) {
            hasFocus = true;
        } else {
            hasFocus = false;
        }
        // Lays out the icon only when pic is set. It adds one {left, top, right, bottom} hit box
        // to boxes and moves x past the icon plus a 2 px gap.
        if (pic >= 0) {
            if (parent instanceof TableCell) {
                // In a table cell sized in percent, an icon with no title is centred in the cell. Vertical
                // centring is skipped when innerHeight is Short.MIN_VALUE.
                if (((TableCell) parent).widthUnit == 1 && title == null) {
                    layout.x = (short) (innerX + (innerWidth >> 1) - (measureWidth(layout) >> 1));
                    if (parent.innerHeight != Short.MIN_VALUE) {
                        layout.y = (short) (innerY + (parent.innerHeight >> 1) - (measureHeight(layout) >> 1));
                    }
                } else if (layout.x + measureWidth(layout) > innerX + innerWidth) {
                    layout.y += layout.rowHeight;
                    layout.x = innerX;
                }
                // Inside a table cell, the hit box starts at the icon but spans the parent's full
                // inner width and height, so taps in the cell's empty area also hit.
                boxes.addElement((new short[]{layout.x, layout.y, (short) (layout.x + parent.innerWidth), (short) (layout.y + parent.innerHeight)}));
            } else {
                if (layout.x + measureWidth(layout) > innerX + innerWidth) {
                    layout.y += layout.rowHeight;
                    layout.x = innerX;
                }
                boxes.addElement((new short[]{layout.x, layout.y, (short) (layout.x + measureWidth(layout)), (short) (layout.y + measureHeight(layout))}));
            }
            if (layout.rowHeight < measureHeight(layout)) {
                layout.rowHeight = (short) measureHeight(layout);
            }
            if (layout.isVisible()) {
                // Type 0 is a plain icon with a focus outline.
                if (type == 0) {
                    // blinking: "ff" hides every third tick, "fs" every fifth tick
                    boolean shown = true;
                    if (flashMode != null && flashMode.equals("ff")) {
                        if (GameCanvas.frameCount % 3 > 0) {
                            shown = true;
                        } else {
                            shown = false;
                        }
                    } else if (flashMode != null && flashMode.equals("fs") && GameCanvas.frameCount % 5 <= 0) {
                        shown = false;
                    } else {
                        shown = true;
                    }
                    if (shown) {
                        drawIcon(g, layout, layout.x, layout.y);
                    }
                    if (hasFocus) {
                        g.setColor(0xff00);
                        // Even frames draw the outline 1 px outside the icon and odd frames on its
                        // edge, so the outline pulses on every render.
                        if (animFrame % 2 == 0) {
                            g.drawRect(layout.x - 1, layout.y - 1, measureWidth(layout) + 2, measureHeight(layout) + 2);
                        } else {
                            g.drawRect(layout.x, layout.y, measureWidth(layout), measureHeight(layout));
                        }
                    }
                } else if (type == 1) {
                    if (hasFocus) {
                        // Once a mode 1 pass has set textOffset, the cursor sits textOffset left
                        // of the centre of outerWidth, about 3 px left of the centred first line.
                        // Before that it sits at layout.x.
                        if (textOffset > 0) {
                            layout.renderer.drawTile(g, 151 + animFrame / 2 % 3, (layout.x + (outerWidth >> 1)) - textOffset, layout.y + 3, 0);
                        } else {
                            layout.renderer.drawTile(g, 151 + animFrame / 2 % 3, layout.x, layout.y + 3, 0);
                        }
                    }
                } else if (type == 4) {
                    layout.renderer.drawTile(g, pic + animFrame / 2 % 2, layout.x, layout.y + 3, 0);
                } else if (type == 2) {
                    // Type 2 fills the parent cell first, so the icon is drawn on top of the focus
                    // highlight.
                    if (hasFocus) {
                        g.setColor(palettes[typeTag][37]);
                        g.fillRoundRect(parent.innerX, parent.innerY, parent.innerWidth, parent.innerHeight, 4, 4);
                    }
                    boolean shown = true;
                    if (flashMode != null && flashMode.equals("ff")) {
                        if (GameCanvas.frameCount % 3 > 0) {
                            shown = true;
                        } else {
                            shown = false;
                        }
                    } else if (flashMode != null && flashMode.equals("fs") && GameCanvas.frameCount % 5 <= 0) {
                        shown = false;
                    } else {
                        shown = true;
                    }
                    if (shown) {
                        drawIcon(g, layout, layout.x, layout.y);
                    }
                } else if (type == 3) {
                    boolean shown = true;
                    if (flashMode != null && flashMode.equals("ff")) {
                        if (GameCanvas.frameCount % 3 > 0) {
                            shown = true;
                        } else {
                            shown = false;
                        }
                    } else if (flashMode != null && flashMode.equals("fs") && GameCanvas.frameCount % 5 <= 0) {
                        shown = false;
                    } else {
                        shown = true;
                    }
                    if (shown) {
                        drawIcon(g, layout, layout.x, layout.y);
                    }
                    if (hasFocus) {
                        g.setColor(0xff00);
                        if (animFrame % 2 == 0) {
                            g.drawRect(layout.x, layout.y, measureWidth(layout), measureHeight(layout));
                        } else {
                            g.drawRect(layout.x + 1, layout.y + 1, measureWidth(layout) - 2, measureHeight(layout) - 2);
                        }
                    }
                }
                // The cover tile is drawn after the icon at the same position and follows the same
                // flash rule.
                if (cover != -1) {
                    boolean shown = true;
                    if (flashMode != null && flashMode.equals("ff")) {
                        if (GameCanvas.frameCount % 3 > 0) {
                            shown = true;
                        } else {
                            shown = false;
                        }
                    } else if (flashMode != null && flashMode.equals("fs") && GameCanvas.frameCount % 5 <= 0) {
                        shown = false;
                    } else {
                        shown = true;
                    }
                    if (shown) {
                        layout.renderer.drawTile(g, cover, layout.x, layout.y, 0);
                    }
                }
                // The number is drawn in white at the parent cell's inner top-left, not at the
                // icon's position.
                if (num > 0 && (parent instanceof TableCell)) {
                    boolean shown = true;
                    if (flashMode != null && flashMode.equals("ff")) {
                        if (GameCanvas.frameCount % 3 > 0) {
                            shown = true;
                        } else {
                            shown = false;
                        }
                    } else if (flashMode != null && flashMode.equals("fs") && GameCanvas.frameCount % 5 <= 0) {
                        shown = false;
                    } else {
                        shown = true;
                    }
                    if (shown) {
                        g.setColor(0xffffff);
                        TableCell cell = (TableCell) parent;
                        layout.renderer.drawNumber(g, num, cell.innerX, cell.innerY);
                    }
                }
            }
            layout.x = (short) ((layout.x + measureWidth(layout)) + 2);
        }
        return layout;
    }

    /**
     * Consumes characters from the front of buffer up to and including delimiter, and returns
     * those before it. If the delimiter is missing, it returns everything and leaves buffer empty.
     * For example, "m:shop:5" gives "m" and leaves "shop:5".
     */
    public static String readUntil(StringBuffer buffer, char delimiter) {
        StringBuffer result = new StringBuffer();
        do {
            if (buffer.length() <= 0) {
                break;
            }
            char ch = buffer.charAt(0);
            buffer.deleteCharAt(0);
            if (ch == delimiter) {
                break;
            }
            result.append(ch);
        } while (true);
        return result.toString();
    }

    /**
     * Draws either the pic tile or the code run, passing the parent's inner width and height to
     * drawGlyphsAt.
     */
    private void drawIcon(CanvasGraphics g, Layout layout, int x, int y) {
        if (codes == null) {
            layout.renderer.drawTile(g, pic, x, y, 0);
        } else {
            codes[codes.length - 2] %= 10000;
            if (value2 != null && value2.equals("showFight")) {
                codes[codes.length - 2] += 10000;
            }
            layout.renderer.drawGlyphsAt(g, codes, x, y, parent.innerWidth, parent.innerHeight);
        }
    }

    /**
     * Draws text at an anchor. When highlight is set, it first fills a box the width of the text
     * and one line high behind it, then restores the previous colour.
     */
    private void drawText(CanvasGraphics g, String text, int x, int y, int anchor, boolean highlight) {
        if (highlight) {
            int width = Layout.font.stringWidth(text);
            int oldColor = g.getColor();
            g.setColor(palettes[typeTag][37]);
            int boxX = x;
            int boxY = y;
            // Each test checks whether a bit is set in anchor. Bits 8 and 1 move the box left for
            // right and centred text; bits 2 and 0x20 move it up. With anchor 17 only the bit 1
            // test matches, so a 40 px string drawn at x 100 gets a box from 80.
            if ((anchor | 8) == anchor) {
                boxX -= width;
            }
            if ((anchor | 1) == anchor) {
                boxX = x - width / 2;
            }
            if ((anchor | 2) == anchor) {
                boxY -= Layout.lineHeight / 2;
            }
            if ((anchor | 0x20) == anchor) {
                boxY = y - Layout.lineHeight;
            }
            // No box is drawn for type 3 buttons or cells styled "btn"; their text is still drawn
            // normally.
            if (type != 3 && (!(parent instanceof TableCell) || ((TableCell) parent).style == null || !((TableCell) parent).style.equals("btn"))) {
                g.fillRect(boxX, boxY, width, Layout.lineHeight);
            }
            g.setColor(oldColor);
        }
        g.drawString(text, x, y, anchor);
        // Type 5 underlines the text 2 px above the bottom of the font height, in the current
        // colour.
        if (type == 5) {
            int underlineWidth = Layout.font.stringWidth(text);
            int fontHeight = Layout.font.getHeight();
            g.drawLine(x, (y + fontHeight) - 2, x + underlineWidth, (y + fontHeight) - 2);
        }
    }

    /**
     * Returns the icon height: the tile's glyph height, or the code run's text height, capped at
     * the parent's innerHeight.
     */
    private int measureHeight(Layout layout) {
        int height = 0;
        if (codes == null) {
            height = layout.renderer.getGlyphHeight(pic);
        } else {
            // Same flag normalisation as in measureWidth.
            codes[codes.length - 2] %= 10000;
            if (value2 != null && value2.equals("showFight")) {
                codes[codes.length - 2] += 10000;
            }
            // An innerHeight of Short.MIN_VALUE is left alone; otherwise the height is capped at the
            // parent's innerHeight.
            if (parent.innerHeight != Short.MIN_VALUE && layout.renderer.getTextHeight(codes) > parent.innerHeight) {
                height = parent.innerHeight;
            } else {
                height = layout.renderer.getTextHeight(codes);
            }
        }
        return height;
    }

    /**
     * Lays out and draws the entry for one frame and returns the Layout advanced past it. Callers
     * pass the shared Layout, whose x, y and rowHeight this method moves. The hit boxes of the
     * previous render are replaced whenever this pass records any.
     */
    @Override
    public final Layout render(CanvasGraphics g, Layout layout) {
        if (!visible) {
            return layout;
        }
        // The counter advances even for hidden-by-"del" entries, but not while visible is false.
        animFrame = (byte) (animFrame + 1);
        if (animFrame >= 127) {
            animFrame = 0;
        }
        if (deleteCondition != null) {
            return layout;
        }
        // Something to draw is needed: picAlt, an icon, or a title that is neither null nor empty.
        // Otherwise the Layout and hitBoxes are left unchanged.
        if (picAlt != null || pic >= 0 || !("".equals(title) || title == null)) {
            boolean hasFocus = false;
            // The working box starts at the parent's inner origin and width. outerY is then moved
            // to the current row.
            outerX = this.innerX = parent.innerX;
            outerY = this.innerY = parent.innerY;
            // outerWidth starts as the parent's width and is narrowed below by button insets and icon
            // width before the text is wrapped.
            outerWidth = this.innerWidth = parent.innerWidth;
            Vector boxes = new Vector();
            // Clearing hitBoxes means they are rebuilt from this call's layout at the end of
            // the method.
            hitBoxes = null;
            outerY = layout.y;
            if (getForm().getFocusItem() == this) {
                hasFocus = true;
            }
            // backColor holds the "bc" background colour; -1 means no fill.
            if (backColor != -1 && (parent instanceof TableCell)) {
                g.setColor(backColor);
                g.fillRoundRect(parent.innerX, parent.innerY, parent.innerWidth, parent.innerHeight, 4, 4);
            }
            // Layout mode 1 defers the icon until after the text has been centred vertically.
            if (layoutMode != 1) {
                layout = layoutItem(g, layout, boxes);
            }
            if (title != null) {
                if (layout.isVisible()) {
                    // Type 3 draws a two-tone button frame whose size comes from the previous
                    // render. On the very first render cellWidth and cellHeight are still 0. In
                    // mode 1 the frame is centred in outerWidth.
                    if (type == 3) {
                        int frameX = layout.x;
                        if (layoutMode == 1) {
                            frameX += (outerWidth - cellWidth) / 2;
                        }
                        if (hasFocus) {
                            g.setColor(palettes[typeTag][35]);
                        } else {
                            g.setColor(palettes[typeTag][24]);
                        }
                        g.fillRoundRect(frameX, layout.y, cellWidth, cellHeight / 2, 4, 4);
                        if (hasFocus) {
                            g.setColor(palettes[typeTag][36]);
                        } else {
                            g.setColor(palettes[typeTag][25]);
                        }
                        g.fillRoundRect(frameX, layout.y + cellHeight / 2, cellWidth, cellHeight / 2, 4, 4);
                        g.setColor(palettes[typeTag][15]);
                        g.drawRoundRect(frameX, layout.y, cellWidth - 1, cellHeight - 1, 5, 5);
                        g.drawRect(frameX + 1, layout.y + 1, (cellWidth - 2) - 1, (cellHeight - 2) - 1);
                        if (hasFocus) {
                            g.setColor(0xff00);
                            if (animFrame % 2 == 0) {
                                g.drawRoundRect(frameX + 1, layout.y + 1, (cellWidth - 2) - 1, (cellHeight - 2) - 1, 3, 3);
                            } else {
                                g.drawRoundRect(frameX + 2, layout.y + 2, (cellWidth - 4) - 1, (cellHeight - 4) - 1, 3, 3);
                            }
                        }
                        // Insets the text 3 px left and 2 px down inside the frame; outerWidth loses 3
                        // px on each side.
                        layout.x += 3;
                        layout.y += 2;
                        outerWidth -= 6;
                    }
                    // Type 6 uses UiRenderer's frame in style 1 when focused and 0 otherwise, with
                    // the same insets as type 3.
                    if (type == 6) {
                        int frameX = layout.x;
                        if (layoutMode == 1) {
                            frameX += (outerWidth - cellWidth) / 2;
                        }
                        if (hasFocus) {
                            UiRenderer.drawFrame(g, frameX + 1, layout.y + 1, cellWidth - 1, cellHeight - 2, 1);
                        } else {
                            UiRenderer.drawFrame(g, frameX + 1, layout.y + 1, cellWidth - 1, cellHeight - 2, 0);
                        }
                        layout.x += 3;
                        layout.y += 2;
                        outerWidth -= 6;
                    }
                    if (hasFocus && type == 2) {
                        g.setColor(palettes[typeTag][37]);
                        g.fillRoundRect(parent.innerX, parent.innerY, parent.innerWidth, parent.innerHeight, 4, 4);
                    }
                }
                // A title row is always at least one line high, even after a shorter icon.
                if (layout.rowHeight < Layout.lineHeight) {
                    layout.rowHeight = Layout.lineHeight;
                }
                int titleLength = title.length();
                int textColor = color;
                // Focused titles get a fixed colour. An unfocused entry with a command and the
                // default colour uses palette slot 11; an explicit "c" colour is kept.
                if (hasFocus) {
                    textColor = 0x790d3b;
                } else if (cmd != null && color == palettes[typeTag][3]) {
                    textColor = palettes[typeTag][11];
                }
                g.setColor(textColor);
                // Mode 2 shows one line: a scrolling one if the title is wider than outerWidth,
                // otherwise a centred one.
                if (layoutMode == 2) {
                    // scrolling single line
                    if (Layout.font.stringWidth(title) > outerWidth) {
                        // Marquee: the text moves 2 px left each render. Once it has fully left
                        // the box it restarts at outerWidth - 5. For example, with a 120 px title and
                        // outerWidth 80 it runs from 75 down to -120, then resets.
                        scrollOffset -= 2;
                        if (scrollOffset <= -Layout.font.stringWidth(title)) {
                            scrollOffset = (short) (outerWidth - 5);
                        }
                        if (layout.isVisible()) {
                            // The clip is narrowed to the line box so the marquee cannot spill
                            // out, then restored to the caller's clip.
                            int clipX = g.getClipX();
                            int clipY = g.getClipY();
                            int clipWidth = g.getClipWidth();
                            int clipHeight = g.getClipHeight();
                            g.setClip(layout.x, layout.y, outerWidth, Layout.lineHeight);
                            boolean shown = true;
                            if (flashMode != null && flashMode.equals("ff")) {
                                if (GameCanvas.frameCount % 3 > 0) {
                                    shown = true;
                                } else {
                                    shown = false;
                                }
                            } else if (flashMode != null && flashMode.equals("fs") && GameCanvas.frameCount % 5 <= 0) {
                                shown = false;
                            } else {
                                shown = true;
                            }
                            if (shown) {
                                drawText(g, title, layout.x + scrollOffset, layout.y, 20, hasFocus);
                            }
                            g.setClip(clipX, clipY, clipWidth, clipHeight);
                        }
                    } else if (layout.isVisible()) {
                        boolean shown = true;
                        if (flashMode != null && flashMode.equals("ff")) {
                            if (GameCanvas.frameCount % 3 > 0) {
                                shown = true;
                            } else {
                                shown = false;
                            }
                        } else if (flashMode != null && flashMode.equals("fs") && GameCanvas.frameCount % 5 <= 0) {
                            shown = false;
                        } else {
                            shown = true;
                        }
                        if (shown) {
                            // Anchor 17 is TOP|HCENTER, centring the text in outerWidth.
                            drawText(g, title, layout.x + (outerWidth >> 1), layout.y, 17, hasFocus);
                        }
                    }
                    // Either way the hit box is one line tall and outerWidth wide, starting at
                    // layout.x.
                    boxes.addElement(new short[]{layout.x, layout.y, (short) (layout.x + outerWidth), (short) (layout.y + Layout.lineHeight)});
                } else if (layoutMode == 1) {
                    // centred, word-wrapped lines
                    if (pic >= 0) {
                        outerWidth -= measureWidth(layout);
                    }
                    // The icon's width is taken out of the wrap width first, because the icon sits
                    // beside the text.
                    String lines[] = wrapText(title, outerWidth, Layout.font);
                    if (type == 3 || type == 6) {
                        // Multi-line titles or style "lr" get a frame of outerWidth + 6 wide. A
                        // single line gets its own width + 6. The height is lines × lineHeight +
                        // 4; for example, one 40 px line with lineHeight 12 gives 46 by 16.
                        if (lines.length > 1 || buttonStyle != null && buttonStyle.equals("lr")) {
                            cellWidth = (short) (outerWidth + 6);
                            cellHeight = (short) ((Layout.lineHeight * lines.length) + 4);
                        } else {
                            cellWidth = (short) (Layout.font.stringWidth(title) + 6);
                            cellHeight = (short) (Layout.lineHeight + 4);
                        }
                    }
                    short textTop = layout.y;

                    // Only applies when the great-grandparent is a TableBox. The text block and
                    // the icon are centred vertically within the parent's innerHeight height. For
                    // example, an innerHeight of 40 with two 12 px lines adds (40 - 24) / 2 = 8.
                    if (parent != null && parent.parent != null && parent.parent.parent != null && parent.parent.parent instanceof TableBox) {
                        if (pic >= 0) {
                            if (measureHeight(layout) > parent.innerHeight && lines.length * Layout.lineHeight > parent.innerHeight) {
                                if (measureHeight(layout) > lines.length * Layout.lineHeight) {
                                    textTop += (measureHeight(layout) - (lines.length * Layout.lineHeight)) / 2;
                                }
                            } else if (measureHeight(layout) > parent.innerHeight) {
                                textTop += (measureHeight(layout) - (lines.length * Layout.lineHeight)) / 2;
                            } else if (lines.length * Layout.lineHeight <= parent.innerHeight) {
                                if (measureHeight(layout) > lines.length * Layout.lineHeight) {
                                    layout.y += (parent.innerHeight - measureHeight(layout)) / 2;
                                    textTop += (parent.innerHeight - (lines.length * Layout.lineHeight)) / 2;
                                } else {
                                    textTop += (parent.innerHeight - (lines.length * Layout.lineHeight)) / 2;
                                    layout.y = textTop;
                                }
                            }
                        } else if (parent.innerHeight > lines.length * Layout.lineHeight) {
                            layout.y += (parent.innerHeight - (lines.length * Layout.lineHeight)) / 2;
                        }
                    }
                    // The icon is placed at the centred y; layout.y is then reset to textTop so
                    // the text starts at its own centred top.
                    if (pic >= 0) {
                        layout = layoutItem(g, layout, boxes);
                        layout.y = textTop;
                    }
                    // Half the first line's width, estimated at Layout.charWidth per character,
                    // plus 3. For example, 4 characters at 12 px give 27. The type 1 cursor uses it
                    // on the next render.
                    textOffset = 3 + ((lines[0].length() * Layout.charWidth) >> 1);
                    // One hit box per wrapped line, each the full outerWidth wide.
                    boxes.addElement(new short[]{layout.x, layout.y, (short) (layout.x + outerWidth), (short) (layout.y + Layout.lineHeight)});
                    // Every line is centred in outerWidth. The y advance and next hit box happen
                    // only between lines, so the last line leaves layout.y on its own row.
                    for (int line = 0; line < lines.length; line++) {
                        if (layout.isVisible()) {
                            boolean shown = true;
                            if (flashMode != null && flashMode.equals("ff")) {
                                if (GameCanvas.frameCount % 3 > 0) {
                                    shown = true;
                                } else {
                                    shown = false;
                                }
                            } else if (flashMode != null && flashMode.equals("fs") && GameCanvas.frameCount % 5 <= 0) {
                                shown = false;
                            } else {
                                shown = true;
                            }
                            if (shown) {
                                drawText(g, lines[line], layout.x + (outerWidth >> 1), layout.y, 17, hasFocus);
                            }
                        }
                        if (line < lines.length - 1) {
                            layout.rowHeight = Layout.lineHeight;
                            layout.y += layout.rowHeight;
                            boxes.addElement(new short[]{layout.x, layout.y, (short) (layout.x + outerWidth), (short) (layout.y + Layout.lineHeight)});
                        }
                    }
                } else {
                    // flowing text, drawn char by char; '`' forces a line break
                    short runStartX = layout.x;
                    short runStartY = layout.y;
                    short[] run = null;
                    int charIndex = 0;
                    do {
                        if (charIndex >= titleLength) {
                            break;
                        }
                        char c = title.charAt(charIndex);
                        // The wrap test uses the fixed Layout.charWidth estimate, not the actual
                        // width of c. A backtick forces the break and is then skipped without
                        // being drawn or advancing x.
                        if (layout.x + Layout.charWidth > this.innerX + outerWidth || c == '`') {
                            layout.y += layout.rowHeight;

                            // A wrapped run ends at the current x. Its bottom is the new row's
                            // top, which equals the old row's bottom.
                            if (run != null) {
                                run[2] = layout.x;
                                run[3] = layout.y;
                                boxes.addElement(run);
                                run = null;
                            }
                            layout.x = this.innerX;
                            layout.rowHeight = Layout.lineHeight;
                        }
                        if (c != '`') {
                            // A run starts at the first drawn character after each break, so lines
                            // made only of breaks get no box.
                            if (run == null) {
                                run = new short[4];
                                run[0] = layout.x;
                                run[1] = layout.y;
                            }
                            if (layout.isVisible()) {
                                boolean shown = true;
                                if (flashMode != null && flashMode.equals("ff")) {
                                    if (GameCanvas.frameCount % 3 > 0) {
                                        shown = true;
                                    } else {
                                        shown = false;
                                    }
                                } else if (flashMode != null && flashMode.equals("fs") && GameCanvas.frameCount % 5 <= 0) {
                                    shown = false;
                                } else {
                                    shown = true;
                                }
                                if (shown) {
                                    int charX = layout.x;
                                    int charY = layout.y;
                                    // Focused entries highlight each character's cell separately,
                                    // with the same type 3 and "btn" exception as drawText.
                                    if (hasFocus) {
                                        int charWidth = Layout.font.charWidth(c);
                                        int oldColor = g.getColor();
                                        g.setColor(palettes[typeTag][37]);
                                        if (type != 3 && (!(parent instanceof TableCell) || ((TableCell) parent).style == null || !((TableCell) parent).style.equals("btn"))) {
                                            g.fillRect(charX, charY, charWidth, Layout.lineHeight);
                                        }
                                        g.setColor(oldColor);
                                    }
                                    g.drawChar(c, charX, charY);
                                    if (type == 5) {
                                        int underlineWidth = Layout.font.charWidth(c);
                                        int fontHeight = Layout.font.getHeight();
                                        g.drawLine(charX, (charY + fontHeight) - 2, underlineWidth + charX, (charY + fontHeight) - 2);
                                    }
                                }
                            }
                            // Characters below '\377' advance by their font width; any other
                            // character advances by Layout.charWidth.
                            if (c < '\377') {
                                layout.x += Layout.font.charWidth(c);
                            } else {
                                layout.x += Layout.charWidth;
                            }
                        }
                        charIndex++;
                    } while (true);
                    // The last run's bottom is y + rowHeight, since no break follows it.
                    if (run != null) {
                        run[2] = layout.x;
                        run[3] = (short) (layout.y + layout.rowHeight);
                        boxes.addElement(run);
                        // boxes also holds the icon's box when an icon was laid out. An icon plus
                        // one text run therefore counts as more than one box and gets the
                        // full-width frame. Otherwise a lone run from x 10 to 52 gives a frame 48
                        // wide.
                        if (type == 3 || type == 6) {
                            if (boxes.size() > 1 || buttonStyle != null && buttonStyle.equals("lr")) {
                                cellWidth = (short) (outerWidth + 6);
                            } else {
                                cellWidth = (short) ((run[2] - runStartX) + 6);
                            }
                            cellHeight = (short) ((run[3] - runStartY) + 4);
                        }
                    }
                }
            }
            // The type 2 focus outline is drawn after the text, around the parent cell, pulsing by
            // animFrame parity.
            if (layout.isVisible() && hasFocus && type == 2) {
                g.setColor(0xff00);
                if (animFrame % 2 == 0) {
                    g.drawRoundRect(parent.innerX - 1, parent.innerY - 1, parent.innerWidth + 2, parent.innerHeight + 2, 4, 4);
                } else {
                    g.drawRoundRect(parent.innerX, parent.innerY, parent.innerWidth, parent.innerHeight, 4, 4);
                }
            }
            // If nothing was recorded, hitBoxes stays null after being cleared, and containsPoint
            // then reports no hit. The entry's outer origin becomes the first box's top-left
            // corner.
            if (hitBoxes == null && boxes.size() > 0) {
                hitBoxes = new short[boxes.size()][4];
                boxes.copyInto(hitBoxes);
                outerX = hitBoxes[0][0];
                outerY = hitBoxes[0][1];
            }
            // outerY now holds the first hit box's top; adds a 3 px gap only if the layout ended
            // on that row.
            if (outerY == layout.y) {
                layout.x += 3;
            }
            if (state == 2) {
                getForm().handleAction();
            }
        }
        return layout;
    }

    /**
     * While the entry has focus handling, key codes 14, 15 or 17 held on the form's display
     * trigger the command. The key state is cleared first.
     */
    @Override
    public final void handleKeys() {
        Form form = getForm();
        if (form.display != null && (form.display.isKeyHeld((byte) 14) || form.display.isKeyHeld((byte) 15) || form.display.isKeyHeld((byte) 17))) {
            form.display.clearKeys();
            executeCommand();
        }
    }

    /**
     * Runs the command for any pointer position; the point is not checked here.
     */
    @Override
    public final void onPointer(int x, int y) {
        executeCommand();
    }

    /**
     * Reads the attributes and element text of one entry, then skips to the closing "a" tag.
     * Number parsing errors on any attribute other than "c" propagate as NumberFormatException.
     */
    @Override
    public final void readContent(XmlReader reader) throws IOException {
        String attr = reader.getAttributeValue(null, "pic");
        if (attr != null) {
            pic = Short.parseShort(attr);
        }
        attr = reader.getAttributeValue(null, "pica");
        if (attr != null && !attr.equals("")) {
            picAlt = attr;
        }
        // Only colour parsing errors are caught. The stack trace is printed and the default colour
        // is kept.
        try {
            String colorText = reader.getAttributeValue(null, "c");
            if (colorText != null) {
                color = Integer.parseInt(colorText, 16);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        attr = reader.getAttributeValue(null, "bc");
        if (attr != null && !attr.equals("")) {
            backColor = Integer.parseInt(attr, 16);
        }
        readName(reader);
        attr = reader.getAttributeValue(null, "id");
        // The cast keeps the low 8 bits, so "300" becomes 44.
        if (attr != null) {
            id = (byte) Integer.parseInt(attr);
        }
        // Only "min" and "s" change the layout mode; any other "pl" leaves mode 0.
        attr = reader.getAttributeValue(null, "pl");
        if (attr != null && attr.equals("min")) {
            layoutMode = 1;
        }
        if (attr != null && attr.equals("s")) {
            layoutMode = 2;
        }
        cmd = reader.getAttributeValue(null, "cmd");
        String number = reader.getAttributeValue(null, "num");
        if (number != null) {
            num = Byte.parseByte(number);
        }
        attr = reader.getAttributeValue(null, "type");
        if (attr != null) {
            if (attr.equals("menu")) {
                type = 1;
            } else if (attr.equals("cell")) {
                type = 2;
            } else if (attr.equals("but")) {
                type = 3;
            } else if (attr.equals("chat")) {
                type = 4;
            } else if (attr.equals("undln")) {
                type = 5;
            } else if (attr.equals("rim")) {
                type = 6;
            }
        }

        attr = reader.getAttributeValue(null, "btn");
        if (attr != null) {
            buttonStyle = attr;
        }
        flashMode = reader.getAttributeValue(null, "flash");
        hint = reader.getAttributeValue(null, "alt");

        // The mere presence of "isa", whatever its value, turns hintAlways on.
        String isa = reader.getAttributeValue(null, "isa");
        if (isa != null) {
            hintAlways = true;
        }
        attr = reader.getAttributeValue(null, "hk");
        if (attr != null && attr.length() > 0) {
            hotkey = attr.charAt(0);
        }
        attr = reader.getAttributeValue(null, "udk1");
        if (attr != null && attr.length() > 0) {
            userKey1 = Byte.parseByte(attr);
        }
        attr = reader.getAttributeValue(null, "udk2");
        if (attr != null && attr.length() > 0) {
            userKey2 = Byte.parseByte(attr);
        }
        attr = reader.getAttributeValue(null, "udk1_s");
        if (attr != null && attr.length() > 0) {
            userKey1Script = attr;
        }
        attr = reader.getAttributeValue(null, "udk2_s");
        if (attr != null && attr.length() > 0) {
            userKey2Script = attr;
        }

        onCmd = reader.getAttributeValue(null, "oc");
        onTapCmd = reader.getAttributeValue(null, "ot");
        onFinishCmd = reader.getAttributeValue(null, "of");
        value2 = reader.getAttributeValue(null, "val");
        // A null "eq", or one whose length is not a multiple of 3, leaves codes null.
        setCodes(reader.getAttributeValue(null, "eq"));
        number = reader.getAttributeValue(null, "cov");
        if (number != null) {
            cover = Byte.parseByte(number);
        }
        attr = reader.getAttributeValue(null, "del");
        if (attr != null) {
            deleteCondition = attr;
        }
        attr = reader.getAttributeValue(null, "hide");
        // Any "hide" value other than "n" hides the entry.
        if (attr != null && !attr.equals("n")) {
            visible = false;
        }
        String text = reader.nextText();
        // For example, hotkey '1' and text "Buy" give the title "1Buy". A blank text leaves the
        // title unset, and a text that is blank except for the hotkey still gets it as the title.
        if (hotkey != '\0') {
            text = hotkey + text;
        }
        if (text.trim().length() != 0) {
            setTitle(text);
        }
        skipToEndTag(reader, "a");
    }

    /**
     * Replaces the icon tile with the given index on each timer tick.
     */
    @Override
    public final void onTimer(int picId) {
        pic = (short) picId;
    }

    /**
     * Tests the point against each recorded box with strict inequalities, so edges do not count.
     * With box {10, 20, 50, 32}, the point (10, 25) misses and (11, 21) hits.
     */
    @Override
    public final boolean containsPoint(int x, int y) {
        if (hitBoxes != null) {
            for (int k = 0; k < hitBoxes.length; k++) {
                if (x > hitBoxes[k][0] && y > hitBoxes[k][1] && x < hitBoxes[k][2] && y < hitBoxes[k][3]) {
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * Splits codeText into three-digit decimal codes. For some build types it then rewrites some
     * slots through the two local tables. A triple that is not a number throws
     * NumberFormatException out of this method.
     */
    public final void setCodes(String codeText) {
        byte remapLists[][] = {null, null};
        remapLists[0] = new byte[]{0, 7, 8, 4, 5, 15};
        remapLists[1] = new byte[]{1, 2, 3, 11, 9, 14};
        byte ranges[][] = new byte[10][];
        ranges[0] = new byte[2];
        ranges[0][1] = 2;
        ranges[1] = new byte[2];
        ranges[1][0] = 3;
        ranges[1][1] = 5;
        ranges[2] = new byte[2];
        ranges[2][0] = 6;
        ranges[2][1] = 8;
        ranges[3] = new byte[2];
        ranges[3][0] = 9;
        ranges[3][1] = 11;
        ranges[4] = new byte[2];
        ranges[4][0] = 12;
        ranges[4][1] = 14;
        ranges[5] = new byte[2];
        ranges[5][0] = 15;
        ranges[5][1] = 17;
        ranges[6] = new byte[2];
        ranges[6][0] = 18;
        ranges[6][1] = 20;
        ranges[7] = new byte[2];
        ranges[7][0] = 22;
        ranges[7][1] = 22;
        ranges[8] = new byte[2];
        ranges[8][0] = 24;
        ranges[8][1] = 26;
        ranges[9] = new byte[2];
        ranges[9][0] = 27;
        ranges[9][1] = 40;
        if (codeText == null || codeText.length() % 3 != 0) {
            codes = null;
            return;
        }
        codes = new short[codeText.length() / 3];
        int count = codes.length;
        // Each three-character slice is parsed in base 10; for example, "012005007" yields 12, 5
        // and 7.
        for (int j = 0; j < count; j++) {
            codes[j] = Short.parseShort(codeText.substring(j * 3, j * 3 + 3), 10);
            // remap the parsed codes for the current build type; a break reaches the reset to 0
            if (main.GameCanvas.jadType == 0) {
                clear:
                switch (j) {
                    case 0:
                        for (int k = 0; k < remapLists[0].length; k++) {
                            if (remapLists[0][k] == codes[j]) {
                                break clear;
                            }
                            if (remapLists[1][k] == codes[j]) {
                                codes[j] = 1;
                                break;
                            }
                        }
                        continue;

                    case 1:
                        // For example, a value of 4 falls in 3..5 and becomes 1. A value of 21
                        // matches no range and is kept.
                        for (short row = 0; row < ranges.length; row++) {
                            if (codes[j] < ranges[row][0] || codes[j] > ranges[row][1]) {
                                continue;
                            }
                            codes[j] = row;
                            break;
                        }
                        continue;

                    default:
                        if (j != codes.length - 1) {
                            break;
                        }
                        continue;
                }
            } else if (main.GameCanvas.jadType == 1) {
                // For jadType 1, only the fifth code is reset to 0; every other build type keeps
                // all codes.
                switch (j) {
                    case 4:
                        break;

                    default:
                        continue;
                }
            } else {
                continue;
            }
            // Reached only through a break, so every continue above leaves the parsed code as it
            // is.
            codes[j] = 0;
        }

    }

    @Override
    public final boolean isFocusable() {
        return cmd != null && visible;
    }

    /**
     * The literal string "null" clears the command, as does a real null.
     */
    public final void setCommand(String command) {
        if (command != null && command.equals("null")) {
            cmd = null;
        } else {
            cmd = command;
        }
    }

    @Override
    public final int getPreferredWidth() {
        return pic;
    }

    /**
     * Rebuilds the digit string three digits per code, taking the second-to-last code without its
     * flag and writing "000" in place of the last code. For example, codes {12, 10345, 7} give
     * "012345000". Returns null when there are no codes.
     */
    public final String getCodeString() {
        String result = "";
        if (codes != null) {
            for (int i = 0; i < codes.length - 2; i++) {
                result = result + codes[i] / 100;

                result = result + codes[i] % 100 / 10;

                result = result + codes[i] % 10;
            }

            result = result + codes[codes.length - 2] % 10000 / 100;

            result = result + codes[codes.length - 2] % 10000 % 100 / 10;

            result = result + codes[codes.length - 2] % 10000 % 10;

            return result + "000";
        }
        return null;
    }

    /**
     * A pic of 10010, or no command, makes the item do nothing.
     */
    final void executeCommand() {
        if (pic == 10010 || cmd == null) {
            return;
        }
        Form form = getForm();
        // Builds the command string: cmd, then ":name=value" for each Image node found, then ":"
        // and the form's commandArg. For example, "buy" with an Image named qty holding 3 gives
        // "buy:qty=3".
        StringBuffer cmdBuf = new StringBuffer(cmd);
        // Every Image leaf in the form adds ":name=value", in the order collectLeaves returns
        // them.
        Vector leaves = BlockContainer.collectLeaves(form, null);

        for (int i = 0; i < leaves.size(); i++) {
            FormNode node = (FormNode) leaves.elementAt(i);
            if (node instanceof Image) {
                Image field = (Image) node;
                cmdBuf.append(':');
                cmdBuf.append(field.name);
                cmdBuf.append('=');
                cmdBuf.append(field.value);
            }
        }

        if (form.commandArg != null) {
            cmdBuf.append(':');
            cmdBuf.append(form.commandArg);
        }
        // With pic 10000, only the onFinishCmd hook runs, given the built string as a Command, and
        // no prefix dispatch happens.
        if (pic == 10000) {
            if (onFinishCmd != null) {
                form.getScript().put("cmd", new Command(cmdBuf.toString()));
                form.getScript().send(onFinishCmd);
            }
            return;
        }

        // After this, cmdBuf holds only the text after the first colon.
        String prefix = MenuItem.readUntil(cmdBuf, ':');
        // "m:<name>:rest" opens the child form of that name, passes any remaining text as its
        // commandArg and sets it to auto-run. If no child has that name, nothing opens.
        if (prefix.equals("m")) {
            Form menuForm = form.findChildByName(MenuItem.readUntil(cmdBuf, ':'));
            if (menuForm != null) {
                if (cmdBuf.length() > 0) {
                    menuForm.commandArg = cmdBuf.toString();
                }
                form.setScreen(menuForm);
                menuForm.autoRun = true;
            }
        } else if (prefix.equals("s")) {
            form.handleAction();
            Node node = form.getParent();
            if (node instanceof Form) {
                Form parentForm = (Form) node;
                if (parentForm != null && parentForm.getFocusItem() instanceof Image) {
                    Image field = (Image) parentForm.getFocusItem();
                    field.title = getTitle();
                    field.value = MenuItem.readUntil(cmdBuf, ':');
                }
            }
        } else {
            // Other prefixes are sent to the listener with the prefix and colon put back. A
            // command with no colon gains one, so "buy" becomes "buy:".
            cmdBuf.insert(0, ':');
            cmdBuf.insert(0, prefix);
            form.notifyListener(cmdBuf.toString());
        }

        // The hook sees cmdBuf as dispatch left it. For "m:shop:5" that is only "5"; for other
        // prefixes it is the full string.
        if (onCmd != null) {
            form.getScript().put("cmd", new Command(cmdBuf.toString()));
            form.getScript().send(onCmd);
        }
        // The tap hook is sent to the parent form's script, and only when the parent is a Form.
        if (onTapCmd != null) {
            Node host = form.getParent();
            if (host instanceof Form) {
                ((Form) host).getScript().send(onTapCmd);
            }
        }
    }
}
