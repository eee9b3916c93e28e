/*
 * A plain EditText subclass that only passes its context to the platform constructor.
 */
package androidx.appcompat.widget;

import android.content.Context;
import android.widget.EditText;

/**
 * Copy of appcompat's EditText.
 */
public class p_2 extends EditText {
    public p_2(Context context) {
        super(context);
    }
}
