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
	 * A key release goes to content.onKeyUp, any other key event to content.onKeyDown; returning
	 * true consumes it.
	 */
	public final boolean onKey(View view, int keyCode, KeyEvent event) {
		boolean isFocus = this.owner.content.requestFocus();
		Log.i("onKey", view.toString() + " focus="
				+ isFocus + " keyCode=" + keyCode);
		if (event.getAction() == KeyEvent.ACTION_UP)
			this.owner.content.onKeyUp(keyCode, event);
		else
			this.owner.content.onKeyDown(keyCode, event);
		return true;
	}
}
