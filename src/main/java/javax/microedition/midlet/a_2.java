package javax.microedition.midlet;

import android.content.DialogInterface;

final class a_2 implements DialogInterface.OnClickListener
{
    private MIDlet a;
    
    a_2(MIDlet midlet)
    {
        this.a = midlet;
    }
    
    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
    }
}
