/*
 * Keeps records for the app in a private file named after the store plus .db. The file holds one
 * count byte, then the records back to back, each as an unsigned short id, an int length and the
 * bytes. openStore hands out one shared instance per name with an open count, and closeStore drops
 * it from openStores when the count reaches zero. The records are held in memory as data.
 * addRecord and setRecord rebuild it and persist rewrites the whole file, while getRecord and
 * setRecord find a record by scanning data from the start.
 */
package javax.microedition.recordstore;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.GameCore;

public final class RecordStore
{

    private static final byte[] HEADER;

    /**
     * Open instances; openStore and deleteStore search it by name under storesLock.
     */
    private static Vector openStores;

    private static final Object storesLock;

    private static int cacheSize = 8;

    private static byte scratch[];

    private static byte buffer[];

    /**
     * openStore calls on this instance not yet matched by closeStore.
     */
    private int openCount;

    private String name;

    private String fileName;

    /**
     * Per-store lock that serializes addRecord, setRecord and getRecord.
     */
    private Object writeLock;

    /**
     * The file contents after the count byte. It is null for a newly created store until the first
     * addRecord or setRecord, and the final closeStore sets it back to null.
     */
    private byte[] data;

    /**
     * Stream opened when a new file is created; persist closes and replaces it, and closeStore
     * closes it.
     */
    private FileOutputStream output;

    private int numRecords;

    private boolean open;

    private Vector listeners;

    private RecordStoreCache cache;

    private int headerSize;

    private int maxSize;

    /**
     * Id given to the next added record; starts at 1, or one past the saved count for a loaded
     * store.
     */
    private int nextRecordId;

    static
    {
        openStores = new Vector(3);
        storesLock = new Object();
        HEADER = new byte[] {
                'm', 'i', 'd', 'p', '-', 'r', 'm', 's', 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
                0, 0, 0, '\001', 0, 0, 0, 0, 0, 0, 
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
                0, 0, 0, 0, 0, 0, 0, 0
        };
        scratch = new byte[16];
        buffer = new byte[HEADER.length];
    }

    private RecordStore()
    {
        nextRecordId = 1;
        headerSize = 48;
        maxSize = headerSize;
        output = null;
    }

    /**
     * Loads an existing file whole, or creates an empty private file (MODE_PRIVATE). Any
     * failure surfaces as RecordStoreException.
     */
    private RecordStore(String storeName)
        throws RecordStoreException
    {
        this();
        name = storeName;
        fileName = name + ".db";
        cache = new RecordStoreCache(this, cacheSize);
        writeLock = new Object();
        listeners = new Vector(3);
        try
        {
            // A missing file makes openFileInput throw FileNotFoundException, which leads to the
            // branch that creates it.
            FileInputStream stream = GameCore.activity.openFileInput(fileName);
            // Only one byte holds the count, so only its low 8 bits survive a save. An empty file
            // (a store closed before its first record) counts 0. Ids go on after the saved records.
            numRecords = Math.max(0, stream.read());
            nextRecordId = numRecords + 1;
            // The rest of the file becomes data; a file holding at most the count byte gives an
            // empty array, not null, so later persists write it.
            data = new byte[stream.available()];
            stream.read(data);

            stream.close();
            open = true;
        }
        catch (FileNotFoundException filenotfoundexception)
        {
            try
            {
                // Creates an empty file right away; data stays null until the first write.
                output = GameCore.activity.openFileOutput(fileName, Context.MODE_PRIVATE);
                numRecords = 0;
                open = true;
            }
            catch (IOException ioexception1)
            {
                ioexception1.printStackTrace();
                throw new RecordStoreException(filenotfoundexception.toString());
            }
        }
        catch (IOException ioexception)
        {
            ioexception.printStackTrace();
            throw new RecordStoreException(ioexception.toString());
        }
		catch (Exception ex)
        {
        	ex.printStackTrace();
            throw new RecordStoreException(ex.toString());
        }

    }

