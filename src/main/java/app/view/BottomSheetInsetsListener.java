/*
 * Implements a bottom-sheet window-insets listener and a text-direction check on one class,
 * sharing the untyped appCallback field, which each method casts differently. writeTo writes it as
 * a String, isRtl treats it as a TextDirectionHeuristicCompat, and onApplyWindowInsets casts it to
 * a BottomSheetBehavior. onApplyWindowInsets turns the insets into padding and margins on the
 * sheet view. It reaches the behavior's private fields through sheetField and setSheetField, and
 * its updatePeekHeight method by reflection. The object stored in appCallback must therefore match
 * the method that will be called, or the cast fails.
 */
package app.view;

import android.view.View;
import android.view.ViewGroup;

import androidx.core.graphics.Insets;
import androidx.core.text.TextDirectionHeuristicCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.internal.ViewUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class BottomSheetInsetsListener implements ViewUtils.OnApplyWindowInsetsListener {
    /**
     * Set only by the two-argument constructor; the no-argument constructor leaves it null.
     */
    public Object appCallback;
    /**
     * Returned by isRtl when no heuristic is set or no character decides the direction.
     * onApplyWindowInsets also reads it as the switch that records the bottom gesture inset.
     */
    public boolean rtlDefault;

    public final boolean isDefaultRtl() {
        return rtlDefault;
    }

    public final void writeTo(ProtoBuffer binaryWriter) {
        // The cast requires appCallback to hold a String or null.
        binaryWriter.writeString((String) appCallback);
        binaryWriter.writeBoolean(rtlDefault);
    }

    /**
     * Decides direction from the first strongly directional character among the first count
     * characters, starting at index 0. "abc" gives false, text that begins with a Hebrew or Arabic
     * letter gives true, and text with no strong character gives rtlDefault.
     */
    public final boolean isRtl(CharSequence charSequence, int count) {
        // count must lie between 0 and the sequence length; "abc" with a count of 4 throws.
        if (charSequence == null || count < 0 || charSequence.length() - count < 0) {
            throw new IllegalArgumentException();
        }
        TextDirectionHeuristicCompat heuristic = (TextDirectionHeuristicCompat) appCallback;
        // The heuristic is only tested for null here; none of its methods are called.
        if (heuristic == null) {
            return this.rtlDefault;
        }
        // 0 = right-to-left, 1 = left-to-right, 2 = not yet determined
        int direction = 2;
        for (int index = 0; index < count && direction == 2; index++) {
            byte directionality = Character.getDirectionality(charSequence.charAt(index));
            if (directionality != Character.DIRECTIONALITY_LEFT_TO_RIGHT) {
                if (directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT || directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) {
                    direction = 0;
                    continue;
                }
                // The left-to-right embedding and override classes count as left-to-right, the
                // right-to-left ones as right-to-left.
                switch (directionality) {
                    case Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING:
                    case Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE:
                        break;
                    case Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING:
                    case Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE:
                        direction = 0;
                        continue;
                    default:
                        // Other classes, such as digits, spaces and punctuation, leave the
                        // direction undetermined so the scan moves on; in "12 abc" the letter a
                        // decides.
                        direction = 2;
                        continue;
                }
            }
            // Reached for plain left-to-right characters and, after the break, for the
            // left-to-right embedding and override classes.
            direction = 1;
        }
        if (direction == 0) {
            return true;
        }
        // The direction is still undetermined after the scan, which includes the case where count
        // is 0.
        if (direction != 1) {
            return this.rtlDefault;
        }
        return false;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View sheet, WindowInsetsCompat windowInsets, ViewUtils.RelativePadding initialPadding) {
        Insets systemInsets = windowInsets.getInsets(519);
        Insets gestureInsets = windowInsets.getInsets(32);
        BottomSheetBehavior<?> behavior = (BottomSheetBehavior<?>) this.appCallback;
        // Read once here because the same flag decides later whether the peek height is
        // recomputed.
        boolean paddingBottomSystemWindowInsets = (boolean) sheetField(behavior, "paddingBottomSystemWindowInsets");
        int insetTop = systemInsets.top;
        int insetLeft = systemInsets.left;
        int insetRight = systemInsets.right;
        // The top inset is stored in the behavior before any padding or margin is applied.
        setSheetField(behavior, "insetTop", insetTop);

        boolean rtl = sheet.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        int paddingBottom = sheet.getPaddingBottom();
        int paddingLeft = sheet.getPaddingLeft();
        int paddingRight = sheet.getPaddingRight();
        // Bottom padding becomes the system window bottom inset plus the initial bottom padding,
        // for example 48 + 16 = 64.
        if (paddingBottomSystemWindowInsets) {
            setSheetField(behavior, "insetBottom", windowInsets.getSystemWindowInsetBottom());
            paddingBottom = (int) sheetField(behavior, "insetBottom") + initialPadding.bottom;
        }
        if ((boolean) sheetField(behavior, "paddingLeftSystemWindowInsets")) {
            // Start and end padding map to left and right by layout direction. In a left-to-right
            // layout, an initial start of 16 and a left inset of 24 give a left padding of 40. In
            // a right-to-left layout the left side uses the initial end padding.
            paddingLeft = (rtl ? initialPadding.end : initialPadding.start) + insetLeft;
        }
        if ((boolean) sheetField(behavior, "paddingRightSystemWindowInsets")) {
            paddingRight = (rtl ? initialPadding.start : initialPadding.end) + insetRight;
        }

        // Margins take the raw inset values. setLayoutParams is called only when at least one
        // margin actually changed, because it requests a new layout.
        boolean marginsChanged = false;
        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) sheet.getLayoutParams();
        if ((boolean) sheetField(behavior, "marginLeftSystemWindowInsets")) {
            if (marginParams.leftMargin != insetLeft) {
                marginParams.leftMargin = insetLeft;
                marginsChanged = true;
            }
        }
        if ((boolean) sheetField(behavior, "marginRightSystemWindowInsets")) {
            if (marginParams.rightMargin != insetRight) {
                marginParams.rightMargin = insetRight;
                marginsChanged = true;
            }
        }
        if ((boolean) sheetField(behavior, "marginTopSystemWindowInsets")) {
            if (marginParams.topMargin != insetTop) {
                marginParams.topMargin = insetTop;
                marginsChanged = true;
            }
        }
        if (marginsChanged) {
            sheet.setLayoutParams(marginParams);
        }

        // Top padding is kept as it is; only left, right and bottom follow the insets.
        sheet.setPadding(paddingLeft, sheet.getPaddingTop(), paddingRight, paddingBottom);

        // rtlDefault serves here as the switch for recording the bottom gesture inset.
        boolean handleGestureInsets = this.rtlDefault;
        if (handleGestureInsets) {
            setSheetField(behavior, "gestureInsetBottom", gestureInsets.bottom);
        }
        // The peek height is recomputed through the behavior's private updatePeekHeight whenever
        // either stored bottom value may have changed.
        if (paddingBottomSystemWindowInsets || handleGestureInsets) {
            try {
                Method updatePeekHeight = BottomSheetBehavior.class.getDeclaredMethod("updatePeekHeight", boolean.class);
                updatePeekHeight.setAccessible(true);
                updatePeekHeight.invoke(behavior, false);
            } catch (ReflectiveOperationException e) {
                // Any reflection failure, such as a member that cannot be found, becomes an
                // unchecked IllegalStateException.
                throw new IllegalStateException(e);
            }
        }
        // The insets are returned as received, so nothing is consumed here.
        return windowInsets;
    }

    /**
     * BottomSheetBehavior keeps its window-insets settings in private fields, which the shrunk
     * build had opened to this copy of its insets listener.
     */
    private static Object sheetField(BottomSheetBehavior<?> behavior, String name) {
        try {
            Field field = BottomSheetBehavior.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(behavior);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes an int field by name, with the same lookup and failure handling as sheetField.
     */
    private static void setSheetField(BottomSheetBehavior<?> behavior, String name, int value) {
        try {
            Field field = BottomSheetBehavior.class.getDeclaredField(name);
            field.setAccessible(true);
            field.setInt(behavior, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public BottomSheetInsetsListener(TextDirectionHeuristicCompat heuristic, boolean rtlDefault) {
        this.appCallback = heuristic;
        this.rtlDefault = rtlDefault;
    }

    /**
     * Leaves appCallback null and rtlDefault false.
     */
    public BottomSheetInsetsListener() {
    }
}
