/*
 * Cleans up and reports when a popup menu closes.
 */
package app.view;

import android.os.Looper;
import android.view.View;
import android.widget.PopupMenu;

import app.bridge.EventDispatcher;

public final class MenuDismissListener implements PopupMenu.OnDismissListener {
  public MenuDismissListener(final View anchor, final PayloadRecord menu, final kotlin.jvm.internal.Ref.IntRef selection) {
    this.anchor = anchor;
    this.menu = menu;
    this.selection = selection;
  }

  @Override
  public void onDismiss(final PopupMenu popup) {
    // Removes the anchor view first, so it leaves the root even though the menu is gone.
    AppState.getRoot().removeView(anchor);
    final ProtoBuffer event = EventDispatcher.newEvent(18L, menu.sequence);
    // Sends whatever id the shared selection holds at dismissal, such as the one stored by
    // MenuItemSelector.
    event.writeSignedLong(selection.element);
    EventDispatcher.dispatch(Looper.myLooper(), event.toByteArray());
  }

  public final View anchor;

  public final kotlin.jvm.internal.Ref.IntRef selection;

  public final PayloadRecord menu;
}
