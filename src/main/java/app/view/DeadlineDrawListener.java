/*
 * Pre-draw listener that suppresses drawing of a view until AppState.initialized is set or the
 * uptime clock reaches deadlineMillis, then removes itself so later frames draw normally.
 */
package app.view;

import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;

public final class DeadlineDrawListener implements ViewTreeObserver.OnPreDrawListener {
   /**
    * Compared against SystemClock.uptimeMillis, so it must be in that time base and not wall-clock
    * time.
    */
   public final long deadlineMillis;
   public final View view;

   public DeadlineDrawListener(long deadlineMillis, View view) {
      this.deadlineMillis = deadlineMillis;
      this.view = view;
   }

   // Holds back drawing until the app is initialized or the deadline has passed.
   @Override
   public final boolean onPreDraw() {
      boolean ready;
      if (AppState.initialized || SystemClock.uptimeMillis() >= this.deadlineMillis) {
         ready = true;
      } else {
         ready = false;
      }

      if (ready) {
         // Removal happens only once drawing is allowed; while onPreDraw returns false the
         // listener stays registered and is asked again on the next frame.
         this.view.getViewTreeObserver().removeOnPreDrawListener(this);
      }

      return ready;
   }
}
