/*
 * Pairs a Resources object with an optional Theme as a value key. Two keys are equal when their
 * resources are equal and their themes are equal or both null, and hashCode combines the same two
 * fields.
 */
package app.resources;

import android.content.res.Resources;

import java.util.Objects;

public final class ResourcesThemeKey {
    public final Resources resources;
    public final Resources.Theme theme;

    public ResourcesThemeKey(Resources resources, Resources.Theme theme) {
        this.resources = resources;
        this.theme = theme;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else {
            boolean result = false;
            Class other_class = null;
            if (other != null) {
                other_class = other.getClass();
            }

            if (ResourcesThemeKey.class == other_class) {
                ResourcesThemeKey otherKey = (ResourcesThemeKey)other;
                // resources must be non-null, because equals is called on it directly; theme may
                // be null on either side.
                if (this.resources.equals(otherKey.resources) && Objects.equals(this.theme, otherKey.theme)) {
                    return true;
                }
            }

            return result;
        }
    }

    @Override
    public final int hashCode() {
        Object[] values = new Object[]{this.resources, this.theme};
        return Objects.hash(values);
    }
}
