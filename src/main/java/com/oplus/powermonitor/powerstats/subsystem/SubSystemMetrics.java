/*
 * Holds one timestamped snapshot of per-subsystem sleep counters plus a suspend history text, and
 * carries it across processes as a Parcelable. Snapshots are copied with setTo and subtracted with
 * diff to get the counters accrued between two points in time. They are then queried by subsystem
 * name for sleep time or for sleep percentage of a period. The Parcel constructor and
 * writeToParcel must keep the same field order: time, list, history.
 */
package com.oplus.powermonitor.powerstats.subsystem;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import com.oplus.powermonitor.powerstats.core.Metrics;

import java.util.ArrayList;
import java.util.List;

public class SubSystemMetrics extends Metrics implements Parcelable {

    public static final Creator<SubSystemMetrics> CREATOR = new Creator<SubSystemMetrics>() {

        @Override // android.os.Parcelable.Creator
        public SubSystemMetrics createFromParcel(Parcel in) {
            return new SubSystemMetrics(in);
        }

        @Override // android.os.Parcelable.Creator
        public SubSystemMetrics[] newArray(int size) {
            return new SubSystemMetrics[size];
        }
    };
    public static final String TAG = "SubSystemMetrics";
    public static final long sTolerance = 50;
    public long eventTime;
    public List<PowerStateSubsystemSleepState> powerStateSubsystemSleepStateList;
    public String suspendHistory;

    /**
     * A new snapshot is stamped with the current elapsed realtime, which counts time spent in deep
     * sleep, and starts with an empty list.
     */
    public SubSystemMetrics() {
        this.eventTime = SystemClock.elapsedRealtime();
        this.powerStateSubsystemSleepStateList = new ArrayList();
        this.suspendHistory = "";
    }

    /**
     * Reads the fields in the exact order writeToParcel writes them.
     */
    protected SubSystemMetrics(Parcel in) {
        this.eventTime = in.readLong();
        this.powerStateSubsystemSleepStateList = new ArrayList();
        in.readTypedList(this.powerStateSubsystemSleepStateList, PowerStateSubsystemSleepState.CREATOR);
        this.suspendHistory = in.readString16NoHelper();
    }

    @Override // com.oplus.powermonitor.powerstats.core.Metrics
    public Metrics sum(Metrics in) {
        return sum((SubSystemMetrics) in);
    }

    public SubSystemMetrics sum(SubSystemMetrics in) {
        return null;
    }

    @Override // com.oplus.powermonitor.powerstats.core.Metrics
    public Metrics setTo(Metrics o) {
        return setTo((SubSystemMetrics) o);
    }

    /**
     * Deep-copies each entry so later changes to the source entries do not reach this snapshot; a
     * null source or a null source list leaves this object untouched.
     */
    public SubSystemMetrics setTo(SubSystemMetrics o) {
        if (o == null || o.powerStateSubsystemSleepStateList == null) {
            return this;
        }
        this.powerStateSubsystemSleepStateList = new ArrayList();
        for (PowerStateSubsystemSleepState item : o.powerStateSubsystemSleepStateList) {
            PowerStateSubsystemSleepState psss = new PowerStateSubsystemSleepState();
            psss.eventTime = item.eventTime;
            psss.name = item.name;
            psss.residencyInMsecSinceBoot = item.residencyInMsecSinceBoot;
            psss.totalTransitions = item.totalTransitions;
            psss.lastEntryTimestampMs = item.lastEntryTimestampMs;
            this.powerStateSubsystemSleepStateList.add(psss);
        }
        this.eventTime = o.eventTime;
        this.suspendHistory = o.suspendHistory;
        return this;
    }

    @Override // com.oplus.powermonitor.powerstats.core.Metrics
    public Metrics diff(Metrics base) {
        return diff((SubSystemMetrics) base);
    }

    /**
     * Entries are paired by equal name with a nested scan. Names present on only one side are
     * dropped, and a name repeated in either list yields one entry per matching pair. Counts and
     * residency are subtracted, so 5000 minus 2000 ms gives 3000, while the last entry timestamp,
     * time and history come from this later snapshot. A null base returns this object itself, not
     * a copy.
     */
    public SubSystemMetrics diff(SubSystemMetrics base) {
        if (base == null) {
            return this;
        }
        SubSystemMetrics diff = new SubSystemMetrics();
        diff.eventTime = this.eventTime;
        diff.suspendHistory = this.suspendHistory;
        List<PowerStateSubsystemSleepState> list = this.powerStateSubsystemSleepStateList;
        if (list != null) {
            for (PowerStateSubsystemSleepState itemSelf : list) {
                for (PowerStateSubsystemSleepState itemBase : base.powerStateSubsystemSleepStateList) {
                    if (itemSelf.name.equals(itemBase.name)) {
                        PowerStateSubsystemSleepState psss = new PowerStateSubsystemSleepState();
                        psss.name = itemSelf.name;
                        psss.totalTransitions = itemSelf.totalTransitions - itemBase.totalTransitions;
                        psss.residencyInMsecSinceBoot = itemSelf.residencyInMsecSinceBoot - itemBase.residencyInMsecSinceBoot;
                        psss.lastEntryTimestampMs = itemSelf.lastEntryTimestampMs;
                        diff.powerStateSubsystemSleepStateList.add(psss);
                    }
                }
            }
        }
        return diff;
    }

    /**
     * Returns 100 for an unknown name, a non-positive period or residency above the period.
     * Negative residency within sTolerance (50 ms) is taken by absolute value, so -30 over 1000 ms
     * gives 3.0 while -80 gives 100; 250 over 1000 ms gives 25.0.
     */
    public float getSleepPercentage(String subsysName, long period) {
        for (PowerStateSubsystemSleepState item : this.powerStateSubsystemSleepStateList) {
            if (item.name.equals(subsysName)) {
                long sleepTime = item.residencyInMsecSinceBoot;
                if (sleepTime < 0 && Math.abs(sleepTime) > sTolerance) {
                    return 100.0f;
                }
                if (period <= 0 || sleepTime > period) {
                    return 100.0f;
                }
                return ((((float) Math.abs(sleepTime)) * 1.0f) * 100.0f) / ((float) period);
            }
        }
        return 100.0f;
    }

    /**
     * Returns the residency of the first entry with that name, or -1 if no entry has that name.
     */
    public long getSubsystemSleepTime(String subsysName) {
        for (PowerStateSubsystemSleepState item : this.powerStateSubsystemSleepStateList) {
            if (item.name.equals(subsysName)) {
                return item.residencyInMsecSinceBoot;
            }
        }
        return -1;
    }

    /**
     * Takes the first entry in list order that is named either MODEM or MPSS.
     */
    public long getModemSubsystemSleepTime() {
        for (PowerStateSubsystemSleepState item : this.powerStateSubsystemSleepStateList) {
            if (item.name.equals("MODEM") || item.name.equals("MPSS")) {
                return item.residencyInMsecSinceBoot;
            }
        }
        return -1;
    }

    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("current sleep data:\n");
        builder.append("time:" + this.eventTime + "/");
        for (PowerStateSubsystemSleepState item : this.powerStateSubsystemSleepStateList) {
            builder.append(item != null ? item.toString() : "null");
            builder.append("\n");
        }
        builder.append("suspend history:\n").append(this.suspendHistory);
        return builder.toString();
    }

    /**
     * 0 declares that the parcel carries no file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.eventTime);
        dest.writeTypedList(this.powerStateSubsystemSleepStateList, flags);
        dest.writeString(this.suspendHistory);
    }
}
