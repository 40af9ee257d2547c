/*
 * Holds one package name with its network wakeup count and carries the pair across Parcel
 * boundaries. The Parcel constructor reads the fields back in the same order writeToParcel writes
 * them, and CREATOR rebuilds instances through that constructor. toString passes the name through
 * EncryptionUtils.fuzzyString instead of printing it as is.
 */
package com.oplus.powermonitor.powerstats.modem;

import android.os.Parcel;
import android.os.Parcelable;

import com.oplus.powermonitor.powerstats.utils.EncryptionUtils;

/**
 * Number of network wakeups attributed to an app package.
 */
public class AppNetWakeInfo implements Parcelable {
    public String packageName;
    public int count;
    /**
     * Reads the string first, then the int, matching writeToParcel; changing the order on only one
     * side would misread every field.
     */
    protected AppNetWakeInfo(Parcel in) {
        packageName = in.readString16NoHelper();
        count = in.readInt();
    }

    public AppNetWakeInfo(String name, int count) {
        this.packageName = name;
        this.count = count;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "{ name:" + EncryptionUtils.fuzzyString(this.packageName, 0) + ", count:" + this.count + " }";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString16NoHelper(packageName);
        dest.writeInt(count);
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public AppNetWakeInfo createFromParcel(Parcel in) {
            return new AppNetWakeInfo(in);
        }

        @Override
        public AppNetWakeInfo[] newArray(int size) {
            return new AppNetWakeInfo[size];
        }
    };
}
