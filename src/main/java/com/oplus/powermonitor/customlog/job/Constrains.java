/*
 * Holds the scheduling rules for the power data sync job and carries them across a Parcel; the job
 * service turns each field into a JobInfo.Builder setting.
 */
package com.oplus.powermonitor.customlog.job;

import android.os.Parcel;
import android.os.Parcelable;

public class Constrains implements Parcelable {

    public boolean requireCharging = true;
    public boolean requirePeriodic = false;
    public boolean requireWifi = true;
    /**
     * 24 h = 86,400,000 ms, used only when requirePeriodic is set, while minimumLatency (10,000
     * ms) applies only to one-shot jobs.
     */
    public long intervalMillis = 24 * 60 * 60 * 1000;
    public long minimumLatency = 10 * 1000;
    public boolean persisted = true;

    public Constrains(){
    }

    /**
     * Fields are read in the exact order writeToParcel writes them, booleans as single bytes where
     * nonzero means true; changing one side without the other shifts every later read.
     */
    protected Constrains(Parcel in) {
        requireCharging = in.readByte() != 0;
        requirePeriodic = in.readByte() != 0;
        requireWifi = in.readByte() != 0;
        intervalMillis = in.readLong();
        minimumLatency = in.readLong();
        persisted = in.readByte() != 0;
    }


    public static final Creator CREATOR = new ConstrainsCreator();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        String str = "{ requireCharging:" + requireCharging;
        str += ", requirePeriodic:" + requirePeriodic;
        str += ", requireWifi:" + requireWifi;
        str += ", intervalMillis:" + intervalMillis;
        str += ", minimumLatency:" + minimumLatency;
        str += ", persisted:" + persisted + "}";
        return str;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (requireCharging ? 1 : 0));
        dest.writeByte((byte) (requirePeriodic ? 1 : 0));
        dest.writeByte((byte) (requireWifi ? 1 : 0));
        dest.writeLong(intervalMillis);
        dest.writeLong(minimumLatency);
        dest.writeByte((byte) (persisted ? 1 : 0));
    }
}
