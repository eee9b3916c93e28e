/*
 * An IOException subtype, so malformed-input errors flow through the same throws IOException paths
 * as read failures.
 */
package asn1;

import java.io.IOException;

/**
 * Malformed ASN.1 input met while reading.
 */
public class Asn1ParsingException extends IOException {
    public Asn1ParsingException(String message) {
        super(message);
    }

    public Asn1ParsingException(String message, Throwable cause) {
        super(message, cause);
    }
}
