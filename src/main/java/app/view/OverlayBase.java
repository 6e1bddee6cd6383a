/*
 * Base for an overlay page backed by a target view, which reports the view's size, display density
 * and system-inset overlap to native code as an event with id 10 for nativeId. sendMetrics
 * computes these values, using the root view's size when the target has none yet, and dispatches
 * only when they differ from the last values sent. computeInsets walks the target's ancestors up
 * to the root to find its offset and compares it with AppState's current and initial insets.
 * onResized and onTabSelected both end in sendMetrics, while subclasses supply the view and apply
 * the background.
 */
package app.view;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewParent;

import app.bridge.EventDispatcher;

import java.util.Arrays;

public abstract class OverlayBase {
   /**
    * Last values sent; null until the first send, so the first call with a laid-out root always
    * dispatches.
    */
   public double[] metrics;
   public int windowColor;
   public NativeTextInput owner;
   public final Context context;
   public final long nativeId;

   public OverlayBase(Context context, long nativeId) {
      this.context = context;
      this.nativeId = nativeId;
   }

   public void tearDown() {
   }

   // Distances by which the system insets still overlap the target view: top, left, bottom, right and the initial bottom inset.
   public final int[] computeInsets() {
      View root = AppState.getRoot();
      View current = this.getTargetView();
      int left = 0;
      int top = 0;

      // Summing getLeft and getTop up the parent chain gives the view's offset within the root;
      // the walk stops at the root or at a parent that is not a View.
      while (current != null && current != root) {
         left += current.getLeft();
         top += current.getTop();
         ViewParent parent = current.getParent();
         if (parent instanceof View) {
            current = (View) parent;
            continue;
         }
         current = null;
      }

      int width;
      // A view that has not been laid out reports 0, so the root size stands in.
      if (this.getTargetView().getWidth() > 0) {
         width = this.getTargetView().getWidth();
      } else {
         width = root.getWidth();
      }

      int height;
      if (this.getTargetView().getHeight() > 0) {
         height = this.getTargetView().getHeight();
      } else {
         height = root.getHeight();
      }

      int[] insets = new int[5];
      androidx.core.graphics.Insets currentInsets = AppState.currentInsets;
      // Gaps between the view's bottom and right edges and the root's edges. E.g. root height 2000
      // and a view of height 1800 at top 100 give bottomGap 100; a bottom inset of 150 then
      // overlaps the view by 50.
      int bottomGap = root.getHeight() - (height + top);
      int rightGap = root.getWidth() - (width + left);
      insets[0] = Math.max(0, currentInsets.top - top);
      insets[1] = Math.max(0, currentInsets.left - left);
      insets[2] = Math.max(0, currentInsets.bottom - bottomGap);
      insets[3] = Math.max(0, currentInsets.right - rightGap);
      insets[4] = Math.max(0, AppState.initialInsets.bottom - bottomGap);
      return insets;
   }

   public abstract View getTargetView();

   public abstract void setBackground(int color);

   public void onResized() {
      this.sendMetrics();
   }

   /** Called when the tab holding this page is selected; the page may have been hidden until now. */
   public void onTabSelected() {
      this.onResized();
   }

   public final void sendMetrics() {
      View root = AppState.getRoot();
      // Nothing is sent before the root has a width, that is, before it has been laid out.
      if (root.getWidth() != 0) {
         double density = AppState.getAppContext().getResources().getDisplayMetrics().density;
         int width;
         if (this.getTargetView().getWidth() > 0) {
            width = this.getTargetView().getWidth();
         } else {
            width = root.getWidth();
         }

         int height;
         if (this.getTargetView().getHeight() > 0) {
            height = this.getTargetView().getHeight();
         } else {
            height = root.getHeight();
         }

         int[] insets;
         if (this.owner != null) {
            // With an owner set, all five insets are reported as zero instead of being computed.
            insets = new int[5];
         } else {
            insets = this.computeInsets();
         }

         // Size, density and the five insets, converted to density-independent units.
         double[] values = new double[]{width / density, height / density, density, insets[0] / density, insets[1] / density, insets[2] / density, insets[3] / density, insets[4] / density};
         // Unchanged values produce no event.
         if (this.metrics == null || !Arrays.equals(this.metrics, values)) {
            this.metrics = values;
            // The eight doubles are written in the same order as values; the reader must expect
            // this layout.
            ProtoBuffer writer = EventDispatcher.newEvent(10L, this.nativeId);
            writer.writeDouble(values[0]);
            writer.writeDouble(values[1]);
            writer.writeDouble(values[2]);
            writer.writeDouble(values[3]);
            writer.writeDouble(values[4]);
            writer.writeDouble(values[5]);
            writer.writeDouble(values[6]);
            writer.writeDouble(values[7]);
            // Dispatched on the calling thread's looper.
            EventDispatcher.dispatch(Looper.myLooper(), writer.toByteArray());
         }
      }

   }
}
