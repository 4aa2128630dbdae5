package javax.microedition.ui;

/**
 * <code>AlertType</code> specifies the kind of an <code>Alert</code>.
 */
public final class AlertType {

	/**
	 * The kinds are fixed instances with values 1 to 5, reachable only inside this class.
	 */
	private static AlertType ONE = new AlertType(1);

	private static AlertType TWO = new AlertType(2);

	private static AlertType THREE = new AlertType(3);

	private static AlertType FOUR = new AlertType(4);

	private static AlertType FIVE = new AlertType(5);

	
	private int value;

	
	protected AlertType() {
	}

	private AlertType(int value) {
		this.value = value;
	}
}
