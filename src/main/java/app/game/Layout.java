package app.game;

import javax.microedition.ui.Font;

/** The layout cursor that render passes down the form tree, and the UI font metrics. */
public final class Layout {
    public static Font font;
    /** Font height. */
    public static short lineHeight;
    /** Width of a wide (CJK) character. */
    public static short charWidth;

    public short x;
    public short y;
    /** Height of the current line. */
    public short rowHeight;
    public int viewTop;
    public int viewHeight;
    public UiRenderer renderer;

    public static void setFont(Font f) {
        font = f;
        lineHeight = (short) f.getHeight();
        charWidth = (short) f.charWidth('中');
    }

    /** Whether the current line is inside the viewport. */
    public boolean isVisible() {
        return y + rowHeight >= viewTop && y <= viewTop + viewHeight;
    }
}
