/*
 * Rebuilds a WakeLockEvent from a parcel. The object header gives the end offset. Tagged entries
 * are then read until that offset, and the low 16 bits of each header pick which local to fill.
 * Ids 3, 7 and 9 have no case and, like any unknown id, are skipped, so their values keep defaults
 * of 0, 0.0f, false or null. The locals are then passed to the WakeLockEvent constructor.
 */
package wakelock;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.stats.WakeLockEvent;

import java.util.ArrayList;

import parcel.BundleParcelHelper;

public final class WakeLockEventCreator implements Parcelable.Creator {
    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        int end = BundleParcelHelper.validateObjectHeader(parcel);
        long timeMillis = 0L;
        long elapsedMillis = 0L;
        String lockName = null;
        String extra = null;
        ArrayList callers = null;
        String secondaryName = null;
        int deviceState = 0;
        int version = 0;
        long timeout = 0L;
        String hostPackage = null;
        float ratio = 0.0f;
        String label = null;
        boolean enabled = false;
        int lockType = 0;
        int eventType = 0;
        // The loop stops once the position reaches end; every branch advances the position past
        // its entry.
        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            // The low 16 bits of the header hold the field id.
            switch ((char) header) {
                case 1:
                    version = BundleParcelHelper.readInt(parcel, header);
                    break;
                case 2:
                    timeMillis = BundleParcelHelper.readLong(parcel, header);
                    break;
                case 4:
                    lockName = BundleParcelHelper.createString(parcel, header);
                    break;
                case 5:
                    lockType = BundleParcelHelper.readInt(parcel, header);
                    break;
                case 6:
                    // The caller names arrive as a string list and stay null if id 6 is absent.
                    callers = BundleParcelHelper.createStringList(parcel, header);
                    break;
                case 8:
                    elapsedMillis = BundleParcelHelper.readLong(parcel, header);
                    break;
                case 10:
                    hostPackage = BundleParcelHelper.createString(parcel, header);
                    break;
                case 11:
                    eventType = BundleParcelHelper.readInt(parcel, header);
                    break;
                case 12:
                    secondaryName = BundleParcelHelper.createString(parcel, header);
                    break;
                case 13:
                    label = BundleParcelHelper.createString(parcel, header);
                    break;
                case 14:
                    deviceState = BundleParcelHelper.readInt(parcel, header);
                    break;
                case 15:
                    // The float is read directly with Parcel.readFloat after ensureSize is called
                    // with 4, the byte size of a float.
                    BundleParcelHelper.ensureSize(parcel, header, 4);
                    ratio = parcel.readFloat();
                    break;
                case 16:
                    timeout = BundleParcelHelper.readLong(parcel, header);
                    break;
                case 17:
                    extra = BundleParcelHelper.createString(parcel, header);
                    break;
                case 18:
                    enabled = BundleParcelHelper.readBoolean(parcel, header);
                    break;
                default:
                    // Skipped ids leave their payload unread here, so the next header is still
                    // found at the right position.
                    BundleParcelHelper.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Called with the end offset from the header once the loop exits.
        BundleParcelHelper.ensureAtEnd(parcel, end);
        // Constructor order differs from id order: eventType (id 11) comes third and elapsedMillis
        // (id 8) after secondaryName, so match the constructor when adding fields.
        return new WakeLockEvent(version, timeMillis, eventType, lockName, lockType, callers, secondaryName, elapsedMillis, deviceState, hostPackage, label, ratio, timeout, extra, enabled);
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int i) {
        // Gives a typed WakeLockEvent array of length i with every slot null.
        return new WakeLockEvent[i];
    }
}
