package app.view;

import android.os.Looper;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import app.core.AudioGlobals;
import app.bridge.EventDispatcher;
import kotlin.jvm.internal.Intrinsics;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class JsBridge {
    public final WebPlatformView owner;

    public JsBridge(WebPlatformView owner) {
        this.owner = owner;
    }

    @JavascriptInterface
    public final void asyncResult(long j, String str, String str2) {
        Intrinsics.checkNotNullParameter(str, "result");
        Intrinsics.checkNotNullParameter(str2, "error");
        // "SyntaxError: x" is reported as "Uncaught SyntaxError: x".
        if (str2.startsWith("SyntaxError")) {
            str2 = "Uncaught ".concat(str2);
        }
        byte[] encoded = AudioGlobals.encodeScriptResult(j, str, str2);
        EventDispatcher.dispatch(Looper.myLooper(), encoded);
    }

    @JavascriptInterface
    public final void postMessage(String str) {
        Intrinsics.checkNotNullParameter(str, "text");
        long id = this.owner.nativeId;

        ProtoBuffer wr = new ProtoBuffer();
        // The message is the varint 24 first, then the view id, then the text, and the receiver
        // reads it in that order.
        wr.writeVarint(24L);
        wr.writeSignedLong(id);
        wr.writeString(str);
        byte[] msg = wr.toByteArray();
        EventDispatcher.dispatch(Looper.myLooper(), msg);
    }

    @JavascriptInterface
    public final void putBody(String str, String str2) {
        Intrinsics.checkNotNullParameter(str, "id");
        Intrinsics.checkNotNullParameter(str2, "base64");
        AtomicLong atomicLong = RequestRegistry.idCounter;
        ConcurrentHashMap map = RequestRegistry.completedBodies;
        // Once the map holds more than 64 bodies it is cleared, which drops any body not yet
        // taken.
        if (map.size() > 0x40) {
            map.clear();
        }
        // Flag 2 is Base64.NO_WRAP. Malformed input throws IllegalArgumentException.
        map.put(str, Base64.decode(str2, 0x2));
    }
}
