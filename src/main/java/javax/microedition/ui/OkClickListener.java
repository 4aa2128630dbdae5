package javax.microedition.ui;

import android.view.View;

/** Dismisses the alert dialog when its OK button is clicked. */
final class OkClickListener implements View.OnClickListener {
	private AlertDialogView dialog;

	OkClickListener(AlertDialogView dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View arg0) {
		// Any click on the attached view dismisses the dialog, whichever view it was.
		dialog.scheduleDismiss(false);
	}
}
