package asn1;

/**
 * What the stream parser (BleDbManager mode 2) reads: a value, or a parser for one.
 */
public interface Asn1Object extends AsnEncodable {
}
