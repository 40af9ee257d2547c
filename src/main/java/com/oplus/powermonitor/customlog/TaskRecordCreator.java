/*
 * Rebuilds a TaskRecord from a Parcel through its Parcel constructor and allocates typed arrays
 * for Parcelable unmarshalling.
 */
package com.oplus.powermonitor.customlog;

import android.os.Parcel;
import android.os.Parcelable;

class TaskRecordCreator implements Parcelable.Creator<TaskRecord> {
    @Override
    public TaskRecord createFromParcel(Parcel in) {
        return new TaskRecord(in);
    }

    @Override
    public TaskRecord[] newArray(int size) {
        return new TaskRecord[size];
    }
}
