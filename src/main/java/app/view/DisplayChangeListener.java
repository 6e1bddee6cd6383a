package app.view;

import android.hardware.display.DisplayManager;
import android.view.Display;

/**
 * Refreshes the owner when its own display changes, passing false.
 */
public final class DisplayChangeListener implements DisplayManager.DisplayListener {
   public final NativeTextInput owner;

   public DisplayChangeListener(NativeTextInput owner) {
      this.owner = owner;
   }

   @Override
   public final void onDisplayAdded(int displayId) {
   }

   @Override
   public final void onDisplayChanged(int displayId) {
      NativeTextInput owner = this.owner;
      // Changes are ignored while there is no native window, and also for displays other than the
      // one showing inputView.
      if (owner.nativeWindow != 0L) {
         Display display = owner.inputView.getDisplay();
         if (display != null && displayId == display.getDisplayId()) {
            NativeTextInput.updateRefreshRate(owner, false);
         }
      }
   }

   @Override
   public final void onDisplayRemoved(int displayId) {
   }
}
