/*
 * Lays out and draws one table row. The parent table's inner width, minus the gaps between cells,
 * is split among the cells by percent, pixel or equal share. Each cell is then positioned and
 * rendered through the Layout cursor, and the row takes the height of its tallest cell.
 * readContent records the hide and h attributes and reads child tags through parseChild until its
 * own closing tag. render casts the parent to TableBox and every child to TableCell.
 */
package app.game;

import java.io.IOException;

import javax.microedition.ui.CanvasGraphics;
import xml.XmlReader;
import org.xmlpull.v1.XmlPullParser;

public final class TableRow extends BlockContainer
{

    /**
     * Set once, by the first render that lays out cells; later renders leave it.
     */
    private short rowHeight;

    /**
     * Height from the h attribute, Short.MIN_VALUE when none was parsed; heightUnit is 0 for none,
     * 1 for percent, 2 for pixels.
     */
    short heightValue;
    byte  heightUnit;
    private String heightText;

    public TableRow (FormNode parent)
    {
        heightValue = Short.MIN_VALUE;

        heightUnit = 0;

        this.parent = parent;
    }

    @Override
    public final Layout render (CanvasGraphics g, Layout parentLayout)
    {
        // A hidden row takes no space: the cursor comes back untouched.
        if (!visible)
            return parentLayout;
        
        // The row's width and x are both taken from the parent's inner box.
        outerWidth = parent.innerWidth;
        innerWidth = outerWidth;
        outerX = parent.innerX;
        innerX = outerX;
        short y = parentLayout.y;
        int widths[];
        int w = childCount;
        int spaceBetweenCells = ((TableBox) parent).gap;
        // Space left for cells once the gaps are removed: width 200, three cells and a gap of 4
        // give 192.
        int remainWidth = innerWidth - (w - 1) * spaceBetweenCells;
        int maxHeight = 0;

        if (w <= 0)
        {
            // An empty row keeps the height from its previous layout.
            if (innerHeight > 0)
                maxHeight = innerHeight;
        }
        else
        {
            widths = new int[w];

            // cells sized in percent (1) or pixels (2); the others share the rest
            int usedWidth = 0;
            int sizedCells = 0;

            for (int i = 0; i < w; i++)
            {
                TableCell tempChild = (TableCell) getChild(i);
                
                if (tempChild.widthUnit == 1)
                {
                    // Percent of the space after gaps, not of the full width: 25 percent of 192 is
                    // 48.
                    widths[i] = remainWidth * tempChild.width / 100;
                    usedWidth += widths[i];
                    sizedCells++;
                }
                else if (tempChild.widthUnit == 2)
                {
                    widths[i] = tempChild.width;
                    usedWidth += widths[i];
                    sizedCells++;
                }
            }

            // If every cell is sized, only a shortfall is given to the last cell; an excess is
            // never trimmed.
            if (w - sizedCells > 0)
            {
                // Unsized cells split the rest evenly, and the division remainder goes to the last
                // cell: with 193 left, one 48-pixel cell and two unsized ones, each gets 72,
                // usedWidth reaches 192, and the last cell gets one more.
                int eachWidth = (remainWidth - usedWidth) / (w - sizedCells);

                for (int j = 0; j < w; j++)
                    if (widths[j] == 0)
                    {
                        widths[j] = eachWidth;
                        usedWidth += widths[j];
                    }

                if (usedWidth < remainWidth)
                    widths[w - 1] += remainWidth - usedWidth;
            }
            else if (usedWidth < remainWidth)
                widths[w - 1] += remainWidth - usedWidth;

            // Only with a positive gap do cells inherit the table's backColor or style, and only
            // when they lack their own. The backColor takes priority over style.
            if (spaceBetweenCells > 0)
                if (((TableBox) parent).backColor != -1)
                {
                    for (int k = 0; k < w; k++)
                    {
                        FormNode tempChild = getChild(k);
                        if (tempChild.backColor == -1)
                            tempChild.backColor = ((TableBox) parent).backColor;
                    }
                }
                else if (((TableBox) parent).style != null)
                {
                    String style = ((TableBox) parent).style;
                    for (int l = 0; l < w; l++)
                    {
                        FormNode tempChild = getChild (l);
                        if ((tempChild instanceof TableCell)
                            && ((TableCell) tempChild).style == null)
                            ((TableCell) tempChild).style = style;
                    }
                }

            // xBase advances by each cell's width plus the gap after every cell but the last.
            for (int col = 0,
                    xBase = outerX; col < w; col++)
            {
                FormNode tempChild = getChild (col);
                tempChild.outerX = (short) xBase;
                tempChild.outerY = y;
                
                // A one-pixel border inset on each side, so a 48-pixel cell has an inner width of
                // 46.
                tempChild.innerX = (short)(tempChild.outerX + 1);
                tempChild.innerY = (short)(tempChild.outerY + 1);

                tempChild.outerWidth = (short) widths[col];
                tempChild.innerWidth = (short)(tempChild.outerWidth - 2);
                xBase += tempChild.outerWidth;

                if (col < w - 1)
                    xBase += spaceBetweenCells;
                
                // Each cell renders from its own inner origin with a fresh row height, and the
                // Layout it returns becomes the cursor for the next cell.
                parentLayout.x = tempChild.innerX;
                parentLayout.y = tempChild.innerY;
                parentLayout.rowHeight = 0;

                parentLayout = tempChild.render (g, parentLayout);
                // One more pixel for the bottom border. task is the cell's height from the row
                // top, at least 1: a cursor ending 29 pixels below the top gives 30.
                parentLayout.y++;

                int task = parentLayout.y + parentLayout.rowHeight - y;

                if (task <= 0)
                    task = 1;

                if (maxHeight < task)
                    maxHeight = task;

                // The row's previous innerHeight acts as a floor, so a row never shrinks on later
                // renders.
                if (maxHeight < innerHeight)
                    maxHeight = innerHeight;

                // Each cell's inner height reflects the tallest cell up to and including it, minus
                // the two border pixels.
                tempChild.innerHeight = (short)(maxHeight - 2);
            }

            innerHeight = (short) maxHeight;

            if (rowHeight == 0)
                rowHeight = (short) maxHeight;

            parentLayout.y = y;
            parentLayout.rowHeight = (short) maxHeight;

            int tablehs = outerX;

            if (parentLayout.isVisible ())
            {
                g.setColor (palettes[FormNode.typeTag][15]);

                for (int i = 0; i < w;)
                {
                    // A line setting of n draws no borders, h2 adds a second rectangle inset by
                    // one pixel, and anything else draws one border per cell; tablehs steps across
                    // like xBase.
                    if (((TableBox) parent).lineName != null
                            && ((TableBox) parent).lineName.equals("n"))
                        break;
                    
                    g.drawRoundRect(tablehs, y, widths[i], maxHeight, 5, 5);

                    if (((TableBox) parent).lineName != null
                            && ((TableBox) parent).lineName.equals("h2"))
                        g.drawRoundRect(
                            (tablehs + 1), (y + 1), (widths[i] - 2),
                            (maxHeight - 2), 4, 4);

                    tablehs += widths[i++];

                    if (i < w)
                        tablehs += spaceBetweenCells;
                }
            }
        }

        // The cursor returns to the parent's left edge, just below the row, with no pending row
        // height.
        parentLayout.x = parent.innerX;
        parentLayout.y = (short) (y + maxHeight);
        parentLayout.rowHeight = (short) 0;

        return parentLayout;
    }

