/*
 * Exposes the values of a BackingMap as a Collection that reads and writes the map directly. add
 * and addAll always throw UnsupportedOperationException. remove finds a value's index and deletes
 * that map slot. The bulk methods null-check their argument and call checkMutable, then use
 * AbstractCollection's logic over the iterator of kind 2.
 */
package mapview;

import checks.Preconditions;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

public final class ValuesView extends AbstractCollection implements Collection
{
    public final BackingMap backing;

    public ValuesView(BackingMap backing) {
        Preconditions.checkNotNullParameter(backing, "backing");
        this.backing = backing;
    }

    @Override
    public int size()
    {
        return backing.size;
    }

    @Override
    public boolean add(Object obj)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(Collection elements) {
        Preconditions.checkNotNullParameter(elements, "elements");
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        backing.clear();
    }

    @Override
    public boolean contains(Object element) {
        // Membership is answered by the map's own value search, not by this view's iterator.
        return backing.containsValue(element);
    }

    @Override
    public boolean isEmpty() {
        return backing.isEmpty();
    }

    @Override
    public Iterator iterator() {
        // kind 2 iterates the values
        return new BackingMapIterator(backing, 2);
    }

    @Override
    public boolean remove(Object obj) {
        BackingMap backingmap = backing;
        backingmap.checkMutable();
        // Only the single index that indexOfValue returns is removed, so with a=1 and b=1,
        // remove(1) drops one entry and the size goes from 2 to 1.
        int i = backingmap.indexOfValue(obj);
        boolean flag = false;
        if (i >= 0) {
            backingmap.removeAt(i);
            flag = true;
        }
        return flag;
    }

    @Override
    public boolean removeAll(Collection collection) {
        Preconditions.checkNotNullParameter(collection, "elements");
        backing.checkMutable();
        return super.removeAll(collection);
    }

    @Override
    public boolean retainAll(Collection collection) {
        Preconditions.checkNotNullParameter(collection, "elements");
        backing.checkMutable();
        return super.retainAll(collection);
    }
}
