/*
 * Holds one kernel wakeup snapshot or interval: a time window plus the per-source wakeup list read
 * from the system. sort() derives a name-keyed map and a count-descending list from that list, and
 * diff, toString and the utilities read those derived fields, so sort must run again whenever
 * wakeupInfoList is replaced. Only the window and the list cross a Parcel; the derived fields are
 * rebuilt on demand.
 */
package com.oplus.powermonitor.powerstats.kernelwakeup;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import com.oplus.app.KernelWakeupInfo;
import com.oplus.powermonitor.powerstats.core.Metrics;
import com.oplus.powermonitor.powerstats.utils.DateTimeUtils;
import com.oplus.powermonitor.powerstats.utils.NumberUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class KernelWakeupMetrics extends Metrics implements Parcelable {
    public long startTime;
    public long stopTime;
    /**
     * Raw KernelWakeupInfo items, the source that the next two fields are derived from.
     */
    public List wakeupInfoList;
    public OplusWakeUpStats wakeUpStatsMap;
    public List wakeUpStatsListSorted;

    public KernelWakeupMetrics() {
        this.startTime = 0;
        // A fresh snapshot spans from boot (0) to now on the elapsedRealtime clock, in
        // milliseconds.
        this.stopTime = SystemClock.elapsedRealtime();
    }

    /**
     * Reads in the same order writeToParcel writes; the derived map and sorted list stay null
     * until sort or toString runs.
     */
    protected KernelWakeupMetrics(Parcel source) {
        this.startTime = source.readLong();
        this.stopTime = source.readLong();
        this.wakeupInfoList = new ArrayList<>();
        source.readTypedList(this.wakeupInfoList, KernelWakeupInfo.CREATOR);
    }

    @Override
    public Metrics setTo(Metrics metrics) {
        return setTo((KernelWakeupMetrics) metrics);
    }

    public KernelWakeupMetrics setTo(KernelWakeupMetrics metrics) {
        return this;
    }

    @Override
    public Metrics sum(Metrics another) {
        return sum((KernelWakeupMetrics) another);
    }

    public KernelWakeupMetrics sum(KernelWakeupMetrics another) {
        return null;
    }

    @Override
    public Metrics diff(Metrics last) {
        return diff((KernelWakeupMetrics) last);
    }

    /**
     * A null last returns this object itself, not a copy. Both inputs are re-sorted so their maps
     * match their current lists before the calculator compares them per source; the result covers
     * last.stopTime to this.stopTime and lists only sources whose count grew, plus sources absent
     * from last.
     */
    public KernelWakeupMetrics diff(KernelWakeupMetrics last) {
        if (last == null) {
            return this;
        }
        this.sort();
        last.sort();
        KernelWakeupCalculator calculator = new KernelWakeupCalculator();
        KernelWakeupMetrics result = new KernelWakeupMetrics();
        result.startTime = last.stopTime;
        result.stopTime = this.stopTime;
        result.wakeupInfoList = KernelWakeupUtils.covertToWakeupInfo(calculator.diff(last, this));
        result.sort();
        return result;
    }

    /**
     * Wakeups per hour for a duration in milliseconds: 30 wakeups over 7,200,000 ms (2 h) gives
     * 15.
     */
    public float getCycle(long kernelWakeupCount, long kernelDuration) {
        return kernelWakeupCount / (kernelDuration * 1.0f / (3600f * 1000f));
    }

    public void sort() {
        this.wakeUpStatsMap = KernelWakeupUtils.covertToOplusWakeUpStats(wakeupInfoList);
        this.wakeUpStatsListSorted = KernelWakeupUtils.sortWakeUpStats(this.wakeUpStatsMap);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(this.startTime);
        parcel.writeLong(this.stopTime);
        parcel.writeTypedList(this.wakeupInfoList);
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        long dura = Math.abs(this.stopTime - this.startTime);
        out.append("start:" + this.startTime + " stop:" + this.stopTime + " dura:"
                + dura + "ms " + DateTimeUtils.getFormatHours(dura) + "\n");
        if (this.wakeUpStatsMap == null || this.wakeUpStatsListSorted == null) {
            this.sort();
        }
        if (this.wakeUpStatsListSorted != null) {
            int i = 0;
            for (Map.Entry<String, OplusWakeUpStats.Entry> entry : (List<Map.Entry<String, OplusWakeUpStats.Entry>>) this.wakeUpStatsListSorted) {
                String wakeupCycle = NumberUtils.formatDoubleValue(getCycle(entry.getValue().mCount, dura)) + " ct/h";
                String wakeuploginfo ="KernelWakeup { name:" + entry.getKey() + ", count:" + entry.getValue() + " } " + wakeupCycle;
                out.append(wakeuploginfo);
                out.append("\n");
                // The check runs after appending, so at most 11 sources are printed (i from 0
                // through 10).
                if (i++ >= 10) {
                    break;
                }
            }
        }
        return out.toString();
    }

    public static final Creator<KernelWakeupMetrics> CREATOR = new Creator<KernelWakeupMetrics>() {
        @Override
        public KernelWakeupMetrics createFromParcel(Parcel source) {
            return new KernelWakeupMetrics(source);
        }

        @Override
        public KernelWakeupMetrics[] newArray(int size) {
            return new KernelWakeupMetrics[size];
        }
    };
}
