/*
 * On any focus change of the watched view, focus goes back to the form's content and the change is
 * logged.
 */
package javax.microedition.ui;

import android.util.Log;
import android.view.View;

final class ViewFocusListener implements View.OnFocusChangeListener {

	private Form owner;

	ViewFocusListener(Form owner) {
		this.owner = owner;
	}

	public final void onFocusChange(View view, boolean newFocus) {
		this.owner.content.requestFocus();
		Log.i("cView-onFocusChange", view.toString() + " focus="
				+ newFocus);
	}
}
