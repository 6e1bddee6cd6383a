package app.dispatch;

import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.internal.ViewUtils;

/**
 * Kind 16: the bottom bar's insets listener (as in material's BottomNavigationView): it pads the
 * bar's bottom, start and end by the system window insets.
 */
public final class TaskDispatcher implements ViewUtils.OnApplyWindowInsetsListener {
    public final int kind;

    public TaskDispatcher(int kind) {
        this.kind = kind;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets, ViewUtils.RelativePadding initialPadding) {
        initialPadding.bottom += insets.getSystemWindowInsetBottom();
        boolean isRtl = ViewCompat.getLayoutDirection(view) == ViewCompat.LAYOUT_DIRECTION_RTL;
        int left = insets.getSystemWindowInsetLeft();
        int right = insets.getSystemWindowInsetRight();
        initialPadding.start += isRtl ? right : left;
        initialPadding.end += isRtl ? left : right;
        initialPadding.applyToView(view);
        return insets;
    }
}
