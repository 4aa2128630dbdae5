/*
 * Turns touches on keypad buttons into key presses and releases on the owning form. The touched
 * view's id picks a key code. A down event presses that key and records it as the keypad's
 * pressed, repeating key, and a release or cancel frees the key and clears both fields.
 */
package javax.microedition.ui;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

final class KeypadTouchListener implements View.OnTouchListener {

	private KeypadView keypad;

	KeypadTouchListener(KeypadView keypad) {
		this.keypad = keypad;
	}

	public final boolean onTouch(View view, MotionEvent event) {
		// -1 marks an id with no key; such touches are still consumed, because the method always
		// returns true.
		int keyCode = -1;
		switch (view.getId()) {
		// Digit ids 0 to 9 map to 48 to 57 in order, so the button with id 3 gives 51.
		case 0:
			keyCode = 48;
			break;
		case 1:
			keyCode = 49;
			break;
		case 2:
			keyCode = 50;
			break;
		case 3:
			keyCode = 51;
			break;
		case 4:
			keyCode = 52;
			break;
		case 5:
			keyCode = 53;
			break;
		case 6:
			keyCode = 54;
			break;
		case 7:
			keyCode = 55;
			break;
		case 8:
			keyCode = 56;
			break;
		case 9:
			keyCode = 57;
			break;
		case 101:
			keyCode = 42;
			break;
		case 107:
			keyCode = 35;
			break;
		// left soft key
		case 100:
			keyCode = -6;
			break;
		// right soft key
		case 108:
			keyCode = -7;
			break;
		// Ids 102, 103, 105 and 106 are the four play-icon arrow buttons KeypadView builds, and
		// 104 is its OK button, which gives 8.
		case 103:
			keyCode = 6;
			break;
		case 105:
			keyCode = 2;
			break;
		case 106:
			keyCode = 5;
			break;
		case 104:
			keyCode = 8;
			break;
		case 102:
			keyCode = 1;
		}

		if (keyCode != -1) {
			int action = event.getAction();
			// A cancelled touch releases the key as a lifted one does. Move events change nothing.
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				Log.i("onTouch", "ACTION_DOWN:" + keyCode);
				this.keypad.owner.keyPressed(keyCode);
				this.keypad.repeating = (keyCode != -1);
				this.keypad.pressedKey = keyCode;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				Log.i("onTouch", "ACTION_UP:" + keyCode);
				this.keypad.owner.onKeyUp(keyCode);

				this.keypad.repeating = false;
				this.keypad.pressedKey = -1;
			}

		}

		return true;
	}
}
