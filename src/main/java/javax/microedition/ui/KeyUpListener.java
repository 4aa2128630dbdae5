package javax.microedition.ui;

/**
 * <code>KeyUpListener</code> receives key notifications from a <code>TextItem</code>.
 */
public interface KeyUpListener {
    
    /**
     * Informs the listener that a key is released.
     * 
     * @param keyCode the key code
     */
    void onKeyUp(int keyCode);
}
