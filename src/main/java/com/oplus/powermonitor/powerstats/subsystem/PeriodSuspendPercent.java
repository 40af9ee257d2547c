/*
 * Computes, for one interval between two subsystem snapshots, the percentage of that interval each
 * named subsystem spent in its sleep state, and serves these percentages by name. The constructor
 * copies both snapshots, subtracts start from end through SubSystemMetrics.diff and fills a
 * name-to-percent map once. After that, the getters only read the stored copies and the map.
 */
package com.oplus.powermonitor.powerstats.subsystem;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PeriodSuspendPercent {

    public static final double DEFAULT_SUSPENDRATIO = 100.0;

    private SubSystemMetrics mEndSubSystemMetrics;
    private SubSystemMetrics mStartSubSystemMetrics;
    private Map<String, Float> mSuspendRatioMap = new HashMap<>();

    /**
     * With a null argument the map stays empty and both copies stay null, so both times read 0 and
     * every lookup falls back to 100.
     */
    public PeriodSuspendPercent(SubSystemMetrics start, SubSystemMetrics end) {
        if (start == null || end == null) {
            return;
        }
        mStartSubSystemMetrics = new SubSystemMetrics();
        mEndSubSystemMetrics = new SubSystemMetrics();
        mStartSubSystemMetrics.setTo(start);
        mEndSubSystemMetrics.setTo(end);
        SubSystemMetrics diff = mEndSubSystemMetrics.diff(mStartSubSystemMetrics);
        // abs makes the duration independent of argument order, though the residency deltas are
        // still end minus start.
        long lDuration = Math.abs(mEndSubSystemMetrics.eventTime - mStartSubSystemMetrics.eventTime);
        for (PowerStateSubsystemSleepState item : diff.powerStateSubsystemSleepStateList) {
            // For example, 30000 ms more residency over a 60000 ms interval stores 50.0.
            mSuspendRatioMap.put(item.name, item.residencyInMsecSinceBoot * 100.0f / lDuration);
        }
    }

    public long getEndTime() {
        return mEndSubSystemMetrics != null ? mEndSubSystemMetrics.eventTime : 0;
    }

    public long getStartTime() {
        return mStartSubSystemMetrics != null ? mStartSubSystemMetrics.eventTime : 0;
    }

    public double getSuspendRatioAsName(String name) {
        if (TextUtils.isEmpty(name)) {
            return DEFAULT_SUSPENDRATIO;
        }
        if (mSuspendRatioMap.containsKey(name)) {
            return mSuspendRatioMap.get(name);
        }
        return DEFAULT_SUSPENDRATIO;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("{ ");
        for (Map.Entry<String, Float> item : mSuspendRatioMap.entrySet()) {
            builder.append(item.getKey() + ":" + String.format(Locale.US, "%.2f", item.getValue()) + " ");
        }
        builder.append(" }");
        return builder.toString();
    }
}
