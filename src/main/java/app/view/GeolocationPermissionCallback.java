package app.view;

import android.webkit.GeolocationPermissions;

/** Tells the page whether the origin may use location. */
public final class GeolocationPermissionCallback implements q2.l_2 {
  public GeolocationPermissionCallback(final String origin, final GeolocationPermissions.Callback callback) {
    this.callback = callback;
    this.origin = origin;
  }

  @Override
  public Object g(final Object granted) {
    // The final false means the choice is not retained, so the page asks again on its next
    // request.
    callback.invoke(origin, (Boolean) granted, false);
    return g2.h_2.c;
  }

  public final GeolocationPermissions.Callback callback;

  public final String origin;
}
