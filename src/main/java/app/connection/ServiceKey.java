/*
 * Used as a map key: equality compares both strings null-safely through ActivityHelper.areEqual,
 * and hashCode combines them so that equal keys hash alike.
 */
package app.connection;

/** Identifies a bound service by the package that hosts it and its bind action. */
public final class ServiceKey {
    public final String packageName;
    public final String action;

    public ServiceKey(String packageName, String action) {
        this.packageName = packageName;
        this.action = action;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ServiceKey)) {
            return false;
        }
        ServiceKey key = (ServiceKey) other;
        return ActivityHelper.areEqual(packageName, key.packageName) && ActivityHelper.areEqual(action, key.action);
    }

    @Override
    public int hashCode() {
        // A null part counts as 0. For example, two keys with a null package and equal actions get
        // the same hash.
        return (packageName == null ? 0 : packageName.hashCode()) * 31 + (action == null ? 0 : action.hashCode());
    }

    @Override
    public String toString() {
        return packageName + "/" + action;
    }
}
