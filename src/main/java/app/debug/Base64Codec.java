package app.debug;

import android.util.Base64;

/** Base64 text for the byte fields that the BLE adapter API carries in bundles and JSON. */
public final class Base64Codec {

    private Base64Codec() {
    }

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }
}
