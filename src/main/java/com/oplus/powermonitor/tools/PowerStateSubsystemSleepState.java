package com.oplus.powermonitor.tools;

import android.os.HidlSupport;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public final class PowerStateSubsystemSleepState implements Parcelable {


    public long uptime = 0L;
    public String name = new String();
    public long awakeTime = 0L;
    public long sleepTime = 0L;
    public long count = 0L;
    public long deepSleepTime = 0L;
    public boolean enabled = false;

    public static final Creator CREATOR = new PowerStateSubsystemSleepStateCreator();

    @Override public final boolean equals(Object other) {
        if (this == other) return true;
        if (other == null) return false;
        if (other.getClass() != PowerStateSubsystemSleepState.class) {return false;}
        PowerStateSubsystemSleepState that = (PowerStateSubsystemSleepState) other;
        if (!HidlSupport.deepEquals(this.name, that.name)) {return false;}
        if (this.awakeTime != that.awakeTime) {return false;}
        if (this.sleepTime != that.sleepTime) {return false;}
        if (this.count != that.count) {return false;}
        if (this.deepSleepTime != that.deepSleepTime) {return false;}
        if (this.enabled != that.enabled) {return false;}
        return true;
    }

    @Override public final int hashCode() {
        return Objects.hash(
                HidlSupport.deepHashCode(this.name), 
                HidlSupport.deepHashCode(this.awakeTime), 
                HidlSupport.deepHashCode(this.sleepTime), 
                HidlSupport.deepHashCode(this.count), 
                HidlSupport.deepHashCode(this.deepSleepTime), 
                HidlSupport.deepHashCode(this.enabled));
    }

    @Override public final String toString() {
        return "{"
                + "name:" + name
                + ", sleepTime:" + sleepTime
                + ", count:" + count
                + "}"
        ;
    }

    @Override public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(uptime);
        parcel.writeString16NoHelper(name);
        parcel.writeLong(awakeTime);
        parcel.writeLong(sleepTime);
        parcel.writeLong(count);
        parcel.writeLong(deepSleepTime);
        parcel.writeByte(enabled ? (byte)1 : (byte)0);
    }

    @Override public int describeContents() {
        return 0;
    }


    public PowerStateSubsystemSleepState() {}

    protected PowerStateSubsystemSleepState(Parcel parcel) {
        parcel.readLong();
        this.name = parcel.readString16NoHelper();
        this.awakeTime = parcel.readLong();
        this.sleepTime = parcel.readLong();
        this.count = parcel.readLong();
        this.deepSleepTime = parcel.readLong();
        this.enabled = (parcel.readByte() != (byte)0);
    }

}
