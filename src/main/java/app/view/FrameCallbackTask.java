/*
 * Choreographer frame callback whose kind field chooses what to do on the next frame, with payload
 * cast to the type that branch needs. Kind 0 sends a text-input event for a NativeTextInput, kind
 * 1 runs a Runnable, and any other kind schedules a delayed ResourceExtractTask on the main
 * looper.
 */
package app.view;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;

import androidx.profileinstaller.ProfileInstallerInitializer;

import app.bridge.EventDispatcher;

import java.util.Random;

public final class FrameCallbackTask implements Choreographer.FrameCallback {
   public final int kind;
   public final Object payload;


   public FrameCallbackTask(int kind, Object payload) {
      this.kind = kind;
      this.payload = payload;
   }

   @Override
   public final void doFrame(long frameTimeNanos) {
      switch (this.kind) {
         case 0:
            NativeTextInput input = (NativeTextInput)this.payload;
            // The flag is cleared before the event is sent, so the input's framePosted state is
            // false again once this frame has run.
            input.framePosted = false;
            ProtoBuffer buffer = new ProtoBuffer();
            // The event is a leading varint 44 followed by the input handle in zigzag form, sent
            // to the current thread's looper.
            buffer.writeVarint(44L);
            buffer.writeSignedLong(input.handle);
            EventDispatcher.dispatch(Looper.myLooper(), buffer.toByteArray());
            return;
         case 1:
            ((Runnable)this.payload).run();
            return;
         default:
            Context context = (Context)this.payload;
            Handler handler;
            // Handler.createAsync exists from API 28 (P); older versions fall back to an ordinary
            // main-looper handler.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
               handler = Handler.createAsync(Looper.getMainLooper());
            } else {
               handler = new Handler(Looper.getMainLooper());
            }

            // nextInt(1000) gives 0 to 999, so the task runs 5000 to 5999 ms later. For example, a
            // draw of 250 posts it at 5250 ms.
            int delay = (new Random()).nextInt(Math.max(1000, 1));
            handler.postDelayed(new ResourceExtractTask(context, 1), delay + 5000);
      }
   }

   /**
    * Builds a kind-2 task, the default branch, with the context as payload.
    */
   public FrameCallbackTask(ProfileInstallerInitializer initializer, Context context) {
      this.kind = 2;
      this.payload = context;
   }
}
