package androidx.emoji2.text;

import android.view.View;
import android.widget.Magnifier;

/** API 28 calls, kept apart from the callers that check the level. */
public final class b_2 {
    private b_2() {}

    public static void q() {
    }

    public static Magnifier n(View view) {
        return new Magnifier(view);
    }
}
