/*
 * Fills a caller-supplied KernelWakeupMetrics with the current per-source wakeup counts read
 * through SystemPowerMonitorWrapper from system suspend.
 */
package com.oplus.powermonitor.powerstats.kernelwakeup;

import com.oplus.powermonitor.powerstats.core.Metrics;
import com.oplus.powermonitor.powerstats.core.MetricsCollector;
import com.oplus.powermonitor.powerstats.utils.SystemPowerMonitorWrapper;

public class KernelWakeupCollector extends MetricsCollector {

    public static final String TAG = "KernelWakeupCollector";

    public KernelWakeupCollector() {
        super();
    }

    @Override
    public KernelWakeupMetrics createDataSnapshot() {
        return null;
    }

    @Override
    public boolean getDataSnapshot(Metrics out) {
        return getDataSnapshot((KernelWakeupMetrics) out);
    }

    public boolean getDataSnapshot(KernelWakeupMetrics out) {
        if (out == null) {
            return false;
        }
        out.wakeupInfoList = SystemPowerMonitorWrapper.getInstance().getWakeupStatsFromSystemSuspend();
        // Rebuilds the derived map and sorted list so they match the newly read list; false is
        // returned only for a null target.
        out.sort();
        return true;
    }
}
