package javax.microedition.io;

/**
 * Adds nothing to Progress.
 */
public interface SmsSender extends Progress
{
}
