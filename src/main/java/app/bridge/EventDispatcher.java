package app.bridge;

import android.os.Looper;

import app.view.ProtoBuffer;
import dev.mygo.MyGoNative;

/** Hands event envelopes to the Go side. */
public final class EventDispatcher {
    private EventDispatcher() {}

    /**
     * Sends an event to the Go side and drops its reply. The looper is the caller's, so the Go side
     * is told whether the call comes from the main thread.
     */
    public static void dispatch(Looper looper, byte[] envelope) {
        MyGoNative.event(envelope, looper == Looper.getMainLooper());
    }

    /** Starts an event: its varint kind, then the zigzag id it concerns. */
    public static ProtoBuffer newEvent(long kind, long id) {
        ProtoBuffer buffer = new ProtoBuffer();
        buffer.writeVarint(kind);
        buffer.writeSignedLong(id);
        return buffer;
    }
}
