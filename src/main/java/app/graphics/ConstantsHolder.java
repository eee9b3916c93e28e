/*
 * Declares a single int constant, UNSET, with the value zero.
 */
package app.graphics;

public abstract class ConstantsHolder {

    public static final int UNSET = 0;

    static {
        new ThreadLocal<>();
    }
}
