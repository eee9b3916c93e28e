/*
 * Stand-in for the vendor platform's key attestation (AttestationUtils), which AOSP lacks, and for
 * the platform's "AndroidKeyStore" provider, which Robolectric lacks. generateKeyPair makes a real
 * EC key pair and an attestation certificate chain for it: leaf (with the challenge and the key
 * origin in the vendor and key-description extensions), a device key certificate, and the
 * stand-in attestation root below. The chain is served by a KeyStore named "AndroidKeyStore".
 * The root's certificate is also in attestation-root.pem beside this file; the service trusts
 * only the root that its setting names, so a chain under any other root is refused.
 */
package com.samsung.android.security.keystore;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class AttestationUtils {
    private static final String ROOT_KEY = "MIGHAgEAMBMGByqGSM49AgEGCCqGSM49AwEHBG0wawIBAQQgoIezwYJNKr6/OUrXGvHqvbXMMM52XGNZO97M"
            + "rAawPxGhRANCAAQTjXoPXxJBV6dtI6RcyBTGOeV0o09+sZ2szIFJl71wgKJLoxSsVYNqRbPs6+59qSViB2s0miPAErvksLafWD0z";
    private static final String ROOT_CERT = "MIIBgTCCASigAwIBAgIBATAKBggqhkjOPQQDAjA3MREwDwYDVQQKDAhTdGFuZC1pbjEiMCAGA1UEAwwZU3Rh"
            + "bmQtaW4gQXR0ZXN0YXRpb24gUm9vdDAgFw0yMDAxMDEwMDAwMDBaGA8yMDYwMDEwMTAwMDAwMFowNzERMA8GA1UECgwIU3RhbmQtaW4x"
            + "IjAgBgNVBAMMGVN0YW5kLWluIEF0dGVzdGF0aW9uIFJvb3QwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAAQTjXoPXxJBV6dtI6RcyBTG"
            + "OeV0o09+sZ2szIFJl71wgKJLoxSsVYNqRbPs6+59qSViB2s0miPAErvksLafWD0zoyMwITAPBgNVHRMBAf8EBTADAQH/MA4GA1UdDwEB"
            + "/wQEAwIBBjAKBggqhkjOPQQDAgNHADBEAiAM1A2AuC1h5irkNsnvKUFwrTpIPWitwGdMhcJEvpdjfQIgSbMAXdCXo06aI97TvLaNtXzy"
            + "HsiJqlYpgWQ6yKZyMcw=";
    private static final String KEY_STORE = "AndroidKeyStore";
    private static final ASN1ObjectIdentifier CHALLENGE_OID = new ASN1ObjectIdentifier("1.3.6.1.4.1.236.11.3.23.7");
    private static final ASN1ObjectIdentifier KEY_DESCRIPTION_OID = new ASN1ObjectIdentifier("1.3.6.1.4.1.11129.2.1.17");
    private static final AlgorithmIdentifier SHA256_ECDSA = new AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256);
    private static final long DAY = 24L * 60 * 60 * 1000;

    private static final Map<String, KeyPair> KEYS = new ConcurrentHashMap<>();
    private static final Map<String, Certificate[]> CHAINS = new ConcurrentHashMap<>();
    private static final AtomicLong SERIAL = new AtomicLong(2);
    private static X509Certificate rootCert;
    private static KeyPair deviceKey;
    private static X509Certificate deviceCert;

    /**
     * Only a KeyStore service is registered under "AndroidKeyStore"; the platform provider of that
     * name also offers key pair generators, key generators and other services, none of which exist
     * in this stub.
     */
    private static final Provider PROVIDER = new Provider(KEY_STORE, "1.0", "Stand-in key store") {
        {
            putService(new Service(this, "KeyStore", KEY_STORE, StoreSpi.class.getName(), null, null) {
                @Override
                public Object newInstance(Object constructorParameter) {
                    return new StoreSpi();
                }
            });
        }
    };

    /** Creates an EC key pair under alias whose attestation carries challenge. */
    public void generateKeyPair(String alias, byte[] challenge) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(256);
            KeyPair keyPair = generator.generateKeyPair();
            Certificate[] chain = attest(keyPair.getPublic(), challenge);
            KEYS.put(alias, keyPair);
            CHAINS.put(alias, chain);
        } catch (GeneralSecurityException | IOException e) {
            throw new ProviderException(e);
        }
        synchronized (AttestationUtils.class) {
            if (Security.getProvider(KEY_STORE) != PROVIDER) {
                Security.removeProvider(KEY_STORE);
                Security.addProvider(PROVIDER);
            }
        }
    }

    /** A new attestation chain for the key under alias, carrying challenge. */
    public Certificate[] attestKey(String alias, byte[] challenge) {
        KeyPair keyPair = KEYS.get(alias);
        if (keyPair == null) {
            throw new IllegalArgumentException("No key under " + alias);
        }
        try {
            Certificate[] chain = attest(keyPair.getPublic(), challenge);
            CHAINS.put(alias, chain);
            return chain;
        } catch (GeneralSecurityException | IOException e) {
            throw new ProviderException(e);
        }
    }

    private static synchronized Certificate[] attest(PublicKey key, byte[] challenge)
            throws GeneralSecurityException, IOException {
        if (deviceCert == null) {
            rootCert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(ROOT_CERT)));
            PrivateKey rootKey = KeyFactory.getInstance("EC")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(ROOT_KEY)));
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(256);
            deviceKey = generator.generateKeyPair();
            ExtensionsGenerator extensions = new ExtensionsGenerator();
            extensions.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            extensions.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign));
            deviceCert = sign(X500Name.getInstance(rootCert.getSubjectX500Principal().getEncoded()), rootKey,
                    new X500Name("O=Stand-in,CN=Stand-in Device Attestation Key"), deviceKey.getPublic(), extensions);
        }
        DEROctetString challengeOctets = new DEROctetString(challenge);
        ExtensionsGenerator extensions = new ExtensionsGenerator();
        extensions.addExtension(CHALLENGE_OID, false, new DERSequence(new DERTaggedObject(true, 0, challengeOctets)));
        // KeyDescription: versions and security levels, challenge, unique id, software-enforced
        // and TEE-enforced lists; the TEE list holds the origin [702] = 0, generated in the TEE.
        ASN1Encodable[] description = {
                new ASN1Integer(3), new ASN1Enumerated(1), new ASN1Integer(4), new ASN1Enumerated(1),
                challengeOctets, new DEROctetString(new byte[0]), new DERSequence(),
                new DERSequence(new DERTaggedObject(true, 702, new ASN1Integer(0)))};
        extensions.addExtension(KEY_DESCRIPTION_OID, false, new DERSequence(description));
        X509Certificate leaf = sign(X500Name.getInstance(deviceCert.getSubjectX500Principal().getEncoded()),
                deviceKey.getPrivate(), new X500Name("CN=Android Keystore Key"), key, extensions);
        return new Certificate[]{leaf, deviceCert, rootCert};
    }

    private static X509Certificate sign(X500Name issuer, PrivateKey issuerKey, X500Name subject, PublicKey key,
            ExtensionsGenerator extensions) throws GeneralSecurityException, IOException {
        long now = System.currentTimeMillis();
        V3TBSCertificateGenerator tbsGenerator = new V3TBSCertificateGenerator();
        tbsGenerator.setSerialNumber(new ASN1Integer(BigInteger.valueOf(SERIAL.getAndIncrement())));
        tbsGenerator.setSignature(SHA256_ECDSA);
        tbsGenerator.setIssuer(issuer);
        tbsGenerator.setSubject(subject);
        tbsGenerator.setStartDate(new Time(new Date(now - DAY)));
        tbsGenerator.setEndDate(new Time(new Date(now + 3650 * DAY)));
        tbsGenerator.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(key.getEncoded()));
        tbsGenerator.setExtensions(extensions.generate());
        TBSCertificate tbs = tbsGenerator.generateTBSCertificate();
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(issuerKey);
        signature.update(tbs.getEncoded(ASN1Encoding.DER));
        ASN1EncodableVector certificate = new ASN1EncodableVector();
        certificate.add(tbs);
        certificate.add(SHA256_ECDSA);
        certificate.add(new DERBitString(signature.sign()));
        byte[] der = new DERSequence(certificate).getEncoded(ASN1Encoding.DER);
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    /** The "AndroidKeyStore" view of the keys made above: read-only. */
    public static final class StoreSpi extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyPair keyPair = KEYS.get(alias);
            return keyPair == null ? null : keyPair.getPrivate();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Certificate[] chain = CHAINS.get(alias);
            return chain == null ? null : chain.clone();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Certificate[] chain = CHAINS.get(alias);
            return chain == null ? null : chain[0];
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Certificate certificate = engineGetCertificate(alias);
            return certificate == null ? null : ((X509Certificate) certificate).getNotBefore();
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException("Keys are made by AttestationUtils");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("Keys are made by AttestationUtils");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("Keys are made by AttestationUtils");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
            CHAINS.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(KEYS.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return KEYS.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, Certificate[]> entry : CHAINS.entrySet()) {
                if (entry.getValue()[0].equals(cert)) {
                    return entry.getKey();
                }
            }
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("The key store is not written out");
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }
}
