/*
 * Holds its store and a slot array of the given size; RecordStore creates one with size cacheSize.
 */
package javax.microedition.recordstore;

final class RecordStoreCache
{

    private RecordStore store;

    private RecordCacheSlot[] slots;

    RecordStoreCache(RecordStore recordstore, int size)
    {
        this.store = recordstore;
        this.slots = new RecordCacheSlot[size];
    }

}
