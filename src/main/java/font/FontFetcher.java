package font;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontFamily;
import android.graphics.fonts.FontStyle;
import android.os.ParcelFileDescriptor;

import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;
import androidx.core.provider.FontsContractCompat.FontInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The font-provider steps FontLoader needs, over androidx.core's public API (its FontProvider list
 * query and the API 29 fallback builder of TypefaceCompat are not public in androidx.core 1.13).
 */
public abstract class FontFetcher {
    /**
     * Queries the provider of every request in order. A provider that is not found or fails the
     * certificate check gives the no-argument holder (mode 1); otherwise mode 0 with one font array
     * per request.
     */
    public static FontResultHolder fetch(Context context, List requests) throws PackageManager.NameNotFoundException {
        ArrayList fonts = new ArrayList();
        for (Object request : requests) {
            FontsContractCompat.FontFamilyResult result = FontsContractCompat.fetchFonts(context, null, (FontRequest) request);
            if (result.getStatusCode() != FontsContractCompat.FontFamilyResult.STATUS_OK) {
                return new FontResultHolder();
            }
            fonts.add(result.getFonts());
        }
        return new FontResultHolder(fonts);
    }

    /**
     * API 29+: the first family is the base and each later family a custom fallback; style bit 1
     * is bold and bit 2 italic. Null when the first family has no loadable font.
     */
    public static Typeface createFromFontInfoWithFallback(Context context, List fontFamilies, int style) {
        ContentResolver resolver = context.getContentResolver();
        try {
            FontFamily family = buildFamily(resolver, (FontInfo[]) fontFamilies.get(0));
            if (family == null) {
                return null;
            }
            Typeface.CustomFallbackBuilder builder = new Typeface.CustomFallbackBuilder(family);
            for (int i = 1; i < fontFamilies.size(); i++) {
                FontFamily fallback = buildFamily(resolver, (FontInfo[]) fontFamilies.get(i));
                if (fallback != null) {
                    builder.addCustomFallback(fallback);
                }
            }
            return builder.setStyle(new FontStyle((style & Typeface.BOLD) != 0 ? FontStyle.FONT_WEIGHT_BOLD : FontStyle.FONT_WEIGHT_NORMAL, (style & Typeface.ITALIC) != 0 ? FontStyle.FONT_SLANT_ITALIC : FontStyle.FONT_SLANT_UPRIGHT)).build();
        } catch (Exception e) {
            return null;
        }
    }

    private static FontFamily buildFamily(ContentResolver resolver, FontInfo[] fontInfos) {
        FontFamily.Builder builder = null;
        for (FontInfo fontInfo : fontInfos) {
            try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(fontInfo.getUri(), "r", null)) {
                if (pfd == null) {
                    continue;
                }
                Font font = new Font.Builder(pfd).setWeight(fontInfo.getWeight())
                        .setSlant(fontInfo.isItalic() ? FontStyle.FONT_SLANT_ITALIC : FontStyle.FONT_SLANT_UPRIGHT).setTtcIndex(fontInfo.getTtcIndex()).build();
                if (builder == null) {
                    builder = new FontFamily.Builder(font);
                } else {
                    builder.addFont(font);
                }
            } catch (Exception e) {
                // A font that cannot be opened or parsed is left out of its family.
            }
        }
        return builder == null ? null : builder.build();
    }
}
