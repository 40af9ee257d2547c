/*
 * Decides whether one subsystem's suspend ratio stayed on the wrong side of a policy level for
 * enough consecutive samples inside a time window. The caller sets the policy, and optionally the
 * window, and then drives the callbacks. onParsingStarted fills any unset window bound and resets
 * the count, onParsingData receives each timestamped PeriodSuspendPercent, and onParsingDone logs
 * the outcome. mDetectCount is the only state carried between samples, and isSubsystemAbnormal and
 * getDetectCount read it after parsing.
 */
package com.oplus.powermonitor.powerstats.diagnostics;

import android.util.Log;

import com.oplus.powermonitor.powerstats.subsystem.PeriodSuspendPercent;

public class SubsystemAbnormalParser implements ISuspendRatioDataParser{
    public final static String TAG = "SubsystemAbnormalParser";
    public static final boolean DEBUG = false;

    /**
     * Must be set through setPolicy before any callback or getter, since each of them dereferences
     * it.
     */
    private MultiSubsystemDiagnostics.SubsystemAbnormaDetectPolicy mPolicy;

    private int mDetectCount;
    /**
     * Window bounds, inclusive; a value of zero or less counts as unset and is filled by
     * onParsingStarted.
     */
    private long mStartParseTime;
    private long mStopParseTime;

    public int getDetectCount() {
        return mDetectCount;
    }

    public int getWarningCount() {
        return mPolicy.mLowWarningCount;
    }

    public boolean isSubsystemAbnormal() {
        boolean abnormal = mDetectCount >= mPolicy.mLowWarningCount;
        return abnormal;
    }

    /**
     * Symbol "0" counts samples at or below the level, and "1" counts samples above it. A
     * non-matching sample resets the run to 0 and returns -1, unless the count has already reached
     * mLowWarningCount; then it stays latched and returns 1. With a warning count of 3, hit, hit,
     * miss resets to 0, while hit, hit, hit, miss keeps 3. Samples outside the window, or with any
     * other symbol, return 0 and leave the count alone.
     */
    @Override
    public int onParsingData(long dataTimeStamp, PeriodSuspendPercent periodSuspendPercent) {
        int result = 0;
        if (dataTimeStamp >= mStartParseTime && dataTimeStamp <= mStopParseTime) {
            if ("0".equals(mPolicy.mComparisonSymbol)) {
                double suspendRatio = periodSuspendPercent.getSuspendRatioAsName(mPolicy.mName);
                if (suspendRatio <= mPolicy.mLowSuspendRatioWarningLevel) {
                    mDetectCount++;
                    result = 1;
                }else if(mDetectCount >= mPolicy.mLowWarningCount) {
                    result = 1;
                }else {
                    mDetectCount = 0;
                    result = -1;
                }
            }else if ("1".equals(mPolicy.mComparisonSymbol)) {
                double suspendRatio = periodSuspendPercent.getSuspendRatioAsName(mPolicy.mName);

                if (suspendRatio > mPolicy.mLowSuspendRatioWarningLevel) {
                    mDetectCount++;
                    result = 1;
                }else if(mDetectCount >= mPolicy.mLowWarningCount) {
                    result = 1;
                }else {
                    mDetectCount = 0;
                    result = -1;
                }
            }else {
                result = 0;
            }
        }

        return result;
    }

    @Override
    public int onParsingDone() {
        if (mDetectCount >= mPolicy.mLowWarningCount) {
            Log.d(TAG, mPolicy.mName + " match rule");
        }
        Log.d(TAG, "onParsingDone name:" + mPolicy.mName + " detectCount:" + mDetectCount
                + " detectCountThre:" + mPolicy.mLowWarningCount
                + " lowSuspendRatioThre:" + mPolicy.mLowSuspendRatioWarningLevel
                + " ComparisonSymbol:" + mPolicy.mComparisonSymbol
                + " match:" + (mDetectCount >= mPolicy.mLowWarningCount));

        return 0;
    }

    /**
     * Bounds preset through the setters take precedence, and only non-positive bounds take the
     * caller's times. The count is reset so that each parse starts a new run.
     */
    @Override
    public int onParsingStarted(long startTime, long stopTime) {
        Log.d(TAG, "onParsingStarted " + mPolicy.mName);
        if (mStopParseTime <= 0) {
            mStopParseTime = stopTime;
        }
        if (mStartParseTime <= 0) {
            mStartParseTime = startTime;
        }
        mDetectCount = 0;
        return 0;
    }

    public void setPolicy(MultiSubsystemDiagnostics.SubsystemAbnormaDetectPolicy policy) {
        mPolicy = policy;
    }

    public void setStartParseTime(long startParseTime) {
        mStartParseTime = startParseTime;
    }

    public void setStopParseTime(long stopParseTime) {
        mStopParseTime = stopParseTime;
    }

    @Override
    public String toString() {
        return "parser: " + mPolicy.toString();
    }
}
