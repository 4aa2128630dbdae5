package javax.microedition.io.file;

import javax.microedition.io.StreamConnection;

/**
 * Adds nothing to StreamConnection.
 */
public interface FileConnectionBase extends StreamConnection
{
}
