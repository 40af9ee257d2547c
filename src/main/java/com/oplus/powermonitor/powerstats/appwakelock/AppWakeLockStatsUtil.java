/*
 * Helpers for app wakelock statistics. formatOplusAppWakeLockPkgName rewrites a wakelock key for
 * display. getAppsBlockInfo turns each key's list of OplusWakeLockInfo records into the time they
 * cover once overlaps are merged. getWakelockTotalTime looks up one key's total in an
 * AppWakelockMetrics. The collector feeds getAppsBlockInfo a map built from raw records, and
 * WakelockInfoSummary.toString calls the formatter on each name; the methods keep no state of
 * their own.
 */
package com.oplus.powermonitor.powerstats.appwakelock;

import android.text.TextUtils;

import com.oplus.app.OplusWakeLockInfo;
import com.oplus.powermonitor.powerstats.utils.EncryptionUtils;
import com.oplus.powermonitor.powerstats.utils.PatternUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public final class AppWakeLockStatsUtil {


    /**
     * Returns the input unchanged when it is null, empty, shorter than four characters, or exactly
     * "android" or "system". Otherwise it splits the key into parts and rebuilds it, passing some
     * of the parts through EncryptionUtils helpers.
     */
    public static String formatOplusAppWakeLockPkgName(String pkgName) {
        StringBuilder temp = new StringBuilder();
        String result = pkgName;

        if (TextUtils.isEmpty(pkgName)) {
            return result;
        }

        if (pkgName.length() < 4) {
            return result;
        }

        if (!pkgName.equals("android") && !pkgName.equals("system")) {
            // Job and sync keys are split on slashes. A part that PatternUtils.checkEmail accepts
            // goes through fuzzyEmailAccount; otherwise the last part gets fuzzyString with true
            // as the third argument and the other parts with false. The slashes are then put back
            // between the parts.
            if (pkgName.contains("*job*") || pkgName.contains("*sync*")) {
                //com.xxx.xxx.xxxService/com.xxx.xxxProvider/admin@xxxx.xx.com/*sync*/11867
                String[] name = pkgName.split("/");
                if (name != null && name.length > 1) {
                    int size = name.length;
                    for (int i = 0; i < size; i++) {
                        temp.append((PatternUtils.checkEmail(name[i])) ? EncryptionUtils.fuzzyEmailAccount(name[i]) :
                                ((i == (size - 1)) ? EncryptionUtils.fuzzyString(name[i], 0, true) : EncryptionUtils.fuzzyString(name[i], 0, false)));
                        if (i < size - 1) {
                            temp.append("/");
                        }
                    }
                    result = temp.toString();
                } else {
                    // A job or sync key with no slash is passed whole to the two-argument
                    // fuzzyString.
                    temp.append(EncryptionUtils.fuzzyString(pkgName, 0));
                    result = temp.toString();
                }
            } else {
                //pkg name:tag name
                String[] name = pkgName.split(":");
                if (name != null && name.length >= 2) {
                    int size = name.length;
                    for (int i = 0; i < size; i++) {
                        temp.append((i == 0) ? EncryptionUtils.fuzzyString(name[i], 0) : name[i]);
                        if (i < size - 1) {
                            temp.append(":");
                        }
                    }
                    result = temp.toString();
                }
            }
        }

        return result;
    }

    /**
     * Maps each key to the time covered by the union of its wakelock intervals, and a null map
     * gives an empty map. Each value list is sorted in place by start time, which the single-pass
     * merge below depends on.
     */
    public static Map getAppsBlockInfo(Map appWakeLockMap) {
        Map<String, Object> map = new HashMap<>();

        if (appWakeLockMap == null) {
            return map;
        }

        Iterator iter = appWakeLockMap.entrySet().iterator();
        while (iter.hasNext()) {
            Entry entry = (Entry) iter.next();
            String pkgTagName = (String) entry.getKey();
            List<OplusWakeLockInfo> wakeLocks = (List<OplusWakeLockInfo>) entry.getValue();
            Collections.sort(wakeLocks, new Comparator<OplusWakeLockInfo>() {
                @Override
                public int compare(OplusWakeLockInfo o1, OplusWakeLockInfo o2) {
                    return Long.compare(o1.starttime, o2.starttime);
                }
            });

            // merge overlapping wakelock intervals and sum their covered time
            long startTime = 0, endTime = 0, dura = 0;
            // Keeps one open span from startTime to endTime. A record starting inside the span and
            // ending later extends it, and a record lying wholly inside is skipped. Any other
            // record closes the span into dura and opens a new one. Example: records 100+50,
            // 120+60 and 130+10 give span 100–150, which is extended to 180, the third is skipped,
            // and the total is 80.
            for (OplusWakeLockInfo oplusWakeLockInfo : wakeLocks) {
                if (oplusWakeLockInfo.starttime >= startTime &&
                        oplusWakeLockInfo.starttime <= endTime &&
                        oplusWakeLockInfo.starttime + oplusWakeLockInfo.duration > endTime) {
                    endTime = oplusWakeLockInfo.starttime + oplusWakeLockInfo.duration;
                } else {
                    if (!(oplusWakeLockInfo.starttime >= startTime &&
                            oplusWakeLockInfo.starttime <= endTime &&
                            oplusWakeLockInfo.starttime + oplusWakeLockInfo.duration <= endTime)) {
                        dura += (endTime - startTime);
                        startTime = oplusWakeLockInfo.starttime;
                        endTime = startTime + oplusWakeLockInfo.duration;
                    }
                }
            }

            // Adds the last open span, which the loop never closes.
            dura += (endTime - startTime);
            map.put(pkgTagName, dura);
        }

        return map;
    }

    /**
     * Returns the totalTime of the first summary whose name equals name. It returns 0 when name is
     * empty, metrics or its list is null, or no summary matches.
     */
    public static long getWakelockTotalTime(String name, AppWakelockMetrics metrics) {
        long time = 0L;

        if (!TextUtils.isEmpty(name) && metrics != null && metrics.wakelockInfoSummaryList != null) {
            Iterator iterator = metrics.wakelockInfoSummaryList.iterator();

            while (iterator.hasNext()) {
                WakelockInfoSummary wakelockInfoSummary = (WakelockInfoSummary) iterator.next();
                if (wakelockInfoSummary.name.equals(name)) {
                    time = wakelockInfoSummary.totalTime;
                    return time;
                }
            }
        }

        return time;
    }
}