    /**
     * Accepts the name with or without ".db". "Still open" and "not found" keep their own
     * exceptions; any other failure is rethrown as a plain RecordStoreException.
     */
    public static void deleteStore(String storeName)
        throws RecordStoreException
    {
        String fileName;
        File file;

        try
        {
            synchronized (storesLock)
            {
                // The open check compares the argument as given, before the .db suffix below is
                // added.
                for (int i = 0; i < openStores.size(); i++)
                {
                    if (((RecordStore)openStores.elementAt(i)).name.equals(storeName))
                    {
                        throw new RecordStoreException("deleteRecordStore error: record store is still open");
                    }
                }

            }

            if (!storeName.endsWith(".db"))
            {
                fileName = storeName + ".db";
            }
            else
            {
                fileName = storeName;
            }

            // getFileStreamPath resolves the name in the same app files directory that
            // openFileInput and openFileOutput use.
            file = GameCore.activity.getFileStreamPath(fileName);
            if (file.exists())
            {
                file.delete();
            }
            else
            {
                throw new RecordStoreNotFoundException();
            }
        }
        catch (RecordStoreException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new RecordStoreException();
        }
    }

    public static RecordStore openStore(String storeName)
        throws RecordStoreException
    {
        synchronized (storesLock)
        {
            // Names of 1 to 32 characters pass; others throw IllegalArgumentException rather than
            // a store exception.
            if (storeName.length() > 32 || storeName.length() == 0)
            {
                throw new IllegalArgumentException();
            }
            // Opening a name that is already open returns the same instance and bumps its count,
            // so each such open needs its own closeStore.
            for (int i = 0; i < openStores.size(); i++)
            {
                RecordStore store = (RecordStore)openStores.elementAt(i);
                if (store.name.equals(storeName))
                {
                    store.openCount++;
                    store.open = true;
                    return store;
                }
            }

            // If loading or creating the file throws, nothing is added to openStores.
            RecordStore recordstore = new RecordStore(storeName);
            recordstore.openCount = 1;
            openStores.addElement(recordstore);
            return recordstore;
        }
    }

    private void checkOpen()
        throws RecordStoreNotOpenException
    {
        if (!open)
        {
            throw new RecordStoreNotOpenException(fileName + " NotOpenException");
        }
        else
        {
            return;
        }
    }

    /**
     * Rewrites the whole file (MODE_PRIVATE truncates): count byte, then data. Nothing is written
     * while data is null.
     */
    private void persist()
        throws IOException
    {
        if (data != null)
        {
            if (output != null)
            {
                output.close();
            }
            output = null;
            output = GameCore.activity.openFileOutput(fileName, Context.MODE_PRIVATE);
            output.write(numRecords);
            output.write(data);
            output.flush();
        }
    }

