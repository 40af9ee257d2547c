/*
 * Collector that hands a caller-supplied snapshot to the Monitor given at construction.
 * createDataSnapshot returns null, so callers must create their own MpssActivityMetrics.
 */
package com.oplus.powermonitor.powerstats.modem;

import android.content.Context;

import com.oplus.powermonitor.powerstats.core.Metrics;
import com.oplus.powermonitor.powerstats.core.MetricsCollector;
import com.oplus.powermonitor.powerstats.core.Monitor;

public class MpssActivityCollector extends MetricsCollector {

    public static final String TAG = "MpssActivityCollector";
    private Context mContext;
    private Monitor monitor;

    public MpssActivityCollector(Context context, Monitor m) {
        this.mContext = context;
        this.monitor = m;
    }

    @Override
    public MpssActivityMetrics createDataSnapshot() {
        return null;
    }

    @Override
    public boolean getDataSnapshot(Metrics snapshot) {
        // The cast throws ClassCastException if any other Metrics subtype is passed.
        return getDataSnapshot((MpssActivityMetrics) snapshot);
    }

    /**
     * Returns false without calling the monitor if either the snapshot or the monitor is null;
     * otherwise it passes the snapshot to update and reports true.
     */
    public boolean getDataSnapshot(MpssActivityMetrics metrics) {
        if (metrics == null) {
            return false;
        }
        if (this.monitor == null ) {
            return false;
        }
        this.monitor.update(metrics);
        return true;
    }
}
