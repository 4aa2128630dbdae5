/*
 * An Entity with no members of its own.
 */
package game;

public final class Player extends Entity {
}
