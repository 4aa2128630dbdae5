/*
 * Android alert dialog whose content is a vertical LinearLayout with a placeholder row and a
 * MenuBar below it. Dismissal runs through DismissHandler, which receives messages carrying this
 * dialog as obj, either after timeout milliseconds or, when timeout is -2, never on its own; then
 * an added button closes it instead. Fields read by other threads (timeout, text, type, image,
 * listener) are written under Display.lock. Alert.show() builds it, then sets items, timeout,
 * previous and listener before calling show().
 */
package javax.microedition.ui;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.Vector;

import javax.microedition.GameCore;

/**
 * <code>AlertDialogView</code> is the <code>android.app.AlertDialog</code>
 * that shows an <code>Alert</code>.
 */
final class AlertDialogView extends AlertDialog {
	static final Command OK_COMMAND = new Command("OK", 4, 0, (byte) 0);
	private String title;
	private String text;
	/**
	 * image is what the dialog shows, a copy when the input is mutable; source keeps that mutable
	 * original and is null otherwise.
	 */
	private Image image, source;
	private AlertType type;
	private Vector items = new Vector();

	private Alert owner;

	private int timeout;

	private LinearLayout layout;

	/**
	 * Created during field initialisation, so the dialog must be constructed on a thread that has
	 * a Looper.
	 */
	private Handler handler = new DismissHandler(this);

	CommandListener listener;

	private Screen previous;
	
	private MenuBar menuBar;
	
	private CommandListener defaultListener = new AlertCommandAdapter(this);

	/**
	 * Creates a new instance of <code>AlertDialogView</code>
	 * 
	 * @param title the title
	 * @param text the message
	 * @param img the icon, may be <code>null</code>
	 * @param alertType the kind of the alert
	 * @param owner the owning <code>Alert</code>
	 */
	public AlertDialogView(String title, String text, Image img, AlertType alertType, Alert owner) {
		super(GameCore.activity);
		
		this.owner = owner;
		
		this.setTitle(title);
		// The icon changes only when the image carries a bitmap; a null image keeps the default
		// icon.
		if (img != null && img.bitmap != null)
			this.setIcon(new BitmapDrawable(img.bitmap));

		this.setText(text);

		layout = new LinearLayout(GameCore.activity);
		layout.setOrientation(LinearLayout.VERTICAL);

		this.setView(layout);
		synchronized (Display.lock) {
			timeout = 2000;
			this.text = text;
			this.type = alertType;
			this.applyImage(img);
		}
		
		menuBar = new MenuBar();
		menuBar.init();
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// The menu bar ends up as the last child; setTimeout(-2) later inserts its button at index
		// 0, above both rows.
		layout.addView(new LinearLayout(GameCore.activity), Popup.fullWidthParams);
		layout.addView(menuBar.getView(), lp);
	}
	
	/**
	 * DismissHandler reads the dialog from obj; true waits timeout milliseconds, false dismisses
	 * at once.
	 */
	void scheduleDismiss(boolean shallTimeout) {
		Message message = Message.obtain();
		message.obj = this;
		
		if (shallTimeout)
			this.handler.sendMessageDelayed(message, timeout);
		else
			this.handler.sendMessage(message);
	}
	
	/**
	 * Keeps a copy of a mutable image so later changes to it are not shown.
	 */
	private void applyImage(Image newImg) {
		// Callers hold Display.lock, since image and source change together.
		if (newImg != null && newImg.isMutable()) {
			image = new DecodedImage(newImg);
			source = newImg;
		}
		else {
			image = newImg;
			source = null;
		}
	}

	final Screen getPrevious(){
		return this.previous;
	}

	/**
	 * Sets the timeout in milliseconds; -2 shows a button that closes the dialog instead.
	 */
	public final void setTimeout(int timeout) {
		// Only positive values or -2 pass; 0 or -1 throw before any state changes.
		if (timeout <= 0 && timeout != -2){
			throw new IllegalArgumentException();
		}
		synchronized (Display.lock){
			this.timeout = timeout;
		}

		if (timeout == -2) {
			ImageButton okButton = new ImageButton(this.getContext());
			okButton.setImageResource(android.R.drawable.btn_dialog);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layout.addView(okButton, 0, params);
			this.layout.setGravity(Gravity.CENTER_HORIZONTAL);
			okButton.setOnClickListener(new OkClickListener(this));
		}
		else
			this.scheduleDismiss(true);
	}

	public final void setText(String text) {
		this.text = text;
		this.setMessage(text);
	}

	/**
	 * Keeps the caller's Vector itself, not a copy, and hands it to the menu bar before refreshing
	 * it.
	 */
	final void setItems(Vector items) {
		this.items = items;
		this.menuBar.setItems(items);
		this.menuBar.refresh();
	}

	public final void setImage(Image img) {
		synchronized (Display.lock) {
			this.applyImage(img);
		}

		// A null image clears the stored image but leaves the previous icon in place.
		if (img != null && img.bitmap != null)
			this.setIcon(new BitmapDrawable(img.bitmap));

		this.onContentChanged();
	}

	public final void setListener(CommandListener listener) {
		synchronized (Display.lock) {
			this.listener = listener;
		}
	}

	final void setPrevious(Screen s) {
		if (s != null)
			this.previous = s;
	}

	public final void setTitle(String title) {
		this.title = title;
		super.setTitle(title);
	}

	@Override
	public final void show() {
		// With -2 no dismissal is scheduled, so only the button closes the dialog.
		if (timeout != -2) {
			Message message = Message.obtain();
			message.obj = this;
			handler.sendMessageDelayed(message, timeout);
		}
		super.show();
	}

}
