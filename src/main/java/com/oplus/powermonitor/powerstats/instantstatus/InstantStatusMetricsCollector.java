/*
 * Fills a caller-supplied InstantStatusMetrics from a Monitor, starting the monitor on first use
 * so that sampling begins lazily.
 */
package com.oplus.powermonitor.powerstats.instantstatus;

import com.oplus.powermonitor.powerstats.core.MetricsCollector;
import com.oplus.powermonitor.powerstats.core.Monitor;

public class InstantStatusMetricsCollector extends MetricsCollector<InstantStatusMetrics> {

    private Monitor mMonitor;

    public InstantStatusMetricsCollector(Monitor monitor) {
        mMonitor = monitor;
    }

    @Override
    public boolean getDataSnapshot(InstantStatusMetrics stats) {
        if (stats == null) {
            return false;
        }

        if (stats.instantStatusList == null) {
            return false;
        }

        if(mMonitor != null) {
            if(!mMonitor.isMonitoring()) {
                mMonitor.startMonitor();
            }
            mMonitor.update(stats);

        }
        return true;
    }

    @Override
    public InstantStatusMetrics createDataSnapshot() {
        return null;
    }
}
