package app.parcel;

import collection.ParcelStack;

/**
 * Keyed field access on a parcel; the three caches are shared by a writer and the child writers
 * it starts.
 */
public abstract class ParcelBase {
    public final ParcelStack primaryStack;
    public final ParcelStack secondaryStack;
    public final ParcelStack tertiaryStack;

    public ParcelBase(ParcelStack primaryStack, ParcelStack secondaryStack, ParcelStack tertiaryStack) {
        this.primaryStack = primaryStack;
        this.secondaryStack = secondaryStack;
        this.tertiaryStack = tertiaryStack;
    }

    /** A writer for a nested object, starting at the current position. */
    public abstract ParcelBase startChild();

    /** Moves to the field with this key; false when the object holds no such field. */
    public abstract boolean seekKey(int key);

    /** Starts a new field with this key. */
    public abstract void writeKey(int key);
}
