/*
 * A single-line text input field inside a form, built from an "i" element and drawn with its own
 * caret, password masking and keypad multi-tap entry. readContent must run first: it sets the mode
 * from the "t" attribute and creates buffer, which the constructor leaves null. Key presses edit
 * buffer through appendChar, and handleKeys then copies it into value and displayText, which
 * render draws. Alternatively attachEditor swaps in a native TextBox, and onCommand checks its
 * text on OK before writing value and displayText. In both cases control returns to
 * previousScreen. Type 't' opens a linked form instead of taking text.
 */
package app.game;

import java.io.IOException;

import javax.microedition.ui.Display;
import javax.microedition.ui.Alert;
import javax.microedition.ui.Command;
import javax.microedition.ui.CommandListener;
import javax.microedition.ui.TextBox;
import javax.microedition.ui.Screen;
import javax.microedition.ui.CanvasGraphics;

public final class Image extends FormNode implements CommandListener {
    /**
     * Entry i lists the characters that key i cycles through. An entry of length 1 never cycles,
     * because the repeat branch in handleKeys requires a length other than 1.
     */
    private static String[] multiTapKeys = new String[]{"0", "1,.+_)(*&^%$#@", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};
    /**
     * Chosen when tableIndex is 1. Every entry has length 1, so each press appends a new digit.
     */
    private static String[] digits = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
    private static char maskChar = '*';
    private static String digitChars = "0123456789";
    private javax.microedition.ui.Image arrowImage;
    private String deleteAttr;
    /**
     * Toggles between 0 and 1 in handleKeys to choose between multiTapKeys and digits.
     */
    private byte tableIndex = 0;
    private String[] currentKeys;
    // Input type from the "t" attribute: 'a', 'c', 'e', 'n', 'p', 's' or 't'
    private byte inputType = 'c';
    public boolean active;
    public int color;
    /**
     * The raw text being edited. It is created only in readContent, so appendChar, setText and
     * handleKeys need readContent to have run.
     */
    private StringBuffer buffer;
    /**
     * Allocated only for type 'p'. It is kept at the same length as buffer, with every character
     * but the most recent one masked.
     */
    private StringBuffer maskedBuffer;
    /**
     * Advanced once per drawCursor call and wrapped back to 0 after 5.
     */
    private int blinkTick;
    /**
     * Defaults to 30 and is replaced by the "len" attribute at the end of readContent.
     */
    private int maxLength;
    /**
     * -1 means there is no previous key whose letters a repeat press could cycle.
     */
    private int lastKey;
    private int cycleIndex;
    /**
     * Window in milliseconds during which pressing the same key again replaces the last character
     * instead of adding one.
     */
    private long multiTapTimeout;
    private long lastKeyTime;
    /**
     * Number of render calls during which the newest password character stays readable. appendChar
     * sets it to 10.
     */
    private byte maskCountdown;
    /**
     * -1 disables the upper clamp. For type 'n', readContent replaces it with a run of nines.
     */
    private long maxValue;
    private long minValue;
    public TextBox editor;
    private Alert alert;
    private Command okButton;
    private Command backButton;
    private Screen previousScreen;
    /**
     * The content the field holds. For type 'p' it differs from displayText, which then holds only
     * the mask.
     */
    public String value;
    public String displayText;
    /**
     * Top-left corner where the box was last drawn, after any row wrap. containsPoint tests
     * against it.
     */
    private int originX;
    private int originY;
    /**
     * Used only by type 't': the form to open and the item to focus inside it.
     */
    private String linkTarget;
    private String linkChild;
    /**
     * Set by the "isno" attribute. When set, onCommand rejects text containing any character that
     * fails isValidChar.
     */
    private boolean alphanumOnly;
    /**
     * Set by onPointer and cleared at the end of handleKeys. It makes a tap act like a select key.
     */
    private boolean keyPending;
    private boolean touched;
    /**
     * Set by the "ic" attribute. attachEditor then builds a fresh TextBox each time.
     */
    private boolean recreateEditor;

