package asn1;

/**
 * A SEQUENCE or SET: its elements in order.
 */
public abstract class AbstractEncodable extends AsnPrimitive {
    public final AsnEncodable[] elements;
    public int cachedLength = -1;

    public AbstractEncodable() {
        this.elements = new AsnEncodable[0];
    }

    public AbstractEncodable(Asn1Vector vector) {
        this.elements = vector.toArray();
    }
}
