package javax.microedition.io;

import java.io.IOException;

/**
 * Base of every connection type: all can be closed.
 */
public interface GameConfig
{
    public abstract void close() throws IOException;
}
