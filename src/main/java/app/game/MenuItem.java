package app.game;

import java.io.IOException;
import java.util.Vector;

import app.game.command.Command;
import javax.microedition.ui.CanvasGraphics;
import main.GameCanvas;
import xml.XmlReader;

public final class MenuItem extends FormNode {
    String flashMode;
    private byte animFrame;
    private short scrollOffset;
    private byte state;
    private String picAlt;
    private int textOffset;
    private String deleteCondition;
    private String buttonStyle;
    public byte num;
    private byte type;
    private byte layoutMode;
    public byte cover;
    public char hotkey;
    int color;
    public String cmd;
    private String onCmd;
    private String onTapCmd;
    private String onFinishCmd;
    public String value2;
    private short[] codes;
    private short pic;
    private short cellX;
    private short cellWidth;
    private short cellHeight;

    public MenuItem(FormNode formnode) {
        num = 0;
        type = 0;
        layoutMode = 0;
        cover = -1;
        hotkey = '\0';
        // This default colour is compared in render to decide whether a command item gets the
        // palette's command colour.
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
        parent = formnode;
    }

    private int measureWidth(Layout Layout1) {
        int i = 0;
        if (codes == null) {
            i = Layout1.renderer.getGlyphWidth(pic);
        } else {
            // Keeps the second-to-last code below 10000, then adds 10000 only while value2 is
            // "showFight". Reducing first means repeated calls never stack the offset. For
            // example, 523 becomes 10523 and stays 10523 on every later call, and drops back to
            // 523 once value2 changes. This reads codes.length - 2, so codes needs two or more
            // entries here.
            codes[codes.length - 2] %= 10000;
            if (value2 != null && value2.equals("showFight")) {
                codes[codes.length - 2] += 10000;
            }
            i = Layout1.renderer.getTextWidth(codes);
        }
        return i;
    }

