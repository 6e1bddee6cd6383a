/*
 * Pairs an int mode with a payload and serves two uses. As a fetch result, mode 0 carries a font
 * list, and the no-argument form gives mode 1 with a one-element list holding null. As an
 * accessibility command, perform casts the payload to a BottomSheetBehavior and sets its state to
 * mode, so only the two-argument constructor suits perform.
 */
package font;

import android.view.View;

import androidx.core.view.accessibility.AccessibilityViewCommand;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.ArrayList;
import java.util.Collections;

public final class FontResultHolder implements AccessibilityViewCommand {
    public final int mode;
    public final Object payload;

    public FontResultHolder(ArrayList fonts) {
        this.mode = 0;
        this.payload = fonts;
    }

    @Override
    public boolean perform(View view, AccessibilityViewCommand.CommandArguments arguments) {
        ((BottomSheetBehavior) this.payload).setState(this.mode);
        return true;
    }

    public FontResultHolder(BottomSheetBehavior behavior, int state) {
        this.payload = behavior;
        this.mode = state;
    }

    public FontResultHolder() {
        this.mode = 1;
        this.payload = Collections.singletonList(null);
    }
}
