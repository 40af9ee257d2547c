/*
 * Turns two cumulative kernel wakelock snapshots into figures for one interval. diff takes the
 * name-keyed maps already built on each metrics object and passes them, current first, to
 * computeWakelockStatsDelta. That method subtracts the earlier count and time for each name. It
 * drops deltas that are not positive or that exceed a time cap given by the caller, and keeps
 * locks missing from the earlier snapshot at their full totals.
 */
package com.oplus.powermonitor.powerstats.kernelwakelock;

import android.util.Log;

import java.util.Map;

/**
 * 计算内核lock统计数据
 * @hide
 */
public class KernelWakelockCalculator{
    public static final String TAG = "KernelWakelockCalculator";

    public static final boolean DEBUG = false;
    public static final boolean DEBUG_WAKELOCK_STATS = false;


    /**
     * Locks present only in lastWakelockStats are ignored, since the loop walks the current map.
     * Returns null when either map is null, which is what sort() leaves behind for a null info
     * list.
     */
    private OplusKernelWakelockStats computeWakelockStatsDelta(OplusKernelWakelockStats wakelockStats,
                                                               OplusKernelWakelockStats lastWakelockStats, long limitDur) {
        Log.d(TAG, "computeWakelockStatsDelta");
        if (wakelockStats == null || lastWakelockStats == null) {
            Log.d(TAG, "cur or last is null");
            return null;
        }
        Log.d(TAG, "size:" + wakelockStats.size() + "/" + lastWakelockStats.size());

        // Delta stats
        OplusKernelWakelockStats result = new OplusKernelWakelockStats();
        for (Map.Entry<String, OplusKernelWakelockStats.Entry> ent : wakelockStats.entrySet()) {
            String name = ent.getKey();
            OplusKernelWakelockStats.Entry lastStatsEntry = lastWakelockStats.get(name);
            if (lastStatsEntry != null) {
                long countDelta = ent.getValue().mCount - lastStatsEntry.mCount;
                long totalTimeDelta = ent.getValue().mTotalTime - lastStatsEntry.mTotalTime;

                // With limitDur at 360000 ms, a lock whose total grew by 400000 ms is zeroed here
                // and then dropped below. A total that shrank gives a negative delta and is
                // dropped as well.
                if(totalTimeDelta > limitDur) {
                    Log.d(TAG, "exceed limitDur:" + limitDur + ", key:" + name+ " " +ent.getValue().mTotalTime+"/"+lastStatsEntry.mTotalTime);
                    // 超过持锁时间上限, 则清零
                    countDelta = 0L;
                    totalTimeDelta = 0L;
                }
                OplusKernelWakelockStats.Entry delta = new OplusKernelWakelockStats.Entry(countDelta,totalTimeDelta, ent.getValue().mVersion);
                // 如果为0则不录存，以避免把不活动的锁记录下来
                if(totalTimeDelta > 0) {
                    result.put(name, delta);
                }
            } else {
                OplusKernelWakelockStats.Entry newStatsEntry = new OplusKernelWakelockStats.Entry(ent.getValue().mCount, ent.getValue().mTotalTime, ent.getValue().mVersion);
                result.put(name, newStatsEntry);
            }
        }
        return result;
    }

    /**
     * Both metrics must be non-null and already sorted, since only their wakelockStatsMap fields
     * are read.
     */
    public OplusKernelWakelockStats diff(KernelWakelockMetrics lastMetrics, KernelWakelockMetrics curMetrics, long limitDur) {
        return computeWakelockStatsDelta(curMetrics.wakelockStatsMap, lastMetrics.wakelockStatsMap, limitDur);
    }

}