    private Layout layoutItem(CanvasGraphics Graphics, Layout Layout1, Vector vector) {
        boolean flag;
        if (getForm().getFocusItem() == this) {
            flag = true;
        } else {
            flag = false;
        }
        // Lays out the icon only when pic is set. It adds one {left, top, right, bottom} hit box
        // to vector and moves x past the icon plus a 2 px gap.
        if (pic >= 0) {
            if (parent instanceof TableCell) {
                // In a table cell sized in percent, an icon with no title is centred in the cell. Vertical
                // centring is skipped when anchorCol is -32768.
                if (((TableCell) parent).widthUnit == 1 && title == null) {
                    Layout1.x = (short) (cursorRow + (anchorRow >> 1) - (measureWidth(Layout1) >> 1));
                    if (parent.anchorCol != -32768) {
                        Layout1.y = (short) (cursorCol + (parent.anchorCol >> 1) - (measureHeight(Layout1) >> 1));
                    }
                } else if (Layout1.x + measureWidth(Layout1) > cursorRow + anchorRow) {
                    Layout1.y += Layout1.rowHeight;
                    Layout1.x = cursorRow;
                }
                // Inside a table cell the hit box covers the parent's whole size, not just the
                // icon.
                vector.addElement((new short[]{Layout1.x, Layout1.y, (short) (Layout1.x + parent.anchorRow), (short) (Layout1.y + parent.anchorCol)}));
            } else {
                if (Layout1.x + measureWidth(Layout1) > cursorRow + anchorRow) {
                    Layout1.y += Layout1.rowHeight;
                    Layout1.x = cursorRow;
                }
                vector.addElement((new short[]{Layout1.x, Layout1.y, (short) (Layout1.x + measureWidth(Layout1)), (short) (Layout1.y + measureHeight(Layout1))}));
            }
            // The row grows to the tallest icon so the next wrap clears it.
            if (Layout1.rowHeight < measureHeight(Layout1)) {
                Layout1.rowHeight = (short) measureHeight(Layout1);
            }
            if (Layout1.isVisible()) {
                if (type == 0) {
                    // blinking: "ff" hides every third tick, "fs" every fifth tick
                    boolean flag1 = true;
                    if (flashMode != null && flashMode.equals("ff")) {
                        if (GameCanvas.frameCount % 3 > 0) {
                            flag1 = true;
                        } else {
                            flag1 = false;
                        }
                    } else if (flashMode != null && flashMode.equals("fs") && GameCanvas.frameCount % 5 <= 0) {
                        flag1 = false;
                    } else {
                        flag1 = true;
                    }
                    if (flag1) {
                        drawIcon(Graphics, Layout1, Layout1.x, Layout1.y);
                    }
                    if (flag) {
                        Graphics.setColor(0xff00);
                        // The focus outline switches between two sizes on alternate frames.
                        if (animFrame % 2 == 0) {
                            Graphics.drawRect(Layout1.x - 1, Layout1.y - 1, measureWidth(Layout1) + 2, measureHeight(Layout1) + 2);
                        } else {
                            Graphics.drawRect(Layout1.x, Layout1.y, measureWidth(Layout1), measureHeight(Layout1));
                        }
                    }
                } else if (type == 1) {
                    if (flag) {
                        if (textOffset > 0) {
                            // A focused menu item cycles three tiles, each held for two frames,
                            // left of the centred text when textOffset is known.
                            Layout1.renderer.drawTile(Graphics, 151 + animFrame / 2 % 3, (Layout1.x + (endRow >> 1)) - textOffset, Layout1.y + 3, 0);
                        } else {
                            Layout1.renderer.drawTile(Graphics, 151 + animFrame / 2 % 3, Layout1.x, Layout1.y + 3, 0);
                        }
                    }
                } else if (type == 4) {
                    // Alternates between pic and pic + 1 every two frames.
                    Layout1.renderer.drawTile(Graphics, pic + animFrame / 2 % 2, Layout1.x, Layout1.y + 3, 0);
                } else if (type == 2) {
                    if (flag) {
                        Graphics.setColor(((FormNode) (this)).palettes[((FormNode) (this)).typeTag][37]);
                        Graphics.fillRoundRect(parent.cursorRow, parent.cursorCol, parent.anchorRow, parent.anchorCol, 4, 4);
                    }
                    boolean flag3 = true;
                    if (flashMode != null && flashMode.equals("ff")) {
                        if (GameCanvas.frameCount % 3 > 0) {
                            flag3 = true;
                        } else {
                            flag3 = false;
                        }
                    } else if (flashMode != null && flashMode.equals("fs") && GameCanvas.frameCount % 5 <= 0) {
                        flag3 = false;
                    } else {
                        flag3 = true;
                    }
                    if (flag3) {
                        drawIcon(Graphics, Layout1, Layout1.x, Layout1.y);
                    }
                } else if (type == 3) {
                    boolean flag4 = true;
                    if (flashMode != null && flashMode.equals("ff")) {
                        if (GameCanvas.frameCount % 3 > 0) {
                            flag4 = true;
                        } else {
                            flag4 = false;
                        }
                    } else if (flashMode != null && flashMode.equals("fs") && GameCanvas.frameCount % 5 <= 0) {
                        flag4 = false;
                    } else {
                        flag4 = true;
                    }
                    if (flag4) {
                        drawIcon(Graphics, Layout1, Layout1.x, Layout1.y);
                    }
                    if (flag) {
                        Graphics.setColor(0xff00);
                        if (animFrame % 2 == 0) {
                            Graphics.drawRect(Layout1.x, Layout1.y, measureWidth(Layout1), measureHeight(Layout1));
                        } else {
                            Graphics.drawRect(Layout1.x + 1, Layout1.y + 1, measureWidth(Layout1) - 2, measureHeight(Layout1) - 2);
                        }
                    }
                }
                // The cover tile is drawn over the icon, then the count in the cell's top-left
                // corner.
                if (cover != -1) {
                    boolean flag5 = true;
                    if (flashMode != null && flashMode.equals("ff")) {
                        if (GameCanvas.frameCount % 3 > 0) {
                            flag5 = true;
                        } else {
                            flag5 = false;
                        }
                    } else if (flashMode != null && flashMode.equals("fs") && GameCanvas.frameCount % 5 <= 0) {
                        flag5 = false;
                    } else {
                        flag5 = true;
                    }
                    if (flag5) {
                        Layout1.renderer.drawTile(Graphics, cover, Layout1.x, Layout1.y, 0);
                    }
                }
                if (num > 0 && (parent instanceof TableCell)) {
                    boolean flag6 = true;
                    if (flashMode != null && flashMode.equals("ff")) {
                        if (GameCanvas.frameCount % 3 > 0) {
                            flag6 = true;
                        } else {
                            flag6 = false;
                        }
                    } else if (flashMode != null && flashMode.equals("fs") && GameCanvas.frameCount % 5 <= 0) {
                        flag6 = false;
                    } else {
                        flag6 = true;
                    }
                    if (flag6) {
                        Graphics.setColor(0xffffff);
                        TableCell tablecell = (TableCell) parent;
                        Layout1.renderer.drawNumber(Graphics, num, tablecell.cursorRow, tablecell.cursorCol);
                    }
                }
            }
            Layout1.x = (short) ((Layout1.x + measureWidth(Layout1)) + 2);
        }
        return Layout1;
    }

    /**
     * Removes characters from the front of the buffer up to and including c, and returns the text
     * before c. For example, "m:menu:x" returns "m" and leaves "menu:x". If c is absent, the whole
     * buffer is consumed; an empty buffer returns "".
     */
    public static String readUntil(StringBuffer stringbuffer, char c) {
        StringBuffer stringbuffer1 = new StringBuffer();
        do {
            if (stringbuffer.length() <= 0) {
                break;
            }
            char c1 = stringbuffer.charAt(0);
            stringbuffer.deleteCharAt(0);
            if (c1 == c) {
                break;
            }
            stringbuffer1.append(c1);
        } while (true);
        String s = stringbuffer1.toString();
        return s;
    }

    private void drawIcon(CanvasGraphics Graphics, Layout Layout1, int i, int j) {
        if (codes == null) {
            Layout1.renderer.drawTile(Graphics, pic, i, j, 0);
        } else {
            // Same reduce-then-flag step as measureWidth, so the renderer always gets the current
            // flag state.
            codes[codes.length - 2] %= 10000;
            if (value2 != null && value2.equals("showFight")) {
                codes[codes.length - 2] += 10000;
            }
            Layout1.renderer.drawGlyphsAt(Graphics, codes, i, j, parent.anchorRow, parent.anchorCol);
        }
    }

