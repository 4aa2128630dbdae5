/*
 * Lays out a screen whose subclass draws into an off-screen image the size of the game screen,
 * which is then copied onto a canvas surface. buildLayout must run before repaint or
 * schedulePanelRefresh work, or before getView returns a view. It creates the surface view, the
 * vertical root layout and the handler. Unless the form is full-screen, it adds a title bar and a
 * menu bar. It then appends a panel that holds the menu bar and, when the MIDlet shows a keypad,
 * the keypad. Key and focus listeners are bound to the root and the surface, and the surface
 * requests focus.
 */
package javax.microedition.ui;

import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Vector;

import javax.microedition.GameCore;
import javax.microedition.midlet.MIDlet;

/**
 * A canvas screen with an optional title bar, menu bar and on-screen keypad.
 */
public abstract class Form implements KeyUpListener, Screen {

	/**
	 * Command items for the menu bar; buildLayout hands this same Vector to it.
	 */
	private Vector items = new Vector();
	private boolean fullScreen;
	private String title;
	private MenuBar menuBar;
	private boolean panelRefreshScheduled;
	Handler handler;
	LinearLayout root;
	CanvasSurfaceView content;
	private KeypadView keypad;
	private TextView titleView;
	LinearLayout extraPanel;
	boolean hasExtraPanel;
	private Display display;
	/**
	 * Shared by every Form: getListener returns it, and buildLayout copies it to the surface view.
	 */
	private static CommandListener defaultListener;
	/**
	 * An off-screen image sized to the full screen at construction and redrawn on every paint.
	 */
	private Image buffer;
	boolean needsRepaint;

	protected Form() {
		this.buffer = Image.createBlank(GameCore.getWidth(), GameCore.getHeight());
	}

	public final int getContentHeight() {
		int menuMargin = 0;
		// When MIDlet.showsKeypad() is true, 162 pixels are reserved for the keypad. Otherwise,
		// for a 480-pixel screen, the height is 480-36-18=426.
		if (MIDlet.showsKeypad())
			menuMargin = 54 * 3;
		// A full-screen form has no title or menu bar, so only the keypad height is taken off;
		// with a keypad on a 480-pixel screen, 318 remains.
		if (this.fullScreen) {
			return GameCore.getHeight() - menuMargin;
		}
		// With a keypad on a 480-pixel screen, this gives 480-36-18-162=264; the 18 matches the
		// title view height set in buildLayout.
		return GameCore.getHeight() - 36 - 18 - menuMargin;
	}

	private void bindKeys() {
		root.setOnKeyListener(new CanvasKeyListener(this));
		root.setOnFocusChangeListener(new ViewFocusListener(this));
		content.setOnFocusChangeListener(new CanvasFocusListener(this));
		content.requestFocus();
	}

	private void showKeypad(boolean splitBar) {
		// The keypad is created at most once.
		if (MIDlet.showsKeypad() && this.keypad == null) {
			this.keypad = KeypadView.create(this, splitBar);
			this.extraPanel.addView(this.keypad.getLayout(), new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			// Listeners are rebound after the keypad is added.
			bindKeys();
			this.hasExtraPanel = true;
		}
	}

	public static int getGameAction(int keyCode) {
		return Display.mapKeyCode(keyCode);
	}

	final void setDisplay(Display display) {
		this.display = display;
	}

	protected void pointerPressed(int x, int y) {

	}

	final void paint(CanvasGraphics g) {
		// draw off-screen first, then copy the buffer to the top-left corner
		paintContent(this.buffer.getGraphics());
		g.drawImage(buffer, 0, 0, 0x00000010 | 0x00000004);

	}

	protected void keyPressed(int keyCode) {
	}
	
	protected void pointerReleased(int x, int y) {

	}

	protected abstract void paintContent(CanvasGraphics g);

	@Override
	public final View getView() {
		return root;
	}

	public void onKeyUp(int key) {
	}

	protected void pointerDragged(int x, int y) {
	}

	@Override
	public final Vector getItems() {
		return this.items;
	}

	@Override
	public final CommandListener getListener() {
		return defaultListener;
	}

	protected void hideNotify() {
	}

	protected void showNotify() {
	}

	public final boolean isReady() {
		// False until buildLayout has created the surface and a display has been set; after that,
		// the display decides whether this form is current.
		return (this.content != null && this.display != null) ? this.display.isCurrent(this) : false;
	}

	public final void enableFullScreen() {
		if (true != fullScreen) {
			this.fullScreen = true;
			synchronized (Display.lock) {
				if (!this.fullScreen) {
					this.fullScreen = true;
				}
			}
		}
	}

	public final void repaint() {
		// The surface view exists only after buildLayout, so calling this earlier throws a
		// NullPointerException.
		this.content.paintFrame();
	}

	protected final void schedulePanelRefresh() {
		// This class sets hasExtraPanel only in buildLayout and showKeypad, after the handler
		// exists, so the handler is non-null here. Once the flag is set, later calls send nothing,
		// and the one message goes out after 2000 ms.
		if (this.hasExtraPanel && !this.panelRefreshScheduled) {
			this.panelRefreshScheduled = true;
			handler.sendEmptyMessageDelayed(3145729, 2000L);
		}

	}

	final void buildLayout() {
		// Runs once: a second call returns because the surface already exists.
		if (this.content != null)
			return;
		GameCore.prepareLooper();
		this.content = new CanvasSurfaceView(this);
		this.root = new LinearLayout(GameCore.activity);
		this.root.setPadding(0, 0, 0, 0);
		handler = new UiRefreshHandler(this);
		this.content.setPadding(0, 0, 0, 0);

		this.root.setOrientation(LinearLayout.VERTICAL);
		this.extraPanel = new LinearLayout(GameCore.activity);
		this.extraPanel.setOrientation(LinearLayout.VERTICAL);

		// The canvas height reads fullScreen here, so enableFullScreen must be called before
		// buildLayout to change the layout.
		LinearLayout.LayoutParams layoutCanvas = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				getContentHeight());

		LinearLayout.LayoutParams layoutMenu = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		if (!this.fullScreen) {
			this.titleView = new TextView(GameCore.activity);
			this.titleView.setHeight(18);
			this.titleView.setBackgroundColor(Color.LTGRAY);
			this.titleView.setGravity(Gravity.CENTER_HORIZONTAL);
			this.titleView.setTextColor(Color.BLACK);
			this.titleView.setText(this.title);
			this.titleView.setCompoundDrawablePadding(0);

			this.root.addView(this.titleView, layoutMenu);
			this.root.addView(this.content, layoutCanvas);

			bindKeys();

			this.menuBar = new MenuBar();

			this.menuBar.init();
			this.menuBar.setItems(this.items);
			this.menuBar.refresh();

			synchronized (Display.lock) {
				this.content.listener = Form.defaultListener;
			}

			// In this branch the menu bar always goes into the extra panel, so the panel is always
			// attached below the canvas.
			this.hasExtraPanel = true;
			this.extraPanel.addView(this.menuBar.getView(), layoutMenu);
			showKeypad(false);
		} else {
			this.root.addView(this.content, layoutCanvas);
			bindKeys();
			// Within this class, nothing else sets hasExtraPanel for a full-screen form, so the
			// extra panel is attached only if the keypad was added.
			showKeypad(true);
		}
		if (this.hasExtraPanel) {
			this.root.addView(extraPanel, layoutMenu);
		}

	}
}
