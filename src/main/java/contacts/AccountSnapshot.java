/*
 * Immutable value holding an account's name, type and enabled flag, all set once by the
 * constructor.
 */
package contacts;

public final class AccountSnapshot {
    public AccountSnapshot(final String name, final String type, final boolean enabled) {
        this.name = name;
        this.enabled = enabled;
        this.type = type;
    }

    public final boolean enabled;
    public final String name;
    public final String type;
}
