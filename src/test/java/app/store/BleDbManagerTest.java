/*
 * Checks two pieces of certificate and ASN.1 handling: that the object built from an attestation
 * certificate holds the challenge the key was generated with, and that an implicit tag wrapped
 * around an explicit one keeps the constructed form.
 */
package app.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import asn1.Asn1TaggedObject;
import asn1.AsnOutputStream;
import asn1.DerOctetString;

import com.samsung.android.security.keystore.AttestationUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

@RunWith(RobolectricTestRunner.class)
public class BleDbManagerTest {
    @Test
    public void attestationExtensionParsesToChallengeAndOrigin() throws Exception {
        byte[] challenge = {1, 2, 3, 4, 5, 6, 7, 8};
        // The pair is generated under alias "peer" with the challenge, so the leaf certificate of
        // that alias carries it.
        new AttestationUtils().generateKeyPair("peer", challenge);
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        BleDbManager parsed = new BleDbManager((X509Certificate) keyStore.getCertificateChain("peer")[0]);
        assertArrayEquals(challenge, (byte[]) parsed.devices);
        assertEquals(0, parsed.maxSize);
    }

    @Test
    public void anImplicitTagKeepsTheConstructedFormOfAnExplicitTag() throws Exception {
        Asn1TaggedObject explicit = new Asn1TaggedObject(true, 0, new DerOctetString(new byte[]{5}), 2);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The expected bytes trace as 0xA1 (context tag 1 with the constructed bit 0x20 kept from
        // the explicit tag), length 3, then the inner octet string 4, 1, 5.
        new Asn1TaggedObject(false, 1, explicit, 2).encodeBody(new AsnOutputStream(bytes, 0), true);
        assertArrayEquals(new byte[]{(byte) 0xA1, 3, 4, 1, 5}, bytes.toByteArray());
    }
}
