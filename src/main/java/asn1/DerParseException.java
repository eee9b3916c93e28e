package asn1;

/**
 * Malformed ASN.1 input met while loading a value where no checked exception may be thrown.
 */
public class DerParseException extends IllegalStateException {
    public DerParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
