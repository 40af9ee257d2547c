/*
 * Converts kernel wakeup data between KernelWakeupInfo lists and OplusWakeUpStats maps keyed by
 * source name, and orders map entries by descending count. KernelWakeupMetrics.sort chains
 * covertToOplusWakeUpStats and sortWakeUpStats, and covertToWakeupInfo turns a delta map back into
 * a list through the same sort. getTopWakeupInfo and the print helpers only read those results.
 */
package com.oplus.powermonitor.powerstats.kernelwakeup;

import android.text.TextUtils;
import android.util.Log;

import com.oplus.app.KernelWakeupInfo;
import com.oplus.powermonitor.powerstats.ploy.PowerMonitorWhiteListManager;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class KernelWakeupUtils {
    public static final String TAG = KernelWakeupUtils.class.getSimpleName();
    private static final String sMisConfiguredIROList[] = new String[] {
            "-1 misconfigured IRQ",
            "1004f000.tmc",
    };
    /**
     * A null list gives null. Each type comes from WakeUpReasonManager by name; a repeated name
     * replaces the earlier count and type rather than adding, so [a:3, a:5] gives a with count 5.
     */
    public static OplusWakeUpStats covertToOplusWakeUpStats(List list) {
        if (list == null) {
            return null;
        }
        OplusWakeUpStats map = new OplusWakeUpStats();
        for (Iterator iterator = list.iterator(); iterator.hasNext(); ) {
            KernelWakeupInfo info = (KernelWakeupInfo) iterator.next();
            String wakeuptype = WakeUpReasonManager.getInstance().getWakeUpReasonType(info.name);
            if (!map.containsKey(info.name)) {
                map.put(info.name, new OplusWakeUpStats.Entry(info.count, wakeuptype));
                continue;
            }
            OplusWakeUpStats.Entry exist = (OplusWakeUpStats.Entry) map.get(info.name);
            exist.mCount = info.count;
            exist.mWakeUpType = wakeuptype;
        }

        return map;
    }

    /**
     * Items come out in descending count order from sortWakeUpStats and keep only name and count,
     * dropping the wakeup type; null gives null, an empty map an empty list.
     */
    public static List covertToWakeupInfo(OplusWakeUpStats map) {
        if (map == null) {
            return null;
        }
        List list = new ArrayList<KernelWakeupInfo>();
        KernelWakeupInfo info = new KernelWakeupInfo();
        List<Map.Entry<String, OplusWakeUpStats.Entry>> list_sort = sortWakeUpStats(map);
        if (list_sort != null) {
            for (Iterator iterator = list_sort.iterator(); iterator.hasNext(); ) {
                Map.Entry<String, OplusWakeUpStats.Entry> entry = (Map.Entry<String, OplusWakeUpStats
                        .Entry>) iterator.next();
                KernelWakeupInfo info_out = new KernelWakeupInfo();
                info_out.count = entry.getValue().mCount;
                info_out.name = entry.getKey();
                list.add(info_out);
            }
        }
        return list;
    }

    public static String formatKernelWakeUpInfoString(KernelWakeupInfo info) {
        StringBuilder str = new StringBuilder();
        if (info != null) {
            str.append("{ name:" + info.name + ", count:" + info.count + "}");
        }
        return str.toString();
    }

    /**
     * Scales a count over a millisecond duration to a per-hour rate: 6 over 1,800,000 ms gives 6 /
     * 1800000 * 3600000 = 12. Float division means a zero duration gives Infinity, or NaN when the
     * count is also zero.
     */
    public static final float getFrequencyHour(long cycle, long duration) {
        float hour = 3600f * 1000;
        return cycle * 1.0f / duration * hour;
    }


    /**
     * May call sort on the argument to fill wakeUpStatsListSorted. Null metrics or an empty sorted
     * list give null.
     */
    public static KernelWakeupInfo getTopWakeupInfo(KernelWakeupMetrics metrics) {
        if (metrics == null) {
            return null;
        }
        if (metrics.wakeUpStatsListSorted == null) {
            metrics.sort();
        }
        if (metrics.wakeUpStatsListSorted == null) {
            return null;
        } else if (metrics.wakeUpStatsListSorted.size() <= 0) {
            return null;
        }
        int index = 0;
        KernelWakeupInfo top = new KernelWakeupInfo();
        // Skip white-listed sources, but never go past the last entry
        for (index = 0; index < metrics.wakeUpStatsListSorted.size() - 1; index++) {
            if (isInKernelWakelockWhiteList((String) ((Map.Entry) metrics.wakeUpStatsListSorted.get(index)).getKey())) {
                continue;
            } else {
                break;
            }
        }
        if (index > (metrics.wakeUpStatsListSorted.size() - 1)) {
            index = metrics.wakeUpStatsListSorted.size() - 1;
        }
        top.name = (String) ((Map.Entry) metrics.wakeUpStatsListSorted.get(index)).getKey();
        top.count = ((OplusWakeUpStats.Entry) ((Map.Entry) metrics.wakeUpStatsListSorted.get(index))
                .getValue()).mCount;
        return top;


    }

    private static boolean isInKernelWakelockWhiteList(String name) {
        return PowerMonitorWhiteListManager.getInstance().isInKernelWakelockWhiteList(name);
    }
    /**
     * True when the name contains any fragment from sMisConfiguredIROList; an empty or null name
     * gives false.
     */
    private static boolean isInValidWakeUpSource(String name) {
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        if (sMisConfiguredIROList.length > 0) {
            for (String misName : sMisConfiguredIROList) {
                if (name.contains(misName)) {
                    return true;
                }
            }
        }
        return false;
    }
    public static void printKernelWakeUpStats(OplusWakeUpStats map) {

        Log.d(TAG, "printKernelWakeUpStats start");
        if (map == null) {
            return;
        }
        for (Map.Entry<String, OplusWakeUpStats.Entry> entry
                : (Set<Map.Entry<String, OplusWakeUpStats.Entry>>) map.entrySet()) {
            Log.d(TAG, entry.toString());
        }
        Log.d(TAG, "printKernelWakeUpStats end");
    }

    /**
     * Uses write, so the markers and entries run together with no line separators; for a null map
     * the start marker is written without the end marker.
     */
    public static void printKernelWakeUpStats(OplusWakeUpStats map, PrintWriter writer) {

        writer.write("printKernelWakeUpStats start");
        if (map == null) {
            return;
        }
        for (Map.Entry<String, OplusWakeUpStats.Entry> entry
                : (Set<Map.Entry<String, OplusWakeUpStats.Entry>>) map.entrySet()) {
            writer.write(entry.toString());
        }
        writer.write("printKernelWakeUpStats end");
    }

    /**
     * Header and footer always go to the log; entries go to the writer if one is given, else to
     * the log. maxRanking is first capped at the list size.
     */
    public static void printKernelWakeupRanking(int maxRanking, PrintWriter writer, List appWakelockInfo) {

        Log.d(TAG, "Wake up ranking:");
        Log.d(TAG, "-----------------------------------");
        if (appWakelockInfo != null) {
            int top = appWakelockInfo.size();
            if (maxRanking > top) {
                maxRanking = top;
            }
            for (Map.Entry wakelock : (List<Map.Entry>) appWakelockInfo) {
                // An entry prints while the counter before decrementing is zero or more: 5 entries
                // with maxRanking 2 print the first three, and a capped maxRanking prints them
                // all.
                if (maxRanking-- < 0) {
                    continue;
                }
                if (writer != null) {
                    writer.println(wakelock.toString());
                } else {
                    Log.d(TAG, wakelock.toString());
                }
            }
        }
        Log.d(TAG, "-----------------------------------");

    }

    /**
     * Sorts a new list copied from the entry set, leaving the map untouched. Collections.sort is
     * stable, so equal counts keep HashMap iteration order, which is unspecified. Null gives null.
     */
    public static List sortWakeUpStats(OplusWakeUpStats map) {
        Log.d(TAG, "sortWakeUpStats");
        if (map != null) {
            List<Map.Entry<String, OplusWakeUpStats.Entry>> list = new ArrayList<Map.Entry<String,
                    OplusWakeUpStats.Entry>>(
                    map.entrySet());
            // Descending by wakeup count
            Collections.sort(list, new Comparator<Map.Entry<String, OplusWakeUpStats
                    .Entry>>() {
                @Override
                public int compare(Map.Entry<String, OplusWakeUpStats.Entry> o1, Map
                        .Entry<String, OplusWakeUpStats.Entry> o2) {
                    if (o1.getValue().mCount - o2.getValue().mCount > 0) {
                        return -1;
                    } else if (o1.getValue().mCount - o2.getValue().mCount < 0) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            });
            return list;
        } else {
            return null;
        }
    }
}
