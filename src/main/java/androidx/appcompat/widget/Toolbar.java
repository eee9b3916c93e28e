package androidx.appcompat.widget;

import android.content.Context;

/**
 * Copy of the appcompat toolbar, over the framework one; m() is its obfuscated "show the
 * overflow menu" runnable body.
 */
public class Toolbar extends android.widget.Toolbar {
    public Toolbar(Context context) {
        super(context);
    }

    public final void m() {
        showOverflowMenu();
    }
}
