package app.game;

import java.io.IOException;

import javax.microedition.ui.CanvasGraphics;

/**
 * 换行标签 — &lt;br h=""/&gt;
 * 将光标移到下一行，可指定额外行间距。
 */
public final class BreakTag extends FormNode {

    private byte spacing = 0;

    public BreakTag(FormNode parent) {
        this.parent = parent;
    }

    @Override
    public final Layout render(CanvasGraphics g, Layout layout) {
        // The next line starts at the parent's innerX and below the current line plus spacing.
        // rowHeight resets so the new line starts empty.
        layout.x = this.parent.innerX;
        layout.y += layout.rowHeight + this.spacing;
        layout.rowHeight = 0;
        return layout;
    }

    @Override
    public final void readContent(xml.XmlReader parser) throws IOException {
        String value = parser.getAttributeValue(null, "h");
        if(value != null) {
            // A plain value is used as given, while "50%" with innerHeight 40 gives 20. A
            // percentage is ignored when innerHeight is 0 or less.
            if(value.indexOf('%') < 0) {
                this.spacing = Byte.parseByte(value);
            } else if(this.parent.innerHeight > 0) {
                // The cast keeps only the low 8 bits, so results above 127 wrap.
                this.spacing = (byte)(Byte.parseByte(value.substring(0, value.indexOf('%'))) * this.parent.innerHeight / 100);
            }
        }
        skipToEndTag(parser, "br");
    }
}
