package javax.microedition.io;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Connection that hands out writing streams, either raw bytes or a DataOutputStream for typed
 * values.
 */
public interface OutputConnection extends Connection
{
    public abstract OutputStream openOutputStream() throws IOException;

    public abstract DataOutputStream openDataOutputStream() throws IOException;
}
