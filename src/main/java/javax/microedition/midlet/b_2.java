package javax.microedition.midlet;

import android.content.DialogInterface;

final class b_2 implements DialogInterface.OnClickListener
{
    private MIDlet a;
    
    b_2(MIDlet midlet)
    {
        this.a = midlet;
    }
    
    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
