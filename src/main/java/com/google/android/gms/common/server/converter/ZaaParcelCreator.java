/*
 * Rebuilds a zaa from a SafeParcel-encoded Parcel. It reads tagged fields up to the object's end
 * offset, then builds the object from the values found, with defaults of 0 and null.
 */
package com.google.android.gms.common.server.converter;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Creator for zaa.
 */
public final class ZaaParcelCreator implements Parcelable.Creator<zaa> {

    @Override
    public final zaa createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int versionCode = 0;
        StringToIntConverter converter = null;
        // Fields may come in any order. Field 1 is the version code, field 2 is a
        // StringToIntConverter, and any other id is skipped by its encoded size.
        while (parcel.dataPosition() < end) {
            int readHeader = parcel.readInt();
            // the low 16 bits of the header hold the field id
            switch ((char) readHeader) {
                case 1:
                    versionCode = SafeParcelReader.readInt(parcel, readHeader);
                    break;
                case 2:
                    converter = SafeParcelReader.createParcelable(parcel, readHeader, StringToIntConverter.CREATOR);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, readHeader);
                    break;
            }
        }
        // Throws if reading did not stop exactly at end, which rejects a malformed parcel.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new zaa(versionCode, converter);
    }

    @Override
    public final zaa[] newArray(int size) {
        return new zaa[size];
    }
}
