/*
 * Receives a string result. For anything other than "1", including null, it dispatches a
 * compile-error script result for callId through EventDispatcher on the current thread's Looper. A
 * "1" sends nothing.
 */
package app.view;

import android.os.Looper;
import android.webkit.ValueCallback;

import app.core.AudioGlobals;
import app.bridge.EventDispatcher;
import kotlin.jvm.internal.Intrinsics;

public final class ScriptResultCallback implements ValueCallback<String> {
    public final long callId;

    public ScriptResultCallback(long callId) {
        this.callId = callId;
    }

    @Override
    public final void onReceiveValue(String value) {
        if (!Intrinsics.areEqual(value, "1")) {
            EventDispatcher.dispatch(Looper.myLooper(), AudioGlobals.encodeScriptResult(this.callId, "", "SyntaxError: the script does not compile"));
        }
    }
}
