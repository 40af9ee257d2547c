/*
 * Gathers the per-SIM MpssActivityInfo samples, app network wake entries and a telephony event
 * string for one collection, and moves them across a Parcel in a fixed order: simCardCounts, info
 * list, wake list, event string. The Metrics overrides of diff, sum and setTo cast their argument
 * and delegate to the typed versions. The typed diff returns this instance unchanged, while sum
 * and setTo return null.
 */
package com.oplus.powermonitor.powerstats.modem;

import android.os.Parcel;
import android.os.Parcelable;

import com.oplus.powermonitor.powerstats.core.Metrics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MpssActivityMetrics extends Metrics implements Parcelable {
    /**
     * Raw list, yet it is read back with MpssActivityInfo.CREATOR and toString casts each element
     * to MpssActivityInfo, so it is expected to hold only MpssActivityInfo objects.
     */
    public List mpssActivityInfoList = new ArrayList();
    public List<AppNetWakeInfo> appNetWakeInfoList = new ArrayList();
    public String oplusTelephonyEvents = "";
    public int simCardCounts = 0;

    public MpssActivityMetrics() {
    }

    /**
     * Reads in exactly the order writeToParcel writes; the lists are recreated before
     * readTypedList fills them.
     */
    protected MpssActivityMetrics(Parcel in) {
        simCardCounts = in.readInt();
        mpssActivityInfoList = new ArrayList();
        in.readTypedList(mpssActivityInfoList, MpssActivityInfo.CREATOR);
        appNetWakeInfoList = new ArrayList();
        in.readTypedList(appNetWakeInfoList, AppNetWakeInfo.CREATOR);
        oplusTelephonyEvents = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public MpssActivityMetrics diff(MpssActivityMetrics metrics) {
        return this;
    }

    public MpssActivityMetrics sum(MpssActivityMetrics metrics) {
        return null;
    }

    public MpssActivityMetrics setTo(MpssActivityMetrics metrics) {
        return null;
    }

    /**
     * Passing another Metrics subclass throws ClassCastException at this cast; the same holds for
     * sum and setTo.
     */
    @Override
    public Metrics diff(Metrics inputMetrics) {
        return diff((MpssActivityMetrics) inputMetrics);
    }

    @Override
    public Metrics sum(Metrics inputMetrics) {
        return sum((MpssActivityMetrics) inputMetrics);
    }

    @Override
    public Metrics setTo(Metrics inputMetrics) {
        return setTo((MpssActivityMetrics) inputMetrics);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(simCardCounts);
        dest.writeTypedList(mpssActivityInfoList, flags);
        dest.writeTypedList(appNetWakeInfoList, flags);
        dest.writeStringNoHelper(oplusTelephonyEvents);
    }

    public static final Parcelable.Creator<MpssActivityMetrics> CREATOR = new Parcelable.Creator<MpssActivityMetrics>() {

        public MpssActivityMetrics createFromParcel(Parcel in) {
            return new MpssActivityMetrics(in);
        }

        public MpssActivityMetrics[] newArray(int size) {
            return new MpssActivityMetrics[size];
        }
    };

    /**
     * The MpssActivityInfo header is always printed, while the AppNetWakeInfo header is printed
     * only when that list is non-null.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("TelephonyEvents: " + oplusTelephonyEvents + "\n");
        builder.append("MpssActivityInfo:\n");
        if (mpssActivityInfoList != null) {
            Iterator it = mpssActivityInfoList.iterator();
            while (it.hasNext()) {
                MpssActivityInfo mpssActivityInfo = (MpssActivityInfo) it.next();
                builder.append(mpssActivityInfo.toString() + "\n");
            }
        }
        if (appNetWakeInfoList != null) {
            builder.append("AppNetWakeInfo:\n");
            Iterator it = appNetWakeInfoList.iterator();
            while (it.hasNext()) {
                AppNetWakeInfo appNetWakeInfo = (AppNetWakeInfo) it.next();
                builder.append(appNetWakeInfo.toString() + "\n");
            }
        }
        return builder.toString();
    }
}
