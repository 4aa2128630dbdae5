package javax.wireless.messaging;

/** A text message's payload. */
public final class TextMessage
{
    String text;

    public void setPayloadText(String text)
    {
        this.text = text;
    }
}
