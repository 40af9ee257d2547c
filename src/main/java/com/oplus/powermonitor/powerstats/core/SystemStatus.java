/*
 * Parcelable snapshot of screen state and battery level: last screen-off and screen-on times,
 * whether the screen is on, and the current and previous battery levels, which stay -1 until
 * assigned.
 */
package com.oplus.powermonitor.powerstats.core;

import android.os.Parcel;
import android.os.Parcelable;

public class SystemStatus implements Parcelable {

    public static final String TAG = "SystemStatus";
    public long screenOffTime = 0;
    public long screenOnTime = 0;
    public boolean isScreenOn = false;

    public int curBatteryLevel = -1;
    public int preBatteryLevel = -1;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Gives a compact single-line form, e.g. { srft:0,srnt:0,isrn:false,cbl:-1,pbl:-1 } for a
     * fresh instance.
     */
    @Override
    public String toString() {
        //// screen
        String s="";
        String elem = null;
        elem="srft:"+screenOffTime+",";s+=elem;
        elem="srnt:"+screenOnTime+",";s+=elem;
        elem="isrn:"+isScreenOn+",";s+=elem;
        //// battery
        elem="cbl:"+curBatteryLevel+",";s+=elem;
        elem="pbl:"+preBatteryLevel;s+=elem;

        return "{ "+s+" }";
    }

    public SystemStatus() {

    }

    /**
     * Field order must mirror writeToParcel: two longs, one byte for the screen flag, then two
     * ints.
     */
    protected SystemStatus(Parcel in) {
        screenOffTime = in.readLong();
        screenOnTime = in.readLong();
        isScreenOn = in.readByte() != 0;
        curBatteryLevel = in.readInt();
        preBatteryLevel = in.readInt();
    }

    public static final Creator<SystemStatus> CREATOR = new Creator<SystemStatus>() {
        @Override
        public SystemStatus createFromParcel(Parcel in) {
            return new SystemStatus(in);
        }

        @Override
        public SystemStatus[] newArray(int size) {
            return new SystemStatus[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(screenOffTime);
        dest.writeLong(screenOnTime);
        // The boolean travels as a byte, 1 for on and 0 for off.
        dest.writeByte((byte) (isScreenOn ? 1 : 0));

        dest.writeInt(curBatteryLevel);
        dest.writeInt(preBatteryLevel);
    }
}
