/*
 * Builds a screen's two-button command bar and routes chosen commands to their owners. init must
 * run first, because it creates the bar and both buttons that setItems, refresh and updateButtons
 * use. updateButtons sorts the command list: a type-7 command takes the left button, and any other
 * type turns on the menu button and its context menu. When a context menu item is clicked,
 * handleMenuItem matches its id against each command's computeHash, and dispatch sends the command
 * to its TextBox or Form owner.
 */
package javax.microedition.ui;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.GameCore;

final class MenuBar {
	/**
	 * A click on the menu entry whose id equals this command's hash runs no command.
	 */
	static final Command cancelItem = new Command("\u53d6\u6d88", 3, 0, (byte) 0);
	/**
	 * The type-7 command last seen by updateButtons, whose label is shown on the left button.
	 */
	Command currentItem;
	private Button leftButton;
	Button menuButton;
	Vector items;
	/**
	 * Extra commands searched after items; if this vector is not empty, the menu button stays on
	 * even with no menu-type items.
	 */
	Vector menuItems = new Vector(3);

	private View.OnCreateContextMenuListener contextMenuListener = new ContextMenuBuilder(this);
	private LinearLayout bar;
	private Handler handler;

	private static GradientDrawable gradient;

	protected MenuItem.OnMenuItemClickListener itemClickListener = new MenuClickListener(
			this);

	public MenuBar() {
	}

	final void updateButtons() {
		// Both buttons start out blank and disabled, so a command dropped from items leaves no
		// stale label behind.
		disableButtons();
		// Create Enumeration on commands vector

		Enumeration commands = this.items.elements();

		boolean hasMenuCommands = false;
		boolean hasLeftCommand = false;
		while (commands.hasMoreElements()) {
			Command cmd = (Command) commands.nextElement();

			if (cmd == null)
				continue;
			// When several type-7 commands are present, the last one in the vector takes the left
			// button and currentItem.
			switch (cmd.commandType) {
			case 7:
				// Enabling does not restore the focusability that disableButtons cleared, so the
				// button stays non-focusable.
				this.leftButton.setEnabled(true);
				this.leftButton.setClickable(true);
				this.leftButton.setText(cmd.label);
				this.currentItem = cmd;
				this.leftButton.setOnClickListener(new CommandClickListener(
						this));

				hasLeftCommand = true;
				break;
			default:
				hasMenuCommands = true;

				break;
			}
		}
		// For example, items holding only a type-7 command, together with an empty menuItems,
		// leave the menu button disabled and unregistered.
		if (hasMenuCommands || this.menuItems.size() > 0) {
			this.menuButton.setText("\u83dc\u5355");
			this.menuButton.setEnabled(true);
			this.menuButton.setClickable(true);

			GameCore.activity.registerForContextMenu(this.menuButton);

			this.menuButton.setOnClickListener(new ShowMenuClickListener(this));
			this.menuButton.setOnCreateContextMenuListener(this.contextMenuListener);
		} else {
			this.menuButton.setEnabled(false);
			GameCore.activity.unregisterForContextMenu(this.menuButton);
		}
		if (hasLeftCommand)
			GameCore.activity.registerForContextMenu(this.leftButton);
		else {
			GameCore.activity.unregisterForContextMenu(this.leftButton);
		}
	}

	private void disableButtons() {
		this.menuButton.setEnabled(false);
		this.menuButton.setFocusable(false);
		this.menuButton.setFocusableInTouchMode(false);
		this.leftButton.setEnabled(false);
		this.leftButton.setFocusable(false);
		this.leftButton.setFocusableInTouchMode(false);
		this.leftButton.setText("");
		this.menuButton.setText("");
	}

	final void init() {
		this.bar = new LinearLayout(GameCore.activity);

		this.handler = new MenuBarHandler(this);

		this.bar.setOrientation(LinearLayout.HORIZONTAL);
		this.leftButton = new Button(GameCore.activity);
		this.menuButton = new Button(GameCore.activity);
		this.menuButton.setCompoundDrawablePadding(0);
		this.leftButton.setCompoundDrawablePadding(0);
		this.leftButton.setPadding(this.leftButton.getPaddingLeft(), 0,
				this.leftButton.getPaddingRight(), 0);
		this.menuButton.setPadding(this.menuButton.getPaddingLeft(), 0,
				this.menuButton.getPaddingRight(), 0);

		// Runs once both buttons exist; it also clears their default text.
		disableButtons();

		// Both buttons share this weight of 1, so they split spare width equally.
		LinearLayout.LayoutParams lpLeft = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, 36, 1.0F);

		// Each button is 36 high with weight 1, so the two split the bar's width; the left label
		// hugs the left edge and the menu label the right.
		this.leftButton.setGravity(Gravity.LEFT | Gravity.CENTER);
		this.leftButton.setHeight(36);
		this.bar.addView(this.leftButton, lpLeft);
		this.menuButton.setGravity(Gravity.RIGHT | Gravity.CENTER);
		this.menuButton.setHeight(36);
		this.bar.setBackgroundColor(Color.LTGRAY);
		this.bar.addView(this.menuButton, lpLeft);
		this.leftButton.setFocusable(false);
		this.menuButton.setFocusable(false);
		this.bar.setPadding(0, 0, 0, 0);
	}

	/**
	 * A null vector becomes an empty one, so later loops over items never meet null.
	 */
	final void setItems(Vector items) {
		if (items != null)
			this.items = items;
		else
			this.items = new Vector();
		this.menuButton.setEnabled(this.items.size() > 0);
		refresh();
	}

	final void refresh() {
		// A null or empty items vector leaves the buttons as they are.
		if ((this.items == null) || (this.items.size() <= 0))
			return;
		try {
			updateButtons();
		} catch (Exception e) {
			// A failure while updating the buttons becomes message 1 on MenuBarHandler instead of
			// propagating to the caller.
			this.handler.sendEmptyMessage(1);
		}
	}

	public final View getView() {
		return this.bar;
	}

	static {
		// A gradient running from red at the top to yellow at the bottom, shared by every bar.
		int[] clrs = { Color.RED, Color.YELLOW };
		gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				clrs);
	}

	// Finds the command with the clicked item's id, first among the items, then among the menu items
	static void handleMenuItem(MenuBar bar, MenuItem item) {
		// The id of a context menu item is the hash of the command it was built from.
		int itemId = item.getItemId();
		// The cancel item's id ends the search with no dispatch.
		if (itemId == cancelItem.computeHash()) {
			return;
		}
		for (Object o : bar.items) {
			Command cmd = (Command) o;
			// Null and ownerless commands are skipped, so a later match in menuItems can still be
			// dispatched.
			if (cmd != null && cmd.computeHash() == itemId && cmd.owner != null) {
				dispatch(cmd);
				return;
			}
		}
		for (Object o : bar.menuItems) {
			Command cmd = (Command) o;
			if (cmd != null && cmd.computeHash() == itemId && cmd.owner != null) {
				dispatch(cmd);
				return;
			}
		}
	}

	/**
	 * Only TextBox and Form owners are acted on; Item owners and any other type get nothing.
	 */
	static void dispatch(Command cmd) {
		Object owner = cmd.owner;
		if (owner == null) {
			return;
		}

		if (!(owner instanceof Item)) {
			if ((owner instanceof TextBox)) {
				((TextBox) owner).window.commandListener.onCommand(
						cmd, (TextBox) owner);
			} else if ((owner instanceof Form)) {
				Form form = (Form) owner;
				form.content.notifyCommand(cmd);
			}
		}
	}
}
