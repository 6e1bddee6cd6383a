package app.view;

import android.content.ClipData;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContentInfo;
import android.view.RoundedCorner;
import android.view.Surface;
import android.view.WindowInsets;

/**
 * These wrappers call APIs added in API 31: rounded corners, ContentInfo.Builder and the
 * three-argument Surface.setFrameRate. Callers must check the API level first.
 */
public abstract class CompatHelpers {
    public static RoundedCorner getTopLeftCorner(WindowInsets windowInsets) {
        // Position 0 is the top-left corner and 1 is the top-right. The call may return null when
        // the display has no rounded corner there.
        return windowInsets.getRoundedCorner(0);
    }

    public static RoundedCorner getTopRightCorner(WindowInsets windowInsets) {
        return windowInsets.getRoundedCorner(1);
    }

    public static ContentInfo.Builder newContentInfoBuilder(ClipData clipData, int i) {
        return new ContentInfo.Builder(clipData, i);
    }

    public static void setExtras(ContentInfo.Builder builder, Bundle bundle) {
        builder.setExtras(bundle);
    }

    public static void setFlags(ContentInfo.Builder builder, int i) {
        builder.setFlags(i);
    }

    public static void setFrameRateCompat(Surface surface, float frameRate) {
        // Compatibility 0 is the default. Strategy 1 allows the switch even when it is not
        // seamless.
        surface.setFrameRate(frameRate, 0, 1);
    }

    public static void setLinkUri(ContentInfo.Builder builder, Uri uri) {
        builder.setLinkUri(uri);
    }
}
