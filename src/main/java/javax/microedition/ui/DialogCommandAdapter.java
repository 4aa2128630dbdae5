/*
 * Relays a form dialog's commands to its command listener, passing OK on as BLANK_COMMAND; with no
 * listener, the command is ignored.
 */
package javax.microedition.ui;

final class DialogCommandAdapter implements CommandListener {

	private FormDialog dialog;

	DialogCommandAdapter(FormDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onCommand(Command command, Screen screen) {
		if (this.dialog.commandListener != null) {
			if (command == Screen.OK_COMMAND)
				command = Screen.BLANK_COMMAND;
			this.dialog.commandListener.onCommand(command, screen);
		}
	}
}
