/*
 * Tests the GATT handshake packets that BlePacketBuilder builds and McfBleDataParser parses, and
 * the keys two McfBleProfile peers derive from them. peer makes a profile with handle 0x10000 and
 * a fresh key pair, and keyPacket builds one peer's public-key packet and parses it as the other
 * side would. The tests cover key agreement and an encrypted additional-info packet, the chunking
 * of large data, and certificate chain checks against a root file named by a system property.
 */
package app.ble2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.util.Base64;

import app.util.BinaryUtil;
import ble.device.DataEntry;
import rendavo.SakHelper;

import com.samsung.android.security.keystore.AttestationUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** The packets the GATT handshake exchanges, and the key two peers derive from them. */
@RunWith(RobolectricTestRunner.class)
public class BlePacketTest {
    static McfBleProfile peer(String id) {
        // Every peer uses handle 0x10000, which the packet checks compare against.
        McfBleProfile profile = new McfBleProfile(id, 0x10000, "", new byte[] {0}, SakHelper.getInstance(), null);
        profile.generateKeyPair2();
        return profile;
    }

    /** The public-key packet a peer sends, as the other side parses it. */
    static McfBleDataParser keyPacket(McfBleProfile from) {
        // Built at offset 0 with the sender's transfer SID and id bytes, then parsed as a
        // READ_UUID packet.
        return new McfBleDataParser(BlePacketBuilder.READ_UUID, BlePacketBuilder.buildDataExchangeUuidPacket(
                from.encodedPublicKey(), 0, from.transferSid, from.idBytes));
    }

    @Test
    public void peersAgreeOnAKeyFromEachOthersKeyPacketAndReadEachOthersAdditionalInfo() throws Exception {
        McfBleProfile caster = peer("0a0b0c");
        McfBleProfile subscriber = peer("010203");
        McfBleDataParser atSubscriber = keyPacket(caster);
        // A key packet has message type 0; the parser's handle field holds 0x10000 as bytes, and
        // its mode field holds the sender's id.
        assertEquals(0, atSubscriber.messageType);
        assertArrayEquals(BinaryUtil.intToBytes(0x10000), atSubscriber.handle);
        assertArrayEquals(caster.idBytes, atSubscriber.mode);
        assertArrayEquals(caster.encodedPublicKey(), atSubscriber.payload);
        // Each side sets the key from the other's packet before computing, and the two secrets
        // must match at 32 bytes.
        subscriber.setRemotePublicKey(atSubscriber.payload);
        caster.setRemotePublicKey(keyPacket(subscriber).payload);
        caster.computeSecretKey();
        subscriber.computeSecretKey();
        assertEquals(32, caster.secretKey.length);
        assertArrayEquals(caster.secretKey, subscriber.secretKey);

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A known name and address, so the parsed additional info can be compared against them.
        adapter.setName("Host");
        shadowOf(adapter).setAddress("02:00:00:00:00:01");
        byte[] uwbConfig = new byte[35];
        // One nonzero byte makes the 35-byte config distinguishable from plain zeros.
        uwbConfig[1] = 0x63;
        // Entries are tagged: 0x21 goes before the config, and 0x22 marks the auth entry, whose
        // parsed data is its last two bytes.
        ArrayList<byte[]> uwb = new ArrayList<>(List.of(concat(new byte[] {0x21}, uwbConfig)));
        ArrayList<byte[]> auth = new ArrayList<>(List.of(new byte[] {0x22, 0, 7, 7}));
        byte[] hash = {1, 2, 3, 4, 5, 6};
        byte[] token = {6, 5, 4, 3, 2, 1};
        byte[] info = BlePacketBuilder.buildAdditionalInfo(subscriber.encodedPublicKey(), new byte[] {4},
                hash, null, auth, uwb, token);
        McfBleDataParser atCaster = new McfBleDataParser(new byte[0]);
        // The subscriber encrypts and the caster decrypts with the agreed secret; the parser
        // starts from an empty packet and is filled by parseAdditionalInfo.
        atCaster.parseAdditionalInfo(0x21, caster.decryptAes(subscriber.encryptAes(info)));
        assertEquals("Host", atCaster.name);
        // hexList carries the adapter's address string.
        assertEquals("02:00:00:00:00:01", atCaster.hexList);
        assertArrayEquals(subscriber.encodedPublicKey(), atCaster.extraBytes);
        assertArrayEquals(new byte[] {4}, atCaster.extraData);
        assertArrayEquals(hash, atCaster.jBytes);
        assertArrayEquals(token, atCaster.iBytes);
        assertArrayEquals(uwbConfig, (byte[]) atCaster.sensorInfo.entries.get(0x21));
        assertArrayEquals(new byte[] {7, 7}, ((DataEntry) atCaster.sensorRecords.entries.get(0x22)).data);

        // a key on another curve agrees on no secret, so nothing is sent under a key anyone knows
        KeyPairGenerator otherCurve = KeyPairGenerator.getInstance("EC");
        otherCurve.initialize(384);
        caster.setRemotePublicKey(Base64.encode(otherCurve.generateKeyPair().getPublic().getEncoded(), 0));
        caster.computeSecretKey();
        // The caster's encryption then yields an empty array.
        assertEquals(0, caster.encryptAes(info).length);
    }

