package app.view;

import android.view.View;
import android.view.ViewGroup;

import androidx.core.graphics.Insets;
import androidx.core.text.TextDirectionHeuristicCompat;
import androidx.core.text.TextDirectionHeuristicsCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.internal.ViewUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * appCallback holds a BottomSheetBehavior, a DirectionHeuristic or a String, depending on which
 * method is used. Storing the wrong kind makes the cast throw ClassCastException.
 */
public final class BottomSheetInsetsListener implements ViewUtils.OnApplyWindowInsetsListener {
    public Object appCallback;
    public boolean rtlDefault;

    public final boolean isDefaultRtl() {
        return rtlDefault;
    }

    public final void writeTo(ProtoBuffer binaryWriter) {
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
        TextDirectionHeuristicCompat heuristic = (TextDirectionHeuristicCompat) appCallback;
        if (heuristic == null) {
            return this.rtlDefault;
        }
        heuristic.getClass();
        // 0 = right-to-left, 1 = left-to-right, 2 = not yet determined
        int direction = 2;
        for (int i2 = 0; i2 < count && direction == 2; i2++) {
            byte directionality = Character.getDirectionality(charSequence.charAt(i2));
            TextDirectionHeuristicCompat shared = TextDirectionHeuristicsCompat.FIRSTSTRONG_LTR;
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
    public final WindowInsetsCompat onApplyWindowInsets(View sheet, WindowInsetsCompat windowInsets, ViewUtils.RelativePadding initialPadding) {
        WindowInsetsCompat insetsCompat = windowInsets;
        Insets systemInsets = insetsCompat.getInsets(519);
        Insets keyboardInsets = insetsCompat.getInsets(32);
        BottomSheetBehavior<?> behavior = (BottomSheetBehavior<?>) this.appCallback;
        boolean addPaddingForKeyboard = (boolean) sheetField(behavior, "paddingBottomSystemWindowInsets");
        int statusTop = systemInsets.top;
        int statusLeft = systemInsets.left;
        int statusRight = systemInsets.right;
        setSheetField(behavior, "insetTop", statusTop);

        boolean rtl = sheet.getLayoutDirection() == 1;
        int initialPaddingBottom = sheet.getPaddingBottom();
        int initialPaddingLeft = sheet.getPaddingLeft();
        int initialPaddingRight = sheet.getPaddingRight();
        if (addPaddingForKeyboard) {
            setSheetField(behavior, "insetBottom", windowInsets.getSystemWindowInsetBottom());
            // Padding is rebuilt from the initial padding rather than the current padding, so
            // repeated insets passes do not add up.
            initialPaddingBottom = (int) sheetField(behavior, "insetBottom") + initialPadding.bottom;
        }
        if ((boolean) sheetField(behavior, "paddingLeftSystemWindowInsets")) {
            // Under RTL the start and end paddings swap sides. Start padding 8 with a left inset
            // of 24 gives left padding 32 in LTR; in RTL the end padding is used instead.
            initialPaddingLeft = (rtl ? initialPadding.end : initialPadding.start) + statusLeft;
        }
        if ((boolean) sheetField(behavior, "paddingRightSystemWindowInsets")) {
            initialPaddingRight = (rtl ? initialPadding.start : initialPadding.end) + statusRight;
        }

        boolean rsVar = false;
        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) sheet.getLayoutParams();
        if ((boolean) sheetField(behavior, "marginLeftSystemWindowInsets")) {
            if (marginParams.leftMargin != statusLeft) {
                marginParams.leftMargin = statusLeft;
                rsVar = true;
            }
        }
        if ((boolean) sheetField(behavior, "marginRightSystemWindowInsets")) {
            if (marginParams.rightMargin != statusRight) {
                marginParams.rightMargin = statusRight;
                rsVar = true;
            }
        }
        if ((boolean) sheetField(behavior, "marginTopSystemWindowInsets")) {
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
            setSheetField(behavior, "gestureInsetBottom", keyboardInsets.bottom);
        }
        if (addPaddingForKeyboard || changed) {
            try {
                Method updatePeekHeight = BottomSheetBehavior.class.getDeclaredMethod("updatePeekHeight", boolean.class);
                updatePeekHeight.setAccessible(true);
                updatePeekHeight.invoke(behavior, false);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        // The insets are returned unconsumed.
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

    private static void setSheetField(BottomSheetBehavior<?> behavior, String name, int value) {
        try {
            Field field = BottomSheetBehavior.class.getDeclaredField(name);
            field.setAccessible(true);
            field.setInt(behavior, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public BottomSheetInsetsListener(TextDirectionHeuristicCompat defaultCallback, boolean rtlDefault) {
        this.appCallback = defaultCallback;
        this.rtlDefault = rtlDefault;
    }

    public BottomSheetInsetsListener() {
    }
}
