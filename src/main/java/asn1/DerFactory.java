/*
 * Shares one empty definite-length SEQUENCE that holds no elements.
 */
package asn1;

public final class DerFactory {
    public static final DerSequence EMPTY_SEQUENCE = new DerSequence();
}
