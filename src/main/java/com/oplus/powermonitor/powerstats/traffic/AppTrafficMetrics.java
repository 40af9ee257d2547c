/*
 * Holds a device-wide traffic snapshot: total bytes and packets, the Wi-Fi and mobile split, the
 * top uid on each network, connected and disconnected durations with their average currents, and a
 * per-uid list of AppTrafficInfor entries. diff subtracts an earlier snapshot from this one to
 * turn cumulative values into figures for the interval between them, matching apps by uid. The
 * snapshot crosses process boundaries through writeToParcel and the Parcel constructor, which must
 * handle fields in the same order. It is rendered as text either in full or, given a reference
 * period, as a summary of at most ten apps with hours and percentages.
 */
package com.oplus.powermonitor.powerstats.traffic;

import android.os.Parcel;
import android.os.Parcelable;

import com.oplus.powermonitor.powerstats.core.Metrics;
import com.oplus.powermonitor.powerstats.utils.DateTimeUtils;
import com.oplus.powermonitor.powerstats.utils.NumberUtils;

import java.util.ArrayList;
import java.util.List;

public class AppTrafficMetrics extends Metrics implements Parcelable{
    public static final String TAG = "AppTrafficMetrics";
    public long totalBytes = 0;
    public long totalPackets = 0;
    public long totalWifiTrafficBytes = 0;
    public long totalMobileTrafficBytes = 0;

    /**
     * The top-uid fields are copied unchanged from the newer snapshot by diff rather than
     * subtracted.
     */
    public int topMobileTrafficUid = 0;
    public long topMobileTrafficUidBytes = 0;

    public int topWifiTrafficUid = 0;
    public long topWifiTrafficUidBytes = 0;

    /**
     * Durations and longest spans are in milliseconds and currents in mA, as the text output
     * labels them.
     */
    public long entireNetWorkConnedTotalTime;
    public long entireNetWorkDisConnedTotalTime;

    public double entireNetWorkConnedAveCurrent;
    public double entireNetWorkDisConnedAveCurrent;

    public long maxLongConnTime;
    public long maxLongDisConnTime;

    /**
     * Raw list whose elements are AppTrafficInfor and are cast at each use; both constructors
     * start it as an empty ArrayList.
     */
    public List appTrafficInfors;

    public AppTrafficMetrics() {
        super();
        appTrafficInfors = new ArrayList<AppTrafficInfor>();
    }

    /**
     * Must mirror writeToParcel field for field: durations, currents, longest spans, totals, top
     * uids, then the typed app list read back with AppTrafficInfor.CREATOR.
     */
    protected AppTrafficMetrics(Parcel in) {
        entireNetWorkConnedTotalTime = in.readLong();
        entireNetWorkDisConnedTotalTime = in.readLong();
        entireNetWorkConnedAveCurrent = in.readDouble();
        entireNetWorkDisConnedAveCurrent = in.readDouble();

        maxLongConnTime = in.readLong();
        maxLongDisConnTime = in.readLong();

        totalBytes = in.readLong();
        totalPackets = in.readLong();
        totalWifiTrafficBytes = in.readLong();
        totalMobileTrafficBytes = in.readLong();

        topMobileTrafficUid = in.readInt();
        topMobileTrafficUidBytes = in.readLong();
        topWifiTrafficUid = in.readInt();
        topWifiTrafficUidBytes = in.readLong();

        appTrafficInfors = new ArrayList<AppTrafficInfor>();
        in.readTypedList(appTrafficInfors,AppTrafficInfor.CREATOR);
    }

    public static final Creator<AppTrafficMetrics> CREATOR = new Creator<AppTrafficMetrics>() {
        @Override
        public AppTrafficMetrics createFromParcel(Parcel in) {
            return new AppTrafficMetrics(in);
        }

        @Override
        public AppTrafficMetrics[] newArray(int size) {
            return new AppTrafficMetrics[size];
        }
    };



    /**
     * Casts to the typed overload, so passing a different Metrics subclass throws
     * ClassCastException; a null argument reaches diff(AppTrafficMetrics) and returns this.
     */
    @Override
    public Metrics diff(Metrics another) {
        return diff((AppTrafficMetrics) another);
    }

    @Override
    public Metrics setTo(Metrics another) {
        return setTo((AppTrafficMetrics) another);
    }

