/*
 * Fills a context menu from the bar's items, then a cancel entry, then the bar's menuItems,
 * skipping null commands and those of type 7. Every entry shares one group id and the bar's
 * itemClickListener.
 */
package javax.microedition.ui;

import android.view.ContextMenu;
import android.view.View;

import java.util.Iterator;

/**
 * <code>ContextMenuBuilder</code> builds the context menu for the <code>MenuBar</code>.
 */
final class ContextMenuBuilder implements View.OnCreateContextMenuListener {
	private MenuBar bar;
	
	ContextMenuBuilder(MenuBar bar) {
		this.bar = bar;
	}
	
	@Override
	public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// When items is null the menu is neither cleared nor filled, and menuItems is skipped as
		// well.
		if (bar.items != null) {
			menu.clear();
			
			boolean addedAny = false;
			
			Iterator iterator = bar.items.iterator();
			while (iterator.hasNext()) {
				Command command = ((Command) iterator.next());

				if (command != null && command.commandType != 7) {
					// The item id comes from computeHash, which also stores the hash in the
					// command; priority sets the order.
					menu.add(16773121, command.computeHash(), command.priority, command.label)
					.setOnMenuItemClickListener(bar.itemClickListener);
					addedAny = true;
				}
			}

			// Cancel is added only if a command from items was added; entries from menuItems do
			// not count.
			if (addedAny) {
				menu.add(16773121, MenuBar.cancelItem.computeHash(), MenuBar.cancelItem.priority, MenuBar.cancelItem.label)
					.setOnMenuItemClickListener(bar.itemClickListener);
			}
			
			if (bar.menuItems.size() > 0) {
				iterator = bar.menuItems.iterator();
				while (iterator.hasNext()) {
					Command command = ((Command) iterator.next());

					if (command != null && command.commandType != 7) {
						menu.add(16773121, command.computeHash(), command.priority, command.label)
						.setOnMenuItemClickListener(bar.itemClickListener);
					}
				}
			}
		}
	}

}
