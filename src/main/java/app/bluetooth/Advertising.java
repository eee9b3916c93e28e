package app.bluetooth;

/** Holds the one CocConnector (L2CAP server) that the caster and subscriber behaviours share. */
public final class Advertising {
    public static final CocConnector advertiser = new CocConnector();

    private Advertising() {
    }
}
