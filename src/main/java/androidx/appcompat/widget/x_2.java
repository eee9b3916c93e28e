package androidx.appcompat.widget;

import android.graphics.Typeface;

/**
 * Copy of appcompat's font callback: told when a requested font is ready or could not be loaded.
 */
public abstract class x_2 {
    /** The reason reported when a font file fails to load. */
    public static final int LOAD_ERROR = -3;

    public abstract void onFontRetrieved(Typeface typeface);

    public abstract void onFontRetrievalFailed(int reason);

    /** Reports a failed load at once, on the calling thread. */
    public final void a() {
        onFontRetrievalFailed(LOAD_ERROR);
    }
}
