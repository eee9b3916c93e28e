/*
 * Rebuilds a FastJsonResponse.Field from a parcel. The object header gives the end offset, and
 * tagged entries are read in any order until that offset. Each value goes to a local whose default
 * (0, false or null) stays if its entry is absent. Unknown ids are skipped, ensureAtEnd is called
 * with the end offset, and the locals go to the Field constructor.
 */
package response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.server.converter.zaa;
import com.google.android.gms.common.server.response.FastJsonResponse;

import parcel.BundleParcelHelper;

public final class FieldCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = BundleParcelHelper.validateObjectHeader(parcel);
        int version = 0;
        int inType = 0;
        String outputName = null;
        zaa converter = null;
        String typeName = null;
        boolean inArray = false;
        int outType = 0;
        boolean outArray = false;
        int fieldId = 0;
        // Each pass reads one entry header, and the matching helper consumes that entry's payload
        // so dataPosition moves toward end.
        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            // The low 16 bits of the header hold the field id.
            switch ((char) header) {
                // Example: a header of 0x00040007 casts to 7 and is read as fieldId.
                case 1:
                    version = BundleParcelHelper.readInt(parcel, header);
                    break;
                case 2:
                    inType = BundleParcelHelper.readInt(parcel, header);
                    break;
                case 3:
                    inArray = BundleParcelHelper.readBoolean(parcel, header);
                    break;
                case 4:
                    outType = BundleParcelHelper.readInt(parcel, header);
                    break;
                case 5:
                    outArray = BundleParcelHelper.readBoolean(parcel, header);
                    break;
                case 6:
                    outputName = BundleParcelHelper.createString(parcel, header);
                    break;
                case 7:
                    fieldId = BundleParcelHelper.readInt(parcel, header);
                    break;
                case 8:
                    typeName = BundleParcelHelper.createString(parcel, header);
                    break;
                case 9:
                    // The converter is a nested parcelable decoded with zaa's own CREATOR; it
                    // stays null when id 9 is absent.
                    converter = (zaa) BundleParcelHelper.createParcelable(parcel, header, zaa.CREATOR);
                    break;
                default:
                    // Skipping keeps the reader aligned on the next header when an id has no case
                    // here.
                    BundleParcelHelper.skipUnknownField(parcel, header);
                    break;
            }
        }
        BundleParcelHelper.ensureAtEnd(parcel, end);
        // Argument order differs from id order (inArray before outType), so match the constructor,
        // not the switch, when editing.
        return new FastJsonResponse.Field<>(version, inType, inArray, outType, outArray, outputName, fieldId, typeName, converter);
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int i) {
        // Gives a typed Field array of length i with every slot null, as Parcelable.Creator
        // requires.
        return new FastJsonResponse.Field[i];
    }
}
