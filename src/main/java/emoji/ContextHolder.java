package emoji;

import android.content.Context;

/** Copy of the emoji library's background loader: the context the emoji font is loaded for. */
public final class ContextHolder {
    public final Context context;

    public ContextHolder(Context context) {
        this.context = context.getApplicationContext();
    }
}
