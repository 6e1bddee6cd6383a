/*
 * Turns a CSS-style font-family list, a weight and an italic flag into a Typeface, and loads it
 * into one shared Paint. buildPaint tries each comma-separated family in turn. For each family it
 * checks the faces registered in familyMap, then generic names such as serif or monospace, then a
 * platform family looked up by name. If nothing matches, it falls back to sans-serif. The result
 * is cached in typefaceCache by family string, weight and italic flag. The shared paint also
 * receives the text size, font features and a white color. All state is static, and each call
 * reconfigures the same Paint.
 */
package app.view;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.NoSuchElementException;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

public final class FontCache {
    public static final FontCache instance = new FontCache();

    /**
     * Holds the registered faces for each family name. Lookup uses the name exactly as written
     * once quotes are stripped. A registered list must not be empty, or lookup throws
     * NoSuchElementException.
     */
    public static final HashMap<String, ArrayList<Typeface>> familyMap = new HashMap<>();
    /**
     * Keyed by the original family string, weight and italic flag, for example "Roboto,
     * serif|700|true".
     */
    public static final HashMap<String, Typeface> typefaceCache = new HashMap<>();
    /**
     * buildPaint returns and reconfigures this one instance on every call, so a caller must not
     * keep it across calls.
     */
    public static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    public static final Rect bounds = new Rect();
    public static Bitmap bitmap;
    /**
     * Built on the first use of a monospace or ui-monospace family name.
     */
    public static final Lazy fallback = LazyKt.lazy(new MonospaceTypefaceSupplier(2));

    /**
     * Treats a face as monospace when "i" has a positive width within half a pixel of the width of
     * "W" at text size 100.
     */
    public static boolean isMonospace(Typeface typeface) {
        Paint measurePaint = new Paint();
        measurePaint.setTypeface(typeface);
        measurePaint.setTextSize(100.0f);
        float narrowWidth = measurePaint.measureText("i");
        float wideWidth = measurePaint.measureText("W");
        return narrowWidth > 0.0f && Math.abs(wideWidth - narrowWidth) < 0.5f;
    }

