/*
 * Turns per-reason wakeup counts into a per-type summary. getWakeUpSummaryStats folds
 * OplusWakeUpStats entries into totals per wakeup type, and sortWakeUpSummaryStats orders those
 * totals from highest count down. getOplusKernelSuspendSummary then reads the sorted list to build
 * a text line, pick the leading non-abort type and fill fixed per-subsystem counters. The summary
 * step depends on receiving the sorted list, because it takes the first qualifying entry as the
 * top type.
 */
package com.oplus.powermonitor.powerstats.kernelwakeup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WakeUpSummaryCalculator {
    /**
     * Example: sorted entries abort:9, modem:5, wlan:3 give the text " abort:9 modem:5 wlan:3" and
     * top type modem with count 5. Abort is skipped only when choosing the top type. If every
     * entry is abort or the list is empty, this method leaves the top fields unset. Null input
     * returns null.
     */
    public static OplusKernelSuspendSummary getOplusKernelSuspendSummary(List sortedWakeUpSummaryStats) {
        if(sortedWakeUpSummaryStats == null) {
            return null;
        }
        OplusKernelSuspendSummary oplusKernelSuspendSummary = new OplusKernelSuspendSummary();
        StringBuilder builder = new StringBuilder();
        int listCount = sortedWakeUpSummaryStats.size();
        Iterator i = sortedWakeUpSummaryStats.iterator();
        boolean getTopType = false;

        while(i.hasNext()){
            Map.Entry<String,WakeUpSummaryStats.Entry> entry = (Map.Entry<String,WakeUpSummaryStats.Entry>)i.next();

            builder.append(" " + entry.getKey() + ":" + entry.getValue().mCount);

            if(!getTopType && !"abort".equals(entry.getKey())) {
                oplusKernelSuspendSummary.mTopWakeUpTypeCount = entry.getValue().mCount;
                oplusKernelSuspendSummary.mTopWakeUpTypeName = entry.getKey();
                getTopType = true;
            }
        }

        // Each counter is looked up by exact type name and is 0 when that type never occurred.
        oplusKernelSuspendSummary.mRtcAlarmWakeupCount = getTotalCountOfWakeUpType("rtc_alarm",sortedWakeUpSummaryStats);
        oplusKernelSuspendSummary.mWcnssWakeupCount    = getTotalCountOfWakeUpType("wlan",sortedWakeUpSummaryStats);
        oplusKernelSuspendSummary.mModemWakeupCount    = getTotalCountOfWakeUpType("modem",sortedWakeUpSummaryStats);
        oplusKernelSuspendSummary.mAdspWakeupCount     = getTotalCountOfWakeUpType("adsp",sortedWakeUpSummaryStats);
        oplusKernelSuspendSummary.mSpsWakeupCount      = getTotalCountOfWakeUpType("sps",sortedWakeUpSummaryStats);
        oplusKernelSuspendSummary.mSensorWakeupCount   = getTotalCountOfWakeUpType("sensor",sortedWakeUpSummaryStats);
        oplusKernelSuspendSummary.mFgaugeWakeupCount   = getTotalCountOfWakeUpType("fgauge",sortedWakeUpSummaryStats);

        oplusKernelSuspendSummary.mWakeUpTypeCategorySummary = builder.toString();

        return oplusKernelSuspendSummary;
    }

    /**
     * Linear search that returns the first entry with an equal key, narrowing its long count to
     * int. A null list or no match gives 0.
     */
    public static int getTotalCountOfWakeUpType(String type,List list) {
        if(list != null){
            Iterator i = list.iterator();
            while(i.hasNext()){
                Map.Entry<String,WakeUpSummaryStats.Entry> entry = (Map.Entry<String,WakeUpSummaryStats.Entry>)i.next();
                if(entry.getKey().equals(type)) {
                    return (int)entry.getValue().mCount;
                }
            }
        }
        return 0;
    }

    /**
     * Sums counts per type; e.g. two reasons typed modem with counts 2 and 3 become modem:5.
     * Entries whose type is null are left out, so their wakeups appear in no total. Null input
     * returns null.
     */
    public static WakeUpSummaryStats getWakeUpSummaryStats(OplusWakeUpStats list) {
        if(list != null){
            WakeUpSummaryStats stats = new WakeUpSummaryStats();
            ArrayList<Map.Entry<String,OplusWakeUpStats.Entry>> srcList = new ArrayList<>(list.entrySet());
            String type;
            long count;
            for(Map.Entry<String,OplusWakeUpStats.Entry> entry:srcList){
                type = entry.getValue().mWakeUpType;
                count = entry.getValue().mCount;
                if(type == null) {
                   continue;
                }
                if(!stats.containsKey(type)) {
                    stats.put(type,new WakeUpSummaryStats.Entry(count));
                }else{
                    stats.get(type).mCount = stats.get(type).mCount + count;
                }
            }
            return stats;
        }
        return null;
    }

    /**
     * Returns a new list of the map's entries in descending count order. The entries still belong
     * to the map, so later changes to their counts show through. Collections.sort is stable, so
     * equal counts keep the map's iteration order.
     */
    public static List sortWakeUpSummaryStats(WakeUpSummaryStats list) {
        if(list != null){
            ArrayList<Map.Entry<String, WakeUpSummaryStats.Entry>> entryListOnCount = new ArrayList<>(list.entrySet());
            ArrayList<Map.Entry<String, WakeUpSummaryStats.Entry>> entryListOnCount2 = new ArrayList<>(list.entrySet());

            // Sort by count, highest first
            Collections.sort(entryListOnCount2, new Comparator<Map.Entry<String, WakeUpSummaryStats.Entry>>() {
                @Override
                public int compare(Map.Entry<String, WakeUpSummaryStats.Entry> o1, Map.Entry<String, WakeUpSummaryStats.Entry> o2) {
                    long result = o1.getValue().mCount - o2.getValue().mCount;
                    if(result > 0) {
                        return -1;
                    } else if(result < 0) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            });

            return entryListOnCount2;
        }
        return null;
    }
}
