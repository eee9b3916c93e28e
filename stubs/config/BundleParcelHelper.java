package config;

/**
 * Stand-in for the vendor platform's stand-alone BLE mode switch, which AOSP lacks: the service
 * asks for BLE to stay usable on its own while it has clients. Here the mode is a process flag.
 */
public final class BundleParcelHelper {
    private static volatile boolean standAlone;

    private BundleParcelHelper() {
    }

    public static boolean isStandAlone() {
        return standAlone;
    }

    public static void setStandAlone(boolean enabled) {
        standAlone = enabled;
    }
}
