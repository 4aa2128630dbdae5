/*
 * Any focus change on a keypad button hands focus back to the content of the keypad's owning form,
 * then logs the view and its new focus state.
 */
package javax.microedition.ui;

import android.util.Log;
import android.view.View;

final class KeypadFocusListener implements View.OnFocusChangeListener {

	private KeypadView keypad;

	KeypadFocusListener(KeypadView keypad) {
		this.keypad = keypad;
	}

	public final void onFocusChange(View view, boolean newFocus) {
		this.keypad.owner.content.requestFocus();
		Log.i("KeyEmulator-onFocusChange", view.toString() + " focus="
				+ newFocus);
	}
}
