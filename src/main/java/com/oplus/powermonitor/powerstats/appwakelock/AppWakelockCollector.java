/*
 * Fills an AppWakelockMetrics with per-key wakelock time for a time window, and the metrics object
 * is both the input (window bounds) and the output (summary list). getDataSnapshot sets default
 * bounds, and getBlockedAppsInfo fetches raw records from SystemPowerMonitorWrapper and groups
 * them by package and tag. AppWakeLockStatsUtil.getAppsBlockInfo then merges each group's
 * overlaps, and getAppWakeLockInfo writes the totals back as WakelockInfoSummary entries, longest
 * first.
 */
package com.oplus.powermonitor.powerstats.appwakelock;

import android.content.Context;
import android.os.SystemClock;
import android.util.ArrayMap;

import com.oplus.app.OplusWakeLockInfo;
import com.oplus.powermonitor.powerstats.core.Metrics;
import com.oplus.powermonitor.powerstats.core.MetricsCollector;
import com.oplus.powermonitor.powerstats.utils.SystemPowerMonitorWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class AppWakelockCollector extends MetricsCollector {
    public static final String TAG = "AppWakelockColloector";
    private Context mContext;

    public AppWakelockCollector(Context context) {
        mContext = context;
    }

    @Override
    public boolean getDataSnapshot(Metrics metrics) {
        return getDataSnapshot((AppWakelockMetrics) metrics);
    }

    @Override
    public AppWakelockMetrics createDataSnapshot() {
        return null;
    }

    /**
     * Returns false only for a null argument. A start time of zero or less becomes six seconds
     * before now on the elapsedRealtime clock, and a non-positive stop time becomes now. An unset
     * metrics therefore covers the last six seconds, while times already set are kept.
     */
    public boolean getDataSnapshot(AppWakelockMetrics metrics) {
        if (metrics == null) {
            return false;
        }

        if (metrics.startTime <= 0) {
            metrics.startTime = SystemClock.elapsedRealtime() - 6 * 1000;
        }

        if (metrics.stopTime <= 0) {
            metrics.stopTime = SystemClock.elapsedRealtime();
        }

        getAppWakeLockInfo(metrics);
        return true;
    }

    /**
     * When getBlockedAppsInfo returns null, the existing list is left as it was. Otherwise the
     * list is replaced rather than appended to.
     */
    private void getAppWakeLockInfo(AppWakelockMetrics metrics) {
        Map wakeLocks = getBlockedAppsInfo(metrics);

        if (wakeLocks != null) {
            Set<Entry<String, Object>> mapEntries = new HashMap<String, Object>(wakeLocks).entrySet();
            List<Entry<String, Object>> result = new ArrayList<>(mapEntries);
            // Sorts by merged time in descending order. The comparator swaps its operands, so
            // totals of 30 and 80 come out as 80 then 30.
            Collections.sort(result, new Comparator<Entry<String, Object>>() {
                @Override
                public int compare(Entry<String, Object> o1, Entry<String, Object> o2) {
                    long value1 = (long) o2.getValue();
                    long value2 = (long) o1.getValue();

                    return (value1 > value2) ? 1 : ((value2 > value1) ? -1 : 0);
                }
            });

            metrics.wakelockInfoSummaryList = new ArrayList<>();
            WakelockInfoSummary wakelockInfoSummary = new WakelockInfoSummary();
            for (Entry<String, Object> entry : result) {
                wakelockInfoSummary = new WakelockInfoSummary();
                wakelockInfoSummary.name = entry.getKey();
                wakelockInfoSummary.totalTime = (long) entry.getValue();
                metrics.wakelockInfoSummaryList.add(wakelockInfoSummary);
            }
        }
    }

    /**
     * Returns null when the wrapper gives no list, while an empty list yields an empty map.
     * Records are grouped under packageName + ":" + tag, so the same tag from two packages stays
     * separate. Within a group, records keep their arrival order until getAppsBlockInfo sorts
     * them.
     */
    private Map getBlockedAppsInfo(AppWakelockMetrics metrics) {
        List<OplusWakeLockInfo> tempWakeLockInfo = new ArrayList<>();
        List<OplusWakeLockInfo> wakeLockInfos;
        wakeLockInfos = SystemPowerMonitorWrapper.getInstance().getWakeLockInfo(metrics.startTime, metrics.stopTime);

        Map<String, List<OplusWakeLockInfo>> wakeLocks = new ArrayMap<>();
        Map<String, List<OplusWakeLockInfo>> uidWakeLocks = new HashMap<>();
        String index;
        List<OplusWakeLockInfo> tempUidWakeLocks;

        if (wakeLockInfos == null) {
            return null;
        }

        for (OplusWakeLockInfo oplusWakeLockInfo : wakeLockInfos) {
            index = oplusWakeLockInfo.packageName + ":" + oplusWakeLockInfo.tag;
            long duration = oplusWakeLockInfo.duration;

            if (uidWakeLocks.containsKey(index)) {
                tempUidWakeLocks = uidWakeLocks.get(index);
                tempUidWakeLocks.add(oplusWakeLockInfo);
            } else {
                tempUidWakeLocks = new ArrayList<>();
                tempUidWakeLocks.add(oplusWakeLockInfo);
            }

            uidWakeLocks.put(index, tempUidWakeLocks);
        }

        return AppWakeLockStatsUtil.getAppsBlockInfo(uidWakeLocks);
    }
}
