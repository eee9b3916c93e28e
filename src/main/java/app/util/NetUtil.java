package app.util;

/** Names for the handover links. */
public final class NetUtil {
    private static final char[] ALPHABET = "0123456789abcdefghijklmnopqrstuvwxyz".toCharArray();

    private NetUtil() {
    }

    /**
     * A 20-character printable id from the derived key: the Wi-Fi Aware service name and the part
     * after "DIRECT-" in the Wi-Fi Direct group name.
     */
    public static String toNetId(byte[] key) {
        StringBuilder sb = new StringBuilder(20);
        for (int i = 0; i < 20; i++) {
            sb.append(ALPHABET[(key[i % key.length] & 0xff) % ALPHABET.length]);
        }
        return sb.toString();
    }
}
