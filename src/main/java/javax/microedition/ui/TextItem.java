/*
 * Wraps an EditText whose text, size limit and input rules are held in fields and applied through
 * messages. setText, setMaxSize and setFlags store a value and send a code, and updateView applies
 * the matching change to the EditText. layoutView must run first: it creates the view and the
 * handler, builds an 8-line EditText, then sends the size and flags messages. getText prefers the
 * live EditText content.
 */
package javax.microedition.ui;

import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TextKeyListener;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;

import javax.microedition.GameCore;

/**
 * An item whose content can be modified by the user using the device's
 * built-in text editing facilities.
 */
public final class TextItem extends Item {

	private String text;
	private int flags;
	private int maxSize;
	private EditText editText;
	private boolean laidOut;
	KeyUpListener listener;

	/**
	 * Create a new TextItem
	 * 
	 * @param content text content
	 * @param maxSize max length
	 * @param flags input constraints
	 */

	public TextItem(String content, int maxSize, int flags) {
		this.text = content;
		this.maxSize = maxSize;
		this.flags = flags;
	}

	private void applyMultiLine() {
		editText.setSingleLine(false);
		editText.setLines(8);
	}

	public final void setText(String text) {
		this.text = text;
		sendMessage(1048582);
	}

	public final void setListener(KeyUpListener l) {
		this.listener = l;
	}

	@Override
	final void updateView(int what) {
		switch (what) {
		case 1048582:
			// text changed
			editText.setText(text);
			break;
		case 1048583:
			// flags changed: low 16 bits are the constraint, high 16 bits the modifiers
			int constraint = (flags & 0x0000FFFF);
			// The net effect keeps the high 16 bits in place. For example, flags 65538 (0x10002)
			// give constraint 2, a number field, and modifier 65536, which masks the text as a
			// password.
			int modifier = (flags & 0xFFFF0000) >> 16;
			modifier &= 0x0000FFFF;
			modifier <<= 16;
			// Bit 0x20000 disables the field even when other modifier bits are also set, a case
			// the exact-value switch below would not match.
			boolean enabled = (flags & 0x20000) != 0x20000;

			editText.setEnabled(enabled);
			// The plain text type and listener are set first, so an earlier constraint does not
			// carry over when the new one is 0 or has no case.
			editText.setInputType(InputType.TYPE_CLASS_TEXT);
			editText.setKeyListener(new PlainKeyListener(this, TextKeyListener.Capitalize.CHARACTERS));
			switch (constraint) {
			case 1:
				editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				editText.setKeyListener(new EmailKeyListener(this, TextKeyListener.Capitalize.CHARACTERS));
				break;
			case 2:
				editText.setInputType(InputType.TYPE_CLASS_NUMBER);
				editText.setKeyListener(new DigitsKeyListener(false, true));
				break;
			case 3:
				editText.setKeyListener(new android.text.method.DialerKeyListener());
				editText.setInputType(InputType.TYPE_CLASS_PHONE);
				break;
			case 4:
				editText.setKeyListener(new UrlKeyListener(this, TextKeyListener.Capitalize.CHARACTERS));
				editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
				break;
			case 5:
				editText.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
				editText.setKeyListener(new DigitsKeyListener(false, true));
				break;
			default:
				break;
			}
			// Modifiers build on the input type the constraint chose. For example, 1048576 ORs
			// TYPE_TEXT_FLAG_CAP_WORDS onto it.
			int existingFlags = editText.getInputType();
			// Only single modifier values match; any combination of modifier bits falls to
			// default.
			switch (modifier) {
			case 65536:
				editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
				break;
			case 1048576:
				editText.setInputType(existingFlags | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
				editText.setKeyListener(new CapWordsKeyListener(this, TextKeyListener.Capitalize.CHARACTERS, existingFlags));
				break;
			case 2097152:
				editText.setInputType(existingFlags | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
				editText.setKeyListener(new CapSentencesKeyListener(this, TextKeyListener.Capitalize.CHARACTERS, existingFlags));
				break;
			case 131072:
				editText.setEnabled(false);
			default:
				break;
			}
			break;
		case 1048584:
			// truncate length
			InputFilter[] filters = editText.getFilters();
			// The length filter always takes the first slot, and any other filters already on the
			// field are kept.
			if (filters == null || filters.length <= 0) {
				editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxSize) });
			} else {
				filters[0] = new InputFilter.LengthFilter(maxSize);
				editText.setFilters(filters);
			}
			break;
		}
		// Once the item is laid out, every update ends by reapplying the 8-line multi-line setting
		// after any input-type change above.
		if (laidOut)
			applyMultiLine();
	}

	public final int setMaxSize(int size) {
		this.maxSize = size;
		sendMessage(1048584);
		// Returns the requested size at once; the filter is applied later through the message.
		return size;
	}

	final void layoutView() {
		super.createView();
		// Set before the messages below are sent, so each later update reapplies the multi-line
		// setting.
		laidOut = true;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		/* EditText */
		this.editText = new EditText(GameCore.activity);
		this.editText.setText(text);
		applyMultiLine();

		// Resending the stored values queues the length filter and the input rules, which reach
		// the EditText only when the handler processes them.
		setMaxSize(maxSize);

		this.editText.setWidth(GameCore.getWidth() - 20);
		this.editText.setGravity(Gravity.TOP);

		view.addView(editText, params);
		setFlags(this.flags);
	}

	public final String getText() {
		if (this.editText != null)
			this.text = this.editText.getText().toString();
		return this.text;
	}

	public final void setFlags(int flags) {
		// Only constraints 0 to 5 are accepted; the high 16 bits are not checked.
		if ((flags & 0xFFFF) < 0 || (flags & 0xFFFF) > 5)
			throw new IllegalArgumentException();
		this.flags = flags;
		sendMessage(1048583);
	}

	public final int getMaxSize() {
		return maxSize;
	}

	public final int getFlags() {
		return flags;
	}
}
