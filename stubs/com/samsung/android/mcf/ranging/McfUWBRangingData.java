// Stand-in for the client library's ranging result parcelable, which the service sends to a
// client's ranging callback and which no served package holds.
package com.samsung.android.mcf.ranging;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Carries one ranging result through a Parcel, so writeToParcel and CREATOR must keep the same
 * field order: address, then distance, azimuth and altitude.
 */
public final class McfUWBRangingData implements Parcelable {
    public final String bleAddress;
    public final int distanceCm;
    public final int azimuthDeg;
    public final int altitudeDeg;

    public McfUWBRangingData(String bleAddress, int distanceCm, int azimuthDeg, int altitudeDeg) {
        this.bleAddress = bleAddress;
        this.distanceCm = distanceCm;
        this.azimuthDeg = azimuthDeg;
        this.altitudeDeg = altitudeDeg;
    }

    public static final Creator<McfUWBRangingData> CREATOR = new Creator<McfUWBRangingData>() {
        @Override
        public McfUWBRangingData createFromParcel(Parcel in) {
            return new McfUWBRangingData(in.readString(), in.readInt(), in.readInt(), in.readInt());
        }

        @Override
        public McfUWBRangingData[] newArray(int size) {
            return new McfUWBRangingData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(bleAddress);
        dest.writeInt(distanceCm);
        dest.writeInt(azimuthDeg);
        dest.writeInt(altitudeDeg);
    }
}
