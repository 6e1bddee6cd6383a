package compat;

import android.view.accessibility.AccessibilityNodeInfo;

/** API 30 calls, kept apart from the callers that check the level. */
public final class AccessibilityCompat {
    private AccessibilityCompat() {}

    public static void setStateDescription(AccessibilityNodeInfo info, CharSequence description) {
        info.setStateDescription(description);
    }
}