    @Test
    public void largeDataGoesInChunksThatParseBackInOrder() {
        // 500 bytes holding i mod 256, so byte 300, for example, is 44.
        byte[] data = new byte[500];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        byte[] iv = {9, 8, 7};
        List<McfBleDataParser> packets = new ArrayList<>();
        // Each built packet goes to the callback, which parses it as a READ_UUID packet.
        BlePacketBuilder.sendLargeDataExchangeData(data, 1, 0x10000, iv,
                packet -> packets.add(new McfBleDataParser(BlePacketBuilder.READ_UUID, (byte[]) packet)));
        // The 500 bytes come out as three packets.
        assertEquals(3, packets.size());
        java.io.ByteArrayOutputStream joined = new java.io.ByteArrayOutputStream();
        for (int i = 0; i < packets.size(); i++) {
            McfBleDataParser p = packets.get(i);
            assertEquals(1, p.messageType);
            assertArrayEquals(BinaryUtil.intToBytes(0x10000), p.handle);
            assertArrayEquals(iv, p.mode);
            // Every chunk carries message type 1, the handle, and the iv in its mode field;
            // flagBool is set on all chunks but the last.
            assertEquals(i < 2, p.flagBool);
            joined.write(p.extraPayload, 0, p.extraPayload.length);
        }
        // Joined in arrival order, the payloads give back the 500 bytes.
        assertArrayEquals(data, joined.toByteArray());
    }

    static byte[] concat(byte[] a, byte[] b) {
        // copyOf pads with zeros to the full length, and then b fills the tail.
        byte[] out = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    @Test
    public void aCertificateChainIsAcceptedOnlyWhenItEndsAtTheRoot() throws Exception {
        McfBleProfile caster = peer("0a0b0c");
        McfBleProfile subscriber = peer("010203");
        caster.setRemotePublicKey(subscriber.encodedPublicKey());
        byte[] chain = caster.buildCertificateChain();
        String root = "stubs/com/samsung/android/security/keystore/attestation-root.pem";
        // Points the verifier at the root file; the finally block restores it so later tests see
        // the same root.
        System.setProperty("vendor.attestation.root", root);
        try {
            assertTrue(subscriber.verifyCompressedCertificate(chain));
            // A new key in AndroidKeyStore gives a certificate unrelated to the chain; once
            // written as DER and named as the root, it makes the same chain fail.
            new AttestationUtils().generateKeyPair("other", new byte[] {1});
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            File other = File.createTempFile("root", ".der");
            other.deleteOnExit();
            Files.write(other.toPath(), keyStore.getCertificateChain("other")[0].getEncoded());
            System.setProperty("vendor.attestation.root", other.getPath());
            assertFalse(subscriber.verifyCompressedCertificate(chain));
        } finally {
            System.setProperty("vendor.attestation.root", root);
        }
    }
}
