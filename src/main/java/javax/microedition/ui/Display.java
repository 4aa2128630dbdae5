package javax.microedition.ui;

import android.util.Log;

import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

/**
 * <code>Display</code> provide access to the device's capabilities and
 * also control over which Screen that should be shown.
 */
public final class Display {

    /**
     * Static, so every Display shares the same size.
     */
    public static int width, height;

	/**
	 * Lock guarding changes of the shown screen.
	 */
	static final Object lock = new Object();
	
	/**
	 * Maps each MIDlet object to its one Display.
	 */
	private static Hashtable instances = new Hashtable();

	private static CanvasGraphics currentCanvas;
	
	private static Object pendingLock = new Object();

	private MIDlet midlet;

	private Screen current, previous;
	
	private boolean paused;
	private boolean shown; 
	
	/**
	 * Constructs a new instance of <code>Display</code>.<br>
	 * The instances are retained so that only one
	 * instance is created for each MIDlet.
	 * 
	 * @param midlet the <code>MIDlet</code> to be associated with
	 */
	private Display(MIDlet midlet) {
		this.shown = true;
		this.midlet = midlet;
	}


	/**
	 * Maps a game action or a numeric key code to its game action.
	 * 
	 * @param keyCode the game action or key code
	 * @return the game action, or -1 if there is none
	 */
	static int mapKeyCode(int keyCode) {
		int result = -1;
		// Accepts either the game action or its key code, so 50 and 1 both give 1. Any other value
		// gives -1.
		switch (keyCode) {
		case 1:
		case 50:
			result = 1;
			break;
		case 2:
		case 52:
			result = 2;
			break;
		case 5:
		case 54:
			result = 5;
			break;
		case 6:
		case 56:
			result = 6;
			break;
		case 8:
		case 53:
			result = 8;
			break;
		}
		
		return result;
	}
	
	/**
	 * Gets an instance of <code>Display</code> for the specified <code>MIDlet</code>.<br>
	 * The instance is retained for later calls.
	 * 
	 * @param midlet the <code>MIDlet</code>
	 * @return <code>MIDlet</code>'s Display instance
	 */
	public static Display getDisplay(MIDlet midlet) {
		// The first call for a MIDlet creates its Display. Later calls return that same instance.
		if (!instances.containsKey(midlet)) {
			instances.put(midlet, new Display(midlet));
		}
		
		System.out.println(midlet.toString() + "-" + ((Display) instances.get(midlet)).toString());
		
		return (Display) instances.get(midlet);
	}


	static void setCurrentCanvas(CanvasGraphics cg) {
		currentCanvas = cg;
	}
	
	
	/**
	 * Gets the current <code>Screen</code> of this <code>MIDlet</code>.
	 * 
	 * @return <code>MIDlet</code>'s current screen, or <code>null</code> if none is defined
	 */
	public Screen getCurrent() {
		return this.current;
	}
	
	/**
	 * Sets an <code>Alert</code> as the current screen and specifies the next
	 * <code>Screen</code> which to be shown when the <code>Alert</code> is
	 * dismissed.
	 * 
	 * @param alert the Alert to be shown
	 * @param nextScreen the Screen to be shown next
	 * @exception NullPointerException if alert or nextScreen is null
	 * @exception IllegalArgumentException if nextScreen is an <code>AlertDialogView</code>
	 */
	public void setAlert(final Alert alert, Screen nextScreen) {
		// exception may be thrown before <code>nextScreen</code> is set
		
        if (alert == null || nextScreen == null)
            throw new NullPointerException();

        if (((Object) nextScreen) instanceof AlertDialogView)
            throw new IllegalArgumentException();

        previous = current;
        // The alert becomes current under the lock. nextScreen is stored as the alert's previous
        // screen, to be shown again when the alert is dismissed.
        synchronized (lock) {
        	alert.setPrevious(nextScreen);
        	current = alert;
        	midlet.show(alert);
        }
		
	}
	
	/**
	 * Sets the given Screen as the current Screen.
	 * @param next Screen to show.
	 */
	public void setCurrent(final Screen next) {
		Log.i("Display:","next:"+next);
        synchronized (lock) {
		// The Alert branch comes first whatever is current, so a showing popup is not dismissed
		// when an alert replaces it.
		previous = current;
        if (next instanceof Alert) {
			((Alert) next).setPrevious(current);
			current = next;
			midlet.show((Alert) next);
		}
		else if (current instanceof Popup) {
			((Popup) current).dismiss();
			// The current popup is already dismissed here. A popup next is shown as is, and any
			// other screen through its view.
			if (next instanceof Popup) {
				if (current instanceof Form) {
					((Form) current).hideNotify();
				}
				current = next;
				midlet.show(next);
			}
			else {
				if (next != null)
					next.equals(previous);
				current = next;
				// A Form is laid out and given this display before its view is handed to midlet.show.
				if (current instanceof Form) {
					((Form) current).buildLayout();
					((Form) current).showNotify();
					((Form) current).setDisplay(this);
				}
				// A null next leaves no current screen, and nothing new is shown.
				if (current != null)
					midlet.show(current.getView());
			}
		}
		else {
			if (next instanceof Popup) {
				if (current instanceof Form){
					((Form) current).hideNotify();
				}
				current = next;
				midlet.show(next);
			}
			else {
				if (next != null)
					next.equals(previous);
				current = next;
				if (current instanceof Form) {
					((Form) current).buildLayout();
					((Form) current).showNotify();
					((Form) current).setDisplay(this);
				}
				if (current != null)
					midlet.show(current.getView());
			}
		}
        }
	}
	final boolean isCurrent(Screen s) {
		// A screen counts as current only while the display is shown and not paused.
		return shown && !paused && current == s;
	}
}
