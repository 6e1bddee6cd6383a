/*
 * Phantom reference that pairs a native handle with a Java object and is enqueued on
 * Native.collected once that object is collected, so whoever polls the queue can still read the
 * handle.
 */
package app.view;

import dev.mygo.Native;

import java.lang.ref.PhantomReference;

public final class NativeRef extends PhantomReference {
   public final long handle;

   public NativeRef(Object referent, long handle) {
      super(referent, Native.collected);
      this.handle = handle;
   }
}