    private void drawText(CanvasGraphics Graphics, String s, int i, int j, int k, boolean flag) {
        if (flag) {
            int l = Layout.font.stringWidth(s);
            int i1 = Graphics.getColor();
            Graphics.setColor(((FormNode) (this)).palettes[((FormNode) (this)).typeTag][37]);
            int j1 = i;
            int k1 = j;
            // Moves the highlight rectangle to match the anchor bits: 8 RIGHT, 1 HCENTER, 2
            // VCENTER, 0x20 BOTTOM.
            if ((k | 8) == k) {
                j1 -= l;
            }
            if ((k | 1) == k) {
                j1 = i - l / 2;
            }
            if ((k | 2) == k) {
                k1 -= Layout.lineHeight / 2;
            }
            if ((k | 0x20) == k) {
                k1 = j - Layout.lineHeight;
            }
            // Buttons and "btn"-styled cells draw their own focus frame, so the text highlight is
            // skipped for them.
            if (type != 3 && (!(parent instanceof TableCell) || ((TableCell) parent).style == null || !((TableCell) parent).style.equals("btn"))) {
                Graphics.fillRect(j1, k1, l, Layout.lineHeight);
            }
            // Restores the text colour after the highlight fill.
            Graphics.setColor(i1);
        }
        Graphics.drawString(s, i, j, k);
        if (type == 5) {
            int l1 = Layout.font.stringWidth(s);
            int i2 = Layout.font.getHeight();
            Graphics.drawLine(i, (j + i2) - 2, i + l1, (j + i2) - 2);
        }
    }

    private int measureHeight(Layout Layout1) {
        int i = 0;
        if (codes == null) {
            i = Layout1.renderer.getGlyphHeight(pic);
        } else {
            // Same reduce-then-flag step as measureWidth before the text height is measured.
            codes[codes.length - 2] %= 10000;
            if (value2 != null && value2.equals("showFight")) {
                codes[codes.length - 2] += 10000;
            }
            // An anchorCol of -32768 is left alone; otherwise the height is capped at the parent's
            // anchorCol.
            if (parent.anchorCol != -32768 && Layout1.renderer.getTextHeight(codes) > parent.anchorCol) {
                i = parent.anchorCol;
            } else {
                i = Layout1.renderer.getTextHeight(codes);
            }
        }
        return i;
    }

