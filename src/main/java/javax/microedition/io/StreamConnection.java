package javax.microedition.io;

/**
 * Joins input and output into one two-way connection type.
 */
public interface StreamConnection extends OutputConnection,InputConnection
{
}
