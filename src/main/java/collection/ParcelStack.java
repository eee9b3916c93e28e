package collection;

import java.util.HashMap;

/** Map of named entries (lifecycle callbacks, parcel read and write caches). */
public final class ParcelStack extends HashMap {
}
