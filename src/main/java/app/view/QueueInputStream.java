/*
 * Turns byte-array chunks put on the chunks queue into a blocking InputStream. A read takes the
 * next chunk only when the current one is used up. An empty chunk ends the stream, and after that
 * every read returns -1 without blocking. skip can instead consume the separate skipBytes count
 * without reading any data.
 */
package app.view;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.LinkedBlockingQueue;

import kotlin.jvm.internal.Intrinsics;

public final class QueueInputStream extends InputStream {
    public final LinkedBlockingQueue<byte[]> chunks = new LinkedBlockingQueue<>();
    public int index;
    public boolean closed;
    public byte[] buffer = new byte[0];
    public volatile long skipBytes;

    // Blocks until unread bytes are available; an empty chunk marks the end of the stream
    public final boolean ensureData() {
        try {
            while (true) {
                byte[] currentBuffer = buffer;
                int currentIndex = index;
                if (currentIndex >= currentBuffer.length) {
                    if (closed) {
                        return false;
                    }
                    // take blocks until a chunk arrives; an interruption surfaces as
                    // InterruptedException through sneakyThrow.
                    byte[] newBuffer = chunks.take();
                    Intrinsics.checkNotNullExpressionValue(newBuffer, "take(...)");
                    buffer = newBuffer;
                    index = 0;
                    if (newBuffer.length == 0) {
                        // closed stays set, so later calls return false at once instead of waiting
                        // on the queue.
                        closed = true;
                        return false;
                    }
                } else {
                    return true;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final int read() {
        if (!ensureData()) {
            return -1;
        }
        byte[] currentBuffer = buffer;
        int currentIndex = index;
        index = currentIndex + 1;
        // Masking with 255 yields 0..255, so a byte value of -1 is not mistaken for end of stream.
        return currentBuffer[currentIndex] & 255;
    }

    @Override
    public final long skip(long n) throws IOException {
        if (n <= 0) {
            return 0L;
        }
        // With no skipBytes left, the inherited skip runs, which reads and discards data through
        // read.
        if (skipBytes <= 0) {
            return super.skip(n);
        }
        // For example, with skipBytes at 100, skip(30) returns 30 and leaves 70; a following
        // skip(100) returns 70.
        long min = Math.min(n, skipBytes);
        skipBytes -= min;
        return min;
    }

    public final int read(byte[] b, int off, int len) {
        Intrinsics.checkNotNullParameter(b, "b");
        if (len == 0) {
            return 0;
        }
        if (!ensureData()) {
            return -1;
        }
        // Returns at most what is left in the current chunk: with a 10-byte chunk at index 4,
        // asking for 100 yields 6.
        int min = Math.min(len, buffer.length - index);
        System.arraycopy(buffer, index, b, off, min);
        index += min;
        return min;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
