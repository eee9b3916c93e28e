/*
 * Decodes an object from a Parcel whose fields are each written as a header int followed by a
 * payload. validateObjectHeader returns the end position, and ensureAtEnd checks that position
 * once the fields have been read. Each field's header goes to a typed reader, or to
 * skipUnknownField. Call fieldSize only once per header, because in the 0xFFFF form it consumes
 * the extra size int. The create methods set the position to start plus size after reading, so the
 * next header is found even when the payload reader used fewer bytes.
 */
package parcel;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Reads objects written as id-tagged fields. Each field starts with a header int: the low 16 bits
 * are the field id, the high 16 bits its size, or 0xFFFF when the size follows as an int.
 */
public class BundleParcelHelper {
    /** Field id of the header that opens a whole object. */
    public static final int OBJECT_HEADER = 20293;

    public static int fieldSize(Parcel parcel, int header) {
        // Header 0x00040003 gives size 4 from its high half and id 3; header 0xFFFF0003 reads the
        // next int as the size and leaves the position after it.
        return (header & 0xFFFF0000) != 0xFFFF0000 ? (header >> 16) & 0xFFFF : parcel.readInt();
    }

    /** Reads the object header and returns the position where the object ends. */
    public static int validateObjectHeader(Parcel parcel) {
        int header = parcel.readInt();
        int size = fieldSize(parcel, header);
        int start = parcel.dataPosition();
        // The char cast keeps only the low 16 bits, the field id, so the size half does not affect
        // the check; the size is read first, so start lies past any extended size int.
        if ((char) header != OBJECT_HEADER) {
            throw new BadParcelableException("Expected object header. Got 0x" + Integer.toHexString(header));
        }
        int end = start + size;
        // end < start catches an int overflow from a huge size; end > dataSize catches a size
        // larger than the data.
        if (end < start || end > parcel.dataSize()) {
            throw new BadParcelableException("Size read is invalid start=" + start + " end=" + end);
        }
        return end;
    }

    public static void ensureSize(Parcel parcel, int header, int required) {
        int size = fieldSize(parcel, header);
        if (size != required) {
            throw new BadParcelableException("Expected size " + required + " got " + size + " (0x" + Integer.toHexString(size) + ")");
        }
    }

    public static int readInt(Parcel parcel, int header) {
        // Fixed-width fields must declare exactly 4 bytes, or 8 for a long; any other size throws
        // before the payload is read.
        ensureSize(parcel, header, 4);
        return parcel.readInt();
    }

    public static boolean readBoolean(Parcel parcel, int header) {
        ensureSize(parcel, header, 4);
        return parcel.readInt() != 0;
    }

    public static long readLong(Parcel parcel, int header) {
        ensureSize(parcel, header, 8);
        return parcel.readLong();
    }

    public static String createString(Parcel parcel, int header) {
        int size = fieldSize(parcel, header);
        int start = parcel.dataPosition();
        // A zero size marks an absent value: the method returns null without reading, and the
        // position is already at the next header.
        if (size == 0) {
            return null;
        }
        String value = parcel.readString();
        parcel.setDataPosition(start + size);
        return value;
    }

    public static ArrayList createStringList(Parcel parcel, int header) {
        int size = fieldSize(parcel, header);
        int start = parcel.dataPosition();
        if (size == 0) {
            return null;
        }
        ArrayList value = parcel.createStringArrayList();
        parcel.setDataPosition(start + size);
        return value;
    }

    public static Object createParcelable(Parcel parcel, int header, Parcelable.Creator creator) {
        int size = fieldSize(parcel, header);
        int start = parcel.dataPosition();
        if (size == 0) {
            return null;
        }
        Object value = creator.createFromParcel(parcel);
        parcel.setDataPosition(start + size);
        return value;
    }

    public static void skipUnknownField(Parcel parcel, int header) {
        // Moves past the payload by its declared size, whatever the field id.
        parcel.setDataPosition(parcel.dataPosition() + fieldSize(parcel, header));
    }

    public static void ensureAtEnd(Parcel parcel, int end) {
        // A position short of end fails just as one past it does.
        if (parcel.dataPosition() != end) {
            throw new BadParcelableException("Overread allowed size end=" + end);
        }
    }
}
