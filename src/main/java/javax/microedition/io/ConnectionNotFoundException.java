package javax.microedition.io;

import java.io.IOException;

/** Thrown when no target of a connection or a platform request can be found. */
public class ConnectionNotFoundException extends IOException
{
    public ConnectionNotFoundException(String s)
    {
        super(s);
    }
}
