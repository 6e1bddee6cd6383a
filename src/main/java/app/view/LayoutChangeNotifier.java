package app.view;

import android.view.View;

/**
 * Re-sends window metrics when a view's size changes. Kind 0 watches one page's target view; the
 * root's listener (no arguments) re-sends them for every window.
 */
public final class LayoutChangeNotifier implements View.OnLayoutChangeListener {
    public final int kind;
    public final OverlayBase page;

    public LayoutChangeNotifier() {
        this(1, null);
    }

    public LayoutChangeNotifier(int kind, OverlayBase page) {
        this.kind = kind;
        this.page = page;
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (right - left == oldRight - oldLeft && bottom - top == oldBottom - oldTop) {
            return;
        }
        if (this.kind == 0) {
            this.page.onResized();
            return;
        }
        for (OverlayBase window : AppState.windows.values()) {
            window.onResized();
        }
    }
}
