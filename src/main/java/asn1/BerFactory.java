/*
 * Shares one empty indefinite-length SEQUENCE that holds no elements.
 */
package asn1;

public final class BerFactory {
    public static final BerSequence EMPTY_SEQUENCE = new BerSequence();
}
