/*
 * Fills a DisplayStateMetrics that the caller supplies, using a Monitor given at construction to
 * do the actual gathering.
 */
package com.oplus.powermonitor.powerstats.display;

import android.content.Context;

import com.oplus.powermonitor.powerstats.core.Metrics;
import com.oplus.powermonitor.powerstats.core.MetricsCollector;
import com.oplus.powermonitor.powerstats.core.Monitor;

public class DisplayStateMetricsCollector extends MetricsCollector {
    private Monitor mMonitor = null;

    public DisplayStateMetricsCollector(Context context, Monitor monitor) {
        mMonitor = monitor;
    }

    @Override
    public DisplayStateMetrics createDataSnapshot() {
        return null;
    }

    @Override
    public boolean getDataSnapshot(Metrics metrics) {
        return getDataSnapshot((DisplayStateMetrics) metrics);
    }

    /**
     * Returns false without touching the monitor when either the metrics or the monitor is null.
     * Otherwise it starts the monitor on first use if it is not already running, lets it write
     * into the metrics object, and reports true.
     */
    public boolean getDataSnapshot(DisplayStateMetrics metrics) {
        if (metrics == null) {
            return false;
        }

        if (mMonitor == null) {
            return false;
        }

        if (!mMonitor.isMonitoring()) {
            mMonitor.startMonitor();
        }

        mMonitor.update(metrics);

        return true;
    }
}
