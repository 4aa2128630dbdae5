/*
 * Holds one static mutable flag shared program-wide; false until set.
 */
package game;

public final class InputState {
    public static boolean dragging;
}
