/*
 * Accumulates how long a state has been active across any number of start/stop intervals, measured
 * with SystemClock.elapsedRealtime, which keeps counting while the device sleeps. start opens an
 * interval, stop closes it into the total, and update folds the open interval in without stopping;
 * the timer can also be sent through a Parcel.
 */
package com.oplus.powermonitor.powerstats.core;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

public class StateTimerImpl implements IStateTimer, Parcelable {

    private long mStartElapsedRealtime = 0;
    private long mTotalTime = 0;
    private boolean mIsStopped = true;
    private String mName;

    public StateTimerImpl(String timerName) {
        mName = timerName;
    }

    @Override
    public void reset() {
        mStartElapsedRealtime = 0;
        mTotalTime = 0;
        mIsStopped = true;
    }

    @Override
    public void start() {
        // A second start while running is ignored, so the first start time stands.
        if (!mIsStopped) {
            return;
        }
        mStartElapsedRealtime = SystemClock.elapsedRealtime();
        mIsStopped = false;
    }

    @Override
    public void stop() {
        if (mIsStopped) {
            return;
        }
        // Only a positive start time is folded in and marks the timer stopped; the start time is
        // cleared either way.
        if (mStartElapsedRealtime > 0) {
            long now = SystemClock.elapsedRealtime();
            mTotalTime += (now - mStartElapsedRealtime);
            mIsStopped = true;
        }
        mStartElapsedRealtime = 0;
    }

    @Override
    public long update() {
        if (mIsStopped) {
            return mTotalTime;
        }
        // Moves the start to now after adding so the next update or stop does not count the same
        // span twice: start at 1000, update at 1500 gives 500, stop at 1800 gives 800.
        if (0 < mStartElapsedRealtime) {
            long now = SystemClock.elapsedRealtime();
            mTotalTime += (now - mStartElapsedRealtime);
            mStartElapsedRealtime = now;
        }

        return mTotalTime;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public long getTotalTime() {
        return mTotalTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Overwrites the total without touching an open interval, which is still added on the next
     * update or stop.
     */
    public void setTotalTime(long ms) {
        mTotalTime = ms;
    }

    @Override
    public String toString() {
        String s="";
        String elem = null;
        elem = "{ timer:" + mName + ", totalTime:" + mTotalTime + ", started:" + !mIsStopped + " }";
        s += elem;
        return s;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side alone
     * misaligns every later field.
     */
    protected StateTimerImpl(Parcel in) {
        mStartElapsedRealtime = in.readLong();
        mTotalTime = in.readLong();
        mIsStopped = in.readByte() != 0;
        mName = in.readString16NoHelper();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mStartElapsedRealtime);
        dest.writeLong(mTotalTime);
        dest.writeByte((byte) (mIsStopped ? 1 : 0));
        dest.writeString16NoHelper(mName);
    }

    public static final Parcelable.Creator<StateTimerImpl> CREATOR = new Parcelable.Creator<StateTimerImpl>() {
        @Override
        public StateTimerImpl createFromParcel(Parcel in) {
            return new StateTimerImpl(in);
        }

        @Override
        public StateTimerImpl[] newArray(int size) {
            return new StateTimerImpl[size];
        }
    };
}
