/*
 * Supports checking an attestation certificate chain and its extensions. The chain helper casts
 * each certificate to X.509, and the root loader reads the trust anchor from the file named by a
 * system property. The ASN.1 helpers unwrap an extension's OCTET STRING into a SEQUENCE, walk its
 * tagged elements and convert their INTEGER and OCTET STRING contents. Read and parse failures are
 * rethrown as CertificateException or its subclass CertificateParsingException, with the cause
 * kept.
 */
package rendavo;

import app.store.BleDbManager;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1SequenceParser;
import org.bouncycastle.asn1.ASN1TaggedObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

/** Reads the attestation certificate chain and the ASN.1 values of its extensions. */
public final class CertificateUtils {
    /** The setting that names the file (PEM or DER) of the attestation root certificate. */
    public static final String ROOT_SETTING = "vendor.attestation.root";

    private CertificateUtils() {
    }

    /**
     * The list is presized to the chain length; any entry that is not an X509Certificate throws
     * ClassCastException at the cast.
     */
    public static ArrayList<X509Certificate> toCertificateList(Certificate[] chain) {
        ArrayList<X509Certificate> list = new ArrayList<>(chain.length);
        for (Certificate certificate : chain) {
            list.add((X509Certificate) certificate);
        }
        return list;
    }

    /** The trust anchor of every attestation chain, read from the file the setting names. */
    public static X509Certificate getRootCertificate(BleDbManager certificate) throws CertificateException {
        // A missing or empty property throws CertificateException before any file is opened.
        String path = System.getProperty(ROOT_SETTING);
        if (path == null || path.isEmpty()) {
            throw new CertificateException("No attestation root set (" + ROOT_SETTING + ")");
        }
        // try-with-resources closes the stream on success and on failure; the X.509
        // CertificateFactory accepts DER or PEM-encoded input, and an IOException from opening or
        // reading becomes a CertificateException naming the path.
        try (InputStream in = new FileInputStream(path)) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        } catch (IOException e) {
            throw new CertificateException("Cannot read the attestation root " + path, e);
        }
    }

    /** An extension value is an OCTET STRING that wraps the DER of a SEQUENCE. */
    public static ASN1Sequence parseSequence(byte[] extensionValue) throws CertificateParsingException {
        try {
            // Decodes twice: the outer DER must be an OCTET STRING, and its contents must decode
            // as a SEQUENCE; a wrong type makes getInstance throw IllegalArgumentException, which
            // is caught below along with the IOException from malformed bytes.
            byte[] octets = ASN1OctetString.getInstance(ASN1Primitive.fromByteArray(extensionValue)).getOctets();
            return ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(octets));
        } catch (IOException | IllegalArgumentException e) {
            throw new CertificateParsingException("Cannot parse the extension as a sequence", e);
        }
    }

    public static byte[] readOctets(ASN1TaggedObject tagged) {
        // Reads the explicitly tagged inner object, which must be an OCTET STRING; otherwise
        // getInstance throws IllegalArgumentException to the caller.
        return ASN1OctetString.getInstance(tagged.getExplicitBaseObject()).getOctets();
    }

    /** The next element, which must be tagged, or null at the end of the sequence. */
    public static ASN1TaggedObject nextTagged(ASN1SequenceParser parser) throws CertificateParsingException {
        ASN1Encodable next;
        try {
            next = parser.readObject();
        } catch (IOException e) {
            throw new CertificateParsingException("Cannot read the authorization list", e);
        }
        // A null from readObject tells the caller that the sequence has no more elements.
        if (next == null) {
            return null;
        }
        ASN1Primitive primitive = next.toASN1Primitive();
        // Every element must be a tagged object; an untagged one, such as a bare INTEGER, fails
        // with its class name in the message.
        if (primitive instanceof ASN1TaggedObject) {
            return (ASN1TaggedObject) primitive;
        }
        throw new CertificateParsingException("Expected tagged object, found " + primitive.getClass().getName());
    }

    public static int toInt(BigInteger value) throws CertificateParsingException {
        // Rejects values outside the int range before intValue, which would otherwise keep only
        // the low 32 bits; 2147483648 throws, while 2147483647 converts.
        if (value.compareTo(BigInteger.valueOf(Integer.MIN_VALUE)) < 0
                || value.compareTo(BigInteger.valueOf(Integer.MAX_VALUE)) > 0) {
            throw new CertificateParsingException("INTEGER out of range: " + value);
        }
        return value.intValue();
    }
}
