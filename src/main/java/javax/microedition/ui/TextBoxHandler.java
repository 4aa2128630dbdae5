package javax.microedition.ui;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * <code>TextBoxHandler</code> is an internal <code>Handler</code> 
 * to handle thread-safe UI update.
 */
final class TextBoxHandler extends Handler {
	private TextBox owner;

	TextBoxHandler(TextBox textBox) {
		super();
		owner = textBox;
	}
	
	@Override
	public final void handleMessage(final Message msg) {
		Log.i("UI", "handleMessage:"+this+" "+msg.what);
		// Messages that arrive before the window exists are dropped.
		if(owner.window != null){
			switch (msg.what) {
			// 3145729 pushes the title, text, sizes and listener. 3145730 pushes the items.
			case 3145729:
				owner.window.setTitle(owner.title);
				owner.window.setText(owner.textBuffer.toString());
				owner.window.setMaxSize(owner.maxSize);
				owner.window.setFlags(owner.flags);
				owner.window.setCommandListener(owner.commandListener);
				break;
			case 3145730:
				owner.window.setItems(owner.items);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}
	
}
