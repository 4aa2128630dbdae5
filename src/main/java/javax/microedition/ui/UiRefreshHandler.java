/*
 * Handles the form's UI refresh message by moving the extra panel to the end of the root layout at
 * full width; any other message code is only logged.
 */
package javax.microedition.ui;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.LinearLayout;

final class UiRefreshHandler extends Handler {

	private Form owner;

	UiRefreshHandler(Form owner) {
		this.owner = owner;
	}

	public final void handleMessage(Message msg) {
		Log.i("UI_Refresh", "UI_Refresh...");
		switch (msg.what) {
		// UI refresh message: re-attach the extra panel to the root
		case 3145729:
			// Removing the panel first lets the re-add succeed, since Android rejects adding a
			// view that already has a parent.
			this.owner.root.removeView(this.owner.extraPanel);
			LinearLayout.LayoutParams lpRoot = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			this.owner.root.addView(this.owner.extraPanel, lpRoot);
		}
	}
}
