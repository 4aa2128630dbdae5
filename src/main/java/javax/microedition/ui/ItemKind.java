package javax.microedition.ui;

/**
 * <code>ItemKind</code> specifies the kind of an <code>Alert</code>.
 */
public final class ItemKind {

	/**
	 * The kinds are fixed instances with values 1 to 5, reachable only inside this class.
	 */
	private static ItemKind ONE = new ItemKind(1);

	private static ItemKind TWO = new ItemKind(2);

	private static ItemKind THREE = new ItemKind(3);

	private static ItemKind FOUR = new ItemKind(4);

	private static ItemKind FIVE = new ItemKind(5);

	
	private int value;

	
	protected ItemKind() {
	}

	private ItemKind(int value) {
		this.value = value;
	}
}
