package javax.microedition.ui;

import android.view.View;

/** Flips the dialog view on click. */
final class ScreenClickListener implements View.OnClickListener {
	private AlertDialogView screen;

	ScreenClickListener(AlertDialogView screen) {
		this.screen = screen;
	}

	@Override
	public final void onClick(View arg0) {
		// Any click on the attached view dismisses the dialog, whichever view it was.
		screen.scheduleDismiss(false);
	}
}
