package javax.microedition.ui;

import android.view.MenuItem;

final class MenuClickListener implements MenuItem.OnMenuItemClickListener {
	private MenuBar screen;
	
	MenuClickListener(MenuBar s) {
		screen = s;
	}
	
	@Override
	public final boolean onMenuItemClick(final MenuItem item) {
		MenuBar.handleMenuItem(screen, item);
		// Returning false lets Android carry on with its own handling of the click.
		return false;
	}
}
