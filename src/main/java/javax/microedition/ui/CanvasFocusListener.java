/*
 * Hands focus back to the form's content on any focus change of the watched view and logs it; when
 * the form has an extra panel and no repaint is pending, it also posts the refresh message to the
 * form's handler.
 */
package javax.microedition.ui;

import android.util.Log;
import android.view.View;

final class CanvasFocusListener implements View.OnFocusChangeListener {

	private Form owner;

	CanvasFocusListener(Form owner) {
		this.owner = owner;
	}

	public final void onFocusChange(View view, boolean newFocus) {
		this.owner.content.requestFocus();
		Log.i("canvasImpl-onFocusChange", view.toString() + " focus="
				+ newFocus);

		if ((this.owner.hasExtraPanel) && (!this.owner.needsRepaint)) {
			// UI refresh message
			this.owner.handler
					.sendEmptyMessage(3145729);
		}
	}
}
