/*
 * Record store exception with no members of its own.
 */
package javax.microedition.recordstore;

public final class RecordStoreFullException extends RecordStoreException
{
}
