package app.game;

/** Gives a form's script its form. */
public final class Record {
    public final Form form;

    public Record(Form form) {
        this.form = form;
    }
}