    /**
     * Wires the native editor once, with OK and Back buttons reported to onCommand. attachEditor
     * repeats the same wiring when it rebuilds the editor. parent is assigned before the last
     * line, which reaches the form through getForm().
     */
    public Image(FormNode p) {
        this.currentKeys = multiTapKeys;
        this.active = true;
        this.color = 0;
        this.buffer = null;
        this.maskedBuffer = null;
        this.blinkTick = 0;
        this.maxLength = 30;
        this.lastKey = -1;
        this.cycleIndex = 0;
        this.multiTapTimeout = 1000L;
        this.lastKeyTime = 0L;
        this.maskCountdown = 0;
        this.maxValue = -1L;
        this.minValue = 0L;
        this.editor = new TextBox("", "");
        this.alert = new Alert("", (byte)0);
        this.okButton = new Command("确定", 4, 0, (byte)0);
        this.backButton = new Command("返回", 2, 5, (byte)0);
        this.previousScreen = null;
        this.value = "";
        this.displayText = "";
        this.originX = 0;
        this.originY = 0;
        this.linkTarget = null;
        this.linkChild = null;
        this.alphanumOnly = false;
        this.keyPending = false;
        this.touched = false;
        this.recreateEditor = false;
        this.parent = p;
        this.editor.addCommand(this.okButton);
        this.editor.addCommand(this.backButton);
        this.editor.setCommandListener(this);
        this.editor.setHost(this.getForm().display);
    }

    /**
     * Appends c only while buffer is shorter than maxLength, so a full field ignores the key. For
     * type 'n', a lone "0" is dropped first, so typing 5 gives "5" rather than "05".
     */
    private void appendChar(final char c) {
        if (this.buffer.length() < this.maxLength) {
            if (this.inputType == 'n' && this.buffer.length() == 1 && this.buffer.toString().equals("0")) {
                this.buffer.deleteCharAt(0);
            }
            this.buffer.append(c);
            // The mask is rebuilt from scratch. For example, buffer "ab" plus 'c' gives mask
            // "**c", and render later turns the last character into '*'.
            if (this.inputType == 'p') {
                this.maskedBuffer.delete(0, this.maskedBuffer.length());
                for (int len = this.buffer.length(), i = 0; i < len - 1; ++i) {
                    this.maskedBuffer.append(Image.maskChar);
                }
                if (this.buffer.length() > 0) {
                    this.maskedBuffer.append(this.buffer.charAt(this.buffer.length() - 1));
                }
                this.maskCountdown = 10;
            }
            else if (this.inputType == 'n') {
                long n = Long.parseLong(this.buffer.toString());
                // Clamps to maxValue via setText. For example, if maxValue were 999, typing up to
                // "1234" would leave "999". Values below minValue are then raised to minValue.
                if (this.maxValue >= 0L) {
                    try {
                        final long val = Long.parseLong(this.buffer.toString());
                        if (val > this.maxValue) {
                            this.setText(Long.toString(this.maxValue));
                        }
                        else {
                            this.setText(Long.toString(val));
                        }
                    }
                    catch (Exception ex) {}
                }
                if (n < this.minValue) {
                    this.setText(String.valueOf(this.minValue));
                }
            }
        }
    }

    /**
     * blinkTick runs 1, 2, 3, 4, 5, 0 over six calls, and the caret is drawn when it is below 3.
     * The caret is therefore visible for 3 of every 6 frames, inset 3 pixels from the top and
     * bottom of the line.
     */
    private void drawCursor(final CanvasGraphics g, final int x, final int y) {
        g.setColor(0);
        if (++this.blinkTick > 5) {
            this.blinkTick = 0;
        }
        if (this.blinkTick < 3) {
            g.drawLine(x, y + 3, x, y + Layout.lineHeight - 3);
        }
    }

