/*
 * Defers reading a context-tagged value until it is asked for. createObject passes tagNo and the
 * constructed flag to parser.readTagged. getObject wraps any IOException in DerParseException with
 * the same message.
 */
package asn1;

import app.store.BleDbManager;

import java.io.IOException;

/**
 * A context-tagged value not read yet.
 */
public class ConstructedTagged implements ObjectParser, LoadableObject {
    public final boolean constructed;
    public final int tagNo;
    public final BleDbManager parser;

    public ConstructedTagged(boolean constructed, int tagNo, BleDbManager parser) {
        this.constructed = constructed;
        this.tagNo = tagNo;
        this.parser = parser;
    }

    @Override
    public final Asn1Object createObject() throws IOException {
        return parser.readTagged(tagNo, constructed);
    }

    @Override
    public final Asn1Object getObject() {
        try {
            return createObject();
        } catch (IOException e) {
            throw new DerParseException(e.getMessage(), e);
        }
    }
}
