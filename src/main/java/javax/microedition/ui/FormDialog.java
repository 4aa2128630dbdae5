/*
 * Dialog with a TextItem editor above a MenuBar in a vertical layout. Text, maximum size and flags
 * are read and written through the TextItem, and commands reach the menu bar through setItems. The
 * command listener is written under Display.lock.
 */
package javax.microedition.ui;

import android.app.Dialog;
import android.widget.LinearLayout;

import java.util.Vector;

import javax.microedition.GameCore;

/**
 * <code>FormDialog</code> provides popup window
 */
final class FormDialog extends Dialog{

	private String title;
	private LinearLayout layout;
	private TextItem content;
	private Vector items = new Vector();
	
	MenuBar menuBar;
	
	CommandListener defaultListener = new DialogCommandAdapter(this);
	
	CommandListener commandListener;
	
	/**
	 * Not set by the constructor; the listener passed there goes to the TextItem instead.
	 */
	public KeyUpListener keyUpListener;

	public FormDialog(String title, String text, int maxSize, int flags, KeyUpListener listener) {
		super(GameCore.activity);
		this.layout = new LinearLayout(GameCore.activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		content = new TextItem(text, maxSize, flags);
		// The item is laid out before its view is added to the layout.
		content.layoutView();
		content.setListener(listener);
		LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.addView(content.getView(), layoutparams);
		this.setTitle(title);
		this.setContentView(layout);	
		
		menuBar = new MenuBar();
		menuBar.init();
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Added after the text item, so the menu bar sits below it.
		layout.addView(menuBar.getView(), lp);
	}

	public final int setMaxSize(int size) {
		// Returns whatever value the TextItem reports for the new size.
		return content.setMaxSize(size);

	}

	public final String getText() {
		return content.getText();
	}

	public final void setText(String text) {
		content.setText(text);
	}

	final void setItems(Vector items) {
		// Keeps the caller's Vector, not a copy, and refreshes the menu bar with it.
		this.items = items;
		this.menuBar.setItems(items);
		this.menuBar.refresh();
	}

	
	public final void setCommandListener(CommandListener listener) {
		synchronized (Display.lock) {
			this.commandListener = listener;
		}
	}

	public final int getMaxSize() {
		return content.getMaxSize();
	}

	public final void setFlags(int flags) {
		content.setFlags(flags);
	}

	public final void setTitle(String title) {
		this.title = title;
		super.setTitle(title);
	}

	public final int getFlags() {
		return content.getFlags();
	}
}
