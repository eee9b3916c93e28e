package asn1;

import app.store.BleDbManager;

/**
 * An application-tagged value of indefinite length, not read yet.
 */
public final class TaggedStreamParser extends ConstructedTagged {
    public TaggedStreamParser(int tagNo, BleDbManager parser) {
        super(true, tagNo, parser);
    }
}
