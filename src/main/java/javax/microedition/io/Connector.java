package javax.microedition.io;

import java.io.IOException;

import javax.wireless.messaging.MessageConnectionImpl;

public final class Connector
{
    private Connector()
    {
    }

    public static Connection open(String url) throws IOException
    {
        if(!url.startsWith("http://"))
        {
            if(url.startsWith("socket://"))
            {
                if(!url.startsWith("socket://:", 0))
                {
                    return new SocketConnectionImpl(url);
                }
            }
            else if(url.startsWith("sms://")
                    || url.startsWith("mms://")
                    || url.startsWith("cbs://"))
            {
                return new MessageConnectionImpl(url);
            }
            else if(url.startsWith("file://"))
            {
                url = javax.microedition.GameCore.activity.getFilesDir().getPath() + "/" + url.substring(7);
                return new javax.microedition.io.file.FileConnection(url);
            }
            throw new IOException("unSupport Connection");
        }
        return new HttpConnectionImpl(url);
    }
}
