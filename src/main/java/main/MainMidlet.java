/*
 * Entry point: the first start creates the game canvas, starts its thread and shows it; pausing is
 * forwarded to the canvas and destroying ends the application.
 */
package main;

import javax.microedition.ui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet
{
    /**
     * Static, so a start after a pause does not build a second canvas.
     */
    private static boolean started = false;
    public static MainMidlet instance = null;
    public MainMidlet()
    {
        instance = this;
    }

    @Override
    protected final void startApp()
    {
        if (!started)
        {
            started = true;
            Display display = Display.getDisplay(this);
            GameCanvas canvas = new GameCanvas(this);
            canvas.startThread();
            try
            {
                display.setCurrent(canvas);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected final void pauseApp()
    {
        // Uses GameCanvas.instance, so a canvas must exist before the first pause.
        GameCanvas.instance.hideNotify();
    }

    @Override
    protected final void destroyApp()
    {
        notifyDestroyed();
    }
}