    @Override
    public final Layout render(CanvasGraphics Graphics1, Layout Layout1) {
        if (!visible) {
            return Layout1;
        }
        // animFrame advances on every visible render and wraps before 127 to stay within a byte.
        // All pulsing outlines and tile cycles read it.
        byte byte0 = animFrame;
        animFrame = (byte) (byte0 + 1);
        if (animFrame >= 127) {
            animFrame = 0;
        }
        // An item with a "del" attribute still animates but is neither drawn nor given hit boxes.
        if (deleteCondition != null) {
            return Layout1;
        }
        // Only an item with an alternate picture, a picture or a non-empty title is drawn.
        if (picAlt != null || pic >= 0 || !("".equals(title) || title == null)) {
            boolean flag1 = false;
            startRow = this.cursorRow = parent.cursorRow;
            startCol = this.cursorCol = parent.cursorCol;
            // endRow starts as the parent's width and is narrowed below by button insets and icon
            // width before the text is wrapped.
            endRow = this.anchorRow = parent.anchorRow;
            Vector vector = new Vector();
            // Clearing hitBoxes means they are rebuilt from this call's layout at the end of
            // the method.
            hitBoxes = null;
            startCol = Layout1.y;
            if (getForm().getFocusItem() == this) {
                flag1 = true;
            }
            // index holds the "bc" background colour; -1 means no fill.
            if (index != -1 && (parent instanceof TableCell)) {
                Graphics1.setColor(index);
                Graphics1.fillRoundRect(parent.cursorRow, parent.cursorCol, parent.anchorRow, parent.anchorCol, 4, 4);
            }
            // Centred mode places the icon later, after the text is wrapped, so it is skipped
            // here.
            if (layoutMode != 1) {
                Layout1 = layoutItem(Graphics1, Layout1, vector);
            }
            if (title != null) {
                if (Layout1.isVisible()) {
                    // cellWidth and cellHeight are measured further down in this method, so the
                    // frame drawn here uses the previous call's size.
                    if (type == 3) {
                        int i1 = Layout1.x;
                        if (layoutMode == 1) {
                            i1 += (endRow - cellWidth) / 2;
                        }
                        if (flag1) {
                            Graphics1.setColor(((FormNode) (this)).palettes[((FormNode) (this)).typeTag][35]);
                        } else {
                            Graphics1.setColor(((FormNode) (this)).palettes[((FormNode) (this)).typeTag][24]);
                        }
                        Graphics1.fillRoundRect(i1, Layout1.y, cellWidth, cellHeight / 2, 4, 4);
                        if (flag1) {
                            Graphics1.setColor(((FormNode) (this)).palettes[((FormNode) (this)).typeTag][36]);
                        } else {
                            Graphics1.setColor(((FormNode) (this)).palettes[((FormNode) (this)).typeTag][25]);
                        }
                        Graphics1.fillRoundRect(i1, Layout1.y + cellHeight / 2, cellWidth, cellHeight / 2, 4, 4);
                        Graphics1.setColor(((FormNode) (this)).palettes[((FormNode) (this)).typeTag][15]);
                        Graphics1.drawRoundRect(i1, Layout1.y, cellWidth - 1, cellHeight - 1, 5, 5);
                        Graphics1.drawRect(i1 + 1, Layout1.y + 1, (cellWidth - 2) - 1, (cellHeight - 2) - 1);
                        if (flag1) {
                            Graphics1.setColor(0xff00);
                            if (animFrame % 2 == 0) {
                                Graphics1.drawRoundRect(i1 + 1, Layout1.y + 1, (cellWidth - 2) - 1, (cellHeight - 2) - 1, 3, 3);
                            } else {
                                Graphics1.drawRoundRect(i1 + 2, Layout1.y + 2, (cellWidth - 4) - 1, (cellHeight - 4) - 1, 3, 3);
                            }
                        }
                        // Insets the text 3 px left and 2 px down inside the frame; endRow loses 3
                        // px on each side.
                        Layout1.x += 3;
                        Layout1.y += 2;
                        endRow -= 6;
                    }
                    if (type == 6) {
                        int j1 = Layout1.x;
                        if (layoutMode == 1) {
                            j1 += (endRow - cellWidth) / 2;
                        }
                        if (flag1) {
                            UiRenderer.drawFrame(Graphics1, j1 + 1, Layout1.y + 1, cellWidth - 1, cellHeight - 2, 1);
                        } else {
                            UiRenderer.drawFrame(Graphics1, j1 + 1, Layout1.y + 1, cellWidth - 1, cellHeight - 2, 0);
                        }
                        Layout1.x += 3;
                        Layout1.y += 2;
                        endRow -= 6;
                    }
                    if (flag1 && type == 2) {
                        Graphics1.setColor(((FormNode) (this)).palettes[((FormNode) (this)).typeTag][37]);
                        Graphics1.fillRoundRect(parent.cursorRow, parent.cursorCol, parent.anchorRow, parent.anchorCol, 4, 4);
                    }
                }
                if (Layout1.rowHeight < Layout.lineHeight) {
                    Layout1.rowHeight = Layout.lineHeight;
                }
                int k1 = title.length();
                int l1 = color;
                // A focused item uses a fixed colour. A command item still at the constructor's
                // default colour switches to palette entry 11; an explicit "c" colour is kept.
                if (flag1) {
                    l1 = 0x790d3b;
                } else if (cmd != null && color == palettes[typeTag][3]) {
                    l1 = palettes[typeTag][11];
                }
                Graphics1.setColor(l1);
                if (layoutMode == 2) {
                    // scrolling single line
                    if (Layout.font.stringWidth(title) > endRow) {
                        // Marquee: the text moves 2 px left each render. Once it has fully left
                        // the box it restarts at endRow - 5. For example, with a 120 px title and
                        // endRow 80 it runs from 75 down to -120, then resets.
                        scrollOffset -= 2;
                        if (scrollOffset <= -Layout.font.stringWidth(title)) {
                            scrollOffset = (short) (endRow - 5);
                        }
                        if (Layout1.isVisible()) {
                            // The clip is saved and restored so the scrolled text is cut to the
                            // item's one-line box.
                            int k2 = Graphics1.getClipX();
                            int l2 = Graphics1.getClipY();
                            int i3 = Graphics1.getClipWidth();
                            int j3 = Graphics1.getClipHeight();
                            Graphics1.setClip(Layout1.x, Layout1.y, endRow, Layout.lineHeight);
                            boolean flag2 = true;
                            if (flashMode != null && flashMode.equals("ff")) {
                                if (GameCanvas.frameCount % 3 > 0) {
                                    flag2 = true;
                                } else {
                                    flag2 = false;
                                }
                            } else if (flashMode != null && flashMode.equals("fs") && GameCanvas.frameCount % 5 <= 0) {
                                flag2 = false;
                            } else {
                                flag2 = true;
                            }
                            if (flag2) {
                                // Anchor 20 is TOP|LEFT; the scroll offset shifts the text start.
                                drawText(Graphics1, title, Layout1.x + scrollOffset, Layout1.y, 20, flag1);
                            }
                            Graphics1.setClip(k2, l2, i3, j3);
                        }
                    } else if (Layout1.isVisible()) {
                        boolean flag3 = true;
                        if (flashMode != null && flashMode.equals("ff")) {
                            if (GameCanvas.frameCount % 3 > 0) {
                                flag3 = true;
                            } else {
                                flag3 = false;
                            }
                        } else if (flashMode != null && flashMode.equals("fs") && GameCanvas.frameCount % 5 <= 0) {
                            flag3 = false;
                        } else {
                            flag3 = true;
                        }
                        if (flag3) {
                            // Anchor 17 is TOP|HCENTER, centring the text in endRow.
                            drawText(Graphics1, title, Layout1.x + (endRow >> 1), Layout1.y, 17, flag1);
                        }
                    }
                    vector.addElement(new short[]{Layout1.x, Layout1.y, (short) (Layout1.x + endRow), (short) (Layout1.y + Layout.lineHeight)});
                } else if (layoutMode == 1) {
                    // centred, word-wrapped lines
                    if (pic >= 0) {
                        endRow -= measureWidth(Layout1);
                    }
                    String lines[] = wrapText(title, endRow, Layout.font);
                    if (type == 3 || type == 6) {
                        if (lines.length > 1 || buttonStyle != null && buttonStyle.equals("lr")) {
                            cellWidth = (short) (endRow + 6);
                            cellHeight = (short) ((Layout.lineHeight * lines.length) + 4);
                        } else {
                            cellWidth = (short) (Layout.font.stringWidth(title) + 6);
                            cellHeight = (short) (Layout.lineHeight + 4);
                        }
                    }
                    short k3 = Layout1.y;

                    // Only applies when the great-grandparent is a GameCore. The text block and
                    // the icon are centred vertically within the parent's anchorCol height. For
                    // example, an anchorCol of 40 with two 12 px lines adds (40 - 24) / 2 = 8.
                    if (parent != null && parent.parent != null && parent.parent.parent != null && parent.parent.parent instanceof TableBox) {
                        if (pic >= 0) {
                            if (measureHeight(Layout1) > parent.anchorCol && lines.length * Layout.lineHeight > parent.anchorCol) {
                                if (measureHeight(Layout1) > lines.length * Layout.lineHeight) {
                                    k3 += (measureHeight(Layout1) - (lines.length * Layout.lineHeight)) / 2;
                                }
                            } else if (measureHeight(Layout1) > parent.anchorCol) {
                                k3 += (measureHeight(Layout1) - (lines.length * Layout.lineHeight)) / 2;
                            } else if (lines.length * Layout.lineHeight <= parent.anchorCol) {
                                if (measureHeight(Layout1) > lines.length * Layout.lineHeight) {
                                    Layout1.y += (parent.anchorCol - measureHeight(Layout1)) / 2;
                                    k3 += (parent.anchorCol - (lines.length * Layout.lineHeight)) / 2;
                                } else {
                                    k3 += (parent.anchorCol - (lines.length * Layout.lineHeight)) / 2;
                                    Layout1.y = k3;
                                }
                            }
                        } else if (parent.anchorCol > lines.length * Layout.lineHeight) {
                            Layout1.y += (parent.anchorCol - (lines.length * Layout.lineHeight)) / 2;
                        }
                    }
                    if (pic >= 0) {
                        Layout1 = layoutItem(Graphics1, Layout1, vector);
                        // After the icon is placed, y returns to the text top so the lines start
                        // beside the icon.
                        Layout1.y = k3;
                    }
                    // Half the first line's width, estimated at wideWidth per character, plus 3.
                    // For example, 4 characters at 12 px give 27. The type 1 cursor uses it on the
                    // next render.
                    textOffset = 3 + ((lines[0].length() * Layout.charWidth) >> 1);
                    // One hit box per wrapped line, each the full endRow wide.
                    vector.addElement(new short[]{Layout1.x, Layout1.y, (short) (Layout1.x + endRow), (short) (Layout1.y + Layout.lineHeight)});
                    for (int l3 = 0; l3 < lines.length; l3++) {
                        if (Layout1.isVisible()) {
                            boolean flag4 = true;
                            if (flashMode != null && flashMode.equals("ff")) {
                                if (GameCanvas.frameCount % 3 > 0) {
                                    flag4 = true;
                                } else {
                                    flag4 = false;
                                }
                            } else if (flashMode != null && flashMode.equals("fs") && GameCanvas.frameCount % 5 <= 0) {
                                flag4 = false;
                            } else {
                                flag4 = true;
                            }
                            if (flag4) {
                                drawText(Graphics1, lines[l3], Layout1.x + (endRow >> 1), Layout1.y, 17, flag1);
                            }
                        }
                        if (l3 < lines.length - 1) {
                            Layout1.rowHeight = (short) Layout.lineHeight;
                            Layout1.y += Layout1.rowHeight;
                            vector.addElement(new short[]{Layout1.x, Layout1.y, (short) (Layout1.x + endRow), (short) (Layout1.y + Layout.lineHeight)});
                        }
                    }
                } else {
                    // flowing text, drawn char by char; '`' forces a line break
                    short word0 = Layout1.x;
                    short word4 = Layout1.y;
                    short[] k = null;
                    int i4 = 0;
                    do {
                        if (i4 >= k1) {
                            break;
                        }
                        char c = title.charAt(i4);
                        // A line breaks when one more wide character would pass the right edge, or
                        // at '`'. The open hit box is closed at the break, its bottom being the
                        // new row's top.
                        if (Layout1.x + Layout.charWidth > this.cursorRow + endRow || c == '`') {
                            Layout1.y += Layout1.rowHeight;

                            if (k != null) {
                                k[2] = Layout1.x;
                                k[3] = Layout1.y;
                                vector.addElement(k);
                                k = null;
                            }
                            Layout1.x = this.cursorRow;
                            Layout1.rowHeight = (short) Layout.lineHeight;
                        }
                        if (c != '`') {
                            if (k == null) {
                                k = new short[4];
                                k[0] = Layout1.x;
                                k[1] = Layout1.y;
                            }
                            if (Layout1.isVisible()) {
                                boolean flag5 = true;
                                if (flashMode != null && flashMode.equals("ff")) {
                                    if (GameCanvas.frameCount % 3 > 0) {
                                        flag5 = true;
                                    } else {
                                        flag5 = false;
                                    }
                                } else if (flashMode != null && flashMode.equals("fs") && GameCanvas.frameCount % 5 <= 0) {
                                    flag5 = false;
                                } else {
                                    flag5 = true;
                                }
                                if (flag5) {
                                    int k4 = Layout1.x;
                                    int j5 = Layout1.y;
                                    if (flag1) {
                                        int k5 = Layout.font.charWidth(c);
                                        int i6 = Graphics1.getColor();
                                        Graphics1.setColor(((FormNode) (this)).palettes[((FormNode) (this)).typeTag][37]);
                                        if (type != 3 && (!(parent instanceof TableCell) || ((TableCell) parent).style == null || !((TableCell) parent).style.equals("btn"))) {
                                            Graphics1.fillRect(k4, j5, k5, Layout.lineHeight);
                                        }
                                        Graphics1.setColor(i6);
                                    }
                                    Graphics1.drawChar(c, k4, j5);
                                    if (type == 5) {
                                        int l5 = Layout.font.charWidth(c);
                                        int j6 = Layout.font.getHeight();
                                        Graphics1.drawLine(k4, (j5 + j6) - 2, l5 + k4, (j5 + j6) - 2);
                                    }
                                }
                            }
                            // Characters below '\377' advance by their font width; any other
                            // character advances by wideWidth.
                            if (c < '\377') {
                                Layout1.x += Layout.font.charWidth(c);
                            } else {
                                Layout1.x += Layout.charWidth;
                            }
                        }
                        i4++;
                    } while (true);
                    // Closes the last run. A button that spans several rows or has the "lr" style
                    // takes the full width plus 6; otherwise its width is the run width plus 6.
                    // Its height is the text height plus 4.
                    if (k != null) {
                        k[2] = Layout1.x;
                        k[3] = (short) (Layout1.y + Layout1.rowHeight);
                        vector.addElement(k);
                        if (type == 3 || type == 6) {
                            if (vector.size() > 1 || buttonStyle != null && buttonStyle.equals("lr")) {
                                cellWidth = (short) (endRow + 6);
                            } else {
                                cellWidth = (short) ((k[2] - word0) + 6);
                            }
                            cellHeight = (short) ((k[3] - word4) + 4);
                        }
                    }
                }
            }
            if (Layout1.isVisible() && flag1 && type == 2) {
                Graphics1.setColor(0xff00);
                if (animFrame % 2 == 0) {
                    Graphics1.drawRoundRect(parent.cursorRow - 1, parent.cursorCol - 1, parent.anchorRow + 2, parent.anchorCol + 2, 4, 4);
                } else {
                    Graphics1.drawRoundRect(parent.cursorRow, parent.cursorCol, parent.anchorRow, parent.anchorCol, 4, 4);
                }
            }
            if (hitBoxes == null && vector.size() > 0) {
                hitBoxes = new short[vector.size()][4];
                vector.copyInto(hitBoxes);
                startRow = hitBoxes[0][0];
                startCol = hitBoxes[0][1];
            }
            // startCol now holds the first hit box's top; adds a 3 px gap only if the layout ended
            // on that row.
            if (startCol == Layout1.y) {
                Layout1.x += 3;
            }
            if (state == 2) {
                getForm().handleAction();
            }
        }
        return Layout1;
    }

