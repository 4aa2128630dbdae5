package javax.microedition.ui;

/** Forwards commands to the dialog's listener, or dismisses the dialog when there is none. */
final class AlertCommandAdapter implements CommandListener {
	private AlertDialogView dialog;

	AlertCommandAdapter(AlertDialogView dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onCommand(Command command, Screen screen) {
		if (this.dialog.listener != null) {
			// OK reaches the listener as BLANK_COMMAND. With no listener, any command just dismisses
			// the dialog.
			if (command == AlertDialogView.OK_COMMAND)
				command = Screen.BLANK_COMMAND;
			this.dialog.listener.onCommand(command, screen);
		} else
			this.dialog.scheduleDismiss(false);
	}
}
