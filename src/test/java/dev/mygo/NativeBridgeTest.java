/*
 * Exercises the Kotlin side of the native-module bridge. Native.init loads a module class by name,
 * and Native.invoke runs a symbol against an object handle and answers with a status long first: 0
 * with a result, 1 with an error, or 2 when the work runs as a task. A task later ends through a
 * ShadowNative.sent record of kind 1 that carries its task id. Object handles live in
 * Native.INSTANCE.getObjects() and task bookkeeping in a TaskRegistry with pending, cancelled and
 * finished collections, and both are cleared before each test.
 */
package dev.mygo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.FrameLayout;

import app.view.AppState;
import app.view.ByteWriter;
import app.view.MessageReader;
import app.view.NativeException;
import app.view.NativeRef;
import app.view.TaskRegistry;

import bridge.GoException;
import bridge.UnsupportedException;


import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CancellationException;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import stub.mygo.ShadowNative;

public class NativeBridgeTest extends HostTestBase {
    private static final String MK = "mobilekit";
    private static final String CLS = "com.github.joeseesun.joka_mobile.modules.mobilekit.MygoModule";

    @Before
    public void resetNative() {
        Native.INSTANCE.getObjects().clear();
        TaskRegistry t = Native.INSTANCE.getTasks();
        // The registry is its own lock, so its collections are cleared under it.
        synchronized (t) {
            t.pending.clear();
            t.cancelled.clear();
            t.finished.clear();
        }
        AppState.appContext = RuntimeEnvironment.getApplication();
        // init returns null when the module loads.
        assertNull(Native.init(MK, CLS, 1));
    }

    private static MessageReader invoke(String sym, long handle, byte[] args, long task) {
        return new MessageReader(Native.invoke(MK, sym, handle, args, task));
    }

    private static long newKit() {
        // A constructor call needs no handle or task, and it answers status 0 followed by the new
        // object's handle.
        MessageReader r = invoke("new_MobileKit", 0, new byte[0], 0);
        assertEquals(0, r.readLong());
        return r.readLong();
    }

    /** Reads an error after its status: kind byte, "", code, 0, message. */
    private static String[] error(MessageReader r) {
        // The kind is one raw byte at the index that advance returns. The empty string and the
        // zero long that follow are skipped.
        int kind = r.data[r.advance(1)];
        r.readString();
        String code = r.readString();
        r.readLong();
        return new String[] {String.valueOf(kind), code, r.readString()};
    }

