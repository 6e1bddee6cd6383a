package app.view;

import android.view.MenuItem;
import android.widget.PopupMenu;

/** Stores the id of the chosen item. */
public final class MenuItemSelector implements PopupMenu.OnMenuItemClickListener {
  public MenuItemSelector(final r2.i_2 identifier) {
    selection = identifier;
  }

  @Override
  public boolean onMenuItemClick(final MenuItem item) {
    selection.a = item.getItemId();
    // Returning true consumes the click; the id is only stored here, not sent.
    return true;
  }

  public final r2.i_2 selection;
}
