/*
 * Serves both the entry set and the key set of a BackingMap from one class; kind chooses which and
 * is fixed at construction. Each method branches on kind. Entries are matched by key and value,
 * keys by key alone, and both views share the map's size, emptiness and clear. Adding always
 * throws UnsupportedOperationException. Removals and bulk changes call checkMutable on the map and
 * then edit it in place, so any change shows in the map and in every other view over it.
 */
package mapview;

import checks.Preconditions;
import collections.MutableSetBase;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Set view over a {@link BackingMap}: kind 0 is the entry set, any other kind is the key set.
 */
public final class MapSetView extends MutableSetBase {

    public final BackingMap backing;

    public final int kind;
    /**
     * Both branches null-check the map the same way; kind only alters later behaviour.
     */
    public MapSetView(BackingMap map, int kind) {
        this.kind = kind;
        switch(kind) {
            case 0:
                Preconditions.checkNotNullParameter(map, "backing");
                backing = map;
                break;
            default:
                Preconditions.checkNotNullParameter(map, "backing");
                backing = map;
                break;
        }
    }

    @Override
    public int getSize()
    {
        switch(kind) {
            case 0:
                return backing.size;
            default:
                return backing.size;
        }
    }

    @Override
    public boolean add(Object element)
    {
        switch(kind) {
            case 0:
                // For entries the element is cast first, so a non-entry argument throws
                // ClassCastException instead of UnsupportedOperationException.
                Preconditions.checkNotNullParameter((Map.Entry)element, "element");
                throw new UnsupportedOperationException();
            default:
                throw new UnsupportedOperationException();
        }
    }

    @Override
    public boolean addAll(Collection elements)
    {
        switch(kind) {
            case 0:
                Preconditions.checkNotNullParameter(elements, "elements");
                throw new UnsupportedOperationException();
            default:
                Preconditions.checkNotNullParameter(elements, "elements");
                throw new UnsupportedOperationException();
        }
    }

    @Override
    public void clear()
    {
        switch(kind) {
            case 0:
                backing.clear();
                return;
            default:
                backing.clear();
        }
    }

    @Override
    public boolean contains(Object element)
    {
        boolean r;
        switch(kind) {
            case 0:
                // Anything that is not a Map.Entry, null included, is reported as not contained,
                // with no exception.
                if (!(element instanceof Map.Entry))
                {
                    r = false;
                    break;
                }

                Map.Entry entry = (Map.Entry)element;
                Preconditions.checkNotNullParameter(entry, "element");
                r = backing.containsEntry(entry);
                break;
            default:
            {
                r = backing.containsKey(element);
            }
        }
        return r;
    }

    @Override
    public boolean containsAll(Collection elements)
    {
        boolean r;
        switch(kind) {
            case 0:
                Preconditions.checkNotNullParameter(elements, "elements");
                // Entry containment is checked by the map as a whole; the key view uses the
                // inherited loop.
                r = backing.containsAllEntries(elements);
                break;
            default:
                r = super.containsAll(elements);
        }
        return r;
    }

    @Override
    public boolean isEmpty()
    {
        switch(kind) {
            case 0:
                return backing.isEmpty();
            default:
                return backing.isEmpty();
        }
    }

    @Override
    public Iterator iterator() {
        switch(kind) {
            case 0:
                // Kind 0 iterates entries and any other kind iterates keys, matching the kinds
                // used by KeySetView and ValuesView.
                return new BackingMapIterator(backing, 0);
            default:
                return new BackingMapIterator(backing, 1);
        }
    }

    @Override
    public boolean remove(Object element) {
        boolean r;
        switch(kind) {
            case 0:
                // Removing a non-entry returns false before any mutability check.
                if (!(element instanceof Map.Entry))
                {
                    r = false;
                    break;
                }

                Map.Entry entry = (Map.Entry)element;
                Preconditions.checkNotNullParameter(entry, "element");
                BackingMap map = backing;
                map.checkMutable();

                // An entry is removed only when its key is present and the value stored at the
                // same index equals its value. For example, with a map holding a=1, removing a=2
                // returns false and keeps the entry, while removing a=1 deletes it.
                int i = map.indexOfKey(entry.getKey());
                boolean flag = true;
                if (i < 0)
                {
                    flag = false;
                } else
                {
                    // values is indexed in step with the keys, so slot i holds the value of the
                    // key found at i.
                    Object obj[] = map.values;
                    Preconditions.checkNotNull(obj);
                    if (Preconditions.areEqual(obj[i], entry.getValue()))
                        map.removeAt(i);
                    else
                        flag = false;
                }
                r = flag;

                break;
            default:
            {
                map = backing;
                map.checkMutable();
                int index = map.indexOfKey(element);
                // A miss sets index to -1, so the result below is false; a hit removes slot index
                // and returns true.
                int j = -1;
                if (index >= 0)
                    map.removeAt(index);
                else
                    index = j;
                r = index >= 0;
            }
        }
        return r;
    }

    @Override
    public boolean removeAll(Collection elements) {
        boolean r;
        switch(kind) {
            case 0:
                Preconditions.checkNotNullParameter(elements, "elements");
                // checkMutable runs before the inherited bulk removal starts, for both kinds.
                backing.checkMutable();
                r = super.removeAll(elements);
                break;
            default:
                Preconditions.checkNotNullParameter(elements, "elements");
                backing.checkMutable();
                r = super.removeAll(elements);
        }
        return r;
    }

    @Override
    public boolean retainAll(Collection elements) {
        boolean r;
        switch(kind) {
            case 0:
                Preconditions.checkNotNullParameter(elements, "elements");
                backing.checkMutable();
                r = super.retainAll(elements);
                break;
            default:
                Preconditions.checkNotNullParameter(elements, "elements");
                backing.checkMutable();
                r = super.retainAll(elements);
        }
        return r;
    }
}
