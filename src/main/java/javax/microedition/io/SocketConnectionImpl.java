package javax.microedition.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

final class SocketConnectionImpl implements SocketConnection
{
    private Socket socket;
    private int state;

    public SocketConnectionImpl(String url) throws IOException
    {
        System.out.println("SocketConnection: " + url);
        state = 3;
        int hostStart = url.indexOf("://") + 3;
        int portStart = url.lastIndexOf(":") + 1;

        String host = url.substring(hostStart, portStart - 1);
        // A non-numeric port makes parseInt throw NumberFormatException out of the constructor.
        int port = Integer.parseInt(url.substring(portStart));
        System.out.println("host:" + host);
        System.out.println("port:" + port);

        if(host.equals("localhost") || host.equals("127.0.0.1"))
        {
            // Loopback addresses are mapped to the app property "loopback", 10.0.2.2 (the
            // emulator's host) when it is not set
            host = javax.microedition.midlet.MIDlet.getAppProperty("loopback");
            if(host == null) host = "10.0.2.2";
        }

        // Connecting here means construction blocks until the socket connects or throws
        // IOException.
        socket = new Socket(host, port);
    }

    @Override
    public final OutputStream openOutputStream() throws IOException
    {
        return socket.getOutputStream();
    }

    @Override
    public final DataOutputStream openDataOutputStream() throws IOException
    {
        return new DataOutputStream(socket.getOutputStream());
    }

    @Override
    public final DataInputStream openDataInputStream() throws IOException
    {
        return new DataInputStream(socket.getInputStream());
    }

    @Override
    public final InputStream openInputStream() throws IOException
    {
        return socket.getInputStream();
    }

    @Override
    public final void close() throws IOException
    {
        socket.close();
    }
}
