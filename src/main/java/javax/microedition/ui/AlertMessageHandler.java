/*
 * Copies an alert's stored fields onto its dialog when a message arrives. One code reapplies every
 * field and signals a content change, another reapplies only the items, and a third reapplies the
 * timeout and signals a change.
 */
package javax.microedition.ui;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

/** Applies alert changes to the alert's dialog. */
final class AlertMessageHandler extends Handler {

	private Alert alert;

	AlertMessageHandler(Alert alert) {
		this.alert = alert;
	}

	@Override
	public final void handleMessage(Message msg) {
		Log.i("UI", "handleMessage:" + this + " " + msg.what);
		// While the alert has no dialog, a message is dropped rather than queued, and the base
		// handler is skipped.
		if (this.alert.dialog != null) {
			switch (msg.what) {
			case 3145729:
				this.alert.dialog.setItems(this.alert.items);
				this.alert.dialog.setPrevious(this.alert.previous);
				this.alert.dialog.setImage(this.alert.image);
				this.alert.dialog.setListener(this.alert.listener);
				this.alert.dialog.setTitle(this.alert.title);
				this.alert.dialog.setText(this.alert.text);
				this.alert.dialog.onContentChanged();

				break;
			case 3145730:
				this.alert.dialog.setItems(this.alert.items);
				break;
			case 3149824:
				this.alert.dialog.setTimeout(this.alert.timeout);
				this.alert.dialog.onContentChanged();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}
}
