package javax.microedition.io;

/**
 * Adds nothing to StreamConnection.
 */
public interface SocketConnection extends StreamConnection
{
}
