/*
 * Adapts a yes or no answer into Android's geolocation callback for one origin.
 */
package app.view;

import android.webkit.GeolocationPermissions;

/** Tells the page whether the origin may use location. */
public final class GeolocationPermissionCallback implements kotlin.jvm.functions.Function1<Boolean, kotlin.Unit> {
  public GeolocationPermissionCallback(final String origin, final GeolocationPermissions.Callback callback) {
    this.callback = callback;
    this.origin = origin;
  }

  @Override
  public kotlin.Unit invoke(final Boolean granted) {
    // The third argument is false, so Android does not keep the answer for later requests from
    // this origin.
    callback.invoke(origin, granted, false);
    return kotlin.Unit.INSTANCE;
  }

  public final GeolocationPermissions.Callback callback;

  public final String origin;
}
