package compat;

import android.view.View;
import android.widget.Magnifier;

/** API 28 calls, kept apart from the callers that check the level. */
public final class MagnifierApi28 {
    private MagnifierApi28() {}

    public static void ensureLoaded() {
    }

    public static Magnifier create(View view) {
        return new Magnifier(view);
    }
}