    public AppTrafficMetrics setTo(AppTrafficMetrics another) {
        return null;
    }

    @Override
    public Metrics sum(Metrics another) {
        return sum((AppTrafficMetrics) another);
    }

    public AppTrafficMetrics sum(AppTrafficMetrics another) {
        return null;
    }

    /**
     * Computes this minus right per uid with a nested scan, so cost grows with the product of the
     * two list sizes. Each app in this snapshot is looked up in right; a match produces an entry
     * with every counter subtracted, e.g. rx bytes 500 now and 200 before give 300. Apps found
     * only in right are dropped, and if right holds the same uid twice the app yields two entries.
     */
    public AppTrafficMetrics diff(AppTrafficMetrics right) {
        AppTrafficMetrics left = this;
        AppTrafficMetrics out;

        // 若right为空，直接返回当前数据，无需做减法
        if (right == null) {
            // The same instance is returned rather than a copy, so later changes to the result
            // also change this object.
            return left;
        } else {
            boolean hadAppFound = false;
            AppTrafficInfor leftApp = new AppTrafficInfor();
            AppTrafficInfor rightApp;
            out = new AppTrafficMetrics();

            for (Object appTrafficInfor1 : left.appTrafficInfors) {
                leftApp = (AppTrafficInfor) appTrafficInfor1;

                // Reset for each app of this snapshot so a match for an earlier app does not
                // suppress the copy below.
                hadAppFound = false;
                for (Object appTrafficInfor : right.appTrafficInfors) {
                    rightApp = (AppTrafficInfor) appTrafficInfor;

                    if (leftApp.uid == rightApp.uid) {
                        hadAppFound = true;

                        AppTrafficInfor diffAppTrafficInfor = new AppTrafficInfor();
                        diffAppTrafficInfor.uid = leftApp.uid;
                        // The names array is cloned so the result does not share an array with
                        // this snapshot; a null array stays null.
                        if(leftApp.packageNames != null) {
                            diffAppTrafficInfor.packageNames = leftApp.packageNames.clone();
                        }

                        // No clamping is applied: if the earlier counter is larger than the
                        // current one, the stored difference is negative.
                        diffAppTrafficInfor.totalRxBytes = leftApp.totalRxBytes - rightApp.totalRxBytes;
                        diffAppTrafficInfor.totalRxPackets = leftApp.totalRxPackets - rightApp.totalRxPackets;
                        diffAppTrafficInfor.totalTxBytes = leftApp.totalTxBytes - rightApp.totalTxBytes;
                        diffAppTrafficInfor.totalTxPackets = leftApp.totalTxPackets - rightApp.totalTxPackets;
                        diffAppTrafficInfor.totalWifiBytes = leftApp.totalWifiBytes - rightApp.totalWifiBytes;
                        diffAppTrafficInfor.totalMobileBytes = leftApp.totalMobileBytes - rightApp.totalMobileBytes;

                        out.appTrafficInfors.add(diffAppTrafficInfor);
                    }
                }

                //说明并没有找到对应的上次的流量信息
                if (!hadAppFound) {
                    // The app's full counters are taken as its usage for the interval, as if it
                    // had started from zero.
                    AppTrafficInfor diffAppTrafficInfor = new AppTrafficInfor();
                    diffAppTrafficInfor.uid = leftApp.uid;
                    if(leftApp.packageNames != null) {
                        diffAppTrafficInfor.packageNames = leftApp.packageNames.clone();
                    }
                    diffAppTrafficInfor.totalRxBytes = leftApp.totalRxBytes;
                    diffAppTrafficInfor.totalRxPackets = leftApp.totalRxPackets;
                    diffAppTrafficInfor.totalTxBytes = leftApp.totalTxBytes;
                    diffAppTrafficInfor.totalTxPackets = leftApp.totalTxPackets;
                    diffAppTrafficInfor.totalWifiBytes = leftApp.totalWifiBytes;
                    diffAppTrafficInfor.totalMobileBytes = leftApp.totalMobileBytes;
                    out.appTrafficInfors.add(diffAppTrafficInfor);
                }
            }
            // The list is reordered by TrafficUtils.sort before the totals are set; toString(long)
            // looks only at the first ten positions, so this order decides which apps reach that
            // summary.
            TrafficUtils.sort(out.appTrafficInfors);

            // Durations are cumulative and are subtracted, while the average currents come from
            // this snapshot as they stand.
            out.entireNetWorkConnedTotalTime = left.entireNetWorkConnedTotalTime - right.entireNetWorkConnedTotalTime;
            out.entireNetWorkDisConnedTotalTime = left.entireNetWorkDisConnedTotalTime - right.entireNetWorkDisConnedTotalTime;
            out.entireNetWorkDisConnedAveCurrent = left.entireNetWorkDisConnedAveCurrent;
            out.entireNetWorkConnedAveCurrent = left.entireNetWorkConnedAveCurrent;

            // Totals follow the same subtraction as the per-app counters, e.g. 9000 bytes now
            // minus 4000 before gives 5000 for the interval.
            out.totalBytes = left.totalBytes - right.totalBytes;
            out.totalPackets = left.totalPackets - right.totalPackets;
            out.totalMobileTrafficBytes = left.totalMobileTrafficBytes - right.totalMobileTrafficBytes;
            out.totalWifiTrafficBytes = left.totalWifiTrafficBytes - right.totalWifiTrafficBytes;

            // Longest spans are taken from this snapshot, not subtracted.
            out.maxLongConnTime = left.maxLongConnTime;
            out.maxLongDisConnTime = left.maxLongDisConnTime;

            //top流量信息不需要进行差值运算，直接取值
            out.topMobileTrafficUid = left.topMobileTrafficUid;
            out.topMobileTrafficUidBytes = left.topMobileTrafficUidBytes;
            out.topWifiTrafficUid = left.topWifiTrafficUid;
            out.topWifiTrafficUidBytes = left.topWifiTrafficUidBytes;
        }

        return out;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Lists only apps whose four counters are all positive, each on its own line, then the summary
     * values with their units; a null list just skips the app lines.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        AppTrafficInfor appTrafficInfor;
        if (appTrafficInfors != null) {
            for (Object appTrafficInfor1 : appTrafficInfors) {
                appTrafficInfor = (AppTrafficInfor) appTrafficInfor1;
                if(appTrafficInfor != null && appTrafficInfor.hasTraffic()) {
                    sb.append(appTrafficInfor.toString())
                            .append("\n");
                }
            }
        }

        sb.append("entireNetWorkConnedTotalTime:" + entireNetWorkConnedTotalTime + "ms" + "\n")
                .append("entireNetWorkDisConnedTotalTime:" + entireNetWorkDisConnedTotalTime + "ms" + "\n")
                .append("entireNetWorkConnedAveCurrent:" + entireNetWorkConnedAveCurrent + "ma" + "\n")
                .append("entireNetWorkDisConnedAveCurrent:" + entireNetWorkDisConnedAveCurrent + "ma" + "\n")
                .append("maxLongConnTime:" + maxLongConnTime + "ms" + "\n")
                .append("maxLongDisConnTime:" + maxLongDisConnTime + "ms" + "\n")

                .append("totalBytes:" + TrafficUtils.formatBytesLocked(totalBytes) + "\n")
                .append("totalPackets:" + totalPackets + "\n")
                .append("totalWifiTrafficTotalBytes:" + TrafficUtils.formatBytesLocked(totalWifiTrafficBytes)+ "\n")
                .append("totalMobileTrafficBytes:" + TrafficUtils.formatBytesLocked(totalMobileTrafficBytes)+ "\n")

                .append("topWifiTrafficUid:" + topWifiTrafficUid + "\n")
                .append("topWifiTrafficUidBytes:" + TrafficUtils.formatBytesLocked(topWifiTrafficUidBytes)+ "\n")
                .append("topMobileTrafficUid:" + topMobileTrafficUid + "\n")
                .append("topMobileTrafficUidBytes:" + TrafficUtils.formatBytesLocked(topMobileTrafficUidBytes)+ "\n");

        return sb.toString();
    }

