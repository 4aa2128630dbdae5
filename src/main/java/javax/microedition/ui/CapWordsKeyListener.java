/*
 * Key listener for a TextItem's field: it reports the input flags it was built with, plus word
 * capitalisation, and forwards Back-key releases to the item's listener when one is set. onKeyUp
 * returns false every time, so each release stays unhandled for later handlers.
 */
package javax.microedition.ui;

import android.text.Editable;
import android.text.InputType;
import android.text.method.TextKeyListener;
import android.view.KeyEvent;
import android.view.View;

final class CapWordsKeyListener extends TextKeyListener {
    private final int inputFlags;
    private TextItem owner;
    
    CapWordsKeyListener(TextItem owner, Capitalize capitalize, int inputFlags) {
        // The second argument turns on auto-text correction in TextKeyListener.
        super(capitalize, true);
        this.owner = owner;
        this.inputFlags = inputFlags;
    }

    @Override
    public final int getInputType() {
        return inputFlags | InputType.TYPE_TEXT_FLAG_CAP_WORDS;
    }
    
    @Override
    public final boolean onKeyUp(View view, Editable content, int keyCode,
            KeyEvent event) {
        if (owner.listener != null) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                owner.listener.onKeyUp(keyCode);
            }               
        }
        return false;
    }
}