    @Override
    public final void handleKeys() {
        Form form = getForm();
        // If key 14, 15 or 17 is held when the item is shown, the keys are cleared so the same
        // press is not handled again, and the command runs.
        if (form.display != null && (form.display.isKeyHeld((byte) 14) || form.display.isKeyHeld((byte) 15) || form.display.isKeyHeld((byte) 17))) {
            form.display.clearKeys();
            executeCommand();
        }
    }

    @Override
    public final void onPointer(int x, int y) {
        executeCommand();
    }

    @Override
    public final void readContent(XmlReader reader) throws IOException {
        String str1 = reader.getAttributeValue(null, "pic");
        if (str1 != null) {
            // Attributes other than "c" throw NumberFormatException on bad numbers; a bad "c" is
            // only printed and the default colour stays.
            pic = (short) Short.parseShort(str1);
        }
        str1 = reader.getAttributeValue(null, "pica");
        if (str1 != null && !str1.equals("")) {
            picAlt = str1;
        }
        try {
            String s2 = reader.getAttributeValue(null, "c");
            if (s2 != null) {
                color = Integer.parseInt(s2, 16);
            }
        } catch (Exception exception1) {
            exception1.printStackTrace();
        }
        str1 = reader.getAttributeValue(null, "bc");
        if (str1 != null && !str1.equals("")) {
            index = Integer.parseInt(str1, 16);
        }
        readName(reader);
        str1 = reader.getAttributeValue(null, "id");
        if (str1 != null) {
            alignment = (byte) Integer.parseInt(str1);
        }
        str1 = reader.getAttributeValue(null, "pl");
        // "min" selects centred, wrapped text and "s" a scrolling single line; anything else flows
        // character by character.
        if (str1 != null && str1.equals("min")) {
            layoutMode = 1;
        }
        if (str1 != null && str1.equals("s")) {
            layoutMode = 2;
        }
        cmd = reader.getAttributeValue(null, "cmd");
        String s3 = reader.getAttributeValue(null, "num");
        if (s3 != null) {
            num = Byte.parseByte(s3);
        }
        str1 = reader.getAttributeValue(null, "type");
        if (str1 != null) {
            if (str1.equals("menu")) {
                type = 1;
            } else if (str1.equals("cell")) {
                type = 2;
            } else if (str1.equals("but")) {
                type = 3;
            } else if (str1.equals("chat")) {
                type = 4;
            } else if (str1.equals("undln")) {
                type = 5;
            } else if (str1.equals("rim")) {
                type = 6;
            }
        }

        str1 = reader.getAttributeValue(null, "btn");
        if (str1 != null) {
            buttonStyle = str1;
        }
        flashMode = reader.getAttributeValue(null, "flash");
        value = reader.getAttributeValue(null, "alt");

        String s5 = reader.getAttributeValue(null, "isa");
        if (s5 != null) {
            focused = true;
        }
        str1 = reader.getAttributeValue(null, "hk");
        if (str1 != null && str1.length() > 0) {
            hotkey = str1.charAt(0);
        }
        str1 = reader.getAttributeValue(null, "udk1");
        if (str1 != null && str1.length() > 0) {
            horizAlign = Byte.parseByte(str1);
        }
        str1 = reader.getAttributeValue(null, "udk2");
        if (str1 != null && str1.length() > 0) {
            vertAlign = Byte.parseByte(str1);
        }
        str1 = reader.getAttributeValue(null, "udk1_s");
        if (str1 != null && str1.length() > 0) {
            caption = str1;
        }
        str1 = reader.getAttributeValue(null, "udk2_s");
        if (str1 != null && str1.length() > 0) {
            hint = str1;
        }

        onCmd = reader.getAttributeValue(null, "oc");
        onTapCmd = reader.getAttributeValue(null, "ot");
        onFinishCmd = reader.getAttributeValue(null, "of");
        value2 = reader.getAttributeValue(null, "val");
        setCodes(reader.getAttributeValue(null, "eq"));
        s3 = reader.getAttributeValue(null, "cov");
        if (s3 != null) {
            cover = Byte.parseByte(s3);
        }
        str1 = reader.getAttributeValue(null, "del");
        if (str1 != null) {
            deleteCondition = str1;
        }
        str1 = reader.getAttributeValue(null, "hide");
        // Any "hide" value except "n" hides the item.
        if (str1 != null && !str1.equals("n")) {
            visible = false;
        }
        String s7 = reader.nextText();
        // The hotkey is placed in front of the text before the blank check, so a hotkey alone
        // still sets a title.
        if (hotkey != '\0') {
            s7 = hotkey + s7;
        }
        if (s7.trim().length() != 0) {
            setTitle(s7);
        }
        skipToEndTag(reader, "a");
    }

