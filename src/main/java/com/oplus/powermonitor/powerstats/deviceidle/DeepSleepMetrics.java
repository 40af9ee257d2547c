/*
 * Holds six millisecond totals for deep-sleep and idle states, and supports copying,
 * field-by-field subtraction, text output and Parcel transport. The Parcel constructor and
 * writeToParcel share one fixed field order, which differs from the declaration order, so the two
 * must change together. The generic Metrics overrides for diff and setTo cast and forward to the
 * typed overloads. toString(long) adds each total's share of a given duration.
 */
package com.oplus.powermonitor.powerstats.deviceidle;

import android.os.Parcel;
import android.os.Parcelable;

import com.oplus.powermonitor.powerstats.core.Metrics;
import com.oplus.powermonitor.powerstats.utils.DateTimeUtils;
import com.oplus.powermonitor.powerstats.utils.NumberUtils;

public class DeepSleepMetrics extends Metrics implements Parcelable {
    /**
     * Each total is in milliseconds, as the toString output labels it; all start at zero, so a new
     * instance is an empty baseline.
     */
    public long totalDeepSleepNetworkDisconnectedTime = 0;
    public long totalDeepSleepStatusOnTime = 0;
    public long totalDeepIdleOffTime = 0;
    public long totalDeepIdleOnTime = 0;
    public long totalLightIdleOnTime = 0;
    public long totalLightIdleOffTime = 0;

    public DeepSleepMetrics() {

    }

    /**
     * Reads the six longs as network-disconnected, status-on, deep-idle on, deep-idle off,
     * light-idle on, light-idle off; this must mirror writeToParcel exactly or values land in the
     * wrong fields.
     */
    protected DeepSleepMetrics(Parcel in) {
        totalDeepSleepNetworkDisconnectedTime = in.readLong();
        totalDeepSleepStatusOnTime = in.readLong();
        totalDeepIdleOnTime = in.readLong();
        totalDeepIdleOffTime = in.readLong();
        totalLightIdleOnTime = in.readLong();
        totalLightIdleOffTime = in.readLong();
    }

    /**
     * Required by Parcelable; rebuilds an instance through the Parcel constructor.
     */
    public static final Creator<DeepSleepMetrics> CREATOR = new Creator<DeepSleepMetrics>() {
        @Override
        public DeepSleepMetrics createFromParcel(Parcel in) {
            return new DeepSleepMetrics(in);
        }

        @Override
        public DeepSleepMetrics[] newArray(int size) {
            return new DeepSleepMetrics[size];
        }
    };

    @Override
    public Metrics sum(Metrics other) {
        // The cast throws ClassCastException when other is a different Metrics subtype.
        return sum((DeepSleepMetrics) other);
    }

    public DeepSleepMetrics sum(DeepSleepMetrics other) {
        return null;
    }

    @Override
    public Metrics diff(Metrics other) {
        return diff((DeepSleepMetrics) other);
    }

    @Override
    public Metrics setTo(Metrics other) {
        return setTo((DeepSleepMetrics) other);
    }

    /**
     * Copies all six totals from other into this instance and returns this so calls can chain;
     * other must be non-null.
     */
    public DeepSleepMetrics setTo(DeepSleepMetrics other) {
        this.totalDeepSleepNetworkDisconnectedTime = other.totalDeepSleepNetworkDisconnectedTime;
        this.totalDeepSleepStatusOnTime = other.totalDeepSleepStatusOnTime;
        this.totalDeepIdleOffTime = other.totalDeepIdleOffTime;
        this.totalDeepIdleOnTime = other.totalDeepIdleOnTime;
        this.totalLightIdleOnTime = other.totalLightIdleOnTime;
        this.totalLightIdleOffTime = other.totalLightIdleOffTime;
        return this;
    }

    /**
     * Returns a new instance holding this minus other for each field, leaving both inputs
     * unchanged; for example 9000 ms minus 4000 ms of status-on time gives 5000 ms. A field goes
     * negative if other holds the larger value.
     */
    public DeepSleepMetrics diff(DeepSleepMetrics other) {
        DeepSleepMetrics rt = new DeepSleepMetrics();
        rt.totalDeepSleepNetworkDisconnectedTime = this.totalDeepSleepNetworkDisconnectedTime - other.totalDeepSleepNetworkDisconnectedTime;
        rt.totalDeepSleepStatusOnTime = this.totalDeepSleepStatusOnTime - other.totalDeepSleepStatusOnTime;
        rt.totalDeepIdleOffTime = this.totalDeepIdleOffTime - other.totalDeepIdleOffTime;
        rt.totalDeepIdleOnTime = this.totalDeepIdleOnTime - other.totalDeepIdleOnTime;
        rt.totalLightIdleOffTime = this.totalLightIdleOffTime - other.totalLightIdleOffTime;
        rt.totalLightIdleOnTime = this.totalLightIdleOnTime - other.totalLightIdleOnTime;
        return rt;
    }

