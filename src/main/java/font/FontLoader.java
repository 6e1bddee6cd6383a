/*
 * Looks up a Typeface for a list of font requests on the calling thread, first in a 16-entry LRU
 * cache keyed by buildCacheKey and otherwise through FontFetcher.fetch. The fetch result's mode
 * and per-font result codes become a FontRequestResult that holds either a typeface or a failure
 * code. Only successful typefaces are cached, so failures are fetched again on the next call. The
 * static executor and its FontThread workers are also set up here.
 */
package font;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Trace;

import androidx.collection.LruCache;
import androidx.collection.SimpleArrayMap;
import androidx.core.graphics.TypefaceCompat;
import androidx.core.os.TraceCompat;
import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;
import androidx.core.provider.FontsContractCompat.FontInfo;

import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class FontLoader {
    public static final LruCache typefaceCache = new LruCache(16);
    public static final ThreadPoolExecutor executor;
    public static final Object lock;
    public static final SimpleArrayMap pendingRequests;

    static {
        // With zero core threads, a maximum of one and an unbounded queue, tasks run one at a time
        // on a single worker. allowCoreThreadTimeOut lets that worker end after 10 seconds idle,
        // and FontThread creates each new worker.
        executor = new ThreadPoolExecutor(0, 1, 10000, TimeUnit.MILLISECONDS,
                new LinkedBlockingDeque(), FontThread::new);
        executor.allowCoreThreadTimeOut(true);
        lock = new Object();
        pendingRequests = new SimpleArrayMap(0);
    }

    /**
     * Every query gets the same style appended, for example identifiers "a" and "b" with style 3
     * give "a-3;b-3". An empty list gives an empty key.
     */
    public static String buildCacheKey(List requests, int style) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < requests.size(); i++) {
            FontRequest request = (FontRequest) requests.get(i);
            sb.append(request.getIdentifier());
            sb.append("-");
            sb.append(style);
            if (i < requests.size() - 1) {
                sb.append(";");
            }
        }
        return sb.toString();
    }

    public static FontRequestResult getFontSync(String key, Context context, List requests, int style) {
        int resultCode;
        // The section is closed in the outer finally, so every return path ends it, including the
        // cache hit and the provider-not-found catch.
        TraceCompat.beginSection("getFontSync");
        try {
            Typeface typeface = (Typeface) typefaceCache.get(key);
            if (typeface != null) {
                return new FontRequestResult(typeface);
            }
            try {
                FontResultHolder holder = FontFetcher.fetch(context, requests);
                // The payload is read as a list of FontInfo arrays; only the first array's result
                // codes are checked below, even when the list holds several.
                List fontFamilies = (List) holder.payload;
                int mode = holder.mode;
                if (mode == 0) {
                    FontInfo[] fontInfos = (FontInfo[]) fontFamilies.get(0);
                    if (fontInfos == null || fontInfos.length == 0) {
                        resultCode = FontsContractCompat.FontRequestCallback.FAIL_REASON_FONT_NOT_FOUND;
                    } else {
                        resultCode = FontsContractCompat.FontRequestCallback.RESULT_OK;
                        // The first non-zero font result decides; negative codes map to -3.
                        for (FontInfo fontInfo : fontInfos) {
                            int fontResult = fontInfo.getResultCode();
                            if (fontResult != FontsContractCompat.Columns.RESULT_CODE_OK) {
                                resultCode = fontResult < 0 ? FontsContractCompat.FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR : fontResult;
                                break;
                            }
                        }
                    }
                } else if (mode == 1) {
                    // Mode 1 maps to the wrong-certificates failure; any other non-zero mode maps
                    // to a load error.
                    resultCode = FontsContractCompat.FontRequestCallback.FAIL_REASON_WRONG_CERTIFICATES;
                } else {
                    resultCode = FontsContractCompat.FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR;
                }
                if (resultCode != FontsContractCompat.FontRequestCallback.RESULT_OK) {
                    return new FontRequestResult(resultCode);
                }
                Typeface createdTypeface;
                // Several families are combined with fallback only on Android Q and above;
                // otherwise only the first family is used.
                if (fontFamilies.size() > 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    TraceCompat.beginSection("TypefaceCompat.createFromFontInfoWithFallback");
                    try {
                        createdTypeface = FontFetcher.createFromFontInfoWithFallback(context, fontFamilies, style);
                    } finally {
                        Trace.endSection();
                    }
                } else {
                    FontInfo[] fontInfos = (FontInfo[]) fontFamilies.get(0);
                    TraceCompat.beginSection("TypefaceCompat.createFromFontInfo");
                    try {
                        createdTypeface = TypefaceCompat.createFromFontInfo(context, null, fontInfos, style);
                    } finally {
                        Trace.endSection();
                    }
                }
                if (createdTypeface != null) {
                    // Only a created typeface is cached under the key; a null result reports a
                    // load error and leaves the cache unchanged.
                    typefaceCache.put(key, createdTypeface);
                    return new FontRequestResult(createdTypeface);
                }
                return new FontRequestResult(FontsContractCompat.FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR);
            } catch (PackageManager.NameNotFoundException e) {
                // A NameNotFoundException thrown by the fetch becomes the provider-not-found code.
                return new FontRequestResult(FontsContractCompat.FontRequestCallback.FAIL_REASON_PROVIDER_NOT_FOUND);
            }
        } finally {
            Trace.endSection();
        }
    }
}
