/*
 * Pre-draw listener that keeps a NativeTextInput's surface on screen only while its container is
 * shown. Before each draw it sets the surface's translationX to 0 or to 100000 pixels, writing it
 * only when the value differs.
 */
package app.view;

import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;

public final class OffscreenPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
   public final NativeTextInput owner;


   public OffscreenPreDrawListener(NativeTextInput owner) {
      this.owner = owner;
   }

   // moves the surface far off screen while its container is not shown
   @Override
   public final boolean onPreDraw() {
      NativeTextInput input = this.owner;
      View container = input.container;
      SurfaceView surface = input.inputView;
      byte factor;
      if (container.isShown()) {
         factor = 0;
      } else {
         factor = 100;
      }

      // Either 0 * 1000 = 0 or 100 * 1000 = 100000, far past any screen edge.
      float offset = (float)(factor * 1000);
      if (surface.getTranslationX() != offset) {
         surface.setTranslationX(offset);
      }

      // Returning true lets the current draw pass go ahead.
      return true;
   }
}
