/*
 * Static helpers shared by the metrics and calculator classes. They convert between the raw
 * KernelWakeLockInfo list and the name-keyed stats map, order map entries by descending hold time,
 * and read the framework wakelock entry. They also classify a snapshot's longest-held lock by
 * fragments of its name and by its share of the window. The classifiers take the top entry of the
 * sorted list, calling sort() first when the map is missing, and report either a boolean or an int
 * bitmask.
 */
package com.oplus.powermonitor.powerstats.kernelwakelock;

import android.text.TextUtils;
import android.util.Log;

import com.oplus.app.KernelWakeLockInfo;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * @hide
 */
public class KernelWakelockUtil {
    public static final String TAG = KernelWakelockUtil.class.getSimpleName();

    /**
     * Map key for the framework's power manager wakelocks. Both frameworks hold-time getters read
     * it.
     */
    private static final String KEY_PowerManagerService_WakeLocks = "PowerManagerService.WakeLocks";

    /**
     * Bit flags combined in the result of isSpecialFeatureWakeLockHolding. Both can be set at
     * once, giving 3.
     */
    public static final int MODEM_LOG_ON_KERNEL_WAKELOCK_TYPE = 2;
    public static final int NAVIGATING_KERNEL_WAKELOCK_TYPE = 1;

    /**
     * Merges entries that share a name by summing count and time, so entries of 5 s and 3 s under
     * one name become one entry of 8 s. Every version is 0. Returns null for a null list.
     */
    public static OplusKernelWakelockStats covertToOplusWakelockStats(List wakeLockInfoList) {
        if (wakeLockInfoList == null) {
            return null;
        }
        OplusKernelWakelockStats result = new OplusKernelWakelockStats();
        for (KernelWakeLockInfo info : (List<KernelWakeLockInfo>) wakeLockInfoList) {
            if (!result.containsKey(info.name)) {
                OplusKernelWakelockStats.Entry ent = new OplusKernelWakelockStats.Entry(info.activeCount, info.totalTime, 0);
                result.put(info.name, ent);
            } else {
                OplusKernelWakelockStats.Entry ent = result.get(info.name);
                ent.mCount += info.activeCount;
                ent.mTotalTime += info.totalTime;
                ent.mVersion = 0;
            }
        }
        return result;
    }

    /**
     * Builds the list in descending time order via sortWakelockStats, giving each item a name,
     * count and time. Returns null only for a null map.
     */
    public static List covertToWakeLockInfo(OplusKernelWakelockStats stats) {
        if (stats != null) {
            List result = new ArrayList<KernelWakeLockInfo>();
            KernelWakeLockInfo info = new KernelWakeLockInfo();
            List sortedKernelWakelockStats = sortWakelockStats(stats);
            if (sortedKernelWakelockStats != null) {
                for (Map.Entry<String, OplusKernelWakelockStats.Entry> ent : (List<Map.Entry<String, OplusKernelWakelockStats.Entry>>) sortedKernelWakelockStats) {
                    KernelWakeLockInfo item = new KernelWakeLockInfo();
                    item.totalTime = ent.getValue().mTotalTime;
                    item.name = ent.getKey();
                    item.activeCount = ent.getValue().mCount;
                    result.add(item);
                }
            }
            return result;
        }
        return null;
    }

    /**
     * Reads wakelockStatsMap as it stands without calling sort(). Metrics not yet sorted give 0,
     * as does a missing key.
     */
    public static long getFrameworksWakelockHoldTime(KernelWakelockMetrics metrics) {
        long result = 0L;
        if (metrics == null) {
            return result;
        }
        OplusKernelWakelockStats wakelockStatsMap = metrics.wakelockStatsMap;
        if (wakelockStatsMap != null) {
            if (wakelockStatsMap.containsKey(KEY_PowerManagerService_WakeLocks)) {
                result = wakelockStatsMap.get(KEY_PowerManagerService_WakeLocks).mTotalTime;
            }
        }
        return result;
    }

    /**
     * Same lookup as the hold time, scaled to a percentage of totalDuration: 90000 ms over 600000
     * ms gives 15.0. A zero totalDuration makes the float division give infinity or NaN.
     */
    public static double getFrameworksWakelockHoldTimePercent(KernelWakelockMetrics metrics, long totalDuration) {
        double result = 0.0;
        if (metrics == null) {
            return result;
        }
        OplusKernelWakelockStats wakelockStatsMap = metrics.wakelockStatsMap;
        if (wakelockStatsMap != null) {
            if (wakelockStatsMap.containsKey(KEY_PowerManagerService_WakeLocks)) {
                result = 100f * wakelockStatsMap.get(KEY_PowerManagerService_WakeLocks).mTotalTime / totalDuration;
            }
        }
        return result;
    }

