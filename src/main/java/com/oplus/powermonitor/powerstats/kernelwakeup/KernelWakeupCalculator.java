package com.oplus.powermonitor.powerstats.kernelwakeup;

import android.util.Log;

import java.util.Map;
import java.util.Set;

/**
 * Computes per-source wakeup count increases between two snapshot maps keyed by source name.
 */
public class KernelWakeupCalculator {
    public static final String TAG = "KernelWakeupCalculator";
    public static final boolean DEBUG = false;
    public static final boolean DEBUG_WAKEUP_STATS = false;

    /**
     * Computes the wakeup count increase of each source between two snapshots.
     * Sources not present in the last snapshot keep their full count; sources
     * without an increase are dropped.
     *
     * @param cur  current wakeup stats
     * @param last last wakeup stats
     * @return delta wakeup stats, or null if either argument is null
     */
    private OplusWakeUpStats computeWakeupStatsDelta(OplusWakeUpStats cur,
                                                     OplusWakeUpStats last) {
        Log.d(TAG, "computeWakeupStatsDelta");
        if (cur == null || last == null) {
            Log.d(TAG, "cur or last is null");
            return null;
        }
        OplusWakeUpStats delta = new OplusWakeUpStats();
        for (Map.Entry<String, OplusWakeUpStats.Entry> entry
                : (Set<Map.Entry<String, OplusWakeUpStats.Entry>>) cur.entrySet()) {
            String key = entry.getKey();
            // Casts are needed because OplusWakeUpStats is a raw HashMap.
            OplusWakeUpStats.Entry lastentry = (OplusWakeUpStats.Entry) last.get(key);
            if (lastentry != null) {
                // A source whose count went down or stayed the same gets no entry in the delta.
                long  count = entry.getValue().mCount - lastentry.mCount;
                OplusWakeUpStats.Entry sub = new OplusWakeUpStats.Entry(count, entry.getValue().mWakeUpType);
                if(count > 0 ){
                    delta.put(key, sub);
                }
            } else {
                // A source absent from the last snapshot counts as new and keeps its whole count.
                delta.put(key, new OplusWakeUpStats.Entry(entry.getValue().mCount,entry.getValue().mWakeUpType ));
            }
        }
        return delta;
    }

    /**
     * The argument order is swapped here because computeWakeupStatsDelta takes cur first.
     */
    public OplusWakeUpStats diff(KernelWakeupMetrics last, KernelWakeupMetrics cur) {
        return computeWakeupStatsDelta(cur.wakeUpStatsMap, last.wakeUpStatsMap);
    }
}
