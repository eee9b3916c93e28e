package app.result;

import android.graphics.Typeface;

/** The outcome of a font fetch: the typeface on success (code 0), else null and the reason. */
public final class FetchResult {
    public final Typeface value;
    public final int code;

    public FetchResult(Typeface value, int code) {
        this.value = value;
        this.code = code;
    }
}