    /**
     * The forbidden list is checked first. After that only CJK ideographs in the given range, '_'
     * to 'z', digits and capitals pass. '`' lies in the '_' to 'z' range but is already rejected,
     * so 'a' passes while '-' or a space fails.
     */
    private static boolean isValidChar(final char c) {
        final char[] forbidden = {'<', '>', '`', '/', '\\', '\'', '\"'};
        for (int i = 0; i < forbidden.length; ++i) {
            if (c == forbidden[i]) {
                return false;
            }
        }
        return (c >= '\u4e00' && c <= '\u9fa4') || (c >= '_' && c <= 'z') || (c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z');
    }

    /**
     * One maskChar per input character, so "abc" becomes "***" and the length is preserved.
     */
    public static String maskString(final String s) {
        final StringBuffer maskedBuffer = new StringBuffer();
        for (int len = s.length(), i = 0; i < len; ++i) {
            maskedBuffer.append(Image.maskChar);
        }
        return maskedBuffer.toString();
    }

    /**
     * Characters below U+00FF use the font metrics. All others count as Layout.charWidth,
     * matching the loop in render.
     */
    private static int measureText(final String text) {
        int width = 0;
        for (int i = 0; i < text.length(); ++i) {
            final char c = text.charAt(i);
            if (c < '\u00ff') {
                width += Layout.font.charWidth(c);
            }
            else {
                width += Layout.charWidth;
            }
        }
        return width;
    }

    /**
     * Null or empty input clears buffer, and maskedBuffer as well for type 'p'. For type 'n', any
     * non-digit leaves buffer untouched. Only buffer changes here; value and displayText follow
     * when handleKeys copies buffer over them.
     */
    private void setText(final String newValue) {
        if (newValue == null || newValue.length() == 0) {
            this.buffer.delete(0, this.buffer.length());
            if (this.inputType == 'p') {
                this.maskedBuffer.delete(0, this.maskedBuffer.length());
            }
            return;
        }
        if (this.inputType == 'n') {
            for (int len = newValue.length(), i = 0; i < len; ++i) {
                final char c = newValue.charAt(i);
                if (!Character.isDigit(c)) {
                    return;
                }
            }
        }
        this.buffer.delete(0, this.buffer.length());
        this.buffer.append(newValue);
    }

    /**
     * Blank text gives 0, and so does any text Integer.parseInt rejects, such as digits beyond the
     * int range.
     */
    private int parseValue() {
        int v = 0;
        try {
            v = (this.buffer.toString().trim().equals("") ? 0 : Integer.parseInt(this.buffer.toString()));
        }
        catch (Exception ex) {}
        return v;
    }

    @Override
    public final Layout render(CanvasGraphics g, Layout layout) {
        // A field with a "del" attribute or hidden by "hide" draws nothing and leaves layout
        // unchanged.
        if (this.deleteAttr == null && this.visible) {
            // Short.MIN_VALUE means no "w" attribute was given, and the width is capped at the
            // parent's innerWidth.
            if (this.outerWidth == Short.MIN_VALUE) {
                this.outerWidth = 80;
            }
            if (this.outerWidth > this.parent.innerWidth) {
                this.outerWidth = this.parent.innerWidth;
            }
            // Recorded before the wrap check. After a wrap they still hold the end of the previous
            // row, and handleKeys places a linked form from them.
            this.outerX = layout.x;
            this.outerY = layout.y;
            // For example, with parent innerX 0, innerWidth 100, layout.x 30 and outerWidth 80,
            // the sum is 110, which is at least 100. The field then moves to x 0 on the next row.
            if (layout.x + this.outerWidth >= this.parent.innerX + this.parent.innerWidth) {
                layout.y += layout.rowHeight;
                layout.x = this.parent.innerX;
            }
            this.originY = layout.y;
            this.originX = layout.x;
            // Off-screen fields skip drawing but still take part in layout through outerHeight and
            // the x advance below.
            if (layout.isVisible()) {
                if (this.getForm().getFocusItem() == this) {
                    g.setColor(16775888);
                }
                else {
                    g.setColor(16765031);
                }
                // The box is Layout.lineHeight + 1 tall, and that height is reused by the clip,
                // the hit test and the row height.
                g.fillRoundRect(layout.x, layout.y, this.outerWidth, Layout.lineHeight + 1, 4, 4);
                if (this.inputType == 't') {
                    // The arrow image is loaded on first use and kept for later frames. It sits 2
                    // pixels from the right edge.
                    if (this.arrowImage == null) {
                        this.arrowImage = main.GameData.loadImage("/arrow.png");
                    }
                    g.drawImage(this.arrowImage, layout.x + this.outerWidth - this.arrowImage.getWidth() - 2, layout.y + (Layout.lineHeight + 1) / 2, 6);
                }
                // These four values are passed back to g.setClip at the end, after this field's own
                // area has been used for drawing.
                final int clipX = g.getClipX();
                final int clipY = g.getClipY();
                final int clipWidth = g.getClipWidth();
                final int clipHeight = g.getClipHeight();
                if (this.inputType == 't') {
                    // The area's top is held at the form's innerY, and its height is cut to
                    // what remains above innerY + innerHeight, so a partly scrolled field stays
                    // inside the form. Type 't' leaves room for the arrow.
                    g.clipRect(layout.x, (layout.y < this.getForm().innerY) ? this.getForm().innerY : layout.y, this.outerWidth - this.arrowImage.getWidth() - 2, (layout.y + Layout.lineHeight + 1 > this.getForm().innerY + this.getForm().innerHeight) ? (this.getForm().innerY + this.getForm().innerHeight - layout.y) : (Layout.lineHeight + 1));
                }
                else {
                    g.clipRect(layout.x, (layout.y < this.getForm().innerY) ? this.getForm().innerY : layout.y, this.outerWidth, (layout.y + Layout.lineHeight + 1 > this.getForm().innerY + this.getForm().innerHeight) ? (this.getForm().innerY + this.getForm().innerHeight - layout.y) : (Layout.lineHeight + 1));
                }
                g.setColor(this.color);
                if (this.displayText != null) {
                    int textX = layout.x + 2;
                    final int textY = layout.y;
                    // The last typed password character stays visible for a few frames
                    if (this.inputType == 'p' && this.maskCountdown > 0) {
                        --this.maskCountdown;
                        // When the countdown reaches 0, the last visible character is masked. For
                        // type 'p', setDisplayText replaces maskedBuffer and leaves buffer holding
                        // the raw text.
                        if (this.maskCountdown == 0 && this.maskedBuffer.length() > 0) {
                            this.maskedBuffer.setCharAt(this.maskedBuffer.length() - 1, Image.maskChar);
                            this.setDisplayText(this.maskedBuffer.toString());
                        }
                    }
                    // When focused and the text is too wide, it is drawn as one string from a
                    // point near the right edge instead of character by character. For example,
                    // with layout.x 10 and outerWidth 80, textX becomes 82 and the caret is placed
                    // at 84. Types 'n' and 'c' always take the per-character branch.
                    if ((this.inputType == 's' || this.inputType == 'e' || this.inputType == 'p') && this.getForm().getFocusItem() == this && measureText(this.displayText) > this.outerWidth - 4) {
                        textX += this.outerWidth - 10;
                        g.drawString(this.displayText, textX, textY + 2, 24);
                    }
                    else if (this.inputType == 't' && this.getForm().getFocusItem() == this && measureText(this.displayText) > this.outerWidth - this.arrowImage.getWidth() - 2) {
                        textX += this.outerWidth - this.arrowImage.getWidth() - 8;
                        g.drawString(this.displayText, textX, textY + 2, 24);
                    }
                    else {
                        // Advances by the same widths as measureText, so the caret lands right
                        // after the last character.
                        for (int k = 0; k < this.displayText.length(); ++k) {
                            final char c = this.displayText.charAt(k);
                            g.drawChar(c, textX, textY + 2);
                            if (c < '\u00ff') {
                                textX += Layout.font.charWidth(c);
                            }
                            else {
                                textX += Layout.charWidth;
                            }
                        }
                    }
                    // Types 't' and 'a' never show a caret. The other types show one only while
                    // they hold focus.
                    if (this.getForm().getFocusItem() == this && this.inputType != 't' && this.inputType != 'a') {
                        textX += 2;
                        this.drawCursor(g, textX, layout.y);
                    }
                }
                else if (this.getForm().getFocusItem() == this && this.inputType != 't' && this.inputType != 'a') {
                    this.drawCursor(g, layout.x + 2, layout.y);
                }
                // Widens the clip back to the full box, including the arrow area that clipRect
                // excluded, so that the two borders can be drawn.
                g.setClip(layout.x, (layout.y < this.getForm().innerY) ? this.getForm().innerY : layout.y, this.outerWidth, (layout.y + Layout.lineHeight + 1 > this.getForm().innerY + this.getForm().innerHeight) ? (this.getForm().innerY + this.getForm().innerHeight - layout.y) : (Layout.lineHeight + 1));
                g.setColor(9064960);
                g.drawRoundRect(layout.x, layout.y, this.outerWidth - 1, Layout.lineHeight, 4, 4);
                // The second outline is one pixel larger on every side, giving a two-pixel border.
                g.drawRoundRect(layout.x - 1, layout.y - 1, this.outerWidth + 1, Layout.lineHeight + 2, 4, 4);
                // Grows the row height so the next row starts below this box.
                if (layout.rowHeight < Layout.lineHeight + 1) {
                    layout.rowHeight = (short)(Layout.lineHeight + 1);
                }
                // Restores the clip saved before drawing, so later items are not cut to this
                // field.
                g.setClip(clipX, clipY, clipWidth, clipHeight);
            }
            // handleKeys uses this height to place a linked form just below the field.
            this.outerHeight = layout.rowHeight;
            // Moves past the field plus a 3-pixel gap.
            layout.x += (short)(this.outerWidth + 3);
        }
        return layout;
    }

    @Override
    public final void handleKeys() {
        final Form frm = this.getForm();
        // For 'e' and 'p', key 16 only switches the key table and returns at once, so keyPending
        // is not cleared on this path.
        if (frm.display.isKeyHeld((byte)16) && (this.inputType == 'e' || this.inputType == 'p')) {
            if (++this.tableIndex > 1) {
                this.tableIndex = 0;
            }
            switch (this.tableIndex) {
                case 0: {
                    this.currentKeys = Image.multiTapKeys;
                    break;
                }
                case 1: {
                    this.currentKeys = Image.digits;
                    break;
                }
                default:
                    break;
            }
            return;
        }
        if (this.inputType == 't') {
            // This branch does not test focus. It opens the linked form on keys 14, 15 or 17 or on
            // a tap. If findChildByName returns null, nothing happens.
            if (frm.display.isKeyHeld((byte)14) || frm.display.isKeyHeld((byte)15) || frm.display.isKeyHeld((byte)17) || this.keyPending) {
                final Form targetForm = frm.findChildByName(this.linkTarget);
                if (targetForm != null) {
                    frm.display.clearKeys();
                    // The linked form goes just below the field. If it would run past innerHeight it
                    // goes above instead, and if that starts above innerY it is centred. For
                    // example, with innerHeight 200 and a form height of 80, posY is (200 - 80) >> 1
                    // = 60.
                    int posY = this.outerY + this.outerHeight;
                    if (targetForm.outerHeight + posY > this.getForm().innerHeight) {
                        posY = this.outerY - targetForm.outerHeight;
                    }
                    if (posY < this.getForm().innerY) {
                        posY = this.getForm().innerHeight - targetForm.outerHeight >> 1;
                    }
                    // With no child name, or an empty one, the target form keeps whatever focus it
                    // already had.
                    if (this.linkChild != null && !this.linkChild.equals("")) {
                        final FormNode child = targetForm.findByName(this.linkChild);
                        if (child != null) {
                            targetForm.setFocusItem(child);
                        }
                    }
                    // The form is aligned with the field's left edge as recorded in outerX.
                    targetForm.setPosition(this.outerX, posY);
                    frm.setScreen(targetForm);
                }
            }
        }
        else if (frm.getFocusItem() == this && frm.display != null && this.active) {
            // Type 'c' takes no keypad text. It goes straight to the native editor on the
            // select-type keys, a tap, or any soft key.
            if (this.inputType != 'c') {
                // A tap on an editable field opens the native editor instead of multi-tap entry.
                if (this.keyPending) {
                    this.attachEditor(frm, true);
                }
                else {
                    if (frm.display.hasSoftKey()) {
                        final int key = frm.display.firstKeyIndex();
                        // Only key indexes 0 to 9 match. Any other value from firstKeyIndex adds
                        // nothing, but the copy into value and displayText below still runs.
                        for (int i = 0; i < 10; ++i) {
                            if (i == key) {
                                if (this.inputType == 'e' || this.inputType == 'p') {
                                    // Pressing the same key again within the timeout cycles through its letters
                                    if (this.lastKey == key && System.currentTimeMillis() - this.lastKeyTime <= this.multiTapTimeout && this.currentKeys[i].length() != 1) {
                                        // For example, with key 2 ("abc2"), the first press adds
                                        // 'a'. A second press within 1000 ms removes it and adds
                                        // 'b'. The fourth press gives '2', and the fifth wraps
                                        // back to 'a'.
                                        if (this.buffer.length() > 0) {
                                            this.buffer.deleteCharAt(this.buffer.length() - 1);
                                        }
                                        if (++this.cycleIndex >= this.currentKeys[i].length()) {
                                            this.cycleIndex = 0;
                                        }
                                        this.appendChar(this.currentKeys[i].charAt(this.cycleIndex));
                                    }
                                    else {
                                        this.cycleIndex = 0;
                                        if (this.buffer.length() < this.maxLength) {
                                            this.appendChar(this.currentKeys[i].charAt(this.cycleIndex));
                                            this.lastKey = key;
                                        }
                                        else {
                                            // With the field full, lastKey is reset so that a
                                            // repeat press does not delete the last character and
                                            // cycle it.
                                            this.lastKey = -1;
                                        }
                                    }
                                    // Stamped on every press, so the window runs from the latest
                                    // press rather than the first.
                                    this.lastKeyTime = System.currentTimeMillis();
                                }
                                else {
                                    // Types 'n' and 's' append the digit matching the key
                                    // directly.
                                    this.appendChar(Image.digitChars.charAt(i));
                                }
                                break;
                            }
                        }
                    }
                    else if (frm.display.isKeyHeld((byte)12) || frm.display.isKeyHeld((byte)19)) {
                        if (this.buffer.length() > 0) {
                            this.buffer.deleteCharAt(this.buffer.length() - 1);
                            if (this.inputType == 'p') {
                                this.maskedBuffer.deleteCharAt(this.maskedBuffer.length() - 1);
                            }
                            else if (this.inputType == 'n' && (this.buffer.length() == 0 || this.parseValue() < this.minValue)) {
                                this.setText(String.valueOf(this.minValue));
                            }
                        }
                        // Resets the caret phase and multi-tap state, so the next press starts a
                        // new character.
                        this.blinkTick = 0;
                        this.lastKey = -1;
                        this.cycleIndex = 0;
                    }
                    // Runs after every key in this branch. It copies buffer into value and the
                    // shown text, and for 'p' the mask is shown. Both setters replace buffer with
                    // a new StringBuffer.
                    if (this.inputType == 'p') {
                        this.setValue(this.buffer.toString());
                        this.setDisplayText(this.maskedBuffer.toString());
                    }
                    else {
                        this.setValue(this.buffer.toString());
                        this.setDisplayText(this.buffer.toString());
                    }
                    frm.display.clearKeys();
                }
            }
            else if (frm.display.isKeyHeld((byte)14) || frm.display.isKeyHeld((byte)15) || frm.display.isKeyHeld((byte)17) || this.keyPending || frm.display.hasSoftKey()) {
                this.attachEditor(frm, true);
            }
        }
        // keyPending covers only the handleKeys call that onPointer makes; it is cleared on every path
        // except the early return for key 16.
        this.keyPending = false;
    }

    @Override
    public final void onPointer(final int x, final int y) {
        if (!this.touched) {
            this.touched = true;
        }
        // Makes handleKeys treat the tap like a select key press.
        this.keyPending = true;
        this.handleKeys();
    }

    /**
     * Does nothing when this.editor already equals disp.getCurrent(). Otherwise the current screen is kept
     * in previousScreen so that OK and Back in onCommand can return to it.
     */
    public final void attachEditor(final Form frm, final boolean show) {
        // Without a midlet, nothing happens and the editor is not shown.
        if (frm.display.midlet != null) {
            final Display disp = Display.getDisplay(frm.display.midlet);
            if (this.editor != disp.getCurrent()) {
                frm.display.clearKeys();
                // With the "ic" attribute a fresh TextBox is built each time. The values read
                // through getHeight() and getWidth() are passed to the new one, and the same
                // buttons and listeners are attached again.
                if (show && this.recreateEditor) {
                    // Flags and maximum size, set by readContent from "t" and "len", are carried
                    // over to the new box. Both callers in this file pass true for show.
                    final int h = this.editor.getFlags();
                    final int w = this.editor.getMaxSize();
                    this.editor = null;
                    (this.editor = new TextBox("", "")).setFlags(h);
                    this.editor.setMaxSize(w);
                    this.editor.addCommand(this.okButton);
                    this.editor.addCommand(this.backButton);
                    this.editor.setCommandListener(this);
                    System.out.println("input keylistener=" + this.getForm().display);
                    this.editor.setHost(this.getForm().display);
                }
                else {
                    // The reused editor is preloaded with displayText, which for type 'p' is the
                    // mask rather than the raw text. A rebuilt editor starts empty.
                    this.editor.setText(this.displayText);
                }
                // Captured before the switch, so onCommand can restore the form screen.
                this.previousScreen = disp.getCurrent();
                disp.setCurrent(this.editor);
            }
        }
    }

    @Override
    public final void readContent(final xml.XmlReader reader) throws IOException {
        final String type = reader.getAttributeValue(null, "t");
        if (type != null) {
            // Only the first character of "t" sets the mode: 'c', 'e', 'p', 'n', 'a', 's' or 't'.
            // For 't', fields 1 and 2 of the same string name the form to open and the item to
            // focus in it.
            this.inputType = (byte)type.charAt(0);
            // Any other first character still becomes inputType but changes no flags.
            switch (this.inputType) {
                case 'c': {
                    this.editor.setFlags(0);
                    super.hint = "按中间键打开输入框";
                    break;
                }
                case 'e': {
                    this.editor.setFlags(0);
                    break;
                }
                case 'p': {
                    this.editor.setFlags(0);
                    break;
                }
                case 'n': {
                    this.editor.setFlags(2);
                    break;
                }
                case 'a': {
                    // Inactive fields are not focusable (see isFocusable) and skip the input
                    // branch of handleKeys.
                    this.active = false;
                    break;
                }
                case 't': {
                    this.linkTarget = UiRenderer.getField(type, 1);
                    this.linkChild = UiRenderer.getField(type, 2);
                    break;
                }
            }
        }
        final String len = reader.getAttributeValue(null, "len");
        if (len != null) {
            this.editor.setMaxSize(Integer.parseInt(len));
        }
        this.readName(reader);
        final String i = reader.getAttributeValue(null, "id");
        if (i != null) {
            // Cast to byte, so values above 127 wrap. For example, "200" becomes -56.
            this.id = (byte)Integer.parseInt(i);
        }
        if (reader.getAttributeValue(null, "isno") != null) {
            this.alphanumOnly = true;
        }
        if (reader.getAttributeValue(null, "ic") != null) {
            this.recreateEditor = true;
        }
        final String w = reader.getAttributeValue(null, "w");
        if (w != null) {
            // Stored as given. render later applies the default of 80 when no width was set and
            // caps it at the parent's innerWidth.
            this.outerWidth = Short.parseShort(w);
        }
        final String d = reader.getAttributeValue(null, "del");
        if (d != null) {
            this.deleteAttr = d;
        }
        final String hide = reader.getAttributeValue(null, "hide");
        // Any "hide" value other than "n" hides the field.
        if (hide != null && !hide.equals("n")) {
            this.visible = false;
        }
        final String val = reader.getAttributeValue(null, "v");
        if (val != null) {
            this.value = val;
        }
        final String dis = reader.getAttributeValue(null, "s");
        if (dis != null) {
            this.displayText = dis;
        }
        final String clr = reader.getAttributeValue(null, "c");
        if (clr != null) {
            // Parsed as hexadecimal, so "ff0000" gives 16711680.
            this.color = Integer.parseInt(clr, 16);
        }
        // Most types start editing from the "s" text. Type 'p' starts from "v" and builds a mask
        // of the same length. displayText is assigned inside the loop, so an empty "v" leaves the
        // "s" text in place.
        this.buffer = new StringBuffer(this.displayText);
        if (this.inputType == 'p') {
            this.buffer = new StringBuffer(this.value);
            this.maskedBuffer = new StringBuffer();
            for (int len2 = this.buffer.length(), j = 0; j < len2; ++j) {
                this.maskedBuffer.append(Image.maskChar);
                this.displayText = this.maskedBuffer.toString();
            }
        }
        else if (this.inputType == 'n') {
            long maxNum = 0L;
            // At most 17 nines, so the largest value and one digit typed past it read as a long
            for (int k = 0; k < Math.min(this.maxLength, 17); ++k) {
                maxNum = maxNum * 10L + 1L;
            }
            this.maxValue = maxNum * 9L;
        }
        if (len != null) {
            this.maxLength = Integer.parseInt(len);
        }
        this.skipToEndTag(reader, "i");
    }

    @Override
    public final void onCommand(final Command c, final Screen s) {
        // OK validates the editor's trimmed text and stores it. Back returns without changing
        // value or displayText.
        final Display disp = Display.getDisplay(this.getForm().display.midlet);
        if (c == this.okButton) {
            final String text = this.editor.getText().trim();
            final int len = text.length();
            final StringBuffer buffer = new StringBuffer(text);
            char illegal = ' ';
            for (int i = 0; i < len; ++i) {
                if (!isValidChar(buffer.charAt(i))) {
                    illegal = buffer.charAt(i);
                    break;
                }
            }
            // The first failing character is reported. The alert is shown over s and the method
            // returns, so the editor stays current for another try.
            if (illegal != ' ' && this.alphanumOnly) {
                this.alert.setTitle("只能输入数字字母和汉字");
                this.alert.setText("您输入的内容中有非法字符“" + illegal + "”,请重新输入");
                this.alert.resetTimeout();
                disp.setAlert(this.alert, s);
                return;
            }
            if (this.inputType == 'p') {
                // Colons become full-width colons and '&' becomes '*'. For example, "a:b&c" is
                // stored as "a：b*c" and shown as "*****".
                this.value = text.replace(':', '：');
                this.value = this.value.replace('&', '*');
                this.displayText = maskString(this.value);
            }
            else if (this.inputType == 'n') {
                // Any non-digit rejects the input. Empty text passes this loop, but
                // Long.parseLong("") then throws, the exception is caught, and value and
                // displayText keep their old contents.
                for (int len2 = text.length(), j = 0; j < len2; ++j) {
                    final char ch = text.charAt(j);
                    if (!Character.isDigit(ch)) {
                        this.alert.setTitle("只能输入数字");
                        this.alert.setText("请您重新输入");
                        this.alert.resetTimeout();
                        disp.setAlert(this.alert, s);
                        return;
                    }
                }
                if (this.maxValue >= 0L) {
                    try {
                        // Long.toString drops leading zeros, so "007" is stored as "7". Text above
                        // maxValue is replaced by maxValue.
                        final long val = Long.parseLong(buffer.toString());
                        if (val > this.maxValue) {
                            this.displayText = (this.value = Long.toString(this.maxValue));
                        }
                        else {
                            this.displayText = (this.value = Long.toString(val));
                        }
                    }
                    catch (Exception ex) {}
                }
            }
            else {
                // Type 's' accepts digits only but keeps the text as typed, including leading
                // zeros. The other types accept any text.
                if (this.inputType == 's') {
                    for (int len2 = text.length(), j = 0; j < len2; ++j) {
                        final char ch = text.charAt(j);
                        if (!Character.isDigit(ch)) {
                            this.alert.setTitle("只能输入数字");
                            this.alert.setText("请您重新输入");
                            this.alert.resetTimeout();
                            disp.setAlert(this.alert, s);
                            return;
                        }
                    }
                }
                this.displayText = (this.value = text.replace(':', '：'));
                this.displayText = (this.value = this.value.replace('&', '*'));
            }
            // Returns to the screen saved by attachEditor.
            disp.setCurrent(this.previousScreen);
            this.previousScreen = null;
        }
        else if (c == this.backButton) {
            disp.setCurrent(this.previousScreen);
            this.previousScreen = null;
        }
    }

    @Override
    public final boolean containsPoint(final int x, final int y) {
        // Hit test for a pointer position. It is true only strictly inside the box last drawn at
        // originX, originY, outerWidth wide and lineHeight + 1 high.
        return x > this.originX && y > this.originY && x < this.originX + this.outerWidth && y < this.originY + Layout.lineHeight + 1;
    }

    /**
     * buffer is replaced only when its content differs from s.
     */
    public final void setValue(final String s) {
        this.value = s;
        if (!this.buffer.toString().equals(s)) {
            this.buffer = new StringBuffer(s);
        }
    }

    @Override
    public final boolean isFocusable() {
        return this.active && this.visible;
    }

    /**
     * For non-password fields buffer follows the shown text. For 'p' only maskedBuffer does, and
     * buffer keeps the raw characters.
     */
    public final void setDisplayText(final String s) {
        this.displayText = s;
        if (this.inputType != 'p') {
            this.buffer = new StringBuffer(s);
        }
        else {
            this.maskedBuffer = new StringBuffer(s);
        }
    }

    /**
     * Tests the shown text, so for type 'p' it checks the mask, which has the same length as the
     * value.
     */
    public final boolean isEmpty() {
        return this.displayText == null || this.displayText.length() == 0;
    }
}
