package app.api;

import java.util.Collections;
import java.util.WeakHashMap;

/**
 * Has no members; only the static initializer runs when the class loads.
 */
public abstract class WeakListenerSet {
    // Creates a weak-keyed set; the result is not kept.
    static {
        Collections.newSetFromMap(new WeakHashMap<>());
    }
}
