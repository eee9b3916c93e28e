package androidx.appcompat.widget;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

/**
 * Copy of appcompat's drawable manager: only the tinting that the image helper uses.
 */
public final class s {
    /** Tints drawable with the tint's colour for state; without a tint list the filter is cleared. */
    public static void c(Drawable drawable, u0_2 tint, int[] state) {
        if (tint.a == null) {
            drawable.clearColorFilter();
            return;
        }
        PorterDuff.Mode mode = tint.b != null ? tint.b : PorterDuff.Mode.SRC_IN;
        drawable.setColorFilter(new PorterDuffColorFilter(tint.a.getColorForState(state, 0), mode));
    }
}
