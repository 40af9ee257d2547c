/*
 * Holds one measurement window (startTime, stopTime) and the per-key wakelock totals for it, and
 * carries them across processes as a Parcelable. writeToParcel and the Parcel constructor handle
 * the two longs and then the typed list in the same order. diff pairs entries of this snapshot
 * with an earlier one by name and keeps the growth in time, largest first. toString prints the
 * window and up to eleven entries, each with its share of the window.
 */
package com.oplus.powermonitor.powerstats.appwakelock;

import android.os.Parcel;
import android.os.Parcelable;

import com.oplus.powermonitor.powerstats.core.Metrics;
import com.oplus.powermonitor.powerstats.utils.DateTimeUtils;
import com.oplus.powermonitor.powerstats.utils.NumberUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppWakelockMetrics extends Metrics implements Parcelable {
    public static final String TAG = "AppWakelockMetrics";
    public long startTime;
    public long stopTime;
    public List<WakelockInfoSummary> wakelockInfoSummaryList;
    public static final Creator<AppWakelockMetrics> CREATOR = new Creator<AppWakelockMetrics>() {
        @Override
        public AppWakelockMetrics createFromParcel(Parcel source) {
            return new AppWakelockMetrics(source);
        }

        @Override
        public AppWakelockMetrics[] newArray(int size) {
            return new AppWakelockMetrics[size];
        }
    };

    /**
     * The list starts empty, which diff relies on when it adds entries to the result it creates.
     */
    public AppWakelockMetrics() {
        this.wakelockInfoSummaryList = new ArrayList<WakelockInfoSummary>();
    }

    protected AppWakelockMetrics(Parcel in) {
        this.startTime = in.readLong();
        this.stopTime = in.readLong();
        this.wakelockInfoSummaryList = new ArrayList<WakelockInfoSummary>();
        in.readTypedList(this.wakelockInfoSummaryList, WakelockInfoSummary.CREATOR);
    }

    @Override
    public Metrics diff(Metrics metrics) {
        return diff((AppWakelockMetrics) metrics);
    }

    /**
     * The result spans from the earlier snapshot's start to this one's stop. For each current
     * entry, an earlier entry with the same name and a smaller total yields the difference; if
     * none qualifies, the current total is copied whole. Example: now 500 and earlier 200 gives
     * 300, but earlier 600 gives 500, because a total that did not grow counts as unmatched. Names
     * found only in the earlier snapshot are dropped.
     */
    public AppWakelockMetrics diff(AppWakelockMetrics metrics) {
        AppWakelockMetrics wakelockMetrics = new AppWakelockMetrics();
        wakelockMetrics.startTime = metrics.startTime;
        wakelockMetrics.stopTime = this.stopTime;

        for (WakelockInfoSummary crtWakelockInfoSummary : (List<WakelockInfoSummary>) this.wakelockInfoSummaryList) {
            WakelockInfoSummary tempWakelockInfoSummary = null;
            for (WakelockInfoSummary oldWakelockInfoSummary : (List<WakelockInfoSummary>) metrics.wakelockInfoSummaryList) {
                if (oldWakelockInfoSummary.name.equals(crtWakelockInfoSummary.name)
                        && crtWakelockInfoSummary.totalTime > oldWakelockInfoSummary.totalTime) {
                    tempWakelockInfoSummary = new WakelockInfoSummary();
                    tempWakelockInfoSummary.name = oldWakelockInfoSummary.name;
                    tempWakelockInfoSummary.totalTime = crtWakelockInfoSummary.totalTime - oldWakelockInfoSummary.totalTime;
                    wakelockMetrics.wakelockInfoSummaryList.add(tempWakelockInfoSummary);
                }
            }

            if (tempWakelockInfoSummary == null) {
                tempWakelockInfoSummary = new WakelockInfoSummary();
                tempWakelockInfoSummary.name = crtWakelockInfoSummary.name;
                tempWakelockInfoSummary.totalTime = crtWakelockInfoSummary.totalTime;
                wakelockMetrics.wakelockInfoSummaryList.add(tempWakelockInfoSummary);
            }
        }

        // Orders the result by totalTime, largest first.
        Collections.sort(wakelockMetrics.wakelockInfoSummaryList, new Comparator<WakelockInfoSummary>() {
            @Override
            public int compare(WakelockInfoSummary o1, WakelockInfoSummary o2) {
                return (o1.totalTime - o2.totalTime > 0) ? -1 : ((o1.totalTime - o2.totalTime < 0) ? 1 : 0);
            }
        });

        return wakelockMetrics;
    }

    public AppWakelockMetrics sum(AppWakelockMetrics other) {
        return null;
    }

    @Override
    public Metrics sum(Metrics other) {
        return sum((AppWakelockMetrics) other);
    }

    public AppWakelockMetrics setTo(AppWakelockMetrics other) {
        return null;
    }

    @Override
    public Metrics setTo(Metrics other) {
        return setTo((AppWakelockMetrics) other);
    }

    @Override
    public String toString() {
        StringBuilder mStringBuilder = new StringBuilder();
        // The absolute gap keeps the window used for percentages non-negative even if the bounds
        // are swapped.
        long dura = Math.abs(stopTime - startTime);
        mStringBuilder.append("AppWakelockMetrics start:" + startTime + " stop:" + stopTime + " dura:" + dura + "ms " + DateTimeUtils.getFormatHours(dura) + "\n");

        if (wakelockInfoSummaryList != null && wakelockInfoSummaryList.size() > 0) {
            int limit = 0;

            // Null entries are skipped and do not count toward the limit.
            for (WakelockInfoSummary wakelockInfoSummary : (List<WakelockInfoSummary>) wakelockInfoSummaryList) {
                if (wakelockInfoSummary != null) {
                    mStringBuilder.append(wakelockInfoSummary.toString())
                            .append(" ")
                            .append(NumberUtils.getFormatPercentage(wakelockInfoSummary.totalTime, dura))
                            .append("\n");

                    limit++;
                    // The check comes after the increment, so eleven entries print before the loop
                    // stops.
                    if (limit > 10) {
                        break;
                    }
                }
            }
        } else {
            mStringBuilder.append("no app wakelock info\n");
        }

        return mStringBuilder.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.startTime);
        dest.writeLong(this.stopTime);
        dest.writeTypedList(this.wakelockInfoSummaryList, flags);
    }
}
