/*
 * Downloads a url on its own thread and keeps the response body for another thread to poll. The
 * caller constructs it, optionally calls setHeader, calls start, then polls getStatus until it is
 * non-zero and reads getData. run makes up to three attempts: each opens a connection through the
 * gateway or directly, POSTs the given bytes if any, reads a 200 response in full, and keeps it
 * only if it lacks the marker. cancel sets the attempt count to its limit so no new attempt
 * begins, then closes the current connection.
 */
package app.fetch;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class ContentLoader extends Thread
{
    /**
     * 0 while pending, 1 once data holds a body, 2 after every attempt failed; volatile so a
     * polling thread sees the final write.
     */
    private volatile byte status = 0;
    /**
     * Set only when a 200 body without the marker is read; stays null otherwise.
     */
    private byte[] data = null;
    /**
     * When non-null, the request is sent as POST with these bytes as its body.
     */
    private byte[] postData = null;
    private String url = null;
    /**
     * 0 routes through the gateway with an X-Online-Host header; any other value opens url
     * directly.
     */
    private byte connType = 0;
    private String sendHeader;
    private String sendHeaderData;
    /**
     * Attempts made so far; run stops at 3, and cancel jumps straight there.
     */
    private byte retry;
    /**
     * The public constructor always passes <wml>, so a body containing it is refused and the
     * request is retried.
     */
    private String proxyCheck = "<wml>";
    private HttpConnection connection = null;

    public ContentLoader(String url, byte[] data, byte connType)
    {
        this(url, data, connType, "<wml>");
    }

    private ContentLoader(String url, byte[] data, byte connType, String marker)
    {
        status = 0;
        this.url = url;
        this.connType = connType;
        postData = data;
        proxyCheck = marker;
    }

    public final byte getStatus()
    {
        return status;
    }

    /**
     * Only one extra header is held, and a second call replaces the first; call before start so
     * run sees it.
     */
    public final void setHeader(String name, String value)
    {
        sendHeader = name;
        sendHeaderData = value;
    }

    public final byte[] getData()
    {
        return data;
    }

    public final void cancel()
    {
        try
        {
            retry = 3;
            connection.close();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    @Override
    public final void run()
    {
        // Ends after three attempts or once a body is accepted; an exception in one attempt is
        // printed and the next attempt begins.
        while(retry < 3 && data == null) 
        {
            try
            {
                int length;
                boolean markerFound;
                retry++;
                InputStream is = null;
                try
                {
                    StringBuffer sb = new StringBuffer();
                    if(connType == 0)
                    {
                        // Go through the gateway (the app property "cmwap", 10.0.0.172 when it is
                        // not set), passing the real host in X-Online-Host
                        sb.append("http://");
                        String gateway = javax.microedition.midlet.MIDlet.getAppProperty("cmwap");
                        sb.append(gateway != null ? gateway : "10.0.0.172");
                        String realUrl = url.substring(7);
                        String host = realUrl.indexOf('/') >= 0 ? realUrl.substring(0,realUrl.indexOf('/')) : realUrl;
                        realUrl = realUrl.indexOf('/') >= 0 ? realUrl.substring(realUrl.indexOf('/')) :"";
                        sb.append(realUrl);
                        connection = (HttpConnection)Connector.open(sb.toString());
                        // HttpConnectionImpl reopens its connection when this header is set, so it
                        // must come before the other header and POST settings.
                        connection.setRequestProperty("X-Online-Host", host);
                        System.out.println("cmwap: " +sb.toString());
                    } else
                    {
                        connection = (HttpConnection)Connector.open(url);
                        System.out.println("cmnet: " +url);
                    }
                    if(sendHeader != null)
                        connection.setRequestProperty(sendHeader, sendHeaderData);
                    if(postData != null)
                    {
                        connection.setRequestMethod("POST");
                        connection.setRequestProperty("Content-Type", "application/octet-stream");
                        connection.setRequestProperty("Content-Length", "" + postData.length);
                        OutputStream os = connection.openOutputStream();
                        os.write(postData);
                        os.close();
                    }
                    if(connection.getResponseCode() == 200)
                    {
                        is = connection.openInputStream();
                        // getLength gives -1 when the server sends no length, which selects the
                        // read-to-end branch.
                        length = (int)connection.getLength();
                        byte buf[];
                        if(length == -1)
                        {
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            int b;
                            while((b = is.read()) != -1)
                                baos.write(b);
                            buf = baos.toByteArray();
                            baos.close();
                        } else
                        {
                            buf = new byte[length];
                            for(int i = 0; i < length; i++)
                                buf[i] = (byte)is.read();

                        }
                        // A response containing the marker is discarded
                        markerFound = false;
                        if(proxyCheck != null)
                        {
                            int total = buf.length;
                            // Every start position is tried, comparing each byte with the marker's
                            // char; only a run matching all marker characters sets markerFound.
                            for(int start = 0; start < total; start++)
                            {
                                int i = 0;
                                for(; i < proxyCheck.length() && start + i < total && buf[start + i] == proxyCheck.charAt(i); i++)
                                    ;
                                if(i == proxyCheck.length())
                                    markerFound = true;
                            }

                        }
                        if(!markerFound)
                            data = buf;
                    }
                }
                finally
                {
                    // Closed on every attempt, so a retry opens a fresh connection.
                    if(is != null)
                        is.close();
                    if(connection != null)
                        connection.close();
                }
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
        }
        // A marker response or a non-200 reply leaves data null after the last attempt and ends in
        // status 2.
        if(data == null)
            status = 2;
        else
            status = 1;
    }
}
