/*
 * Holds a kind code and a payload and turns them into an ASN.1 object on demand. Kinds 0 to 4 read
 * the encodables from a BleDbManager payload and wrap them as a DER sequence, DER set, DER octet
 * string, BER sequence or BER set. Any other kind returns the payload itself as an AsnPrimitive.
 * getObject delegates to createObject and converts its checked IOException into an unchecked
 * exception whose type depends on the kind.
 */
package asn1;

import app.store.BleDbManager;

import java.io.IOException;

public final class TaggedObjectParser implements ObjectParser, LoadableObject {

    /**
     * Selects both the container built by createObject and the exception getObject throws; only 0
     * to 4 are special-cased.
     */
    public final int kind;
    /**
     * A BleDbManager for kinds 0 to 4, an AsnPrimitive for any other kind; the casts fail with
     * ClassCastException if this does not match.
     */
    public Object payload;

    public TaggedObjectParser(int kind) {
        this.kind = kind;
    }

    public TaggedObjectParser(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final Asn1Object getObject() {
        Asn1Object obj;
        // Kinds 0 and 3 rethrow IOException as IllegalStateException with only the message, losing
        // the cause; kinds 1, 2 and 4 keep it as the cause of a DerParseException.
        switch (this.kind) {
            case 0: {
                try {
                    obj = this.createObject();
                } catch (IOException e) {
                    throw new IllegalStateException(e.getMessage());
                }

                return obj;
            }
            case 1: {
                try {
                    obj = this.createObject();
                } catch (IOException e) {
                    throw new DerParseException(e.getMessage(), e);
                }

                return obj;
            }
            case 2: {
                try {
                    obj = this.createObject();
                } catch (IOException e) {
                    throw new DerParseException("unable to get DER object", e);
                } catch (IllegalArgumentException e) {
                    throw new DerParseException("unable to get DER object", e);
                }

                return obj;
            }
            case 3: {
                try {
                    obj = this.createObject();
                } catch (IOException e) {
                    throw new IllegalStateException(e.getMessage());
                }

                return obj;
            }
            case 4: {
                try {
                    obj = this.createObject();
                } catch (IOException e) {
                    throw new DerParseException(e.getMessage(), e);
                }

                return obj;
            }
            default: {
                // Returns the payload without calling createObject, so no IOException can arise
                // for these kinds.
                return (AsnPrimitive)this.payload;
            }
        }
    }

    /**
     * Kinds 0 to 4 require payload to be a BleDbManager and call readEncodables on every call, so
     * each call builds a new object. Any other kind requires payload to be an AsnPrimitive.
     */
    @Override
    public final Asn1Object createObject() throws IOException {
        Asn1Object derSequence;
        switch (this.kind) {
            case 0: {
                derSequence = new DerSequence(((BleDbManager)this.payload).readEncodables());
                return derSequence;
            }
            case 1: {
                derSequence = new DerSet(((BleDbManager)this.payload).readEncodables());
                return derSequence;
            }
            case 2: {
                try {
                    derSequence = new DerOctetString(((BleDbManager)this.payload).readEncodables());
                } catch (IllegalArgumentException e) {
                    // Converts the octet string constructor's rejection into a checked parsing
                    // exception so callers see it as an IOException.
                    throw new Asn1ParsingException(e.getMessage(), e);
                }

                return derSequence;
            }
            case 3: {
                BerSequence berSequence = new BerSequence(((BleDbManager)this.payload).readEncodables());
                // Only the BER kinds set length to -1 on the new container before returning it;
                // the DER kinds leave that field untouched.
                berSequence.length = -1;
                return berSequence;
            }
            case 4: {
                BerSet berSet = new BerSet(((BleDbManager)this.payload).readEncodables());
                berSet.length = -1;
                return berSet;
            }
            default: {
                return (AsnPrimitive)this.payload;
            }
        }
    }
}
