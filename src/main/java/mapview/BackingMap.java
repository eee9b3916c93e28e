/*
 * Lookups scan the first size slots in order with Objects.equals, so a null key or value matches
 * null and each lookup costs time in proportion to size. Every mutator calls checkMutable first,
 * so a frozen map such as EMPTY_MAP throws on any change.
 */
package mapview;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;

/**
 * Array-backed map behind the key, value and entry views. Keys and values share one index;
 * refresh() freezes the map, after which every change throws.
 */
public final class BackingMap {
    /**
     * The static block freezes this map right after it is created, so it stays empty for good.
     */
    public static final BackingMap EMPTY_MAP = new BackingMap();

    static {
        EMPTY_MAP.refresh();
    }

    /**
     * Both arrays always have the same length, because addKey doubles them together.
     */
    public Object[] keys = new Object[8];
    public Object[] values = new Object[8];
    public int size;
    public boolean readOnly;

    public void checkMutable() {
        if (readOnly) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Calling this on a map that is already frozen throws, because checkMutable runs first.
     */
    public void refresh() {
        checkMutable();
        readOnly = true;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public int indexOfKey(Object key) {
        for (int i = 0; i < size; i++) {
            if (Objects.equals(keys[i], key)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfValue(Object value) {
        for (int i = 0; i < size; i++) {
            if (Objects.equals(values[i], value)) {
                return i;
            }
        }
        return -1;
    }

    public boolean containsKey(Object key) {
        return indexOfKey(key) >= 0;
    }

    public boolean containsValue(Object value) {
        return indexOfValue(value) >= 0;
    }

    public boolean containsEntry(Map.Entry entry) {
        int index = indexOfKey(entry.getKey());
        return index >= 0 && Objects.equals(values[index], entry.getValue());
    }

    public boolean containsAllEntries(Collection entries) {
        for (Object element : entries) {
            if (!(element instanceof Map.Entry) || !containsEntry((Map.Entry) element)) {
                return false;
            }
        }
        return true;
    }

    /** Returns the new key's index, or -(index + 1) when the key is already present. */
    public int addKey(Object key) {
        checkMutable();
        // Example: with keys [a, b], adding b returns -2. Adding c stores it at index 2 with a
        // null value and returns 2.
        int index = indexOfKey(key);
        if (index >= 0) {
            return -index - 1;
        }
        // The arrays start with 8 slots and never have length 0, so doubling always makes them
        // larger.
        if (size == keys.length) {
            keys = Arrays.copyOf(keys, size * 2);
            values = Arrays.copyOf(values, size * 2);
        }
        keys[size] = key;
        values[size] = null;
        return size++;
    }

    public void removeAt(int index) {
        checkMutable();
        // Index must be below size. Example: with size 5 and index 1, tail is 3, so slots 2 to 4
        // shift down to 1 to 3 and slot 4 is cleared.
        int tail = size - index - 1;
        System.arraycopy(keys, index + 1, keys, index, tail);
        System.arraycopy(values, index + 1, values, index, tail);
        size--;
        // Clearing the freed slot removes the map's reference to the key and value that were taken
        // out.
        keys[size] = null;
        values[size] = null;
    }

    public void clear() {
        checkMutable();
        Arrays.fill(keys, 0, size, null);
        Arrays.fill(values, 0, size, null);
        size = 0;
    }
}
