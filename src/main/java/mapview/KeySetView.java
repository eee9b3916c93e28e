/*
 * Presents the keys of a BackingMap as a mutable Set that reads and writes the map directly and
 * keeps no copy of its own. Size, membership and emptiness are answered by the map. add, remove
 * and clear change the map, and the iterator walks keys with kind 1. The bulk methods null-check
 * their argument and call checkMutable on the map, then run the inherited bulk logic.
 */
package mapview;

import checks.Preconditions;
import collections.MutableSetBase;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;

public final class KeySetView extends MutableSetBase implements Serializable
{
    public final BackingMap backing;

    public static final KeySetView EMPTY = new KeySetView(BackingMap.EMPTY_MAP);

    public KeySetView(BackingMap backingmap)
    {
        Preconditions.checkNotNullParameter(backingmap, "backing");
        backing = backingmap;
    }

    public KeySetView()
    {
        this(new BackingMap());
    }

    @Override
    public int getSize()
    {
        return backing.size;
    }

    public boolean add(Object obj)
    {
        // Reports true when addKey returns a non-negative index and false when it returns a
        // negative one.
        return backing.addKey(obj) >= 0;
    }

    public boolean addAll(Collection collection)
    {
        Preconditions.checkNotNullParameter(collection, "elements");
        // checkMutable runs before the inherited loop touches any element.
        backing.checkMutable();
        return super.addAll(collection);
    }

    public void clear()
    {
        backing.clear();
    }

    public boolean contains(Object obj)
    {
        return backing.containsKey(obj);
    }

    public boolean isEmpty()
    {
        return backing.isEmpty();
    }

    public Iterator iterator()
    {
        // kind 1 iterates the keys
        return new BackingMapIterator(backing, 1);
    }

    public boolean remove(Object obj)
    {
        BackingMap backingmap = backing;
        backingmap.checkMutable();
        // A negative index means the key is absent, so nothing is removed and false is returned.
        int i = backingmap.indexOfKey(obj);
        boolean flag = false;
        if (i >= 0) {
            backingmap.removeAt(i);
            flag = true;
        }
        return flag;
    }

    public boolean removeAll(Collection collection)
    {
        Preconditions.checkNotNullParameter(collection, "elements");
        backing.checkMutable();
        return super.removeAll(collection);
    }

    public boolean retainAll(Collection collection)
    {
        Preconditions.checkNotNullParameter(collection, "elements");
        backing.checkMutable();
        return super.retainAll(collection);
    }
}
