/*
 * Holds process-wide state, namely the application Context and a cached country code, and names
 * connection-state codes. Other helpers reach the Context through getContext, so context must be
 * assigned first.
 */
package app.util;

import android.content.Context;

import java.util.Locale;

import bluetooth.BluetoothUtil;

public abstract class ContextUtil {

    public static final byte[] zeroBytes = new byte[]{0};
    public static Context context;
    public static String countryCode = "";

    public static String connectionStateName(final int state) {
        switch (state) {
            case 0:
                return "DISCONNECTED";
            case 1:
                return "CONNECTING";
            case 2:
                return "CONNECTED";
            case 3:
                return "DISCONNECTING";
            case 4:
                return "GROUP_STARTED";
            default:
                // Codes outside 0–4 come back as their decimal text, so 7 gives "7".
                return String.valueOf(state);
        }
    }


    public static boolean isChina() {
        // An empty code means not yet read or the read failed. The NullPointerException path
        // leaves it empty, so the lookup is retried on the next call.
        if (countryCode.isEmpty()) {
            try {
                countryCode = BluetoothUtil.getCountryCode().toUpperCase(Locale.ENGLISH);
            } catch (NullPointerException ignore) {
                countryCode = "";
            }
        }
        return countryCode.equals("CHINA");
    }

    public static Context getContext() {
        return context;
    }
}
