package advertise;

import java.lang.reflect.Array;
import java.util.Map;
import java.util.Set;

// The map-collections part of the merged BleAdvertiser base.
public abstract class MapCollections {
    /**
     * Returns true for the same reference, or for a Set of equal size whose elements are all in
     * set1. Returns false for null, for a non-Set, or when containsAll throws.
     */
    public static boolean setsEqual(Set set1, Object object) {
        boolean result = true;
        if (set1 == object) {
            return true;
        }
        if (object instanceof Set) {
            Set set = (Set) object;
            try {
                if (set1.size() == set.size() && set1.containsAll(set)) {
                    return result;
                }
                return false;
            } catch (NullPointerException | ClassCastException e) {
                return false;
            }
        }
        return false;
    }

    public abstract void reset();

    public abstract Object getEntry(int index, int part);

    public abstract Map getMap();

    public abstract int getSize();

    public abstract int indexOfKey(Object key);

    public abstract int indexOfValue(Object value);

    public abstract void put(Object key, Object value);

    public abstract void removeAt(int index);

    public abstract Object setValue(int index, Object value);


    /**
     * Reuses the given array if it is large enough, otherwise allocates one of the same component
     * type sized exactly. Example: with size 3 and length 5, slots 0 to 2 hold entries, slot 3
     * becomes null and slot 4 is untouched.
     */
    public Object[] toArray(Object[] array, int part) {
        int size = getSize();
        if (array.length < size) {
            array = (Object[]) Array.newInstance(array.getClass().getComponentType(), size);
        }
        for (int index = 0; index < size; index++) {
            array[index] = getEntry(index, part);
        }
        if (array.length > size) {
            array[size] = null;
        }
        return array;
    }
}
