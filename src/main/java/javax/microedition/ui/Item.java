/*
 * Gives each item a LinearLayout view and a handler, both created once by createView. Before
 * createView runs, sendMessage drops messages. Subclasses send message codes and handle the same
 * codes in updateView.
 */
package javax.microedition.ui;

import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import javax.microedition.GameCore;

/** The base class for items laid out in their own view. */
public abstract class Item {

	LinearLayout view;
	private Handler handler;
	@SuppressWarnings("unused")
	private int preferredWidth = -1;
	@SuppressWarnings("unused")
	private int preferredHeight = -1;
	// bold variant of the default popup font
	private static Font font = Font.getFont(Popup.font.getFace(),
			1, Popup.font.getSize());
	@SuppressWarnings("unused")
	private static int lineHeight = font.getHeight() + 2;
	@SuppressWarnings("unused")
	private View.OnFocusChangeListener focusListener;
	@SuppressWarnings("unused")
	private static int styleId = 32563;
	@SuppressWarnings("unused")
	private String label = null;

	// Lifecycle

	Item() {
		this.focusListener = new FocusLogListener(this);
	}

	final void createView() {
		// The null check makes repeated calls keep the first view and handler.
		if (view == null) {
			GameCore.prepareLooper();
			view = new LinearLayout(GameCore.activity);
			handler = new ItemHandler(this);
		}
	}
	
	final void sendMessage(int message) {
		// The handler exists only after createView, so before that the message is silently lost.
		if (handler != null)
			handler.sendEmptyMessage(message);
	}
	
	final View getView() {
		return view;
	}

	abstract void updateView(int what);

}
