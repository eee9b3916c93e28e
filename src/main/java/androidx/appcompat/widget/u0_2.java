package androidx.appcompat.widget;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;

/**
 * Copy of appcompat's TintInfo: a tint list and its mode.
 */
public final class u0_2 {
    public ColorStateList a;
    public PorterDuff.Mode b;
}
