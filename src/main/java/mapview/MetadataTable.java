package mapview;

import java.nio.ByteBuffer;

/**
 * A table in a flatbuffer-encoded metadata blob: position is the table's start in buffer, and
 * offset() looks a field up in the table's vtable.
 */
public class MetadataTable {
    public ByteBuffer buffer;
    public int position;

    /** Offset of the field at vtableOffset from the table start, or 0 when the field is absent. */
    public int offset(int vtableOffset) {
        int vtable = position - buffer.getInt(position);
        return vtableOffset < buffer.getShort(vtable) ? buffer.getShort(vtable + vtableOffset) : 0;
    }
}
