/*
 * Rebuilds Constrains objects from a Parcel through its protected constructor and allocates typed
 * arrays for the Parcelable framework.
 */
package com.oplus.powermonitor.customlog.job;

import android.os.Parcel;
import android.os.Parcelable;

class ConstrainsCreator implements Parcelable.Creator {

    @Override
    public Constrains createFromParcel(Parcel source) {
        return new Constrains(source);
    }

    @Override
    public Constrains[] newArray(int size) {
        return new Constrains[size];
    }
}
