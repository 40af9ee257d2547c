/*
 * Parcelable creator that rebuilds an UploadFileRecord from a Parcel through its Parcel
 * constructor and allocates arrays of the requested size.
 */
package com.oplus.powermonitor.customlog;

import android.os.Parcel;
import android.os.Parcelable;

class UploadFileRecordCreator implements Parcelable.Creator<UploadFileRecord> {
    @Override
    public UploadFileRecord createFromParcel(Parcel source) {
        return new UploadFileRecord(source);
    }

    @Override
    public UploadFileRecord[] newArray(int size) {
        return new UploadFileRecord[size];
    }
}
