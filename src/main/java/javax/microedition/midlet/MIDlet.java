package javax.microedition.midlet;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;

import javax.microedition.GameCore;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.ui.Alert;
import javax.microedition.ui.Screen;

/**
 * The application as an Activity: onCreate sizes GameCore and runs startApp, onPause runs
 * pauseApp, onDestroy runs destroyApp. The app properties are the extras of the
 * Intent that started it.
 */
public abstract class MIDlet extends Activity
{
    private static Bundle properties;
    private DisplayHandler handler;

    protected abstract void startApp();

    protected abstract void pauseApp();

    protected abstract void destroyApp();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        properties = getIntent().getExtras();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        GameCore.init(this, dm.widthPixels, dm.heightPixels);
        handler = new DisplayHandler(this);
        startApp();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        pauseApp();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        destroyApp();
    }

    /** The app property key, or null when it is not set. */
    public static String getAppProperty(String key)
    {
        return properties == null ? null : properties.getString(key);
    }

    /** Whether the on-screen keypad is shown: when the device has no hardware keyboard. */
    public static boolean showsKeypad()
    {
        return GameCore.resources.getConfiguration().keyboard == Configuration.KEYBOARD_NOKEYS;
    }

    public final void show(View view)
    {
        handler.obtainMessage(1, view).sendToTarget();
    }

    public final void show(Alert alert)
    {
        handler.obtainMessage(3, alert).sendToTarget();
    }

    public final void show(Screen screen)
    {
        handler.obtainMessage(4, screen).sendToTarget();
    }

    public final void notifyDestroyed()
    {
        finish();
    }

    public final void stopGame()
    {
        finish();
    }

    public final void openExternal(String url) throws ConnectionNotFoundException
    {
        try
        {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
        catch (RuntimeException e)
        {
            throw new ConnectionNotFoundException(url);
        }
    }
}
