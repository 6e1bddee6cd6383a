/*
 * Reads the system clipboard's primary clip in one of two ways, chosen by mode. Mode 0 yields a
 * Boolean telling whether the first item's text is non-blank. Any other mode yields that text as a
 * String, or an empty string when there is none. No call suspends, so invoke and create only build
 * a fresh instance with the same mode and a new continuation, and invokeSuspend returns its value
 * directly.
 */
package app.bridge;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import dev.mygo.Native;

import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

import kotlin.ResultKt;

import kotlin.text.StringsKt;

import kotlin.Unit;

public final class ClipboardReader extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Selects the branch in invoke, create and invokeSuspend; 0 checks whether there is text, and
     * every other value reads it.
     */
    public final int mode;

    public ClipboardReader(Continuation continuation, int mode) {
        super(2, continuation);
        this.mode = mode;
    }

    @Override
    public final Object invoke(Object first, Object second) {
        CoroutineScope scope = (CoroutineScope) first;
        Continuation continuation = (Continuation) second;
        // The scope argument is not read; the new instance runs at once, so its return value is
        // the lambda's result.
        switch (this.mode) {
            case 0:
                return new ClipboardReader(continuation, 0).invokeSuspend(Unit.INSTANCE);
            default:
                return new ClipboardReader(continuation, 1).invokeSuspend(Unit.INSTANCE);
        }
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        switch (this.mode) {
            case 0:
                return new ClipboardReader(continuation, 0);
            default:
                return new ClipboardReader(continuation, 1);
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ClipboardManager clipboardManager;
        Boolean hasText = Boolean.FALSE;
        switch (this.mode) {
            case 0:
                // Rethrows when the coroutine was resumed with a failure, instead of reading the
                // clipboard.
                ResultKt.throwOnFailure(result);
                Object systemService = Native.INSTANCE.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                // A service of any other type, or null, leaves the result false.
                ClipboardManager clipboard = systemService instanceof ClipboardManager ? (ClipboardManager) systemService : null;
                if (clipboard != null) {
                    if (clipboard.hasPrimaryClip()) {
                        ClipData primaryClip = clipboard.getPrimaryClip();
                        if (primaryClip != null) {
                            ClipData.Item firstItem = primaryClip.getItemAt(0);
                            if (firstItem != null) {
                                // coerceToText turns a non-text item, such as a URI, into text
                                // using the app context, so such items can still count as text.
                                CharSequence itemText = firstItem.coerceToText(Native.INSTANCE.getContext());
                                String text = itemText != null ? itemText.toString() : null;
                                // Whitespace-only text counts as absent: a clip of "   " gives
                                // false here, while mode 1 would return "   " unchanged.
                                hasText = Boolean.valueOf(text != null && !StringsKt.isBlank(text));
                            }
                        }
                    }
                    return hasText;
                }
                return hasText;
            default:
                ResultKt.throwOnFailure(result);
                Object clipboardService = Native.INSTANCE.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboardService instanceof ClipboardManager) {
                    clipboardManager = (ClipboardManager) clipboardService;
                } else {
                    clipboardManager = null;
                }
                if (clipboardManager == null) {
                    return "";
                }
                // Unlike mode 0, this branch skips hasPrimaryClip, relies on getPrimaryClip
                // returning null and does not test for blankness.
                String clipText = "";
                ClipData primaryClip = clipboardManager.getPrimaryClip();
                if (primaryClip != null) {
                    ClipData.Item firstItem = primaryClip.getItemAt(0);
                    if (firstItem != null) {
                        CharSequence itemText = firstItem.coerceToText(Native.INSTANCE.getContext());
                        if (itemText != null) {
                            String text = itemText.toString();
                            if (text != null) {
                                clipText = text;
                            }
                        }
                    }
                }
                return clipText;
        }
    }
}
