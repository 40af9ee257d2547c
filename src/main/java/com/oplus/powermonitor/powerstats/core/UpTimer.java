/*
 * Same start/stop/update accumulation as StateTimerImpl, but measured with
 * SystemClock.uptimeMillis, so time spent in deep sleep is not counted, and it is not Parcelable.
 */
package com.oplus.powermonitor.powerstats.core;

import android.os.SystemClock;

public class UpTimer implements IStateTimer {

    private long mStartUptime = 0;
    private long mTotalTime = 0;
    private boolean mIsStopped = true;
    private String mName;

    public UpTimer(String timerName) {
        mName = timerName;
    }

    @Override
    public void reset() {
        mStartUptime = 0;
        mTotalTime = 0;
        mIsStopped = true;
    }

    @Override
    public void start() {
        if (!mIsStopped) {
            return;
        }
        mStartUptime = SystemClock.uptimeMillis();
        mIsStopped = false;
    }

    @Override
    public void stop() {
        if (mIsStopped) {
            return;
        }
        // If the recorded start is not positive, the interval is dropped and mIsStopped stays
        // false, so the timer still reports started.
        if (mStartUptime > 0) {
            long now = SystemClock.uptimeMillis();
            mTotalTime += (now - mStartUptime);
            mIsStopped = true;
        }
        mStartUptime = 0;
    }

    @Override
    public long update() {
        if (mIsStopped) {
            return mTotalTime;
        }
        // Moves the start to now after adding, so consecutive update calls each add only the time
        // since the previous one; a stopped timer just returns its total.
        if (0 < mStartUptime) {
            long now = SystemClock.uptimeMillis();
            mTotalTime += (now - mStartUptime);
            mStartUptime = now;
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
}
