/*
 * Logs each message and passes its what code to the owning Item's updateView; the no-argument
 * super() binds the handler to the creating thread's looper, where that update then runs.
 */
package javax.microedition.ui;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

final class ItemHandler extends Handler {
    
    private Item owner;
    
    ItemHandler(Item owner) {
        super();
        this.owner = owner;
    }
    
    @Override
    public final void handleMessage(Message msg) {
        Log.i("UI", "handleMessage-item:" + this + " " + msg.what);
        owner.updateView(msg.what);
                
        super.handleMessage(msg);
    }
}
