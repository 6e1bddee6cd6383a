/*
 * Stand-in for libmygoapp.so's side of the native-module channel: a Robolectric shadow of
 * dev.mygo.Native's externals. It records what the host sends and answers an empty array (or what a
 * test set), and does nothing else.
 */
package stub.mygo;

import dev.mygo.Native;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(value = Native.class, isInAndroidSdk = false)
public class ShadowNative {
    /** One call to Native.send: kind, handle, value and the data bytes. */
    public static final class Sent {
        public final long kind, handle, value;
        public final byte[] data;

        Sent(long kind, long handle, long value, byte[] data) {
            this.kind = kind;
            this.handle = handle;
            this.value = value;
            this.data = data;
        }
    }

    public static final List<Sent> sent = new ArrayList<>();
    /** What the Go side answers to send. */
    public static byte[] answer = new byte[0];

    @Implementation
    protected static byte[] send(long kind, long handle, long value, byte[] data) {
        synchronized (sent) {
            sent.add(new Sent(kind, handle, value, data));
            sent.notifyAll();
        }
        return answer;
    }

    @Implementation
    protected static ByteBuffer buffer(long ptr, long len) {
        return null;
    }

    @Resetter
    public static void reset() {
        synchronized (sent) {
            sent.clear();
        }
        answer = new byte[0];
    }
}
