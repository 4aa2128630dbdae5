/*
 * Shows a recording full-screen Form in a fresh TestMidlet, then checks that keys, touches and
 * on-screen keypad presses reach its callbacks, and that TextBox and Alert dialogs set input
 * types, time out, return commands and hand focus back. idle() runs the main looper's queued work,
 * so each setCurrent, setAlert or dialog change takes effect before the test inspects views or
 * dialogs.
 */
package javax.microedition.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import javax.microedition.TestMidlet;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import port.PortRunner;

@RunWith(PortRunner.class)
public class ScreenTest {
    /**
     * Each callback appends a string to calls, so a test compares the whole sequence of events in
     * order.
     */
    static class Canvas extends Form {
        final List<String> calls = new ArrayList<>();
        protected void paintContent(CanvasGraphics g) {}
        protected void keyPressed(int k) { calls.add("down " + k); }
        public void onKeyUp(int k) { calls.add("up " + k); }
        protected void pointerPressed(int x, int y) { calls.add("press " + x + "," + y); }
        protected void pointerDragged(int x, int y) { calls.add("drag " + x + "," + y); }
        protected void pointerReleased(int x, int y) { calls.add("release " + x + "," + y); }
    }

    private TestMidlet midlet;
    private Display display;
    private Canvas canvas;

    @Before
    public void showCanvas() {
        midlet = TestMidlet.start();
        display = Display.getDisplay(midlet);
        canvas = new Canvas();
        canvas.enableFullScreen();
        display.setCurrent(canvas);
        // Lets the setCurrent work run, so the canvas views are attached before a test searches
        // the window for them.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search: it returns v itself if it has the type and the id matches, where a
     * negative id accepts any id; otherwise it returns the first match among the children in
     * order, or null.
     */
    private static <T extends View> T find(View v, Class<T> type, int id) {
        if (type.isInstance(v) && (id < 0 || v.getId() == id))
            return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type, id);
            if (t != null)
                return t;
        }
        return null;
    }

    private static void touch(View v, int action, int x, int y) {
        // Down time and event time are both 0 and meta state is 0; only the action and position
        // vary.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void keysAndTouchesReachTheCanvas() {
        // The form's content view is the CanvasSurfaceView found in the activity's window, so the
        // events below travel the real view path.
        assertSame(canvas.content, find(midlet.getWindow().getDecorView(), CanvasSurfaceView.class, -1));
        canvas.content.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5));
        canvas.content.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_5));
        touch(canvas.content, MotionEvent.ACTION_DOWN, 10, 20);
        touch(canvas.content, MotionEvent.ACTION_MOVE, 11, 21);
        touch(canvas.content, MotionEvent.ACTION_UP, 12, 22);
        // Android's KEYCODE_5 reaches the canvas as 53, the character code of '5', for both press
        // and release.
        assertEquals(List.of("down 53", "up 53", "press 10,20", "drag 11,21", "release 12,22"), canvas.calls);
    }

    @Test
    public void keypadKeysReachTheCanvas() {
        assertTrue(javax.microedition.midlet.MIDlet.showsKeypad());
        // The keypad button for 5 is the view with id 5 inside the form's view.
        View five = find(canvas.getView(), View.class, 5);
        touch(five, MotionEvent.ACTION_DOWN, 1, 1);
        touch(five, MotionEvent.ACTION_UP, 1, 1);
        touch(five, MotionEvent.ACTION_DOWN, 1, 1);
        touch(five, MotionEvent.ACTION_CANCEL, 1, 1); // the finger slid off: the key is let go
        // A cancelled touch produces the same "up 53" as a lift, so a key is never left held down.
        assertEquals(List.of("down 53", "up 53", "down 53", "up 53"), canvas.calls);
    }

    @Test
    public void canvasWithoutASurfaceIsNotPainted() {
        canvas.content.surfaceCreated(canvas.content.getHolder()); // Robolectric's holder locks no canvas
        // With no lockable canvas, the repaint must simply return without throwing; the test makes
        // no assertion beyond that.
        canvas.repaint();
    }

    @Test
    public void emailAndUrlFieldsTakeText() {
        TextBox box = new TextBox("Mail", "");
        box.setFlags(1); // EMAILADDR
        box.setHost(canvas);
        display.setCurrent(box);
        idle();
        // The TextBox is shown as a dialog, and its EditText is found in the newest dialog's
        // window.
        EditText edit = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class, -1);
        // The mask keeps only the class and variation bits, so extra flags on the input type don't
        // affect the comparison.
        int mask = InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION;
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, edit.getInputType() & mask);
        box.setFlags(4); // URL, through the shown dialog's handler
        idle();
        // The same EditText changes its variation, so the new flags reach the dialog already on
        // screen.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, edit.getInputType() & mask);
    }

    @Test
    public void alertIsShownThenDismissed() {
        Alert alert = new Alert("Note", (byte) 0);
        alert.setText("saved");
        display.setAlert(alert, canvas);
        idle();
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shown.isShowing());
        // While the alert is up, the display reports the alert itself as current.
        assertSame(alert, display.getCurrent());
        // Advancing looper time by 2.1 s lets the alert dismiss itself, after which the display
        // returns to the form passed to setAlert.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        assertFalse(shown.isShowing());
        assertSame(canvas, display.getCurrent());
    }

    @Test
    public void textDialogReturnsNumericTextThroughItsMenuCommand() {
        assertTrue(canvas.content.requestFocusFromTouch()); // a key pressed: the canvas has the focus
        TextBox box = new TextBox("Age", "");
        box.setMaxSize(4); // max length
        box.setFlags(2); // NUMERIC
        Command ok = new Command("OK", 4, 0, (byte) 0);
        box.addCommand(ok);
        // A one-element array lets the lambda store its result where the test can read it.
        String[] got = new String[1];
        // the listener goes back to the canvas, as the game's text field does
        box.setCommandListener((c, s) -> {
            got[0] = c == ok && s == box ? box.getText() : "wrong";
            display.setCurrent(canvas);
        });
        box.setHost(canvas);
        display.setCurrent(box);
        idle();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        EditText edit = find(dialog, EditText.class, -1);
        // The field takes "1", rejects the letter A because it is numeric, takes "2", "3" and "4",
        // then rejects "5" at the maximum size of 4, leaving "1234".
        for (int code : new int[] {KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3,
                KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_5}) {
            edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
        box.window.menuBar.menuButton.performClick(); // opens the context menu: OK, then cancel
        idle();
        // Item 0 of the opened menu is the OK command, which calls the listener with the command
        // and the box.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        assertEquals("1234", got[0]);
        // the keys reach the canvas again, as before the dialog
        View focused = midlet.getWindow().getDecorView().findFocus();
        assertSame(canvas.content, focused);
        focused.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5));
        // Only the press was sent, so a single "down 53" proves key input reaches the canvas
        // again.
        assertEquals(List.of("down 53"), canvas.calls);
    }
}