    /**
     * Like toString, but examines at most the first ten apps in the list's current order and adds,
     * for each duration, an hour-formatted form and its share of totalTime.
     */
    public String toString(long totalTime) {
        StringBuilder sb = new StringBuilder();


        String hourlyString = DateTimeUtils.getFormatHours(totalTime);

        AppTrafficInfor appTrafficInfor;
        int maxCount = 10;//限制打印的APP条数
        if (appTrafficInfors != null) {
            int count = 0;
            for (Object appTrafficInfor1 : appTrafficInfors) {
                appTrafficInfor = (AppTrafficInfor) appTrafficInfor1;
                if(appTrafficInfor != null && appTrafficInfor.hasTraffic()) {
                    sb.append(appTrafficInfor.toString())
                            .append("\n");
                }
                // count advances for every entry, printed or not, and is checked after appending.
                // With maxCount 10, up to 10 entries are examined before the loop stops.
                count++;
                // Apps skipped for lacking traffic still use up a slot, so fewer than ten app
                // lines may appear.
                if(count >= maxCount) {
                    break;
                }
            }
        }

        // Each percentage is the duration over totalTime via NumberUtils, e.g. 1,800,000 ms
        // connected against a 3,600,000 ms period is half of it.
        sb.append("entireNetWorkConnedTotalTime:" + entireNetWorkConnedTotalTime + "ms" + " " + DateTimeUtils.getFormatHours(entireNetWorkConnedTotalTime) + " " + NumberUtils.getFormatPercentage(entireNetWorkConnedTotalTime,totalTime)+ "\n")
                .append("entireNetWorkDisConnedTotalTime:" + entireNetWorkDisConnedTotalTime + "ms" + " " + DateTimeUtils.getFormatHours(entireNetWorkDisConnedTotalTime) + " " + NumberUtils.getFormatPercentage(entireNetWorkDisConnedTotalTime,totalTime)+ "\n")
                .append("entireNetWorkConnedAveCurrent:" + entireNetWorkConnedAveCurrent + "ma" + "\n")
                .append("entireNetWorkDisConnedAveCurrent:" + entireNetWorkDisConnedAveCurrent + "ma" + "\n")
                .append("maxLongConnTime:" + maxLongConnTime + "ms" + " " + DateTimeUtils.getFormatHours(maxLongConnTime) + " " + NumberUtils.getFormatPercentage(maxLongConnTime,totalTime)+ "\n")
                .append("maxLongDisConnTime:" + maxLongDisConnTime + "ms" + " " + DateTimeUtils.getFormatHours(maxLongDisConnTime) + " " + NumberUtils.getFormatPercentage(maxLongDisConnTime,totalTime)+ "\n")

                .append("totalBytes:" + TrafficUtils.formatBytesLocked(totalBytes) + "\n")
                .append("totalPackets:" + totalPackets + "\n")
                .append("totalWifiTrafficTotalBytes:" + TrafficUtils.formatBytesLocked(totalWifiTrafficBytes)+ "\n")
                .append("totalMobileTrafficBytes:" + TrafficUtils.formatBytesLocked(totalMobileTrafficBytes)+ "\n")

                .append("topWifiTrafficUid:" + topWifiTrafficUid + "\n")
                .append("topWifiTrafficUidBytes:" + TrafficUtils.formatBytesLocked(topWifiTrafficUidBytes)+ "\n")
                .append("topMobileTrafficUid:" + topMobileTrafficUid + "\n")
                .append("topMobileTrafficUidBytes:" + TrafficUtils.formatBytesLocked(topMobileTrafficUidBytes)+ "\n");

        return sb.toString();
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in the exact order the Parcel constructor reads; adding or moving a field needs
        // the same change there.
        dest.writeLong(entireNetWorkConnedTotalTime);
        dest.writeLong(entireNetWorkDisConnedTotalTime);
        dest.writeDouble(entireNetWorkConnedAveCurrent);
        dest.writeDouble(entireNetWorkDisConnedAveCurrent);

        dest.writeLong(maxLongConnTime);
        dest.writeLong(maxLongDisConnTime);

        dest.writeLong(totalBytes);
        dest.writeLong(totalPackets);
        dest.writeLong(totalWifiTrafficBytes);
        dest.writeLong(totalMobileTrafficBytes);

        dest.writeInt(topMobileTrafficUid);
        dest.writeLong(topMobileTrafficUidBytes);
        dest.writeInt(topWifiTrafficUid);
        dest.writeLong(topWifiTrafficUidBytes);

        // The list is written as typed Parcelables, so each element must be an AppTrafficInfor for
        // AppTrafficInfor.CREATOR to read it back.
        dest.writeTypedList(appTrafficInfors);
    }
}
