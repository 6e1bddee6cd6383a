/*
 * Concrete overlay that wraps a view given at construction, returning it as the target for metrics
 * and insets and applying background colors directly to it.
 */
package app.view;

import android.content.MutableContextWrapper;
import android.view.View;

public final class OverlayImpl extends OverlayBase {
   public final View targetView;

   public OverlayImpl(MutableContextWrapper context, long nativeId, View targetView) {
      super(context, nativeId);
      this.targetView = targetView;
   }

   @Override
   public final View getTargetView() {
      return this.targetView;
   }

   @Override
   public final void setBackground(int color) {
      this.targetView.setBackgroundColor(color);
   }
}
