package app.view;

import android.os.Looper;
import android.view.View;

import app.bridge.EventDispatcher;

/** Toolbar callbacks selected by kind. */
public final class ToolbarAction implements q2.a_2 {
  public ToolbarAction(final int kind, final Object payload) {
    this.kind = kind;
    this.payload = payload;
  }

  @Override
  public Object a() {
    final OverlayBase overlay;
    switch (kind) {
      case 1:
        overlay = (OverlayBase) payload;
        final PageStack stack = (PageStack) PageRouter.pageCounts.get(overlay.nativeId);
        // A missing stack counts as depth 1, which sends nothing.
        final int level = stack != null ? stack.depth : 1;
        if (level > 1) {
          // Event 21 carries the new depth, one less than the current.
          final ProtoBuffer event = EventDispatcher.newEvent(21L, overlay.nativeId);
          event.writeSignedLong(level - 1);
          EventDispatcher.dispatch(Looper.myLooper(), event.toByteArray());
        }
        break;
      case 0:
      case 2:
        overlay = (OverlayBase) payload;
        PageRouter.popPage(overlay, true);
        break;
      // Other kinds return the payload view instead of the unit value.
      default: return (View) payload;
    }

    return g2.h_2.c;
  }

  public final Object payload;

  public final int kind;
}
