/*
 * Receives calls from JavaScript in a WebView and forwards them. Script results and posted
 * messages are encoded as byte messages and handed to EventDispatcher with the current thread's
 * Looper. Request bodies are decoded from Base64 into RequestRegistry.completedBodies, keyed by
 * id.
 */
package app.view;

import android.os.Looper;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import app.core.AudioGlobals;
import app.bridge.EventDispatcher;
import kotlin.jvm.internal.Intrinsics;

import java.util.concurrent.ConcurrentHashMap;

public final class JsBridge {
    public final WebPlatformView owner;

    public JsBridge(WebPlatformView owner) {
        this.owner = owner;
    }

    @JavascriptInterface
    public final void asyncResult(long scriptId, String result, String error) {
        Intrinsics.checkNotNullParameter(result, "result");
        Intrinsics.checkNotNullParameter(error, "error");
        // A SyntaxError message gets an "Uncaught " prefix before it is encoded.
        if (error.startsWith("SyntaxError")) {
            error = "Uncaught ".concat(error);
        }
        byte[] encoded = AudioGlobals.encodeScriptResult(scriptId, result, error);
        EventDispatcher.dispatch(Looper.myLooper(), encoded);
    }

    @JavascriptInterface
    public final void postMessage(String text) {
        Intrinsics.checkNotNullParameter(text, "text");
        long id = this.owner.nativeId;

        ProtoBuffer wr = new ProtoBuffer();
        // The message is a varint 24, then the owner's nativeId, then the text, in that order.
        wr.writeVarint(24L);
        wr.writeSignedLong(id);
        wr.writeString(text);
        byte[] msg = wr.toByteArray();
        EventDispatcher.dispatch(Looper.myLooper(), msg);
    }

    @JavascriptInterface
    public final void putBody(String id, String base64) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(base64, "base64");
        ConcurrentHashMap map = RequestRegistry.completedBodies;
        // Once the map holds more than 64 entries, it is cleared entirely before the new body is
        // stored.
        if (map.size() > 0x40) {
            map.clear();
        }
        // Malformed Base64 makes Base64.decode throw IllegalArgumentException.
        map.put(id, Base64.decode(base64, Base64.NO_WRAP));
    }
}
