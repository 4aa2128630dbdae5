package javax.microedition.ui;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

/** Applies alert changes to the alert's dialog. */
final class ScreenMessageHandler extends Handler {

	private Alert screen;

	ScreenMessageHandler(Alert screen) {
		this.screen = screen;
	}

	@Override
	public final void handleMessage(Message what) {
		Log.i("UI", "handleMessage:" + this + " " + what.what);
		// Messages arriving before the dialog exists are ignored entirely.
		if (this.screen.dialog != null) {
			switch (what.what) {
			// A full refresh copies every field and then redraws. 3145730 updates only the items,
			// and 3149824 only the timeout.
			case 3145729:
				this.screen.dialog.setItems(this.screen.items);
				this.screen.dialog.setPrevious(this.screen.previous);
				this.screen.dialog.setImage(this.screen.image);
				this.screen.dialog.setListener(this.screen.listener);
				this.screen.dialog.setTitle(this.screen.title);
				this.screen.dialog.setText(this.screen.text);
				this.screen.dialog.onContentChanged();

				break;
			case 3145730:
				this.screen.dialog.setItems(this.screen.items);
				break;
			case 3149824:
				this.screen.dialog.setTimeout(this.screen.timeout);
				this.screen.dialog.onContentChanged();
				break;
			default:
				break;
			}
			super.handleMessage(what);
		}
	}
}
