/*
 * Checked exception for native-object failures. The no-argument form carries "native: object
 * closed", and the marker argument of the two-argument form is not used.
 */
package app.view;

import kotlin.jvm.internal.Intrinsics;

public final class NativeException extends Exception {
    public NativeException() {
        this("native: object closed");
    }

    public NativeException(String detailMessage) {
        super(detailMessage);
        Intrinsics.checkNotNullParameter(detailMessage, "message");
    }

    public NativeException(String detailMessage, int marker) {
        super(detailMessage);
    }
}
