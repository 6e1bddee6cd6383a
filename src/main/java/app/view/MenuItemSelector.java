/*
 * Records which popup menu item was clicked.
 */
package app.view;

import android.view.MenuItem;
import android.widget.PopupMenu;

/** Stores the id of the chosen item. */
public final class MenuItemSelector implements PopupMenu.OnMenuItemClickListener {
  public MenuItemSelector(final kotlin.jvm.internal.Ref.IntRef selection) {
    this.selection = selection;
  }

  @Override
  public boolean onMenuItemClick(final MenuItem item) {
    // Overwrites any earlier choice, so the last click wins.
    selection.element = item.getItemId();
    // True marks the click as handled.
    return true;
  }

  public final kotlin.jvm.internal.Ref.IntRef selection;
}
