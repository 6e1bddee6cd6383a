package app.view;

import android.os.Looper;
import android.view.View;
import android.widget.PopupMenu;

import app.bridge.EventDispatcher;

public final class MenuDismissListener implements PopupMenu.OnDismissListener {
  public MenuDismissListener(final View anchor, final PayloadRecord record, final kotlin.jvm.internal.Ref.IntRef identifier) {
    this.anchor = anchor;
    session = record;
    selection = identifier;
  }

  @Override
  public void onDismiss(final PopupMenu p) {
    // Remove the anchor from the root before reporting.
    AppState.getRoot().removeView(anchor);
    final ProtoBuffer event = EventDispatcher.newEvent(18L, session.sequence);
    // Event 18 carries the chosen id; if nothing was clicked, it is whatever selection held
    // before.
    event.writeSignedLong(selection.element);
    EventDispatcher.dispatch(Looper.myLooper(), event.toByteArray());
  }

  public final View anchor;

  public final kotlin.jvm.internal.Ref.IntRef selection;

  public final PayloadRecord session;
}
