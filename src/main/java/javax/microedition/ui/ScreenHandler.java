package javax.microedition.ui;

import android.os.Handler;
import android.os.Message;

final class ScreenHandler extends Handler {
	private MenuBar screen;

	ScreenHandler(MenuBar s) {
		super();
		screen = s;
	}
	
	@Override
	public final void handleMessage(final Message msg) {
		// Every message, whatever its what value, refreshes the menu buttons.
		screen.updateButtons();
		super.handleMessage(msg);
	}
}
