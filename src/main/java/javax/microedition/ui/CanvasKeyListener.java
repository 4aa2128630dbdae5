package javax.microedition.ui;

import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

final class CanvasKeyListener implements View.OnKeyListener {

	private Form owner;

	CanvasKeyListener(Form owner) {
		this.owner = owner;
	}

	/**
	 * Every key event, down or up, goes to content.onKeyDown; returning true consumes it.
	 */
	public final boolean onKey(View view, int keyCode, KeyEvent event) {
		boolean isFocus = this.owner.content.requestFocus();
		Log.i("onKey", view.toString() + " focus="
				+ isFocus + " keyCode=" + keyCode);
		this.owner.content.onKeyDown(keyCode, event);
		return true;
	}
}
