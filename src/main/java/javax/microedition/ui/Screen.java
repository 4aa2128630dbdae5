package javax.microedition.ui;

import android.view.View;

import java.util.Vector;

/** 
 * A user interface component that presents information to 
 * the user and may also accept user interaction.
 */
public interface Screen {

	/**
	 * Listeners compare commands by identity against these, so the instances must stay the same.
	 */
	public static Command BLANK_COMMAND = new Command("", 4, 0, (byte) 0);
	public static Command OK_COMMAND = new Command("OK", 4, 0, (byte) 0);

	View getView();

	Vector getItems();

	CommandListener getListener();
}
