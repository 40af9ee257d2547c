/*
 * Fills AppTrafficMetrics snapshots from the Monitor given at construction, starting that monitor
 * on demand.
 */
package com.oplus.powermonitor.powerstats.traffic;

import android.content.Context;

import com.oplus.powermonitor.powerstats.core.MetricsCollector;
import com.oplus.powermonitor.powerstats.core.Monitor;

public class AppTrafficMetricsCollector extends MetricsCollector<AppTrafficMetrics> {
    private Context mContext;
    private Monitor trafficMonitor;

    public AppTrafficMetricsCollector(Context context, Monitor trafficMonitor) {
        this.mContext =  context;
        this.trafficMonitor = trafficMonitor;
    }

    /**
     * Returns false without touching data when either data or the monitor is null; otherwise
     * starts the monitor if it is not already running, then asks it to update data in place.
     */
    @Override
    public boolean getDataSnapshot(AppTrafficMetrics data) {
        if(data == null || trafficMonitor == null) {
            return false;
        }

        if(!trafficMonitor.isMonitoring()) {
            trafficMonitor.startMonitor();
        }

        trafficMonitor.update(data);
        return true;
    }

    @Override
    public AppTrafficMetrics createDataSnapshot() {
        return null;
    }
}
