package javax.microedition.recordstore;

/**
*    Signals that a problem occurred when writing persistent
*    store.
*/
public final class RecordStoreWriteException extends RecordStoreException
{
}
