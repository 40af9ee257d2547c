/*
 * Holds one package's wakeup alarm count, as built by AppAlarmCollector and diffed in
 * AppAlarmMetrics. It is written to a Parcel as name then count, and the Parcel constructor reads
 * the two fields back in that same order. toString passes the name through
 * EncryptionUtils.fuzzyString before printing it.
 */
package com.oplus.powermonitor.powerstats.appwakeup;

import android.os.Parcel;
import android.os.Parcelable;

import com.oplus.powermonitor.powerstats.utils.EncryptionUtils;

public class WakeupAlarmSummary implements Parcelable {

    public WakeupAlarmSummary() {}

    public String name;
    public int count;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        String info = "WakeupAlarmSummary{ "
                + "name:" + EncryptionUtils.fuzzyString(name, 0)
                +", count:" + count +
                " }";
        return "" + info;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Swapping or adding fields here requires the same change in the Parcel constructor, or
        // every later value in the parcel will be read misaligned.
        dest.writeString16NoHelper(this.name);
        dest.writeInt(this.count);
    }

    protected WakeupAlarmSummary(Parcel in) {
        this.name = in.readString16NoHelper();
        this.count = in.readInt();
    }

    public static final Creator<WakeupAlarmSummary> CREATOR = new Creator<WakeupAlarmSummary>() {
        @Override
        public WakeupAlarmSummary createFromParcel(Parcel source) {
            return new WakeupAlarmSummary(source);
        }

        @Override
        public WakeupAlarmSummary[] newArray(int size) {
            return new WakeupAlarmSummary[size];
        }
    };
}
