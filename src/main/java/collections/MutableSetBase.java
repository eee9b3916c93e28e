package collections;

import java.util.AbstractSet;

/**
 * Base of the mutable set views: the size comes from getSize(), which each view reads from its
 * backing map.
 */
public abstract class MutableSetBase extends AbstractSet {

    public abstract int getSize();

    @Override
    public final int size() {
        return getSize();
    }
}
