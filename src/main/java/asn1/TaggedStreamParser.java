package asn1;

import app.store.BleDbManager;

import java.io.IOException;

/**
 * An application-tagged value of indefinite length, not read yet.
 */
public final class TaggedStreamParser implements ObjectParser, LoadableObject {
    public final int tagNo;
    public final BleDbManager parser;

    public TaggedStreamParser(int tagNo, BleDbManager parser) {
        this.tagNo = tagNo;
        this.parser = parser;
    }

    @Override
    public final Asn1Object createObject() throws IOException {
        return parser.readTagged(tagNo, true);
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
