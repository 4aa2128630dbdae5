/*
 * Button listener that passes the bar's current item to MenuBar.dispatch on each click.
 */
package javax.microedition.ui;

import android.view.View;

final class CommandClickListener implements android.view.View.OnClickListener {
	private MenuBar bar;
	
	CommandClickListener(MenuBar bar) {
		this.bar = bar;
	}
	
	@Override
	public final void onClick(final View v) {
		MenuBar.dispatch(bar.currentItem);
	}
}
