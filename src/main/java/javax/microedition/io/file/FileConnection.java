/*
 * Wraps a File that must already exist, handing out byte and data streams for reading or writing
 * it.
 */
package javax.microedition.io.file;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileConnection implements FileConnectionBase
{
    private File file;

    /**
     * url is a plain file path here; a missing file throws, so this type cannot create new files.
     */
    public FileConnection(String url) throws IOException
    {
        file = new File(url);
        if(!file.exists()) throw new IOException("File not exists!");
    }

    @Override
    public final OutputStream openOutputStream() throws FileNotFoundException
    {
        // FileOutputStream replaces the file's contents rather than appending.
        return new FileOutputStream(file);
    }

    @Override
    public final DataOutputStream openDataOutputStream() throws FileNotFoundException
    {
        return new DataOutputStream(new FileOutputStream(file));
    }

    @Override
    public final DataInputStream openDataInputStream() throws FileNotFoundException
    {
        return new DataInputStream(new FileInputStream(file));
    }

    @Override
    public final InputStream openInputStream() throws FileNotFoundException
    {
        return new FileInputStream(file);
    }

    @Override
    public final void close()
    {
        // Only drops the File; streams opened earlier stay open and must be closed by their users.
        file = null;
    }
}
