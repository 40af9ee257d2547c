/*
 * Holds one battery snapshot together with running totals of time spent charging, full,
 * discharging, reverse charging wirelessly and with an OTG device online. diff turns two snapshots
 * into an interval: the reading difference comes from BatteryLevelInfo.diff, and each total
 * becomes an absolute difference. The Parcelable methods write and read the five totals, the
 * reading and the history list in one fixed order. toString(long) reports an interval against its
 * length, with shares of time and average current.
 */
package com.oplus.powermonitor.powerstats.battery;

import android.os.Parcel;
import android.os.Parcelable;

import com.oplus.powermonitor.powerstats.PolicyManager;
import com.oplus.powermonitor.powerstats.core.Metrics;
import com.oplus.powermonitor.powerstats.utils.DateTimeUtils;
import com.oplus.powermonitor.powerstats.utils.NumberUtils;

import java.util.ArrayList;
import java.util.List;

public class BatteryInfoMetrics extends Metrics<BatteryInfoMetrics> implements Parcelable {
    public static final String TAG = BatteryInfoMetrics.class.getSimpleName();
    public BatteryLevelInfo batteryLevelInfo;
    public List<BatteryLevelInfo> batteryLevelDrainHistory;

    public long totalBatteryChargingTime = 0;
    public long totalBatteryDisChargingTime = 0;
    public long totalBatteryFullTime = 0;
    public long totalWirelessReverseChargingTime = 0;
    public long totalOtgDeviceOnlineTime = 0;

    /**
     * Starts with an empty reading, an empty history and all totals at zero, ready for a collector
     * to fill.
     */
    public BatteryInfoMetrics() {
        batteryLevelInfo = new BatteryLevelInfo();
        batteryLevelDrainHistory = new ArrayList<>();
    }

    /**
     * Reads the longs in write order, which puts totalBatteryFullTime last rather than in field
     * order. Any change here must be matched in writeToParcel.
     */
    public BatteryInfoMetrics(Parcel in) {
        totalBatteryChargingTime = in.readLong();
        totalBatteryDisChargingTime = in.readLong();
        totalWirelessReverseChargingTime = in.readLong();
        totalOtgDeviceOnlineTime = in.readLong();
        totalBatteryFullTime = in.readLong();
        batteryLevelInfo = new BatteryLevelInfo(in);
        batteryLevelDrainHistory = new ArrayList<>();
        in.readTypedList(batteryLevelDrainHistory, BatteryLevelInfo.CREATOR);
    }

    public BatteryInfoMetrics setTo(BatteryInfoMetrics other) {
        return null;
    }

    public BatteryInfoMetrics sum(BatteryInfoMetrics other) {
        return null;
    }

    /**
     * Returns this unchanged when base or its reading is null. Otherwise the reading is this minus
     * base, and each time total is an absolute difference, so 5000 ms and 2000 ms give 3000 ms
     * whichever side is larger.
     */
    public BatteryInfoMetrics diff(BatteryInfoMetrics base) {
        if (base == null) {
            return this;
        }

        BatteryInfoMetrics metrics = new BatteryInfoMetrics();
        if (base.batteryLevelInfo == null) {
            return this;
        }

        metrics.batteryLevelInfo = this.batteryLevelInfo.diff(base.batteryLevelInfo);
        // The new list holds the same BatteryLevelInfo objects as base's history; they are not
        // copies.
        metrics.batteryLevelDrainHistory = new ArrayList<>();
        for (BatteryLevelInfo batteryLevel : base.batteryLevelDrainHistory) {
            metrics.batteryLevelDrainHistory.add(batteryLevel);
        }

        metrics.totalBatteryChargingTime = Math.abs(totalBatteryChargingTime - base.totalBatteryChargingTime);
        metrics.totalBatteryDisChargingTime = Math.abs(totalBatteryDisChargingTime - base.totalBatteryDisChargingTime);
        metrics.totalWirelessReverseChargingTime = Math.abs(totalWirelessReverseChargingTime - base.totalWirelessReverseChargingTime);
        metrics.totalOtgDeviceOnlineTime = Math.abs(totalOtgDeviceOnlineTime - base.totalOtgDeviceOnlineTime);
        metrics.totalBatteryFullTime = Math.abs(totalBatteryFullTime - base.totalBatteryFullTime);
        return metrics;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("battery level changed history:").append("\n");
        for (BatteryLevelInfo batteryLevel : batteryLevelDrainHistory) {
            builder.append(batteryLevel.toString() + "\n");
        }

        // chargeCounter is divided by 1000 in integer arithmetic to show mAh next to
        // oplusBatteryRm, so 250,999 shows as 250.
        builder.append("battery consume: " + batteryLevelInfo.chargeCounter / 1000 + "mah / " + batteryLevelInfo.oplusBatteryRm + "mah(oplus)").append("\n");
        builder.append("totalBatteryChargingTime:" + totalBatteryChargingTime + "ms").append("\n");
        builder.append("totalBatteryFullTime:" + totalBatteryFullTime + "ms").append("\n");
        builder.append("totalBatteryDisChargingTime:" + totalBatteryDisChargingTime + "ms").append("\n");
        builder.append("totalWirelessReserveChargingTime:" + totalWirelessReverseChargingTime + "ms").append("\n");
        builder.append("totalOtgDeviceOnlineTime:" + totalOtgDeviceOnlineTime + "ms").append("\n");
        return builder.toString();
    }

