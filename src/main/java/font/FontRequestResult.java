package font;

import android.graphics.Typeface;

import androidx.core.provider.FontsContractCompat;

/**
 * The outcome of FontLoader.getFontSync: a typeface with result 0, or no typeface and a failure
 * code (androidx.core's FontRequestWorker.TypefaceResult, which is package-private).
 */
public final class FontRequestResult {
    public final Typeface typeface;
    public final int result;

    public FontRequestResult(Typeface typeface) {
        this.typeface = typeface;
        this.result = FontsContractCompat.FontRequestCallback.RESULT_OK;
    }

    public FontRequestResult(int result) {
        this.typeface = null;
        this.result = result;
    }
}
