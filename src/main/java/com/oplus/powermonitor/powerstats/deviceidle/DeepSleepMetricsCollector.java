/*
 * Fills a caller-supplied DeepSleepMetrics from a Monitor, starting the monitor on first use if it
 * is not already running.
 */
package com.oplus.powermonitor.powerstats.deviceidle;

import android.content.Context;

import com.oplus.powermonitor.powerstats.core.Metrics;
import com.oplus.powermonitor.powerstats.core.MetricsCollector;
import com.oplus.powermonitor.powerstats.core.Monitor;

public class DeepSleepMetricsCollector extends MetricsCollector {
    private Monitor mMonitor;

    public DeepSleepMetricsCollector(Context context, Monitor monitor) {
        super();
        mMonitor = monitor;
    }

    @Override
    public DeepSleepMetrics createDataSnapshot() {
        return null;
    }

    @Override
    public boolean getDataSnapshot(Metrics s) {
        return getDataSnapshot((DeepSleepMetrics) s);
    }

    /**
     * Returns false without touching s when s or the monitor is null; otherwise the monitor's
     * update writes its current totals into s and true is returned.
     */
    public boolean getDataSnapshot(DeepSleepMetrics s) {
        if(s == null || mMonitor == null) {
            return false;
        }

        if(!mMonitor.isMonitoring()) {
            mMonitor.startMonitor();
        }
        mMonitor.update(s);
        return true;
    }
}
