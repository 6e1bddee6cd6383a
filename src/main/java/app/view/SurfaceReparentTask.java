package app.view;

import android.graphics.PixelFormat;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public final class SurfaceReparentTask implements Runnable {
   public final int kind;
   public final NativeTextInput owner;


   public SurfaceReparentTask(NativeTextInput owner, int kind) {
      this.kind = kind;
      this.owner = owner;
   }

   @Override
   public final void run() {
      // Kind 0 releases the owner's queued redraw callbacks. Any other kind puts the surface on top with a translucent
      // format and re-adds it to fill the container.
      switch (this.kind) {
         case 0:
            this.owner.flushPending();
            return;
         default:
            NativeTextInput input = this.owner;
            SurfaceView surface = input.inputView;
            surface.setZOrderOnTop(true);
            surface.getHolder().setFormat(PixelFormat.TRANSLUCENT);
            ViewGroup container = input.container;
            // Removing first keeps addView from getting a child that already has this parent.
            container.removeView(surface);
            container.addView(surface, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      }
   }
}
