/*
 * Holds four display-state time totals (on, off, doze, doze suspend) as a Metrics subtype that can
 * be parcelled across processes. The generic setTo, diff and sum overrides cast their argument to
 * this class and pass it to typed overloads, so passing another Metrics subclass throws
 * ClassCastException. diff builds a new object of field-wise differences, which turns two
 * cumulative snapshots into an interval. The two toString forms print the totals, and the second
 * adds hour formatting and a share of a total the caller supplies.
 */
package com.oplus.powermonitor.powerstats.display;

import android.os.Parcel;
import android.os.Parcelable;

import com.oplus.powermonitor.powerstats.core.Metrics;
import com.oplus.powermonitor.powerstats.utils.DateTimeUtils;
import com.oplus.powermonitor.powerstats.utils.NumberUtils;

public class DisplayStateMetrics extends Metrics implements Parcelable {
    public long totalDisplayOnTime;
    public long totalDisplayOffTime;
    public long totalDisplayDozeSuspendTime;
    public long totalDisplayDozeTime;

    @Override
    public Metrics setTo(Metrics metrics) {
        return setTo((DisplayStateMetrics) metrics);
    }

    /**
     * Copies all four totals from the argument into this object. A null argument leaves the fields
     * unchanged, and this same instance is returned either way so calls can be chained.
     */
    public DisplayStateMetrics setTo(DisplayStateMetrics metrics) {
        if (metrics != null) {
            this.totalDisplayOnTime = metrics.totalDisplayOnTime;
            this.totalDisplayOffTime = metrics.totalDisplayOffTime;
            this.totalDisplayDozeSuspendTime = metrics.totalDisplayDozeSuspendTime;
            this.totalDisplayDozeTime = metrics.totalDisplayDozeTime;
        }
        return this;
    }

    @Override
    public Metrics diff(Metrics delta) {
        return diff((DisplayStateMetrics) delta);
    }

    /**
     * Subtracts the argument from this object field by field into a fresh instance and leaves both
     * inputs untouched; with on time 5000 here and 2000 in delta, the result holds 3000. A null
     * delta returns this same instance rather than a copy, so a caller that mutates the result
     * alters the original.
     */
    public DisplayStateMetrics diff(DisplayStateMetrics delta) {
        if (delta == null) {
            return this;
        }

        DisplayStateMetrics diff = new DisplayStateMetrics();
        diff.totalDisplayOnTime = this.totalDisplayOnTime - delta.totalDisplayOnTime;
        diff.totalDisplayOffTime = this.totalDisplayOffTime - delta.totalDisplayOffTime;
        diff.totalDisplayDozeSuspendTime = this.totalDisplayDozeSuspendTime - delta.totalDisplayDozeSuspendTime;
        diff.totalDisplayDozeTime =  this.totalDisplayDozeTime - delta.totalDisplayDozeTime;
        return diff;
    }

    @Override
    public Metrics sum(Metrics metrics) {
        return sum((DisplayStateMetrics) metrics);
    }

    public DisplayStateMetrics sum(DisplayStateMetrics delta) {
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes off, on, doze, then doze suspend. The Parcel constructor reads in exactly this order,
     * so the two must be changed together or values land in the wrong fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(totalDisplayOffTime);
        dest.writeLong(totalDisplayOnTime);
        dest.writeLong(totalDisplayDozeTime);
        dest.writeLong(totalDisplayDozeSuspendTime);
    }

    public static final Creator<DisplayStateMetrics> CREATOR = new Creator<DisplayStateMetrics>() {
        @Override
        public DisplayStateMetrics createFromParcel(Parcel in) {
            return new DisplayStateMetrics(in);
        }

        @Override
        public DisplayStateMetrics[] newArray(int size) {
            return new DisplayStateMetrics[size];
        }
    };

    protected DisplayStateMetrics(Parcel in) {
        totalDisplayOffTime = in.readLong();
        totalDisplayOnTime = in.readLong();
        totalDisplayDozeTime = in.readLong();
        totalDisplayDozeSuspendTime = in.readLong();
    }

    public DisplayStateMetrics() {}

    @Override
    public String toString() {
        String outString = "";

        outString += "total display on time: " + totalDisplayOnTime + "\n";
        outString += "total display off time: " + totalDisplayOffTime + "\n";
        outString += "total display doze time: " + totalDisplayDozeTime + "\n";
        outString += "total display doze suspend time: " + totalDisplayDozeSuspendTime + "\n";
        // The last line adds doze and doze suspend time, so 300 plus 700 prints 1000.
        outString += "total display doze and suspend time: " + (totalDisplayDozeSuspendTime + totalDisplayDozeTime) + "\n";

        return outString;
    }

    /**
     * Each line shows the raw value with an ms label, the same value passed through
     * DateTimeUtils.getFormatHours, and its share of totalTime from
     * NumberUtils.getFormatPercentage. totalTime is the denominator for every line, so the caller
     * decides what the percentages are relative to.
     */
    public String toString(long totalTime) {
        String outString = "";

        DateTimeUtils.getFormatHours(totalTime);
        outString += "total display on time: " + totalDisplayOnTime + "ms " + DateTimeUtils.getFormatHours(totalDisplayOnTime) + " " + NumberUtils.getFormatPercentage(totalDisplayOnTime, totalTime) + "\n";
        outString += "total display off time: " + totalDisplayOffTime + "ms " + DateTimeUtils.getFormatHours(totalDisplayOffTime) + " " + NumberUtils.getFormatPercentage(totalDisplayOffTime, totalTime) + "\n";
        outString += "total display doze time: " + totalDisplayDozeTime + "ms " + DateTimeUtils.getFormatHours(totalDisplayDozeTime) + " " + NumberUtils.getFormatPercentage(totalDisplayDozeTime, totalTime) + "\n";
        outString += "total display doze suspend time: " + totalDisplayDozeSuspendTime + "ms " + DateTimeUtils.getFormatHours(totalDisplayDozeSuspendTime) + " " + NumberUtils.getFormatPercentage(totalDisplayDozeSuspendTime, totalTime) + "\n";
        outString += "total display doze and suspend time: " + (totalDisplayDozeSuspendTime + totalDisplayDozeTime) + "ms " + DateTimeUtils.getFormatHours(totalDisplayDozeSuspendTime + totalDisplayDozeTime) + " " + NumberUtils.getFormatPercentage(totalDisplayDozeSuspendTime + totalDisplayDozeTime, totalTime) + "\n";

        return outString;
    }
}