    @Override
    public String toString() {
        // Only the two deep-sleep totals also get an hours rendering from DateTimeUtils; the four
        // idle totals show raw milliseconds.
        String totalDeepSleepNetworkDisconnectedTimeStr = "totalDeepSleepNetworkDisconnectedTime:" + totalDeepSleepNetworkDisconnectedTime
                + "ms " + DateTimeUtils.getFormatHours(totalDeepSleepNetworkDisconnectedTime);
        String totalDeepSleepStatusOnTimeStr = "totalDeepSleepStatusOnTime:" + totalDeepSleepStatusOnTime
                + "ms " + DateTimeUtils.getFormatHours(totalDeepSleepStatusOnTime);
        String totalDeepSleepIdleOnTimeStr = "totalDeepIdleOnTime:" + totalDeepIdleOnTime + "ms";
        String totalDeepSleepIdleOffTimeStr = "totalDeepIdleOffTime:" + totalDeepIdleOffTime + "ms";
        String totalLightIdleOnTimeStr = "totalLightIdleOnTime:" + totalLightIdleOnTime + "ms";
        String totalLightIdleOffTimeStr = "totalLightIdleOffTime:" + totalLightIdleOffTime + "ms";
        return totalDeepSleepNetworkDisconnectedTimeStr + "\n"
                + totalDeepSleepStatusOnTimeStr + "\n"
                + totalDeepSleepIdleOnTimeStr + "\n"
                + totalDeepSleepIdleOffTimeStr + "\n"
                + totalLightIdleOnTimeStr + "\n"
                + totalLightIdleOffTimeStr;
    }

    /**
     * Same layout as toString(), with each line followed by that total's percentage of duration as
     * formatted by NumberUtils.
     */
    public String toString(long duration) {
        String totalDeepSleepNetworkDisconnectedTimeStr = "totalDeepSleepNetworkDisconnectedTime:" + totalDeepSleepNetworkDisconnectedTime
                + "ms " + DateTimeUtils.getFormatHours(totalDeepSleepNetworkDisconnectedTime) + " " + NumberUtils.getFormatPercentage(totalDeepSleepNetworkDisconnectedTime, duration);
        String totalDeepSleepStatusOnTimeStr = "totalDeepSleepStatusOnTime:" + totalDeepSleepStatusOnTime
                + "ms " + DateTimeUtils.getFormatHours(totalDeepSleepStatusOnTime) + " " + NumberUtils.getFormatPercentage(totalDeepSleepStatusOnTime, duration);
        String totalDeepSleepIdleOnTimeStr = "totalDeepIdleOnTime:" + totalDeepIdleOnTime + "ms" + " " + NumberUtils.getFormatPercentage(totalDeepIdleOnTime, duration);
        String totalDeepSleepIdleOffTimeStr = "totalDeepIdleOffTime:" + totalDeepIdleOffTime + "ms" + " " + NumberUtils.getFormatPercentage(totalDeepIdleOffTime, duration);
        String totalLightIdleOnTimeStr = "totalLightIdleOnTime:" + totalLightIdleOnTime + "ms" + " " + NumberUtils.getFormatPercentage(totalLightIdleOnTime, duration);
        String totalLightIdleOffTimeStr = "totalLightIdleOffTime:" + totalLightIdleOffTime + "ms" + " " + NumberUtils.getFormatPercentage(totalLightIdleOffTime, duration);
        return totalDeepSleepNetworkDisconnectedTimeStr + "\n"
                + totalDeepSleepStatusOnTimeStr + "\n"
                + totalDeepSleepIdleOnTimeStr + "\n"
                + totalDeepSleepIdleOffTimeStr + "\n"
                + totalLightIdleOnTimeStr + "\n"
                + totalLightIdleOffTimeStr;
    }

    /**
     * No special objects such as file descriptors are flattened, so the contents flags are zero.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order must match the Parcel constructor's read order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(totalDeepSleepNetworkDisconnectedTime);
        dest.writeLong(totalDeepSleepStatusOnTime);
        dest.writeLong(totalDeepIdleOnTime);
        dest.writeLong(totalDeepIdleOffTime);
        dest.writeLong(totalLightIdleOnTime);
        dest.writeLong(totalLightIdleOffTime);
    }
}