    @Override
    public final void onTimer(int i) {
        pic = (short) i;
    }

    @Override
    public final boolean containsPoint(int x, int y) {
        if (hitBoxes != null) {
            for (int k = 0; k < hitBoxes.length; k++) {
                // Strict comparisons, so a point on a box edge is not a hit.
                if (x > hitBoxes[k][0] && y > hitBoxes[k][1] && x < hitBoxes[k][2] && y < hitBoxes[k][3]) {
                    return true;
                }
            }

        }
        return false;
    }

    public final void setCodes(String s) {
        byte byte0[][] = {null, null};
        byte0[0] = new byte[]{0, 7, 8, 4, 5, 15};
        byte0[1] = new byte[]{1, 2, 3, 11, 9, 14};
        byte abyte0[][] = new byte[10][];
        abyte0[0] = new byte[2];
        abyte0[0][1] = 2;
        abyte0[1] = new byte[2];
        abyte0[1][0] = 3;
        abyte0[1][1] = 5;
        abyte0[2] = new byte[2];
        abyte0[2][0] = 6;
        abyte0[2][1] = 8;
        abyte0[3] = new byte[2];
        abyte0[3][0] = 9;
        abyte0[3][1] = 11;
        abyte0[4] = new byte[2];
        abyte0[4][0] = 12;
        abyte0[4][1] = 14;
        abyte0[5] = new byte[2];
        abyte0[5][0] = 15;
        abyte0[5][1] = 17;
        abyte0[6] = new byte[2];
        abyte0[6][0] = 18;
        abyte0[6][1] = 20;
        abyte0[7] = new byte[2];
        abyte0[7][0] = 22;
        abyte0[7][1] = 22;
        abyte0[8] = new byte[2];
        abyte0[8][0] = 24;
        abyte0[8][1] = 26;
        abyte0[9] = new byte[2];
        abyte0[9][0] = 27;
        abyte0[9][1] = 40;
        // A null string, or one whose length is not a multiple of 3, clears codes. Otherwise each
        // 3-character chunk is read as a decimal number, so "001002003" gives {1, 2, 3}.
        if (s == null || s.length() % 3 != 0) {
            codes = null;
            return;
        }
        codes = new short[s.length() / 3];
        int i = codes.length;
        for (int j = 0; j < i; j++) {
            codes[j] = Short.parseShort(s.substring(j * 3, j * 3 + 3), 10);
            // remap the parsed codes for the current build type; a break reaches the reset to 0
            if (main.GameCanvas.jadType == 0) {
                clear:
                switch (j) {
                    // Index 0: a value found in the first list ends the switch and is reset to 0,
                    // a value found in the second list becomes 1, and any other value is kept.
                    case 0:
                        for (int k = 0; k < byte0[0].length; k++) {
                            if (byte0[0][k] == codes[j]) {
                                break clear;
                            }
                            if (byte0[1][k] == codes[j]) {
                                codes[j] = 1;
                                break;
                            }
                        }
                        continue;

                    case 1:
                        // Index 1: replaced by the index of the first [low, high] row that
                        // contains it; a value in no row is kept.
                        for (short word0 = 0; word0 < abyte0.length; word0++) {
                            if (codes[j] < abyte0[word0][0] || codes[j] > abyte0[word0][1]) {
                                continue;
                            }
                            codes[j] = word0;
                            break;
                        }
                        continue;

                    // Under jadType 0, every code from index 2 up to, but not including, the last
                    // is reset to 0; the last code is kept.
                    default:
                        if (j != codes.length - 1) {
                            break;
                        }
                        continue;
                }
            } else if (main.GameCanvas.jadType == 1) {
                // Under jadType 1, only the code at index 4 is reset to 0. Any other jadType
                // leaves all codes as parsed.
                switch (j) {
                    case 4:
                        break;

                    default:
                        continue;
                }
            } else {
                continue;
            }
            codes[j] = 0;
        }

    }

