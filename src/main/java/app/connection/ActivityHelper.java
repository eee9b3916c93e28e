package app.connection;

/** Argument checks shared by the client and dialog classes. */
public final class ActivityHelper {

    private ActivityHelper() {
    }

    public static Object checkNotNull(Object reference) {
        if (reference == null) {
            throw new NullPointerException("null reference");
        }
        return reference;
    }

    /** Rejects a null or empty package name. */
    public static String validatePackage(String packageName) {
        if (packageName == null || packageName.isEmpty()) {
            throw new IllegalArgumentException("Given String is empty or null");
        }
        return packageName;
    }

    public static boolean areEqual(Object first, Object second) {
        return first == second || (first != null && first.equals(second));
    }
}
