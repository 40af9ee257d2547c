/*
 * Tracks network traffic and battery drain over one recording window. The six-argument constructor
 * stores baseline counters and the battery level and opens the window. Each recordData call turns
 * new cumulative counter readings into deltas, adds the positive ones to running totals and moves
 * the baseline forward; endRecord closes the window. Both methods refresh the end timestamps and
 * recompute average current from the battery drop. The record can travel through a Parcel, and
 * writeToParcel and the Parcel constructor must share the same field order.
 */
package com.oplus.powermonitor.powerstats.traffic;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import com.oplus.powermonitor.powerstats.utils.DateTimeUtils;

public class TrafficStatRecord implements Parcelable {
    public int netType;
    public long startTime;
    public long endTime;
    public long startElapTime;
    public long endElapTime;
    public int startBatteryRm;
    public int endBatteryRm;
    /**
     * Average drain over the window: start battery level minus end battery level, scaled to a
     * per-hour rate. toString prints it with an mA suffix.
     */
    public double current;
    /**
     * The pre* fields hold the last raw cumulative counter readings, which are the baseline for
     * the next delta.
     */
    public long preRxBytes;
    public long preRxPackets;
    public long preTxBytes;
    public long preTxPackets;
    /**
     * Running sums that only ever receive positive deltas from recordData.
     */
    public long rxBytes;
    public long rxPackets;
    public long txBytes;
    public long txPackets;
    public long totalBytes;
    public long totalPackets;
    public boolean recording;

    /**
     * Empty record; recordData uses it to carry one interval's deltas.
     */
    public TrafficStatRecord() {

    }

    public TrafficStatRecord(long speBytesRx, long spePacketsRx, long speBytesTx,
                             long spePacketsTx, int netType, int startBatt) {
        preRxBytes = speBytesRx;
        preRxPackets = spePacketsRx;
        preTxBytes = speBytesTx;
        preTxPackets = spePacketsTx;

        this.netType = netType;
        this.startTime = System.currentTimeMillis();
        this.startElapTime = SystemClock.elapsedRealtime();
        this.recording = true;
        this.startBatteryRm = startBatt;
        // End values start equal to the start values. Until recordData or endRecord runs, current
        // stays 0 and toString shows a zero-length window.
        this.endBatteryRm = startBatteryRm;
        this.endElapTime = this.startElapTime;
        this.endTime = this.startTime;
    }

    public void endRecord(int endBattery) {
        endTime = System.currentTimeMillis();
        endElapTime = SystemClock.elapsedRealtime();
        recording = false;
        endBatteryRm = endBattery;
        // This check avoids dividing by a zero interval. Example: a drop from 3000 to 2990 over
        // 1,800,000 ms gives 10 * 3,600,000 / 1,800,000 = 20.
        if (endElapTime - startElapTime > 0)
            current = 1.0 * (startBatteryRm - endBatteryRm) * 3600 * 1000 / (endElapTime - startElapTime);
        else
            current = 0.0;
    }

    /**
     * Callers pass cumulative counter values. The returned record holds only this interval's
     * deltas, which can be negative if a counter went down, while this record keeps only the
     * positive ones.
     */
    public TrafficStatRecord recordData(long curRxBytes, long curRxPackets, long curTxBytes, long curTxPackets, int curBattery) {
        TrafficStatRecord ret;
        long rxBytes = curRxBytes - preRxBytes;
        long rxPackets = curRxPackets - preRxPackets;
        long txBytes = curTxBytes - preTxBytes;
        long txPackets = curTxPackets - preTxPackets;
        ret = new TrafficStatRecord();
        ret.rxBytes = rxBytes;
        ret.rxPackets = rxPackets;
        ret.txBytes = txBytes;
        ret.txPackets = txPackets;
        // Example: with a baseline of 1000 and a current value of 1500, 500 is added. If the
        // counter reads 200 instead, the delta of -800 is returned but not added.
        if (rxBytes > 0)
            this.rxBytes += rxBytes;
        if (rxPackets > 0)
            this.rxPackets += rxPackets;
        if (txBytes > 0)
            this.txBytes += txBytes;
        if (txPackets > 0)
            this.txPackets += txPackets;
        // The baseline moves only after the deltas are taken, so the next call measures from this
        // reading.
        preRxBytes = curRxBytes;
        preRxPackets = curRxPackets;
        preTxBytes = curTxBytes;
        preTxPackets = curTxPackets;
        totalBytes = this.rxBytes + this.txBytes;
        totalPackets = this.txPackets + this.rxPackets;
        endTime = System.currentTimeMillis();
        endElapTime = SystemClock.elapsedRealtime();
        endBatteryRm = curBattery;
        if (endElapTime - startElapTime > 0)
            current = 1.0 * (startBatteryRm - endBatteryRm) * 3600 * 1000 / (endElapTime - startElapTime);
        else
            current = 0.0;
        return ret;
    }

    @Override
    public String toString() {
        String end = " ]";
        String start = "[ netType:" + netType + " from:" +
                DateTimeUtils.formatLocalDateTime(startTime, "yyyy-MM-dd HH:mm:ss") +
                " to:" + DateTimeUtils.formatLocalDateTime(endTime, "yyyy-MM-dd HH:mm:ss") + ",";
        String rxBytes = " rxBytes:" + this.rxBytes + ",";
        String rxPackets = " rxPackets:" + this.rxPackets + ",";
        String txBytes = " txBytes:" + this.txBytes + ",";
        String txPackets = " txPackets:" + this.txPackets;
        String current = " current:" + String.format("%.2fmA", this.current);
        String battStart = " battRm0:" + this.startBatteryRm;
        String battEnd = " battRm1:" + this.endBatteryRm;
        return start + rxBytes + rxPackets + txBytes + txPackets + current + battStart + battEnd + end ;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the reads in the Parcel constructor exactly. A new field has
        // to go at the same position in both.
        dest.writeInt(netType);
        dest.writeLong(startTime);
        dest.writeLong(endTime);
        dest.writeLong(startElapTime);
        dest.writeLong(endElapTime);
        dest.writeInt(startBatteryRm);
        dest.writeInt(endBatteryRm);
        dest.writeDouble(current);
        dest.writeLong(preRxBytes);
        dest.writeLong(preRxPackets);
        dest.writeLong(preTxBytes);
        dest.writeLong(preTxPackets);
        dest.writeLong(rxBytes);
        dest.writeLong(rxPackets);
        dest.writeLong(txBytes);
        dest.writeLong(txPackets);
        dest.writeLong(totalBytes);
        dest.writeLong(totalPackets);
        // The boolean is stored as one byte: 1 for true, 0 for false.
        dest.writeByte((byte) (recording ? 1: 0));
    }

    protected TrafficStatRecord(Parcel in) {
        netType = in.readInt();
        startTime = in.readLong();
        endTime = in.readLong();
        startElapTime = in.readLong();
        endElapTime = in.readLong();
        startBatteryRm = in.readInt();
        endBatteryRm = in.readInt();
        current = in.readDouble();
        preRxBytes = in.readLong();
        preRxPackets = in.readLong();
        preTxBytes = in.readLong();
        preTxPackets = in.readLong();
        rxBytes = in.readLong();
        rxPackets = in.readLong();
        txBytes = in.readLong();
        txPackets = in.readLong();
        totalBytes = in.readLong();
        totalPackets = in.readLong();
        recording = in.readByte() != 0;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public TrafficStatRecord createFromParcel(Parcel in) {
            return new TrafficStatRecord(in);
        }

        @Override
        public TrafficStatRecord[] newArray(int size) {
            return new TrafficStatRecord[size];
        }
    };
}
