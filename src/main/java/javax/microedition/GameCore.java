/*
 * Holds process-wide Android state for the MIDP layer: the Activity, its Resources and the screen
 * size. init must run before code that reads activity, such as Connector mapping file urls; until
 * then width and height stay at 320 by 480.
 */
package javax.microedition;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;

public final class GameCore
{
    public static Resources resources;
    public static Activity activity;

    private static int width = 320;
    private static int height = 480;

    /**
     * Gives the calling thread a Looper unless it is the main thread; a thread that already has
     * its own Looper makes prepare throw, which is caught and printed.
     */
    public static void prepareLooper()
    {
        Looper mainLooper = Looper.getMainLooper();
        Looper thisLooper = Looper.myLooper();
        Log.i("Looper", "mainloop=" + mainLooper + " thisloop=" + thisLooper +
              " ? " + mainLooper.equals(thisLooper));
        if (thisLooper == null || !mainLooper.equals(thisLooper))
        {
            try
            {
                Looper.prepare();
            }
            catch (RuntimeException ex)
            {
                ex.printStackTrace();
            }
        }
    }

    public static void init(Activity activity, int w, int h)
    {
        GameCore.activity = activity;
        resources = GameCore.activity.getResources();

        width = w;
        height = h;
    }

    /**
     * Returns null when the canonical path can't be resolved.
     */
    public static String getExternalStoragePath()
    {
        String path = null;
        try
        {
             path = Environment.getExternalStorageDirectory().getCanonicalPath();
        }
        catch (IOException ex)
        {
        }
        return path;
    }

    public static int getWidth()
    {
        return width;
    }

    public static int getHeight()
    {
        return height;
    }

}
