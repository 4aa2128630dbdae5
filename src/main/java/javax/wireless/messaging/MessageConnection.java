package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/** A connection that sends text messages to the address it was opened with. */
public interface MessageConnection extends Connection
{
    TextMessage newMessage(String type);

    void send(TextMessage msg) throws IOException;
}
