/*
 * Menu item listener that forwards the bar and the clicked item to MenuBar.handleMenuItem, then
 * returns false.
 */
package javax.microedition.ui;

import android.view.MenuItem;

final class MenuClickListener implements MenuItem.OnMenuItemClickListener {
	private MenuBar bar;
	
	MenuClickListener(MenuBar bar) {
		this.bar = bar;
	}
	
	@Override
	public final boolean onMenuItemClick(final MenuItem item) {
		MenuBar.handleMenuItem(bar, item);
		return false;
	}
}
