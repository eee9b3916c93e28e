package asn1;

/**
 * A parser for a constructed value; getObject loads the value without a checked exception.
 */
public interface ObjectParser extends Asn1Object {
    Asn1Object getObject();

    @Override
    default AsnPrimitive toPrimitive() {
        return getObject().toPrimitive();
    }
}
