package params;

/** Defaults for a FiRa ranging session. */
public final class DefaultParams {
    public static final ProtocolType PROTOCOL_VERSION = new ProtocolType(1, 1);

    private DefaultParams() {
    }
}