    @Override
    public final boolean isFocusable() {
        // Only visible items with a command can take focus.
        return cmd != null && visible;
    }

    public final void setCommand(String s) {
        // The literal string "null" clears the command.
        if (s != null && s.equals("null")) {
            cmd = null;
        } else {
            cmd = s;
        }
    }

    @Override
    public final int getPreferredWidth() {
        return pic;
    }

    /**
     * Writes each code as three digits, drops the flag from the second-to-last code, skips the
     * last code and appends "000". For example, {12, 345, 10523, 9} gives "012345523000".
     */
    public final String getCodeString() {
        String s = "";
        if (codes != null) {
            for (int i = 0; i < codes.length - 2; i++) {
                s = s + codes[i] / 100;

                s = s + codes[i] % 100 / 10;

                s = s + codes[i] % 10;
            }

            s = s + codes[codes.length - 2] % 10000 / 100;

            s = s + codes[codes.length - 2] % 10000 % 100 / 10;

            s = s + codes[codes.length - 2] % 10000 % 10;

            return s + "000";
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
        Vector vector = BlockContainer.collectLeaves(form, null);

        for (int i = 0; i < vector.size(); i++) {
            FormNode formnode = (FormNode) vector.elementAt(i);
            if (formnode instanceof Image) {
                Image image = (Image) formnode;
                cmdBuf.append(':');
                cmdBuf.append(image.name);
                cmdBuf.append('=');
                cmdBuf.append(image.value);
            }
        }

        if (form.commandArg != null) {
            cmdBuf.append(':');
            cmdBuf.append(form.commandArg);
        }
        // A pic of 10000 only hands the full string to onFinishCmd and skips the dispatch and the
        // other callbacks below.
        if (pic == 10000) {
            if (onFinishCmd != null) {
                form.getTextBox().put("cmd", new Command(cmdBuf.toString()));
                form.getTextBox().send(onFinishCmd);
            }
            return;
        }

        // readUntil consumes the buffer, so after the "m" or "s" branch only the remaining fields
        // are left. That remainder is what onCmd receives.
        String s2 = MenuItem.readUntil(cmdBuf, ':');
        // "m:<name>:rest" opens the child form of that name, passes any remaining text as its
        // commandArg and sets it to auto-run. If no child has that name, nothing opens.
        if (s2.equals("m")) {
            Form menuForm = form.findChildByName(MenuItem.readUntil(cmdBuf, ':'));
            if (menuForm != null) {
                if (cmdBuf.length() > 0) {
                    menuForm.commandArg = cmdBuf.toString();
                }
                form.setScreen(menuForm);
                menuForm.autoRun = true;
            }
        } else if (s2.equals("s")) {
            form.handleAction();
            Node node = form.getParent();
            if (node instanceof Form) {
                Form parentForm = (Form) node;
                if (parentForm != null && parentForm.getFocusItem() instanceof Image) {
                    Image image1 = (Image) parentForm.getFocusItem();
                    image1.title = getTitle();
                    image1.value = MenuItem.readUntil(cmdBuf, ':');
                }
            }
        } else {
            // Any other prefix is put back in front, so the listener receives the whole string
            // unchanged.
            cmdBuf.insert(0, ':');
            cmdBuf.insert(0, s2);
            form.notifyListener(cmdBuf.toString());
        }

        if (onCmd != null) {
            form.getTextBox().put("cmd", new Command(cmdBuf.toString()));
            form.getTextBox().send(onCmd);
        }
        if (onTapCmd != null) {
            Node node1 = form.getParent();
            if (node1 instanceof Form) {
                ((Form) node1).getTextBox().send(onTapCmd);
            }
        }
    }
}
