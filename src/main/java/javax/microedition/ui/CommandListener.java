package javax.microedition.ui;

/**
 * Receives the commands fired on a screen.
 */
public interface CommandListener {

	/**
	 * Callback for command processing
	 * 
	 * @param cmd the command object
	 * @param screen screen
	 */
	public void onCommand(Command cmd, Screen screen);
}
