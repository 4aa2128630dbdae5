/*
 * Holds a text box's title, text, size limit, flags and commands until show builds a FormDialog
 * from them. Setters called after that send a message to the box's handler, which exists only once
 * the box is shown. Once the dialog exists, dismissal, text reading and the size and flag getters
 * go through it.
 */
package javax.microedition.ui;

import android.os.Handler;
import android.view.View;

import java.util.Vector;

import javax.microedition.GameCore;

public final class TextBox implements Popup {

	FormDialog window;
	String title;
	int maxSize;
	int flags;
	Vector items = new Vector();
	StringBuffer textBuffer = new StringBuffer();
	CommandListener commandListener;
	private KeyUpListener host;
	private Handler handler;

	public TextBox(java.lang.String title, java.lang.String content) {
		this.title = title;
		this.textBuffer.append(content);
		// These defaults hold unless setMaxSize or setFlags changes them before show.
		this.maxSize = 200;
		this.flags = 0;
	}

	private void notifyUpdate() {
		if (this.handler != null)
			this.handler.sendEmptyMessage(3145729);
	}

	public final int setMaxSize(int size) {
		this.maxSize = size;
		notifyUpdate();
		return this.maxSize;
	}

	@SuppressWarnings("unchecked")
	public final void show() {
		// The dialog and handler are built only on the first show, and later calls reuse them, so
		// setHost after that no longer reaches the dialog.
		if (this.window == null) {
			GameCore.prepareLooper();
			this.window = new FormDialog(title, textBuffer.toString(), maxSize, flags, host);
			this.window.setItems(items);
			this.window.setCommandListener(commandListener);
			this.window.keyUpListener = host;
			this.handler = new TextBoxHandler(this);
		}
		// Each show marks every stored command as owned by this box again, skipping nulls.
		for (Command cmd : (Vector<Command>) items) {
			if (cmd != null)
				cmd.owner = this;
		}
		if (!this.window.isShowing()) {
			this.window.show();
		}
	}

	public final void setText(java.lang.String text) {
		textBuffer.setLength(0);
		textBuffer.append(text);
		notifyUpdate();
	}

	public final void addCommand(Command item) {
		if (item == null)
			throw new NullPointerException();
		// BLANK_COMMAND is never stored; any other command is appended even if it is already
		// present.
		if (item == Screen.BLANK_COMMAND)
			return;
		item.owner = this;
		items.add(item);
		if (this.handler != null)
			this.handler.sendEmptyMessage(3145730);
	}

	public final void setHost(KeyUpListener l) {
		this.host = l;
	}

	public final void setCommandListener(CommandListener l) {
		this.commandListener = l;
		notifyUpdate();
	}

	public final String getText() {
		// Reads from the dialog, so calling this before show throws a NullPointerException.
		return this.window.getText();
	}

	public final void setFlags(int flags) {
		this.flags = flags;
		notifyUpdate();
	}

	public final int getMaxSize() {
		// Once shown, these report the window's getMaxSize and getFlags rather than the values
		// set.
		return window != null ? this.window.getMaxSize() : this.maxSize;
	}

	public final int getFlags() {
		return window != null ? this.window.getFlags() : this.flags;
	}

	@Override
	public final View getView() {
		return null;
	}

	@Override
	public final void dismiss() {
		if (this.window != null)
			this.window.dismiss();
	}

	@Override
	public final java.util.Vector getItems() {
		return items;
	}

	@Override
	public final CommandListener getListener() {
		return commandListener;
	}

}
