package javax.microedition.ui;

import android.view.View;

/** Flips the dialog view on click. */
final class ScreenClickListener implements View.OnClickListener {
	private AlertDialogView dialog;

	ScreenClickListener(AlertDialogView dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View arg0) {
		// Any click on the attached view dismisses the dialog, whichever view it was.
		dialog.scheduleDismiss(false);
	}
}
