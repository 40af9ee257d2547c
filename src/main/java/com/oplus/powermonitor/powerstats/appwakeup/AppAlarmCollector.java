/*
 * Counts wakeup alarms per package over a time window and stores the counts in a caller-supplied
 * AppAlarmMetrics. getDataSnapshot first fills in any missing window bounds, then
 * getAppWakeupAlarmInfo calls getRtcAlarmInof. That method asks SystemPowerMonitorWrapper for the
 * alarm records between startTime and stopTime and tallies those of type 0 or 2 by package name.
 * The tallies are sorted by count, highest first, and written into wakeupAlarmSummaryList. The
 * collector keeps no per-window state besides the context, so the window's only state lives in the
 * metrics object that is passed in.
 */
package com.oplus.powermonitor.powerstats.appwakeup;

import android.content.Context;
import android.os.SystemClock;
import android.util.ArrayMap;

import com.oplus.app.OplusAlarmInfo;
import com.oplus.powermonitor.powerstats.core.MetricsCollector;
import com.oplus.powermonitor.powerstats.utils.SystemPowerMonitorWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppAlarmCollector extends MetricsCollector<AppAlarmMetrics> {

    private Context mContext;

    public AppAlarmCollector(Context context) {
        super();
        mContext = context;
    }

    @Override
    public AppAlarmMetrics createDataSnapshot() {
        return null;
    }

    /**
     * Fills result in place and returns false only when it is null. A non-positive startTime
     * becomes 6 seconds before now, as for app wakelocks. A missing stopTime becomes the current
     * elapsedRealtime, so the window always ends at a real time.
     */
    @Override
    public boolean getDataSnapshot(AppAlarmMetrics result) {
        if (result == null) {
            return false;
        }
        if (result.startTime <= 0) {
            result.startTime = SystemClock.elapsedRealtime() - 6 * 1000;
        }
        if (result.stopTime <= 0) {
            result.stopTime = SystemClock.elapsedRealtime();
        }
        getAppWakeupAlarmInfo(result);
        return true;
    }


    private void getAppWakeupAlarmInfo(AppAlarmMetrics metrics) {
        // A null map means the wrapper returned no list at all. In that case
        // wakeupAlarmSummaryList is left untouched, keeping the constructor's empty list or
        // whatever an earlier call stored.
        Map alarms = getRtcAlarmInof(metrics);
        if (alarms != null) {
            Map unsortedAlarmCountsNoRtcWakeup = new HashMap(alarms);
            List<Map.Entry<String, Integer>> unsortedAlarmCountsList
                    = new ArrayList<Map.Entry<String, Integer>>(unsortedAlarmCountsNoRtcWakeup.entrySet());
            // Orders entries by count, largest first: {a=1, b=3} becomes b, a. Collections.sort is
            // stable, so equal counts keep the HashMap's iteration order.
            Collections.sort(unsortedAlarmCountsList, new Comparator<Map.Entry<String, Integer>>() {
                @Override
                public int compare(Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2) {
                    if (o2.getValue() > o1.getValue()) {
                        return 1;
                    } else if (o2.getValue() < o1.getValue()) {
                        return -1;
                    }
                    return 0;
                }
            });

            // A new list replaces any earlier one, so calling getDataSnapshot twice on the same
            // object does not append a second copy of the summaries.
            metrics.wakeupAlarmSummaryList = new ArrayList<WakeupAlarmSummary>();
            WakeupAlarmSummary recentTopAlarmInfo = new WakeupAlarmSummary();
            for (Map.Entry<String, Integer> alarm : unsortedAlarmCountsList) {
                WakeupAlarmSummary alarmInfo = new WakeupAlarmSummary();
                alarmInfo.name = alarm.getKey();
                alarmInfo.count = alarm.getValue();
                metrics.wakeupAlarmSummaryList.add(alarmInfo);
            }
        }
    }

    private Map getRtcAlarmInof(AppAlarmMetrics metrics) {
        Map<String, Integer> allAlarmCounts = new ArrayMap<>();
        List<OplusAlarmInfo> alarmWakeUpInfo =
                SystemPowerMonitorWrapper.getInstance().getAlarmWakeUpInfo(metrics.startTime, metrics.stopTime);
        if (alarmWakeUpInfo == null) {
            return null;
        }
        for (OplusAlarmInfo plusAlarmInfo : alarmWakeUpInfo) {
            String packageName = plusAlarmInfo.packageName;
            int alarmType = plusAlarmInfo.type;
            // 只取类型0/2的唤醒闹钟
            if (alarmType != 0 && alarmType != 2) {
                continue;
            }
            // A package's first qualifying record counts as 1 and each later one adds 1. For
            // example, three type-2 records for one package give 3.
            int alarmCount = 1;
            if (allAlarmCounts.containsKey(packageName)) {
                alarmCount = allAlarmCounts.get(packageName) + 1;
            }
            allAlarmCounts.put(packageName, alarmCount);
        }
        return allAlarmCounts;
    }
}
