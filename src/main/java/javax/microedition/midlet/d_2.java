/*
 * Declares an empty checked exception type that adds no members.
 */
package javax.microedition.midlet;

public final class d_2 extends Exception
{
}