    @Override
    public final void readContent (XmlReader xml) throws IOException
    {
        // Depth of the opening tr, so the loop stops only at the matching end tag and not at one
        // from a nested table.
        depth = xml.getDepth ();
        readName (xml);
        String temp = xml.getAttributeValue (null, "hide");

        // Any hide value other than n hides the row, including an empty one.
        if (temp != null && !temp.equals ("n"))
            visible = false;

        heightText = xml.getAttributeValue (null, "h");

        if (heightText != null)
        {
            heightText = heightText.trim ();

            if (heightText.length () != 0)
                try
                {
                    // A percent sign anywhere marks percent, and the last character is dropped, so
                    // 50% parses as 50. Percent values above 100 are clamped to 100; pixel values
                    // are only narrowed to short, so 70000 becomes 4464.
                    if (heightText.indexOf ('%') >= 0)
                    {
                        heightText = heightText.substring (0,
                                heightText.length () - 1);
                        heightUnit = 1;
                    }
                    else
                        heightUnit = 2;

                    int parsedHeight = Integer.parseInt (heightText);
                    heightValue = (short) parsedHeight;

                    if (heightUnit == 1)
                    {
                        if (parsedHeight > 100)
                            heightValue = 100;
                    }
                }
                catch (Exception exception)
                {
                    // On a parse failure heightValue keeps its previous value, Short.MIN_VALUE on
                    // a fresh row.
                    heightUnit = 0;
                }
        }

        // read child tags (2 = start tag) until the matching </tr> (3 = end tag)
        do
        {
            xml.next ();
            String name = xml.getName ();

            // Only start tags are handled; text and other events are skipped. The name is captured
            // before parseChild, and require checks that the child's reader stopped on that tag's
            // end.
            if (xml.getEventType () == XmlPullParser.START_TAG)
            {
                parseChild (xml);
                xml.require (XmlPullParser.END_TAG, null, name);
            }
        }while (xml.getEventType () != XmlPullParser.END_TAG || !xml.getName ().equals ("tr")
                || (depth != xml.getDepth ()));
    }
}
