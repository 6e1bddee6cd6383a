package dev.mygo;

import android.os.Looper;

import app.view.AppState;
import app.view.PageRouter;
import app.view.ProtoBuffer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

import stub.mygo.ShadowMyGoNative;
import stub.mygo.ShadowNative;

/**
 * Plays the Go side: clears the stand-in's records and the host's process-wide state before each
 * test (Robolectric keeps statics between tests), launches the activity, calls Host.call and reads
 * the events the stand-in received.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestBase {
    @Before
    public void resetProcess() {
        ShadowMyGoNative.reset();
        ShadowNative.reset();
        AppState.activity = null;
        AppState.appContext = null;
        AppState.contextWrapper = null;
        AppState.rootLayout = null;
        AppState.initialized = false;
        AppState.recreated = false;
        AppState.processStarted = false;
        AppState.backCallback = null;
        AppState.themeName = "";
        AppState.windows.clear();
        AppState.saveRequests.clear();
        AppState.openRequests.clear();
        AppState.pendingNotifications = new ArrayList<>();
        PageRouter.stacksById.clear();
        PageRouter.tabLayoutsById.clear();
        PageRouter.pageCounts.clear();
        PageRouter.menuSpecs.clear();
    }

    protected static ActivityController<MyGoActivity> launch() {
        ActivityController<MyGoActivity> controller =
                Robolectric.buildActivity(MyGoActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Encodes a call as the Go side does: the opcode, then each argument in order. */
    protected static byte[] call(int op, Object... args) {
        ProtoBuffer b = new ProtoBuffer();
        b.writeVarint(op);
        for (Object a : args) {
            if (a instanceof Long) b.writeSignedLong((Long) a);
            else if (a instanceof Integer) b.writeSignedLong((Integer) a);
            else if (a instanceof Boolean) b.writeBoolean((Boolean) a);
            else if (a instanceof Double) b.writeDouble((Double) a);
            else if (a instanceof String) b.writeString((String) a);
            else if (a instanceof byte[]) b.writeBytes((byte[]) a);
            else if (a instanceof List) b.writeStringList((List<?>) a);
            else throw new IllegalArgumentException(String.valueOf(a));
        }
        return Host.call(b.toByteArray());
    }

    /** The events of one kind the Go side received, each positioned after its kind. */
    protected static List<ProtoBuffer> events(long kind) {
        List<ProtoBuffer> found = new ArrayList<>();
        synchronized (ShadowMyGoNative.events) {
            for (byte[] e : ShadowMyGoNative.events) {
                ProtoBuffer b = new ProtoBuffer(e);
                if (b.readVarint() == kind) found.add(b);
            }
        }
        return found;
    }
}
