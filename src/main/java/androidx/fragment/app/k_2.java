package androidx.fragment.app;

/**
 * Copy of a fragment-library string helper that the callers use to build tags and descriptions.
 */
public final class k_2 {

    private k_2() {
    }

    /** Appends middle and end to builder and returns the whole text. */
    public static String a(StringBuilder builder, String middle, String end) {
        builder.append(middle);
        builder.append(end);
        return builder.toString();
    }
}
