/*
 * Lays out and paints a table block read from a tb element: readContent stores its attributes and
 * parses its children, then each render sizes the block from its parent, gives row heights to
 * TableRow children, paints the background, renders the children in order through one shared
 * Layout, and draws the rim. The Layout's y passed in and returned carries the vertical flow from
 * the previous sibling to the next one. The background uses the height kept from the previous
 * render, because the new height is only known after the children are laid out. findNextSibling
 * moves focus up or down between rows in the same column and hands the search to the parent when
 * no row has a focusable node there.
 */
package app.game;

import java.io.IOException;

import javax.microedition.ui.CanvasGraphics;

import xml.XmlReader;
import org.xmlpull.v1.XmlPullParser;

/**
 * 表格块（XML 标签 tb）：按 w/h 属性计算自身尺寸，为子行分配高度，
 * 按 bc/style 绘制背景、按 rim 绘制边框，并处理上下方向的焦点移动。
 */
public final class TableBox extends BlockContainer {

    // ---- 宽、高属性（像素值或百分比） -----
    private String widthAttr;
    /**
     * Percent values for w and h are read as the integer before '%', and render parses them on
     * every call, so a malformed value throws NumberFormatException there.
     */
    private String heightAttr;
    // ---- 边框类型：r1 / r2 -----
    private String rimType;
    // ---- ln 属性，缺省为 "h1" --------
    String lineName;
    // ---- 背景样式：hb/b/nl/d/dd/g/gr -----
    public String style;
    // ---- bglogo 属性，非空时在中心绘制背景 logo -----
    private String bgLogo;
    // ---- 子节点之间的间距；非 0 时不绘制背景 -----
    public int gap = 0;
    // ---- lnum 属性，缺省为子节点数 -----
    private int lineNum = -1;
    // ---- 上次布局得到的高度 -----
    private short height = 0;

    /**
     * The parent must be set before render, because sizing reads its inner box and the layout
     * start checks whether it is a TableCell.
     */
    public TableBox(FormNode parent) {
        this.parent = parent;
    }

    /** 在相邻行的同一列中查找可聚焦节点（dir 0 向上，1 向下），找不到时交给父节点。 */
    @Override
    public final FormNode findNextSibling(FormNode currentChild, byte dir) {
        // currentChild sits in a cell (tr here) inside a row (trs); pos is the cell's column and
        // index is the row's position in this table.
        BlockContainer tr = (BlockContainer) currentChild.parent;
        BlockContainer trs = (BlockContainer) tr.parent;
        int pos = trs.indexOf(tr);
        int index = indexOf(trs);
        // Upward: steps index down one row at a time and returns the first child of the cell at
        // column pos if it is focusable; rows without that column, or with an empty or unfocusable
        // cell, are passed over.
        if (dir == 0) {
            while (index >= 0) {
                if (index >= 0 && this.childCount > 0) {
                    index--;
                    BlockContainer otherTr = (BlockContainer) getChild(index);
                    if (otherTr != null && otherTr.getChild(pos) != null) {
                        BlockContainer otherTd = (BlockContainer) otherTr.getChild(pos);
                        if (otherTd != null && otherTd.childCount > 0 && otherTd.getChild(0).isFocusable()) {
                            return otherTd.getChild(0);
                        }
                    }

                }
            }
        } else if (dir == 1) {
            // Downward: the same search, stepping index up until it passes the last row; from row
            // 1 of 4 it tries rows 2 and 3.
            while (index < this.childCount) {
                index++;
                if (index < this.childCount && this.childCount > 0) {
                    BlockContainer otherTr = (BlockContainer) getChild(index);
                    if (otherTr != null && otherTr.getChild(pos) != null) {
                        BlockContainer otherTd = (BlockContainer) otherTr.getChild(pos);
                        if (otherTd != null && otherTd.childCount > 0 && otherTd.getChild(0).isFocusable()) {
                            return otherTd.getChild(0);
                        }
                    }

                }
            }
        }
        // No target was found in either direction, or dir was neither 0 nor 1, so the parent
        // continues the search from this table.
        return this.parent.findNextSibling(this, dir);
    }

