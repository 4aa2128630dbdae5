/*
 * Dialog button handler that dismisses the clicked dialog and does nothing else, leaving the app
 * running.
 */
package javax.microedition.midlet;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener
{
    private MIDlet midlet;
    
    DismissClickListener(MIDlet midlet)
    {
        this.midlet = midlet;
    }
    
    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
    }
}
