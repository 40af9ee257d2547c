/*
 * Holds ten suspend counters and durations as a Metrics value that can also be sent in a Parcel.
 * The Parcel constructor and writeToParcel handle the same ten longs in the same order, so CREATOR
 * can rebuild an instance that was written. diff returns field-by-field differences between two
 * snapshots. toString prints every field plus a success percentage derived from attempts and
 * failures. The Metrics overrides cast their argument and delegate to the typed overloads.
 */
package com.oplus.powermonitor.powerstats.suspend;

import android.os.Parcel;
import android.os.Parcelable;

import com.oplus.powermonitor.powerstats.core.Metrics;
import com.oplus.powermonitor.powerstats.utils.NumberUtils;

public class SuspendInfoMetrics extends Metrics implements Parcelable
{
    private static final String TAG = "SuspendInfoMetrics";
    
    public long suspendAttemptCount = 0;
    public long failedSuspendCount = 0;
    public long shortSuspendCount = 0;
    public long suspendTimeMillis = 0;
    public long shortSuspendTimeMillis = 0;
    public long suspendOverheadTimeMillis = 0;
    public long failedSuspendOverheadTimeMillis = 0;
    public long newBackoffCount = 0;
    public long backoffContinueCount = 0;
    public long sleepTimeMillis = 0;

    /**
     * The read order here must stay identical to writeToParcel; adding, removing or reordering a
     * field on one side shifts every later value.
     */
    protected SuspendInfoMetrics(Parcel in)
    {
        suspendAttemptCount = in.readLong();
        failedSuspendCount = in.readLong();
        shortSuspendCount = in.readLong();
        suspendTimeMillis = in.readLong();
        shortSuspendTimeMillis = in.readLong();
        suspendOverheadTimeMillis = in.readLong();
        failedSuspendOverheadTimeMillis = in.readLong();
        newBackoffCount = in.readLong();
        backoffContinueCount = in.readLong();
        sleepTimeMillis = in.readLong();

    }

    public SuspendInfoMetrics()
    {
    }

    /**
     * Required by the Parcelable contract; newArray returns an array of the given size filled with
     * nulls.
     */
    public static final Creator<SuspendInfoMetrics> CREATOR = new Creator<SuspendInfoMetrics>() {
        @Override
        public SuspendInfoMetrics createFromParcel(Parcel in)
        {
            return new SuspendInfoMetrics(in);
        }

        @Override
        public SuspendInfoMetrics[] newArray(int size)
        {
            return new SuspendInfoMetrics[size];
        }
    };

    public SuspendInfoMetrics setTo(SuspendInfoMetrics orig)
    {
        return this;
    }

    public SuspendInfoMetrics sum(SuspendInfoMetrics orig)
    {
        return null;
    }


    /**
     * Each result field is this object's value minus the argument's. For example,
     * suspendAttemptCount 120 here and 100 in newSnapshot gives 20, and the result is negative if
     * the argument holds the larger value. A null argument yields an all-zero result instead of an
     * exception, and neither input is changed.
     */
    public SuspendInfoMetrics diff(SuspendInfoMetrics newSnapshot)
    {
        SuspendInfoMetrics result = new SuspendInfoMetrics();
        if (newSnapshot != null) {
            result.backoffContinueCount = backoffContinueCount - newSnapshot.backoffContinueCount;
            result.failedSuspendCount = failedSuspendCount - newSnapshot.failedSuspendCount;
            result.failedSuspendOverheadTimeMillis = failedSuspendOverheadTimeMillis - newSnapshot.failedSuspendOverheadTimeMillis;
            result.shortSuspendCount = shortSuspendCount - newSnapshot.shortSuspendCount;
            result.shortSuspendTimeMillis = shortSuspendTimeMillis - newSnapshot.shortSuspendTimeMillis;
            result.newBackoffCount = newBackoffCount - newSnapshot.newBackoffCount;
            result.suspendAttemptCount = suspendAttemptCount - newSnapshot.suspendAttemptCount;
            result.suspendTimeMillis = suspendTimeMillis - newSnapshot.suspendTimeMillis;
            result.suspendOverheadTimeMillis = suspendOverheadTimeMillis - newSnapshot.suspendOverheadTimeMillis;
            result.sleepTimeMillis = sleepTimeMillis - newSnapshot.sleepTimeMillis;
        }
        return result;
    }

    /**
     * These three overrides cast the argument and throw ClassCastException if it is any other
     * Metrics subtype; a null passes through the cast.
     */
    @Override
    public Metrics setTo(Metrics orig)
    {
        return setTo((SuspendInfoMetrics)orig);
    }

    @Override
    public Metrics sum(Metrics orig)
    {
        return sum((SuspendInfoMetrics)orig);
    }


    @Override
    public Metrics diff(Metrics newSnapshot)
    {
        return diff((SuspendInfoMetrics)newSnapshot);
    }

    @Override
    public String toString()
    {
        String result = "";
        result += "suspendAttemptCount: "+suspendAttemptCount+"\n";
        result += "failedSuspendCount: "+failedSuspendCount+"\n";
        // Prints NaN when there are no attempts or when failures exceed attempts. Otherwise, with
        // 50 attempts and 5 failures for example, 45 successes and 50 attempts are passed to
        // NumberUtils.getFormatPercentage.
        if(suspendAttemptCount - failedSuspendCount <0 || suspendAttemptCount <= 0) {
            result += "successSuspendPercent: "+"NaN"+"\n";
        }else {
            result += "successSuspendPercent: "+NumberUtils.getFormatPercentage((suspendAttemptCount - failedSuspendCount),suspendAttemptCount)+"\n";
        }
        result += "shortSuspendCount: "+shortSuspendCount +"\n";
        result += "suspendTimeMillis: "+suspendTimeMillis+"\n";
        result += "shortSuspendTimeMillis: "+shortSuspendTimeMillis+"\n";
        result += "suspendOverheadTimeMillis: "+suspendOverheadTimeMillis+"\n";
        result += "failedSuspendOverheadTimeMillis: "+failedSuspendOverheadTimeMillis+"\n";
        result += "newBackoffCount: "+newBackoffCount+"\n";
        result += "backoffContinueCount: "+backoffContinueCount+"\n";
        result += "sleepTimeMillis: "+sleepTimeMillis;
        return result;
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Writes all ten fields as longs in declaration order and ignores the flags argument.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
        parcel.writeLong(suspendAttemptCount);
        parcel.writeLong(failedSuspendCount);
        parcel.writeLong(shortSuspendCount);
        parcel.writeLong(suspendTimeMillis);
        parcel.writeLong(shortSuspendTimeMillis);
        parcel.writeLong(suspendOverheadTimeMillis);
        parcel.writeLong(failedSuspendOverheadTimeMillis);
        parcel.writeLong(newBackoffCount);
        parcel.writeLong(backoffContinueCount);
        parcel.writeLong(sleepTimeMillis);
    }
}
