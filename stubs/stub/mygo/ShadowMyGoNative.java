/*
 * Stand-in for libmygoapp.so, the Go program this host runs (no Go build of it exists here).
 * A Robolectric shadow of dev.mygo.MyGoNative: it loads no library, records what the host hands the
 * Go side, answers null unless a test has set what the Go side answers, hands out native window
 * handles 1, 2, ... (restarted by reset) and does nothing else.
 */
package stub.mygo;

import android.content.Context;
import android.view.Surface;

import dev.mygo.MyGoNative;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = MyGoNative.class, isInAndroidSdk = false)
public class ShadowMyGoNative {
    /** Every event the host sent, in order. */
    public static final List<byte[]> events = new ArrayList<>();
    /** The context MyGoNative.start was called with, and the thread it ran on. */
    public static volatile Context started;
    public static volatile Thread startThread;
    public static final List<Long> releasedWindows = new ArrayList<>();
    /** What the Go side answers to an event; null answers null. */
    public static Function<byte[], byte[]> answer;
    private static long lastWindow;

    @Implementation
    protected static void __staticInitializer__() {
        ReflectionHelpers.setStaticField(MyGoNative.class, "INSTANCE",
                ReflectionHelpers.callConstructor(MyGoNative.class));
    }

    @Implementation
    protected static void drain() {
    }

    @Implementation
    protected static byte[] event(byte[] event, boolean alreadyAttached) {
        synchronized (events) {
            events.add(event);
        }
        Function<byte[], byte[]> reply = answer;
        return reply == null ? null : reply.apply(event);
    }

    @Implementation
    protected static long nativeWindow(Surface surface) {
        return ++lastWindow;
    }

    @Implementation
    protected static void releaseNativeWindow(long ptr) {
        releasedWindows.add(ptr);
    }

    @Implementation
    protected static void start(Context context) {
        startThread = Thread.currentThread();
        started = context;
    }

    @Resetter
    public static void reset() {
        synchronized (events) {
            events.clear();
        }
        started = null;
        startThread = null;
        releasedWindows.clear();
        answer = null;
        lastWindow = 0;
    }
}