    /**
     * A cache hit skips family resolution and goes straight to configuring the paint. A miss
     * resolves the family, applies weight and style, and stores the result.
     */
    public static Paint buildPaint(String fontFamily, double textSize, long weight, boolean italic, boolean useKerning, boolean useLigatures) {
        Typeface typeface;
        String features;
        Typeface resolved;
        Object closest;
        // The key uses the whole string as given, so "Roboto,serif" and "Roboto, serif" are cached
        // separately.
        String cacheKey = fontFamily + '|' + weight + '|' + italic;
        Typeface cachedTypeface = typefaceCache.get(cacheKey);
        if (cachedTypeface == null) {
            // Families are tried left to right, and the first one that resolves ends the loop.
            String[] parts = StringsKt.split(fontFamily, new char[]{','}, false, 0).toArray(new String[0]);
            int length = parts.length;
            int i = 0;
            while (true) {
                if (i >= length) {
                    typeface = null;
                    break;
                }

                String trimmedName = StringsKt.trim(parts[i]).toString();
                // Strip surrounding double and single quotes from the family name
                char[] trimChars = {'\"', '\''};
                Intrinsics.checkNotNullParameter(trimmedName, "<this>");
                // The loop first moves startIdx past leading quote characters, then moves endIdx
                // back over trailing ones. "'Noto Sans'" becomes Noto Sans, and a name made only
                // of quotes becomes the empty string.
                int endIdx = trimmedName.length() - 1;
                int startIdx = 0;
                boolean startMatched = false;
                while (true) {
                    if (startIdx > endIdx) {
                        break;
                    }
                    char edgeChar = trimmedName.charAt(!startMatched ? startIdx : endIdx);
                    int charIdx = 0;
                    while (true) {
                        if (charIdx >= trimChars.length) {
                            charIdx = -1;
                            break;
                        }
                        if (edgeChar == trimChars[charIdx]) {
                            break;
                        }
                        charIdx++;
                    }
                    boolean isTrimChar = charIdx >= 0;
                    if (!startMatched) {
                        if (!isTrimChar) {
                            startMatched = true;
                        } else {
                            startIdx++;
                        }
                    } else {
                        if (!isTrimChar) {
                            break;
                        }
                        endIdx--;
                    }
                }
                String familyName = trimmedName.subSequence(startIdx, endIdx + 1).toString();
                ArrayList faces = familyMap.get(familyName);
                if (faces != null) {
                    // Pick the registered typeface closest in italic style and weight
                    Iterator iterator = faces.iterator();
                    if (!iterator.hasNext()) {
                        throw new NoSuchElementException();
                    }
                    Object first = iterator.next();
                    if (!iterator.hasNext()) {
                        closest = first;
                    } else {
                        Typeface firstFace = (Typeface) first;
                        // An italic mismatch adds 10000 to the weight distance, so any face with
                        // the right style beats every face without it. Asking for weight 600
                        // upright among 400 upright (score 200), 700 upright (100) and 600 italic
                        // (10000) picks the 700 face.
                        int firstPenalty = firstFace.isItalic() == italic ? 0 : 10000;
                        // Before Android P the weight is taken as 700 for bold faces and 400
                        // otherwise.
                        int typefaceWeight = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? firstFace.getWeight() : !firstFace.isBold() ? 400 : 700;
                        Object best = first;
                        int bestScore = Math.abs(typefaceWeight - ((int) weight)) + firstPenalty;
                        boolean italicMismatch;
                        while (true) {
                            Typeface candidate = (Typeface) iterator.next();
                            if (candidate.isItalic() == italic) {
                                italicMismatch = false;
                            } else {
                                italicMismatch = true;
                            }
                            int penalty = italicMismatch ? 10000 : 0;
                            int score = Math.abs((Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? candidate.getWeight() : !candidate.isBold() ? 400 : 700) - ((int) weight)) + penalty;
                            // The comparison is strictly greater, so on a tie the earlier face in
                            // the list is kept.
                            if (bestScore > score) {
                                best = candidate;
                                bestScore = score;
                            }
                            if (!iterator.hasNext()) {
                                break;
                            }
                        }
                        closest = best;
                    }
                    resolved = (Typeface) closest;
                    if (resolved != null) {
                        typeface = resolved;
                        break;
                    }
                }

                // Generic names match in any letter case, while familyMap names must match
                // exactly.
                String lowerCase = familyName.toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
                switch (lowerCase) {
                    case "serif":
                    case "ui-serif":
                        typeface = Typeface.SERIF;
                        break;
                    case "-apple-system":
                    case "system-ui":
                    case "ui-sans-serif":
                    case "sans-serif":
                    // An empty name, such as one from '' or a trailing comma, resolves to
                    // sans-serif and stops the search.
                    case "":
                        typeface = Typeface.SANS_SERIF;
                        break;
                    case "monospace":
                    case "ui-monospace":
                        Object value = fallback.getValue();
                        Intrinsics.checkNotNullExpressionValue(value, "getValue(...)");
                        typeface = (Typeface) value;
                        break;
                    default:
                        Typeface created = Typeface.create(familyName, Typeface.NORMAL);
                        // Typeface.create returns the default face for an unknown family, so that
                        // result counts as a miss and the next family is tried.
                        if (Intrinsics.areEqual(created, Typeface.DEFAULT)) {
                            typeface = null;
                            break;
                        } else {
                            typeface = created;
                            break;
                        }
                }
                if (typeface != null) {
                    break;
                }
                i++;
            }

            // When no family resolves, the weight and style are applied to sans-serif.
            Typeface base = typeface == null ? Typeface.SANS_SERIF : typeface;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Weight is clamped to 1..1000, so 0 becomes 1 and 1200 becomes 1000.
                resolved = Typeface.create(base, RangesKt.coerceIn((int) weight, 1, 1000), italic);
            } else {
                // Before P only bold and italic styles exist. A weight of 550 stays normal, and
                // 600 and above becomes bold.
                resolved = Typeface.create(base, (weight < 600 ? Typeface.NORMAL : Typeface.BOLD) | (italic ? Typeface.ITALIC : Typeface.NORMAL));
            }
            // Once the cache holds more than 256 entries, the whole cache is dropped before the
            // insert, so it never holds more than 257.
            if (typefaceCache.size() > 256) {
                typefaceCache.clear();
            }
            typefaceCache.put(cacheKey, resolved);
            Intrinsics.checkNotNull(resolved);
            cachedTypeface = resolved;
        }
        paint.setTypeface(cachedTypeface);
        paint.setTextSize((float) textSize);
        // An empty string leaves the font's default kerning and ligatures. Each disabled option
        // adds its feature tags set to 0.
        if (useLigatures && useKerning) {
            features = "";
        } else if (useLigatures) {
            features = "'kern' 0";
        } else if (useKerning) {
            features = "'liga' 0, 'clig' 0";
        } else {
            features = "'liga' 0, 'clig' 0, 'kern' 0";
        }
        String fontFeatureSettings = paint.getFontFeatureSettings();
        if (fontFeatureSettings == null) {
            fontFeatureSettings = "";
        }
        // The settings are replaced only when the string differs; a null current value counts as
        // empty.
        if (!fontFeatureSettings.equals(features)) {
            paint.setFontFeatureSettings(features);
        }
        paint.setColor(Color.WHITE);
        return paint;
    }

    /**
     * Bit 16 resets useKerning to false and bit 32 resets useLigatures to false; other bits leave
     * the arguments as passed.
     */
    public static Paint buildPaint$default(String fontFamily, double textSize, long weight, boolean italic, boolean useKerning, boolean useLigatures, int defaults) {
        if ((defaults & 16) != 0) {
            useKerning = false;
        }
        if ((defaults & 32) != 0) {
            useLigatures = false;
        }
        return buildPaint(fontFamily, textSize, weight, italic, useKerning, useLigatures);
    }
}
