package app.view;

import android.os.Looper;
import android.webkit.ValueCallback;

import app.core.AudioGlobals;
import app.bridge.EventDispatcher;
import kotlin.jvm.internal.Intrinsics;

public final class ScriptResultCallback implements ValueCallback<String> {
    public final long callId;

    public ScriptResultCallback(long j) {
        this.callId = j;
    }

    @Override
    public final void onReceiveValue(String str) {
        // Only the result "1" counts as compiled. Any other value dispatches a syntax error for
        // callId on the current thread's looper.
        if (!Intrinsics.areEqual((String) str, "1")) {
            byte[] msg = AudioGlobals.encodeScriptResult(this.callId, "", "SyntaxError: the script does not compile");
            EventDispatcher.dispatch(Looper.myLooper(), msg);
        }
    }
}
