/*
 * Fills a kernel wakelock metrics object with a fresh snapshot. getDataSnapshot replaces the
 * object's info list with the entries returned by PowerMonitorManager, then calls sort(). This
 * brings the name-keyed map and the time-ordered list in line with the new list before the metrics
 * are diffed or printed.
 */
package com.oplus.powermonitor.powerstats.kernelwakelock;

import android.util.Log;

import com.oplus.app.KernelWakeLockInfo;
import com.oplus.powermonitor.PowerMonitorManager;
import com.oplus.powermonitor.powerstats.core.Metrics;
import com.oplus.powermonitor.powerstats.core.MetricsCollector;

import java.util.ArrayList;

/**
 * @hide
 */
public class KernelWakelockCollector extends MetricsCollector {
    public static final String TAG = KernelWakelockCollector.class.getSimpleName();

    public KernelWakelockCollector() {
    }

    @Override
    public boolean getDataSnapshot(Metrics metrics) {
        return getDataSnapshot((KernelWakelockMetrics) metrics);
    }

    /**
     * Returns false only for null metrics. An empty or null result from the manager still returns
     * true, with an empty list.
     */
    public boolean getDataSnapshot(KernelWakelockMetrics metrics) {
        if (metrics == null) {
            return false;
        }
        getWakeLockStatsFromSystemSuspend(metrics);
        metrics.sort();
        return true;
    }

    @Override
    public KernelWakelockMetrics createDataSnapshot() {
        return null;
    }

    public void getWakeLockStatsFromSystemSuspend(KernelWakelockMetrics metrics) {
        Log.d(TAG, "getWakeLockStatsFromSystemSuspend");
        // A new list is made on each call, so no entries carry over from the previous snapshot.
        metrics.wakeLockInfoList = new ArrayList<>();
        KernelWakeLockInfo[] wakeLockInfos = PowerMonitorManager.getInstance().getKernelWakeLockStats();
        if (wakeLockInfos != null && wakeLockInfos.length > 0) {
            for (KernelWakeLockInfo info : wakeLockInfos) {
                metrics.wakeLockInfoList.add(info);
            }
        }
    }
}
