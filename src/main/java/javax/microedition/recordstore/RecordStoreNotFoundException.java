package javax.microedition.recordstore;

/**
*    Signals that a record store requested does not exist.
*/
public final class RecordStoreNotFoundException extends RecordStoreException
{
}
