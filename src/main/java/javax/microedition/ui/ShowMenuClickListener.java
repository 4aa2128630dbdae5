package javax.microedition.ui;

import android.view.View;

final class ShowMenuClickListener implements android.view.View.OnClickListener {
	private MenuBar screen;

	ShowMenuClickListener(MenuBar s) {
		screen = s;
	}
	
	@Override
	public final void onClick(View view) {
		// Opens the menu button's context menu rather than an options menu.
		screen.menuButton.showContextMenu();
	}
	
}
