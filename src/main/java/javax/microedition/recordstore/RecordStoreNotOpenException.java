/*
 * Thrown by RecordStore.checkOpen, with the file name, after a store's final close.
 */
package javax.microedition.recordstore;

public final class RecordStoreNotOpenException extends RecordStoreException
{

    public RecordStoreNotOpenException()
    {

    }

    public RecordStoreNotOpenException(String s)
    {
        super(s);
    }
}
