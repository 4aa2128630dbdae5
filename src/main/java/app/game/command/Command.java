package app.game.command;

/** A script value that wraps a command string. */
public final class Command {
    public final String value;

    public Command(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
