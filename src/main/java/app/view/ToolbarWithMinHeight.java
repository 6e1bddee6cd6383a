package app.view;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.appbar.MaterialToolbar;

/**
 * A page toolbar. Its top padding is the status-bar inset (PageRouter.applyInsets), and it still
 * measures at least its minimum height (the action-bar height) below that padding.
 */
public final class ToolbarWithMinHeight extends MaterialToolbar {
    public ToolbarWithMinHeight(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getSuggestedMinimumHeight() {
        return super.getSuggestedMinimumHeight() + getPaddingTop();
    }
}
