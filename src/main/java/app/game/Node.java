/*
 * Parent chain for screens; GameCanvas is its root, with no parent.
 */
package app.game;

public interface Node {
    Node getParent();

    void setScreen(Form form);

    void update();
}
