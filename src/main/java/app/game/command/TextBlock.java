package app.game.command;

import app.game.Form;
import app.game.Record;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * A form's script. The &lt;s&gt; text defines the functions that the form's attributes and the
 * game call (ope(), check(), processSkillPoint()...); run and send run code in that scope, with
 * the form bound to "form".
 */
public final class TextBlock {
    private String text;
    private Scriptable scope;

    public void setText(String text) {
        this.text = text;
    }

    public void bindForm(Record record) {
        Context cx = enter();
        try {
            scope = cx.initStandardObjects();
            ScriptableObject.putProperty(scope, "form", Context.javaToJS(record.form, scope));
            // A form shown inside another reaches the functions of that form's script.
            if (record.form.getParent() instanceof Form) {
                scope.setParentScope(((Form) record.form.getParent()).getScript().scope);
            }
        } finally {
            Context.exit();
        }
        // An empty <s/> has no text.
        if (text != null) {
            run(text);
        }
    }

    public void put(String var, Command value) {
        enter();
        try {
            ScriptableObject.putProperty(scope, var, Context.javaToJS(value, scope));
        } finally {
            Context.exit();
        }
    }

    public void run(String code) {
        Context cx = enter();
        try {
            cx.evaluateString(scope, code, "form", 1, null);
        } catch (RhinoException e) {
            e.printStackTrace();
        } finally {
            Context.exit();
        }
    }

    public void send(String code) {
        run(code);
    }

    /** Android cannot load generated classes, so scripts are interpreted. */
    private static Context enter() {
        Context cx = Context.enter();
        cx.setOptimizationLevel(-1);
        return cx;
    }
}