    /**
     * Gives the same report as toString(), but each total also appears in hours and as a share of
     * duration, followed by batteryCalType and the average current. duration is in the same
     * milliseconds as the totals.
     */
    public String toString(long duration) {
        StringBuilder builder = new StringBuilder();
        DateTimeUtils.getFormatHours(duration);

        final long batteryConsumeMahStandardMode = batteryLevelInfo.chargeCounter / 1000;
        final long batteryConsumeMahOplusMode = batteryLevelInfo.oplusBatteryRm;
        builder.append("battery level changed history:").append("\n");
        for (BatteryLevelInfo batteryLevel : batteryLevelDrainHistory) {
            builder.append(batteryLevel.toString() + "\n");
        }

        builder.append("battery consume: " + batteryConsumeMahStandardMode + "mah / " + batteryConsumeMahOplusMode + "mah(oplus)").append("\n");
        builder.append("totalBatteryChargingTime:" + totalBatteryChargingTime + "ms " + DateTimeUtils.getFormatHours(totalBatteryChargingTime) + " " + NumberUtils.getFormatPercentage(totalBatteryChargingTime, duration)).append("\n");
        builder.append("totalBatteryFullTime:" + totalBatteryFullTime + "ms " + DateTimeUtils.getFormatHours(totalBatteryFullTime) + " " + NumberUtils.getFormatPercentage(totalBatteryFullTime, duration)).append("\n");
        builder.append("totalBatteryDisChargingTime:" + totalBatteryDisChargingTime + "ms " + DateTimeUtils.getFormatHours(totalBatteryDisChargingTime) + " " + NumberUtils.getFormatPercentage(totalBatteryDisChargingTime, duration)).append("\n");
        builder.append("totalWirelessReserveChargingTime:" + totalWirelessReverseChargingTime + "ms " + DateTimeUtils.getFormatHours(totalWirelessReverseChargingTime) + " " + NumberUtils.getFormatPercentage(totalWirelessReverseChargingTime, duration)).append("\n");
        builder.append("totalOtgDeviceOnlineTime:" + totalOtgDeviceOnlineTime + "ms " + DateTimeUtils.getFormatHours(totalOtgDeviceOnlineTime) + " " + NumberUtils.getFormatPercentage(totalOtgDeviceOnlineTime, duration)).append("\n");

        //是否使用oplus的方案计算电流值
        builder.append("batteryCalType:" + (PolicyManager.getInstance().isUseOplusBatteryData() ? 1 : 0)).append("\n");

        // Average current is the consumed mAh divided by DateTimeUtils.getHours(duration): 300 mAh
        // over 2 hours prints 150. The standard figure comes from the charge counter and the other
        // from oplusBatteryRm. batteryCalType above is 1 when PolicyManager reports oplus battery
        // data in use, else 0.
        String avgCurrentMahStandardMode = NumberUtils.formatDoubleValue(batteryConsumeMahStandardMode / DateTimeUtils.getHours(duration));
        String avgCurrentMahOplusMode = NumberUtils.formatDoubleValue(batteryConsumeMahOplusMode / DateTimeUtils.getHours(duration));
        builder.append("average current: " + avgCurrentMahStandardMode + "ma / " + avgCurrentMahOplusMode + "ma(oplus)").append("\n");
        return builder.toString();
    }

    /**
     * Order must match the Parcel constructor: five longs, then the reading's fields written
     * inline rather than as a nested parcelable, then the history as a typed list read back with
     * BatteryLevelInfo.CREATOR.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(totalBatteryChargingTime);
        parcel.writeLong(totalBatteryDisChargingTime);
        parcel.writeLong(totalWirelessReverseChargingTime);
        parcel.writeLong(totalOtgDeviceOnlineTime);
        parcel.writeLong(totalBatteryFullTime);
        batteryLevelInfo.writeToParcel(parcel, i);
        parcel.writeTypedList(batteryLevelDrainHistory, i);
    }

    /**
     * Rebuilds instances through the Parcel constructor, so its read order governs.
     */
    public static final Parcelable.Creator<BatteryInfoMetrics> CREATOR = new Parcelable.Creator<BatteryInfoMetrics>() {
        @Override
        public BatteryInfoMetrics createFromParcel(Parcel in) {
            return new BatteryInfoMetrics(in);
        }

        @Override
        public BatteryInfoMetrics[] newArray(int size) {
            return new BatteryInfoMetrics[size];
        }
    };
}
