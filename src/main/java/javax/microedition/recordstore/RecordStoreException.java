package javax.microedition.recordstore;

/**
 * Base class of the record store exceptions.
 */
public class RecordStoreException extends Exception
{

    /**
     * Without a message, getMessage returns null.
     */
    public RecordStoreException()
    {

    }

    public RecordStoreException(String s)
    {
        super(s);
    }

}
