/*
 * Popup screens share static constants (a full-width layout params object with weight 1, the
 * default font and its height) and must support dismissal.
 */
package javax.microedition.ui;

import android.widget.LinearLayout;

public interface Popup extends Screen {

	public LinearLayout.LayoutParams fullWidthParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT, 1);
	static Font font = Font.getDefaultFont();
	public int fontHeight = font.getHeight();

	void dismiss();
}