    /** Idles the main looper (Dispatchers.Main) until the task's end reaches the Go side. */
    private static ShadowNative.Sent taskEnd(long task) throws InterruptedException {
        // Each round idles the main looper so queued task work can finish, scans the sent records
        // under their lock and sleeps 10 ms. After 500 rounds it gives up and returns null.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (ShadowNative.sent) {
                for (ShadowNative.Sent s : ShadowNative.sent) if (s.kind == 1 && s.handle == task) return s;
            }
            Thread.sleep(10);
        }
        return null;
    }

    private static byte[] args(ByteWriter w) {
        // toByteArray(n) puts n in front as an 8-byte long (written reads it back as status 1), so
        // those 8 bytes are dropped to leave only the arguments.
        byte[] all = w.toByteArray(0);
        return java.util.Arrays.copyOfRange(all, 8, all.length);
    }

    @Test
    public void initLoadsModulesAndReportsFailures() {
        assertTrue(Native.init("x", "no.such.Module", 1).startsWith("the app has no Kotlin of the native module x"));
        // kotlin.Unit exists, so this failure comes from loading the module and not from finding
        // the class.
        assertTrue(Native.init("x", "kotlin.Unit", 1).startsWith("loading the Kotlin of the native module x:"));
        // Calls into x then fail with status 1.
        MessageReader r = new MessageReader(Native.invoke("x", "new_MobileKit", 0, new byte[0], 0));
        assertEquals(1, r.readLong());
        assertEquals("native: x is not loaded", error(r)[2]);
        r = invoke("MobileKit_Nothing", 0, new byte[0], 0);
        assertEquals(1, r.readLong());
        String[] e = error(r);
        // An unknown symbol gives an error of kind 2, the kind writeError gives
        // UnsupportedException.
        assertEquals("2", e[0]);
        assertTrue(e[2].startsWith("native: no function MobileKit_Nothing"));
        // direct on an unrecognized name returns 0.
        assertEquals(0, Native.direct(MK, "any", 1, new long[0]));
    }

    @Test
    public void mobileKitObjectsCloseAndUnknownHandles() throws Exception {
        long h = newKit();
        assertTrue(h > 0);
        // Handles grow with each new object.
        assertTrue(newKit() > h);
        View view = new View(RuntimeEnvironment.getApplication());
        new FrameLayout(RuntimeEnvironment.getApplication()).addView(view);
        Native.INSTANCE.getObjects().put(99L, view);
        // close on a handle that holds a view detaches the view from its parent and succeeds.
        assertEquals(0, invoke("close", 99, new byte[0], 0).readLong());
        assertNull(view.getParent());
        // An unknown handle fails at once with status 1, even though a task id is given.
        MessageReader r = invoke("MobileKit_HasClipboardText", 12345, new byte[0], 9);
        assertEquals(1, r.readLong());
        assertEquals("native: object closed", error(r)[2]);
    }

    @Test
    public void clipboardAndCaptureTasksEndThroughSend() throws Exception {
        long h = newKit();
        // Status 2 means the result comes later as a kind 1 record: value 0 and a single byte 0
        // while the clipboard is empty.
        assertEquals(2, invoke("MobileKit_HasClipboardText", h, new byte[0], 1).readLong());
        ShadowNative.Sent s = taskEnd(1);
        assertEquals(0, s.value);
        assertArrayEquals(new byte[] {0}, s.data);

        ClipboardManager cm = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
        cm.setPrimaryClip(ClipData.newPlainText("l", "hello"));
        assertEquals(2, invoke("MobileKit_HasClipboardText", h, new byte[0], 2).readLong());
        assertArrayEquals(new byte[] {1}, taskEnd(2).data);
        assertEquals(2, invoke("MobileKit_ReadClipboardText", h, new byte[0], 3).readLong());
        s = taskEnd(3);
        assertEquals(0, s.value);
        assertEquals("hello", new MessageReader(s.data).readString());

        ByteWriter w = new ByteWriter();
        w.writeString("capture-1");
        // ConsumeSharedCapture with capture-1 answers a single 0 byte.
        assertEquals(2, invoke("MobileKit_ConsumeSharedCapture", h, args(w), 4).readLong());
        assertArrayEquals(new byte[] {0}, taskEnd(4).data);
        // A task that ended before or after it registered is not left stored.
        TaskRegistry t = Native.INSTANCE.getTasks();
        synchronized (t) {
            for (long task = 1; task <= 4; task++) {
                assertFalse(t.pending.containsKey(task));
                assertFalse(t.finished.contains(task));
            }
        }
    }

    @Test
    public void savePhotosWritesIntoTheAlbumThroughMediaStore() throws Exception {
        long h = newKit();
        ByteWriter w = new ByteWriter();
        // Three photos follow, each as name, MIME type, byte count and raw bytes, and the album
        // name comes last.
        w.writeLong(3);
        w.writeString(" ");            // blank name -> joka-1.jpg
        w.writeString("image/jpeg");
        w.writeLong(2);
        w.ensureCapacity(2);
        // Raw bytes are appended by hand after ensureCapacity makes room.
        w.buffer[w.size++] = 1;
        w.buffer[w.size++] = 2;
        w.writeString("empty.png");    // empty data: skipped, not counted
        w.writeString("");
        w.writeLong(0);
        w.writeString("b.webp");
        w.writeString("image/webp");
        w.writeLong(1);
        w.ensureCapacity(1);
        w.buffer[w.size++] = 3;
        w.writeString("Trips");
        ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        // Inserted rows get ids from 100 on, which the streams registered below match.
        resolver.setNextDatabaseIdForInserts(100);
        // Robolectric's own stream for a MediaStore row needs java.io opened; give it plain ones.
        for (int i = 100; i < 104; i++) {
            resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + i),
                    new ByteArrayOutputStream());
        }
        // The result holds 2 saved photos and then a 0 byte. The entry with empty data is skipped,
        // so only two rows are inserted.
        assertEquals(2, invoke("MobileKit_SavePhotos", h, args(w), 5).readLong());
        ShadowNative.Sent s = taskEnd(5);
        assertEquals(0, s.value);
        MessageReader r = new MessageReader(s.data);
        assertEquals(2, r.readLong());
        assertEquals(0, r.data[r.advance(1)]);
        List<ContentValues> rows = resolver.getInsertStatements().stream().map(i -> i.getContentValues())
                .collect(java.util.stream.Collectors.toList());
        assertEquals(2, rows.size());
        // The blank name gets a generated one, and the album becomes a relative path under
        // Pictures.
        assertEquals("joka-1.jpg", rows.get(0).getAsString("_display_name"));
        assertEquals("Pictures/Trips", rows.get(0).getAsString("relative_path"));
        assertEquals("b.webp", rows.get(1).getAsString("_display_name"));

        // A list that runs past its bytes, or a negative count, answers status 1.
        ByteWriter bad = new ByteWriter();
        // The count says 1 but only a name follows, so decoding runs out of bytes.
        bad.writeLong(1);
        bad.writeString("a.png");
        r = invoke("MobileKit_SavePhotos", h, args(bad), 6);
        assertEquals(1, r.readLong());
        // A decoding failure is answered at once with code bridge.DecodeException, not through a
        // task.
        assertEquals("bridge.DecodeException", error(r)[1]);
        bad = new ByteWriter();
        bad.writeLong(-1);
        r = invoke("MobileKit_SavePhotos", h, args(bad), 7);
        assertEquals(1, r.readLong());
        assertEquals("bridge.DecodeException", error(r)[1]);
    }

    @Test
    public void cancelBeforeAndAfterRegistration() throws Exception {
        long h = newKit();
        // After: the running task is cancelled and ends with the cancelled error.
        assertEquals(2, invoke("MobileKit_HasClipboardText", h, new byte[0], 21).readLong());
        // Running: it waits for the main looper.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(10);
        // Cancelling a running task ends it with value 1 and error kind 4, the kind given to
        // CancellationException.
        Native.op(MK, "cancel", 21, 0, null);
        ShadowNative.Sent s = taskEnd(21);
        assertEquals(1, s.value);
        assertEquals(4, s.data[0]);
        // Before: the mark waits for the task and is consumed as the task registers, cancelling
        // its job (which cannot end before the main looper runs).
        Native.op(MK, "cancel", 20, 0, null);
        // Registering task 20 consumes the cancel mark left for it and cancels its job. The job
        // stays pending because the main looper has not run.
        assertEquals(2, invoke("MobileKit_HasClipboardText", h, new byte[0], 20).readLong());
        TaskRegistry t = Native.INSTANCE.getTasks();
        synchronized (t) {
            assertFalse(t.cancelled.contains(20L));
            assertTrue(t.pending.get(20L).isCancelled());
        }
    }

    @Test
    public void releaseDropsObjectsAndTheReleaseThreadReportsCollectedHolders() throws Exception {
        long h = newKit();
        // After release the handle no longer resolves, so the call fails with status 1.
        Native.op(MK, "release", h, 0, null);
        MessageReader r = invoke("MobileKit_ReadClipboardText", h, new byte[0], 30);
        assertEquals(1, r.readLong());

        // The referent is reachable only through the ref, so garbage collection can clear it,
        // while the ref itself stays reachable through the fail message.
        NativeRef ref = new NativeRef(new Object(), 77);
        // getReleaser is called so the release thread runs and can report the collected holder as
        // a kind 5 record with handle 77.
        Native.getReleaser();
        // Up to 300 rounds of gc and 10 ms sleeps wait for that record.
        for (int i = 0; i < 300; i++) {
            System.gc();
            synchronized (ShadowNative.sent) {
                for (ShadowNative.Sent s : ShadowNative.sent) if (s.kind == 5 && s.handle == 77) return;
            }
            Thread.sleep(10);
        }
        fail("no release for " + ref.handle);
    }

    /** An error as writeError puts it after status 1: kind, code and message. */
    private static String[] written(Throwable e) {
        ByteWriter w = new ByteWriter();
        Native.INSTANCE.writeError(w, e);
        // writeError's output follows status 1, which toByteArray(1) puts in front.
        MessageReader r = new MessageReader(w.toByteArray(1));
        assertEquals(1, r.readLong());
        return error(r);
    }

    @Test
    public void errorsAreWrittenByKind() {
        // Each of these four exception kinds gets a number from 2 to 5, an empty code and its own
        // message.
        assertArrayEquals(new String[] {"2", "", "u"}, written(new UnsupportedException("u")));
        assertArrayEquals(new String[] {"3", "", "c"}, written(new NativeException("c")));
        assertArrayEquals(new String[] {"4", "", "x"}, written(new CancellationException("x")));
        assertArrayEquals(new String[] {"5", "", "g"}, written(new GoException("g")));
        // Any other exception is kind 0 with its class name as code. With no message, the message
        // is the class name too.
        assertArrayEquals(new String[] {"0", "java.lang.IllegalStateException", "java.lang.IllegalStateException"},
                written(new IllegalStateException()));
    }
}