    /** 计算自身尺寸与子行高度，绘制背景并依次布局子节点，最后绘制边框。 */
    @Override
    public final Layout render(CanvasGraphics g, Layout layout) {
        // A hidden table returns the Layout untouched, so it takes no space.
        if (!visible) {
            return layout;
        }

        if (parent != null) {
            if (widthAttr != null) {
                // A pixel width is centred in the parent: w=120 in a parent 200 wide at innerX 10
                // gives innerX 10 + 40 = 50.
                if (widthAttr.indexOf('%') < 0) {
                    this.innerWidth = outerWidth = Short.parseShort(widthAttr);
                    this.innerX = this.outerX = (short) (parent.innerX + (parent.innerWidth - this.innerWidth) / 2);
                } else {
                    // A percentage of the parent's inner width, truncated and centred: w="50%" of
                    // 200 gives 100 at offset 50.
                    this.innerWidth = outerWidth = (short) (parent.innerWidth * Integer.parseInt(widthAttr.substring(0, widthAttr.indexOf('%'))) / 100);
                    this.innerX = this.outerX = (short) (parent.innerX + (parent.innerWidth - this.innerWidth) / 2);
                }
            } else {
                // With no w, the table fills the parent's inner width from its left edge.
                this.innerWidth = outerWidth = parent.innerWidth;
                this.innerX = this.outerX = parent.innerX;
            }

            // Without an h attribute, innerHeight keeps its current value.
            if (heightAttr != null && !(parent instanceof TableCell)) {
                if (heightAttr.indexOf('%') < 0) {
                    this.innerHeight = Short.parseShort(heightAttr);
                    this.innerY = this.outerY = parent.innerY;
                } else {
                    // h="50%" of a parent 80 high gives 40; innerY is aligned with the parent's
                    // top in both branches.
                    this.innerHeight = (short) (parent.innerHeight * Integer.parseInt(heightAttr.substring(0, heightAttr.indexOf('%'))) / 100);
                    this.innerY = this.outerY = parent.innerY;
                }
            } else if (heightAttr != null && parent instanceof TableCell) {
                if (heightAttr.indexOf('%') < 0) {
                    this.innerHeight = Short.parseShort(heightAttr);
                    this.innerY = this.outerY = parent.innerY;
                } else {
                    // Inside a TableCell a percentage needs a positive cell height and is taken of
                    // that height plus 2: 50% of 48 gives 25; otherwise innerHeight is left as it
                    // was.
                    if (parent.innerHeight > 0) {
                        this.innerHeight = (short) ((parent.innerHeight + 2) * Integer.parseInt(heightAttr.substring(0, heightAttr.indexOf('%'))) / 100);
                        this.innerY = this.outerY = parent.innerY;
                    }
                }
            }
        }

        layout.x = this.innerX;
        // Inside a cell the table starts one row height below layout.y; elsewhere every table
        // except its parent's first child also adds 3 pixels of spacing.
        if (parent != null && parent instanceof TableCell) {
            layout.y += layout.rowHeight;
        } else if (((BlockContainer) parent).indexOf(this) > 0) {
            layout.y += layout.rowHeight + 3;
        }
        // x and y keep the table's top-left corner for the background, rim and final height, while
        // layout.y moves on as the children render.
        short x, y;
        x = layout.x;
        y = layout.y;

        layout.rowHeight = 0;

        // 按 TableRow 的高度设置计算各行高度；空行平分剩余高度（至少 4）
        short count = this.childCount;
        int[] hs = new int[count];
        if (count > 0) {
            int emptyCount = 0;
            for (int i = 0; i < count; i++) {
                if (this.getChild(i) instanceof TableRow) {
                    TableRow row = (TableRow) this.getChild(i);

                    // 高度单位：1 为百分比，2 为像素
                    if (row.heightUnit == 1 && this.innerHeight > 0) {
                        // Percent rows need a known table height: 25% of innerHeight 120 gives 30;
                        // with innerHeight 0 the row's entry stays 0.
                        hs[i] = (this.innerHeight * row.heightValue) / 100;
                    } else if (row.heightUnit == 2) {
                        hs[i] = row.heightValue;
                    }
                    // A row with no children is marked -1 whatever its unit, so it is counted
                    // among the rows that share the leftover height.
                    if (row.childCount == 0) {
                        hs[i] = -1;
                        emptyCount++;
                    }
                }
            }
            if (emptyCount > 0) {
                // Sums the current innerHeight of non-empty rows that have a positive height, not
                // the values in hs.
                int count_ = 0;
                for (int i = 0; i < count; i++) {
                    if (this.getChild(i) instanceof TableRow) {
                        TableRow row = (TableRow) this.getChild(i);
                        if (row.childCount > 0 && row.innerHeight > 0) {
                            count_ += row.innerHeight;
                        }
                    }
                }
                // Leftover height per empty row, at least 4: innerHeight 100 with non-empty rows
                // 30 and 20 and two empty rows gives 25 each; a leftover of 6 over three rows
                // gives 4.
                if (this.innerHeight > count_) {
                    count_ = (this.innerHeight - count_) / emptyCount;
                    if (count_ < 4) {
                        count_ = 4;
                    }
                } else {
                    count_ = 4;
                }
                for (int i = 0; i < count; i++) {
                    if (hs[i] == -1) {
                        hs[i] = count_;
                    }
                }
            }
        }

        // Only positive entries are applied; a 0 (no unit, a percent with no table height, or a
        // child that is not a TableRow) leaves that child's innerHeight unchanged.
        for (int i = 0; i < count; i++) {
            if (hs[i] > 0) {
                this.getChild(i).innerHeight = (short) hs[i];
            }
        }

        // A bc colour takes precedence over style, and with a non-zero gap neither is painted;
        // both fill using the previous render's height, which is 0 the first time.
        if (backColor != -1) {
            // bc 属性指定的背景色
            if (gap == 0) {
                g.setColor(backColor);
                g.fillRoundRect(x, y, outerWidth, height, 5, 5);
            }
        } else if (style != null) {
            if (gap == 0) {
                // Each plain style fills the rounded rectangle with its own entry from the palette
                // row chosen by FormNode.typeTag.
                if (style.equals("hb")) {
                    g.setColor(palettes[FormNode.typeTag][26]);
                    g.fillRoundRect(x, y, outerWidth, height, 5, 5);

                } else if (style.equals("b")) {
                    g.setColor(palettes[FormNode.typeTag][27]);
                    g.fillRoundRect(x, y, outerWidth, height, 5, 5);
                } else if (style.equals("nl")) {
                    g.setColor(palettes[FormNode.typeTag][28]);
                    g.fillRoundRect(x, y, outerWidth, height, 5, 5);

                } else if (style.equals("d")) {
                    g.setColor(palettes[FormNode.typeTag][29]);
                    g.fillRoundRect(x, y, outerWidth, height, 5, 5);

                } else if (style.equals("dd")) {
                    g.setColor(palettes[FormNode.typeTag][30]);
                    g.fillRoundRect(x, y, outerWidth, height, 5, 5);
                } else if (style.equals("g")) {
                    // 逐行渐变填充，首末两行收窄形成圆角
                    for (int i = 0; i < height; i++) {

                        g.setColor(blendColor(palettes[typeTag][31], palettes[typeTag][32], i, height));

                        // Rows 0 and height-1 are inset 2 px on each side and rows 1 and height-2
                        // by 1 px, which rounds the corners; width 50 gives rows 46, then 48, then
                        // 50 wide.
                        if (i == 0 || i == height - 1) {
                            g.fillRect(x + 2, y + i, outerWidth - 4, 1);
                        } else if (i == 1 || i == height - 1 - 1) {
                            g.fillRect(x + 1, y + i, outerWidth - 2, 1);
                        } else {
                            g.fillRect(x, y + i, outerWidth, 1);
                        }
                    }

                } else if (style.equals("gr")) {
                    // Paints the base fill first, then a grid over it in entry 34.
                    g.setColor(palettes[FormNode.typeTag][33]);
                    g.fillRoundRect(x, y, outerWidth, height, 5, 5);

                    // 网格线
                    g.setColor(palettes[FormNode.typeTag][34]);
                    // 画水平线
                    int vn = (height - 4) / 4;
                    // Horizontal lines every 4 px from y+2: height 20 gives vn 4 and lines at y+2,
                    // 6, 10, 14 and 18.
                    for (int i = 0; i <= vn; i++) {

                        g.drawLine(x, y + 2 + i * 4, outerWidth + x - 1, y + 2 + i * 4);
                    }

                    // 画垂直线
                    int hn = (outerWidth - 4) / 6;
                    // Vertical lines every 6 px from x+2: width 40 gives hn 6 and seven lines, the
                    // last at x+38.
                    for (int i = 0; i <= hn; i++) {
                        g.drawLine(x + 2 + i * 6, y, x + 2 + i * 6, height + y - 1);
                    }

                }
            }
        }

        // Only whether bglogo is present matters; the image drawn is menuSprites[1], and it is
        // drawn even when gap is non-zero.
        if (bgLogo != null) {
            // draw background logo（锚点 3：居中）
            if (UiRenderer.menuSprites != null && UiRenderer.menuSprites[1] != null) {
                g.drawImage(UiRenderer.menuSprites[1].image, x + (outerWidth >> 1), y + (height >> 1), 3);
            }
        }

        // 依次布局子节点，最后一个子节点补足剩余高度
        Layout childLayout = layout;
        // considered totals the heights and gaps of the children already rendered, for the last
        // child's share.
        int considered = 0;
        for (int i = 0; i < this.childCount; i++) {
            // The last child takes what is left: a sole child grows to the table's innerHeight;
            // otherwise it gets innerHeight - considered - 1, so 100 with earlier children 30 and
            // 40 and gap 2 gives 100 - 74 - 1 = 25.
            if (i == this.childCount - 1) {
                if (i == 0) {
                    if (this.innerHeight > 0 && this.getChild(i).innerHeight < this.innerHeight) {
                        this.getChild(i).innerHeight = this.innerHeight;
                    }
                } else {
                    if (this.innerHeight > 0 && considered < this.innerHeight) {
                        this.getChild(i).innerHeight = (short) (this.innerHeight - considered - 1);
                    }
                }
            }

            // Each child takes and returns the shared Layout; gap is added after every child
            // except the last.
            childLayout = this.getChild(i).render(g, childLayout);
            if (i < this.childCount - 1) {
                childLayout.y += this.gap;
            }
            // innerHeight is read after render, so any height the child set while rendering is
            // counted.
            considered += this.getChild(i).innerHeight;
            if (i < this.childCount - 1) {
                considered += this.gap;
            }
        }
        // The table's height is how far the children moved y; inside a cell it is raised to the
        // cell's innerHeight plus 2 when smaller, and the next render's background uses it.
        height = (short) (childLayout.y - y);
        if (parent != null && parent instanceof TableCell && height < parent.innerHeight) {
            height = (short) (parent.innerHeight + 2);
        }

        // The rim and trailing spacing are skipped inside a cell and when the children used at
        // most 1 px.
        if (!(parent instanceof TableCell) && childLayout.y - y > 1) {
            if (rimType != null && rimType.equals("r2")) {
                // rim with shadow：保存裁剪区，分段裁剪绘制后恢复
                int cx = g.getClipX();
                int cy = g.getClipY();
                int w = g.getClipWidth();
                int h = g.getClipHeight();
                // Pass 1 clips to the content box plus one pixel and draws its outline in entry
                // 12.
                g.setColor(palettes[typeTag][12]);
                g.setClip(cx, cy, w, h);
                g.clipRect(x, y, outerWidth + 1, childLayout.y - y + 1);
                g.drawRoundRect(x, y, outerWidth, childLayout.y - y, 5, 5);
                // Pass 2 shifts the clip up and left by one pixel and draws an outline one pixel
                // larger on every side in entry 13.
                g.setColor(palettes[typeTag][13]);
                g.setClip(cx - 1, cy - 1, w, h);
                g.clipRect(x - 1, y - 1, outerWidth, childLayout.y - y);
                g.drawRoundRect(x - 1, y - 1, outerWidth + 2, childLayout.y - y + 2, 5, 5);
                g.setColor(palettes[typeTag][14]);
                // 画右侧的阴影块
                g.setClip(cx, cy, w + 1, h + 1);
                // A 4-pixel column over the right edge shows only the right side of the outer
                // outline, in entry 14.
                g.clipRect(x - 2 + outerWidth, y - 1, 4, childLayout.y - y);
                g.drawRoundRect(x - 1, y - 1, outerWidth + 2, childLayout.y - y + 2, 5, 5);
                // 画底部的阴影块
                g.setClip(cx, cy, w + 1, h + 1);
                // A 4-pixel band at the bottom edge shows only the bottom of the same outline.
                g.clipRect(x - 2, childLayout.y - 2, outerWidth + 4, 4);
                g.drawRoundRect(x - 1, y - 1, outerWidth + 2, childLayout.y - y + 2, 5, 5);
                g.setClip(cx, cy, w, h);
            } else if (rimType != null && rimType.equals("r1")) {
                // r1 draws a single outline one pixel outside the content box in entry 13, with no
                // clipping.
                g.setColor(palettes[typeTag][13]);
                g.drawRoundRect(x - 1, y - 1, outerWidth + 2, childLayout.y - y + 2, 5, 5);
            }
            // Every table except its parent's last child leaves 3 px below its rim.
            if (((BlockContainer) parent).indexOf(this) != ((BlockContainer) parent).childCount - 1) {
                childLayout.y += 3;
            }
        }
        return childLayout;
    }

