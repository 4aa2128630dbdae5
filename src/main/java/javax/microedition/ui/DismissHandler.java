package javax.microedition.ui;

import android.os.Handler;
import android.os.Message;

import javax.microedition.GameCore;
import javax.microedition.midlet.MIDlet;

/**
 * <code>DismissHandler</code> closes an <code>AlertDialogView</code> and
 * shows the screen set as its previous one.
 */
final class DismissHandler extends Handler {
	private AlertDialogView view;

	DismissHandler(AlertDialogView view) {
		super();
		this.view = view;
	}
	
	@Override
	public final void handleMessage(final Message msg) {
		System.out.println("call handleMessage..");
		// The dialog to close comes from msg.obj. The screen to show next comes from the view
		// given at construction.
		AlertDialogView object = (AlertDialogView) msg.obj;
		object.cancel();
		object.dismiss();
		
		super.handleMessage(msg);
		
		// GameCore.activity must be the MIDlet, or the cast throws. A null previous screen leaves
		// no current screen.
		Display
				.getDisplay((MIDlet)GameCore.activity)
				.setCurrent(view.getPrevious());
	}
}
