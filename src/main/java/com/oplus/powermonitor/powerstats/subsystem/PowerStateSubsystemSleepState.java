/*
 * Holds one subsystem's sleep-state counters as a Parcelable value. writeToParcel and the Parcel
 * constructor move the seven fields in one fixed order, equals and hashCode compare six of them,
 * and setTo copies all seven from another instance. eventTime travels through parcels and setTo
 * but is ignored by equality and toString.
 */
package com.oplus.powermonitor.powerstats.subsystem;

import android.os.HidlSupport;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public final class PowerStateSubsystemSleepState implements Parcelable {


    /**
     * Left out of equals and hashCode, so two snapshots with the same counters but different event
     * times are equal.
     */
    public long eventTime = 0L;
    public String name = new String();
    public long lastEntryTimestampMs = 0L;
    public long residencyInMsecSinceBoot = 0L;
    public long totalTransitions = 0L;
    public long deepSleepTime = 0L;
    public boolean enabled = false;

    /**
     * Android finds a Parcelable's static field named CREATOR to rebuild instances from a Parcel.
     */
    public static final Creator<PowerStateSubsystemSleepState> CREATOR = new PowerStateSubsystemSleepStateCreator();

    @Override public final boolean equals(Object other) {
        if (this == other) return true;
        if (other == null) return false;
        if (other.getClass() != PowerStateSubsystemSleepState.class) {return false;}
        PowerStateSubsystemSleepState that = (PowerStateSubsystemSleepState) other;
        if (!HidlSupport.deepEquals(this.name, that.name)) {return false;}
        if (this.lastEntryTimestampMs != that.lastEntryTimestampMs) {return false;}
        if (this.residencyInMsecSinceBoot != that.residencyInMsecSinceBoot) {return false;}
        if (this.totalTransitions != that.totalTransitions) {return false;}
        if (this.deepSleepTime != that.deepSleepTime) {return false;}
        if (this.enabled != that.enabled) {return false;}
        return true;
    }

    /**
     * Hashes the same six fields that equals compares, so equal objects always hash alike.
     */
    @Override public final int hashCode() {
        return Objects.hash(
                HidlSupport.deepHashCode(this.name), 
                HidlSupport.deepHashCode(this.lastEntryTimestampMs), 
                HidlSupport.deepHashCode(this.residencyInMsecSinceBoot), 
                HidlSupport.deepHashCode(this.totalTransitions), 
                HidlSupport.deepHashCode(this.deepSleepTime), 
                HidlSupport.deepHashCode(this.enabled));
    }

    @Override public final String toString() {
        // Prints residencyInMsecSinceBoot as sleepTime and totalTransitions as count, e.g.
        // {name:X, sleepTime:1200, count:3}.
        return "{"
                + "name:" + name
                + ", sleepTime:" + residencyInMsecSinceBoot
                + ", count:" + totalTransitions
                + "}"
        ;
    }

    /**
     * The write order must match the reads in the Parcel constructor field for field. Reordering
     * or adding a field on one side only shifts every later value.
     */
    @Override public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(eventTime);
        parcel.writeString16NoHelper(name);
        parcel.writeLong(lastEntryTimestampMs);
        parcel.writeLong(residencyInMsecSinceBoot);
        parcel.writeLong(totalTransitions);
        parcel.writeLong(deepSleepTime);
        // enabled goes out as one byte, 1 or 0, and reading treats any non-zero byte as true.
        parcel.writeByte(enabled ? (byte)1 : (byte)0);
    }

    @Override public int describeContents() {
        return 0;
    }


    public PowerStateSubsystemSleepState() {}

    /**
     * Copies field by field, and name ends up as the same String object.
     */
    public void setTo(PowerStateSubsystemSleepState other) {
        this.eventTime = other.eventTime;
        this.name = other.name;
        this.lastEntryTimestampMs = other.lastEntryTimestampMs;
        this.residencyInMsecSinceBoot = other.residencyInMsecSinceBoot;
        this.totalTransitions = other.totalTransitions;
        this.deepSleepTime = other.deepSleepTime;
        this.enabled = other.enabled;
    }

    protected PowerStateSubsystemSleepState(Parcel parcel) {
        this.eventTime = parcel.readLong();
        this.name = parcel.readString16NoHelper();
        this.lastEntryTimestampMs = parcel.readLong();
        this.residencyInMsecSinceBoot = parcel.readLong();
        this.totalTransitions = parcel.readLong();
        this.deepSleepTime = parcel.readLong();
        this.enabled = (parcel.readByte() != (byte)0);
    }

}
