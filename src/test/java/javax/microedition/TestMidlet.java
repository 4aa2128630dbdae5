/*
 * A MIDlet whose lifecycle methods do nothing, so tests can get a running activity from
 * Robolectric.
 */
package javax.microedition;

import android.content.Intent;

import javax.microedition.midlet.MIDlet;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The smallest MIDlet: started, it gives GameCore its activity. */
public class TestMidlet extends MIDlet {
    protected void startApp() {}
    protected void pauseApp() {}
    protected void destroyApp() {}

    /**
     * Builds the activity from an Intent carrying a "loopback" extra; setup() takes it through
     * create, start and resume before get() returns it.
     */
    public static TestMidlet start() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), TestMidlet.class).putExtra("loopback", "127.0.0.1");
        return Robolectric.buildActivity(TestMidlet.class, i).setup().get();
    }
}
