/*
 * Compares, hashes and prints through its wrapper's LocaleList. The wrapper must be set before any
 * of these is called, or they throw NullPointerException.
 */
package locale;

import android.os.LocaleList;

import java.util.Locale;

public final class LocaleHolder
{

    public LocaleListWrapper wrapper;

    static
    {
        new LocaleList(
                new Locale[0]
        );
    }

    public final boolean equals(Object obj)
    {
        if(obj instanceof LocaleHolder) {
            LocaleHolder holder =(LocaleHolder)obj;
            if (this.wrapper.equals(holder.wrapper))
                return true;
        }
        return false;
    }

    public final int hashCode()
    {
        // Hashes the same list that LocaleListWrapper.hashCode uses, which keeps the hash
        // consistent with equals.
        return this.wrapper.localeList.hashCode();
    }

    public final String toString()
    {
        return wrapper.localeList.toString();
    }
}
