/*
 * Click listener that opens the context menu of the bar's menu button on each click.
 */
package javax.microedition.ui;

import android.view.View;

final class ShowMenuClickListener implements android.view.View.OnClickListener {
	private MenuBar bar;

	ShowMenuClickListener(MenuBar bar) {
		this.bar = bar;
	}
	
	@Override
	public final void onClick(View view) {
		bar.menuButton.showContextMenu();
	}
	
}
