// Stand-in for the OEM framework's kernel wakeup-source record (com.oplus.app.KernelWakeupInfo);
// the device provides the real one. It carries what the power_monitor service reports for one
// wakeup reason.
package com.oplus.app;

import android.os.Parcel;
import android.os.Parcelable;

public class KernelWakeupInfo implements Parcelable {
    public String name;
    public long count;

    public KernelWakeupInfo() {
    }

    private KernelWakeupInfo(Parcel in) {
        name = in.readString();
        count = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeLong(count);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<KernelWakeupInfo> CREATOR = new Creator<KernelWakeupInfo>() {
        @Override
        public KernelWakeupInfo createFromParcel(Parcel in) {
            return new KernelWakeupInfo(in);
        }

        @Override
        public KernelWakeupInfo[] newArray(int size) {
            return new KernelWakeupInfo[size];
        }
    };
}
