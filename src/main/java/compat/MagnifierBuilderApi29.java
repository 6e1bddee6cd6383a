package compat;

import android.graphics.Paint;
import android.view.View;
import android.widget.Magnifier;

/** API 29 calls, kept apart from the callers that check the level. */
public final class MagnifierBuilderApi29 {
    private MagnifierBuilderApi29() {}

    public static void ensureLoaded() {
    }

    public static Magnifier.Builder builderFor(View view) {
        return new Magnifier.Builder(view);
    }

    /** The advance of each of the first count chars, measured as one run of contextCount chars. */
    public static float getRunAdvances(Paint paint, char[] chars, int count, int contextCount, boolean rtl, float[] advances) {
        return paint.getTextRunAdvances(chars, 0, count, 0, contextCount, rtl, advances, 0);
    }
}