    public static KernelWakeLockInfo getTopKernelWakelockInfo(KernelWakelockMetrics metrics){
        if (metrics == null) {
            return null;
        }
        if (metrics.wakelockStatsMap == null) {
            // Builds the derived fields when absent so the top entry can be read.
            metrics.sort();
        }
        KernelWakeLockInfo info = null;
        if(metrics.waklockStatsListSorted != null && metrics.waklockStatsListSorted.size() > 0) {
            // Only name and total time are set; the active count keeps its default.
            info = new KernelWakeLockInfo();
            info.name = ((Map.Entry<String, OplusKernelWakelockStats.Entry>) metrics.waklockStatsListSorted.get(0)).getKey();
            info.totalTime = ((Map.Entry<String, OplusKernelWakelockStats.Entry>) metrics.waklockStatsListSorted.get(0)).getValue().mTotalTime;
        }
        return info;
    }

    public static boolean isMtMDLogKernelWakelockHolding(KernelWakelockMetrics metrics) {
        KernelWakeLockInfo info = getTopKernelWakelockInfo(metrics);
        if (info != null) {
            String name = info.name;
            // abs handles swapped times. A zero window makes the division infinite, which passes
            // the 20 percent test, or NaN, which fails it.
            long totalDur = Math.abs(metrics.stopTime-metrics.startTime);
            float holdPercent = 100f * info.totalTime / totalDur;
            // The share must be strictly above 20 percent. 150000 ms of a 600000 ms window is 25
            // and passes; exactly 120000 ms is 20 and fails.
            if(holdPercent > 20){
                if(!TextUtils.isEmpty(name)) {
                    if (name.contains("ccci_ccb_md_monitor") || name.contains("ccci_ccb_dhl") || name.contains("ccci_ccb_meta")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Uses the same top-lock and 20 percent test, but returns flags instead of a boolean. A result
     * of 0 means the test failed or neither name group matched.
     */
    public static int isSpecialFeatureWakeLockHolding(KernelWakelockMetrics metrics) {
        KernelWakeLockInfo info = getTopKernelWakelockInfo(metrics);
        int result = 0;
        if (info != null) {
            String name = info.name;
            long totalDur = Math.abs(metrics.stopTime - metrics.startTime);
            float holdPercent = 100f * info.totalTime / totalDur;
            if (holdPercent > 20) {
                if (!TextUtils.isEmpty(name)) {
                    if (name.contains("gpsdl_wakelock") || name.contains("GPS")) {
                        result = result | NAVIGATING_KERNEL_WAKELOCK_TYPE;
                    }

                    if (name.contains("ccci_ccb_md_monitor") || name.contains("ccci_ccb_dhl") || name.contains("ccci_ccb_meta")) {
                        result = result | MODEM_LOG_ON_KERNEL_WAKELOCK_TYPE;
                    }
                }
            }
        }
        return result;
    }

    public static void printKernelWakelockRanking(int rankCount, PrintWriter pw, List sortedWakelockStats){
        Log.d(TAG, "Wakelock ranking:");
        Log.d(TAG, "-----------------------------------");
        if (sortedWakelockStats != null) {
            int count = sortedWakelockStats.size();
            // Clamps the bound to the list size. The loop then stops once the decremented counter
            // falls below zero.
            if (rankCount > count) {
                rankCount = count;
            }
            for (Map.Entry<String, OplusKernelWakelockStats.Entry> ent : (List<Map.Entry<String, OplusKernelWakelockStats.Entry>>) sortedWakelockStats) {
                if (rankCount-- < 0) {
                    break;
                } else {
                    // Writes to the writer when one is given, otherwise to the log.
                    if(pw != null) {
                        pw.println(ent.toString());
                    } else {
                        Log.d(TAG, ent.toString());
                    }
                }
            }
        }
        Log.d(TAG, "-----------------------------------");
    }

    public static List sortWakelockStats(OplusKernelWakelockStats wakelockStats){
        Log.d(TAG, "sortWakelockStats");
        if(wakelockStats != null) {
            // Copies the entries into a new list, so sorting never reorders the map itself.
            List result = new ArrayList(wakelockStats.entrySet());
            // Sorts by descending total time. Equal times compare as 0, and Collections.sort is
            // stable, so ties keep the map's iteration order.
            Collections.sort(result, new Comparator<Map.Entry<String, OplusKernelWakelockStats.Entry>>() {
                @Override
                public int compare(Map.Entry<String, OplusKernelWakelockStats.Entry> ent1, Map.Entry<String, OplusKernelWakelockStats.Entry> ent2) {
                    if (ent1.getValue().mTotalTime - ent2.getValue().mTotalTime > 0L) {
                        return -1;
                    } else if (ent1.getValue().mTotalTime - ent2.getValue().mTotalTime < 0L) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            });
            return result;
        }
        Log.d(TAG, "wakelockStats  is null");
        return null;
    }

}
