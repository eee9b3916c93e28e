package asn1;

/**
 * An ASN.1 value that can give its primitive (encodable) form.
 */
public interface AsnEncodable {
    AsnPrimitive toPrimitive();
}
