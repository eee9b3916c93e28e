package checks;

import app.ble.BleHelpers;

import java.util.Arrays;

/**
 * Null and equality checks used by the collection views; a failed parameter check names the
 * calling method (see BleHelpers.checkNotNull).
 */
public final class Preconditions {

    private Preconditions() {
    }

    public static void checkNotNull(Object value) {
        if (value == null) {
            throw sanitizeStackTrace(new NullPointerException());
        }
    }

    public static void checkNotNullParameter(Object value, String paramName) {
        if (value == null) {
            BleHelpers.checkNotNull(0, paramName);
        }
    }

    public static void checkNotNullExpressionValue(Object value, String expression) {
        if (value == null) {
            throw sanitizeStackTrace(new NullPointerException(expression + " must not be null"));
        }
    }

    public static boolean areEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    /** Drops the frames of this class and those above it, so the trace starts at the caller. */
    public static <T extends Throwable> T sanitizeStackTrace(T throwable) {
        StackTraceElement[] stackTrace = throwable.getStackTrace();
        String name = Preconditions.class.getName();
        int last = -1;
        for (int i = 0; i < stackTrace.length; i++) {
            if (name.equals(stackTrace[i].getClassName())) {
                last = i;
            }
        }
        throwable.setStackTrace(Arrays.copyOfRange(stackTrace, last + 1, stackTrace.length));
        return throwable;
    }
}
