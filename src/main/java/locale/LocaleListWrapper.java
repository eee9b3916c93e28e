/*
 * Wraps a LocaleList and delegates equals, hashCode and toString to it, so wrappers of equal lists
 * compare equal and hash alike. A null list makes hashCode and toString throw.
 */
package locale;

import android.os.LocaleList;

public final class LocaleListWrapper
{
    public final LocaleList localeList;

    public LocaleListWrapper(LocaleList list)
    {
        localeList = list;
    }

    public final boolean equals(Object obj)
    {
        if (!(obj instanceof LocaleListWrapper))
            return false;
        LocaleListWrapper wrapper =(LocaleListWrapper)obj;
        return localeList.equals(wrapper.localeList);
    }

    public final int hashCode()
    {
        return localeList.hashCode();
    }

    public final String toString()
    {
        return localeList.toString();
    }
}
