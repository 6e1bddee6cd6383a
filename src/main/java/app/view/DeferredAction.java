/*
 * Runs one of three deferred jobs chosen by mode, as a Runnable that callers post to a thread;
 * PageRouter posts mode 2 to the root view to refresh which page stack or tab layout shows. Mode 0
 * reapplies the night-mode override to the current activity, or dispatches an event when there is
 * none. Mode 1 calls Native.releaseLoop, and any other mode runs the visibility pass.
 */
package app.view;

import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;

import app.bridge.EventDispatcher;
import dev.mygo.MyGoActivity;
import dev.mygo.Native;

public final class DeferredAction implements Runnable {
    public final int mode;

    public DeferredAction(int mode) {
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                MyGoActivity activity = AppState.activity;
                if (activity != null) {
                    if (AppState.applyNightModeOverride(activity)) {
                        // A copy of the current configuration is passed, and only when
                        // applyNightModeOverride returns true.
                        activity.onConfigurationChanged(new Configuration(activity.getResources().getConfiguration()));
                    }
                } else {
                    // With no activity, a one-varint message goes instead to the calling thread's
                    // looper.
                    ProtoBuffer message = new ProtoBuffer();
                    message.writeVarint(4L);
                    EventDispatcher.dispatch(Looper.myLooper(), message.toByteArray());
                }
                return;
            }
            case 1: {
                Native.releaseLoop();
                return;
            }
            default: {
                // Only the topmost page stack or tab layout stays visible.
                int last = AppState.getRoot().getChildCount() - 1;
                // An empty root gives last = -1 and skips the loop.
                if (last >= 0) {
                    int index = 0;
                    while (true) {
                        View child = AppState.getRoot().getChildAt(index);
                        // Other children are untouched; when the last child is neither type, every
                        // stack and tab layout is hidden. INVISIBLE, not GONE, so hidden ones keep
                        // their layout.
                        if (child instanceof PageStackLayout || child instanceof TabbedNavLayout) {
                            child.setVisibility(index == last ? View.VISIBLE : View.INVISIBLE);
                        }
                        if (index == last) {
                            return;
                        }
                        index++;
                    }
                }
                return;
            }
        }
    }
}
