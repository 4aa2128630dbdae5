package javax.microedition.ui;

/**
 * <code>Command</code> is an action with a label, a type and a priority
 * that can be shown in a menu.
 */
public final class Command {
	private int hash;

	int commandType;

	String label;
    
	private String description;

	int priority;

	Object owner;

	private Command(String label, int commandType, int priority) {
		// Types 1 to 8 are accepted. The type is checked first, so a bad type with a null label
		// throws IllegalArgumentException.
		if (commandType <= 0 || commandType > 8)
			throw new IllegalArgumentException();

		this.commandType = commandType;
		this.priority = priority;

		if (label == null)
			throw new NullPointerException();

		this.label = label;
		this.description = null;
	}

	/**
	 * reserved is ignored.
	 */
	public Command(String label, int commandType, int priority, byte reserved) {
		this(label, commandType, priority);
	}

	/**
	 * Gets the type of this <code>Command</code>.
	 * 
	 * @return the command type
	 */
	public final int getCommandType() {
		return commandType;
	}

	final int computeHash() {
		// This is Object's identity hash, so two commands with equal labels usually get different
		// menu ids.
		this.hash = hashCode();
		return hash;
	}
}
