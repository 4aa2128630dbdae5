/*
 * Outgoing bytes pass through the synchronized send: until run has opened the output they wait in
 * queued, run then writes them in order, and after close they are dropped. Incoming messages
 * collect in received until poll takes them. Both encoding and handling pick the group from the
 * type's top byte. Every byte sent or received, headers included, is added to
 * GameCanvas.trafficBytes.
 */
package net;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import app.map.PacketCodec;
import game.PacketDispatcher;
import main.ChatMessages;
import main.GameCanvas;
import main.PacketProtocol;

/**
 * The game server connection. Each message on the wire is an int type, an int body length and the
 * body; a text body is UTF-8. Connecting and reading run on a thread of their own: messages sent
 * before the connection is up wait in a queue, and poll() hands the received ones to their
 * group's handler on the game thread.
 */
public final class SocketClient implements Runnable
{
    private final String url;
    private StreamConnection stream;
    private DataOutputStream out;
    private final Vector queued = new Vector();
    private final Vector received = new Vector();
    private volatile boolean closed;

    public SocketClient(String url)
    {
        this.url = url;
        new Thread(this).start();
    }

    public void run()
    {
        try
        {
            stream = (StreamConnection)Connector.open(url);
            DataInputStream in = stream.openDataInputStream();
            // send takes the same lock, so while out is set and the queue flushed, a concurrent
            // send either joins queued before the flush or writes after it, which keeps the queued
            // order.
            synchronized (this)
            {
                out = stream.openDataOutputStream();
                for (int i = 0; i < queued.size(); i++)
                {
                    write((byte[])queued.elementAt(i));
                }
                queued.removeAllElements();
            }
            // closed is read only between messages, so it does not cut short a read already
            // waiting.
            while (!closed)
            {
                int type = in.readInt();
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                // Counts the two header ints too: a 20-byte body adds 28.
                GameCanvas.trafficBytes += 8 + body.length;
                received.addElement(new Object[] {Integer.valueOf(type), body});
            }
        }
        catch (Exception e)
        {
            // Any failure, such as the server ending the stream in the middle of a message, marks
            // the client closed, so later sends are dropped.
            close();
        }
    }

    /** Sends one message; a null payload is built by the group's encoder now. */
    public void sendCommand(int type, String payload)
    {
        try
        {
            // For type 0x01000003 and payload "hi", the frame is 4 type bytes, 4 length bytes
            // holding 2, and the 2 body bytes: 10 in all.
            byte[] body = payload != null ? payload.getBytes("UTF-8") : encode(type);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(8 + body.length);
            DataOutputStream frame = new DataOutputStream(bytes);
            frame.writeInt(type);
            frame.writeInt(body.length);
            frame.write(body);
            send(bytes.toByteArray());
        }
        catch (IOException e)
        {
            // Encoder and write failures close the whole connection instead of reaching the
            // caller.
            close();
        }
    }

    private static byte[] encode(int type) throws IOException
    {
        // The unsigned shift keeps the top byte: 0x12000005 gives 0x12, and a negative type such
        // as 0x80000001 gives 0x80 and goes to the default group.
        switch (type >>> 24)
        {
            case 0x01:
                return PacketProtocol.buildPacket(type);
            case 0x02:
                return PacketCodec.encodePacket(type);
            case 0x12:
                return ChatMessages.buildPacket(type);
            default:
                return PacketDispatcher.buildPacket(type);
        }
    }

    /** Writes text with no framing. */
    public void sendRaw(String text) throws IOException
    {
        // Unlike sendCommand, failures here reach the caller and do not close the client.
        send(text.getBytes("UTF-8"));
    }

    private synchronized void send(byte[] data) throws IOException
    {
        if (closed)
        {
            return;
        }
        if (out == null)
        {
            queued.addElement(data);
        }
        else
        {
            write(data);
        }
    }

    /**
     * Callers hold the object lock: send is synchronized, and run calls this inside its
     * synchronized block.
     */
    private void write(byte[] data) throws IOException
    {
        out.write(data);
        out.flush();
        GameCanvas.trafficBytes += data.length;
    }

    /** Hands each received message to its group's handler. */
    public void poll()
    {
        while (!received.isEmpty())
        {
            Object[] msg = (Object[])received.elementAt(0);
            // Always taking element 0 handles messages in arrival order.
            received.removeElementAt(0);
            int type = ((Integer)msg[0]).intValue();
            byte[] body = (byte[])msg[1];
            try
            {
                switch (type >>> 24)
                {
                    case 0x01:
                        PacketProtocol.handlePacket(type, body);
                        break;
                    case 0x02:
                        PacketCodec.handlePacket(type, body);
                        break;
                    case 0x12:
                        ChatMessages.handlePacket(type, body);
                        break;
                    default:
                        PacketDispatcher.dispatch(type, body);
                }
            }
            catch (Exception e)
            {
                // A failing handler is only logged; the remaining messages are still handled.
                e.printStackTrace();
            }
        }
    }

    public boolean isClosed()
    {
        return closed;
    }

    public void close()
    {
        closed = true;
        try
        {
            // stream is still null when opening failed or has not finished.
            if (stream != null)
            {
                stream.close();
            }
        }
        catch (IOException e)
        {
        }
    }
}
