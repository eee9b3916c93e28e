/*
 * Fetches a font family from a font provider on the calling thread and builds one Typeface through
 * TypefaceCompat, returning it in a FetchResult with code 0 or null with a failure code. Successes
 * are cached under the caller's key; ReplyCallback reads pendingReplies under lock to hand one
 * result to every waiting reply.
 */
package app.provider;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.provider.FontsContract;
import android.util.ArrayMap;
import android.util.LruCache;

import app.graphics.TypefaceCompat;
import app.result.FetchResult;
import font.FontInfo;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Fetches fonts from font providers. Loaded typefaces are cached by request id and style; callers
 * waiting for the same key share one load through pendingReplies, guarded by lock.
 */
public final class FontRequestWorker {
    /** Font provider failed to answer, rejected the certificates, or the font did not load. */
    public static final int PROVIDER_NOT_FOUND = -1;
    public static final int WRONG_CERTIFICATES = -2;
    public static final int LOAD_ERROR = -3;
    /** The provider returned no font for the query. */
    public static final int FONT_NOT_FOUND = 1;

    /**
     * Holds at most 16 typefaces; putting a 17th evicts the least recently used.
     */
    public static final LruCache cache = new LruCache(16);
    /**
     * At most one thread with an unbounded queue, so loads run one at a time; the thread ends
     * after 10 seconds idle.
     */
    public static final ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 1, 10000, TimeUnit.MILLISECONDS, new LinkedBlockingDeque<>());
    public static final Object lock = new Object();
    public static final ArrayMap pendingReplies = new ArrayMap();

    private FontRequestWorker() {
    }

    public static FetchResult getFontSync(String key, Context context, FontRequest request, int style) {
        // A hit returns at once, whatever request and style are passed.
        Typeface cached = (Typeface) cache.get(key);
        if (cached != null) {
            return new FetchResult(cached, 0);
        }
        FontsContract.FontFamilyResult family;
        try {
            family = FontsContract.fetchFonts(context, null, new android.provider.FontRequest(request.authority, request.packageName, request.query));
        } catch (PackageManager.NameNotFoundException e) {
            return new FetchResult(null, PROVIDER_NOT_FOUND);
        }
        int status = family.getStatusCode();
        if (status != FontsContract.FontFamilyResult.STATUS_OK) {
            // Only wrong certificates keep their own code; any other non-OK status becomes
            // LOAD_ERROR.
            return new FetchResult(null, status == FontsContract.FontFamilyResult.STATUS_WRONG_CERTIFICATES ? WRONG_CERTIFICATES : LOAD_ERROR);
        }
        FontsContract.FontInfo[] fonts = family.getFonts();
        if (fonts == null || fonts.length == 0) {
            return new FetchResult(null, FONT_NOT_FOUND);
        }
        FontInfo[] infos = new FontInfo[fonts.length];
        for (int i = 0; i < fonts.length; i++) {
            FontsContract.FontInfo font = fonts[i];
            // One failing font fails the family: negative codes become LOAD_ERROR and positive
            // ones pass through, e.g. 2 gives FetchResult(null, 2).
            if (font.getResultCode() != 0) {
                return new FetchResult(null, font.getResultCode() < 0 ? LOAD_ERROR : font.getResultCode());
            }
            infos[i] = new FontInfo(font.getUri(), font.getTtcIndex(), font.getWeight(), font.isItalic(), font.getResultCode());
        }
        Typeface typeface = TypefaceCompat.createFromFontInfo(context, infos, style);
        // A null from TypefaceCompat is not cached, so the next call fetches again.
        if (typeface == null) {
            return new FetchResult(null, LOAD_ERROR);
        }
        cache.put(key, typeface);
        return new FetchResult(typeface, 0);
    }
}
