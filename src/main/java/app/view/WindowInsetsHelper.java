/*
 * Static wrappers around platform window-inset, accessibility and surface APIs: each builds an
 * object or makes a single call with the given arguments, returns what the platform returns, and
 * adds no logic. noop does nothing.
 */
package app.view;

import android.graphics.Insets;
import android.view.Surface;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.Interpolator;

public abstract class WindowInsetsHelper {

   public static android.view.WindowInsetsAnimation.Bounds createBounds(Insets lowerBound, Insets upperBound) {
      return new android.view.WindowInsetsAnimation.Bounds(lowerBound, upperBound);
   }

   public static WindowInsetsAnimation createAnimation(int typeMask, Interpolator interpolator, long durationMillis) {
      return new WindowInsetsAnimation(typeMask, interpolator, durationMillis);
   }

   public static AccessibilityEvent createAccessibilityEvent(int eventType) {
      return new AccessibilityEvent(eventType);
   }

   public static void noop() {
   }

   public static void setFrameRate(Surface surface, float frameRate) {
      // The requested rate is passed with FRAME_RATE_COMPATIBILITY_DEFAULT as its compatibility.
      surface.setFrameRate(frameRate, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
   }

   public static void setInsets(WindowInsets.Builder builder, int typeMask, Insets insets) {
      builder.setInsets(typeMask, insets);
   }
}
