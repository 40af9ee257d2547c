/*
 * Plain holder for a suspend summary: the top wakeup type and its count, the top kernel wakelock
 * reason, time and rate, total kernel wakelock time, and wakeup counts for several named sources.
 * setTo overwrites every field with the values of another instance.
 */
package com.oplus.powermonitor.powerstats.kernelwakeup;

public class OplusKernelSuspendSummary {

    public String mWakeUpTypeCategorySummary;
    public long mTopWakeUpTypeCount;
    /**
     * The "unknow" and "0" defaults stand until a value is set; mTopKernelMaxWakelockRate is kept
     * as text, not as a number.
     */
    public String mTopWakeUpTypeName = "unknow";
    public String mTopKernelWakelockReason = "unknow";
    public long mTopKernelWakelockTime;
    public String mTopKernelMaxWakelockRate = "0";
    public long mKernelWakelockTime = 0;
    public int mRtcAlarmWakeupCount = 0;
    public int mWcnssWakeupCount = 0;
    public int mModemWakeupCount = 0;
    public int mAdspWakeupCount = 0;
    public int mSpsWakeupCount = 0;
    public int mFgaugeWakeupCount = 0;
    public int mSensorWakeupCount = 0;

    /**
     * Copies field by field; the strings become shared references, and Java strings are immutable.
     * A null summary throws NullPointerException.
     */
    public  void setTo(OplusKernelSuspendSummary summary) {
        this.mWakeUpTypeCategorySummary = summary.mWakeUpTypeCategorySummary;
        this.mTopWakeUpTypeCount = summary.mTopWakeUpTypeCount;
        this.mTopWakeUpTypeName = summary.mTopWakeUpTypeName;

        this.mTopKernelWakelockReason = summary.mTopKernelWakelockReason;
        this.mTopKernelWakelockTime = summary.mTopKernelWakelockTime;
        this.mTopKernelMaxWakelockRate = summary.mTopKernelMaxWakelockRate;
        this.mKernelWakelockTime = summary.mKernelWakelockTime;

        this.mRtcAlarmWakeupCount = summary.mRtcAlarmWakeupCount;
        this.mWcnssWakeupCount = summary.mWcnssWakeupCount;
        this.mModemWakeupCount = summary.mModemWakeupCount;
        this.mAdspWakeupCount = summary.mAdspWakeupCount;
        this.mSpsWakeupCount = summary.mSpsWakeupCount;
        this.mFgaugeWakeupCount = summary.mFgaugeWakeupCount;
        this.mSensorWakeupCount = summary.mSensorWakeupCount;
    }
}
