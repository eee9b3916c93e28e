/*
 * Holds a package name and a secure flag as final fields. The two constructors take the same
 * values in opposite argument order.
 */
package app.connection;

public final class ConnectionKey {
    public final String packageName;
    public final boolean secure;

    public ConnectionKey(String packageName, boolean secure) {
        this.packageName = packageName;
        this.secure = secure;
    }

    public ConnectionKey(boolean secure, String packageName) {
        this.secure = secure;
        this.packageName = packageName;
    }
}
