package javax.microedition.ui;

/** Forwards commands to the dialog's listener, or dismisses the dialog when there is none. */
final class ScreenCommandAdapter implements CommandListener {
	private AlertDialogView screen;

	ScreenCommandAdapter(AlertDialogView screen) {
		this.screen = screen;
	}

	@Override
	public final void onCommand(Command command, Screen screen) {
		if (this.screen.listener != null) {
			// OK reaches the listener as BLANK_COMMAND. With no listener, any command just dismisses
			// the dialog.
			if (command == AlertDialogView.OK_COMMAND)
				command = Screen.BLANK_COMMAND;
			this.screen.listener.onCommand(command, screen);
		} else
			this.screen.scheduleDismiss(false);
	}
}
