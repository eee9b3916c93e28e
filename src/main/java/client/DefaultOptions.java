/*
 * Singleton options value with no fields. Its hash is built from a fixed array, so every instance
 * hashes alike. Equality beyond identity and type depends only on ActivityHelper.areEqual applied
 * to null pairs, so it never reads instance state.
 */
package client;

import app.connection.ActivityHelper;

import java.util.Arrays;

public final class DefaultOptions
{

    public static final DefaultOptions INSTANCE = new DefaultOptions();

    @Override
    public final boolean equals(Object object)
    {
        if (object == this)
        {
            return true;
        }
        if (!(object instanceof DefaultOptions))
        {
            return false;
        }
        return ActivityHelper.areEqual(null, null) && ActivityHelper.areEqual(null, null)
                && ActivityHelper.areEqual(null, null) && ActivityHelper.areEqual(null, null)
                && ActivityHelper.areEqual(null, null);
    }

    @Override
    public final int hashCode()
    {
        return Arrays.hashCode(new Object[]{Boolean.FALSE, Boolean.FALSE, null, Boolean.FALSE, Boolean.FALSE, null, null, null, null});
    }

}
