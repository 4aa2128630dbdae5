package javax.microedition.ui;

import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

final class KeypadKeyListener implements View.OnKeyListener {

	private KeypadView keypad;

	KeypadKeyListener(KeypadView keypad) {
		this.keypad = keypad;
	}

	/**
	 * Forwards a key release to content.onKeyUp and any other key event to content.onKeyDown.
	 * Returns true, so the layout consumes it.
	 */
	public final boolean onKey(View view, int keyCode, KeyEvent event) {
		boolean isFocus = this.keypad.owner.content.requestFocus();
		Log.i("onKey", view.toString() + " focus="
				+ isFocus + " keyCode=" + keyCode);
		if (event.getAction() == KeyEvent.ACTION_UP)
			this.keypad.owner.content.onKeyUp(keyCode, event);
		else
			this.keypad.owner.content.onKeyDown(keyCode, event);
		return true;
	}
}
