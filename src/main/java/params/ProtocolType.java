/*
 * Holds a major and a minor number and prints them joined by a dot, so 1 and 1 give "1.1".
 */
package params;

/** A FiRa protocol version, major.minor. */
public final class ProtocolType {
    public final int major;
    public final int minor;

    public ProtocolType(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    @Override
    public String toString() {
        return major + "." + minor;
    }
}
