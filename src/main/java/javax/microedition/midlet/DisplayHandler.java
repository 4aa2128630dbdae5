/*
 * Carries out the UI requests that MIDlet.show posts, on the thread whose Looper it was created
 * on, which is the thread running MIDlet.onCreate.
 */
package javax.microedition.midlet;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import javax.microedition.ui.Alert;

final class DisplayHandler extends Handler
{
    private MIDlet midlet;
    
    DisplayHandler(MIDlet midlet)
    {
        this.midlet = midlet;
    }
    
    @Override
    public final void handleMessage(Message msg)
    {
        Log.i("UI", "handleMessage:" + this + " " + msg.obj);
        // msg.what picks the cast of msg.obj: 1 is a View, 3 an Alert and 4 a TextBox, so senders
        // must pair each code with that type. Any other code does nothing here.
        switch (msg.what)
        {
            case 1:
            {
                // The view already shown stays: setting it again would drop the canvas's focus.
                if (((View)msg.obj).getParent() == null)
                    midlet.setContentView((View)msg.obj);
                break;
            }
            case 3:
            {
                ((Alert)msg.obj).show();
                break;
            }
            case 4:
            {
                ((javax.microedition.ui.TextBox)msg.obj).show();
                break;
            }
            default:
                break;
        }
        super.handleMessage(msg);
    }
}
