/*
 * Rebuilds a GoogleSignInOptionsExtensionParcelable from a safe-parcel stream. The object header
 * gives the end position, and field headers are then read until that point. Two ints and a Bundle
 * are kept, and any other field is skipped. Fields absent from the parcel keep their defaults of 0
 * and null.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class OptionsExtensionCreator implements Parcelable.Creator<GoogleSignInOptionsExtensionParcelable> {
    @Override
    public final GoogleSignInOptionsExtensionParcelable createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        Bundle bundle = null;
        int i1 = 0;
        // Field 1 fills i and field 2 fills i1; the constructor takes them in the order i, i1,
        // bundle.
        int i = 0;
        while (parcel.dataPosition() < end) {
            int readInt = parcel.readInt();
            // The char cast keeps the low 16 bits of the header as the field id. Ids 1, 2 and 3
            // are read; any other id goes to SafeParcelReader.skipUnknownField.
            char c = (char) readInt;
            if (c == 1) {
                i = SafeParcelReader.readInt(parcel, readInt);
            } else if (c == 2) {
                i1 = SafeParcelReader.readInt(parcel, readInt);
            } else if (c != 3) {
                SafeParcelReader.skipUnknownField(parcel, readInt);
            } else {
                bundle = SafeParcelReader.createBundle(parcel, readInt);
            }
        }
        // ensureAtEnd checks that reading stopped exactly at the end position from the header.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new GoogleSignInOptionsExtensionParcelable(i, i1, bundle);
    }

    @Override
    public final GoogleSignInOptionsExtensionParcelable[] newArray(int i) {
        return new GoogleSignInOptionsExtensionParcelable[i];
    }
}
