/*
 * Surface on which a Form is painted and from which key and touch input reach that Form.
 * surfaceCreated builds a CanvasGraphics of the view's size, registers it with Display, marks the
 * view ready and paints once; surfaceDestroyed clears ready, so paintFrame then does nothing. Key
 * codes are translated by mapKeyCode before reaching the Form.
 */
package javax.microedition.ui;

import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Vector;

import javax.microedition.GameCore;

/**
 * <code>CanvasSurfaceView</code> is the surface on which a <code>Form</code>
 * is painted and which passes key and touch input to it.
 */
final class CanvasSurfaceView extends SurfaceView implements
		SurfaceHolder.Callback {
	
	/**
	 * True only between surfaceCreated and surfaceDestroyed; graphics is null before the first
	 * creation.
	 */
	private boolean ready;

	private CanvasGraphics graphics;

	private Vector pendingEvents = new Vector();

	private Form host;

	private SurfaceHolder holder;
	
	/**
	 * Overwritten by each constructor, so it refers to the latest view.
	 */
	private static CanvasSurfaceView instance;
	
	/**
	 * Used by notifyCommand; while null, commands are dropped.
	 */
	CommandListener listener;
	
	/**
	 * Creates a new instance of <code>CanvasSurfaceView</code>
	 * @param owner the <code>Form</code> to paint
	 */
	CanvasSurfaceView(Form owner) {
		super(GameCore.activity);
		host = owner;
		instance = this;
		holder = getHolder();
		holder.addCallback(this);
		
		this.setFocusable(true);
	}

	/**
	 * Maps an Android key code to a MIDP key code or game action.
	 */
	private static int mapKeyCode(int androidCode) {
		// Digits map to their character codes, for example KEYCODE_5 to 53, which
		// Display.mapKeyCode turns into 8; star and pound become 42 and 35, and any unlisted key
		// becomes 0.
		int k = 0;
		switch (androidCode) {
		case KeyEvent.KEYCODE_SOFT_LEFT:
			k = -6;
			break;
		case KeyEvent.KEYCODE_SOFT_RIGHT:
			k = -7;
			break;
		case KeyEvent.KEYCODE_0:
			k = 48;
			break;
		case KeyEvent.KEYCODE_1:
			k = 49;
			break;
		case KeyEvent.KEYCODE_2:
			k = 50;
			break;
		case KeyEvent.KEYCODE_3:
			k = 51;
			break;
		case KeyEvent.KEYCODE_4:
			k = 52;
			break;
		case KeyEvent.KEYCODE_5:
			k = 53;
			break;
		case KeyEvent.KEYCODE_6:
			k = 54;
			break;
		case KeyEvent.KEYCODE_7:
			k = 55;
			break;
		case KeyEvent.KEYCODE_8:
			k = 56;
			break;
		case KeyEvent.KEYCODE_9:
			k = 57;
			break;
		case KeyEvent.KEYCODE_STAR:
			k = 42;
			break;
		case KeyEvent.KEYCODE_POUND:
			k = 35;
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			k = 1;
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			k = 6;
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			k = 2;
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			k = 5;
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			k = 8;
			break;
		case KeyEvent.KEYCODE_CLEAR:
			k = -8;
			break;
		case KeyEvent.KEYCODE_A:
			k = 9;
			break;
		case KeyEvent.KEYCODE_B:
			k = 10;
			break;
		case KeyEvent.KEYCODE_C:
			k = 11;
			break;
		case KeyEvent.KEYCODE_D:
			k = 12;
			break;
		default:
			k = 0;
			break;
		}
		return k;
	}
	
	final void paintFrame() {
		if (ready) {
			// lockCanvas can return null (no valid surface yet); then nothing is painted, posted or
			// scheduled.
			Canvas canvas = this.holder.lockCanvas(null);
			if (canvas == null)
				return;
			graphics.attachCanvas(canvas);
			// The finally block posts the canvas even if paint throws, so the surface is not left
			// locked; the panel refresh is scheduled only after posting.
			try {
				host.paint(graphics);
			} finally {
				if (canvas != null) {
					holder.unlockCanvasAndPost(canvas);
					host.schedulePanelRefresh();
				}
			}
		}
	}
	
    final void notifyCommand(Command c){
    	if(listener!=null){
    		listener.onCommand(c, host);
    	}
    }    
    

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		// Menu is never forwarded, and repeats are passed on only once 20 ms have passed since the
		// press or while the repeat count is at most 1. Every key is still consumed by returning
		// true.
		if (keyCode != KeyEvent.KEYCODE_MENU
				&& (event.getEventTime() - event.getDownTime() >= 20 || event
						.getRepeatCount() <= 1))

		host.keyPressed(mapKeyCode(keyCode));

		return true;
	}

	@Override
	public final boolean onKeyUp(int keyCode, KeyEvent event) {
		// Every key, Menu included, is forwarded here; an unmapped key arrives as 0.
		host.onKeyUp(mapKeyCode(keyCode));
		return true;
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		// Coordinates are truncated to int; any other action is ignored but still consumed.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			host.pointerPressed((int) event.getX(), (int) event.getY());
			break;
		case MotionEvent.ACTION_UP:
			host.pointerReleased((int) event.getX(), (int) event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			host.pointerDragged((int) event.getX(), (int) event.getY());
			break;
		default:
			break;
		}
		
		return true;
	}
	
	@Override
	public final void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
	}

	@Override
	public final void surfaceCreated(SurfaceHolder holder) {
		// The size is taken once here; surfaceChanged does nothing, so later resizes keep the
		// first graphics size.
		int w = getWidth(), h = getHeight();
		graphics = new CanvasGraphics(w, h);
		
		Display.setCurrentCanvas(graphics);
		
		ready = true;

		paintFrame();
	}

	@Override
	public final void surfaceDestroyed(SurfaceHolder holder) {
		ready = false;
	}

}
