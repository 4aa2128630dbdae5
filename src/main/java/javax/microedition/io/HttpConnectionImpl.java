package javax.microedition.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

/**
 * HttpConnection backed by HttpURLConnection. Connects lazily on the first read or response-code
 * call.
 */
final class HttpConnectionImpl implements HttpConnection
{
    private HttpURLConnection connection;
    private boolean closed;
    private boolean connected;
    private int retryLimit = 3;

    public HttpConnectionImpl(String url) throws IOException
    {
        openConnection(url);
    }

    private void openConnection(String url) throws IOException
    {
        URL realUrl = new URL(url);
        connection = (HttpURLConnection) (realUrl.openConnection());
        connection.setDoInput(true);
    }

    /**
     * Connects only once. Synchronized so concurrent callers cannot both connect.
     */
    private synchronized void connect() throws IOException
    {
        if (!connected)
        {
            connection.connect();
            connected = true;
        }
    }

    @Override
    public final OutputStream openOutputStream() throws IOException
    {
        if (closed)
        {
            throw new IOException();
        }
        // Output is enabled only for a body: with it set, Android's connection sends even a GET
        // as a POST.
        connection.setDoOutput(true);
        return connection.getOutputStream();
    }

    @Override
    public final void setRequestMethod(String method) throws ProtocolException
    {
        if (connection != null)
        {
            connection.setRequestMethod(method);
        }
    }

    @Override
    public final void setRequestProperty(String key, String value) throws IOException
    {
        // An X-Online-Host header replaces the connection with a new one opened on its value and
        // the same path, discarding any method or properties set before it. It must therefore be
        // set first.
        if(key.equalsIgnoreCase("X-Online-Host")) openConnection("http://" + value + connection.getURL().getFile());
        connection.setRequestProperty(key, value);
    }

    @Override
    public final DataOutputStream openDataOutputStream() throws IOException
    {
        return new DataOutputStream(openOutputStream());
    }

    @Override
    public final DataInputStream openDataInputStream() throws IOException
    {
        connect();
        return new DataInputStream(openInputStream());
    }

    @Override
    public final InputStream openInputStream() throws IOException
    {
        connect();
        if (closed)
        {
            throw new IOException();
        }
        return connection.getInputStream();
    }

    @Override
    public final void close()
    {
        // Later open calls throw IOException once closed is set.
        closed = true;
        connection.disconnect();
    }

    @Override
    public final int getResponseCode() throws IOException
    {
        connect();
        if(connection == null) return HttpURLConnection.HTTP_GONE;
        return connection.getResponseCode();
    }

    @Override
    public final long getLength()
    {
        // -1 when the server sends no length, which ContentLoader treats as read until end of
        // stream.
        return connection.getContentLength();
    }
}