    /**
     * Appends the record and returns its id. A store read from its file numbers on from its
     * saved count.
     */
    public final int addRecord(byte record[], int numBytes)
        throws RecordStoreWriteException, RecordStoreNotOpenException
    {
        synchronized (writeLock)
        {
            checkOpen();
            // A null record is rejected here only when bytes would be copied from it.
            if (record == null && numBytes > 0)
            {
                throw new NullPointerException("illegal arguments: null data,  numBytes > 0");
            }

            // The id is taken before writing, so a failed write still uses it up: if id 3 fails,
            // the next call returns 4.
            int id = nextRecordId++;
            try{
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);

                // Each record is stored as id (short), length (int) and the data bytes
                if (data == null){
                    // Example: adding a 5-byte record to a store with no data gives 2 + 4 + 5 = 11
                    // bytes of data and a 12-byte file with the count.
                    dos.writeShort(id);
                    dos.writeInt(numBytes);
                    dos.write(record, 0, numBytes);
                }else{
                    dos.write(data);
                    dos.writeShort(id);
                    dos.writeInt(numBytes);
                    dos.write(record, 0, numBytes);
                }
                // If persist throws, numRecords and data already include the record while the
                // caller gets RecordStoreWriteException.
                numRecords++;
                
                data = bos.toByteArray();

                persist();
                dos.close();
                bos.close();
                return id;
            }
            catch (Exception e)
            {
            	e.printStackTrace();
                throw new RecordStoreWriteException();
            }
        }
    }


    public final void closeStore()
    {
        RecordStore recordstore = null;

        // Finds this instance in openStores and lowers its count; a store no longer listed is left
        // unchanged.
        for (int i = 0; i < openStores.size(); i++)
        {
            recordstore = (RecordStore)openStores.elementAt(i);
            if (recordstore != this)
            {
                continue;
            }
            recordstore.openCount--;
            break;
        }

        // Only the last close drops the instance. It is removed from openStores, open turns false
        // so later calls fail checkOpen, and data is released; the next openStore of the name
        // rereads the file.
        if (recordstore == this && openCount <= 0)
        {
            openStores.removeElement(recordstore);
            open = false;
            data = null;
            if (!listeners.isEmpty())
            {
                listeners.removeAllElements();
            }
        }
		// The output stream is closed on every call, even while other opens remain, since persist
		// opens a new one for each write.
		try
        {
            if (output != null)
            {
                output.close();
            }
            output = null;
        }
		 catch (IOException ioexception)
			{
        }
    }

 

    public final int getNumRecords()
        throws RecordStoreNotOpenException
    {

        checkOpen();
        return numRecords;
    }

    /**
     * Takes no id: it replaces the data of the record with id 1 and keeps every other record in
     * order. Without a record 1 the data is copied unchanged and still rewritten; with no data at
     * all it becomes an empty array.
     */
    public final void setRecord(byte[] rec, int dataLen)
            throws RecordStoreException
    {
        synchronized (writeLock)
        {
            checkOpen();
            if (rec == null && dataLen > 0)
            {
                throw new NullPointerException();
            }
            try
            {
            	ByteArrayOutputStream bos = new ByteArrayOutputStream();
            	ByteArrayInputStream bis = new ByteArrayInputStream(data == null ? new byte[0] : data);
                DataOutputStream dos = new DataOutputStream(bos);
                DataInputStream dis = new DataInputStream(bis);

                // Copy records until record 1, which is replaced by the new data
                while (bis.available() > 0){
                	int currRecId = dis.readUnsignedShort();
                    int currLen = dis.readInt();
                    byte[] currData = new byte[currLen];
                    dis.readFully(currData);
                    // The new length can differ from the old one, and later records shift: a
                    // 3-byte record 1 replaced by 10 bytes makes data 7 bytes longer.
                    if (currRecId == 1){
                        dos.writeShort(1);
                        dos.writeInt(dataLen);
                        dos.write(rec, 0, dataLen);
                        break;
                    }else{
                    	dos.writeShort(currRecId);
                        dos.writeInt(currLen);
                        dos.write(currData, 0, currLen);
                    }
                }

                // Records after record 1 are copied as raw bytes without being parsed.
                int restLength = bis.available();
                if (restLength > 0)
                {
                    byte[] rest = new byte[restLength];
                    bis.read(rest);
                    bos.write(rest, 0, restLength);
                }
                data = bos.toByteArray();

                persist();
                dos.close();
                dis.close();
                bos.close();
                bis.close();
            }
            catch (IOException ioexception)
            {
                throw new RecordStoreException("error finding record data");
            }
        }
    }



    /**
     * Returns a new array with the data of the record with id 1, or null when there is none,
     * including a store with no data.
     */
    public final byte[] getRecord()
        throws RecordStoreException
    {
        synchronized (writeLock)
        {
            checkOpen();
            byte result[] = null;

            try{
            	ByteArrayInputStream bis = new ByteArrayInputStream(data == null ? new byte[0] : data);
            	DataInputStream dis = new DataInputStream(bis);
            	while (bis.available() > 0){
            		int currRecId = dis.readUnsignedShort();
                    int currLen = dis.readInt();
                    if (currRecId == 1){
                        result = new byte[currLen];
                        bis.read(result);
                        return result;
                    }else{
                        // Other records are passed over by skipping their length.
                        bis.skip(currLen);
                    }
            	}

                dis.close();
                bis.close();
            }
            catch (IOException ioexception)
            {
                throw new RecordStoreException("error reading record data");
            }
            return null;
        }
    }
}
