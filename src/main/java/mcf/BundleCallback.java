/*
 * Callback contract taking an integer and a Bundle, returning an integer.
 */
package mcf;

import android.os.Bundle;

public interface BundleCallback {
    int handleBundle(int i, Bundle bundle);
}
