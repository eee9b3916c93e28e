package asn1;

import java.io.IOException;

/**
 * A value still backed by its stream: createObject reads it in full.
 */
public interface LoadableObject {
    Asn1Object createObject() throws IOException;
}
