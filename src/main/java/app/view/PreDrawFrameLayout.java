/*
 * A FrameLayout that adds the session's offscreenListener as a pre-draw listener when attached,
 * only below API 31. The listener is removed on detach on every API level.
 */
package app.view;

import android.content.Context;
import android.os.Build;
import android.widget.FrameLayout;

public final class PreDrawFrameLayout extends FrameLayout {
    public final NativeTextInput session;

    public PreDrawFrameLayout(final Context context, final NativeTextInput session) {
        super(context);
        this.session = session;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            final var observer = getViewTreeObserver();
            observer.addOnPreDrawListener(session.offscreenListener);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        final var observer = getViewTreeObserver();
        observer.removeOnPreDrawListener(session.offscreenListener);
        super.onDetachedFromWindow();
    }
}
