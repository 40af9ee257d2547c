// Stand-in for the OEM framework's kernel wakelock record (com.oplus.app.KernelWakeLockInfo);
// the device provides the real one. It carries what the power_monitor service reports for one
// kernel wakelock.
package com.oplus.app;

import android.os.Parcel;
import android.os.Parcelable;

public class KernelWakeLockInfo implements Parcelable {
    public String name;
    public long activeCount;
    public long totalTime;

    public KernelWakeLockInfo() {
    }

    private KernelWakeLockInfo(Parcel in) {
        name = in.readString();
        activeCount = in.readLong();
        totalTime = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeLong(activeCount);
        dest.writeLong(totalTime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<KernelWakeLockInfo> CREATOR = new Creator<KernelWakeLockInfo>() {
        @Override
        public KernelWakeLockInfo createFromParcel(Parcel in) {
            return new KernelWakeLockInfo(in);
        }

        @Override
        public KernelWakeLockInfo[] newArray(int size) {
            return new KernelWakeLockInfo[size];
        }
    };
}
