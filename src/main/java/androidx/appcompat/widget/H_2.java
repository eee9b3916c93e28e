package androidx.appcompat.widget;

import android.graphics.PorterDuff;

/**
 * Copy of appcompat's DrawableUtils: only the members the image helper (BleDbManager mode 1) uses.
 */
public final class H_2 {
    public static int a;

    /** Maps an android:tintMode value to its PorterDuff mode; unknown values give mode. */
    public static PorterDuff.Mode b(int value, PorterDuff.Mode mode) {
        switch (value) {
            case 3:
                return PorterDuff.Mode.SRC_OVER;
            case 5:
                return PorterDuff.Mode.SRC_IN;
            case 9:
                return PorterDuff.Mode.SRC_ATOP;
            case 14:
                return PorterDuff.Mode.MULTIPLY;
            case 15:
                return PorterDuff.Mode.SCREEN;
            case 16:
                return PorterDuff.Mode.ADD;
            default:
                return mode;
        }
    }
}
