package javax.microedition.ui;

import android.text.Editable;
import android.text.InputType;
import android.text.method.TextKeyListener;
import android.view.KeyEvent;
import android.view.View;

/**
 * <code>CapSentencesKeyListener</code> is a <code>KeyListener</code>
 * for <code>TextItem</code>. 
 * It reports the release of the back key to the item's listener.
 */
final class CapSentencesKeyListener extends TextKeyListener {
    private TextItem owner;
    
    private final int inputType;

    CapSentencesKeyListener(TextItem owner, Capitalize capitalize, int inputType) {
        super(capitalize, true);
        this.owner = owner;
        this.inputType = inputType;
    }

    @Override
    public final int getInputType() {
        // Sentence capitals are always added to the type given at construction, whatever that type
        // already holds.
        return inputType | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
    }

    @Override
    public final boolean onKeyUp(View view, Editable content, int keyCode, KeyEvent event) {
        // Only the back key is reported. Returning false leaves every key for the default
        // handling.
        if (owner.listener != null && keyCode == KeyEvent.KEYCODE_BACK)
            owner.listener.onKeyUp(keyCode);
        return false;
    }
}
