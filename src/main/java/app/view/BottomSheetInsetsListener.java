package app.view;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import app.bidi.DirectionHeuristic;
import app.bidi.DirectionHeuristics;
import app.compat.InsetsSnapshot;
import app.compat.InsetsSnapshotImpl;
import app.graphics.Insets2;
import app.insets.InitialPadding;
import app.insets.InsetsCallback;

/**
 * appCallback holds a BottomSheetBehavior, a DirectionHeuristic or a String, depending on which
 * method is used. Storing the wrong kind makes the cast throw ClassCastException.
 */
public final class BottomSheetInsetsListener implements InsetsCallback {
    public Object appCallback;
    public boolean rtlDefault;

    public final boolean isDefaultRtl() {
        return rtlDefault;
    }

    public final void write(ProtoBuffer binaryWriter) {
        binaryWriter.writeString((String) appCallback);
        binaryWriter.writeBoolean(rtlDefault);
    }

    /**
     * count must lie in 0..length. Only the first count characters are scanned, and the first
     * strong character decides the result. With a null heuristic, or with no strong character,
     * rtlDefault is returned.
     */
    public final boolean isRtl(CharSequence charSequence, int count) {
        if (charSequence == null || count < 0 || charSequence.length() - count < 0) {
            throw new IllegalArgumentException();
        }
        DirectionHeuristic heuristic = (DirectionHeuristic) appCallback;
        if (heuristic == null) {
            return this.rtlDefault;
        }
        heuristic.getClass();
        // 0 = right-to-left, 1 = left-to-right, 2 = not yet determined
        int direction = 2;
        for (int i2 = 0; i2 < count && direction == 2; i2++) {
            byte directionality = Character.getDirectionality(charSequence.charAt(i2));
            BottomSheetInsetsListener shared = DirectionHeuristics.shared;
            if (directionality != 0) {
                if (directionality == 1 || directionality == 2) {
                    direction = 0;
                    continue;
                }
                // 14 and 15 are the left-to-right embedding and override classes. 16 and 17 are
                // the right-to-left ones.
                switch (directionality) {
                    case 14:
                    case 15:
                        break;
                    case 16:
                    case 17:
                        direction = 0;
                        continue;
                    default:
                        direction = 2;
                        continue;
                }
            }
            direction = 1;
        }
        if (direction == 0) {
            return true;
        }
        if (direction != 1) {
            return this.rtlDefault;
        }
        return false;
    }

    @Override
    public final InsetsSnapshot onApplyInsets(View sheet, InsetsSnapshot windowInsets, InitialPadding initialPadding) {
        InsetsSnapshotImpl insetsCompat = windowInsets.impl;
        Insets2 systemInsets = insetsCompat.getInsets(519);
        Insets2 keyboardInsets = insetsCompat.getInsets(32);
        BottomSheetBehavior<?> behavior = (BottomSheetBehavior<?>) this.appCallback;
        boolean addPaddingForKeyboard = behavior.o;
        int statusTop = systemInsets.top;
        int statusLeft = systemInsets.left;
        int statusRight = systemInsets.right;
        behavior.w = statusTop;

        boolean rtl = sheet.getLayoutDirection() == 1;
        int initialPaddingBottom = sheet.getPaddingBottom();
        int initialPaddingLeft = sheet.getPaddingLeft();
        int initialPaddingRight = sheet.getPaddingRight();
        if (addPaddingForKeyboard) {
            behavior.v = windowInsets.bottomInset();
            // Padding is rebuilt from the initial padding rather than the current padding, so
            // repeated insets passes do not add up.
            initialPaddingBottom = behavior.v + initialPadding.bottom;
        }
        if (behavior.p) {
            // Under RTL the start and end paddings swap sides. Start padding 8 with a left inset
            // of 24 gives left padding 32 in LTR; in RTL the end padding is used instead.
            initialPaddingLeft = (rtl ? initialPadding.end : initialPadding.start) + statusLeft;
        }
        if (behavior.q) {
            initialPaddingRight = (rtl ? initialPadding.start : initialPadding.end) + statusRight;
        }

        boolean rsVar = false;
        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) sheet.getLayoutParams();
        if (behavior.s) {
            if (marginParams.leftMargin != statusLeft) {
                marginParams.leftMargin = statusLeft;
                rsVar = true;
            }
        }
        if (behavior.t) {
            if (marginParams.rightMargin != statusRight) {
                marginParams.rightMargin = statusRight;
                rsVar = true;
            }
        }
        if (behavior.u) {
            if (marginParams.topMargin != statusTop) {
                marginParams.topMargin = statusTop;
                rsVar = true;
            }
        }
        // Layout params are only reapplied when a margin actually changed, which avoids a relayout
        // on every pass.
        if (rsVar) {
            sheet.setLayoutParams(marginParams);
        }

        // Top padding is left as it is.
        sheet.setPadding(initialPaddingLeft, sheet.getPaddingTop(), initialPaddingRight, initialPaddingBottom);

        boolean changed = this.rtlDefault;
        if (changed) {
            behavior.m = keyboardInsets.bottom;
        }
        if (addPaddingForKeyboard || changed) {
            behavior.I();
        }
        // The insets are returned unconsumed.
        return windowInsets;
    }

    public BottomSheetInsetsListener(DirectionHeuristic defaultCallback, boolean rtlDefault) {
        this.appCallback = defaultCallback;
        this.rtlDefault = rtlDefault;
    }

    public BottomSheetInsetsListener() {
    }
}
