/*
 * Polls every keypad about every 150 ms until the activity finishes, logging the pressed key of
 * each keypad whose repeating flag is set.
 */
package javax.microedition.ui;

import android.util.Log;

import java.util.Iterator;

import javax.microedition.GameCore;

final class RepeatThread extends Thread {

	private KeypadView keypad;

	RepeatThread(KeypadView keypad) {
		this.keypad = keypad;
	}

	public final void run() {
		while (!GameCore.activity.isFinishing()) {
			Iterator iter = KeypadView.instances.iterator();
			while (iter.hasNext()) {
				KeypadView ke = (KeypadView) iter.next();
				if (ke.repeating) {
					Log.i("keyRepeated",
							new StringBuilder().append("keyRepeated:")
									.append(ke.pressedKey).toString());
				}
			}
			try {
				// An interrupt only cuts this sleep short; the loop keeps running until the
				// activity finishes.
				Thread.sleep(150L);
			} catch (InterruptedException e) {
			}
		}
	}
}
