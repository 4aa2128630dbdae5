/*
 * Handler that calls the bar's updateButtons for every message, whatever its what code.
 */
package javax.microedition.ui;

import android.os.Handler;
import android.os.Message;

final class MenuBarHandler extends Handler {
	private MenuBar bar;

	MenuBarHandler(MenuBar bar) {
		super();
		this.bar = bar;
	}
	
	@Override
	public final void handleMessage(final Message msg) {
		bar.updateButtons();
		super.handleMessage(msg);
	}
}
