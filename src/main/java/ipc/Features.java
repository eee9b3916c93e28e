/*
 * Holds one shared Feature and a one-element array containing it.
 */
package ipc;

import com.google.android.gms.common.Feature;

public abstract class Features {
    public static final Feature feature = new Feature();

    public static final Feature[] features = { Features.feature };
}
