package javax.microedition.ui;

/**
 * <code>SelectListener</code> receives key notifications from a <code>TextItem</code>.
 */
public interface SelectListener {
    
    /**
     * Informs the listener that a key is released.
     * 
     * @param offset the key code
     */
    void onKeyUp(int offset);
}
