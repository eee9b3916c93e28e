package crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Derives the handover link id from a nonce both peers hold, so each side gets the same bytes. */
public final class KeyDeriver {

    private KeyDeriver() {
    }

    public static byte[] derive(byte[] nonce) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(nonce);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
