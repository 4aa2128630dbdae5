/*
 * Forwards releases of the Back key to the owning TextItem's listener when one is set. onKeyUp
 * returns false in every case, so each key-up stays unhandled and other handlers still receive it.
 */
package javax.microedition.ui;

import android.text.Editable;
import android.text.InputType;
import android.text.method.TextKeyListener;
import android.view.KeyEvent;
import android.view.View;

/**
 * Auto-text key listener that reports the text class with the email address variation.
 */
final class EmailKeyListener extends TextKeyListener {
    private TextItem owner;
    
    EmailKeyListener(TextItem owner, Capitalize capitalize) {
        super(capitalize, true);
        this.owner = owner;
    }

    @Override
    public final int getInputType() {
        return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
    }
    
    @Override
    public final boolean onKeyUp(View view, Editable content, int keyCode,
            KeyEvent event) {
        // A null listener means nothing is forwarded, yet the key is still reported unhandled.
        if (owner.listener != null) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                owner.listener.onKeyUp(keyCode);
            }               
        }
        return false;
    }
}
