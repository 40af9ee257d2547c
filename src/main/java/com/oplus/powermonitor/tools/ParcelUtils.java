package com.oplus.powermonitor.tools;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Turns a Parcelable into bytes (for files and SharedPreferences) and bytes back into a Parcel
 * positioned at its start. The caller recycles the returned Parcel.
 */
public class ParcelUtils {

    public static byte[] marshall(Parcelable parcelable) {
        Parcel parcel = Parcel.obtain();
        try {
            parcelable.writeToParcel(parcel, 0);
            return parcel.marshall();
        } finally {
            parcel.recycle();
        }
    }

    public static Parcel unmarshall(byte[] bytes) {
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        parcel.setDataPosition(0);
        return parcel;
    }
}
