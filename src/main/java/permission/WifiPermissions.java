package permission;

/**
 * The permissions that let a client's app use the Wi-Fi handover; holding either entry of the list
 * that matches its target SDK is enough.
 */
public final class WifiPermissions {
    /** Target SDK 32 or lower: Wi-Fi peers are found through location. */
    public static final String[] LEGACY = {
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION"
    };
    /** Target SDK 33 or newer: the nearby Wi-Fi devices permission, or fine location. */
    public static final String[] CURRENT = {
            "android.permission.NEARBY_WIFI_DEVICES",
            "android.permission.ACCESS_FINE_LOCATION"
    };

    private WifiPermissions() {
    }
}
