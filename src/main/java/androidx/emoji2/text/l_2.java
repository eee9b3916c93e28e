package androidx.emoji2.text;

import android.content.Context;
import android.provider.FontRequest;
import android.provider.FontsContract;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.ble.TaskRunner;
import app.mcf.util.McfHelper;
import font.FontInfo;

/**
 * Copy of the emoji library's obfuscated font-request metadata loader: the context (a), the font
 * request, the lock (d) guarding the executor (f) and the load callback (h).
 */
public final class l_2 {
    public final Context a;
    public final FontRequest request;
    public final Object d = new Object();
    public ThreadPoolExecutor f;
    public McfHelper h;

    public l_2(Context context, FontRequest request) {
        this.a = context.getApplicationContext();
        this.request = request;
    }

    /**
     * Starts a load: the callback is kept and the font is fetched on the executor (TaskRunner
     * kind 8), a single background thread when none was set.
     */
    public final void a(McfHelper callback) {
        synchronized (d) {
            h = callback;
            if (f == null) {
                f = new ThreadPoolExecutor(0, 1, 15L, TimeUnit.SECONDS, new LinkedBlockingDeque<>(), new a_2(0, "emojiCompat"));
                f.allowCoreThreadTimeOut(true);
            }
            f.execute(new TaskRunner(8, this));
        }
    }

    /** Ends a load: the callback is dropped and the executor stopped. */
    public final void b() {
        synchronized (d) {
            h = null;
            if (f != null) {
                f.shutdown();
            }
            f = null;
        }
    }

    /** Asks the font provider for the emoji font; the first font it returns is used. */
    public final FontInfo c() {
        FontsContract.FontFamilyResult result;
        try {
            result = FontsContract.fetchFonts(a, null, request);
        } catch (Exception e) {
            throw new RuntimeException("provider not found", e);
        }
        if (result.getStatusCode() != FontsContract.FontFamilyResult.STATUS_OK) {
            throw new RuntimeException("fetchFonts failed (" + result.getStatusCode() + ")");
        }
        FontsContract.FontInfo[] fonts = result.getFonts();
        if (fonts == null || fonts.length == 0) {
            throw new RuntimeException("fetchFonts failed (empty result)");
        }
        FontsContract.FontInfo font = fonts[0];
        return new FontInfo(font.getUri(), font.getTtcIndex(), font.getWeight(), font.isItalic(), font.getResultCode());
    }
}
