/*
 * The number is fixed when the connection opens; send passes the text with no service centre or
 * delivery intents and turns any runtime failure into an IOException.
 */
package javax.wireless.messaging;

import android.telephony.SmsManager;

import java.io.IOException;

/** An sms:// connection: sends each message to the url's number through Android's SmsManager. */
public final class MessageConnectionImpl implements MessageConnection
{
    private final String number;

    public MessageConnectionImpl(String url)
    {
        number = url.substring(url.indexOf("://") + 3);
    }

    public TextMessage newMessage(String type)
    {
        return new TextMessage();
    }

    public void send(TextMessage msg) throws IOException
    {
        try
        {
            SmsManager.getDefault().sendTextMessage(number, null, msg.text, null, null);
        }
        catch (RuntimeException e)
        {
            throw new IOException(e.toString());
        }
    }

    public void close()
    {
    }
}