    /** 读取 tb 标签的属性并解析其子节点。 */
    @Override
    public final void readContent(XmlReader xmlReader) throws IOException {
        // depth is stored so the loop below stops only at this tb's own end tag, not at a nested
        // tb.
        this.depth = xmlReader.getDepth();
        lineName = xmlReader.getAttributeValue(null, "ln");
        if (lineName == null) {
            lineName = "h1";
        }

        rimType = xmlReader.getAttributeValue(null, "rim");
        widthAttr = xmlReader.getAttributeValue(null, "w");
        heightAttr = xmlReader.getAttributeValue(null, "h");

        String lnum = xmlReader.getAttributeValue(null, "lnum");
        if (lnum != null) {
            // lnum must be an integer, otherwise NumberFormatException leaves this method.
            lineNum = Integer.parseInt(lnum);
        }

        String styleAttr = xmlReader.getAttributeValue(null, "style");
        // An empty style is ignored, which leaves style null.
        if (styleAttr != null && !styleAttr.equals("")) {
            style = styleAttr;
        }

        bgLogo = xmlReader.getAttributeValue(null, "bglogo");
        // 背景颜色（十六进制）
        String colorAttr = xmlReader.getAttributeValue(null, "bc");

        if (colorAttr != null && !colorAttr.equals("")) {
            // bc is hex with no prefix: "FF0000" gives 0xFF0000; an empty bc leaves backColor as
            // it was, and render treats -1 as no colour.
            backColor = Integer.parseInt(colorAttr, 16);
        }

        // 子节点间距
        String value = xmlReader.getAttributeValue(null, "gap");
        if (value != null && !value.equals("")) {
            // A non-zero gap spaces the children apart and turns off the bc and style background.
            gap = Integer.parseInt(value);
        }

        // 隐藏显示字段
        value = xmlReader.getAttributeValue(null, "hide");
        // Any hide value other than exactly "n", including an empty one, hides the table.
        if (value != null && !value.equals("n")) {
            visible = false;
        }

        readName(xmlReader);

        // 读到同一深度的 </tb> 为止
        do {
            // enter children
            xmlReader.next();

            // The name is taken before parseChild moves the reader, so require can check that the
            // child ended on its own end tag; otherwise require throws.
            String name = xmlReader.getName();
            if (xmlReader.getEventType() == XmlPullParser.START_TAG) {
                parseChild(xmlReader);
                xmlReader.require(XmlPullParser.END_TAG, null, name);
            }
        } while (xmlReader.getEventType() != XmlPullParser.END_TAG || !xmlReader.getName().equals("tb") || this.depth != xmlReader.getDepth());

        // Without lnum, lineNum counts the children parsed above.
        if (lnum == null) {
            lineNum = this.childCount;
        }

    }
}
