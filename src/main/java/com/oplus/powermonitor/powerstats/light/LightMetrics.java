/*
 * Combines a flash light on-time value and a BreathLightStats snapshot into one Metrics record.
 * diff builds a new record field by field, and setTo copies another record's fields into this one.
 * In parcel form the record is a long followed by the breath fields, written inline.
 * LightMetricsCollector fills the breath part from OplusMiscHelper and the flash part through
 * LightMonitor.update.
 */
package com.oplus.powermonitor.powerstats.light;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.oplus.powermonitor.powerstats.core.Metrics;

/**
 * @ClassName LightMetrics
 * class to store light records
 */
public class LightMetrics extends Metrics implements Parcelable {
    /**
     * Set by LightMonitor.update from the value its flash timer's update() returns.
     */
    public long flashLightOnTime = 0;
    public BreathLightStats breathLightStats = null;

    /**
     * Starts with a non-null BreathLightStats, so diff and writeToParcel work on a freshly created
     * record.
     */
    public LightMetrics() {
        super();
        breathLightStats = new BreathLightStats();
        flashLightOnTime = 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public Metrics diff(Metrics oldData) {
        // The cast throws ClassCastException if a different Metrics subtype is passed in.
        return diff((LightMetrics)oldData);
    }

    /**
     * Example: a flash time of 500 here and 300 in oldData gives 200, and the breath fields
     * subtract through BreathLightStats.diff. oldData and its breathLightStats must be non-null.
     */
    public LightMetrics diff(LightMetrics oldData) {
        LightMetrics diffDate;
        diffDate = new LightMetrics();

        diffDate.breathLightStats = breathLightStats.diff(oldData.breathLightStats);
        diffDate.flashLightOnTime = flashLightOnTime - oldData.flashLightOnTime;
        return diffDate;
    }

    @Override
    public Metrics setTo(Metrics monitorMetrics) {
        return setTo((LightMetrics)monitorMetrics);
    }

    public LightMetrics setTo(LightMetrics t) {
        // Assigns the reference, so this record and t then share one BreathLightStats, and later
        // setter calls on it show up in both.
        breathLightStats = t.breathLightStats;
        flashLightOnTime = t.flashLightOnTime;
        return this;
    }

    @Override
    public Metrics sum(Metrics summand) {
        return sum((LightMetrics)summand);
    }

    public LightMetrics sum(LightMetrics summand) {
        LightMetrics sumDate = null;

        return sumDate;
    }

    @NonNull
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // breathLightStats can be replaced through setBreathLightStats or by the collector, so it
        // is checked before use.
        if (breathLightStats != null) {
            builder.append(breathLightStats.toString());
        }

        builder.append("\nflashLightOnTime:" + flashLightOnTime);
        return builder.toString();
    }

    public void setBreathLightStats(BreathLightStats raw){
        breathLightStats = raw;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The long goes out first, then the breath fields; the Parcel constructor reads them in
        // the same order. breathLightStats must be non-null here.
        dest.writeLong(flashLightOnTime);
        breathLightStats.writeToParcel(dest, flags);
    }

    public static final Creator<LightMetrics> CREATOR = new Creator<LightMetrics>() {

        @Override
        public LightMetrics createFromParcel(Parcel source) {
            return new LightMetrics(source);
        }

        @Override
        public LightMetrics[] newArray(int size) {
            return new LightMetrics[size];
        }
    };

    protected LightMetrics(Parcel in) {
        this.flashLightOnTime = in.readLong();
        this.breathLightStats = new BreathLightStats(in);
    }

}
