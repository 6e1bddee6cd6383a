/*
 * Tracks a FrameLayout's visibility, bounds and item rectangles for an overlay owner. setVisible
 * switches the container between visible and gone. When the owner is a WebPlatformView with
 * blockPopups set, it also resumes or pauses that WebView to match.
 */
package app.view;

import android.graphics.Rect;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class WebContainer {
    /**
     * Null until the first setVisible call, so that first call always takes effect.
     */
    public Boolean visible;
    public final OverlayBase owner;
    public final FrameLayout container;
    public Rect bounds;
    public List<Rect> items;

    public WebContainer(OverlayBase owner, FrameLayout container) {
        this.owner = owner;
        this.container = container;
        this.bounds = new Rect();
        this.items = CollectionsKt.emptyList();
    }

    public final void setVisible(boolean visible) {
        // A repeated call with the same value returns early, so the WebView is never paused or
        // resumed twice in a row.
        if (Intrinsics.areEqual(this.visible, Boolean.valueOf(visible))) {
            return;
        }
        this.visible = Boolean.valueOf(visible);
        // GONE rather than INVISIBLE, so a hidden container also gives up its layout space.
        this.container.setVisibility(visible ? View.VISIBLE : View.GONE);
        WebPlatformView webPlatformView = this.owner instanceof WebPlatformView ? (WebPlatformView) this.owner : null;
        if (webPlatformView != null) {
            WebView webView = webPlatformView.webView;
            if (webPlatformView.blockPopups) {
                if (visible) {
                    webView.onResume();
                } else {
                    webView.onPause();
                }
            }
        }
    }
}
