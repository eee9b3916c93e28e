package androidx.appcompat.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Copy of appcompat's obfuscated resource manager: one shared instance that loads drawables.
 */
public final class Y_2 {
    private static Y_2 instance;

    public static synchronized Y_2 b() {
        if (instance == null) {
            instance = new Y_2();
        }
        return instance;
    }

    /** The drawable for the id, vectors included; the platform inflates them itself. */
    public Drawable c(Context context, int id) {
        return context.getDrawable(id);
    }
}
