/*
 * Walks the map's slots in index order, reading the live arrays, so a change another caller makes
 * to the map during a walk shows up and is not reported. Each entry is an immutable snapshot, so
 * calling setValue on it throws.
 */
package mapview;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.NoSuchElementException;

/** Iterates a BackingMap: kind 0 gives entries, 1 keys, 2 values. */
public final class BackingMapIterator implements Iterator {
    public final BackingMap map;
    public final int kind;
    public int index;
    /**
     * A value of -1 means remove() is not allowed: before the first next() and right after a
     * remove.
     */
    public int lastIndex = -1;

    public BackingMapIterator(BackingMap map, int kind) {
        this.map = map;
        this.kind = kind;
    }

    @Override
    public boolean hasNext() {
        return index < map.size;
    }

    @Override
    public Object next() {
        if (index >= map.size) {
            throw new NoSuchElementException();
        }
        lastIndex = index++;
        switch (kind) {
            case 0:
                return new AbstractMap.SimpleImmutableEntry(map.keys[lastIndex], map.values[lastIndex]);
            case 1:
                return map.keys[lastIndex];
            default:
                return map.values[lastIndex];
        }
    }

    @Override
    public void remove() {
        if (lastIndex < 0) {
            throw new IllegalStateException();
        }
        map.removeAt(lastIndex);
        // removeAt moved the following element into lastIndex, so the walk resumes there without
        // skipping it.
        index = lastIndex;
        lastIndex = -1;
    }
}
