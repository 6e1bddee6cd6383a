package app.bridge;

import android.content.ClipData;
import android.content.ClipboardManager;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import dev.mygo.Native;

import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

import kotlin.ResultKt;

import kotlin.text.StringsKt;

import kotlin.Unit;

/**
 * Mode 0 answers whether the clipboard's first item holds non-blank text; mode 1 returns that
 * text, or "" when there is none.
 */
public final class ClipboardReader extends SuspendLambda implements Function2<Object, Object, Object> {
    public final int mode$1;

    public ClipboardReader(Continuation continuation, int mode) {
        super(2, continuation);
        this.mode$1 = mode;
    }

    /**
     * The scope is not used; each call builds a fresh instance bound to the given continuation and
     * keeps the mode.
     */
    @Override
    public final Object invoke(Object first, Object second) {
        int mode = this.mode$1;
        CoroutineScope scope = (CoroutineScope) first;
        Continuation continuation = (Continuation) second;
        switch (mode) {
            case 0:
                return new ClipboardReader(continuation, 0).invokeSuspend(Unit.INSTANCE);
            default:
                return new ClipboardReader(continuation, 1).invokeSuspend(Unit.INSTANCE);
        }
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        switch (this.mode$1) {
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
        int mode = this.mode$1;
        switch (mode) {
            case 0:
                // The incoming result is checked before the clipboard is read.
                ResultKt.throwOnFailure(result);
                Object systemService = Native.INSTANCE.getContext().getSystemService("clipboard");
                // A missing clipboard service gives false rather than an error.
                ClipboardManager clipboardManager2 = systemService instanceof ClipboardManager ? (ClipboardManager) systemService : null;
                if (clipboardManager2 != null) {
                    // The primary clip is checked first; a clip can still come back null, so it is
                    // checked again.
                    if (clipboardManager2.hasPrimaryClip()) {
                        ClipData primaryClip = clipboardManager2.getPrimaryClip();
                        if (primaryClip != null) {
                            ClipData.Item itemAt = primaryClip.getItemAt(0);
                            if (itemAt != null) {
                                // coerceToText also turns non-text items such as URIs into text,
                                // so any such item can count as text.
                                CharSequence coerceToText = itemAt.coerceToText(Native.INSTANCE.getContext());
                                String text = coerceToText != null ? coerceToText.toString() : null;
                                // Whitespace-only text counts as no text.
                                hasText = Boolean.valueOf(text != null && !StringsKt.isBlank(text));
                            }
                        }
                    }
                    return hasText;
                }
                return hasText;
            default:
                ResultKt.throwOnFailure(result);
                Object systemService2 = Native.INSTANCE.getContext().getSystemService("clipboard");
                if (systemService2 instanceof ClipboardManager) {
                    clipboardManager = (ClipboardManager) systemService2;
                } else {
                    clipboardManager = null;
                }
                // A missing clipboard service gives an empty string, the same as an empty
                // clipboard.
                if (clipboardManager == null) {
                    return "";
                }
                String clipText = "";
                // Any null along the chain of clip, item and text leaves the result as "".
                ClipData primaryClip2 = clipboardManager.getPrimaryClip();
                if (primaryClip2 != null) {
                    ClipData.Item itemAt2 = primaryClip2.getItemAt(0);
                    if (itemAt2 != null) {
                        CharSequence coerceToText2 = itemAt2.coerceToText(Native.INSTANCE.getContext());
                        if (coerceToText2 != null) {
                            String text2 = coerceToText2.toString();
                            if (text2 != null) {
                                clipText = text2;
                            }
                        }
                    }
                }
                return clipText;
        }
    }
}
