/*
 * Memberless class; RecordStoreCache keeps an array of these as slots.
 */
package javax.microedition.recordstore;

final class RecordCacheSlot
{
}
