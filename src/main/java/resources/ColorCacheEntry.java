package resources;

import android.content.res.ColorStateList;
import android.content.res.Configuration;

/** A cached colour state list and the configuration it was inflated under. */
public final class ColorCacheEntry {
    public final ColorStateList value;
    public final Configuration configuration;

    public ColorCacheEntry(ColorStateList value, Configuration configuration) {
        this.value = value;
        this.configuration = configuration;
    }
}
