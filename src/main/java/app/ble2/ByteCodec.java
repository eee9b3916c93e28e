/*
 * Contract for key and IV access, decoding, and clear-versus-encrypted comparison.
 */
package app.ble2;

public interface ByteCodec {
    byte[] getKey();

    String decode(byte[] bArray);

    int compare(byte[] clearData, byte[] encData);

    byte[] getIv();
}
