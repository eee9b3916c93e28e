/*
 * Static helpers that build strings, throw a NullPointerException naming the calling method, and
 * turn small integer codes into technology labels; no state is kept between calls.
 */
package app.ble;

import java.util.Iterator;

import checks.Preconditions;
import logging.Logger;

public abstract class BleHelpers {
    /**
     * Consumes one element from the iterator and returns, without throwing, a new
     * ClassCastException with no message; the caller must throw it.
     */
    public static ClassCastException illegalCast(Iterator iter) {
        iter.next().getClass();
        return new ClassCastException();
    }

    /**
     * Returns the whole builder text, not only the hex digits: with sb holding "id=" and value 255
     * the result is "id=ff".
     */
    public static String appendHex(int value, StringBuilder sb) {
        StringBuilder hexEntry = sb.append(Integer.toHexString(value));
        return hexEntry.toString();
    }

    public static String concat3(String a, String b, String c) {
        return new StringBuilder(a).append(b).append(c).toString();
    }

    /**
     * Throws only when paramIndex is zero; every other value returns with no effect.
     */
    public static void checkNotNull(int paramIndex, String paramName) {
        if (paramIndex == 0) {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            String name = Preconditions.class.getName();
            int index;
            // skip frames up to and including the Preconditions class to find the caller
            for (index = 0; !stackTrace[index].getClassName().equals(name); index++) {}
            // The second loop skips the whole run of Preconditions frames, so element is the first
            // frame after them, and its class and method name go into the message.
            for (; stackTrace[index].getClassName().equals(name); index++) {}
            StackTraceElement element = stackTrace[index];
            String message = "Parameter specified as non-null is null: method " + element.getClassName() + "."
                    + element.getMethodName() + ", parameter " + paramName;
            NullPointerException exception = new NullPointerException(message);
            Preconditions.sanitizeStackTrace(exception);
            throw exception;
        }
    }

    public static void appendHexAndText(int value, StringBuilder sb, String text) {
        sb.append(Integer.toHexString(value));
        sb.append(text);
    }

    /**
     * Appends id to the builder and logs the whole builder text as the third argument.
     */
    public static void logAppend(StringBuilder sb, int id, String tag, String message) {
        sb.append(id);
        Logger.info(tag, message, sb.toString());
    }

    /**
     * Codes outside 1 to 7 return the four-letter string "null", not a null reference.
     */
    public static String technologyName(int i) {
        return switch (i) {
            case 1 -> "MusicShare";
            case 2 -> "WifiTogether";
            case 3 -> "UWBRanging";
            case 4 -> "BleAdapter";
            case 5 -> "BleProvider";
            case 6 -> "SmcfCCC";
            case 7 -> "Messaging";
            default -> "null";
        };
    }
}
