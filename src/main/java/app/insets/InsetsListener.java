package app.insets;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import app.view.AppState;
import app.view.PageRouter;

/**
 * Kind 6, on the root: keeps the system insets in AppState (currentInsets with the keyboard,
 * initialInsets without it), re-pads the page toolbars and lets every window re-send its metrics.
 * The insets are passed on so the children (the tab bar) see them too.
 */
public final class InsetsListener implements OnApplyWindowInsetsListener {
    public final int kind;

    public InsetsListener(int kind) {
        this.kind = kind;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        int bars = WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout();
        AppState.currentInsets = insets.getInsets(bars | WindowInsetsCompat.Type.ime());
        AppState.initialInsets = insets.getInsets(bars);
        PageRouter.applyInsets();
        return insets;
    }
}
