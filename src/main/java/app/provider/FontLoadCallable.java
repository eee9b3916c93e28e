package app.provider;

import android.content.Context;

import java.util.concurrent.Callable;

/** Loads one font request off the calling thread; kind 0 is the waited-for load, 1 the async one. */
public final class FontLoadCallable implements Callable {
    public final String key;
    public final Context context;
    public final FontRequest request;
    public final int style;
    public final int kind;

    public FontLoadCallable(String key, Context context, FontRequest request, int style, int kind) {
        this.key = key;
        this.context = context;
        this.request = request;
        this.style = style;
        this.kind = kind;
    }

    @Override
    public Object call() {
        return FontRequestWorker.getFontSync(key, context, request, style);
    }
}
