/*
 * Runs one of several toolbar actions, chosen by kind, on a payload given at construction.
 */
package app.view;

import android.os.Looper;
import android.view.View;

import app.bridge.EventDispatcher;

/** Toolbar callbacks selected by kind. */
public final class ToolbarAction implements kotlin.jvm.functions.Function0<Object> {
  public ToolbarAction(final int kind, final Object payload) {
    this.kind = kind;
    this.payload = payload;
  }

  @Override
  public Object invoke() {
    final OverlayBase overlay;
    switch (kind) {
      case 1:
        overlay = (OverlayBase) payload;
        final TabRecord record = PageRouter.pageCounts.get(overlay.nativeId);
        // A missing record counts as depth 1, which sends nothing.
        final int level = record != null ? record.count : 1;
        // A depth of 3 sends event 21 with 2, the count of pages below the top. A depth of 1 or
        // less sends nothing.
        if (level > 1) {
          final ProtoBuffer event = EventDispatcher.newEvent(21L, overlay.nativeId);
          event.writeSignedLong(level - 1);
          EventDispatcher.dispatch(Looper.myLooper(), event.toByteArray());
        }
        break;
      case 0:
      case 2:
        overlay = (OverlayBase) payload;
        // Kinds 0 and 2 share this path and pop the top page.
        PageRouter.popPage(overlay, true);
        break;
      // Any other kind returns the payload cast to View instead of Unit.
      default: return (View) payload;
    }

    return kotlin.Unit.INSTANCE;
  }

  public final Object payload;

  public final int kind;
}
