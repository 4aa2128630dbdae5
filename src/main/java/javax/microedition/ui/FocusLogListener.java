/*
 * Writes each focus change of a view to the Android log under the "Item" tag, with the view's
 * description and whether focus was gained or lost.
 */
package javax.microedition.ui;

import android.util.Log;
import android.view.View;

final class FocusLogListener implements View.OnFocusChangeListener {
    
    private Item owner;
        
    FocusLogListener(Item owner) {
        this.owner = owner;
    }
        
    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        Log.i("Item", "onFocusChanged;" + v.toString() +" hasFocus="+ hasFocus);
    }
}
