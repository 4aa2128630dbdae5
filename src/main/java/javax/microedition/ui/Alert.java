/*
 * Holds an alert's title, text, image, timeout, commands, listener and return screen, and shows
 * them through an AlertDialogView that the first show() call builds. Until then the setters only
 * store values, because refresh() has no handler to post to. Each show() marks every non-null
 * Command in items as owned by this alert, and opens the dialog only if it is not already visible.
 */
package javax.microedition.ui;

import android.os.Handler;
import android.view.View;

import java.util.Iterator;
import java.util.Vector;

import javax.microedition.GameCore;

/**
 * <code>Alert</code> is a <code>Popup</code> shown in an
 * <code>AlertDialogView</code>.
 */
public final class Alert implements Popup {
	private static final Command okCommand = new Command("OK", 4, 0, (byte) 0);
	AlertDialogView dialog;

	/**
	 * Milliseconds, 2000 unless reset; copied into the dialog only when show() first creates it.
	 */
	int timeout;

	Image image;

	String title;

	String text;

	private AlertType type;

	private Handler handler;

	Vector items = new Vector();

	CommandListener listener;

	/**
	 * Screen to return to; setPrevious ignores null, so it keeps the last non-null value.
	 */
	Screen previous;

	/**
	 * Creates an Alert with the specified title.<br>
	 * The timeout is 2000 milliseconds.
	 * 
	 * @param title title of the alert
	 * @param objectType unused
	 */
	public Alert(String title, byte objectType) {
		this.title = title;
		this.timeout = 2000;
		this.text = null;
		this.type = null;
		this.image = null;

		refresh();
		if (dialog != null){
			dialog.setImage(image);
		}
	}

	private void refresh() {
		if (handler != null)
			handler.sendEmptyMessage(3145729);
	}

	/**
	 * Shows this alert, creating its dialog on the first call.
	 */
	public final void show() {
		if (dialog == null) {
			// The Looper is prepared first because the dialog and AlertMessageHandler both create
			// Android Handlers, and those need a Looper on this thread.
			GameCore.prepareLooper();
			dialog = new AlertDialogView(title, text, image, type, this);
			dialog.setItems(items);
			dialog.setTimeout(timeout);
			dialog.setPrevious(previous);
			dialog.setListener(listener);
			handler = new AlertMessageHandler(this);
		}
		else {
			refresh();
		}

		// Ownership is set on every call, so commands added to items after the first show() are
		// marked too.
		Iterator iterator = items.iterator();
		Command item;
		
		while (iterator.hasNext()) {
			item = ((Command) iterator.next());
			if (item != null)
				item.owner = this;
		}
		
		if (this.dialog.isShowing() == false){
			this.dialog.show();
		}
	}

    public final void setText(String text) {
        this.text = text;
        refresh();
    }

    final void setPrevious(Screen s) {
		if (s != null)
			previous = s;
	}

    /**
     * The field is changed under Display.lock; the message is sent only after show() has created
     * the handler.
     */
    public final void resetTimeout() {
		synchronized (Display.lock) {
			timeout = 2000;
		}
		
		if (handler != null)
			handler.sendEmptyMessage(3149824);
	}

    public final void setTitle(String title) {
        this.title = title;
        refresh();
    }

    @Override
    public final View getView() {
        return null;
    }


    @Override
    public final void dismiss() {
        if (dialog != null)
            dialog.dismiss();
    }

    @Override
    public final Vector getItems() {
        return items;
    }

    @Override
    public final CommandListener getListener() {
        return listener;
    }
}
