/*
 * Builds an on-screen keypad for a Form as a table of buttons: ten digit buttons with ids 0 to 9
 * and nine extra keys with ids 100 to 108. All of them share one touch listener, which turns the
 * id into a key event. Every instance joins a static list, and the first one starts a single
 * shared RepeatThread that polls that list. KeypadTouchListener writes pressedKey and repeating,
 * and the thread reads them.
 */
package javax.microedition.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.util.ArrayList;

import javax.microedition.GameCore;

final class KeypadView {
	/**
	 * Every KeypadView created, in creation order; RepeatThread iterates over this list.
	 */
	static ArrayList instances = new ArrayList();
	private boolean enabled;
	private View.OnKeyListener keyListener = new KeypadKeyListener(this);
	private View.OnTouchListener touchListener = new KeypadTouchListener(this);
	/**
	 * Key code of the button held down, or -1 when none; set by the touch listener.
	 */
	int pressedKey = -1;
	/**
	 * Volatile because the touch listener writes it on the UI thread while RepeatThread reads it
	 * on its own thread.
	 */
	volatile boolean repeating;
	private static Thread repeatThread = null;

	Form owner;
	private TableLayout layout = null;

	private KeypadView(Form owner, boolean enabled) {
		this.owner = owner;
		this.enabled = enabled;
		instances.add(this);
		// The thread is static, so only the first keypad starts it; it is given that first keypad
		// but scans all instances.
		if (repeatThread == null) {
			repeatThread = new RepeatThread(this);
			repeatThread.start();
		}
		buildLayout();
	}

	/**
	 * The flag is stored as enabled, and the layout is built at once, so getLayout returns a table
	 * straight after creation.
	 */
	public static KeypadView create(Form form, boolean useScroller) {
		return new KeypadView(form, useScroller);
	}

	private void buildLayout() {
		this.layout = new TableLayout(GameCore.activity);

		Button[] digitButtons = new Button[10];
		int digit = 0;
		while (digit < 10) {
			digitButtons[digit] = new Button(GameCore.activity);
			digitButtons[digit].setId(digit);
			digitButtons[digit].setText(String.valueOf(digit));
			digitButtons[digit].setGravity(Gravity.CENTER_HORIZONTAL);
			digitButtons[digit].setOnTouchListener(this.touchListener);
			++digit;
		}
		// keyButtons[k] gets id 100 + k. The switch covers every k from 0 to 8, so view is never null
		// at setId.
		View[] keyButtons = new View[9];
		int endId = 100 + 9;
		int id = 100;
		while (id < endId) {

			Matrix matrix;
			View view = null;
			// One play-icon bitmap is rotated to draw the arrow keys: 270 degrees for id 102, 90
			// for 103, 180 for 105, and no rotation for 106.
			Bitmap playIcon = BitmapFactory.decodeResource(GameCore.resources, android.R.drawable.ic_media_play);
			matrix = new Matrix();

			switch (id - 100) {
			case 0:
				view = new Button(GameCore.activity);
				((Button) view).setText("\u5de6\u8f6f\u952e");
				break;
			case 2:
				view = new ImageButton(GameCore.activity);
				matrix.setRotate(270);
				Bitmap bt_r270 = Bitmap.createBitmap(playIcon, 0, 0, playIcon.getWidth(),
						playIcon.getHeight(), matrix, true);
				((ImageButton) view).setImageBitmap(bt_r270);
				break;
			case 3:
				view = new ImageButton(GameCore.activity);
				matrix.setRotate(90);
				Bitmap bt_r90 = Bitmap.createBitmap(playIcon, 0, 0, playIcon.getWidth(),
						playIcon.getHeight(), matrix, true);
				((ImageButton) view).setImageBitmap(bt_r90);
				break;
			case 5:
				view = new ImageButton(GameCore.activity);
				matrix.setRotate(180);
				Bitmap bt_r180 = Bitmap.createBitmap(playIcon, 0, 0, playIcon.getWidth(),
						playIcon.getHeight(), matrix, true);
				((ImageButton) view).setImageBitmap(bt_r180);
				break;
			case 6:
				view = new ImageButton(GameCore.activity);
				((ImageButton) view).setImageResource(android.R.drawable.ic_media_play);
				break;
			case 7:
				view = new Button(GameCore.activity);
				((Button) view).setText("#");
				break;
			case 8:
				view = new Button(GameCore.activity);
				((Button) view).setText("\u53f3\u8f6f\u952e");
				break;
			case 1:
				view = new Button(GameCore.activity);
				((Button) view).setText("*");
				break;
			case 4:

				view = new Button(GameCore.activity);
				((Button) view).setText("OK");
				break;
			}
			view.setId(id);

			view.setOnTouchListener(this.touchListener);
			view.setPadding(0, 0, 0, 0);
			view.setOnFocusChangeListener(new KeypadFocusListener(this));
			keyButtons[(id - 100)] = view;

			++id;
		}
		int screenWidth = GameCore.getWidth();

		// Five columns share the screen width; on a screen 480 pixels wide, each button is 96
		// pixels wide and 40 tall.
		int nButtonWidth = screenWidth / 5;

		TableRow.LayoutParams lpRow1 = new TableRow.LayoutParams(nButtonWidth,
				40, 1.0F);
		// Each row spans the full table width.
		TableLayout.LayoutParams lpRow = new TableLayout.LayoutParams(
				TableLayout.LayoutParams.MATCH_PARENT, 40, 1.0F);

		// The first three rows hold five buttons each and place the arrows around OK in the middle
		// column: id 102 above it, 105 to the left, 106 to the right, 103 below.
		TableRow row1 = new TableRow(GameCore.activity);
		row1.addView(digitButtons[1], lpRow1);
		row1.addView(digitButtons[2], lpRow1);
		row1.addView(keyButtons[2], lpRow1);
		row1.addView(digitButtons[3], lpRow1);
		row1.addView(digitButtons[4], lpRow1);
		this.layout.addView(row1, lpRow);

		TableRow row2 = new TableRow(GameCore.activity);
		row2.addView(digitButtons[5], lpRow1);
		row2.addView(keyButtons[5], lpRow1);
		row2.addView(keyButtons[4], lpRow1);
		row2.addView(keyButtons[6], lpRow1);
		row2.addView(digitButtons[6], lpRow1);
		this.layout.addView(row2, lpRow);

		TableRow row3 = new TableRow(GameCore.activity);
		row3.addView(digitButtons[7], lpRow1);
		row3.addView(digitButtons[8], lpRow1);
		row3.addView(keyButtons[3], lpRow1);
		row3.addView(digitButtons[9], lpRow1);
		row3.addView(digitButtons[0], lpRow1);
		this.layout.addView(row3, lpRow);

		// The last row holds only four keys: ids 100, 101 with '*', 107 with '#', and 108.
		TableRow row4 = new TableRow(GameCore.activity);
		row4.addView(keyButtons[0], lpRow1);
		row4.addView(keyButtons[1], lpRow1);
		row4.addView(keyButtons[7], lpRow1);
		row4.addView(keyButtons[8], lpRow1);
		this.layout.addView(row4, lpRow);

		this.layout.setBackgroundColor(Color.LTGRAY);
		// Key events on the table go through KeypadKeyListener to the form's content.
		this.layout.setOnKeyListener(this.keyListener);
	}

	/**
	 * TableLayout is a LinearLayout subclass, so the table is returned as is.
	 */
	final LinearLayout getLayout() {
		return this.layout;
	}
}
