/*
 * Holds one value behind a ready flag, so get throws until set has been called. The shared
 * instance from getInstance first holds the lazily created ProtocolHandler(0) but is still not
 * ready. createCertificateChain is a static helper that generates and attests a key under a fixed
 * key store alias and returns up to two X.509 certificates, or an empty list on failure.
 */
package rendavo;

import com.samsung.android.security.keystore.AttestationUtils;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import logging.Logger;

public final class SakHelper {

    public static SakHelper instance;
    public Object value;
    public boolean ready;

    /**
     * Any val other than 1 fetches or creates ProtocolHandler.instance under a lock on that class
     * and stores it in value. val 1 leaves value null. Both leave ready false.
     */
    public SakHelper(int val) {
        switch (val) {

            default:
                ProtocolHandler handler;
                synchronized (ProtocolHandler.class) {
                    if (ProtocolHandler.instance == null) {
                        ProtocolHandler.instance = new ProtocolHandler(0);
                    }
                    handler = ProtocolHandler.instance;
                }
                this.value = handler;
                this.ready = false;
                break;

            case 1:
                this.ready = false;
            break;
        }
    }

    /**
     * Generates an attested key pair under "MCF_SAK_CERT" in the Android key store
     * and returns at most the first two certificates of its chain.
     */
    public static ArrayList createCertificateChain(byte[] challenge) {
        Logger.info("SakHelper", "createCertificate", "new certificate (generate + attest + store)");

        ArrayList x509CertChain;
        Certificate[] certChain = null;

        try {
            new AttestationUtils().generateKeyPair("MCF_SAK_CERT", challenge);
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // Loading with null parameters is required before the Android key store can be read.
            keyStore.load(null);
            certChain = keyStore.getCertificateChain("MCF_SAK_CERT");
        } catch (IllegalArgumentException | ProviderException | NullPointerException | KeyStoreException |
                 IOException | NoSuchAlgorithmException | CertificateException ex) {
            // Every listed failure is only logged, leaving certChain null so the empty-list path
            // below runs.
            Logger.e("SakHelper", "createCertificate", ex.getMessage());

        }

        if (certChain == null) {
            Logger.e("SakHelper", "createCertificate", "Empty certificate");

            return new ArrayList(0);
        }

        x509CertChain = new ArrayList(2);

        for (Certificate certificate : certChain) {
            // Each entry is cast to X509Certificate, so a certificate of another kind throws
            // ClassCastException here.
            x509CertChain.add((X509Certificate) certificate);

            // Stops after two certificates; for example, a chain of three returns only the first
            // two.
            if (x509CertChain.size() >= 2) {
                break;
            }
        }

        return x509CertChain;
    }

    /**
     * Synchronized, so concurrent first callers share one instance built with val 0.
     */
    public static synchronized SakHelper getInstance() {
        if (instance == null) {
            instance = new SakHelper(0);
        }

        return instance;
    }

    public Object get() {
        if (!ready) {
            throw new IllegalStateException("Required Parameter not set");
        }
        return this.value;
    }

    /**
     * Marks the value ready even when val is null, so get then returns null instead of throwing.
     */
    public void set(Object val) {
        this.value = val;
        this.ready = true;
    }

}
