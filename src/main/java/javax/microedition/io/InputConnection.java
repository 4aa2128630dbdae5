package javax.microedition.io;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Connection that hands out reading streams, either raw bytes or a DataInputStream for typed
 * values.
 */
public interface InputConnection extends Connection
{
    public abstract DataInputStream openDataInputStream() throws IOException;
    public abstract InputStream openInputStream() throws IOException;
}
