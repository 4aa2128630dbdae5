/*
 * Dialog button handler that dismisses the dialog and then kills the app's own process at once, so
 * onDestroy and destroyApp do not get to run.
 */
package javax.microedition.midlet;

import android.content.DialogInterface;

final class ExitClickListener implements DialogInterface.OnClickListener
{
    private MIDlet midlet;
    
    ExitClickListener(MIDlet midlet)
    {
        this.midlet = midlet;
    }
    
    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
