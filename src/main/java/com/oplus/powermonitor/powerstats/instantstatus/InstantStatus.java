/*
 * Holds one sampled status: a wall-clock time in milliseconds, a bit mask built from
 * InstantStatusClass flags, and a free-text details string. It crosses Parcels field by field in a
 * fixed order, so the Parcel constructor and writeToParcel must stay in step. toString renders the
 * formatted time and the decoded flag tags for logs and dumps.
 */
package com.oplus.powermonitor.powerstats.instantstatus;

import android.os.Parcel;
import android.os.Parcelable;

import com.oplus.powermonitor.powerstats.utils.DateTimeUtils;

public class InstantStatus implements Parcelable {

    public long evenTime;
    public long instantStatus;
    public String details;

    public InstantStatus(long evenTime, long instantStatus, String details) {
        this.evenTime = evenTime;
        this.instantStatus = instantStatus;
        this.details = details;
    }

    /**
     * Reads the time, then the mask, then details, the same order writeToParcel writes them;
     * changing either side alone shifts every later field.
     */
    protected InstantStatus(Parcel in) {
        evenTime = in.readLong();
        instantStatus = in.readLong();
        details = in.readString();
    }

    public static final Creator<InstantStatus> CREATOR = new Creator<InstantStatus>() {
        @Override
        public InstantStatus createFromParcel(Parcel in) {
            return new InstantStatus(in);
        }

        @Override
        public InstantStatus[] newArray(int size) {
            return new InstantStatus[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "{time:" + DateTimeUtils.formatLocalDateTime(evenTime)
                + ", status:" + InstantStatusClass.getInstantEventsTag(instantStatus)
                + ", details:" + details
                + "}";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(evenTime);
        dest.writeLong(instantStatus);
        dest.writeString16NoHelper(details);
    }
}
