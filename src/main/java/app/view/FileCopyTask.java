/*
 * Copies a local file into a content URI and answers request requestId with the URI on success or
 * with the exception text on failure. It runs as a Runnable, so the thread is the caller's choice.
 */
package app.view;

import android.net.Uri;
import android.os.Looper;

import app.bridge.EventDispatcher;
import app.core.AudioGlobals;
import dev.mygo.MyGoNative;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;

/** Copies a file to a content URI and reports the result. */
public final class FileCopyTask implements Runnable {
  public FileCopyTask(final Uri destination, final long requestId, final String sourcePath) {
    this.destination = destination;
    this.requestId = requestId;
    this.sourcePath = sourcePath;
  }

  @Override
  public void run() {
    final OutputStream output;
    try {
      // A failure to open the destination ends the task before the source is touched, with an
      // empty result list and the error text.
      output = AppState.getAppContext().getContentResolver().openOutputStream(destination);
      kotlin.jvm.internal.Intrinsics.checkNotNull(output);
    } catch (final Exception error) {
      EventDispatcher.dispatch(Looper.myLooper(), AudioGlobals.encodeReply(requestId, kotlin.collections.CollectionsKt.emptyList(), error.toString()));
      return;
    }
    try {
      // The output is listed first, so it is still closed if opening the source file throws.
      try (final OutputStream target = output;
           final FileInputStream input = new FileInputStream(new File(sourcePath))) {
        kotlin.io.ByteStreamsKt.copyTo(input, target, kotlin.io.ConstantsKt.DEFAULT_BUFFER_SIZE);
      }
      // Success goes straight to the native side, telling it whether this is the main thread; any
      // throw from the copy or from this call falls to the error reply below.
      MyGoNative.event(
        AudioGlobals.encodeReply(requestId, kotlin.collections.CollectionsKt.listOf(destination.toString()), ""),
        kotlin.jvm.internal.Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper())
      );
    } catch (final Exception error) {
      EventDispatcher.dispatch(Looper.myLooper(), AudioGlobals.encodeReply(requestId, kotlin.collections.CollectionsKt.emptyList(), error.toString()));
    }
  }

  public final Uri destination;
  public final long requestId;
  public final String sourcePath;
}
