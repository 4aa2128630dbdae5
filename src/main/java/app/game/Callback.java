package app.game;

/** The form listener: receives the commands of the items that the form does not handle itself. */
public interface Callback {
    void onAction(String action);
}
