/*
 * Carries one uid's traffic counters (received and sent bytes and packets, plus Wi-Fi and mobile
 * bytes) together with its package names. Instances are either filled field by field after the
 * no-argument constructor or rebuilt through CREATOR from a Parcel that writeToParcel produced, so
 * the two must keep the same field order. getPackageNames and toString join the package names for
 * display, and toString also masks them through EncryptionUtils.fuzzyString and formats byte
 * counts through TrafficUtils.
 */
package com.oplus.powermonitor.powerstats.traffic;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.Process;

import com.oplus.powermonitor.powerstats.utils.EncryptionUtils;

/**
 * 单个APP的流量情况
 */

public class AppTrafficInfor implements Parcelable{
    public long totalRxBytes;
    public long totalRxPackets;
    public long totalTxBytes;
    public long totalTxPackets;
    public long totalWifiBytes;
    public long totalMobileBytes;

    public int uid;
    public String [] packageNames;

    public AppTrafficInfor() {
    }

    /**
     * Reads in the order writeToParcel writes, which differs from the field declarations: rx
     * bytes, tx bytes, rx packets, tx packets, Wi-Fi, mobile, uid, then names.
     */
    protected AppTrafficInfor(Parcel in) {
        totalRxBytes = in.readLong();
        totalTxBytes = in.readLong();
        totalRxPackets = in.readLong();
        totalTxPackets = in.readLong();
        totalWifiBytes = in.readLong();
        totalMobileBytes = in.readLong();

        uid = in.readInt();
        packageNames = in.readStringArray();
    }

    public static final Creator<AppTrafficInfor> CREATOR = new Creator<AppTrafficInfor>() {
        @Override
        public AppTrafficInfor createFromParcel(Parcel in) {
            return new AppTrafficInfor(in);
        }

        @Override
        public AppTrafficInfor[] newArray(int size) {
            return new AppTrafficInfor[size];
        }
    };

    /**
     * Appends a single backslash after every name whenever there are two or more, so {"a","b"}
     * gives a\b\ with a trailing separator while {"a"} gives just a; a null array yields an empty
     * string. The system uid always reports SYSTEM_UID, whatever names it holds.
     */
    public String getPackageNames() {
        StringBuilder sb = new StringBuilder();

        if(packageNames != null) {
            int len = packageNames.length;
            for(int i = 0; i < len; i++) {
                sb.append(packageNames[i]);
                if(len > 1) {
                    sb.append("\\");
                }
            }
        }

        String pkgs;
        if(uid == Process.SYSTEM_UID) {
            pkgs = "SYSTEM_UID";
        } else {
            pkgs = sb.toString();
        }

        return pkgs;
    }

    /**
     * An entry with received data but zero sent bytes counts as having no traffic, and
     * AppTrafficMetrics.toString then leaves it out.
     */
    public boolean hasTraffic() {
        //如果流量数据都有值，判断有数据
        return totalRxBytes>0 && totalTxBytes>0 && totalRxPackets>0 && totalTxPackets>0;
    }
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        StringBuilder pkgNames = new StringBuilder();

        if(packageNames != null) {
            int len = packageNames.length;
            for(int i = 0; i < len; i++) {
                pkgNames.append(packageNames[i]);
                if(len > 1) {
                    pkgNames.append("\\");
                }
            }
        }

        sb.append("{")
                .append("uid:" + uid)
                .append(", pkg:" + EncryptionUtils.fuzzyString(pkgNames.toString(), 0))
                .append(", total:" + TrafficUtils.formatBytesLocked((totalRxBytes+totalTxBytes)))
                .append(", rx:" + totalRxBytes)
                .append(", tx:" + totalTxBytes)
                .append(", rp:" + totalRxPackets)
                .append(", tp:" + totalTxPackets)
                .append(", wf:" + TrafficUtils.formatBytesLocked((totalWifiBytes)))
                .append(", mb:" + TrafficUtils.formatBytesLocked((totalMobileBytes)))
                .append("}");

        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(totalRxBytes);
        dest.writeLong(totalTxBytes);
        dest.writeLong(totalRxPackets);
        dest.writeLong(totalTxPackets);
        dest.writeLong(totalWifiBytes);
        dest.writeLong(totalMobileBytes);

        dest.writeInt(uid);
        dest.writeString16Array(packageNames);
    }

}
