package signin;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.internal.GoogleSignInOptionsExtensionParcelable;

public final class OptionsExtensionCreator implements Parcelable.Creator<GoogleSignInOptionsExtensionParcelable> {
    @Override
    public final GoogleSignInOptionsExtensionParcelable createFromParcel(Parcel parcel) {
        // Fields are read until the parcel position reaches end. Ids absent from the parcel leave
        // 0, 0 and null.
        int end = x0.a_2.y(parcel);
        Bundle bundle = null;
        int i1 = 0;
        int i = 0;
        while (parcel.dataPosition() < end) {
            int readInt = parcel.readInt();
            // The char cast keeps the low 16 bits of the header as the field id. Ids 1, 2 and 3
            // are read; any other id goes to x0.a_2.x.
            char c = (char) readInt;
            if (c == 1) {
                i = x0.a_2.t(parcel, readInt);
            } else if (c == 2) {
                i1 = x0.a_2.t(parcel, readInt);
            } else if (c != 3) {
                x0.a_2.x(parcel, readInt);
            } else {
                bundle = x0.a_2.c(parcel, readInt);
            }
        }
        x0.a_2.m(parcel, end);
        return new GoogleSignInOptionsExtensionParcelable(i, i1, bundle);
    }

    @Override
    public final GoogleSignInOptionsExtensionParcelable[] newArray(int i) {
        return new GoogleSignInOptionsExtensionParcelable[i];
    }
}
