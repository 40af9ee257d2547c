/*
 * Carries a list of InstantStatus samples as a Metrics value that can be parceled, copied and
 * printed. The collector fills it by letting the monitor append its check history. diff and setTo
 * produce new lists holding the same entries, and the parcel constructor and writeToParcel
 * exchange the list as a typed list.
 */
package com.oplus.powermonitor.powerstats.instantstatus;

import android.os.Parcel;
import android.os.Parcelable;

import com.oplus.powermonitor.powerstats.core.Metrics;

import java.util.ArrayList;
import java.util.List;

public class InstantStatusMetrics extends Metrics implements Parcelable {

    /**
     * A raw List whose elements are treated as InstantStatus; the casts in toString and diff fail
     * if any other type is added.
     */
    public List instantStatusList = new ArrayList<InstantStatus>();

    public InstantStatusMetrics() {}

    /**
     * readTypedList fills the list already allocated by the field initializer, which runs before
     * this constructor body.
     */
    protected InstantStatusMetrics(Parcel in) {
        in.readTypedList(instantStatusList, InstantStatus.CREATOR);
    }

    public static final Creator<InstantStatusMetrics> CREATOR = new Creator<InstantStatusMetrics>() {
        @Override
        public InstantStatusMetrics createFromParcel(Parcel in) {
            return new InstantStatusMetrics(in);
        }

        @Override
        public InstantStatusMetrics[] newArray(int size) {
            return new InstantStatusMetrics[size];
        }
    };

    /**
     * Each Metrics overload casts its argument to InstantStatusMetrics, so passing another Metrics
     * subtype throws ClassCastException.
     */
    @Override
    public Metrics sum(Metrics other) {
        return sum((InstantStatusMetrics) other);
    }

    public InstantStatusMetrics sum(InstantStatusMetrics other) {
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Prints one line per sample, each ending in a newline; an empty list gives an empty
        // string.
        for (InstantStatus instantStatus : (List<InstantStatus>) instantStatusList) {
            builder.append(instantStatus.toString() + "\n");
        }
        return builder.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(instantStatusList, flags);
    }

    @Override
    public Metrics diff(Metrics other) {
        return diff((InstantStatusMetrics) other);
    }

    /**
     * Builds a new object holding this object's entries in the same order; the InstantStatus
     * objects are shared with this list, not cloned.
     */
    public InstantStatusMetrics diff(InstantStatusMetrics other) {
        InstantStatusMetrics diff = new InstantStatusMetrics();
        diff.instantStatusList = new ArrayList<InstantStatus>();
        for (InstantStatus instantStatus : (List<InstantStatus>) instantStatusList) {
            diff.instantStatusList.add(instantStatus);
        }
        return diff;
    }

    @Override
    public Metrics setTo(Metrics other) {
        return setTo((InstantStatusMetrics) other);
    }

    public InstantStatusMetrics setTo(InstantStatusMetrics other) {
        // Replaces the current entries with a copy of other's entries.
        // A null argument throws.
        instantStatusList = new ArrayList<InstantStatus>(other.instantStatusList);
        return this;
    }
}
