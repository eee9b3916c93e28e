package androidx.appcompat.widget;

import android.database.Cursor;

/**
 * Copy of a cursor adapter's state: its cursor, whether it requeries on change, and whether the
 * data is valid.
 */
public final class r0_2 {
    public Cursor cursor;
    public boolean autoRequery;
    public boolean dataValid;
}
