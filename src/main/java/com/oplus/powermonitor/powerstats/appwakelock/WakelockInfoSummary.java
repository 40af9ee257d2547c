/*
 * Pairs a wakelock key with its total time and makes the pair Parcelable. The Parcel constructor
 * reads name and then totalTime, in the order writeToParcel writes them, and CREATOR builds
 * instances through that constructor.
 */
package com.oplus.powermonitor.powerstats.appwakelock;

import android.os.Parcel;
import android.os.Parcelable;

public class WakelockInfoSummary implements Parcelable {
    public String name;
    public long totalTime;

    public WakelockInfoSummary() {
    }

    public WakelockInfoSummary(String name, long totalTime) {
        this.name = name;
        this.totalTime = totalTime;
    }

    /**
     * Prints the name through AppWakeLockStatsUtil.formatOplusAppWakeLockPkgName, so the displayed
     * key can differ from the stored one, while totalTime is shown unchanged.
     */
    @Override
    public String toString() {
        String summary = "WakelockSummary{" +
                " name:" + AppWakeLockStatsUtil.formatOplusAppWakeLockPkgName(name) +
                ", totalTime:" + totalTime +
                " }";
        return "" + summary;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString16NoHelper(this.name);
        dest.writeLong(this.totalTime);
    }

    protected WakelockInfoSummary(Parcel in) {
        this.name = in.readString16NoHelper();
        this.totalTime = in.readLong();
    }

    public static final Creator<WakelockInfoSummary> CREATOR = new Creator<WakelockInfoSummary>() {
        @Override
        public WakelockInfoSummary createFromParcel(Parcel source) {
            return new WakelockInfoSummary(source);
        }

        @Override
        public WakelockInfoSummary[] newArray(int size) {
            return new WakelockInfoSummary[size];
        }
    };
}
