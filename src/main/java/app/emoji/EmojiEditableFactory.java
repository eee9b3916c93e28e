package app.emoji;

import android.text.Editable;

/**
 * Copy of the emoji library's editable factory: one process-wide instance, created under LOCK,
 * and the layout change-watcher class it looked up.
 */
public final class EmojiEditableFactory extends Editable.Factory {
    public static final Object LOCK = new Object();
    public static volatile EmojiEditableFactory instance;
    public static Class watcherClass;
}
