/*
 * Fills a LightMetrics supplied by the caller with current light readings. Breath light stats come
 * from OplusMiscHelper, and the flash on-time comes from the Monitor, which is started on first
 * use.
 */
package com.oplus.powermonitor.powerstats.light;

import com.oplus.powermonitor.powerstats.core.Metrics;
import com.oplus.powermonitor.powerstats.core.MetricsCollector;
import com.oplus.powermonitor.powerstats.core.Monitor;
import com.oplus.powermonitor.powerstats.utils.OplusMiscHelper;

/**
 * @ClassName LightMetricsCollector
 */
public class LightMetricsCollector extends MetricsCollector {
    public static final String TAG = "LightMetricsCollector";
    private Monitor mMonitor = null;

    public LightMetricsCollector(Monitor monitor)
    {
        // A null monitor leaves mMonitor null, and snapshots then carry only the breath stats.
        if (monitor != null)
            mMonitor = monitor;
    }

    @Override
    public LightMetrics createDataSnapshot() {
        return null;
    }

    @Override
    public boolean getDataSnapshot(Metrics dataSnapshot) {
        return getDataSnapshot((LightMetrics)dataSnapshot);
    }

    public boolean getDataSnapshot(LightMetrics dataSnapshot) {
        if (dataSnapshot == null)
            return false;
        //Init breath Light records data
        dataSnapshot.breathLightStats = OplusMiscHelper.getBreathLightStats();

        if (mMonitor != null) {
            // Starts the monitor on the first collection, so no flash time is gathered before a
            // snapshot has been requested.
            if (mMonitor.isMonitoring() == false)
                mMonitor.startMonitor();

            //Fill flash light on-time from monitor
            mMonitor.update(dataSnapshot);
        }

        // Returns true even without a monitor; false comes back only for a null snapshot.
        return true;
    }
}
