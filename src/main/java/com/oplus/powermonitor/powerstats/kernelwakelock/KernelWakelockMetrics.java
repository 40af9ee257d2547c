/*
 * Holds one kernel wakelock snapshot, or the delta between two, together with its time window. The
 * raw KernelWakeLockInfo list is the primary state. sort() derives from it the name-keyed stats
 * map and a list of map entries ordered by descending hold time, and diff, toString and the helper
 * utilities read those derived fields. Only the two times and the raw list go through a Parcel, so
 * sort() must rebuild the derived fields after unparceling. diff hands both snapshots to
 * KernelWakelockCalculator and converts the resulting delta back into a raw list.
 */
package com.oplus.powermonitor.powerstats.kernelwakelock;

import android.os.Parcel;
import android.os.Parcelable;

import com.oplus.app.KernelWakeLockInfo;
import com.oplus.powermonitor.powerstats.core.Metrics;
import com.oplus.powermonitor.powerstats.utils.DateTimeUtils;
import com.oplus.powermonitor.powerstats.utils.NumberUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class KernelWakelockMetrics extends Metrics implements Parcelable {
    public static final String TAG = KernelWakelockMetrics.class.getSimpleName();
    public long startTime;
    public long stopTime;
    /**
     * Raw KernelWakeLockInfo entries. A name may repeat; sort() merges repeats into one map entry.
     */
    public List wakeLockInfoList;
    public OplusKernelWakelockStats wakelockStatsMap;
    /**
     * Entries of wakelockStatsMap, longest total time first.
     */
    public List waklockStatsListSorted;

    public KernelWakelockMetrics() {

    }

    /**
     * Must read in the same order that writeToParcel writes: start time, stop time, then the typed
     * list.
     */
    protected KernelWakelockMetrics(Parcel in) {
        startTime = in.readLong();
        stopTime = in.readLong();
        wakeLockInfoList = new ArrayList();
        in.readTypedList(wakeLockInfoList, KernelWakeLockInfo.CREATOR);
    }

    @Override
    public Metrics diff(Metrics lastMetrics) {
        return diff((KernelWakelockMetrics) lastMetrics);
    }

    public KernelWakelockMetrics diff(KernelWakelockMetrics lastMetrics) {
        // For diff Delta
        if (lastMetrics == null) {
            // Returns this object itself, not a copy, so the first diff yields the raw cumulative
            // snapshot.
            return this;
        }
        //切换时重新排序一次
        sort();
        // Sorting both sides first makes their maps reflect the current raw lists before
        // subtraction.
        lastMetrics.sort();
        KernelWakelockCalculator kernelWakelockCalculator = new KernelWakelockCalculator();
        KernelWakelockMetrics result = new KernelWakelockMetrics();

        result.startTime = lastMetrics.stopTime;
        result.stopTime = this.stopTime;
        // The cap is the window plus one minute. A window from 1000000 to 1300000 ms gives a cap
        // of 360000 ms, so no lock can count more hold time than the window plus that slack.
        long limitDur = result.stopTime - result.startTime + 60000L;

        OplusKernelWakelockStats wakelockStats = kernelWakelockCalculator.diff(lastMetrics, this, limitDur);
        // The converted list carries only names, counts and times. sort() then rebuilds the map
        // from it, with every version set to 0.
        result.wakeLockInfoList = KernelWakelockUtil.covertToWakeLockInfo(wakelockStats);
        result.sort();//重新排序
        return result;

    }

    @Override
    public Metrics setTo(Metrics metrics) {
        return setTo((KernelWakelockMetrics) metrics);
    }

    public KernelWakelockMetrics setTo(KernelWakelockMetrics metrics) {
        return this;
    }

    public void sort() {
        // A null info list yields a null map and a null sorted list.
        wakelockStatsMap = KernelWakelockUtil.covertToOplusWakelockStats(wakeLockInfoList);
        waklockStatsListSorted = KernelWakelockUtil.sortWakelockStats(wakelockStatsMap);
    }

    @Override
    public Metrics sum(Metrics thiz) {
        return sum((KernelWakelockMetrics) thiz);
    }

    public KernelWakelockMetrics sum(KernelWakelockMetrics thiz) {
        return null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        // abs keeps the duration positive if the times are swapped. The same value is the
        // denominator for each lock's percentage below.
        long duration = Math.abs(stopTime - startTime);
        sb.append("start:" + startTime + " stop:" + stopTime + " dura:" + duration + "ms " + DateTimeUtils.getFormatHours(duration) + "\n");

        if (wakelockStatsMap == null || waklockStatsListSorted == null) {
            // Rebuilds the derived fields when absent, for example after unparceling.
            sort();
        }
        if (waklockStatsListSorted != null) {
            long TotalDur = Math.abs(stopTime - startTime);
            int debugCount = 10;
            for (Map.Entry<String, OplusKernelWakelockStats.Entry> ent : (List<Map.Entry<String, OplusKernelWakelockStats.Entry>>) waklockStatsListSorted) {
                if (debugCount-- < 0) {
                    break;
                }
                sb.append("KernelWakelock { name:" + ent.getKey() + ", time:" + ent.getValue().mTotalTime + "ms, count:" + ent.getValue().mCount + " } ");
                sb.append(NumberUtils.getFormatPercentage(ent.getValue().mTotalTime, TotalDur));
                sb.append("\n");
            }
        }

        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(startTime);
        dest.writeLong(stopTime);
        // The derived map and sorted list are not written.
        dest.writeTypedList(wakeLockInfoList);
    }

    public static final Parcelable.Creator<KernelWakelockMetrics> CREATOR = new Parcelable.Creator<KernelWakelockMetrics>() {
        @Override
        public KernelWakelockMetrics createFromParcel(Parcel in) {
            return new KernelWakelockMetrics(in);
        }

        @Override
        public KernelWakelockMetrics[] newArray(int size) {
            return new KernelWakelockMetrics[size];
        }
    };
}
