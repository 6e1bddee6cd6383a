/*
 * Sends every link a page tries to open to the native side before anything loads.
 */
package app.view;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import dev.mygo.MyGoNative;

public final class NavigationInterceptor extends WebViewClient {
  public NavigationInterceptor(final WebPlatformView host, final boolean openExternally) {
    this.host = host;
    this.openExternally = openExternally;
  }

  @Override
  public boolean shouldOverrideUrlLoading(final WebView v, final WebResourceRequest r) {
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(v, "v");
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(r, "r");
    final String url = r.getUrl().toString();

    final ProtoBuffer request = new ProtoBuffer();
    // Event kind 26 carries the view's native id, the URL and the external flag, in the order the
    // native side reads them.
    request.writeVarint(26L);
    request.writeSignedLong(host.nativeId);
    request.writeString(url);
    request.writeBoolean(openExternally);
    final byte[] response = MyGoNative.event(request.toByteArray(), kotlin.jvm.internal.Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper()));

    // A null reply counts as not allowed.
    final ProtoBuffer reply = response != null ? new ProtoBuffer(response) : null;
    final boolean allow = reply != null ? reply.readBoolean() : false;

    // Unless the native side took the URL, open it outside the app.
    if (!allow && openExternally) {
      try {
        // Prefers the current activity, falling back to the host's context. Any failure to start a
        // viewer, such as no app for the link, is ignored.
        final Context target = AppState.activity != null ? AppState.activity : host.context;
        target.startActivity(new Intent(Intent.ACTION_VIEW, r.getUrl()));
      } catch (final Exception e) {
      }
    }

    // Every intercepted navigation destroys this WebView and returns true, so it never loads the
    // URL itself.
    v.destroy();
    return true;
  }

  public final WebPlatformView host;

  public final boolean openExternally;
}
