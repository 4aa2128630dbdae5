/*
 * HTTP stream connection adding the method, request headers and response code; HttpConnectionImpl
 * connects on getResponseCode, so set headers before it.
 */
package javax.microedition.io;

import java.io.IOException;
import java.net.ProtocolException;

public interface HttpConnection extends ContentConnection
{
    void setRequestMethod(String method)throws ProtocolException;

    void setRequestProperty(String key, String value) throws IOException;

    int getResponseCode() throws IOException;
}
