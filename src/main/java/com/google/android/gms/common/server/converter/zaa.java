package com.google.android.gms.common.server.converter;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.BundleParcelHelper;

/**
 * Copy of the client library's obfuscated converter wrapper: only what the field creator reads.
 * Wraps a field converter; only its version travels in the parcel here.
 */
public final class zaa {
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public Object createFromParcel(Parcel parcel) {
            int end = BundleParcelHelper.validateObjectHeader(parcel);
            int version = 0;
            while (parcel.dataPosition() < end) {
                int header = parcel.readInt();
                if ((char) header == 1) {
                    version = BundleParcelHelper.readInt(parcel, header);
                } else {
                    BundleParcelHelper.skipUnknownField(parcel, header);
                }
            }
            BundleParcelHelper.ensureAtEnd(parcel, end);
            return new zaa(version);
        }

        @Override
        public Object[] newArray(int size) {
            return new zaa[size];
        }
    };

    public final int version;

    public zaa(int version) {
        this.version = version;
    }
}
